/*
 * Holds a grammar of named rules given as "name = expression" lines and matches input against a
 * root rule. Definitions are stored as text. compile sets up the shared infix syntax and then
 * builds the root rule, compiling each referenced rule into a RuleNode tree the first time it is
 * needed and storing the node in place of its text. Callbacks can only be attached to rules that
 * compiling turned into nodes, so addCallback must follow compile, and parse needs compile first
 * for rootNode.
 */
package org.galteza.lexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.galteza.util.InfixStack;

public class RuleSet {

    final static int MAX_RULE_COUNT = 10000;

    private Map rules;
    private String rootName;
    /**
     * Marker stored in place of a rule while its definition is being compiled, so a reference back
     * to it is detected.
     */
    private static final Object RESOLVING = new Object();
    RuleNode rootNode;
    InfixStack stack;
    private int inputLength, parseLength;
    
    /**
     * Shared by every RuleSet, so its parse-and-flush sequence is done under a lock on this
     * object.
     */
    static GrammarParser syntax = new RuleGrammar();
        
    public RuleSet(String rootRuleName) {
        rootName = rootRuleName;
        rules = new HashMap();
    }

    public void add(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            this.add(line);
        }        
    }
    
    public void compile() {
        
        stack = new InfixStack();
        stack.setBraces(syntax.getOpenBrace(),syntax.getCloseBrace());
        
        stack.clearOperators();
        // Alternation and sequence get precedences 1 and 2.
        stack.setOperator(syntax.getAlternator(),1);
        stack.setOperator(syntax.getFollower(),2);

        rootNode = resolve(rootName);
    }
    
    public void addCallback(String rule,RuleHandler handler) {
        addCallback(rule,handler,null);
    }
    
    public void addCallback(String rule,RuleHandler handler,Escaper escaper) {
        Object o = rules.get(rule);
        if (o == null) {
            throw new IllegalArgumentException("No such rule: \"" + rule + "\"");
        }
        // A rule still held as text was never reached from the root during compile, so it has no
        // node to attach to.
        if (o instanceof String) {
            throw new IllegalArgumentException("Rule \"" + rule + "\" is never referenced");
        }
        
        RuleNode node = (RuleNode)o;
        node.setCallBack(rule,handler,escaper);
    }
    
    public synchronized boolean parse(Reader r) throws IOException {
        BufferedReader reader = new BufferedReader(r);
        String input = "";
        String line;
        // Lines are joined with no separator, so line breaks never reach the grammar.
        while ((line = reader.readLine()) != null) {
            input = input + line;
        }
        return parse(input);
    }
    
    public synchronized boolean parse(String input) {
        // Results are kept in fields for the getters; parseLength is -1 when the root rule does
        // not match at the start.
        inputLength = input.length();
        parseLength = rootNode.parse(input);
        return (inputLength == parseLength);
    }

    public int getParseLength() {
        return parseLength;
    }
    
    public int getInputLength() {
        return inputLength;
    }
    
    public void add(String definition) {
        
        // The name is the trimmed text before the first '='; a second definition with the same
        // name replaces the first.
        int pos = definition.indexOf("=");
        if (pos < 0) {
            throw new IllegalArgumentException("Unable to parse rule \"" + definition + "\"");
        }
        String rulename = definition.substring(0,pos).trim();
        
        rules.put(rulename,definition);
        
    }
    
    InfixStack getStack() {
      return stack;
    }
    
    // Rule definitions are stored as text until first referenced, then compiled in place
    private RuleNode resolve(Object o) {
        if (o instanceof RuleNode) {
            return (RuleNode)o;
        }
        Object value = rules.get(o);
        if (value == null) {
            throw new IllegalArgumentException("Undefined rule \"" + o + "\"");
        }
        if (value == RESOLVING) {
            throw new IllegalArgumentException("Rule \"" + o + "\" refers to itself");
        }
        if (value instanceof String) {
            rules.put(o,RESOLVING);
            defineRule((String)value);
            value = rules.get(o);
        }
        return (RuleNode)value;
    }
            
    private void defineRule(String definition) {
        List tokens;
        synchronized(syntax) {
            syntax.parse(definition);
            // The first token is the rule name and the rest of the rule follows in postfix order.
            tokens = syntax.getStack().flush();
        }
        String rulename = (String)tokens.remove(0);

        Stack stack = new Stack();
        for (Iterator i=tokens.iterator();i.hasNext();) {
            Object token = i.next();
            if (syntax.getIterator().equals(token)) {
                // Postfix order puts the operand, then min, then max below the iterator, so they
                // come off in reverse.
                int max = ((Integer)stack.pop()).intValue();
                int min = ((Integer)stack.pop()).intValue();
                RuleNode seq = RuleNode.seq(resolve(stack.pop()),min,max);
                stack.push(seq);
            }
            else if (syntax.getAlternator().equals(token)) {
                // The right operand is popped first, so a and b keep their left-to-right order.
                RuleNode b = resolve(stack.pop());
                RuleNode a = resolve(stack.pop());
                RuleNode or = RuleNode.or(a,b);
                stack.push(or);
            }
            else if (syntax.getFollower().equals(token)) {
                RuleNode b = resolve(stack.pop());
                RuleNode a = resolve(stack.pop());
                RuleNode adj = RuleNode.adj(a,b);
                stack.push(adj);
            }
            else {
                stack.push(token);            
            }
        }
        // The single value left on the stack is the rule's body, which replaces its text in the
        // map.
        rules.put(rulename,stack.pop());
        }
    
    
    public static void main(String[] args) {
        RuleSet set = new RuleSet("jim");
        set.add("jim = [ bob | 'three']");
        set.add("bob = ['one'|'two']");
        set.compile();
    }
    


}

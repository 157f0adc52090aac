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

/**
 * A set of grammar rules.
 */
public class RuleSet {
    private Map rules;
    private String startRule;
    private static final Object DEFINING = new Object();
    RuleNode root;
    InfixStack stack;
    private int inputLength;
    private int parseLength;

    static GrammarSymbols syntax;
    static {
        syntax = new BootstrapRuleSet();
    }

    /**
     * Create a RuleSet with a start symbol. 
     * @param startRule The name of the rule you're matching, eg "tcpdump_stream"
     */
    public RuleSet(String startRule) {
        this.startRule = startRule;
        rules = new HashMap();
    }

    /**
     * Add rules and their definitions from a Reader of a grammar file.
     */
    public void add(Reader f) throws IOException {
        BufferedReader br = new BufferedReader(f);
        String s;
        while ((s=br.readLine()) != null)
            add(s);
    }

    /**
     * Compile the grammar, starting from the start rule.
     * Calling <code>add(String line)</code> just stores the string as a 
     * rule, which means a rule can refer to rules added after it. A rule
     * that refers back to itself is refused.
     * Note that the grammar can't actually be compiled until the start
     * rule and every rule it refers to have been added.
     */
    public void compile() {
        stack = new InfixStack();
        stack.setBraces(syntax.getOpenBrace(), syntax.getCloseBrace());
        stack.clearOperators();
        stack.setOperator(syntax.getAlternator(), 1);
        stack.setOperator(syntax.getFollower(), 2);
        root = findRule(startRule);
    }

    /**
     * Specify a callback for the named rule
     */
    public void addCallback(String name, RuleHandler rh) {
        addCallback(name, rh, null);
    }
    
    public void addCallback(String name, RuleHandler rh, Escaper e) {
        Object o = rules.get(name);
        if (o == null) {
            throw new IllegalArgumentException(strings[4]+name+"");
        } else if (o instanceof String) {
            throw new IllegalArgumentException(strings[6]+name+strings[5]);
        } else {
            ((RuleNode)o).setCallBack(name, rh, e);
        }
    }

    /**
     * Parse a Reader using this RuleSet.
     * @param reader the stream to read.
     * @return true if the <code>reader's</code> contents completely matched
     * the grammar; False if it did not.
     */
    public synchronized boolean parse(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String s = "", t; 
        while ((t=br.readLine()) != null)
            s += t;
        return parse(s);
    }

    /**
     * Parse a string using this RuleSet.
     * @param str the string to parse
     * @return true if the string completely matched the grammar; False if it did not.
     */
    public synchronized boolean parse(String str) {
        inputLength = str.length();
        parseLength = root.parse(str);
        return inputLength == parseLength;
    }

    /**
     * Return the number of characters that were read/processed.
     */
    public int getParseLength() {
        return parseLength;
    }

    /**
     * Return the total number of characters in the processed input.
     */
    public int getInputLength() {
        return inputLength;
    }

    /**
     * Add a grammar definition to this grammar
     * @param str The grammar definition to add
     */
    public void add(String str) {
        int i = str.indexOf("");
        if (i<0) throw new IllegalArgumentException(strings[7]+str+"");
        String name = str.substring(0,i).trim();
        rules.put(name, str);
    }

    private RuleNode findRule(Object name) {
        if (name instanceof RuleNode) {
            return ((RuleNode)name);
        } else {
            Object o = rules.get(name);
            if (o == null) {
                throw new IllegalArgumentException(strings[3]+name+"");
            } else if (o == DEFINING) {
                throw new IllegalArgumentException("Rule \""+name+"\" refers to itself");
            } else if (o instanceof String) {
                rules.put(name, DEFINING);
                defineRule((String)o);
                o = rules.get(name);
            }
            return (RuleNode)o;
        }
    }

    private void defineRule(String rule) {
        List l;
        synchronized (syntax) {
            syntax.parse(rule);
            l = syntax.getStack().flush();
        }
        String name = (String)l.remove(0);
        Stack s = new Stack();
        Iterator i = l.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (syntax.getIterator().equals(o)) {
                int max = ((Integer)s.pop()).intValue();
                int min = ((Integer)s.pop()).intValue();
                s.push(RuleNode.seq(findRule(s.pop()), min, max));
            } else if (syntax.getAlternator().equals(o)) {
                RuleNode r = findRule(s.pop());
                s.push(RuleNode.or(findRule(s.pop()), r));
            } else if (syntax.getFollower().equals(o)) {
                RuleNode r = findRule(s.pop());
                s.push(RuleNode.adj(findRule(s.pop()), r));
            } else {
                s.push(o);
            }
        }
        rules.put(name, s.pop());
    }

    /* Define two rules and compile them */
    public static void main(String[] a) {
        RuleSet rs = new RuleSet(strings[2]);
        rs.add(strings[0]);
        rs.add(strings[1]);
        rs.compile();
    }

// Decoding of the string table
    
    private static char[] xorChars(String str) {
        char[] temp = str.toCharArray();
        if (temp.length == 1)
            temp[0] ^= 64;
        return temp;
    }
    
    private static String xorToString(char[] temp) {
        for(int i=0, n=temp.length; i<n; i++) {
            int c;
            switch(i % 5) {
            case 0:
                c = 100;
                break;
            case 1:
                c = 21;
                break;
            case 2:
                c = 70;
                break;
            case 3:
                c = 17;
                break;
            default:
                c = 64;
            }
            temp[i] = (char)(temp[i] ^ c);
        }
        final String result = new String(temp);
        return result.intern();
    }
    
    private static String[] strings = new String[] {
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars(""))
    };
}

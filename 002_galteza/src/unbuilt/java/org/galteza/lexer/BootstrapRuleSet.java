/*
 * Holds the hand-built grammar that reads one rule definition line and turns it into tokens on an
 * InfixStack. The constructor wires literal, repetition, alternation and adjacency nodes into a
 * root, then registers this object as handler on the nodes that carry meaning. As the root matches
 * a line, match pushes the rule name, operand names, literal nodes, braces and operator markers
 * onto the stack. RuleSet.defineRule then flushes that stack and folds it as postfix, using the
 * marker objects returned by the getters here, so the tokens pushed and the markers must agree
 * with what defineRule expects.
 */
package org.galteza.lexer;

import org.galteza.util.InfixStack;

class BootstrapRuleSet extends RuleSet implements GrammarSymbols, RuleHandler {

    private Escaper e = new SimpleEscaper();

    /**
     * Marker tokens placed between operands; RuleSet.defineRule recognises them with equals, so
     * each needs a value that no other marker shares.
     */
    private static final Object openBrace = new Double(1.1);
    private static final Object closeBrace = new Double(1.2);
    private static final Object iterator = new Double(1.3);
    private static final Object alternator = new Double(1.4);
    private static final Object follower = new Double(1.5);

    public BootstrapRuleSet() {
        super(strings[12]);

        // The brace and operator setup mirrors RuleSet.compile: alternator gets precedence 1 and
        // follower 2, and both stacks feed the same defineRule.
        stack = new InfixStack();
        stack.setBraces(getOpenBrace(), getCloseBrace());
        stack.clearOperators();
        stack.setOperator(getAlternator(), 1);
        stack.setOperator(getFollower(), 2);
        
        // The grammar for rule definitions is built by hand, since it is
        // the one used to parse the definitions of every other RuleSet.
        RuleNode Separator, SpaceChar, OpenBrace, CloseBrace, Follower, Alternator, OneOrMore,
            ZeroOrMore, ZeroOrOne, Quote, LiteralChar, NameChar;
        Separator = RuleNode.lit("");
        SpaceChar = RuleNode.lit(strings[5]);
        OpenBrace = RuleNode.lit("");
        CloseBrace = RuleNode.lit("");
        RuleNode.lit("");
        Follower = RuleNode.lit("");
        Alternator = RuleNode.lit("");
        OneOrMore = RuleNode.lit("");
        ZeroOrMore = RuleNode.lit("");
        ZeroOrOne = RuleNode.lit("");
        Quote = RuleNode.lit("");
        LiteralChar = RuleNode.lit(strings[10]);
        NameChar = RuleNode.lit(strings[3]);

        // 10000 caps repetition, since matchAt stops a SEQ after max copies.
        RuleNode Space = RuleNode.seq(SpaceChar, 0, 10000);
        RuleNode Reference = RuleNode.seq(NameChar, 1, 10000);
        RuleNode RuleName = RuleNode.seq(NameChar, 1, 10000);
        RuleNode LiteralText = RuleNode.seq(LiteralChar, 0, 10000);
        // Rule: QuotedLiteral := Quote LiteralText Quote
        RuleNode QuotedLiteral = RuleNode.adj(Quote, RuleNode.adj(LiteralText, Quote));
        // Filled in below, as it refers to itself through Term
        RuleNode Body = new RuleNode(RuleNode.ADJ);
        // Rule: Atom := Reference | QuotedLiteral
        RuleNode Atom = RuleNode.or(Reference, QuotedLiteral);
        // Rule: Suffix := [OneOrMore | ZeroOrOne | ZeroOrMore]?
        RuleNode Suffix = RuleNode.seq(RuleNode.or(OneOrMore, RuleNode.or(ZeroOrOne, ZeroOrMore)), 0, 1);
        // Rule: Term := (Atom | OpenBrace Body CloseBrace) Suffix
        RuleNode Term = RuleNode.adj(RuleNode.or(Atom, RuleNode.adj(OpenBrace, RuleNode.adj(Body, CloseBrace))), Suffix);
        // Rule: MoreTerms := [Space (Alternator | Follower) Space Term]*
        RuleNode MoreTerms = RuleNode.seq(RuleNode.adj(Space, RuleNode.adj(RuleNode.or(Alternator, Follower), RuleNode.adj(Space, Term))), 0, 10000);
        // Root Rule: RuleName Space Separator Body
        root = RuleNode.adj(RuleName, RuleNode.adj(Space, RuleNode.adj(Separator, Body)));
        // Rule: Body := Space Term MoreTerms Space
        Body.setChildren(Space, RuleNode.adj(Term, RuleNode.adj(MoreTerms, Space)));

        // Each node is registered under a name from the string table, and match dispatches on the
        // same entries, so a node's index here must equal the index of its branch in match.
        Alternator.setCallBack(strings[11], this);
        Follower.setCallBack(strings[9], this);
        OpenBrace.setCallBack(strings[2], this);
        CloseBrace.setCallBack(strings[0], this);
        OneOrMore.setCallBack(strings[7], this);
        ZeroOrMore.setCallBack(strings[4], this);
        ZeroOrOne.setCallBack(strings[6], this);
        Reference.setCallBack(strings[8], this);
        RuleName.setCallBack(strings[13], this);
        // Only LiteralText gets the Escaper; setEscaper passes it down to LiteralChar, so quoted
        // text reaches match unescaped and an escape sequence counts as one symbol.
        LiteralText.setCallBack(strings[1], this, e);
    }

    public InfixStack getStack() {
        return stack;
    }

    public void compile() {
        // The bootstrap grammar is complete once constructed, so compiling it from rule text is
        // refused with an Error.
        throw new Error(strings[14]);
    }

    /**
     * Called by RuleNode.matchAt after each successful match of a registered node, with that
     * node's name and matched text; names with no branch are ignored.
     */
    public void match(String name, String o) {
        if (name.equals(strings[13])) {
            // Rule names and references both push raw text; defineRule removes the first element
            // as the rule name and resolves later strings through findRule.
            stack.add(o);
        } else if (name.equals(strings[2])) {
            stack.add(openBrace);
        } else if (name.equals(strings[0])) {
            stack.add(closeBrace);
        } else if (name.equals(strings[1])) {
            // Quoted text becomes a ready literal node, which findRule returns unchanged.
            stack.add(RuleNode.lit(o));
        } else if (name.equals(strings[4])) {
            // Repetition pushes min, then max, then the marker; defineRule pops max first, so this
            // builds seq(operand, 0, 10000).
            stack.add(new Integer(0));
            stack.add(new Integer(10000));
            stack.add(iterator);
        } else if (name.equals(strings[6])) {
            // Same order for zero-or-one: bounds 0 and 1.
            stack.add(new Integer(0));
            stack.add(new Integer(1));
            stack.add(iterator);
        } else if (name.equals(strings[7])) {
            // Same order for one-or-more: bounds 1 and 10000.
            stack.add(new Integer(1));
            stack.add(new Integer(10000));
            stack.add(iterator);
        } else if (name.equals(strings[11])) {
            stack.add(alternator);
        } else if (name.equals(strings[9])) {
            stack.add(follower);
        } else if (name.equals(strings[8])) {
            stack.add(o);
        }
    }
    
    public Object getOpenBrace() {
        return openBrace;
    }

    public Object getCloseBrace() {
        return closeBrace;
    }

    public Object getIterator() {
        return iterator;
    }

    public Object getAlternator() {
        return alternator;
    }

    public Object getFollower() {
        return follower;
    }
    
    // Decoding of the string table
    
    private static char[] xorChars(String str) {
        // A one-character string has its single char XORed with the fifth key before xorToString
        // runs.
        char[] temp = str.toCharArray();
        if (temp.length == 1)
            temp[0] ^= 92;
        return temp;
    }
    
    /**
     * XORs each char with one of five keys picked by index mod 5, then interns the result.
     */
    private static String xorToString(char[] temp) {
        for(int i=0, n=temp.length; i<n; i++) {
            int c;
            switch(i % 5) {
            case 0:
                c = 61;
                break;
            case 1:
                c = 57;
                break;
            case 2:
                c = 120;
                break;
            case 3:
                c = 77;
                break;
            default:
                c = 92;
            }
            temp[i] = (char)(temp[i] ^ c);
        }
        final String result = new String(temp);
        return result.intern();
    }
    
    /**
     * Filled during class initialization, before any constructor runs, so the constructor can pass
     * an entry to the superclass as the start rule.
     */
    private static String[] strings = new String[] {
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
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

package org.galteza.lexer;

import org.galteza.util.InfixStack;

/**
 * The grammar used to read rule definitions of the form
 * <pre>
 *   name = part, part | 'literal' | [ part ]*
 * </pre>
 * Each definition is a name, an equals sign and an expression made
 * of rule names and quoted literals, joined with <code>,</code>
 * (followed by) or <code>|</code> (alternative), grouped with
 * square brackets and optionally followed by <code>+</code>,
 * <code>*</code> or <code>?</code>. As the definition is matched,
 * the callbacks push operands and operators onto an {@link InfixStack}.
 */
class RuleGrammar extends RuleSet implements GrammarParser, RuleHandler {

    /**
     * Created in the constructor but never reassigned; it is attached to the literal-content
     * callback, so each quoted literal passes through it before match() sees the text.
     */
    private Escaper escaper;

    /**
     * Each marker is a separate object, so none can be mistaken for an operand: operands are name
     * Strings, literal RuleNodes and the Integer repeat counts.
     */
    private static final Object openBraceMarker = new Double(1.1),
                                closeBraceMarker = new Double(1.2),
                                iteratorMarker   = new Double(1.3),
                                alternatorMarker = new Double(1.4),
                                followerMarker   = new Double(1.5);

    public RuleGrammar() {
        super("parser");
        escaper = new SimpleEscaper();
        stack = new InfixStack();
        stack.setBraces(getOpenBrace(), getCloseBrace());
        stack.clearOperators();
        // The two operators get different levels, '|' at 1 and ',' at 2, so a mix such as "a, b |
        // c" is grouped by InfixStack rather than strictly left to right.
        stack.setOperator(getAlternator(), 1);
        stack.setOperator(getFollower(), 2);

        RuleNode equals = RuleNode.lit("=");
        RuleNode whitespace = RuleNode.lit("[ ]");
        RuleNode openbrace = RuleNode.lit("[");
        RuleNode closebrace = RuleNode.lit("]");
        RuleNode.lit("");
        RuleNode follower = RuleNode.lit(",");
        RuleNode alternator = RuleNode.lit("|");
        RuleNode plus = RuleNode.lit("+");
        RuleNode star = RuleNode.lit("*");
        RuleNode query = RuleNode.lit("?");
        RuleNode litstart = RuleNode.lit("'");
        RuleNode literal = RuleNode.lit("[^']");
        RuleNode namestart = RuleNode.lit("[A-Za-z_]");
        // The upper bound 10000 stands for "any number of times" throughout this grammar.
        RuleNode multiwhitespace = RuleNode.seq(whitespace, 0, 10000);
        RuleNode rulename = RuleNode.seq(namestart, 1, 10000);
        RuleNode dottedname = RuleNode.seq(namestart, 1, 10000);
        RuleNode litcontent = RuleNode.seq(literal, 0, 10000);
        RuleNode litdef = RuleNode.adj(litstart, RuleNode.adj(litcontent, litstart));
        // Built empty and filled only after rulemod exists, because the expression is recursive:
        // rulemod contains "[ charclass ]", and charclass contains rulemod.
        RuleNode charclass = new RuleNode(3);
        RuleNode rulepart = RuleNode.or(rulename, litdef);
        RuleNode matchcount = RuleNode.or(plus, RuleNode.or(query, star));
        RuleNode rulecount = RuleNode.seq(matchcount, 0, 1);
        RuleNode rulemod = RuleNode.adj(RuleNode.or(rulepart, RuleNode.adj(openbrace, RuleNode.adj(charclass, closebrace))), rulecount);
        RuleNode postcondition = RuleNode.seq(RuleNode.adj(multiwhitespace, RuleNode.adj(RuleNode.or(alternator, follower), RuleNode.adj(multiwhitespace, rulemod))), 0, 10000);
        // A definition is a name, optional spaces, "=" and then the expression.
        rootNode = RuleNode.adj(dottedname, RuleNode.adj(multiwhitespace, RuleNode.adj(equals, charclass)));
        // Expression: optional spaces, one part, any number of "|" or "," continuations, optional
        // trailing spaces.
        charclass.setChildren(multiwhitespace, RuleNode.adj(rulemod, RuleNode.adj(postcondition, multiwhitespace)));

        // Notify this grammar about the various matches.
        alternator.setCallBack    ("or",         this);
        follower.setCallBack      ("adj",        this);
        openbrace.setCallBack     ("openbrace",  this);
        closebrace.setCallBack    ("closebrace", this);
        plus.setCallBack          ("plus",       this);
        star.setCallBack          ("star",       this);
        query.setCallBack         ("question",   this);
        rulename.setCallBack      ("name",       this);
        dottedname.setCallBack    ("dname",      this);
        litcontent.setCallBack    ("literal",    this, escaper);
    }

    /**
     * Returns the {@link InfixStack}
     */
    public InfixStack getStack() { return stack; }

    /**
     * This grammar cannot itself be compiled.
     * @throws Error always
     */
    public void compile() { throw new Error("Can't compile a compiler"); }

    /**
     * Handles callbacks while reading a rule definition, pushing
     * operands and operators onto the stack. Unknown rule names
     * are ignored.
     * @param rulename The rule name matched
     * @param result The text of the match that caused the rule
     *               to fire
     */
    public void match(String rulename, String result) {
        // Both name forms push the matched text as an operand; the right side's names come through
        // "name" below.
        if(rulename.equals("dname")) {
            stack.add(result);
        }else if(rulename.equals("openbrace")) {
            stack.add(openBraceMarker);
        }else if(rulename.equals("closebrace")) {
            stack.add(closeBraceMarker);
        }else if(rulename.equals("literal")) {
            // A literal becomes a RuleNode operand, not a String, so it stays separate from rule
            // names on the stack.
            stack.add(RuleNode.lit(result));
        }else if(rulename.equals("star")) {
            // A repeat suffix pushes its minimum and maximum and then the iterator marker: "*"
            // gives 0..10000, "?" gives 0..1 and "+" gives 1..10000.
            stack.add(new Integer(0));
            stack.add(new Integer(10000));
            stack.add(iteratorMarker);
        }else if(rulename.equals("question")) {
            stack.add(new Integer(0));
            stack.add(new Integer(1));
            stack.add(iteratorMarker);
        }else if(rulename.equals("plus")) {
            stack.add(new Integer(1));
            stack.add(new Integer(10000));
            stack.add(iteratorMarker);
        }else if(rulename.equals("or")) {
            stack.add(alternatorMarker);
        }else if(rulename.equals("adj")) {
            stack.add(followerMarker);
        }else if(rulename.equals("name")) {
            stack.add(result);
        }
    }

    public Object getOpenBrace() { return openBraceMarker; }
    public Object getCloseBrace() { return closeBraceMarker; }
    public Object getIterator() { return iteratorMarker; }
    public Object getAlternator() { return alternatorMarker; }
    public Object getFollower() { return followerMarker; }
}

package org.galteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Takes strings and objects in <i>infix</i> order and return 
 * the results in <i>postfix</i> order, otherwise known as
 * reverse polish notation.
 * This is useful for determining the correct operator precedence 
 * when parsing arithmetic expressions,
 * and also for evaluating such expressions using a stack.
 * <p>
 * Typical usage would be as follows :
 * <pre>
 *   InfixStack is = new InfixStack();
 *     is.setOperator("-", 2);
 *     is.setOperator("+", 2);
 *     is.setOperator("*", 3);
 *     is.setOperator("/", 3);
 *     is.setBraces("(", ")");
 *   String[] terms = new String[] { "11", "*", "(", "3", "-", "5", ")" };
 *   for (int j = 0; j < terms.length; j++) {
 *       is.add(terms[j]);
 *   }
 *   List results = is.flush(); // will be [11, 3, 5, -, *]
 * </pre>  
 * All operators given the same precedence argument are considered
 * to bind equally. Unknow operators are treated as operands (constants).
 */

public class InfixStack {

    private Stack operators;
    private List output;
    private Object leftBrace = "";
    private Object rightBrace = "";
    private Map precedences;

    /**
     * Create a new InfixStack.
     */
    public InfixStack() {
        operators = new Stack();
        output = new ArrayList();
        precedences = new HashMap();
        setOperator("", 1);
        setOperator("", 1);
        setOperator("", 2);
        setOperator("", 2);
    }

    /**
     * Set the objects to be treated as the left and right brace.
     */
    public void setBraces(Object left, Object right) {
        this.leftBrace = left;
        this.rightBrace = right;
    }

    /**
     * Removes all operators
     */
    public void clearOperators() {
        precedences.clear();
    }

    /**
     * Set the precedence of an operator. Being an operator means it will be held on 
     * the stack, rather than being output immediately.
     */
    public void setOperator(Object op, int precedence) {
        precedences.put(op, new Integer(precedence));
    }

    // Returnthe precedence of this operator
    // Returns -1 if its not an operator
    private int precedenceOf(Object token) {
        Integer i = (Integer)precedences.get(token);
        return (i == null ? -1 : i.intValue());
    }

    /**
     *  Adds a token to the tokenstream. It will be parsed immediately. The token
     *  can be an object of any kind but typically you should just add strings
     *  or numbers e.g. add("11") followed by add("+") etc etc
     */
    public void add(Object token) {
        if (leftBrace.equals(token)) {
            operators.push(token);
        }
        else {
            int prec = precedenceOf(token);
            if (prec >= 0) {
                while ((! operators.empty()) && precedenceOf(operators.peek()) >= prec) {
                    output.add(operators.pop());
                }
                operators.push(token);
            }
            else {
                if (rightBrace.equals(token)) {
                    while ((! operators.empty()) && (! leftBrace.equals(operators.peek()))) {
                        output.add(operators.pop());
                    }
                    operators.pop();
                }
                else {
                    output.add(token);
                }
            }
        }
    }

    /**
     * Returns the list of tokens that have been parsed in postfix order,
     * and resets the stack. 
     */
    public List flush() {
        while (! operators.empty()) {
            output.add(operators.pop());
        }
        List rpn = new ArrayList(output);
        output.clear();
        return rpn;
    }

    public String toString() {
        return
            messages[1] +
            operators + 
            messages[0] + 
            output + 
            "";
    }

    private static String[] messages = new String[] {
        decode(decodeChars("")),
        decode(decodeChars("")),
    };
    private static char[] decodeChars(String cc) {
        char[] chars = cc.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4f;
        }
        return chars;
    }
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= (new int[] { 0x4e,0x66,0x57,0x04,0x4f })[i % 5];
        }
        return new String(chars).intern();
    }

}

package org.galteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Converts a sequence of infix tokens into postfix order,
 * using the weights of the registered operators.
 *
 */
public class InfixStack {

    /**
     * Operators waiting to be output. The weights in operators decide when they leave; a higher
     * weight binds tighter.
     */
    private Stack operatorStack;
    private List output;
    private Object openBrace="(", closeBrace=")";
    private Map operators;

    /**
     * Create a new InfixStack with the operators "+", "-", "/" and "*" set up
     */
    public InfixStack() {
        operatorStack = new Stack();
        output = new ArrayList();
        operators = new HashMap();
        setOperator("+",  1); 
        setOperator("-", 1);
        setOperator("*", 2);
        setOperator("/", 2);
    }

    /**
     * Set the two braces to be used. The default is "(" and ")"
     */
    public void setBraces(Object open, Object close) {
     	this.openBrace = open;
       this.closeBrace = close;
    }

    /**
     * Clear all operators set by setOperator().
     */
    public void clearOperators() {
       operators.clear();
    }

    /**
     * Set the weight of an operator. You will need to do this for
     * every operator you use on the stack.
     */
    public void setOperator(Object operator, int weight) {
        // Weights must be zero or more. getPrecedence uses -1 to mean "not an operator".
        operators.put(operator, new Integer(weight));
    }

    /**
     * Get the weight of an operator
     */
    private int getPrecedence(Object token) {
     	 Integer i = (Integer)operators.get(token);
        return (i==null ? -1 : i.intValue());
    }

    /**
     * Add some stuff to the stack. Depending on what you provide,
     * it'll go either into an output list, or onto an operator stack
     * to be output later. If the token is the opening brace, it
     * goes on the operator stack. If it is one of the operators set
     * using setOperator(), then everything is unwound as appropriate
     * into the output stream, and the token is pushed onto the stack.
     * If the token is the closing brace, everything is popped off the
     * stack and onto the output until the opening brace is found. Anything
     * else is put directly into the output.
     */
    public void add(Object token) {
        // The open brace is tested before the operator table, so it acts as a brace even if
        // registered as an operator.
        if (openBrace.equals(token)) {
            operatorStack.push(token);
        }
        else {
            int precedence = getPrecedence(token);
             if (precedence>=0) {
                 // Equal weights are popped too, so operators group left to right, e.g. a - b + c
                 // gives a b - c +. An unregistered open brace has weight -1, so popping stops at
                 // it.
                 while (!operatorStack.empty() && getPrecedence(operatorStack.peek())>=precedence) {
                     output.add(operatorStack.pop());
                 }
                 operatorStack.push(token);
             }
            else if (closeBrace.equals(token)) {
                // The close brace is only checked when the token is not a registered operator. The
                // matching open brace is popped and dropped. If none exists, the pop on an empty
                // stack throws EmptyStackException.
                while (!operatorStack.empty() && !openBrace.equals(operatorStack.peek())) {
                    output.add(operatorStack.pop());
                }
                operatorStack.pop();
            }
            else {
                output.add(token);
            }
        }
    }

    /**
     * Empty the InfixStack, and return a list of its 
     * contents in the sequence they are on the stack. 
     */

    public List flush() {
        // Example: a + b * c gives [a, b, c, *, +]. Any unmatched open brace ends up in the
        // result.
        while (!operatorStack.empty()) {
            output.add(operatorStack.pop());
        }
        // A copy is returned and output is cleared, so the instance can take a new expression.
        List newOutput = new ArrayList(output);
        output.clear();
        return newOutput;
    }

    /**
     * Print the stack and output.
     */

    public String toString() {
       return "[STACK:" + operatorStack + " OUT:" + output + "]";
    }

}

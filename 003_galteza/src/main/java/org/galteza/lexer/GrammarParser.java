/*
 * Parses a rule definition into postfix tokens and names the operator tokens that RuleSet acts on.
 */
package org.galteza.lexer;

import org.galteza.util.InfixStack;

interface GrammarParser {

    public boolean parse(String grammar);    

    public Object getOpenBrace();
    
    public Object getCloseBrace();
    
    public Object getIterator();

    public Object getAlternator();
    
    public Object getFollower();

    public InfixStack getStack();
}

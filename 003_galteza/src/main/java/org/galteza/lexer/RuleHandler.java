/*
 * Receives a rule's name and the text it matched whenever it matches.
 */
package org.galteza.lexer;

public interface RuleHandler {

    public void match(String rulename,String text);
    
    
}

/*
 * Measures the first symbol of input, counting an escape as one, and unescapes text.
 */
package org.galteza.lexer;

public interface Escaper {

    public int firstSymbolLength(char[] xml, int offset, int len);
    
    public String unescape(String str);
}

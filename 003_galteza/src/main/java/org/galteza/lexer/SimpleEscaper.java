/*
 * Decodes backslash escapes: \n, \t and \r become control characters, a backslash followed by four
 * hex digits becomes that character code, and any other escaped character stands for itself
 * without the backslash. firstSymbolLength uses the same four-hex-digit test, so a matcher
 * consumes an escape as one symbol.
 */
package org.galteza.lexer;

public class SimpleEscaper implements Escaper {

    private char hexToChar(String s) {
        return (char)Integer.parseInt(s,16);
    }
    
    private boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }
    
    public String unescape(String str) {
        StringBuffer result = new StringBuffer();
        for (int i=0;i<str.length();i++) {
            char c = str.charAt(i);
            // A backslash at the very end of the string is kept as is.
            if (c == '\\' && i+1 < str.length()) {
                c = str.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
                else if (c == 't') {
                    c = '\t';
                }
                else if (c == 'r') {
                    c = '\r';
                }
                else if (i+3 < str.length() &&
                             isHexDigit(c) &&
                             isHexDigit(str.charAt(i+1)) &&
                             isHexDigit(str.charAt(i+2)) &&
                             isHexDigit(str.charAt(i+3))) {
                    String n = str.substring(i,i+4);
                    c = hexToChar(n);
                    i+=3;
                }
            }
            result.append(c);
        }
        return result.toString();
    }
    
    /**
     * 5 covers a backslash and four hex digits. Other escapes are
     * 2 chars long.
     */
    public int firstSymbolLength(char[] data,int offset,int len) {
        if (data[offset] != '\\') {
            return 1;
        }
        // Requires a backslash plus four hex digits inside the array; any other backslash counts
        // as a two-character escape.
        return (offset+4 < data.length &&
                isHexDigit(data[offset+1]) &&
                isHexDigit(data[offset+2]) &&
                isHexDigit(data[offset+3]) &&
                isHexDigit(data[offset+4]))?5:2;
    }
}

/*
 * Matches text for the lexer either as a literal string or as a bracketed character class. A class
 * such as "[^a-c]" is expanded once into its member characters, with "^" inverting the test. match
 * returns how many characters were consumed, or -1 when there is no match. The Escaper variant
 * lets a class accept a whole escape sequence as a single symbol.
 */
package org.galteza.lexer;

class CharMatcher {

    private String chars;
    private boolean isCharClass;
    private boolean positive = true;
    
    public CharMatcher(String chars) {
        this.chars = "";
        // Only text that both begins with '[' and ends with ']' is a class; anything else is
        // matched literally.
        if (chars.length() > 0 && chars.charAt(0) == '[' && chars.charAt(chars.length()-1) == ']') {
            isCharClass = true;
            int i = 1;
            if (chars.charAt(i) == '^') {
                positive = false;
                i++;
            }
            for (;i<chars.length()-1;i++) {
                char c = chars.charAt(i);
                // A range needs an end character before the closing bracket, so a trailing '-' as
                // in "[a-]" is kept as a literal.
                if (chars.charAt(i+1) == '-' && i < chars.length()-3) {
                    char c1 = chars.charAt(i+2);
                    // Expands the range into every character from start to end, so "[a-c]" stores
                    // "abc"; a reversed range such as "z-a" adds nothing.
                    while (c <= c1) {
                        this.chars += c;
                        c++;
                    }
                    i+=2;
                }
                else {
                    this.chars += c;
                }
            }
        }
        else {
            this.chars = chars;
        }
    }
    
    
    public String toString() {
        return isCharClass?("[" + (positive?"":"^") + chars + "]"):chars;
    }

    /**
     * A class consumes exactly one character; a literal consumes its full length, and an empty
     * literal matches with 0.
     */
    public int match(char[] target,int offset,int length) {
        int result = 0;
        
        if (isCharClass && length>0) {
            result = (chars.indexOf(target[offset]) >= 0) == positive?1:-1;
        }
        else {
            int l = chars.length();
            if (length < l) {
                result = -1;
            }
            else {
                for (int i=0;i<l;i++) {
                    if (target[offset+i]!=chars.charAt(i)) {
                        result = -1;
                        break;
                    }
                }
                if (result == 0) result = l;
            }
        }
        return result;
    }

    public int match(char[] target,int offset,int length,Escaper escaper) {
        int result = 0;
        
        if (isCharClass && length>0) {
            int x = escaper.firstSymbolLength(target,offset,length);
            // An escape sequence is accepted whole, without checking it against the class members.
            if (x > 1) {
                return x;
            }
            result = (chars.indexOf(target[offset]) >= 0) == positive?1:-1;
        }
        else {
            int l = chars.length();
            if (length < l) {
                result = -1;
            }
            else {
                for (int i=0;i<l;i++) {
                    if (target[offset+i]!=chars.charAt(i)) {
                        result = -1;
                        break;
                    }
                }
                if (result == 0) result = l;
            }
        }
        return result;
    }
}

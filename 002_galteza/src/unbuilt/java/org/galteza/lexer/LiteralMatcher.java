/*
 * Matches one literal token in a char array: either an exact string, or a bracketed class that the
 * constructor expands into the set of its member chars. Both match methods return the number of
 * chars consumed or -1; the Escaper variant lets an escape sequence longer than one char pass a
 * class whole.
 */
package org.galteza.lexer;

class LiteralMatcher {

    private String pattern;
    private boolean isCharClass;
    /**
     * True unless the class starts with '^'; a char matches when its presence in pattern equals
     * this flag.
     */
    private boolean negated = true;

    public LiteralMatcher(String pattern) {
        this.pattern = "";
        // Only text that both starts with '[' and ends with ']' is a class; anything else is
        // matched verbatim.
        if (pattern.length()>0 && pattern.charAt(0) == '[' && pattern.charAt(pattern.length()-1) == ']') {
            isCharClass = true;
            int i = 1;
            if (pattern.charAt(1) == '^') {
                negated = false;
                i = 2;
            }
            for (;i<pattern.length()-1;i++) {
                char c = pattern.charAt(i);
                // A range needs a char after the '-' that is not the closing bracket: in "[a-c]"
                // i=1 passes 1<2 and adds a, b, c; in "[ab-]" i=2 fails 2<2, so '-' is kept as a
                // member.
                if (pattern.charAt(i+1) == '-' && i < pattern.length()-3) {
                    for (char d=c;d<=pattern.charAt(i+2);d++) {
                        this.pattern += d;
                    }
                    i += 2;
                } else {
                    this.pattern += c;
                }
            }
        } else {
            this.pattern = pattern;
        }
    }

    public String toString() {
        return isCharClass ? "["+(negated?"":"^")+pattern+"]" : pattern;
    }

    public int match(char[] input, int start, int available) {
        if (isCharClass && available>0) {
            // A class consumes exactly one char.
            if ((pattern.indexOf(input[start])>=0) == negated) {
                return 1;
            } else {
                return -1;
            }
        } else {
            // With nothing available a class takes this path too, and the length check rejects it
            // unless its set is empty.
            int len = pattern.length();
            if (available<len)
                return -1;
            for (int i=0;i<len;i++) {
                if (input[start+i] != pattern.charAt(i))
                    return -1;
            }
            return len;
        }
    }

    public int match(char[] input, int start, int available, Escaper e) {
        if (isCharClass && available>0) {
            // An escape sequence longer than one char is accepted whole, without checking set
            // membership.
            int i = e.firstSymbolLength(input, start, available);
            if (i>1) {
                return i;
            }
            if ((pattern.indexOf(input[start])>=0) == negated) {
                return 1;
            } else {
                return -1;
            }
        } else {
            int len = pattern.length();
            if (available<len)
                return -1;
            for (int i=0;i<len;i++) {
                if (input[start+i] != pattern.charAt(i))
                    return -1;
            }
            return len;
        }
    }

}

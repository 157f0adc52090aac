/*
 * Holds a fixed, unmodifiable table of character sequences, each paired with a replacement, built
 * once when the class loads. applyFallbacks walks the table and rewrites a slice of a char array
 * in place through Ligatures.replaceAll, but only for entries whose every replacement character
 * the given font defines. It passes the length returned by each replacement into the next one.
 */
package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A set of replacement sequences that are substituted in text
 * only if the font defines every character of the replacement.
 */
final class FontFallback {

    /**
     * Maps each sequence searched for to the sequence that replaces it.
     */
    private static final Map fallbacks;

    static {
        Map t = new HashMap();
        t.put(xorString(xorChars("")), "");
        t.put(xorString(xorChars("")), "");
        t.put(xorString(xorChars("")),   "");
        t.put(xorString(xorChars("")),   "");
        t.put(xorString(xorChars("")), "");
        fallbacks = Collections.unmodifiableMap(t);
    }

    /**
     * Returns the slice length after all applied replacements. HashMap iteration order decides
     * which entry is tried first, so overlapping entries may chain in any order.
     */
    static int applyFallbacks(char[] text, int start, int length, PDFFont f, Locale locale) {
        for (Iterator i = fallbacks.keySet().iterator(); i.hasNext(); ) {
            String s = (String)i.next();
            String result = (String)fallbacks.get(s);
            boolean canDisplay = true;
            for (int j=0;j<result.length();j++)
                if (!f.isDefined(result.charAt(j)))
                    canDisplay = false;
            if (canDisplay)
                length = Ligatures.replaceAll(text, start, length, s, result);
        }
        return length;
    }


private static char[] xorChars(String text) {
        char[] chars = text.toCharArray();
if (chars.length == 1)
	chars[0] ^= 0x20;
return chars;
}

/**
 * XORs each char in place with a repeating five-value key, then interns the result.
 */
private static String xorString(char[] chars) {
int length = chars.length;
for(int i=0;length > i;i++)
chars[i]^=new int[]{42,84,26,33,32}[i%5];
return new String(chars).intern();
}

}

/*
 * Holds a fixed table of string substitutions, built once in the static initializer and wrapped as
 * unmodifiable. The table is applied to a text buffer for every pair whose replacement characters
 * the font can all draw. substitute runs the pairs one after another through Ligatures.replaceAll,
 * passing each call the length returned by the previous one, so later pairs see text already
 * changed by earlier ones. The order in which pairs run is the HashMap's key iteration order.
 */
package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class SubstitutionTable {

    /**
     * Raw map from String key to String replacement; keys are interned by decodeString.
     */
    private static final Map replacements;
    static {
        // Each key passes through decodeChars and then decodeString before insertion; a key that
        // repeats overwrites the earlier value.
        Map map = new HashMap();
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        map.put(decodeString(decodeChars("")), "");
        replacements = Collections.unmodifiableMap(map);
    }
    
    static int substitute(char[] buffer, int offset, int length, final PDFFont font, Locale locale) {
        for (Iterator i = replacements.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            String val = (String)replacements.get(key);
            // A pair is used only if every character of its replacement is defined in the font;
            // otherwise the text keeps the original sequence.
            boolean isdefined = true;
            for (int j=0;j<val.length();j++) {
                if (!font.isDefined(val.charAt(j))) {
                    isdefined = false;
                }
            }
            if (isdefined) {
                // length is reassigned so each later pair scans only the shortened logical text.
                length = Ligatures.replaceAll(buffer, offset, length, key, val);
            }
        }
        return length;
    }

    /**
     * The XOR with 13 applies only to single-character input; any other length passes through
     * unchanged.
     */
    private static char[] decodeChars(String s) {
        char[] x = s.toCharArray();
        if (x.length == 1) x[0] ^= 13;
        return x;
    }
    
    /**
     * XORs each char with a five-char key repeated cyclically, then interns the result so equal
     * strings share one instance.
     */
    private static String decodeString(char[] x) {
        for (int i = 0, l = x.length; i < l; i++)
            x[i] ^= "p{x$\r".charAt(i % 5);
        return new String(x).intern();
    }
    
}

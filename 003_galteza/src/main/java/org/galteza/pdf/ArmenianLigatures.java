package org.galteza.pdf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>Ligature substitutor for the Armenian language.</p>
 * 
 * <p>This implementation provides a list of ligature sequences, and replaces each
 * sequence whose ligature is defined in the font.</p>
 */
class ArmenianLigatures {

    /**
     * Maps each two-char sequence to a single ligature char; process only reads it.
     */
    public final static Map lig;
    static {
        Map ltmp = new HashMap();
        ltmp.put("\u0574\u0576", "\uFB13"); // ARMENIAN SMALL LIGATURE MEN NOW
        ltmp.put("\u0574\u0565","\uFB14"); // ARMENIAN SMALL LIGATURE MEN ECH
        ltmp.put("\u0574\u056B","\uFB15"); // ARMENIAN SMALL LIGATURE MEN INI
        ltmp.put("\u057E\u0576","\uFB16"); // ARMENIAN SMALL LIGATURE VEW NOW
        ltmp.put("\u0574\u056D","\uFB17"); // ARMENIAN SMALL LIGATURE MEN XEH
        lig = Collections.unmodifiableMap(ltmp);
    }
    
    public String process(String input, PDFFont font, Locale locale) {
        // No key's second char starts another key, and no replacement appears in any key, so
        // HashMap key order does not change the result.
        for (String seq : (Set<String>)lig.keySet()) {
            String rep = (String)lig.get(seq);
            boolean multi=true;
            // A sequence is replaced only when the font has every char of its ligature.
            for (int j=0;j<rep.length();j++) {
                    if (!font.isDefined(rep.charAt(j))) multi=false;
            }   
            if (multi) {
              String newinput = PDFFont.replaceAll(input, seq, rep);
              input = newinput;
            }
        }
        return input;
    }

}

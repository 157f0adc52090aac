package org.galteza.pdf;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>Ligature substitutor for the Hebrew language.</p>
 * 
 * <p>This implementation provides a list of ligature sequences, and replaces each
 * sequence whose ligature is defined in the font.</p>
 */
class HebrewLigatures {

    /**
     * Maps each two-char sequence to a single ligature char; process only reads it.
     */
    public final static Map lig;
    static {
        Map ltmp = new LinkedHashMap();
        ltmp.put("\u05D9\u05B4","\uFB1D"); // HEBREW_YOD_HIRIQ
        ltmp.put("\u05F2\u05B7","\uFB1F"); // HEBREW LIGATURE YIDDISH YOD YOD PATAH
        ltmp.put("\u05E9\u05C1","\uFB2A"); // HEBREW LETTER SHIN WITH SHIN DOT
        ltmp.put("\u05E9\u05C2","\uFB2B"); // HEBREW LETTER SHIN WITH SIN DOT
        ltmp.put("\u05E9\u05BC","\uFB49"); // HEBREW LETTER SHIN WITH DAGESH
        // 0xFB49 is also the value of the 0x05E9 0x05BC entry, so these two keys can match
        // precomposed input or text that entry has produced in this same pass.
        ltmp.put("\ufb49\u05c1","\ufb2c"); // HEBREW LETTER SHIN WITH DAGESH and SHIN DOT
        ltmp.put("\ufb49\u05c2","\ufb2d"); // HEBREW LETTER SHIN WITH DAGESH and SIN DOT
        ltmp.put("\u05D0\u05B7","\uFB2E"); // HEBREW LIGATURE ALEF WITH PATAH
        ltmp.put("\u05D0\u05B8","\uFB2F"); // HEBREW LIGATURE ALEF WITH QAMATS
        ltmp.put("\u05D0\u05BC","\uFB30"); // HEBREW LETTER ALEF WITH DAGESH
        ltmp.put("\u05D1\u05BC","\uFB31"); // HEBREW LETTER BET WITH DAGESH
        ltmp.put("\u05D2\u05BC","\uFB32"); // HEBREW LETTER GIMEL WITH DAGESH
        ltmp.put("\u05D3\u05BC","\uFB33"); // HEBREW LETTER DALET WITH DAGESH
        ltmp.put("\u05D5\u05BC","\uFB35"); // HEBREW LETTER VAV WITH DAGESH
        ltmp.put("\u05D6\u05BC","\uFB36"); // HEBREW LETTER ZAYIN WITH DAGESH
        ltmp.put("\u05D8\u05BC","\uFB38"); // HEBREW LETTER TET WITH DAGESH
        ltmp.put("\u05D9\u05BC","\uFB39"); // HEBREW LETTER YOD WITH DAGESH
        ltmp.put("\u05DA\u05BC","\uFB3A"); // HEBREW LETTER FINAL KAF WITH DAGESH
        ltmp.put("\u05DB\u05BC","\uFB3B"); // HEBREW LETTER KAF WITH DAGESH
        ltmp.put("\u05DC\u05BC","\uFB3C"); // HEBREW LETTER LAMED WITH DAGESH
        ltmp.put("\u05DE\u05BC","\uFB3E"); // HEBREW LETTER MEM WITH DAGESH
        ltmp.put("\u05E0\u05BC","\uFB40"); // HEBREW LETTER NUN WITH DAGESH
        ltmp.put("\u05E1\u05BC","\uFB41"); // HEBREW LETTER SAMEKH WITH DAGESH
        ltmp.put("\u05E3\u05BC","\uFB43"); // HEBREW LETTER FINAL PE WITH DAGESH
        ltmp.put("\u05E4\u05BC","\uFB44"); // HEBREW LETTER PE WITH DAGESH
        ltmp.put("\u05E6\u05BC","\uFB46"); // HEBREW LETTER TSADI WITH DAGESH
        ltmp.put("\u05E7\u05BC","\uFB47"); // HEBREW LETTER QOF WITH DAGESH
        ltmp.put("\u05E8\u05BC","\uFB48"); // HEBREW LETTER RESH WITH DAGESH
        ltmp.put("\u05EA\u05BC","\uFB4A"); // HEBREW LETTER TAV WITH DAGESH
        ltmp.put("\u05D5\u05B9","\uFB4B"); // HEBREW LETTER VAV with HOLAM
        ltmp.put("\u05D1\u05BF","\uFB4C"); // HEBREW LETTER BET WITH RAFE
        ltmp.put("\u05DB\u05BF","\uFB4D"); // HEBREW LETTER KAF WITH RAFE
        ltmp.put("\u05E4\u05BF","\uFB4E"); // HEBREW LETTER PE WITH RAFE
        // Unlike the other entries, both chars here are letters, so any ALEF directly followed by
        // LAMED is joined when the font has the ligature.
        ltmp.put("\u05D0\u05DC","\uFB4F"); // HEBREW LETTER ALEF LAMED

        lig = Collections.unmodifiableMap(ltmp);
    }
    
    public String process(String input, PDFFont font, Locale locale) {
        // Each key is applied once, across the whole string, in insertion order.
        for (String seq : (Set<String>)lig.keySet()) {
            String rep = (String)lig.get(seq);
            boolean multi=true;
            // A sequence is replaced only when the font has every char of its ligature; otherwise
            // it stays as input.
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

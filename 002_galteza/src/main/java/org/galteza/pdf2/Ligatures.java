/*
 * Collapses letter pairs and triples (ff, fi, fl, ffi, ffl) into single ligature characters, and
 * double hyphens into an em dash, inside a char buffer in place, but only where the font reports
 * the target character as defined. Each collapse shifts the rest of the buffer left, so callers
 * must continue with the returned length rather than the one they passed in. replaceAll applies
 * the same shift-and-shrink scheme to any pair of strings.
 */
package org.galteza.pdf2;

import java.util.Locale;

final class Ligatures {

    static int applyLigatures(char[] buffer, int offset, int length, PDFFont font, Locale locale) {
        int removed = 0;
        
        // Each target glyph is checked once up front; a sequence whose ligature the font lacks
        // stays as separate letters.
        boolean ff = font.isDefined('\uFB00');
        boolean fi = font.isDefined('\uFB01');
        boolean fl = font.isDefined('\uFB02');
        boolean ffi = font.isDefined('\uFB03');
        boolean ffl = font.isDefined('\uFB04');
        boolean emdash = font.isDefined('\u2014');
        
        // The bound shrinks as characters are removed and stops one short, so offset+i+1 is always
        // a logical position. i is not rewound after a collapse, so "ffi" becomes U+FB03 in one
        // step rather than U+FB00 followed by i.
        for (int i=0;i<length-removed-1;i++) {
            char c = buffer[offset+i];
            if (c == '\u2044') {
                int fraction = 1;
            }
            if (c == 'f') {
                char c2 = buffer[offset+i+1];
                // Three-letter forms need a third character inside the logical range and are tried
                // first. Without one, or when neither ffl nor ffi applies, the pair falls back to
                // the two-letter ff ligature.
                if (c2 == 'f' && i < length-removed-2) {
                    char c3 = buffer[offset+i+2];
                    if (c3 == 'l' && ffl) {
                        buffer[offset+i] = '\uFB04';
                        removed += 2;
                        // The tail shifts left over the two consumed letters. For example, with
                        // length 5, "affle" at i=1 becomes a, U+FB04, e, and the method returns 3.
                        System.arraycopy(buffer, offset+i+3, buffer, offset+i+1, length-i-3);
                    } else if (c3 == 'i' && ffi) {
                        buffer[offset+i] = '\uFB03';
                        removed += 2;
                        System.arraycopy(buffer, offset+i+3, buffer, offset+i+1, length-i-3);
                    } else if (ff) {
                        buffer[offset+i] = '\uFB00';
                        removed += 1;
                        System.arraycopy(buffer, offset+i+2, buffer, offset+i+1, length-i-2);
                    }
                } else if (c2 == 'l' && fl) {
                    buffer[offset+i] = '\uFB02';
                    removed += 1;
                    System.arraycopy(buffer, offset+i+2, buffer, offset+i+1, length-i-2);
                } else if (c2 == 'i' && fi) {
                    buffer[offset+i] = '\uFB01';
                    removed += 1;
                    System.arraycopy(buffer, offset+i+2, buffer, offset+i+1, length-i-2);
                } else if (c2 == 'f' && ff) {
                    buffer[offset+i] = '\uFB00';
                    removed += 1;
                    System.arraycopy(buffer, offset+i+2, buffer, offset+i+1, length-i-2);
                }                
            } else if (emdash && c == '-' && buffer[offset+i+1] == '-') {
                buffer[offset+i] = '\u2014';
                removed += 1;
                System.arraycopy(buffer, offset+i+2, buffer, offset+i+1, length-i-2);
            }
        }
        return length-removed;
    }
    
    private static final int[][] ligatureTable = {};

    /**
     * Each match is overwritten with to and the tail shifted by frlen-tolen, which is added to
     * removed. The scan resumes at i+1, so characters written by a replacement are compared again.
     * For example, replacing "--" with "-" in "a--b" (length 4) gives "a-b" and returns 3.
     */
    static int replaceAll(char[] buffer, int offset, int length, String from, String to) {
        int frlen = from.length();
        int tolen = to.length();
        int removed = 0;

        for (int i=0;i<=length-removed-frlen;i++) {
            boolean matches = true;
            for (int j=0;j<frlen;j++) {
                if (buffer[offset+i+j] != from.charAt(j)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                for (int k=0;k<tolen;k++) {
                    buffer[offset+i+k] = to.charAt(k);
                }
                System.arraycopy(buffer, offset+i+frlen, buffer, offset+i+tolen, length-i-frlen);
                removed += (frlen-tolen);
            }
        }
        return length - removed;
    }
}

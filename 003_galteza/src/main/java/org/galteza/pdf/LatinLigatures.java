package org.galteza.pdf;

import java.util.Locale;

/**
 * Shape replacer for the Latin script. Replaces the following Latin ligatures:
 * <ul>
 * <li>⅗ 8535 0x2157 VULGAR FRACTION THREE FIFTHS</li>
 * <li>⅓ 8531 0x2153 VULGAR FRACTION ONE THIRD</li>
 * <li>⅝ 8541 0x215D VULGAR FRACTION FIVE EIGHTHS</li>
 * <li>ﬁ 64257 0xFB01 LATIN SMALL LIGATURE FI</li>
 * <li>ﬂ 64258 0xFB02 LATIN SMALL LIGATURE FL</li>
 * <li>ﬀ 64256 0xFB00 LATIN SMALL LIGATURE FF</li>
 * <li>ﬃ 64259 0xFB03 LATIN SMALL LIGATURE FFI</li>
 * <li>ﬄ 64260 0xFB04 LATIN SMALL LIGATURE FFL</li>
 * <li>½ 189 0xBD VULGAR FRACTION ONE HALF</li>
 * <li>⅔ 8532 0x2154 VULGAR FRACTION TWO THIRDS</li>
 * <li>⅞ 8542 0x215E VULGAR FRACTION SEVEN EIGHTHS</li>
 * <li>¼ 188 0xBC VULGAR FRACTION ONE QUARTER</li>
 * <li>¾ 190 0xBE VULGAR FRACTION THREE QUARTERS</li>
 * <li>⅛ 8539 0x215B VULGAR FRACTION ONE EIGHTH</li>
 * <li>⅜ 8540 0x215C VULGAR FRACTION THREE EIGHTHS</li>
 * <li>⅕ 8533 0x2155 VULGAR FRACTION ONE FIFTH</li>
 * <li>⅖ 8534 0x2156 VULGAR FRACTION TWO FIFTHS</li>
 * <li>⅘ 8536 0x2158 VULGAR FRACTION FOUR FIFTHS</li>
 * <li>⅙ 8537 0x2159 VULGAR FRACTION ONE SIXTH</li>
 * <li>⅚ 8538 0x215A VULGAR FRACTION FIVE SIXTHS</li>
 * <li>-- 8212 0x2014 EM DASH</li>
 * </ul>
 *
 * unless the current PDFFont doesn't support it, in which case the codepoint isn't
 * replaced. Fractions are only recognised when written with the fraction slash
 * (0x2044); a fraction slash that isn't replaced becomes a "/".
 */
class LatinLigatures implements TextProcessor {

    /**
     * Null input throws NullPointerException once the loop reads its length. Empty or one-char
     * input skips the scan.
     */
    public String process(String input, PDFFont font, Locale locale) {
        // Font support is looked up once, before the scan.
        boolean ff = font.isDefined('\uFB00');
        boolean fi = font.isDefined('\uFB01');
        boolean fl = font.isDefined('\uFB02');
        boolean ffi = font.isDefined('\uFB03');
        boolean ffl = font.isDefined('\uFB04');
        boolean emdash = font.isDefined('\u2014');
        // The bound is re-read as input shrinks. A hit leaves its ligature at i, so the next step
        // looks at the char after it. The last char never starts a match.
        for (int i=0; i < input.length()-1; i++) {
            char c = input.charAt(i);
            if (c == 'f') {
                c = input.charAt(i+1);
                // With three chars available, a three-char ligature wins over ff. If the font
                // lacks the ffl ligature, "ffl" becomes the ff ligature plus "l".
                if (c=='f' && i < input.length()-2) {
                    char c0 = input.charAt(i+2);
                    if (c0=='l' && ffl) {
                        input = input.substring(0,i) + '\uFB04' + input.substring(i+3);
                    } else if (c0=='i' && ffi) {
                        input = input.substring(0,i) + '\uFB03' + input.substring(i+3);
                    } else if (ff) {
                        input = input.substring(0,i) + '\uFB00' + input.substring(i+2);
                    }
                } else if (c=='l' && fl) {
                    input = input.substring(0,i) + '\uFB02' + input.substring(i+2);
                } else if (c=='i' && fi) {
                    input = input.substring(0,i) + '\uFB01' + input.substring(i+2);
                } else if (c=='f' && ff) {
                    input = input.substring(0,i) + '\uFB00' + input.substring(i+2);
                }
            } else if (emdash && c == '-' && input.charAt(i+1) == '-') {
                input = input.substring(0,i) + '\u2014' + input.substring(i+2);
            }
        }
        if (input.indexOf('\u2044') >= 0)
            input = convertFractions(input, font, locale);
        return input;
    }

    private String convertFractions(String input, PDFFont font, Locale locale) {
        // Indexed [numerator-1][denominator-1]; zero marks a pair with no precomposed char. For 3,
        // 0x2044, 4 the lookup is frac[2][3] = 0xbe.
        final int[][] frac = { 
            { 0, 0xbd, 0x2153, 0xbc, 0x2155, 0x2159, 0, 0x215b },
            { 0, 0, 0x2154, 0, 0x2156, 0, 0, 0 },
            { 0, 0, 0, 0xbe, 0x2157, 0, 0, 0x215c },
            { 0, 0, 0, 0, 0x2158, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0x215a, 0, 0x215d },
            { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0x215e },
            { 0, 0, 0, 0, 0, 0, 0, 0 },
        };
        int i = input.indexOf('\u2044');
        // Every branch below removes the slash at i, either into a fraction char or a "/", so the
        // fresh search from the start ends.
        while (i >= 0) {
            int j = i-1;
            while (j >= 0 && (input.charAt(j) >= '0' && input.charAt(j) <= '9')) j--;
            if (j != i-1) {
                int n = i-j-1 > 9 ? 0 : Integer.parseInt(input.substring(j+1,i));
                int k = i+1;
                while (k < input.length() && (input.charAt(k) >= '0' && input.charAt(k) <= '9')) k++;
                if (k != i+1) { 
                    int d = k-i-1 > 9 ? 0 : Integer.parseInt(input.substring(i+1,k));
                    if (n >= 1 && n <= 8 && d >= 1 && d <= 8) {
                        char c = (char)frac[n-1][d-1];
                        if (font.isDefined(c)) {
                            // Digits, slash and digits collapse into one char.
                            input = input.substring(0, j+1) + c + input.substring(k);
                        } else {
                            input = input.substring(0, i) + "/" + input.substring(i+1);
                        }
                    } else {
                        input = input.substring(0, i) + "/" + input.substring(i+1);
                    } 
                } else {
                    input = input.substring(0, i) + "/" + input.substring(i+1);
                }
            } else {
                input = input.substring(0, i) + "/" + input.substring(i+1);
            }
            i = input.indexOf('\u2044');
        }
        return input;
    }
}

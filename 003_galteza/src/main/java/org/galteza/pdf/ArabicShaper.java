package org.galteza.pdf;

import java.util.Locale;

import org.galteza.util.SparseArray;

/**
 * Shaper implementation for Arabic and related languages.
 * 
 * <p>An Arabic language character has up to four glyphs associated with it, depending on
 * where the character appears in relation to neighbouring characters: the "isolated" form,
 * which is used when neighbouring characters aren't associated with the character, and the
 * "initial", "medial" and "final" forms, which are used at the beginning of a word, the
 * middle of a word, and the end of a word respectively.</p>
 * <p>Because some Unicode values already <em>have</em> these forms within them, you can
 * either "unshape" the text (remove already-shaped characters) or "shape" the text
 * (create the shaped forms). This implementation does the latter.</p>
 * <p>Additionally, shaped LAM followed by shaped ALEF sequences are replaced with the
 * pre-shaped LAM-ALEF ligatures.</p>
 */
public class ArabicShaper {

    /**
     * Each value holds up to four chars, read by position: 0 by isolatedForm, 1 by finalForm, 2 by
     * initialForm and 3 by medialForm. The length also sets how a char joins. Length 1 never
     * joins. Length 2 joins only to the char before it. Length 4 joins on both sides.
     */
    private final static SparseArray formTable = new SparseArray(4); // 4 forms for each unicode char
    // Marks that are skipped when looking for the next character
    private final static String diacritics = "\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0653\u0654\u0655\u0670\u06d7\u06d8\u06d9\u06da\u06db\u06dc\u06df\u06e0\u06e1\u06e2\u06e3\u06e4\u06e7\u06e8\u06ea\u06eb\u06ec\u06ed";
    static {
        formTable.set(0x0621, "\uFE80"); // HAMZA
        formTable.set(0x0622, "\uFE81\uFE82"); // ALEF_MADDA
        formTable.set(0x0623, "\uFE83\uFE84"); // ALEF_HAMZA_ABOVE
        formTable.set(0x0624, "\uFE85\uFE86"); // WAW_HAMZA
        formTable.set(0x0625, "\uFE87\uFE88"); // ALEF_HAMZA_BELOW
        formTable.set(0x0626, "\uFE89\uFE8A\uFE8C\uFE8B"); // YEH_HAMZA
        formTable.set(0x0627, "\uFE8D\uFE8E"); // ALEF
        formTable.set(0x0628, "\uFE8F\uFE90\uFE92\uFE91"); // BEH
        formTable.set(0x0629, "\uFE93\uFE94"); // TEH_MARBUTA
        formTable.set(0x062A, "\uFE95\uFE96\uFE98\uFE97"); // TEH
        formTable.set(0x062B, "\uFE99\uFE9A\uFE9C\uFE9B"); // THEH
        formTable.set(0x062C, "\uFE9D\uFE9E\uFEA0\uFE9F"); // JEEM
        formTable.set(0x062D, "\uFEA1\uFEA2\uFEA4\uFEA3"); // HAH
        formTable.set(0x062E, "\uFEA5\uFEA6\uFEA8\uFEA7"); // KHAH
        formTable.set(0x062F, "\uFEA9\uFEAA"); // DAL
        formTable.set(0x0630, "\uFEAB\uFEAC"); // THAL
        formTable.set(0x0631, "\uFEAD\uFEAE"); // REH
        formTable.set(0x0632, "\uFEAF\uFEB0"); // ZAIN
        formTable.set(0x0633, "\uFEB1\uFEB2\uFEB4\uFEB3"); // SEEN
        formTable.set(0x0634, "\uFEB5\uFEB6\uFEB8\uFEB7"); // SHEEN
        formTable.set(0x0635, "\uFEB9\uFEBA\uFEBC\uFEBB"); // SAD
        formTable.set(0x0636, "\uFEBD\uFEBE\uFEC0\uFEBF"); // DAD
        formTable.set(0x0637, "\uFEC1\uFEC2\uFEC4\uFEC3"); // TAH
        formTable.set(0x0638, "\uFEC5\uFEC6\uFEC8\uFEC7"); // ZAH
        formTable.set(0x0639, "\uFEC9\uFECA\uFECC\uFECB"); // AIN
        formTable.set(0x063A, "\uFECD\uFECE\uFED0\uFECF"); // GHAIN
        // Mapping to itself in all four positions leaves the char unchanged, while the letters on
        // both sides still take joining forms.
        formTable.set(0x0640, "\u0640\u0640\u0640\u0640"); // TATWEEL
        formTable.set(0x0641, "\uFED1\uFED2\uFED4\uFED3"); // FEH
        formTable.set(0x0642, "\uFED5\uFED6\uFED8\uFED7"); // QAF
        formTable.set(0x0643, "\uFED9\uFEDA\uFEDC\uFEDB"); // KAF
        formTable.set(0x0644, "\uFEDD\uFEDE\uFEE0\uFEDF"); // LAM
        formTable.set(0x0645, "\uFEE1\uFEE2\uFEE4\uFEE3"); // MEEM
        formTable.set(0x0646, "\uFEE5\uFEE6\uFEE8\uFEE7"); // NOON
        formTable.set(0x0647, "\uFEE9\uFEEA\uFEEC\uFEEB"); // HEH
        formTable.set(0x0648, "\uFEED\uFEEE"); // WAW
        formTable.set(0x0649, "\uFEEF\uFEF0"); // ALEF_MAKSURA
        formTable.set(0x064A, "\uFEF1\uFEF2\uFEF4\uFEF3"); // YEH

        // Extended Arabic letters
        formTable.set(0x0671, "\uFB50");
        // An entry that repeats the char itself changes no glyph, but it still decides whether
        // neighbouring letters join to it.
        formTable.set(0x0672, "\u0672\u0672");
        formTable.set(0x0673, "\u0673\u0673");
        // With a single form, this char never joins. The letter before it gets no forward form,
        // and the letter after it is shaped as if it started a word.
        formTable.set(0x0674, "\u0674");
        formTable.set(0x0675, "\u0675\u0675");
        formTable.set(0x0676, "\u0676\u0676");
        formTable.set(0x0677, "\uFBDD\u0677");
        formTable.set(0x0678, "\u0678\u0678\u0678\u0678");
        formTable.set(0x0679, "\uFB66\uFB67\uFB69\uFB68");
        formTable.set(0x067A, "\uFB5E\uFB5F\uFB61\uFB60");
        formTable.set(0x067B, "\uFB52\uFB53\uFB55\uFB54");
        formTable.set(0x067C, "\u067C\u067C\u067C\u067C");
        formTable.set(0x067D, "\u067D\u067D\u067D\u067D");
        formTable.set(0x067E, "\uFB56\uFB57\uFB59\uFB58");
        formTable.set(0x067F, "\uFB62\uFB63\uFB65\uFB64");
        formTable.set(0x0680, "\uFB5A\uFB5B\uFB5D\uFB5C");
        formTable.set(0x0681, "\u0681\u0681\u0681\u0681");
        formTable.set(0x0682, "\u0682\u0682\u0682\u0682");
        formTable.set(0x0683, "\uFB76\uFB77\uFB79\uFB78");
        formTable.set(0x0684, "\uFB72\uFB73\uFB75\uFB74");
        formTable.set(0x0685, "\u0685\u0685\u0685\u0685");
        formTable.set(0x0686, "\uFB7A\uFB7B\uFB7D\uFB7C");
        formTable.set(0x0687, "\uFB7E\uFB7F\uFB81\uFB80");
        formTable.set(0x0688, "\uFB88\uFB89");
        formTable.set(0x0689, "\u0689\u0689");
        formTable.set(0x068A, "\u068A\u068A");
        formTable.set(0x068B, "\u068B\u068B");
        formTable.set(0x068C, "\uFB84\uFB85");
        formTable.set(0x068D, "\uFB82\uFB83");
        formTable.set(0x068E, "\uFB86\uFB87");
        formTable.set(0x068F, "\u068F\u068F");
        formTable.set(0x0690, "\u0690\u0690");
        formTable.set(0x0691, "\uFB8C\uFB8D");
        formTable.set(0x0692, "\u0692\u0692");
        formTable.set(0x0693, "\u0693\u0693");
        formTable.set(0x0694, "\u0694\u0694");
        formTable.set(0x0695, "\u0695\u0695");
        formTable.set(0x0696, "\u0696\u0696");
        formTable.set(0x0697, "\u0697\u0697");
        formTable.set(0x0698, "\uFB8A\uFB8B");
        formTable.set(0x0699, "\u0699\u0699");
        formTable.set(0x069A, "\u069A\u069A\u069A\u069A");
        formTable.set(0x069B, "\u069B\u069B\u069B\u069B");
        formTable.set(0x069C, "\u069C\u069C\u069C\u069C");
        formTable.set(0x069D, "\u069D\u069D\u069D\u069D");
        formTable.set(0x069E, "\u069E\u069E\u069E\u069E");
        formTable.set(0x069F, "\u069F\u069F\u069F\u069F");
        formTable.set(0x06A0, "\u06A0\u06A0\u06A0\u06A0");
        formTable.set(0x06A1, "\u06A1\u06A1\u06A1\u06A1");
        formTable.set(0x06A2, "\u06A2\u06A2\u06A2\u06A2");
        formTable.set(0x06A3, "\u06A3\u06A3\u06A3\u06A3");
        formTable.set(0x06A4, "\uFB6A\uFB6B\uFB6D\uFB6C");
        formTable.set(0x06A5, "\u06A5\u06A5\u06A5\u06A5");
        formTable.set(0x06A6, "\uFB6E\uFB6F\uFB71\uFB70");
        formTable.set(0x06A7, "\u06A7\u06A7\u06A7\u06A7");
        formTable.set(0x06A8, "\u06A8\u06A8\u06A8\u06A8");
        formTable.set(0x06A9, "\uFB8E\uFB8F\uFB91\uFB90");
        formTable.set(0x06AA, "\u06AA\u06AA\u06AA\u06AA");
        formTable.set(0x06AB, "\u06AB\u06AB\u06AB\u06AB");
        formTable.set(0x06AC, "\u06AC\u06AC\u06AC\u06AC");
        formTable.set(0x06AD, "\uFBD3\uFBD4\uFBD6\uFBD5");
        formTable.set(0x06AE, "\u06AE\u06AE\u06AE\u06AE");
        formTable.set(0x06AF, "\uFB92\uFB93\uFB95\uFB94");
        formTable.set(0x06B0, "\u06B0\u06B0\u06B0\u06B0");
        formTable.set(0x06B1, "\uFB9A\uFB9B\uFB9D\uFB9C");
        formTable.set(0x06B2, "\u06B2\u06B2\u06B2\u06B2");
        formTable.set(0x06B3, "\uFB96\uFB97\uFB99\uFB98");
        formTable.set(0x06B4, "\u06B4\u06B4\u06B4\u06B4");
        formTable.set(0x06B5, "\u06B5\u06B5\u06B5\u06B5");
        formTable.set(0x06B6, "\u06B6\u06B6\u06B6\u06B6");
        formTable.set(0x06B7, "\u06B7\u06B7\u06B7\u06B7");
        formTable.set(0x06BA, "\uFB9E\uFB9F\u06BA\u06BA");
        formTable.set(0x06BB, "\uFBA0\uFBA1\uFBA3\uFBA2");
        formTable.set(0x06BC, "\u06BC\u06BC\u06BC\u06BC");
        formTable.set(0x06BD, "\u06BD\u06BD\u06BD\u06BD");
        formTable.set(0x06BE, "\uFBAA\uFBAB\uFBAD\uFBAC");
        formTable.set(0x06C0, "\uFBA4\uFBA5");
        formTable.set(0x06C1, "\uFBA6\uFBA7\uFBA9\uFBA8");
        formTable.set(0x06C2, "\u06C2\u06C2");
        formTable.set(0x06C3, "\u06C3\u06C3");
        formTable.set(0x06C4, "\u06C4\u06C4");
        formTable.set(0x06C5, "\uFBE0\uFBE1");
        formTable.set(0x06C6, "\uFBD9\uFBDA");
        formTable.set(0x06C7, "\uFBD7\uFBD8");
        formTable.set(0x06C8, "\uFBDB\uFBDC");
        formTable.set(0x06C9, "\uFBE2\uFBE3");
        formTable.set(0x06CA, "\u06CA\u06CA");
        formTable.set(0x06CB, "\uFBDE\uFBDF");
        formTable.set(0x06CC, "\uFBFC\uFBFD\uFBFF\uFBFE");
        formTable.set(0x06CD, "\u06CD\u06CD");
        formTable.set(0x06CE, "\u06CE\u06CE\u06CE\u06CE");
        formTable.set(0x06D0, "\uFBE4\uFBE5\uFBE7\uFBE6");

        // These entries replace some of the forms set above
        formTable.set(0x06C1, "\u06C1\u06C1\u06C1\u06C1");
        formTable.set(0x06C2, "\u06C2\u06C2");
        formTable.set(0x06C3, "\u06C3\u06C3");
        formTable.set(0x06C4, "\u06C4\u06C4");
        formTable.set(0x06C5, "\u06C5\u06C5");
        formTable.set(0x06C6, "\u06C6\u06C6");
        formTable.set(0x06C7, "\u06C7\u06C7");
        formTable.set(0x06C8, "\u06C8\u06C8");
        formTable.set(0x06C9, "\u06C9\u06C9");
        formTable.set(0x06CA, "\u06CA\u06CA");
        formTable.set(0x06CB, "\u06CB\u06CB");
        // A later set on the same key overwrites the earlier one. So 0x06CC keeps its own code
        // point in every position, yet still joins on both sides.
        formTable.set(0x06CC, "\u06CC\u06CC\u06CC\u06CC");
        formTable.set(0x06CD, "\u06CD\u06CD");
        formTable.set(0x06CE, "\u06CE\u06CE\u06CE\u06CE");
        formTable.set(0x06D0, "\u06D0\u06D0\u06D0\u06D0");
        formTable.set(0x06D1, "\u06D1\u06D1\u06D1\u06D1");
        formTable.set(0x06D2, "\uFBAE\uFBAF");
        formTable.set(0x06D3, "\uFBB0\uFBB1");
        formTable.set(0x06D5, "\u06D5");

        // Four forms are listed only so that letters on either side of a ZWJ take their joining
        // forms; the ZWJ itself is written back unchanged.
        formTable.set(0x200D, "\u200D\u200D\u200D\u200D"); // ZWJ
    }

    /**
     * Whether the font has the character; a shaper for the fonts of another library overrides this.
     */
    protected boolean isDefined(PDFFont font, char c) {
        return font.isDefined(c);
    }

    /**
     * Given a String (in the requested Locale), return a transformation of
     * it appropriate for displaying with this output font.
     */
    public String process(String text, PDFFont font, Locale locale) {
        // Each base char is swapped in place for exactly one char, so length and indices stay
        // fixed until the ligature pass. A null text throws NullPointerException here; an empty
        // text skips the loop.
        StringBuffer buf = new StringBuffer(text);
        // Set while the previous char was processed, from finalForm of this char. It is only
        // compared with zero.
        char pl = 0;	// non-zero if the previous character joins to the current one
        // i0 is the index of the base char being shaped; i runs ahead to the next non-diacritic
        // char.
        int i0 = 0, i = 0;
        char c;
        while(i<buf.length()) {
            c = buf.charAt(i);
            // Skipping marks here lets a letter join across any diacritics that follow it; the
            // marks stay untouched in the buffer.
            do {
                i++;
            } while (i < buf.length() && diacritics.indexOf(buf.charAt(i)) >= 0);
            // lc is the next base char, or 0 at the end. Because 0 is never put in the table, the
            // last letter never takes a forward-joining form. Only positions before i have been
            // rewritten, so lc is still unshaped.
            char lc = (char)((i==buf.length()) ? 0 : buf.charAt(i));
            char sc;
            // For three 0x0628 letters in a row, the chosen positions are 3, 2 and 1. The first
            // sees only a joining next char, the middle sees both neighbours, and the last sees
            // only a joining previous char.
            if (pl != 0 && finalForm(lc) != 0 && initialForm(c) != 0)
                sc = initialForm(c);
            else if (finalForm(lc) != 0 && medialForm(c) != 0)
                sc = medialForm(c);
            else {
                // Reached when the next char does not join, or this char has no index-3 form.
                if (pl != 0 && finalForm(c) != 0)
                    sc = finalForm(c);
                else if (isolatedForm(c) != 0 && isDefined(font, isolatedForm(c)))
                  sc = isolatedForm(c);
                else
                  sc = c;
            }
            // Writes at i0, not i, because i already points past the marks to the next base char.
            buf.setCharAt(i0, sc);
            // Only a char with all four forms passes joining on. A two-form char ends the run.
            pl = (medialForm(c) != 0) ? finalForm(lc) : 0;
            i0 = i;
        }
        String s = buf.toString();
        // This must run after shaping, since it matches shaped pairs. The first char is the
        // index-2 or index-3 form of 0x0644, and the second is the index-1 form of 0x0622, 0x0623,
        // 0x0625 or 0x0627, giving eight pairs. Each pair becomes one char, so the result can be
        // shorter than text. A diacritic between the two stops the match.
        return PDFFont.replaceAll(PDFFont.replaceAll(PDFFont.replaceAll(PDFFont.replaceAll(PDFFont.replaceAll(PDFFont.replaceAll(PDFFont.replaceAll(PDFFont.replaceAll(s,"\ufedf\ufe82","\ufef5"), "\ufee0\ufe82", "\ufef6"), "\ufedf\ufe84", "\ufef7"), "\ufee0\ufe84", "\ufef8"), "\ufedf\ufe88", "\ufef9"), "\ufee0\ufe88", "\ufefa"), "\ufedf\ufe8e", "\ufefb"), "\ufee0\ufe8e", "\ufefc");
    }


    /**
     * Each accessor returns 0 when c has no entry or its entry is too short for that position;
     * callers treat 0 as "no such form".
     */
    private char isolatedForm(char c) {
        String s = (String)formTable.get((long)c);
        return (s==null || s.length() == 0) ? 0 : s.charAt(0);
    }

    private char finalForm(char c) {
        String s = (String)formTable.get((long)c);
        return (s==null || s.length() < 2) ? 0 : s.charAt(1);
    }
 
    private char initialForm(char c) {
        String s = (String)formTable.get((long)c);
        return (s==null || s.length() < 3) ? 0 : s.charAt(2);
    }
 
    private char medialForm(char c) {
        String s = (String)formTable.get((long)c);
        return (s==null || s.length() < 4) ? 0 : s.charAt(3);
    }
}

package org.galteza.util;

import java.text.Bidi;
import java.util.Locale;

/**
 * One run of text in logical order, and its reordering into display order under the
 * Unicode bidirectional algorithm (on java.text.Bidi). The status tells what happened:
 * 0 not yet reordered, 1 nothing to reorder, 2 reordered on a left-to-right base,
 * 3 reordered on a right-to-left base, 4 reordered to another length.
 */
public class BidiString {

    private static final String MIRRORED = "()<>[]{}\u00ab\u00bb\u2039\u203a";

    private final char[] chars;
    private final int off, len;
    private char[] result;
    private int status;

    public BidiString(char[] chars, int off, int len) {
        this.chars = chars;
        this.off = off;
        this.len = len;
    }

    /**
     * Return 0 if the text needs reordering, 1 if it does not.
     */
    public static int bidiStatus(char[] chars, int off, int len) {
        return Bidi.requiresBidi(chars, off, off + len) ? 0 : 1;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Reorder the text; a right-to-left language in locale gives a right-to-left base
     * direction where the text itself does not decide it.
     */
    public void bidi(Locale locale) {
        String lang = locale == null ? "" : locale.getLanguage();
        boolean rtl = lang.equals("ar") || lang.equals("he") || lang.equals("iw") || lang.equals("fa") || lang.equals("ur") || lang.equals("yi");
        Bidi bidi = new Bidi(chars, off, null, 0, len, rtl ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        byte[] levels = new byte[len];
        Integer[] order = new Integer[len];
        for (int i = 0; i < len; i++) {
            levels[i] = (byte)bidi.getLevelAt(i);
            order[i] = Integer.valueOf(i);
        }
        Bidi.reorderVisually(levels, 0, order, 0, len);
        result = new char[len];
        boolean changed = false;
        for (int i = 0; i < len; i++) {
            int j = order[i].intValue();
            char c = chars[off + j];
            int m = MIRRORED.indexOf(c);
            if ((levels[j] & 1) != 0 && m >= 0)
                c = MIRRORED.charAt(m ^ 1);
            result[i] = c;
            changed |= c != chars[off + i];
        }
        status = !changed ? 1 : bidi.baseIsLeftToRight() ? 2 : 3;
    }

    /**
     * Write the reordered text back into the array it was read from.
     */
    public void changeInline() {
        System.arraycopy(result, 0, chars, off, len);
    }

    public int getLength() {
        return result.length;
    }

    public char getCharacter(int i) {
        return result[i];
    }
}

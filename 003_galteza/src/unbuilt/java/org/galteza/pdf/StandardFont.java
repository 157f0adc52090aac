package org.galteza.pdf;

/**
 * The Standard 14 fonts included with PDFs, which represent the most basic fonts that a
 * PDF viewer should support. These are Courier, Helvetica, Times and Symbol in
 * normal, bold and italic forms, and ZapfDingbats.
 */
public class StandardFont extends PDFFont {

    /**
     * @see #StandardFont
     */
    public static final int COURIERBOLD = 0;

    /**
     * @see #StandardFont
     */
    public static final int COURIERBOLDOBLIQUE = 1;

    /**
     * @see #StandardFont
     */
    public static final int COURIEROBLIQUE = 2;

    /**
     * @see #StandardFont
     */
    public static final int COURIER = 3;

    /**
     * @see #StandardFont
     */
    public static final int HELVETICABOLD = 4;

    /**
     * @see #StandardFont
     */
    public static final int HELVETICABOLDOBLIQUE = 5;

    /**
     * @see #StandardFont
     */
    public static final int HELVETICAOBLIQUE = 6;

    /**
     * @see #StandardFont
     */
    public static final int HELVETICA = 7;

    /**
     * The Symbol font includes symbols for mathematical notations,
     * letters in the Greek alphabet, etc.
     * @see #StandardFont
     */
    public static final int SYMBOL = 8;

    /**
     * @see #StandardFont
     */
    public static final int TIMESBOLD = 9;

    /**
     * @see #StandardFont
     */
    public static final int TIMESBOLDITALIC = 10;

    /**
     * @see #StandardFont
     */
    public static final int TIMESITALIC = 11;

    /**
     * @see #StandardFont
     */
    public static final int TIMES = 12;

    /**
     * The ZapfDingbats font includes decorative symbols.
     * @see #StandardFont
     */
    public static final int ZAPFDINGBATS = 13;

    // font ids of the underlying pdf2 StandardFont, indexed by the constants above
    private static final int[] map = new int[] {
        9, 11, 10, 8, 5, 7, 6, 4, 12, 1, 3, 2, 0, 13
    };

    /**
     * Constructs a StandardFont representing the specified standard font.
     * @param fontname the font, one of SYMBOL, ZAPFDINGBATS, TIMES, TIMESBOLD, TIMESITALIC, TIMESBOLDITALIC,
     * HELVETICA, HELVETICABOLD, HELVETICAOBLIQUE, HELVETICABOLDOBLIQUE, COURIER, COURIERBOLD,
     * COURIEROBLIQUE or COURIERBOLDOBLIQUE
     */
    public StandardFont(int fontname) {
        // fontname indexes the map table, so a value outside 0 to 13 throws
        // ArrayIndexOutOfBoundsException before any font is created. For example, HELVETICA (7)
        // becomes pdf2 id 4 and TIMES (12) becomes 0.
        super(new org.galteza.pdf2.StandardFont(map[fontname]));
    }

    /**
     * Return an italic version of this Font.
     */
    public PDFFont versionItalic() {
        // The cast holds because the only constructor passes a pdf2 StandardFont. The result comes
        // through the peer map, so it may be an existing wrapper.
        return (PDFFont)PeeredObject.getPeer(((org.galteza.pdf2.StandardFont)font).versionItalic());
    }

    /**
     * Return a bold version of this Font.
     */
    public PDFFont versionBold() {
        return (PDFFont)PeeredObject.getPeer(((org.galteza.pdf2.StandardFont)font).versionBold());
    }

    /**
     * Return a regular version of this Font.
     */
    public PDFFont versionRegular() {
        return (PDFFont)PeeredObject.getPeer(((org.galteza.pdf2.StandardFont)font).versionRegular());
    }


}

package org.galteza.pdf;

/**
 * A Type 1 font in compact (CFF) form, as read from an existing PDF. The font program in
 * its descriptor's FontFile3 is kept as it was; text is encoded as Windows ANSI and measured
 * with the /Widths of the font dictionary.
 */
class Type1CFont extends PDFSimpleFont {

    Type1CFont(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
        encoding = new PDFEncoding(PDFEncoding.ADOBE_EXTENDEDMAP, PDFEncoding.WINANSI);
    }

    private float descriptor(String key) {
        return descriptor(this, key);
    }

    /**
     * A number of a font's descriptor, or 0.
     */
    static float descriptor(PdfDictionary font, String key) {
        PdfDictionary d = font.getDictionary("FontDescriptor");
        PDFObject o = d == null ? null : d.getEntry(key);
        return o instanceof PDFNumber ? ((PDFNumber)o).floatValue() : 0;
    }

    /**
     * The width that a font's /Widths gives the code c, or 0.
     */
    static int width(PdfDictionary font, char c) {
        PDFObject first = font.getEntry("FirstChar");
        PDFObject w = font.getEntry("Widths");
        int i = c - (first instanceof PDFNumber ? ((PDFNumber)first).intValue() : 0);
        if (!(w instanceof PDFArray) || i < 0 || i >= ((PDFArray)w).size())
            return 0;
        return ((PDFNumber)((PDFArray)w).get(i)).intValue();
    }

    protected int getRight(char c) {
        return width(this, c);
    }

    protected int getLeft(char c) { return 0; }
    protected int getTop(char c) { return (int)descriptor("Ascent"); }
    protected int getBottom(char c) { return (int)descriptor("Descent"); }
    public boolean isDefined(char c) { return getRight(c) != 0; }
    public int getKerning(char c1, char c2) { return 0; }
    public float getAscender() { return descriptor("Ascent") / 1000f; }
    public float getDescender() { return descriptor("Descent") / 1000f; }
    public float getDefaultLeading() { return 1.2f; }
    public float getUnderlineThickness() { return 0.05f; }
    public float getUnderlinePosition() { return -0.1f; }
    public float getStrikeoutThickness() { return 0.05f; }
    public float getStrikeoutPosition() { return 0.25f; }
    public float getSubscriptSize() { return 0.6f; }
    public float getSuperscriptPosition() { return 0.6f; }
    public float getSubscriptPosition() { return -0.2f; }
    public boolean isMonospace() { return false; }
}

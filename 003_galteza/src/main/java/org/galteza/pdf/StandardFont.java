package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.galteza.util.SeekableInputStream;

/**
 * The Standard 14 fonts included with PDFs, which represent the most basic fonts that a
 * PDF viewer should support. These are Courier, Helvetica, Times and Symbol in
 * normal, bold and italic forms, and ZapfDingbats. They are never embedded; their
 * metrics come from the AFM files that pdfbox ships.
 */
public class StandardFont extends PDFSimpleFont {

    public static final int COURIERBOLD = 0;
    public static final int COURIERBOLDOBLIQUE = 1;
    public static final int COURIEROBLIQUE = 2;
    public static final int COURIER = 3;
    public static final int HELVETICABOLD = 4;
    public static final int HELVETICABOLDOBLIQUE = 5;
    public static final int HELVETICAOBLIQUE = 6;
    public static final int HELVETICA = 7;
    /**
     * The Symbol font includes symbols for mathematical notations,
     * letters in the Greek alphabet, etc.
     */
    public static final int SYMBOL = 8;
    public static final int TIMESBOLD = 9;
    public static final int TIMESBOLDITALIC = 10;
    public static final int TIMESITALIC = 11;
    public static final int TIMES = 12;
    /**
     * The ZapfDingbats font includes decorative symbols.
     */
    public static final int ZAPFDINGBATS = 13;

    private static final String[] NAMES = {
        "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique", "Courier",
        "Helvetica-Bold", "Helvetica-BoldOblique", "Helvetica-Oblique", "Helvetica", "Symbol",
        "Times-Bold", "Times-BoldItalic", "Times-Italic", "Times-Roman", "ZapfDingbats"
    };

    /** The resource names that forms and pages use for these fonts; they differ when case is ignored. */
    private static final String[] SHORTNAMES = {
        "CoBo", "CoBoOb", "CoOb", "Cour", "HeBo", "HeBoOb", "HeOb", "Helv", "Symb",
        "TiBo", "TiBI", "TiIt", "TiRo", "ZaDb"
    };

    private static final Type1Font[] METRICS = new Type1Font[NAMES.length];

    private int font;
    private Type1Font metrics;

    /**
     * Constructs a StandardFont representing the specified standard font.
     * @param fontname the font, one of SYMBOL, ZAPFDINGBATS, TIMES, TIMESBOLD, TIMESITALIC, TIMESBOLDITALIC,
     * HELVETICA, HELVETICABOLD, HELVETICAOBLIQUE, HELVETICABOLDOBLIQUE, COURIER, COURIERBOLD,
     * COURIEROBLIQUE or COURIERBOLDOBLIQUE
     */
    public StandardFont(int fontname) {
        font = fontname;
        metrics = metrics(fontname);
        setEntry("Subtype", new PDFName("Type1"));
        setEntry("BaseFont", new PDFName(NAMES[fontname]));
        encoding = defaultEncoding();
        setEntry("Encoding", encoding);
    }

    /**
     * A standard font read from a PDF file; its dictionary is kept as it was.
     */
    StandardFont(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
        String name = ((PDFName)getEntry("BaseFont")).getContent();
        font = HELVETICA;
        for (int i = 0; i < NAMES.length; i++) {
            if (name.endsWith(NAMES[i]) || name.endsWith(NAMES[i].replaceAll("-", ",")))
                font = i;
        }
        metrics = metrics(font);
        encoding = defaultEncoding();
    }

    private PDFEncoding defaultEncoding() {
        if (font == SYMBOL || font == ZAPFDINGBATS)
            return (PDFEncoding)metrics.getEncoding().clone();
        return new PDFEncoding(PDFEncoding.ADOBE_EXTENDEDMAP, PDFEncoding.WINANSI);
    }

    private static synchronized Type1Font metrics(int font) {
        if (METRICS[font] == null) {
            InputStream in = Encoding.class.getResourceAsStream("/org/apache/pdfbox/resources/afm/" + NAMES[font] + ".afm");
            try {
                String afm = new String(SeekableInputStream.loadStream(in), "ISO-8859-1");
                // Symbol and ZapfDingbats give no ascender or descender: the font box stands in
                if (afm.indexOf("\nAscender ") < 0) {
                    int b = afm.indexOf("\nFontBBox ");
                    String[] box = afm.substring(b + 10, afm.indexOf('\n', b + 1)).trim().split("\\s+");
                    afm = afm.substring(0, b) + "\nAscender " + box[3] + "\nDescender " + box[1] + afm.substring(b);
                }
                METRICS[font] = new Type1Font(new java.io.ByteArrayInputStream(afm.getBytes("ISO-8859-1")), null,
                                              font == ZAPFDINGBATS ? PDFEncoding.ZAPFDINGBATSMAP : PDFEncoding.ADOBE_EXTENDEDMAP);
            } catch (IOException e) {
                throw new Error("Can't read the metrics of " + NAMES[font] + ": " + e);
            }
        }
        return METRICS[font];
    }

    /**
     * The name that forms use for this font in their resources.
     */
    String getShortName() {
        return SHORTNAMES[font];
    }

    /**
     * Forms may use the standard fonts.
     */
    void rejectFormUse() {
    }

    protected int getLeft(char c) { return metrics.getLeft(c); }
    protected int getRight(char c) { return metrics.getRight(c); }
    protected int getTop(char c) { return metrics.getTop(c); }
    protected int getBottom(char c) { return metrics.getBottom(c); }
    public boolean isDefined(char c) { return metrics.isDefined(c); }
    public int getKerning(char c1, char c2) { return metrics.getKerning(c1, c2); }
    public float getAscender() { return metrics.getAscender(); }
    public float getDescender() { return metrics.getDescender(); }
    public float getDefaultLeading() { return metrics.getDefaultLeading(); }
    public float getUnderlineThickness() { return metrics.getUnderlineThickness(); }
    public float getUnderlinePosition() { return metrics.getUnderlinePosition(); }
    public float getStrikeoutThickness() { return metrics.getStrikeoutThickness(); }
    public float getStrikeoutPosition() { return metrics.getStrikeoutPosition(); }
    public float getSubscriptSize() { return metrics.getSubscriptSize(); }
    public float getSuperscriptPosition() { return metrics.getSuperscriptPosition(); }
    public float getSubscriptPosition() { return metrics.getSubscriptPosition(); }
    public boolean isMonospace() { return metrics.isMonospace(); }
}

package org.galteza.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.KerningSubtable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A TrueTypeFont can be used to draw and measure TrueType fonts. The font file is parsed
 * by fontbox; when the font is embedded, either the whole file or, when subsetting, only
 * the glyphs the document uses are written into the PDF.
 */
public class TrueTypeFont extends PDFSimpleFont {

    private org.apache.fontbox.ttf.TrueTypeFont ttf;
    private CmapLookup cmap;
    private KerningSubtable kerning;
    private byte[] data;
    private boolean embed, subset;
    private float scale;
    private String name;

    /**
     * Constructs a TrueTypeFont.
     *
     * @param in the InputStream to read the font from
     * @param embed whether the font should be embedded
     */
    public TrueTypeFont(InputStream in, boolean embed) throws IOException, IllegalArgumentException {
        this(in, embed, false);
    }

    /**
     * Constructs a TrueTypeFont.
     *
     * @param in the InputStream to read the font from
     * @param embed whether the font should be embedded
     * @param subset whether only the glyphs used should be embedded
     */
    public TrueTypeFont(InputStream in, boolean embed, boolean subset) throws IOException, IllegalArgumentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0)
            out.write(buf, 0, n);
        data = out.toByteArray();
        ttf = new TTFParser().parse(new RandomAccessReadBuffer(data));
        cmap = ttf.getUnicodeCmapLookup(false);
        if (cmap == null)
            throw new IllegalArgumentException("The font has no Unicode character map");
        kerning = ttf.getKerning() == null ? null : ttf.getKerning().getHorizontalKerningSubtable();
        scale = 1000f / ttf.getUnitsPerEm();
        this.embed = embed;
        this.subset = embed && subset;
        name = ttf.getName().replaceAll("[^A-Za-z0-9+,_-]", "");
        if (this.subset)
            name = tag() + "+" + name;

        PdfDictionary descriptor = new PdfDictionary("FontDescriptor");
        descriptor.setIndirect();
        descriptor.setEntry("FontName", new PDFName(name));
        descriptor.setEntry("Flags", new PDFNumber(isMonospace() ? 33 : 32));
        descriptor.setEntry("FontBBox", new PDFArray(ttf.getHeader().getXMin() * scale, ttf.getHeader().getYMin() * scale,
                                                     ttf.getHeader().getXMax() * scale, ttf.getHeader().getYMax() * scale));
        descriptor.setEntry("ItalicAngle", new PDFNumber(ttf.getPostScript().getItalicAngle()));
        descriptor.setEntry("Ascent", new PDFNumber(ttf.getHorizontalHeader().getAscender() * scale));
        descriptor.setEntry("Descent", new PDFNumber(ttf.getHorizontalHeader().getDescender() * scale));
        descriptor.setEntry("CapHeight", new PDFNumber(ttf.getOS2Windows() == null ? ttf.getHorizontalHeader().getAscender() * scale : ttf.getOS2Windows().getCapHeight() * scale));
        descriptor.setEntry("StemV", new PDFNumber(80));
        setEntry("Subtype", new PDFName("TrueType"));
        setEntry("BaseFont", new PDFName(name));
        setEntry("FontDescriptor", descriptor);
        encoding = new PDFEncoding(PDFEncoding.ADOBE_EXTENDEDMAP, PDFEncoding.WINANSI);
        setEntry("Encoding", encoding);
    }

    /**
     * A TrueType font read from a PDF file; its dictionary and font program are kept as they
     * were, and text is measured with its /Widths.
     */
    TrueTypeFont(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
        encoding = new PDFEncoding(PDFEncoding.ADOBE_EXTENDEDMAP, PDFEncoding.WINANSI);
    }

    /**
     * A copy, made when this font has no free codes left, gets its own descriptor, font
     * file and, when subset, its own tag.
     */
    public Object clone() {
        TrueTypeFont clon = (TrueTypeFont)super.clone();
        if (ttf != null) {
            if (subset)
                clon.name = tag() + name.substring(name.indexOf('+'));
            clon.setEntry("BaseFont", new PDFName(clon.name));
            PdfDictionary descriptor = (PdfDictionary)getDictionary("FontDescriptor").clone();
            descriptor.setEntry("FontName", new PDFName(clon.name));
            clon.setEntry("FontDescriptor", descriptor);
        }
        return clon;
    }

    // A subset's name starts with six capital letters that differ from one font to another
    private String tag() {
        int h = Math.abs(java.util.Arrays.hashCode(data) ^ (int)System.nanoTime());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++, h /= 26)
            sb.append((char)('A' + h % 26));
        return sb.toString();
    }

    /**
     * Before the font is written, its widths and, when embedded, its font file are made
     * from the codes its encoding has given out.
     */
    Collection getItems() {
        if (ttf != null) {
            createWidths();
            if (embed) {
                try {
                    PDFStream file = new PDFStream();
                    file.setFilter(PDFStream.FILTER_FLATE);
                    if (subset) {
                        TTFSubsetter subsetter = new TTFSubsetter(ttf);
                        for (int i = 1; i < 256; i++) {
                            char c = encoding.nameToUnicode(encoding.byteToName((byte)i));
                            if (c != 0)
                                subsetter.add(c);
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        subsetter.writeToStream(out);
                        file.writeBytes(out.toByteArray());
                    } else {
                        file.writeBytes(data);
                    }
                    file.setEntry("Length1", new PDFNumber(file.size()));
                    getDictionary("FontDescriptor").setEntry("FontFile2", file);
                } catch (IOException e) {
                    throw new Error("Can't write the font file of " + name + ": " + e);
                }
            }
        }
        return super.getItems();
    }

    private int glyph(char c) {
        return cmap.getGlyphId(c);
    }

    private float number(float value) {
        return value * scale;
    }

    public boolean isDefined(char c) {
        return ttf == null ? Type1CFont.width(this, c) != 0 : glyph(c) != 0;
    }

    protected int getRight(char c) {
        if (ttf == null)
            return Type1CFont.width(this, c);
        try {
            int gid = glyph(c);
            return gid == 0 ? 0 : Math.round(number(ttf.getAdvanceWidth(gid)));
        } catch (IOException e) {
            return 0;
        }
    }

    protected int getLeft(char c) {
        return 0;
    }

    protected int getTop(char c) {
        return Math.round(getAscender() * 1000);
    }

    protected int getBottom(char c) {
        return Math.round(getDescender() * 1000);
    }

    public int getKerning(char c1, char c2) {
        if (kerning == null)
            return 0;
        return Math.round(number(kerning.getKerning(glyph(c1), glyph(c2))));
    }

    public float getAscender() {
        try {
            return ttf == null ? Type1CFont.descriptor(this, "Ascent") / 1000f : number(ttf.getHorizontalHeader().getAscender()) / 1000f;
        } catch (IOException e) {
            return 0.8f;
        }
    }

    public float getDescender() {
        try {
            return ttf == null ? Type1CFont.descriptor(this, "Descent") / 1000f : number(ttf.getHorizontalHeader().getDescender()) / 1000f;
        } catch (IOException e) {
            return -0.2f;
        }
    }

    public float getDefaultLeading() {
        try {
            return ttf == null ? 1.2f : number(ttf.getHorizontalHeader().getAscender() - ttf.getHorizontalHeader().getDescender() + ttf.getHorizontalHeader().getLineGap()) / 1000f;
        } catch (IOException e) {
            return 1.2f;
        }
    }

    public float getUnderlineThickness() {
        try {
            return ttf == null ? 0.05f : number(ttf.getPostScript().getUnderlineThickness()) / 1000f;
        } catch (IOException e) {
            return 0.05f;
        }
    }

    public float getUnderlinePosition() {
        try {
            return ttf == null ? -0.1f : number(ttf.getPostScript().getUnderlinePosition()) / 1000f;
        } catch (IOException e) {
            return -0.1f;
        }
    }

    public float getStrikeoutThickness() {
        return getUnderlineThickness();
    }

    public float getStrikeoutPosition() {
        try {
            return ttf == null || ttf.getOS2Windows() == null ? 0.25f : number(ttf.getOS2Windows().getStrikeoutPosition()) / 1000f;
        } catch (IOException e) {
            return 0.25f;
        }
    }

    public float getSubscriptSize() {
        return 0.6f;
    }

    public float getSuperscriptPosition() {
        return 0.6f;
    }

    public float getSubscriptPosition() {
        return -0.2f;
    }

    public boolean isMonospace() {
        try {
            return ttf != null && ttf.getPostScript().getIsFixedPitch() != 0;
        } catch (IOException e) {
            return false;
        }
    }
}

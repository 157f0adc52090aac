package org.galteza.pdf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.SparseArray;

/**
 * Subclass of {@link PDFSimpleFont} representing a Type 1
 * font.
 */
public class Type1Font extends PDFSimpleFont {

    private SparseArray kernPairs, glyphWidths, glyphTops, glyphBottoms;
    private int ascender, descender, capHeight, xHeight;
    private float lineThickness=0.05f, linePosition=-0.1f;
    private boolean monospace;

    /**
     * Create a new Type1 Font with the specified metrics and font file.
     * <p>
     * The metrics file is a PostScript afm file, while the font file
     * may be either a PFB binary file or a PFA ascii file, or null
     * if the font is not to be embedded.
     */
    public Type1Font(InputStream metricsStream, InputStream fontFile) throws IOException {
        this(metricsStream, fontFile, PDFEncoding.ADOBE_EXTENDEDMAP);
    }

    /**
     * Create a Type1 Font defined by the specified metrics and font files,
     * as per {@link #Type1Font(InputStream,InputStream)}. This method also
     * takes a <i>tagMap</i> which is used when building the font's encoding.
     */
    public Type1Font(InputStream metricsStream, InputStream fontFile, Map tagMap) throws IOException {
        kernPairs = new SparseArray(3);
        glyphWidths = new SparseArray(3);
        glyphTops = new SparseArray(3);
        glyphBottoms = new SparseArray(3);
        PdfDictionary descriptor = new PdfDictionary("FontDescriptor");
        descriptor.setIndirect();
        // Parsing must come first. It supplies FontName, which is read just below, and sets the
        // encoding field used for the Encoding entry. It throws if FontName is absent, so the
        // getEntry result below is non-null.
        parseFontMetrics(metricsStream, descriptor, tagMap);

        setEntry("Subtype", new PDFName("Type1"));
        setEntry("BaseFont", (PDFObject)descriptor.getEntry("FontName").clone());
        // With a null font file the descriptor gets no FontFile entry, and the font is not
        // embedded.
        if (fontFile != null) {
            descriptor.setEntry("FontFile", readFontFile(fontFile));
        }
        setEntry("FontDescriptor", descriptor);
        setEntry("Encoding", encoding);
    }

    Collection getItems() {
        // createWidths runs before the superclass gathers its items, so whatever it adds is
        // included in the returned collection.
        createWidths();
        return super.getItems();
    }

    protected int getTop(char c) {
        Integer i =  (Integer)glyphTops.get(c);
        return i==null ? 0 : i.intValue();
    }

    protected int getBottom(char c) {
        Integer i =  (Integer)glyphBottoms.get(c);
        return i==null ? 0 : i.intValue();
    }

    protected int getLeft(char c) {
        return 0;
    }

    /**
     * This returns the advance width from WX, not a bounding-box edge. Characters without a glyph
     * give 0.
     */
    protected int getRight(char c) {
        Integer i =  (Integer)glyphWidths.get(c);
        return i==null ? 0 : i.intValue();
    }

    /**
     * Return <code>true</code> if this font has a glyph for the specified character
     */
    public boolean isDefined(char c) {
        return glyphWidths.get(c) != null;
    }

    /**
     * Return the kerning adjustment between two adjacent characters, as read from
     * the metrics file, or 0 if no adjustment is defined for the pair.
     */
    public int getKerning(char c1, char c2) {
        // The two chars are packed into one int key, first char in the high 16 bits. For example,
        // 'A' (0x41) and 'V' (0x56) give 0x00410056. This must match the packing used when the KPX
        // lines are stored.
        Integer kern = (Integer)kernPairs.get((c1<<16) + c2);
        return kern == null ? 0 : kern.intValue();
    }
    
    /**
     * Return the default line spacing associated with this font, expressed as a multiple
     * of the font size.
     */
    public float getDefaultLeading() {
        return 1.2f;
    }
    
    /**
     * Return the vertical position of subscripts, as a fraction of original character size,
     * where positive values move text up, negative values move it down.
     */
    public float getSubscriptPosition() {
        return -0.2f;
    }

    /**
     * Return the vertical position of superscripts, as a fraction of original character size,
     * where positive values move text up, negative values move it down.
     */
    public float getSuperscriptPosition() {
        return 0.6f;
    }

    /**
     * Return the font size to be used when rendering super- and subscripts, expressed
     * as a fraction of the normal font size.
     */
    public float getSubscriptSize() {
        return 0.6f;
    }

    /**
     * Return the thickness of the line used to draw strikeout for this
     * font, as a fraction of the font size. This is the same as the
     * underline thickness.
     */
    public float getStrikeoutThickness() {
        return lineThickness;
    }

    /**
     * Return the vertical position of strikeout for this
     * font, as a fraction of the font size.
     */
    public float getStrikeoutPosition() {
        return 0.25f;
    }

    /**
     * Return the thickness of the line used to draw underline for this
     * font, as a fraction of the font size.
     */
    public float getUnderlineThickness() {
        return lineThickness;
    }

    /**
     * Return the vertical position of underline for this
     * font, as a fraction of the font size.
     * The returned value may be either positive (above the baseline)
     * or negative (below the baseline)
     */
    public float getUnderlinePosition() {
        return linePosition;
    }

    /**
     * Return the ascender of this font as given in the metrics file,
     * as a fraction of font size.
     */
    public float getAscender() {
        // For example, an AFM Ascender of 718 returns 0.718.
        return ascender / 1000f;
    }

    /**
     * Return the descender of this font as given in the metrics file,
     * as a fraction of font size.
     */
    public float getDescender() {
        return descender / 1000f;
    }

    /**
     * Return <code>true</code> if all characters in this font have the same width.
     */
    public boolean isMonospace() {
        return monospace;
    }

    /**
     * Create a PDFStream object which represents the data in a PFA or PFB
     * Type 1 font file, with the required Length1..3 metrics set
     */
    private PDFStream readFontFile(InputStream in) throws IOException, IllegalArgumentException {

        // First read the whole font into memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the first byte decides the format: 0x80 means PFB. Any other byte is treated as PFA
        // and is kept as the first byte of the data.
        int b = in.read();
        if (b == 128) { // PFB file
            int type = in.read();
            // Segments are concatenated without their headers, so data ends up with the same
            // layout as a decoded PFA. If the stream ends early, read() returns -1, which fails
            // the marker check and throws.
            while (type != 3) { // 3 is EOF
                if (b != 128 || type != 1 && type != 2) {
                    throw new IllegalArgumentException("PFB Block marker is not 0x80 ("+b+") or blocktype is not 1 or 2 ("+type+")");
                }
                // Each PFB segment header gives the length in four bytes, least significant first.
                // For example, bytes 0x10 0x27 0x00 0x00 give 10000.
                int length = in.read() + (in.read()<<8) + (in.read()<<16) + (in.read()<<32);
                if (type==1 || type==2) {
                    for (int i=0;i<length;i++) {
                        baos.write(in.read());
                    }
                }
                b = in.read();
                type = in.read();
            }
        } else { // PFA file
            baos.write(b);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            boolean binary = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // A non-empty line of only '0' characters ends the hex section, so the zero
                // trailer is kept as text and not decoded.
                boolean blank = line.length()>0;
                for (int i=0;i<line.length();i++) {
                    if (line.charAt(i) != '0') blank = false;
                }
                if (blank) binary = false;
                if (binary) {
                    // Each pair of hex digits becomes one byte, so "d9" is written as 0xD9.
                    for (int i=0;i<line.length();i+=2) {
                        baos.write((byte)Integer.parseInt(line.substring(i, i+2), 16));
                    }
                } else {
                    baos.write(PDFObject.stringToBytes(line));
                    // readLine strips the line ending, so one '\n' is put back after each text
                    // line.
                    baos.write('\n');
                }
                // The switch takes effect from the next line, so the line ending in "eexec" is
                // itself copied as text.
                if (line.length() > 5 && line.substring(line.length() - 5).equals("eexec")) {
                    binary = true;
                }
            }
        }
        baos.close();
        // The caller's stream is closed here.
        in.close();
        byte[] data = baos.toByteArray();

        // We now have all of the font in memory, create a 3 part stream
        PDFStream fontFile = new PDFStream();
        fontFile.setFilter(1);
        fontFile.writeBytes(data);

        int p1 = 0;
        while (p1 < data.length && (!PDFObject.bytesToString(data,p1,5).equals("eexec") || data[p1-1] >= '!')) p1++;
        p1+=6;
        int l=p1;
        // The cleartext trailer starts at the first run of 512 bytes that are all '0' or
        // whitespace. Fewer than 512 remaining bytes cannot hold such a run, so the scan stops
        // there and the file is rejected.
        while (l < data.length-512) {
            int p2=l;
            while (p2 < data.length && // Look for 512 adjacent 0's or whitespace
                    (data[p2] == '0' || Character.isWhitespace((char)data[p2])) &&
                      (p2 - l) < 512) {
                p2++;
            }
            if ((p2 - l) >= 512) {
                // For example, with 50000 bytes, p1 = 1006 and the run at 48000, this gives
                // Length1 1006, Length2 46994 (the encrypted part) and Length3 2000.
                fontFile.setEntry("Length1", new PDFNumber(p1));
                fontFile.setEntry("Length2", new PDFNumber(l-p1));
                fontFile.setEntry("Length3", new PDFNumber(data.length-l));
                return fontFile;
            }
            l++;
        }
        throw new IOException("Not a valid PFB/PFA file");
    }

    /**
     * Parse font metrics from an AFM, and extract information from it
     */
    private void parseFontMetrics(InputStream in, PdfDictionary fontDescriptor, Map tagMap) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        // Flags, StemV and ItalicAngle always get a value here, so the required-field check can
        // only fail on Ascent, FontBBox or FontName.
        fontDescriptor.setEntry("Flags", new PDFNumber(32));
        fontDescriptor.setEntry("StemV", new PDFNumber(80)); // Reasonable default
        fontDescriptor.setEntry("ItalicAngle", new PDFNumber(0));  // Reasonable default
        
        // Standard encoding used to map glyph names to characters while
        // parsing; the font's own encoding is built from the char metrics.
        PDFEncoding encoding = new PDFEncoding(tagMap, PDFEncoding.STANDARD);

        while ((line = reader.readLine()) != null) {
            if (line.startsWith("FontName ")) {
                String s = line.substring("FontName ".length());
                fontDescriptor.setEntry("FontName", new PDFName(s));
            }
            if (line.startsWith("ItalicAngle ")) {
                float f = Float.parseFloat(line.substring("ItalicAngle ".length()));
                fontDescriptor.setEntry("ItalicAngle", new PDFNumber(f));
            }
            if (line.startsWith("CapHeight ")) {
                // AFM values are truncated to int, so 718.5 becomes 718.
                capHeight = (int)Float.parseFloat(line.substring("CapHeight ".length()));
                fontDescriptor.setEntry("CapHeight", new PDFNumber(capHeight));
            }
            if (line.startsWith("XHeight ")) {
                xHeight = (int)Float.parseFloat(line.substring("XHeight ".length()));
                fontDescriptor.setEntry("XHeight", new PDFNumber(xHeight));
            }
            if (line.startsWith("Ascender ")) {
                ascender = (int)Float.parseFloat(line.substring("Ascender ".length()));
                fontDescriptor.setEntry("Ascent", new PDFNumber(ascender));
            }
            if (line.startsWith("Descender ")) {
                descender = (int)Float.parseFloat(line.substring("Descender ".length()));
                fontDescriptor.setEntry("Descent", new PDFNumber(descender));
            }
            if (line.startsWith("StdVW ")) { // StemV is taken from StdVW
                fontDescriptor.setEntry("StemV", new PDFNumber(Float.parseFloat(line.substring("StdVW ".length()))));
            }
            if (line.startsWith("UnderlineThickness ")) {
                // AFM units are thousandths of the font size, so -100 becomes -0.1. If the file
                // omits this line, the field defaults stay in place.
                lineThickness = Float.parseFloat(line.substring("UnderlineThickness ".length())) / 1000f;
            }
            if (line.startsWith("UnderlinePosition ")) {
                linePosition = Float.parseFloat(line.substring("UnderlinePosition ".length())) / 1000f;
            }
            if (line.startsWith("FontBBox ")) {
                // coord[0] is the keyword itself. The four numbers after it are left, bottom,
                // right and top.
                String coord[] = tokenize(line, " ");
                float left = Float.parseFloat(coord[1]);
                float bot = Float.parseFloat(coord[2]);
                float right = Float.parseFloat(coord[3]);
                float top = Float.parseFloat(coord[4]);
                fontDescriptor.setEntry("FontBBox", new PDFArray(left, bot, right, top));
            }
            if (line.startsWith("StartCharMetrics")) {
                String[] glyphNames = new String[256];
                line = reader.readLine();
                // -999 is a sentinel, so the first metrics line never clears monospace. Every line
                // is compared, including .notdef and unnamed entries.
                int lastWidth = -999;
                monospace = true;
                while (line != null && !line.startsWith("EndCharMetrics")) {
                    int charNumber = 0, charWidth=0, top=0, bottom=0;
                    String charName = null;
                    String[] token = tokenize(line, ";");
                    for (int i=0;i<token.length;i++) {
                        String[] pair = tokenize(token[i], " ");
                        if (pair[0].equals("CH")) {
                            // CH gives the code in hex and C gives it in decimal.
                            charNumber = Integer.parseInt(pair[1], 16);
                        }
                        if (pair[0].equals("C")) {
                            charNumber = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("WX") || pair[0].equals("W0X")) {
                            charWidth = (int)Float.parseFloat(pair[1]);
                        }
                        if (pair[0].equals("N")) {
                            charName = pair[1];
                        }
                        if (pair[0].equals("B")) {
                            bottom = Integer.parseInt(pair[2]);
                            top = Integer.parseInt(pair[4]);
                        }
                    }
                    // .notdef never gets an encoding slot or a width.
                    if (charName != null && !charName.equals(".notdef")) {
                        // Only codes 1 to 255 get a slot, so code 0 and the unencoded code -1 are
                        // left out of the encoding.
                        if (charNumber > 0 && charNumber < 256) {
                            glyphNames[charNumber] = charName;
                        }
                        char c = encoding.nameToUnicode(charName);
                        // Names the standard encoding cannot map get no width, so isDefined is
                        // false for them. They may still have a slot in glyphNames.
                        if (c != 0) {
                            glyphWidths.set(c, new Integer(charWidth));
                            glyphTops.set(c, new Integer(top));
                            glyphBottoms.set(c, new Integer(bottom));
                        } else {
                            System.err.println("Warning: Unknown glyph name \""+charName+"\"");
                        }
                    }
                    if (lastWidth != -999 && charWidth != lastWidth) {
                        monospace = false;
                    }
                    lastWidth = charWidth;
                    line = reader.readLine();
                }
                // The font's own encoding is built from the codes in the metrics, replacing the
                // default. The kern pairs below are looked up through it, so it must be set before
                // the KernPairs section is read.
                this.encoding = new PDFEncoding(tagMap, glyphNames);
            }
            if (line.startsWith("StartKernPairs")) {
                line = reader.readLine();
                while (line != null && !line.startsWith("EndKernPairs")) {
                    String pair[] = tokenize(line, " ");
                    // A blank line yields no tokens, so the length is checked before pair[0] is
                    // read.
                    if (pair.length > 0 && pair[0].equals("KPX")) {
                        char c1 = this.encoding.nameToUnicode(pair[1]);
                        char c2 = this.encoding.nameToUnicode(pair[2]);
                        // Pairs where either name has no Unicode mapping are dropped.
                        if (c1 != 0 && c2 != 0) {
                            kernPairs.set((c1<<16)+c2, new Integer(Integer.parseInt(pair[3])));
                        }
                    }
                    line = reader.readLine();
                }
            }
        }
        // If the file gives no CapHeight, the top of 'A' is used instead, or 0 if 'A' is
        // undefined. This means CapHeight is never reported missing.
        if (fontDescriptor.getEntry("CapHeight") == null) {
            fontDescriptor.setEntry("CapHeight", new PDFNumber(getTop('A')));
        }
        String missing="";
        if (fontDescriptor.getEntry("Ascent") == null) {
            missing += "Ascent ";
        }
        if (fontDescriptor.getEntry("CapHeight") == null) {
            missing += "CapHeight ";
        }
        if (fontDescriptor.getEntry("Flags") == null) {
            missing += "Flags ";
        }
        if (fontDescriptor.getEntry("FontBBox") == null) {
            missing += "FontBBox ";
        }
        if (fontDescriptor.getEntry("FontName") == null) {
            missing += "FontName ";
        }
        if (fontDescriptor.getEntry("ItalicAngle") == null) {
            missing += "ItalicAngle ";
        }
        if (fontDescriptor.getEntry("StemV") == null) {
            missing += "StemV ";
        }
        // The message lists every missing field, for example "(Ascent FontBBox missing)".
        if (missing.length() > 0) {
            throw new IOException("Not all required fields found in font ("+missing+"missing)");
        }

        // Combining diacritical characters defined in the font are given a width of 0
        String combining = "\u0300\u0301\u0302\u0303\u0304\u0305\u0306\u0307\u0308\u0309\u030a\u030b\u030c\u030d\u030e\u030f\u0310\u0311\u0312\u0313\u0314\u0315\u0316\u0317\u0318\u0319\u031a\u031b\u031c\u031d\u031e\u031f\u0320\u0321\u0322\u0323\u0324\u0325\u0326\u0327\u0328\u0329\u032a\u032b\u032c\u032d\u032e\u032f\u0330\u0331\u0332\u0333\u0334\u0335\u0336\u0337\u0338\u0339\u033a\u033b\u033c\u033d\u033e\u033f\u0340\u0341\u0342\u0343\u0344\u0345\u0346\u0347\u0348\u0349\u034a\u034b\u034c\u034d\u034e\u0360\u0361\u0362\u0483\u0484\u0485\u0486\u0591\u0592\u0593\u0594\u0595\u0596\u0597\u0598\u0599\u059a\u059b\u059c\u059d\u059e\u059f\u05a0\u05a1\u05a3\u05a4\u05a5\u05a6\u05a7\u05a8\u05a9\u05aa\u05ab\u05ac\u05ad\u05ae\u05af\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9\u05bb\u05bc\u05bd\u05bf\u05c1\u05c2\u05c4\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0653\u0654\u0655\u0670\u06d6\u06d7\u06d8\u06d9\u06da\u06db\u06dc\u06df\u06e0\u06e1\u06e2\u06e3\u06e4\u06e7\u06e8\u06ea\u06eb\u06ec\u06ed\u0711\u0730\u0731\u0732\u0733\u0734\u0735\u0736\u0737\u0738\u0739\u073a\u073b\u073c\u073d\u073e\u073f\u0740\u0741\u0742\u0743\u0744\u0745\u0746\u0747\u0748\u0749\u074a\u07a6\u07a7\u07a8\u07a9\u07aa\u07ab\u07ac\u07ad\u07ae\u07af\u07b0\u0901\u0902\u093c\u0941\u0942\u0943\u0944\u0945\u0946\u0947\u0948\u094d\u0951\u0952\u0953\u0954\u0962\u0963\u0981\u09bc\u09c1\u09c2\u09c3\u09c4\u09cd\u09e2\u09e3\u0a02\u0a3c\u0a41\u0a42\u0a47\u0a48\u0a4b\u0a4c\u0a4d\u0a70\u0a71\u0a81\u0a82\u0abc\u0ac1\u0ac2\u0ac3\u0ac4\u0ac5\u0ac7\u0ac8\u0acd\u0b01\u0b3c\u0b3f\u0b41\u0b42\u0b43\u0b4d\u0b56\u0b82\u0bc0\u0bcd\u0c3e\u0c3f\u0c40\u0c46\u0c47\u0c48\u0c4a\u0c4b\u0c4c\u0c4d\u0c55\u0c56\u0cbf\u0cc6\u0ccc\u0ccd\u0d41\u0d42\u0d43\u0d4d\u0dca\u0dd2\u0dd3\u0dd4\u0dd6\u0e31\u0e34\u0e35\u0e36\u0e37\u0e38\u0e39\u0e3a\u0e47\u0e48\u0e49\u0e4a\u0e4b\u0e4c\u0e4d\u0e4e\u0eb1\u0eb4\u0eb5\u0eb6\u0eb7\u0eb8\u0eb9\u0ebb\u0ebc\u0ec8\u0ec9\u0eca\u0ecb\u0ecc\u0ecd\u0f18\u0f19\u0f35\u0f37\u0f39\u0f71\u0f72\u0f73\u0f74\u0f75\u0f76\u0f77\u0f78\u0f79\u0f7a\u0f7b\u0f7c\u0f7d\u0f7e\u0f80\u0f81\u0f82\u0f83\u0f84\u0f86\u0f87\u0f90\u0f91\u0f92\u0f93\u0f94\u0f95\u0f96\u0f97\u0f99\u0f9a\u0f9b\u0f9c\u0f9d\u0f9e\u0f9f\u0fa0\u0fa1\u0fa2\u0fa3\u0fa4\u0fa5\u0fa6\u0fa7\u0fa8\u0fa9\u0faa\u0fab\u0fac\u0fad\u0fae\u0faf\u0fb0\u0fb1\u0fb2\u0fb3\u0fb4\u0fb5\u0fb6\u0fb7\u0fb8\u0fb9\u0fba\u0fbb\u0fbc\u0fc6\u102d\u102e\u102f\u1030\u1032\u1036\u1037\u1039\u1058\u1059\u17b7\u17b8\u17b9\u17ba\u17bb\u17bc\u17bd\u17c6\u17c9\u17ca\u17cb\u17cc\u17cd\u17ce\u17cf\u17d0\u17d1\u17d2\u17d3\u18a9\u20d0\u20d1\u20d2\u20d3\u20d4\u20d5\u20d6\u20d7\u20d8\u20d9\u20da\u20db\u20dc\u20e1\u302a\u302b\u302c\u302d\u302e\u302f\u3099\u309a\ufb1e\ufe20\ufe21\ufe22\ufe23";
        // Only glyphs already present are changed. A zero advance width makes them draw over the
        // preceding character.
        for (int i=0;i<combining.length();i++) {
            if (glyphWidths.get(combining.charAt(i)) != null) {
                glyphWidths.set(combining.charAt(i), new Integer(0));
            }
        }
    }

    private void dumpGlyphNames() {
        Set<String> set = (Set<String>)glyphWidths.keySet();
        for (String name : set) {
            char c = encoding.nameToUnicode(name);
            byte b = encoding.nameToByte(name);
            System.out.println("Name='"+name+"' c='"+c+"' (0x"+Integer.toHexString(c)+") byte="+b);
        }
    }

    /**
     * Runs of separators collapse and empty tokens are never returned, so a blank line gives an
     * empty array.
     */
    private static String[] tokenize(String s, String seps) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(s, seps);
        while (st.hasMoreTokens()) {
            v.add(st.nextToken());
        }
        return (String[])v.toArray(new String[0]);
    }


}

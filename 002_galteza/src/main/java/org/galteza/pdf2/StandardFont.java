/*
 * Supplies the fourteen built-in PDF fonts, answering glyph widths, vertical bounds and pair
 * kerning from metrics read out of one resource bundle per font. The metrics sit in static arrays
 * indexed by the type constant. loadMetrics fills a type's slots the first time a font of that
 * type is built, so all instances of one type share them. Each constructor call loads metrics,
 * writes the font dictionary entries and picks a glyph encoding. The style variant methods move
 * between types by bit operations on the type number, and the name tables are interned at class
 * load so forName can match by reference.
 */
package org.galteza.pdf2;

import java.util.StringTokenizer;

/**
 * Represents one of the 14 fonts that are built into the PDF Specification,
 * such as Helvetica, Times, Courier, Symbol and ZapfDingbats.
 */
public final class StandardFont extends PDFFont {

    /**
     * Both arrays are indexed by the type constants below, so entry i of each belongs to the same
     * font.
     */
    private static final String[] resourceNames, pdfNames;
    /**
     * Times Roman
     */
    public static final int TIMES = 0;
    /**
     * Times Bold
     */
    public static final int TIMESBOLD = 1;
    /**
     * Times Italic
     */
    public static final int TIMESITALIC = 2;
    /**
     * Times Bold-Italic
     */
    public static final int TIMESBOLDITALIC = 3;
    /**
     * Helvetica
     */
    public static final int HELVETICA = 4;
    /**
     * Helvetica Bold
     */
    public static final int HELVETICABOLD = 5;
    /**
     * Helvetica Oblique (Slanted)
     */
    public static final int HELVETICAOBLIQUE = 6;
    /**
     * Helvetica Bold Oblique
     */
    public static final int HELVETICABOLDOBLIQUE = 7;
    /**
     * Courier
     */
    public static final int COURIER = 8;
    /**
     * Courier Bold
     */
    public static final int COURIERBOLD = 9;
    /**
     * Courier Oblique
     */
    public static final int COURIEROBLIQUE = 10;
    /**
     * Courier Bold Oblique
     */
    public static final int COURIERBOLDOBLIQUE = 11;
    /**
     * Symbol
     */
    public static final int SYMBOL = 12;
    /**
     * Zapf Dingbats
     */
    public static final int ZAPFDINGBATS = 13;

    /**
     * Fixed strings used as dictionary keys, bundle keys, a bundle name prefix and error message
     * parts; each use picks its entry by position, so the order must not change.
     */
    private static String[] resourceKeys = { decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")) };
    /**
     * Per type, maps a character code to a short[3] holding top, bottom and width; a null slot
     * means that type's metrics are not loaded yet.
     */
    private static org.galteza.util.LongMap[] glyphInfo;
    /**
     * Row-major pair table of 512 columns holding kerning plus 33, so a stored 33 means no
     * kerning; null for fonts without kerning data.
     */
    private static byte[][] kerningTable;
    private static int[] capHeight, defaultTop, ascender, descender;
    /**
     * Per type, the adjustment added for U+2000 to U+200A in getKerning, indexed by character
     * minus 0x2000.
     */
    private static int[][] spaceKerning;
    /**
     * Direct-indexed width table for the Times, Helvetica and Courier types, using the same 12-bit
     * folding of high code points as getRight.
     */
    private static short[][] charWidths;

    private int fontIndex;

    static {
        resourceNames = new String[] { decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")) };
        pdfNames = new String[] { decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")) };
        // Every per-type table gets one slot per entry in resourceNames, fourteen in all, and is
        // filled lazily by loadMetrics.
        glyphInfo = new org.galteza.util.LongMap[resourceNames.length];
        kerningTable = new byte[resourceNames.length][];
        capHeight = new int[resourceNames.length];
        defaultTop = new int[resourceNames.length];
        ascender = new int[resourceNames.length];
        descender = new int[resourceNames.length];
        spaceKerning = new int[resourceNames.length][];
        charWidths = new short[resourceNames.length][];
    }

    String getFontName() {
        return pdfNames[fontIndex];
    }

    /**
     * Returns null when the name matches neither a resource name nor a PDF name; a null name fails
     * at intern.
     */
    static StandardFont forName(String name) {
        StandardFont font = null;
        name = name.intern();
        for(int i=0;i<resourceNames.length;i++) {
            // Reference equality is enough here because the interned argument and the interned
            // table entries are the same objects when the text is equal.
            if (resourceNames[i] == name || pdfNames[i] == name) {
                font = new StandardFont(i);
                break;
            }
        }
        return font;
    }

    /**
     * Create a new StandardFont of the given type.
     */
    public StandardFont(int type) {
        initFont(type);
    }
    
    /**
     * The font index is set and the metrics are loaded first, because the glyph methods read the
     * static tables through fontIndex.
     */
    private void initFont(int t) {
        fontIndex = t;
        
        loadMetrics(t);
        putEntry(resourceKeys[0],new PDFName(resourceNames[t]));
        putEntry(resourceKeys[2],new PDFName(resourceKeys[1]));
        // Symbol and ZapfDingbats get their own glyph name sets, while the other twelve fonts
        // share one encoding.
        if (t==StandardFont.SYMBOL) {
            setMetrics(new GlyphEncoding(GlyphEncoding.symbolEncoding, GlyphEncoding.pdfDocNames));
        }
        else if (t==StandardFont.ZAPFDINGBATS) {
            setMetrics(new GlyphEncoding(GlyphEncoding.standardEncoding, GlyphEncoding.zapfNames));
        }
        else {
            setMetrics(new GlyphEncoding(GlyphEncoding.standardEncoding, GlyphEncoding.macRomanNames));
        }
    }

    /**
     * Glyphs without bounding-box data fall back to the font's default top; getBottom falls back
     * to 0 instead.
     */
    protected int getTop(char ch) {
        short[] data = (short[])glyphInfo[fontIndex].get(ch);
        return (data==null) ? defaultTop[fontIndex] : data[0];
    }

    protected int getBottom(char ch) {
        short[] data = (short[])glyphInfo[fontIndex].get(ch);
        return (data==null) ? 0 : data[1];
    }

    protected int getLeft(char ch) {
        return 0;
    }

    protected int getRight(char ch) {
        // For the first twelve fonts, U+2000 to U+2280 and the two ligatures are folded into the
        // 12-bit table: 0x2014 gives (0x2014-0x300)&0xfff = 0xd14, and 0xfb01 gives 0x801. Any
        // other code above 0x800 gets width 0.
        if (fontIndex < SYMBOL) {
            if ((ch>=0x2000 && ch<=0x2280) || ch==0xfb01 || ch==0xfb02) {
                ch = (char)((ch - 0x300) & 0xfff);
            }
            else if (ch>0x800) {
                return 0;
            }
            return charWidths[fontIndex][ch];
        }
        else {
            short[] data = (short[])glyphInfo[fontIndex].get(ch);
            return (data==null) ? 0 : data[2];
        }
    }

    public int getKerning(char lastchar, char thischar) {
        // For the characters U+2000 to U+200A, the kerning of the previous
        // character against a space is used, plus a per-character adjustment
        if (kerningTable[fontIndex]==null) {
            return 0;
        }
        else if (thischar>=0x2000 && thischar<=0x200a) {
            if (lastchar>=0x180) {
                return 0;
            }
            int spaceadj = spaceKerning[fontIndex][thischar-0x2000];
            // Row lastchar, column 32 (space); for example, a stored 30 with a zero adjustment
            // gives -3.
            return kerningTable[fontIndex][(lastchar<<9)+32]-33+spaceadj;
        }
        else if (lastchar>=0x180 || thischar>0x1ff) {
            return 0;
        }
        else {
            return kerningTable[fontIndex][(lastchar<<9)+thischar]-33;
        }
    }

    /**
     * These proportions are fixed for all fourteen fonts and are not read from the bundles.
     */
    public float getDefaultLeading() { return 1.2f; }

    public float getStrikeoutThickness() { return 0.05f; }

    public float getStrikeoutPosition() { return 0.26f; }
    
    public float getSubscriptSize() { return 0.7f; }

    public float getSuperscriptPosition() { return 0.7f; }

    public float getSubscriptPosition() { return -0.22f; }

    public float getUnderlineThickness() { return 0.05f; }

    public float getUnderlinePosition() { return -0.1f; }

    /**
     * Bundle values are divided by 1000, so 718 becomes 0.718.
     */
    public float getAscender() {
        return ascender[fontIndex] / 1000f;
    }

    public float getDescender() {
        return descender[fontIndex] / 1000f;
    }

    boolean isSubset() { return false; }

    public boolean isMonospace() {
        // Only the four Courier types, 8 to 11, are monospaced.
        return fontIndex == StandardFont.COURIER || 
                fontIndex == StandardFont.COURIERBOLD || 
                fontIndex == StandardFont.COURIEROBLIQUE ||
                fontIndex == StandardFont.COURIERBOLDOBLIQUE;
    }

    private static void loadMetrics(int type) {
        // Locks on the interned resource name of this type, so only one thread loads a given font,
        // and the null check inside the lock skips types that are already loaded.
        synchronized(resourceNames[type]) {
            if (glyphInfo[type] != null)
                return;

            String bundlename = resourceNames[type];
            int pos = bundlename.indexOf("");
            if (pos>0) {
                bundlename = bundlename.substring(0,pos)+bundlename.substring(pos+1);
            }

            // Only Times and Helvetica, types 0 to 7, get a kerning table; each slot starts at 33,
            // which decodes to zero kerning.
            if (type < SYMBOL) {
                charWidths[type] = new short[4095];
                if (type < COURIER) {
                    kerningTable[type] = new byte[256*256*3];
                    for(int i=0;i<kerningTable[type].length;i++) {
                        kerningTable[type][i]=33;
                    }
                }
            }
            try {
                // The bundle name is the resource name with a fixed prefix; the four integer
                // metrics are required and a non-numeric value throws NumberFormatException.
                java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle(resourceKeys[11]+bundlename);
                glyphInfo[type] = new org.galteza.util.ClosableBinaryHeap();
                capHeight[type] = Integer.parseInt(bundle.getString(resourceKeys[5]));
                defaultTop[type] = Integer.parseInt(bundle.getString(resourceKeys[7]));
                ascender[type] = Integer.parseInt(bundle.getString(resourceKeys[10]));
                descender[type] = Integer.parseInt(bundle.getString(resourceKeys[6]));
                java.util.Enumeration e = bundle.getKeys();
                while(e.hasMoreElements()) {
                    String key = (String)e.nextElement();
                    // Bundle keys start with w (width), b (bounding box) or k (kerning pair)
                    // followed by hex digits; keys with any other first letter are ignored.
                    if (key.charAt(0)=='w') {
                        int ch = Integer.parseInt(key.substring(1),16);
                        short width = Short.parseShort(bundle.getString(key));
                        
                        short[] data = (short[])glyphInfo[type].get(ch);
                        if (data==null) {
                            data = new short[3];
                            glyphInfo[type].put(ch, data);
                        }
                        data[2] = width;
                        if (type < SYMBOL) {
                            // Uses the same folding as getRight, so 0x2014 is stored at 0xd14.
                            if (ch > 4095)
                                ch = (ch - 0x300) & 0xfff;
                            charWidths[type][ch] = width;
                        }
                    }
                    else if (key.charAt(0)=='b') {
                        long ch = Long.parseLong(key.substring(1),16);
                        String boundingbox = bundle.getString(key);
                        
                        short[] data = (short[])glyphInfo[type].get(ch);
                        if (data==null) {
                            data = new short[3];
                            glyphInfo[type].put(ch,data);
                        }
                        // The box has four tokens; the second becomes the bottom and the fourth
                        // the top, and the first and third are skipped.
                        StringTokenizer st = new StringTokenizer(boundingbox);
                        st.nextToken();
                        data[1] = Short.parseShort(st.nextToken());
                        st.nextToken();
                        data[0] = Short.parseShort(st.nextToken());
                    }
                    else if (key.charAt(0)=='k') {
                        long ch2ch1 = Long.parseLong(key.substring(1),16);
                        // The high 16 bits pick the row (previous character) and the low bits the
                        // column, each masked to 9 bits; key k00410056 gives 0x41*512+0x56 =
                        // 33366.
                        int index = (int)(((ch2ch1>>16) & 0x1ff)<<9)+(int)(ch2ch1&0x1ff);
                        short kern2 = Short.parseShort(bundle.getString(key));
                        if (kern2==-180) // a kerning value of -180 is replaced by -160
                            kern2 = -160;
                        kern2 += 33;
                        // The stored byte must hold kerning plus 33, so only -161 to 94 fit; -180
                        // becomes -160 and is stored as -127.
                        if (((byte)kern2) != kern2)
                            throw new Error(resourceKeys[4]+ch2ch1+resourceKeys[9]+kern2);
                        kerningTable[type][index] = (byte)kern2;
                    }
                }
            }
            catch(java.util.MissingResourceException e) {
                // A missing bundle or key becomes an Error that names the bundle.
                throw new Error(resourceKeys[3]+bundlename+resourceKeys[8]+e.toString());
            }
            // For Times and Helvetica, U+2000 to U+200A get the width of a plain space, and
            // entries are created where the bundle has none.
            if (type < COURIER) {
                short spacewidth = ((short[])glyphInfo[type].get((long)' '))[2];
                short digitwidth = ((short[])glyphInfo[type].get((long)'0'))[2];
                short periodwidth = ((short[])glyphInfo[type].get((long)'.'))[2];
                // en/em/thin space kerning adjustments are disabled: each is zero
                spaceKerning[type] = new int[0x200b-0x2000];
                for(int i=0x2000;i<=0x200a;i++) {
                    short[] data = (short[])glyphInfo[type].get((long)i);
                    if (data==null) {
                        data = new short[3];
                        glyphInfo[type].put(i, data);
                    }
                    data[2] = (short)spacewidth;
                }
            }
            
            // Lock it down.
            glyphInfo[type] = ((org.galteza.util.ClosableBinaryHeap)glyphInfo[type]).getClosedClone();
        }
    }

    int getFontIndex() { return fontIndex; }

    /**
     * For the first twelve fonts bit 1 selects oblique, so HELVETICA (4) becomes 6; Symbol and
     * ZapfDingbats return this unchanged.
     */
    public PDFFont versionItalic() {
        int newfont = fontIndex;
        if (newfont < SYMBOL)
            newfont |= 2; // 0=roman, 1=bold, 2=oblique, 3=boldoblique
        return newfont==fontIndex ? this : new StandardFont(newfont);
    }

    public PDFFont versionBold() {
        int newfont = fontIndex;
        if (newfont < SYMBOL)
            newfont |= 1; // 0=roman, 1=bold, 2=oblique, 3=boldoblique
        return newfont==fontIndex ? this : new StandardFont(newfont);
    }

    /**
     * Clearing the two style bits keeps the family: 7 becomes 4, 11 becomes 8 and 3 becomes 0.
     */
    public PDFFont versionRegular() {
        int newfont = fontIndex;
        if (newfont < SYMBOL)
            newfont &= 12;
        return newfont==fontIndex ? this : new StandardFont(newfont);
    } 

    /**
     * Returns this when the metrics are already a FontEncoding; otherwise builds a fresh font of
     * the same type with the charset that fits its family.
     */
    PDFFont getUnderlying() {
        if (getMetrics() instanceof FontEncoding)
            return this;
        StandardFont font = new StandardFont(fontIndex);
        if (fontIndex==ZAPFDINGBATS) {
            font.setMetrics(FontEncoding.zapfDingbatsCharset);
        }
        else if (fontIndex==SYMBOL) {
            font.setMetrics(FontEncoding.symbolCharset);
        }
        else {
            font.setMetrics(FontEncoding.standardCharset);
        }
        return font;
    }

    /**
     * Combines the metrics hash with the type, so the same metrics in different fonts usually hash
     * apart.
     */
    public int hashCode() {
        return getMetrics().hashCode() + fontIndex;
    }

    /**
     * Changes only one-character input, XOR-ing that character with 82; any other length is
     * returned as is.
     */
    private static char[] xorChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1) {
            cc[0] = (char)(cc[0] ^ 82);
        }
        return cc;
    }

    /**
     * XORs each character with one of five values chosen by its position modulo 5, then interns
     * the result so that forName can compare by reference.
     */
    private static String decryptString(char[] cc) {
        for(int i=0,end=cc.length;i<end;i++) {
            cc[i] = (char)(cc[i] ^ (((i%5)==0)?34 : ((i%5)==1)?67 : ((i%5)==2)?57 : ((i%5)==3)?58 : 82));
        }
        return new String(cc).intern();
    }
}

/*
 * Wraps the dictionary of a font read from an existing PDF and, through resolve, decides which
 * PDFFont should stand for it. resolve either reads an embedded composite font's width list and
 * CMap, or looks for a matching StandardFont. When no standard font matches, this object keeps the
 * widths listed in its own dictionary. Widths are stored in glyphMap keyed by decoded char, and
 * getRight reads them back, falling back to defaultWidth; the other metric methods return fixed
 * values. resolve must run before any width lookup, because glyphMap stays null until then.
 */
package org.galteza.pdf2;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * A font loaded from a PDF file.
 */
final class LoadedFont extends PDFFont {
    
    /**
     * Maps a char to its width as a Short. Each resolve call builds it afresh, so widths from any
     * earlier call are discarded.
     */
    private LongMap glyphMap;
    /**
     * Width that getRight returns for chars with no glyphMap entry. It is 0 unless the embedded
     * descendant font supplies a value.
     */
    private int defaultWidth;
    private static String[] strings = new String[] { decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")) };

    LoadedFont(PDFDictionary dict) {
        mergeFrom(dict);
    }

    /**
     * Resets glyphMap, then chooses the loading path by the subtype name. The == test works
     * because PDFName interns its name and the comparison string is interned too.
     */
    PDFFont resolve() {
        glyphMap = new SparseArray();
        PDFName fsub = getName(strings[1]);
        if (fsub.getName()==strings[0]) {
            return loadEmbedded();
        } else {
            return resolveStandard();
        }
    }

    /**
     * Maps an encoding object to a FontEncoding. A dictionary is replaced by a name read from this
     * font's own sub-dictionary, not from the argument. A name must be one of two known names, or
     * an IllegalStateException naming it is thrown. null, or any other kind of object, gives
     * UNSPECIFIED.
     */
    private FontEncoding encodingFor(PDFObject encoding) {
        if (encoding!=null) {
            if (encoding instanceof PDFDictionary) {
                encoding = getDictionary(strings[3]).getName(strings[2]);
            }
            if (encoding instanceof PDFName) {
                if (encoding.equals(strings[4])) {
                    return FontEncoding.PRIMARY;
                } else if (encoding.equals(strings[7])) {
                    return FontEncoding.ALTERNATE;
                } else {
                    throw new IllegalStateException(strings[6]+encoding+strings[5]);
                }
            }
        }
        return FontEncoding.UNSPECIFIED;
    }

    /**
     * Returns the matching StandardFont with its metrics set, or this font when no standard font
     * has the base name.
     */
    private PDFFont resolveStandard() {
        String baseName = getName(strings[9]).getName();
        PDFFont d = StandardFont.forName(baseName);
        if (d==null) {
            // No standard font matches, so use this font with its own widths.
            d = this;
            FontEncoding encoding = encodingFor(getObject(strings[3]));
            setMetrics(encoding);
            // Each width is filed under the char that the encoding decodes from its code, not
            // under the raw code.
            if (containsKey2(strings[13])) {
                defaultWidth = 0;
                // A missing first code defaults to 0, and a missing last code to 255.
                int first = containsKey2(strings[12]) ? getNumber(strings[12]).toInt() : 0;
                int last = containsKey2(strings[11]) ? getNumber(strings[11]).toInt() : 255;
                PdfArray widths = getArray(strings[13]);
                // Long arithmetic keeps last - first + 1 from overflowing. Example: first 32, last
                // 126 and 100 listed widths give min(95, 100) = 95 entries, for codes 32 through
                // 126. If last is below first, the count is zero or negative and nothing is
                // stored.
                int count = (int)Math.min((long)last - first + 1, widths.size());
                for (int cpt=0;cpt<count;cpt++) {
                    PDFNumber width = widths.getNumber(cpt);
                    // Each width is cast to short, so values outside -32768..32767 wrap around.
                    glyphMap.put(encoding.decode(first+cpt),new Short((short)width.toInt()));
                }
            }
        } else {
            // A standard font matches, so it takes over from this one.
            d.setOriginal(this); 

            // Figure out the encoding
            if (((StandardFont)d).getFontIndex()==13) {
                // Standard fonts at index 13 and 12 each get a fixed encoding, and the document's
                // declared encoding is never read for them.
                d.setMetrics(FontEncoding.STANDARD_FONT_13);
            } else if (((StandardFont)d).getFontIndex()==12) {
                d.setMetrics(FontEncoding.STANDARD_FONT_12);
            } else {
                // Every other standard font uses the declared encoding, with STANDARD_DEFAULT
                // taking over when encodingFor yields UNSPECIFIED.
                FontEncoding encoding = encodingFor(getObject(strings[3]));
                if (encoding==FontEncoding.UNSPECIFIED) {
                    encoding = FontEncoding.STANDARD_DEFAULT;
                }
                d.setMetrics(encoding);
            }
        }
        return d;
    }

    /**
     * Reads a composite font, using only the first descendant dictionary in the array. The CMap
     * stream and the font name build a CMapTextEncoder that becomes this font's metrics. The
     * encoder's decode map then turns each CID in the width list into the char used as the
     * glyphMap key.
     */
    private PDFFont loadEmbedded() {
        PdfArray dfontarr = getArray(strings[17]);
        PDFDictionary dfont = dfontarr.getDictionary(0);
        dfont.getDictionary(strings[16]);

        PDFStream encodingStream = getStream(strings[15]);
        String fname = getName(strings[3]).getName();
        CMapTextEncoder encoder = new CMapTextEncoder(encodingStream, fname);
        setMetrics(encoder);
        LongMap rmap = encoder.getDecodeMap();

        PdfArray a1 = dfont.getArray("");
        // A missing default width means 0.
        defaultWidth = dfont.containsKey2(strings[14]) ? dfont.getNumber(strings[14]).toInt() : 0;

        // Each entry is a start code followed either by an array of widths,
        // or by an end code (exclusive) and a single width for the whole range.
        for (int ii=0;ii<a1.size();) {
            // ii advances by hand: one step for the start code, then one more for an array, or two
            // more for an end code and a width.
            int cid = a1.getNumber(ii++).toInt();
            Object o = a1.getObject(ii);
            if (o instanceof PdfArray) {
                PdfArray widths = a1.getArray(ii++);
                for (int cpt=0;cpt<widths.size();cpt++) {
                    int key = cid+cpt;
                    if (rmap!=null) {
                        Character c1 = (Character)rmap.get(cid+cpt);
                        // When there is a decode map, an unmapped CID is filed under char 0, so
                        // several unmapped codes overwrite the same entry. Without a decode map,
                        // the CID itself is the key.
                        key = c1 == null ? 0 : (int)c1.charValue();
                    }
                    glyphMap.put(key,new Short((short)widths.getNumber(cpt).toInt()));
                } 
            } else {
                // The end is capped at 65536 and the start is raised to 0, which keeps keys within
                // char range. Example: the entries 10 12 500 give codes 10 and 11 a width of 500.
                int end = Math.min(a1.getNumber(ii++).toInt(), Character.MAX_VALUE + 1);
                int width = a1.getNumber(ii++).toInt();
                for (int cpt=Math.max(cid, 0);cpt<end;cpt++) {
                    int key = cpt;
                    if (rmap!=null) {
                        Character c1 = (Character)rmap.get(cpt);
                        key = c1 == null ? 0 : (int)c1.charValue();
                    }
                    glyphMap.put(key,new Short((short)width));
                } 
            }
        }
        // The embedded path always returns this font itself, whereas the standard path may return
        // a different font.
        return this;
    }

    PDFFont unsupported() {
        throw new Error(strings[10]);
    }

    protected int getLeft(char c) {
        return 0;
    }

    protected int getRight(char c) {
        // Looks the char up in glyphMap; a missing entry yields defaultWidth.
        Short s = (Short)glyphMap.get(c);
        return s==null ? defaultWidth : (int)s.shortValue();
    }

    /**
     * Every char gets the same top of 800 and bottom of 200, and its left edge is always 0; only
     * the right edge varies per char.
     */
    protected int getTop(char c) {
        return 800;
    }

    protected int getBottom(char c) {
        return 200;
    }

    /**
     * The metrics from here on are fixed fractions and are not read from the font dictionary.
     */
    public float getDefaultLeading() {
        return 1.2f;
    }

    public float getStrikeoutThickness() {
        return 0.05f;
    }

    public float getStrikeoutPosition() {
        return 0.26f;
    }

    public float getSubscriptSize() {
        return 0.7f;
    }

    public float getSuperscriptPosition() {
        return 0.7f;
    }

    public float getSubscriptPosition() {
        return -0.22f;
    }

    public float getUnderlineThickness() {
        return 0.05f;
    }

    public float getUnderlinePosition() {
        return -0.1f;
    }

    public float getAscender() {
        return 0.8f;
    }

    public float getDescender() {
        return 0.2f;
    }

    public int getKerning(char c1,char c2) {
        return 0;
    }

    public boolean isMonospace() {
        return false;
    }

    String getFontName() {
        // Prefers one name entry and falls back to the base name that resolveStandard uses when
        // the first is absent.
        PDFName pdfname = containsKey2(strings[8]) ? getName(strings[8]) : getName(strings[9]);
        return pdfname.getName();
    }

    boolean isSubset() {
        return false;
    }

    PDFFont getUnderlying() {
        return this;
    }
    private static char[] xorChars(String s){char[] chars=new char[s.length()];s.getChars(0,chars.length,chars,0);if(chars.length == 1){chars[0]=(char)(chars[0]^'5');}return chars;}
    private static String decryptString(char[] array){char[] chars=array;int len;H:for(int cpt=0;cpt<(len=(chars=array).length);cpt++){int slot=cpt%5;char c=chars[cpt];int key;switch(slot){case 0:key=51;break;case 1:key=45;break;case 2:key=56;break;case 3:key=93;break;default:key=53;}int decoded=(c^key);chars[cpt]=(char)decoded;if(cpt>=len)break H;}return (new String(chars)).intern();}
}

/*
 * Represents one of seven built-in CJK fonts as an indirect PDF dictionary whose entries and glyph
 * metrics come from a per-font resource bundle. The constructor calls initFont, which first has
 * loadMetrics fill the static metrics and widths tables for that font index once, then builds this
 * dictionary, a descendant dictionary, and a further dictionary nested inside the descendant,
 * copying values out of the metrics map. The metric getters and getRight later read the same
 * shared tables through fontIndex, so they depend on initFont having run. fromName maps a name
 * back to a font index and builds an instance, which forces the metrics to load.
 */
package org.galteza.pdf2;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;

public final class StandardCJKFont extends PDFFont {

    // Base font names, indexed by the font constants below
    private final static String[] fontNames = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
    };

    // Full font names, matched exactly by fromName() and returned by getFontName()
    private final static String[] fontEncodings = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
    };

    /**
     * Font constants 0 to 6 index fontNames, fontEncodings, metrics and widths alike, so they must
     * stay in step with those seven-entry arrays.
     */
    public static final int STSONG = 0;

    public static final int MSUNG = 1;

    public static final int MHEI = 2;

    public static final int HEISEIMIN = 3;

    public static final int HEISEIKAKUGO = 4;

    public static final int HYGOTHIC = 5;

    public static final int HYSMYEONGJO = 6;

    public static final int REGULAR = 0;
    /**
     * Style bits are tested separately in initFont, so BOLD|ITALIC (3) appends both suffixes,
     * while REGULAR (0) appends none.
     */
    public static final int BOLD = 0x01; // Bold and Italic can be ORed together
    public static final int ITALIC = 0x02; // Bold and Italic can be ORed together

    /**
     * Shared by all instances and indexed by font constant; a slot stays null until loadMetrics
     * first runs for that index.
     */
    private static Map[] metrics = new HashMap[fontNames.length];
    private static LongMap[] widths = new LongMap[fontNames.length];
    private int fontIndex;
    private boolean horizontal;

    /**
     * Lookup table read only by fixed index, both as metrics-map keys and as dictionary entry
     * names.
     */
    private static String[] strings18 = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
    };

    /**
     * Create a StandardCJKFont object with the given font and the given style.
     *
     * @param font a StandardCJKFont.STSONG..HYSMYEONGJO
     * @param style a bitmask consisting of none, one or more of StandardCJKFont.BOLD and StandardCJKFont.ITALIC
     */
    public StandardCJKFont(int font, int style) {
        initFont(font, style);
    }

    /**
     * An exact match against fontEncodings wins at once; otherwise a name that starts with a base
     * name is accepted only if it equals that base name followed by the string metric stored under
     * strings18[6]. The instance is built before the comparison because its constructor loads
     * metrics[i], which is null until then. The method returns null when no index matches.
     */
    static StandardCJKFont fromName(String fontName) {
        for (int i=0;i<fontNames.length;i++) {
            if (fontEncodings[i].equals(fontName)) {
                return new StandardCJKFont(i, 0);
            } else if (fontName.startsWith(fontNames[i])) {
                StandardCJKFont s = new StandardCJKFont(i, 0);
                if (fontName.equals(fontNames[i]+""+metrics[i].get(strings18[6]))) {
                    return s;
                }
            }
        }
        return null;
    }

    private void initFont(int font, int style) {
        // Must run first, because every later step reads metrics[font]; an out-of-range index
        // throws IllegalArgumentException before any field is set.
        loadMetrics(font);
        fontIndex = font;

        horizontal = ((style&0)==0);

        // Example: style 3 gives fontNames[font] + strings18[40] + strings18[48], and style 0
        // gives the base name alone; bits other than BOLD and ITALIC add nothing.
        String basefont = fontNames[font] + (style==0?"":"")
                   + (((style&StandardCJKFont.BOLD)==StandardCJKFont.BOLD)?strings18[40]:"")
                   + (((style&StandardCJKFont.ITALIC)==StandardCJKFont.ITALIC)?strings18[48]:"");

        setIndirect();
        putEntry(strings18[31], new PDFName(strings18[38]));
        putEntry(strings18[39], new PDFName(basefont));
        // The cast holds because loadMetrics stores the strings18[6] key as a raw String; fromName
        // appends this same value to the base name.
        setMetrics(new CMapTextEncoder(null,(String)metrics[font].get(strings18[6])));

        PDFDictionary descendant = new PDFDictionary(strings18[21]);
        descendant.setIndirect();
        descendant.putEntry(strings18[31], new PDFName(strings18[14]));
        descendant.putEntry(strings18[39], new PDFName(basefont));
        // Metric values are cast to PDFObject as stored; a key absent from the bundle yields null
        // here.
        descendant.putEntry(strings18[43], (PDFObject)metrics[font].get(strings18[10]));
        descendant.putEntry("", (PDFObject)metrics[font].get(strings18[11]));
        PDFDictionary systeminfo = new PDFDictionary();
        systeminfo.putEntry(strings18[17], new PDFString(strings18[25],FontEncoding.DEFAULT));
        systeminfo.putEntry(strings18[35], (PDFObject)metrics[font].get(strings18[5]));
        systeminfo.putEntry(strings18[24], (PDFObject)metrics[font].get(strings18[20]));
        descendant.putEntry(strings18[45], systeminfo);

        PDFDictionary cidfontdict = new PDFDictionary(strings18[19]);
        cidfontdict.setIndirect();
        cidfontdict.putEntry(strings18[26], new PDFName(basefont));
        cidfontdict.putEntry(strings18[23], (PDFObject)metrics[font].get(strings18[34]));
        cidfontdict.putEntry(strings18[44], (PDFObject)metrics[font].get(strings18[16]));
        cidfontdict.putEntry(strings18[41], (PDFObject)metrics[font].get(strings18[2]));
        // Fixed value, not read from the bundle.
        cidfontdict.putEntry(strings18[36], new PDFNumber(4));
        cidfontdict.putEntry(strings18[32], (PDFObject)metrics[font].get(strings18[33]));
        cidfontdict.putEntry(strings18[27], (PDFObject)metrics[font].get(strings18[37]));
        cidfontdict.putEntry(strings18[18], (PDFObject)metrics[font].get(strings18[46]));
        // The four-element array is filled in this order from four metrics entries, so its
        // positions depend on the order of the add calls.
        cidfontdict.putEntry(strings18[42], new PdfArray(4));
        cidfontdict.getArray(strings18[42]).add((PDFObject)metrics[font].get(strings18[47]));
        cidfontdict.getArray(strings18[42]).add((PDFObject)metrics[font].get(strings18[28]));
        cidfontdict.getArray(strings18[42]).add((PDFObject)metrics[font].get(strings18[13]));
        cidfontdict.getArray(strings18[42]).add((PDFObject)metrics[font].get(strings18[30]));

        PDFDictionary fd = new PDFDictionary();
        // This value was marked hex-encoded by loadMetrics when read.
        fd.putEntry(strings18[22], (PDFObject)metrics[font].get(strings18[7]));
        cidfontdict.putEntry(strings18[29], fd);

        descendant.putEntry(strings18[19], cidfontdict);

        // Links this dictionary to the descendant through a one-element array; the descendant in
        // turn holds cidfontdict.
        putEntry(strings18[15], new PdfArray(1));
        getArray(strings18[15]).add(descendant);
    }

    protected int getLeft(char c) {
        return 0;
    }

    protected int getRight(char c) {
        // Width in thousandths, looked up by the character's code; characters missing from the
        // table get 0.
        Short s = (Short)widths[fontIndex].get(c);
        return  (s==null) ? 0 : s.intValue();
    }

    protected int getTop(char c) {
        // Every character shares one top and one bottom: the ascender is scaled back to
        // thousandths and truncated by the int cast, e.g. a stored value of 880 gives 0.88 and
        // then about 880.
        return (int)(getAscender()*1000);
    }

    protected int getBottom(char c) {
        return (int)(getDescender()*1000);
    }

    private static void loadMetrics(int font) {
        if (font<0 || font>=fontNames.length || fontNames[font]==null) {
            throw new IllegalArgumentException(strings18[8]);
        }
        // Each font's tables are loaded at most once and then reused by every later instance of
        // that font.
        if (metrics[font]!=null) {
            return;
        }
        metrics[font] = new HashMap();
        // Built as a ClosableBinaryHeap so entries can be put in any order, then replaced by its
        // closed clone after parsing.
        widths[font] = new ClosableBinaryHeap();

        String name = fontNames[font];
        int indx = name.indexOf("");
        if (indx>0) {
            name = name.substring(0,indx) + name.substring(indx+1);
        }
        try {
            // The bundle base name is strings18[3] plus the font name.
            ResourceBundle props = ResourceBundle.getBundle(strings18[3]+name);
            // Fails early if this value is not a valid short
            Short.parseShort(props.getString(strings18[10]));
            for (Enumeration e = props.getKeys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                // Range key, e.g. "w4E00-w4E0F": the hex at positions 1 to 4 gives start 0x4E00,
                // the hex after the second 'w' gives end 0x4E0F, and all 16 codes get the same
                // width.
                if (key.length()==11 && key.charAt(0)=='w' && key.charAt(6)=='w' && key.charAt(5)=='-') {
                    int startcode = Integer.parseInt(key.substring(1,5),16);
                    int endcode = Integer.parseInt(key.substring(7),16);
                    short width = Short.parseShort(props.getString(key));
                    for (int i=startcode;i<=endcode;i++) {
                        widths[font].put(i,new Short(width));
                    }
                } else if (key.charAt(0)=='w') {
                    int code = Integer.parseInt(key.substring(1),16);
                    short width = Short.parseShort(props.getString(key));
                    widths[font].put(code,new Short(width));
                } else if (key.equals(strings18[9]) || key.equals(strings18[5])) {
                    metrics[font].put(key,new PDFString(props.getString(key),FontEncoding.DEFAULT));
                } else if (key.equals(strings18[7])) {
                    PDFString ptf = new PDFString(props.getString(key),FontEncoding.DEFAULT);
                    ptf.setHexEncoded(true);
                    metrics[font].put(key,ptf);
                } else if (key.equals(strings18[11])) {
                    metrics[font].put(key,new PdfLiteral(props.getString(key)));
                } else if (key.equals(strings18[6])) {
                    metrics[font].put(key,props.getString(key));
                } else {
                    metrics[font].put(key,new PDFNumber(Float.parseFloat(props.getString(key))));
                }
            }
        } catch (MissingResourceException e) {
            throw new Error(strings18[4]+e.toString());
        }
        // Swaps in the closed clone only after all widths are put, so getRight reads the finished
        // table.
        widths[font] = ((ClosableBinaryHeap)widths[font]).getClosedClone();
    }


    // Implementation of PDFFont

    public float getDefaultLeading() {
        // Returned unscaled, unlike the getters below, which divide thousandths by 1000, e.g. 50
        // becomes 0.05.
        return ((PDFNumber)metrics[fontIndex].get(strings18[1])).toFloat();
    }

    public float getDescender() {
        return ((PDFNumber)metrics[fontIndex].get(strings18[2])).toFloat()/1000f;
    }

    public float getAscender() {
        return ((PDFNumber)metrics[fontIndex].get(strings18[16])).toFloat()/1000f;
    }

    public float getUnderlinePosition() {
        return ((PDFNumber)metrics[fontIndex].get(strings18[12])).toFloat()/1000f;
    }

    public float getUnderlineThickness() {
        return ((PDFNumber)metrics[fontIndex].get(strings18[0])).toFloat()/1000f;
    }

    public float getStrikeoutPosition() {
        return ((PDFNumber)metrics[fontIndex].get(strings18[49])).toFloat()/1000f;
    }

    public float getStrikeoutThickness() {
        return ((PDFNumber)metrics[fontIndex].get(strings18[50])).toFloat()/1000f;
    }

    /**
     * These three values are constants, not bundle metrics.
     */
    public float getSuperscriptPosition() {
        return 0.5f;
    }

    public float getSubscriptPosition() {
        return 0f;
    }

    public float getSubscriptSize() {
        return 0.5f;
    }

    public int getKerning(char a, char b) {
        return 0;
    }

    public boolean isMonospace() {
        return true;
    }

    /**
     * Returns the full name, which fromName matches exactly, so a name passed back to fromName
     * gives the same font index.
     */
    String getFontName() {
        return fontEncodings[fontIndex];
    }

    PDFFont getUnderlying() {
        return this;
    }

    boolean isSubset() {
        return false;
    }

    /**
     * Changes the array only when it holds exactly one character, XORing it with 0x68; any other
     * length passes through unchanged.
     */
    private static char[] xorChars(String in) {
        char[] chars = in.toCharArray();
        if (chars.length == 1) {
            chars[0]^=0x68;
        }
        return chars;
    }

    private static String decryptString(char[] in) {
        for (int i=0,len=in.length;i<len;i++) {
            // Each character is XORed in place with a key value chosen by its position modulo 5.
            in[i]^= switch (i%5) {case 0 -> 0x55; case 1 -> 0x6; case 2 -> 0x3a; case 3 -> 0x31; default -> 0x68;};
        }
        // Interned, so equal results share a single String instance.
        return new String(in).intern();
    }

}

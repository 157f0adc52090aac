/*
 * Builds the PDF Type0 font dictionary for one of seven fixed CJK fonts, with a single
 * CIDFontType2 descendant and a font descriptor filled from per-font metrics. loadMetrics reads
 * each font's metrics and per-character widths from a resource bundle once. It keeps them in
 * static arrays indexed by font number, which every instance shares. initFont, called from the
 * public constructor or from rejectFormUse, loads those tables and builds the dictionaries. The
 * measuring methods then read the tables through fontIndex, so they need initFont to have run
 * first. render turns text into a Tj or TJ operator, writing each char as two big-endian bytes.
 */
package org.galteza.pdf;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.SparseArray;

/**
 * A Standard CJK Font (AKA CID-keyed Font). The metrics are only
 * loaded when the font is used for the first time.
 * <p>
 * There are 7 Simplified Chinese, Traditional Chinese, Japanese and Korean fonts to choose from.
 *
 * @see PDFFont
 */

public class StandardCJKFont extends PDFFont implements Cloneable {

    /**
     * Indexed by the STSONG..HYSMYEONGJO constants. Each name is the BaseFont prefix matched in
     * rejectFormUse and, with its hyphen removed, the metrics bundle name.
     */
    private final static String[] fontNames = { 
	    "STSong-Light",
	    "MSung-Light",
	    "MHei-Medium",
	    "HeiseiMin-W3",
	    "HeiseiKakuGo-W5",
	    "HYGoThic-Medium",
	    "HYSMyeongJo-Medium",
    };
    /**
     * Parallel to fontNames; getShortName picks the entry at fontIndex.
     */
    private final static String[] fontShortNames = {
	    "STSo",
	    "MSun",
	    "MHei",
	    "KaMi",
	    "KaGo",
	    "HyGo",
	    "HySm",
    };
    
    /**
     * Index values into fontNames, fontShortNames and the two static metric arrays.
     */
    public final static int STSONG			= 0;
    public final static int MSUNG			= 1;
    public final static int MHEI			= 2;
    public final static int HEISEIMIN		= 3;
    public final static int HEISEIKAKUGO	= 4;
    public final static int HYGOTHIC		= 5;
    public final static int HYSMYEONGJO		= 6;
    
    /**
     * Style bits, combined by OR or addition: BOLD plus ITALIC gives 3, which initFont turns into
     * the suffix ",BoldItalic".
     */
    public final static int REGULAR = 0;
    public final static int BOLD    = 1;
    public final static int ITALIC  = 1<<1;

    private final static int defaultStyle = REGULAR;
    
    /**
     * A slot stays null until loadMetrics fills it, and is set back to null if that load does not
     * complete.
     */
    private static Map[] metricsByFont = new HashMap[fontNames.length];
    private static SparseArray[] widthsByFont = new SparseArray[fontNames.length];
    
    private int fontIndex;
    private boolean horizontal;
    
    /**
     * Create a Standard CJK Font
     * @param fontIndex one of the CJK fonts, eg {@link #STSONG}
     * @param style one of {@link #REGULAR}, {@link #BOLD} or {@link #ITALIC}, or both
     * {@link #BOLD} and {@link #ITALIC} together.
     */
    public StandardCJKFont(int fontIndex, int style) {
        initFont(fontIndex, style);
    }
    
    /**
     * Leaves fontIndex at 0 and loads no metrics; rejectFormUse must run before measuring.
     */
    StandardCJKFont(PDF pdf, PdfDictionary dict) {
	    super(pdf, dict);
    }
    
    void rejectFormUse() {
        // Reads the BaseFont name back from the dictionary, e.g. "HeiseiMin-W3,Bold", to recover
        // the font index and style.
        String basefont = ((PDFName)getEntry("BaseFont")).getContent().intern();
        for (int i=0;i<fontNames.length;i++) {
	        // The first name that prefixes basefont wins; none of the seven names is a prefix of
	        // another.
	        if (!basefont.startsWith(fontNames[i])) {
		        continue;
	        }
	        // Styles are only looked for after a comma: for "HeiseiMin-W3,Bold" the comma is at
	        // 12, "Bold" is found at 13, so style becomes BOLD (1) and initFont(3, 1) runs.
	        int comma = basefont.indexOf(",");
	        int style = REGULAR;
	        if (comma>0) {
		        if (basefont.indexOf("Bold", comma)>0) {
			        style+=BOLD;
		        }
		        if (basefont.indexOf("Italic", comma)>0) {
			        style+=ITALIC;
		        }
	        }
	        initFont(i, style);
	        return;
        }
        // Reached only when no known font name prefixes BaseFont.
        throw new Error("Can't reinitialize unknown Type0 font "+getEntry("BaseFont"));
    }
    
    /**
     * Metrics are loaded before anything else because every entry below reads
     * metricsByFont[fontIndex]; a load failure throws before any entry is set.
     */
    private void initFont(int fontIndex, int style) {
        loadMetrics(fontIndex);
        this.fontIndex = fontIndex;
        horizontal = (style&0)==0;

        // Style 0 gives the bare name, 1 gives ",Bold", 2 gives ",Italic" and 3 gives
        // ",BoldItalic", e.g. "STSong-Light,BoldItalic".
        String fontName = fontNames[fontIndex] + (style==REGULAR ? "" : ",") + 
	                ((style&0x01)==0x01 ? "Bold" : "") + 
	                ((style&0x02)==0x02 ? "Italic" : "");
        super.setIndirect();
        super.setEntry("Subtype", new PDFName("Type0"));
        super.setEntry("BaseFont", new PDFName(fontName));
        // Encoding comes from the bundle's "encoding" key, stored as a PDFName by loadMetrics.
        super.setEntry("Encoding", (PDFObject)metricsByFont[fontIndex].get("encoding"));

        PdfDictionary cidFont = new PdfDictionary("Font");
        cidFont.setIndirect();
        cidFont.setEntry("Subtype", new PDFName("CIDFontType2"));
        cidFont.setEntry("BaseFont", new PDFName(fontName));
        cidFont.setEntry("DW", (PDFObject)metricsByFont[fontIndex].get("dw"));
        // W is the bundle's "arraywidth" text wrapped as a PDFString, not anything built from
        // widthsByFont.
        cidFont.setEntry("W", (PDFObject)metricsByFont[fontIndex].get("arraywidth"));
        PdfDictionary sysinfo = new PdfDictionary();
        // Registry is fixed, while Ordering and Supplement come from the bundle.
        sysinfo.setEntry("Registry", new PDFString2("Adobe"));
        sysinfo.setEntry("Ordering", (PDFObject)metricsByFont[fontIndex].get("order"));
        sysinfo.setEntry("Supplement", (PDFObject)metricsByFont[fontIndex].get("supplement"));
        cidFont.setEntry("CIDSystemInfo", sysinfo);
        PdfDictionary fd = new PdfDictionary("FontDescriptor");
        fd.setIndirect();
        fd.setEntry("FontName", new PDFName(fontName));
        fd.setEntry("ItalicAngle", (PDFObject)metricsByFont[fontIndex].get("italicangle"));
        fd.setEntry("Ascent", (PDFObject)metricsByFont[fontIndex].get("ascender"));
        fd.setEntry("Descent", (PDFObject)metricsByFont[fontIndex].get("descender"));
        fd.setEntry("Flags", new PDFNumber(4));
        fd.setEntry("StemV", (PDFObject)metricsByFont[fontIndex].get("stemv"));
        fd.setEntry("CapHeight", (PDFObject)metricsByFont[fontIndex].get("capheight"));
        fd.setEntry("XHeight", (PDFObject)metricsByFont[fontIndex].get("xheight"));
        // The four bounds are added in the order boxl, boxb, boxr, boxt.
        fd.setEntry("FontBBox", new PDFArray());
        ((PDFArray)fd.getEntry("FontBBox")).add((PDFObject)metricsByFont[fontIndex].get("boxl"));
        ((PDFArray)fd.getEntry("FontBBox")).add((PDFObject)metricsByFont[fontIndex].get("boxb"));
        ((PDFArray)fd.getEntry("FontBBox")).add((PDFObject)metricsByFont[fontIndex].get("boxr"));
        ((PDFArray)fd.getEntry("FontBBox")).add((PDFObject)metricsByFont[fontIndex].get("boxt"));
        PdfDictionary style2 = new PdfDictionary();
        style2.setEntry("Panose", (PDFObject)metricsByFont[fontIndex].get("panose"));
        fd.setEntry("Style", style2);
        cidFont.setEntry("FontDescriptor", fd);

        // The descendant array holds exactly one entry, the cidFont built above.
        super.setEntry("DescendantFonts", new PDFArray());
        ((PDFArray)getEntry("DescendantFonts")).add(cidFont);
    }

	/**
	 * Accepts any text without checking it against the width table.
	 */
	boolean canEncode(String text) {
		return true;
	}
    
    /**
     * Each char becomes its high byte then its low byte, e.g. 'A' (0x0041) gives 0x00 0x41. With
     * interchar 0 the whole text is one string followed by " Tj". Otherwise a TJ array alternates
     * one-char strings with the adjustment.
     */
    public byte[] render(String text, float interchar) {
        int l = text.length();
        if (interchar==0) {
            // Works on UTF-16 code units, so a surrogate pair is written as two separate 2-byte
            // codes.
            byte[] b = new byte[text.length()*2];
            for (int i=0;i<l;i++) {
                char c = text.charAt(i);
                b[i*2] = (byte)((c>>8)&0xff);
                b[i*2+1] = (byte)(c&0xff);
            }
            byte[] b2 = new PDFString2(b).toBytes(null,0,0);
            byte[] b3 = new byte[b2.length+3];
            System.arraycopy(b2,0,b3,0,b2.length);
            b3[b3.length-3] = ' ';
            b3[b3.length-2] = 'T';
            b3[b3.length-1] = 'j';
            return b3;
        }
        else {
            PDFArray array = new PDFArray();
            for (int i=0;i<l;i++) {
                char c = text.charAt(i);
                byte[] b = new byte[2];
                b[0] = (byte)((c>>8)&0xff);
                b[1] = (byte)(c&0xff);
                array.add(new PDFString2(b));
                // The cast truncates: interchar 2.7 adds -2, and 0.5 adds 0 even though the TJ
                // path was taken. An adjustment also follows the last char.
                array.add(new PDFNumber((int)-interchar));
            }
            byte[] b2 = array.toBytes(null,0,0);
            byte[] b3 = new byte[b2.length+3];
            System.arraycopy(b2,0,b3,0,b2.length);
            b3[b3.length-2] = 'T';
            b3[b3.length-1] = 'J';
            b3[b3.length-3] = ' ';
            return b3;
        }
    }
    
    public float getLeft(String text) { return 0f; }
    public float getRight(String text) { 
        // Widths are in thousandths of the text size. Two chars of width 1000 give 2000/1000 =
        // 2.0. Chars without a width entry add nothing.
        int w=0;
        for (int i=0;i<text.length();i++) {
            // The char is used as an int key, so the width table for fontIndex must already be
            // loaded.
            Short I = (Short)widthsByFont[fontIndex].get(text.charAt(i));
            if (I!=null) {
                w += I.intValue();
            }
        }
        return w/1000f;
    }
    public float getTop(String text) {
        return getAscender();
    }
    public float getBottom(String text) {
        return getDescender();
    }
    
    public final boolean isHorizontal() {
        return horizontal;
    }

    public Object clone() {
        return (StandardCJKFont)super.clone();
    }

    private static void loadMetrics(int font) {
        // Loads once per font; later calls return at once.
        if (metricsByFont[font]!=null) {
            return;
        }
        // The slots are created before reading the bundle; the finally block clears them if
        // loading does not complete, so a later call retries instead of seeing a half-filled
        // table.
        metricsByFont[font] = new HashMap();
        widthsByFont[font] = new SparseArray();
        if (font<0 || font>=fontNames.length || fontNames[font]==null) {
            throw new IllegalArgumentException("No such font");
        } 
        String name = fontNames[font];
        // Only the first hyphen is removed: "STSong-Light" becomes the bundle
        // org.galteza.pdf.fontmetrics.STSongLight.
        int i = name.indexOf("-");
        if (i>0) {
            name = name.substring(0,i)+name.substring(i+1);
        }
        boolean loaded = false;
        try {
            ResourceBundle rb = ResourceBundle.getBundle("org.galteza.pdf.fontmetrics." + name);
            // Sanity check
            Short.parseShort(rb.getString("dw"));
            Enumeration<String> enu = rb.getKeys();
            while (enu.hasMoreElements()) {
                String key = enu.nextElement();
                // A range key has the form "w0020-w007E": 'w', four hex digits, '-', 'w', four hex
                // digits, 11 chars in all. Its value is set for every code from 0x20 to 0x7E
                // inclusive.
                if (key.length()==11 && key.charAt(0)=='w' && key.charAt(6)=='w' && key.charAt(5)=='-') {
                    int from = Integer.parseInt(key.substring(1,5),16);
                    int to = Integer.parseInt(key.substring(7),16);
                    short value = Short.parseShort(rb.getString(key));
                    for (i=from;i<=to;i++) {
                        widthsByFont[font].set(i, new Short(value));
                    }
                } 
                else if (key.charAt(0)=='w') {
                    int from = Integer.parseInt(key.substring(1),16);
                    short value = Short.parseShort(rb.getString(key));
                    widthsByFont[font].set(from, new Short(value));
                } 
                else if (key.equals("name") || key.equals("order") || key.equals("panose")) {
                    metricsByFont[font].put(key, new PDFString2(rb.getString(key)));
                } 
                else if (key.equals("arraywidth")) {
                    metricsByFont[font].put(key, new PDFString(rb.getString(key)));
                }
                else if (key.equals("encoding")) {
                    metricsByFont[font].put(key, new PDFName(rb.getString(key)));
                }
                else {
                    // All remaining keys, such as dw, ascender, descender or leading, must parse
                    // as floats and are stored as PDFNumber.
                    metricsByFont[font].put(key, new PDFNumber(Float.parseFloat(rb.getString(key))));
                }
            }
            loaded = true;
        } 
        catch (MissingResourceException e) {
            // Raised after the finally block has reset both slots to null.
            throw new Error("Can't load metrics from org.galteza.pdf.fontmetrics." + name + ": " + e.toString());
        }
        finally {
            if (!loaded) {
                metricsByFont[font] = null;
                widthsByFont[font] = null;
            }
        }
    }
    
    /**
     * True only for chars that have a width entry in the bundle.
     */
    public boolean isDefined(char c) {
        return widthsByFont[fontIndex].get(c)!=null;
    }
    /**
     * Unlike the getters below, leading is returned without dividing by 1000.
     */
    public float getDefaultLeading() { return ((PDFNumber)metricsByFont[fontIndex].get("leading")).floatValue(); }
    /**
     * Bundle values are thousandths: a descender of -120 gives -0.12.
     */
    public float getDescender() { return ((PDFNumber)metricsByFont[fontIndex].get("descender")).floatValue()/1000f; }
    public float getAscender() { return ((PDFNumber)metricsByFont[fontIndex].get("ascender")).floatValue()/1000f; }
    public float getUnderlinePosition() { return ((PDFNumber)metricsByFont[fontIndex].get("underlinepos")).floatValue()/1000f; }
    public float getUnderlineThickness() { return ((PDFNumber)metricsByFont[fontIndex].get("underlinethick")).floatValue()/1000f; }
    public float getStrikeoutPosition() { return ((PDFNumber)metricsByFont[fontIndex].get("strikeoutpos")).floatValue()/1000f; }
    public float getStrikeoutThickness() { return ((PDFNumber)metricsByFont[fontIndex].get("strikeoutthick")).floatValue()/1000f; }
    /**
     * Fixed values, not read from the metrics.
     */
    public float getSuperscriptPosition() { return 0.5f; }
    public float getSubscriptPosition() { return 0f; }
    public float getSubscriptSize() { return 0.5f; }
    public int getKerning(char c1, char c2) { return 0; }
    public boolean isMonospace() { return true; }
    
    String getShortName() {
        return fontShortNames[fontIndex];
    }
    
    // Drops the first and last byte of the serialized string and decodes the rest as UTF-16
    String decodeString(PDFString2 hex) {
    	// Uses the form that PDFString2 serializes to. The "UTF-16" charset reads a byte-order
    	// mark if present and otherwise decodes big-endian, matching the byte order render writes.
    	byte[] buf = hex.toBytes(null, 0, 0);
    	byte[] buf2 = new byte[buf.length-2];
    	System.arraycopy(buf, 1, buf2, 0, buf2.length);
    	try {
    		return new String(buf2, "UTF-16");
    	} catch (UnsupportedEncodingException e) {
    		// Should never happen
    		throw new Error("No UTF-16 encoding!");
    	}
    }
}

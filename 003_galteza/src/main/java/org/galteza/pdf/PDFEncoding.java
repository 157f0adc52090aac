package org.galteza.pdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * The encoding of a simple font: which glyph name each of the 256 byte codes stands for.
 * It starts from a table of glyph names, and a glyph that the table lacks is given a free
 * code the first time it is asked for, so a font can show any of its glyphs while codes
 * are left. The encoding is written as the font's /Encoding, listing every code in use.
 * A tag map turns glyph names into Unicode characters.
 */
class PDFEncoding extends PDFObject implements Cloneable {

    /** Glyph name to Unicode character, from the Adobe Glyph List that pdfbox ships. */
    static final Map ADOBE_EXTENDEDMAP = loadGlyphList("glyphlist.txt");

    /** Glyph name to Unicode character for the ZapfDingbats font. */
    static final Map ZAPFDINGBATSMAP = loadGlyphList("zapfdingbats.txt");

    /** The glyph names of the Adobe standard encoding, by code. */
    static final String[] STANDARD = names(StandardEncoding.INSTANCE);

    /** The glyph names of the Windows ANSI encoding, by code. */
    static final String[] WINANSI = names(WinAnsiEncoding.INSTANCE);

    private Map tagMap;
    private Map unicodeToNames;
    private String[] baseNames;
    private String[] names;
    private Map codes;
    private Map used;

    PDFEncoding(Map tagMap, String[] glyphNames) {
        this.tagMap = tagMap;
        this.baseNames = glyphNames;
        reset();
    }

    private void reset() {
        names = (String[])baseNames.clone();
        codes = new HashMap();
        used = new HashMap();
        for (int i = names.length - 1; i > 0; i--) {
            if (names[i] != null)
                use(names[i], i);
        }
    }

    private void use(String name, int code) {
        codes.put(name, new Integer(code));
        char c = nameToUnicode(name);
        if (c != 0)
            used.put(new Character(c), name);
    }

    private static String[] names(Encoding encoding) {
        String[] names = new String[256];
        // A name given to several codes keeps only its own code; the others stay free
        for (int i = 0; i < 256; i++) {
            if (encoding.contains(i) && encoding.getNameToCodeMap().get(encoding.getName(i)).intValue() == i)
                names[i] = encoding.getName(i);
        }
        return names;
    }

    private static Map loadGlyphList(String name) {
        Map map = new HashMap();
        InputStream in = Encoding.class.getResourceAsStream("/org/apache/pdfbox/resources/glyphlist/" + name);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line;
            while ((line = reader.readLine()) != null) {
                int i = line.indexOf(';');
                // Names that stand for a sequence of characters are left out
                if (line.startsWith("#") || i < 0 || line.indexOf(' ', i) >= 0)
                    continue;
                String glyph = line.substring(0, i);
                if (!map.containsKey(glyph))
                    map.put(glyph, new Character((char)Integer.parseInt(line.substring(i + 1).trim(), 16)));
            }
            reader.close();
        } catch (IOException e) {
            throw new Error("Can't read glyph list " + name + ": " + e);
        }
        return map;
    }

    /**
     * A copy that starts again from the table it was made with.
     */
    public Object clone() {
        PDFEncoding copy = (PDFEncoding)super.clone();
        copy.reset();
        return copy;
    }

    /**
     * Kept for fonts that ask for a Unicode form of their encoding; a single-byte encoding
     * has none, so nothing changes.
     */
    void applyFlag(boolean unicode) {
    }

    /**
     * The number of codes still free: a string no longer than this can always be encoded.
     */
    int getMinCheckLength() {
        int free = 0;
        for (int i = 1; i < names.length; i++) {
            if (names[i] == null)
                free++;
        }
        return free;
    }

    /**
     * The code of a glyph, giving it a free code if it has none yet; 0 when no code is left
     * or the name is null.
     */
    byte nameToByte(String name) {
        if (name == null)
            return 0;
        Integer code = (Integer)codes.get(name);
        if (code == null) {
            for (int i = 1; i < names.length && code == null; i++) {
                if (names[i] == null) {
                    names[i] = name;
                    use(name, i);
                    code = new Integer(i);
                }
            }
            if (code == null)
                return 0;
        }
        return (byte)code.intValue();
    }

    String byteToName(byte b) {
        return names[b & 0xFF];
    }

    /**
     * The Unicode character of a glyph name, or 0 if it has none. Names of the form uniXXXX
     * are understood too.
     */
    char nameToUnicode(String name) {
        if (name == null)
            return 0;
        Character c = (Character)tagMap.get(name);
        if (c != null)
            return c.charValue();
        if (name.startsWith("uni") && name.length() == 7) {
            try {
                return (char)Integer.parseInt(name.substring(3), 16);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * The glyph name of a Unicode character: the name already used in this encoding if
     * there is one, otherwise the first name the tag map gives it.
     */
    String unicodeToName(char c) {
        String name = (String)used.get(new Character(c));
        if (name != null)
            return name;
        if (unicodeToNames == null) {
            Map m = new HashMap();
            for (java.util.Iterator it = tagMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                String old = (String)m.get(e.getValue());
                if (old == null || old.compareTo((String)e.getKey()) > 0)
                    m.put(e.getValue(), e.getKey());
            }
            unicodeToNames = m;
        }
        return (String)unicodeToNames.get(new Character(c));
    }

    /**
     * The text as a string of byte codes, one character per code.
     */
    String toPrintable(String s) {
        char[] out = new char[s.length()];
        for (int i = 0; i < out.length; i++)
            out[i] = (char)(nameToByte(unicodeToName(s.charAt(i))) & 0xFF);
        return new String(out);
    }

    byte[] toBytes(PDF pdf, int id, int gen) {
        StringBuffer sb = new StringBuffer("<< /Type /Encoding /Differences [");
        int last = -2;
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null)
                continue;
            if (i != last + 1)
                sb.append(' ').append(i);
            sb.append(' ').append(new PDFName(names[i]).toString());
            last = i;
        }
        sb.append(" ] >>");
        return stringToBytes(sb.toString());
    }
}

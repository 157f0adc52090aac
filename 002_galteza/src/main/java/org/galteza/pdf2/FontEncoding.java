/*
 * Converts between characters and bytes for PDF text strings and for single-byte font encodings.
 * Each shared constant has one of five kinds. The TABLE kind builds a 256-entry code-to-character
 * table and a reverse character-to-code map from a pdfbox Encoding and GlyphList, and sets a
 * PDFName target when a name is given. canEncode, encodeChar and decodeBytes all branch on the
 * kind, and encodeString hands every kind but TEXTSTRING to the superclass.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

/**
 * The fixed encodings: of text strings (one byte a character, or UTF-16 with a byte order
 * mark where that does not do), and of the single-byte fonts, whose code tables come
 * from the encodings and glyph lists that pdfbox ships. A font encoding is written as the
 * name of the encoding.
 */
final class FontEncoding extends TextEncoder {
    /**
     * The kinds: TEXTSTRING chooses one byte or UTF-16 for each string, LATIN takes characters
     * below 256, ASCIIONLY below 128, TABLE uses the built lookup, and WIDE writes two bytes for
     * each character.
     */
    private static final int TEXTSTRING = 0, LATIN = 1, ASCIIONLY = 2, TABLE = 3, WIDE = 4;

    private static final GlyphList GLYPHS = GlyphList.getAdobeGlyphList();
    private static final GlyphList ZAPFGLYPHS = GlyphList.getZapfDingbats();

    /** Text strings: one byte a character where that does, UTF-16 otherwise. */
    static final FontEncoding TEXT = new FontEncoding(TEXTSTRING, null, null, null);
    /**
     * These names refer to the same instance as TEXT, so identity comparisons among them hold.
     */
    static final FontEncoding FIELD_NAMES = TEXT;
    static final FontEncoding STRING_ENCODING = TEXT;
    static final FontEncoding DATE_ENCODING = TEXT;
    static final FontEncoding h = TEXT;
    /** One byte a character. */
    static final FontEncoding PLAIN = new FontEncoding(LATIN, null, null, null);
    static final FontEncoding PDF_DOC = PLAIN;
    static final FontEncoding ASCII = new FontEncoding(ASCIIONLY, null, null, null);
    /** The Windows ANSI encoding, the usual one of Latin fonts. */
    static final FontEncoding DEFAULT = new FontEncoding(TABLE, WinAnsiEncoding.INSTANCE, GLYPHS, "WinAnsiEncoding");
    static final FontEncoding STANDARD_DEFAULT = DEFAULT;
    static final FontEncoding PRIMARY = DEFAULT;
    static final FontEncoding FORM_DEFAULT = DEFAULT;
    static final FontEncoding INSTANCE = DEFAULT;
    static final FontEncoding standardCharset = DEFAULT;
    /** The encoding a font's dictionary does not name. */
    static final FontEncoding UNSPECIFIED = new FontEncoding(TABLE, WinAnsiEncoding.INSTANCE, GLYPHS, "WinAnsiEncoding");
    static final FontEncoding ALTERNATE = new FontEncoding(TABLE, MacRomanEncoding.INSTANCE, GLYPHS, "MacRomanEncoding");
    static final FontEncoding STANDARD = new FontEncoding(TABLE, StandardEncoding.INSTANCE, GLYPHS, "StandardEncoding");
    /**
     * No name is passed here or for STANDARD_FONT_13, so neither gets a target.
     */
    static final FontEncoding SYMBOL = new FontEncoding(TABLE, SymbolEncoding.INSTANCE, GLYPHS, null);
    static final FontEncoding STANDARD_FONT_12 = SYMBOL;
    static final FontEncoding symbolCharset = SYMBOL;
    static final FontEncoding STANDARD_FONT_13 = new FontEncoding(TABLE, ZapfDingbatsEncoding.INSTANCE, ZAPFGLYPHS, null);
    static final FontEncoding zapfDingbatsCharset = STANDARD_FONT_13;
    /** Two bytes a character, the UTF-16 code unit. */
    static final FontEncoding identity = new FontEncoding(WIDE, null, null, null);

    private final int kind;
    private final char[] table;
    private Map codes;

    private FontEncoding(int kind, Encoding encoding, GlyphList glyphs, String name) {
        this.kind = kind;
        if (kind == TABLE) {
            table = new char[256];
            codes = new HashMap();
            // The loop counts down and later puts overwrite earlier ones, so a character reachable
            // from two codes keeps the lowest. For example, if codes 160 and 32 both give a space,
            // the map holds 32.
            for (int i = 255; i >= 0; i--) {
                String u = encoding.contains(i) ? glyphs.toUnicode(encoding.getName(i)) : null;
                // Codes that are unknown, or whose glyph maps to more than one char, stay 0 in the
                // table and are left out of the map.
                Character c = u != null && u.length() == 1 ? Character.valueOf(u.charAt(0)) : null;
                if (c != null) {
                    table[i] = c.charValue();
                    codes.put(c, new Integer(i));
                }
            }
            if (name != null)
                setTarget(new PDFName(name));
        } else {
            table = null;
        }
    }

    boolean isWide() {
        return kind == WIDE;
    }

    /** Whether the character has a code in this encoding. */
    boolean canEncode(char c) {
        switch (kind) {
            case LATIN: return c < 256;
            case ASCIIONLY: return c < 128;
            // Boxing the char lets the map compare by value.
            case TABLE: return codes.containsKey(new Character(c));
            // WIDE and TEXTSTRING accept any char.
            default: return true;
        }
    }

    /** The character of each code, 0 where a code has none. */
    char[] getCharTable() {
        // A clone is returned so callers cannot alter the shared table.
        if (table != null)
            return (char[])table.clone();
        // Non-table kinds get an identity table limited to what they can encode. For code 200,
        // ASCII gives 0 and PLAIN gives 200.
        char[] t = new char[256];
        for (int i = 0; i < t.length; i++)
            t[i] = canEncode((char)i) ? (char)i : 0;
        return t;
    }

    /** The character of a code, 0 if it has none. */
    char decode(int code) {
        // Masking with 0xFF keeps the index in 0..255, so a negative byte such as -1 reads entry
        // 255.
        return table != null ? table[code & 0xFF] : (canEncode((char)code) ? (char)code : 0);
    }

    void encodeString(String s, OutputStream out) throws CharConversionException, PdfException {
        if (kind == TEXTSTRING) {
            boolean wide = false;
            for (int i = 0; i < s.length(); i++)
                wide |= s.charAt(i) > 255;
            try {
                if (wide) {
                    out.write(0xFE);
                    out.write(0xFF);
                }
                for (int i = 0; i < s.length(); i++) {
                    if (wide)
                        out.write(s.charAt(i) >> 8);
                    out.write(s.charAt(i));
                }
            } catch (IOException e) {
            }
        } else {
            super.encodeString(s, out);
        }
    }

    void encodeChar(char c, OutputStream out) throws CharConversionException, PdfException, IOException {
        if (kind == WIDE) {
            out.write(c >> 8);
            out.write(c);
        } else if (kind == TEXTSTRING) {
            // A single char goes through encodeString, so a char above 255 gets its own byte order
            // mark.
            encodeString(String.valueOf(c), out);
        } else if (!canEncode(c)) {
            throw new CharConversionException("Can't encode character 0x" + Integer.toHexString(c));
        } else {
            // canEncode has already passed, so the map lookup cannot miss. LATIN and ASCIIONLY
            // write the char itself as the byte.
            out.write(kind == TABLE ? ((Integer)codes.get(new Character(c))).intValue() : c);
        }
    }

    String decodeBytes(byte[] in, int offset, int len) {
        StringBuffer sb = new StringBuffer(len);
        // WIDE always reads pairs of bytes. TEXTSTRING reads pairs only when the first two bytes
        // are FE FF.
        boolean wide = kind == WIDE || (kind == TEXTSTRING && len >= 2 && (in[offset] & 0xFF) == 0xFE && (in[offset + 1] & 0xFF) == 0xFF);
        int start = kind == TEXTSTRING && wide ? offset + 2 : offset;
        if (wide) {
            // A trailing odd byte is dropped. With offset 0 and len 5 on a TEXTSTRING with FE FF,
            // only bytes 2 and 3 become a char.
            for (int i = start; i + 1 < offset + len; i += 2)
                sb.append((char)(((in[i] & 0xFF) << 8) | (in[i + 1] & 0xFF)));
        } else {
            for (int i = offset; i < offset + len; i++)
                sb.append(table != null ? table[in[i] & 0xFF] : (char)(in[i] & 0xFF));
        }
        return sb.toString();
    }
}

/*
 * Encodes characters as two-byte codes through a lookup table and decodes two-byte codes back to
 * characters through a second table. Both tables are either supplied directly or taken from a
 * parsed CMap stream. Each successful encode records the code-to-character pair in reverseMap, so
 * callers can later see which characters were actually emitted. When built from a null stream,
 * both tables are null and characters and codes pass through as their raw 16-bit values.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

final class CMapTextEncoder extends TextEncoder {

    private final LongMap encodeMap;
    private final LongMap decodeMap;
    private final LongMap reverseMap;
    private ToUnicodeCMap cmap;
    /**
     * Built once at class load by decode(toChars(...)); the entries serve as exception and warning
     * texts and as system property names.
     */
    private static String[] strings = { decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")) };

    CMapTextEncoder(LongMap encode, LongMap decode, String name) {
        setTarget(new PDFName(name));
        if (encode==null) 
            throw new NullPointerException(strings[1]);
        if (decode==null) 
            throw new NullPointerException(strings[0]);
        this.encodeMap = encode;
        this.decodeMap = decode;
        this.reverseMap = new SparseArray();
        this.cmap = new ToUnicodeCMap(decodeMap);
    }

    CMapTextEncoder(PDFStream cmap, String encoding) {
        setTarget(new PDFName(encoding));
        if (cmap!=null) {
            this.cmap = new ToUnicodeCMap(cmap);
            this.decodeMap = this.cmap.getUnicodeMap();
            this.encodeMap = this.cmap.getReverseMap();
            this.reverseMap = new SparseArray();
        } else {
            // With no stream, encodeMap is null, so encodeChar writes the char itself and never
            // touches reverseMap. cmap also stays null, so getMapping returns null.
            decodeMap = encodeMap = null;
            reverseMap = null;
        }
    }

    boolean isWide() {
        return false;
    }
    
    void encodeChar(char ch, OutputStream out) throws IOException {
        int c = ch;
        if (encodeMap!=null) {
            // The char widens to a long key, and a character with no entry is rejected rather than
            // written as its raw value.
            Integer i = (Integer)encodeMap.get(ch);
            if (i==null)
                throw new CharConversionException(strings[6].concat(Integer.toHexString((int)ch)));
            c = i.intValue();
            reverseMap.put(c, new Character(ch));
        }
        // Two bytes are always written, high byte first, even though isWide reports false; for
        // example, code 0x012A writes 0x01 then 0x2A.
        out.write((c >> 8) & 0xff);
        out.write(c & 0xff);
    }

    String decodeBytes(byte[] in, int offset, int len) {
        // Odd lengths are rejected because every code is exactly two bytes.
        if (((len & 1) != 0))
            throw new IllegalArgumentException(strings[3]);
        char[] out = new char[len>>1];
        for(int i=0;i<len;i++) {
            // i is advanced once here and once by the loop, so each pass consumes one pair. At the
            // store below, i is the odd index of the low byte, and i>>1 maps i=1 to out[0] and i=3
            // to out[1].
            int v = ((in[offset+i++]&0xff) << 8) | (in[offset+i]&0xff);
            if (decodeMap!=null) {
                Object val = decodeMap.get(v);
                if (val==null) {
                    // An unmapped code becomes char 0. The warning goes to stderr unless either of
                    // the two named system properties is set.
                    if (System.getProperty(strings[4])==null && System.getProperty(strings[2])==null)
                        System.err.println(strings[5]+Integer.toHexString(v));
                    v = 0;
                } else if (val instanceof Character){
                    v = ((Character)val).charValue();
                } else if (val instanceof String) {
                    v = ((String)val).charAt(0); // only the first character of the mapping is used
                }
            }
            out[i>>1] = (char)v;
        }
        return new String(out, 0, out.length);
    }

    ToUnicodeCMap getMapping() {
        return cmap;
    }

    LongMap getReverseMap() {
        return reverseMap;
    }

    LongMap getDecodeMap() {
        return decodeMap;
    }

    /**
     * A one-character input is XORed with a fixed value here before decode applies its own
     * position-keyed XOR.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }

    /**
     * Each char is XORed with one of five keys chosen by its position modulo 5, and the result is
     * interned.
     */
    private static String decode(char[] chars) {
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}

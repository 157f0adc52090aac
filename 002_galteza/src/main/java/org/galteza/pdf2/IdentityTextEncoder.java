/*
 * Encodes text one byte per character through FontEncoding.identity when every character allows
 * it. Otherwise it writes a 0xFE 0xFF marker followed by two big-endian bytes per character, and
 * it decodes both forms. Whole runs go through encodeChars because the choice depends on all
 * characters, which is why the single-character encodeChar is unsupported.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

final class IdentityTextEncoder extends TextEncoder {

    boolean isWide() {
        return false;
    }
    
    void encodeString(String string, OutputStream out) {
        encodeChars(string.toCharArray(), 0, string.length(), out);
    }

    void encodeBuffer(StringBuffer sb, OutputStream out) {
        encodeString(sb.toString(), out);
    }

    /**
     * The whole range is scanned first, and one character outside the identity encoding switches
     * the entire run to the two-byte form.
     */
    void encodeChars(char[] ch, int index, int len, OutputStream out) {
        boolean simple = true;
        for(int i=index;i<index+len;i++) {
            if (!FontEncoding.identity.canEncode(ch[i])) {
                simple = false;
                break;
            }
        }
        // Write failures are swallowed, so the caller sees no error and out may hold a partial
        // run.
        try {
            if (simple) {
                // Use the cheap way
                for(int i=0;i<len;i++) {
                    FontEncoding.identity.encodeChar(ch[index+i], out);
                }
            } else {
                // Switch to 2-byte encoding mode, big endian
                out.write(0xfe);
                out.write(0xff);
                for(int i=0;i<len;i++) {
                    out.write((ch[index+i] >> 8) & 0xff);
                    out.write(ch[index+i] & 0xff);
                }
            }
        } catch (IOException e) { }
    }

    void encodeChar(char ch, OutputStream out) {
        // Cannot be implemented
        throw new NoSuchMethodError();
    }

    String decodeBytes(byte[] in, int offset, int len) {
        // The marker path needs an even length and at least one pair after the marker; a 2-byte
        // input holding only the marker falls back to identity decoding. Example: len 6 with FE FF
        // 00 41 00 42 gives an out of length 2 holding 0x0041 and 0x0042.
        if (len>3 && (len&1)==0 && in[offset]==(byte)0xfe && in[offset+1]==(byte)0xff) {
            char[] out = new char[(len>>1)-1];
            int pos = 2;
            for(int i=0;i<out.length;i++) {
                out[i] = (char)(((in[offset+pos++]&0xff) << 8) | (in[offset+pos++]&0xff));
            }
            return new String(out, 0, out.length);
        } else {
            return FontEncoding.identity.decodeBytes(in, offset, len);
        }
    }
    
}

/*
 * Decodes LZW-compressed TIFF strips with the LZW helper, created once per decoder.
 * decompressStrip checks the leading byte, decompresses the slice and drops one surplus trailing
 * byte. decompressAll then reverses a byte-wise differencing in place when an image setting equals
 * 2.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.galteza.util.LZW;

/**
 * Decodes an LZW compressed TIFF image, backed by
 * the <code>LZW</code> class
 */
class LZWDecoder extends ImageDecoder {

    private LZW lzw;
    private static String[] strings=new String[]{fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};

    public LZWDecoder(TiffImage image) throws IOException {
        super(image);
        this.lzw = new LZW(9, true);
    }

    protected byte[] decompressStrip(
        byte[] strip, int off, int len, int retlen
    ) throws IOException {
        // The first byte must be 0x80, which is -0x80 as a signed byte.
        if (strip[off] != -0x80)
            throw new IOException(strings[0]+strip[off]+strings[1]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        lzw.decompress(new ByteArrayInputStream(strip, off, len) , o);
        byte[] b = o.toByteArray();
        // Output exactly one byte longer than retlen is trimmed; any other length is returned as
        // is.
        if (b.length==retlen+1) {
            byte[] b1 = new byte[retlen];
            System.arraycopy(b, 0, b1, 0, retlen);
            b = b1;
        }

        return b;
    }

    protected byte[] decompressAll(
        byte[] strip, int off, int len
    ) throws IOException {
        if (img.getInt(strings[2])==2) {
            // Differencing is undone only for 8-bit components.
            if (bitcomp!=8)
                throw new IOException(strings[3]);
            if ((bitcomp*numcomp) % 8 == 0) {
                // Each byte from column b onward gets the byte b earlier added, moving left to
                // right so each sum builds on an already restored neighbour, e.g. 10,1,1 with b=1
                // becomes 10,11,12.
                int b=(bitcomp*numcomp)/8;
                for (int i=0;i<height;i++) {
                    for (int j=b;j<width*numcomp;j++) {
                        strip[off+j] += strip[off+j-b];
                    }
                    off+=rowlen;
                }
            }
        }
        // The result lives in strip itself, altered in place.
        return null;
    }

    private static char[] toXorChars(String toXor) { 
        // Only a string of exactly one character is changed, by XOR with 121.
        char[] s = toXor.toCharArray();
        if (s.length == 1) {
            s[0] ^= 121;
        }            
        return s;
    }

    private static String fromXorChars(char[] to) { 
        for (int i=0,len=to.length;i<len;i++) {
            to[i] ^= i % 5 == 0 ? 81 : 
                (i % 5 == 1 ? 74 : 
                (i % 5 == 2 ? 84 : 
                (i % 5 == 3 ? 98 : 121)));
        }
        return new String(to).intern();
    }

}

/*
 * Covers the LZW compression path: decompressStrip decodes one strip into a fresh array.
 * decompressAll only undoes TIFF Predictor 2 in place over the supplied buffer and returns null.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.galteza.util.LZW;

/**
 * Decompresses LZW-encoded strips using the LZW class, after checking
 * that the stream opens with the byte 0x80.
 */
class LzwDecoder extends ImageDecoder {
    private LZW lzw;

    public LzwDecoder(TiffImage img) throws IOException {
        super(img);
        lzw = new LZW(9, true);
    }
            
    protected byte[] decompressStrip(byte[] buf, int offset, int len, int outlen) throws IOException {
        // -128 is 0x80 read as a signed byte.
        if (buf[offset]!=-128) {
            throw new IOException("TIFF: Corrupt LZW stream (opens with "+buf[offset]+" not 0x80)");
         }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lzw.decompress(new ByteArrayInputStream(buf, offset, len), out);
        return out.toByteArray();
    }
    
    /**
     * Undoes horizontal differencing row by row, starting at offset with a stride of rowlen: each
     * byte from column bpp onward adds the byte bpp positions earlier. E.g. 8-bit RGB has bpp 3,
     * so byte 3 adds byte 0; byte sums wrap modulo 256.
     */
    protected byte[] decompressAll(byte[] buf, int offset, int size) throws IOException {
        int predictor = img.getIntTag("Predictor");
        if (predictor==2) {
            if (bitcomp!=8) {
                throw new IOException("TIFF: Horizontal predictor for BPP!=8 not implemented");
            }
            if ((bitcomp*numcomp)%8==0) {
                int bpp = (bitcomp*numcomp)/8;
                for (int row=0; row<height; row++) {
                    for (int col=bpp; col<width*numcomp; col++) {
                        buf[offset+col] += buf[offset+col-bpp];
                     }
                    offset += rowlen;
                }
            }
        }
        return null;
    }

}

/*
 * Expands PackBits runs from src, starting at offset, into a new array of maxlen bytes, and stops
 * once the array is full.
 */
package org.galteza.tiff;

import java.io.IOException;

/**
 * Decoder for PackBits-compressed strips.
 */
class PackBitsDecoder extends ImageDecoder {

    public PackBitsDecoder(TiffImage img) throws IOException {
        super(img);
    }

    protected byte[] decompressStrip(byte[] src, int offset, int len, int maxlen) {
        byte[] dst = new byte[maxlen];
        int o = 0;
        int start = offset;
        while (o < dst.length) {
            byte b = src[offset++];
            // A header of 0..127 copies b+1 literal bytes, -1..-127 repeats the next byte -b+1
            // times (e.g. -3 gives 4 copies), and -128 is skipped.
            if (b>=0) {
                System.arraycopy(src, offset, dst, o, b+1);
                o += b+1;
                offset += b+1;
            } else if (b==-128) {
                /* Do nothing, a no-op */
            } else {
                byte repeat = src[offset++];
                for (int i=0;i<-b+1;i++) {
                    dst[o++] = repeat;
                }
            }
        }
        return dst;
    }

}

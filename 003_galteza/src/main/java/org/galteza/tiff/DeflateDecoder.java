/*
 * Inflates one zlib-wrapped Deflate strip from src, starting at offset for len bytes, and returns
 * every byte it produces.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

class DeflateDecoder extends ImageDecoder {

    public DeflateDecoder(TiffImage img) throws IOException {
        super(img);
    }
            
    protected byte[] decompressStrip(byte[] src, int offset, int len, int maxlen) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(src, offset, len);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InflaterInputStream zip = new InflaterInputStream(in);
        try {
            // available() only sizes the copy buffer; reading goes on until end of stream.
            byte[] buf = new byte[zip.available()+1024];
            int read;
            while ((read=zip.read(buf)) != -1) {
                data.write(buf, 0, read);
            }
        } finally {
            // Closing in finally releases the inflater even when corrupt data makes read throw.
            zip.close();
        }
        in.close();
        return data.toByteArray();
    }

}

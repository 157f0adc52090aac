package org.galteza.tiff;

import java.io.IOException;

/**
 * Decoder for ThunderScan compression, which is not supported.
 * Throws an exception at construction.
 */
public class ThunderImage extends ImageDecoder {

    public ThunderImage(TiffImage image) throws IOException {
        super(image);
        throw new IOException("TIFF: ThunderScan compression not supported");
    }
}

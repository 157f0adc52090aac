package org.galteza.tiff;

import java.io.IOException;

/**
 * Decoder for NeXT compression, which is not supported.
 * Throws an exception at construction.
 */
public class NextImage extends ImageDecoder {

    public NextImage(TiffImage image) throws IOException {
        super(image);
        throw new IOException("TIFF: NeXT compression not supported");
    }
}

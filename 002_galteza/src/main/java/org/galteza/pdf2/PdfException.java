package org.galteza.pdf2;

import java.io.IOException;

/**
 * An IOException raised while processing a PDF.
 */
final class PdfException extends IOException {

    PdfException(String message) {
        super(message);
    }
}

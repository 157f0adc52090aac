package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Forms a PDFObject out of an arbitrary string. It cannot be
 * edited - it's only written to the file as it is.
 */

final class PdfLiteral extends PDFObject {
    private byte[] data;

    PdfLiteral(String literal) {
        data = encode(literal);
    }

    void writeTo(PdfXref pdffile, OutputStream out, EncryptionHandler encryption) throws IOException {
        out.write(0x20);
        out.write(data);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PdfLiteral))
            return false;
        PdfLiteral literal = (PdfLiteral)obj;
        return Arrays.equals(data, literal.data);
    }
}

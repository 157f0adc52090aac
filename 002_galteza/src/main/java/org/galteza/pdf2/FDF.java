package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Low-level access to forms stored in FDF form.
 */
public final class FDF {

    private static String[] strings={decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
        ,decodeString(decodeChars(""))
    };

    PDFDictionary doc;

    /**
     * Return a new FDF from an InputStream.
     * @param in the stream containing the FDF
     */
    public FDF(InputStream in) throws IOException {
        doc=(PDFDictionary)new PDFReader(new PdfLexer(in),null,strings[1],false).read().shallowCopy();
        doc=doc.getDictionary(strings[2]).getDictionary(strings[0]);
    }

    PDFDictionary getDocument() {
        return doc;
    }

    // Decoding of the encoded string constants

    private static char[] decodeChars(String c) {
        final char[] C = c.toCharArray();
        if (C.length == 1) C[0] ^= 98;
        return C;
    }

    private static String decodeString(char[] C) {
        for (int i = 0, l = C.length; i < l; i++) {
            C[i] ^= i % 5 == 0 ? 76 : i % 5 == 1 ? 96 : i % 5 == 2 ? 89 : i % 5 == 3 ? 123 : (char) 98;
        }
        return new String(C).intern();
    }

}

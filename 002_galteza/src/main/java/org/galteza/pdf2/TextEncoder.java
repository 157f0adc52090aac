/*
 * Base for the text encoders. Subclasses report width, encode one character at a time into a
 * stream and decode byte ranges back to strings, while the default string and buffer methods loop
 * over encodeChar.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

abstract class TextEncoder extends PDFWrapper {

    /** Whether a font with this encoding needs a resource name of its own. */
    boolean needsUniqueName() {
        return true;
    }

    abstract boolean isWide();
    
    void encodeString(String string, OutputStream out) throws CharConversionException, PdfException {
        int len = string.length();
        try {
            // CharConversionException is caught first because it is itself an IOException, and it
            // reaches the caller. Any other IOException ends the loop silently, and the remaining
            // characters are not written.
            for(int i=0;i<len;i++)
                encodeChar(string.charAt(i), out);
        } catch (CharConversionException e) { throw e; } catch (IOException e) { }
    }

    void encodeBuffer(StringBuffer sb, OutputStream out) throws CharConversionException, PdfException {
        int len = sb.length();
        try {
            for(int i=0;i<len;i++)
                encodeChar(sb.charAt(i), out);
        } catch (CharConversionException e) { throw e; } catch (IOException e) { }
    }

    abstract void encodeChar(char ch, OutputStream out) throws CharConversionException, PdfException, IOException;

    abstract String decodeBytes(byte[] in, int offset, int len);
    
    /**
     * Only encoders backed by a CMap return a mapping; the default has none.
     */
    ToUnicodeCMap getMapping() {
        return null;
    }
}

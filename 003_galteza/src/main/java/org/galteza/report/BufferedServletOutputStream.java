/*
 * Keeps every byte written to it in an in-memory buffer, which CapturingResponseWrapper both
 * writes through and reads back as text.
 */
package org.galteza.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

class BufferedServletOutputStream extends ServletOutputStream {
    ByteArrayOutputStream buffer;
    private final CapturingResponseWrapper response;

    public BufferedServletOutputStream(CapturingResponseWrapper response) {
        this.response = response;
        buffer = new ByteArrayOutputStream();
    }

    public void write(int c) {
        buffer.write(c);
    }

    /**
     * Decodes all bytes collected so far with the named charset; an unknown charset name throws
     * UnsupportedEncodingException.
     */
    public String getString(String encoding) throws IOException {
        return new String(buffer.toByteArray(), encoding);
    }
}

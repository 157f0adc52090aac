package org.galteza.report;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Utility class for a ServletResponse that can intercept the
 * text of the output.
 */   
class CapturingResponseWrapper extends HttpServletResponseWrapper {
    /**
     * All body output is held here in memory and never reaches the wrapped response's stream.
     */
    private BufferedServletOutputStream buffer;
    private PrintWriter writer;
    private int status;
    private String contentType;
    /**
     * 0 means no output method has been chosen yet, 1 means getWriter was used, and 2 means
     * getOutputStream was used. Once one is used, the other throws.
     */
    private int outputMode;
    private final PDFFilter filter;

    /**
     * Construct a wrapper which captures the output
     * written to the given response.
     */
    public CapturingResponseWrapper(PDFFilter filter, HttpServletResponse response) {
        super(response);
        this.filter = filter;
        // The status stays 200 until setStatus, sendError or sendRedirect changes it.
        this.status = 200;
        this.outputMode = 0;
        buffer = new BufferedServletOutputStream(this);
    }

    /**
     * The bytes are decoded with the current character encoding, which is the one getWriter
     * encodes with unless it is changed in between.
     */
    public String getString() throws IOException {
        // What the writer still holds is passed on to the buffer first.
        if (writer != null)
            writer.flush();
        return buffer.getString(getCharacterEncoding());
    }

    // Overriden methods
    public PrintWriter getWriter() throws IOException {
        if (outputMode==2)
            throw new IllegalStateException("Already called getOutputStream");
        outputMode = 1;
        // Every call returns a new writer over the same buffer; the previous one is flushed here
        // and getString flushes the last one.
        if (writer != null)
            writer.flush();
        writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        return writer;
    }
    
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputMode==1)
            throw new IllegalStateException("Already called getWriter");
        outputMode = 2;
        return buffer;
    }    

    public void flushBuffer() {
        // Output is held in memory, so there is nothing to flush
    }
    
    public void sendError(int sc, String msg) throws IOException {
        status = sc;
        super.sendError(sc, msg);
    }
    
    public void sendError(int sc) throws IOException {
        status = sc;
        super.sendError(sc);
    }
    
    public void setStatus(int sc) {
        status = sc;
        super.setStatus(sc);
    }
    
    public void sendRedirect(String location) throws IOException {
        status = HttpServletResponse.SC_MOVED_TEMPORARILY;
        super.sendRedirect(location);
    }

    /**
     * Return the current HTTP status code of this response.
     */
    public int getStatus() {
        return status;
    }

    /**
     * track the content type.
     */
    public void setContentType(String type) {
        contentType = type;
        super.setContentType(type);
    }

    public void setHeader(String name, String value) {
        // The name is matched ignoring case. Content-Type goes through setContentType so that
        // getContentType also sees a value set as a header.
        if ("Content-Type".equalsIgnoreCase(name)) {
            setContentType(value);
        } else {
            super.setHeader(name, value);
        }
    }

    /**
     * get the assumed content type.
     */
    public String getContentType() {
        return contentType;
    }
}

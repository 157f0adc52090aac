/*
 * Passes each meta tag's key and value to the PDFProxyServlet's metaTag, together with the
 * response reader and writer given at construction. Any exception is wrapped in a SAXException so
 * that it reaches the caller through the parser's error path.
 */
package org.galteza.report;

import org.galteza.util.HttpResponseReader;
import org.galteza.util.HttpResponseWriter;
import org.xml.sax.SAXException;

/**
 * A {@link MetaHandler} that passes the META tags to a {@link PDFProxyServlet}.
 */
class PDFProxyMetaTagHandler implements MetaHandler {

    private HttpResponseReader reader;
    private HttpResponseWriter writer;
    private PDFProxyServlet proxy;
    private final PDFProxyServlet owner;
    
    public PDFProxyMetaTagHandler(PDFProxyServlet owner, HttpResponseReader reader, HttpResponseWriter writer, PDFProxyServlet proxy) {
        this.owner = owner;
        this.reader = reader;
        this.writer = writer;
        this.proxy = proxy;
    }
    
    public void handleMetaTag(String key, String value) throws SAXException {
        try {
            proxy.metaTag(reader, writer, key, value);
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }
}

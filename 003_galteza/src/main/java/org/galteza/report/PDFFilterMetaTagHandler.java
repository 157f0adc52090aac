/*
 * Passes each meta tag's key and value to the PDFFilter's metaTag, together with the request and
 * response given at construction. Any exception is wrapped in a SAXException so that it reaches
 * the caller through the parser's error path.
 */
package org.galteza.report;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * A {@link MetaHandler} that passes the META tags to a {@link PDFFilter}.
 */
class PDFFilterMetaTagHandler implements MetaHandler {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private PDFFilter filter;
    private final PDFFilter owner;
    
    public PDFFilterMetaTagHandler(PDFFilter owner, HttpServletRequest request, HttpServletResponse response, PDFFilter filter) {
        this.owner = owner;
        this.request = request;
        this.response = response;
        this.filter = filter;
    }
    
    public void handleMetaTag(String key, String value) throws SAXException {
        try {
            filter.metaTag(request, response, key, value);
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }
}

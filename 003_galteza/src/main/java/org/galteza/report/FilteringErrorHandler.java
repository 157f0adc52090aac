/*
 * Wraps another SAX ErrorHandler and passes errors and fatal errors straight on. Two kinds of
 * warning are held back before they reach it, one of them depending on a parser flag.
 */
package org.galteza.report;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class FilteringErrorHandler implements ErrorHandler {

    private final ReportParser parser;
    private final ErrorHandler delegate;
    
    public FilteringErrorHandler(ReportParser parser, ErrorHandler delegate) {
        this.parser = parser;
        this.delegate = delegate;
    }
    
    public void warning(SAXParseException t) throws SAXException {
        // A warning saying the nbsp entity is already defined is always discarded.
        if (t.toString().indexOf("Entity 'nbsp' already defined")>=0) {
            return;
        }
        // Unknown-attribute warnings go on only while the parser's flag 3 is set; every other
        // warning is passed on.
        if (parser.getFlag(3) || t.toString().indexOf("Unknown attribute ")<0) {
            delegate.warning(t);
        }
    }
    
    public void error(SAXParseException t) throws SAXException {
        delegate.error(t);
    }
    
    public void fatalError(SAXParseException t) throws SAXException {
        delegate.fatalError(t);
    }

}

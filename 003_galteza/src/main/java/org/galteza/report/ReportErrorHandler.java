package org.galteza.report;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Prints each notification and then rethrows it, so even a warning ends the parse.
 */
class ReportErrorHandler implements ErrorHandler {

    private final ReportParser parser;

    /**
     * ErrorHandler that reports SAX errors to <tt>System.err</tt>
     */
    private ReportErrorHandler(ReportParser parser) {
        this.parser = parser;
    }
    
    /** 
     * Reports a warning message to <tt>System.err</tt>, and interrupts parsing
     */    
    public void warning(SAXParseException ex) throws SAXException {
        // A negative line number means the locator had no position, so the location is left out of
        // the message.
        System.err.println("WARNING"+(ex.getLineNumber()>=0 ? (" AT "+ex.getSystemId()+" line "+ex.getLineNumber()) : "")+": "+ex.getMessage());
        throw ex;
    }
    
    /** 
     * Reports an error message to <tt>System.err</tt>, and interrupts parsing
     */    
    public void error(SAXParseException ex) throws SAXException {
        System.err.println("ERROR"+(ex.getLineNumber()>=0 ? (" AT "+ex.getSystemId()+" line "+ex.getLineNumber()) : "")+": "+ex.getMessage());
        throw ex;
    }
    
    /** 
     * Reports a fatal message to <tt>System.err</tt>, and interrupts parsing
     */    
    public void fatalError(SAXParseException ex) throws SAXException {
        System.err.println("FATAL ERROR"+(ex.getLineNumber()>=0 ? (" AT "+ex.getSystemId()+" line "+ex.getLineNumber()) : "")+": "+ex.getMessage());
        throw ex;
    }

    /**
     * Package-visible route to the private constructor. The marker argument is not used.
     */
    ReportErrorHandler(ReportParser parser, ConstructorMarker marker) {
        this(parser);
    }

}

/*
 * Finds a SAX2 XMLReader once, at construction, and reuses it to parse report XML into a PDF. Each
 * parse builds a fresh ReportHandler around a ReportContentHandler and routes content and entity
 * resolution through it. The resulting document goes to postparse, and the tree is dropped
 * afterwards. Both parse methods are synchronized because the reader field and inherited handlers
 * are shared; the second reads through an XMLFilterImpl over a caller's reader.
 */
package org.galteza.report;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf.PDF;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * ReportParser that reads the report through a SAX2 XMLReader.
 */
class SaxReportParser extends ReportParser {

    private XMLReader reader;

    /**
     * With no class name, readers are tried in order until one is found: the org.xml.sax.driver
     * property, JAXP getXMLReader, JAXP getParser, then two fixed class names. Failures along the
     * way are swallowed or only printed. A given class name is used alone, and its failure
     * propagates.
     */
    public SaxReportParser(String parserclass) throws SAXException {
        if (parserclass==null) {
            if (System.getProperty("org.xml.sax.driver")!=null) {
                try {
                    reader = XMLReaderFactory.createXMLReader();
                } catch(Exception e) {}
            }
            if (reader==null) {
                // jaxplevel stays 0 if the JAXP factory class is missing or makes no parser,
                // becomes 1 once a parser is made, and 11 when that parser also has getXMLReader.
                int jaxplevel = 0;
                try {
                    Class.forName("javax.xml.parsers.SAXParserFactory");
                    jaxplevel = 1;
                    SAXParser saxparser = SAXParserFactory.newInstance().newSAXParser();
                    try {
                        // getMethod throws rather than returning null when the method is absent,
                        // so the catch leaves the level at 1.
                        if (saxparser.getClass().getMethod("getXMLReader")!=null)
                            jaxplevel = 11;
                    } catch(Exception e) {}
                } catch(Throwable t) {}
                if (jaxplevel==11) try {
                    reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                } catch(Throwable t) {
                    System.err.println("WARNING: JAXP 1.1 failed with "+t.toString()+". Fallback to JAXP 1.0");
                    jaxplevel = 1;
                }
                if (jaxplevel==1) try {
                    // This works only if the SAX1 parser object also implements XMLReader;
                    // otherwise the ClassCastException is caught and printed like any other
                    // failure.
                    reader = (XMLReader)SAXParserFactory.newInstance().newSAXParser().getParser();
                } catch(Throwable t) {
                    System.err.println("WARNING: JAXP 1.0 failed with "+t.toString());
                }
            }
            if (reader==null) {
                try {
                    // Each attempt runs only while reader is still null, so the first class that
                    // loads wins.
                    reader = reader==null ? XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser") : reader;
                } catch(Exception e) {}
                try {
                    reader = reader==null ? XMLReaderFactory.createXMLReader("org.apache.crimson.parser.XMLReaderImpl") : reader;
                } catch(Exception e) {}
                if (reader!=null) {
                    System.err.println("WARNING: Using SAX2 parser from "+reader.getClass()+" - should set org.xml.sax.driver");
                }
            }
        } else {
            reader = XMLReaderFactory.createXMLReader(parserclass);
        }
        if (reader==null) {
            throw new SAXException("Can't find SAX2 parser");
        }
        // Namespace processing is on, and namespace-prefixes also makes the reader report
        // qualified names and xmlns declarations as attributes.
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        // Every reader chosen here has external general and parameter entities turned off before
        // first use.
        disableExternalEntities(reader);
    }

    /**
     * setFeature throws SAXNotRecognizedException or SAXNotSupportedException, both SAXExceptions,
     * if the reader lacks either feature, which makes construction fail.
     */
    private static void disableExternalEntities(XMLReader xmlreader) throws SAXException {
        xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    
    /**
     * Parse and return a PDF from the report supplied by the InputSource.
     * @param source the InputSource object supplying the report in XML
     * @return a newly constructed and laid out PDF object.
     * @throws IOException if there was an error reading the source
     * @throws SAXException if there was an error parsing the report
     */
    public synchronized PDF parse(InputSource source) throws IOException, SAXException {
        if (source==null) {
            throw new NullPointerException("Can't parse null InputSource");
        }
        // A new handler per call carries no state between documents; errorhandler and metahandler
        // are the inherited fields as they stand at call time.
        ReportHandler handler = new ReportHandler(this, new ReportContentHandler(this, errorhandler, metahandler));
        reader.setContentHandler(handler);
        reader.setEntityResolver(handler);
        reader.setErrorHandler(errorhandler);
        reader.parse(source);
        // handler.reset releases the built tree once postparse has produced the PDF, before the
        // explicit garbage collection.
        PDF pdf = postparse(handler.getDocument());
        handler.reset();
        System.gc();
        return pdf;
    }
    
    /**
     * Parse and return a PDF generated from the content in the InputSource, reading it
     * through an XMLFilter wrapped around the given parent reader.
     */
    public synchronized PDF parse(XMLReader parent, InputSource source) throws SAXException, IOException {
        if (parent==null)
            throw new NullPointerException("XMLReader is null");
        if (source==null) {
            throw new NullPointerException("Can't parse null InputSource");
        }
        ReportHandler handler = new ReportHandler(this, new ReportContentHandler(this, errorhandler, metahandler));
        // XMLFilterImpl forwards feature settings to its parent, so turning off external entities
        // here changes the caller's reader too. The namespace features set in the constructor are
        // not applied on this path.
        XMLReader filter  = new XMLFilterImpl(parent);
        disableExternalEntities(filter);
        filter.setContentHandler(handler);
        filter.setEntityResolver(handler);
        filter.setErrorHandler(errorhandler);
        filter.parse(source);
        PDF pdf = postparse(handler.getDocument());
        handler.reset();
        System.gc();
        return pdf;
    }

}

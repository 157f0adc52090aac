package org.galteza.report;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.zip.CRC32;

import javax.xml.parsers.SAXParserFactory;

import org.galteza.graph.Graph;
import org.galteza.pdf.PDF;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserFactory;

/**
 * <p>Facade to parse a &lt;report>...&lt;/report> block of PDFXML. It
 * can be thought of as a regular XML parser, only instead of getting
 * a hierarchy of objects which represent an XML object model, it outputs
 * a PDF.
 */

public class ReportParser {
    /**
     * Expiry in milliseconds since the epoch, set by the last checkLicense call. It stays 0 when a
     * key fails to validate, and setLicenseKey relies on that to try its second model.
     */
    private static long licenseExpiry;
    
    /**
     * The version of the software, for reference when reporting bugs and
     * suchlike.
     */
    public static final String VERSION="BFOREPORT $Revision: 1.49 $";

    /**
     * A flag to be passed to {@link #setFlag}. If set, the parser will warn
     * if an unknown tagid is found. The default for this flag is <tt>true</tt>
     */
    public static final int WARNING_UNKNOWN_TAG = 0;

    /**
     * A flag to be passed to {@link #setFlag}. If set, the parser will warn
     * if text is found in the XML outside of a valid context.
     * The default for this flag is <tt>true</tt>
     */
    public static final int WARNING_MISPLACED_TEXT = 1;
    
    /**
     * A flag to be passed to {@link #setFlag}. If set, the parser will print
     * debug messages to standard out during processing. The default for 
     * this flag is <tt>false</tt>.
     */
    public static final int DEBUG_TO_STDOUT = 2;

    /**
     * A flag to be passed to {@link #setFlag}. If set, the parser will warn
     * if an unknown attribute is found.
     * The default for this flag is <tt>true</tt>
     */
    public static final int WARNING_UNKNOWN_ATTRIBUTE = 3;

    // A string which cannot be confused with anything else
    static final String pageNumberMarker = "#^#*)PAGENUMBERHERE(*)(";
    /**
     * These placeholders are written into the text and replaced with the page number or page count
     * later. Span.addKid keeps them in their own CData nodes so the substitution finds them whole.
     */
    static final String totalPagesMarker = "#^#*)TOTALPAGESHERE(*)(";

    /**
     * The SAX1 parser used to read the XML.
     */
    protected Parser parser1;
    
    /**
     * This is where we collect warnings, errors etc from the reader and
     * decide what to do with them. It wraps a user-specified error handler.
     */
    protected ErrorHandler errorhandler;
    
    /**
     * This is where we give user-defined information about who the author of the
     * report is, what the title is etc.
     */
    protected MetaHandler metahandler;
    
    /**
     * Indices outside 0 to 9 are ignored by setFlag, and getFlag returns false for them. Flags the
     * constructor doesn't set, such as DEBUG_TO_STDOUT, start false.
     */
    private boolean flags[] = new boolean[10];

    private ReportContentHandler contentHandler;

    static {
        // license the bundled Graph library with a key generated for the current date
        Graph.setLicenseKey(generateLicenseKey("org.galteza.graph.Graph", 0, 100));
    }

    /**
     * Instantiate a new ReportParser, using a SAX2 parser if one is available
     * and falling back to a SAX1 parser otherwise.
     */
    public static ReportParser getInstance() throws SAXException {
        return getInstance(null);
    }

    /**
     * If the SAX2 XMLReader class loads, a SaxReportParser is used. Any Exception, including a
     * SAXException from its constructor, falls back to the SAX1 parser with the same driverName.
     */
    public static ReportParser getInstance(String driverName) throws SAXException {
        try {
            Class.forName("org.xml.sax.XMLReader");
            return new SaxReportParser(driverName);
        } catch(Exception e) {
            return new ReportParser(driverName);
        }
    }

    /**
     * Subclasses get the default handlers and warning flags from here, so these calls must stay
     * ahead of any parser setup.
     */
    protected ReportParser() throws SAXException {
        setErrorHandler(new ReportErrorHandler(this, null));
        setMetaHandler(new NullMetaHandler(this, null));

        // by default, warn the user of unknown tags, misplaced text
        // and unknown attributes. These can be overridden using #setFlag
        setFlag(WARNING_UNKNOWN_TAG, true);
        setFlag(WARNING_MISPLACED_TEXT, true);
        setFlag(WARNING_UNKNOWN_ATTRIBUTE, true);
    }

    /**
     * Without a driverName, the parser is looked up in order: the org.xml.sax.driver property,
     * then JAXP, then a fixed list of classes. Each step swallows its own failure, and only the
     * final null check reports one. A named driver gets no fallback, and its errors are wrapped in
     * SAXException.
     */
    private ReportParser(String driverName) throws SAXException {
        this();
        if(driverName==null) {
            if(System.getProperty("org.xml.sax.driver")!=null) {
                try {
                    parser1 = ParserFactory.makeParser();
                } catch(Throwable e) {
                }
            }
        
            if(parser1==null) {
                // Try JAXP 1.0 if it exists.
                boolean jaxp100 = false;
                try { Class.forName("javax.xml.parsers.SAXParserFactory");
                    jaxp100 = true;
                } catch(Exception e) {;}
                if(jaxp100) {
                    try {
                        SAXParserFactory saxfact = SAXParserFactory.newInstance();
                        javax.xml.parsers.SAXParser saxparser = saxfact.newSAXParser();
                        parser1 = saxparser.getParser();
                    } catch(Throwable e) {
                        System.err.println("WARNING: JAXP 1.0 failed with "+e.toString());
                    }
                }
            }
        
            if(parser1==null) {
                // Fall back to known parsers, in order of preference.
                try { if(parser1==null) parser1=ParserFactory.makeParser("org.apache.xerces.SAXParser"); } catch(Throwable e) {;}
                try { if(parser1==null) parser1=ParserFactory.makeParser("org.apache.crimson.jaxp.SAXParserFactoryImpl"); } catch(Throwable e) {;}
                try { if(parser1==null) parser1=ParserFactory.makeParser("com.sun.xml.parser.Parser"); } catch(Throwable e) {;}

                if(parser1!=null) {
                    System.err.println("Setting SAX1 Parser to "+parser1.getClass()+" - should set org.xml.sax.driver");
                }
            }
        } else {
            try {
                parser1=ParserFactory.makeParser(driverName);
            } catch(InstantiationException e) {
                throw new SAXException(e);
            } catch(IllegalAccessException e) {
                throw new SAXException(e);
            } catch(ClassNotFoundException e) {
                throw new SAXException(e);
            }
        }
        if(parser1==null) {
            throw new SAXException("Unable to instantiate SAX parser - install JAXP or set org.xml.sax.driver");
        }
    }
    
    /**
     * Set a boolean flag to the specified value
     */
    public void setFlag(int type,boolean value) {
        if(type<0 || type>=flags.length) return;
        flags[type] = value;
    }
    
    /**
     * Returns the value of a boolean flag.
     */
    public boolean getFlag(int type) {
        if(type<0 || type>=flags.length) return false;
        return flags[type];
    }

    /**
     * Set the error handler used to handle parse errors. A null value may
     * not be passed here.
     */
    public void setErrorHandler(ErrorHandler handler) throws SAXException {
        if(handler==null) throw new NullPointerException("Can't set null ErrorHandler");
        // The handler is always wrapped, so getErrorHandler returns the FilteringErrorHandler
        // rather than the object passed in.
        errorhandler = new FilteringErrorHandler(this, handler);
    }

    /**
     * Returns the error handler being used. This is the {@link FilteringErrorHandler}
     * which delegates to the handler passed to {@link #setErrorHandler}.
     */
    ErrorHandler getErrorHandler() {
        return errorhandler;
    }
    
    /**
     * Set the MetaHandler to use.
     */
    public void setMetaHandler(MetaHandler metahandler) {
        if(metahandler==null) throw new NullPointerException("Can't set null MetaHandler");
        this.metahandler = metahandler;
    }
    
    /** Parse the XML contained at the specified URL. */
    public synchronized PDF parse(String url) throws IOException,SAXException {
        if(url==null) throw new NullPointerException("Can't parse null URL");
        return parse(new InputSource(url));
    }
    
    /** 
     * Parse the XML contained at the specified File.
     */
    public synchronized PDF parse(File file) throws IOException, SAXException {
        if(file==null) throw new NullPointerException("Can't parse null File");
        String url = "file:"+file.getAbsolutePath();
        // A Windows path such as C:\r\a.xml becomes file:C:/r/a.xml.
        if(File.separatorChar=='\\') url = url.replace('\\','/'); // URLs use forward slashes
        return parse(new InputSource(url));
    }

    /**
     * Parse the XML contained at the specified input source.
     */
    public synchronized PDF parse(InputSource source) throws IOException,SAXException {
        if(source==null) throw new NullPointerException("Can't parse null InputSource");
        // A fresh content handler is built for each parse. parser1 and contentHandler are shared
        // fields, which is why the parse methods are synchronized: one parse runs at a time per
        // instance.
        contentHandler=new ReportContentHandler(this, errorhandler, metahandler);
        parser1.setDocumentHandler(contentHandler);
        parser1.setEntityResolver(contentHandler);
        parser1.setErrorHandler(errorhandler);      
        parser1.parse(source);
        PDF pdf = postparse(contentHandler.getDocument());
        // Reset only after postparse, which still reads the document from the handler.
        contentHandler.reset(); //Leave as little behind as possible!
        System.gc();
        return pdf;
    }

    /** Requires SAX 2.0 - throws NoSuchMethodError here */
    public synchronized PDF parse(XMLReader parser, InputSource source) throws IOException,SAXException {
        throw new NoSuchMethodError("Requires SAX 2.0!");
    }

    protected PDF postparse(Document document) throws SAXException {
        // Drawing must come before postdraw. A SAXParseException raised while drawing goes through
        // the error handler instead of propagating, so a handler that doesn't throw still gets a
        // PDF back.
        document.setErrorHandler(errorhandler, metahandler, null);
        try {                
            document.draw();
            document.postdraw();
        } catch(SAXParseException e) {
            dispatchParseException(e);
        }
        PDF pdf = document.getPDF();
        pdf.setInfo("Producer","http://pdfmaker.example/products/report");
        return pdf;
    }
    
    void dispatchParseException(SAXParseException e) throws SAXException {
        // Severity comes from the message prefix. A null message, or one starting with neither
        // WARNING nor ERROR, is treated as fatal.
        if(e.getMessage()!=null && e.getMessage().startsWith("WARNING")) errorhandler.warning(e);
        else if(e.getMessage()!=null && e.getMessage().startsWith("ERROR")) errorhandler.error(e);
        else errorhandler.fatalError(e);
    }

    /**
     * Set the licensing key for the report generator. A valid key also
     * sets the license keys of the PDF and Graph libraries.
     */
    public static void setLicenseKey(String key) {
        // The "(R)" model is tried first. The plain model is tried only if that attempt left
        // licenseExpiry at 0.
        checkLicense(key, "org.galteza.report.ReportParser(R)");
        if(licenseExpiry==0) checkLicense(key, "org.galteza.report.ReportParser");
    }

    private static void checkLicense(String key, String model) {
        int base=1;
        // The "(R)" model sets base to 2, which adds "R" to the PDF model name below.
        if(model.indexOf("R)")>0) base=2;

        // If parsing fails or the halves don't match, this epoch value makes licenseExpiry 0.
        Date expires = new Date(0);
        try {
            long keynum=0;
            keynum = Long.parseLong(key,18);
            CRC32 crc = new CRC32();
            crc.update(model.getBytes());
            keynum^=crc.getValue();

            // After the XOR, the key is accepted only if its high and low 32-bit halves are equal.
            // Within the low half, bits 0 to 15 are the version and bits 16 to 31 are supple. For
            // example, supple 5 gives an expiry (5+10000) days after the epoch.
            long expired32 = keynum&0xFFFFFFFFL;
            long expired16 = keynum>>32;
            if(expired32==expired16) {
                long version = expired32&0xFFFF;
                long supple = expired32>>16;
                expires = new Date( (supple+10000L)*86400000L );
                PDF.setLicenseKey(generateLicenseKey("org.galteza.pdf.PDF(V1_1"+(base==2?"R":"")+")", (int)version, (int)supple));
                Graph.setLicenseKey(generateLicenseKey("org.galteza.graph.Graph", (int)version, (int)supple));
            }
        } catch(Exception e) {;}

        licenseExpiry = expires.getTime();
    }

    private static String generateLicenseKey(String model, int version, int supple) {
        CRC32 crc = new CRC32();
        crc.update(model.getBytes());
        long crcval = crc.getValue();
        // Day count since the epoch, less 10000, plus supple. It is packed in the layout
        // checkLicense reads: (day<<16)+version, copied into the high 32 bits, then XORed with the
        // model's CRC.
        long expired = System.currentTimeMillis()/86400000L - 10000L + supple;
        long key = (expired<<16) + version;
        key += key<<32;
        key ^= crcval;
        return Long.toString(key,18).toUpperCase();
    }
}

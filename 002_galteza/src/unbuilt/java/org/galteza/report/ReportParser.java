/*
 * Turns report XML into a PDF object by driving a SAX parser, and decodes license keys that unlock
 * the PDF and Graph classes. getInstance picks either the ReportParser2 subclass or this class.
 * The constructor installs default error and meta handlers, turns on three warning flags, then
 * finds a SAX Parser through a chain of fallbacks. Each parse call wires a fresh ParserHandler
 * into that parser, parses, and runs the resulting Document through predraw, draw and postdraw
 * before returning its PDF. The parse methods share the parser1 and parserHandler fields, hence
 * they are synchronized.
 */
package org.galteza.report;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.xml.parsers.SAXParserFactory;

import org.galteza.graph.Graph;
import org.galteza.pdf2.PDF;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserFactory;

/**
 * <p>Reads one or more Report XML file and converts it to a {@link PDF} object.</p>
 */
public class ReportParser {
    /**
     * Expiry in milliseconds since the epoch. It is zero whenever no key has been accepted, and
     * only checkLicense writes a non-zero value.
     */
    private static long licenseExpiry;
    /** The implementation version of this package */
    public static final String VERSION;
    /** A warning flag for unknown tags in a Document */
    public static final int WARNING_UNKNOWN_TAG = 0;
    /** A warning flag for non-whitespace text in an invalid position */
    public static final int WARNING_MISPLACED_TEXT = 1;
    /** A debug flag for output to STDOUT */
    public static final int DEBUG_TO_STDOUT = 2;
    /** A warning flag for unknown attributes in a Document */
    public static final int WARNING_UNKNOWN_ATTRIBUTE = 3;

    /**
     * The SAX {@link org.xml.sax.Parser} instance to use
     */
    protected Parser parser1;
    /** 
     * The error handler that handles errors during parsing and layout
     */
    protected ErrorHandler errorhandler;
    /** 
     * The meta handler that handles meta events during parsing and layout
     */
    protected MetaHandler metahandler;

    /**
     * Ten slots, though only indexes 0 to 3 have named constants.
     */
    private boolean[] warningFlags = new boolean[10];
    /**
     * Replaced on every parse(InputSource) call and reset once the PDF has been built.
     */
    private ParserHandler parserHandler;

    /**
     * Obtain a parser, using the first SAX parser that can be found.
     * A SAXException is raised if none can be found.
     */
    public static ReportParser getInstance() throws SAXException {
        // Passing null makes the constructor search for a default SAX parser.
        return getInstance(null);
    }

    /** 
     * Obtain an instance of the parser using the supplied SAX Parser class, or the default if <code>saxparser</code>
     * is null 
     */ 
    public static ReportParser getInstance(String saxparser) throws SAXException {
        try {
            // If the class named by strings[13] loads, the ReportParser2 subclass is used. Any
            // Exception, including one from that subclass's constructor, falls through to a plain
            // ReportParser.
            Class.forName(strings[13]);
            return new ReportParser2(saxparser);
        } catch(Exception e) { }
        return new ReportParser(saxparser);
    }

    /**
     * Sets up handlers and flags only and chooses no SAX parser. parse relies on parser1, so a
     * subclass using this constructor must set parser1 itself.
     */
    protected ReportParser() throws SAXException {
        // Goes through setErrorHandler so the default handler is also wrapped by the warning
        // filter.
        setErrorHandler(new MyErrorHandler());
        setMetaHandler(new MyMetaHandler());
        // DEBUG_TO_STDOUT is left false.
        setFlag(WARNING_UNKNOWN_TAG, true);
        setFlag(WARNING_MISPLACED_TEXT, true);
        setFlag(WARNING_UNKNOWN_ATTRIBUTE, true);
    }

    private ReportParser(String saxparser) throws SAXException {
        this();
        // With no class name, routes are tried in order: ParserFactory when the strings[24] system
        // property is set, then JAXP when strings[18] loads, then three named classes. The first
        // non-null parser wins.
        if (saxparser==null) {
            // Use the default SAX parser if the system property is set
            if (System.getProperty(strings[24])!=null) {
                try {
                    // Any Throwable is swallowed so the next route is tried.
                    parser1 = ParserFactory.makeParser();
                } catch(Throwable e) { }
            }
            if (parser1==null) {
                boolean hascom = false;
                try {
                    Class.forName(strings[18]);
                    hascom = true;
                } catch(Exception e) { }
    
                if (hascom) {
                    try {
                        // Adapts the JAXP SAXParser to the SAX1 Parser interface. A failure is
                        // printed to stderr rather than thrown.
                        parser1 = SAXParserFactory.newInstance().newSAXParser().getParser();
                    } catch(Throwable e) {
                        System.err.println(strings[23]+e);
                    }
                }
            }
            // Fall back to specific parser classes
            if (parser1==null) {
                // Each named class has its own null check and catch, so one that is missing or
                // broken simply moves the search on to the next.
                try {
                    if (parser1==null) {
                        parser1 = ParserFactory.makeParser(strings[22]);
                    }
                } catch(Throwable e) { }
                try {
                    if (parser1==null) {
                        parser1 = ParserFactory.makeParser(strings[19]);
                    }
                } catch(Throwable e) { }
                try {
                    if (parser1==null) {
                        parser1 = ParserFactory.makeParser(strings[17]);
                    }
                } catch(Throwable e) { }
                if (parser1!=null) {
                    // Reports on stderr which fallback class was picked.
                    System.err.println(strings[21] +parser1.getClass() + strings[20]);
                }
            }
        } else {
            try {
                // An explicit class name gets no fallback, and each load failure becomes a
                // SAXException wrapping the cause.
                parser1 = ParserFactory.makeParser(saxparser);
            } catch (InstantiationException e) {
                throw new SAXException(e);
            } catch (IllegalAccessException e) {
                throw new SAXException(e);
            } catch (ClassNotFoundException e) {
                throw new SAXException(e);
            }
        }
        // Reached when every route failed, so construction aborts.
        if (parser1==null) {
            throw new SAXException(strings[16]);
        }
    }

    /**
     * Set a warning flag to <code>true</code> or <code>false</code>
     * @param flag one of the following constants:
     * <ul>
     *  <li>{@link #WARNING_UNKNOWN_TAG}
     *  <li>{@link #WARNING_MISPLACED_TEXT}
     *  <li>{@link #WARNING_UNKNOWN_ATTRIBUTE}
     * </ul>
     */
    public void setFlag(int flag, boolean value) {
        // Indexes outside 0 to 9 are ignored without an exception.
        if (flag>=0 && flag<warningFlags.length) {
            warningFlags[flag] = value;
        }
    }

    /**
     * Retrieve the value of a warning flag
     * @param flag one of the following constants:
     * <ul>
     *  <li>{@link #WARNING_UNKNOWN_TAG}
     *  <li>{@link #WARNING_MISPLACED_TEXT}
     *  <li>{@link #WARNING_UNKNOWN_ATTRIBUTE}
     * </ul>
     */
    public boolean getFlag(int flag) {
        // The bounds checks short-circuit, so getFlag(12) returns false instead of throwing.
        return flag>=0 && flag<warningFlags.length && warningFlags[flag];
    }

    /**
     * Set the standard SAX {@link ErrorHandler} to use with this parser
     */
    public void setErrorHandler(ErrorHandler errorHandler) throws SAXException {
        if (errorHandler==null) {
            throw new NullPointerException(strings[12]);
        }
        // Each call builds a new wrapper, and only the wrapper is stored. Every warning therefore
        // passes through the filter first.
        this.errorhandler = new OracleFixErrorHandler(errorHandler);
    }

    /**
     * Set the {@link MetaHandler} to receive <code>&lt;meta&gt;</code> tag events
     */
    public void setMetaHandler(MetaHandler metaHandler) {
        if (metaHandler==null) {
            throw new NullPointerException(strings[27]);
        }
        // The new handler takes effect on the next parse and postparse.
        this.metahandler = metaHandler;
    }

    /** 
     * Parse a file. Be sure to only call this method one at a time!
     */
    public synchronized PDF parse(String filename) throws IOException, SAXException {
        if (filename==null) {
            throw new NullPointerException(strings[8]);
        }
        // The string becomes the system identifier that the SAX parser resolves.
        return parse(new InputSource(filename));
    }

    /**
     * Parse a {@link File}. Be sure to only call this method one at a time!
     */
    public synchronized PDF parse(File file) throws IOException, SAXException {
        if (file==null) {
            throw new NullPointerException(strings[25]);
        }
        // Builds the system id from a prefix plus the absolute path. On a backslash-separator
        // platform, C:\r\a.xml becomes C:/r/a.xml after the prefix.
        String name = strings[26] + file.getAbsolutePath();
        if (File.separatorChar=='\\') {
            name = name.replace('\\','/');
        }
        return parse(new InputSource(name));
    }
    

    /**
     * Parse the supplied {@link InputSource}. Be sure to only call this method one at a time!
     */ 
    public synchronized PDF parse(InputSource in) throws IOException, SAXException {
        if (in==null) {
            throw new NullPointerException(strings[2]);
        }
        // A new handler per call keeps state from earlier documents out of this one. The same
        // object serves as document handler and entity resolver.
        parserHandler = new ParserHandler(this, errorhandler, metahandler);
        parser1.setDocumentHandler(parserHandler);
        parser1.setEntityResolver(parserHandler);
        parser1.setErrorHandler(errorhandler);
        // With the default error handler, any warning, error or fatal error is rethrown here, so
        // postparse never runs.
        parser1.parse(in);
        PDF pdf = postparse(parserHandler.getDocument());
        // The reset runs only after postparse has returned a PDF.
        parserHandler.reset();
        return pdf;
    }

    /**
     * Not implemented; always throws a {@link NoSuchMethodError}
     */
    public synchronized PDF parse(XMLReader xmlreader, InputSource in) throws IOException, SAXException {
        throw new NoSuchMethodError(strings[11]);
    }
    
    /**
     * Runs the three layout phases in fixed order. A SAXParseException skips the remaining phases
     * and goes to handleParseException. If the handler returns rather than throws, getPDF is still
     * called on the partly drawn document.
     */
    protected PDF postparse(Document d) throws SAXException {
        d.setErrorHandler(errorhandler, metahandler, null);
        try {
            d.predraw();
            d.draw();
            d.postdraw();
        } catch(SAXParseException e) {
            handleParseException(e);
        }
        PDF pdf = d.getPDF();
        // Stamps a document info entry whose value ends with VERSION.
        pdf.setInfo(strings[15], strings[14] + VERSION);
        return pdf;
    }

    /* package */ void handleParseException(SAXParseException e) throws SAXException {
        // The message prefix picks the severity: strings[9] means warning, strings[10] means
        // error, and anything else, including a null message, is fatal.
        if (e.getMessage()!=null && e.getMessage().startsWith(strings[9])) {
            errorhandler.warning(e);
        } else if (e.getMessage()!=null && e.getMessage().startsWith(strings[10])) {
            errorhandler.error(e);
        } else {
            errorhandler.fatalError(e);
        }
    }

    /*
     * Filters out certain warnings before passing them on to the wrapped handler.
     */
    private class OracleFixErrorHandler implements ErrorHandler {
        /**
         * Errors and fatal errors are passed to this delegate unchanged.
         */
        private final ErrorHandler delegate;
        private static String[] strings = new String[] {
            xorString(xorChars("")),
            xorString(xorChars(""))
        };

        public OracleFixErrorHandler(ErrorHandler delegate) {
            this.delegate = delegate;
        }
        public void warning(SAXParseException e) throws SAXException {
            // A warning is dropped if its text contains strings[0], or if it contains strings[1]
            // while WARNING_UNKNOWN_ATTRIBUTE is off. The outer flag is read on every call, so
            // changing it later still takes effect.
            if (e.toString().indexOf(strings[0])<0
                    && (getFlag(WARNING_UNKNOWN_ATTRIBUTE) || e.toString().indexOf(strings[1])<0)) {
                delegate.warning(e);
            }
        }
        public void error(SAXParseException e) throws SAXException {
            delegate.error(e);
        }
        public void fatalError(SAXParseException e) throws SAXException {
            delegate.fatalError(e);
        }

        /**
         * A one-character input gets an extra XOR with 0x4d before xorString applies its keys.
         * Longer inputs are passed through unchanged.
         */
        private static char[] xorChars(String st) {
            char[] ca = st.toCharArray();
            if (ca.length == 1) {
                ca[0] ^= 0x4d;
            }
            return ca;
        }
        private static String xorString(char[] ca) {
            // The key cycles with position, so index 7 (7%5 = 2) is XORed with 53.
            for(int i=0,l=ca.length;i<l;i++) {
                int key;
                switch (i%5) {
                    case 0: key = 85; break;
                    case 1: key = 59; break;
                    case 2: key = 53; break;
                    case 3: key = 10; break;
                    default: key = 77; break;
                }
                ca[i] = (char)(ca[i]^key);
            }
            // Interning makes equal results share one String instance.
            return new String(ca).intern();
        }
    }

    private class MyErrorHandler implements ErrorHandler {
        private static String[] strings = new String[] {
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))
        };

        /**
         * The location part appears only when the line number is 0 or more. The exception is
         * rethrown, so even a warning stops parsing.
         */
        public void warning(SAXParseException e) throws SAXException {
            System.err.println(strings[5] 
                + (e.getLineNumber()>=0 ? (strings[0] + e.getSystemId() + strings[1]+e.getLineNumber()) : "") 
                + strings[2] + e.getMessage());
            throw e;
        }
        public void error(SAXParseException e) throws SAXException {
            System.err.println(strings[4] 
                + (e.getLineNumber()>=0 ? (strings[0] + e.getSystemId() + strings[1]+e.getLineNumber()) : "") 
                + strings[2] + e.getMessage());
            throw e;
        }
        public void fatalError(SAXParseException e) throws SAXException {
            System.err.println(strings[3] 
                + (e.getLineNumber()>=0 ? (strings[0] + e.getSystemId() + strings[1]+e.getLineNumber()) : "") 
                + strings[2] + e.getMessage());
            throw e;
        }

        private static char[] xorChars(String st) {
            char[] ca = st.toCharArray();
            if (ca.length == 1) {
                ca[0] ^= 0x12;
            }
            return ca;
        }
        private static String xorString(char[] ca) {
            for(int i=0,l=ca.length;i<l;i++) {
                int key;
                switch (i%5) {
                    case 0: key = 82; break;
                    case 1: key = 93; break;
                    case 2: key = 116; break;
                    case 3: key = 112; break;
                    default: key = 18; break;
                }
                ca[i] = (char)(ca[i]^key);
            }
            return new String(ca).intern();
        }
    }

    private class MyMetaHandler implements MetaHandler {
        /**
         * Meta tag events are ignored by default.
         */
        public void handleMetaTag(String name, String val) {
        }
    }

// **************************** LICENSE KEY FUNCTIONS *****************************

    public static void setLicenseKey(String key) {
        // Tries the key against two license strings, and tries the second only if the first left
        // the expiry at zero.
        licenseExpiry = 0;
        checkLicense(key, strings[0]);
        if (licenseExpiry==0) {
            checkLicense(key, strings[1]);
        }
    }

    private static void checkLicense(String key, String lic) {
        // plusaddin is non-empty only when strings[3] occurs in lic after index 0. It is then
        // appended to the product string used for the PDF key.
        String plusaddin = lic.indexOf(strings[3])>0 ? strings[6] : "";
        licenseExpiry = 0;
        try {
            long l = 0;
            // The key is read as a base-18 long. Malformed input throws, and the catch below
            // leaves the expiry at zero.
            l = Long.parseLong(key, 18);
            CRC32 crc = new CRC32();
            try {
                // If the strings[7] encoding is unsupported, the CRC stays at its initial value 0.
                crc.update(lic.getBytes(strings[7]));
            } catch (IOException e) { }
            l ^= crc.getValue();
            // After the XOR, the low 32 bits must equal l>>32. A negative l shifts to a negative
            // value and can never match the non-negative low word.
            if ((l & 0xffffffffL) != l>>32) {
                // The checksum didn't verify. Just carry on
            } else {
                // Bits 0 to 15 hold the id and bits 16 to 31 the day count. For example, a low
                // word of 0x00050010 gives uniq 16 and days 5.
                int uniq = (int)(l&0xffff);
                int days = (int)((l & 0xffffffffL)>>16);
                // Days count from day 10000 after the epoch, so days 5 gives 10005 × 86400000 ms.
                licenseExpiry = (days + 10000L) * 86400000L;
                // A revoked id zeroes the expiry, and the check that follows then treats the key
                // as expired.
                for (int i=0;i<revokedIds.length;i++) {
                    if (uniq==revokedIds[i]) {
                        licenseExpiry = 0;
                    }
                }
                // Expired or revoked keys install nothing.
                if (licenseExpiry<System.currentTimeMillis()) {
                    licenseExpiry = 0;
                } else {
                    // Valid keys derive separate keys for PDF and Graph from the same id and day
                    // count.
                    PDF.setLicenseKey(computeLicenseKey(strings[5] + plusaddin, uniq, days));
                    Graph.setLicenseKey(computeLicenseKey(strings[4], uniq, days));
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Builds b as (today's day number − 10000 + days), shifted left 16 with uniq in the low bits.
     * b is copied into the high 32 bits, XORed with the CRC of lic, and written in upper-case base
     * 18. This inverts the decoding in checkLicense.
     */
    private static String computeLicenseKey(String lic, int uniq, int days) {
        CRC32 crc = new CRC32();
        crc.update(lic.getBytes());
        long a = crc.getValue();
        long b = (System.currentTimeMillis() / 86400000L - 10000) + days;
        b = (b << 16) + uniq;
        return Long.toString(a^(b+(b<<32)), 18).toUpperCase();
    }

    /**
     * Ids whose keys are refused even when their checksum verifies.
     */
    private static final int[] revokedIds = new int[] {
        0xc7ba
    };

/**
 * Index-addressed table shared across the class. It must stay above the static block, because
 * static initializers run in text order and that block reads strings[4].
 */
private static String[] strings = new String[] {
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars("")),
    xorString(xorChars(""))
};
static {
    // A null package gives a fallback string. If the package exists but has no implementation
    // version, VERSION is null.
    Package pkg = Package.getPackage(xorString(xorChars("")));
    VERSION = pkg == null ? xorString(xorChars("")) : pkg.getImplementationVersion();
    // On class load Graph always receives a key for uniq 0 and 100 days, before setLicenseKey is
    // ever called.
    Graph.setLicenseKey(computeLicenseKey(strings[4], 0, 100));
}

    /**
     * Same scheme as the inner classes but with its own keys. It is used for the shared table and
     * the static block.
     */
    private static char[] xorChars(String st) {
        char[] ca = st.toCharArray();
        if (ca.length == 1) {
            ca[0] ^= 0x76;
        }
        return ca;
    }
    private static String xorString(char[] ca) {
        for(int i=0,l=ca.length;i<l;i++) {
            int key;
            switch (i%5) {
                case 0: key = 67; break;
                case 1: key = 86; break;
                case 2: key = 74; break;
                case 3: key = 28; break;
                default: key = 118; break;
            }
            ca[i] = (char)(ca[i]^key);
        }
        return new String(ca).intern();
    }
}

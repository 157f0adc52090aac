/*
 * Opens a PDF for reading by finding its cross-reference data and then loading every indirect
 * object into an in-memory table keyed by object and generation number. Control runs from a
 * constructor to parseDocument, which finds the last %%EOF and the startxref offset. From there it
 * goes to loadXref, which also follows each Prev link, then to setupEncryption and then to
 * loadObjects. Objects are parsed by a recursive dispatcher, parseObject, that pulls tokens from
 * the one shared tokenizer, so each load seeks before it parses. Streams whose Length is not a
 * direct number are deferred until all objects are loaded. Strings and stream bodies are decrypted
 * once an encryption handler has been installed.
 */
package org.galteza.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.galteza.util.SparseArray;

/** 
 * An object representing a PDF document opened for reading.
 * <p>
 * Objects of this class are only available in the version of the library marked
 * "Extended Edition".
 */
public class PDFReader {

    /**
     * The private constructor throws an Error while this is 0 and PDF.licenseExpiry is non-zero.
     */
    static long extendedLicense=0L;

    /**
     * Shared tokenizer: every parse method reads from its current position, so callers seek first
     * or rely on where the previous step left it.
     */
    private PDFTokenizer input;
    /**
     * Loaded objects keyed by (number << 16) + generation; stays null until loadObjects runs, so
     * it cannot be used while the xref is being read.
     */
    private SparseArray objects;
    /**
     * Each is taken from the newest trailer that defines it, because loadXref only fills a field
     * that is still null; encrypt starts as the trailer's Encrypt value and is replaced by a
     * PDFEncryption in setupEncryption.
     */
    private PDFObject root, encrypt, info, trailerId;
    /**
     * Maps the ObjectRef of each stream whose Length was not a direct number to the Integer offset
     * where its stream keyword begins; loadObjects reads these streams after all objects exist.
     */
    private Map pendingStreams = new HashMap();

    /**
     * Does nothing, so each trace call costs only the building of its argument string.
     */
    private static final void trace(String s) { 
    }

    /**
     * Construct a PDFReader instance from the specified stream.
     * If the document is encrypted, 
     * it can only be decrypted with an empty password. To use your own
     * password instead, use 
     * {@link #PDFReader(InputStream,String) PDFReader(InputStream, String)}
     */
    public PDFReader(InputStream in) throws IOException {
        this(new PDFTokenizer(in),"");
    }

    /**
     * Construct a PDFReader instance from the specified stream
     * using the specified password. If the document
     * is not encrypted, the password is ignored.	
     * @param in the InputStream
     * @param password the password required to read the PDF, or "" to read with no password
     */
    public PDFReader(InputStream in, String password) throws IOException {
        this(new PDFTokenizer(in), password);
    }

    /**
     * Constructs a PDFReader instance using the specified {@link File} object.
     */
    public PDFReader(File in) throws IOException {
        this(new PDFTokenizer(in), "");
    }

    /**
     * Construct a PDFReader instance from the specified {@link File} object
     * using the specified password. If the document
     * is not encrypted, the password is ignored.	
     */
    public PDFReader(File in, String password) throws IOException {
        this(new PDFTokenizer(in), password);
    }

    /**
     * All public constructors end up here; anything whose first token or comment does not start
     * with %PDF-1. is rejected before any xref search.
     */
    private PDFReader(PDFTokenizer in, String password) throws IOException {
        if (extendedLicense==0L && PDF.licenseExpiry != 0)
            throw new Error("An \"Extended Edition\" license is required to use the PDFReader module.");

        trace("Read file");
        this.input = in;
        objects = null;
        String header = input.getTokenOrComment();
        if (header != null && header.startsWith("%PDF-1.")) {
            trace("Parsing");
            parseDocument(password);
        } else {
            throw new IOException("Not a PDF file");
        }
    }
    
    byte[] getBuffer() throws IOException {
        return input.getBuffer();
    }

    private void parseDocument(String password) throws IOException {
        trace("in parse");
        // Scans only the last 1024 bytes, or the whole file if it is shorter, for the end marker.
        input.seek(Math.max(0, input.length() - 1024));
        // Holds the offset just after the most recent %%EOF; the loop keeps scanning, so the last
        // marker in the file wins.
        int eof = -1;
        do {
            int c = input.read();
            if (c < 0) {
                // Reaching end of input is an error only if no marker was found.
                if (eof >= 0) break;
                throw new IOException("Can't find %%EOF - not a valid PDF file");
            } else if (c=='%' && input.read()=='%'
                                && input.read()=='E'	
                                && input.read()=='O'
                                && input.read()=='F') {
                eof = input.tell(); 
            }
        } while (true);
        // Example: a tail of "startxref\n1234\n%%EOF" is exactly 20 bytes, so this lands on the
        // 's'; the loop then skips to the first digit and 1234 is parsed as the xref offset.
        input.seek(eof - 20);
        int c = input.read();
        // Landing on a digit means the offset started before this window and would be read cut
        // short, so the file is rejected.
        if (c >= '0' && c <= '9') {
            throw new IOException("Can't find startxref - check the file ends with %%EOF");
        }
        while (! (c >= '0' && c <= '9')) {
            if (c < 0) {
                throw new IOException("Can't find startxref in last 20 bytes - check the file ends with %%EOF");
            }
            c = input.read();
        }
        // Puts the first digit back so getToken reads the whole number.
        input.unread();
        int startxref = Integer.parseInt(input.getToken());
        trace("startxref=" + startxref);

        // Keys are (object << 16) + generation and values are Integer byte offsets.
        SparseArray xref = new SparseArray();
        trace("Loading XREF");
        loadXref(startxref, xref);
        // Must come after loadXref, which sets encrypt and trailerId and supplies the offsets to
        // resolve them, and before loadObjects, so that strings and streams are decrypted as they
        // load.
        setupEncryption(xref, password);
        loadObjects(xref);
    }

    /**
     * Does nothing for files whose trailer had no Encrypt entry.
     */
    private void setupEncryption(SparseArray xref, String password) throws IOException {
        if (encrypt != null) {
            int enc_obj = 0, enc_gen = 0;

            // Resolve "encrypt" and "trailerId" if they're references, then
            // build a PDFEncryption object used to decrypt each object as it's loaded.
            if (encrypt instanceof PDFReference) {
                enc_obj = ((PDFReference)encrypt).getNum();
                enc_gen = ((PDFReference)encrypt).getGen();
                // Example: object 5 generation 0 is looked up under key 327680.
                int objpos = ((Integer)xref.get((enc_obj << 16) + enc_gen)).intValue();
                // While encrypt is still a dictionary, parseString sees no PDFEncryption, so the O
                // and U strings load without decryption.
                encrypt = loadObject(objpos, enc_obj, enc_gen);
            }
            if (trailerId instanceof PDFReference) {
                enc_obj = ((PDFReference)trailerId).getNum();
                enc_gen = ((PDFReference)trailerId).getGen();
                int objpos = ((Integer)xref.get((enc_obj << 16) + enc_gen)).intValue();
                trailerId = loadObject(objpos, enc_obj, enc_gen);
            }

            // Only the Standard security handler is accepted; parseError throws for anything else.
            if (!((PdfDictionary)encrypt).getEntry("Filter").equals(new PDFName("Standard")))
                parseError("Unrecognized encryption algorithm " 
                + ((PdfDictionary)encrypt).getEntry("Filter"));

            int v = 1;                          
            if (((PdfDictionary)encrypt).getEntry("V")!=null) v = ((PDFNumber)((PdfDictionary)encrypt).getEntry("V")).intValue();
            PDFEncryption enc = new PDFEncryption();
            enc.setUserPassword(password);
            // The first element of the ID array supplies the file identifier as raw bytes.
            enc.setFileId(((PDFString2)((PDFArray)trailerId).get(0)).getRawString());
            if (((PdfDictionary)encrypt).getEntry("O") != null) enc.setEntry("O",((PdfDictionary)encrypt).getEntry("O"));
            if (((PdfDictionary)encrypt).getEntry("U") != null) enc.setEntry("U",((PdfDictionary)encrypt).getEntry("U"));
            if (((PdfDictionary)encrypt).getEntry("P") != null) enc.setEntry("P",((PdfDictionary)encrypt).getEntry("P"));
            if (((PdfDictionary)encrypt).getEntry("R") != null) enc.setEntry("R",((PdfDictionary)encrypt).getEntry("R"));
            if (((PdfDictionary)encrypt).getEntry("V") != null) enc.setEntry("V",((PdfDictionary)encrypt).getEntry("V"));
            if (((PdfDictionary)encrypt).getEntry("Length") != null) enc.setEntry("Length",((PdfDictionary)encrypt).getEntry("Length"));
            // These carry the numbers of the last reference resolved above, or 0 when neither
            // encrypt nor trailerId was a reference.
            enc.setEntry("obj", new PDFNumber(enc_obj));
            enc.setEntry("gen", new PDFNumber(enc_gen));
            // From here on, parseString and readStream decrypt with this handler.
            encrypt = enc;
            enc.makeDecryptDictionary();
        }
    }

    /**
     * Works in two passes. The first parses every xref entry; the second reads the deferred
     * streams, whose Length references can only be resolved once objects holds their targets.
     */
    private void loadObjects(SparseArray xref) throws IOException {
        objects = new SparseArray();
        pendingStreams = new HashMap();
        trace("Loading objects");
        Iterator it = xref.keySet().iterator();
        while (it.hasNext()) {
            int num = ((Long)it.next()).intValue();
            // Splits the packed key apart: key 786433 gives num 12 and gen 1.
            int gen = num & 0xFFFF;
            num = num >> 16;
            int pos = ((Integer)xref.get(num*65536+gen)).intValue();
            objects.set((num<<16)+gen, loadObject(pos, num, gen));
        }
        trace("Reading indirect streams");
        it = pendingStreams.keySet().iterator();
        while (it.hasNext()) {
            ObjectRef ref = (ObjectRef)it.next();
            int pos = ((Integer)pendingStreams.get(ref)).intValue();
            // readStream seeks on its own, so the position left by the first pass does not matter.
            readStream(ref.stream, pos, ref.obj, ref.gen);
        }
        trace("Done parsing");
        trace("out parse");
    }

    /**
     * Checks the "num gen obj" header at pos before parsing the body; a mismatch throws through
     * parseError, so null is never returned.
     */
    private PDFObject loadObject(int pos, int obj, int gen) throws IOException {
        PDFObject out = null;
        input.seek(pos);
        if (Integer.parseInt(input.getToken()) == obj 
            && Integer.parseInt(input.getToken()) == gen
            && "obj".equals(input.getToken())) {
            out = parseObject(input.getToken(), obj, gen);
            out.setIndirect();
        } else {
            parseError("Can't find '" + obj + " " + gen + " obj' at " + pos);
        }
        return out;
    }

    /**
     * Reads a classic xref section at offset xref into xrto, then its trailer, and recurses into
     * any Prev section. Existing keys are never overwritten and trailer fields are set only while
     * null, so the newest section's values win over older ones.
     */
    private void loadXref(int xref, SparseArray xrto) throws IOException {
        trace("in loadXREF");
        input.seek(xref);
        String s = input.getToken();
        if ("xref".equals(s)) {
            s = input.getToken();
            while (true) {
                // Each subsection begins with "first count" followed by entries of "offset
                // generation type"; for example, "7 2" covers objects 7 and 8.
                int pos = Integer.parseInt(s);
                int len = Integer.parseInt(input.getToken()) + pos;
                while (pos < len) {
                    int value = Integer.parseInt(input.getToken());
                    int gen = Integer.parseInt(input.getToken());
                    int num = pos++;
                    String type = input.getToken();
                    // Only in-use ('n') entries are stored; other entries are skipped.
                    if ("n".equals(type) && xrto.get((num << 16) + gen) == null) {
                        trace("Read " + num + "-" + gen + " (" + ((num<<16)+gen) + ") =" + value);
                        xrto.set((num << 16) + gen, new Integer(value));
                    }
                }
                s = input.getToken();
                // The loop ends when the next token does not start with 1 to 9; that token should
                // be the trailer keyword.
                if (s.charAt(0) < '1' || s.charAt(0) > '9')
                    break;
            }
        } else {
            // Without an xref keyword at this offset, the whole file is scanned for objects
            // instead.
            s = guessXref(xrto);
        }            
        if (! "trailer".equals(s))
            parseError("Expected to find 'trailer', found '" + s + "'");
        // The trailer dictionary is parsed with object and generation 0.
        PdfDictionary trailer = (PdfDictionary)parseObject(input.getToken(), 0, 0);
        if (root == null) {
            root = trailer.getEntry("Root");
        }
        if (encrypt == null) {
            encrypt = trailer.getEntry("Encrypt");
        }
        if (info == null) {
            info = trailer.getEntry("Info");
        }
        if (trailerId == null) {
            trailerId = trailer.getEntry("ID");
        }
        PDFNumber prev = (PDFNumber)trailer.getEntry("Prev");
        if (prev != null) { 
            // Offsets from this older section only fill keys that the newer sections left empty.
            loadXref(prev.intValue(), xrto);
        }
        trace("out loadXREF");
    }

    // Parse for every "obj", ignoring the XREF table
    private String guessXref(SparseArray xrto) throws IOException {
        System.err.println("WARNING: Cannot extract XREF table - guessing");
        // Each round reads "num gen obj", parses the body to confirm it, records the offset and
        // expects endobj; any other token ends the scan. The last token read is returned, and
        // loadXref then requires it to be trailer.
        input.seek(0);
        String last = "endobj";
        while ("endobj".equals(last)) {
            String t = input.getToken();
            if (t.equals("trailer")) {
                last = t;
                break;
            }
            // Steps back over the number just read to get the offset where the object header
            // starts.
            int pos = input.tell()-t.length();
            String n = input.getToken();
            last = input.getToken();
            if (last.equals("obj")) {
                loadObject(pos, Integer.parseInt(t), Integer.parseInt(n));	// check we can read it correctly
                xrto.set((Integer.parseInt(t)<<16)+Integer.parseInt(n), new Integer(pos));
                last = input.getToken();
            }
        }
        return last;
    }

    /**
     * Always throws, so each call ends its caller's path; the message includes the tokenizer's
     * current offset.
     */
    private void parseError(String msg) throws IOException {
        throw new IOException("Parse error at " + input.tell() + ": " + msg);
    }

    // Lots of methods for parsing 
    // one kind of object at a time      

    private PDFNumber parseNumber(String s) {
        // Every number, integers included, becomes a float.
        return new PDFNumber(Float.parseFloat(s));
    }

    private int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c-'0';
        } else if (c >= 'a' && c <= 'f') {
            return c-'a'+10;
        } else if (c >= 'A' && c <= 'F') {
            return c-'A'+10;
        } else {                                       
            throw new IllegalArgumentException("Bad hex digit '" + c + "'");
        }
    }

    /**
     * Literal strings keep the text between the parentheses. Hex strings are decoded two digits
     * per character, and an odd digit count is padded with a trailing 0: "<ABC>" becomes "<ABC0>",
     * giving the characters 0xAB and 0xC0.
     */
    private PDFString2 parseString(String s, int obj, int gen) {
        PDFString2 out = null;
        if (s.charAt(0) == '(') {
            out = new PDFString2(s.substring(1, s.length()-1));
        } else if (s.charAt(0) == '<') {
            StringBuffer sb = new StringBuffer();
            if (s.length() % 2 == 1)
                s = s.substring(0, s.length()-1) + "0>";
            for (int i=1; i<s.length()-1; i++) {
                int c1 = hexDigitValue(s.charAt(i))<<4 ;
                int c2 = hexDigitValue(s.charAt(++i));
                sb.append((char)(c1+c2));
            }
            out = new PDFString2(sb.toString());
        } else {                      
            throw new IllegalArgumentException("Bad string \"" + s + "\"");
        }
        // Decrypts only after setupEncryption has installed a PDFEncryption, using the numbers of
        // the object that owns the string.
        if (encrypt != null && encrypt instanceof PDFEncryption) {
            byte[] t = out.getRawString();
            PDFEncryption enc = (PDFEncryption) encrypt;
            out = new PDFString2(enc.decrypt(t, obj, gen));
        }
        return out;
    }

    private PDFName parseName(String s) {
        return new PDFName(s.substring(1));
    }

    private PDFBoolean parseBoolean(String s) {
        return new PDFBoolean("true".equalsIgnoreCase(s));
    }

    /**
     * The opening token s has already been consumed; elements are parsed recursively until a "]"
     * token.
     */
    private PDFArray parseArray(String s, int obj, int gen) throws IOException {
        trace("in toArray ");
        PDFArray a = new PDFArray();
        String s2 = input.getToken();
        while (! s2.equals("]")) {
            a.add(parseObject(s2, obj, gen));
            s2 = input.getToken();
        }
        trace("out toArray ");
        return a;
    }

    /**
     * Always builds a PDFStream. If the next token is stream, the stream is returned; otherwise
     * only its dictionary is returned.
     */
    private PDFObject parseDictionary(String s, int obj, int gen) throws IOException {
        trace("in toMap ");
        PDFStream out = new PDFStream();
        String s2 = input.getToken();
        while (! s2.equals(">>")) {
            if (s2.charAt(0) != '/') {
                parseError("Dictionary key not a Name - found \"" + s2 + "\" instead");
            }
            String key = s2.substring(1);
            PDFObject value = parseObject(input.getToken(), obj, gen);
            out.setEntry(key, value);
            trace("Adding '" + key + "'='" + value + "'");
            s2 = input.getToken();
        }
        // The saved offset is where readStream seeks back to; it then skips one token, the stream
        // keyword.
        if ("stream".equals(input.peekToken())) {
            // A direct Length can be read now. An indirect one needs its target object, which may
            // not be loaded yet, so the offset is saved in pendingStreams.
            if (out.getEntry("Length") instanceof PDFNumber) {
                readStream(out, input.tell(), obj, gen);
            } else {
                pendingStreams.put(new ObjectRef(this, out, obj, gen), new Integer(input.tell()));
            }
            trace("out toMap");
            return out;
        } else {
            trace("out toMap");
            return out.getDictionary();
        }
    }

    /**
     * Reads the stream body at pos into out and checks that endstream follows. When the file is
     * encrypted, the content is then replaced with its decrypted form.
     */
    private void readStream(PDFStream out, int pos, int obj, int gen) throws IOException {
        trace("in readStream (" + out + ", " + pos + ")");
        input.seek(pos);
        input.getToken();
        // Length is resolved against objects, so an indirect length only works during the second
        // pass of loadObjects.
        int len = ((PDFNumber)out.getEntry("Length").resolve(objects,null,null,new Stack())).intValue();
        // Consumes the line end after the keyword: one byte, or two when the first is a carriage
        // return.
        if (input.read() == '\r') input.read();
        long remaining = input.length() - input.tell();
        // Rejects negative lengths, and lengths past the end of the input, before the buffer is
        // allocated.
        if (len < 0 || len > remaining) {
            parseError("Invalid stream Length " + len);
        }
        byte[] bytebuf = new byte[len];
        int bytesread = 0;
        // Copies in chunks, because a single read may return fewer bytes than requested.
        while (len > 0 && (bytesread = input.read(bytebuf, 0, len)) <= len) {
            trace("READ " + bytesread + " bytes");
            out.writeBytesRange(bytebuf, 0, bytesread);
            len -= bytesread;
        }
        String endStream = input.getToken();
        if (! "endstream".equals(endStream)) {
            parseError("Missing 'endstream' at end of stream object: found '" + endStream + "'");
        }
        if (encrypt != null) {
            byte[] ar = out.getContent2();
            out.setLength(0);
            PDFEncryption enc = (PDFEncryption) encrypt;
            out.writeBytes(enc.decrypt(ar, obj, gen));
        }
        out.setPrefiltered();
        trace("out readStream");
    }

    // Central method: decides which of the other parse methods to call
    private PDFObject parseObject(String s, int obj, int gen) throws IOException {
        trace("in getObject(" + s + ")");
        char c = s.charAt(0);
        PDFObject out = null;
        if (c == '/') {
            out = parseName(s);
        } else if (c == '(') {
            out = parseString(s, obj, gen);
        } else if (c == '[') {
            out = parseArray(s, obj, gen);
        } else if (c == '<') {
            // "<<" opens a dictionary; a single "<" opens a hex string.
            if (s.charAt(1) == '<') {
                out = parseDictionary(s, obj, gen);
            } else {
                out = parseString(s, obj, gen);
            }
        } else if (c >= '0' && c <= '9') {
            // A digit may start a number or an "n g R" reference. If the next two tokens don't
            // complete a reference, the tokenizer is rewound to just after s. Example: "12 0 R"
            // gives a reference, while in "[1 2 3]" the third token is 3, not R, so 1 becomes a
            // number.
            int pos = input.tell();
            try {
                int num1 = Integer.parseInt(s);
                int num2 = Integer.parseInt(input.getToken());
                String r = input.getToken();
                if (! r.equals("R")) {
                    throw new NumberFormatException();
                }
                out = new PDFReference(num1, num2);
            } catch (NumberFormatException e) {
                input.seek(pos);
                out = parseNumber(s);
            }
        } else if (c == '+' || c == '-' || c == '.') {
            out = parseNumber(s);
        } else if (s.equals("null")) {
            out = new PDFNull();
        } else if (s.equals("true") || s.equals("false")) {
            out = parseBoolean(s);
        } else {
            throw new IllegalArgumentException("Bad object \"" + s + "\"");
        }
        trace("out getObject");
        return out;
    }

    /*
     * Private (package) interfaces
     */

    PDFObject getRoot() {
        return root;
    }
    PDFObject getInfo() {
        return info;
    }
    PDFObject getEncrypt() {
        // After construction this holds the PDFEncryption handler for encrypted files and is null
        // otherwise.
        return encrypt;
    }
    PDFObject getTrailerId() {
        return trailerId;
    }
    SparseArray getObjects() {
        return objects;
    }

    /*
     * Parses entirely from the start of the PDF.
     */
    PDFReader(PDFTokenizer in, String password, boolean startFromTop) throws IOException {
        this.input = in;
        objects = null;
        parseFromStart(password);                                             
    }
    /**
     * Same sequence as parseDocument but without the %%EOF search. loadXref at offset 0 uses an
     * xref section only if the file begins with one; otherwise it falls back to guessXref.
     */
    private void parseFromStart(String password) throws IOException {
        // Reads past the header, although loadXref seeks back to 0 anyway.
        input.getTokenOrComment();
        trace("in parse");
        SparseArray xref = new SparseArray();
        trace("Loading XREF");
        loadXref(0, xref);
        setupEncryption(xref, password);
        loadObjects(xref);
    }
}

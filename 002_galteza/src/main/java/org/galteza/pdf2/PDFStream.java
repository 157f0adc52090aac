/*
 * Holds a PDF stream object as a dictionary plus a seekable byte buffer, and moves the buffer
 * between encoded and plain form on demand. Writes go through getOutputStream, which picks a fax
 * encoder, a deflate encoder or the raw buffer and records that choice in the dictionary. Reads
 * such as size, tell, seek and getBuffer first call decodeFilters, which undoes each listed filter
 * and leaves filter pointing at the buffer itself. The filter field carries this state for all
 * methods. close and writeTo flush any encoder and store the byte count in the dictionary before
 * output.
 */
package org.galteza.pdf2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.LZW;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Stream object
 */
class PDFStream extends PDFObject {

    /**
     * Entries of the stream; close makes it read-only, and both close and writeTo store the buffer
     * size under the strings[15] key.
     */
    private PDFDictionary dictionary;
    /**
     * decodeFilters, getOutputStream and writeTo replace this object with a new one, so an outside
     * reference to the old buffer stops seeing later data.
     */
    private SeekableByteArrayOutputStream buffer;
    /**
     * null when no writer is open, equal to buffer when the data is plain and written straight
     * through, otherwise an encoding stream that wraps buffer and must be closed to flush its
     * output.
     */
    private OutputStream filter;
    /**
     * Set only by close; once set, decodeFilters throws unless the data is already plain.
     */
    private boolean closed;
    /**
     * Set by seek and cleared by seekStreamEnd, so the move back to the end happens only after an
     * earlier seek.
     */
    private boolean seekPending;

    /**
     * Create an empty PDFStream
     */
    PDFStream() {
        init();
        dictionary = new PDFDictionary();
        buffer = new SeekableByteArrayOutputStream();
   }

    /**
     * Create a PDFStream reading from the given SeekableByteArrayOutputStream. Note the stream is
     * not copied so beware of adding data after creation (seeking is OK).
     */
    PDFStream(PDFDictionary dict, SeekableByteArrayOutputStream buffer) {
        // The no-argument constructor runs first and its fresh dictionary and buffer are then
        // replaced; filter stays null, so the first read decodes according to the given
        // dictionary.
        this();
        this.dictionary = dict;
        this.buffer = buffer;
    }

    Collection getValues() {
        return getDictionary().values2();
    }

    Iterator objectIterator() {
        return getDictionary().objectIterator();
    }

    /**
     * Only the dictionary is walked; the buffer bytes are not searched for objects.
     */
    void collectObjects(IdentitySet set) {
        getDictionary().collectObjects(set);
    }

    PDFObject copy(IdentityMap map) {
        // A copy already made in this pass is reused, so a stream reached twice in the object
        // graph is copied once.
        PDFStream copy = (PDFStream)map.get(this);
        if (copy == null) {
            copy = (PDFStream)super.copy(map);
            // super.copy may hand back this same object; only a distinct new copy gets its own
            // copy of the dictionary.
            if (copy != this) {
                copy.dictionary = (PDFDictionary)dictionary.copy(map);
            }
        }
        return copy;
    }
    
    PDFObject shallowCopy() {
        PDFStream copy = (PDFStream)super.shallowCopy();
        if (copy != this) {
            // Bytes still inside an encoder are flushed and decoded first, so the copied bytes are
            // complete and plain.
            if (filter != null) {
                decodeFilters();
            }
            copy.dictionary = (PDFDictionary)dictionary.shallowCopy();
            // The copy gets its own buffer sized to the current content, so later writes to either
            // stream do not reach the other.
            copy.buffer = new SeekableByteArrayOutputStream(buffer.size());
            buffer.writeTo(copy.buffer);
            // The copy is marked plain only if this stream is; otherwise its filter is null and
            // its first read decodes.
            copy.filter = (filter==buffer) ? copy.buffer : null;
        }
        return copy;
    }

    /** Take on the dictionary and data of a stream that has been read. */
    void loadFrom(PDFStream other) {
        append2(other);
    }

    /**
     * Append raw data from Stream <tt>other</tt> to us. This stream must not have an
     * output stream open; the other stream is decoded first.
     */
    void append2(PDFStream other) {
        // Appending while this stream has an open writer would put bytes under an active encoder,
        // so it throws instead.
        if (filter != null) {
            throw new IllegalStateException(strings[22]);
        }
        if (other.filter!=null) {
            // Decoding other first leaves its buffer plain and its filter entry removed before the
            // entries are merged.
            other.decodeFilters();
        }
        dictionary.putAll(other.dictionary);
        other.buffer.writeTo(buffer);
        // This stream becomes plain only if other was; a null filter in other leaves this one null
        // as well.
        filter = other.filter==other.buffer ? buffer : null;
    }

    PDFDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Move seek position to the end of the stream, or do nothing if no seek is pending.
     */
    protected void seekStreamEnd() {
        if (!seekPending)
            return;
        // size decodes before measuring, so the end position is counted in plain bytes.
        seek(size());
        seekPending = false;
    }

    /**
     * Returns <tt>true</tt> if there is no active output stream
     */
    protected boolean isEmpty() {
        // Also true after close, which sets filter back to null.
        return filter == null;
    }

    /**
     * Seek the underlying stream to the given position, decoding any data as necessary.
     */
    protected void seek(int pos) {
        // Decoding first makes pos an offset into the plain bytes, not into encoded data.
        decodeFilters();
        buffer.seek(pos);
        // Records that the position may no longer be at the end, for seekStreamEnd.
        seekPending = true;
    }

    /**
     * Return the current size of the buffer, decoding any data as necessary. Thus calling
     * this method could be an expensive operation
     */
    protected int size() {
        // Throws Error at once when the dictionary has the strings[23] entry, before any decoding
        // is done.
        if (dictionary.containsKey2(strings[23]))
            throw new Error();
        decodeFilters();
        return buffer.size();
    }

    /**
     * Return the current position in the buffer, decoding any data as necessary. Thus calling
     * this method could be an expensive operation
     */
    protected int tell() {
        decodeFilters();
        return buffer.tell();
    }

    /**
     * Get the buffer as a byte array. Note this is a copy and so potentially quite expensive -
     * callers should limit the number of times they call this method.
     */
    protected byte[] getBuffer() {
        decodeFilters();
        return buffer.toByteArray();
    }

    /**
     * Close the stream - this will finish encoding any written-to data, set the length
     * and make the dictionary read-only.
     */
    void close() {
        // Second and later calls do nothing.
        if (isClosed()) {
            return;
        }
        try {
            // Closing an encoder flushes its remaining output into buffer, so the size read next
            // counts encoded bytes.
            if (filter != null) {
                filter.close();
            }
            else {
                buffer.close();
            }
        } catch (IOException e) { throw new Error(strings[24]+e); }
        // The stored length is the encoded byte count; for example 300 bytes written and deflated
        // to 120 bytes store 120.
        dictionary.putEntry(strings[15], new PDFNumber(buffer.size()));
        dictionary.makeReadOnly();
        closed = true;
        // Clearing filter makes isEmpty report true after close.
        filter = null;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Return the raw stream behind the object, ie, we don't try to apply any filters. In
     * general this should only be used if you're doing your own encoding.
     */
    protected OutputStream getRawOutputStream() {
        // Bytes written here skip every encoder and no filter entry is added, so the caller must
        // keep the dictionary in step with the data.
        return buffer;
    }

    /**
     * Return an OutputStream for writing to this stream, choosing an encoding if no
     * filter has been specified yet.
     */
    protected OutputStream getOutputStream() {
        // The encoding is chosen on the first call only; later calls return the same filter until
        // something resets it.
        if (filter==null) {
            if (dictionary.containsKey2(strings[4])) {
                // If we're applying a filter to an existing stream, decode the stream now.
                decodeFilters();
            }
            else {
                // rawstream is true when a document exists whose output profile lacks feature 50,
                // or when the dictionary has the strings[30] entry; in every other case encoding
                // is allowed.
                boolean rawstream = !((getDocument()==null || getDocument().getOutputProfile().hasFeature(50)) && !dictionary.containsKey2(strings[30]));
                // Compares names by identity, which matches only when both strings are interned.
                boolean ximage = dictionary.containsKey2(strings[13]) && dictionary.getName(strings[13]).getName()==strings[12];
                // The fax encoder is used only when encoding is allowed and the strings[29] array
                // holds exactly one element; its column count is the length of the strings[31]
                // array.
                if (!rawstream && dictionary.containsKey2(strings[29]) && dictionary.getArray(strings[29]).size() == 1) {
                    int columns = dictionary.getArray(strings[31]).size();
                    // The third argument is whether the strings[32] entry was present; that entry
                    // is removed right after, since the encoder now carries it.
                    filter = new FaxOutputStream(buffer, columns, dictionary.containsKey2(strings[32]));
                    dictionary.removeEntry(strings[32]);
                    dictionary.putEntry(strings[4], new PDFName(strings[27]));
                    // Builds the parameter dictionary for the fax data, holding the same column
                    // count the encoder was given.
                    PDFDictionary dp = new PDFDictionary();
                    dp.putEntry("", new PDFNumber(-1));
                    dp.putEntry(strings[25], new PDFNumber(columns));
                    dictionary.putEntry(strings[26], dp);
                } 
                else if (rawstream || ximage) {
                    // Raw and image streams are written unchanged; filter equal to buffer marks
                    // the data as plain.
                    filter = buffer;
                }
                else {
                    // Encode stream on the fly
                    SeekableByteArrayOutputStream tmpBuffer = null;
                    // Existing bytes are moved aside and replayed through the new deflater, so
                    // earlier raw content ends up compressed too.
                    if (buffer.size() >= 0) {
                        tmpBuffer = buffer;
                        buffer = new SeekableByteArrayOutputStream();
                    }
                    // BufferedOutputStream gathers small writes such as writeByte before they
                    // reach the deflater; both are flushed by close.
                    filter = new BufferedOutputStream(new DeflaterOutputStream(buffer));
                    try {
                        if (tmpBuffer != null) {
                            tmpBuffer.writeTo(filter);
                        }
                    } catch (IOException e) {
                        throw new Error(strings[28]+e);
                    }
                    // Records the filter name that decodeFilters maps to digit 1, so a later read
                    // inflates the data back.
                    dictionary.putEntry(strings[4], new PDFName(strings[8]));
                } 
            }
        }
        return filter;
    }

    /**
     * Write the bytes to the end of the stream
     */
    void write3(byte[] bytes) {
        try {
            // Each write goes through getOutputStream, so the first write fixes the encoding;
            // IOException is rethrown as Error.
            getOutputStream().write(bytes);
        } catch (IOException e) {
            throw new Error(strings[24]+e);
        }
    }

    /**
     * Write a subsection of a byte array to the end of the stream
     */
    void writeRange(byte[] b, int offset, int count) {
        try {
            getOutputStream().write(b, offset, count);
        } catch (IOException e) {
            throw new Error(strings[24]+e);
        }
    }

    /**
     * Write a single byte to the end of the stream
     */
    void writeByte(byte c) {
        try {
            // write(int) keeps only the low 8 bits, so a negative byte is written as its unsigned
            // value.
            getOutputStream().write((int)c);
        } catch (IOException e) {
            throw new Error(strings[24]+e);
        }
    }

    /**
     * Unlike close, this finishes any open encoder without making the dictionary read-only or
     * setting closed.
     */
    void writeTo(PdfXref table, OutputStream os, EncryptionHandler updater) throws IOException {
        // ximageStream is true only with a StandardEncryptionHandler that does not encrypt
        // metadata and a strings[13] entry equal to strings[12]; such data is written without the
        // encryption stream.
        boolean ximageStream = (updater != null && dictionary.containsKey2(strings[13]) && dictionary.getString(strings[13]).equals(strings[12]) && 
                              updater instanceof StandardEncryptionHandler && !((StandardEncryptionHandler)updater).isMetadataEncrypted());
        if (ximageStream) {
            // Adds the strings[11] filter name, which decodeFilters maps to digit 8 and passes
            // through unchanged.
            dictionary.putEntry(strings[4], new PDFName(strings[11]));
        }
        // decodeFilters sets the strings[3] entry after undoing inflate, LZW or run-length data;
        // here filter is cleared so write3 picks a new encoder and the plain bytes are encoded
        // again before the marker is removed.
        if (dictionary.containsKey2(strings[3])) {
            byte[] b = buffer.getUnderlyingByteArray();
            buffer = new SeekableByteArrayOutputStream();
            filter = null;
            write3(b);
            dictionary.removeEntry(strings[3]);
        }
        if (!isClosed()) {
            if (filter != null) {
                filter.close();
            }
            // The byte count is taken after closing the encoder, since some output may still be
            // held inside it before that.
            dictionary.putEntry(strings[15], new PDFNumber(buffer.size()));
            filter = null;
        }
        dictionary.writeTo(table, os, updater);
        // Only the data goes through the encryption stream; the markers written around it go to os
        // directly.
        OutputStream vos = (updater==null || ximageStream) ? os : updater.getEncryptionStream(os);
        PDFObject.writeString(strings[14], os);
        buffer.writeTo(vos);
        PDFObject.writeString(strings[16], os);

    }

    /**
     * Undoes each listed filter in list order on the whole buffer, then removes the filter entry
     * and sets filter to buffer.
     */
    private void decodeFilters() {
        // Already plain: nothing to do, which is also what lets a closed plain stream still be
        // read.
        if (filter == buffer) {
            return;
        }
        if (isClosed()) {
            throw new IllegalStateException(strings[5]);
        }
        if (dictionary.containsKey2(strings[4])) {
            // One hex digit per filter, the first filter to undo in the lowest digit
            int mask = 0;

            PdfArray filters;
            // The entry may hold a single name instead of an array; the failed cast is caught and
            // that name is wrapped in a one-element array.
            try {
                filters = dictionary.getArray(strings[4]);
            } 
            catch (ClassCastException e) {
                filters = new PdfArray(1);
                PDFString filter = dictionary.getString(strings[4]);
                if (filter != null) {
                    filters.add(filter);
                }
            }
            // Walks the filters from last to first, shifting each digit in, so the first listed
            // filter lands in the lowest digit and is undone first; for a list of deflate then
            // ASCII85 the loop gives 3, then 3*16+1 = 49, and undoing reads 1 then 3.
            for (int k=filters.size()-1; filters != null && k >= 0; --k) {
                PDFString filter = filters.getRef(k);
                if (filter.equals(strings[8])) {
                    mask = mask * 16 + 1;
                }
                else if (filter.equals(strings[1])) {
                    mask = mask * 16 + 3;
                }
                else if (filter.equals(strings[10])) {
                    mask = mask * 16 + 4;
                }
                else if (filter.equals(strings[0])) {
                    mask = mask * 16 + 5;
                }
                else if (filter.equals(strings[9])) {
                    mask = mask * 16 + 6;
                }
                else if (filter.equals(strings[7])) {
                    mask = mask * 16 + 7;
                }
                else if (filter.equals(strings[11])) {
                    mask = mask * 16 + 8;
                }
                else {
                    // Unknown names get 15, which throws below when its turn comes.
                    mask = mask * 16 + 15;
                }
            }
            try {
                // An open encoder is closed first so its pending output reaches buffer before
                // decoding; nothing happens when no filter is listed or no writer is open.
                if (!(mask == 0 || filter == null)) {
                    filter.close();
                    filter = null;
                }
                // At most five digits are undone; a zero digit means the list has ended.
                for (int m=0; m < 5; m++) {
                    int val = mask & 0xf;
                    mask /= 16;
                    if (val == 0) {
                        break;
                    }
                    if (val == 1) { 
                        // Inflates the whole backing array into a new buffer whose starting
                        // capacity is twice the old size.
                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.getUnderlyingByteArray());
                        InflaterInputStream iis = new InflaterInputStream(bais);
                        buffer = new SeekableByteArrayOutputStream(buffer.size()*2);
                        int read;
                        byte[] tmpbuf = new byte[iis.available() + 1024];
                        while ((read = iis.read(tmpbuf)) != -1) {
                            buffer.write(tmpbuf, 0, read);
                        }
                        // Marks the data as having been compressed, so writeTo encodes it again
                        // before output.
                        dictionary.putEntry(strings[3], new PDFName(strings[8]));                 
                    }
                    else if (val == 6) {
                        // LZW data is decompressed into a new buffer through the LZW helper and
                        // gets the same re-encode marker as inflate.
                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.getUnderlyingByteArray());
                        LZW lzw = new LZW(9, true);
                        buffer = new SeekableByteArrayOutputStream(buffer.size()*2);
                        lzw.decompress(bais, buffer);
                        dictionary.putEntry(strings[3], new PDFName(strings[8]));
                    }
                    else if (val == 5) {
                        // Run-length decoding: a length byte below 128 copies the next length+1
                        // bytes, one above 128 repeats the next byte 257-length times, and 128
                        // ends the data; for example 0xFE then 'A' gives bits 256-254 = 2 and the
                        // loop writes 'A' three times.
                        byte[] b = buffer.getUnderlyingByteArray();
                        buffer = new SeekableByteArrayOutputStream(buffer.size() * 2);
                        for (int i=0; i < b.length; ) {
                            int bits = b[i++] & 0xff;
                            if (bits < 128) {
                                while (bits >= 0 && i < b.length) {
                                    buffer.write(b[i++]);
                                    bits--;
                                }
                            }
                            else if (bits > 128) {
                                // A repeat count with no byte after it ends decoding.
                                if (i >= b.length) {
                                    break;
                                }
                                bits = 256 - bits;
                                while (bits >= 0) {
                                    buffer.write(b[i]);
                                    bits--;
                                }
                                i++;
                            }
                            else if (bits == 128) {
                                break;
                            }
                        }
                        dictionary.putEntry(strings[3], new PDFName(strings[8]));

                    }
                    else if (val == 3) {
                        // ASCII85Decode. Translate directly to binary
                        byte[] buf = buffer.getUnderlyingByteArray();
                        buffer = new SeekableByteArrayOutputStream(buffer.size() * 5 / 4 + 8);
                        // Holds five base-85 digits as character codes; each group of five becomes
                        // one 32-bit number.
                        byte[] tuple = new byte[] { 0, 0, 0, 0, 0 };
                        int buflen = buf.length;
                        int p = 0;
                        while (p < buflen) {
                            byte c;
                            // Skips whitespace, reading at least one byte each time.
                            do { c = buf[p++]; } while (p < buflen && (c==' ' || c=='\n' || c=='\r' || c == '\t'));
                            // The two-character end marker stops decoding.
                            if (c == '~' && p < buflen && buf[p] == '>') 
                                break;
                            int tuplelen;
                            int bytes = 4;
                            // 'z' stands for a group of zeros: five '!' characters, each 0x21
                            // minus 0x21, give n = 0 and four zero bytes.
                            if (c == 'z') {
                                tuplelen = 5;
                                tuple[4] = (byte)0x21;
                                tuple[3] = (byte)0x21;
                                tuple[2] = (byte)0x21;
                                tuple[1] = (byte)0x21;
                                tuple[0] = (byte)0x21;
                            }
                            else {
                                tuplelen = 1;
                                tuple[0] = c;
                                for (;tuplelen < 5 && p < buflen; tuplelen++) {
                                    do { c = buf[p++]; } while (p < buflen && (c==' ' || c=='\n' || c=='\r' || c == '\t'));
                                    if (c=='~' && p<buflen && buf[p] == '>') {
                                        // An end marker inside a group pads the rest with 'u', the
                                        // highest digit, and moves p to the end so the outer loop
                                        // stops.
                                        tuple[tuplelen] = (byte)0x75;
                                        p = buflen;
                                        break;
                                    }
                                    else
                                        tuple[tuplelen] = c;
                                }
                                // a last group of n characters gives n-1 bytes
                                bytes = tuplelen - 1;
                                // Padding with the highest digit rounds up so the kept leading
                                // bytes come out right; a last group of two characters gives
                                // tuplelen 2 and one byte written.
                                while (tuplelen < 5) {
                                    tuple[tuplelen++] = (byte)0x75;
                                }
                            }
                            // The sum can exceed the int range and wrap, but the shifts and masks
                            // below still take the low 32 bits, which are the right bytes.
                            int n = 0;
                            for (int i=0; i<5;i++)
                                n = n*85 + (tuple[i]-(byte)0x21);
                            // Writes the high byte first; bytes limits how many are written for a
                            // short last group.
                            buffer.write((n>>24) & 0xff);
                            if (bytes > 1)
                                buffer.write((n>>16) & 0xff);
                            if (bytes > 2)
                                buffer.write((n>>8) & 0xff);
                            if (bytes > 3)
                                buffer.write(n & 0xff);
                        }
                    }
                    else if (val == 4){
                        // Hex decoding: pairs of hex digits, whitespace skipped, become one byte
                        // each; '>' ends the data, and an odd last digit is paired with '0', so
                        // 'A>' gives 0xA0.
                        byte[] buf = buffer.getUnderlyingByteArray();
                        buffer = new SeekableByteArrayOutputStream(buffer.size() *2);
                        int buflen = buf.length;
                        int p = 0;
                        while (p < buflen) {
                            char c;
                            do { c = (char)(buf[p++] & 0xff); } while (p < buflen && (c==' ' || c=='\n' || c=='\r' || c == '\t'));
                            if (c == '>') 
                                break;
                            char c2;
                            if (p < buflen) {
                                do { c2 = (char)(buf[p++] & 0xff); } while (p < buflen && (c2==' ' || c2=='\n' || c2=='\r' || c2 == '\t'));
                                if (c2 == '>')
                                    c2 = '0';
                            }
                            else
                                c2 = '0';
                            buffer.write(Integer.parseInt("" + c + c2, 16));
                        }
                    }
                    else if (val != 8) {
                        // Digit 8 needs no work; any digit not handled above throws, including 15
                        // for unknown names.
                        throw new IllegalStateException(strings[6] + val);
                    }
                }
                // Each listed filter has been undone, so the entry is removed and the data now
                // counts as plain.
                mask = 0;
                dictionary.removeEntry(strings[4]);
            } catch (IOException e) {
                e.printStackTrace();
                // The stack trace is printed and the IOException is rethrown as Error.
                throw new Error(strings[2] + e);
            }
        }
        // Also reached when no filter is listed, which marks existing bytes as plain.
        filter = buffer;
    }


    /**
     * Return a short description of this stream - its size and its dictionary entries
     */
    public String toString() {
        // Builds a one-line summary: the object number if indirect, then the byte count and each
        // dictionary entry.
        String s = "";
        if (isIndirect()) {
            PdfXref.XrefEntry entry = null;
            try {
                // Any exception in the lookup, such as a null document or entry, falls back to the
                // plain super text.
                entry = getDocument().getObjectTable().findEntry(this);
                s += super.toString() + "" + entry.getNumber() + "" + entry.getGeneration() + strings[18];
            } catch (Exception e) {
                s += super.toString() + "";
            }
        }
        // The size is read without decoding, so it counts the bytes as currently stored, possibly
        // encoded.
        s += strings[19] + buffer.size() + " ";
        for (Iterator i = dictionary.keySet2().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            PDFObject val = dictionary.getObject(key);
            // Indirect values are shown by object and generation numbers, so referenced objects
            // are not printed themselves.
            if (val.isIndirect()) {
                if (val instanceof IndirectReference) {
                    s += key + strings[21] + ((IndirectReference)val).getObjectNumber() + "" + ((IndirectReference)val).getGeneration() + strings[20];
                }
                else {
                    PdfXref.XrefEntry entry = getDocument().getObjectTable().findEntry(val);
                    if (entry != null) {
                        s += key + strings[21] + entry.getNumber() + "" + entry.getGeneration() + strings[20];
                    }
                    else {
                        // An object not found in the table is shown by its identity hash in hex.
                        s += key + strings[17] + Integer.toHexString(System.identityHashCode(val)) + strings[20];
                    }
                }
            }
            else {
                s += key + "" + val + " ";
            }
        }

        // Unless the last character is '(', the trailing separator is cut off.
        if (s.charAt(s.length()-1) == '(') {
            return s + "";
        }
        else {
            s = s.substring(0, s.length()-1);
            return s + "";
        }
    }

    /**
     * Text constants used as dictionary keys, names and messages, filled once when the class
     * loads.
     */
    private static String[] strings;
    static {
        strings = new String[] {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars(""))
        };
    } 

    /**
     * A one-character input gets an extra XOR with 43 before decodeString runs.
     */
    private static char[] stringToChars(String s) {
        char[] a = s.toCharArray();
        if (a.length == 1) a[0] ^= 43;
        return a;
    }

    /**
     * XORs each char with a repeating five-value table and interns the result, so the identity
     * comparison in getOutputStream can match other interned strings with the same text.
     */
    private static String decodeString(char[] a) {
        for (int j=0, len=a.length; j < len; j++)
            a[j] ^= (new int[] { 57, 29, 17, 76, 43 })[j%5];
        return (new String(a)).intern();
    }
}

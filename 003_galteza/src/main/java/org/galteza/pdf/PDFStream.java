/*
 * Represents a PDF stream object as a dictionary plus a seekable byte buffer, and encodes that
 * buffer when the object is written. Content marked prefiltered keeps its encoded bytes until a
 * read, write, seek or size call, which first runs defilter to decode every listed Filter in place
 * and strip it from the dictionary. finish runs once: it applies no filter, Flate, or CCITT fax
 * coding (Group 3 1D or Group 4) according to the filter field, swaps buf for the encoded result
 * and records Length. toBytes calls finish, encrypts the body when the document has encryption,
 * and frames it between the dictionary and the stream keywords.
 */
package org.galteza.pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.LZW;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * <p>A PDF Stream
 * @see PDFObject
 */

class PDFStream extends PDFObject {

    /**
     * The stream dictionary; the encoders and finish write Filter, DecodeParms and Length into it,
     * and defilter reads and rewrites Filter.
     */
    protected PdfDictionary dictionary;
    /**
     * The stream body. finish replaces it with the encoded buffer, and defilter resets it and
     * refills it with decoded bytes.
     */
    protected SeekableByteArrayOutputStream buf;
    /**
     * Set to true if the content of this stream is already compressed.
     * When the stream is subsequently altered, defilter() is called
     * and the stream is uncompressed.
     */
    protected boolean prefiltered=false;
    /**
     * Set by the first finish call; later calls return at once, so the body is encoded and Length
     * set only once.
     */
    protected boolean closed;
    /**
     * One of the FILTER_ codes, read only by finish. defilter sets it to FILTER_FLATE after
     * undoing Flate or LZW, so edited content is compressed again on output.
     */
    protected int filter;
    /**
     * Page whose addSaveRestore is called once defilter leaves no Filter entry; cleared afterwards
     * so the call happens only once.
     */
    protected PDFPage saverestorepage;

    /**
     * finish acts on exactly these four values; any other value leaves buf unencoded but still
     * sets Length.
     */
    final static int FILTER_NONE=0;
    final static int FILTER_FLATE=1;
    final static int FILTER_CCITT_1D=3;
    final static int FILTER_CCITT_G4=4;

    PDFStream() {
        super();
        dictionary=new PdfDictionary();
        filter=FILTER_NONE;
        buf=new SeekableByteArrayOutputStream();
        // Streams are written as indirect objects, as the PDF format requires for streams.
        setIndirect();
        saverestorepage=null;
    }

    /**
     * Declares that buf already holds bytes encoded by the dictionary's Filter. Every later read,
     * write, seek or size call decodes them first; getOutputStream, the overwrite and insert
     * switches and finish do not.
     */
    void setPrefiltered() {
        prefiltered=true;
    }

    void setDictionary(PdfDictionary dictionary) {
        this.dictionary=dictionary;
    }

    void setEntry(String key, PDFObject value) {
        dictionary.setEntry(key, value);
    }

    void removeEntry(String key) {
        dictionary.removeEntry(key);
    }

    PDFObject getEntry(String key) {
        return dictionary.getEntry(key);
    }

    PdfDictionary getDictionary() {
        return dictionary;
    }

    Collection getItems() {
        return dictionary.getItems();
    }

    /**
     * Each write method decodes prefiltered content first, so new bytes are always appended to
     * decoded data and never mixed with encoded data.
     */
    void writeStream(InputStream in) throws IOException {
        if (prefiltered)
            defilter();
        buf.write(in);
    }

    void writeBytes(byte[] data) {
        if (prefiltered)
            defilter();
        buf.write(data);
    }

    void writeBytesRange(byte[] data, int off, int len) {
        if (prefiltered)
            defilter();
        buf.write(data, off, len);
    }


    void writeByte(byte data) {
        if (prefiltered)
            defilter();
        buf.write(data);
    }

    /**
     * Returns buf itself without the prefiltered check, so bytes written here land on whatever buf
     * holds at that moment.
     */
    OutputStream getOutputStream() {
        return buf;
    }

    /**
     * Get the raw decompressed bytes. Don't use this unless you really have to
     */
    byte[] getContent2() {
        // Decoding here means the returned array is always the plain content, never the encoded
        // form.
        if (prefiltered)
            defilter();
        return buf.toByteArray();
    }

    /**
     * Positions are offsets into the decoded bytes once defilter has run.
     */
    void seek(int pos) {
        if (prefiltered)
            defilter();
        buf.seek(pos);
    }

    void setLength(int len) {
        if (prefiltered)
            defilter();
        buf.setLength(len);
    }

    /**
     * size is the decoded length; finish avoids calling it for prefiltered content by testing
     * prefiltered first in its short-stream check.
     */
    int size() {
        if (prefiltered)
            defilter();
        return buf.size();
    }

    int getPosition() {
        if (prefiltered)
            defilter();
        return buf.tell();
    }

    /**
     * Only switches buf's write mode; unlike the write methods it does not decode prefiltered
     * content.
     */
    void enableOverwrite() {
        buf.setOverwriteMode();
    }

    void enableInsert() {
        buf.setInsertMode();
    }

    /**
     * Takes effect only if called before finish, because finish encodes once and then ignores this
     * field.
     */
    void setFilter(int filter) {
        this.filter=filter;
    }

    /**
     * Calls finish first, so after this the stream is closed and encoded.
     */
    byte[] toBytes(PDF pdf, int depth, int order) {
        finish();
        byte[] bytes=buf.toByteArray();
        // Only the body bytes are encrypted; the dictionary is serialised by its own toBytes.
        PDFEncryption encryption = pdf.getEncryption();
        if (encryption!=null) {
            bytes = encryption.encrypt(bytes, depth, order);
        }
        SeekableByteArrayOutputStream out=new SeekableByteArrayOutputStream();
        // Dictionary, then the stream keyword with CRLF, the body bytes and the endstream keyword.
        out.write(dictionary.toBytes(pdf, depth, order));
        out.write(PDFObject.stringToBytes("stream\r\n"));
        out.write(bytes);
        out.write(PDFObject.stringToBytes("endstream\n"));
        return out.toByteArray();
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * For prefiltered content filter is usually FILTER_NONE, so the already encoded bytes pass
     * through unchanged, keep their Filter entry and get Length from buf directly.
     */
    void finish() {
        if (!closed) {
            closed=true;

            // Short streams that weren't prefiltered are left uncompressed
            if (filter==FILTER_FLATE && !prefiltered && size()<150)
                filter=FILTER_NONE;
            // Each branch returns a new buffer (or the same one for FILTER_NONE) that replaces buf
            // before Length is computed.
            if (filter==FILTER_NONE) {
                buf=applyNoFilter(buf);
            }
            else if (filter==FILTER_FLATE) {
                buf=flateEncode(buf);
            }
            else if (filter==FILTER_CCITT_1D) {
                // Both CCITT encoders require a numeric Width entry; if it is missing, intValue is
                // called on null and throws NullPointerException.
                buf=encodeCcitt1D(buf, ((PDFNumber)getEntry("Width")).intValue());
            }
            else if (filter==FILTER_CCITT_G4) {
                buf=encodeCcittG4(buf, ((PDFNumber)getEntry("Width")).intValue());
            }
            // Length counts the encoded bytes; it is set before toBytes applies any encryption.
            dictionary.setEntry("Length", new PDFNumber(buf.size()));           
            buf.close();
        }
    }
    
    /**
     * Returns the given buffer itself; no copy is made.
     */
    private SeekableByteArrayOutputStream applyNoFilter(SeekableByteArrayOutputStream bytes) {
        return bytes;
    }

    /**
     * Deflates the whole buffer into a fresh one. DeflaterOutputStream produces zlib-wrapped data,
     * the format FlateDecode expects.
     */
    private SeekableByteArrayOutputStream flateEncode(SeekableByteArrayOutputStream bytes) {
        SeekableByteArrayOutputStream baos=new SeekableByteArrayOutputStream();
        DeflaterOutputStream out=new DeflaterOutputStream(baos);
        try {
            bytes.writeTo(out);
            // finish flushes the remaining compressed data; close also closes the target buffer.
            out.finish();
            out.close();
        } catch (IOException e) { throw new Error("I/O Error on ByteArrayOutputStream! "+e); }

        // Replaces any earlier Filter value with the single name.
        dictionary.setEntry("Filter", new PDFName("FlateDecode"));
        return baos;
    }


    /**
     * Deep-copies the dictionary and the body bytes, so editing the copy's buffer or dictionary
     * leaves the original untouched.
     */
    public Object clone() {
        PDFStream copy=(PDFStream)super.clone();
        copy.filter=filter;
        copy.dictionary=(PdfDictionary)dictionary.clone();
        copy.buf=new SeekableByteArrayOutputStream();
        copy.buf.write(this.buf.toByteArray());
        return copy;
    }

    /**
     * Only the dictionary is resolved; the body bytes are not parsed for object references.
     */
    void resolveContents(SparseArray xrefs, PDF pdf, String mode, Stack cyclecheck) {
        dictionary.resolveContents(xrefs, pdf, mode, cyclecheck);
    }

    void markResolved() {
        dictionary.markResolved();
    }

    /**
     * Undoes every filter in the Filter entry in the order listed, each pass reading the whole
     * buffer and refilling it with the decoded result.
     */
    private void defilter() {
        // Cleared before decoding, so if a decode throws, later calls do not try again.
        prefiltered=false;
        try {
            PDFObject fo=dictionary.getEntry("Filter");
            if (fo!=null) {
                // A single filter name is wrapped in an array so one loop handles both forms.
                if (fo instanceof PDFName) {
                    PDFArray a=new PDFArray();
                    a.add(fo);
                    fo=a;
                }
                // remove(i--) drops each handled filter and keeps i pointing at the entry that
                // moves into its slot.
                for (int i=0;i<((PDFArray)fo).size();i++) {
                    PDFName filter=(PDFName)((PDFArray)fo).get(i);
                    if (filter.toString().equals("/FlateDecode")) {
                        ((PDFArray)fo).remove(i--);
                        ByteArrayInputStream bais=new ByteArrayInputStream(buf.toByteArray());
                        InflaterInputStream in=new InflaterInputStream(bais);
                        buf.reset();
                        // Reads in chunks of at least 1024 bytes until the inflater reports end of
                        // data with -1.
                        byte[] ba=new byte[1024+in.available()];
                        int len;
                        while ((len=in.read(ba))!=-1)
                            buf.write(ba, 0, len);
                        in.close();
                        setFilter(FILTER_FLATE);
                    } else if (filter.toString().equals("/ASCII85Decode")) {
                        ((PDFArray)fo).remove(i--);
                        // ASCII85: five characters from '!' to 'u' form a base-85 number giving
                        // four bytes; 'z' gives four zero bytes, whitespace is skipped and "~>"
                        // ends the data.
                        byte[] bytes=buf.toByteArray();
                        buf.reset();
                        byte[] c5=new byte[5];
                        int len=0;
                        for (int p=0;p<bytes.length;) {
                            byte b=bytes[p++];
                            int nout=4;
                            while (p<bytes.length && (b==' ' || b=='\n' || b=='\r' || b=='\t'))
                                b=bytes[p++];
                            if (b=='~' && p<bytes.length && bytes[p]=='>') { // end
                                break;
                            } else if (b=='z') {
                                // Five '!' characters encode the value 0, so the four bytes
                                // written are all zero.
                                c5[0]=c5[1]=c5[2]=c5[3]=c5[4]='!';
                            } else {
                                c5[0]=b;
                                // A short final group gets 'u' padding and yields len-1 bytes; for
                                // example two characters give nout=1, the top byte only.
                                for (len=1;len<5 && p<bytes.length;) {
                                    b=bytes[p++];
                                    while (p<bytes.length && (b==' ' || b=='\n' || b=='\r' || b=='\t'))
                                        b=bytes[p++];
                                    if (b=='~' && p<bytes.length && bytes[p]=='>') {
                                        c5[len]='u';
                                        p=bytes.length;
                                        break;
                                    } else {
                                        c5[len++]=b;
                                    }
                                }
                                nout=len-1;
                                for (;len<5;) {
                                    c5[len++]='u';
                                }
                            }

                            // int arithmetic wraps modulo 2^32 and the shifts take the four bytes
                            // from those 32 bits, so groups above Integer.MAX_VALUE still decode.
                            // Example "!!!!#": digits 0,0,0,0,2 give 2, written as bytes 0,0,0,2.
                            len=0;
                            for (int i2=0;i2<5;i2++)
                                len=(len*85)+(c5[i2]-'!');
                            for (int k=0;k<nout;k++)
                                buf.write((len>>(24-8*k))&0xFF);
                        }
                    } else if (filter.toString().equals("/ASCIIHexDecode")) {
                        ((PDFArray)fo).remove(i--);
                        // ASCIIHex: two hex digits per byte, whitespace skipped, '>' ends; a lone
                        // final digit is padded with '0', so "4>" gives 0x40.
                        byte[] bytes=buf.toByteArray();
                        buf.reset();
                        for (int p=0;p<bytes.length;) {
                            char c1=(char)(bytes[p++]&0xFF);
                            char c2;
                            while (p<bytes.length && (c1==' ' || c1=='\n' || c1=='\r' || c1=='\t'))
                                c1=(char)(bytes[p++]&0xFF);
                            if (c1=='>') { // end
                                break;
                            } else {
                                if (p<bytes.length) {
                                    c2=(char)(bytes[p++]&0xFF);
                                    while (p<bytes.length && (c2==' ' || c2=='\n' || c2=='\r' || c2=='\t'))
                                        c2=(char)(bytes[p++]&0xFF);
                                    if (c2=='>')
                                        c2='0';
                                } else {
                                    c2='0';
                                }
                            }
                            // Integer.parseInt throws NumberFormatException for any non-hex
                            // character, which is not caught here.
                            buf.write(Integer.parseInt(""+c1+c2, 16));
                        }
                    } else if (filter.toString().equals("/RunLengthDecode")) {
                        ((PDFArray)fo).remove(i--);
                        // RunLength: a length byte 0..127 copies the next len+1 bytes, 129..255
                        // repeats the next byte 257-len times, and 128 ends the data.
                        byte[] bytes=buf.toByteArray();
                        buf.reset();
                        for (int p=0;p<bytes.length;) {
                            int len=(bytes[p++])&0xFF;
                            if (len<=127) {
                                for (;len>=0 && p<bytes.length;len--)
                                    buf.write(bytes[p++]);
                            } else if (len>128) {
                                if (p>=bytes.length)
                                    break;
                                // The loop runs while len>=0, so for 254 it writes 256-254+1 = 3
                                // copies, matching 257-254.
                                for (len=256-len;len>=0;len--)
                                    buf.write(bytes[p]);
                                p++;
                            } else if (len==128) {
                                break;
                            }
                        }
                    }
                    else if (filter.toString().equals("/LZWDecode")) {
                        try {
                            // If the LZW class cannot be loaded, an UnsupportedOperationException
                            // is thrown instead.
                            Class.forName("org.galteza.util.LZW");
                            ((PDFArray)fo).remove(i--);

                            ByteArrayInputStream bais=new ByteArrayInputStream(buf.toByteArray());
                            LZW lzw=new LZW(9,true);
                            buf.reset();
                            lzw.decompress(bais, buf);
                            // LZW content is recompressed with Flate on output rather than with
                            // LZW.
                            setFilter(FILTER_FLATE);
                        } catch (ClassNotFoundException e) {
                            throw new UnsupportedOperationException("Unable to uncompress LZW stream - contact support@vendor.example");
                        }
                    } else {
                        // Any filter name not handled above aborts decoding with this exception.
                        throw new UnsupportedOperationException("Unable to uncompress stream: Filter "+filter+" not supported");
                    }
                }
                // Remaining entries are stored back as an array; an empty array removes the Filter
                // entry.
                if (((PDFArray)fo).size()>0)
                    setEntry("Filter", fo);
                else if (((PDFArray)fo).size()==1)
                    setEntry("Filter", ((PDFArray)fo).get(0));
                else
                    removeEntry("Filter");
            }
        } catch (IOException e) { throw new Error("IOException defiltering Stream. Stream corrupt: "+e); }
        // The page is notified only when the content is fully decoded.
        if (saverestorepage!=null && getEntry("Filter")==null) {
            saverestorepage.addSaveRestore();
            saverestorepage=null;
        }
        // Callers can rely on an unfiltered buffer whenever defilter returns normally.
        if (getEntry("Filter")!=null) throw new IllegalStateException("Unable to uncompress stream for editing: "+getEntry("Filter")+" not supported");
    }

    /**
     * Metadata handling is delegated entirely to the dictionary.
     */
    void setMetadata(String key) {
        dictionary.setMetadata(key);
    }

    /**
     * @return a <code>java.io.Reader</code>
     */
    Reader getReader() throws IOException {
        return dictionary.getMetadataReader();      
    }


    void setSaveRestorePage(PDFPage page) {
        saverestorepage=page;
    }

    /**
     * CCITT Group 3 one-dimensional coding (K=0): each row is coded on its own as alternating
     * white and black runs, starting with white.
     */
    private SeekableByteArrayOutputStream encodeCcitt1D(SeekableByteArrayOutputStream unencoded, int width) {
        ByteArrayInputStream bais=new ByteArrayInputStream(unencoded.toByteArray());
        SeekableByteArrayOutputStream baos=new SeekableByteArrayOutputStream();
        BitStreamOutputStream out=new BitStreamOutputStream(baos);
        // With a Decode entry, the data is used as is, Decode is dropped, and a colour-key Mask
        // becomes [1 1] when its first value is 0 and [0 0] otherwise.
        boolean inverted=getEntry("Decode")!=null;
        if (inverted) {
            dictionary.removeEntry("Decode");
            PDFArray mask=(PDFArray)getEntry("Mask");
            if (mask!=null) {
                if (((PDFNumber)mask.get(0)).intValue()==0) {
                    mask.clear();
                    mask.add(new PDFNumber(1));
                    mask.add(new PDFNumber(1));
                } else {
                    mask.clear();
                    mask.add(new PDFNumber(0));
                    mask.add(new PDFNumber(0));
                }                
            }
        }
        // Rows are packed MSB first and padded to whole bytes; width 10 needs 2 bytes and the last
        // 6 bits are ignored.
        byte[] row=new byte[(width+7)/8];

        int rowcount=0;
        int colcount=0;
        boolean linebytewise=false;
        try {
            int nrow;
            while ((nrow=bais.read(row,0,row.length))>0) {
                // Keeps reading until the row is full; a partial final row throws
                // IllegalStateException.
                while (nrow<row.length) {
                    int n=bais.read(row, nrow, row.length-nrow);
                    if (n<0)
                        throw new IllegalStateException("Incomplete last row: Only read "+nrow+" bytes, needed "+row.length);
                    nrow+=n;
                }
                int rlen=0;
                int rcol=0;
                boolean black=false; // White run is 0, black run is 1
                for (int bridx=0;bridx<row.length && rcol<width;bridx++) {
                    // Without Decode each byte is complemented, so after this a set bit is a black
                    // pixel and a clear bit a white one.
                    if (!inverted)
                        row[bridx]=(byte)(~row[bridx]);
                    // Fast path: a byte wholly inside the width and all of the current run's
                    // colour adds 8 pixels; with width 16 the last byte (bridx 1) fails
                    // (bridx+1)*8<width and is scanned bit by bit.
                    if ((bridx+1)*8<width && ((row[bridx]==0 && !black) || (row[bridx]==(byte)0xFF && black))) {
                        rlen+=8;
                    }
                    else {
                        // bit advances only while the pixel matches the run colour; on a change
                        // the run is written, the colour flips and the same bit starts the new
                        // run.
                        for (int bit=7;bit>=0;) {
                            if (bridx*8+(7-bit)>=width)
                                break;
                            boolean p=(row[bridx]&(1<<bit))!=0;
                            if (p==black) {
                                rlen++;
                                bit--;
                            }
                            else {
                                // A row that begins with black first writes a zero-length white
                                // run, because black starts false and the first pixel differs.
                                writeRun(rlen,rcol,!black,out);
                                rcol+=rlen;
                                black=!black;
                                rlen=0;
                            }
                        }
                    }
                }
                // Flushes the run still open at the end of the row.
                if (rcol!=width) {
                    writeRun(rlen,rcol,!black,out);
                    rcol+=rlen;
                }
                rowcount++;
            }
        } catch (IOException e) { throw new Error("IOException writing to ByteArray: "+e); }
        // K=0 marks one-dimensional Group 3 data; Columns tells the decoder the row width.
        dictionary.setEntry("Filter", new PDFName("CCITTFaxDecode"));
        PdfDictionary params=new PdfDictionary();
        params.setEntry("K", new PDFNumber(0));
        params.setEntry("Columns", new PDFNumber(width));
        dictionary.setEntry("DecodeParms", params);
        try { // Closing a ByteArrayOutputStream - is that ever going to throw an exception?
            out.close();
        } catch (IOException e) { }
        return baos;
    }

    /**
     * Write the make-up and terminating codes for a run of len pixels
     */
    private void writeRun(int len, int lastpos, boolean white, BitStreamOutputStream out) throws IOException {
        // Runs of 1792 or more use extended make-up codes at index 184+(len-1792)/64, capped at
        // 196. For len 3000 the cap gives 196, consuming 2560 and leaving 440.
        while (len>=1792) { // Generate the extended make-up codes
            int code=184+((len-1792)/64);
            if (code>196)
                code=196;
            int codelen=faxCodes[code];
            // Bits 16 and up hold the code length; shifting the left-aligned low 16 bits right by
            // 16-nbits right-aligns the code for out.write.
            int nbits=codelen>>16;
            out.write((codelen&0xFFFF)>>(16-nbits), nbits);
            len-=1792+(code-184)*64;
        }
        while (len>=64) { // Generate the make-up code
            // Index 127+len/64 for white or 155+len/64 for black; 440 gives white index 133,
            // covering 384 and leaving 56.
            int codelen=faxCodes[(len/64)+(white ? 127 : 155)];
            int nbits=codelen>>16;
            out.write((codelen&0xFFFF)>>(16-nbits), nbits);
            len%=64;
        }
        // Terminating code: index len (0..63) for white, len+64 for black.
        int codelen=faxCodes[len+(white ? 0 : 64)];
        int nbits=codelen>>16;
        out.write((codelen&0xFFFF)>>(16-nbits), nbits);
    }

	/**
	 * Turns a faxCodes index or mode constant into a label using the same layout as the table; 130
	 * gives "[WM192]" and 190 gives "[GM2176]".
	 */
	private final String describeCode(int code) {
		if (code<64) {
			return "[W"+code+"]";
		}
		else if (code<128) {
			return "[B"+(code-64)+"]";
		}
		else if (code<155) {
			return "[WM"+((code-127) * 64)+"]";
		}
		else if (code==155) {
			return "[WEOL]";
		}
		else if (code<183) {
			return "[BM"+((code-155) * 64)+"]";
		}
		else if (code==183) {
			return "[BEOL]";
		}
		else if (code<197) {
			return "[GM"+(1792+(code-184) * 64)+"]";
		}
		else if (code==197) {
			return "[PASS]";
		}
		else if (code==198) {
			return "[HORIZ]";
		}
		else if (code==199) {
			return "[V0]";
		}
		else if (code==200) {
			return "[VR1]";
		}
		else if (code==201) {
			return "[VR2]";
		}
		else if (code==202) {
			return "[VR3]";
		}
		else if (code==203) {
			return "[VL1]";
		}
		else if (code==204) {
			return "[VL2]";
		}
		else if (code==205) {
			return "[VL3]";
		}
		else {
			return "[UNKNOWN:"+code+"]";
		}


	}
	

	/**
	 * The two values getBit returns, so a whole byte can be compared with a pixel colour.
	 */
	private final static byte BIT_SET=-1;
	private final static byte BIT_CLEAR=0;

	/**
	 * Indexes into faxCodes and mode numbers sharing the numbering used by describeCode.
	 */
	final static int WHITE_EOL=155;
	final static int BLACK_EOL=183;
	final static int PASS=197;
	final static int HORIZ=198;
	final static int V0=199;
	final static int VR1=200;
	final static int VR2=201;
	final static int VR3=202;
	final static int VL1=203;
	final static int VL2=204;
	final static int VL3=205;
	final static int MODE_EXT=206;
	final static int MODE_EXT2=207;

	/**
	 * The run-length code table: white terminating codes 0..63, black terminating
	 * codes 0..63, white make-up codes, white EOL, black make-up codes, black EOL
	 * and the extended make-up codes. Each entry holds the code length above bit 16
	 * and the code, left-aligned, in the lower 16 bits.
	 */
	final static int[] faxCodes={
		0x83500,0x61C00,0x47000,0x48000,0x4B000,0x4C000,0x4E000,0x4F000,
		0x59800,0x5A000,0x53800,0x54000,0x62000,0x60C00,0x6D000,0x6D400,
		0x6A800,0x6AC00,0x74E00,0x71800,0x71000,0x72E00,0x70600,0x70800,
		0x75000,0x75600,0x72600,0x74800,0x73000,0x80200,0x80300,0x81A00,
		0x81B00,0x81200,0x81300,0x81400,0x81500,0x81600,0x81700,0x82800,
		0x82900,0x82A00,0x82B00,0x82C00,0x82D00,0x80400,0x80500,0x80A00,
		0x80B00,0x85200,0x85300,0x85400,0x85500,0x82400,0x82500,0x85800,
		0x85900,0x85A00,0x85B00,0x84A00,0x84B00,0x83200,0x83300,0x83400,
		0xA0DC0,0x34000,0x2C000,0x28000,0x36000,0x43000,0x42000,0x51800,
		0x61400,0x61000,0x70800,0x70A00,0x70E00,0x80400,0x80700,0x90C00,
		0xA05C0,0xA0600,0xA0200,0xB0CE0,0xB0D00,0xB0D80,0xB06E0,0xB0500,
		0xB02E0,0xB0300,0xC0CA0,0xC0CB0,0xC0CC0,0xC0CD0,0xC0680,0xC0690,
		0xC06A0,0xC06B0,0xC0D20,0xC0D30,0xC0D40,0xC0D50,0xC0D60,0xC0D70,
		0xC06C0,0xC06D0,0xC0DA0,0xC0DB0,0xC0540,0xC0550,0xC0560,0xC0570,
		0xC0640,0xC0650,0xC0520,0xC0530,0xC0240,0xC0370,0xC0380,0xC0270,
		0xC0280,0xC0580,0xC0590,0xC02B0,0xC02C0,0xC05A0,0xC0660,0xC0670,
		0x5D800,0x59000,0x65C00,0x76E00,0x83600,0x83700,0x86400,0x86500,
		0x86800,0x86700,0x96600,0x96680,0x96900,0x96980,0x96A00,0x96A80,
		0x96B00,0x96B80,0x96C00,0x96C80,0x96D00,0x96D80,0x94C00,0x94C80,
		0x94D00,0x66000,0x94D80,0xC0010,0xA03C0,0xC0C80,0xC0C90,0xC05B0,
		0xC0330,0xC0340,0xC0350,0xD0360,0xD0368,0xD0250,0xD0258,0xD0260,
		0xD0268,0xD0390,0xD0398,0xD03A0,0xD03A8,0xD03B0,0xD03B8,0xD0290,
		0xD0298,0xD02A0,0xD02A8,0xD02D0,0xD02D8,0xD0320,0xD0328,0xC0010,
		0xB0100,0xB0180,0xB01A0,0xC0120,0xC0130,0xC0140,0xC0150,0xC0160,
		0xC0170,0xC01C0,0xC01D0,0xC01E0,0xC01F0 
	};

	/**
	 * CCITT Group 4 coding (K=-1): each row is coded against the row above it using pass, vertical
	 * and horizontal modes.
	 */
	private SeekableByteArrayOutputStream encodeCcittG4(SeekableByteArrayOutputStream unencoded, int width) {
		// Vertical mode codes and their lengths in bits, indexed by a1-b1+3
		final int[] g4D={ 2, 2, 2, 1, 3, 3, 3 };
		final int[] g4D2={ 7, 6, 3, 1, 3, 6, 7 };

        // Polarity is the opposite of the 1D encoder: here a set bit is white, and data with a
        // Decode entry is complemented.
        ByteArrayInputStream bais=new ByteArrayInputStream(unencoded.toByteArray());
        SeekableByteArrayOutputStream baos=new SeekableByteArrayOutputStream();

        BitStreamOutputStream out=new BitStreamOutputStream(baos);
        boolean inverted=getEntry("Decode")!=null;
        if (inverted) {
            dictionary.removeEntry("Decode");
            PDFArray mask=(PDFArray)getEntry("Mask");
            if (mask!=null) {
                if (((PDFNumber)mask.get(0)).intValue()==0) {
                    mask.clear();
                    mask.add(new PDFNumber(1));
                    mask.add(new PDFNumber(1));
                } else {
                    mask.clear();
                    mask.add(new PDFNumber(0));
                    mask.add(new PDFNumber(0));
                }                
            }
        }
        byte[] row=new byte[(width+7)/8];
        byte[] refrow=new byte[(width+7)/8];

        // The imaginary reference row above the first row is white: every bit set
        for (int i=0;i<refrow.length;i++)
            refrow[i]=(byte)0xFF;

        // Limits the whole-byte skips to below width-8, so the next row[a1>>3] read stays inside
        // the array; width 20 allows skips only while the position is below 12.
        int refrowlen=width-8;
        int r=0;

        boolean linebytewise=false;
        try {
            while (bais.read(row,0,row.length)>0) { // For each row
                // a0 starts at -1, an imaginary white pixel before the row.
                int a0=-1,a1,a2;
                byte b0; // color
                byte b1=(byte)0xFF,b2=(byte)0xFF;
                if (inverted) {
                    for (int bridx=0;bridx<row.length;bridx++) {
                        row[bridx]=(byte)(~row[bridx]);
                    }
                }
                do {
                    // Colour at a0 and in the reference row; both are taken as white before the
                    // first pixel.
                    if (a0<0) {
                        b0=(byte)0xFF;
                        b1=(byte)0xFF;
                    } else {
                        b0=getBit(row[a0>>3],a0);
                        b1=getBit(refrow[a0>>3],a0);
                    }
                    // a1 becomes the next colour change on the current row, a2 the next change on
                    // the reference row whose colour differs from b0.
                    a1=a2=a0+1;
                    // Search for the next changing position in the current line (a1)
                    if (a1<width) {
                        byte bT=row[a1>>3];
                        // At byte boundaries, bytes equal to b0 (all 0x00 or all 0xFF) are skipped
                        // 8 pixels at a time.
                        for (;a1<width;a1++) {
                            if (a1%8==0) {
                                bT=row[a1>>3];
                                while (b0==bT && a1<refrowlen) {
                                    a1+=8;
                                    bT=row[a1>>3];
                                }
                            }
                            if (getBit(bT,a1)!=b0)
                                break;
                        }

                        // Search for the next changing position in the previous line (b1)
                        bT=refrow[a2>>3];
                        for (;a2<width;a2++) {
                            if (a2%8==0) {
                                bT=refrow[a2>>3];
                                while (b0==bT && a2<refrowlen) {
                                    a2+=8;
                                    // After a skipped byte the previous colour is its last bit,
                                    // negated to 0 or -1 to match getBit.
                                    b1=(byte)(-(bT&1));
                                    bT=refrow[a2>>3];
                                }
                            }
                            b2=getBit(bT,a2);
                            if (b2!=b1 && b2!=b0)
                                break;
                            b1=b2;
                        }
                    }
                    // a2a1 is the next change on the reference row after a2, or width when none is
                    // found.
                    int a2a1=a2+1;
                    if (a2+1<width) {
                        byte bT=getBit(refrow[a2>>3],a2); // b1
                        byte bt=refrow[(a2+1)>>3];
                        for (a2a1=a2+1;a2a1<width;a2a1++) {
                            if (a2a1%8==0) {
                                bt=refrow[a2a1>>3];
                                while (bT==bt && a2a1<refrowlen) {
                                    a2a1+=8;
                                    bt=refrow[a2a1>>3];
                                }
                            }
                            if (getBit(bt,a2a1)!=bT)
                                break;
                        }
                    }
                    // When that change lies left of a1, pass mode is written and a0 moves under it
                    // without coding a run.
                    if (a2a1<a1) {
                        out.write(0x1, 4); // 0001, Pass Mode
                        a0=a2a1;
                        continue;
                    }
                    // Vertical mode when a1 is within 3 of a2; for a1=10, a2=8 the offset 2
                    // selects index 5, the 6-bit code 000011.
                    int a1b1=a1-a2;
                    if (a1b1<=3 && a1b1>=-3) {
                        out.write(g4D[a1b1+3],g4D2[a1b1+3]); // a1-b1 = Delta (-3 to 3)
                        a0=a1;
                        continue;
                    }
                    // Find a2, the next changing pixel on the current line after a1
                    byte bT=a1==width ? (byte)0xFF : getBit(row[a1>>3],a1);
                    int a1a2=a1+1;
                    if (a1a2<width) {
                        byte bb=row[a1a2>>3];
                        for (;a1a2<width;a1a2++) {
                            if (a1a2%8==0) {
                                bb=row[a1a2>>3];
                                while (bT==bb && a1a2<refrowlen) {
                                    a1a2+=8;
                                    bb=row[a1a2>>3];
                                }
                            }
                            if (getBit(bb,a1a2)!=bT)
                                break;
                        }
                    }
                    // Keeps a2 no further than the row width.
                    if (a1a2>width)
                        a1a2--;
                    // Horizontal mode prefix 001, followed by the two runs a0..a1 and a1..a2.
                    out.write(1, 3);
                    b1=a0<0 ? (byte)0xFF : getBit(row[a0>>3],a0);
                    // At row start a0 is -1, so the first run is a1 pixels long; a1=5 gives a run
                    // of 5.
                    writeRun(a1-a0-(a0<0?1:0),a0,b1==(byte)0xFF,out);
                    writeRun(a1a2-a1,a1,b1==0,out);
                    // The next coding step starts at the end of the second run.
                    a0=a1a2;
                } while (a0<width);
                // The row just coded becomes the reference row; the old reference array is reused
                // for the next read.
                byte[] swap=refrow;
                refrow=row;
                row=swap;
                r++;
            }
        } catch (IOException e) { throw new Error("IOException writing to ByteArray: "+e); }

        // K=-1 declares pure two-dimensional Group 4 data to the decoder.
        dictionary.setEntry("Filter", new PDFName("CCITTFaxDecode"));
        PdfDictionary params=new PdfDictionary();
        params.setEntry("K", new PDFNumber(-1));
        params.setEntry("Columns", new PDFNumber(width));
        dictionary.setEntry("DecodeParms", params);

        try { // Closing a ByteArrayOutputStream - is that ever going to throw an exception?
            out.close();
        } catch (IOException e) { }
        return baos;
    }

    /**
     * Returns -1 (0xFF) when the bit at pos%8, counted from the most significant bit, is set, else
     * 0. For b=0x20 and pos=10 the shift is 5, the bit is 1 and the result is -1.
     */
    private static final byte getBit(byte b, int pos) {
        return (byte)(-(((int)b >> (7-(pos%8))) &1));
    }

}

/*
 * Wraps the bytes of a sound file as a PDF stream, recognising three header layouts and pulling
 * the sample rate out of each. The constructor buffers the whole input, stores a name entry and
 * the parsed rate in the stream dictionary, then writes the bytes and closes the stream. getRate
 * reads the rate back from the dictionary, and getType re-checks the stored bytes. The type field
 * is shared: readRate sets it while parsing, so getType only re-checks while the field still holds
 * its initial sentinel.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.galteza.util.SeekableByteArrayOutputStream;

public final class PDFSound extends PDFStream {

    /**
     * Starts as the interned sentinel that getType compares against by reference. This works
     * because decodeString interns every table entry.
     */
    private String type = strings[2];

    PDFSound() {
    }

    /**
     * Create a PDFSound from an InputStream
     */
    public PDFSound(InputStream in) throws IOException {
        this();
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        // available() only sizes the buffer. The loop reads until end of stream, so inputs larger
        // than the buffer are still copied in full.
        byte[] buf = new byte[in.available()+1024];
        int l;
        while((l = in.read(buf)) >= 0) out.write(buf, 0, l);
        getDictionary().putEntry(strings[0], new PDFName(strings[1]));
        // readRate runs before write3 and throws an IOException for an unrecognised header, so
        // construction fails before any data is written. Inputs shorter than 12 bytes fail on
        // array indexing.
        getDictionary().putEntry("", new PDFNumber(readRate(out.getUnderlyingByteArray())));
        write3(out.getUnderlyingByteArray());
        close();
    }

    /**
     * Get Rate of this sound in Hz
     */
    public int getRate() {
        return getDictionary().getNumber("").toInt();
    }

    /**
     * Get the type of sound in this stream, or <code>null</code> if it isn't recognised
     */
    public String getType() {
        // Reference comparison against the sentinel. A type set by readRate, or a null stored
        // after a failed check, is returned without inspecting the bytes again.
        if (type == strings[2]) {
            byte[] buf = getStream();
            if (buf[0] == 82 && buf[1] == 73 && buf[2] == 70 && buf[3] == 70 &&
                    buf[8] == 87 && buf[9] == 65 && buf[10] == 86 && buf[11] == 69) {
                type = strings[11];
            }else if (buf[0] == 46 && buf[1] == 115 && buf[2] == 110 && buf[3] == 100 ) {
                type = strings[12];
            }else if (buf[0] == 70 && buf[1] == 79 && buf[2] == 82 && buf[3] == 77 &&
                      buf[8] == 65 && buf[9] == 73 && buf[10] == 70 && (buf[11] == 70 || buf[11] == 67)) {
                // Byte 11 tells the two FORM variants apart.
                type = buf[11] == 70 ? strings[8] : strings[9];
            }else{
                type = null;
            }
        }
        return type;
    }

    public byte[] getStream() {
        return getBuffer();
    }
    
    /**
     * Set the meta-data of this Sound.
     * @param meta the meta-data
     */
    public void setMetaData(String meta) {
        getDictionary().setContents(meta);
    }

    /**
     * Get the meta-data associated with this Sound.
     * @return a Reader from which the meta-data can be read
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getContentReader();
    }


    public String toString() {
        return strings[3] +size()+strings[6] +getType()+strings[5] +getRate()+strings[4];
    }

    private int readRate(byte[] bytes) throws IOException {
        int rate;
        if (bytes[0] == 82 && bytes[1] == 73 && bytes[2] == 70 && bytes[3] == 70 &&
                bytes[8] == 87 && bytes[9] == 65 && bytes[10] == 86 && bytes[11] == 69) { // "RIFF" + samplelength + "WAVE"
            type = strings[11];
            // Little-endian 32-bit value at offset 24. For example, bytes 0x44,0xAC,0x00,0x00 give
            // 0xAC44 = 44100.
            rate = ((bytes[27]&255)<<24) + ((bytes[26]&255)<<16) + ((bytes[25]&255)<<8) + (bytes[24]&255);
        } else if (bytes[0] == 46 && bytes[1] == 115 && bytes[2] == 110 && bytes[3] == 100) { // ".snd"
            type = strings[12];
            // Big-endian 32-bit value at offset 16.
            rate = ((bytes[16]&255)<<24) + ((bytes[17]&255)<<16) + ((bytes[18]&255)<<8) + (bytes[19]&255);
        } else if (bytes[0] == 70 && bytes[1] == 79 && bytes[2] == 82 && bytes[3] == 77 &&
                   bytes[8] == 65 && bytes[9] == 73 && bytes[10] == 70 && (bytes[11] == 70 || bytes[11] == 67)) { // "FORM" + samplelength + "AIFF" or "AIFC"
            type = bytes[11] == 70 ? strings[8] : strings[9];
            int off = 12;
            // The first chunk's 8-byte header (4-byte id, 4-byte big-endian length) must fit.
            if (off + 8 > bytes.length)
                throw new IllegalArgumentException(strings[13]);
            String fcc = bytesToString(bytes, off, 4);
            int len = ((bytes[off+4]&255)<<24) + ((bytes[off+5]&255)<<16) + ((bytes[off+6]&255)<<8) + (bytes[off+7]&255);
            // Walks the chunks until the id matches strings[7]. Each next chunk starts at
            // off+len+8. The long cast keeps a huge length from wrapping, and the check guarantees
            // the next 8-byte header is in range.
            while(!fcc.equals(strings[7])) {
                if (len < 0 || (long)off + len + 16 > bytes.length)
                    throw new IllegalArgumentException(strings[13]);
                off = off + len + 8;
                fcc = bytesToString(bytes, off, 4);
                len = ((bytes[off+4]&255)<<24) + ((bytes[off+5]&255)<<16) + ((bytes[off+6]&255)<<8) + (bytes[off+7]&255); 
            }
            // The rate occupies ten bytes starting 16 bytes into the matched chunk, so off+26 must
            // fit.
            if ((long)off + 26 > bytes.length)
                throw new IllegalArgumentException(strings[13]);
            // The cast truncates any fractional part of the rate.
            rate = (int)readFloat80(bytes, off+16);
        } else {
            throw new IOException(strings[10]);
        }
        return rate;
    }

    /**
     * For example, 44100 is stored as 0x40,0x0E,0xAC,0x44 followed by zeros. exp = 0x400E - 16383
     * + 1023 = 1038. mant>>>11 keeps the top 53 bits, and the mask drops the explicit leading 1,
     * giving 1.3458… × 2^15 = 44100.0.
     */
    private static final double readFloat80(byte[] data, int idx) {
       // 80 bit "extended" float - the AIFF data type for the sample rate.
       // The first 16 bits hold the sign and exponent, followed by a 64 bit
       // mantissa; the result is repacked as a double.
       long read = data[idx]>>7, exp, mant = 0;
       exp = (((long)(data[idx] & 0xff))<<8);
       exp = exp + (data[idx+1]&0xff) - ((1L<<14)-1) + ((1L<<10)-1);
       for(int i=2; i<=9; i++)
           mant = (mant<<8) + (data[idx+i]&0xff);
       return Double.longBitsToDouble((read<<63) | (exp<<52) | ((mant>>>11) & 0xFFFFFFFFFFFFFL));
    }
    

    private final static String[] strings;
    static {
        String[] encoded = {
/* 0*/      "",
/* 1*/      "",
/* 2*/      "",
/* 3*/      "",
/* 4*/      "",
/* 5*/      "",
/* 6*/      "",
/* 7*/      "",
/* 8*/      "",
/* 9*/      "",
/* 10*/      "",
/* 11*/      "",
/* 12*/      "",
/* 13*/      "",
        };
        String[] decStrings = new String[encoded.length];
        // Decoded once at class load.
        for (int i = 0; i < encoded.length; i++) decStrings[i] = PDFSound.decodeString(PDFSound.stringToChars(encoded[i]));
        strings = decStrings;
    }
    
    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        // Single-character entries get an extra XOR before the cyclic key.
        if (chars.length == 1) chars[0] ^= 72;
        return chars;
    }    

    private static String decodeString(char[] chars) {
        int length = chars.length;
        for(int i=0;i<length;i++) {
            // XORs each char with a five-char key that repeats by position.
            chars[i] ^= (new char[] {99,117,71,67,72})[i%5];
        }
        return new String(chars).intern();
    }

}

/*
 * Holds a PDF name as an interned Java string and handles both directions of its text form.
 * writeName escapes the name for output, and the two unescape methods decode '#' escapes read from
 * a file, one from a String and one from a ByteBuffer. Equality, hashing and ordering all go by
 * the name string.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.ByteBuffer;

/**
 * A PDF Name object. When written, characters outside the allowed set are
 * escaped as '#' followed by two hex digits.
 */
final class PDFName extends PDFObject implements Comparable {
    private String name;

    PDFName(String s) {
        // Interning lets other code compare names with ==.
        name = s.intern();
    }

    void writeTo(PdfXref writer,OutputStream out,EncryptionHandler encrypt) throws IOException {
        writeName(name, out);
    }

    static void writeName(String s,OutputStream out) throws IOException {
        int len = s.length();
        out.write('/');
        for (int cpt=0;cpt<len;cpt++) {
            char c = s.charAt(cpt);
            // Printable ASCII other than #, %, (, ) and / is written unchanged. Any other char,
            // including space, becomes # followed by two HEX entries for the high and low nibble
            // of its low byte, so a space is written as #20.
            if (c>='!' && c<='~' && c!='#' && c!='%' && c!='(' && c!=')' && c!='/') { 
                out.write(c&0xff);
            } else {
                out.write('#');
                out.write(HEX[(c&0xf0)>>4]);
                out.write(HEX[c&0xf]);
            }
        }
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object o) {
        // A PDFName also equals a plain String with the same text, so lookups can compare it
        // directly against string constants.
        if (o instanceof String) {
            return name.equals((String)o);
        } else if (o instanceof PDFName) {
            return name.equals(((PDFName)o).name);
        } else {
            return false;
        }
    }

    public int compareTo(Object o) {
        return compareTo((PDFName)o);
    }
                                                                                                
    public int compareTo(PDFName o) {
        return name.compareTo(o.name);
    }

    String getName() {
        return name;
    }

    final static String unescape(String s) {
        int len = s.length();
        StringBuffer buf = new StringBuffer(len);
        // A leading slash is skipped. The input must not be empty, and each # must be followed by
        // two hex digits. Example: /A#20B gives A B.
        int cpt = s.charAt(0)=='/' ? 1 : 0;
        while (cpt<len) {
            char c = s.charAt(cpt++);
            if (c=='#') {
                c = (char)((PDFReader.hexDigit(s.charAt(cpt++))<<4) + PDFReader.hexDigit(s.charAt(cpt++)));
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Same decoding as the String version, reading the chars from a ByteBuffer.
     */
    final static String unescape(ByteBuffer b1) {
        int len = b1.length();
        StringBuffer buf = new StringBuffer(len);
        int cpt = b1.charAt(0)=='/' ? 1 : 0;
        while (cpt<len) {
            char c = b1.charAt(cpt++);
            if (c=='#') {
                c = (char)((PDFReader.hexDigit(b1.charAt(cpt++))<<4) + PDFReader.hexDigit(b1.charAt(cpt++)));
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public String toString() {
        return new StringBuffer().append("/").append(getName()).toString();
    }

}

/*
 * Wraps an Integer or a Float and writes it in PDF number syntax. writeTo chooses the integer or
 * the decimal form by the boxed type, and the static writers can also be called on their own.
 * writeFloat lays out the digits by hand in a byte array and never uses an exponent.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF Number object, holding either an Integer or a Float. You can access a number as a
 * float with {@link #toFloat}, or an integer with {@link #toInt}
 */
final class PDFNumber extends PDFObject {
    private Number value;

    PDFNumber(int i) {
        value = new Integer(i);
    }

    PDFNumber(float f) {
        value = new Float(f);
    }

    int toInt() {
        return value.intValue();
    }

    float toFloat() {
        return value.floatValue();
    }

    void writeTo(PdfXref writer,OutputStream out,EncryptionHandler encrypt) throws IOException {
        // The leading space keeps the number from running into the token written before it.
        out.write(' ');
        if (value instanceof Integer)
            writeInt(value.intValue(), out);
        else
            writeFloat(value.floatValue(), out);
    }

    /**
     * Write the int value in decimal.
     */
    static void writeInt(int i, OutputStream out) throws IOException {
        String s = Integer.toString(i);
        writeAscii(s, out);
    }

    /**
     * Write the float value with at most four decimal places, dropping any trailing zeros.
     */
    static void writeFloat(float f, OutputStream out) throws IOException {
        // The rest of the method works on the magnitude, and the sign is placed first when the
        // bytes are laid out.
        boolean negative = f<0;
        if (negative) {
            f = -f;
        }
        int intval = (int)f;
        // The fraction is rounded to four places. postprec is the length of the '.' plus the
        // fraction digits.
        int preprec = Math.round((f-intval)*10000);
        int postprec = 5;
        // Carries into the integer part when the fraction rounds up to a whole: 1.99996 becomes 2.
        if (preprec==10000) {
            intval++;
            preprec=0;
        }
        // Any value that rounds to zero, negative or not, is written as a single 0 with no sign.
        if (intval==0 && preprec==0) {
            out.write('0');
        } else {
            if (preprec!=0) {
                // Trailing zeros are removed by dividing them off and shortening postprec.
                // Example: 2.5 gives preprec 5000, which becomes 5 with postprec 2, for the output
                // 2.5.
                if (preprec%10!=0) {
                    postprec = 5;
                } else if (preprec%100!=0) {
                    postprec = 4;
                    preprec/=10;
                } else if (preprec%1000!=0) {
                    postprec=3;
                    preprec/=100;
                } else if (preprec%10000!=0) {
                    postprec=2;
                    preprec/=1000;
                }
            }
            byte[] d;
            int intlen = 0, tmp = intval;
            // Counts the integer digits. A value of 0 has none, so the count is later raised to 1
            // to make room for a leading 0.
            while (tmp>0) {
                intlen++;
                tmp/=10;
            }
            if (preprec==0) {
                d = new byte[intlen + (negative?1:0)];
            } else {
                if (intlen==0)
                    intlen++;
                d = new byte[intlen + (negative?1:0) + postprec];
            }
            int p = 0;
            if (negative) {
                d[p++] = '-';
            }
            if (intval==0 && preprec!=0) {
                d[p++] = '0';
            } else {
                // Integer digits are written right to left from the end of the integer field, then
                // p is moved back past the field. Example 0.1234: d is 6 bytes, holding 0, then
                // '.', then 1 2 3 4.
                p += intlen;
                while (intval>0) {
                    d[--p] = (byte)('0'+(intval%10));
                    intval /= 10; 
                }
                p+=intlen;
            }
            if (preprec!=0) {
                d[p++] = '.';
                // Fills the fraction digits from the rightmost slot leftwards, taking off the low
                // digit of preprec each time.
                for (int step = postprec-1;step>0;step--) {
                    d[p+step-1] = (byte)('0'+(preprec%10));
                    preprec/=10;
                }
            }
            out.write(d,0,d.length);
        }
    }

    public int hashCode() {
        return value.hashCode();
    }

    public boolean equals(Object o) {
        // Integer 1 and Float 1.0 are not equal, because Number equality also compares the boxed
        // type.
        return o instanceof PDFNumber ? value.equals(((PDFNumber)o).value) : false;
    }

    public String toString() {
        return value.toString();
    }
}

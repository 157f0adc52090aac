/*
 * Represents a PDF string object as a raw byte array, built from bytes, a Date, a Calendar or text
 * run through a TextEncoder. writeTo emits the bytes either hex-encoded between angle brackets or
 * escaped between parentheses. When a handler is given, the bytes first pass through its
 * encryption stream, which feeds the escaping or hex stream. Equality, hashing and ordering use
 * only the bytes. Static helpers parse and format date strings through two shared formatters,
 * which are locked during each use.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * <p>The Java representation of a Cos String Object. Its bytes are
 * generally encoded by a {@link TextEncoder} object.
 */
final class PDFString extends PDFObject implements Comparable {

    /**
     * Shared by every caller, so they are only used inside format(), which locks them.
     */
    private static final DateFormat dateFormat, localDateFormat;
    /**
     * Kept as given, not copied; getBytes exposes this same array, while copyBytes returns a
     * separate copy.
     */
    private byte[] bytes;
    /**
     * Chooses the output form in writeTo; false by default, which means the literal form.
     */
    private boolean hexEncoded;

    /**
     * Indexed by position: message parts, the time-zone ID used by parseDate, the truncation
     * marker in toString and the date prefix.
     */
    private static String[] constants = {
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
    };

    static {
        dateFormat = new SimpleDateFormat(xorString(xorChars("")));
        localDateFormat = new SimpleDateFormat(xorString(xorChars("")));
    }
    
    /**
     * A null array is rejected with an Error rather than stored.
     */
    PDFString(byte[] bytes) {
        if (bytes==null)
            throw new Error(constants[6]);
        this.bytes = bytes;
    }

    PDFString(java.util.Date date) {
        // The formatted date gets the constants[5] prefix and is encoded through the text
        // constructor with DATE_ENCODING.
        this(new StringBuffer().append(constants[5]).append(format(dateFormat, date)).toString(), FontEncoding.DATE_ENCODING);
    }
    
    PDFString(java.util.Calendar date) {
        // The offset is the zone offset plus the daylight offset when the date falls in daylight
        // time. For example, -19,800,000 ms gives -330 minutes, which yields 5 hours and 30
        // minutes after the sign is removed. The 600-minute test selects padding for hours below
        // ten.
        int offset = date.get(Calendar.ZONE_OFFSET);
        if (date.getTimeZone().inDaylightTime(date.getTime()))
            offset += date.get(Calendar.DST_OFFSET);
        int mins = offset/60000;
        String tzs = mins==0 ? "" : mins>0 ? "" : "";
        if (mins<0)
            mins = -mins;
        if (mins!=0) {
            tzs += (mins<600 ? "" : "")+mins/60;
            tzs += ""+(mins%60<10 ? "" : "")+mins%60;
            tzs += "";
        }
        bytes = toBytes(new StringBuffer().append(constants[5]).append(format(dateFormat, date.getTime())).append(tzs).toString());
    }

    PDFString(String text, TextEncoder encoding) {
        try {
            // The text length is only an initial capacity for the buffer. Any encoding failure
            // becomes an IllegalArgumentException naming the text and the encoder.
            SeekableByteArrayOutputStream bout = new SeekableByteArrayOutputStream(text.length());
            encoding.encodeString(text, bout);
            bytes = bout.getUnderlyingByteArray();
        }
        catch (Exception e) {
            throw new IllegalArgumentException(new StringBuffer().append(constants[1]).append(text).append(constants[0]).append(encoding).toString());
        }
    }
    
    void setHexEncoded(boolean h) {
        hexEncoded = h;
    }

    void writeTo(PdfXref objects, OutputStream out, EncryptionHandler crypt) throws IOException {
        byte[] bytes = this.bytes;
        // The delimiters go straight to out, so only the body passes through encryption and then
        // escaping or hex.
        if (bytes==null)
            throw new Error(new StringBuffer().append(constants[4]).append(this).toString());
        OutputStream stream = hexEncoded ? hexEncodingStream(out) : literalEscapingStream(out);
        if (crypt!=null)
            stream = crypt.getEncryptionStream(stream);
        // Output the resulting bytes
        if (hexEncoded) {
            out.write('<');
            stream.write(bytes);
            out.write('>');
        }
        else { 
            out.write('(');
            stream.write(bytes);
            out.write(')');
        }
    }
    
    /**
     * Return a stream that writes each octet as it would appear in a literal
     * string: newline, carriage return, backspace and tab are written as
     * escape sequences, and parentheses and backslashes are prefixed with a backslash.
     */
    static FilterOutputStream literalEscapingStream(OutputStream out) {
        // FilterOutputStream's array writes call write(int) once per byte, so overriding
        // write(int) covers stream.write(bytes) in writeTo. For example, the bytes of "a(b" become
        // the output a\(b.
        return new FilterOutputStream(out) {
            public void write(int b) throws IOException {
                if (b == '\n') {
                    super.out.write('\\');
                    super.out.write('n');
                }
                else if (b == '\r') {
                    super.out.write('\\');
                    super.out.write('r');
                }
                else if (b == '\b') {
                    super.out.write('\\');
                    super.out.write('b');
                }
                else if (b == '\t') {
                    super.out.write('\\');
                    super.out.write('t');
                }
                else {
                    if (b == '(' || b == ')' || b == '\\')
                        super.out.write('\\');
                    super.out.write(b);
                }
            }
        };
    }
    
    /**
     * Return a stream that writes each octet as two hexadecimal digits.
     */
    static FilterOutputStream hexEncodingStream(OutputStream out) {
        return new FilterOutputStream(out) {
            public void write(int b) throws IOException {
                // Splits each byte into high and low nibbles; for example, 0xA7 looks up
                // HEX_DIGITS[10] and then HEX_DIGITS[7].
                super.out.write(HEX_DIGITS[(b & 0xf0) >> 4]);
                super.out.write(HEX_DIGITS[ b & 0x0f]);
            }
        };
    }

    /**
     * Ignores hexEncoded, so strings with the same bytes are equal whatever their output form,
     * consistent with hashCode.
     */
    public boolean equals(Object o) {
        if (o instanceof PDFString)
            return java.util.Arrays.equals(bytes, ((PDFString)o).bytes);
        return false;
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }
    
    public int compareTo(Object obj) {
        // A non-PDFString argument fails the cast with ClassCastException.
        return compareTo((PDFString)obj);
    }

    /**
     * Compares this object with the specified string byte by byte.
     * Where one is a prefix of the other, the shorter one is the lesser, and equal strings
     * compare as <code>0</code>.
     */
    public int compareTo(PDFString str) {
        byte[] b1 = bytes;
        byte[] b2 = str.bytes;
        int len = b1.length<b2.length ? b1.length : b2.length;
        int value = 0;
        // Bytes compare as signed values, so 0x80 (-128) sorts before 0x7F: -128 - 127 gives -255.
        for (int i=0; value==0 && i<len; i++)
            value = b1[i]-b2[i];
        if (value==0)
            value = b1.length-b2.length;
        return value;
    }
    
    String asText(TextEncoder encoding) {
        return encoding.decodeBytes(bytes, 0, bytes.length);
    }
    
    byte[] getBytes() {
        return bytes;
    }
    
    byte[] copyBytes() {
        byte[] c = new byte[bytes.length];
        System.arraycopy(bytes, 0, c, 0, c.length);
        return c;
    }
    
    static Calendar parseDate(String date) {
        // Expects at least two characters.
        if (date.charAt(0)=='D' && date.charAt(1)==':')
            date = date.substring(2);
        // Deal with timezones
        int tzpos = Math.max(date.indexOf('+'), Math.max(date.indexOf('-'), date.indexOf('Z')));
        boolean hasTimeZone = tzpos>0;
        Calendar d;
        if (hasTimeZone) {
            String tz = date.substring(tzpos);
            date = date.substring(0, tzpos);
            int offset = 0;
            if (tz.charAt(0)!='Z') {
                int scale = tz.charAt(0)=='-' ? -60000 : 60000;
                // For "+05'30", "05" gives 300 minutes, the length above five adds "30", and the
                // 330 minutes scale to 19,800,000 ms.
                int minutes = Integer.parseInt(tz.substring(1, 3))*60;
                if (tz.length()>5)
                    minutes += Integer.parseInt(tz.substring(4, 6));
                offset = minutes*scale;
            }
            d = new GregorianCalendar(new SimpleTimeZone(offset, constants[2]));
        }
        else {
            d = new GregorianCalendar();
        }
        // Try and pick it to bits
        if (date.length()>0) {
            d.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
            date = date.substring(4);
        }
        if (date.length()>0) {
            d.set(Calendar.MONTH, Integer.parseInt(date.substring(0, 2))-1);
            date = date.substring(2);
        }
        if (date.length()>0) {
            d.set(Calendar.DATE, Integer.parseInt(date.substring(0, 2)));
            date = date.substring(2);
        }
        if (date.length()>0) {
            d.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(0, 2)));
            date = date.substring(2);
        }
        if (date.length()>0) {
            d.set(Calendar.MINUTE, Integer.parseInt(date.substring(0, 2)));
            date = date.substring(2);
        }
        if (date.length()>0) {
            d.set(Calendar.SECOND, Integer.parseInt(date.substring(0, 2)));
            date = date.substring(2);
        }
        return d;
    }

    /**
     * Uses the same offset arithmetic as the Calendar constructor, but with the local formatter
     * and no prefix.
     */
    static String formatDate(java.util.Calendar date) {
        java.util.Date date2 = date.getTime();
        int offset = date.get(Calendar.ZONE_OFFSET);
        if (date.getTimeZone().inDaylightTime(date2))
            offset += date.get(Calendar.DST_OFFSET);
        int mins = offset/60000;
        String tzs = mins==0 ? "" : mins>0 ? "" : "";
        if (mins<0)
            mins = -mins;
        if (mins!=0)
            tzs += (mins<600 ? "" : "")+mins/60+(mins%60<10 ? "" : "")+mins%60;
        return format(localDateFormat, date2)+tzs;
    }

    /* The two formatters are shared, and a DateFormat must not format for two threads at once */
    private static String format(DateFormat format, Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }
    
    public String toString() {
        String s = hasDescription() ? super.toString() : "";
        s += "";
        // Shows at most the first 20 bytes, with bytes 32 to 127 as characters and the rest in
        // hex; longer strings end with the constants[3] marker.
        for (int i=0;i<Math.min(20, bytes.length);i++) {
            if ((bytes[i]&0xff)>=32 && (bytes[i]&0xff)<=127)
                s += (char)(bytes[i]&0xff);
            else {
                String hs = ""+Integer.toHexString(bytes[i]&0xff);
                s += ""+hs.substring(hs.length()-2)+"";
            }
        }
        if (bytes.length>20)
            s += constants[3];
        return s+"";
    }

    private static char[] xorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x55;
        return chars;
    }

    /**
     * XORs each char in place with a repeating five-value key, then interns the result.
     */
    private static String xorString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++)
            chars[i] ^= new int[] {6, 37, 70, 39, 85}[i % 5];
        return new String(chars).intern();
    }
}

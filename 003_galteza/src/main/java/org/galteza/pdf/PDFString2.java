package org.galteza.pdf;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A PDF text string, written as <code>(...)</code> or, when forced to ASCII, as
 * <code>&lt;hex&gt;</code>. The value is held as text; text that does not fit in single
 * bytes is written as UTF-16 with a byte order mark, or, when the string was made for a
 * CJK font, as plain big-endian UTF-16.
 */
class PDFString2 extends PDFObject implements Comparable {
    private String value;
    private boolean unicode;
    private boolean hex;

    /**
     * A text string. The characters of a string read from a file are its bytes.
     */
    PDFString2(String value) {
        this(value, true);
    }

    /**
     * @param unicode true for text shown to the user, false for the two-byte codes of a
     * CJK font
     */
    PDFString2(String value, boolean unicode) {
        this.value = value;
        this.unicode = unicode;
    }

    PDFString2(byte[] bytes) {
        this(bytesToString(bytes));
    }

    PDFString2(Date date) {
        this(toCalendar(date));
    }

    /**
     * A date, as D:YYYYMMDDHHmmSS followed by the offset from UTC.
     */
    PDFString2(Calendar c) {
        this(formatDate(c));
    }

    private static Calendar toCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static String formatDate(Calendar c) {
        int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
        StringBuffer sb = new StringBuffer("D:");
        pad(sb, c.get(Calendar.YEAR), 4);
        pad(sb, c.get(Calendar.MONTH) + 1, 2);
        pad(sb, c.get(Calendar.DAY_OF_MONTH), 2);
        pad(sb, c.get(Calendar.HOUR_OF_DAY), 2);
        pad(sb, c.get(Calendar.MINUTE), 2);
        pad(sb, c.get(Calendar.SECOND), 2);
        if (offset == 0) {
            sb.append('Z');
        } else {
            sb.append(offset < 0 ? '-' : '+');
            pad(sb, Math.abs(offset) / 60, 2);
            sb.append('\'');
            pad(sb, Math.abs(offset) % 60, 2);
            sb.append('\'');
        }
        return sb.toString();
    }

    private static void pad(StringBuffer sb, int n, int digits) {
        String s = Integer.toString(n);
        for (int i = s.length(); i < digits; i++)
            sb.append('0');
        sb.append(s);
    }

    /**
     * Write the string as hexadecimal digits rather than as a literal.
     */
    void forceASCII(boolean hex) {
        this.hex = hex;
    }

    /**
     * The bytes of the string as it is written before any encryption.
     */
    byte[] getBytes() {
        if (!unicode)
            return utf16(false);
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 255)
                return utf16(true);
        }
        return stringToBytes(value);
    }

    byte[] getRawString() {
        return getBytes();
    }

    private byte[] utf16(boolean bom) {
        int o = bom ? 2 : 0;
        byte[] b = new byte[o + value.length() * 2];
        if (bom) {
            b[0] = (byte)0xFE;
            b[1] = (byte)0xFF;
        }
        for (int i = 0; i < value.length(); i++) {
            b[o + i * 2] = (byte)(value.charAt(i) >> 8);
            b[o + i * 2 + 1] = (byte)value.charAt(i);
        }
        return b;
    }

    /**
     * The text of the string: UTF-16 when it starts with a byte order mark, otherwise one
     * character a byte.
     */
    String getContent() {
        return getContent(true);
    }

    /**
     * @param unicode whether a leading byte order mark makes the rest UTF-16
     */
    String getContent(boolean unicode) {
        if (unicode && this.unicode && value.length() >= 2 && value.charAt(0) == 0xFE && value.charAt(1) == 0xFF) {
            StringBuffer sb = new StringBuffer();
            for (int i = 2; i + 1 < value.length(); i += 2)
                sb.append((char)((value.charAt(i) << 8) | (value.charAt(i + 1) & 0xFF)));
            return sb.toString();
        }
        return value;
    }

    /**
     * Parse a date string of the form D:YYYYMMDDHHmmSSOHH'mm', where every part after the
     * year may be left out.
     */
    Calendar getAsDate() {
        String s = getContent();
        if (s.startsWith("D:"))
            s = s.substring(2);
        int[] parts = { 0, 1, 1, 0, 0, 0 };
        int[] lengths = { 4, 2, 2, 2, 2, 2 };
        int p = 0;
        for (int i = 0; i < parts.length && p + lengths[i] <= s.length() && Character.isDigit(s.charAt(p)); i++) {
            parts[i] = Integer.parseInt(s.substring(p, p + lengths[i]));
            p += lengths[i];
        }
        TimeZone zone = TimeZone.getTimeZone("UTC");
        if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
            String digits = s.substring(p + 1).replaceAll("[^0-9]", "");
            int hours = digits.length() >= 2 ? Integer.parseInt(digits.substring(0, 2)) : 0;
            int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
            int offset = (hours * 60 + minutes) * 60000;
            zone.setRawOffset(s.charAt(p) == '-' ? -offset : offset);
        }
        Calendar c = Calendar.getInstance(zone);
        c.clear();
        c.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
        return c;
    }

    byte[] toBytes(PDF pdf, int id, int gen) {
        byte[] b = getBytes();
        if (pdf != null && pdf.getEncryption() != null)
            b = pdf.getEncryption().encrypt(b, id, gen);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 2);
        if (hex) {
            String digits = "0123456789ABCDEF";
            out.write('<');
            for (int i = 0; i < b.length; i++) {
                out.write(digits.charAt((b[i] >> 4) & 0xF));
                out.write(digits.charAt(b[i] & 0xF));
            }
            out.write('>');
        } else {
            out.write('(');
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xFF;
                if (c == '(' || c == ')' || c == '\\') {
                    out.write('\\');
                    out.write(c);
                } else if (c == '\r') {
                    out.write('\\');
                    out.write('r');
                } else if (c == '\n') {
                    out.write('\\');
                    out.write('n');
                } else {
                    out.write(c);
                }
            }
            out.write(')');
        }
        return out.toByteArray();
    }

    public int compareTo(Object o) {
        return getContent().compareTo(((PDFString2)o).getContent());
    }

    public boolean equals(Object o) {
        return o instanceof PDFString2 && getContent().equals(((PDFString2)o).getContent());
    }

    public int hashCode() {
        return getContent().hashCode();
    }

    /**
     * The string as written, without encryption: "(text)".
     */
    public String toString() {
        return bytesToString(toBytes(null, 0, 0));
    }
}

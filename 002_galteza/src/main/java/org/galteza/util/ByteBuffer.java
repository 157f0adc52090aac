package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Similar to a String, but the constructors are different, and most
 * importantly this interprets the byte back to a 0-255 character
 * rather than a unicode character. Allows substringing without copy.
 * This is useful because a substring "looks like" a string when
 * it actually isn't
 */
public final class ByteBuffer {
    private final byte[] data;
    private int offset, count;

    /**
     * Construct a ByteBuffer wrapping the supplied byte array
     */
    public ByteBuffer(byte[] b) {
        this.data = b;
        this.count = b.length;
        this.offset = 0;
    }
    
    /**
     * Construct a ByteBuffer wrapping the sub-section of the supplied
     * byte array. The data isn't copied.
     */
    public ByteBuffer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.count = length;
    }
    
    /**
     * Construct a new ByteBuffer from a String. The string should have
     * no chars above 255.
     */
    public ByteBuffer(String s) {
        offset = 0;
        count = s.length();
        data = new byte[count];
        for (int i=0;i<count;i++)
            data[i] = (byte)s.charAt(i);
    }
    
    /**
     * Construct a new ByteBuffer from another ByteBuffer. The data isn't copied
     */
    public ByteBuffer(ByteBuffer bb) {
        this(bb.data, bb.offset, bb.count);
    }
    
    /**
     * Returns true if the other object has the same value, whether
     * it is a ByteBuffer or a String. A null is never equal.
     */
    public boolean equals(Object o) {
        if (o==null) {
            return false;
        } else if (o instanceof String) {
            String s = (String)o;
            if (s.length() != count)
                return false;
            for (int i=0;i<count;i++) {
                if (s.charAt(i) != (data[offset+i]&0xff))
                    return false;
            }
            return true;
        } else if (o instanceof ByteBuffer) {
            ByteBuffer bb = (ByteBuffer)o;
            if (bb==this || (bb.data==data && bb.offset==offset && bb.count==count)) {
                return true;
            } else if (bb.count != count) {
                return false;
            }
            for (int i=0;i<count;i++) {
                if (data[offset+i]!=bb.data[bb.offset+i])
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the hash code of the String with the same value, as equal objects share it
     */
    public int hashCode() {
        return toString().hashCode();
    }
    
    /**
     * Change the current object to point to a sub-section of
     * the data currently referenced by this ByteBuffer
     */
    public void substringInline(int start, int end) {
        if (start<0)
            throw new StringIndexOutOfBoundsException(messages[2]+start);
        if (end>count)
            throw new StringIndexOutOfBoundsException(messages[1]+end+messages[3]+count);
        if (start>end)
            throw new StringIndexOutOfBoundsException(messages[2]+start+messages[0]+end);
        offset+=start;
        count=end-start;
    }
    
    /**
     * Return the length of this object
     */
    public int length() {
        return count;
    }
    
    /**
     * Turn this object into a string, where each byte in the buffer
     * becomes a char whose value is the same as the byte value
     */
    public String toString() {
        char[] c = new char[count]; 
        for (int i=0;i<count;i++) {
            c[i] = (char)(data[offset+i]&0xff);
        }
        return new String(c);
    }
    
    /**
     * Return a copy of the bytes referenced by this object
     */
    public byte[] toByteArray() {
        byte[] b = new byte[count];
        System.arraycopy(data,offset,b,0,count);
        return b;
    }
    
    /**
     * Write the data directly to the supplied OutputStream
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(data,offset,count);
    }

    public char charAt(int i) {
        if (i<0 || i>=count)
            throw new StringIndexOutOfBoundsException(i);
        return (char)(data[offset+i]&0xff);
    }
    
    public int indexOf(char c) {
        byte b = (byte)c;
        for (int i=0;i<count;i++) {
            if (data[offset+i]==b)
                return i;
        }
        return -1;
    }
    
    /**
     * Return this object as an int. A NumberFormatException will be
     * thrown if there are any characters besides "-" and "0123456789"
     */
    public int parseInt() {
        int n = 0;
        int i = 0;
        byte b = data[offset];
        boolean neg = false;
        if (b=='-') {
            if (count==1)
                throw new NumberFormatException();
            neg = true;
            i = 1;
            b = data[offset+1]; 
        }
        while (i<count) {
            if (b<'0' || b>'9')
                throw new NumberFormatException();
            n = n*10 + (b-'0');
            i++;
            if (i<count)
                b = data[offset + i];
        }
        return neg ? -n : n;
    }
    
    public float parseFloat() {
        return Float.parseFloat(toString());
    }
    private static String[] messages = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };
    private static char[] toXorChars(String chars) {
        char[] b = chars.toCharArray();
        if (b.length == 1)
            b[0]^=4;
        return b;
    }
    
    private static String fromXorChars(char[] b) {
        for (int i=0,j=b.length;i<j;i++) {
            switch (i%5) {
                case 0: b[i]^='\f';break;
                case 1: b[i]^='q';break;
                case 2: b[i]^='<';break;
                case 3: b[i]^='\001';break;
                default: b[i]^='\004';
            }
        }
        return new String(b).intern();
    }
}

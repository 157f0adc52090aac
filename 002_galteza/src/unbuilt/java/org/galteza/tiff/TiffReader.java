/*
 * Reads TIFF header fields and values from an in-memory byte array, decoding multi-byte numbers in
 * the byte order the header declares. The constructor sets bigEndian from the first two bytes, and
 * every later decode depends on it. The getters without a position read at a cursor and advance
 * it, while those taking a position read there and leave the cursor unchanged.
 */
package org.galteza.tiff;

import java.io.IOException;

class TiffReader {
    private byte[] data;
    private int pos;
    private boolean bigEndian;

    public TiffReader(byte[] data) throws IOException {
        this.data = data;
        this.pos = 0;
        // This read happens before bigEndian is set, so it decodes little-endian; both accepted
        // marks repeat one byte, so the byte order does not affect the match.
        switch (getShort()) {
        case 0x4D4D: bigEndian=true; break;
        case 0x4949: bigEndian=false; break;
        default: throw new IOException(messages[3]);
        }
        // Once the order is known, the next two bytes must decode to 42 or the data is rejected.
        if (getShort()!=42)
            throw new IOException(messages[2]);
    }

    public boolean isBig() {
        return bigEndian;
    }

    public int tell() {
        return pos;
    }

    public void seek(int n) {
        this.pos=n;
    }

    public short getByte() {
        return getByte(pos++);
    }
    
    public int getShort() {
        int p=pos;
        pos+=2;
        return getShort(p);
    }
    
    public int getLong() {
        int p=pos;
        pos+=4;
        return getLong(p);
    }

    public byte getSByte() {
        int sb = getSByte(pos++);
        return (byte)sb;
    }
    
    public short getSShort() {
        int p=pos;
        pos+=2;
        return getSShort(p);
    }
    
    public int getSLong() {
        int p=pos;
        pos+=4;
        return getSLong(p);
    }

    public double getRational() {
        int p=pos;
        pos+=8;
        return getRational(p);
    }

    public double getSRational() {
        int p=pos;
        pos+=8;
        return getSRational(p);
    }

    public byte getSByte(int p) {
        return (byte)(data[p]);
    }
    
    public short getSShort(int pos) {
        // The high byte goes through getSByte so its sign carries into the result, and the low
        // byte through getByte so it adds 0 to 255; big-endian FF FE gives (-1<<8)+254 = -2.
        return (short)(bigEndian?(getSByte(pos)<<8)+getByte(pos+1):(getSByte(pos+1)<<8)+getByte(pos));
    }
    
    public int getSLong(int pos) {
        // Same pattern as getSShort: the signed upper half shifted by 16 plus the unsigned lower
        // half.
        return bigEndian?(getSShort(pos)<<16)+getShort(pos+2):(getSShort(pos+2)<<16)+getShort(pos);
    }

    public short getByte(int p) {
        return (short)(data[p] & 0xff);
    }
    
    public int getShort(int pos) {
        return bigEndian?(getByte(pos)<<8)+getByte(pos+1):(getByte(pos+1)<<8)+getByte(pos);
    }
    
    public int getLong(int pos) {
        // A top byte of 0x80 or more lands in the sign bit, so values of 2^31 and above come back
        // negative.
        return bigEndian ? (getByte(pos)<<24)+(getByte(pos+1)<<16)+(getByte(pos+2)<<8)+getByte(pos+3) : (getByte(pos+3)<<24)+(getByte(pos+2)<<16)+(getByte(pos+1)<<8)+getByte(pos);
    }

    public double getRational(int pos) {
        // A zero denominator gives infinity or NaN rather than an exception.
        return getLong(pos)/(double)getLong(pos+4);
    }

    public double getSRational(int pos) {
        return getSLong(pos)/(double)getSLong(pos+4);
    }
    
    public byte[] getBytes(int len) {
        int p=pos;
        byte[] b=new byte[len];
        System.arraycopy(data,p,b,0,len);
        pos+=len;
        return b;
    }
    
    public byte[] getBytes(int pos,int len) {
        byte[] b=new byte[len];
        System.arraycopy(data,pos,b,0,len);
        return b;
    }
    
    public String getString(int len) {
        String s=getString(pos,len);
        // The cursor moves by the full len, even when the string ended early at a zero byte.
        pos+=len;
        return s;
    }
    
    public String getString(int pos,int len) {
        int i=pos;
        // Stops at the first zero byte within len, so a terminator and anything after it are
        // dropped.
        while (i<pos+len && data[i]!=0)
            i++;
        try {
            return new String(data,pos,i-pos,messages[0]);
        } catch (IOException e) {
            throw new InternalError(messages[1]);
        }
    }
    
    public byte[] getBuffer() {
        // Returns the backing array itself, so writes to it change what later reads return.
        return data;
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
            b[0]^=5;
        return b;
    }
    private static String fromXorChars(char[] b) {
        for (int i=0,j=b.length;i<j;i++) {
            switch (i%5) {
                case 0: b[i]^='|';break;
                case 1: b[i]^='9';break;
                case 2: b[i]^='D';break;
                case 3: b[i]^='K';break;
                default: b[i]^=0x05;
            }
        }
        return new String(b).intern();
    }
}

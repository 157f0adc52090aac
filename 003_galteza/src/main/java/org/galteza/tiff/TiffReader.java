/*
 * Reads TIFF header and field values from a byte array in the byte order that the header declares.
 * The constructor checks the byte-order mark and the value 42, leaving the cursor at offset 4.
 * Relative getters read at the cursor and advance it by the value size, while the offset variants
 * leave it alone. Every multi-byte value is assembled from single bytes according to big.
 */
package org.galteza.tiff;

import java.io.IOException;

class TiffReader {

    public TiffReader(byte[] buf) throws IOException {
        data = buf;
        pos = 0;
        // The mark is read before big is set, which works because both accepted marks repeat the
        // same byte twice: 0x4d4d is big-endian and 0x4949 little-endian.
        int magic = getShort();
        if (magic == 0x4d4d)
            big = true;
        else if (magic==0x4949)
            big = false;
        else
            throw new IOException("TIFF: not a TIFF image - no magic number");
        if (getShort()!=0x2a)
            throw new IOException("TIFF: Not a TIFF image - no version marker");
    }
    
    public boolean isBig() { return big; }
    public int tell() { return pos; }
    public void seek(int pos) { this.pos = pos; }
    /**
     * Each relative getter advances pos first and passes the old position, e.g. getLong at pos 8
     * reads bytes 8–11 and leaves pos at 12.
     */
    public byte getSByte() {return getSByte(++pos - 1); }
    public short getSShort() {return getSShort((pos += 2) - 2); }
    public int getSLong() {return getSLong((pos += 4) - 4); }
    public double getRational() {return getRational((pos += 8) - 8); }
    public short getByte() {return getByte(++pos - 1); }
    public int getShort() {return getShort((pos += 2) - 2); }
    public int getLong() {return getLong((pos += 4) - 4); }
    public double getSRational() {return getSRational((pos += 8) - 8); }

    public byte getSByte(int ofs) {
        return data[ofs];
    }
    
    public short getSShort(int ofs) {
        // A signed high byte plus an unsigned low byte: the bytes 0xff, 0xfe give -2.
        return (short) (big?((getSByte(ofs)<<8)+getByte(ofs+1)):((getSByte(ofs+1)<<8)+getByte(ofs)));
    }

    public int getSLong(int ofs) {
        return big?((getSShort(ofs)<<16)+getShort(ofs+2)):((getSShort(ofs+2)<<16)+getShort(ofs));
    }

    public short getByte(int ofs) {
        return (short)((data[ofs]<0)?(256+data[ofs]):data[ofs]);
    }

    public int getShort(int ofs) {
        return big?((getByte(ofs)<<8)+getByte(ofs + 1)):((getByte(ofs+1)<<8)+getByte(ofs));
    }

    /**
     * Example: the little-endian bytes 01 02 03 04 give 0x04030201.
     */
    public int getLong(int ofs) {
        return big?((getByte(ofs)<<24) +(getByte(ofs+1)<<16)+(getByte(ofs+2)<<8) +getByte(ofs+3)):
                    ((getByte(ofs+3)<<24)+(getByte(ofs+2)<<16)+(getByte(ofs+1)<<8) +getByte(ofs));
    }

    /**
     * The division is done in double, so a zero denominator gives infinity or NaN instead of
     * throwing.
     */
    public double getRational(int ofs) {
        long num = getLong(ofs);
        long denom = getLong(ofs+4);
        return (double)num / denom;
    }

    public double getSRational(int ofs) {
        long num = getSLong(ofs);
        long denom = getSLong(ofs+4);
        return (double)num / denom;
    }

    public byte[] getBytes(int len) {
        byte[] buf = new byte[len];
        System.arraycopy(data, pos, buf, 0, len);
        pos+=len;
        return buf;
    }
    
    public byte[] getBytes(int ofs, int len) {
        byte[] buf = new byte[len];
        System.arraycopy(data, ofs, buf, 0, len);
        return buf;
    }

    public String getString(int len) {
        String ret = getString(pos, len);
        pos += len;
        return ret;
    }

    /**
     * Reads at most len bytes as ISO-8859-1 and stops at the first zero byte; getString(int) still
     * advances pos by the full len.
     */
    public String getString(int ofs, int len) {
        int end = ofs;
        while (end<ofs+len && data[end]!=0) end++;
        try {
            return new String(data, ofs, end - ofs, "ISO-8859-1");
        } catch (IOException e) {
            throw new InternalError("No ISO-8859-1 encoding");
        }
    }
    
    /**
     * Returns the backing array itself, so writes through it change what the reader sees.
     */
    public byte[] getBuffer() {
        return data;
    }
    
    private byte[] data;
    private int pos;
    private boolean big;
    
}

package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that provides access to data from <em>within</em>
 * bytes. Each call to {@link #read} puts the data in the lower 8
 * bits of the <code>int</code> returned. Each call to {@link #readBitField}
 * will return a number between 0 and 2^{@link #getBitFieldSize} exclusive,
 * depending on the bit-endian ordering set.
 * <p/>
 * When fetching two regular bytes, these streams will return
 * the same value:
 * <ul>
 * <li><code>read();read();</code></li>
 * <li><code>setBitFieldSize(8);readBitField();readBitField();</code></li>
 * </ul>
 * In fact, the former simply calls the latter, with a saved (and
 * restored) bitfield size.
 */
public class BitStreamInputStream extends FilterInputStream {
    private int bitsRemaining;
    private int currentByte;
    private int bitFieldSize;
    private final boolean msbFirst;
    
    /**
     * Construct a BitStreamInputStream wrapping the specified
     * <code>InputStream</code>, assuming LSB-ordered bit fields
     */
    public BitStreamInputStream(InputStream in) {
        this(in,false);
    }
    
    /**
     * Construct a BitStreamInputStream wrapping the specified
     * <code>InputStream</code>, assuming MSB ordered bit fields
     * when <code>msbFirst</code> is true, or LSB ordered bit
     * fields when false
     */
    public BitStreamInputStream(InputStream in, boolean msbFirst) {
        super(in);
        setBitFieldSize(8);
        bitsRemaining=0;
        this.msbFirst=msbFirst;
    }

    /**
     * Set the size that {@link #readBitField} should read. Valid
     * values are 1-32
     */
    public void setBitFieldSize(int n) throws IllegalArgumentException {
        if (n>32 || n<1)
            throw new IllegalArgumentException(messages[1]+n+messages[0]);
        bitFieldSize=n;
    }
    
    /**
     * Get the size that {@link #readBitField} should read
     */
    public int getBitFieldSize() {
        return bitFieldSize;
    }
    
    /**
     * Read the next bitfield, the size of which is determined
     * by {@link #getBitFieldSize}. If the end of the underlying stream is
     * reached, -1 is returned
     */
    public int readBitField() throws IOException {
        int remaining = bitFieldSize;
        int result = 0;
        while (remaining>0) {
            if (bitsRemaining==0) {
                if ( (currentByte=in.read()) < 0) {
                    return -1;
                }
                bitsRemaining = 8;
            }
            int extract = Math.min(remaining, bitsRemaining);
            int bf = 0;
            if (extract==8)
                bf = currentByte;
            else {
                int mask = (1<<extract)-1; // binary 111...
                int shift = msbFirst ? bitsRemaining-extract : (8-bitsRemaining); // 0(lsb) to 7(msb)
                mask <<= shift;
                bf = (int)(currentByte & mask) >> shift;
            }
            bitsRemaining-=extract;
            result |= (bf&0xff)<<(msbFirst ? remaining-extract : (bitFieldSize-remaining));
            remaining-=extract;
        }
        return result;
    }

    /**
     * Same as {@link #readBitField}
     * after temporarily setting the bitfield size to 8.
     */
    public int read() throws IOException {
        int oldsize = getBitFieldSize();
        setBitFieldSize(8);
        try {
            return readBitField();
        } finally {
            setBitFieldSize(oldsize);
        }
    }
    /**
     * Reads up to <code>howmuch</code> bytes using {@link #read}, returning
     * the number of bytes read, or -1 if the end of the stream was reached
     * before the first byte.
     */
    public int read(byte[] b, int pos, int howmuch) throws IOException {
        if (howmuch<=0)
            return 0;
        int cnt = 0;
        int ch = read(); // Always read one char
        if (ch==-1)
            return -1;
        b[pos+cnt++] = (byte)ch;
        try {
            while (cnt<howmuch) {
                ch = read();
                if (ch==-1)
                    break;
                if (b!=null)
                    b[pos+cnt] = (byte)ch;
                cnt++;
            }
        } catch (IOException e) {}
        return cnt;
    }
    
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    public long skip(long k) throws IOException {
        long len = 0;
        while (len<k) {
            if (read()<0)
                break;
            len++;
        }
        return len;
    }

    private static String[] messages = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };
    private static char[] toXorChars(String chars) {
        char[] b = chars.toCharArray();
        if (b.length == 1)
            b[0]^=47;
        return b;
    }
    
    private static String fromXorChars(char[] b) {
        for (int i=0,j=b.length;i<j;i++) {
            switch (i%5) {
                case 0: b[i]^='Q';break;
                case 1: b[i]^='k';break;
                case 2: b[i]^='E';break;
                case 3: b[i]^='\'';break;
                default: b[i]^='/';
            }
        }
        return new String(b).intern();
    }
}

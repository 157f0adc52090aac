package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that outputs at the level of individual bits. When
 * a bitsize is specified, each call to {@link #write(int)} writes the
 * specified number of bits to the stream. e.g. a bitsize of 3 will cause
 * the numbers (7,2,4,0,1,1) to be encoded as the three-bit values
 * (111,010,100,000,001,001) which will be packed into the bytes of the
 * underlying stream, most significant bit first.
 */
public final class BitStreamOutputStream extends FilterOutputStream {
    protected int bitsToGo, bitsize, buf;
    
    public BitStreamOutputStream(OutputStream out) {
        super(out);
        setBitSize(8);
        bitsToGo=8;
        buf=0;
    }
    
    public void setBitSize(int n) throws IllegalArgumentException {
        if (n>32 || n<1)
            throw new IllegalArgumentException(messages[1]+n+messages[0]);
        bitsize=n;
    }

    /**
     * Write the lower <code>bitsize</code> bits of <code>value</code> to the underlying
     * output stream.
     */
    public void write(int value) throws IOException {
        write(value, bitsize);
    }

    /**
     * Write the lower <code>bitsize</code> bits of <code>value</code> to the underlying
     * output stream.
     */
    public void write(int value, int bitsize) throws IOException {
        value &= -1>>>(32-bitsize);
        if (bitsize<bitsToGo) {
            bitsToGo-=bitsize;
            buf |= (value<<bitsToGo);
        } else if (bitsize==bitsToGo) {
            out.write(buf | value);
            buf=0;
            bitsToGo=8;
        } else {
            int btw = bitsize-bitsToGo;
            out.write(buf | (value>>btw));
            while (btw>=8) {
                btw-=8;
                out.write((value>>btw)&0xff);
            }
            bitsToGo=8-btw;
            buf = (value<<bitsToGo)&0xff;
        }
    }    

    public void flush() throws IOException {
        if (bitsToGo<8)
            write(0, bitsToGo);
        super.flush();
    }
    
    public void close() throws IOException {
        flush();
        super.close();
    }
    private static String[] messages = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };
    private static char[] toXorChars(String chars) {
        char[] b = chars.toCharArray();
        if (b.length == 1)
            b[0]^=97;
        return b;
    }
    
    private static String fromXorChars(char[] b) {
        for (int i=0,j=b.length;i<j;i++) {
            switch (i%5) {
                case 0: b[i]^='j';break;
                case 1: b[i]^='e';break;
                case 2: b[i]^='z';break;
                case 3: b[i]^='p';break;
                default: b[i]^='a';
            }
        }
        return new String(b).intern();
    }
}

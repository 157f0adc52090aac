package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a {@link java.io.OutputStream} interface onto any other OutputStream that 
 * counts the number of bytes written to it.<p>
 * It is not synchronized.
 */
public class CountingOutputStream extends FilterOutputStream {
    protected int pos=0;
    
    public CountingOutputStream(OutputStream out) {
        super(out);
    }
    public OutputStream getUnderlying() {
        return out;
    }

    public void write(String s) throws IOException {
        final int len=s.length(); char ch;
        for (int i=0;i<len;i++) {
            ch=s.charAt(i); if (ch>0xFF) ch='?';
            out.write((byte)ch&0xFF); 
        }
        pos+=s.length();
    }

    public void write(int b) throws IOException {
        out.write(b); pos++;
    }

    public void write(byte[] buf,int off,int len) throws IOException {
        out.write(buf,off,len); pos+=len;
    }

    public int tell() {
        return pos;
    }

    public String toString() {
        return super.toString() + "(" + out.toString() + ")";
    }
}

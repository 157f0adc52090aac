package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 *
 * Simple wrapper for byte arrays and files that emulates
 * the DataInputStream in a random-access fashion.
 *
 */
public class SeekableInputStream {

    private static String[] strings = {
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars(""))
    };

    protected final byte[] in;
    protected byte[] bin;
    protected final RandomAccessFile file;
    protected int pos, markpos;

    protected SeekableInputStream() {
        bin = null;
        in = null;
        file = null;
        markpos = pos = 0;
    }

    /**
     * Construct a SeekableInputStream which reads from a given InputStream. The InputStream
     * can only support up to Integer.MAX_VALUE bytes
     */
    public SeekableInputStream(InputStream in) throws IOException {
        // Can't assume InputStream supports reading backwards, so need
        // to copy out the entire stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[in.available() + 1024];
        int l;
        while ((l = in.read(bytes, 0, bytes.length)) >= 0) {
            out.write(bytes, 0, l);
        }
        this.in = out.toByteArray();
        this.file = null;
    }
    
    /**
     * Construct a SeekableInputStream which reads from the given bytes.
     * These bytes are used directly, not copied, so don't modify them
     * while using them.
     */
    public SeekableInputStream(byte[] in) {
        this.in = in;
        this.markpos = pos = 0;
        this.file = null;
    }

    /** 
     * Construct a SeekableInputStream which reads from a given file. This
     * will only support files of less than 2<sup>31</sup>-1 bytes
     */
    public SeekableInputStream(File file) throws IOException {
        in = null;
        this.file = new RandomAccessFile(file, "");
        if (this.file.length() >= Integer.MAX_VALUE) {
          throw new IOException(strings[0] + file + strings[1]);
        }
    }

    /**
     * Close the SeekableInputStream and any underlying file it's reading from. 
     */
    public void close() throws IOException {
        if (file != null)
            file.close();
    }

    /**
     * Read a single byte from the stream, or -1 at the end of the stream. 
     */
    public int read() throws IOException {
        if (file == null) {
            if (pos >= in.length)
                return -1;
            return ((int)(in[pos++]))&0xFF;
        }
        else
            return file.read();
    }

    /**
     * Search the stream for a given byte array, leaving the
     * current position at the start of the byte array should
     * it be found, and returning false if no match occurs.
     */
    public boolean search(byte[] b) throws IOException {
        return search(b, Integer.MAX_VALUE);
    }

    /**
     * Search the stream for a given byte array, trying at most
     * "max" starting points. If found, the current position is
     * left at the start of the byte array and true is returned,
     * otherwise false is returned.
     */
    public boolean search(byte[] b, int max) throws IOException {
        final int[] bb = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            bb[i] = ((int)(b[i]))&0xFF;
        }
        int len = b.length;
        int n = 0;
        int c;
        do {
            int m = 0;
            n++;
            int start = tell();
            c = read();
            while (m < len && c == bb[m]) {
                m++;
                c = read();
            }
            if (m == len) {
                seek(start);
                return true;
            }
            if (m > 0)
                seek(start + 1);
        } while (c != -1 && n < max);
        return false;

    }

    /**
     * Move forwards in the stream by the given number of bytes,
     * or backwards if the number is negative.
     */
    public void skip(int npos) throws IOException {
        seek(tell() + npos);
    }
    
    /**
     * Record the current position in the stream, and when reset()
     * is called the stream will return to this position
     */
    public void mark(int npos) throws IOException {
        markpos = tell();
    }

    /**
     * Reset the position in the stream, as recorded by mark()
     */
    public void reset() throws IOException {
        seek(markpos);
    }


    /** 
     * Return the bytes which this stream is reading, starting at position 0
     */
    public byte[] getBuffer() throws IOException {
        if (in == null) {
            if (bin == null) {
                bin = new byte[length()];
                int p = 0, l = 0;
                long fp = file.getFilePointer();
                file.seek(0);
                while (p < bin.length && (l = file.read(bin, p, bin.length - p)) > 0) {
                    p += l;
                }
                file.seek(fp);
            }
            return bin;
        }
        else
            return in;
    }

    /**
     * Read in a number of bytes, as per DataInput
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Read in a number of bytes, as per DataInput
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (file == null) {
            if (len > 0 && pos >= in.length)
                return -1;
            if (pos + len > in.length)
                len = in.length - pos;
            System.arraycopy(in, pos, b, off, len);
            pos += len;            
            return len;
        }
        else
            return file.read(b, off, len);
    }

    /**
     * Jump to the location in the stream. 
     */
    public void seek(int pos) throws IOException {
        if (file == null)
            this.pos = (int)pos;
        else
            file.seek(pos);
    }

    /**
     * Move the stream back one byte
     */
    public void unread() throws IOException {
        seek(tell()-1);
    }

    /**
     * Return the current position in the stream
     */
    public int tell() throws IOException {
        if (file == null)
            return pos;
        else
            return (int)file.getFilePointer();
    }

    /**
     * Return the length of the stream
     */
    public int length() throws IOException {
        if (file == null)
            return in.length;
        else
            return (int)file.length();
    }

    /**
     * Return the entire contents of the InputStream as a byte array. 
     * The InputStream is reset first if it supports it, and is
     * closed upon completion.
     */
    public static final byte[] loadStream(InputStream in) throws IOException {
        try {
            in.reset();
        } catch (IOException e) {}
        byte[] b = new byte[in.available() + 1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int l;
        while ((l = in.read(b)) != -1) {
            out.write(b, 0, l);
        }
        out.close();
        in.close();
        return out.toByteArray();
    }
    
    private static char[] toScrambledChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x54;
            
        return chars;
    }
    
    private static String unscramble(final char[] chars) {
        char[] out = chars;        
        for (int i = 0, l = out.length; i < l; i++) {
            out[i] ^= (i % 5 == 0) ? 0x6C :
                      (i % 5 == 1) ? 0x3C :
                      (i % 5 == 2) ? 0x2A :
                      (i % 5 == 3) ? 0x3F : 0x54;
        }
        return new String(out).intern();
    }
    
}

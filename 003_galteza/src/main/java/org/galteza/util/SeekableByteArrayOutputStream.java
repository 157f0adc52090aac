package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This OutputStream stores data in memory, like {@link ByteArrayOutputStream} but
 * in addition allows writing and inserting data in the middle of the stream,
 * like a RandomAccessFile.
 */
public class SeekableByteArrayOutputStream extends ByteArrayOutputStream {

    /** current insert position */
    protected int pos;
    /**
     * bytes always refers to the same array as the inherited buf, so inherited methods such as
     * toByteArray() and size() see what this class writes. Every reallocation must set both.
     */
    private byte[] bytes;
    private boolean closed;
    /** 
     * Whether writes overwrite existing data rather than inserting it.
     */
    protected boolean overwrite; 

    /**
     * Create a SeekableByteArrayOutputStream with an initial buffer
     * size of 256.
     */
    public SeekableByteArrayOutputStream() {
        this(256);
    }

    /**
     * Create a SeekableByteArrayOutputStream with an initial buffer
     * size of <code>size</code>.
     * @throws IllegalArgumentException if size is negative
     */
    public SeekableByteArrayOutputStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        this.buf = bytes = new byte[size];
    }

    /**
     * Seek to a position in the stream. If newPos is outside the range of {0, {@link #count}}
     * then an IllegalArgumentException will be thrown.
     * @throws IllegalArgumentException if newPos is outside the range of {0, count}
     */
    public void seek(int newPos) {
        // newPos may equal count, which puts the position at the end so that writes append.
        if (newPos >= 0 && newPos <= count) {
            pos = newPos;
        } else {
            throw new IllegalArgumentException("Position " + newPos + " is outside range 0 to " + (count - 1));
        }
    }

    /** 
     * Returns the current insert position in the stream.
     */
    public int tell() {
        return pos;
    }

    /** 
     * Set to overwrite, rather than insert, mode. In insert mode
     * (which is the default), if you write three bytes to an empty
     * stream, then you go back to position 0 and write one byte,
     * you will get four bytes. In overwrite mode, you will get three.
     */
    public void setOverwriteMode() {
        overwrite = true;
    }

    /** 
     * Set to insert, rather than overwrite, mode.
     */
    public void setInsertMode() {
        overwrite = false;
    }

    /**
     * Set the length of the stream to the specified <code>newLength</code>.
     * If the length is increased, the buffer will be zero-padded to the
     * new length. The position is set to the new length, so for example
     * after <code>setLength(0)</code> the stream is empty and the position is 0.
     * @throws IllegalArgumentException if newLength is negative
     */
    public void setLength(int newLength) {
        if (newLength<0) {
            throw new IllegalArgumentException("Length "+newLength+" is negative");
        }
        // Bytes between count and the end of the array may hold data from before a shrink, so
        // growing zero-fills them explicitly.
        if (newLength>count) {
            if (newLength > bytes.length) {
                ensureCapacity(newLength);
            }
            for (int i=count;i<newLength;i++) {
                bytes[i] = 0;
            }
        }
        pos = newLength;
        count = newLength;
    }

    private final void ensureCapacity(int minCapacity) {
        // grow to at least double the current size
        if (minCapacity < (bytes.length << 1)) {
            minCapacity = bytes.length << 1;
        }
        byte[] newBytes = new byte[minCapacity];
        System.arraycopy(bytes, 0, newBytes, 0, count);
        bytes = newBytes;
        buf = newBytes;
    }

    /**
     * Writes the specified byte to this byte array output stream.
     */
    public synchronized void write(int b) {
        ensureOpen();
        int newcount = count;
        // Overwriting at the end has nothing to replace, so it grows the stream like an insert.
        if (!overwrite || pos==count) {
            newcount++;
            if (newcount > bytes.length) {
                ensureCapacity(newcount);
            }
            // Insert mode shifts the tail right by one. For example, with count 3 and pos 0, bytes
            // 0..2 move to 1..3 and count becomes 4.
            if (pos != count) {
                System.arraycopy(bytes, pos, bytes, pos + 1, count - pos);
            }
        }
        bytes[pos] = (byte) b;
        count = newcount;
        pos++;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array 
     * starting at offset <code>off</code> to this byte array output stream.
     */
    public synchronized void write(byte b[], int off, int len) {
        ensureOpen();
        // The (off + len) < 0 test catches int overflow of the sum.
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException("offset " + off + " and length " + len + " outside range 0-" + b.length);
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        if (overwrite) {
            // In overwrite mode only the part running past count adds length. For example, with
            // count 10, pos 8 and len 5, two bytes are replaced and three added, so newcount is
            // 13.
            newcount -= len < (count-pos) ? len : (count-pos);
        }
        if (newcount > bytes.length) {
            ensureCapacity(newcount);
        }
        if (!overwrite) {
            if (pos != count) {
                // Insert mode moves the tail right by len before the new bytes are copied into the
                // gap.
                System.arraycopy(bytes, pos, bytes, pos+len, count - pos);
            }
        }
        System.arraycopy(b, off, bytes, pos, len);
        count = newcount;
        pos += len;
    }

    /**
     * Write the bytes in the specified buffer to this byte array output stream.
     */
    public synchronized void write(byte b[]) {
        write(b, 0, b.length);
    }

    /**
     * Writes all of the data available from the specified InputStream to
     * this stream.
     */
    public synchronized void write(InputStream in) throws IOException {
        ensureOpen();
        // The buffer is only a chunk size; reading continues until end of stream, whatever
        // available() reported.
        byte b[] = new byte[in.available()+1024];
        int i,off=0;
        while ((i=in.read(b))!=-1) {
            write(b,0,i);
        }
    }

    /**
     * Resets this stream, throwing away any data already written to the stream.
     */
    public synchronized void reset() {
        // Unlike ByteArrayOutputStream.reset(), this also moves the position back to 0.
        setLength(0);
    }

    /**
     * Write all of the buffer to another SeekableByteArrayOutputStream, at its position.
     */
    public synchronized void writeTo(SeekableByteArrayOutputStream out) {
        out.write(buf, 0, count);
    }

    /**
     * Returns the bytes written to this stream: the buffer itself when it is exactly full,
     * otherwise a copy of the written bytes.
     */
    public byte[] getUnderlyingByteArray() {
        return count == buf.length ? buf : toByteArray();
    }

    private final void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Stream has already been closed, cannot be written to");
        }
    }

    /**
     * Closes the stream, trimming the buffer to the length of the data. Subsequent
     * attempts to write data throw an IllegalStateException.
     */
    public synchronized void close() {
        // Trimming makes buf exactly count bytes long. A second close does nothing.
        if (!closed) {
            if (bytes.length != count) {
                byte[] newBytes = new byte[count];
                System.arraycopy(bytes, 0, newBytes, 0, count);
                bytes = newBytes;
                buf = newBytes;
            }
            closed = true;
        }
    }
    
}

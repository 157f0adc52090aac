package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A stream of bytes with the usual read methods, in which you can also jump
 * around as you wish. The data comes either from a byte array (an InputStream
 * is read fully into memory) or from a File accessed randomly.
 */
public class SeekableInputStream 
{
	
	/**
	 * Leaves both sources null, so subclasses using this constructor must override every method
	 * that touches in or file.
	 */
	protected SeekableInputStream() {
		bin = null;
		in = null;
		file = null;
		markpos = pos = 0;
	}

	/**
	 * Construct from an InputStream, which is read fully into memory
	 *
	 * @param stream the InputStream
	 */
	public SeekableInputStream(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The extra 1024 keeps the buffer non-empty when available() is 0; a zero-length buffer
		// would make read() return 0 forever and never reach -1.
		byte[] b = new byte[stream.available() + 1024];
		int r;
		// Only -1 ends the loop; a read of 0 bytes just appends nothing.
		while ((r = stream.read(b, 0, b.length)) >= 0)
			out.write(b, 0, r);
		in = out.toByteArray();
		file = null;
	}

	/**
	 * Create a new stream from a byte array
	 */	
	public SeekableInputStream(byte[] bytes) {
		in = bytes;
		markpos = pos = 0;
		file = null;
	}

	/**
	 * Create a new stream from a File
	 */
	public SeekableInputStream(File f) throws IOException {
		in = null;
		file = new RandomAccessFile(f, "r");
		// Offsets, seek() and length() are all int, so the file must be shorter than
		// Integer.MAX_VALUE bytes.
		if (file.length() >= Integer.MAX_VALUE) {
			file.close();
			throw new IOException("File \""+f+"\" is too large");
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
			int start = tell();
			n++;
			c = read();
			while (m < len && c == bb[m]) {
				m++;
				c = read();
			}
			if (m == len) {
				seek(start);
				return true;
			}
			if (c != -1)
				seek(start + 1);
		} while (c != -1 && n < max);
		return false;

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

	/**
	 * Read a byte
	 */
	public int read() throws IOException {
		if (file == null) {
			if (pos >= in.length) return -1;
			// Masking with 255 gives 0 to 255, so a stored byte of -1 is never mistaken for end of
			// data.
			return in[pos++] & 255;
		} else {
			return file.read();
		}
	}

	/**
	 * Skip the given number of bytes
	 */
	public void skip(int d) throws IOException {
		seek(tell() + d);
	}

	/**
	 * This is used to remember a location in the input stream,
	 * and reset() will take you back to that location.
	 *
	 * @param readahead has no effect
	 */ 
	public void mark(int readahead) throws IOException {
		markpos = tell();
	}
		
	/**
	 * Used with mark, this takes you back to the last mark you made in the source.
	 */ 
	public void reset() throws IOException {
		// Without a prior mark() this returns to offset 0.
		seek(markpos);
	}

	/**
	 * Used to get the entire byte array underlying this stream. For a File
	 * the whole file is read into memory the first time this is called.
	 */
	public byte[] getBuffer() throws IOException {
		if (in == null) {
			if (bin == null) {
				// The copy is kept in bin, and later calls return that same array.
				bin = new byte[length()];
				int p = 0, r;
				// Reading the whole file moves the file pointer, so it is put back afterwards.
				long fp = file.getFilePointer();
				file.seek(0);
				// Stops when the array is full or a read returns 0 or -1.
				while (p<bin.length && (r=file.read(bin, p, bin.length-p)) > 0)
					p+=r;
				file.seek(fp);
			}
			return bin;
		} else {
			return in;
		}
	}

	/**
	 * Read a byte array
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Read a byte array
	 */
	public int read(byte[] b, int offset, int len) throws IOException {
		if (file == null) {
			// Clamps len to the bytes left; at or past the end of data this returns -1.
			if (len > 0 && pos >= in.length) return -1;
			if (pos + len > in.length) len = in.length-pos;
			System.arraycopy(in, pos, b, offset, len);
			pos += len;
			return len;
		} else {
			return file.read(b, offset, len);
		}
	}

	/**
	 * Jump to a particular point in the stream.
	 */
	public void seek(int pos) throws IOException {
		if (file == null) {
			// Only stores the position; range is checked when reading.
			this.pos = pos;
		} else {
			file.seek(pos);
		}
	}

	/**
	 * Push back one character last read.
	 */
	public void unread() throws IOException {
		seek(tell()-1);
	}

	/**
	 * Return the current offset (in bytes) into the file.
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
	
	protected final byte[] in;
	protected byte[] bin;
	protected final RandomAccessFile file;
    protected int pos;
    protected int markpos;
}

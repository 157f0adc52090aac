package org.galteza.util;

import java.io.IOException;

/**
 * A SeekableInputStream that presents a piece of another SeekableInputStream,
 * starting at a given position, so reads and seeks into it can be treated as
 * if it were a normal stream.
 */
public class SubSeekableInputStream extends SeekableInputStream
	{
	/**
	 * Construct a stream starting at <code>start</code> and ending at
	 * <code>start+limit</code> in <code>in</code>
	 *
	 * @param in the underlying stream
	 */
	public SubSeekableInputStream(SeekableInputStream in, int start, int limit) throws IOException
		{
		// The source is not moved here; offsets are relative to start, so the caller should
		// seek(0) before reading.
		this.source = in;
		this.start = start;
		this.limit = limit;
		}

	public int getStart() {
		return start;
	}
	
	/**
	 * Read a byte
	 */
	public int read() throws IOException
		{
		int p = tell();
		// A negative offset means the source sits before start.
		if (p < 0) {
			throw new IOException("Stream offset is negative ("+p+")");
		} else if (p >= limit) {
			return -1;
		} else {
			return source.read();
		}
		}

	/**
	 * Skip the given number of bytes
	 */
	public void skip(int d) throws IOException
		{
		// skip, mark and reset act directly on the source's position and mark.
		source.skip(d);
		}

	/**
	 * This is used to remember a location in the input stream,
	 * and reset() will take you back to that location.
	 *
	 * @param readahead passed on to the underlying stream
	 */ 
	public void mark(int readahead) throws IOException
		{
		source.mark(readahead);
		}
	
	/**
	 * Used with mark, this takes you back to the last mark you made in the source.
	 */ 
	public void reset() throws IOException
		{
		source.reset();
		}

	/**
	 * Return a copy of the bytes of this piece of the underlying stream.
	 */
	public byte[] getBuffer() throws IOException
		{
		byte[] b = source.getBuffer();
		byte[] b2 = new byte[limit];
		// Copies the limit bytes that begin at start in the source's buffer.
		System.arraycopy(b, start, b2, 0, limit);
		return b2;
		}

	/**
	 * Read a byte array
	 */
	public int read(byte[] b) throws IOException
		{
		return read(b, 0, b.length);
		}

	/**
	 * Read a byte array
	 */
	public int read(byte[] b, int offset, int len) throws IOException
		{
		int l = 0, b2;
		do	
			{
			// Reading one byte at a time through read() keeps every byte within limit.
			b2 = read();
			if (b2 < 0) break;
			b[offset + l] = (byte)b2;
			l++;
			}
		while (l < len);
		return (l == 0 && b2 < 0) ? -1 : l;
		}

	/**
	 * Jump to a particular point in the stream.
	 */
	public void seek(int pos) throws IOException
		{	
		source.seek(start + pos);
		}

	/**
	 * Push back one character last read.
	 */
	public void unread() throws IOException
		{
		seek(tell()-1);
		}
	
	/**
	 * Return the current offset (in bytes) from the start of the stream
	 */
	public int tell() throws IOException
		{
		return source.tell() - start;
		}

	/**
	 * Return the length of the stream
	 */
	public int length() throws IOException
		{
		return limit;
		}

	private SeekableInputStream source;
	private int start, limit;

	}

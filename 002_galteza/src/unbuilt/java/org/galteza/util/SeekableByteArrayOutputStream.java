package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A replacement for {@link java.io.ByteArrayOutputStream} that
 * provides seek support. Data can be written anywhere in the stream,
 * either inserted before or overwriting the existing data, and the
 * contents are accessible as a byte array with {@link #getUnderlyingByteArray}
 * or {@link #toByteArray}.
 */
public final class SeekableByteArrayOutputStream extends OutputStream {

	protected int pos,count;
	protected byte buf[];
	protected boolean closed,overwrite;
	/**
	 * Creates a new SeekableByteArrayOutputStream, with a buffer capacity of
	 * 512 bytes. If more than 512 bytes are written, the buffer will grow as necessary.
	 */
	
	public SeekableByteArrayOutputStream() {
		this(512);
	}
	/**
	 * Creates a new SeekableByteArrayOutputStream, with an initial buffer capacity
	 * of <tt>initalSize</tt> bytes. If more than <tt>initalSize</tt> bytes are written, 
	 * the buffer will grow as necessary.
	 */
	
	public SeekableByteArrayOutputStream(int initalSize) {
		if (initalSize<0) {
			throw new IllegalArgumentException(encodedStrings[7]+initalSize);
		}
		buf=new byte[initalSize];
	}
	/**
	 * Set the current position for writing. By default, this is 0 (the start of the buffer).
	 * The position can be set anywhere up to the end of the data written so far.
	 */
	public void seek(int pos) { 
		if (pos<0 || pos>count) {
			throw new IllegalArgumentException(encodedStrings[1]+this.pos+encodedStrings[0]+(count-1));
		}
		this.pos=pos; 
	}
	/**
	 * Return the current position for writing
	 */
	public int tell() { 
		return pos; 
	}
	/**
	 * Switch on "overwrite" mode - bytes written to the buffer replace existing bytes.
	 * If not set, existing bytes are shuffled up, for example if the current contents
	 * is "123" and the pointer set to idex 1, and you write "abc", with overwrite off
	 * the contents will be "1abc23", with overwrite on the contents will be "1abc"
	 * <p>
	 * Overwrite mode is off by default
	 */
	public void setOverwriteMode() { 
		overwrite=true; 
	}
	/**
	 * Switch off "overwrite" mode. See {@link #setOverwriteMode()} for a description
	 */
	public void setInsertMode() { 
		overwrite=false; 
	}

	/**
	 * Set the current length. If the size is larger than the current size of the stream, 
	 * the extra bytes will be initialized to <tt>0</tt>. The position is moved to the new end.
	 */
	public void setLength(int newsize) {
		if (newsize<0) throw new IllegalArgumentException(encodedStrings[3]+newsize+encodedStrings[2]);
		if (newsize>count) {
			extend(newsize);
			for (int i=count;i<newsize;i++) buf[i]=0;
		}
		count=pos=newsize;
	}
	
	/**
	 * Ensures that the underlying buffer array is large enough to contain the
	 * given number of bytes. The buffer can be larger, but not smaller.
	 * Calls to <tt>write</tt> that are larger than the size of the
	 * underlying buffer force the creation of a new buffer, and this can
	 * be slow and memory-intensive. If possible, it's better to either
	 * allocate a sufficiently large buffer in the constructor, or call this
	 * method before you add large amounts of data.
	 */

	final public void extend(int size) {
		if (size>buf.length) {
			if (size<(buf.length<<1)) size=(buf.length<<1);
			byte[] newbuf=new byte[size];
			System.arraycopy(buf,0,newbuf,0,count);
			buf=newbuf;
		}
	}
	/**
	 * Write a byte of data at the current pointer location
	 *
	 * @see #seek
	 * @see OutputStream#write(int)
	 */
	public synchronized void write(int b) {
		ensureOpen();
		int newcount=count;
		if (!overwrite || pos==count) {
			newcount++;
			if (newcount>buf.length) {
				extend(newcount);
			}
			if (pos!=count) {
				System.arraycopy(buf,pos,buf,pos+1,count-pos);
			}
		}
		buf[pos]=(byte)b;
		count=newcount;
		pos++;
	} 
	/**
	 * Write a block of bytes at the current pointer location
	 *
	 * @see #seek
	 * @see OutputStream#write(byte[],int,int)
	 */
	public synchronized void write(byte b[], int off, int len) {
		ensureOpen();
		if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException(encodedStrings[6]+off+encodedStrings[4]+len+encodedStrings[5]+b.length);
		} else if (len==0) {
			return;
		}
		int newcount=count + len;
		if (overwrite) {
			int cao=(len<(count-pos))?len:(count-pos);
			newcount-=cao;
		}
		if (newcount>buf.length) {
			extend(newcount);
		}
		if (!overwrite && pos!=count) {
			System.arraycopy(buf,pos,buf,pos+len,count-pos);
		}			
		System.arraycopy(b,off,buf,pos,len);
		count = newcount;
		pos+=len;
	} 
	/**
	 * Write a block of bytes at the current pointer location
	 *
	 * @see #seek
	 * @see OutputStream#write(byte[])
	 */
	public synchronized void write(byte b[]) {
		write(b, 0, b.length);
	}
	/**
	 * Read an entire <tt>InputStream</tt>, and write it out to this output buffer
	 */
	public synchronized void write(InputStream in) throws IOException {
		ensureOpen();
		byte[] b=new byte[in.available()+1024];
		int i=0;
		while ((i=in.read(b))!=-1) {
			write(b,0,i);
		}
	}	
	/**
	 * Write all of the buffer to an <tt>OutputStream</tt>
	 */
	public synchronized void writeTo(OutputStream out) throws IOException {
		out.write(buf,0,count);
	}
	/**
	 * Write all of the buffer to a <tt>SeekableByteArrayOutputStream</tt>
	 */
	public synchronized void writeTo(SeekableByteArrayOutputStream out) {
		out.write(buf,0,count);
	}
	/**
	 * Reset the contents of this <tt>SeekableByteArrayOutputStream</tt> to be empty. Does 
	 * not discard the buffer, so it can be used again.
	 */
	
	public synchronized void reset() {
		setLength(0);
	}
	
	/**
	 * Returns the bytes written to this stream. If the underlying buffer is exactly
	 * full it is returned directly, otherwise a copy of the written bytes is returned.
	 */
	
	public byte[] getUnderlyingByteArray() {
		if (count==buf.length) return buf;
		return toByteArray();
	}
	
	/**
	 * Creates a new byte array of a given length, and copies the contents of this
	 * stream into it
	 */
	
	public synchronized byte[] toByteArray() {
		byte[] ba=new byte[count];
		System.arraycopy(buf,0,ba,0,count);
		return ba;
	}
	/**
	 * Returns the current size of this buffer
	 */
	public int size() {
		return count;
	}
	public String toString() {
		return new String(buf,0,count);
	}
	private final void ensureOpen() {
		if (closed) throw new IllegalStateException(encodedStrings[8]);
	}
	/**
	 * Returns <tt>true</tt> if this stream is closed
	 *
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Closes this stream. No more data can be written after this stream has been closed.
	 * <p>
	 * In practice this sets a flag and potentially trims some memory to bring the underlying
	 * buffer closer to the length of actual data in the stream, thus freeing up memory.
	 *
	 * @see OutputStream#close
	 *
	 */
	public synchronized void close() {
		if (!closed) {
			if ((buf.length-count)>10000) {
				byte[] buf2=new byte[count];
				System.arraycopy(buf,0,buf2,0,count);
				buf=buf2;
			}	
			closed=true;
		}
	}


	private static char[] encodeChars(String s) {
		char[] chars=s.toCharArray();
		if (chars.length == 1) chars[0]^=0x0b;
		return chars;
	}
	
	private static String decodeString(char[] chars) {
		for (int i=0,len=chars.length;i<len;i++) {
			chars[i]^=(((i%5)==0)?40:
			           ((i%5)==1)?89:
			           ((i%5)==2)?123:
			           ((i%5)==3)?106:
			           11);
		}
		return new String(chars).intern();
	}
	private static String[] encodedStrings={
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
	};
}

package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An LZW decompressor, compatible with GIF and PDF.
 *
 */
public class LZW {

	private int codeWidth;
	private final int clearCode;
	private final int endCode;
	private final int firstFreeCode;
	private final int codeOffset; // 2 with early change, 1 otherwise
	private final int minCodeSize;
	private boolean strictMode;
	private boolean reverseBitOrder;
	
	/**
	 * Create an LZW instance according to the two standard parameters:
	 * <ul>
	 * <li>Minimum Code Size. The initial width in bits of each code.
	 * <li>Early Change. Whether the code width is increased one
	 *     code earlier than the table would require.
	 * </ul>
	 */
	public LZW(int minCodeSize, boolean earlyChange) {
		this.minCodeSize = minCodeSize;
		codeOffset = earlyChange ? 2 : 1;
		// Example: minCodeSize 9 gives clearCode 256 and endCode 257. Table entries 0 to 255 are
		// single bytes.
		clearCode = 1<<(minCodeSize-1);
		endCode = clearCode+1;
		firstFreeCode = clearCode+1;
	}

	public LZW(int minCodeSize) {
		this(minCodeSize, false);
	}
	
	/**
	 * Set whether to unpack the LZW stream in reverse bit order.
	 * Defaults to <code>false</code>.
	 */
	public void setReverse(boolean reverseBitOrder) {
		this.reverseBitOrder = reverseBitOrder;
	}
	
	/**
	 * Decompress the input and write it to the output. Closes neither stream.
	 */
	public void decompress(InputStream in, OutputStream out) throws IOException {
		// A new table per call. codeWidth is a field, so two concurrent calls on one instance
		// interfere.
		SparseArray table = new SparseArray();
		BitStreamInputStream bstream = new BitStreamInputStream(in, !reverseBitOrder);
		bstream.setBitFieldSize(minCodeSize);

		// The first code only primes prevToken and firstChar. It is not written to the output.
		int prevToken = bstream.readBitField();
		// First byte of the most recently decoded string
		int firstChar = prevToken;
		
		codeWidth = minCodeSize;
		int freeCode = reset(table);
		byte[] cur = null;
		byte[] prev = null;
		int token;
		
		// Stops at end of input (negative) or at the end code.
		while ((token = bstream.readBitField())>=0 && token!=endCode) {
			
			if (token==clearCode) {
				codeWidth = minCodeSize;
				bstream.setBitFieldSize(codeWidth);
				freeCode = reset(table);
				// In Early Change mode, a Clear Code might be immediately followed by
				// the endCode. If that happens, stop before processing it.
				if (codeOffset==2) {
					// After a clear in early change mode, the next code is written at once and
					// becomes prevToken. Decoding stops if it is the end code, end of input, or
					// not in the table.
					table.set(freeCode, cur);
					freeCode++;
					int nextToken = bstream.readBitField();
					if (nextToken==endCode || nextToken<0) { 
						break; // Done now 
					}
					byte[] nextBytes = (byte[])table.get(nextToken);
					if (nextBytes==null) { 
						break;
					}
					out.write(nextBytes);
					firstChar = nextBytes[0];
					prevToken = nextToken;
				}
			}
			else {
				cur = (byte[])table.get(token);
				if (table.get(prevToken)!=null) {
					prev = (byte[])table.get(prevToken);
				}
				
				// Both unknown means no entry can be built, so the data cannot be decoded.
				if (cur==null && prev==null) {
					throw new IOException("Corrupt stream: Token and PrevToken both null");
				}

				// A code not yet in the table is the one about to be added: the previous string
				// plus its own first byte. Example: prev "AB" gives "ABA".
				if (cur==null) {
					cur = new byte[prev.length+1];
					System.arraycopy(prev, 0, cur, 0, prev.length);
					cur[cur.length-1] = (byte)firstChar;
				}
				out.write(cur, 0, cur.length);

				// The new entry is the previous string plus the first byte of the current one.
				// Example: prev "AB" and cur "CD" add "ABC".
				firstChar = cur[0];
				if (prev!=null) {
					cur = new byte[prev.length+1];
					System.arraycopy(prev, 0, cur, 0, prev.length);
					cur[cur.length-1] = (byte)firstChar;
				}
				table.set(freeCode++, cur);
				// Widen the codes once the table fills the current code width
				if (codeWidth<12 && table.size()==(1<<codeWidth)-codeOffset) {
					bstream.setBitFieldSize(++codeWidth);
				}

				prevToken = token;
			}
		}
	}
 	
 	private void log(String msg) {
 		System.out.println(msg);
 	}
 	
 	private String bytesToDebugString(byte[] bytes) {
 		if (bytes==null) return "<NULL>";
 		StringBuffer sb = new StringBuffer();
 		for (int i=0;i<bytes.length;i++) {
 			if (bytes[i]<32 && bytes[i]>127) {
	 			sb.append("<" + Integer.toHexString((int)bytes[i]) + ">");
	 		}
	 		else {
	 			sb.append((char)bytes[i]);
	 		}
	 	}
	 	return sb.toString(); 		
 	}
	
	/**
	 * Initialize a specified table to a clean state, so
	 * decompression can begin. Every code below the clear code
	 * is set to its single byte value. You may want to override this
	 * if you are going to start playing with the table directly.
	 * @return the next available table index
	 */
	public int reset(SparseArray table) {
		// Entries below clearCode become their own byte value. All other entries are removed.
		table.clear();
		for (int i=0;i<clearCode;i++) {
			table.set(i, new byte[] { (byte)i});
		}
		return firstFreeCode;
	}
	
}

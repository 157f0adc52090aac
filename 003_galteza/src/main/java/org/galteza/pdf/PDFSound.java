package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A type of {@link PDFStream} that holds a sound in WAV, AU, AIFF or AIFC format.
 */
public class PDFSound extends PDFStream
{
	private String type;
	
	/**
	 * Create a PDFSound from a sound file.
	 *
	 * @param inputstream an InputStream of a sound file to read. 
	 *
	 * @exception IllegalArgumentException if there is an error parsing the
	 * InputStream, for example if it isn't a WAV, AU, AIFF or AIFC file.
	 *
	 * @exception IOException if there is a problem reading from the stream.
	 */
	public PDFSound(InputStream inputstream) throws IllegalArgumentException, IOException
	{
		// The content must be written before the sample rate is read, because readRate parses the
		// bytes already written to this stream. It also sets the type, and it throws if the format
		// is not recognised.
		writeStream(inputstream);
		setEntry("Type",new PDFName("Sound"));
		// Only this constructor stores "R". getRate, and so toString, depends on it being present.
		setEntry("R", new PDFNumber(readRate()));
		setFilter(1);
	}

	PDFSound(PDFStream stream)
	{
		setDictionary(stream.getDictionary());
		// Here the existing dictionary, including its "R" entry, is kept as it is. Only the type
		// is worked out again, and an unrecognised header leaves it null rather than throwing.
		byte[] b = stream.getContent2();
		if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E') {
			type = "RIFF";
		} else if (b[0] == '.' && b[1] == 's' && b[2] == 'n' && b[3] == 'd') {
			type = "AU";
		} else if (b[0] == 'F' && b[1] == 'O' && b[2] == 'R' && b[3] == 'M' && b[8] == 'A' && b[9] == 'I' && b[10] == 'F' && (b[11] == 'F' || b[11] == 'C')) {
			type = (b[11] == 'F') ? "AIFF" : "AIFC";
		} else {
			type = null;
		}
		writeBytes(b);			
	}

	/**
	 * Returns the sampling rate of the sound, in samples per second (also commonly called the frequency or Hz).
	 *
	 * @return the sampling rate.
	 */
	public int getRate()
	{
		return ((PDFNumber)getEntry("R")).intValue();
	}

	/**
	 * Get the type of sound in the stream; one of "RIFF", "AU", "AIFF" or "AIFC", as
	 * determined when the object was created, or null if it couldn't be determined.
	 *
	 * @return the sound type
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * Get the bytes of the sound that have been written to this object
	 * @return the bytes
	 */
	public byte[] getStream() {
		return this.getContent2();
	}

	// Read the sampling rate from the WAV, AU, AIFF or AIFC file, if possible.
	private int readRate() throws IllegalArgumentException
	{
		int rate;
		byte[] b = getContent2();
		if (b.length < 12)
			throw new IllegalArgumentException("Can't parse sound file - not a WAV, AU, AIFF or AIFC file");
		if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E') {
			type = "RIFF";
			// Read 32bit integer from bytes 24, 25, 26 and 27
			rate = (toUnsigned(b[27])<<24) + (toUnsigned(b[26])<<16) + (toUnsigned(b[25])<<8) + toUnsigned(b[24]);
			// should really make sure the chunks are in the right order etc, but trust it.
		} else if (b[0] == '.' && b[1] == 's' && b[2] == 'n' && b[3] == 'd') {
			type = "AU";
			// Read 32bit integer from bytes 16, 17, 18 and 19
			rate = (toUnsigned(b[16])<<24) + (toUnsigned(b[17])<<16) + (toUnsigned(b[18])<<8) + toUnsigned(b[19]);
		} else if (b[0] == 'F' && b[1] == 'O' && b[2] == 'R' && b[3] == 'M' && b[8] == 'A' && b[9] == 'I' && b[10] == 'F' && (b[11] == 'F' || b[11] == 'C')) {
			type = (b[11] == 'F') ? "AIFF" : "AIFC";
			int i = 12;
			// Scan for COMM chunk
			String s = PDFObject.bytesToString(b,i,4);
			int l = (toUnsigned(b[i+4])<<24) + (toUnsigned(b[i+5])<<16) + (toUnsigned(b[i+6])<<8) + toUnsigned(b[i+7]);
			// Each chunk is a 4-byte id plus a 4-byte big-endian length, so the next chunk starts
			// at i + l + 8.
			while (!s.equals("COMM")) {
				if ((i+=l+8) + 8 > b.length)
					throw new IllegalArgumentException("Invalid AIFF or AIFC file - no COMM chunk");
				s = PDFObject.bytesToString(b,i,4);
				l = (toUnsigned(b[i+4])<<24) + (toUnsigned(b[i+5])<<16) + (toUnsigned(b[i+6])<<8) + toUnsigned(b[i+7]);
			}
			// The COMM data holds channels (2 bytes), frame count (4) and sample size (2) before
			// the 10-byte rate, hence the 8 bytes past the 8-byte chunk header.
			rate = (int)readExtended(b, i + 8 + 8);
		} else {
			throw new IllegalArgumentException("Can't parse sound file - not a WAV, AU, AIFF or AIFC file");
		}
		return rate;
	}

	private static final int toUnsigned(byte b)
	{
		// Maps a signed byte to 0..255. For example, (byte)0xAC is -84 and becomes 172.
		return (b >= 0) ? (int)b : (256 + b);
	}
	
	// Convert an 80-bit extended precision float, as stored in an AIFF file, to a double
	private static final double readExtended(byte[] b, int pos)
	{
		long n = 0;
		long sign = b[pos + 0] >> 7;
		// Rebiases the 15-bit exponent from 16383 to the double bias of 1023. For 44100 Hz the
		// bytes 40 0E AC 44 00... give 0x400E - 16383 + 1023 = 1038.
		long exponent = (((long)toUnsigned(b[pos + 0]) << 8) + toUnsigned(b[pos + 1])) - 16383 + 1023;
		for(int i=2;i<=9;i++) {
			n = (n << 8) + toUnsigned(b[pos + i]);
		}
		// The 64-bit mantissa has an explicit leading 1. Shifting right by 11 keeps its top 53
		// bits, and the mask drops that leading bit to leave the 52 stored fraction bits.
		n = (sign << 63) | (exponent << 52) | ((n >> 11) & 0x000FFFFFFFFFFFFFL);
		return Double.longBitsToDouble(n);	
	}

	/**
	 * Use {@link PDFStream#setMetadata} instead
	 */
	public void setMetaData(String m) { setMetadata(m); }
	/**
	 * Use {@link PDFStream#getReader} instead
	 */
	public Reader getMetaData() throws IOException { return getReader(); }

	public String toString()
	{
		return new StringBuffer()
			.append("<sound length=\"").append(size())
			.append("\" type=\"").append(getType())
			.append("\" rate=\"").append(getRate())
			.append("\"/>")
			.toString();
	}

}

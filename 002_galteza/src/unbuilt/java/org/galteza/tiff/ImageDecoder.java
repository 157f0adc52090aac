package org.galteza.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Class representing an image decoder.
 */

class ImageDecoder {

    protected final TiffImage img;
    protected byte[] buf;
    protected int bufoff, buflen;
    protected final int numcomp, bitcomp, width, height, 
        rowlen, rowsperstrip;
    protected boolean noalpha, planes;

    /**
     * Create an image decoder.
     * @param img the image to decode
     */

    public ImageDecoder(TiffImage img) throws IOException {
	this.img = img;
	this.numcomp = img.getNumComponents();
	this.bitcomp = img.getBitsPerComponent();
	this.width = img.getInt(strings[7]);
	this.height = img.getInt(strings[4]);
	this.planes = img.getInt(strings[5])==2 && numcomp>1;
        this.rowsperstrip = img.getInt(strings[6]);
	this.rowlen = (int)(Math.ceil((width * numcomp * bitcomp) / 8.0F));
        this.buf = null;
    }
    
    private void loadSamples() throws IOException {
	if (buf == null) {
	    if (img.getInts(strings[3]) != null)
		rejectTiles();
	    else
		readStrips();
	    if (planes) { // Map from planes to pixels
		byte[] tmp = new byte[buf.length];
		for (int i=0;i<buf.length;i++)
		    tmp[(i*numcomp)%tmp.length+(i/(tmp.length/numcomp))] = buf[i];
		buf = tmp;
	    }
	}
    }
    
    private void rejectTiles() throws IOException {
	// Tiled images are not supported
        throw new IOException(strings[2]);
    }
    
    private void readStrips() throws IOException {
	int[] off = img.getInts(strings[0]);
        int[] len = img.getInts(strings[1]);
        if (off==null || len==null || off.length==0 || len.length<off.length) {
            throw new IOException("Invalid strip offsets or byte counts");
        }
        int filelen = img.tiff.reader.getBuffer().length;
        for (int i=0;i<off.length;i++) {
            if (off[i]<0 || len[i]<0 || (long)off[i]+len[i] > filelen) {
                throw new IOException("Invalid strip offsets or byte counts");
            }
        }
        if (off.length==1) { // Just the one strip
	    byte[] decompressed = decompressStrip(
		img.tiff.reader.getBuffer(), 
		off[0], len[0], rowlen * height);
            if (decompressed == null) {
                buf = decompressAll(img.tiff.reader.getBuffer(),
                    off[0], len[0]);
                if ( buf == null ) {
                    buf = img.tiff.reader.getBuffer();
                    bufoff = off[0];
                    buflen = len[0];
                } else {
                    bufoff = 0;
                    buflen = buf.length;
                }
            }
            else {
                buf = decompressAll(decompressed, 0, decompressed.length);
                if (buf==null) {
                    buf = decompressed;
                }
                bufoff = 0;
                buflen = buf.length;
            }
	}
	else {	// Several strips: decode each and concatenate them
	    ByteArrayOutputStream bytes = 
		new ByteArrayOutputStream(rowlen * height);

	    int remain = height; // Rows left, so the final strip is trimmed
	    for (int i=0;i<off.length;i++) {
	        byte[] decompressed = decompressStrip(
		    img.tiff.reader.getBuffer(), 
		    off[i], len[i], Math.min(rowsperstrip, remain) * rowlen);
		if (decompressed==null) {
		    bytes.write(img.tiff.reader.getBuffer(),
                        off[i], len[i]);
                } else {
		    bytes.write(decompressed, 0, decompressed.length);
                }
		remain -= rowsperstrip;
	    }
	    byte[] comb = bytes.toByteArray();
            byte[] decom = decompressAll(comb, 0, comb.length);
            if (decom==null) {
                buf = comb;
                bufoff = 0;
                buflen = buf.length;
            } else {
                buf = decom;
                bufoff = 0;
                buflen = buf.length;
            }
	}    	
    }

    /**
     * Discard the alpha-channel when returning or writing the samples.
     * Only takes effect if the image has an alpha-channel.
     * 
     * @param noalpha whether the alpha-channel is discarded
     */

    public void setNoAlpha(boolean noalpha) {
	this.noalpha = noalpha && img.hasAlphaChannel();
    }

    public byte[] getRawSamples() throws IOException {
	loadSamples();
        if (!noalpha && bufoff ==0 && buflen == buf.length)
            return buf;
	int px = Math.max(1, (numcomp * bitcomp) >> 3), keep = px - (bitcomp >> 3);
	byte[] out = new byte[noalpha?(buflen/px)*keep:buflen];
	if (noalpha) {
	    for(int i=bufoff;i<bufoff+buflen;i+=px)
		System.arraycopy(buf, i,	 
			out, ((i-bufoff)/px)*keep,	 
			keep); 
	}
	else
            System.arraycopy(buf, bufoff, out, 0, buflen);
	return out;
    }
    
    public void writeTo(OutputStream out) throws IOException {
	loadSamples();
	int px = Math.max(1, (numcomp * bitcomp) >> 3), keep = px - (bitcomp >> 3);
	if (noalpha) {
	    for(int i=0;i<buflen;i+=px)
		out.write(buf, bufoff + i, keep); 
	}
	else
	    out.write(buf, bufoff, buflen);
    }

    /**
     * Decompress a single strip of image samples.
     * @param buf the buffer populated with the raw image data
     * @param off the offset in <var>buf</var> of the start of the strip
     * @param len the length of image data in <var>buf</var>
     * @param expected the expected number of uncompressed image bytes
     * @return the decompressed strip, or <code>null</code> if this decoder
     * does not decompress this strip
     */
    
    protected byte[] decompressStrip(byte[] buf, int off, int len, int expected)
        throws IOException
    {
        return null;
    }

    /**
     * Decompress all of the image samples, once every strip has been read
     * into a single byte array.
     * @param in the compressed image data
     * @param off the offset in <var>in</var> of the start of the data
     * @param len the length of the data in <var>in</var>
     * @return the decompressed image data, or <code>null</code> if this decoder
     * does not decompress the image in its entirety
     */

    protected byte[] decompressAll(byte[] in, int off, int len)
        throws IOException
    {
        return null;
    }

    int getRowLength() {
	return rowlen;	
    }

    /**
     * Store lots of text values with a simple exclusive-or.
     */

    private static char[] toXorChars(String a) {
        char[] chars = a.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0]^18);
        }
        return chars;
    }
    private static String fromXorChars(char[] xor) {
        for (int i=0, l = xor.length; i < l; i++) {
            xor[i] = (char)(xor[i]^(int)(i % 5 == 0 ? 'm' : (i%5 == 1 ? '\u000B' : (i % 5 == 2 ? '\u0003' : (i%5 == 3 ? '\u000F' : '\u0012')))));
        }
        return new String(xor).intern();
    }
    private static String[] strings = {
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
};
}

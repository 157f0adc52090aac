/*
 * Parses one TIFF image file directory into a map from tag name to value, then turns chosen tags
 * into a decoder, colour models and an AWT image. The constructor walks the directory entries
 * through the owning Tiff's shared reader, storing a String, byte array, int array or double array
 * according to each entry's field type. getDecoder picks an ImageDecoder subclass from the
 * compression tag and caches it; getRawSamples, writeTo and getImage all go through that decoder.
 * getImage needs the decoder to exist before it reads the row length, which its earlier call to
 * getRawSamples ensures.
 */
package org.galteza.tiff;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>Class representing a single image within a TIFF file, holding the TIFF
 * tags read from its image file directory.</p>
 */

public class TiffImage {

    /**
     * Owning file, whose reader position the constructor moves as it walks the directory.
     */
    final Tiff tiff;
    /**
     * Created lazily by getDecoder and reused afterwards, so setNoAlpha and the sample methods act
     * on the same instance.
     */
    private ImageDecoder decoder;
    /**
     * Tag name to value: String for type 2, byte[] for type 7, double[] for rationals (types 5 and
     * 10) and int[] otherwise; the getters cast to these, so asking for a tag of another kind
     * throws ClassCastException.
     */
    private Map tags;
    /**
     * Offset of the following directory, taken from the 4 bytes after the last 12-byte entry.
     */
    private int nextIfd;
    
    /**
     * Each entry is a 2-byte tag, 2-byte type, 4-byte count and a 4-byte field holding either the
     * value itself or an offset to it. Example: 10 entries at offset 8 place the next directory
     * offset at 8+2+120 = 130.
     */
    TiffImage(Tiff tiff, int offset) {
	this.tiff = tiff;
	tiff.reader.seek(offset);
	int numtag = tiff.reader.getShort();
	nextIfd = tiff.reader.getLong(offset+2+numtag*12);
	tags = new HashMap();
	for (int i=0;i<numtag;i++) {
	    int type, count;
	    int index = tiff.reader.getShort();
	    String tag = (String)Tiff.tagNames.get(index);
	    type = tiff.reader.getShort();
	    count = tiff.reader.getLong();
	    // This tag is read as raw bytes whatever its declared type, which is why getXMPMetaData
	    // can return it through getBytes.
	    if (strings[0].equals(tag))
		type = 7;
	    // An unnamed tag of a standard type is skipped by stepping over its 4-byte value field,
	    // leaving the reader at the next entry.
	    if (tag == null && type>=1 && type<=10) { // Unknown tag, skip its value
		tiff.reader.seek(tiff.reader.tell()+4);
		continue;
	    }
	    // The product is taken as long so a huge count cannot overflow; for example 300,000,000
	    // rationals at 8 bytes each need 2.4 GB, more than the file holds, and are skipped.
	    if (count<0 || (long)count*typeSize(type) > tiff.reader.getBuffer().length) {
		// Value cannot fit within the file, skip it
		tiff.reader.seek(tiff.reader.tell()+4);
		continue;
	    }
	    // The count includes a trailing terminator, so count-1 characters are kept and a count of
	    // 0 gives an empty string; up to 4 bytes sit in the value field itself, otherwise the
	    // field is an offset.
	    if (type==2) {
		int pos = tiff.reader.tell();
		if (count>4)
		    pos = tiff.reader.getLong();
		char[] chars = new char[Math.max(count-1, 0)];
		for (int j=0;j<count-1;j++)
		    chars[j] = (char)tiff.reader.getByte(pos+j);
		tags.put(tag, new String(chars));
		// Only an inline string needs this seek; for an out-of-line one, reading the offset has
		// already moved past the field.
		if (count<=4)
		    tiff.reader.seek(pos+4);
		continue;
	    }
	    // Same inline rule as strings: 4 bytes or fewer live in the value field, longer data is
	    // read at the stored offset, and the reader returns to pos+4 either way.
	    if (type == 7) { // Undefined, map to bytes
		byte[] value = new byte[count];
		int pos = tiff.reader.tell();
		if (count>4)
		    tiff.reader.seek(tiff.reader.getLong());
		System.arraycopy(tiff.reader.getBytes(count), 0, value, 0, value.length);
		tiff.reader.seek(pos+4);
		tags.put(tag, value);
		continue;
	    }
	    // The value lies elsewhere when it exceeds the 4-byte field: more than 4 one-byte values,
	    // more than 2 two-byte values, more than 1 four-byte value, or any 8-byte type. Example: 3
	    // shorts need 6 bytes, so the field is read as an offset.
	    int pos = tiff.reader.tell();
	    if ((count>4 && (type==1 || type==5 || type==6))
	      ||(count>2 && (type==8 || type==3))
	      ||(count>1 && !(type==1 || type==5 || type==6 || type==8 || type==3))
              ||type==12 || type==10 ||(type==5))
		tiff.reader.seek(tiff.reader.getLong());

            // Restoring pos+4 after the loop puts the reader on the next entry whether the values
            // were inline or elsewhere.
            if (type == 5 || type == 10) {
                double[] res = new double[count];
                for (int j=0;j<count;j++) {
		    if (type==5)	// Rational
			res[j] = tiff.reader.getRational();
		    else if (type==10)  // Signed Rational
			res[j] = tiff.reader.getSRational();
                }
                tags.put(tag, res);
                tiff.reader.seek(pos+4);
            }
	    else {
		int[] values = new int[count];
		for (int j=0;j<count;j++) {
		    if (type==1)	// Byte
			values[j] = tiff.reader.getByte();
		    else if (type==3)	// Unsigned Short
			values[j] = tiff.reader.getShort();
		    else if (type==4)	// Unsigned Long
			values[j] = tiff.reader.getLong();
		    else if (type==6)	// Signed Byte
			values[j] = tiff.reader.getSByte();
		    else if (type==8)	// Signed Short
			values[j] = tiff.reader.getSShort();
		    else if (type==9)	// Signed Long
			values[j] = tiff.reader.getSLong();
		}
		tags.put(tag, values);
		tiff.reader.seek(pos+4);
	    }
	}
    }

    int getNextIfd() {
	return nextIfd;
    }

    /**
     * Bytes per value for each field type; types 1, 2, 6, 7 and any unlisted type count as one
     * byte in the constructor's bound check.
     */
    private static int typeSize(int type) {
	switch (type) {
	    case 3: case 8: return 2;
	    case 4: case 9: case 11: return 4;
	    case 5: case 10: case 12: return 8;
	    default: return 1;
	}
    }

    // Useful methods
    public String toString() {
	String out = "";
	for (String key:(Set<String>)tags.keySet()) {
	    out += key+ ""+tags.get(key)+ " ";
	}
	return strings[4] + out+"";
    }

    boolean hasTag(String tag) { return tags.containsKey(tag); }

    /**
     * Returns the first value, or 0 when the tag is missing or empty, so callers treat 0 as
     * absent.
     */
    int getInt(String tag) {
	int[] test = (int[])tags.get(tag);
        if (test==null||test.length==0) {
            return 0;
        }
        return test[0];
    }

    double getDouble(String tag) {
	double[] test = (double[])tags.get(tag);
        if (test==null||test.length==0) {
            return 0.0;
        }
        return test[0];
    }

    byte[] getBytes(String tag) {
	return (byte[])tags.get(tag);
    }

    int[] getInts(String tag) {
	return (int[])tags.get(tag);
    }

    // IMAGE-HANDLING-STUFF

    ImageDecoder getDecoder() throws IOException {
	// Built once; every bits-per-sample value must equal the first, a missing tag counts as 1 bit,
	// and only 1, 2, 4 or 8 bits pass before compression is examined.
	if (decoder==null) {
	    
	    int[] bpp = getInts(strings[9]);
	    int bpcomp = (bpp==null)?1:bpp[0];
	    for (int i=1;bpp!=null&&i<bpp.length;i++) {
	        if (bpp[i]!=bpcomp) {
        		throw new IOException(strings[11]);
	        }
	    }
	    if (bpcomp!=1&&bpcomp!=2&&bpcomp!=4&&bpcomp!=8) {
                throw new IOException(strings[10] + bpcomp + strings[8]);
	    } 
	    // Code 1 uses the base ImageDecoder, whose decompression hooks return null so strips are
	    // used as stored; 2, 3 and 4 use CCITTFaxDecoder with different flags, 5 LZW, 8 and 32946
	    // Deflate, 32773 PackBits. Codes 6, 7 and any others raise an IOException naming the code.
	    int compress = getInt(strings[7]);
            if (compress == 1) {
                decoder = new ImageDecoder(this);
            } else if (compress ==32773) {
		// PackBits
                decoder = new PackBitsDecoder(this);
	    }
	    else if (compress==2) {
		decoder = new CCITTFaxDecoder(this, true, false, false);
	    }
	    else if (compress==3) {
		// Bit 1 of the option value rejects the image; bit 0 is passed on as the decoder's third
		// argument.
		if ((getInt(strings[14]) & 2) != 0)
		    throw new IOException(strings[12]);
		decoder = new CCITTFaxDecoder(this, 
		    false, (getInt(strings[14]) & 1) != 0, false);
	    }
	    else if (compress==4) {
		if ((getInt(strings[5]) & 2) !=0)
		    throw new IOException(strings[16]);
		decoder = new CCITTFaxDecoder(this, false, true, true);
	    }
	    else if (compress==5) {
                decoder = new LZWDecoder(this);
            } else if (compress == 8 || compress==32946) {
                decoder = new DeflateDecoder(this);
	    }
	    else if (compress==6) {
		throw new IOException(strings[6]+compress+strings[13]);
	    }
	    else if (compress==7) {
		throw new IOException(strings[6]+compress+strings[15]);
	    }
	    else {
		throw new IOException(strings[6]+compress);
	    }
	}
	return decoder;
    }

    public double getXResolution() { 
	// When the unit tag holds 3 the value is multiplied by 2.54, so 100 becomes 254; a missing
	// resolution gives 0.
	return getDouble(strings[3]) * (getInt(strings[2]) == 3 ? 2.54 : 1);
    }
    public double getYResolution() {
	return getDouble(strings[20]) * (getInt(strings[2]) == 3 ? 2.54 : 1);
    }
    public int getWidth() {
        return getInt(strings[1]);
    }
    public int getHeight() {
	return getInt(strings[26]);
    }
    public int getNumComponents() {
	// A missing or zero count falls back to 1, as the bits per component do below.
	int comps = getInt(strings[22]);
        if (comps==0) { return 1; }
        return comps;
    }
    public int getBitsPerComponent() {
	int bits = getInt(strings[9]);
        if (bits==0) { return 1; }
        return bits;
    }
    public int getPhotoMetric() {
        return getInt(strings[17]);
    }
    public boolean hasAlphaChannel() {
        // Alpha is assumed when this tag is present, or when there are 4 components with
        // photometric value 2, the fourth being treated as alpha.
        return (hasTag(strings[19]) || (getNumComponents()==4 && (getPhotoMetric() == 2)));
    }
    public boolean isTranslucent() {
        return hasAlphaChannel();
    }
    public void setNoAlpha(boolean noAlpha) throws IOException {
	getDecoder().setNoAlpha(noAlpha);
    }
    public byte[] getRawSamples() throws IOException {
	return getDecoder().getRawSamples();
    }
    public void writeTo(OutputStream out) throws IOException {
	getDecoder().writeTo(out);
    }
    public byte[] getColorMap(){
	int[] tcm = getInts(strings[21]);
	// Fewer than 3 values cannot form one colour; values past the last multiple of 3 are dropped.
	if (tcm==null||tcm.length<3) {
	    return null;
	}
	// The colour map holds all reds, then all greens, then all blues as
	// 16-bit values; interleave them into 8-bit RGB triples.
	byte[] cm = new byte[(tcm.length/3)*3];
	int bytelen = cm.length / 3;
	for (int i=0;i<cm.length;i++) {
	    // Example with 6 values: bytelen is 2, and indices 0 to 5 land at cm[0], cm[3], cm[1],
	    // cm[4], cm[2], cm[5], giving R0 G0 B0 R1 G1 B1. Only the high byte survives, so 0xFFFF
	    // becomes 0xFF.
	    cm[(i*3)%cm.length+(i/bytelen)] = (byte)(tcm[i]>>8);
	}
	return cm;
    }
    public byte[] getXMPMetaData(){
	if (hasTag(strings[0])) {
	    return getBytes(strings[0]);
	}
	return null;
    }
    public java.awt.color.ICC_ColorSpace getColorSpace() {
	// Any failure building a profile from the stored bytes is printed and swallowed, returning
	// null so getImage falls back to a space chosen from the component count.
	if (hasTag(strings[18])) {
	    byte[] data = getBytes(strings[18]);
	    try {
		java.awt.color.ICC_Profile profile = java.awt.color.ICC_Profile.getInstance(data);
		return new java.awt.color.ICC_ColorSpace(profile);
	    } catch (Throwable t) {
		t.printStackTrace();
	    }
	}
	return null;
    }
    public java.awt.image.BufferedImage getImage() throws IOException {
        java.awt.image.ColorModel cm = null;
        java.awt.image.SampleModel sm = null;
        // Depths other than 1 and 8 only print a message; decoding still proceeds.
        if (getBitsPerComponent()!=1 && getBitsPerComponent()!=8) {
            System.out.println(strings[24]);
        }
	// Fetching samples first also creates the decoder, which the sample models below read through
	// the decoder field.
	byte[] samples = getRawSamples();
        Object colourSpace = getColorSpace();
	if (colourSpace == null) {
	    // Alpha is left out of the count: 1 gives grey, 3 gives PhotoYCC when photometric is 6 and
	    // otherwise the sRGB space of Color, 4 gives the CMYK space below; any other count ends in
	    // the IOException that follows.
	    int comp = getNumComponents()-(hasAlphaChannel()?1:0);
	    if (comp==1) {
		colourSpace = java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY);
	    }
	    else if (comp==3) {
                if (getPhotoMetric()==6) {
                   colourSpace = java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_PYCC);
                } else {
                   colourSpace = java.awt.Color.red.getColorSpace();
                }
	    } else if (comp==4) {
                colourSpace = CmykColorSpace.getInstance();
            }
	}	
        if (colourSpace==null) {
            throw new IOException(strings[25] + (getNumComponents()-(hasAlphaChannel()?1:0)) + strings[23]);
        }			
	int[] cbits = new int[getNumComponents()];
        for (int i=0;i<cbits.length;i++) {
	    cbits[i] = getBitsPerComponent();
	}
        // A two-entry palette: photometric 0 makes index 0 white (255) and index 1 black, any
        // other value makes index 1 white.
        if (getBitsPerComponent()==1) {
            byte[] test = new byte[2];
            test[(getPhotoMetric()==0)?0:1] = (byte)255;
            cm = new java.awt.image.IndexColorModel(1, 2, test, test, test);
        }
	else if (getColorMap()!=null) {
            byte[] red = getColorMap();
            cm = new java.awt.image.IndexColorModel(8, red.length/3, red, 0, false);
        }
        else {
            // Photometric 0 stores 0 as white, so each sample is flipped in place: 0 becomes 255
            // and 200 becomes 55.
            if (getPhotoMetric()==0) {
                for (int i=0;i<samples.length;i++) {
                    samples[i] = (byte)(255-samples[i]);
                }
            }
            cm = new java.awt.image.ComponentColorModel(
                        (java.awt.color.ColorSpace)colourSpace,
                        cbits, 
                        hasAlphaChannel(),
                        false, 
                        (hasAlphaChannel())?
                            java.awt.Transparency.TRANSLUCENT
                            :java.awt.Transparency.OPAQUE, 
                        java.awt.image.DataBuffer.TYPE_BYTE);
        }
        // Indexed images pack pixels at getBitsPerComponent bits each, with the decoder's row
        // length as stride; width 10 at 1 bit gives 2 bytes per row.
        if (cm instanceof java.awt.image.IndexColorModel) {
            sm = new java.awt.image.MultiPixelPackedSampleModel(
                        java.awt.image.DataBuffer.TYPE_BYTE,
                        getWidth(),
                        getHeight(),
                        getBitsPerComponent(),
                        decoder.getRowLength(),
                        0);
        } else {
            // cbits is reused as band offsets 0 to n-1, so each pixel's components lie next to
            // each other in order.
            for (int i=0;i<cbits.length;i++) {
                cbits[i] = i;
            }
	    sm = new java.awt.image.PixelInterleavedSampleModel(
                        java.awt.image.DataBuffer.TYPE_BYTE,
                        getWidth(),
                        getHeight(),
                        getNumComponents(),
                        decoder.getRowLength(),
                        cbits);
        }
        java.awt.image.DataBuffer dbuf =  new java.awt.image.DataBufferByte(samples, samples.length);
        java.awt.image.WritableRaster ras = java.awt.image.Raster.createWritableRaster(sm, dbuf, null);
        return new java.awt.image.BufferedImage(cm, ras, false, new java.util.Hashtable());
    }

    /**
     * Store lots of text values with a simple exclusive-or.
     */

    private static char[] toXorChars(String a) {
        char[] chars = a.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0]^13);
        }
        return chars;
    }
    /**
     * Each character is XORed with a five-character key repeated by position, and the result is
     * interned; single-character inputs were first XORed with 13 in toXorChars.
     */
    private static String fromXorChars(char[] xor) {
        for (int i=0, l=xor.length; i < l; i++) {
            xor[i] = (char)(xor[i]^(int)(i % 5 == 0 ? 'n' : (i % 5 == 1 ? 'n' : (i % 5 == 2 ? '%' : (i %5 == 3 ? ':' : '\r')))));
        }
        return new String(xor).intern();
    }

    private static String[] strings = new String[] {
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
    };

    /**
     * A simple CMYK colour space, converting naively to and from RGB.
     */

    private static class CmykColorSpace extends ColorSpace {
        /**
         * One shared instance serves every CMYK image.
         */
        static final CmykColorSpace INSTANCE = new CmykColorSpace();

        private CmykColorSpace() {
            super(ColorSpace.TYPE_CMYK, 4);
        }

        public static CmykColorSpace getInstance() {
            return INSTANCE;
        }

        /**
         * Each channel is 1 minus its ink plus black, capped at 1; cyan 0.5 with black 0.5 gives
         * 0.75 and red 0.25.
         */
        public float[] toRGB(float[] cmyk) {
            float[] rgb = new float[3];
            rgb[0] = 1.0F - Math.min(1.0F, cmyk[0] * (1.0F - cmyk[3]) + cmyk[3]);
            rgb[1] = 1.0F - Math.min(1.0F, cmyk[1] * (1.0F - cmyk[3]) + cmyk[3]);
            rgb[2] = 1.0F - Math.min(1.0F, cmyk[2] * (1.0F - cmyk[3]) + cmyk[3]);
            return rgb;
        }

        /**
         * Black is 1 minus the brightest channel; rgb (0.25, 1, 1) gives black 0 and cyan 0.75.
         */
        public float[] fromRGB(float[] rgb) {
            float[] cmyk = new float[4];
            cmyk[3] = 1.0F - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
            if (cmyk[3] < 1.0F) { // pure black leaves C, M and Y at zero
                cmyk[0] = (1.0F - rgb[0] - cmyk[3]) / (1.0F - cmyk[3]);
                cmyk[1] = (1.0F - rgb[1] - cmyk[3]) / (1.0F - cmyk[3]);
                cmyk[2] = (1.0F - rgb[2] - cmyk[3]) / (1.0F - cmyk[3]);
            }
            return cmyk;
        }

        /**
         * XYZ conversions pass through the sRGB space of Color, so every CMYK value goes through
         * the RGB formulas above.
         */
        public float[] fromCIEXYZ(float[] xyz) {
            return fromRGB(Color.red.getColorSpace().fromCIEXYZ(xyz));
        }

        public float[] toCIEXYZ(float[] cmyk) {
            return Color.red.getColorSpace().toCIEXYZ(toRGB(cmyk));
        }
    }
}

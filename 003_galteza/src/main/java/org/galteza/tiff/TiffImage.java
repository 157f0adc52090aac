package org.galteza.tiff;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A single image inside a Tiff file.
 * An instance of this class describes a single image inside a multi-image
 * TIFF file. The getXXXTag() methods read raw field values out of the TIFF
 * header. The more convenient methods provided below, such as {@link #getXResolution},
 * {@link #getHeight} and {@link #getColorMap}, give access to the common values.
 */
public class TiffImage {
    
    final Tiff tiff;
    private ImageDecoder decoder;
    private Map tags;
    private int nextImageOffset;
    
    TiffImage(Tiff tiff, int offset) {
        this.tiff = tiff;
        tiff.reader.seek(offset);
        int i = tiff.reader.getShort();		
        nextImageOffset = tiff.reader.getLong(offset+2+(i*12));
        tags = new HashMap();
        for (int j=0;j<i;j++) {
            int tag = tiff.reader.getShort();
            String tname = (String)tiff.tagNames.get(tag);
            int type = tiff.reader.getShort();
            int count = tiff.reader.getLong();
            if (count < 0 || count > tiff.reader.getBuffer().length) {
                throw new IllegalArgumentException("TIFF: Invalid count "+count+" for tag "+tag);
            }
            if (tag == 0x2BC) {
                type = 7; // the XMP packet is kept as bytes, whatever its stored type
            }
            if (type < 1 || type > 10) {
                // FLOAT, DOUBLE and unknown types are not read, but their value field is passed
                tiff.reader.getLong();
            }
            else if (type == 2 || type == 7) {
                if (type == 2) {
                    int p = tiff.reader.tell();
                    int extoffset = tiff.reader.getLong();
                    if (count <= 4) extoffset = p;
                    char[] str = new char[count-1];
                    for (int k=0;k<count-1;k++) {
                        str[k] = (char)tiff.reader.getByte(extoffset + k);
                    }
                    tags.put(tname, new String(str));
                }
                else if (type == 7) {
                    byte data[] = new byte[count];
                    int p = tiff.reader.tell();
                    if (count > 4) {
                        int extoffset = tiff.reader.getLong();
                        tiff.reader.seek(extoffset);
                    }
                    System.arraycopy(tiff.reader.getBytes(count), 0, data, 0, data.length);
                    tiff.reader.seek(p+4);
                    tags.put(tname,data);
                }
            }
            else {
                int p = tiff.reader.tell();
                if ((count > 4 && (type == 1 || type == 6 || type == 5)) ||
                    (count > 2 && (type == 8 || type == 3)) || 
                    (count > 1 && type != 1 && type != 6 && type != 5 && type != 8 && type!= 3) ||
                    type == 12 || type == 10 ||  type == 5)  {
                    int extoffset = tiff.reader.getLong();
                    tiff.reader.seek(extoffset);
                }
                if (type == 1 || type == 3 || type == 4 || type == 6 || type == 8 || type == 9) {
                    int list[] = new int[count];
                    for (int k=0;k<count;k++)  {
                        if (type == 1) {
                            list[k] = tiff.reader.getByte();
                        }
                        else if (type == 3) {
                            list[k] = tiff.reader.getShort();
                        }
                        else if (type == 4) {
                            list[k] = tiff.reader.getLong();
                        }
                        else if (type == 6) {
                            list[k] = tiff.reader.getSByte();
                        }
                        else if (type == 8) {
                            list[k] = tiff.reader.getSShort();
                        }
                        else if (type == 9) {
                            list[k] = tiff.reader.getSLong();
                        }
                    }
                    tags.put(tname, list);
                }
                else {
                    double list[] = new double[count];
                    for (int k=0;k<count;k++) {
                        if (type == 5) {
                            list[k] = tiff.reader.getRational();
                        }
                        else if (type == 10) {
                            list[k] = tiff.reader.getSRational();
                        }
                    }
                    tags.put(tname, list);
                }
                tiff.reader.seek(p+4);
            }
        }
    }
    
    int getNextImageOffset() {
        return nextImageOffset;
    }
	
    /**
     * Return a printable form of the contents of the TIFF header
     */
    public String toString() {
        String s = "";
        for (Iterator i = tags.keySet().iterator();i.hasNext();) {
            String k = (String)i.next();
            s += k+"="+tags.get(k)+" ";
        }
        return "[ "+s+"]";
    }
	
	/**
     * Checks to see if the image has a particular tag in its header.
     */
    boolean hasTag(String name) {
        return tags.containsKey(name);
    }
	
	/**
     * Retrieves the first value of an int list tag, or 0 if missing or empty
     */
    int getIntTag(String name) {
        int list[] = (int[])tags.get(name);
        return (list == null || list.length == 0 ? 0 : list[0]);
    }
	
	
	/**
     * Retrieves the first value of a double list tag, or 0 if missing or empty
     */
    double getDoubleTag(String name) {
        double list[] = (double[])tags.get(name);
        return (list == null || list.length==0 ? 0.0 : list[0]);
    }
	
    /**
     * Retrieve a string-valued tag
     */
    String getStringTag(String name) {
        return (String)tags.get(name);
    }
    
    /**
     * Retrieve a byte array valued tag
     */
    byte[] getByteTag(String name) {
        return (byte[])tags.get(name);
    }
    
    /**
     * Retrieve an integer array valued tag
     */
    int[] getIntArrayTag(String name) {
        return (int[])tags.get(name);
    }
    
    /**
     * Retrieve a double array valued tag
     */
    double[] getDoubleArrayTag(String name) {
        return (double[])tags.get(name);
    }
    
    ImageDecoder getDecoder() throws IOException {
        if (decoder == null) {
            int bps[] = getIntArrayTag("BitsPerSample");
            int bits = (bps == null ? 1 : bps[0]);
            for (int i=1;(bps != null && i < bps.length);i++) {
                if (bps[i] != bits) {
                    throw new IOException("TIFF: Can't use variable number of bits/component");
                }
            }
            if (bits != 1 && bits != 2 && bits !=4 && bits != 8) {
                throw new IOException("TIFF: Can't handle "+ bits +"-bit images - must be 1, 2, 4 or 8");
            }
            int comp = getIntTag("Compression");
            if (comp == 1) {
                decoder = new ImageDecoder(this);
            }
            else if (comp == 32773) {
                decoder = new PackBitsDecoder(this);
            }
            else if (comp == 2) {
                decoder = new CcittDecoder(this,true,false,false);
            }
            else if (comp == 3) {
                if ((getIntTag("T4Options") & 2) != 0) {
                    throw new IOException("TIFF: Group 3/Uncompressed images not supported");
                }
                decoder = new CcittDecoder(this,false,(getIntTag("T4Options") & 1) != 0,false);
            }
            else if (comp == 4) {
                if ((getIntTag("T6Options") & 2) != 0) {
                    throw new IOException("TIFF: Group 4/Uncompressed images not supported");
                }
                decoder = new CcittDecoder(this,false,true,true);
            }
            else if (comp == 5) {
                decoder = new LzwDecoder(this);
            }
            else if (comp == 32776) {
                decoder = new NextImage(this);
            }
            else if (comp == 32809) {
                decoder = new ThunderImage(this);
            }
            else if (comp == 32946) {
                decoder = new DeflateDecoder(this);
            }
            else {
                throw new IOException("TIFF: Unknown compression algorithm #"+comp);
            }
        }
        return decoder;
    }
    
    /**
     * Get the X Resolution in Dpi
     */
    public double getXResolution() {
        return getDoubleTag("XResolution") * (getIntTag("ResolutionUnit") == 3 ? 2.54 : 1);
    }
    
    /**
     * Get the Y Resolution, in Dpi
     */
    public double getYResolution() {
        return getDoubleTag("YResolution") * (getIntTag("ResolutionUnit") == 3 ? 2.54 : 1);
    }
    
    /**
     * Get the width of the image in pixels
     */
    public int getWidth() {
        return getIntTag("ImageWidth");
    }
    
    /**
     * Get the height of the image in pixels
     */
    public int getHeight() {
        return getIntTag("ImageLength");
    }
    
    /**
     * Gets the number of components in the image, defaulting to 1.
     */
    public int getNumComponents() {
        int compcount = getIntTag("SamplesPerPixel");
        if (compcount == 0) compcount = 1;
        return compcount;
    }
    
    /**
     * Gets the number of bits per component, defaulting to 1.
     */
    public int getBitsPerComponent() {
        int bits = getIntTag("BitsPerSample");
        if (bits == 0) bits = 1;
        return bits;
    }
    
    /**
     * Returns an integer describing the photometric interpretation of the samples.
     */
    public int getPhotoMetric() {
        return getIntTag("PhotometricInterpretation");
    }
    
    /**
     * Returns true if the image has an alpha channel. This is useful for setting
     * a flag before rendering to indicate that the alpha channel should be ignored.
     */
    public boolean hasAlphaChannel() {
        return hasTag("ExtraSamples");
    }
    
    /**
     * Turn on/off dropping the alpha channel from the sample data.
     */
    public void setNoAlpha(boolean noAlpha) throws IOException {
        getDecoder().setNoAlpha(noAlpha);
    }
    
    /**
     * Get the raw, uncompressed sample data from the image. The format of the samples
     * is dependent on the number of components and photometric interpretation
     */
    public byte[] getRawSamples() throws IOException {
        return getDecoder().getRawSamples();
    }
    
    /**
     * Write the raw, uncompressed sample data to the specified OutputStream. The format
     * of the samples is dependent on the number of components and photometric interpretation
     */
    public void writeTo(OutputStream out) throws IOException {
        getDecoder().writeTo(out);
    }
    
    /**
     * Returns the colour map for image color mapping or null if not applicable
     */
    public byte[] getColorMap() {
        int[] arr = getIntArrayTag("ColorMap");
        byte[] b;
        if (arr == null || arr.length == 0) {
            b = null;
        }
        else {
            b = new byte[arr.length];
            int n = b.length/3;
            for (int i=0;i<b.length;i++) {
                b[(i*3 % b.length)+(i / n)] = (byte)(arr[i]>>8);
            }
        }	
        return b;
    }
    
    /**
     * Returns the XMP metadata packet of the image, or null if it has none.
     */
    public byte[] getXMPMetaData() {
        return getByteTag("XMLPacket");
    }

    /**
     * Returns a {@link java.awt.color.ICC_ColorSpace} object if an
     * ICC profile exists for the Image in the header, or null otherwise.
     */
    public ICC_ColorSpace getColorSpace() {
        if (hasTag("ICCProfile")) {
            byte profiledata[] = getByteTag("ICCProfile");
            try {
                ICC_Profile profile = ICC_Profile.getInstance(profiledata);
                ICC_ColorSpace colorspace = new ICC_ColorSpace(profile);
                return colorspace;
            }
            catch (Throwable e) {
            }
        }
        return null;
    }
}

/*
 * Turns encoded image bytes, a TIFF image or a java.awt.Image into a PDF image stream whose
 * dictionary carries the width, height, bits per sample and colour space. Each public constructor
 * first runs the no-argument constructor to seed two fixed entries. One loader then fills the
 * dictionary, the stream body and the colorSpace field, and validate checks the result and writes
 * colorSpace into the dictionary. decodeData picks the loader from the leading signature bytes.
 * loadImage and loadPng put any alpha data into a second, gray PDFImage attached under
 * strings[34]. dpiX and dpiY default to 72 and scale getWidth and getHeight into points.
 */
package org.galteza.pdf2;

import java.awt.Frame;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.LZW;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * <p>An image that can be embedded in a PDF, loaded from encoded image data
 * or from a java.awt.Image.</p>
 */
public final class PDFImage extends PDFStream {

    /**
     * Colour space chosen by the loader. validate writes it under strings[26], and
     * restoreFromDictionary reads it back from there. It stays null until a loader sets it, and
     * validate rejects null.
     */
    private PdfColorSpace colorSpace;
    /**
     * Resolution in dots per inch. At the default of 72, one pixel is one point in getWidth and
     * getHeight. The JPEG, PNG and TIFF loaders may overwrite it.
     */
    private double dpiX = 72.0;
    private double dpiY = 72.0;
    
    /**
     * Seeds the two entries every image gets. It is also used on its own to create the bare
     * companion images that receive alpha bytes.
     */
    PDFImage() throws IllegalArgumentException {
        getDictionary().putEntry(strings[31],new PDFName(strings[30]));
        getDictionary().putEntry(strings[29],new PDFName(strings[32]));
    }

    /**
     * Loads the given TIFF image directly, without the signature checks in decodeData.
     */
    PDFImage(TiffImage image) throws IOException {
        this();
        loadTiff(image);
        validate();
    }
    
    /**
     * Create a new PDFImage from an Image.
     * @throws InterruptedException if retrieving the Image failed
     */
    public PDFImage(Image image) throws InterruptedException, IllegalArgumentException {
        this();

        // The Frame serves only as the ImageObserver for the size queries. A negative size means
        // AWT does not know the dimensions yet; the constructor rejects that case instead of
        // waiting for them.
        Frame frame = new Frame();
        int width = image.getWidth(frame);
        int height = image.getHeight(frame);

        if (width<0 || height<0) {
            throw new IllegalArgumentException(strings[28]);
        }
        loadImage(image,width,height);
        validate();
    }

    /**
     * Create a new PDFImage by reading the supplied InputStream to its end.
     */
    public PDFImage(InputStream in) throws IOException, IllegalArgumentException {
        this();
	    SeekableByteArrayOutputStream bos = new SeekableByteArrayOutputStream();
	    // Every decoder moves backwards and forwards through the bytes, so the whole stream is
	    // first copied into memory. The buffer size from available() plus 1024 is only a first
	    // guess. The loop keeps reading until read returns -1.
	    byte data[] = new byte[in.available() + 1024];
	    int k;
	    while ((k=in.read(data))>=0)
	    	bos.write(data,0,k);
        // decodeData chooses the loader, and validate runs only if the loader returned normally.
        decodeData(bos.getUnderlyingByteArray());
        validate();
    }

    /**
     * Create a new PDFImage by decoding the supplied byte array.
     */
    public PDFImage(byte[] data) throws IOException, IllegalArgumentException {
        this();
        decodeData(data);
        validate();
    }

    /**
     * Runs after every loader. It needs entries for width (strings[2]), height (strings[10]) and
     * strings[13], plus a colour space. The strings[13] value must be at most 8, and width and
     * height at least 1. An indexed space becomes DEVICE_GRAY when colorSpace reports
     * isOneIndexed, or reports isZeroIndexed with 1-bit data. In the one-indexed case the array 1,
     * 0 is also stored under strings[7].
     */
    private void validate() throws IllegalArgumentException {
        if (!getDictionary().containsKey2(strings[13])) {
            throw new IllegalArgumentException(strings[67]);
        }
        if (!getDictionary().containsKey2(strings[2])) {
            throw new IllegalArgumentException(strings[64]);
        }
        if (!getDictionary().containsKey2(strings[10])) {
            throw new IllegalArgumentException(strings[62]);
        }
        if (colorSpace==null) {
            throw new IllegalArgumentException(strings[66]);
        }
        if (getDictionary().getNumber(strings[13]).toInt()>8) {
            throw new IllegalArgumentException(strings[63]+ getDictionary().getArray(strings[13]));
        }
        if (getDictionary().getNumber(strings[2]).toInt()<1) {
            throw new IllegalArgumentException(strings[68]);
        }
        if (getDictionary().getNumber(strings[10]).toInt()<1) {
            throw new IllegalArgumentException(strings[65]);
        }
        // Example: a two-entry palette at 1 bit that reports isZeroIndexed loses its palette and
        // becomes DEVICE_GRAY. For isOneIndexed the bit depth does not matter.
        if ((getDictionary().getNumber(strings[13]).toInt()==1 && colorSpace.isZeroIndexed()) || colorSpace.isOneIndexed()) {
            if (colorSpace.isOneIndexed()) {
                PdfArray a = new PdfArray(2);
                a.add(new PDFNumber(1));
                a.add(new PDFNumber(0));
                getDictionary().putEntry(strings[7], a);
            }
            colorSpace = PdfColorSpace.DEVICE_GRAY;
        }
        
        // Written last, so that a palette replaced above by gray is not what ends up in the
        // dictionary.
        getDictionary().putEntry(strings[26], colorSpace);
    }

    /**
     * Return the current width of the Image in the PDF, in Points.
     */
    public float getWidth() {
        // Pixel count times 72 over the DPI gives points. For example, 300 pixels at 150 dpi give
        // 144 points, and at the default 72 dpi the pixel count comes back unchanged.
        return (float)(getDictionary().getNumber(strings[2]).toFloat() * 72f / dpiX);
    }

    /**
     * Return the current height of the Image in the PDF, in Points.
     */
    public float getHeight() {
        return (float)(getDictionary().getNumber(strings[10]).toFloat() * 72f / dpiY);
    }

    /**
     * Return the horizontal DPI of the Image.
     */
    public double getDPIX() { return dpiX; }
    /**
     * Return the vertical DPI of the Image.
     */
    public double getDPIY() { return dpiY; }
    
    /**
     * Set the XMP Metadata for this image
     */
    public void setMetaData(String metadata) {
        // Stored as the dictionary's contents. loadJpeg and loadTiff call this with text they
        // extract from the file.
        getDictionary().setContents(metadata);
    }
    
    /**
     * Return the XMP Metadata for this image
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getContentReader();
    }

	/**
	 * Close this PDFImage and its color space.
	 */
    public void close() {
    	// Closes the colour space before the stream. colorSpace must be non-null here, so a loader
    	// must have set it first.
    	getColorSpace().close();
        super.close();
    }

    /**
     * Replaces the colour space with one built from cs, and the component counts must match. For
     * an indexed space (hasBase) only the base is swapped, so the palette survives. Otherwise the
     * whole space is replaced and written under strings[26] at once. Example: a PNG with an RGB
     * palette and a three-component ICC profile keeps its palette with the ICC space as base. A
     * one-component profile on the same image throws IllegalArgumentException.
     */
    void setColorSpace(ColorSpace cs) {
        PdfColorSpace basecs = (colorSpace.hasBase()) ? colorSpace.getBase() : colorSpace;
        if (cs.getNumComponents() != basecs.getComponents()) {
            throw new IllegalArgumentException(strings[25] 
                + basecs.getComponents() + strings[27] 
                + cs.getNumComponents());
        }
        if (colorSpace.hasBase()) {
            colorSpace.setBase(PdfColorSpace.forColorSpace(cs));
        }
        else {
            colorSpace = PdfColorSpace.forColorSpace(cs);
            getDictionary().putEntry(strings[26], colorSpace);
        }
    }
    
    PdfColorSpace getColorSpace() {
        return colorSpace;
    }

    /**
     * Grabs all pixels and writes them according to the colour model. A direct model writes red,
     * green and blue as 8-bit samples, and one alpha byte per pixel into a companion image. An
     * index model with exactly two entries is packed at 1 bit per pixel; other index models are
     * written as 8-bit indices, and their palette becomes an indexed colour space. Any other model
     * is rejected.
     */
    private void loadImage(Image image, int width, int height) throws InterruptedException, IllegalArgumentException {
        getDictionary().putEntry(strings[2], new PDFNumber(width));
        getDictionary().putEntry(strings[10], new PDFNumber(height));

        int[] data = new int[width*height];
        // forceRGB is false, so the grabber keeps the image's own colour model, which the branches
        // below test. grabPixels blocks until the pixels arrive and may throw
        // InterruptedException.
        PixelGrabber pixelGrabber = new PixelGrabber(image,0,0,width,height,false);
        pixelGrabber.grabPixels();

        ColorModel colorModel = pixelGrabber.getColorModel();
        // Created before it is known whether any alpha exists, so alpha bytes can be written in
        // the same pass. It is dropped if every alpha value is 255.
        PDFImage alphaImage = new PDFImage();
        boolean alpha = false;
        if (colorModel instanceof DirectColorModel) {
            getDictionary().putEntry(strings[13], new PDFNumber(8));
            int data1[] = (int[])pixelGrabber.getPixels();
                // A reused three-byte buffer. write3 receives the red, green and blue of one pixel
                // per call.
                byte a[] = new byte[3];
                for (int i=0;i<height;i++) {
                    for (int j=0;j<width;j++) {
                        a[0] = (byte)colorModel.getRed(data1[i*width + j]);
                        a[1] = (byte)colorModel.getGreen(data1[i*width + j]);
                        a[2] = (byte)colorModel.getBlue(data1[i*width + j]);
                        write3(a);
                        byte b = (byte)colorModel.getAlpha(data1[i*width + j]);
                        alphaImage.writeByte(b);
                        // (byte)255 is -1, so the test compares bytes. A single pixel that is not
                        // fully opaque is enough to keep the alpha image.
                        if (b != (byte)255)
                            alpha = true;
                    }
                }
                colorSpace = PdfColorSpace.forColorSpace(colorModel.getColorSpace());
         }
        else if (colorModel instanceof IndexColorModel) {
            byte data1[] = (byte[])pixelGrabber.getPixels();
            int colors = ((IndexColorModel)colorModel).getMapSize();
            // Two-entry palettes use 1 bit per pixel: eight indices per byte, with the first pixel
            // in the high bit. Each row starts on a fresh byte. For example, width 10 writes two
            // bytes per row, and the second byte holds pixels 8 and 9 in its top two bits.
            if (colors==2) {
                getDictionary().putEntry(strings[13], new PDFNumber(1));
                for (int i=0;i<height;i++) {
                    for (int j=0;j<width;j+=8) {
                        byte b =0;
                        for (int k=i*width+j,l=0;l<8 && j+l<width ;l++) {
                            // The index is 0 or 1 here, so shifting it by 7-l sets bit l counted
                            // from the top.
                            b |= data1[k+l] << (7-l);
                        }
                        writeByte(b);
                    }
                }
            }
            else {
                getDictionary().putEntry(strings[13], new PDFNumber(8));
                write3(data1);
            }
            // Palette stored as consecutive red, green and blue bytes, one triple per map entry.
            // It becomes the lookup table of the indexed space, with the model's colour space as
            // base.
            byte data2[] = new byte[colors*3];
            for (int i=0;i<colors;i++) {
                data2[i*3] = (byte)colorModel.getRed(i);
                data2[i*3+1] = (byte)colorModel.getGreen(i);
                data2[i*3+2] = (byte)colorModel.getBlue(i);
            }
            colorSpace = new PdfColorSpace(data2, 0, colors, colors, PdfColorSpace.forColorSpace(colorModel.getColorSpace()));
        }
        else
            throw new IllegalArgumentException(strings[33]+ colorModel);

        // The companion copies the width, height and strings[13] value of this image and uses a
        // gray colour space.
        if (alpha) { // Make Alpha channel from old.
            alphaImage.getDictionary().putEntry(strings[2], getDictionary().getObject(strings[2]));
            alphaImage.getDictionary().putEntry(strings[10], getDictionary().getObject(strings[10]));
            alphaImage.getDictionary().putEntry(strings[13], getDictionary().getObject(strings[13]));
            alphaImage.getDictionary().putEntry(strings[26],PdfColorSpace.DEVICE_GRAY);
            getDictionary().putEntry(strings[34],alphaImage);
        }
    }

    /**
     * Chooses a loader by signature. FF D8 leads to loadJpeg, and 0x89 followed by seven bytes
     * equal to strings[20] leads to loadPng. The four-byte strings[21] leads to loadGif, and
     * strings[24] or strings[15] lead to loadTiff. The two-byte strings[17] and strings[18] lead
     * to loadPnm. Data under 16 bytes is refused, so these checks and the hex dump below stay
     * inside the array.
     */
    private void decodeData(byte[] data) throws IOException {
        if (data.length<16) {
            throw new IOException(strings[23]+data.length+strings[16]);
        }
        if (unsignedByte(data,0)==0xFF && unsignedByte(data,1)==0xD8)  {
            loadJpeg(data);
        }
        else if (unsignedByte(data,0)==0x89 && bytesToString(data,1,7).equals(strings[20]))  {
            loadPng(data);
        }
        else if (bytesToString(data,0,4).equals(strings[21])) {
            loadGif(data);
        }
        else if (bytesToString(data,0,4).equals(strings[24])) {
            // Both TIFF signatures use the same decoder, and only the image at index 0 is loaded.
            loadTiff(new Tiff(data).getImage(0));
        }
        else if (bytesToString(data,0,4).equals(strings[15])) {
            loadTiff(new Tiff(data).getImage(0));
        }
        else if (bytesToString(data,0,2).equals(strings[17])) {
            // The argument 4 or 5 selects loadPnm's 1-bit branch or its 8-bit gray branch.
            loadPnm(4, data);
        }
        else if (bytesToString(data,0,2).equals(strings[18])) {
            loadPnm(5, data);
        }
        else {
        	// Builds the error message from the first 16 bytes written in hexadecimal.
        	String s = "";
        	for (int i=0;i<16;i++) {
        		String x = Integer.toHexString(data[i]);
        		s += (x.length()==1) ? ""+x : x;
        	}
            throw new IOException(strings[19] + data.length + strings[22] + s.toUpperCase() + "");
        }
    }
    
    /**
     * An offset past the end returns -1 instead of throwing. The multi-byte readers below build on
     * this, so reads near the end of short data give unexpected values rather than exceptions.
     */
    private static int unsignedByte(byte b[], int off) { 
        return (off>=b.length) ? -1 : (int)(b[off] & 0xFF);
    }

    /**
     * Little-endian 16-bit read, used for GIF dimensions: the bytes 0x20 0x01 give 288.
     */
    private static int readShortLE(byte b[], int off) { 
        return (unsignedByte(b,off+1) << 8) + unsignedByte(b,off);
    }

    /**
     * Big-endian 16-bit read: the bytes 0x01 0x20 give 288.
     */
    private static int readShortBE(byte b[], int off) { 
        return (unsignedByte(b,off) << 8) + unsignedByte(b,off+1);
    }

    /**
     * Big-endian 32-bit read, used for PNG fields. A first byte of 0x80 or more yields a negative
     * int.
     */
    private static int readIntBE(byte b[], int off) { 
        return (unsignedByte(b,off) << 24) + (unsignedByte(b,off+1) << 16)
	  + (unsignedByte(b,off+2) << 8) + unsignedByte(b,off+3);
    }

    /**
     * Copies the JPEG into the raw stream one marker at a time while reading what the PDF
     * dictionary needs. A frame header (C0 to C2) supplies bits, height, width and component
     * count. It also ends the walk, and everything from there to the end of the data is copied
     * unchanged. Of the APPn segments only the resolution header is kept; the segments read for
     * Adobe, XMP and ICC data are dropped. Other markers are copied as they are.
     */
    private void loadJpeg(byte[] data) throws IOException {
        boolean adobe = false;
        ByteArrayInputStream[] iccprofilebits = null;

        int i=2;
        colorSpace = null;
        // Raw output: the bytes go into the stream as written, so the JPEG data is embedded
        // without re-encoding.
        OutputStream os = getRawOutputStream();

        // The two-byte start marker is copied first. The walk begins at index 2 and stops at the
        // first position that does not hold 0xFF.
        os.write(data,0,2);
        while (i<data.length && unsignedByte(data,i)==0xFF) {
            boolean write = true;
            int start = i++;
            int tag = unsignedByte(data,i);
            // Standalone markers (01 and D0 to D8) have no length field and count as one byte
            // after the 0xFF. Other markers add their 16-bit length, which includes the length
            // bytes. Example: with i on tag C0 and a length of 17, len is 18 and end is i+18, just
            // past the segment. i then moves past the tag and length to the segment body.
            int len = (tag == 0x01 || (tag >= 0xD0 && tag <= 0xD8)) ? 1 : (1 + readShortBE(data,1+i));
            int end = i + len;
            i+=3;
            switch (tag) {
                case 0xC0:
                case 0xC1:
                case 0xC2: // SOF;
                    // Frame header body: precision byte, 16-bit height, 16-bit width, then the
                    // component count.
                    getDictionary().putEntry(strings[13],new PDFNumber(unsignedByte(data,i++)));
                    getDictionary().putEntry(strings[10],new PDFNumber(readShortBE(data,i)));
                    i+=2;
                    getDictionary().putEntry(strings[2],new PDFNumber(readShortBE(data,i)));
                    i+=2;
                    int cs = unsignedByte(data,i++);
                    // Chunks are joined in index order. The profile is used only when every slot
                    // from 1 up to the announced total was filled.
                    if (iccprofilebits!=null) {
                        Vector v = new Vector(iccprofilebits.length);
                        for (int j=0;j<iccprofilebits.length;j++) {
                            if (iccprofilebits[j]!=null) {
                                v.add(iccprofilebits[j]);
                            }
                        }
                        if (v.size()==iccprofilebits.length) { // Only use the profile if every part is present
                            SequenceInputStream sis = new SequenceInputStream(v.elements());
                            try {
                                ICC_Profile profile = ICC_Profile.getInstance(sis);
                                colorSpace = PdfColorSpace.forColorSpace(new ICC_ColorSpace(profile));
                            }        
                            catch (Throwable e) {
                                if (System.getProperty(strings[3])==null && System.getProperty(strings[11])==null) {
                                    System.err.println(strings[8]+e);
                                }
                            }
                        }
                    }
                    if (colorSpace==null) {
                        // One component gives gray, three give RGB, and any other count gives
                        // CMYK.
                        if (cs==1) {
                            colorSpace = PdfColorSpace.DEVICE_GRAY;
                        }
                        else if (cs==3) {
                            colorSpace = PdfColorSpace.DEVICE_RGB;
                        }
                        else {
                            colorSpace = PdfColorSpace.DEVICE_CMYK;
                        }
                    }
                    // The rest of the file, from the frame header on, is copied in one piece and
                    // the loop then ends.
                    end = data.length;
                    break;
                default:
                    if (tag>=0xE0 && tag<=0xEF) { // APPn segments are only kept when recognised
                        write = false;
                        // Skips seven bytes to reach the units byte. Units 2 multiplies both
                        // densities by 2.54; any other unit value uses them as they are. Example:
                        // 118 with units 2 gives about 299.7 dpi. A density of 1 by 1 falls back
                        // to 72.
                        if (tag==0xE0 && matchesAt(data,i,strings[12])) { // APP0 header, used to get the DPI
                            i+=7;
                            byte units = data[i++];
                            double u = (units==2) ? 2.54 : 1.0;
                            dpiX = readShortBE(data,i)*u;
                            i += 2;
                            dpiY = readShortBE(data,i)*u;
                            i += 2;
                            if (dpiX==1.0 && dpiY==1.0) {
                                dpiX = dpiY = 72.0;
                            }
                            write = true;
                        }
                        else if (tag==0xEE && matchesAt(data,i,strings[0])) {
                            adobe = true;
                        }
                        else if (tag==0xE1 && matchesAt(data,i,strings[4])) {
                            // The text starts 27 bytes into the segment body and runs to the
                            // segment end. If decoding fails, the segment is ignored.
                            i += 27; // Skip past the headers
                            try {
                                setMetaData(PDFDictionary.decodeText(data,i,end-i).toString());
                            }
                            catch (IOException e) { }
                        }
                        else if (tag==0xE2 && matchesAt(data,i,strings[14])) {
                            // Bytes 12 and 13 of the body hold this chunk's 1-based sequence
                            // number and the chunk total. The array is sized by the first chunk
                            // that has a non-zero total. A later chunk is skipped if its total
                            // differs, its index is out of range or it is too short. Profile bytes
                            // start 14 bytes into the body and run len-17 bytes, which leaves out
                            // the tag, the length field and that 14-byte header.
                            int subSeq = unsignedByte(data,i+12)-1;
                            int totalSeq = unsignedByte(data,i+13);
                            if (iccprofilebits==null && totalSeq>0) {
                                iccprofilebits = new ByteArrayInputStream[totalSeq];
                            }
                            if (iccprofilebits!=null && totalSeq==iccprofilebits.length && subSeq>=0 && subSeq<totalSeq && len>17) {
                                iccprofilebits[subSeq] = new ByteArrayInputStream(data,i+14,len-17);
                            }
                        }
                    }
                    break;
            }
            if (write) {
                os.write(data,start,end-start);
            }
                
            // Jumping to end puts i on the next marker, whatever the case above consumed.
            i = end;
        }
        // With an Adobe segment and four components, one 1, 0 pair per component is stored under
        // strings[7].
        if (adobe && colorSpace.getComponents()==4) {
            // Need to invert
            PdfArray a = new PdfArray(8);
            a.add(new PDFNumber(1)); 
            a.add(new PDFNumber(0)); 
            a.add(new PDFNumber(1)); 
            a.add(new PDFNumber(0)); 
            a.add(new PDFNumber(1)); 
            a.add(new PDFNumber(0)); 
            a.add(new PDFNumber(1)); 
            a.add(new PDFNumber(0)); 
            getDictionary().putEntry(strings[7],a);
        }
        // Only a strings[13] value of 8 is accepted from the frame header.
        if (getDictionary().getNumber(strings[13]).toInt() != 8) {
            throw new IOException(strings[5]+
                getDictionary().getArray(strings[13])+strings[1]);
        }
        getDictionary().putEntry(strings[6],new PDFName(strings[9]));
    }

    /**
     * Compares each char of match with the byte at the same position. Bytes are signed, so only
     * characters below 128 can match. Returns false when fewer bytes remain than the string is
     * long.
     */
    private boolean matchesAt(byte[]data,int offset,String match) {
        if (match.length()>(data.length-offset)) return false;
        for (int k=0;k<match.length();k++) {
            if (data[offset+k] != match.charAt(k)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Walks the PNG chunks from offset 8 until it reaches tag strings[40]. Each tag compared below
     * is handled, and any other tag is skipped. Image data (strings[39]) is either copied raw with
     * the predictor parameters recorded, or collected in v and unfiltered here. v is used when
     * alpha has to be split off or the depth is 1.
     */
    private void loadPng(byte[] data) throws IOException {
        int i=8;
        String s = "";
        int colorType = 0;
        PDFImage alphaImage = null;
        byte[] palette = null;
        
        float gamma = Float.NaN, X1=0,Y1=0,X2=0,Y2=0,X3=0,Y3=0,X4=0,Y4=0;
        float g=1f;
        Vector v = new Vector();
        String tag;
        do {
            int len = readIntBE(data,i);
            // Rejects a length that would run past the data, counting the 8 bytes of length and
            // tag.
            if (len<0 || len>data.length-i-8) {
                throw new IOException("Invalid PNG chunk length "+len);
            }
            tag = bytesToString(data,i+4,4);
            i+=8;
            
            if (tag.equals(strings[50])) {
                getDictionary().putEntry(strings[2],new PDFNumber(readIntBE(data,i)));
                getDictionary().putEntry(strings[10],new PDFNumber(readIntBE(data,i+4)));
                // Width and height are 32-bit fields, followed by the bit depth at offset 8, the
                // colour type at 9 and a byte at 10 that must be 0. Only depths up to 8 are
                // accepted.
                int bd = unsignedByte(data,i+8);
                if (bd>8) {
                        throw new IOException(strings[45]);
                }
                getDictionary().putEntry(strings[13],new PDFNumber(bd));
                int pixelType = unsignedByte(data,i+9);
                // A colour type with bit 4 set has an alpha sample in each pixel. That sample is
                // split into a companion image and must be 8 bits wide.
                if ((pixelType & 4)!=0) { // Alpha channel
                    if (bd!=8) {
                        throw new IOException("Unsupported PNG alpha channel bit depth "+bd);
                    }
                    alphaImage = new PDFImage();
                }
                // In the low two bits, 0 means gray. Any other value starts as RGB, and a
                // strings[47] chunk later wraps it in an indexed space.
                colorType = pixelType & 3;
                // A null v sends data chunks straight to the raw stream. A later strings[42] chunk
                // with partial palette alpha can create v again.
                if (bd!=1 && alphaImage==null) {
                    v = null; // Flate data is passed through as it is
                }
                if (colorType==0) { // gray
                    colorSpace = PdfColorSpace.DEVICE_GRAY;
                }
                else {
                    colorSpace = PdfColorSpace.DEVICE_RGB;
                }
                if (unsignedByte(data,i+10)!=0) {
                    throw new IOException(strings[46]+unsignedByte(data,i+10));
                }
            }
            else if (tag.equals(strings[51])) {
                // Unit 1 means per metre. Dividing by 39.37 and truncating gives dpi, so 11811
                // gives 300.
                if (unsignedByte(data,i+8)==1)  {
                    dpiX = (int)(readIntBE(data,i)/39.37);
                    dpiY = (int)(readIntBE(data,i+4)/39.37);
                }
            }
            else if (tag.equals(strings[49])) {
                // Skips the zero-terminated name. If the next byte is 0, the rest of the chunk is
                // inflated as a zlib stream into an ICC profile and applied through setColorSpace.
                // Any failure keeps the current space, and the message is printed only when
                // neither strings[3] nor strings[38] is set.
                int k;
                for (k=0;unsignedByte(data,i+k)!=0;k++) {}
                k++;
                if (unsignedByte(data,i+k)==0) { // Compression Method
                    k = i+k+1;
                    try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(data,k,i+len-k+1);
                        InflaterInputStream iis = new InflaterInputStream(bis,new Inflater(false));
                        ICC_Profile profile = ICC_Profile.getInstance(iis);
                        setColorSpace(new ICC_ColorSpace(profile));
                    }        
                    catch (Throwable e) {
                        if (System.getProperty(strings[3])==null && System.getProperty(strings[38])==null) {
                            System.err.println(strings[53]+e);
                        }
                    }
                }
            }
            else if (tag.equals(strings[42])) {
                // For an indexed space, the byte at k is the alpha of palette index k. Entries of
                // 0 add k,k ranges under strings[44]. The first entry between 1 and 254 switches
                // to a full alpha image: the table is copied to palette, v is created again so the
                // data is decoded here, and the ranges are discarded. For other spaces the chunk
                // holds one 16-bit value per component, stored as a pair.
                PdfArray a;
                if (colorSpace.hasBase()) {
                    a = new PdfArray(4);
                    for (int k=0;k<len;k++) {
                        int t = unsignedByte(data,i+k);
                        if (t==0) {
                            a.add(new PDFNumber(k));
                            a.add(new PDFNumber(k));
                        }
                        else if (t<255) {
                            v = new Vector();
                            alphaImage = new PDFImage();
                            palette = new byte[len];
                            for (int m=0;m<len;m++) {
                                palette[m] = (byte)unsignedByte(data,i+m);
                            }
                            break;
                        }
                    }
                }
                else {
                    a = new PdfArray(colorSpace.getComponents());
                    for (int k=0;k<colorSpace.getComponents();k++) {
                        a.add(new PDFNumber(readShortBE(data,i+k*2)));
                        a.add(new PDFNumber(readShortBE(data,i+k*2)));
                    }
                }
                if (palette==null) {
                    getDictionary().putEntry(strings[44],a);
                }
            }
            else if (tag.equals(strings[37])) {
                // The chunk stores a value times 100000, and g becomes its reciprocal. For
                // example, 45455 gives g of about 2.2. g is used only by a strings[54] chunk that
                // comes after this one.
                g = 1f/(readIntBE(data,i)/100000f);
            }
            else if (tag.equals(strings[54]) && colorSpace!=PdfColorSpace.DEVICE_GRAY) {
                // Eight 32-bit coordinates, each divided by 100000, together with g build a
                // calibrated colour space. Gray images skip this.
                X1 = readIntBE(data,i)/100000f;
                Y1 = readIntBE(data,i+4)/100000f;
                X2 = readIntBE(data,i+8)/100000f;
                Y2 = readIntBE(data,i+12)/100000f;
                X3 = readIntBE(data,i+16)/100000f;
                Y3 = readIntBE(data,i+20)/100000f;
                X4 = readIntBE(data,i+24)/100000f;
                Y4 = readIntBE(data,i+28)/100000f;
                colorSpace = new PdfColorSpace(X1, Y1, X2, Y2, X3, Y3, X4, Y4, g);
            }
            else if (tag.equals(strings[47])) {
                // A palette of len/3 triples wraps the current space as its base, so an ICC or
                // calibrated space set earlier becomes the palette's base.
                colorSpace = new PdfColorSpace(data, i, len/3, len/3, colorSpace);
            }
            else if (tag.equals(strings[39])) {
                if (v!=null) {
                    v.add(new ByteArrayInputStream(data,i,len));
                }
                else {            
                    getRawOutputStream().write(data,i,len);
                }
            }
            
            // Skips the chunk data and its 4-byte CRC, which is not checked.
            i += len+4;
        }
        while (!tag.equals(strings[40]));
        
        // Inflates the joined data chunks. Each row is read as one filter byte followed by packed
        // samples, and the filter is undone. Example: RGB plus alpha at 8 bits and width 10 gives
        // 4 channels, 320 bits and 40 bytes per line, and an offset of 4, so Sub adds the byte
        // four places back.
        if (v!=null) { 
            InputStream in = new SequenceInputStream(v.elements());
            InflaterInputStream iis = new InflaterInputStream(in,new Inflater());

                int bytes = colorSpace.getComponents();
                int bpc = getDictionary().getNumber(strings[13]).toInt();
                int pngwidth = getDictionary().getNumber(strings[2]).toInt();
                int channels = bytes + ((palette==null && alphaImage!=null)?1:0);
                int lines = getDictionary().getNumber(strings[10]).toInt();
                // Checks that the row size fits in an int before the buffers are allocated. The 7
                // leaves room for rounding up to whole bytes.
                if (pngwidth<0 || lines<0 || (long)bpc * pngwidth * channels > Integer.MAX_VALUE - 7) {
                    throw new IOException("Invalid PNG image size "+pngwidth+"x"+lines);
                }
                int bitsperline = bpc * pngwidth;
                bitsperline *= channels;
                byte line[] = new byte[(bitsperline+7)/8];
                byte previous[] = new byte[line.length];
                // The filter distance in whole bytes for one pixel. Pixels smaller than a byte
                // round down to 0 and are raised to 1.
                int offset = (bpc * (bytes + ((palette==null && alphaImage!=null)?1:0)))/8;
                if (offset == 0) offset = 1; // At least one byte, for palettes with bpc below 8
    
                for (int k=0;k<lines;k++) {
                    int filter = iis.read();
                    int read = 0;
                    // read can return fewer bytes than asked, so the loop repeats until the row is
                    // full, and it throws if the data ends first.
                    while (read < line.length) {
                        int n = iis.read(line,read,line.length-read);
                        if (n<0) {
                            throw new IOException("Unexpected end of PNG image data at line "+k);
                        }
                        read += n;
                    }
    
                    // Each filter adds a predictor to the stored byte, and byte arithmetic wraps
                    // modulo 256. previous holds the prior unfiltered row, all zeros for the first
                    // row.
                    switch(filter) {
                        case 0: //None
                            break;
                        case 1: //Sub
                            for (int j=offset;j<line.length;j++) {
                                line[j] += line[j-offset];
                            }
                            break;
                        case 2: //Up
                            for (int j=0;j<line.length;j++) {
                                line[j] += previous[j];
                            }
                            break;
                        case 3: //Average
                            for (int j=0;j<line.length;j++) {
                                line[j] += (((j<offset)?0:(int)(line[j-offset] & 0xFF))
                                    + (int)(previous[j] & 0xFF)) >> 1;
                            }
                            break;
                        case 4: //Paeth
                            for (int j=0;j<line.length;j++) {
                                int a = (j<offset)?0:(int)(line[j-offset] & 0xFF);
                                int b = (int)(previous[j] & 0xFF);
                                int c = (j<offset)?0:(int)(previous[j-offset] & 0xFF);
                                int p = a + b - c;
                                int pa = p - a; if (pa<0) pa = -pa;
                                int pb = p - b; if (pb<0) pb = -pb;
                                int pc = p - c; if (pc<0) pc = -pc;
                                // Picks whichever of left, up and upper-left is closest to
                                // left+up-upper-left, with ties going first to left and then to
                                // up. Example: a=10, b=20 and c=15 give p=15 and distances 5, 5
                                // and 0, so c is chosen.
                                int o = (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c;
                                line[j] += o;
                            }
                            break;
                        default:
                            throw new IOException(strings[48]+filter+strings[52]+k+""+lines);
                    }
                    // Interleaved alpha: each pixel's colour bytes go to this image and the byte
                    // after them to the companion. At 8-bit RGB with alpha, that is three bytes
                    // and then one alpha byte per pixel.
                    if (palette==null && alphaImage!=null) {
                        int a=0;
                        while (a<line.length) {
                            writeRange(line,a,bytes);
                            alphaImage.writeByte(line[a+=bytes]);
                            a+=1;
                        }
                    }
                    else {
                        write3(line);
                        if (palette!=null) {
                            // Indices are unpacked bpc bits at a time from the high bits down, and
                            // each is replaced by its alpha from the table. Indices past the table
                            // are opaque. Example: with bpc 2 and b 2, the byte is shifted right
                            // by 4 and masked with 3.
                            int mask = (1<<bpc)-1;
                            for (int b=0;b<bitsperline;b+=bpc) {
                                int a = (line[b/8] >> (8-bpc-b%8)) & mask;
                                alphaImage.writeByte((a<palette.length) ? (byte)palette[a] : (byte)255);
                            }
                        }
                    }
                    // Swaps the buffers, so the row just decoded becomes previous without a copy.
                    byte tmp[] = line; line = previous; previous = tmp;
                }
        }
        else { // Use flate data without modification
            // The compressed data is kept as it is. A parameter dictionary under strings[36]
            // records 15 under strings[43], 3 or 1 under strings[41] depending on whether the
            // colour type is 2, and the bit depth and width.
            getDictionary().putEntry(strings[6],new PDFName(strings[55]));
            PDFDictionary dp = new PDFDictionary();
            dp.putEntry(strings[43],new PDFNumber(15));
            dp.putEntry(strings[41],new PDFNumber((colorType==2)?3:1));
            dp.putEntry(strings[13],getDictionary().getArray(strings[13]));
            dp.putEntry(strings[35],getDictionary().getArray(strings[2]));
            getDictionary().putEntry(strings[36],dp);
        }

        if (alphaImage!=null) { // Make Alpha channel from old.
            alphaImage.getDictionary().putEntry(strings[2], getDictionary().getObject(strings[2]));
            alphaImage.getDictionary().putEntry(strings[10], getDictionary().getObject(strings[10]));
            if (palette==null) {
                alphaImage.getDictionary().putEntry(strings[13], getDictionary().getObject(strings[13]));
            }
            else {
                // Palette alpha is written one byte per pixel, so the companion is 8-bit whatever
                // the index depth.
                alphaImage.getDictionary().putEntry(strings[13], new PDFNumber(8));
            }
            alphaImage.getDictionary().putEntry(strings[26],PdfColorSpace.DEVICE_GRAY);
            getDictionary().putEntry(strings[34],alphaImage);
        }
        
    }

    /**
     * Reads the global palette, then skips extension blocks while noting a transparent index. It
     * then takes the first image descriptor: its size, optional local palette and interlace flag.
     * The LZW sub-blocks are joined and decompressed into 8-bit indices, and interlaced rows are
     * put back in order first. A transparent index becomes a one-value range under strings[44].
     */
    private void loadGif(byte[] data) throws IOException {
        // Byte 10: the high bit marks a global palette, and the low three bits n give 2<<n entries
        // of three bytes. For example, n=7 gives 256 entries.
        boolean colorTable = unsignedByte(data,10)>127;
        int colorbpc = unsignedByte(data,10)&7;
        int transindex = -1;
        int i=13;
        if (colorTable) {
            colorSpace = new PdfColorSpace(data,i,2<<colorbpc,256,PdfColorSpace.DEVICE_RGB);
            i += (2<<colorbpc)*3;
        }
        int a;
        // 0x21 starts an extension. A label byte follows, then sub-blocks, each prefixed by its
        // length and ended by a zero length. For label 0xF9, bit 0 of the second byte marks
        // transparency, and the index is the byte at i+4.
        while ((a=unsignedByte(data,i))==0x21) {
            i++;
            int b = unsignedByte(data,i++);
            if (b==0xF9) { 
                if ((unsignedByte(data,i+1)&1)==1) {
                    transindex = unsignedByte(data,i+4);
                }                
            }
            int len;
            do {
                len = unsignedByte(data,i++);
                i += len;
            } while (len>0);
        }
        // After the extensions, any byte other than 0x2C is rejected.
        if (a != 0x2C) {
            throw new IOException(strings[74]
                +i+strings[73]+Integer.toHexString(a));
        }
        // Descriptor fields relative to i: width at 5 and height at 7, both little-endian, then a
        // flags byte at 9. In that byte 0x80 marks a local palette and 0x40 marks interlacing.
        getDictionary().putEntry(strings[2],new PDFNumber(readShortLE(data,i+5)));
        getDictionary().putEntry(strings[10],new PDFNumber(readShortLE(data,i+7)));
        boolean noLocalTable = ((unsignedByte(data,i+9) & 0x80) != 0x80);
        boolean isInterlaced = ((unsignedByte(data,i+9) & 0x40) == 0x40);
        if (!noLocalTable) {
            int colorbpc2 = unsignedByte(data,i+9)&7;
            colorSpace = new PdfColorSpace(data,i+10,2<<colorbpc2,256,PdfColorSpace.DEVICE_RGB);
            // i moves past the local palette here and past the 10-byte descriptor below, which
            // leaves it on the code size byte.
            i += (2<<colorbpc2)*3;
        }
        if (colorSpace==null)
            throw new IOException(strings[72]);
        getDictionary().putEntry(strings[13],new PDFNumber(8));
        i += 10;
        Vector v = new Vector();
        // Codes start one bit wider than the stored value, so 8 gives 9-bit codes. The sub-blocks
        // after it are collected until a zero length.
        int minCodeSize = unsignedByte(data,i++)+1;
        do {
            a = unsignedByte(data,i++);
            if (a>0) {
                v.add(new ByteArrayInputStream(data,i,a));
                i+=a;
            }
        } while (a>0);
        LZW lzw = new LZW(minCodeSize,false);
        lzw.setReverse(true);
        if (!isInterlaced) {
            // Just output it as normal
            lzw.decompress(new SequenceInputStream(v.elements()),getOutputStream());
        }
        else {   // Interlaced, so un-interlace it and write it to PDF.
			int w = getDictionary().getNumber(strings[2]).toInt();
			int h = getDictionary().getNumber(strings[10]).toInt();
			if (w<0 || h<0 || (long)w*h > Integer.MAX_VALUE) {
				throw new IOException("Invalid GIF image size "+w+"x"+h);
			}
			// Decompressed rows arrive in four passes: every 8th row from 0, every 8th from 4,
			// every 4th from 2, then every 2nd from 1. a counts source rows across all four loops,
			// while i is the destination row. For h=10 the source rows land on rows 0, 8, 4, 2, 6,
			// 1, 3, 5, 7, 9.
			SeekableByteArrayOutputStream sbos = new SeekableByteArrayOutputStream(w*h);
            lzw.decompress(new SequenceInputStream(v.elements()),sbos);
            data = sbos.getUnderlyingByteArray();
            byte[] newdata = new byte[data.length];
            for (i=0,a=0;i<h;a++,i+=8) {
                System.arraycopy(data,a*w,newdata,i*w,w);
			} 
			for (i=4;i<h;a++,i+=8) {
                System.arraycopy(data,a*w,newdata,i*w,w);
			}
			for (i=2;i<h;a++,i+=4) {
                System.arraycopy(data,a*w,newdata,i*w,w);
			}
			for (i=1;i<h;a++,i+=2) {
                System.arraycopy(data,a*w,newdata,i*w,w);
			}
			data = newdata;

            write3(data);
		}
        
        // The transparent index becomes a range of one value, so index 5 gives 5, 5.
        if (transindex>=0) {
            PdfArray a2 = new PdfArray(2);
            a2.add(new PDFNumber(transindex));
            a2.add(new PDFNumber(transindex));
            getDictionary().putEntry(strings[44],a2);
        }
    }

    /**
     * Takes the resolution, size, bits and colour from the TIFF image, then has the image write
     * its own samples. The component count, minus an alpha channel if there is one, picks gray,
     * RGB or CMYK, and an embedded ICC space replaces that choice. A colour map makes an indexed
     * space, with a gray base raised to RGB. Photometric values 4, 6 and 8 are refused.
     */
    private void loadTiff(TiffImage tiff) throws IOException {
        dpiX = tiff.getXResolution();
        // A resolution of 1 or less falls back to 72.
        if (dpiX<=1.0) dpiX = 72.0;
        dpiY = tiff.getYResolution();
        if (dpiY<=1.0) dpiY = 72.0;

        getDictionary().putEntry(strings[2],new PDFNumber(tiff.getWidth()));
        getDictionary().putEntry(strings[10],new PDFNumber(tiff.getHeight()));
        getDictionary().putEntry(strings[13],new PDFNumber(tiff.getBitsPerComponent()));
        int cs = tiff.getNumComponents() - (tiff.hasAlphaChannel() ? 1 : 0);
        if (cs==1) {
            colorSpace = PdfColorSpace.DEVICE_GRAY;
        }
        else if (cs==3) {
            colorSpace = PdfColorSpace.DEVICE_RGB;
        }
        else if (cs==4) {
            colorSpace = PdfColorSpace.DEVICE_CMYK;
        }
        else {
            throw new IOException(strings[61]+cs+strings[60]);
        }
        ICC_ColorSpace cs2 = tiff.getColorSpace();
        if (cs2!=null) {
            colorSpace = PdfColorSpace.forColorSpace(cs2);
        }
        if (tiff.getColorMap()!=null) {
            byte[] data = tiff.getColorMap();
            if (colorSpace==PdfColorSpace.DEVICE_GRAY)
                colorSpace = PdfColorSpace.DEVICE_RGB;
            colorSpace = new PdfColorSpace(data, 0, data.length/3, data.length/3, colorSpace);
        }
        byte xmpinfo[] = tiff.getXMPMetaData();
        if (xmpinfo!=null) {
            try {
                setMetaData(PDFDictionary.decodeText(xmpinfo,0,xmpinfo.length).toString());
            }
            catch (IOException e) { }
        }
        
        // Photometric 0 on a gray image sets strings[57] to true.
        if (colorSpace==PdfColorSpace.DEVICE_GRAY && tiff.getPhotoMetric()==0) {
            getDictionary().putEntry(strings[57], PdfBoolean.TRUE);
        }
        if (tiff.getPhotoMetric()==4) {
            throw new IOException(strings[56]);
        }
        else if (tiff.getPhotoMetric()==6) {
            throw new IOException(strings[58]);
        }
        else if (tiff.getPhotoMetric()==8) {
            throw new IOException(strings[59]);
        }
        else {
            // Alpha is switched off before writing, so only the colour samples reach the stream.
            tiff.setNoAlpha(true);
            tiff.writeTo(getOutputStream());
        }
    }

    /**
     * Skips leading whitespace, then scans to the next whitespace. The returned text starts at
     * offset, so it includes the leading whitespace; callers advance by its length and trim it
     * before parsing. A whitespace byte must follow the token, or the scan runs past the array.
     */
    private static final String readToken(byte[] data, int offset) {
        int i;
        for (i=offset;Character.isSpace((char)data[i]);i++) { }
        while (!Character.isSpace((char)data[i])) { i++; }
        return bytesToString(data,offset,i-offset);
    }

    /**
     * Starts at index 3, after the two-byte signature and one separator, and skips whitespace and
     * lines that begin with #. Width and height follow as text. Type 4 copies packed 1-bit rows,
     * and type 5 copies or rescales 8-bit gray samples.
     */
    private void loadPnm(int pnmtype, byte[] data) throws IOException {
        int i = 3;
        while (Character.isSpace((char)data[i])) {
            i++;
        }
        while (data[i]=='#') {
            i++;
            byte b = data[i];
            while (b!='\r' && b!='\n') {
                i++;
                b = data[i];
            }
            while (Character.isSpace((char)data[i])) {
                i++;
            }
        }
        String w = readToken(data,i);
        i+=w.length();
        String h = readToken(data,i);
        i+=h.length();

        int width = Integer.parseInt(w.trim());
        int height = Integer.parseInt(h.trim());

        getDictionary().putEntry(strings[2],new PDFNumber(width));
        getDictionary().putEntry(strings[10],new PDFNumber(height));

        if (pnmtype == 4) {
            colorSpace = PdfColorSpace.DEVICE_GRAY;
            getDictionary().putEntry(strings[13],new PDFNumber(1));
            getDictionary().putEntry(strings[57], PdfBoolean.TRUE);
            // Skips the single separator after the height. Rows are padded to whole bytes, so
            // width 10 and height 3 copy 6 bytes.
            i++;
            int bytes = ((width + 7)>>3)*height;
            writeRange(data,i,bytes);
        }
        else if (pnmtype == 5) {
            colorSpace = PdfColorSpace.DEVICE_GRAY;
            getDictionary().putEntry(strings[13],new PDFNumber(8));
            // Reads the maximum sample value, then skips one whitespace byte to reach the samples.
            String s = readToken(data,i);
            i+=s.length();
            i++; // Whitespace
            // If the token equals strings[70] or strings[71], the samples are copied unchanged.
            // Otherwise each sample is scaled to 0..255; for example, maxval 15 maps 15 to 255 and
            // 7 to 119.
            if (s.trim().equals(strings[70]) || s.trim().equals(strings[71])) {
                writeRange(data,i,width*height);
            }
            else {
                int maxval = Integer.parseInt(s.trim());
                if (maxval>255) {
                    throw new IOException(strings[69]);
                }
                for (int k=0;k<width*height;k++) {
                    writeByte((byte)((((int)data[i+k]) & 0xFF)*255/maxval));
                }
            }
        }
    }

    /**
     * After copying another stream's contents, the colour space and size entries are rebuilt from
     * the dictionary.
     */
    void loadFrom(PDFStream other) {
        super.loadFrom(other);
        restoreFromDictionary();
    }

    /**
     * Reads the colour space back from strings[26]; if that entry is not a PdfColorSpace, its
     * class is printed and the exception rethrown. With no width entry, width and height are taken
     * from the array under strings[75] as element 2 minus 0 and element 3 minus 1. For example, 0
     * 0 200 100 gives 200 by 100. dpiX and dpiY are left as they are.
     */
    void restoreFromDictionary() {
        try {
            colorSpace = (PdfColorSpace)getDictionary().getObject(strings[26]);
        }
        catch (ClassCastException e) {
            System.err.println(getDictionary().getObject(strings[26])+strings[76]
                + getDictionary().getObject(strings[26]).getClass());
            throw e;
        }
        if (!getDictionary().containsKey2(strings[2])) {
            PdfArray b = getDictionary().getArray(strings[75]);
            getDictionary().putEntry(strings[2],new PDFNumber(b.getReal(2).toFloat() - b.getReal(0).toFloat()));
            getDictionary().putEntry(strings[10],new PDFNumber(b.getReal(3).toFloat() - b.getReal(1).toFloat()));
        }
    }

/**
 * Built once when the class loads, with each of the 77 entries (indices 0 to 76) passed through
 * stringToChars and then decodeString. Code refers to entries only by index, so their positions
 * must not change.
 */
static private String[] strings = {
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),
    decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars("")),decodeString(stringToChars(""))};
/**
 * Returns the characters of s. A one-character string first has its character XORed with 9.
 */
static private char[] stringToChars(String s) {
    char c[] = s.toCharArray();
    if (c.length == 1) {
        c[0] ^= 9;
    }
    return c;
}
/**
 * XORs each char in place with the key character at position i mod 5, then interns the result so
 * equal entries share one String instance.
 */
static private String decodeString(char c[]) {
    for (int i=0;i<c.length;i++)
        c[i] ^= "J^\f\033\t".charAt(i%5);
    return new String(c).intern();
}
}

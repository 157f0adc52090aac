/*
 * Builds a PDF image XObject stream from JPEG, PNG, GIF or TIFF bytes, from a decoded TiffImage,
 * or from an AWT Image. Each constructor first runs the private no-argument constructor, which
 * sets the Type, Subtype and a sequential Name. A loader then fills Width, Height,
 * BitsPerComponent, the colorSpace field and the stream content. Byte input is matched on its
 * leading signature in loadData and sent to one per-format loader: JPEG bytes are stored unchanged
 * under DCTDecode, PNG data is either passed through with a predictor or inflated and unfiltered
 * here, and GIF data is LZW-decoded and de-interlaced. validate runs last to check the entries,
 * write ColorSpace and call finish, and the resolution fields (72 dpi unless a loader sets them)
 * scale getWidth and getHeight into points.
 */
package org.galteza.pdf;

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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.LZW;

/**
 * <p>
 * Class representing an image in a PDF.
 * </p>
 * <p>
 * The entry-points for an application to generate an image are either through
 * {@link PDFImageSet}, which can read TIFF, JPEG, GIF and PNG files, or 
 * {@link PDFImage#PDFImage(java.awt.Image)} which will read directly from a 
 * java.awt.Image object. Or as a last resort
 * {@link PDFImage#PDFImage(java.io.InputStream)} which will read the entire image 
 * data from a single InputStream, guessing the format from the image itself.
 * </p>
 */
public class PDFImage extends PDFStream {

    /**
     * Shared by all instances and pre-incremented in the private constructor, so the first image
     * created is named I1, the second I2, and so on.
     */
    private static int imageCount = 0;
    /**
     * Set by whichever loader runs; validate rejects null, may swap it for DEVICEGRAY, and copies
     * it into the ColorSpace entry.
     */
    private PDFColorSpace colorSpace;

    // Horizontal and vertical resolution in dots per inch
    private double xResolution = 72, yResolution = 72;

    /**
     * Package-private path used by PDFImageSet for each TIFF image; loadTiff fills the entries and
     * content, and validate must follow it.
     */
    PDFImage(TiffImage tiffimage) throws IOException {
        this();
        loadTiff(tiffimage);
        validate();
    }

    /**
     * Every constructor chains here first, so the Type, Subtype and Name entries exist before any
     * format-specific entry is added.
     */
    private PDFImage() throws IllegalArgumentException {
        setEntry("Type", new PDFName("XObject"));
        setEntry("Subtype", new PDFName("Image"));
        setEntry("Name", new PDFName("I" + (++imageCount)));
    }

    /**
     * Must run after a loader, since it reads the entries the loader set and ends with finish. The
     * null checks come first so the PDFNumber casts below cannot meet a missing entry; for
     * example, a PNG whose IHDR gives width 0 passes the null check but fails the Width range
     * check.
     */
    private void validate() throws IllegalArgumentException {
        if (getEntry("BitsPerComponent") == null) {
            throw new IllegalArgumentException("Can't determine BitsPerComponent");
        }
        if (getEntry("Width") == null) {
            throw new IllegalArgumentException("Can't determine Width");
        }
        if (getEntry("Height") == null) {
            throw new IllegalArgumentException("Can't determine Height");
        }
        if (colorSpace == null) {
            throw new IllegalArgumentException("Can't determine ColorSpace");
        }
        if (((PDFNumber)getEntry("BitsPerComponent")).intValue() > 8) {
            throw new IllegalArgumentException("BitsPerComponent can't be greater than 8 (currently "+getEntry("BitsPerComponent"));
        }
        if (((PDFNumber)getEntry("Width")).intValue() < 1) {
            throw new IllegalArgumentException("Width must be greater than zero");
        }
        if (((PDFNumber)getEntry("Height")).intValue() < 1) {
            throw new IllegalArgumentException("Height must be greater than zero");
        }
		// Both bilevel forms end as DEVICEGRAY; for isWB the Decode array [1 0] maps sample 0 to
		// the top of the gray range and 1 to 0, so the same bits render inverted.
		if (colorSpace.isBW() || colorSpace.isWB()) {
			if (colorSpace.isWB()) {
				PDFArray decode = new PDFArray();
				decode.add(new PDFNumber(1));
				decode.add(new PDFNumber(0));
				setEntry("Decode", decode);
			}
			colorSpace = PDFColorSpace.DEVICEGRAY;
		}
        setEntry("ColorSpace", colorSpace.getPDFObject());
        // Because validate runs after the loaders, this call comes after any setFilter call a
        // loader made, and applies only to 1-bit data.
        if (((PDFNumber)getEntry("BitsPerComponent")).intValue() == 1) {
            setFilter(4);
        }
        // Called once everything else is in place, since no entry or content is changed after it.
        finish();
    }

    /**
     * Create a PDFImage object by rendering an Image
     * @param image the Image to render
     */
    public PDFImage(Image image) throws InterruptedException, IllegalArgumentException {
        this();
        // The Frame serves only as the ImageObserver; AWT returns -1 for a size that is not yet
        // known, which the check below rejects instead of waiting.
        Frame frame = new Frame();
        int width = image.getWidth(frame);
        int height = image.getHeight(frame);
        if (width>=0 && height>=0) {
            loadPixels(image, width, height);
        } else {
            throw new IllegalArgumentException("Width or Height are not known yet");
        } 
    }

    /**
     * Takes the size from the caller, so the Image is not asked for its width and height.
     */
    private PDFImage(Image image, int w, int h) throws InterruptedException, IllegalArgumentException {
        this();
        loadPixels(image, w, h);
    }

    /**
     * Create a PDFImage object from an InputStream containing image data. This method will attempt
     * to guess the format of the data from the bytes it contains - supported formats
     * are JPEG, PNG, GIF and TIFF. Only the first image of a GIF or TIFF file is read.
     * @param is The InputStream containing the data to be read. 
     */
    public PDFImage(InputStream is) throws IOException, IllegalArgumentException {
        this();
        // The whole stream is held in memory because the format check and every parser read by
        // absolute offset. Sizing the buffer as available()+1024 keeps it non-empty even when
        // available() returns 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[is.available()+1024];
        int read, total=0;
        while ((read = is.read(buffer)) != -1) {
            bytes.write(buffer,0,read);
            total += read;
        }
        // loadData only fills entries and content; validate then checks them and finishes the
        // stream.
        loadData(bytes.toByteArray());
        validate();
    }

    /**
     * Get the width of the image, measured in points.
     */
    public int getWidth() {
        // Points are pixels times 72 over dots per inch; for example 300 pixels at 150 dpi gives
        // 144 points, and any fraction is truncated by the int cast.
        return (int)((((PDFNumber)getEntry("Width")).intValue()*72)/xResolution);
    }

    /**
     * Get the height of the image, measured in points.
     */
    public int getHeight() {
        return (int)((((PDFNumber)getEntry("Height")).intValue()*72)/yResolution);
    }

    /**
     * Set the ColorSpace of this image. If the original image is indexed then
     * only the underlying colorspace is modified. Otherwise the image must have the
     * same number of components as the replacement colorspace.
     * @param colorspace the ColorSpace
     */
    public void setColorSpace(ColorSpace colorspace) {
        // For colour space type 4 only the base space is swapped, so no component count is
        // compared. Otherwise the counts must match: replacing a 3-component space with a
        // 4-component one throws.
        if (colorSpace.getType() == 4) {
            colorSpace.setUnderlyingColorSpace(PDFColorSpace.forColorSpace(colorspace));
        } else {
            if (colorspace.getNumComponents() != colorSpace.getNumComponents()) {
                throw new IllegalArgumentException("Original colorspace has "+colorSpace.getNumComponents()+" components, new one has "+colorspace.getNumComponents());
            }
            colorSpace = PDFColorSpace.forColorSpace(colorspace);
            setEntry("ColorSpace", colorSpace.getPDFObject());
        }
    }
    
    PDFColorSpace getColorSpace() {
    	return colorSpace;
    }

    /**
     * Delegates to the inherited setMetadata under this spelling; getMetaData likewise returns the
     * inherited getReader.
     */
    public void setMetaData(String s) {
        setMetadata(s);
    }

    public Reader getMetaData() throws IOException {
        return getReader();
    }

    /**
     * Writes Width and Height first, then grabs the pixels with forceRGB false so the image's own
     * ColorModel decides which of the two branches encodes the samples.
     */
    private void loadPixels(Image image, int width, int height) throws InterruptedException, IllegalArgumentException {

        setEntry("Width", new PDFNumber(width));
        setEntry("Height", new PDFNumber(height));

        int[] data = new int[width*height];
        PixelGrabber pixels = new PixelGrabber(image, 0, 0, width, height, false);
	// Blocks until every pixel in the rectangle has been delivered; an interrupt surfaces as
	// InterruptedException.
	pixels.grabPixels();

        ColorModel colormodel = pixels.getColorModel();
        // Each packed int pixel becomes three bytes, red, green then blue, and alpha is dropped,
        // so a 2x2 image writes 12 bytes in row order.
        if (colormodel instanceof DirectColorModel) {
            int[] pixelbuffer = (int[])pixels.getPixels();
            byte[] pixel = new byte[3];
            for (int i=0;i<height;i++) {
                for (int j=0;j<width;j++) {
                    pixel[0] = (byte)colormodel.getRed(pixelbuffer[(i*width)+j]);
                    pixel[1] = (byte)colormodel.getGreen(pixelbuffer[(i*width)+j]);
                    pixel[2] = (byte)colormodel.getBlue(pixelbuffer[(i*width)+j]);
                    writeBytes(pixel);
                }
            }
            colorSpace = PDFColorSpace.forColorSpace(colormodel.getColorSpace());
        } else if (colormodel instanceof IndexColorModel) {
            // Pixel bytes are written unchanged as palette indices, one byte each, and the map is
            // expanded into RGB triples: a 16-entry map gives a 48-byte table.
            writeBytes((byte[])pixels.getPixels());
            int mapsize = ((IndexColorModel)colormodel).getMapSize();
            byte[] indexedmap = new byte[mapsize*3];
            for (int i=0;i<mapsize;i++) {
                indexedmap[i*3]   = (byte)colormodel.getRed(i);
                indexedmap[i*3+1] = (byte)colormodel.getGreen(i);
                indexedmap[i*3+2] = (byte)colormodel.getBlue(i);
            }
            colorSpace = new PDFColorSpace(indexedmap, 0, mapsize,
                PDFColorSpace.forColorSpace(colormodel.getColorSpace()));
        } else {
            throw new IllegalArgumentException("ColorModel is "+colormodel);
        }
        // Both branches produce 8-bit samples, so BitsPerComponent is fixed here before validate
        // checks it.
        setEntry("BitsPerComponent", new PDFNumber(8));
        setFilter(1);
        validate();
    }

    private void loadData(byte[] buf) throws IOException {
        // Each length guard keeps the signature comparison inside the buffer; TIFF is accepted in
        // both byte orders, and only its first image is loaded.
        if (buf.length > 1 && unsignedByteAt(buf,0) == 0xFF && unsignedByteAt(buf,1) == 0xD8) {
            loadJpeg(buf);
        } else if (buf.length > 8 && unsignedByteAt(buf,0) == 0x89 && PDFObject.bytesToString(buf,1,7).equals("PNG\r\n\032\n")) {
            loadPng(buf);
        } else if (buf.length > 4 && PDFObject.bytesToString(buf,0,4).equals("GIF8")) {
            loadGif(buf);
        } else if (buf.length > 4 && PDFObject.bytesToString(buf,0,4).equals("II*\000")) {
            loadTiff(new Tiff(buf).getImage(0));
        } else if (buf.length > 4 && PDFObject.bytesToString(buf,0,4).equals("MM\000*")) {
            loadTiff(new Tiff(buf).getImage(0));
        } else {
            throw new IOException("Can't determine filetype - not PNG, JPEG, GIF or TIFF");
        }
    }

    /**
     * Returns -1 past the end instead of throwing, so the parsers can probe offsets near the end
     * without bounds checks of their own.
     */
    private static int unsignedByteAt(byte[] buf, int pos) {
        if (pos >= buf.length) {
            return -1;
        }
        return (buf[pos] & 0xFF);
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int unsignedShortLE(byte[] buf, int pos) {
        return (unsignedByteAt(buf,pos+1) << 8) + unsignedByteAt(buf,pos);
    }

    private static int unsignedShortBE(byte[] buf, int pos) {
        return (unsignedByteAt(buf,pos) << 8) + unsignedByteAt(buf,pos+1);
    }

    /**
     * Big-endian 32-bit value; 00 00 01 00 gives 256, and a top byte of 0x80 or more yields a
     * negative int.
     */
    private static int intAt(byte[] buf, int pos) {
        return (unsignedByteAt(buf,pos) << 24) +
               (unsignedByteAt(buf,pos+1) << 16) +
               (unsignedByteAt(buf,pos+2) << 8) +
               (unsignedByteAt(buf,pos+3));
    }

    /**
     * Starts at offset 2, after the two-byte start marker. Each pass consumes an 0xFF byte and
     * leaves pos on the marker code; len is 1 plus the segment length, whose count includes its
     * own two bytes. For a segment FF E0 00 10, len is 17 and pos moves past the code, length and
     * data onto the next 0xFF.
     */
    private void loadJpeg(byte[] buf) throws IOException {
        int pos = 2, len;

        // Skip marker segments until the start-of-frame segment is found
        while (pos < buf.length && unsignedByteAt(buf,pos++) == 0xFF) {
            len = 1 + unsignedShortBE(buf, pos+1);
            // These marker codes have no length field, so only the code byte itself is skipped.
            if (unsignedByteAt(buf,pos) == 0x01 || (unsignedByteAt(buf,pos) >= 0xD0 && unsignedByteAt(buf,pos) <= 0xD8)) {
                len = 1;
            }
            // When the length bytes lie past the end, the -1 from unsignedByteAt makes len
            // negative and the scan stops here.
            if (len < 1) {
                throw new IOException("Unexpected end of JPEG data at "+pos);
            }
            // Frame header layout after the code: two length bytes (skipped by pos += 3), one
            // precision byte, height, width, then the component count.
            if (unsignedByteAt(buf,pos) == 0xC0 || unsignedByteAt(buf,pos) == 0xC1 || unsignedByteAt(buf,pos) == 0xC2) {
                pos += 3;
                setEntry("BitsPerComponent", new PDFNumber(unsignedByteAt(buf,pos++)));
                setEntry("Height", new PDFNumber(unsignedShortBE(buf,pos)));
                pos += 2;
                setEntry("Width",  new PDFNumber(unsignedShortBE(buf,pos)));
                pos += 2;
                int components = unsignedByteAt(buf,pos++);
                // One component is gray and three are RGB; any other count is treated as CMYK with
                // a Decode of [1 0] for each of its four channels.
                if (components == 1) {
                    colorSpace = PDFColorSpace.DEVICEGRAY;
                } else if (components == 3) {
                    colorSpace = PDFColorSpace.DEVICERGB;
                } else {
                    colorSpace = PDFColorSpace.DEVICECMYK;

                    // Inverted decode for four-component (CMYK) JPEG data
                    PDFArray decode = new PDFArray();
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                    setEntry("Decode", decode);
                }
                break;
            }
            pos += len;
        }
        // The JPEG bytes are stored unchanged under DCTDecode below, so only 8-bit precision is
        // accepted.
        if (((PDFNumber)getEntry("BitsPerComponent")).intValue() != 8) {
            throw new IOException("JPEG Image must be 8bpp not "+getEntry("BitsPerComponent")+"bpp");
        }
        setEntry("Filter", new PDFName("DCTDecode"));
        writeBytes(buf);
    }

    /**
     * Walks chunks from offset 8, after the signature. Each chunk is a 4-byte length, a 4-byte
     * type, the data, and a 4-byte CRC that is skipped unchecked. Chunk order matters: tRNS and
     * PLTE read the colour space set earlier, and cHRM uses the gamma only if gAMA came before it.
     */
    private void loadPng(byte[] buf) throws IOException {
        int pos=8;
        String type = "";
        int len;
        float gamma = 1;
        float wx=0, wy=0, rx=0, ry=0, gx=0, gy=0, bx=0, by=0;
        float defgamma = Float.NaN;
        Vector streams = new Vector();
        int colors = 0;

        do {
            // The length and type fields need 8 bytes; running out before IEND ends the loop with
            // this exception.
            if (pos + 8 > buf.length) {
                throw new IOException("Unexpected end of PNG data at "+pos);
            }
            type = PDFObject.bytesToString(buf,pos+4,4);
            len = intAt(buf,pos);
            pos += 8;
            // A length with its top bit set comes back negative from intAt, and a length past the
            // end of the buffer is rejected before any data is read.
            if (len < 0 || len > buf.length - pos) {
                throw new IOException("Invalid length "+len+" for PNG chunk '"+type+"'");
            }
            if (type.equals("IHDR")) {
                // IHDR holds width and height (4 bytes each), then bit depth, colour type and
                // compression method (one byte each).
                setEntry("Width",  new PDFNumber(intAt(buf,pos)));
                setEntry("Height", new PDFNumber(intAt(buf,pos+4)));
                int bpc = unsignedByteAt(buf,pos+8);
                // streams stays non-null only for 1-bit images, whose IDAT data is inflated and
                // unfiltered below; every other depth is passed through compressed.
                if (bpc != 1) {
                    streams = null;
                }
                setEntry("BitsPerComponent", new PDFNumber(bpc));
                colors = unsignedByteAt(buf,pos+9);
                // Colour type 0 is gray; every other type starts as RGB, which a later PLTE chunk
                // wraps as its base.
                if (colors == 0) {
                    colorSpace = PDFColorSpace.DEVICEGRAY;
                } else {
                    colorSpace = PDFColorSpace.DEVICERGB;
                }
                if (unsignedByteAt(buf,pos+10) != 0) {
                    throw new IOException("Unknown compression scheme "+unsignedByteAt(buf,pos+10));
                }
            } else if (type.equals("pHYs")) {
                // pHYs block contains physical resolution
                // 4 bytes X resolution / 4 bytes Y resolution / 1 byte resolution unit (0=undefined / 1=metre)
                if (unsignedByteAt(buf,pos+8) == 1) {
                    // Resolutions are given in pixels per metre, convert to pixels per inch
                    xResolution = (int)(intAt(buf,pos) / 39.37);
                    // Example: 3780 pixels per metre / 39.37 gives about 96.01, truncated to 96
                    // dpi.
                    yResolution = (int)(intAt(buf,pos+4) / 39.37);
                }
            } else if (type.equals("iCCP")) {
                // "iCCP" Profile name \0 compression method \0, then zlib-compressed ICC data
                int l; for (l=0;l<len && unsignedByteAt(buf,pos+l)!=0;l++);
                l++;
                if (unsignedByteAt(buf,pos+l) == 0) {
                    l++;
                    try {
                        InputStream bais = new ByteArrayInputStream(buf,pos+l,len-l+1);
                        ICC_Profile profile = ICC_Profile.getInstance(new java.util.zip.InflaterInputStream(bais, new java.util.zip.Inflater(false)));
                        setColorSpace(new ICC_ColorSpace(profile));
                    } catch (Throwable e) {
                        System.err.println("WARNING: Unable to extract ICC profile from PNG: "+e);
                    }
                }
            } else if (type.equals("tRNS")) {
                // For colour space type 4, each palette index whose alpha byte is 0 becomes a pair
                // [i i] in a colour-key Mask, and other alpha values are ignored. Otherwise each
                // component supplies one 16-bit key, e.g. a gray key of 0x00FF gives Mask [255
                // 255].
                PDFArray mask = new PDFArray();
                if (colorSpace.getType() == 4) {
                    for (int i=0;i<len;i++) {
                        if (unsignedByteAt(buf,pos+i) == 0) {
                            mask.add(new PDFNumber(i));
                            mask.add(new PDFNumber(i));
                        }
                    }
                } else {
                    for (int i=0;i<colorSpace.getNumComponents();i++) {
                        int c = unsignedShortBE(buf, pos+i*2);
                        mask.add(new PDFNumber(c));
                        mask.add(new PDFNumber(c));
                    }
                }
                setEntry("Mask", mask);
            } else if (type.equals("gAMA")) {
                // The chunk stores gamma times 100000 and the reciprocal is kept: 45455 gives
                // about 2.2.
                gamma = 1f/(intAt(buf,pos)/100000f);
            } else if (type.equals("cHRM") && colors != 0) {
                // Eight 32-bit values scaled by 100000: white point, then red, green and blue
                // chromaticities, combined with the gamma seen so far. Skipped for colour type 0.
                wx = intAt(buf,pos)   /100000f;
                wy = intAt(buf,pos+4) /100000f;
                rx = intAt(buf,pos+8) /100000f;
                ry = intAt(buf,pos+12)/100000f;
                gx = intAt(buf,pos+16)/100000f;
                gy = intAt(buf,pos+20)/100000f;
                bx = intAt(buf,pos+24)/100000f;
                by = intAt(buf,pos+28)/100000f;
                colorSpace = new PDFColorSpace(wx,wy,rx,ry,gx,gy,bx,by,gamma);
            } else if (type.equals("PLTE")) {
                // Three bytes per entry, so len/3 entries, on top of the current colour space.
                colorSpace = new PDFColorSpace(buf,pos,len/3,colorSpace);
            } else if (type.equals("IDAT")) {
                // An image can span several IDAT chunks; they are either queued to be inflated as
                // one stream or written still compressed in order.
                if (streams != null) {
                    streams.add(new ByteArrayInputStream(buf,pos,len)); // will be decoded later
                } else {
                    writeBytesRange(buf,pos,len);
                }
            }
            // Skips the chunk data and the 4-byte CRC; the loop ends after the IEND chunk.
            pos += len + 4; // 4 bytes CRC at the end
        } while (!type.equals("IEND"));

        // Each row is one filter-type byte followed by ceil(width*bits/8) bytes; a width of 10 at
        // 1 bit gives 2 bytes. lastrow starts as zeros, so on the first row the Up, Average and
        // Paeth filters see zero above. The left neighbour is the previous byte, and the byte
        // arithmetic wraps modulo 256.
        if (streams != null) {
            // Undo the PNG row filters
            // 0 = None, 1 = Sub, 2 = Up, 3 = Average, 4 = Paeth
            SequenceInputStream sis = new SequenceInputStream(streams.elements());
            InputStream is = new InflaterInputStream(sis, new Inflater());
            PDFNumber pwidth = (PDFNumber)getEntry("Width");
            PDFNumber pbpc = (PDFNumber)getEntry("BitsPerComponent");
            int rowbits = (pwidth.intValue() * pbpc.intValue());
            int rows = ((PDFNumber)getEntry("Height")).intValue();
            byte[] row = new byte[(rowbits+7) / 8];
            byte[] lastrow = new byte[(rowbits+7) / 8];
            int filter;
            for (int i=0;i<rows;i++) {
                filter = is.read();
                int j, k=0;
                // A single read from the inflater may return fewer bytes than asked, so reads
                // repeat until the row is full.
                do { // readFully()
                    j = is.read(row, k, row.length-k);
                    if (j < 0) {
                        throw new IOException("Unexpected end of PNG image data on row "+i+"/"+rows);
                    }
                    k += j;
                } while (k != row.length);
                switch (filter) {
                    case 0:
                        break;
                    case 1:
                        // Sub adds the byte to the left, already reconstructed; the first byte has
                        // no left neighbour and is left as is.
                        for (j=1;j<row.length;j++) {
                            row[j] += (int)(row[j-1] & 0xFF);
                        }
                        break;
                    case 2:
                        for (j=0;j<row.length;j++) {
                            row[j] += (int)(lastrow[j] & 0xFF);
                        }
                        break;
                    case 3:
                        for (j=0;j<row.length;j++) {
                            // Average adds the floor of (left + up) / 2, with left taken as 0 for
                            // the first byte.
                            row[j] += (((j==0)?0:(int)(row[j-1] & 0xFF)) +
                                      ((int)(lastrow[j] & 0xFF))) >> 1;
                        }
                        break;
                    case 4:
                        for (j=0;j<row.length;j++) {
                            // Paeth picks whichever of left a, up b and upper-left c is nearest to
                            // a + b - c, preferring a then b on ties. Example: a=10, b=20, c=5
                            // gives p=25, distances 15, 5 and 20, so b=20 is added.
                            int a = ((j==0)?0:(int)(row[j-1] & 0xFF));
                            int b = ((int)(lastrow[j] & 0xFF));
                            int c = ((j==0)?0:(int)(lastrow[j-1] & 0xFF));
                            int p = a + b - c;
                            int pa = p - a; if (pa < 0) pa = -pa;
                            int pb = p - b; if (pb < 0) pb = -pb;
                            int pc = p - c; if (pc < 0) pc = -pc;
                            if (pa <= pb && pa <= pc)      p = a;
                            else if (pb <= pc)             p = b;
                            else                           p = c;
                            row[j] += p;
                        }
                        break;
                    default:
                        throw new IOException("Unknown PNG filter '"+filter+"' on row "+i+"/"+rows);
                }
                writeBytes(row);
                // Swapping the two arrays makes the row just written the up row for the next pass
                // without allocating a new array.
                byte[] temp = lastrow;
                lastrow = row;
                row = temp;
            }
            setFilter(1);
        } else { // Pass the compressed data through with a PNG predictor
            // The compressed IDAT bytes stay as stored; Predictor 15 tells the reader each row
            // starts with a PNG filter byte. Colors is 3 for colour type 2 and 1 otherwise.
            setEntry("Filter", new PDFName("FlateDecode"));
            PdfDictionary parms = new PdfDictionary();
            parms.setEntry("Predictor", new PDFNumber(15));
            parms.setEntry("Colors", new PDFNumber(colors == 2?3 : 1));
            parms.setEntry("BitsPerComponent", getEntry("BitsPerComponent"));
            parms.setEntry("Columns", getEntry("Width"));
            setEntry("DecodeParms",parms);
        }
    }

    /**
     * Byte 10 of the 13-byte header holds the flags: the top bit marks a global colour table and
     * the low three bits give its size as 2 << bpp entries, e.g. bpp 7 gives 256 entries, or 768
     * bytes.
     */
    private void loadGif(byte[] buf) throws IOException {
        boolean global = ((unsignedByteAt(buf,10) & 0x80) > 127);
        int   bpp    = unsignedByteAt(buf,10) & 0x07;
        int   transp = -1;
        int   pos = 13;
        if (global) {
            colorSpace = new PDFColorSpace(buf,pos,2 << bpp,256,PDFColorSpace.DEVICERGB);
            pos += (2 << bpp) * 3;
        }
        // Each extension is 0x21, a label byte, then label-specific data; the loop stops at the
        // first byte that is not 0x21.
        while (unsignedByteAt(buf,pos) == 0x21) { // Extension block
            pos++;
            switch (unsignedByteAt(buf,pos)) {
                case 0xFF: // Application extension block
                case 0x01: // Plain text extension
                    // Skip the data sub-blocks up to the block terminator
                    pos++;
                    int next;
                    do {
                        next = unsignedByteAt(buf,pos++);
                        pos += next;
                    } while (next > 0);
                    break;
                case 0xF9: // Graphic Control Extension
                    // pos is on the label; pos+1 is the block size, bit 0 at pos+2 flags
                    // transparency, and pos+5 holds the transparent index. Skipping size + 3
                    // covers label, size byte, data and terminator, i.e. 7 bytes for size 4.
                    if ((unsignedByteAt(buf, pos+2) & 0x01) == 1) {
                        transp = unsignedByteAt(buf, pos+5);
                    }
                    pos += unsignedByteAt(buf,pos+1) + 3;
                    break;
                case 0xFE: // Comment Extension 
                    pos++;
                    int len;
                    do {
                        len = unsignedByteAt(buf,pos++);
                        pos += len;
                    } while (len > 0);
                    break;
            }
        }
        // The image descriptor starts with 0x2C; width and height sit at pos+5 and pos+7, and the
        // flags at pos+9.
        if (unsignedByteAt(buf,pos) != 0x2C) { 
            throw new IOException("Unable to parse GIF - no comma preceding first image at "+pos);
        }
        setEntry("Width",  new PDFNumber(unsignedShortLE(buf,pos+5)));
        setEntry("Height", new PDFNumber(unsignedShortLE(buf,pos+7)));
        // local is true when the descriptor's top flag bit is clear; when that bit is set, the
        // table at pos+10 replaces the global one and pos advances by its size so the later pos +=
        // 10 lands past it.
        boolean local = ((unsignedByteAt(buf, pos+9) & 0x80) != 0x80);
        boolean interlace = ((unsignedByteAt(buf, pos+9) & 0x40) == 0x40);
        if (!local) {
            bpp = unsignedByteAt(buf, pos+9) & 7;
            colorSpace = new PDFColorSpace(buf, pos+10, 2 << bpp, 256, PDFColorSpace.DEVICERGB);
            pos += (2 << bpp) * 3;
        }
        if (colorSpace == null) {
            throw new IOException("Can't find colormap in GIF image");
        }

        setEntry("BitsPerComponent", new PDFNumber(8));
        // Skipping the 10-byte descriptor reaches the LZW minimum code size; the first code width
        // is one more, e.g. 8 gives 9.
        pos += 10;
        Vector streams = new Vector();
        int l2 = unsignedByteAt(buf,pos++)+1;
        int len;
        // Image data sub-blocks are queued until the zero-length terminator, then decoded as one
        // stream.
        do {
            len = unsignedByteAt(buf,pos++);
            if (len > 0) {
                streams.add(new ByteArrayInputStream(buf,pos,len));
                pos += len;
            }
        } while (len > 0);
        LZW lzw = new LZW(l2, false);
        lzw.setReverse(true);
        // The LZW output goes straight into this stream's buffer, one index byte per pixel.
        ByteArrayOutputStream baos = (ByteArrayOutputStream)getOutputStream();
        lzw.decompress(new SequenceInputStream(streams.elements()),baos);

        // Reorder interlaced rows into sequential order
        if (interlace) {
            byte[] orig = getContent2();
            byte[] interleaved = new byte[orig.length];
            int j=0,width=((PDFNumber)getEntry("Width")).intValue(),height=((PDFNumber)getEntry("Height")).intValue();
            // The decoded bytes are copied out by getContent2 before the content is cleared, so
            // this order cannot be swapped.
            setLength(0);
            for (int i=0;i<height;i+=8) {
                System.arraycopy(orig,j*width,interleaved,i*width,width); j++;
            }
            for (int i=4;i<height;i+=8) {
                System.arraycopy(orig,j*width,interleaved,i*width,width); j++;
            }
            for (int i=2;i<height;i+=4) {
                System.arraycopy(orig,j*width,interleaved,i*width,width); j++;
            }
            for (int i=1;i<height;i+=2) {
                System.arraycopy(orig,j*width,interleaved,i*width,width); j++;
            }
            writeBytes(interleaved);
        }
        setFilter(1);
        // The transparent palette index becomes a colour-key Mask [t t].
        if (transp >= 0) {
            PDFArray mask = new PDFArray();
            mask.add(new PDFNumber(transp));
            mask.add(new PDFNumber(transp));
            setEntry("Mask", mask);
        }
    }

    private void loadTiff(TiffImage image) throws IOException {
        // A resolution of 1 or less is treated as unknown and replaced by 72 dpi.
        xResolution = image.getXResolution();
        if (xResolution <= 1) {
            xResolution = 72;
        }
        yResolution = image.getYResolution();
        if (yResolution <= 1) {
            yResolution = 72;
        }
        setEntry("Width", new PDFNumber(image.getWidth()));
        setEntry("Height", new PDFNumber(image.getHeight()));
        setEntry("BitsPerComponent", new PDFNumber(image.getBitsPerComponent()));
        // The alpha channel is left out of the count, so 1, 3 and 4 remaining components map to
        // gray, RGB and CMYK; an attached ICC colour space then takes precedence.
        int numcomp = image.getNumComponents() - (image.hasAlphaChannel()?1:0);
        if (numcomp == 1) {
            colorSpace = PDFColorSpace.DEVICEGRAY;
        } else if (numcomp == 3) {
            colorSpace = PDFColorSpace.DEVICERGB;
        } else if (numcomp == 4) {
            colorSpace = PDFColorSpace.DEVICECMYK;
        } else {
            throw new IOException("Can't use TIFF image with "+numcomp+" components");
        }
        ICC_ColorSpace cs = image.getColorSpace();
        if (cs != null) {
            colorSpace = PDFColorSpace.forColorSpace(cs);
        }
        if (image.getColorMap() != null) {
            byte[] rgb = image.getColorMap();
            // A color map on a gray image is built on an RGB base
            if (colorSpace == PDFColorSpace.DEVICEGRAY) {
                colorSpace = PDFColorSpace.DEVICERGB;
            }
            colorSpace = new PDFColorSpace(rgb, 0, rgb.length/3, colorSpace);
        } 
        // Photometric 0 is WhiteIsZero, so invert the gray values
        if (colorSpace == PDFColorSpace.DEVICEGRAY && image.getPhotoMetric() == 0) {
            PDFArray decode = new PDFArray();
            decode.add(new PDFNumber(1));
            decode.add(new PDFNumber(0));
            setEntry("Decode", decode);
        }

        // Photometric interpretations that can't be loaded
        if (image.getPhotoMetric() == 4) {
            throw new IOException("Can't load TIFF with Transparency Mask");
        }
        if (image.getPhotoMetric() == 6) {
            throw new IOException("Can't load TIFF with YCbCr photometrics");
        }
        if (image.getPhotoMetric() == 8) {
            throw new IOException("Can't load TIFF with CIEL*a*b photometrics");
        }

        // Asks the image to be written without its alpha channel, matching the component count
        // used for the colour space above.
        image.setNoAlpha(true);
        image.writeTo(getOutputStream());
        setFilter(1);
    }
}

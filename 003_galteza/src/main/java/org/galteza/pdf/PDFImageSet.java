package org.galteza.pdf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;

/**
 * <p>
 * Class representing a set of images to put into the PDF. This class's sole user-callable
 * method is {@link #getImage(int)}, which returns a {@link PDFImage}.
 * This class can be used to support multiple image formats.
 * </p>
 * <p>
 * See {@link PDFImage#PDFImage(java.io.InputStream)} for details of the image types supported.
 * </p>
 */
public class PDFImageSet {

    private final Tiff tiff;
    private final PDFImage[] images;

    /**
     * Create a new PDFImageSet with the given InputStream. If the InputStream contains a single
     * JPEG, PNG or GIF image, a single PDFImage will result. If the InputStream contains a TIFF file,
     * there will be one PDFImage for each image in the file.
     * @param is The InputStream containing the data to be read. 
     */
    public PDFImageSet(InputStream is) throws IOException, IllegalArgumentException {
        BufferedInputStream bis = new BufferedInputStream(is,16);
        bis.mark(16);
        byte[] buf = new byte[9];
        for (int i=0;i<buf.length;i++) {
            int byt = bis.read();
            if (byt < 0) {
                throw new IOException("Not a valid image file - only read "+i+" bytes");
            }
            buf[i] = (byte)byt;
        }
        bis.reset();
        if ((buf[0] == (byte)0xFF && buf[1] == (byte)0xD8) || (buf[0] == (byte)0x89 && PDFObject.bytesToString(buf,1,7).equals("PNG\r\n\032\n")) || (PDFObject.bytesToString(buf,0,4).equals("GIF8"))) {
            tiff = null;
            images = new PDFImage[1];
            images[0] = new PDFImage(bis);
        } else if (PDFObject.bytesToString(buf,0,4).equals("II*\000")) {
            tiff = new Tiff(bis);
            images = new PDFImage[tiff.getNumImages()];
        } else if (PDFObject.bytesToString(buf,0,4).equals("MM\000*")) {
            tiff = new Tiff(bis);
            images = new PDFImage[tiff.getNumImages()];
        } else {
            throw new IOException("Can't determine filetype - not PNG, JPEG, GIF or TIFF");
        }
    }

    /**
     * Return the number of images in this set
     */
    public int getNumImages() {
        return images.length;
    }

    /**
     * Return the image at the given index, from 0 .. getNumImages()-1
     */
    public PDFImage getImage(int i) throws IOException {
        if (images[i] == null) {
            images[i] = new PDFImage(tiff.getImage(i));
        }
        return images[i];
    }

}

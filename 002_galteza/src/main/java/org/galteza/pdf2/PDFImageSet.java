package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;

/**
 * Wrap an image as stored in an InputStream and return each of its images
 * (several for a multi-image TIFF, otherwise one) as a {@link PDFImage}.
 */
public final class PDFImageSet {

    private final Tiff tiff;
    private final PDFImage[] images;
    // masked strings, unmasked when the class is loaded
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars(""))
    };

    /**
     * Return a new PDFImageSet from data retrieved from any {@link InputStream}.
     * The format is guessed from the data.
     */
    public PDFImageSet(InputStream in) throws IOException, IllegalArgumentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] temp = new byte[1024 + in.available()];
        int r;
        while ((r = in.read(temp, 0, temp.length)) >= 0) {
            bout.write(temp, 0, r);
        }
        temp = bout.toByteArray();

        if (temp.length > 4 && PDFObject.bytesToString(temp, 0, 4).equals(strings[0])) {
            tiff = new Tiff(temp);
            images = new PDFImage[tiff.getNumImages()];
        } else if (temp.length > 4 && PDFObject.bytesToString(temp, 0, 4).equals(strings[1])) {
            tiff = new Tiff(temp);
            images = new PDFImage[tiff.getNumImages()];
        } else {
            tiff = null;
    	    images = new PDFImage[1];
            images[0] = new PDFImage(temp);
        }
    }

    /**
     * Get the number of images in this PDFImageSet
     */
    public int getNumImages() {
        return images.length;
    }


    /**
     * Return the image with the given index
     */
    public PDFImage getImage(int i) throws IOException {
        if (images[i] == null)
            images[i] = new PDFImage(tiff.getImage(i));
        return images[i];
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 0x39;
        return cs;
    }

    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 57;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}

package org.galteza.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import org.galteza.util.SparseArray;

/**
 * A compound image consisting of one or more {@link TiffImage} objects.
 */
public class Tiff {

    final TiffReader reader;
    final static SparseArray tagNames = new SparseArray();
    private List images;
	
    private static final int ZERO = 0, ONE=1, TWO=2, THREE=3, FOUR=4, FIVE=5;
    private static final int ONE_B = 1, TWO_B = 2, TWO_C = 2, THREE_B = 3;
    private static final int ONE_C = 1, TWO_D = 2;
    private static final int PACKBITS_COMPRESSION = 32773;
    private static final int LZW_COMPRESSION = 5;
	
    static {
        // Map tag numbers (hex values after a two character prefix) to tag names from the tags resource bundle
        ResourceBundle tags = ResourceBundle.getBundle("org.galteza.tiff.resources.tags");
        Enumeration en = tags.getKeys();
        while (en.hasMoreElements()) {
            String n = (String)en.nextElement();
            String v = tags.getString(n);
            tagNames.set(Integer.parseInt(v.substring(2), 16),n);
        }
    }
    
    /**
     * Create a new Tiff from the specified data.
     */
    public Tiff(byte[] data) throws IOException {
        reader = new TiffReader(data);
        readImageDirectories();
    }
	
    /**
     * Create a new Tiff from the specified InputStream.
     */
    public Tiff(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[in.available() + 1024];
        int i=0;
        while ((i=in.read(buf)) >= 0) {
            bos.write(buf,0,i);
        }
        reader = new TiffReader(bos.toByteArray());
        readImageDirectories();
    }
    
    // Read the chain of image directories
    private void readImageDirectories() {
        images = new ArrayList();
        TiffImage im = new TiffImage(this, reader.getLong());
        images.add(im);
        while (im.getNextImageOffset() != 0) {
            im = new TiffImage(this, im.getNextImageOffset());
            images.add(im);
        }
    }
    
    /**
     * Gets the number of images in the Tiff
     */
    public int getNumImages() {
        return images.size();
    }
	
    /**
     * Get a {@link TiffImage} object by index
     */
    public TiffImage getImage(int i) {
        if (i < 0 || i >= images.size()) {
            throw new ArrayIndexOutOfBoundsException("image must be between 0 and "+(images.size()-1));
        }
        return (TiffImage)images.get(i);
    }	
}

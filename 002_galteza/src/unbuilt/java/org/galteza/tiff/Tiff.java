package org.galteza.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import org.galteza.util.SparseArray;

/**
 * <p>This class is used to represent a Tiff object.
 * <p>
 * You should call the <code>getImage()</code> method to retrieve the actual images
 * from the TIFF.
 */

public class Tiff {

    final TiffReader reader;
    static final SparseArray tagNames = new SparseArray();
    static {
        // Map each tag number (hex after a two-character prefix) to its name
        ResourceBundle b = ResourceBundle.getBundle(decode(toChars("")));
        Enumeration e = b.getKeys();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            String value = b.getString(s);
            tagNames.set(Integer.parseInt(value.substring(2), 16), s);
        }
    }
    
    private static String rangeMessage = decode(toChars(""));
    
    /**
     * Create a new Tiff from the supplied byte data.
     * @throws IOException if it's not properly formed.
     */
    public Tiff(byte[] buf) throws IOException {
        reader = new TiffReader(buf);
        readImages();
    }
    
    /**
     * Create a new Tiff from the supplied InputStream. The InputStream will be read
     * until it's exhausted, but not closed.
     * @throws IOException if it's not a properly formed Tiff.
     */
    public Tiff(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] tmp = new byte[in.available() + 1024];
        int c = 0;
        while ((c = in.read(tmp))>=0) {
            data.write(tmp, 0, c);
        }
        reader = new TiffReader(data.toByteArray());
        readImages();
    }

    private void readImages() {
        images = new ArrayList();
        HashSet<Long> visited = new HashSet<Long>();
        long first = reader.getLong();
        visited.add(Long.valueOf(first));
        TiffImage ti = new TiffImage(this, reader.getLong() == first ? first : first);
        images.add(ti);
        while (ti.getNextIfd()!=0) {
            if (!visited.add(Long.valueOf(ti.getNextIfd()))) {
                break;
            }
            ti = new TiffImage(this, ti.getNextIfd());
            images.add(ti);
        }
    }
    
    private List images;

    /**
     * Return the number of images in this Tiff
     */
    public int getNumImages() { return images.size(); }

    /**
     * Return the specified TiffImage by index. The first TiffImage is number 0.
     * @throws ArrayIndexOutOfBoundsException if <code>i</code> is out of range
     */
    public TiffImage getImage(int i) {
        if (i<0 || i>=images.size()) {
            throw new ArrayIndexOutOfBoundsException(rangeMessage + (images.size()-1));
        }
        return (TiffImage)images.get(i);
    }
    
    // Decoding of the XOR-obfuscated string constants
    private static char[] toChars(String s) {
        char[] ac = s.toCharArray();
        if(ac.length == 1) ac[0] = (char)(ac[0] ^ 0x12);
        return ac;
    }

    private static String decode(char ac[]) {
        for (int i = 0, j = ac.length; i < j; i++) {
            char c = ac[i];
            char c1;
            switch(i % 5) {
            case 0:
                c1 = '\013';
                break;

            case 1:
                c1 = '=';
                break;

            case 2:
                c1 = 'B';
                break;

            case 3:
                c1 = '\\';
                break;

            default:
                c1 = '\022';
                break;
            }
            ac[i] = (char)(c ^ c1);
        }
        return (new String(ac)).intern();
    }
}

package org.galteza.graph.output;

import com.bigfoot.bugar.image.PNGEncoder;
import com.bigfoot.bugar.image.PNGException;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.graph.Graph;

/**
 * An ImageOutput that saves the resultant image as a PNG file.
 * It can optionally save to an indexed colour space if the full
 * true colour representation isn't needed.
 */
public class PNGOutput extends ImageOutput {
    private OutputStream stream;
    private int numColors;
    private Color background;

    /**
     * Create a new PNGOutput which will output to the specifed OutputStream.
     * No colour reduction will take place.
     */
    public PNGOutput(int width,int height,OutputStream stream) {
        this(width,height,Color.white,stream);
    }

    /**
     * Create a new PNGOutput which will output to the specifed OutputStream.
     * No colour reduction will take place.
     */
    public PNGOutput(int width,int height,Color background,OutputStream stream) {
        super(width,height,background);
        if(background.getAlpha()!=255) {
            this.background=background;
        }
        this.stream=stream;
        this.numColors=256;
    }

    /**
     * Set the number of colours the PNG file will be rendered under.
     * The default is 256. Values from 2 to 255 reduce the image to that many colours.
     */
    public void setNumColors(int colors) {
        if(colors<0 || colors>256 || colors==1) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.numColors=colors;
    }

    public void render(Graph graph) throws IOException {
        super.render(graph);
        if(numColors>=2 && numColors<=255) {
            image=getReducedColorImage(numColors,background);
        }
        PNGEncoder encoder=new PNGEncoder(image,stream);
        encoder.setOutputCreationTime(true);
        encoder.addTextChunk(strings[1],strings[0]);
        try {
            encoder.encodeImage();
        }
        catch(PNGException pe) {
            throw new IOException(pe.toString());
        }
        g.dispose();
    }

    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] ^= 0x0001;
        return c;
    }

    private static String decodeString(char[] c) {
        int sz = c.length;
        for (int i = 0; i < sz; i++) {
            c[i] ^= (i%5 == 0) ? 'e' : (i%5 == 1) ? 'b' : (i%5 == 2) ? 'V' : (i%5 == 3) ? '\n' : '\u0001';
        }
        return new String(c).intern();
    } 

    private static String[] strings = { 
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };
}

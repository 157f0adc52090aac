package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.PaintMixer;

/**
 * A <code>Paint</code> that fills areas with a tiling pattern. The pattern is either
 * taken from a {@link PDFCanvas}, or built from a named pattern specification drawn
 * in a foreground color over a background color.
 */

public final class PDFPattern implements Paint {
    
    private PDFCanvas canvas;
    private String name;
    private Color foreground;
    private Color background;
    private float minX, maxX, minY, maxY;

    /**
     * Create a <code>PDFPattern</code> consisting of a PDFCanvas filling the region
     * starting at <code>(x1,y1)</code> and ending at <code>(x2,y2)</code>. If the region
     * differs in size from the canvas, the canvas is drawn scaled into a new canvas of
     * the region's size.
     * 
     * @param canvas the canvas containing the pattern.
     * @param x1 the "start" x co-ordinate.
     * @param y1 the "start" y co-ordinate.
     * @param x2 the "end" x co-ordinate.
     * @param y2 the "end" y co-ordinate.
     */
    public PDFPattern(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        float width = x2 - x1;
        float height = y2 - y1;
        if (width == canvas.getWidth() && height == canvas.getHeight()) {
            this.canvas = configureCanvas(canvas,x1,y1);
        } else {
            this.canvas = configureCanvas(new PDFCanvas(width,height),x1,y1);
            this.canvas.drawCanvas(canvas,0,0,width,height);
        }
    }
    
    /**
     * Create a <code>PDFPattern</code>, customized to fill the region starting at
     * <code>(x1,y1)</code> and ending at <code>(x2,y2)</code> with the given foreground and
     * background colors. <code>name</code> is either a line-pattern name with an angle in
     * degrees after its six-character prefix, or the name of a ResourceBundle containing
     * the pattern specification.
     * 
     * @throws MissingResourceException if a resource with this name wasn't found
     */
    public PDFPattern(String name, float x1, float y1, float x2, float y2, Color foreground, Color background) throws MissingResourceException {
        if (x1 > x2) {
            float x = x1; x1 = x2; x2 = x;
        }
        if (y1 > y2) {
            float y = y1; y1 = y2; y2 = y;
        }
        float width = x2 - x1;
        float height = y2 - y1;
        ResourceBundle pattern;
        if (name.startsWith(strings[13])) {
            /*
             * A line pattern at the angle given in the name. Calculate the tile size
             */
            int angle = (Integer.parseInt(name.substring(6))+720) % 180;
            
            float minlength = width+height;
            
            float gradient = 1;
            float[] x = new float[4];
            float[] y = new float[4];
            
            if (angle > 90) {
                angle = 180 - angle;
                gradient = -gradient;
            }
            if (angle > 85) {
                angle = 90;
            }
            if (angle < 5) {
                angle = 0;
            }
            
            float s = (float)Math.sin(angle * Math.PI / 180);
            float c = (float)Math.cos(angle * Math.PI / 180);
            float xo, yo;
            float xw, yw;
            if (angle != 90 && angle != 0) {
                xw = minlength / c;
                yw = (float)(xw / Math.tan(angle * Math.PI / 180));
            } else {
                xw = minlength;
                yw = minlength;
            }
            float length = xw+yw;
            xo = 0;
            yo = gradient < 0 ? yw : 0;
            x[0] = xo + s * length + c * width/2;
            x[1] = xo + s * length - c * width/2;
            x[2] = xo - s * length - c * width/2;
            x[3] = xo - s * length + c * width/2;
            y[0] = yo + gradient * c * length - gradient * s * width/2;
            y[1] = yo + gradient * c * length + gradient * s * width/2;
            y[2] = yo - gradient * c * length + gradient * s * width/2;
            y[3] = yo - gradient * c * length - gradient * s * width/2;
            
            String content = "";
            for (int i=-1;i<2;i++) {
                for (int j=0;j<4;j++) {
                    float xt, yt;
                    if (angle > 45 && angle < 135) {
                        xt = x[j];
                        yt = y[j] + i*yw;
                    } else {
                        xt = x[j] + i*xw;
                        yt = y[j];
                    }
                    content = content+xt+" "+yt+(j == 0 ? strings[14] : strings[11]);
                }
                content += strings[18];
            }
            width = xw;
            height = yw;
            pattern = new ContentsBundle(this,new String[][] {
                 {strings[16], ""+xw}, {strings[17], ""+yw}, {strings[15], content}
            });
        } else {
            try {
                pattern = ResourceBundle.getBundle(name);
            } catch (MissingResourceException mre) {
                try {
                    pattern = ResourceBundle.getBundle(strings[12]+name);
                } catch (MissingResourceException mre2) {
                    if (name.indexOf("") > 0) {
                        throw mre;
                    } else {
                        throw mre2;
                    }
                }
            }
        }
        canvas = configureCanvas(new PDFCanvas(width,height),x1,y1);
        float boundsWidth = Float.parseFloat(pattern.getString(strings[16]));
        float boundsHeight = Float.parseFloat(pattern.getString(strings[17]));
        canvas.scale(width/boundsWidth,height/boundsHeight);
        PDFStyle style = new PDFStyle();
        style.setFillColor(background);
        canvas.setStyle(style);
        canvas.drawRectangle(0,0,boundsWidth,boundsHeight);
        style.setFillColor(foreground);
        canvas.setStyle(style);
        canvas.applyStyle();
        canvas.writeString(pattern.getString(strings[15]));
        canvas.writeString("\n");
        
        this.name = name;
        this.foreground = foreground;
        this.background = background;
        maxX = x2;
        maxY = y2;
        minX = x1;
        minY = y1;
    }
 
    private PDFCanvas configureCanvas(PDFCanvas canvas, float x, float y) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        canvas.getDictionary().putEntry(strings[9], new PDFName(strings[3]));
        canvas.getDictionary().removeEntry(strings[5]);
        canvas.getDictionary().putEntry(strings[6], new PDFNumber(1));
        canvas.getDictionary().putEntry(strings[7], new PDFNumber(1));
        canvas.getDictionary().putEntry(strings[1], new PDFNumber(1));
        canvas.getDictionary().putEntry(strings[2], new PdfArray(0f, 0f, width, height));
        canvas.getDictionary().putEntry(strings[10], new PDFNumber(width));
        canvas.getDictionary().putEntry(strings[8], new PDFNumber(height));
        if (x != 0f || y != 0f) {
            canvas.getDictionary().putEntry(strings[4], new PdfArray(1f, 0f, 0f, 1f, x, y));
        }
        return canvas;
    }

    PDFCanvas getCanvas() {
        return canvas;
    }
    
    /**
     * Always returns <code>Transparency.OPAQUE</code>.
     */
    public int getTransparency() {
        return 1;
    }

    /**
     * Throws a new <code>UnsupportedOperationException</code> - a PDFPattern can't
     * be rendered through a <code>PaintContext</code>. This exists only to satisfy
     * the <code>Paint</code> interface
     * 
     * @throws UnsupportedOperationException always
     */
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        throw new UnsupportedOperationException(strings[0]);
    }

    private static class ContentsBundle extends ListResourceBundle {
        private Object[][] contents;
        private final PDFPattern owner;

        public ContentsBundle(PDFPattern owner, String[][] contents) {
            this.owner = owner;
            this.contents = contents;
        }

        public Object[][] getContents() {
            return contents;
        }
    }

    /**
     * Returns a version of this <code>PDFPattern</code> with the
     * background and foreground colors adjusted using the given
     * <code>brightness</code>, <code>contrast</code> and <code>gamma</code>.
     * Patterns created from a canvas are returned unchanged.
     */
    public PDFPattern brightnessClone(float brightness, float contrast, float gamma) {
        if (name != null) {
            Color newBackground = PaintMixer.adjustColorBrightness(background,brightness,contrast,gamma);
            Color newForeground = PaintMixer.adjustColorBrightness(foreground,brightness,contrast,gamma);
            return new PDFPattern(name,minX,minY,maxX,maxY,newForeground,newBackground);
        }
        return this;
    }
    
    private static String[] strings = new String[] {
     decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    ,decode(toKeyChars(""))
    };
    
    /* Helpers that decode the obfuscated string table. */
    private static char[] toKeyChars(String value) {
        char[] key = value.toCharArray();
        if (key.length == 1) {
            key[0] ^= 9;
        }
        return key;
    }
    
    private static String decode(char[] key) {
        int l = key.length;
        for (int i=0;l > i;i++) {
            key[i] ^= 
             i%5 == 0 ? 68 :
             i%5 == 1 ? 57 :
             i%5 == 2 ? 113:
             i%5 == 3 ? 3: 9; 
        }
        return new String(key).intern();
    }
}

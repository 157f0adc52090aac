package org.galteza.pdf;

import java.awt.Color;
import java.awt.color.ColorSpace;

/** 
 * This class allows the creation of {@link java.awt.Color} values which
 * use the CMYK colourspace directly in PDF documents, rather
 * than going via the RGB colourspace which is the native colourspace in
 * Java.
 * <p>
 * To create a Color using CMYK native colours, use the
 * {@link #getColor getColor()} method instead of the constructor.
 */
public class CMYKColorSpace extends ColorSpace {

    private static final int cyanIndex = 0;
    private static final int magentaIndex = 1;
    private static final int yellowIndex = 2;
    private static final int blackIndex = 3;

    private static final int redIndex = 0;
    private static final int greenIndex = 1;
    private static final int blueIndex = 2;

    private static final int xIndex = 0;
    private static final int yIndex = 1;
    private static final int zIndex = 2;

    /**
     * The only instance; the constructor is private and getInstance() returns this one.
     */
    static CMYKColorSpace INSTANCE = new CMYKColorSpace();

    private CMYKColorSpace() {
        // Four components, read in the order cyan, magenta, yellow, black.
        super(ColorSpace.TYPE_CMYK, 4);
    }

    /** Black and white in this colour space. */
    public static final Color BLACK = getColor(0, 0, 0, 1), WHITE = getColor(0, 0, 0, 0);

    /**
     * Return the CMYK instance of a ColorSpace
     */
    public static CMYKColorSpace getInstance() {
        return INSTANCE;
    }

    /**
     * Black is mixed into each channel and the sum is capped at 1. Example: C=0.5, K=0.2 gives
     * 0.5*0.8+0.2 = 0.6, so red = 0.4.
     */
    public float[] toRGB(float[] colorvalue) {
        float[] r = new float[3];
        r[redIndex] = 1.0f - Math.min(1.0f, colorvalue[cyanIndex] * (1.0f - colorvalue[blackIndex]) + colorvalue[blackIndex]);
        r[greenIndex] = 1.0f - Math.min(1.0f, colorvalue[magentaIndex] * (1.0f - colorvalue[blackIndex]) + colorvalue[blackIndex]);
        r[blueIndex] = 1.0f - Math.min(1.0f, colorvalue[yellowIndex] * (1.0f - colorvalue[blackIndex]) + colorvalue[blackIndex]);
        return r;
    }

    public float[] fromRGB(float[] r) {
        float[] c = new float[4];
        // Black is taken from the brightest RGB channel, and C, M and Y are scaled by what is
        // left. Example: RGB (0.4, 0.8, 0.6) gives K=0.2 and C=(1-0.4-0.2)/0.8 = 0.5, the reverse
        // of the toRGB example.
        c[blackIndex] = 1.0f - Math.max(r[redIndex], Math.max(r[greenIndex], r[blueIndex]));
        if (c[blackIndex] == 1.0f) {
            return c;
        }
        c[cyanIndex] = (1.0f - r[redIndex] - c[blackIndex]) / (1.0f - c[blackIndex]);
        c[magentaIndex] = (1.0f - r[greenIndex] - c[blackIndex]) / (1.0f - c[blackIndex]);
        c[yellowIndex] = (1.0f - r[blueIndex] - c[blackIndex]) / (1.0f - c[blackIndex]);
        return c;
    }

    public float[] fromCIEXYZ(float[] xyz) {
        // XYZ conversions go through sRGB in both directions, so they are only as exact as the RGB
        // step.
        return fromRGB(ColorSpace.getInstance(ColorSpace.CS_sRGB).fromCIEXYZ(xyz));
    }

    public float[] toCIEXYZ(float[] colorvalue) {
        return ColorSpace.getInstance(ColorSpace.CS_sRGB).toCIEXYZ(toRGB(colorvalue));
    }

    /**
     * Return a Color in the CMYK Colorspace
     * @throws IllegalArgumentException if the components are malformed
     */
    public static Color getColor(float cyan, float magenta, float yellow, float black) {
        // Every component must lie in 0.0..1.0, both ends allowed.
        if(cyan < 0.0f || cyan > 1.0f || magenta < 0.0f || magenta > 1.0f || yellow < 0.0f || yellow > 1.0f || black < 0.0f || black > 1.0f) {
            throw new IllegalArgumentException("Color components must be between 0.0 and 1.0");
        }
        float[] fc = new float[4];
        fc[cyanIndex] = cyan;
        fc[magentaIndex] = magenta;
        fc[yellowIndex] = yellow;
        fc[blackIndex] = black;
        return new Color(INSTANCE,fc,1f);
    }
}

/*
 * Turns a Java2D GradientPaint into a PDF pattern dictionary that describes a shading between two
 * points and two colours. It hands out one instance per paint through a static cache. forPaint is
 * the entry point: it looks the paint up, and only on a miss does it run the private constructor.
 * The constructor copies the paint's two points and two colours, then nests a function dictionary
 * inside a shading dictionary inside this one. colorArray turns each colour into the array of
 * numbers that the function dictionary stores.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.color.ColorSpace;
import java.util.WeakHashMap;

/**
 * A PDF pattern built from a Java2D GradientPaint, cached per paint.
 * <p>The ColorSpace used is the ColorSpace of the first colour.
 */
final class GradientPattern extends PDFDictionary {

    /**
     * Keys are held weakly, so an entry can disappear once its GradientPaint is no longer
     * reachable elsewhere. The pattern copies the values it needs and keeps no reference back to
     * the paint, so it does not keep its own key alive.
     */
    private final static WeakHashMap cache = new WeakHashMap();

    /**
     * Synchronized so that the lookup and the put on the shared WeakHashMap happen as one step.
     * Without it, two threads could each build a separate pattern for the same paint.
     */
    static synchronized GradientPattern forPaint(GradientPaint paint) {
        GradientPattern p = (GradientPattern)cache.get(paint);
        if (p==null) {
            p = new GradientPattern(paint);
            cache.put(paint, p);
        }
        return p;
    }

    private final Color color1, color2;
    private final float startX, startY, endX, endY;
    private static String[] strings = new String[] { decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")) };

    private GradientPattern(GradientPaint gp) {
        super(strings[9]);
        color1 = gp.getColor1();
        color2 = gp.getColor2();
        startX = (float)gp.getPoint1().getX();
        startY = (float)gp.getPoint1().getY();
        endX = (float)gp.getPoint2().getX(); 
        endY = (float)gp.getPoint2().getY();

        PdfArray extend = new PdfArray(2);
        extend.add(PdfBoolean.TRUE);
        extend.add(PdfBoolean.TRUE);

        // The function dictionary holds the numbers 2 and 1, a domain of [0 1], and the two
        // colours as component arrays, color1 first. The shading dictionary below refers to it.
        PDFDictionary functionDict = new PDFDictionary();
        functionDict.putEntry(strings[7], new PDFNumber(2));
        PdfArray domain = new PdfArray(2);
        domain.add(new PDFNumber(0));
        domain.add(new PDFNumber(1));
        functionDict.putEntry(strings[6],domain);
        functionDict.putEntry("", new PDFNumber(1));
        functionDict.putEntry(strings[2], colorArray(color1));
        functionDict.putEntry(strings[1], colorArray(color2));

        PDFDictionary shading = new PDFDictionary();
        shading.putEntry(strings[5], new PDFNumber(2));
        shading.putEntry(strings[4], new PdfArray(startX, startY, endX, endY));
        shading.putEntry(strings[11], extend );
        shading.putEntry(strings[3], functionDict);
        // Only color1's colour space is written, so color2's components are emitted under that
        // same space.
        ColorSpace csi = color1.getColorSpace();
        PDFObject cs = PdfColorSpace.forColorSpace(csi); 
        shading.putEntry(strings[10], cs);

        putEntry(strings[0], new PDFNumber(2));
        putEntry(strings[8], shading);
        prepare();
    }

    /**
     * A colour whose space is the same ColorSpace object as Color.red's goes through PdfArray's
     * Color constructor. A colour in any other space is written as its component floats without
     * alpha; for example, a four-component colour yields four PDFNumbers.
     */
    private static final PdfArray colorArray(Color color) {
        if (color.getColorSpace()==Color.red.getColorSpace()) {
            return new PdfArray(color);
        } else {
            float[] values = color.getColorComponents(null);
            PdfArray rgb = new PdfArray(values.length);
            for (int cpt=0;cpt<values.length;cpt++) {
                rgb.add(new PDFNumber(values[cpt]));
            }
            return rgb;
        }
    }

    /**
     * Equality is by value, whichever paint each pattern came from. Two patterns match when all
     * four coordinates are equal under float == and both colour pairs are equal.
     */
    public boolean equals(Object o) {
        if (o instanceof GradientPattern) {
            GradientPattern g = (GradientPattern)o;
            return g.startX==startX && g.startY==startY && g.endX==endX && g.endY==endY && g.color1.equals(color1) && g.color2.equals(color2);
        } else {
            return false;
        }
    }
    private static char[] xorChars(String s){char[] array=new char[s.length()];s.getChars(0,array.length,array,0);if(array.length == 1){array[0]=(char)(array[0]^'_');}return array;}
    private static String decryptString(char[] array){char[] chars=array;int len;H:for(int cpt=0;cpt<(len=(chars=array).length);cpt++){int slot=cpt%5;char c=chars[cpt];int key;switch(slot){case 0:key=71;break;case 1:key=104;break;case 2:key=124;break;case 3:key=62;break;default:key=95;}int decoded=(c^key);chars[cpt]=(char)decoded;if(cpt>=len)break H;}return (new String(chars)).intern();}
}

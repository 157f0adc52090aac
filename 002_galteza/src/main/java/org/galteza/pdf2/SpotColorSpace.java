package org.galteza.pdf2;

import org.galteza.pdf.CMYKColorSpace;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A SpotColorSpace represents a spot colour, defined by a fallback
 * colour with one controllable tint parameter.
 */
public final class SpotColorSpace extends ColorSpace {

  private String spotName;
  private ColorSpace baseColorSpace;
  private Color fallbackColor;
  private TintTransform tintTransform;
  
  /**
   * Create a new SpotColorSpace. The specified
   * color values are the full-colour values of the
   * spot colour.
   * @param name the name of the spot colour
   * @param fallback the colour values the spot colour represents
   */
  public SpotColorSpace(String name, Color fallback) {
    super(fallback.getColorSpace().getType(), 1);
    this.fallbackColor = fallback;
    baseColorSpace = fallback.getColorSpace();
    if (baseColorSpace instanceof SpotColorSpace)
      throw new IllegalArgumentException(strings[1]);
    this.spotName = name;
    tintTransform = new TintTransform();
  }

  public float[] toCIEXYZ(float[] f) {
    return baseColorSpace.toCIEXYZ(tintTransform.getComponents(f[0]));
  }
  public float[] fromCIEXYZ(float[] f) {
    return baseColorSpace.fromCIEXYZ(tintTransform.getComponents(f[0]));
  }
  public float[] toRGB(float[] comp) {
    return baseColorSpace.toRGB(tintTransform.getComponents(comp[0])); 
  }
  public float[] fromRGB(float[] f) {
    return baseColorSpace.fromRGB(tintTransform.getComponents(f[0]));
  }

  private class TintTransform {
    private PDFDictionary functionDictionary;
    private float [] whiteComponents;

    private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), };
    // Decoding of the encoded string table
    private static char[] decodeChars(String string1) {
      char[] chars = string1.toCharArray();
      if (chars.length == 1)
        chars[0] ^= 17;
      return chars;
    }
    private static String decodeString(char[] chars) {
      for (int i = 0, length = chars.length; i < length; i++) {
        chars[i] ^= (i% 5) == 0 ? 102 : (i% 5) == 1 ? 14 : (i% 5) == 2 ? 75 : (i% 5) == 3 ? 100 : 17;
      }
      return new String(chars).intern();
    }

    public TintTransform() {
      functionDictionary = new PDFDictionary();
      functionDictionary.putEntry(strings[0], new PDFNumber(2));
      PdfArray domain = new PdfArray(2);
      domain.add(new PDFNumber(0)); domain.add(new PDFNumber(1));
      functionDictionary.putEntry(strings[3], domain);
      try {
        whiteComponents = Color.white.getComponents(fallbackColor.getColorSpace(), null);
      } catch (Throwable t) {
        if (fallbackColor.getColorSpace() == Color.red.getColorSpace()) {
          whiteComponents = rgbWhite;
        }
        else if (fallbackColor.getColorSpace() == CMYKColorSpace.getInstance()) {
          whiteComponents = cmykWhite;
        }
        else {
          if (t instanceof RuntimeException)
            throw (RuntimeException)t;
          if (t instanceof Error)
            throw (Error)t;
        }
      }
      PdfArray array = new PdfArray(whiteComponents.length);
      for (int i=0;i<whiteComponents.length-1;i++)
        array.add(new PDFNumber(whiteComponents[i]));
      functionDictionary.putEntry(strings[2], array);
      float[] f = fallbackColor.getComponents(null);
      array = new PdfArray(f.length);
      for (int i=0;i<f.length-1;i++)
        array.add(new PDFNumber(f[i]));
      functionDictionary.putEntry(strings[1], array);
      functionDictionary.putEntry("", new PDFNumber(1));
    }

    public float[] getComponents(float f) {
      float[] f2 = fallbackColor.getComponents(null);
      for (int i = 0; i < f2.length - 1; i++)
        f2[i] = whiteComponents[i] + (f2[i] - whiteComponents[i]) * f;
      return f2;
    }

    public PDFObject getPDFObject() {
      return functionDictionary;
    }
  }

  private static final float[] cmykWhite = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
  private static final float[] rgbWhite = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

  /**
   * Return the name of the spot colour
   */
  public String getName() {
    return spotName;
  }

  /**
   * Return the full-colour values the spot colour represents
   */
  public Color getFallbackColor() {
    return fallbackColor;
  }

  PDFObject getPDFObject2() {
    return tintTransform.getPDFObject();
  }

  /**
   * Return a Color representation of this spot colour at 
   * a full 100% tint
   */
  public Color getColor() {
    return getColor(1.0f);
  }
  /**
   * Return the colour at the specified tint level, between 0.0f
   * and 1.0f, fully opaque.
   * @param tint 0.0f for white, 1.0f for full intensity
   * @throws IllegalArgumentException if tint < 0 or tint > 1
   */
  public Color getColor(float tint) {
    return getColor(tint, 1.0f);
  }
  /**
   * Return the colour at the specified tint level, between 0.0f
   * and 1.0f.
   * @param tint 0.0f for white, 1.0f for full intensity
   * @param alpha 0.0f for completely transparent, 1.0f for completely opaque
   * @throws IllegalArgumentException if tint < 0 or tint > 1
   */
  public Color getColor(float tint, float alpha) {
    if (tint < 0 || tint > 1)
      throw new IllegalArgumentException(strings[0] + tint);
    return new Color(this, new float[] { tint }, alpha);
  }

  private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), };
  // Decoding of the encoded string table
  private static char[] decodeChars(String string1) {
    char[] chars = string1.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 100;
    return chars;
  }
  private static String decodeString(char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      chars[i] ^= (i% 5) == 0 ? 116 : (i% 5) == 1 ? 121 : (i% 5) == 2 ? 69 : (i% 5) == 3 ? 51 : 100;
    }
    return new String(chars).intern();
  }
}

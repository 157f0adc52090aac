package org.galteza.pdf;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * <p>A class representing a colour space
 * containing all possible colors in a given
 * named spot colour. This is a ColorSpace subclass
 * with a single component.</p>
 *
 * <p>SpotColorSpace objects are created with
 * a name and a fallback colour, which is used as the
 * approximation whenever the spot colour itself is not
 * available. The fallback colour must not itself be from
 * a SpotColorSpace.</p>
 */

public class SpotColorSpace extends ColorSpace
{
	private ColorSpace fallback;
	private Color fallbackColor;
	private String name;

	private SpotColorFunction converter;

	/**
	 * Create a new SpotColorSpace.
	 *
	 * @param name the name of the spot colour
	 * @param fallback a fallback colour from any RGB, CMYK or GrayScale colour space.
	 */
	public SpotColorSpace(String name, Color fallback) {
		// The call to super must come first, so the spot-colour check can only run afterwards. The
		// space takes its type from the fallback's space and has exactly one component.
		super(fallback.getColorSpace().getType(),1);
		this.fallbackColor = fallback;
		this.fallback = fallback.getColorSpace();
		if (fallback.getColorSpace() instanceof SpotColorSpace) {
			throw new IllegalArgumentException("Fallback color must be from an RGB, CMYK or GrayScale colorspace");
		}
		this.name = name;
		this.converter = new SpotColorFunction(this);
	}


	public float[] toCIEXYZ(float[] comps) {
		// The single intensity component is mapped by the converter into components of the
		// fallback space, and the conversion is then delegated to that space.
		return fallback.toCIEXYZ(converter.getComponents(comps[0]));
	}
	public float[] fromCIEXYZ(float[] comps) {
		return new float[] { project(comps, toCIEXYZ(new float[] { 0 }), toCIEXYZ(new float[] { 1 })) };
	}
	public float[] toRGB(float[] comps) {
		return fallback.toRGB(converter.getComponents(comps[0]));
	}
	public float[] fromRGB(float[] comps) {
		return new float[] { project(comps, toRGB(new float[] { 0 }), toRGB(new float[] { 1 })) };
	}
	private static float project(float[] c, float[] lo, float[] hi) {
		float num = 0, den = 0;
		for (int i = 0; i < lo.length; i++) {
			float d = hi[i] - lo[i];
			num += (c[i] - lo[i]) * d;
			den += d * d;
		}
		float t = den == 0 ? 0 : num / den;
		return Math.max(0, Math.min(1, t));
	}
	/**
	 * Return the name of the spot colour
	 */
	public String getName() {
		return name;
	}
	public Color getFallbackColor() {
		return fallbackColor;
	}
	PDFObject getPDFObject() {
		return converter.getPDFObject();
	}

	/**
	 * Get a color from this color space with the given intensity.
	 *
	 * @param intensity the desired level of intensity. Must be a value between 0 and 1
	 */
	public Color getColor(float intensity)
	{
		// Both 0 and 1 are accepted. Anything outside that range is rejected before a Color is
		// built.
		if (intensity < 0 || intensity > 1) {
			throw new IllegalArgumentException("Color intensity must be between 0.0 and 1.0, not "+intensity);
		}
		return new Color(this, new float[] { intensity }, 1);
	}

	/**
	 * get the maximum intensity of this color - equivalent to getColor(1.0f)
	 */
	public Color getColor() {
		return getColor(1.0f);
	}

	static Color getFallbackOf(SpotColorSpace csp) {
		return csp.fallbackColor;
	}
}

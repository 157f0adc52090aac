package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.color.ColorSpace;

import org.galteza.pdf.ColorPattern;

/**
 * A utility class for handling mixes of {@link ColorPattern} and {@link Color} - in
 * particular adjusting the brightness of individual Paint components.
 *
 */
public class PaintMixer {

	/**
	 * Adjust the brightness of the supplied color.
	 * @param adjust the adjustment to add to the brightness of the color.
	 * For example, to make the color 25% brighter, supply <tt>0.25</tt>
	 * @param min the minimum brightness of the resulting color, for example <tt>0.5</tt> for min 50% brightness.
	 * Values below 0.0 are treated as 0.0.
	 * @param max the maximum brightness of the resulting color, for example <tt>0.8</tt> for max 80% brightness.
	 * Values above 1.0 are treated as 1.0.
	 */
	public static Color adjustColorBrightness(Color color,float adjust,float min,float max) {
		Object cs=null;
		try {
			cs=color.getColorSpace();
			if (cs==Color.red.getColorSpace()) {
				// Default RGB colors take the plain RGB path below
				cs=null;
			}
		} catch (Throwable t) {
			cs=null;
		}
		float[] hsb=new float[3];
		int alpha=color.getAlpha();
		Color.RGBtoHSB(color.getRed(),color.getGreen(),color.getBlue(),hsb);
		hsb[2]+=adjust;
		if (max>1) max=1f;
		if (min<0) min=0f;
		if (hsb[2]>max) hsb[2]=max;
		if (hsb[2]<min) hsb[2]=min;
		
		int rgb=Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]);
		if (cs!=null) {
			try {
				hsb[0]=((rgb >> 16) & 0xff) / 255f;
				hsb[1]=((rgb >> 8) & 0xff) / 255f;
				hsb[2]=(rgb & 0xff) / 255f;
				float[] cc=((ColorSpace)cs).fromRGB(hsb);
				color=new Color((ColorSpace)cs,cc,alpha/255f);
			} catch (Throwable t) { 
				cs=null; // Fine.... just no ColorSpace support
			}
		}
		if (cs==null) {
			color=new Color((rgb&0xffffff)+(alpha<<24),true);
		}
		return color;
	}
	
	/**
	 * Adjust the brightness of a Paint object. If Paint is not either a {@link Color},
	 * a {@link GradientPaint} or a {@link ColorPattern} then the paint is returned unchanged. 
	 * @param adjust the adjustment to add to the brightness of the paint.
	 * For example, to make the color 25% brighter, supply <tt>0.25f</tt>
	 * @param min the minimum brightness of the resulting color, for example <tt>0.5</tt> for min 50% brightness.
	 * Values below 0.0 are treated as 0.0.
	 * @param max the maximum brightness of the resulting color, for example <tt>0.8</tt> for max 80% brightness.
	 * Values above 1.0 are treated as 1.0.
	 */
	public static Paint adjustBrightness(Paint paint,float adjust,float min,float max) {
		if (paint instanceof Color) {
			return adjustColorBrightness((Color)paint,adjust,min,max);
		} else if (paint instanceof GradientPaint) {
			Color c1=adjustColorBrightness(((GradientPaint)paint).getColor1(),adjust,min,max);
			Color c2=adjustColorBrightness(((GradientPaint)paint).getColor2(),adjust,min,max);
			return new GradientPaint(((GradientPaint)paint).getPoint1(),c1,((GradientPaint)paint).getPoint2(),c2,((GradientPaint)paint).isCyclic());
		} else try {
			if (paint instanceof ColorPattern) {
				ColorPattern adjusted=(ColorPattern)((ColorPattern)paint).clone();
				adjusted.adjustBrightness(adjust,min,max);
				return adjusted;
			}
		} catch (Throwable t) {
			// Fall back to the unchanged paint
		}
		return paint;
	}

	/**
	 * Returns a clone of this color, using the original colorspace where possible
	 */
	public static Color colorClone(Color col) {
		Object colorspace=null;
		Color out;
		try {
			colorspace=col.getColorSpace();
			float[] components=col.getColorComponents(null);
			out=new Color((ColorSpace)colorspace,components,col.getAlpha()/255f);
		} catch (Throwable t) {
			out=new Color(col.getRed(),col.getGreen(),col.getBlue(),col.getAlpha());
		}
		return out;
	}

	/**
	 * Return the appropriate colour for the supplied position along a gradient
	 */
	public static Color getColorAt(GradientPaint p,double dist) {
		Color c1=p.getColor1();
		Color c2=p.getColor2();
		if (dist<0.0) dist=0.0;
		if (dist>1.0) dist=1.0;
		Color out;
		try {
			if (c1.getColorSpace()!=c2.getColorSpace()) throw new Exception();
			float[] c1f=c1.getColorComponents(null);
			float[] c2f=c2.getColorComponents(null);
			for (int i=0;i<c1f.length;i++) {
				c1f[i]=(float)(c1f[i]+(c2f[i]-c1f[i])*dist);
			}
			out=new Color(c1.getColorSpace(),c1f,(float)(c1.getAlpha()+(c2.getAlpha()-c1.getAlpha())*dist)/255f);
		} catch (Throwable t) {
			// No colormodel support to worry about here.
			int r=(int)((c2.getRed()-c1.getRed())*dist);
			int g=(int)((c2.getGreen()-c1.getGreen())*dist);
			int b=(int)((c2.getBlue()-c1.getBlue())*dist);
			int a=(int)((c2.getAlpha()-c1.getAlpha())*dist);
			out=new Color(c1.getRed()+r,c1.getGreen()+g,c1.getBlue()+b,c1.getAlpha()+a);
		}
		return out;
	}
}

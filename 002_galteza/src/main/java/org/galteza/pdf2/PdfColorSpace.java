/*
 * Represents a PDF color space object, tracking how many components its colors carry plus flags
 * for indexed, ICC-based and spot spaces. forColorSpace turns a java.awt ColorSpace into one of
 * these through a weakly keyed cache, building spot or ICC-based arrays on first sight and
 * treating anything else as device RGB. Other constructors wrap a parsed array, build a calibrated
 * array from chromaticities and a gamma, or build an indexed array over a base space. loadProfile
 * rewrites an ICC-based target into a calibrated gray or RGB array derived from the embedded
 * profile. Four shared instances stand for fixed spaces and are never copied.
 */
package org.galteza.pdf2;

import org.galteza.pdf.CMYKColorSpace;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileGray;
import java.awt.color.ICC_ProfileRGB;
import java.awt.color.ProfileDataException;
import java.util.WeakHashMap;

final class PdfColorSpace extends PDFWrapper  {

    /**
     * Built once at class load by decode(toChars(...)); the entries serve as PDF names, dictionary
     * keys, exception and warning texts, and system property names.
     */
    private static String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")) };

    /**
     * Each shared instance comes from the private int constructor, which picks its target and
     * component count from a code of 0 to 3.
     */
    final static PdfColorSpace CIEXYZ = new PdfColorSpace(0);
    final static PdfColorSpace DEVICE_RGB = new PdfColorSpace(1);
    final static PdfColorSpace DEVICE_CMYK = new PdfColorSpace(2);
    final static PdfColorSpace DEVICE_GRAY = new PdfColorSpace(3);

    /**
     * Keys are held weakly, so entries drop out once a ColorSpace is no longer referenced
     * elsewhere. Every access synchronizes on the map.
     */
    private static final WeakHashMap cache = new WeakHashMap();
    static {
       	cache.put(Color.red.getColorSpace(), DEVICE_RGB);
       	cache.put(CMYKColorSpace.getInstance(), DEVICE_CMYK);
	    // If this lookup throws, the space is simply not pre-cached.
	    try {
	        ColorSpace cs = ColorSpace.getInstance(1003);
	        cache.put(cs, DEVICE_GRAY);
	    } catch (Throwable t) {}
    }

    /**
     * A hit returns the cached wrapper, and a miss builds one and caches it, so repeated calls
     * with the same ColorSpace return the same object. Pre-cached entries win over the type
     * checks: the color space of Color.red maps to DEVICE_RGB through the static block. A space
     * that is neither spot nor ICC-based is also stored as DEVICE_RGB, so later calls skip the
     * checks.
     */
    static PdfColorSpace forColorSpace(ColorSpace cs) {
      PdfColorSpace cspace;
      synchronized(cache) {
        cspace = (PdfColorSpace)cache.get(cs);
      }
      if (cspace==null) {
        if (cs instanceof SpotColorSpace) {
          cspace = new PdfColorSpace((SpotColorSpace)cs);
        } else if (cs instanceof ICC_ColorSpace) {
          cspace = new PdfColorSpace((ICC_ColorSpace)cs);
        } else {
          // Any other color space is treated as RGB
          cspace = DEVICE_RGB;
        }
        synchronized(cache) {
          cache.put(cs,cspace);
        }
      }
      return cspace;
    }

    /**
     * Number of color components; it stays 0 when a parsed array's type matches none of the names
     * checked in the PdfArray constructor.
     */
    private int components;
    /**
     * Set only for two-entry indexed tables whose first entry is all 0x00 and second all 0xFF
     * (zeroIndexed), or the reverse (oneIndexed).
     */
    private boolean zeroIndexed;
    private boolean oneIndexed;
    private boolean iccBased;
    private boolean spot;
    /**
     * Non-null only for indexed spaces; hasBase, getBase and setBase rely on it.
     */
    private PdfColorSpace baseSpace;

    PdfColorSpace(PdfArray colorspace) {
	super();
        this.setTarget(colorspace);

	// Type names are compared by reference with the interned entries of strings. The name the ICC
	// constructor writes reads an array size from the stream dictionary, another type reads the
	// size of the array at index 1, and the rest use fixed counts of 1 or 3.
	String type = colorspace.getName(0).getName();
	if (type==strings[9]) {
	  components = colorspace.getStream(1).getDictionary().getArray("").size();
	} else if (type==strings[18]) {
          components = 1;
	} else if (type==strings[19]) {
          components = colorspace.getArray(1).size();
	} else if (type==strings[11]) {
          components = 1;
	} else if (type==strings[0]) {
          components = 3;
	} else if (type==strings[5]) {
          components = 1;
	} else if (type==strings[17]) {
          components = 3;
	}
    }

    /**
     * Code 0 builds a calibrated array of the same type name used by the chromaticity constructor
     * and by the RGB branch of loadProfile, holding a gamma triple, a nine-entry matrix and a
     * white point. Codes 1 to 3 use a bare name, and any other code is rejected.
     */
    private PdfColorSpace(int x) {
        if (x==0) {
          PDFDictionary dict = new PDFDictionary();
          PdfArray arr = new PdfArray(3);
          arr.add(new PDFNumber(2.1209f));
          arr.add(new PDFNumber(2.1209f));
          arr.add(new PDFNumber(2.1209f));
          dict.putEntry(strings[2], arr);
          arr = new PdfArray(9);
          arr.add(new PDFNumber(.4376f));
          arr.add(new PDFNumber(.2150f));
          arr.add(new PDFNumber(.0113f));
          arr.add(new PDFNumber(.3884f));
          arr.add(new PDFNumber(.7129f));
          arr.add(new PDFNumber(.0807f));
          arr.add(new PDFNumber(.1424f));
          arr.add(new PDFNumber(.0721f));
          arr.add(new PDFNumber(.7259f));
          dict.putEntry(strings[1], arr);
          arr = new PdfArray(3);
          arr.add(new PDFNumber(.9643f));
          arr.add(new PDFNumber(1));
          arr.add(new PDFNumber(.8247f));
          dict.putEntry(strings[8], arr);
          arr = new PdfArray(2);
          arr.add(new PDFName(strings[0]));
          arr.add(dict);

          components = 3;
          setTarget(arr);
          markModified();
        } else if (x==2) {
          setTarget(new PDFName(strings[14]));
          components = 4;
        } else if (x==1) {
          setTarget(new PDFName(strings[16]));
          components = 3;
        } else if (x==3) {
          setTarget(new PDFName(strings[15]));
          components = 1;
        } else {
          throw new IllegalArgumentException(strings[13]+x);
        }
        close();
    }

    /**
     * The array holds a type name, the spot name, and the alternate space derived recursively
     * through forColorSpace from the fallback color's space. Its last entry is the object from
     * getPDFObject2, and the result is a single-component space flagged as spot.
     */
    private PdfColorSpace(SpotColorSpace csp) {
        PdfArray ar = new PdfArray(4);
        ar.add(new PDFName(strings[18]));
        ar.add(new PDFName(csp.getName()));
        ar.add(forColorSpace(csp.getFallbackColor().getColorSpace()));
        ar.add(csp.getPDFObject2());
        markModified();
        setTarget(ar);
        close();
        components = 1;
        spot = true;
    }

    /**
     * Embeds the raw profile bytes in a new stream and records the profile's component count in
     * its dictionary. The space stays flagged ICC-based until loadProfile replaces it.
     */
    private PdfColorSpace(ICC_ColorSpace csp) {
        ICC_Profile profile = csp.getProfile();
        PDFName name = new PDFName(strings[9]);
        PDFStream data = new PDFStream();
        data.write3(profile.getData());
        data.getDictionary().putEntry("",new PDFNumber(profile.getNumComponents()));
        PdfArray ar = new PdfArray(2);
        ar.add(name);
        ar.add(data);
        setTarget(ar);
        markModified();
        components = csp.getNumComponents();
        iccBased = true;
    }

    /**
     * Expects the target to be an array whose entry 1 is the profile stream, as the ICC
     * constructor builds it; otherwise the cast or getStream fails and the failure is only
     * reported. Profiles that are neither gray nor RGB leave the target and iccBased unchanged.
     */
    void loadProfile() {
    	try {
            // colorval starts as device white and black_colorval as device black; both are later
            // replaced by their XYZ values.
            float[] colorval=new float[] { 1, 1, 1 };
            float[] black_colorval=new float[] { 0, 0, 0 };
            ICC_Profile profile = ICC_Profile.getInstance(((PdfArray)getTarget()).getStream(1).getBuffer());
            ICC_ColorSpace cspace = new ICC_ColorSpace(profile);
            if (profile instanceof ICC_ProfileGray) {
              PDFDictionary dict = new PDFDictionary();
              try {
                  float gamma = ((ICC_ProfileGray)profile).getGamma();
                  dict.putEntry(strings[2], new PDFNumber(gamma));
              } catch (ProfileDataException ex) {
                  // No single gamma value, so estimate it from the tone curve
                  float gamma = computeGamma(((ICC_ProfileGray)profile).getTRC());
                  dict.putEntry(strings[2], new PDFNumber(gamma));
              }
              PdfArray ca = new PdfArray(3);
              colorval = cspace.toCIEXYZ(colorval);
              // The white point is scaled so its Y is 1; for example, XYZ (0.48, 0.5, 0.41) scales
              // by 2 to (0.96, 1, 0.82).
              float scale = 1f / colorval[1];
              ca.add(new PDFNumber(colorval[0] * scale));
              ca.add(new PDFNumber(colorval[1] * scale));
              ca.add(new PDFNumber(colorval[2] * scale));
              dict.putEntry(strings[8], ca);
              black_colorval = cspace.toCIEXYZ(black_colorval);
              // A black point is written only when black does not map to XYZ zero.
              if (black_colorval[0]!=0 || black_colorval[1]!=0 || black_colorval[2]!=0) {
                ca = new PdfArray(3);
                ca.add(new PDFNumber(black_colorval[0]));
                ca.add(new PDFNumber(black_colorval[1]));
                ca.add(new PDFNumber(black_colorval[2]));
                dict.putEntry(strings[7], ca);
              }
              ca = new PdfArray(2);
              ca.add(new PDFName(strings[5]));
              ca.add(dict);
              setTarget(ca);
              iccBased = false;
            } else if (profile instanceof ICC_ProfileRGB) {
              PDFDictionary dict = new PDFDictionary();
              PdfArray ar = new PdfArray(3);
              try {
                  float mdseg = ((ICC_ProfileRGB)profile).getGamma(0);
                  ar.add(new PDFNumber(mdseg));
                  mdseg = ((ICC_ProfileRGB)profile).getGamma(1);
                  ar.add(new PDFNumber(mdseg));
                  mdseg = ((ICC_ProfileRGB)profile).getGamma(2);
                  ar.add(new PDFNumber(mdseg));
                  dict.putEntry(strings[2], ar);
              } catch (ProfileDataException ex) {
                  // No single gamma value, so estimate it from the tone curves
                  float gamma = computeGamma(((ICC_ProfileRGB)profile).getTRC(0));
                  ar.add(new PDFNumber(gamma));
                  gamma = computeGamma(((ICC_ProfileRGB)profile).getTRC(1));
                  ar.add(new PDFNumber(gamma));
                  gamma = computeGamma(((ICC_ProfileRGB)profile).getTRC(2));
                  ar.add(new PDFNumber(gamma));
                  dict.putEntry(strings[2], ar);
              }
              ar = new PdfArray(3);
              try {
                  // The profile's media white point is preferred, and converting device white is
                  // the fallback when reading it fails.
                  colorval = ((ICC_ProfileRGB)profile).getMediaWhitePoint();
              } catch (Throwable t) {
                  colorval = cspace.toCIEXYZ(colorval);
              }
              float scale = 1f / colorval[1];
              ar.add(new PDFNumber(colorval[0] * scale));
              ar.add(new PDFNumber(colorval[1] * scale));
              ar.add(new PDFNumber(colorval[2] * scale));
              dict.putEntry(strings[8], ar);
              ar = new PdfArray(3);
              black_colorval = cspace.toCIEXYZ(black_colorval);
              ar.add(new PDFNumber(black_colorval[0]));
              ar.add(new PDFNumber(black_colorval[1]));
              ar.add(new PDFNumber(black_colorval[2]));
              if (black_colorval[0]!=0 || black_colorval[1]!=0 || black_colorval[2]!=0) {
                dict.putEntry(strings[7], ar);
              }
              ar = new PdfArray(9);
              // The profile matrix is written column by column, since i walks columns and z walks
              // rows. The entries come out as f[0][0], f[1][0], f[2][0], then the second column,
              // and so on.
              float[][] f = ((ICC_ProfileRGB)profile).getMatrix();
              for(int i=0;i<3;++i) {
                for(int z=0;z<3;++z) {
                  ar.add(new PDFNumber(f[z][i]));
                }
              }
              dict.putEntry(strings[1], ar);
              ar = new PdfArray(2);
              ar.add(new PDFName(strings[0]));
              ar.add(dict);
              setTarget(ar);
              iccBased = false;
            }
        }
        catch (Throwable t) {
        	// Report the failure unless either system property is set
        	if (System.getProperty(strings[4])==null && System.getProperty(strings[6])==null) {
                System.err.println(strings[3]+t.getMessage());
        	}
        }
    }

    /**
     * Estimates one exponent from a tone curve of unsigned 16-bit samples by averaging
     * log(v)/log(x) over the interior samples, where x is the sample's position from 0 to 1.
     * Samples at 0 or 1 are skipped because their logarithm is zero. Example: a three-entry curve
     * whose middle value is 16384 gives x 0.5 and v about 0.25, so gamma is about 2. An average of
     * exactly 0 is returned as 1.
     */
    private float computeGamma(short[] resptrc) {
      float gamma = 0;
      int gcount = 0;
      for(int i=1;i<resptrc.length - 1;++i) {
          float v = resptrc[i];
          // Java shorts are signed, so values above 32767 arrive negative and are shifted back
          // into the range 0 to 65535.
          if (v<0) {
            v += 65536;
          }
          v/= 65535f;
          float x = (float)i/(resptrc.length-1);
          if (x == 0f || v == 0 || x == 1 || v == 1)
            continue;
          gamma += Math.log(v)/Math.log(x);
          gcount++;
      }
      gamma /= gcount;
      if (gamma == 0)
        gamma = 1;
      return gamma;
    }

	/**
	 * Builds a calibrated RGB array from the chromaticities of white, red, green and blue. Each
	 * primary's Y is solved so that the three primaries add up to the white chromaticity.
	 */
	PdfColorSpace(float xw, float yw, float xr, float yr, float xg, float yg, float xb, float yb, float gamma) {
        PdfArray arr = new PdfArray(3);
		this.setTarget(arr);
        arr.add(new PDFName(strings[0]));
        PDFDictionary dict = new PDFDictionary();
        arr.add(dict);
        arr = new PdfArray(3);

        // Solve for the XYZ of each primary so that together they make up the white point
        float factor = yw * ((xg - xb) * yr - (xr - xb) * yg + (xr - xg) * yb);

        float yr1 = yr * (((xg - xb) * yw - (xw - xb) * yg + (xw - xg) * yb) / factor);
        // X follows as Y*x/y and Z as Y*(1-x-y)/y, written here as Y*((1-x)/y - 1).
        float xr1 = yr1 * (xr / yr);
        float zr1 = yr1 * ((1 - xr) / yr - 1);

        float yg1 = -yg * (((xr - xb) * yw - (xw - xb) * yr + (xw - xr) * yb) / factor);
        float xg1 = yg1 * (xg / yg);
        float zg1 = yg1 * ((1 - xg) / yg - 1);

        float yb1 = yb * (((xr - xg) * yw - (xw - xg) * yr + (xw - xr) * yg) / factor);
        float xb1 = yb1 * (xb / yb);
        float zb1 = yb1 * ((1 - xb) / yb - 1);

		// Summing the primaries gives the white point in XYZ, which is written normalized so its Y
		// is 1.
		float yw1 = yr1 + yg1 + yb1;
		float xw1 = xr1 + xg1 + xb1;
		float zw1 = zr1 + zg1 + zb1;

        arr.add(new PDFNumber(xw1 * (1/yw1)));
        arr.add(new PDFNumber(yw1 * (1/yw1)));
        arr.add(new PDFNumber(zw1 * (1/yw1)));
        dict.putEntry(strings[8], arr);

        // The matrix lists red, then green, then blue, each as X, Y, Z.
        arr = new PdfArray(9);
        arr.add(new PDFNumber(xr1));
        arr.add(new PDFNumber(yr1));
        arr.add(new PDFNumber(zr1));
        arr.add(new PDFNumber(xg1));
        arr.add(new PDFNumber(yg1));
        arr.add(new PDFNumber(zg1));
        arr.add(new PDFNumber(xb1));
        arr.add(new PDFNumber(yb1));
        arr.add(new PDFNumber(zb1));
        dict.putEntry(strings[1], arr);

        // Gamma 1 is left implicit, so no gamma entry is written for it.
        if (gamma!=1) {
        	arr = new PdfArray(3);
        	arr.add(new PDFNumber(gamma));
	        arr.add(new PDFNumber(gamma));
	        arr.add(new PDFNumber(gamma));
    	    dict.putEntry(strings[2], arr);
    	}

     	markModified();
    	this.components = 3;
        close();
	}

	/**
	 * Builds an indexed space over zhival, copying n table entries of three bytes each from
	 * colortable starting at index, then padding as below.
	 */
	PdfColorSpace(byte[] colortable, int index, int n, int bitspercomponent, PdfColorSpace zhival) {
        PdfArray arr = new PdfArray(2);
		this.setTarget(arr);
        if (zhival == null) {
          throw new NullPointerException(strings[12]);
        }
        baseSpace = zhival;

        arr.add(new PDFName(strings[11]));
        arr.add(zhival);
        PDFStream array = new PDFStream();
        // Exactly 3*n bytes are copied, whatever the base's component count.
        array.writeRange(colortable, index, 3*n);
        // Pad the table with black entries; n counts the padded entries
        for (;n<bitspercomponent;n++) {
        	array.writeByte((byte)0);
        	array.writeByte((byte)0);
        	array.writeByte((byte)0);
        }
        array.close();
        // n now counts the padded entries, so the highest index is n-1. For example, n 2 with
        // bitspercomponent 4 pads two zero entries, ends with n 4 and stores 3.
        arr.add(new PDFNumber(n-1));
        arr.add(array);

        // Reached only when no padding raised n above 2. The checks read the first
        // base-component-count bytes as entry 0 and the next as many as entry 1.
        if (n == 2) {
        	// Work out whether a 2-entry table is all 0x00 then all 0xFF, or the reverse.
          oneIndexed = zeroIndexed = true;
          for(int j=0;j<zhival.getComponents();++j) {
            if (colortable[index+j]!=0) {
                zeroIndexed = false;
            }
            if (colortable[index+j]!=(byte)255) {
                oneIndexed = false;
            }
          }
          for(int j=zhival.getComponents();j<zhival.getComponents()*2;++j) {
            if (colortable[index+j]!=(byte)255) {
                zeroIndexed = false;
            }
            if (colortable[index+j]!=0) {
                oneIndexed = false;
            }
          }
        }
        markModified();
        components = 1;
        close();
	}


    boolean isZeroIndexed() {
        return zeroIndexed;
    }

    boolean isOneIndexed() {
        return oneIndexed;
    }

    boolean hasBase() {
        return (baseSpace!=null);
    }

    boolean isIccBased() {
        return iccBased;
    }

    boolean isSpot() {
        return spot;
    }

    PdfColorSpace getBase() {
        if (!hasBase())
            throw new IllegalStateException(strings[10]);
        return baseSpace;
    }

    /**
     * Only an indexed space may change its base, and the new base must be non-null and not itself
     * indexed. Entry 1 of the target array is replaced to match.
     */
    void setBase(PdfColorSpace newbase) {
        if (!hasBase())
            throw new IllegalStateException(strings[10]);
        if (newbase == null || newbase.hasBase())
            throw new NullPointerException(strings[20]);
        baseSpace = newbase;
        ((PdfArray)getTarget()).set(1,newbase);
    }

    int getComponents() {
        return components;
    }

    /**
     * Copies of the four shared instances return the instance itself, so the reference comparisons
     * with them keep working.
     */
    PDFObject shallowCopy() {
        PDFObject out = this;
        if (this==CIEXYZ || this==DEVICE_GRAY || this==DEVICE_CMYK || this==DEVICE_RGB) {
          // shared static instances are never copied
        } else {
          out = super.shallowCopy();
        }
        return out;
    }

    /**
     * A one-character input is XORed with a fixed value here before decode applies its own
     * position-keyed XOR.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 9;
        }
        return chars;
    }

    /**
     * Each char is XORed with one of five keys chosen by its position modulo 5, and the result is
     * interned so the reference comparisons in the PdfArray constructor can match.
     */
    private static String decode(char[] chars) {
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

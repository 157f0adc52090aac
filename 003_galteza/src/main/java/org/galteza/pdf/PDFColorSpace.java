/*
 * Maps Java color spaces to the PDF objects that describe them and records each space's type and
 * component count. The static forColorSpace picks a shared device or calibrated instance, or
 * builds a Separation or ICC-derived one. Other constructors build calibrated RGB from
 * chromaticities, or Indexed palettes over a base space. getPDFObject() returns the value to write
 * into the PDF, and getNumComponents() gives how many values one color in the space takes. Indexed
 * instances also keep their base space and flag two-entry black/white palettes.
 */
package org.galteza.pdf;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileGray;
import java.awt.color.ICC_ProfileRGB;
import java.awt.color.ProfileDataException;

/**
 * Internally represents a color space
 */
class PDFColorSpace {
    private static final int TYPE_CALRGB=6;
    
    public static final int TYPE_DEVICERGB=0;
    public static final int TYPE_DEVICECMYK=1;
    public static final int TYPE_DEVICEGRAY=2;
    public static final int TYPE_ICC=3;
    public static final int TYPE_INDEXED=4;
    public static final int TYPE_SEPARATION=5;
    
    /**
     * Created once at class load and returned by forColorSpace, which matches incoming spaces
     * against the colorSpaceHash each of them captured.
     */
    public static final PDFColorSpace DEVICEGRAY = new PDFColorSpace(TYPE_DEVICEGRAY);
    public static final PDFColorSpace DEVICECMYK = new PDFColorSpace(TYPE_DEVICECMYK);
    public static final PDFColorSpace DEVICERGB = new PDFColorSpace(TYPE_DEVICERGB);
    private static final PDFColorSpace CALRGB = new PDFColorSpace(TYPE_CALRGB);

    /**
     * The tests run in this order, so an sRGB space always yields the shared CALRGB, and a
     * SpotColorSpace is caught before the gray and ICC tests. Device spaces are recognised only by
     * comparing cs.hashCode() with the stored hashes. Separation and ICC spaces get a new instance
     * on every call, and anything unmatched is treated as DeviceRGB.
     */
    static PDFColorSpace forColorSpace(ColorSpace cs) {
        if (cs.isCS_sRGB())
            return CALRGB;
        else if (cs.hashCode()==DEVICERGB.colorSpaceHash)
            return DEVICERGB;
        else if (cs.hashCode()==DEVICECMYK.colorSpaceHash)
            return DEVICECMYK;
        else if (cs instanceof SpotColorSpace)
            return new PDFColorSpace((SpotColorSpace)cs);
        else if (cs.hashCode()==DEVICEGRAY.colorSpaceHash)
            return DEVICEGRAY;
        else if (cs instanceof ICC_ColorSpace)
            return new PDFColorSpace((ICC_ColorSpace)cs);
        else
            return DEVICERGB;   // Not sure what else to do here
    }
    
    /**
     * What is written into the PDF: a bare name for device spaces, otherwise an array that starts
     * with the family name.
     */
    private final PDFObject object;
    private final int type;
    private final int numComponents;
    private final int colorSpaceHash;
    private boolean bw, wb;
    private PDFColorSpace underlyingColorSpace;

    /**
     * Builds the shared instances: TYPE_CALRGB gets a fixed CalRGB array, and the three device
     * types get a bare name plus the hash of the matching Java space for forColorSpace.
     */
    private PDFColorSpace(int type) {
        if (type==TYPE_CALRGB) {
            numComponents=3;
            colorSpaceHash = Color.red.getColorSpace().hashCode();

            // Specific profile for converting to-from sRGB space
            PdfDictionary caldict = new PdfDictionary();
            PDFArray arr = new PDFArray();
            arr.add(new PDFNumber(2.1209f));
            arr.add(new PDFNumber(2.1209f));
            arr.add(new PDFNumber(2.1209f));
            caldict.setEntry("Gamma", arr);
            arr = new PDFArray();
            arr.add(new PDFNumber((float)0.4376));
            arr.add(new PDFNumber((float)0.2150));
            arr.add(new PDFNumber((float)0.0113));
            arr.add(new PDFNumber((float)0.3884));
            arr.add(new PDFNumber((float)0.7129));
            arr.add(new PDFNumber((float)0.0807));
            arr.add(new PDFNumber((float)0.1424));
            arr.add(new PDFNumber((float)0.0721));
            arr.add(new PDFNumber((float)0.7259));
            caldict.setEntry("Matrix", arr);
            arr = new PDFArray();
            arr.add(new PDFNumber((float)0.9643));
            arr.add(new PDFNumber(1));
            arr.add(new PDFNumber((float)0.8247));
            caldict.setEntry("WhitePoint", arr);
            // Marked indirect, so a PDFArray that holds it writes it through pdf.getObjectBytes
            // instead of inline.
            object = new PDFArray();
            object.setIndirect();
            ((PDFArray)object).add(new PDFName("CalRGB"));
            ((PDFArray)object).add(caldict);
        }
        else {
            // Both tables are indexed by the type constants, which is why only types 0 to 2 may
            // reach them; any other type throws below first.
            String[] names = {"DeviceRGB","DeviceCMYK","DeviceGray"};
            int[] components = {3,4,1};
            ColorSpace colorSpace = Color.red.getColorSpace();
            if (type==TYPE_DEVICEGRAY) {
                try {
                    colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                } catch (Throwable e) { // Fall back to DeviceRGB if the gray space is unavailable
                    // colorSpace stays the sRGB space here, and type 0 then selects the DeviceRGB
                    // name and 3 components below, so DEVICEGRAY ends up behaving as DeviceRGB.
                    type = TYPE_DEVICERGB;
                }
            }
            else if (type==TYPE_DEVICECMYK) {
                colorSpace = CMYKColorSpace.getInstance();
            } 
            else if (type!=TYPE_DEVICERGB) {
                throw new InternalError("No colorspace type "+type);
            }
            colorSpaceHash = colorSpace.hashCode();
            object = new PDFName(names[type]);
            numComponents = components[type];
        }
        this.type = type;
    }
    /**
     * Builds the array [/Separation /name alternate tint]. The alternate comes from forColorSpace
     * applied to the fallback color's space, so it may itself be a calibrated or ICC array. The
     * last element is whatever the SpotColorSpace supplies.
     */
    private PDFColorSpace(SpotColorSpace cs) {
        object = new PDFArray();
        ((PDFArray)object).add(new PDFName("Separation"));
        ((PDFArray)object).add(new PDFName(cs.getName()));
        ((PDFArray)object).add(forColorSpace(cs.getFallbackColor().getColorSpace()).getPDFObject());
        ((PDFArray)object).add(cs.getPDFObject());
        type = TYPE_SEPARATION;
        // forColorSpace compares colorSpaceHash only on the shared device instances, so the -2
        // here and the 0 used by other constructors just fill the final field.
        colorSpaceHash = -2;
        numComponents = 1;
    }
    /**
     * Gray and RGB profiles become CalGray or CalRGB dictionaries built from gamma, white point
     * and black point, plus a matrix for RGB. Any other profile, such as a CMYK one, is embedded
     * whole as an ICCBased stream, with N set to its component count. The result is always the
     * indirect array [name dict-or-stream].
     */
    private PDFColorSpace(ICC_ColorSpace cs) {
        numComponents = cs.getNumComponents();
        PDFObject p;
        PDFName name;
        
        float[] white = new float[] {1.0f, 1.0f, 1.0f};
        float[] black = new float[] {0.0f, 0.0f, 0.0f};
        ICC_Profile profile = cs.getProfile();
        if (profile instanceof ICC_ProfileGray) {
            PdfDictionary dict = new PdfDictionary();
            name = new PDFName("CalGray");

            try {
                dict.setEntry("Gamma", new PDFNumber(((ICC_ProfileGray)profile).getGamma()));
            } catch (ProfileDataException e) { // No simple gamma, so estimate it from the curve
                dict.setEntry("Gamma", new PDFNumber(estimateGamma(((ICC_ProfileGray)profile).getTRC())));
            }
            PDFArray white_array = new PDFArray();
            float[] white_point = cs.toCIEXYZ(white);
            // Scales the white point so that its Y is 1; for example, XYZ (0.4, 0.5, 0.45) becomes
            // (0.8, 1.0, 0.9).
            float unity = 1f/white_point[1];
            white_array.add(new PDFNumber(white_point[0]*unity));
            white_array.add(new PDFNumber(white_point[1]*unity));
            white_array.add(new PDFNumber(white_point[2]*unity));
            dict.setEntry("WhitePoint", white_array);

            PDFArray black_array = new PDFArray();
            float[] black_point = cs.toCIEXYZ(black);
            black_array.add(new PDFNumber(black_point[0]));
            black_array.add(new PDFNumber(black_point[1]));
            black_array.add(new PDFNumber(black_point[2]));
            // An all-zero black point is left out, so BlackPoint appears only when black maps to a
            // nonzero XYZ.
            if (black_point[0]!=0 || black_point[1]!=0 || black_point[2]!=0) {
                dict.setEntry("BlackPoint", black_array);
            }
            p = dict;
        }
        else if (profile instanceof ICC_ProfileRGB) {
            PdfDictionary dict = new PdfDictionary();
            name = new PDFName("CalRGB");
            PDFArray arr = new PDFArray();
            try {
                arr.add(new PDFNumber(((ICC_ProfileRGB)profile).getGamma(0)));
                arr.add(new PDFNumber(((ICC_ProfileRGB)profile).getGamma(1)));
                arr.add(new PDFNumber(((ICC_ProfileRGB)profile).getGamma(2)));
                dict.setEntry("Gamma", arr);
            } catch (ProfileDataException e) { // No simple gamma, so estimate it from the curves
                arr.add(new PDFNumber(estimateGamma(((ICC_ProfileRGB)profile).getTRC(0))));
                arr.add(new PDFNumber(estimateGamma(((ICC_ProfileRGB)profile).getTRC(1))));
                arr.add(new PDFNumber(estimateGamma(((ICC_ProfileRGB)profile).getTRC(2))));
                dict.setEntry("Gamma", arr);
            }
            
            PDFArray white_array = new PDFArray();
            float[] white_point = cs.toCIEXYZ(white);
            float unity = 1f/white_point[1];
            white_array.add(new PDFNumber(white_point[0]*unity));
            white_array.add(new PDFNumber(white_point[1]*unity));
            white_array.add(new PDFNumber(white_point[2]*unity));
            dict.setEntry("WhitePoint", white_array);

            PDFArray black_array = new PDFArray();
            float[] black_point = cs.toCIEXYZ(black);
            black_array.add(new PDFNumber(black_point[0]));
            black_array.add(new PDFNumber(black_point[1]));
            black_array.add(new PDFNumber(black_point[2]));
            if (black_point[0]!=0 || black_point[1]!=0 || black_point[2]!=0) {
                dict.setEntry("BlackPoint", black_array);
            }

            // The loops emit the matrix column by column, so entries go out as matrix[0][0],
            // matrix[1][0], matrix[2][0], then the next column.
            PDFArray matrix_array = new PDFArray();
            float[][] matrix = ((ICC_ProfileRGB)profile).getMatrix();
            for (int j=0;j<3;j++) {
                for (int i=0;i<3;i++) {
                    matrix_array.add(new PDFNumber(matrix[i][j]));
                }
            }
            dict.setEntry("Matrix", matrix_array);
            p = dict;
        }
        else {
            name = new PDFName("ICCBased");
            PDFStream stream = new PDFStream();
            stream.setFilter(1);
            stream.writeBytes(profile.getData());
            stream.setEntry("N", new PDFNumber(profile.getNumComponents()));
            p = stream;
        }
        object = new PDFArray();
        object.setIndirect();
        ((PDFArray)object).add(name);
        ((PDFArray)object).add(p);
        ((PDFArray)object).setIndirect();
        type = TYPE_ICC;
        colorSpaceHash = cs.hashCode();
    }
    /**
     * Treats the tone curve as out = x^gamma and averages log(out)/log(x) over the interior table
     * entries. For a three-entry table whose middle value is 16384, x is 0.5 and out is about
     * 0.25, which gives a gamma of about 2. A table with fewer than three entries contributes no
     * points.
     */
    private float estimateGamma(short[] trc) { 
        // Try and estimate the gamma value 
        float d=0;
        int c=0;

        for (int i=1;i<trc.length-1;i++) {
            // The table holds unsigned 16-bit values in shorts, so negative entries are shifted
            // back into 0 to 65535 before being scaled to 0..1.
            float in = trc[i] < 0 ? trc[i]+65536 : trc[i];
            float out = in / 65535f;
            float x = (float)i / (trc.length - 1);
            // At these points a log is zero or undefined, so the ratio would divide by zero or be
            // meaningless.
            if (x==0 || out==0 || x==1 || out==1) {
                continue;
            }

            d = (float)(d + Math.log(out) / Math.log(x));
            ++c;
        }
        float gamma = c==0 ? 0 : d/c;
        if (gamma==0)   // Fall back to a linear curve
            gamma = 1;
        return gamma;
    }
    
    /**
     * Return a CalRGB PDFColorSpace built from the chromaticities of the
     * white point and the red, green and blue primaries, and a gamma.
     */
    PDFColorSpace(float xw, float yw, float xr, float yr, float xg, float yg, float xb, float yb, float gamma) {
        object = new PDFArray();
        object.setIndirect();
        ((PDFArray)object).add(new PDFName("CalRGB"));
        PdfDictionary generic = new PdfDictionary();
        ((PDFArray)object).add(generic);
        PDFArray a = new PDFArray();
        // z is the shared denominator from solving for each primary's luminance so that the three
        // primaries sum to the white point. It is zero when the three chromaticities lie on a line
        // or yw is 0. A zero z, or a zero yr, yg or yb, gives Infinity or NaN rather than an
        // exception.
        float z = yw*((xg-xb)*yr-(xr-xb)*yg+(xr-xg)*yb);
        // Each primary's XYZ column is its luminance (ya, yc or ye) times (x/y, 1, (1-x)/y - 1);
        // the last factor equals (1-x-y)/y.
        float ya = yr*(((xg-xb)*yw-(xw-xb)*yg+(xw-xg)*yb)/z);
        float xa = ya*(xr/yr);
        float za = ya*((1f-xr)/yr-1f);
        float yc = -yg*(((xr-xb)*yw-(xw-xb)*yr+(xw-xr)*yb)/z);
        float xc = yc*(xg/yg);
        float zc = yc*((1f-xg)/yg-1f);
        float ye = yb*(((xr-xg)*yw-(xw-xg)*yr+(xw-xr)*yg)/z);
        float xe = ye*(xb/yb);
        float ze = ye*((1f-xb)/yb-1f);
        // The white point written is the sum of the three columns scaled so that Y is 1, so it
        // restates the chosen white in XYZ.
        float y = ya+yc+ye;
        float x = xa+xc+xe;
        float zs = za+zc+ze;
        a.add(new PDFNumber(x*(1/y)));
        a.add(new PDFNumber(y*(1/y)));
        a.add(new PDFNumber(zs*(1/y)));
        generic.setEntry("WhitePoint", a);
        a = new PDFArray();
        a.add(new PDFNumber(xa));
        a.add(new PDFNumber(ya));
        a.add(new PDFNumber(za));
        a.add(new PDFNumber(xc));
        a.add(new PDFNumber(yc));
        a.add(new PDFNumber(zc));
        a.add(new PDFNumber(xe));
        a.add(new PDFNumber(ye));
        a.add(new PDFNumber(ze));
        generic.setEntry("Matrix", a);
    	if (gamma!=1) {
            a = new PDFArray();
            a.add(new PDFNumber(gamma));
            a.add(new PDFNumber(gamma));
            a.add(new PDFNumber(gamma));
            generic.setEntry("Gamma", a);
    	}
        // Reported as TYPE_DEVICERGB with three components, so getType() does not tell it apart
        // from the shared DeviceRGB space.
        type=TYPE_DEVICERGB;
        numComponents = 3;
        colorSpaceHash = 0;
    }


    /**
     * Return a PDFColorSpace object suitable for Indexed colorspaces.
     */
    PDFColorSpace(byte[] v, int offset, int size, PDFColorSpace other) {
        this(v,offset,size,size,other);
    }
    /**
     * Reads size palette entries of the base space's component count starting at offset, then pads
     * with zero entries up to realsize. For example, an RGB base with size 2 and realsize 4 gives
     * 12 bytes and a high value of 3.
     */
    PDFColorSpace(byte[] v, int offset, int size, int realsize, PDFColorSpace other) {
        object = new PDFArray();
        underlyingColorSpace = other;
        ((PDFArray)object).add(new PDFName("Indexed"));
        ((PDFArray)object).add(other.getPDFObject());
        PDFStream strm = new PDFStream();
        strm.setFilter(1);
        // Copies size entries of the base space's width; for example, 2 RGB entries copy 6 bytes.
        // v must hold offset plus that many bytes.
        strm.writeBytesRange(v,offset,size*other.getNumComponents());
        // Saved because the padding loop advances size. After the loop, size is the larger of size
        // and realsize, and size-1 goes out as the highest index.
        final int suppliedsize = size;
        // Pad the palette up to realsize entries
        for (;size<realsize;size++) {
            for (int i=0;i<other.getNumComponents();i++)
                strm.writeByte((byte)0);
        }
        ((PDFArray)object).add(new PDFNumber(size-1));
        ((PDFArray)object).add(strm);
        type = TYPE_INDEXED;
        numComponents = 1;
        colorSpaceHash = 0;
        // Only tested when two entries were actually supplied and the padded length is also two. bw
        // means entry 0 is all zero bytes and entry 1 is all 0xFF; wb means the reverse.
        if (size==2 && suppliedsize==2) {
            wb = bw = true;
            for (int i=0;i<other.getNumComponents();i++) {
                if (v[offset+i] != 0)
                    bw = false;
                if (v[offset+i] != (byte)-1)
                    wb = false;
            }
            for (int i=other.getNumComponents();i<other.getNumComponents()*2;i++) {
                if (v[offset+i] != (byte)-1)
                    bw = false;
                if (v[offset+i] != 0 )
                    wb = false;
            }
        }
    }

    /**
     * Stays false for every space except a two-entry Indexed one, since only that constructor sets
     * it.
     */
    public boolean isBW() {
        return bw;
    }
    public boolean isWB() {
        return wb;
    }

    public int getType() {
        return type;
    }

    /**
     * Only Indexed spaces have a base space; any other type throws rather than returning null.
     */
    public PDFColorSpace getUnderlyingColorSpace() {
        if (type!=TYPE_INDEXED) {
            throw new IllegalStateException("Type is not indexed");
        }
        return underlyingColorSpace;
    }

    /**
     * Also replaces element 1 of the array, right after /Indexed, so that the written PDF uses the
     * new base space.
     */
    public void setUnderlyingColorSpace(PDFColorSpace other) {
        if (type!=TYPE_INDEXED) {
            throw new IllegalStateException("Type is not indexed");
        }
        underlyingColorSpace = other;
        ((PDFArray)object).set(1, other.getPDFObject());
    }

    public PDFObject getPDFObject() {
        return object;
    }

    public int getNumComponents() {
        return numComponents;
    }

}

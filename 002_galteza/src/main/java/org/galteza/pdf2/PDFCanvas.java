/*
 * Builds a PDF content stream by appending numbers and operator strings to the output inherited
 * from PDFStream. getResourceName registers fonts, images, color spaces, patterns and nested
 * canvases in the resource dictionary and records each feature used on an OutputProfile. Drawing
 * follows a fixed order: a path opens with pathMove or pathRectangle, which first writes the
 * current style through applyStyle. It grows with pathLine, pathBezier or pathArc and ends with
 * pathPaint, pathClip or pathCancel. save and restore must pair and are refused while a path is
 * open. When stateDirty is set, the next write first emits the graphics-state reset string.
 */
package org.galteza.pdf2;

import java.awt.Paint;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import org.galteza.util.IdentityMap;

/**
 * Every string this class writes or uses as a dictionary key comes from the static encodedStrings
 * table, looked up by index.
 */
public final class PDFCanvas extends PDFStream
{

    /**
     * currentStyle is the style that drawing applies and may be null, which the clip methods allow
     * for. pageStyle is the baseline that applyStyle writes differences against, and pathPaint,
     * pathClip and pathClipAndPaint take their paint method from it.
     */
    private PDFStyle currentStyle, pageStyle;
    /**
     * pathOpen is true from the first pathMove or pathRectangle until paint, clip or cancel.
     * stateDirty makes the next writeString, writeFloat, writeInt or writeObject call
     * resetGraphicsState before writing.
     */
    private boolean pathOpen, stateDirty;
    /**
     * The value -1 means existing resource names have not been scanned yet. getResourceName then
     * scans keys of the form R followed by a number and continues numbering after the highest one.
     */
    private int resourceCounter;
    /**
     * Holds SavedStyles snapshots. save refuses to push once 25 entries are present, and several
     * methods require the stack to be empty.
     */
    private Stack saveStack;        // Handle save()/restore()
    /**
     * Updated by pathMove, pathLine, pathBezier and pathRectangle. pathArc reads it as the arc's
     * starting point to recover the ellipse centre.
     */
    private float currentX, currentY;       // For doing pathLine()
    /**
     * Only swapDimensions changes these after construction. The box array stored in the dictionary
     * is not updated with them.
     */
    private float width, height;    // Size of the page
    /**
     * Consulted only when the canvas has no owner, because getOutputProfile otherwise returns the
     * owner's profile.
     */
    private OutputProfile outputProfile;
    /**
     * Filled from resource-bundle keys by the bundle constructor and then made unmodifiable. The
     * copy constructor shares the same map instead of building a new one.
     */
    private Map info;

    /**
     * Fills the string table once at class load by passing each literal through stringToChars and
     * decodeString. All later code depends on the position of each entry in this array.
     */
    static 
    {
        encodedStrings = new String[]{decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars(""))};
    }

    /**
     * Creates a canvas of width f and height f1 with an empty resource dictionary and the form
     * entries added, because the final argument is true.
     */
    public PDFCanvas(float f, float f1)
    {
        this(0, f, f1, null, true);
    }

    /**
     * Called automatically by the write helpers when stateDirty is set, and directly by
     * drawContentAt before drawing a dirty nested canvas.
     */
    public final void resetGraphicsState()
    {
        // Cleared first so the write below does not trigger another reset
        stateDirty = false;
        writeString(encodedStrings[75]);
    }

    /**
     * Builds a canvas over an existing page by copying the page's canvas. It then copies the
     * page's box array under key 27 and, for a rotation number of 90, 180 or 270, stores a
     * six-number matrix under key 36. For 90 with box [x0 y0 x1 y1] the matrix is (0, -1, 1, 0,
     * -y0, x1). drawContentAt later reads these two entries to work out the drawn size.
     */
    public PDFCanvas(PDFPage pdfpage)
    {
        this(pdfpage.getCanvas());
        // The first output written to this canvas will start with the reset string.
        stateDirty = true;
        PdfArray pdfarray = (PdfArray) pdfpage.lookupArray(encodedStrings[58]).shallowCopy();
        PDFNumber pdfnumber1 = pdfpage.getNumber(encodedStrings[57]);
        // A page without the number defaults to 0, which matches none of the cases below, so no
        // matrix is stored.
        int i = pdfnumber1 != null ? pdfnumber1.toInt() : 0;
        getDictionary().putEntry(encodedStrings[27], pdfarray);
        if (i == 90)
            getDictionary().putEntry(encodedStrings[36], new PdfArray(0.0F, -1F, 1.0F, 0.0F, -pdfarray.getReal(1).toFloat(), pdfarray.getReal(2).toFloat()));
        else
        if (i == 180)
            getDictionary().putEntry(encodedStrings[36], new PdfArray(-1F, 0.0F, 0.0F, -1F, pdfarray.getReal(2).toFloat(), pdfarray.getReal(3).toFloat()));
        else
        if (i == 270)
            getDictionary().putEntry(encodedStrings[36], new PdfArray(0.0F, 1.0F, -1F, 0.0F, pdfarray.getReal(3).toFloat(), -pdfarray.getReal(0).toFloat()));
    }

    /**
     * Starts the copy with an empty save stack and a closed path, so the source must be in the
     * same state or the constructor throws. Position, size and resource counter are carried over,
     * so new resource names continue after the source's names. The styles and output profile are
     * copied, while the info map is shared.
     */
    public PDFCanvas(PDFCanvas pdfcanvas)
    {
        if (pdfcanvas.pathOpen)
            throw new IllegalStateException(encodedStrings[55]);
        if (pdfcanvas.saveStack.size() > 0)
            throw new IllegalStateException(encodedStrings[56]);
        saveStack = new Stack();
        currentX = pdfcanvas.currentX;
        currentY = pdfcanvas.currentY;
        width = pdfcanvas.width;
        height = pdfcanvas.height;
        resourceCounter = pdfcanvas.resourceCounter;
        pageStyle = new PDFStyle(pdfcanvas.pageStyle);
        currentStyle = new PDFStyle(pdfcanvas.currentStyle);
        // Goes through getOutputProfile, so an owned source contributes its owner's profile to the
        // copy.
        outputProfile = (OutputProfile) pdfcanvas.getOutputProfile().clone();
        info = pdfcanvas.info;
        // Appends the source's existing content bytes to this stream before any new drawing.
        append2(pdfcanvas);
        getDictionary().putEntry(encodedStrings[16], new PDFName(encodedStrings[11]));
        getDictionary().putEntry(encodedStrings[29], new PDFName(encodedStrings[28]));
        getDictionary().putEntry(encodedStrings[25], new PDFNumber(1));
        getDictionary().putEntry(encodedStrings[27], new PdfArray(0.0F, 0.0F, pdfcanvas.getWidth(), pdfcanvas.getHeight()));
        // Copies the source's resources through copy with a fresh IdentityMap. A source without
        // resources gets a new empty dictionary instead.
        PDFDictionary pdfdictionary = pdfcanvas.getDictionary().getDictionary(encodedStrings[2]);
        if (pdfdictionary != null)
            pdfdictionary = (PDFDictionary)pdfdictionary.copy(new IdentityMap());
        else
            pdfdictionary = new PDFDictionary();
        getDictionary().putEntry(encodedStrings[2], pdfdictionary);
        // Keys 2 and 22 end up referring to one and the same dictionary object.
        getDictionary().putEntry(encodedStrings[22], pdfdictionary);
    }

    /**
     * The next value written to the stream will be preceded by the reset string.
     */
    void markStateDirty()
    {
        stateDirty = true;
    }

    /**
     * Exchanges the stored width and height only. The box array in the dictionary keeps its old
     * values.
     */
    void swapDimensions()
    {
        float f = width;
        width = height;
        height = f;
    }

    /**
     * Loads the bundle named s, and if that fails retries with table string 24 prefixed to s. If
     * both fail, the first exception is rethrown. Width and height are parsed from keys 20 and 30,
     * so a missing key or a non-numeric value throws. The stream starts with string 26, an
     * optional alpha state, the bundle's content under key 32, then string 21.
     */
    public PDFCanvas(String s, float f)
        throws MissingResourceException
    {
        ResourceBundle resourcebundle;
        try
        {
            resourcebundle = ResourceBundle.getBundle(s);
        }
        catch(MissingResourceException missingresourceexception)
        {
            try
            {
                resourcebundle = ResourceBundle.getBundle((new StringBuffer()).append(encodedStrings[24]).append(s).toString());
            }
            catch(MissingResourceException missingresourceexception1)
            {
                throw missingresourceexception;
            }
        }
        saveStack = new Stack();
        width = Float.parseFloat(resourcebundle.getString(encodedStrings[20]));
        height = Float.parseFloat(resourcebundle.getString(encodedStrings[30]));
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        currentStyle = new PDFStyle();
        outputProfile = (OutputProfile) OutputProfile.Default.clone();
        // The resource dictionary must exist before getResourceName runs on the next line, since
        // that method reads it.
        getDictionary().putEntry(encodedStrings[2], new PDFDictionary());
        // Registering CIEXYZ first gives it its fixed name and also triggers the one-time scan of
        // resource counters.
        getResourceName(PdfColorSpace.CIEXYZ);
        writeString(encodedStrings[26]);
        if (f < 1.0F)
        {
            // Opacity is scaled to 0..255 by truncation, so f = 0.5 gives (int)127.5 = 127 for
            // both values.
            writeObject(PDFStyle.createAlphaState((int)(f * 255F), (int)(f * 255F)));
            writeString(encodedStrings[23]);
        }
        writeString(resourcebundle.getString(encodedStrings[32]));
        writeString(encodedStrings[21]);
        info = new HashMap();
        for(Enumeration enumeration = resourcebundle.getKeys(); enumeration.hasMoreElements();)
        {
            String s1 = (String)enumeration.nextElement();
            String s2;
            // Keys with this prefix become nested resource entries. The text up to the first dot
            // is dropped, and each further dot-separated part becomes a sub-dictionary. For a key
            // like p.b.c with value v, dictionary b is created or found in the resources, and
            // entry c is set to a PdfLiteral of v.
            if(s1.startsWith(encodedStrings[31]))
            {
                PDFDictionary pdfdictionary = getDictionary().getDictionary(encodedStrings[2]);
                String s3 = resourcebundle.getString(s1);
                s2 = s1.substring(s1.indexOf(46) + 1);
                int i;
                // 46 is the character code of '.'. The loop stops when no dot remains, or when a
                // dot is the first character, in which case the key keeps that leading dot.
                for(; (i = s2.indexOf(46)) > 0; s2 = s2.substring(i + 1))
                    pdfdictionary = pdfdictionary.getOrCreateDictionary(s2.substring(0, i));

                pdfdictionary.putEntry(s2, new PdfLiteral(s3));
            } else
            if(!s1.equals(encodedStrings[20]) && !s1.equals(encodedStrings[30]) && !s1.equals(encodedStrings[32]))
                info.put(s1, resourcebundle.getString(s1));
        }

        // getInfo hands out this read-only view, so callers cannot change the map.
        info = Collections.unmodifiableMap(info);
        getDictionary().putEntry(encodedStrings[16], new PDFName(encodedStrings[11]));
        getDictionary().putEntry(encodedStrings[29], new PDFName(encodedStrings[28]));
        getDictionary().putEntry(encodedStrings[22], getDictionary().getDictionary(encodedStrings[2]));
        getDictionary().putEntry(encodedStrings[27], new PdfArray(0.0F, 0.0F, width, height));
        getDictionary().putEntry(encodedStrings[25], new PDFNumber(1));
    }

    /**
     * Sets the size to f by f1 and uses the given resource dictionary, or a new one when null. The
     * form entries are added only when flag is true.
     */
    PDFCanvas(int i, float f, float f1, PDFDictionary pdfdictionary, boolean flag)
    {
        saveStack = new Stack();
        width = f;
        height = f1;
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        currentStyle = new PDFStyle();
        outputProfile = (OutputProfile) OutputProfile.Default.clone();
        if(pdfdictionary == null)
            pdfdictionary = new PDFDictionary();
        getDictionary().putEntry(encodedStrings[2], pdfdictionary);
        getResourceName(PdfColorSpace.CIEXYZ);
        if(flag)
        {
            getDictionary().putEntry(encodedStrings[16], new PDFName(encodedStrings[11]));
            getDictionary().putEntry(encodedStrings[29], new PDFName(encodedStrings[28]));
            getDictionary().putEntry(encodedStrings[22], getDictionary().getDictionary(encodedStrings[2]));
            getDictionary().putEntry(encodedStrings[27], new PdfArray(0.0F, 0.0F, width, height));
            getDictionary().putEntry(encodedStrings[25], new PDFNumber(1));
        }
    }

    PDFDictionary getResources()
    {
        return getDictionary().getDictionary(encodedStrings[2]);
    }

    PDFObject shallowCopy()
    {
        // Refused while save/restore pairs are pending, because the saved styles cannot be carried
        // over.
        if(saveStack.size() > 0)
            throw new IllegalStateException(encodedStrings[37]);
        PDFCanvas pdfcanvas = (PDFCanvas)super.shallowCopy();
        if(currentStyle != null)
            currentStyle = new PDFStyle(currentStyle);
        if(pageStyle != null)
            pageStyle = new PDFStyle(pageStyle);
        if(outputProfile != null)
            outputProfile = (OutputProfile)outputProfile.clone();
        return pdfcanvas;
    }

    Map getInfo()
    {
        return info;
    }

    /**
     * An owned canvas records features on the owner's profile, so all canvases of one owner
     * accumulate into a single profile.
     */
    OutputProfile getOutputProfile()
    {
        return getOwner() == null ? outputProfile : getOwner().getOutputProfile();
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    /**
     * Each character is written as a single byte. Characters above 255 become '?', so '€' (U+20AC)
     * is written as a question mark.
     */
    void writeString(String s)
    {
        if(stateDirty)
            resetGraphicsState();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c > 255)
                c = '?';
            writeByte((byte)c);
        }

    }

    /**
     * Number formatting is delegated to PDFNumber.writeFloat. An IOException from the stream is
     * discarded without further action.
     */
    void writeFloat(float f)
    {
        if(stateDirty)
            resetGraphicsState();
        try
        {
            PDFNumber.writeFloat(f, getOutputStream());
        }
        catch(IOException ioexception) { }
    }

    void writeInt(int i)
    {
        if(stateDirty)
            resetGraphicsState();
        try
        {
            PDFNumber.writeInt(i, getOutputStream());
        }
        catch(IOException ioexception) { }
    }

    /**
     * A null object writes nothing, not even the pending reset. Dictionaries, streams and color
     * spaces are registered and written as resource names, while other objects are written inline,
     * each followed by a space.
     */
    void writeObject(PDFObject pdfobject)
    {
        if(pdfobject != null)
        {
            if(stateDirty)
                resetGraphicsState();
            try
            {
                if(pdfobject instanceof PDFDictionary ||
                    pdfobject instanceof PDFStream || 
                    pdfobject instanceof PdfColorSpace)
                    PDFName.writeName(getResourceName(pdfobject), getOutputStream());
                else
                    pdfobject.writeTo(null, getOutputStream(), null);
                writeByte((byte)32);
            }
            catch(IOException ioexception)
            {
                // Unlike the number writers, a stream failure here turns into an Error.
                throw new Error(encodedStrings[80]);
            }
        }
    }

    /**
     * Writes the byte directly and does not check stateDirty.
     */
    void writeSpace()
    {
        writeByte((byte)32);
    }

    /**
     * Chooses a resource category from the object's type. A canvas goes into category 19 or 11
     * depending on its subtype name, and a dictionary goes into 12 only if its key 16 equals
     * string 12. Any other type throws. If an equal object is already registered, its existing
     * name is returned at once, so features and procedure names are recorded only on first
     * registration.
     */
    String getResourceName(PDFObject pdfobject)
    {
        Object obj = null;
        String s;
        if(pdfobject instanceof PDFFont)
            s = encodedStrings[7];
        else
        if(pdfobject instanceof PdfColorSpace)
            s = encodedStrings[15];
        else
        if(pdfobject instanceof PDFImage)
            s = encodedStrings[11];
        else
        if(pdfobject instanceof PDFCanvas)
        {
            if(((PDFStream)pdfobject).getDictionary().getName(encodedStrings[16]).getName().equals(encodedStrings[19]))
                s = encodedStrings[19];
            else
                s = encodedStrings[11];
        } else
        if(pdfobject instanceof GradientPattern)
            s = encodedStrings[19];
        else
        if((pdfobject instanceof PDFDictionary) && ((PDFDictionary)pdfobject).containsKey2(encodedStrings[16]) && ((PDFDictionary)pdfobject).getString(encodedStrings[16]).equals(encodedStrings[12]))
            s = encodedStrings[12];
        else
            throw new RuntimeException((new StringBuffer()).append(encodedStrings[8]).append(pdfobject.getClass()).toString());
        PDFDictionary pdfdictionary = getDictionary().getDictionary(encodedStrings[2]);
        // Existing keys such as R3 and R7 set the counter to 7, so the next generated name uses 8.
        // A key like Rx or a bare R fails to parse and counts as 0.
        if(resourceCounter == -1)
        {
            // Continue numbering after the highest existing "R" resource
            resourceCounter = 0;
            Iterator iterator = pdfdictionary.values2().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                Object obj1 = iterator.next();
                if(obj1 instanceof PDFDictionary)
                {
                    Iterator iterator1 = ((PDFDictionary)obj1).keySet2().iterator();
                    while(iterator1.hasNext()) 
                    {
                        String s1 = (String)iterator1.next();
                        if(s1.charAt(0) =='R') {
                            int i = 0;
                            try {
                                i = Integer.parseInt(s1.substring(1));
                            }
                            catch(NumberFormatException e) {                     
                            }
                            if(i > resourceCounter)
                                resourceCounter = i;
                        }
                    }
                }
            } while(true);
        }
        // Ensures the procedure-set array exists and begins with name 10 before any other names
        // are appended below.
        PdfArray pdfarray = pdfdictionary.getArray(encodedStrings[5]);
        if(pdfarray == null)
        {
            pdfarray = new PdfArray(4);
            pdfdictionary.putEntry(encodedStrings[5], pdfarray);
            pdfarray.add(new PDFName(encodedStrings[10]));
        }
        PDFDictionary pdfdictionary1 = pdfdictionary.getOrCreateDictionary(s);
        Iterator iterator2 = pdfdictionary1.entrySet2().iterator();
        do
        {
            if(!iterator2.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator2.next();
            // Matching uses equals, so an equal but distinct object reuses the earlier name.
            if(((PDFObject)entry.getValue()).equals(pdfobject))
            {
                String s2 = (String)entry.getKey();
                return s2;
            }
        } while(true);
        Object obj2 = null;
        // These three device spaces are refused with an Error rather than registered.
        if((pdfobject == PdfColorSpace.DEVICE_RGB) ||
            (pdfobject == PdfColorSpace.DEVICE_CMYK) ||
            (pdfobject == PdfColorSpace.DEVICE_GRAY))
            throw new Error(encodedStrings[9]);
        String s3;
        // CIEXYZ always receives its fixed name. A font that does not need a unique name is stored
        // under its own font name. Everything else gets a name built from the incremented counter.
        if(pdfobject == PdfColorSpace.CIEXYZ)
            s3 = encodedStrings[13];
        else
        if((pdfobject instanceof PDFFont) && !((PDFFont)pdfobject).getMetrics().needsUniqueName())
            s3 = ((PDFFont)pdfobject).getFontName();
        else
            s3 = (new StringBuffer()).append("").append(++resourceCounter).toString();
        pdfdictionary1.putEntry(s3, pdfobject);
        OutputProfile outputprofile = getOutputProfile();
        // The identity comparison works because decodeString interns every table string and s was
        // assigned from those same entries.
        if(s == encodedStrings[12])
        {
            if(((PDFDictionary)pdfobject).containsKey2(encodedStrings[18]))
                outputprofile.useFeature(0);
        } else
        if(s == encodedStrings[19])
            outputprofile.useFeature(25);
        else
        if(pdfobject instanceof PdfColorSpace)
        {
            // For a spot space, the space itself is already registered above. The local variable
            // is then switched to element 2 of its target array so that feature 23 plus that
            // space's component count is recorded.
            if(((PdfColorSpace)pdfobject).isSpot())
            {
                outputprofile.useFeature(17);
                pdfobject = ((PdfArray)((PdfColorSpace)pdfobject).getTarget()).getObject(2);
                outputprofile.useFeature(23 + ((PdfColorSpace)pdfobject).getComponents());
            } else
            if(((PdfColorSpace)pdfobject).isIccBased())
            {
                // With feature 49 present the profile is loaded first. Feature 11 is recorded only
                // if the space is still ICC-based afterwards.
                if(outputprofile.hasFeature(49))
                    ((PdfColorSpace)pdfobject).loadProfile();
                if(((PdfColorSpace)pdfobject).isIccBased())
                    outputprofile.useFeature(11);
            }
            else
            {
                // A plain space records 9 plus its component count, so a 3-component space records
                // feature 12.
                outputprofile.useFeature(9 + ((PdfColorSpace)pdfobject).getComponents());
            }
        } else
        if(pdfobject instanceof PDFFont)
        {
            if(!((PDFFont)pdfobject).isSubset())
                outputprofile.useFeature(15);
            if(((PDFFont)pdfobject).getMetrics() instanceof CMapTextEncoder)
                outputprofile.useFeature(14);
        }
        else
        if(pdfobject instanceof GradientPattern)
            outputprofile.useFeature(18);
        else
        if(pdfobject instanceof PDFImage)
        {
            if(((PDFImage)pdfobject).getDictionary().containsKey2(encodedStrings[17]))
                outputprofile.useFeature(21);
        }
        else
        if(pdfobject instanceof PDFCanvas)
            outputprofile.useFeature(6);
        // Adds the procedure name matching the object type, checking contains first so that no
        // name appears twice.
        if(pdfobject instanceof PDFCanvas)
        {
            PDFName pdfname = new PDFName(encodedStrings[11]);
            if(!pdfarray.contains(pdfname))
                pdfarray.add(pdfname);
        }
        else
        if(pdfobject instanceof PDFImage)
        {
            PdfColorSpace pdfcolorspace1 = ((PDFImage)pdfobject).getColorSpace();
            if(pdfcolorspace1 != null)
            {
                PDFName pdfname1;
                if(pdfcolorspace1.hasBase())
                    pdfname1 = new PDFName(encodedStrings[14]);
                else
                if(pdfcolorspace1.getComponents() == 1)
                    pdfname1 = new PDFName(encodedStrings[3]);
                else
                    pdfname1 = new PDFName(encodedStrings[6]);
                if(!pdfarray.contains(pdfname1))
                    pdfarray.add(pdfname1);
            }
        }
        else
        if(pdfobject instanceof PDFFont)
        {
            PDFName pdfname2 = new PDFName(encodedStrings[4]);
            if(!pdfarray.contains(pdfname2))
                pdfarray.add(pdfname2);
        }
        return s3;
    }

    /**
     * Returns the live style object, so changes to it affect later drawing.
     */
    PDFStyle getStyle()
    {
        return currentStyle;
    }

    /**
     * A null argument is ignored. A style without a font is given the current font and size, which
     * changes the caller's object, and that object is then kept by reference.
     */
    public void setStyle(PDFStyle pdfstyle)
    {
        if(pdfstyle != null)
        {
            if(pdfstyle.getFont() == null && currentStyle != null)
                pdfstyle.setFont(currentStyle.getFont(), currentStyle.getFontSize());
            currentStyle = pdfstyle;
        }
    }

    /**
     * Standard fonts are kept in a dictionary under key 81, one instance per base name. If a
     * different instance with the same base name was stored earlier, the current style is switched
     * to it so only one instance is written. Only the differences from pageStyle are then written.
     */
    void applyStyle()
    {
        if(currentStyle == null)
            throw new IllegalStateException(encodedStrings[82]);
        PDFFont pdffont = currentStyle.getFont();
        if(pdffont != null && (pdffont instanceof StandardFont))
        {
            PDFDictionary pdfdictionary = getDictionary().getOrCreateDictionary(encodedStrings[81]);
            PDFFont pdffont1 = (PDFFont)pdfdictionary.getDictionary(pdffont.getBaseName());
            if(pdffont1 == null)
                pdfdictionary.putEntry(pdffont.getBaseName(), pdffont);
            else
            if(pdffont1 != pdffont)
                currentStyle.setFont(pdffont1, currentStyle.getFontSize());
        }
        currentStyle.writeDifference(pageStyle, this);
    }

    public void drawLine(float f, float f1, float f2, float f3)
    {
        // The fill color is cleared for the duration of the call so the line is drawn without
        // fill, then put back afterwards.
        Paint paint = currentStyle.getFillColor();
        currentStyle.setFillColor(null);
        pathMove(f, f1);
        // A zero-length line makes pathLine return false, so nothing is painted.
        if(pathLine(f2, f3))
            pathPaint();
        currentStyle.setFillColor(paint);
    }

    public void drawRectangle(float f, float f1, float f2, float f3)
    {
        // Paints only when the two corners differ.
        if(pathRectangle(f, f1, f2, f3))
            pathPaint();
    }

    public void drawRoundedRectangle(float f, float f1, float f2, float f3, float f4)
    {
        if(pathRoundedRectangle(f, f1, f2, f3, f4))
            pathPaint();
    }

    public void drawPolygon(float af[], float af1[])
    {
        // Paints only when at least one segment of nonzero length was added.
        if(pathPolygon(af, af1))
            pathPaint();
    }

    public void drawCircle(float f, float f1, float f2)
    {
        // Converts centre and radius to a bounding box, so (10, 20, 5) becomes the box 5,15 to
        // 15,25.
        drawEllipseArc(f - f2, f1 - f2, f + f2, f1 + f2, 0.0F, 360F);
    }

    public void drawEllipse(float f, float f1, float f2, float f3)
    {
        drawEllipseArc(f, f1, f2, f3, 0.0F, 360F);
    }

    public void drawEllipseArc(float f, float f1, float f2, float f3, 
                               float f4, float f5)
    {
        // The corners are normalised so that the radii computed below are never negative.
        if(f > f2)
        {
            float f6 = f;
            f = f2;
            f2 = f6;
        }
        if(f1 > f3)
        {
            float f7 = f1;
            f1 = f3;
            f3 = f7;
        }
        float f8 = (f2 - f) / 2.0F;
        float f9 = (f3 - f1) / 2.0F;
        // The start point uses sin for x and cos for y, so 0 degrees is the top of the ellipse.
        // For box 0,0 to 20,10 with a start angle of 0, the path starts at (10, 10). pathArc needs
        // this point to lie on the ellipse because it derives the centre from it.
        pathMove((float)((double)(f + f8) + (double)f8 * Math.sin((double)f4 * 3.1415926535897931D / 180D)), (float)((double)(f1 + f9) + (double)f9 * Math.cos((double)f4 * 3.1415926535897931D / 180D)));
        if(pathArc(f8 * 2.0F, f9 * 2.0F, f4, f5))
            pathPaint();
    }

    public void drawCircleArc(float f, float f1, float f2, 
                              float f3, float f4)
    {
        drawEllipseArc(f - f2, f1 - f2, f + f2, f1 + f2, f3, f4);
    }

    public void clipRectangle(float f, float f1, float f2, float f3)
    {
        // Uses a copy of pageStyle when no style is set, so that applyStyle has a style to write.
        if(currentStyle == null)
            setStyle(new PDFStyle(pageStyle));
        if(pathRectangle(f, f1, f2, f3))
            pathClip();
    }

    public void clipRoundedRectangle(float f, float f1, float f2, float f3, float f4)
    {
        if(currentStyle == null)
            setStyle(new PDFStyle(pageStyle));
        if(pathRoundedRectangle(f, f1, f2, f3, f4))
            pathClip();
    }

    public void clipPolygon(float af[], float af1[])
    {
        if(currentStyle == null)
            setStyle(new PDFStyle(pageStyle));
        if(pathPolygon(af, af1))
            pathClip();
    }

    public void clipEllipse(float f, float f1, float f2, float f3)
    {
        if(currentStyle == null)
            setStyle(new PDFStyle(pageStyle));
        if(f > f2)
        {
            float f4 = f;
            f = f2;
            f2 = f4;
        }
        if(f1 > f3)
        {
            float f5 = f1;
            f1 = f3;
            f3 = f5;
        }
        float f6 = (f2 - f) / 2.0F;
        float f7 = (f3 - f1) / 2.0F;
        // f1 + 2 * f7 equals the top edge, which is the 0-degree point that pathArc expects as its
        // start.
        pathMove(f + f6, f1 + f7 + f7);
        if(pathArc(f6 * 2.0F, f7 * 2.0F, 0.0F, 360F))
            pathClip();
    }

    public void clipCircle(float f, float f1, float f2)
    {
        clipEllipse(f - f2, f1 - f2, f + f2, f1 + f2);
    }

    /**
     * Only the first move of a path writes the style. A repeated move to the current point while
     * the path is open writes nothing.
     */
    public void pathMove(float f, float f1)
    {
        if(!pathOpen)
            applyStyle();
        if(pathOpen && f == currentX && f1 == currentY)
            return;
        pathOpen = true;
        writeFloat(f);
        writeSpace();
        writeFloat(f1);
        writeString(encodedStrings[64]);
        currentX = f;
        currentY = f1;
    }

    /**
     * Requires an open path. A line to the current point writes nothing and returns false.
     */
    public boolean pathLine(float f, float f1)
    {
        if(!pathOpen)
            throw new IllegalStateException(encodedStrings[69]);
        if(f == currentX && f1 == currentY)
            return false;
        writeFloat(f);
        writeSpace();
        writeFloat(f1);
        writeString(encodedStrings[70]);
        currentX = f;
        currentY = f1;
        return true;
    }

    /**
     * Always returns true and leaves the end point (f4, f5) as the current point.
     */
    public boolean pathBezier(float f, float f1, float f2, float f3, 
                              float f4, float f5)
    {
        if(!pathOpen)
            throw new IllegalStateException(encodedStrings[76]);
        writeFloat(f);
        writeSpace();
        writeFloat(f1);
        writeSpace();
        writeFloat(f2);
        writeSpace();
        writeFloat(f3);
        writeSpace();
        writeFloat(f4);
        writeSpace();
        writeFloat(f5);
        writeString(encodedStrings[77]);
        currentX = f4;
        currentY = f5;
        return true;
    }

    private boolean pathPolygon(float af[], float af1[])
    {
        boolean flag = false;
        // Only as many points as the shorter array holds are used. With no points at all, nothing
        // is written and the result is false.
        int i = af.length >= af1.length ? af1.length : af.length;
        if(i > 0)
        {
            pathMove(af[0], af1[0]);
            for(int j = 1; j < i; j++)
                if(pathLine(af[j], af1[j]))
                    flag = true;

        }
        return flag;
    }

    /**
     * Writes the first corner followed by the width and height taken from the corner differences,
     * which are not normalised here. For (10, 20, 50, 80) it writes 10 20 40 60. Only identical
     * corners return false.
     */
    boolean pathRectangle(float f, float f1, float f2, float f3)
    {
        if(f == f2 && f1 == f3)
            return false;
        if(!pathOpen)
            applyStyle();
        pathOpen = true;
        writeFloat(f);
        writeSpace();
        writeFloat(f1);
        writeSpace();
        writeFloat(f2 - f);
        writeSpace();
        writeFloat(f3 - f1);
        writeString(encodedStrings[54]);
        currentX = f;
        currentY = f1;
        return true;
    }

    /**
     * A zero radius falls back to a plain rectangle. Otherwise the outline starts at the bottom
     * edge, just right of the lower-left corner, and uses a quarter arc at each corner with
     * straight edges between them, then closes. The arc from 270 to 0 degrees is shifted to -90..0
     * by pathArc.
     */
    private boolean pathRoundedRectangle(float f, float f1, float f2, float f3, 
                                         float f4)
    {
        if(f4 == 0.0F)
            return pathRectangle(f, f1, f2, f3);
        if(f > f2)
        {
            float f5 = f;
            f = f2;
            f2 = f5;
        }
        if(f1 > f3)
        {
            float f6 = f1;
            f1 = f3;
            f3 = f6;
        }
        pathMove(f + f4, f1);
        pathArc(f4 * 2.0F, f4 * 2.0F, 180F, 270F);
        pathLine(f, f3 - f4);
        pathArc(f4 * 2.0F, f4 * 2.0F, 270F, 0.0F);
        pathLine(f2 - f4, f3);
        pathArc(f4 * 2.0F, f4 * 2.0F, 0.0F, 90F);
        pathLine(f2, f1 + f4);
        pathArc(f4 * 2.0F, f4 * 2.0F, 90F, 180F);
        pathClose();
        return true;
    }

    /**
     * f and f1 are the ellipse's full width and height, and the angles are in degrees. Equal
     * angles return false. A start angle greater than the end is lowered by 360 until it is not,
     * so 270 to 0 becomes -90 to 0.
     */
    public boolean pathArc(float f, float f1, float f2, float f3)
    {
        if(!pathOpen)
            throw new IllegalStateException(encodedStrings[61]);
        if(f2 == f3)
            return false;
        for(; f2 > f3; f2 -= 360F);
        // Arcs wider than 90 degrees are split into quarter-circle Bezier segments
        for(; f3 - f2 > 90F; f2 += 90F)
            pathArc(f, f1, f2, f2 + 90F);

        // Control points use the factor 4/3·(1 − cos(θ/2))/sin(θ/2), which is about 0.5523 for a
        // 90-degree piece. The centre is recovered by stepping back from the current point along
        // the start angle.
        float f4 = (float)((double)f2 * 0.017453292519943295D);
        float f5 = (float)((double)f3 * 0.017453292519943295D);
        float f6 = (float)((4D / 3D) * (1.0D - Math.cos((f5 - f4) / 2.0D)) / Math.sin((f5 - f4) / 2.0D));
        float f7 = f / 2.0F;
        float f8 = f1 / 2.0F;
        float f9 = currentX - f7 * (float)Math.sin(f4);
        float f10 = currentY - f8 * (float)Math.cos(f4);
        return pathBezier((float)((double)f9 + (double)f7 * (Math.sin(f4) + (double)f6 * Math.cos(f4))), (float)((double)f10 + (double)f8 * (Math.cos(f4) - (double)f6 * Math.sin(f4))), (float)((double)f9 + (double)f7 * (Math.sin(f5) - (double)f6 * Math.cos(f5))), (float)((double)f10 + (double)f8 * (Math.cos(f5) + (double)f6 * Math.sin(f5))), (float)((double)f9 + (double)f7 * Math.sin(f5)), (float)((double)f10 + (double)f8 * Math.cos(f5)));
    }

    /**
     * Leaves the path open so that it can still be painted or clipped.
     */
    public void pathClose()
    {
        if(!pathOpen)
            throw new IllegalStateException(encodedStrings[78]);
        writeString(encodedStrings[79]);
    }

    /**
     * Does nothing when no path is open. Otherwise it writes string 59 and closes the path.
     */
    public void pathCancel()
    {
        if(pathOpen)
        {
            pathOpen = false;
            writeString(encodedStrings[59]);
        }
    }

    /**
     * Writes the page style's paint method and a newline when the current style has a fill color,
     * a line color or both. If it has neither, it throws. Afterwards feature 4 is recorded and the
     * path is closed.
     */
    public void pathPaint()
    {
        if(!pathOpen)
            throw new IllegalStateException(encodedStrings[53]);
        if(currentStyle.getFillColor() != null && currentStyle.getLineColor() != null)
            writeString((new StringBuffer()).append("").append(pageStyle.getPaintMethod()).append("\n").toString());
        else
        if(currentStyle.getFillColor() != null)
            writeString((new StringBuffer()).append("").append(pageStyle.getPaintMethod()).append("\n").toString());
        else
        if(currentStyle.getLineColor() != null)
            writeString((new StringBuffer()).append("").append(pageStyle.getPaintMethod()).append("\n").toString());
        else
            throw new IllegalStateException(encodedStrings[52]);
        getOutputProfile().useFeature(4);
        pathOpen = false;
    }

    public void pathClipAndPaint()
    {
        if(!pathOpen)
        {
            throw new IllegalStateException(encodedStrings[60]);
        } else
        {
            // The paint method and a space are written before pathPaint, which writes it again and
            // closes the path.
            writeString((new StringBuffer()).append("").append(pageStyle.getPaintMethod()).append(" ").toString());
            pathPaint();
            return;
        }
    }

    public void pathClip()
    {
        if(!pathOpen)
        {
            throw new IllegalStateException(encodedStrings[68]);
        } else
        {
            // Clipping ends through pathCancel, which writes string 59 and closes the path.
            writeString((new StringBuffer()).append("").append(pageStyle.getPaintMethod()).append(" ").toString());
            pathCancel();
            return;
        }
    }

    public void save()
    {
        // Allows at most 25 nested saves, and none while a path is open. Both styles are copied
        // into the snapshot before string 26 is written.
        if(saveStack.size() >= 25)
            throw new IllegalStateException(encodedStrings[73]);
        if(pathOpen)
            throw new IllegalStateException(encodedStrings[74]);
        SavedStyles savedstyles = new SavedStyles(currentStyle, pageStyle);
        saveStack.push(savedstyles);
        writeString(encodedStrings[26]);
    }

    public void restore()
    {
        if(saveStack.size() == 0)
        {
            throw new IllegalStateException(encodedStrings[72]);
        } else
        {
            // The copies saved by save become the live styles again.
            SavedStyles savedstyles = (SavedStyles) saveStack.pop();
            currentStyle = savedstyles.style;
            pageStyle = savedstyles.pagestyle;
            writeString(encodedStrings[71]);
            return;
        }
    }

    /**
     * Requires a closed path and no pending saves. Writing string 71 at offset 0 gives its length
     * in bytes through tell. String 26 is then written at offset 0, and the position is left at
     * that measured length.
     */
    void resetStreamPrefix()
    {
        if(pathOpen)
            throw new IllegalStateException(encodedStrings[66]);
        if(saveStack.size() > 0)
            throw new IllegalStateException(encodedStrings[65]);
        seek(0);
        writeString(encodedStrings[71]);
        int i = tell();
        seek(0);
        writeString(encodedStrings[26]);
        seek(i);
    }

    void seekEnd()
    {
        if(pathOpen)
            throw new IllegalStateException(encodedStrings[66]);
        if(saveStack.size() > 0)
        {
            throw new IllegalStateException(encodedStrings[65]);
        } else
        {
            // Moves the write position to the end of the stream under the same two preconditions.
            seekStreamEnd();
            return;
        }
    }

    /**
     * Rotates by d degrees about (f, f1); a zero angle writes nothing. The matrix leaves the pivot
     * fixed, so for pivot (10, 0) and 90 degrees it is [0 -1 1 0 10 10], which maps (10, 0) back
     * to (10, 0).
     */
    public void rotate(float f, float f1, double d)
    {
        if(d == 0.0D)
        {
            return;
        } else
        {
            d *= 0.017453292519943295D;
            transform(Math.cos(d), -Math.sin(d), Math.sin(d), Math.cos(d), f - f * Math.cos(d) - f1 * Math.sin(d), f1 - f * -Math.sin(d) - f1 * Math.cos(d));
            return;
        }
    }

    void scale(float f, float f1)
    {
        // Scaling by 1 on both axes writes nothing.
        if(f != 1.0F || f1 != 1.0F)
            transform(f, 0.0D, 0.0D, f1, 0.0D, 0.0D);
    }

    private void transform(double d, double d1, double d2, double d3, 
                           double d4, double d5)
    {
        // A matrix whose determinant is zero is refused, so scale(0, 1) throws before anything is
        // written.
        if(d * d3 == d1 * d2)
        {
            throw new IllegalStateException(encodedStrings[0]);
        } else
        {
            writeFloat((float)d);
            writeSpace();
            writeFloat((float)d1);
            writeSpace();
            writeFloat((float)d2);
            writeSpace();
            writeFloat((float)d3);
            writeSpace();
            writeFloat((float)d4);
            writeSpace();
            writeFloat((float)d5);
            writeString(encodedStrings[1]);
            return;
        }
    }

    public void drawImage(PDFImage pdfimage, float f, float f1, float f2, float f3)
    {
        drawContentAt(pdfimage, f, f1, f2, f3);
    }

    public void drawCanvas(PDFCanvas pdfcanvas, float f, float f1, float f2, float f3)
    {
        // A canvas cannot draw itself, and the source's key 16 must equal string 11.
        if(pdfcanvas == this)
            throw new IllegalArgumentException(encodedStrings[62]);
        if(!pdfcanvas.getDictionary().containsKey2(encodedStrings[16]) || !pdfcanvas.getDictionary().getString(encodedStrings[16]).equals(encodedStrings[11]))
        {
            throw new IllegalArgumentException(encodedStrings[63]);
        } else
        {
            drawContentAt(pdfcanvas, f, f1, f2, f3);
            return;
        }
    }

    private void drawContentAt(PDFStream pdfstream, float f, float f1, float f2, float f3)
    {
        if(f > f2)
        {
            float f4 = f;
            f = f2;
            f2 = f4;
        }
        if(f1 > f3)
        {
            float f5 = f1;
            f1 = f3;
            f3 = f5;
        }
        // Feature 7 is recorded only when the source's entry under key 35 matches string 33 and
        // the target box covers the whole canvas.
        if(pdfstream.getDictionary().containsKey2(encodedStrings[35]) && pdfstream.getDictionary().getObject(encodedStrings[35]).equals(encodedStrings[33]) && f == 0.0F && f1 == 0.0F && f2 == getWidth() && f3 == getHeight())
            getOutputProfile().useFeature(7);
        float f6 = 1.0F;
        float f7 = 1.0F;
        float f8 = f2 - f;
        float f9 = f3 - f1;
        // The source's natural size defaults to 1 by 1, or comes from its box array. With a matrix
        // present, the size is passed through the matrix's linear part and made positive. For the
        // 90-degree matrix on a 600 by 800 box, this gives 800 by 600.
        PdfArray pdfarray = pdfstream.getDictionary().getArray(encodedStrings[27]);
        if(pdfarray != null)
        {
            float f11 = pdfarray.getReal(2).toFloat() - pdfarray.getReal(0).toFloat();
            float f13 = pdfarray.getReal(3).toFloat() - pdfarray.getReal(1).toFloat();
            PdfArray pdfarray1 = pdfstream.getDictionary().getArray(encodedStrings[36]);
            if(pdfarray1 == null)
            {
                f6 = f11;
                f7 = f13;
            } else
            {
                f6 = pdfarray1.getReal(0).toFloat() * f11 + pdfarray1.getReal(2).toFloat() * f13;
                f7 = pdfarray1.getReal(1).toFloat() * f11 + pdfarray1.getReal(3).toFloat() * f13;
                if(f7 < 0.0F)
                    f7 = -f7;
                if(f6 < 0.0F)
                    f6 = -f6;
            }
        }
        // A save and transform are needed when the size or position differ from the source's
        // natural size and the origin, or when the source is a dirty canvas. Drawing 100 by 50
        // content into (10, 20)-(210, 120) writes [2 0 0 2 10 20]. The following restore undoes
        // that matrix.
        boolean flag = f6 != f8 || f7 != f9 || f != 0.0F || f1 != 0.0F || (pdfstream instanceof PDFCanvas) && ((PDFCanvas)pdfstream).stateDirty;
        if(flag)
        {
            save();
            if((pdfstream instanceof PDFCanvas) && ((PDFCanvas)pdfstream).stateDirty)
                resetGraphicsState();
            transform(f8 / f6, 0.0D, 0.0D, f9 / f7, f, f1);
        }
        writeObject(pdfstream);
        writeString(encodedStrings[34]);
        if(flag)
            restore();
    }

    public void drawBarCode(BarCode barcode, float f, float f1, float f2, float f3)
        throws IllegalArgumentException
    {
        // Refused while a path is open. The box is normalised, the barcode is sized to it, and the
        // barcode is drawn from the left edge at the box's vertical middle. For (0, 0)-(100, 40)
        // it is drawn at (0, 20).
        if(pathOpen)
            throw new IllegalStateException(encodedStrings[67]);
        if(f2 < f)
        {
            float f4 = f;
            f = f2;
            f2 = f4;
        }
        if(f3 < f1)
        {
            float f5 = f1;
            f1 = f3;
            f3 = f5;
        }
        barcode.setWidth(f2 - f);
        barcode.setHeight(f3 - f1);
        barcode.drawOn(this, f, f1 + (f3 - f1) / 2.0F);
    }

    /**
     * Does nothing for an empty box and flushes it first when needed. The current style is saved
     * here and put back at the end by direct assignment.
     */
    public void drawLayoutBox(LayoutBox layoutbox, float f, float f1)
    {
        if(layoutbox.isEmpty())
            return;
        if(!layoutbox.isFlushed())
            layoutbox.flush();
        // The last written left and right adjustments start at 0, so an operator is written only
        // when a value changes.
        float f2 = 0.0F;
        float f3 = 0.0F;
        // 0/0 yields NaN, which marks that no text position has been written yet.
        float f4 = (0.0F / 0.0F);
        float f5 = (0.0F / 0.0F);
        PDFStyle pdfstyle = currentStyle;
        setStyle(layoutbox.getStyle());
        LayoutBox.Box abox[] = layoutbox.getBoxes();
        ArrayList arraylist = new ArrayList();
        String s = "";
        PDFStyle pdfstyle1 = null;
        Object obj = null;
        getOutputProfile().useFeature(8);
        writeString(encodedStrings[42]);
        for(int i = 0; i < abox.length; i++)
            if(abox[i] instanceof LayoutBox.Text)
            {
                LayoutBox.Text text = (LayoutBox.Text)abox[i];
                float f6 = f3;
                float f7 = f2;
                f3 = text.getAdjustRight();
                f2 = text.getAdjustLeft();
                if(f6 != f3)
                {
                    writeFloat(f3);
                    writeString(encodedStrings[51]);
                }
                if(f7 != f2)
                {
                    writeFloat(f2);
                    writeString(encodedStrings[41]);
                }
                float f8 = text.getLeft() + f;
                float f10 = text.getY() + f1;
                // The first text line writes an absolute position. Later lines write the offset
                // from the previous one, so moving from (72, 700) to (72, 686) writes 0 -14.
                if(Float.isNaN(f4))
                {
                    writeString(encodedStrings[48]);
                    writeFloat(f8);
                    writeSpace();
                    writeFloat(f10);
                    writeString(encodedStrings[43]);
                } else
                {
                    writeFloat(f8 - f4);
                    writeSpace();
                    writeFloat(f10 - f5);
                    writeString(encodedStrings[50]);
                }
                f4 = f8;
                f5 = f10;
                boolean flag = false;
                Locale locale1 = getOwner() == null ? null : getOwner().getLocale();
                for(text.resetFragment(); text.nextFragment();)
                {
                    writeString("\n");
                    // Without an owner locale no language sections are written. When a fragment's
                    // language differs, any open section is closed before a new one is opened.
                    Locale locale2 = locale1 == null ? null : text.getLocale();
                    if(locale2 != locale1 && locale2 != null && !locale2.getLanguage().equals(locale1.getLanguage()))
                    {
                        if(flag)
                            writeString(encodedStrings[39]);
                        flag = true;
                        writeString((new StringBuffer()).append(encodedStrings[49]).append(locale2.getLanguage()).append(encodedStrings[45]).toString());
                        locale1 = locale2;
                    }
                    PDFStyle pdfstyle2 = text.getFragmentStyle();
                    // Compares by identity, so the style is written only when the fragment's style
                    // object changes.
                    if(pdfstyle2 != pdfstyle1)
                    {
                        setStyle(pdfstyle2);
                        applyStyle();
                        pdfstyle1 = pdfstyle2;
                    }
                    text.writeTo(getOutputStream());
                }

                if(flag)
                    writeString(encodedStrings[47]);
                writeString("\n");
                if(currentStyle.isTextUnderline())
                {
                    f10 = text.getY() + f1;
                    // Decorations are collected as rectangles in s and written after the text
                    // block. With size 10, position -0.1 and thickness 0.05, the y offset is
                    // 10·(−0.1 − 0.025) = −1.25 and the height is 0.5.
                    s = (new StringBuffer()).append(s).append(new PDFNumber(abox[i].getLeft() + f)).append(" ").append(new PDFNumber(f10 + currentStyle.getFontSize() * (currentStyle.getFont().getUnderlinePosition() - currentStyle.getFont().getUnderlineThickness() / 2.0F))).append(" ").append(new PDFNumber(abox[i].getWidth2())).append(" ").append(new PDFNumber(currentStyle.getFontSize() * currentStyle.getFont().getUnderlineThickness())).append(encodedStrings[38]).toString();
                }
                if(currentStyle.isTextStrikeOut())
                {
                    f10 = text.getY() + f1;
                    s = (new StringBuffer()).append(s).append(new PDFNumber(abox[i].getLeft() + f)).append(" ").append(new PDFNumber(f10 + currentStyle.getFontSize() * (currentStyle.getFont().getStrikeoutPosition() - currentStyle.getFont().getUnderlineThickness() / 2.0F))).append(" ").append(new PDFNumber(abox[i].getWidth2())).append(" ").append(new PDFNumber(currentStyle.getFontSize() * currentStyle.getFont().getUnderlineThickness())).append(encodedStrings[38]).toString();
                }
            } else
            {
                // Boxes that are not text are kept, and their images are drawn after the text
                // block at the offset position.
                arraylist.add(abox[i]);
            }

        // Adjustments left non-zero by the last line are reset before the text block ends.
        if(f3 != 0.0F)
            writeString(encodedStrings[44]);
        if(f2 != 0.0F)
            writeString(encodedStrings[40]);
        writeString(encodedStrings[46]);
        writeString(s);
        for(int j = 0; j < arraylist.size(); j++)
        {
            LayoutBox.Box box = (LayoutBox.Box)arraylist.get(j);
            PDFImage pdfimage = box.getImage();
            if(pdfimage != null)
                drawImage(pdfimage, box.getLeft() + f, box.getBottom() + f1, box.getRight() + f, box.getTop() + f1);
        }

        currentStyle = pdfstyle;
    }

    /**
     * A one-character literal is XORed once more with 0x2d before decodeString processes it.
     */
    private static char[] stringToChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x2d;
        return ac;
    }

    /**
     * XORs each character in place, in the same array, with one of five key values chosen by its
     * index modulo 5. The result is interned, which lets getResourceName compare table strings
     * with ==.
     */
    private static String decodeString(char ac[])
    {
        char ac1[] = ac;
        for(int i = 0; i < ac.length; i++)
            ac1[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 0x2d : 6 : 1 : 124 :  12;

        return (new String(ac1)).intern();
    }

    /**
     * Holds copies of both styles so that later changes to the live styles do not alter what
     * restore brings back. The current style may be null, but the page style is cloned
     * unconditionally.
     */
    private final class SavedStyles
    {

        public final PDFStyle style;
        public final PDFStyle pagestyle;

        public SavedStyles(PDFStyle pdfstyle, PDFStyle pdfstyle1)
        {
            style = pdfstyle != null ? (PDFStyle)pdfstyle.clone() : null;
            pagestyle = (PDFStyle)pdfstyle1.clone();
        }
    }


    /**
     * Assigned only by the static initializer, and indexed throughout for operators, dictionary
     * keys and messages.
     */
    private static String encodedStrings[];

}

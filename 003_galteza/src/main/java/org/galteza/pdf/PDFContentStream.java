package org.galteza.pdf;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that can be used to output text and graphics to a PDF document.
 * <p>This class generates a <i>Form XObject</i>, whose fonts, images, patterns
 * and color spaces are recorded in the resources dictionary it was created with.
 * Positions are given in the units and orientation set with
 * {@link #setCanvas(float,float,float,float,int,int)}, and drawing uses the
 * current {@link PDFStyle}.
 */
public class PDFContentStream extends PDFStream {
    public static final byte SPACE = (byte)32;
    public static final int INCHES = 0x0004;
    public static final int CM = 0x0008;
    public static final int MM = 0x000c;
    public static final int PICAS = 0x0010;
    public static final int PERCENT = 0x0014;
    public static final int POINTS = 0x0018;
    public static final int PAGEBOTTOM = 0x0000;
    public static final int PAGETOP = 0x0001;
    public static final int PAGELEFT = 0x0000;
    public static final int PAGERIGHT = 0x0002; 
    private static final int maxSaveDepth = 12;
    private PDFStyle[] savedStyles = new PDFStyle[maxSaveDepth];
    private PDFStyle[] savedEmittedStyles = new PDFStyle[maxSaveDepth];
    private int[] savedOffsets = new int[maxSaveDepth];

    private ColorSpace rgbSpace = null;
    private ColorSpace cmykSpace = null;
    private ColorSpace graySpace = null;
    private PDFNumber currentX, currentY;
    private PDFStyle style, emittedStyle;
    private float xScale,yScale;
    private float canvasWidth,canvasHeight;
    private float originX,originY;
    private int saveDepth, spareInt1,spareInt2;
    private final PDF document;
    private final PdfDictionary resources;
    private Map resourceNames;
    private boolean pathOpen,textOpen,clipPending;

    // Bit flags for applyStyle(), selecting which parts of the style are written
    public static final int COMP_LINECAP = 1;
    public static final int COMP_LINEJOIN = 2;
    public static final int COMP_LINEDASH = 4;
    public static final int COMP_LINECOLOR = 8;
    public static final int COMP_FILLCOLOR = 16;
    public static final int COMP_FILLSTYLE = 32;
    public static final int COMP_FONT = 64;
    public static final int COMP_FONTLEADING = 128;
    public static final int COMP_TEXTALIGN = 256;
    public static final int COMP_TEXTRISE = 512;
    public static final int COMP_FONTSTYLE = 1024;
    public static final int COMP_LINEWEIGHTING = 4096;
    /**
     * Bit groups: COMP_COLOR = LINECOLOR|FILLCOLOR (8+16). COMP_GRAPHICS = LINEWEIGHTING plus the
     * bits 1 to 16. COMP_TEXT = FONTSTYLE|TEXTRISE|TEXTALIGN|FONTLEADING|FONT plus the two
     * colours.
     */
    public static final int COMP_COLOR = 24;
    public static final int COMP_GRAPHICS = 4127;
    public static final int COMP_TEXT = 2008;

    private final void logDebug(String text) { 
    }

    public PDFContentStream(PDFStream f, PDF document) {
        this((PdfDictionary)f.getEntry("Resources"), document);
        // These are assigned after the delegating constructor, so the wrapped stream's dictionary,
        // buffer and filter state replace the ones set up there.
        this.dictionary = f.dictionary;
        this.buf = f.buf;
        this.filter = f.filter;
        this.closed = f.closed;
        this.prefiltered = f.prefiltered;
        this.saverestorepage = f.saverestorepage;
    }

    public PDFContentStream(PdfDictionary rdict, PDF doc) {
        resources = rdict;
        setEntry("Resources",rdict);
        document = doc;
        xScale = 1;
        yScale = 1;
        originX = 0;
        originY = 0;
        textOpen = false;
        pathOpen = false;
        emittedStyle = new PDFStyle();
        // A null line colour means the first request for a line colour always writes it.
        emittedStyle.setLineColor(null);
        style = new PDFStyle();
        init();
        resourceNames = new HashMap();
        // Registers sRGB, the space of java.awt.Color's predefined colours, as the three-component
        // space, so such colours are written with RG or rg.
        setColorSpace(Color.red.getColorSpace());
        setEntry("Type", new PDFName("XObject"));
        setEntry("Subtype", new PDFName("Form"));
        addProcSet("PDF");
    }

    /**
     * Reset the drawing state: no saved states, and no open path, text or clip.
     */
    void init() {
        saveDepth = 0;
        pathOpen = textOpen = clipPending = false;
        currentX = currentY = null;
    }

    /**
     * Set the color space whose colors are written as DeviceRGB, DeviceCMYK or DeviceGray,
     * depending on its number of components. If the space is not one of those device
     * spaces, it is also stored in the ColorSpace resources under the matching default name.
     * @param colorspace the color space to declare
     */
    public void setColorSpace(ColorSpace colorspace) {
        int components = colorspace.getNumComponents();
        PDFColorSpace cs = PDFColorSpace.forColorSpace(colorspace);
        if (!(cs == PDFColorSpace.DEVICERGB || cs == PDFColorSpace.DEVICECMYK || cs == PDFColorSpace.DEVICEGRAY)) {
            PdfDictionary colorSpaces = resources.getDictionary("ColorSpace");
            if (colorSpaces == null) {
                colorSpaces = new PdfDictionary();
                resources.setEntry("ColorSpace",colorSpaces);
            }
            if (components == 3)
                colorSpaces.setEntry("DefaultRGB", cs.getPDFObject());
            else if(components == 4)
                colorSpaces.setEntry("DefaultCMYK", cs.getPDFObject());
            else if(components == 1)
                colorSpaces.setEntry("DefaultGray", cs.getPDFObject());
        }
        if (components == 3)
            rgbSpace = colorspace;
        else if(components == 4)
            cmykSpace = colorspace;
        else if(components == 1)
            graySpace = colorspace;
    }

    /**
     * Add the named procset (eg "PDF", "ImageB", "ImageC" or "ImageI") to the ProcSet
     * array of the resources dictionary, unless it is already there.
     */
    public void addProcSet(String procset) {
        PDFArray procsets = (PDFArray)resources.getEntry("ProcSet");
        if (procsets == null) {
            procsets = new PDFArray();
            resources.setEntry("ProcSet",procsets);
        }
        // Entries are compared with equals, so each procset is listed once however often it is
        // requested.
        for (int i=0;i<procsets.size();i++)
            if (procsets.get(i).equals(new PDFName(procset)))
                return;
        procsets.add(new PDFName(procset));
    }

    /**
     * Return the name that this resource is referenced by within the content stream,
     * adding it to the resources dictionary the first time it is used. The name
     * begins with a /.
     * @param category the PDF resource category, eg "Font" or "XObject"
     * @param resource the PDFObject itself
     * @return the generated name
     */
    public String getResourceName(String category, PDFObject resource) {
        String name = null;
        // Names are cached per resource object, so each resource is added to the category
        // dictionary only once per stream.
        if (!resourceNames.containsKey(resource)) {
            if (resource instanceof PDFFont) {
                name = ((PDFName)((PDFFont)resource).getEntry("BaseFont")).getContent();
                if (resource instanceof StandardFont)
                    name = ((StandardFont)resource).getShortName(); // Use short name in this case
                else if (resource instanceof StandardCJKFont)
                    name = ((StandardCJKFont)resource).getShortName(); // Use short name in this case
                // A name that the resources already give another font, as in a page read from a
                // file, is left to that font
                if (resources.getDictionary(category) != null && resources.getDictionary(category).getEntry(name) != null)
                    name = null;
            }
            if (name == null) {
                // The counter is kept in the resources dictionary, so streams sharing that
                // dictionary continue one sequence. It starts at 0, so the first generated name is
                // R1.
                PDFNumber resourcenum = (PDFNumber)resources.getEntry("__resourcenum");
                if (resourcenum == null)
                    resourcenum = new PDFNumber(0);
                PDFNumber newnum = new PDFNumber(resourcenum.intValue()+1);
                name = "R"+newnum.intValue();
                resources.setEntry("__resourcenum",newnum);
            }
            resourceNames.put(resource, name);
            if (resources.getDictionary(category)==null)
                resources.setEntry(category, new PdfDictionary());
            resources.getDictionary(category).setEntry(name, resource);
        }
        else {
            name = (String)resourceNames.get(resource);
        }
        return "/"+name;
    }

    /**
     * Inverse of cx, so icx(cx(x)) == x for either sign of xScale. With a negative scale,
     * (canvasWidth - (canvasWidth + x*xScale)) / -xScale gives back x.
     */
    public float icx(PDFNumber x) {
        float tmp = x.floatValue()-originX;
        if (xScale<0)
            return (canvasWidth-tmp)/-xScale;
        return tmp/xScale;
    }
    public PDFNumber cx(float x) {
        return new PDFNumber(originX+ (xScale<0? canvasWidth+(x*xScale):(x*xScale)));
    }

    public float icy(PDFNumber y) {
        float tmp = y.floatValue()-originY;
        if (yScale<0)
            return (canvasHeight-tmp)/-yScale;
        return tmp/yScale;
    }

    public PDFNumber cy(float y) {
        return new PDFNumber(originY+(yScale<0? canvasHeight+(y*yScale):(y*yScale)));
    }

    /**
     * Set the origin, size, units and axis directions of the canvas.
     * <p>The units are one of {@link #POINTS}, {@link #INCHES}, {@link #CM}, {@link #MM},
     * {@link #PICAS} or {@link #PERCENT} (of the canvas width and height). The direction
     * is {@link #PAGEBOTTOM} or {@link #PAGETOP} combined with {@link #PAGELEFT} or
     * {@link #PAGERIGHT}, and sets which edge of the canvas the coordinates are measured from.
     *
     * @param xorigin horizontal position of the canvas
     * @param yorigin vertical position of the canvas
     * @param width the width of the new canvas
     * @param height the height of the new canvas
     * @param units how coordinates are measured
     * @param direction which edges coordinates are measured from
     */
    public void setCanvas(float xorigin, float yorigin, float width, float height, int units, int direction) {
        originX = xorigin;
        originY = yorigin;
        canvasWidth = width;
        canvasHeight = height;
        // Every unit constant is a multiple of 4, so the low two bits of ord carry only the
        // PAGETOP and PAGERIGHT flags. The 0xFFFC mask removes them: MM|PAGETOP is 0x0d, and
        // masking gives 0x0c, which is MM. A unit matching none of the constants leaves xScale as
        // it was.
        int ord = units+direction;
        int mask = 0xFFFC;
        if ((ord&mask)==POINTS)
            xScale = 1;
        else if ((ord&mask)==INCHES)
            xScale = 72;
        else if ((ord&mask)==CM)
            xScale = 28.3464f;
        else if ((ord&mask)==PERCENT)
            xScale = canvasWidth/100f;
        else if ((ord&mask)==MM)
            xScale = 2.83464f;
        else if ((ord&mask)==PICAS)
            xScale = 12;
        // PERCENT is the only unit whose vertical scale differs from the horizontal one. For
        // example, a 600 by 800 canvas gives xScale 6 and yScale 8.
        yScale = ((ord&mask)==PERCENT) ? canvasHeight/100f : xScale;
        // A negative scale makes cx and cy measure from the far edge. With PAGETOP, height 842 and
        // points, cy(10) is originY + 842 - 10 = originY + 832.
        if ((ord&PAGETOP)==PAGETOP)
            yScale = -yScale;
        if ((ord&PAGERIGHT)==PAGERIGHT)
            xScale = -xScale;
        logDebug("Setting scale="+ord+" xscale="+xScale+" yscale="+yScale);
    }

    /** 
     * Return the height specified for this <code>PDFContentStream</code> instance. 
     * @return the height given to setCanvas
     */
    public float getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * Return the width specified for this <code>PDFContentStream</code> instance. 
     * @return the width given to setCanvas
     */
    public float getCanvasWidth() {
        return canvasWidth;
    }

    /**
     * Set the {@link PDFStyle} used for drawing lines, paths, text and fills.
     * If the style has no font, the font and size of the previous style are used.
     * @param s the style to draw with
     */
    public void setStyle(PDFStyle s) {
        // The style passed in is changed in place, getting locale defaults and possibly the
        // previous font, and is kept by reference.
        s.applyLocaleDefaults(document);
        if (s.getFont() == null)
            s.setFont(style.getFont(), style.getFontSize());
        style = s;
    }

    /**
     * Return the <code>PDFStyle</code> to use in drawing text, paths and other elements to
     * this canvas.
     * @return the current PDFStyle
     */
    public PDFStyle getStyle() { return style; }

    /**
     * Write a string to the content stream.
     */
    public void write(String s) {
        writeBytes(PDFObject.stringToBytes(s));
    }

    /**
     * Write a PDFObject directly to the content stream.
     */
    public void write(PDFObject s) {
        writeBytes(s.toBytes(null, 0, 0));
    }

    /**
     * Based on the diff between the given style and the current style, output the appropriate
     * commands to get the current graphics environment to match the given style.
     * @param stylestoset A bit field made up of the COMP_* constants. Only those properties
     * found in 'stylestoset' (and those subsumed by them) will be output.
     */
    public void applyStyle(int stylestoset) {
        // emittedStyle mirrors what has already been written to the stream. Each branch writes an
        // operator only when the live style differs from it, then updates it, so repeated calls
        // with an unchanged style write nothing.
        int ss = 0; // non-zero once anything has been written
        String extra;
        /* --- Colors --- */
        if ((stylestoset&COMP_FILLCOLOR)!=0 && emittedStyle.getFillColor() != style.getFillColor() && style.getFillColor()!=null) {
            if ((emittedStyle.getFillColor()==null || !emittedStyle.getFillColor().equals(style.getFillColor()) || !(style.getFillColor()).equals(emittedStyle.getFillColor()))) {
                if (style.getFillColor() instanceof ColorPattern) {
                    addProcSet("ImageB");
                    write("/Pattern cs");
                    // The pattern object for each ColorPattern is cached as a document attribute.
                    // Later uses then hand getResourceName the same object, and so get the same
                    // resource name.
                    if (document.getAttribute(style.getFillColor())==null) {
                        document.setAttribute(style.getFillColor(), ((ColorPattern)style.getFillColor()).getPattern());
                    }
                    String name = getResourceName("Pattern", (PDFObject)document.getAttribute(style.getFillColor()));
                    write(" "+name+" scn ");
                }
                else {
                    writeColor(style.getFillColor(), true);
                }
                emittedStyle.setFillColor(style.getFillColor());
                ss |= COMP_FILLCOLOR;
            }
        }
        if ((stylestoset&COMP_LINECOLOR)!=0 && emittedStyle.getLineColor() != style.getLineColor() && style.getLineColor()!=null) {
            if ((emittedStyle.getLineColor()==null || !emittedStyle.getLineColor().equals(style.getLineColor()) || !(style.getLineColor()).equals(emittedStyle.getLineColor()))) {
                writeColor(style.getLineColor(), false);
                emittedStyle.setLineColor(style.getLineColor());
                ss |= COMP_LINECOLOR;
            }
        }

        /* --- Fonts & spacing --- */
        if ((stylestoset&COMP_FONT)!=0 && style.getFont()!=null) {
            boolean evenequal = false;
            if (emittedStyle.getFont()==null || !emittedStyle.getFont().equals(style.getFont()) || emittedStyle.getFontSize()!=style.getFontSize()) {
                extra = getResourceName("Font",style.getFont());
                write(extra+" ");
                write(new PDFNumber(style.getFontSize()));
                write(" Tf ");
                evenequal = true;
            }
            if ((stylestoset&COMP_FONTLEADING) !=0 && style.getFontLeading() != emittedStyle.getFontLeading()) {
                write(new PDFNumber(style.getFontLeading()));
                write(" TL ");
            }
            if (evenequal) {
                emittedStyle.setFont(style.getFont(), style.getFontSize());
                ss |= COMP_FONT;
            }
            emittedStyle.setTextLineSpacing(style.getTextLineSpacing());
            // Text rise is stored relative to the font size and written in absolute units. For
            // example, a rise of 0.3 at 10 point writes "3 Ts".
            if ((stylestoset&COMP_TEXTRISE) !=0 && (style.getTextRise()*style.getFontSize()) != (emittedStyle.getTextRise()*emittedStyle.getFontSize())) {
                write(new PDFNumber(style.getTextRise()*style.getFontSize()));
                write(" Ts ");
                emittedStyle.setTextRise(style.getTextRise());
                ss |= COMP_TEXTRISE;
            }
        }

        /* --- Special Fontstyles ---*/
        if ((stylestoset&COMP_FONTSTYLE)!=0) {
            if (style.getFontStyle() != emittedStyle.getFontStyle()) {
                write(new PDFNumber(style.getFontStyle()));
                write(" Tr ");
                emittedStyle.setFontStyle(style.getFontStyle());
                ss |= COMP_FONTSTYLE;
            }
            // Render modes 1 and 2 stroke the glyph outlines, so the line weight, cap, join and
            // dash are forced into the output even when the caller only asked for text properties.
            if ((emittedStyle.getFontStyle()==1 ||
                 emittedStyle.getFontStyle()==2)) // Stroked text also needs the line settings
                stylestoset |= COMP_LINEWEIGHTING|COMP_LINECAP|COMP_LINEJOIN|COMP_LINEDASH;   
        }

        if ((stylestoset&COMP_TEXTALIGN)!=0) {
            // Nothing is written for a change to TextAlign, only the emitted state is updated.
            emittedStyle.setTextAlign(style.getTextAlign());
        }
        /* --- Line stuff --- */
        if ((stylestoset&COMP_LINEWEIGHTING)!=0 && style.getLineWeighting() != emittedStyle.getLineWeighting()) {
            write(new PDFNumber(style.getLineWeighting()));
            write(" w ");
            emittedStyle.setLineWeighting(style.getLineWeighting());
            ss |= COMP_LINEWEIGHTING;
        }
        if ((stylestoset&COMP_LINECAP)!=0 && style.getLineCap() != emittedStyle.getLineCap()) {
            write(new PDFNumber(style.getLineCap()));
            write(" J ");
            emittedStyle.setLineCap(style.getLineCap());
            ss |= COMP_LINECAP;
        }
        if ((stylestoset&COMP_LINEJOIN) !=0 && style.getLineJoin() != emittedStyle.getLineJoin()) {
            write(new PDFNumber(style.getLineJoin()));
            write(" j ");
            emittedStyle.setLineJoin(style.getLineJoin());
            ss |= COMP_LINEJOIN;
        }
        if ((stylestoset&COMP_LINEDASH) !=0 && (!Arrays.equals(style.getLineDashPattern(),emittedStyle.getLineDashPattern()) || style.getLineDashPhase()!=emittedStyle.getLineDashPhase())) {
            // The dash pattern can only change between paths, so this throws rather than writing
            // "d" inside an open path.
            if (pathOpen)
                throw new IllegalStateException("Can't change line dashing in the middle of a path");
            PDFArray pdfdashes = new PDFArray();
            // Precondition: the dash pattern has at least two entries. Only the first two are
            // recorded in emittedStyle.
            float[] linedashes = style.getLineDashPattern();
            // A zero dash or gap length means a solid line: no dashes and a zero phase
            if (linedashes[0]!=0 && linedashes[1]!=0) {
                for (int i=0;i<linedashes.length;i++)
                    pdfdashes.add(new PDFNumber(linedashes[i]));
            }
            write(pdfdashes); 
            // The phase is written as 0 for a solid line, so the output is "[] 0 d".
            writeByte(SPACE); write(new PDFNumber(linedashes[0]!=0 && linedashes[1]!=0 ? style.getLineDashPhase() : 0)); 
            write(" d ");
            emittedStyle.setLineDash(linedashes[0],linedashes[1],style.getLineDashPhase());
            ss |= COMP_LINEDASH;
        }
        if (ss != 0)
            write("\n");
    }

    private void writeColor(Color color, boolean fill) {
        // A document attribute for the colour's space takes priority over the spaces registered
        // with setColorSpace. Any other space is converted once and cached on the document.
        PDFColorSpace cs = (PDFColorSpace)document.getAttribute(color.getColorSpace());
        if (cs == null) {
            if (color.getColorSpace() == rgbSpace)
                cs = PDFColorSpace.DEVICERGB;
            else if (color.getColorSpace() == cmykSpace)
                cs = PDFColorSpace.DEVICECMYK;
            else if (color.getColorSpace() == graySpace)
                cs = PDFColorSpace.DEVICEGRAY;
            else {
                cs = PDFColorSpace.forColorSpace(color.getColorSpace());
                document.setAttribute(color.getColorSpace(), cs);
            }
        }
        PDFObject csdef = cs.getPDFObject();
        String name = cs == PDFColorSpace.DEVICECMYK ? "K" : 
                      cs == PDFColorSpace.DEVICERGB ? "RG" :
                      cs == PDFColorSpace.DEVICEGRAY ? "G" : "SCN";
        // name is always one of the four literals above, so the identity comparison selects the
        // SCN case. A non-device space must first be selected by resource name, with cs for fill
        // or CS for stroke.
        if (name == "SCN") {
            String csname = getResourceName("ColorSpace", csdef);
            write(csname+" "+(fill?"cs":"CS")+" ");
        }

        // RG colours are written from the 0 to 255 sRGB values scaled to 0..1, so 255 gives 1 and
        // 128 gives 0.50196. Other spaces write the colour's own components in order.
        if (name != "RG") {
            float[] comp = color.getColorComponents(null);
            for (int i=0;i<comp.length;i++) {
                write(new PDFNumber(comp[i])); writeByte(SPACE);
            }
        }
        else {
            float r = (float)(color.getRed()/255f);
            float g = (float)(color.getGreen()/255f);
            float b = (float)(color.getBlue()/255f);
            write(new PDFNumber(r)); writeByte(SPACE);
            write(new PDFNumber(g)); writeByte(SPACE);
            write(new PDFNumber(b)); writeByte(SPACE);
        }
        // Fill operators are the lowercase forms: rg, k, g and scn.
        write(fill ? name.toLowerCase() : name);
        writeByte(SPACE);
    }

    /** Draw a line between two points in the content stream. 
     * Calling this method has the same effect as:
     * <pre>
     * content.pathMove(xFrom,yFrom);
     * content.pathLine(xTo,yTo);
     * content.pathPaint();
     * </pre> 
     * @throws IllegalStateException if no LineColor is set
     */
    public void drawLine(float xFrom, float yFrom, float xTo, float yTo) {
        // A line encloses no area, so a fill-only style would leave nothing visible.
        if (style.getLineColor()==null) 
            throw new IllegalStateException("Can't draw a line with no LineColor set");
        pathMove(xFrom,yFrom);
        pathLine(xTo,yTo);
        pathPaint();
    }


    /** 
     * Draw a rectangle with corners at the two points specified, then paint it.
     * Nothing is drawn if the two points are the same.
     */
    public void drawRectangle(float xFrom, float yFrom, float xTo, float yTo) {
        applyStyle(COMP_GRAPHICS);
        if (appendRectangle(xFrom,yFrom,xTo,yTo))
            pathPaint();
    }

    private boolean appendRectangle(float xFrom, float yFrom, float xTo, float yTo) {
        if (xFrom==xTo && yFrom==yTo)
            return false;
        currentX = cx(xFrom);
        currentY = cy(yFrom);
        float width = cx(xTo).floatValue()-cx(xFrom).floatValue();
        float height = cy(yTo).floatValue()-cy(yFrom).floatValue();
        // "re" starts a subpath by itself, so a path counts as open without pathMove. Width and
        // height may be negative when an axis is flipped.
        pathOpen = true;
        write(currentX); writeByte(SPACE); write(currentY); writeByte(SPACE);
        write(new PDFNumber(width)); writeByte(SPACE); write(new PDFNumber(height));
        write(" re ");
        return true;
    }

    /** 
     * Draw a rectangle with rounded corners and paint it. The corners of
     * the rounded rectangle are quarter circles with radius <code>bevelRadius</code>.
     * A radius of 0 draws a plain rectangle.
     * 
     * @param bevelRadius the radius of the circular edges
     */
    public void drawRoundedRectangle(float xFrom, float yFrom, float xTo, float yTo, float bevelRadius) {
        if (appendRoundedRectangle(xFrom, yFrom, xTo, yTo, bevelRadius))
            pathPaint();
    }

    private boolean appendRoundedRectangle(float xFrom, float yFrom, float xTo, float yTo, float bevelRadius) {
        // A radius of 0 falls back to a plain "re" rectangle.
        if (bevelRadius==0) {
            applyStyle(COMP_GRAPHICS);
            return appendRectangle(xFrom, yFrom, xTo, yTo);
        }
        // The corners are sorted so the outline runs from the bottom edge, with each arc
        // continuing from the end of the previous straight segment.
        if (xFrom > xTo) {
            float tmp = xFrom;
            xFrom = xTo;
            xTo = tmp;
        }
        if (yFrom > yTo) {
            float tmp = yFrom;
            yFrom = yTo;
            yTo = tmp;
        }
        pathMove(xFrom+bevelRadius, yFrom);
        appendArc(bevelRadius*2, bevelRadius*2, 180, 270, true);
        pathLine(xFrom, yTo-bevelRadius);
        appendArc(bevelRadius*2, bevelRadius*2, 270, 0, true);
        pathLine(xTo-bevelRadius, yTo);
        appendArc(bevelRadius*2, bevelRadius*2, 0, 90, true);
        pathLine(xTo, yFrom+bevelRadius);
        appendArc(bevelRadius*2, bevelRadius*2, 90, 180, true);
        pathClose();
        return true;
   }

    /**
     * Draw a polygon with straight lines connecting the specified points, then paint it.
     * Calling this method has the same effect as:
     * <pre>
     * content.pathMove(xx[0],yy[0]);
     * content.pathLine(xx[1],yy[1]);
     * ...
     * content.pathLine(xx[n],yy[n]);
     * content.pathPaint();
     * </pre> 
     * Nothing is drawn if either array is empty.
     * @param xx the X-coordinates
     * @param yy the Y-coordinates
     * @throws NullPointerException if xx or yy are null
     */
    public void drawPolygon(float[] xx, float[] yy) {
        if (appendPolygon(xx,yy))
            pathPaint();
    }

    private boolean appendPolygon(float[] xx, float[] yy) {
        if (xx.length>0 && yy.length>0) {
            pathMove(xx[0], yy[0]);
            // Points past the end of the shorter array are ignored.
            for (int i=1;i<Math.min(xx.length,yy.length);i++)
                pathLine(xx[i], yy[i]);
            return true;
        }
        return false;
    }

    /**
     * Draw an ellipse inscribed in a rectangle with corners at the two 
     * points specified, then paint it. The ellipse is made of four Bezier curves.
     * @param xFrom x-coordinate of the first corner of the ellipse's bounding box
     * @param yFrom y-coordinate of the first corner of the ellipse's bounding box
     * @param xTo x-coordinate of the second corner of the ellipse's bounding box
     * @param yTo y-coordinate of the second corner of the ellipse's bounding box
     */
    public void drawEllipse(float xFrom, float yFrom, float xTo, float yTo) {
        if (appendEllipse(xFrom,yFrom,xTo,yTo))
            pathPaint();
    }

    private boolean appendEllipse(float xFrom, float yFrom, float xTo, float yTo) {
        float w = xTo-xFrom, h = yTo-yFrom;
        float w2 = w/2, h2=h/2;
        float cx = xFrom + w2;
        float cy = yFrom + h2;
        pathMove(cx+w2, cy);
        // Distance of the Bezier control points from the ends of a quarter ellipse,
        // as a fraction of the radius: 4*(sqrt(2)-1)/3
        float controlConstant = 0.5522848f;
        float cw = w2 * controlConstant;
        float ch = h2 * controlConstant;
        pathBezier(cx+w2, cy+ch, cx+cw, cy+h2, cx, cy+h2);
        pathBezier(cx-cw, cy+h2, cx-w2, cy+ch, cx-w2, cy);
        pathBezier(cx-w2, cy-ch, cx-cw, cy-h2, cx, cy-h2);
        pathBezier(cx+cw, cy-h2, cx+w2, cy-ch, cx+w2, cy);
        return true;
    }

    /**
     * Draw a circle centered at <code>(xCentre,yCentre)</code> with radius <code>radius</code>,
     * then paint it.
     * Calling this method has the same effect as:
     * <pre>
     * content.drawEllipse(xCentre-radius,yCentre-radius,xCentre+radius,yCentre+radius);
     * </pre> 
     */
    public void drawCircle(float xCentre, float yCentre, float radius) {
        drawEllipse(xCentre-radius,yCentre-radius,xCentre+radius,yCentre+radius);
    }

    /**
     * Draw an arc defined by an ellipse inscribed in the rectangle defined by the two points
     * specified. The arc is not closed.
     * @param xFrom x-coordinate of the first corner of the ellipse's bounding box
     * @param yFrom y-coordinate of the first corner of the ellipse's bounding box
     * @param xTo x-coordinate of the second corner of the ellipse's bounding box
     * @param yTo y-coordinate of the second corner of the ellipse's bounding box
     * @param degStart angle to start the arc, in degrees
     * @param degEnd angle to end the arc, in degrees
     */
    public void drawEllipseArc(float xFrom, float yFrom, float xTo, float yTo, float degStart, float degEnd) {
        if (xFrom > xTo) {
            float tmp = xFrom;
            xFrom = xTo;
            xTo = tmp;
        }
        if (yFrom > yTo) {
            float tmp = yFrom;
            yFrom = yTo;
            yTo = tmp;
        }
        // Corners are sorted first, and the size in canvas units is taken as an absolute value, so
        // any corner order gives a positive width and height.
        float w = Math.abs(xTo - xFrom);
        float h = Math.abs(yTo - yFrom);
        float w2 = w/2, h2=h/2;
        pathMove((float)(xFrom+w2+w2*Math.sin(degStart*Math.PI/180)), (float)(yFrom+h2+h2*Math.cos(degStart*Math.PI/180)));
        pathArc(w2*2,h2*2,degStart,degEnd);
        pathPaint();
    }

    /**
     * Draw an arc defined by a circle with the center and radius specified. The arc is not closed.
     * @param xCentre x-coordinate of the centre of the circle
     * @param yCentre y-coordinate of the centre of the circle
     * @param degStart angle to start the arc, in degrees
     * @param degEnd angle to end the arc, in degrees
     */
    public void drawCircleArc(float xCentre, float yCentre, float radius, float degStart, float degEnd) {
        drawEllipseArc(xCentre-radius,yCentre-radius,xCentre+radius,yCentre+radius,degStart, degEnd);
    }

    /**
     * Draw text within the box given by the two points, positioned horizontally by the
     * style's text alignment and centered vertically.
     *
     * @param text the text to be drawn
     * @param xFrom x-coordinate of the first corner of the box
     * @param yFrom y-coordinate of the first corner of the box
     * @param xTo x-coordinate of the second corner of the box
     * @param yTo y-coordinate of the second corner of the box
     * @return the encoded byte of the character if the text is one character long, otherwise 0
     */

    public byte drawCenteredText(String text, float xFrom, float yFrom, float xTo, float yTo) {
        byte retval = 0;
        if (text.length()>0) {
            applyStyle(COMP_TEXT);
            // Box size is measured in points, so text width and font size can be compared with it.
            float width = Math.abs((xTo-xFrom)*xScale);
            float height = Math.abs((yTo-yFrom)*yScale);
            int myalignh = style.getTextAlign();
            float textWidth = style.getTextLength(text);
            float xPos = 0;

            // An alignment of 4 centres the text and 2 places it against the right edge. Any other
            // value starts it at the left edge.
            if (myalignh == 4)
                xPos = (width-textWidth)/2;
            else if (myalignh == 2)
                xPos = width-textWidth;

            // The text is centred vertically, then shifted by the difference between leading and
            // font size.
            float yPos = (height-style.getFontSize())/2 + (style.getFontLeading()-style.getFontSize());
            write("BT "+new PDFNumber(xPos+Math.min(cx(xFrom).floatValue(),cx(xTo).floatValue()))+" "+new PDFNumber(yPos+Math.min(cy(yFrom).floatValue(),cy(yTo).floatValue()))+" Td ");
            writeBytes(style.getFont().render(text, 0));
            write(" ET\n");
            // Precondition: one-character text requires a StandardFont, because the font is cast
            // to read its encoding.
            if (text.length()==1) {
                PDFEncoding encoding = ((StandardFont)style.getFont()).getEncoding();
                retval = encoding.nameToByte(encoding.unicodeToName(text.charAt(0)));
            }
        }
        return retval;
    }

    /**
     * Mark whether a text block is open. While it is, the draw, path and clip
     * methods throw an IllegalStateException.
     */
    public void setTextOpenFlag(boolean open) {
        textOpen = open;
    }

    /**
     * Start a new path at the specified point.
     * @param xpos x-position on the page
     * @param ypos y-position on the page
     */
    public void pathMove(float xpos, float ypos) {
        if (textOpen)
            throw new IllegalStateException("Can't call draw, path or clip methods between beginText and endText");
        if (cx(xpos)==currentX && cy(ypos)==currentY) 
            return;
        applyStyle(COMP_GRAPHICS);
        pathOpen = true;
        currentX = cx(xpos);
        currentY = cy(ypos);
        write(currentX); writeByte(SPACE); write(currentY); write(" m ");
    }

    /** 
     * Draw a line as part of an open path. This outputs a line from the current
     * point of the path to the point specified here.
     */
    public void pathLine(float xto, float yto) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathLine without pathMove first");
        if (cx(xto)==currentX  && cy(yto)==currentY)
            return;
        currentX = cx(xto);
        currentY = cy(yto);
        // Colours are brought up to date before each segment, because the painting operator uses
        // whatever colour is current.
        applyStyle(COMP_COLOR);
        write(currentX); writeByte(SPACE); write(currentY); write(" l ");
    }

    /** 
     * Draw an arc as part of an open path, starting at the current point. The arc
     * is approximated with one Bezier curve for every 90 degrees or less.
     *
     * @param radiusX the width of the arc's ellipse
     * @param radiusY the height of the arc's ellipse
     * @param degstart the angle on the arc to start the line, in degrees
     * @param degend the angle on the arc to end the line, in degrees
     */
    public void pathArc(float radiusX, float radiusY, float degstart, float degend) {
        radiusY = yScale*radiusY;
        appendArc(xScale*radiusX,radiusY,degstart,degend,true);
    }

    private void appendArc(float radiusX, float radiusY, float degstart, float degend, boolean ellipse) {
        // Bring degstart to or below degend so the sweep is never negative. For example, 270 to 0
        // becomes -90 to 0, a single 90 degree piece.
        while (degstart>degend)
            degstart -= 360;
        // Sweeps above 90 degrees are cut into 90 degree pieces, because one cubic Bezier only
        // stays close to an ellipse over a quarter turn or less.
        while ((degend-degstart)>90) {
            appendArc(radiusX,radiusY,degstart,degstart+90,ellipse);
            degstart+=90;
        }
        float start = (float)(degstart *(Math.PI/180.0));
        float end = (float)(degend *(Math.PI/180.0));
        // Length of each Bezier control arm as a fraction of the radius, 4/3*(1-cos(a/2))/sin(a/2)
        // for a sweep a. For a 90 degree sweep, a/2 is 45 degrees, giving 4/3*(1-0.7071)/0.7071 =
        // 0.5523, the same value as controlConstant in appendEllipse.
        float radius = (float)(1.3333333333333333*(1.0-Math.cos((end-start)/2.0))/Math.sin((end-start)/2.0));
        float w2 = radiusX/2;
        float h2 = radiusY/2;
        // Angles are measured clockwise from the top: a point at angle t is (cx + w2*sin t, cy +
        // h2*cos t), so 0 is up and 90 is right. The centre is found by stepping back from the
        // current point, so the arc always starts where the path currently is.
        float cx = icx(currentX)-(w2*(float)Math.sin(start));
        float cy = icy(currentY)-(h2*(float)Math.cos(start));
        pathBezier((float)(cx+(w2*(Math.sin(start)+(radius*Math.cos(start))))),(float)(cy+(h2*(Math.cos(start)-(radius*Math.sin(start))))),
                   (float)(cx+(w2*(Math.sin(end)-(radius*Math.cos(end))))),(float)(cy+(h2*(Math.cos(end)+(radius*Math.sin(end))))),
                   (float)(cx+(w2*Math.sin(end))),(float)(cy+(h2*Math.cos(end))));
    }

    /** Draw a cubic Bezier curve as part of an open path, from the current point
     * to (x,y), with control points (cx1,cy1) and (cx2,cy2).
     */
    public void pathBezier(float cx1, float cy1, float cx2, float cy2, float x, float y) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathBezier without pathMove first");
        currentX = cx(x);
        currentY = cy(y);
        PDFNumber scx1 = cx(cx1);
        PDFNumber scx2 = cx(cx2);
        PDFNumber scy1 = cy(cy1);
        PDFNumber scy2 = cy(cy2);
        applyStyle(COMP_COLOR);
        write(scx1); writeByte(SPACE); write(scy1); writeByte(SPACE);
        write(scx2); writeByte(SPACE); write(scy2); writeByte(SPACE);
        write(currentX); writeByte(SPACE); write(currentY); write(" c ");
    }
    

    /** Indicate that this path should be closed - that is, a line drawn 
     * back to the start of the current subpath.
     */
    public void pathClose() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClose without pathMove first");
        if (textOpen)
            throw new IllegalStateException("Can't call draw, path or clip methods between beginText and endText");
        applyStyle(COMP_COLOR);
        write("h ");
    }

    /**
     * End the current path without drawing anything. Does nothing if no path is open.
     */
    public void pathCancel() {
        if (textOpen)
            throw new IllegalStateException("Can't call draw, path or clip methods between beginText and endText");
        if (!pathOpen) 
            return;
        pathOpen = false;
        write("n\n"); 
    }

    /**
     * Paint the current path with the current FillColor and LineColor, where set.
     *
     * @throws IllegalStateException If there is no valid path to paint
     * @throws IllegalStateException a Text operation is in progress
     * @throws IllegalStateException If the current {@link PDFStyle} has both LineColor and FillColor null
     */
    public void pathPaint() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathPaint without pathMove first");
        if (textOpen)
            throw new IllegalStateException("Can't call draw, path or clip methods between beginText and endText");
        // Paint method 1 selects the even-odd rule, which appends '*' to the operator.
        String evenodd = style.getPaintMethod()==1 ? "*\n" : "\n";
        applyStyle(COMP_COLOR);
        // "B" fills and strokes, "f" only fills, and "S" only strokes.
        if (style.getFillColor()!=null && style.getLineColor()!=null) {
            write("B"+evenodd);
        }
        else if (style.getFillColor()!=null) {
            write("f"+evenodd);
        }
        else if (style.getLineColor()!=null) {
            write("S"+evenodd);
        }
        else {
            throw new IllegalStateException("Can't draw without Line or Fill Color");
        }
        pathOpen = false;
    }

    /**
     * Clip to the current path and then paint it.
     * @throws IllegalStateException if there is no valid path to paint
     */
    public void pathClipAndPaint() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClipAndPaint without pathMove first");
        // The clipping operator has to come right before the painting operator that ends the path.
        // The clip then takes effect after the path is painted.
        write("W"+(style.getPaintMethod() == 1 ? "* " : " ")); 
        pathPaint();
    }

    /**
     * Clip to the current path without painting it.
     * @throws IllegalStateException If there is no valid path to clip to
     */
    public void pathClip() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClip without pathMove first");
        // "n" ends the path without painting it. The clip applies to everything drawn afterwards,
        // until the enclosing restore.
        write("W"+(style.getPaintMethod() == 1 ? "* n\n" : " n\n")); 
        pathOpen = false;
        clipPending = true;
    }

    /**
     * Clip the content stream to a rectangle with corners at the two points,
     * then call {@link #pathClip}.
     */
    public void clipRectangle(float xFrom, float yFrom, float xTo, float yTo) {
        if (appendRectangle(xFrom, yFrom, xTo, yTo))
            pathClip();
    }

    /** 
     * Clip the content stream to a rounded rectangle, then call {@link #pathClip}.
     * @param bevelRadius the radius of the circular edges
     */
    public void clipRoundedRectangle(float xFrom, float yFrom, float xTo, float yTo, float bevelRadius) {
        if (appendRoundedRectangle(xFrom,yFrom,xTo,yTo,bevelRadius))
            pathClip();
    }

    /**
     * Clip the content stream to a polygon, then call {@link #pathClip}.
     * @throws NullPointerException if xx or yy are null
     */
    public void clipPolygon(float[] xx, float[] yy) {
        if (appendPolygon(xx, yy))
            pathClip();
    }

    /**
     * Clip the content stream to an ellipse, then call {@link #pathClip}.
     * @param xFrom x-coordinate of the first corner of the ellipse's bounding box
     * @param yFrom y-coordinate of the first corner of the ellipse's bounding box
     * @param xTo x-coordinate of the second corner of the ellipse's bounding box
     * @param yTo y-coordinate of the second corner of the ellipse's bounding box
     */
    public void clipEllipse(float xFrom, float yFrom, float xTo, float yTo) {
        if (appendEllipse(xFrom, yFrom, xTo, yTo))
            pathClip();
    }

    /**
     * Clip the content stream to a circle, then call {@link #pathClip}.
     * @param xCentre x-coordinate of the centre of the circle
     * @param yCentre y-coordinate of the centre of the circle
     */
    public void clipCircle(float xCentre, float yCentre, float radius) {
        clipEllipse(xCentre-radius, yCentre-radius, xCentre+radius, yCentre+radius);
    }

    /**
     * Save the current graphics state and style, to be restored by a
     * subsequent {@link #restore}() or {@link #undo}().
     *
     * @see #restore
     */
    public void save() {
        // saveDepth stops at maxSaveDepth-1, so at most 11 saves can be open at once.
        if (saveDepth==maxSaveDepth-1)
            throw new IllegalStateException("Can't nest calls to save() more than "+maxSaveDepth+" deep");
        if (textOpen)
            throw new IllegalStateException("Can't save() between beginText() and endText()");
        if (pathOpen)
            throw new IllegalStateException("Can't save() in the middle of a path");
        logDebug("PRESAVE: PAGE="+emittedStyle);
        // The offset is taken before "q" is written, so undo() cuts the "q" away as well as
        // everything after it.
        savedOffsets[saveDepth] = getPosition();
        savedStyles[saveDepth] = style.styleClone();
        savedEmittedStyles[saveDepth] = emittedStyle.styleClone();
        saveDepth++;
        write("q\n");
    }

    /**
     * Restore the graphics state and style to those at the last unmatched {@link #save()}.
     */
    public void restore() {
        if ((saveDepth--)==0)
            throw new IllegalStateException("Can't restore without saving first");
        write("Q\n"); 
        setStyle(savedStyles[saveDepth]);
        // The emitted style goes back to its state at save(), since "Q" returns the graphics state
        // in the output to that point too.
        emittedStyle = savedEmittedStyles[saveDepth];
        logDebug("POSTRESTORE: PAGE="+emittedStyle);
    }

    /** 
     * Undo everything since the last unmatched {@link #save} call, discarding
     * the content written since then and restoring the saved styles.
     * @see #restore
     */
    public void undo() {
        if ((saveDepth--)==0)
            throw new IllegalStateException("Can't undo without saving first");
        // No "Q" is written, because the matching "q" is removed by setLength below. Unlike
        // restore(), the saved style is set directly, without setStyle.
        style = savedStyles[saveDepth];
        emittedStyle = savedEmittedStyles[saveDepth];
        setLength(savedOffsets[saveDepth]);
        logDebug("UNDO: savepos="+savedOffsets[saveDepth]);
    }

    /**
     * Rotate the canvas by <code>degs</code> degrees about the point
     * (<code>x,y</code>).
     */
    public void rotate(float x, float y, double degs) {
        if (degs==0) return;
        // Move the point to the origin, rotate, then move it back, so the turn happens about
        // (x,y). The angle is negated, so positive degs turn clockwise in the page's upward-y
        // space.
        concatMatrix(1,0,0,1,cx(x), cy(y));
        double rad = -degs*Math.PI/180;
        concatMatrix(Math.cos(rad),Math.sin(rad),-Math.sin(rad),Math.cos(rad), new PDFNumber(0), new PDFNumber(0));
        concatMatrix(1,0,0,1, new PDFNumber(-cx(x).floatValue()), new PDFNumber(-cy(y).floatValue()));
    }

    /**
     * Move the canvas by <code>x</code> and <code>y</code>, in canvas units.
     */
    public void translate(float x, float y) {
        if (x==0 && y==0) return;
        // Distances are multiplied by the canvas scale, including its sign, so on a PAGETOP canvas
        // a positive y moves content down. The origin is not added, because only a displacement is
        // wanted.
        concatMatrix(1,0,0,1,new PDFNumber(x*xScale), new PDFNumber(y*yScale));
    }

    /**
     * Scale the canvas by <code>sx</code> horizontally and <code>sy</code> vertically.
     */
    public void scale(float sx, float sy) {
        if (sx==1 && sy==1) return;
        // The factors are plain multipliers and do not pass through the canvas units.
        concatMatrix(sx,0,0,sy, new PDFNumber(0), new PDFNumber(0));
    }
    
    /**
     * Concatenate the supplied matrix to the current transformation matrix.
     * The <code>scale</code>, <code>translate</code> and <code>rotate</code> methods
     * all call this method.
     * @exception IllegalStateException if the resulting matrix is degenerate
     */
    public void concatMatrix(double m11, double m12, double m21, double m22, PDFNumber tx, PDFNumber ty) {
        // A zero determinant (m11*m22 - m12*m21) would collapse everything onto a line or a point.
        if ((m11*m22)==(m12*m21))
            throw new IllegalStateException("Transform results in degenerate matrix");
        write(new PDFNumber((float)m11)); writeByte(SPACE);
        write(new PDFNumber((float)m12)); writeByte(SPACE);
        write(new PDFNumber((float)m21)); writeByte(SPACE);
        write(new PDFNumber((float)m22)); writeByte(SPACE);
        write(tx); writeByte(SPACE); write(ty); write(" cm\n");
    }

    /**
     * Draw an image scaled to fit the box given by the two points.
     * @param img the image to draw
     * @param xFrom x-coordinate of the first corner of the box
     * @param yFrom y-coordinate of the first corner of the box
     * @param xTo x-coordinate of the second corner of the box
     * @param yTo y-coordinate of the second corner of the box
     */ 
    public void drawImage(PDFImage img, float xFrom, float yFrom, float xTo, float yTo) {
        if (img.getColorSpace().getType()==4) {
            addProcSet("ImageI");
        }
        else if (img.getColorSpace().getNumComponents()==1) {
            addProcSet("ImageB");
        }
        else {
            addProcSet("ImageC");
        }
        String name = getResourceName("XObject", img);
        // The save and restore keep the "cm" from affecting anything drawn after the image.
        save();
        // An image XObject is drawn into the unit square. The matrix stretches it to the box size
        // in points and moves it to the box's lower-left corner, the smaller converted coordinate
        // on each axis, which also covers flipped axes.
        concatMatrix(Math.abs((xTo-xFrom)*xScale),0,0,Math.abs((yTo-yFrom)*yScale), (cx(xFrom).floatValue()<cx(xTo).floatValue())?cx(xFrom):cx(xTo),(cy(yFrom).floatValue()<cy(yTo).floatValue())?cy(yFrom):cy(yTo));
        write(name+" Do\n");
        restore();
    }

    /**
     * Draw another PDFContentStream as a Form XObject, scaled to fit the box given
     * by the two points.
     * @param content the content to draw
     * @param xFrom x-coordinate of the first corner of the box
     * @param yFrom y-coordinate of the first corner of the box
     * @param xTo x-coordinate of the second corner of the box
     * @param yTo y-coordinate of the second corner of the box
     */ 
    public void drawContentStream(PDFContentStream content, float xFrom, float yFrom, float xTo, float yTo) {
        String name = getResourceName("XObject", content);
        save();
        // The same unit-square mapping as drawImage, bracketed by save and restore in the same
        // way.
        concatMatrix(Math.abs((xTo-xFrom)*xScale),0,0,Math.abs((yTo-yFrom)*yScale), (cx(xFrom).floatValue()<cx(xTo).floatValue())?cx(xFrom):cx(xTo),(cy(yFrom).floatValue()<cy(yTo).floatValue())?cy(yFrom):cy(yTo));
        write(name+" Do\n");
        restore();
    }

}

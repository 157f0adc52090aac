package org.galteza.pdf2;

import org.galteza.pdf.CMYKColorSpace;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The PDFStyle controls the style of text and graphics on a PDF Canvas. It
 * contains the font, font size, and fill and line colors to be used when
 * painting text and graphics, the line settings, the text alignment and the
 * settings used to draw form fields, and it can measure text in this style.
 */
public final class PDFStyle implements Cloneable {
    
    private char paintMethod;
    private Paint fillColor, lineColor;

    private int textAlign;
    /** Left align text **/
    public static final int TEXTALIGN_LEFT = 1;
    /** Right align text **/
    public static final int TEXTALIGN_RIGHT = 2;
    /** Center align text **/
    public static final int TEXTALIGN_CENTER = 4;
    /** Full justify (justify to left and right sides) text. */
    public static final int TEXTALIGN_JUSTIFY = 8;
    /** Draw text onto the baseline **/
    public static final int TEXTALIGN_BASELINE = 0; // really 0x00
    /** Draw text from the top **/
    public static final int TEXTALIGN_TOP = 16; // really 0x10
    /** Draw text from the middle **/
    public static final int TEXTALIGN_MIDDLE = 32; // really 0x20
    /** Draw text from the bottom */
    public static final int TEXTALIGN_BOTTOM = 64; // really 0x40
    
    /** For {@link #setLineCap}, end lines at their normal end-point **/
    public static final int LINECAP_BUTT = 0;
    /** For {@link #setLineCap}, end lines with a rounded end **/
    public static final int LINECAP_ROUND = 1;
    /** For {@link #setLineCap}, end lines squared-off at their end-point **/
    public static final int LINECAP_SQUARE = 2;
    
    /** For {@link #setLineJoin}, mitre joins (the default value); when joining two lines, extend the outside edges out until they meet */
    public static final int LINEJOIN_MITER = 0;
    /** For {@link #setLineJoin}, round-join lines **/
    public static final int LINEJOIN_ROUND = 1;
    /** For {@link #setLineJoin}, bevel joins: when joining two lines, cut off the join at a tangent between them */
    public static final int LINEJOIN_BEVEL = 2;

    private int lineCap, lineJoin;
    
    private int fontStyle;
    public static final int FONTSTYLE_FILLED = 0;
    public static final int FONTSTYLE_OUTLINE = 1;
    public static final int FONTSTYLE_FILLEDOUTLINE = 2;
    public static final int FONTSTYLE_INVISIBLE = 3;

    private int rotation;
    private byte formStyle;
    
    private float trackKerning;

    private float textIndent, justificationRatio;
    private float textRise;
    private float textLineSpacing;
    private float fontSize;
    private float lineWeighting;
    private float lineDashPhase, lineDashOn, lineDashOff;
    private float textStretch;
    private boolean textUnderline, textStrikeOut;
    private List backupFonts;
    
    private PDFFont font;
    private char formRadioButtonStyle, formCheckboxStyle;
    
    /** For {@link #setPaintMethod}, default */
    public static final int PAINTMETHOD_NONZEROWINDING = 0;
    /** For {@link #setPaintMethod}, paint shapes using the even-odd rule */
    public static final int PAINTMETHOD_EVENODD = 1;
    
    /** For {@link #setFormStyle}, solid-colored background with a thin line */
    public static final int FORMSTYLE_SOLID = 0;
    /** For {@link #setFormStyle}, make the form appear "inset" */
    public static final int FORMSTYLE_INSET = 1;
    /** For {@link #setFormStyle}, make the form appear "beveled" */
    public static final int FORMSTYLE_BEVEL = 2;
    /** For {@link #setFormStyle}, underline the form */
    public static final int FORMSTYLE_UNDERLINE = 3;
    /** For {@link #setFormStyle}, invert the form when clicked on */
    public static final int FORMSTYLE_INVERT = 4;
    /** For {@link #setFormStyle}, draw the border, but don't fill the form */
    public static final int FORMSTYLE_OUTLINE = 5;
    
    /** For {@link #setFormRadioButtonStyle} and {@link #setFormCheckboxStyle}, a check mark; the default checkbox style **/
    public static final char FORMRADIOBUTTONSTYLE_CHECK = '\u2714';
    /** For {@link #setFormRadioButtonStyle}, a filled circle; the default radio button style **/
    public static final char FORMRADIOBUTTONSTYLE_CIRCLE = '\u25cf';
    /** For {@link #setFormRadioButtonStyle}, a cross **/
    public static final char FORMRADIOBUTTONSTYLE_CROSS = '\u2718';
    /** For {@link #setFormRadioButtonStyle}, a filled square **/
    public static final char FORMRADIOBUTTONSTYLE_SQUARE = '\u25a0';
    /** For {@link #setFormRadioButtonStyle}, a filled diamond **/
    public static final char FORMRADIOBUTTONSTYLE_DIAMOND = '\u25c6';
    /** For {@link #setFormRadioButtonStyle}, a filled star **/
    public static final char FORMRADIOBUTTONSTYLE_STAR = '\u2605';

    /** A style for hyperlinks, with underlined text **/
    public final static PDFStyle LINKSTYLE;

    static {
        LINKSTYLE = new PDFStyle();
        LINKSTYLE.setTextUnderline(true);
    }
    
    /**
     * Create a new style with the default settings - by default there is no font and no fill color
     */
    public PDFStyle() {
        textLineSpacing = 1f;
        textStretch = 1f;
        justificationRatio = 0.5f;
        lineWeighting = 1f;
        paintMethod = 0x20;
        formRadioButtonStyle = FORMRADIOBUTTONSTYLE_CIRCLE;
        formCheckboxStyle = FORMRADIOBUTTONSTYLE_CHECK;
    }
    
    /**
     * Create a copy of the specified style
     * @param st the style to copy
     */
    public PDFStyle(PDFStyle st) {
        paintMethod = st.paintMethod;
        fillColor = st.fillColor;
        lineColor = st.lineColor;
        textAlign = st.textAlign;
        fontStyle = st.fontStyle;
        lineCap = st.lineCap;
        lineJoin = st.lineJoin;
        trackKerning = st.trackKerning;
        textIndent = st.textIndent;
        justificationRatio = st.justificationRatio;
        textRise = st.textRise;
        textLineSpacing = st.textLineSpacing;
        fontSize = st.fontSize;
        lineWeighting = st.lineWeighting;
        lineDashPhase = st.lineDashPhase; lineDashOn = st.lineDashOn; lineDashOff = st.lineDashOff;
        textUnderline = st.textUnderline;
        textStretch = st.textStretch;
        textStrikeOut = st.textStrikeOut;
        backupFonts = st.backupFonts == null ? null : new ArrayList(st.backupFonts);
        font = st.font;
        formStyle = st.formStyle;
        formRadioButtonStyle = st.formRadioButtonStyle;
        formCheckboxStyle = st.formCheckboxStyle;
    }
    
    void setTextAlignFromName(String align) {
        boolean right = (align == strings[13] || align == strings[14] || align == strings[12] || align == strings[11] || align == strings[7] || align == strings[8]);
        boolean left = (align == strings[10] || align == strings[9] || align == strings[6]);
        setTextAlign(right ? PDFStyle.TEXTALIGN_RIGHT : left ? PDFStyle.TEXTALIGN_LEFT : PDFStyle.TEXTALIGN_JUSTIFY);
    }

    /**
     * Set the color shader to use for filling using a Paint object - specifically, a GradientPaint, Color, or 
     * a PDFPattern. A fully transparent Color is treated as <tt>null</tt>.
     * @param col the paint to fill with, or <tt>null</tt> for don't fill
     */
    public void setFillColor(Paint col) {
        if (col == null || col instanceof Color) {
        	this.fillColor = col == null || ((Color)col).getAlpha() != 0 ? col : null;
        } else if (col instanceof GradientPaint || col instanceof PDFPattern) {
        	this.fillColor = col;
        } else {
            throw new IllegalArgumentException(strings[5]);
        }
    }

    /** 
     * Get the color used to fill shapes and text, as previously set by
     * {@link #setFillColor}
     * @return the fill color, or <tt>null</tt>
     */
    public Paint getFillColor() {
    	return fillColor;
    }

    /**
     * Set the shader to use for stroking lines around shapes using a Paint object - specifically, a GradientPaint, 
     * Color, or a PDFPattern. A fully transparent Color is treated as <tt>null</tt>.
     * @param col the paint to stroke with, or <tt>null</tt> for don't stroke
     */
    public void setLineColor(Paint col) {
        if (col == null || col instanceof Color) {
            this.lineColor = col == null || ((Color)col).getAlpha() != 0 ? col : null;
        } else if (col instanceof GradientPaint || col instanceof PDFPattern) {
            this.lineColor = col;
        } else {
            throw new IllegalArgumentException(strings[23]);
        }
    }

    /** 
     * Get the color used to stroke lines and shapes, as previously set by
     * {@link #setLineColor}
     * @return the stroke color, or <tt>null</tt>
     */
    public Paint getLineColor() {
        return lineColor;
    }

    /** Set the line width in points for a PDFStyle (default 1.0f) */
    public void setLineWeighting(float weighting) {
        this.lineWeighting = weighting;
    }

    /** 
     * Set the line dash pattern. By default, lines are solid.
     * The first parameter is the length of each dash, the second the length of
     * the gap between dashes, and the third where in the dash pattern to start.
     * If either of the first two is not positive, line dashing is disabled.
     */
    public void setLineDash(float dashOn, float dashOff, float phase) {
        if (dashOn <= 0f || dashOff <= 0f) {
            lineDashPhase = lineDashOn = lineDashOff = 0f;
        } else {
            lineDashOn = dashOn;
            lineDashOff = dashOff;
            lineDashPhase = phase < 0f ? 0f : phase % (lineDashOn + lineDashOff);
        }
    }
    
    /** 
     * Set the font to use and size (in points).
     * @param font the font
     * @param size the font size in points
     */
    public void setFont(PDFFont font, float size) {
        this.font = font;
        this.fontSize = size;
    }

    /**
     * Set the alignment of text - one of {@link #TEXTALIGN_LEFT}, {@link #TEXTALIGN_CENTER},
     * {@link #TEXTALIGN_RIGHT}, {@link #TEXTALIGN_JUSTIFY} and optionally an (or'ed)
     * {@link #TEXTALIGN_BASELINE}, {@link #TEXTALIGN_MIDDLE}, {@link #TEXTALIGN_TOP} or {@link #TEXTALIGN_BOTTOM}
     * @param align a combination of the <tt>TEXTALIGN_</tt> constants
     */
    public void setTextAlign(int align) {
        this.textAlign = align;
    }

    /**
     * Set line spacing. The default spacing is <tt>1f</tt>, which is single spacing. 
     */
    public void setTextLineSpacing(float spacing) {
        textLineSpacing = spacing;
    }

    /** Set the size of the first line indent in points */
    public void setTextIndent(float indent) {
        textIndent = indent;
    }

    /**
     * When justifying (using the TEXTALIGN_JUSTIFY align parameter) determines 
     * how much of the available room to add to character spaces or word spaces.
     * The default is 0.5f.
     * @param ratio between <tt>0f</tt> and <tt>1f</tt>, values outside that range are clamped
     */
    public void setTextJustificationRatio(float ratio) {
        if (ratio < 0f) ratio = 0f;
        if (ratio > 1f) ratio = 1f;
        this.justificationRatio = ratio;
    }

    /**
     * Set the font style, one of {@link #FONTSTYLE_FILLED},
     * {@link #FONTSTYLE_OUTLINE}, {@link #FONTSTYLE_FILLEDOUTLINE} or
     * {@link #FONTSTYLE_INVISIBLE}. Any other value is treated as {@link #FONTSTYLE_FILLED}.
     */
    public void setFontStyle(int fontStyle) {
        if (fontStyle < 0 || fontStyle > FONTSTYLE_INVISIBLE) fontStyle = 0;
        this.fontStyle = fontStyle;
    }

    /** Set whether text is underlined or not */
    public void setTextUnderline(boolean textUnderline) {
        this.textUnderline = textUnderline;
    }

    /** Set whether text is struck out through the middle or not. */
    public void setTextStrikeOut(boolean textStrikeOut) {
        this.textStrikeOut = textStrikeOut;
    }
    
    /** Set the track kerning factor. Larger values mean MORE space between
     *    the characters, and negative values mean characters get closer together.
     *    The value is in thousandths of the font size.
     *    Set to 0f to disable tracking (the default)
     */
    public void setTrackKerning(float kerning) {
        this.trackKerning = kerning;
    }

    /**
     * Set the text rise in terms of the current font size. See also {@link #superscriptClone} and  {@link #subscriptClone}
     * to create text styles with a rise set from the font.
     */
    public void setTextRise(float rise) {
        this.textRise = rise;
    }
    
    /**
     * Add a fallback font. When encountering characters which are not available 
     * in the base font, these will be tried. You can add many different fallback
     * fonts.
     * @param font the font to try to find an appropriate glyph in
     */
    public void addBackupFont(PDFFont font) {
        if (backupFonts == null) backupFonts = new ArrayList(5);
        if (font == null) throw new NullPointerException(strings[4]);
        backupFonts.add(font);
    }

    void setBackupFont(int index, PDFFont font) {
        backupFonts.set(index, font);
    }

    /**
     * Set the look to use for the body of a form field - one of the <tt>FORMSTYLE_</tt> constants.
     */
    public void setFormStyle(int style) {
        this.formStyle = (byte) style;
    }
    
    /**
     * For a radio button, this specifies which character to use to indicate that it's
     * selected - by default <tt>FORMRADIOBUTTONSTYLE_CIRCLE</tt>. See <tt>FORMRADIOBUTTONSTYLE_CHECK</tt> etc
     * @param radioChar the character
     */
    public void setFormRadioButtonStyle(char radioChar) {
        this.formRadioButtonStyle = radioChar;
    }
    
    /**
     * For a checkbox, this specifies which character to use to indicate that it's
     * selected - by default <tt>FORMRADIOBUTTONSTYLE_CHECK</tt>. See <tt>FORMRADIOBUTTONSTYLE_CHECK</tt> etc
     * @param checkboxChar the character
     */
    public void setFormCheckboxStyle(char checkboxChar) {
        this.formCheckboxStyle = checkboxChar;
    }

    /**
     * Set the path painting method to one of 
     * {@link #PAINTMETHOD_NONZEROWINDING} (default) or
     * {@link #PAINTMETHOD_EVENODD}.
     * @param paintMethod the paint method
     */
    public void setPaintMethod(int paintMethod) {
        this.paintMethod = (paintMethod==PAINTMETHOD_NONZEROWINDING) ? (char)0x20 : '*';
    }
    
    /**
     * Set the end cap of lines. Set to one of {@link #LINECAP_BUTT}, {@link #LINECAP_ROUND} or
     * {@link #LINECAP_SQUARE}.
     * @param lineCap the line cap
     */
    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    /**
     * Set how lines are joined. Set to one of {@link #LINEJOIN_BEVEL}, {@link #LINEJOIN_ROUND} or
     * {@link #LINEJOIN_MITER}.
     * @param lineJoin the line join
     */
    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }

    private int getFillAlpha() {
        return fillColor != null && fillColor instanceof Color ? ((Color)fillColor).getAlpha() : 255;
    }
    private int getLineAlpha() {
        return lineColor != null && lineColor instanceof Color ? ((Color)lineColor).getAlpha() : 255;
    }
    /**
     * Return the line cap setting - one of {@link #LINECAP_BUTT}, {@link #LINECAP_ROUND} or
     * {@link #LINECAP_SQUARE}.
     */
    public int getLineCap() {
        return this.lineCap;
    }

    /**
     * Return the line join setting - one of {@link #LINEJOIN_BEVEL}, {@link #LINEJOIN_ROUND} or
     * {@link #LINEJOIN_MITER}.
     */
    public int getLineJoin() {
        return this.lineJoin;
    }

    char getPaintMethod() {
        return this.paintMethod;
    }
    
    /**
     * Get the font size in points as previously passed into {@link #setFont}.
     */
    public float getFontSize() {
        return this.fontSize;
    }

    boolean isTextUnderline() {
        return this.textUnderline;
    }

    boolean isTextStrikeOut() {
        return this.textStrikeOut;
    }

    /** 
     * Get the default gap between lines in points for the font previously 
     * set with {@link #setFont}.
     * This is the {@link PDFFont#getDefaultLeading}
     * multiplied by the font size and the value passed into
     * {@link #setTextLineSpacing(float)}.
     * @return the default gap, or <tt>0f</tt> if no font has been set yet
     */
    public float getFontLeading() {
        return getFont() == null ? 0f : getFont().getDefaultLeading() * this.fontSize * getTextLineSpacing();
    }
    
    /**
     * Get the current line spacing factor (previous set with {@link #setTextLineSpacing}),
     * or the default if it has never been called
     */
    public float getTextLineSpacing() {
        return this.textLineSpacing;
    }

    /**
     * Get the current line weighting for lines, in points
     */
    public float getLineWeighting () {
        return this.lineWeighting;
    }
    
    float getTrackKerning() {
        return this.trackKerning;
    }

    int getTextAlign() {
        return this.textAlign;
    }

    /** Get the text indent size */
    public float getTextIndent() {
        return this.textIndent;
    }
    
    /** Get the font style, as set with {@link #setFontStyle} */
    public int getFontStyle() {
        return this.fontStyle;
    }

    float getTextRise() {
        return this.textRise;
    }

    /**
     * Get the horizontal text stretch factor  - 1.0f means no stretch. Set using {@link #setTextStretch}.
     */
    float getTextStretch() {
    	return this.textStretch;
    }
    
    /**
     * Set the horizontal text stretch factor. Use this to make the text appear wider
     * (stretch > 1.0f) or thinner (stretch < 1.0f).
     * @param stretch the horizontal multiple to stretch the text by, which must be greater than zero
     */
    public void setTextStretch(float stretch) {
        if (stretch <= 0f) throw new IllegalArgumentException(strings[92]);
        this.textStretch = stretch;
    }
    
    /** Get the length of the line-dash to use when stroking. Set by {@link #setLineDash} **/
    public float getLineDashOn() {
        return this.lineDashOn;
    }

    /** Get the length of the gap in the line-dash to use when stroking. Set by {@link #setLineDash} **/
    public float getLineDashOff() {
        return this.lineDashOff;
    }
    
    /** Get the line-dash start-at value to use when stroking. Set by {@link #setLineDash} **/
    public float getLineDashPhase() {
        return this.lineDashPhase;
    }

    /** Get the font passed into {@link #setFont}, or <tt>null</tt> if not set */
    public PDFFont getFont() {
        return this.font;
    }

    /** Get the backup font previously set with {@link #addBackupFont}, or <tt>null</tt> if there is none at that index */
    public PDFFont getBackupFont(int i) {
        return (backupFonts == null || i < 0 || i >= backupFonts.size()) ? null : (PDFFont)backupFonts.get(i);
    }
    
    float getTextJustificationRatio() {
        return this.justificationRatio;
    }

    /** Get the style used for drawing the form field, as previous set with {@link #setFormStyle}. */
    public int getFormStyle() {
        return formStyle;
    }
    
    /** Get the character indicating a selected radio button, as previous set with {@link #setFormRadioButtonStyle}. */
    public char getFormRadioButtonStyle() {
        return formRadioButtonStyle;
    }
    
    /** Get the character indicating a selected checkbox, as previous set with {@link #setFormCheckboxStyle}. */
    public char getFormCheckboxStyle() {
        return formCheckboxStyle;
    }
    
    int getRotation() {
        return this.rotation;
    }
    
    /* Only multiples of 90 degrees are accepted, anything else is ignored */
    void setRotation(int rotation) {
        rotation = (rotation+3600)%360;
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            this.rotation = rotation;
        }
    }
    
    /**
     * Measure the length of the given text (in points), taking into account this style's
     * track kerning, font, and font size. The text is turned into ligatures before it is measured.
     * @param text the text to measure
     * @return the length of the text in points
     */
    public float getTextLength(String text) {
        char[] chars = text.toCharArray();
        getFont().ligaturize(chars, 0, chars.length, null);
        return getTextLength(chars, 0, chars.length);
    }

    /**
     * Return the left-most extent of a line of text.
     * Currently, this always returns zero.
     * @param text the text to measure
     */
    public float getTextLeft(String text) {
        return 0f;
    }
    
    /**
     * Return the right-most extent of a line of text, which is its length.
     * @param text the text to measure
     */
    public float getTextRight(String text) {
        return getTextLength(text);
    }
    
    /**
     * Return the top-most extent of a line of text. This measures just the text,
     * it ignores leading.
     * @param text the text to measure
     */
    public float getTextTop(String text) {
        return getFont().getTop(text) * fontSize;
    }
    
    /**
     * Return the bottom-most extent of a line of text. This measures just the text,
     * it ignores leading.
     * @param text the text to measure
     */
    public float getTextBottom(String text) {
        return getFont().getBottom(text) * fontSize;
    }
    
    /* Width of a single character in points, without kerning */
    float getStyledCharWidth(char d) {
        return getFont().getCharWidth(d) * textStretch * fontSize / 1000f;
    }
    
    /*
     * Measure the text, falling back to the backup fonts for characters the font
     * doesn't define. If widths is not null, the width and kerning of each character
     * are stored in widths and kerning.
     */
    float measureTextWithBackups(char[] text, int ofs, int len, float[] widths, float[] kerning) {
        int currofs = 0;
        PDFFont font = getFont();
        final int end = len + ofs;
        float w = 0f;
        float fontmult = fontSize * textStretch / 1000.0f;
        while (ofs < end) {
            char c = text[ofs];
            PDFFont f = font;
            float kern;
            float charw;
            if (!PDFFont.isIgnorable(c)) {
                charw = f.getCharWidth(c) * fontmult;
                for (int i=0;charw==0f && !f.isDefined(c);i++) {
                    f = getBackupFont(i);
                    if (f == null) {
                        f = font;
                        break;
                    }
                    charw = f.getCharWidth(c) * fontmult;
                }
                if (ofs < end - 1) {
                    kern = f.kerningAdvance(c, text[ofs+1], 0f, trackKerning) * fontmult;
                } else {
                    kern = 0f;
                }
            } else {
                kern = 0f;
                charw = 0f;
            }
            w += charw - kern;
            if (widths != null) {
                widths[currofs] = charw;
                kerning[currofs] = kern;
            }
            ofs++;
            currofs++;
        }
        return w;
    }
    
    /**
     * Measure the length of the given text (in points), taking into account this style's
     * track kerning, font, and font size.
     * This method will not attempt to turn the text into 
     * ligatures before measuring it.
     * @param text the text to measure
     * @param offset position in the array of the first character to measure
     * @param length number of characters to measure
     * @return the length of the text in points, or <tt>0f</tt> if no font has been set
     */
    public float getTextLength(char[] text, int offset, int length) {
        if (getFont() == null) return 0f;
        if (!getFont().isHorizontal()) {
            throw new RuntimeException(strings[77]);
        }
        if (backupFonts != null) {
            return measureTextWithBackups(text, offset, length, null, null);
        }
        float total = (getFont().measure(text, offset, length) + trackKerning * (length - 1) / 1000f) * fontSize * textStretch;
        return total < 0 ? -total : total;
    }

    /**
     * Clone this style, giving the clone its own list of backup fonts
     */
    public Object clone() {
        PDFStyle style = null;
        try {
            style = (PDFStyle) super.clone();
            style.backupFonts = backupFonts == null ? null : new ArrayList(style.backupFonts);
        } catch (CloneNotSupportedException e) {
        }
        return style;
    }
    
    /**
     * Create a "superscript" clone of this PDFStyle 
     * by changing the fontsize and setting the
     * textrise to the values returned by {@link PDFFont#getSubscriptSize()}
     * and {@link PDFFont#getSuperscriptPosition()} for
     * the current font. If a font hasn't been set, the clone is unchanged.
     */
    public PDFStyle superscriptClone() {
        PDFStyle style = new PDFStyle(this);
        if (font != null) {
            style.fontSize *= font.getSubscriptSize();
            style.textRise = font.getSuperscriptPosition();
        }
        return style;
    }
    /**
     * Create a "subscript" clone of this PDFStyle 
     * by changing the fontsize and setting the
     * textrise to the values returned by {@link PDFFont#getSubscriptSize()}
     * and {@link PDFFont#getSubscriptPosition()} for
     * the current font. If a font hasn't been set, the clone is unchanged.
     */
    public PDFStyle subscriptClone() {
        PDFStyle style = new PDFStyle(this);
        if (font != null) {
            style.fontSize *= font.getSubscriptSize();
            style.textRise = font.getSubscriptPosition();
        }
        return style;
    }
    
    private boolean writePaintChange(PDFCanvas canvas, Paint style, Paint prev, boolean fill) {
        if (!style.equals(prev)) {
            if (style instanceof Color) {
                writeColor(canvas, (Color)style, prev instanceof Color? (Color)prev:null, fill);
            } else if (style instanceof GradientPaint) {
                GradientPattern pattern = GradientPattern.forPaint((GradientPaint)style);
                canvas.writeString(strings[76]);
                canvas.writeObject(pattern);
                canvas.writeString(strings[75]);
            } else if (style instanceof PDFPattern) {
                PDFCanvas pattern = ((PDFPattern)style).getCanvas();
                canvas.writeString(strings[76]);
                canvas.writeObject((PDFObject)pattern);
                canvas.writeString(strings[75]);
            }
            return true;
        }
        return false;
    }
    
    private void writeColor(PDFCanvas canvas, Color col, Color prev, boolean fill) {
        PdfColorSpace colorspace = PdfColorSpace.forColorSpace(col.getColorSpace());
        if (colorspace == PdfColorSpace.DEVICE_RGB) {
            canvas.getOutputProfile().writeOperator(12);
            canvas.writeFloat(col.getRed() / 255f); canvas.writeSpace();
            canvas.writeFloat(col.getGreen() / 255f); canvas.writeSpace();
            canvas.writeFloat(col.getBlue() / 255f);
            canvas.writeString(fill ? strings[81] : strings[83]);
        }
        else if (colorspace == PdfColorSpace.DEVICE_GRAY) {
            canvas.getOutputProfile().writeOperator(10);
            canvas.writeFloat(col.getRed() / 255f);
            canvas.writeString(fill ? strings[80] : strings[86]);
        } else if (colorspace == PdfColorSpace.DEVICE_CMYK) {
            canvas.getOutputProfile().writeOperator(13);
            float[] cmyk = new float[4];
            col.getColorComponents(cmyk);
            if (cmyk[0] == 0f && cmyk[1] == 0f && cmyk[2] == 0f) {
                canvas.writeFloat(1f-cmyk[3]);
                canvas.writeString(fill ? strings[80] : strings[86]);
            } else {
                canvas.writeFloat(cmyk[0]); canvas.writeSpace();
                canvas.writeFloat(cmyk[1]); canvas.writeSpace();
                canvas.writeFloat(cmyk[2]); canvas.writeSpace();
                canvas.writeFloat(cmyk[3]);
                canvas.writeString(fill ? strings[78] : strings[85]);
            }
        } else {
            if (!col.getColorSpace().equals(prev == null ? null : prev.getColorSpace())) {
                canvas.writeObject(colorspace);
                canvas.writeString(fill ? strings[79] : strings[87]);
            }
            float[] components = col.getColorComponents(null);
            for (int j=0;j<components.length;j++) {
                canvas.writeFloat(components[j]);
                canvas.writeSpace();
            }
            canvas.writeString(fill ? strings[84] : strings[82]);
        }
    }

    static final PDFDictionary createAlphaState(int stroke, int nonstroke) {
        if (stroke < 0) stroke = 0;
        if (stroke > 255) stroke = 255;
        if (nonstroke < 0) nonstroke = 0;
        if (nonstroke > 255) nonstroke = 255;
        PDFDictionary gs = new PDFDictionary(strings[90]);
        gs.putEntry(strings[88], new PDFNumber(stroke / 255f));
        gs.putEntry(strings[91], new PDFNumber(nonstroke / 255f));
        gs.putEntry(strings[89], PdfBoolean.FALSE);
        return gs;
    }
    
    /*
     * Write the operators needed to change from the previous style to this one,
     * and update the previous style to match.
     */
    void writeDifference(PDFStyle prev, PDFCanvas canvas) {
        boolean needupdate = false;
        if (prev == this) return;

        if (getLineAlpha() != prev.getLineAlpha() || getFillAlpha() != prev.getFillAlpha()) {
            canvas.writeObject(createAlphaState(getLineAlpha(), getFillAlpha()));
            canvas.writeString(strings[21]);
        }
        
        if (getFillColor() != null && writePaintChange(canvas, getFillColor(), prev.getFillColor(), true)) {
            prev.setFillColor(getFillColor());
            needupdate = true;
        }
        if (getLineColor() != null && writePaintChange(canvas, getLineColor(), prev.getLineColor(), false)) {
            prev.setLineColor(getLineColor());
            needupdate = true;
        }
        if (font != null) {
            if (font != prev.getFont() || fontSize != prev.fontSize) {
                canvas.writeObject(font);
                canvas.writeFloat(fontSize);
                canvas.writeString(strings[3]);
                needupdate = true;
                prev.setFont(font, fontSize);
            }
	        if (textStretch != prev.textStretch) {
	            canvas.writeFloat(textStretch * 100);
	            canvas.writeString(strings[17]);
	            prev.textStretch = textStretch;
	            needupdate = true;
	        }
            if (textRise != prev.textRise) {
                canvas.writeFloat(textRise*fontSize);
                canvas.writeString(strings[19]);
                prev.textRise = textRise;
                needupdate = true;
            }
            if (fontStyle != prev.fontStyle) {
                canvas.writeInt(fontStyle);
                canvas.writeString(strings[15]);
                prev.fontStyle = fontStyle;
                needupdate = true;
            }
        }
        if (lineDashPhase != prev.lineDashPhase || lineDashOn != prev.lineDashOn || lineDashOff != prev.lineDashOff) {
            PdfArray dash = new PdfArray(2);
            if (lineDashOn != 0f && lineDashOff != 0f) {
                dash.add(new PDFNumber(lineDashOn));
                dash.add(new PDFNumber(lineDashOff));
            }
            canvas.writeObject(dash);
            canvas.writeFloat(lineDashPhase);
            canvas.writeString(strings[22]);
            prev.lineDashOn = lineDashOn;
            prev.lineDashOff = lineDashOff;
            prev.lineDashPhase = lineDashPhase;
            needupdate = true;
        }
        if (lineCap != prev.lineCap) {
            canvas.writeInt(lineCap);
            canvas.writeString(strings[20]);
            prev.lineCap = lineCap;
            needupdate = true;
        }
        if (lineJoin != prev.lineJoin) {
            canvas.writeInt(lineJoin);
            canvas.writeString(strings[18]);
            prev.lineJoin = lineJoin;
            needupdate = true;
        }
        if (lineWeighting != prev.lineWeighting) {
            canvas.writeFloat(lineWeighting);
            canvas.writeString(strings[16]);
            prev.lineWeighting = lineWeighting;
            needupdate = true;
        }
        if (needupdate) canvas.writeString("\n");
    }

    /** Return a description of the settings of this style that differ from the defaults. */
    public String toString() {
        final String[] aligns = new String[] { "", strings[41], strings[40], "", strings[25], "", "", "", strings[34] };
        final String[] valigns = new String[] { "", strings[28], strings[24], "", strings[50] };
        final String[] caps = new String[] { "", strings[26], strings[38] };
        final String[] joins = new String[] { "", strings[26], strings[42] };
        final String[] fontstyles = new String[] { "", strings[52], strings[62], strings[43] };
        final String[] formstyle = new String[] { strings[27], strings[44], strings[56], strings[55], strings[30], strings[59], strings[52] };
        String ret = strings[61] + Integer.toHexString(System.identityHashCode(this)) + " ";
        if (lineColor != null) {
            ret += strings[49] + colorToHex(lineColor) + " ";
        }
        if (fillColor != null) {
            ret += strings[51] + colorToHex(fillColor) + " ";
        }
        if (font != null) {
            ret += strings[31] + font + " ";
        }
        if ((textAlign & 0xf) != 0 && font != null) {
            ret += strings[33] + aligns[textAlign&0xf] + " ";
        }
        if ((textAlign & (TEXTALIGN_MIDDLE|TEXTALIGN_TOP|TEXTALIGN_BOTTOM)) != 0 && font != null) {
            ret += strings[37] + valigns[(textAlign&(TEXTALIGN_MIDDLE|TEXTALIGN_TOP|TEXTALIGN_BOTTOM))>>4] + " ";
        }
        if (textLineSpacing != 1f) {
            ret += strings[39] + textLineSpacing + " ";
        }
        if (justificationRatio != 0.5) {
            ret += strings[58] + justificationRatio + " ";
        }
        if (lineCap != LINECAP_BUTT) {
            ret += strings[48] + caps[lineCap] + " ";
        }
        if (lineJoin != LINEJOIN_MITER) {
            ret += strings[57] + joins[lineJoin] + " ";
        }
        if (fontStyle != FONTSTYLE_FILLED) {
            ret += strings[29] +  fontstyles[fontStyle] + " ";
        }
        if (textUnderline) {
            ret += strings[53];
        }
        if (textRise != 0f) {
            ret += strings[63] + textRise + " ";
        }
        if (textStretch != 1f) {
            ret += strings[54] + textStretch + " ";
        }
        if (formRadioButtonStyle != FORMRADIOBUTTONSTYLE_CIRCLE) {
            ret += strings[32] + Integer.toHexString(formRadioButtonStyle) + " ";
        }
        if (formCheckboxStyle != FORMRADIOBUTTONSTYLE_CHECK) {
            ret += strings[45] + Integer.toHexString(formCheckboxStyle) + " ";
        }
        if (formStyle != FORMSTYLE_SOLID) {
            ret += strings[36] + formstyle[formStyle] + " ";
        }
        if (lineWeighting != 1f) {
            ret += strings[35] + lineWeighting + " ";
        }
        if (lineDashOn != 0f && lineDashOn != 0f) {
            ret += strings[47] + lineDashOn + " " + lineDashOff + strings[60] + lineDashPhase + strings[46];
        }
        return ret.substring(0, ret.length()-1) + "";
    }
    private static final String colorToHex(Paint color) {
        final char[] hex = {};
        if (color instanceof Color) {
            if (color == null) return strings[74];
            return "" +
                hex[((Color)color).getRed() >> 4] +
                hex[((Color)color).getRed() & 0xf] +
                hex[((Color)color).getGreen() >> 4] +
                hex[((Color)color).getGreen() & 0xf] +
                hex[((Color)color).getBlue() >> 4] +
                hex[((Color)color).getBlue() & 0xf];
        } else {
            return color.toString();
        }
    }
    
    /*
     * Build a style from the default appearance string of an annotation or form field,
     * looking in the parent fields if the annotation doesn't have one itself.
     */
    static PDFStyle fromAnnotation(PDFDictionary annot) {
        PDFStyle ret = null;
        PDFString text = annot.getString(strings[2]);
        if (text == null && annot instanceof FormField) {
            PDFDictionary parent = annot.getDictionary(strings[64]);
            while (parent != null && !parent.containsKey2(strings[2])) {
                parent = parent.getDictionary(strings[64]); 
            }
            text = parent == null ? new PDFString(strings[72], FontEncoding.DEFAULT) : parent.getString(strings[2]);
        } 
        if (text != null) {
            String fontname = null;
            float fontsize = 0f;
            Color col = CMYKColorSpace.BLACK;
        
            ret = new PDFStyle();
            List<String> tokens = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(text.asText(FontEncoding.DEFAULT), " ");
            while (st.hasMoreTokens()) tokens.add(st.nextToken());
            String[] da = tokens.toArray(new String[0]);
            for (int j=0;j<da.length;j++) {
                if (da[j].equals(strings[67])) {
                    fontsize = Float.parseFloat(da[j-1]);
                    fontname = PDFName.unescape(da[j-2]);
                } else if (da[j].equals("")) {
                    float r = Float.parseFloat(da[j-1]);
                    if (r == 0f) col = CMYKColorSpace.BLACK;
                    else col = CMYKColorSpace.getColor(0f,0f,0f,1f-r);
                } else if (da[j].equals(strings[69])) {
                    float r = Float.parseFloat(da[j-3]);
                    float gr = Float.parseFloat(da[j-2]);
                    float b = Float.parseFloat(da[j-1]);

                    if (r+gr+b == 0f) col = Color.black;
                    else col = new Color(r,gr,b);
                }
            }
            if (annot instanceof FormField) {
                fontname = strings[71];
            }
            PDFDictionary f = (PDFDictionary)annot.findFieldValue(strings[73], fontname);
            PDFFont font = PDFNormalizer.getFont(f, annot.getDocument().getFontCache(), true);
            if (font == null) {
                PDFFont sf = StandardFont.forName(fontname);
                if (sf == null) {
                    sf = StandardCJKFont.fromName(fontname);
                    if (sf == null) {
                        if (System.getProperty(strings[65]) == null && System.getProperty(strings[70]) == null) {
                            System.err.println(strings[66]+fontname+strings[68]);
                        }
                        sf = new StandardFont(4);
                    }
                }
                font = Form.cachedFont(sf);
            }
            annot.getDocument().getFontCache().cacheFont(f, font);
            ret.setFillColor(col);
            ret.setFont(font, fontsize);
            if (((annot instanceof FormText) || (annot instanceof WidgetAnnotation && ((WidgetAnnotation)annot).getField() instanceof FormText)) && annot.lookupNumber("") != null) {
                int align = annot.lookupNumber("").toInt();
                ret.setTextAlign(align == 2 ? TEXTALIGN_RIGHT : align == 1 ? TEXTALIGN_CENTER : TEXTALIGN_LEFT);
            }
        }
        return ret;
    }

    /*
     * Write the font, size, fill color and alignment of the style into the
     * default appearance of an annotation or form field.
     */
    static void applyToAnnotation(PDFDictionary annot, PDFStyle style) {
        if (style != null) {
            Color col = (Color)style.getFillColor();
            ByteArrayOutputStream buf = new ByteArrayOutputStream(30);
            try {
                PDFName.writeName(style.getFont().getFontName(), buf);
                buf.write(' ');
                PDFNumber.writeFloat(style.getFontSize(), buf);
                PDFObject.writeOperator(strings[3], buf);
                if (col.getColorSpace().getNumComponents() == 1) {
                    PDFNumber.writeFloat(col.getColorComponents(null)[0], buf);
                    PDFObject.writeOperator(strings[0], buf);
                } else {
                    PDFNumber.writeFloat(col.getRed()/255f, buf);
                    buf.write(' ');
                    PDFNumber.writeFloat(col.getGreen()/255f, buf);
                    buf.write(' ');
                    PDFNumber.writeFloat(col.getBlue()/255f, buf);
                    PDFObject.writeOperator(strings[1], buf);
                }
            } catch (IOException e) { }
            annot.putEntry(strings[2], new PDFString(buf.toByteArray()));
            annot.removeEntry("");
            if ((annot instanceof FormText) || (annot instanceof WidgetAnnotation && ((WidgetAnnotation)annot).getField() instanceof FormText)) {
                int align = style.getTextAlign() & 0xf;
                if (align == PDFStyle.TEXTALIGN_RIGHT) annot.putEntry("", new PDFNumber(2));
                else if (align == PDFStyle.TEXTALIGN_CENTER) annot.putEntry("", new PDFNumber(1));
            }
        }
    }

    private static char[] toKeyChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] = (char)(chars[0] ^ 0x02);
        return chars;
    }
    
    private static String decodeString(char[] s) {
        for (int i=0,l=s.length;i<l;i++) {
            int k = 0;
            switch (i%5) {
                case 3:
                    k = 0x33;
                    break;
                case 0:
                    k = 0x46;
                    break;
                case 2:
                    k = 0x58;
                    break;
                case 1:
                    k = 0x0b;
                    break;
                default:
                    k = 0x02;
                    break;
            }
            s[i] ^= k;
        }
        return new String(s).intern();
    }
    private static String[] strings = new String[] {
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
    };    
}

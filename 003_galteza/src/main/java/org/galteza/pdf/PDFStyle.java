package org.galteza.pdf;

import java.awt.Color;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * <p>A collection of styling information for text and graphics.</p>
 *
 * <p>A PDFStyle consists of:</p>
 * <ul>
 *  <li>The font and font size used for drawing text</li>
 *  <li>The fill and line colors used for drawing lines, shapes and text</li>
 *  <li>Font style and text alignment and spacing options</li>
 *  <li>Line cap and style options used when drawing rectangles, ellipses, polygons etc</li>
 *  <li>Miscellaneous other options.</li>
 * </ul>
 *
 * <p>Methods exist that create and return a new style with
 * some modification of an existing style - currently either {@link #superscriptClone}
 * or {@link #subscriptClone}. These methods are useful when adding superscripted
 * or subscripted text.</p>
 *
 * @see PDFCanvas
 * @see PDF
 */
public class PDFStyle implements Cloneable
{
	/**
	 * Align text to the left margin.
	 */
	public static final int TEXTALIGN_LEFT = 1;
	/**
	 * Align text to the right margin.
	 */
	public static final int TEXTALIGN_RIGHT = 2;
	/**
	 * Align text to the centre of the current left and right margins.
	 */
	public static final int TEXTALIGN_CENTER = 4;
	/**
	 * Package-private alternate spelling with the same value as TEXTALIGN_CENTER.
	 */
	static final int TEXTALIGN_CENTRE = TEXTALIGN_CENTER;
	/**
	 * Align text to both left and right margins.
	 */
	public static final int TEXTALIGN_JUSTIFY = 8;
	
	/**
	 * Use a butt end (square end exactly at end point) for stroked line caps. The default.
	 */
	public static final int LINECAP_BUTT = 0;
	/**
	 * Use a round end (semi-circular extending past end point) for stroked line caps.
	 */
	public static final int LINECAP_ROUND = 1;
	/**
	 * Use a square end (square extending past end point) for stroked line caps.
	 */
	public static final int LINECAP_SQUARE = 2;
	/**
	 * Use a pointed corner where consecutive line segments meet. The default.
	 */
	public static final int LINEJOIN_MITER = 0;
	/**
	 * Use a rounded corner where consecutive line segments meet.
	 */
	public static final int LINEJOIN_ROUND = 1;
	/**
	 * Use a bevel (a small "flat" between consecutive lines) for stroked
	 * line joins.
	 */
	public static final int LINEJOIN_BEVEL = 2;
	/**
	 * Fill the font characters normally. The default.
	 */
	public static final int FONTSTYLE_FILLED = 0;
	/**
	 * Stroke the font character outlines only.
	 */
	public static final int FONTSTYLE_OUTLINE = 1;
	/**
	 * Fill then stroke the font character outlines.
	 */
	public static final int FONTSTYLE_FILLEDOUTLINE = 2;
	/**
	 * Invisible text.
	 */
	public static final int FONTSTYLE_INVISIBLE = 3;

	/**
	 * For methods that use winding, use the nonzero winding rule
	 * to decide whether a point is filled. The default.
	 */ 
	public static final int PAINTMETHOD_NONZEROWINDING = 0;
	/**
	 * For methods that use winding, consider the path to be filled
	 * if the edges cross an odd number of times.
	 */
	public static final int PAINTMETHOD_EVENODD = 1;
	
	private float lineWeight, fontSize, textLineSpacing, textRise, textIndent;
	private Color fillColor, lineColor;
	private PDFFont font;
	private float[] lineDashPattern;
	/**
	 * A textAlign of 0 means "not chosen yet". applyLocaleDefaults and getTextAlign both treat 0
	 * as unset and replace it.
	 */
	private int textAlign, formStyle, lineCap, lineJoin, fontStyle, paintMethod;
	private float textJustificationRatio, lineDashPhase, trackKerning;
	private boolean textUnderline, textStrikeOut;
	private Locale locale;

	/**
	 * This is one shared instance, so a setter called on it changes the style for every user of
	 * LINKSTYLE.
	 */
	public static final PDFStyle LINKSTYLE = new PDFStyle();
	static {
		LINKSTYLE.setTextUnderline(true);
	}

	public static final int FORMSTYLE_SOLID = 0;
	public static final int FORMSTYLE_INSET = 1;
	public static final int FORMSTYLE_BEVEL = 2;
	public static final int FORMSTYLE_UNDERLINE = 3;

	/**
	 * Create a new PDFStyle with default values.
	 */
	public PDFStyle()
	{
		setLineWeighting(1);
		setLineDash(0,0,0);
		setTextRise(0);
		setTextLineSpacing(1);
		setTextUnderline(false);
		setTextStrikeOut(false);
		setTextJustificationRatio(0.5f);
		// Alignment stays at 0 so that applyLocaleDefaults can still pick one from the document
		// locale.
		setTextAlign(0);
		setTrackKerning(0);
		setFontStyle(0);
		locale = Locale.getDefault();
		setPaintMethod(0);
	}

	void applyLocaleDefaults(PDF pdf)
	{
		// The locale is always replaced. The alignment changes only when none has been set, so an
		// explicit setTextAlign is never overridden.
		locale = pdf.getLocale();
		if (textAlign == 0) {
			// Java's Locale has long reported the old codes "iw" and "ji" for Hebrew and Yiddish,
			// so both the old and new codes are tested.
			if (locale.getLanguage().equals("yi")
				|| locale.getLanguage().equals("ar")
				|| locale.getLanguage().equals("iw")
				|| locale.getLanguage().equals("he")
				|| locale.getLanguage().equals("ui")
				|| locale.getLanguage().equals("ji")
				|| locale.getLanguage().equals("ur")) {
				// Hebrew, Arabic, Yiddish, Urdu
				setTextAlign(PDFStyle.TEXTALIGN_RIGHT);
			} else if (locale.getLanguage().equals("ja")
				|| locale.getLanguage().equals("zh")
				|| locale.getLanguage().equals("ko")) {
				// Japanese, Chinese, Korean
				setTextAlign(PDFStyle.TEXTALIGN_LEFT);
			} else {
				// Western languages - left-to-right
				setTextAlign(PDFStyle.TEXTALIGN_JUSTIFY);
			}
		}
	}

	/**
	 * Sets the text line justification ratio. This is the amount of space
	 * in a justified text line that is made up by the inter-word spaces rather than
	 * the inter-character spaces. A compromise of 0.5 is the default.
	 * @param ratio a value between 0 and 1 representing the ratio.
	 */
	public void setTextJustificationRatio(float ratio)					{ textJustificationRatio = Math.min(Math.max(0, ratio) , 1); }

	/**
	 * Specify whether to underline or not.
	 * @param value true to underline text when drawing, false to not.
	 */
	public void setTextUnderline(boolean value)							{ textUnderline = value; }

	/**
	 * Specify whether to draw strike-out or not.
	 * @param value true to draw a line through the middle of text when drawing, false to not.
	 */
	public void setTextStrikeOut(boolean value)							{ textStrikeOut = value; }

	/**
	 * Sets the style to be used relevant to the end of stroked lines or poly-lines.
	 * Basically shows whether the last point should be butt-ended, round-ended or square-ended,
	 * although the default is LINECAP_BUTT which is suitable for most purposes.
	 *
	 * @param value LINECAP_BUTT, LINECAP_ROUND or LINECAP_SQUARE.
	 */
	public void setLineCap(int value) 	 { lineCap = value; }

	/**
	 * Sets the style for drawing consecutive points along a poly-line
	 *
	 * @param value LINEJOIN_MITER for pointed corners, LINEJOIN_ROUND for rounded corners or
	 * LINEJOIN_BEVEL for bevelled corners.
	 */
	public void setLineJoin(int value)	{ lineJoin = value; }

	/**
	 * Sets the dash pattern for stroked lines. The pattern consists of a dash
	 * of length "dash", followed by a space of length "space", repeated.
	 * The "phase" value moves the pattern along the line.
	 *
	 * The default PDFStyle value is no dash.
	 *
	 * @param dash the length of a single dash
	 * @param space the length of the space between two dashes
	 * @param phase the value used to move the whole pattern along the line
	 */
	public void setLineDash(float dash, float space, float phase)
	{
		lineDashPattern	= new float[] { dash, space };
		lineDashPhase = phase;
	}

	/**
	 * Set the weight to use for stroked lines. The default is 1.0.
	 *
	 * @param w the weight to use
	 */
	public void setLineWeighting(float w)			{ lineWeight = w; }

	/**
	 * Set the multiplier to the font's default line spacing. 1.0 (the default)
	 * indicates single spacing.
	 *
	 * @param value the line spacing
	 **/
	public void setTextLineSpacing(float value)		{ textLineSpacing = value; }

	/**
	 * Set the alignment of text. The default is TEXTALIGN_JUSTIFY for
	 * western languages, TEXTALIGN_LEFT for Japanese, Chinese and Korean,
	 * and TEXTALIGN_RIGHT for right-to-left languages (eg Arabic).
	 *
	 * @param value one of TEXTALIGN_LEFT, TEXTALIGN_RIGHT, TEXTALIGN_CENTER or TEXTALIGN_JUSTIFY
	 */
	public void setTextAlign(int value)			{ textAlign = value; }

	/**
	 * Set rise to vertically shift the text. Negative values represent shifting
	 * the text down, positive up.
	 *
	 * @param rise the distance to move the text by
	 */
	public void setTextRise(float rise)			{ textRise = rise; }

	/**
	 * Set the color to fill areas of text and graphics shapes with
	 *
	 * @param value the color to fill areas with
	 */
	public void setFillColor(Color value)		{ fillColor = value; }

	/**
	 * Set the color to draw outlines with
	 *
	 * @param value the color to draw outline strokes with
	 */
	public void setLineColor(Color value)		{ lineColor = value; }

	/**
	 * Set the method of filling or clipping shapes, either nonzero winding
	 * or even/odd.
	 *
	 * @param method The method to use when filling polygons
	 */
	public void setPaintMethod(int method) { this.paintMethod = method; }
	
	/**
	 * Set the font and fontsize to use when drawing text.
	 *
	 * @param font the Font to use when drawing text
	 * @param size the size of the font
	 */
	public void setFont(PDFFont font, float size)	{ this.font = font; this.fontSize = size; }

	/**
	 * Set the style to fill out the characters with. The default is
	 * FONTSTYLE_FILLED.
	 *
	 * @param style the type of style to use - one of FONTSTYLE_FILLED,
	 * FONTSTYLE_OUTLINE, FONTSTYLE_FILLEDOUTLINE or FONTSTYLE_INVISIBLE
	 */
	public void setFontStyle(int style)					{ this.fontStyle = style; }

	/**
	 * Set the indent for the first line of a paragraph.
	 * @param value the indent for the first line. Can be a negative value
	 * to indicate a negative paragraph indent.
	 */
	public void setTextIndent(float value)	{ this.textIndent = value; }

	/**
	 * Gets the length of the specified text, if it was to be drawn
	 * using the font and fontsize of this PDFStyle object.
	 *
	 * @param text the text to get the measurement of
	 * @return the length of the text
	 */
	public float getTextLength(String text)			{ return measureWidth(text,false); }
	float measureWidth(String s, boolean isGlyphs)
	{
		// With a vertical font the width is measured top to bottom. The difference can come out
		// negative depending on direction, so its absolute value is returned, and the result is 0
		// when no font is set.
		float f = (font == null) ? 0 : (getFont().isHorizontal() ? (measureRight(s,isGlyphs)-measureLeft(s,isGlyphs)) : (measureBottom(s,isGlyphs)-measureTop(s,isGlyphs)));
		return (f < 0) ? -f : f;
	}

	/**
	 * Get the distance the text would extend to the left of the origin when
	 * drawn at 0,0.
	 *
	 * @param text the text to get the measurement of.
	 */
	public float getTextLeft(String text)			{ return measureLeft(text,false); }
	float measureLeft(String s, boolean isGlyphs)
	{
		if (font == null) {
			return 0;
		}
		if (!isGlyphs) {
			// Plain text is passed through the font's ligature substitution for the style's
			// locale. When isGlyphs is true the string is taken as already substituted and is
			// measured unchanged.
			s = font.ligaturize(s, locale);
		}
		return font.getLeft(s) * fontSize;
	}

	/**
	 * Get the distance the text would extend to the right of the origin when
	 * drawn at 0,0.
	 *
	 * @param text the text to get the measurement of.
	 */
	public float getTextRight(String text)			{ return measureRight(text,false); }
	float measureRight(String s, boolean isGlyphs)
	{
		if (font == null) {
			return 0;
		}
		if (!isGlyphs) {
			s = font.ligaturize(s, locale);
		}
		// Track kerning is added only along the direction of advance: here for horizontal fonts,
		// in measureTop and measureBottom for vertical ones. For example, 10 characters with
		// kerning 50 at 12pt add 10 * 50 / 1000 * 12 = 6.
		return (font.getRight(s) + (!font.isHorizontal() ? 0 : (s.length() * trackKerning / 1000f))) * fontSize;
	}

	/**
	 * Get the distance the text would extend above the origin when
	 * drawn at 0,0.
	 *
	 * @param text the text to get the measurement of.
	 */
	public float getTextTop(String text)			{ return measureTop(text,false); }
	float measureTop(String s, boolean isGlyphs)
	{
		if (font == null) {
			return 0;
		}
		if (!isGlyphs) {
			s = font.ligaturize(s, locale);
		}
		return (font.getTop(s) + (font.isHorizontal() ? 0 : (s.length() * trackKerning / 1000f))) * fontSize;
	}

	/**
	 * Get the distance the text would extend below the origin when
	 * drawn at 0,0.
	 *
	 * @param text the text to get the measurement of.
	 */
	public float getTextBottom(String text)			{ return measureBottom(text,false); }
	float measureBottom(String s, boolean isGlyphs)
	{
		if (font == null) {
			return 0;
		}
		if (!isGlyphs) {
			s = font.ligaturize(s, locale);
		}
		return (font.getBottom(s) + (font.isHorizontal() ? 0 : (s.length() * trackKerning / 1000f))) * fontSize;
	}

	/**
	 * Get the font leading height: the font's default leading multiplied by
	 * the font size and the text line spacing.
	 *
	 * @return the line spacing for the font, or 0 if no font is set
	 **/
	public float getFontLeading()			{ return (font == null) ? 0 : (font.getDefaultLeading() * getFontSize() * getTextLineSpacing()); }

	/**
	 * Get the weight to use for stroked lines.
	 *
	 * @return the line weight to use
	 */
	public float getLineWeighting()				{ return lineWeight; }

	/**
	 * Get the method of filling or clipping shapes. This happens when
	 * a shape has more than one edge, and can be set to either nonzero winding (the default)
	 * or even/odd.
	 *
	 * @return the method to use when filling or clipping shapes with multiple edges
	 */
	public int getPaintMethod()	{ return paintMethod; }
	
	/**
	 * Get the distance between lines
	 *
	 * @return the relative line spacing of text on this PDFStyle.
	 **/
	public float getTextLineSpacing()			{ return textLineSpacing; }

	/**
	 * Get the amount of space between words to use when justifying text.
	 *
	 * @return a ratio between 0 and 1
	 */
	public float getTextJustificationRatio()		{ return textJustificationRatio; }

	/**
	 * Get whether to underline when drawing text
	 *
	 * @return whether to underline text or not
	 */
	public boolean getTextUnderline()			{ return textUnderline; }

	/**
	 * Get whether to draw a horizontal line through the middle of text when drawing text
	 *
	 * @return whether to strike out text or not
	 */
	public boolean getTextStrikeOut()			{ return textStrikeOut; }

	/**
	 * Get the color to fill areas of shapes with
	 *
	 * @return the color filled areas or text will be drawn in
	 */
	public Color getFillColor()					{ return fillColor; }

	/**
	 * Get the color that outlines are drawn with
	 *
	 * @return the color outlines or text will be drawn in
	 */
	public Color getLineColor()					{ return lineColor; }

	/**
	 * Get the font to draw text in using this PDFStyle.
	 *
	 * @return the font to use when drawing text.
	 */
	public PDFFont getFont()						{ return font; }

	/**
	 * Get the size of the font when used to draw text using this PDFStyle.
	 *
	 * @return the size of the font.
	 */
	public float getFontSize()					{ return fontSize; }

	/**
	 * The style to use when drawing consecutive points along a poly-line
	 *
	 * @return one of LINEJOIN_MITER, LINEJOIN_ROUND or LINEJOIN_BEVEL.
	 */
	public int getLineJoin()					{ return lineJoin; }

	/**
	 * Get the style to use relevant to the end of stroked lines or poly-lines.
	 *
	 * @return One of LINECAP_BUTT, LINECAP_ROUND or LINECAP_SQUARE
	 */
	public int getLineCap()						{ return lineCap; }

	/**
	 * Gets the dash pattern for stroked lines.
	 *
	 * @return the dash pattern as an array of two numbers - the length of a dash, and the length of a space between two dashes.
	 */
	public float[] getLineDashPattern()			{ return lineDashPattern; }

	/**
	 * Gets the dash phase for stroked lines. The "phase" value gets added to the position of the dash
	 * moving the pattern further along the line (or, if negative, back).
	 *
	 * @return the dash phase.
	 */
	public float getLineDashPhase()				{ return lineDashPhase; }

	/**
	 * Get the alignment of text that is drawn in using this style.
	 *
	 * @return one of TEXTALIGN_LEFT, TEXTALIGN_RIGHT, TEXTALIGN_CENTER or TEXTALIGN_JUSTIFY
	 */
	public int getTextAlign()					{
		// This getter writes the default back into the field, so after the first call
		// applyLocaleDefaults no longer sees 0 and leaves the alignment alone.
		if(textAlign == 0) textAlign = TEXTALIGN_JUSTIFY; //default
		return textAlign;
	}

	/**
	 * Gets the style that was set by setFontStyle()
	 *
	 * @see #setFontStyle
	 * @return one of FONTSTYLE_FILLED, FONTSTYLE_OUTLINE, FONTSTYLE_FILLEDOUTLINE or FONTSTYLE_INVISIBLE
	 */
	public int getFontStyle()					{ return fontStyle; }
	
	/**
	 * Gets the text rise set by setTextRise().
	 * @return the text rise. Positive indicates text moves
	 * up, negative that it moves down.
	 */

	public float getTextRise()					{ return textRise; }

	/**
	 * set intercharacter spacing when drawing text
	 * @param value - value in thousandths of an em
	 */
	public void setTrackKerning(float value)		{ trackKerning = value; }

	/**
	 * Gets the kerning distance
	 * @return  the kerning distance where 1000 is an Em
	 */
	public float getTrackKern()								{ return trackKerning; }

	/**
	 * Gets the indent for the first line of a paragraph.
	 * @return the indent for the first line of a paragraph. Will be a negative number if
	 * a negative indent is set.
	 */
	public float getTextIndent()				{ return textIndent; }
	
	/**
	 * Returns a copy of this object
	 * @return a copy of this object
	 */
	public Object clone() {
		Object o = null;
		try {
		// Object.clone copies fields shallowly, so the clone shares the font, locale and dash
		// array. setLineDash assigns a new array rather than editing the shared one. The catch
		// cannot fire because this class implements Cloneable.
		o = super.clone();
		} catch (CloneNotSupportedException e) {}
		 return o;
	}

	/* Set the form style being used.
	 */
	public void setFormStyle(int style) { this.formStyle = style; }
	
	/**
	 * Gets the style as it was set by calling setFormStyle().
	 */
	public int getFormStyle() { return formStyle; }


	/**
	 *
	 * Returns a copy of this object - returns clone()
	 * @return a copy of this object
	 */
	public PDFStyle styleClone() {
		return (PDFStyle)this.clone();
	}

	/**
	 * Create a new PDFStyle, with the same settings and properties
	 * as this one, but that will draw text with the font's
	 * superscript size and position.
	 */
	public PDFStyle superscriptClone()
	{
		PDFStyle s = styleClone();
		// Without a font the clone is returned with the same size and rise.
		if (font != null) {
			s.fontSize *= font.getSubscriptSize();
			s.textRise = font.getSuperscriptPosition();
		}
		return s;
	}

	/**
	 * Create a new PDFStyle, with the same settings and properties
	 * as this one, but that will draw text with the font's
	 * subscript size and position.
	 */
	public PDFStyle subscriptClone()
	{
		PDFStyle s = styleClone();
		if (font != null) {
			s.fontSize *= font.getSubscriptSize();
			s.textRise = font.getSubscriptPosition();
		}
		return s;
	}

	/**
	 * Gets a description of the style as a String, for informational purposes only.
	 * @return the style as a string.
	 */
	public String toString()
	{
		// Indexed by the flag values 1, 2 and 4. The check below leaves out 0 and
		// TEXTALIGN_JUSTIFY (8), so the index stays inside the array.
		String[] xalign = { "", "left", "right", "", "center" };
		// These arrays are indexed directly by the constant values, and index 0, the default, is
		// never printed.
		String[] xcap = { "", "round", "square" };
		String[] xjoin = { "", "round", "bevel" };
		String[] xstyle = { "", "outline", "filledoutline", "invisible" };
		String s = "<pdfstyle ";
		if (lineColor != null) {
			s += "line="+toHexColor(lineColor)+" ";
		}
		if (fillColor != null) {
			s += "fill="+toHexColor(fillColor)+" ";
		}
		if (font != null) {
			s += "font="+font.getEntry("BaseFont")+"-"+fontSize+"pt ";
		}
		if (textAlign != PDFStyle.TEXTALIGN_JUSTIFY && font!=null && textAlign != 0) {
			s += "align="+xalign[textAlign] + " ";
		}
		if (textJustificationRatio != 0.5) {
			s += "justratio="+textJustificationRatio + " ";
		}
		if (lineCap != 0) {
				s += "linecap="+xcap[lineCap] + " ";
		}
		if (lineJoin != 0) {
			s += "linejoin="+xjoin[lineJoin] + " ";
		}
		if (fontStyle != 0) {
			s += "fontstyle="+xstyle[fontStyle] + " ";
		}
		if (textUnderline) {
			s += "underline=on ";
		}
		if (lineWeight != 1) {
			s += "lineweight="+lineWeight + " ";
		}
		if (lineDashPattern[0] != 0 || lineDashPattern[1] != 0) {
			s += "linedash=["+lineDashPattern[0]+" "+lineDashPattern[1]+" ph="+lineDashPhase + "] ";
		}
		// Removes the trailing space. A default style with no colours or font prints as
		// "<pdfstyle>".
		s = s.substring(0, s.length() - 1) + ">";
		return s;
	}
	private String toHexColor(Color c) {
		final char[] hex = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		// Each 0..255 channel is split into its high and low nibbles. For example, red 200 (0xC8)
		// gives "C8".
		return (c == null) ? "null" : (
			"#"
			+ hex[c.getRed() >> 4]
			+ hex[c.getRed() & 0xF]
			+ hex[c.getGreen() >> 4]
			+ hex[c.getGreen() & 0xF]
			+ hex[c.getBlue() >> 4]
			+ hex[c.getBlue() & 0xF]
		);
	}
	/**
	 * Parses a small subset of a PDF content stream written in postfix order. Operands are pushed
	 * on a stack until an operator pops them. Unknown operators and their operands simply stay on
	 * the stack.
	 */
	PDFStyle(String text, PdfDictionary resources)
	{
		this();
		Stack args = new Stack();
		PDFFont f;
		StringTokenizer st = new StringTokenizer(text," \n\t\r",false);
		while(st.hasMoreTokens()) {
			String cmd = st.nextToken();
			if (cmd.equals("Tf")) {
				// Operands are popped in reverse order. "/F1 12 Tf" gives size 12 first, then the
				// name "F1" once the leading '/' is stripped.
				float fsize = Float.parseFloat((String)args.pop());
				String id = ((String)args.pop()).substring(1);
				Object t = resources.getDictionary("Font").getDictionary(id);
				// A font resource that is not a PDFFont is replaced by a StandardFont after a
				// warning is printed, so parsing carries on.
				if (t instanceof PDFFont) {
					f = (PDFFont)t;
					f.rejectFormUse();
				} else {
					String name = (((PdfDictionary)t).getEntry("BaseFont")!=null)?(((PDFName)((PdfDictionary)t).getEntry("BaseFont")).getContent()):null;
					System.err.println("WARNING: Can't use font \""+name+"\" in Form - substituting Helvetica");
					f = new StandardFont(7);
				}
				setFont(f, fsize);
			} else if (cmd.equals("g")) {
				float fill = Float.parseFloat((String)args.pop());
				setFillColor(new Color(fill, fill, fill));
			} else if (cmd.equals("G")) {
				float line = Float.parseFloat((String)args.pop());
				setLineColor(new Color(line, line, line));
			} else if (cmd.equals("rg")) {
				// Popped from last to first. "1 0 0 rg" gives red 1, green 0, blue 0. Color
				// rejects any component outside 0..1.
				float blue = Float.parseFloat((String)args.pop());
				float green = Float.parseFloat((String)args.pop());
				float red = Float.parseFloat((String)args.pop());
				setFillColor(new Color(red, green, blue));
			} else if (cmd.equals("RG")) {
				float blue = Float.parseFloat((String)args.pop());
				float green = Float.parseFloat((String)args.pop());
				float red = Float.parseFloat((String)args.pop());
				setLineColor(new Color(red, green, blue));
			} else if (cmd.equals("w")) {
				setLineWeighting(Float.parseFloat((String)args.pop()));
			} else {
				args.push(cmd);
			}
		}
	}
}

package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;

import org.galteza.util.SuperBitSet;

/**
This class represents the style of an element - its color and font.

<p>Styles can specify these properties:
<dl>
<dt><b>Color</b>
<dd>The color to draw the element.
<dt><b>Align</b>
<dd>The vertical alignment to use for text (bitwise-or of Style.TOP, Style.MIDDLE and Style.BOTTOM)
<dd>The horizontal alignment to use for text (Style.LEFT, Style.CENTER and Style.RIGHT)
<dt><b>FontSize</b>
<dd>The size of the font to set
<dd>The name of a font to set
<dt><b>FontStyle</b>
<dd>Any font style (bold, italic) to apply
</dl>

@see org.galteza.graph.Graph
 */

public class Style {

	/**
	 * Alignment bit flags, combined with bitwise-or: one vertical (TOP, MIDDLE, BOTTOM) and one
	 * horizontal (LEFT, CENTER, RIGHT).
	 */
	public static final int TOP=1;
	public static final int RIGHT=2;
	public static final int BOTTOM=4;
	public static final int LEFT=8;
	public static final int MIDDLE=16;
	public static final int CENTER=32;
	/**
	 * 256 sits above every alignment bit, so it cannot collide with them.
	 */
	static final int DEFAULT_FLAGS=256;

	/**
	 * Grid masks over the alignment bits: 5 is TOP|BOTTOM, 10 is RIGHT|LEFT and 15 is all four.
	 * setGrid parses them into the 4-bit grid set.
	 */
	public static final int GRID_HORIZONTAL=5;
	public static final int GRID_VERTICAL=10;
	public static final int GRID_BOTH=15;

	private Graph graph;
	private Color color, border;
	private String fontName;
	private SuperBitSet grid = new SuperBitSet(4);
	private int align;
	private int fontStyle;
	private double rotate, fontSize, lineThickness;

	/**
	 * This is a sentinel meaning "not set", and it is compared by identity. A Color with the same
	 * components but a different instance counts as a real color.
	 */
	static final Color UNSETCOLOR = new Color(0,255,0,0);
	/**
	 * This is a sentinel meaning "take the graph's thickness". A style explicitly given 12.34
	 * cannot be told apart from an unset one.
	 */
	private static final double DEFAULTLINETHICKNESS=12.34;

	/**
	 * These values are shared by every Style. getFont and getFontSize read the scale from the
	 * graph, not from fontScale.
	 */
	static double fontScale=1,
	defaultLineThickness = 1,
	pieEdgeThickness=5;
	static int lightLevel=70; // default is 70% - changed by setLightLevel()
	static Vector3 lightVector=new Vector3(1,0,0);
	static Color defaultBorder=Color.black;

	/**
	Create a style with only a color, with the rest set to default
	@param color the color
	 */
	public Style(Color color) {
		setColor(color);
		// The border is resolved from the graph on first read. Constructors that take a font leave
		// the border null instead.
		setBorderColor(UNSETCOLOR);
		setLineThickness(DEFAULTLINETHICKNESS);
	}
    
   /**
	Create a style with color and colorBorder colors, with the rest set to default
	@param color the color to apply
	@param colorBorder the color border to apply
	 */
	public Style(Color color, Color colorBorder) {
		setColor(color);
		setBorderColor(colorBorder);
		setLineThickness(DEFAULTLINETHICKNESS);
	}
	
	/**
	Create a style with only a color and font, with the rest set to default
	@param color the color to apply
	@param font the text font
	 */
	public Style(Color color,Font font) {
		setColor(color);
		setFont(font);
		setLineThickness(DEFAULTLINETHICKNESS);
	}

	/**
	Create a Style with a color and font
	@param color the color to apply
	@param name the text font to apply
	@param style the text font style
	@param size the text font size
	 */
	public Style(Color color,String name,int style,float size) {
		setColor(color);
		setFont(name,style,size);
		setLineThickness(DEFAULTLINETHICKNESS);
	}	

	/**
	Create a style with a font and alignment
	@param color the color to apply
	@param font the text font
	@param align the alignment for this style
	 */
	public Style(Color color,Font font,int align) {
		setColor(color);
		setFont(font);
		setAlign(align);
		setLineThickness(DEFAULTLINETHICKNESS);
	}

	/**
	Create a Style with a color, font and alignment
	@param color the color to apply
	@param name the text font to apply
	@param style the text font style
	@param size the text font size
	@param align the alignment for this style
	 */
	public Style(Color color,String name,int style,float size,int align) {
		setColor(color);
		setFont(name,style,size);
		setAlign(align);
		setLineThickness(DEFAULTLINETHICKNESS);
	}

	/* ---------------------------------
	 * Changes to the Style
	 * ---------------------------------
	 */

	/**
	 * Set the color of the Style
	 */
	public void setColor(Color color) {
		this.color=color;
	}

	/**
	 * Set the Border color of the Style
	 */
	public void setBorderColor(Color border) {
		this.border=border;
	}

	/**
	 * Set the Line Thickness of the Style
	 */
	public void setLineThickness(double lineThickness) {
		this.lineThickness=lineThickness;
	}

	/**
	 * Set the font of the Style
	 */
	public void setFont(Font font) {
		// The name is stored lower-cased. A null font throws here.
		this.fontName = font.getName().toLowerCase();
		this.fontStyle = font.getStyle();
		this.fontSize = font.getSize2D();
	}

	/**
	 * Set the font of the Style
	 */
	public void setFont(String name,int style,float size) {
		this.fontName = name.toLowerCase();
		this.fontStyle = style;
		this.fontSize = size;
	}

	/**
	 * Set the gridlines for the style
	 */
	public void setGrid(int bits) {
		grid.parse(bits);
	}
    
	// These methods are used only internally
	void setGridBits(SuperBitSet bits) { grid=bits; }
	SuperBitSet getGridBits()	{return grid; }

	/**
	 * Set the rotation of the Style
	 */
	public void setRotate(double rotate) {
		// Maps inputs above -360 into [0,360), e.g. -90 gives 270 and 450 gives 90. For -450 the
		// result stays at -90.
		this.rotate=(rotate+360)%360;
	}

	/**
	 * Set the alignment of the Style
	 */
	public void setAlign(int align) {
		this.align=align;
	}
    
	/* ----------------------
	 * Getters
	 * ----------------------
	 */

	public Color getColor() {
		// The graph must be set first. The resolved color replaces the sentinel, so a later change
		// to the graph's default is not picked up.
		if (color == UNSETCOLOR) {
			color = graph.getDefaultBorderColor();
		}
		return color;
	}

	public Color getBorderColor() {
		if (border == UNSETCOLOR) {
			border = graph.getDefaultBorderColor();
		}
		return border;
	}

	public double getLineThickness() {
		// Resolved once from the graph and stored, like the colors.
		if (lineThickness == DEFAULTLINETHICKNESS) {
			lineThickness = graph.getLineThickness();
		}
		return lineThickness;
	}
	
	public double getRotate() {
		return rotate;
	}
	public int getAlign() {
		return align;
	}
	public Font getFont() {
		// The size is scaled by the graph's font scale and truncated, e.g. 10 at scale 1.25 gives
		// 12.
		return new Font(fontName,fontStyle,(int)(fontSize*graph.getFontScale()));
	}
	public String getFontName() {
		return fontName;
	}
	public float getFontSize() {
		return (float)(fontSize*graph.getFontScale());
	}
	public int getFontStyle() {
		return fontStyle;
	}

	/* -------------------------
	 * Conversions of Styles
	 * -------------------------
	 */

	public Object clone() {
		// This constructor resets the line thickness to the sentinel; line 382 then restores the
		// real value. The grid is cloned so the two styles don't share bits.
		Style style = new Style(color,border);
		style.fontName = fontName;
		style.fontSize = fontSize;
		style.fontStyle = fontStyle;
		style.grid = (SuperBitSet) grid.clone();
		style.align = align;
		style.lineThickness=lineThickness;
		style.rotate = rotate;
		style.graph = graph;
		return style;
	}

	/**
	 * Sets the Graph of this Style and returns a clone of it
	 */
	Style withGraph(Graph graph) {
		// This style's graph is changed too, not only the copy's.
		setGraph(graph);
		return (Style)clone();
	}

	/**
	 * Set the Graph to the Style
	 * This method is used only internally
	 */
	void setGraph(Graph graph) {
		this.graph = graph;
	}
    
	/**
	 * Get the Graph of the Style
	 * This method is used only internally
	 */
	Graph getGraph() {
		return this.graph;
	}

	/**
 * Return a string representation of this style
 */
	public String toString() {
		String s="(";
		if (color != null)
			s += "Color: "+toHex(color);
		// Styles without a font show their border. Styles with a font show alignment letters and
		// rotation instead.
		if (fontName == null) {
			if (border != null)
				s += " Border: "+toHex(border);
		} else {
			s += " ta:";
			s += (align & TOP)==TOP ? "T" : "";
			s += (align & MIDDLE)==MIDDLE ? "M" : "";
			s += (align & BOTTOM)==BOTTOM ? "B" : "";
			s += (align & LEFT)==LEFT ? "L" : "";
			s += (align & CENTER)==CENTER ? "C" : "";
			s += (align & RIGHT)==RIGHT ? "R" : "";
			s += " r:"+rotate;
		}
		return s+")";
	}
    
	private static String toHex(Color c) {
		if(c==null)
			return "#null";
		char hex[] = new char[16];
		hex[0]='0';	hex[1]='1';	hex[2]='2';	hex[3]='3';
		hex[4]='4';	hex[5]='5';	hex[6]='6';	hex[7]='7';
		hex[8]='8';	hex[9]='9';	hex[10]='A';hex[11]='B';
		hex[12]='C';hex[13]='D';hex[14]='E';hex[15]='F';
		int b = c.getBlue();
		int g = c.getGreen();
		int r = c.getRed();
		// Alpha is ignored. Each channel becomes two hex digits, e.g. red 200 gives "C8".
		return "#"+hex[r/16]+hex[r%16]+hex[g/16]+hex[g%16]+hex[b/16]+hex[b%16];
	}

	/* ----------------------------------------------
	 * Static setters and getters of the style class
	 * ----------------------------------------------
	 */

	/**
	 * Sets font scaling size
	 */
	public static void setFontScale(double scale) {
		fontScale=scale;
	}

	/**
	 * Gets the Scale for fonts rendering
	 * This value is set by <code>setFontScale()</code>, otherwise 1
	 */
	public static double getFontScale() {
		return fontScale;
	}

	/**
	 * Sets the ambient light level, in the range 0 to 100
	 */
	public static void setLightLevel(int level) {
		// Clamped, e.g. 150 becomes 100 and -5 becomes 0.
		lightLevel = Math.min(Math.max(0,level),100);
	}

	/**
	 * Sets which direction the ambient light comes from
	 */
	public static void setLightVector(int x,int y,int z) {
		lightVector = new Vector3(x,y,z);
	}

	/**
	 * Set the defaultBorder color
	 */
	public static void setDefaultBorderColor(Color border) {
		defaultBorder = border;
	}

	/**
	 * Get the defaultBorder color 
	 */
	public static Color getDefaultBorderColor() {
		return defaultBorder;
	}

	/**
	 * Set the defaultLineThickness
	 */
	public static void setDefaultLineThickness(double t) {
		defaultLineThickness = t;
	}

	/**
	 * Set the Line thickness for Edges in a Pie (default is 5.0)
	 */
	public static void setPieEdgeDegrees(double t) {
		pieEdgeThickness = t;
	}

}

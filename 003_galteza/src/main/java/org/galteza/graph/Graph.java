package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;
import java.util.zip.CRC32;

import org.galteza.graph.output.Output;

/**
 * Abstract class for all Graphs. Each Graph subclass inherits from this class to
 * get support for the standard generic graph options - the graph title, the X and Y
 * rotations, the key position, and so on - and get an invisible canvas upon which to
 * place graphical elements. Subclasses override {@link #complete} to place their
 * graphical elements on the internal canvas.
 */
public abstract class Graph {

	protected Canvas canvas;	
	protected KeyLegend key;

	protected Style keyboxstyle;
	protected Style keystyle;

	protected Style titlestyle,subtitlestyle;
	protected String title,subtitle;

	protected int keytype;

	/**
	 * Epoch milliseconds shared by all graphs. It starts at zero until setLicenseKey is called.
	 */
	private static long licenseExpiry;
	private static Placeholder licenseRecord = new Placeholder();
	
	/**
	 * X Rotation option. Use {@link #optionYRotation} to set the rotations
	 */
	protected double xrotation;
	/**
	 * Y Rotation option. Use {@link #optionXRotation} to set the rotations
	 */
	protected double yrotation;
	/**
	 * Z Rotation option. Use {@link #optionZRotation} to set the rotations
	 */
	protected double zrotation;
	/**
	 * Amount to pad around the title. 0.05 means 5% of the height
	 * will be used to create a gap between the title and the rest of the chart. You
	 * can set the value to 0 to disable it completely.
	 */
	protected double titlepadding;

	/** 
	 * Amount to pad around the key. 0.05 means 5% of the width - or
	 * height - will be used to create a gap between the key and the rest of the chart. You
	 * can set the value to 0 to disable it completely.
  	 */
	protected double keypadding;

	/**
	 * Option value for {@link #optionDisplayKey}. Does not display the key.
	 */
	public static final int KEY_NONE=0;

	/**
	 * Option value for {@link #optionDisplayKey}. Show a horizontal bar along the bottom.
	 */
	public static final int KEY_BOXED_BOTTOM=128;   // Horizontal
	/**
	 * Option value for {@link #optionDisplayKey}. Show a vertical bar on the right.
	 */
	public static final int KEY_BOXED_RIGHT=  256;  // Vertical
	/**
	 * Option value for {@link #optionDisplayKey}. Show a vertical bar on the left.
	 */
	public static final int KEY_BOXED_LEFT=   512;  // Vertical
	/**
	 * Option value for {@link #optionDisplayKey}. Show a horizontal bar along the top.
	 */
	public static final int KEY_BOXED_TOP=    1024; // Horizontal

	/**
	 * Strips any bits outside the four position flags before keytype is compared with one of them.
	 */
	static final int KEY_POSITION_MASK=KEY_BOXED_BOTTOM | KEY_BOXED_RIGHT | KEY_BOXED_LEFT | KEY_BOXED_TOP;

	// By default, these are read from Style
	private double fontScale = Style.fontScale;
	private double lineThickness = Style.defaultLineThickness;
	private double pieEdgeDegrees = Style.pieEdgeThickness;
	private int lightLevel = Style.lightLevel;
	private Vector3 lightVector = Style.lightVector;
	private Color defaultBorderColor = Style.defaultBorder;

	protected Graph() {
		// With the default of zero, or after a key that fails the check, this always throws.
		// setLicenseKey must therefore run before any graph is built.
		if(licenseExpiry < System.currentTimeMillis()) {
			throw new Error("Your license expired on "+new Date(licenseExpiry)+". Please purchase the product.");
		}
		// Warns on every construction once fewer than 14 days (1,209,600,000 ms) remain.
		if(licenseExpiry - System.currentTimeMillis() < 14 * 86400000L) {
			System.err.println("WARNING: trial license is due to expire on " + new Date(licenseExpiry));
		}
		// Created here so that subclass constructors, which run after this one, can already use
		// canvas and key.
		canvas		 = new Canvas();
		key          = new KeyLegend();
		titlepadding = 0.05;
		keypadding   = 0.05;

		// Defaults
		optionXRotation(  0);
		optionYRotation(  0);
		optionZRotation(  0);
		optionTitle("");
		optionSubTitle("");
		optionTitleStyle(new Style(Color.black,"Helvetica", Font.PLAIN, 16f));
		optionSubTitleStyle(new Style(Color.black,"Helvetica",Font.PLAIN,12f));
		optionKeyStyle(new Style(Color.black,"Helvetica",Font.PLAIN,10f));
		optionDisplayKey(KEY_BOXED_BOTTOM);
		optionKeyBoxStyle(new Style(new Color(255,255,224)));
	}

	protected final void addElement(GraphElement element) {
		canvas.add(element);
	}

	/**
	 * Sets the set of colours used for a key when colours for a dataset are not
	 * explicitly given. 
	 *
	 * @param cols An array of Colors used.
	 */
	public void setDefaultColors(Color[] cols) {
		key.setDefaultColors(cols);
	}

	/**
	 * Set the title of the graph
	 *
	 * @param t Title of the graph.
	 */
	public void optionTitle(String t) {
		title = t;
	}

	/**
	 * Set the subtitle of the graph
	 *
	 * @param s Subtitle of the graph.
	 */
	public void optionSubTitle(String s) {
		subtitle = s;
	}
	/**
	 * Set the {@link Style} used to render the title for this graph. <code>null</code> is allowed 
	 * to remove the title. By default, this is set to 16pt Helvetica.
	 *
	 * @param titlestyle A {@link Style} instance used to configure the style of the title.
	 */
	public void optionTitleStyle(Style titlestyle) {
		this.titlestyle = titlestyle == null ? null : titlestyle.withGraph(this);
	}
	/**
	 * Set the {@link Style} used to render the subtitle for this graph. <code>null</code> is allowed 
	 * to remove the subtitle. By default, this is set to 12pt Helvetica.
	 *
	 * @see #optionTitleStyle
	 */
	public void optionSubTitleStyle(Style subtitlestyle) {
		this.subtitlestyle = subtitlestyle == null ? null : subtitlestyle.withGraph(this);
	}

	/**
	 * Set the X-axis rotation of the graph. The default is zero.
	 *
	 * @param x the rotation
	 */
	public void optionXRotation(double x) {
		yrotation = x;
	}

	/**
	 * Set the Y-axis rotation of the graph. The default is zero.
	 *
	 * @param x the rotation
	 */
	public void optionYRotation(double x) {
		xrotation = x;
	}

	/**
	 * Set the Z-axis rotation of the graph. The default is zero.
	 *
	 * @param x the rotation
	 */
	public void optionZRotation(double x) {
		zrotation = x;
	}

	/**
	 * Set which side (if any) to display the key on. By default it displays on the bottom.
	 *
	 * @param n Style of key. One of the constants - {@link Graph#KEY_NONE}, {@link Graph#KEY_BOXED_TOP}, {@link Graph#KEY_BOXED_BOTTOM}, {@link Graph#KEY_BOXED_LEFT}, {@link Graph#KEY_BOXED_RIGHT}. By default this is set to KEY_BOXED_BOTTOM
	 */
	public void optionDisplayKey(int n) {
		keytype = n;	
	}

	/**
	 * Set the style used for text of key.
	 * 
	 * @param keystyle A Style instance to use when drawing the text of the key.
	 * @see #optionTitleStyle
	 */
	public void optionKeyStyle(Style keystyle) {
		this.keystyle = keystyle == null ? null : keystyle.withGraph(this);
	}
	/**
	 * Set the style used for box around key. Use <code>null</code> to turn it off.
	 * 
	 * @param keyboxstyle a {@link Style} instance for the key or null.
	 * @see #optionTitleStyle
	 */
	public void optionKeyBoxStyle(Style keyboxstyle) {
		this.keyboxstyle = keyboxstyle == null ? null : keyboxstyle.withGraph(this);
		if(this.keyboxstyle != null) {
			// The key box is always aligned with KEY_BOXED_RIGHT, whatever alignment the passed
			// style had.
			this.keyboxstyle.setAlign(Graph.KEY_BOXED_RIGHT);
		}
	}
	/**
	 * Set whether the chart should have a fixed aspect ratio.
	 *
	 * @param preserve <code>true</code> to preserve aspect ratio
	 */
	public void optionFixedAspectRatio(boolean preserve) {
		canvas.setFixedAspect(preserve);	
	}

	/**
	 * Set whether to remove any potential back faces for 3D charts where this applies.
	 * 
	 * @param removeback <code>true</code> Remove back faces for certain 3D charts
	 */
	protected void optionRemoveBackFace(boolean removeback) {
		canvas.setRemoveBackface(removeback);
	}

	/**
	 * Called first when the chart is drawn, before {@link #postcomplete()}.
	 */
	protected void complete() {
	}

	/**
	 * Called after {@link #complete()}, before the title and key are placed.
	 */
	protected void postcomplete() {
	}

	/**
	 * Called after the graph has been transformed and scaled to its final area,
	 * before it is scaled again and painted.
	 */
	protected void postpostcomplete() {
	}


	/**
	 * Draws the chart on to the {@link Output} instance passed in.
	 *
	 * @param output Canvas upon which to draw the chart
	 */
	public final void toCanvas(Output output) {
		// Set before complete() so the output is already in place for any Text built from here on.
		Text.setOutput(output);
		complete();
		postcomplete();
		BoundingBox r = output.getCanvas();

		// The plot area starts as the whole output and is then shrunk by the title and by the key
		// in turn.
		double minx= r.getMinX();
		double maxx= r.getMaxX();
		double miny= r.getMinY();
		double maxy= r.getMaxY();

		Canvas titlecanvas = new Canvas();

		if(title.length()>0) {
			if(titlestyle != null) {
				titlestyle.setAlign(36);
				// A one-character sample gives the title line height, so the title sits one line
				// above the subtitle at the origin.
				Text t = new Text("x",new Point(0,0),titlestyle);
				double h = t.getBoundingBox().getHeight();
				t = new Text(title,new Point(0,h),titlestyle);
				titlecanvas.add(t);
			}
		}
		if(subtitlestyle != null && subtitle.length() > 0) {
			subtitlestyle.setAlign(33);
			Text t_sub = new Text(subtitle,new Point(0,0),subtitlestyle);
			titlecanvas.add(t_sub);
		}

		// Null bounds mean neither a title nor a subtitle was added.
		if(titlecanvas.getBoundingBox() != null) {
			titlecanvas.slideTo(r,4);	// top
			titlecanvas.paint(output);
			// For example, with an output 400 high, a title 30 high and titlepadding 0.05, maxy
			// drops by 30 + 20 = 50.
			maxy-=titlecanvas.getBoundingBox().getHeight() + titlepadding * r.getHeight();
		}

		Canvas keycanvas = new Canvas();
		if(keystyle != null) {
			keystyle.setAlign(24);
		}
		// Bottom and right keys are built even without a keystyle; top and left keys need one.
		if((keytype & KEY_POSITION_MASK) == KEY_BOXED_BOTTOM || ((keytype & KEY_POSITION_MASK) == KEY_BOXED_TOP && keystyle != null)) {
			// The key is offered 60% of the output width and 5% of its height.
			keycanvas = key.toCanvasHoriz(keystyle,keytype,keyboxstyle,r.getWidth()*0.6,r.getHeight()*0.05,this);
			if(keycanvas!=null && keycanvas.getBoundingBox()!=null) {
				if((keytype & KEY_POSITION_MASK) == KEY_BOXED_BOTTOM) {
					keycanvas.slideTo(r,1);	// bottom
					miny+=keycanvas.getBoundingBox().getHeight() + r.getHeight() * keypadding;
				} else {
					keycanvas.slideTo(new BoundingBox(new Point(minx,miny), new Point(maxx,maxy)),4);	// top, below the title
					maxy-=keycanvas.getBoundingBox().getHeight() + r.getHeight() * keypadding;
				}
				keycanvas.paint(output);
			}
		} else if((keytype & KEY_POSITION_MASK) == KEY_BOXED_RIGHT || ((keytype & KEY_POSITION_MASK) == KEY_BOXED_LEFT && keystyle != null)) {
			keycanvas = key.toCanvasVert(keystyle,keytype,keyboxstyle,r.getWidth()*0.6,r.getHeight()*0.05,this);
			if(keycanvas!=null && keycanvas.getBoundingBox()!=null) {
				if((keytype & KEY_POSITION_MASK) == KEY_BOXED_RIGHT) {
					// Side keys, like the top key, slide within the area left after the title, so
					// they stay below it.
					keycanvas.slideTo(new BoundingBox(new Point(minx,miny), new Point(maxx,maxy)),2);	// right
					maxx-=keycanvas.getBoundingBox().getWidth() + r.getWidth() * keypadding;
				} else {
					keycanvas.slideTo(new BoundingBox(new Point(minx,miny), new Point(maxx,maxy)),8);	// left
					minx+=keycanvas.getBoundingBox().getWidth() + r.getWidth() * keypadding;
				}
				keycanvas.paint(output);
			}
		}

		r = new BoundingBox(new Point(minx,miny), new Point(maxx,maxy));
		// Rotation is applied once, before scaling, so the fit is made to the rotated shape.
		Transform t = new Transform(xrotation,yrotation,zrotation,1,1,1,0,0,0);
		canvas.transform(t);
		canvas.scaleTo(r);

		// Scaled again after this hook, since it may add or move elements after the first fit.
		postpostcomplete();
		canvas.scaleTo(r);
		canvas.paint(output);
	}

	/**
	 * Only X and Y rotations are checked, so a Z rotation alone still counts as no rotation.
	 */
	boolean isNoRotation() {
		return xrotation==0.0 && yrotation==0.0;
	}

	/**
	 * Set the license key, which determines the date after which no more graphs
	 * can be created. An invalid key gives a license that has already expired.
	 */
	public static void setLicenseKey(String licenseKey) {
		// Any parse error or failed check leaves expires at the epoch, so later constructions
		// throw.
		String key = "org.galteza.graph.Graph";
		Date expires = new Date(0);
		try {
			long val = 0L;
			long data = Long.parseLong(licenseKey,18);
			CRC32 crc = new CRC32();
			crc.update(key.getBytes());
			val = data ^ crc.getValue();
			long expiry = val & 0xFFFFFFFFL;
			if(expiry == val>>32) {
				long type = expiry & 0xFFFF;
				expiry >>>= 16;
				expires = new Date(86400000L * (expiry + 10000));
			}
		} catch(Exception e) {
		}
		licenseExpiry = expires.getTime();
	}

	/** 
	 * Set a scaling that will be used on all fonts on the graph. This makes
	 * it easier to change all fonts on a graph at once.
	 *
	 * @param scale The font scale to use. For example, a setting of '0.5' will
	 * cause all fonts to be rendered at half their size, and '2' will cause
	 * all fonts to be rendered at twice their size.
	 */
	public void setFontScale(double scale) {
		fontScale = scale;
	}

	/**
	 * Return the current scaling used for fonts. This is set by
	 * {@link #setFontScale(double)}.
	 *
	 * @return The font scale to use.
	 */
	public double getFontScale() {
		return fontScale;
	}

	/** 
	 * Set the light level, limited to the range 0 to 100.
	 * @param lightLevel the level of light required
	 */
	public void setLightLevel(int lightLevel) {
		// Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
		this.lightLevel = Math.min(Math.max(0,lightLevel),100);
	}
	int getLightLevel() {
		return lightLevel;
	}
	/**
	 * Set the light vector.
	 */
	public void setLightVector(int x, int y, int z) {
		lightVector = new Vector3(x,y,z);
	}
	Vector3 getLightVector() {
		return lightVector;
	}

	/**
	 * Set the default border color for the Graph.
	 */
	public void setDefaultBorderColor(Color color) {
		defaultBorderColor = color;
	}
	/**
	 * Return the default border color for the Graph.
	 */
	public Color getDefaultBorderColor() {
		return defaultBorderColor;
	}
	/**
	 * Set the default line thickness for a {@link Style}.
	 *
	 * @param thickness Set the default line thickness.
	 */
	public void setDefaultLineThickness(double thickness) {
		lineThickness = thickness;
	}

	double getLineThickness() {
		return lineThickness;
	}

	/**
	 * Set the number of degrees to use at the edges when drawing a pie chart.
	 *
	 * @param degrees The number of degrees to use.
	 */
	public void setPieEdgeDegrees(double degrees) {
		this.pieEdgeDegrees = degrees;
	}
	double getPieEdgeDegrees() {
		return pieEdgeDegrees;
	}

}

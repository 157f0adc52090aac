package org.galteza.pdf;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Base class of all the form field objects.
 */
public class FormElement extends PdfDictionary {
	
	/**
	 * Draw a circle when the button is on
	 */
	public static final int STYLE_CIRCLE = 9679;
	/**
	 * Draw a cross when the button is on
	 */
	public static final int STYLE_CROSS = 10008;
	/**
	 * Draw a check mark when the button is on
	 */
	public static final int STYLE_CHECK = 10004;
	/**
	 * Draw a square when the button is on
	 */
	public static final int STYLE_SQUARE = 9632;
	/**
	 * Draw a diamond when the button is on
	 */
	public static final int STYLE_DIAMOND = 9670;
	/**
	 * Draw a star when the button is on
	 */
	public static final int STYLE_STAR = 9733;
	
	protected PDFStyle labelstyle;
	protected PDFStyle buttonstyle;

	private PDF pdf;

	FormElement() {
	}

	/**
	 * createWidget receives pdf as an argument, so it does not depend on this.pdf, which is only
	 * assigned on the next line.
	 */
	FormElement(PDF pdf, PdfDictionary merge) {
		super(pdf, merge);
		createWidget(pdf);
		this.pdf = pdf;
	}
	
	/**
	 * Return an array of the {@link PDFAnnotation}s associated with this form element
	 */
	public PDFAnnotation[] getAnnotations() {
		// A field without Kids yields an empty array, never null. Kids that are not PDFAnnotation
		// instances, such as child fields, are left out.
		PDFArray kids = (PDFArray)getEntry("Kids");
		if (kids==null) {
			kids = new PDFArray();
		}
		List kidlist = new ArrayList(kids.size());
		for (int i=0;i<kids.size();i++) {
			PDFObject kid = kids.get(i);
			if (kid instanceof PDFAnnotation) {
				kidlist.add(kid);
			}
		}
		return (PDFAnnotation[])kidlist.toArray(new PDFAnnotation[0]);
	}
	
	/**
	 * Set whether the element is Read-only, that is, the user can not change the value,
	 * which defaults to <tt>false</tt> (not read only)
	 */
	public void setReadOnly(boolean on) {
		setFlag(1,on);
	}
	
	/**
	 * Return true if this element is marked as <i>Read-only</i>
	 */
	public boolean isReadOnly() {
		return getFlag(1);
	}

	/**
	 * Set whether this elements contents have to be submitted to the server, which defaults
	 * to <tt>false</tt> (not required)
	 */
	public void setRequired(boolean on) {
		setFlag(2,on);
	}
	
	/**
	 * Return true if this element is marked as <i>required</i>
	 */
	public boolean isRequired() {
		return getFlag(2);
	}

	/**
	 * Set whether this elements contents should be submitted to the server.
	 * Defaults to <tt>true</tt> (data can be submmited)
	 */
	public void setSubmitted(boolean on) {
		// Flag 3 is stored inverted: marking the element as submitted clears bit 3 (mask 4), and
		// not submitted sets it.
		setFlag(3,!on);
	}
	
	/**
	 * Return true if this element should be submitted to the server
	 */
	public boolean isSubmitted() {
		return !getFlag(3);
	}
	
	/**
	 * Bits are numbered from 1, so bit 1 is mask 1 and bit 3 is mask 4. A missing Ff counts as 0,
	 * and Ff is always written back, even when every bit ends up clear.
	 */
	void setFlag(int bit, boolean on) {
		PDFNumber nbr = (PDFNumber)getEntry("Ff");
		int flags = nbr==null ? 0 : nbr.intValue();
		int mask = 1 << (bit-1);
		if (on) {
			flags = flags | mask;
		}
		else {
			flags = flags & ~mask;
		}
		setEntry("Ff", new PDFNumber(flags));
	}

	/**
	 * An absent Ff reads as all flags off, which is why isSubmitted defaults to true.
	 */
	boolean getFlag(int bit) {
		PDFNumber nbr = (PDFNumber)getEntry("Ff");
		int flags = nbr==null ? 0 : nbr.intValue();
		int mask = 1 << (bit-1);
		return (flags & mask) != 0;
	}
	
	/**
	 * A field merged with its widget carries Subtype. The widget entries are moved into a separate
	 * indirect annotation, which is linked back through Parent and appended to Kids. Each entry is
	 * read before it is removed, so its value survives the move.
	 */
	void createWidget(PDF pdf) {
		if (getEntry("Subtype")!=null) {
			/*
			 * This object is also a Widget Annotation. The annotation is
			 * replicated in a new PDFAnnotation and all the relevant entries
			 * are moved there.
			 */
			PDFAnnotation annot = new PDFAnnotation(pdf, null);
			annot.setIndirect();
			annot.setEntry("Type", new PDFName("Annot"));
			removeEntry("Type");
			annot.setEntry("Subtype", getEntry("Subtype")); removeEntry("Subtype");
			if (getEntry("P")!=null) { annot.setEntry("P", getEntry("P")); removeEntry("P"); }
			if (getEntry("M")!=null) { annot.setEntry("M", getEntry("M")); removeEntry("M"); }
			if (getEntry("Rect")!=null) { annot.setEntry("Rect", getEntry("Rect")); removeEntry("Rect"); }
			if (getEntry("F")!=null) { annot.setEntry("F", getEntry("F")); removeEntry("F"); }
			if (getEntry("Border")!=null) { annot.setEntry("Border", getEntry("Border")); removeEntry("Border"); }
			if (getEntry("BS")!=null) { annot.setEntry("BS", getEntry("BS")); removeEntry("BS"); }
			if (getEntry("AP")!=null) { annot.setEntry("AP", getEntry("AP")); removeEntry("AP"); }
			if (getEntry("AS")!=null) { annot.setEntry("AS", getEntry("AS")); removeEntry("AS"); }
			if (getEntry("C")!=null) { annot.setEntry("C", getEntry("C")); removeEntry("C"); }
			if (getEntry("A")!=null) { annot.setEntry("A", getEntry("A")); removeEntry("A"); }
			if (getEntry("AA")!=null) { annot.setEntry("AA", getEntry("AA")); removeEntry("AA"); }
			if (getEntry("H")!=null) { annot.setEntry("H", getEntry("H")); removeEntry("H"); }
			if (getEntry("MK")!=null) { annot.setEntry("MK", getEntry("MK")); removeEntry("MK"); }
			annot.setEntry("Parent", this);
			PDFArray kids = (PDFArray)getEntry("Kids");
			if (kids==null) {
				kids = new PDFArray();
				setEntry("Kids", kids);
			}
			kids.add(annot);
		}
	}

	void prepare(Form form) {
		// Implemented in subclasses if required
	}

	String getFlagAttributes() {
		String s = "";
		if (isReadOnly()) {
			s += " readonly=\"true\"";
		}
		if (!isSubmitted()) {
			s += " submitted=\"false\"";
		}
		if (isRequired()) {
			s += " required=\"true\"";
		}
		return s;
	}
		
	/**
	 * Builds buttonstyle and labelstyle from the stored dictionaries, so that appearances can be
	 * regenerated later.
	 */
	void markResolved() {
		super.markResolved();

		// Gather the display settings, needed for when we regenerate the AP	
		PDFAnnotation[] annots = getAnnotations();

		// Try and get DA and DR from the widgets first, and if that fails
		// go up the hierarchy until we find something
		PDFString2 da = null; PdfDictionary dr=null;
		PdfDictionary field = this;
		// Only the first widget supplies border and background settings. It is also where the
		// DA/DR search starts.
		if (annots != null && annots.length > 0 && annots[0] != null) {
			field = annots[0];
			buttonstyle = new PDFStyle();
			buttonstyle.setFillColor(null);
			buttonstyle.setLineColor(null);
			
			PdfDictionary mk = annots[0].getAppearanceCharacteristics();
			PDFArray arr = (PDFArray)mk.getEntry("BG");
			if (arr != null) {
				// Set fill color for background color, not border.
				Color fillColor = new Color(((PDFNumber)arr.get(0)).floatValue(),
					((PDFNumber)arr.get(1)).floatValue(), ((PDFNumber)arr.get(2)).floatValue());
				buttonstyle.setFillColor(fillColor);
			}
			arr = (PDFArray)mk.getEntry("BC");
			if (arr != null) {
				// Color for border
				Color lineColor = new Color(((PDFNumber)arr.get(0)).floatValue(),
					((PDFNumber)arr.get(1)).floatValue(), ((PDFNumber)arr.get(2)).floatValue());
				buttonstyle.setLineColor(lineColor);
			}
			
			PdfDictionary bs = field.getDictionary("BS");
			if (bs != null) {
				PDFNumber lineWidth = (PDFNumber)bs.getEntry("W");
				if (lineWidth != null) {
					buttonstyle.setLineWeighting(lineWidth.floatValue());
				}
				arr = (PDFArray)bs.getEntry("D");
				if (arr != null) {
					// A one-element dash array uses the same length for the gap, so [3] gives 3
					// on, 3 off, phase 0.
					float dashArray = ((PDFNumber)arr.get(0)).floatValue();
					float gapLength  = dashArray;
					if (arr.size() > 1) {
						gapLength = ((PDFNumber)arr.get(1)).floatValue();
					}
					float dashPhase = 0;
					if (arr.size() > 2) {
						dashPhase = ((PDFNumber)arr.get(2)).floatValue(); 
					}
					buttonstyle.setLineDash(dashArray, gapLength, dashPhase);
				}
				PDFName name = (PDFName) bs.getEntry("S");
				if (name != null) {
					// The name's string form includes the leading slash. Codes are 1 inset, 2
					// raised, 3 underline, 4 dashed. Any other S value leaves the style unchanged.
					if ((name.toString()).equals("/B")) {
						buttonstyle.setFormStyle(2); // raised
					}
					else if ((name.toString()).equals("/I")) {
						buttonstyle.setFormStyle(1); // inset
					}
					else if ((name.toString()).equals("/U")) {
						buttonstyle.setFormStyle(3); // underline
					}
					else if ((name.toString()).equals("/D")) {
						buttonstyle.setFormStyle(4); // dashed
					}
				}
			}
		}
	
		// The loop runs at least once, so the starting dictionary is checked first. The nearest DA
		// and DR win, and the walk stops once both are found or there is no Parent.
		do {
			if (da == null) {
				da = (PDFString2)field.getEntry("DA");
			}
			if (dr==null) {
				dr = (PdfDictionary)field.getEntry("DR");
			}
			field = field.getDictionary("Parent");
		} while ((da == null || dr == null) && field != null);
		if (da == null) {
			da = (PDFString2)pdf.getForm().getEntry("DA");
		}
		if (dr == null) {
			dr = (PdfDictionary)pdf.getForm().getEntry("DR");
		}
		if (dr!=null) {
			setEntry("DR", dr);
			dr.setIndirect();
		}
		if (da != null) {
			setEntry("DA", da);
			labelstyle = new PDFStyle(da.getContent(), dr);
			PDFNumber justify = (PDFNumber)getEntry("Q");
			// Q maps as 0 or absent to align 1 (left), 1 to align 4 (centre), 2 to align 2
			// (right). Other Q values leave the PDFStyle default.
			if (justify == null || justify.intValue()==0) {
				labelstyle.setTextAlign(1); //left
			}
			else if (justify.intValue() == 1) { //center
				labelstyle.setTextAlign(4);
			}
			else if (justify.intValue() == 2) { //right
				labelstyle.setTextAlign(2);
			}
		}
	}

	// Return the width taken up by the border
	float drawBorder(float[] rect, PDFStyle style, PDFAnnotation annot, PDFContentStream cs, boolean isCircle, boolean mouseDown) {
		float x0 = rect[0];
		float y0 = rect[1];
		float x1 = rect[2];
		float y1 = rect[3];
	        // BBox sits at the origin with the widget's size, so all drawing below uses local
	        // coordinates from 0,0.
	        cs.setEntry("BBox", new PDFArray(0,0,x1-x0,y1-y0));
			
		PDFStyle drawingStyle = new PDFStyle();
		drawingStyle.setLineColor(null);
		
		int borderStyle = style.getFormStyle();
		
		float width = x1 - x0;
		float height = y1 - y0;
		
		float cRadius = Math.min(width, height) / 2.0f;

		PdfDictionary mk = annot.getAppearanceCharacteristics();
		PdfDictionary bs = new PdfDictionary();
		if (style != null && style.getFillColor()!=null) {
			// Check for Down properties
			if (mouseDown && borderStyle!=2 && borderStyle!=1) {
				drawingStyle.setFillColor(style.getFillColor().darker());
			}
			else {
				drawingStyle.setFillColor(style.getFillColor());
			}
			cs.setStyle(drawingStyle);
			if (!isCircle) {
				cs.drawRectangle(0, 0, x1-x0, y1-y0);
			}
			else {
				cs.drawCircle(width / 2.0f, height / 2.0f, cRadius);			
			}
			// MK BG mirrors the drawn fill. An empty array records that there is no background.
			mk.setEntry("BG", new PDFArray(style.getFillColor()));
		}
		else {
			mk.setEntry("BG", new PDFArray());
		}

		// The returned border width is the line weight, doubled for inset or raised styles. A
		// weight of 1 gives 2.
		float delta = style.getLineWeighting();
		if ((borderStyle == 1) || (borderStyle == 2)) { // inset or raised
			
			float[] bgxs = new float[6];
			float[] bgys = new float[6];
			float[] tlxs = new float[6];
			float[] tlys = new float[6];
		
			// Each array holds six points of an L-shaped band between insets w and 2w. With a
			// 20x10 rect and w=1, the top-left band runs (1,1),(1,9),(19,9),(18,8),(2,8),(2,2).
			// The bottom-right band mirrors it.
			bgys[2] = bgys[1] = bgxs[2] = tlxs[1] = tlys[0] = tlxs[0] = style.getLineWeighting();
			bgys[4] = bgys[3] = bgxs[3] = tlxs[4] = tlys[5] = tlxs[5] = style.getLineWeighting() * 2;
		
			bgxs[1] = bgxs[0] = tlxs[2] = rect[2] - rect[0] - style.getLineWeighting();
			bgxs[5] = bgxs[4] = tlxs[3] = rect[2] - rect[0] - (2 * style.getLineWeighting());
		
			bgys[0] = tlys[2] = tlys[1] = rect[3] - rect[1] - style.getLineWeighting();
			bgys[5] = tlys[4] = tlys[3] = rect[3] - rect[1] - (2 * style.getLineWeighting());
			Color topLeft;
			Color bottomRight;
			// Inset uses gray over light gray, and black over white when pressed. Raised uses
			// white over the darkened fill (gray if there is none), swapped when pressed.
			if (borderStyle == 1) {
				topLeft = mouseDown ? Color.black : Color.gray;	
				bottomRight = mouseDown ? Color.white : new Color(192, 192, 192);	
			}
			else {
				topLeft = Color.white;	
				Color fill = style.getFillColor();
				if (fill == null) {
					fill = Color.gray;
				}
				bottomRight = fill.darker();
				if (mouseDown) {
					Color tmp = topLeft;
					topLeft = bottomRight;
					bottomRight = tmp;
				}
			}				
			drawingStyle.setFillColor(topLeft);
			cs.setStyle(drawingStyle);
			if (isCircle) {
				drawingStyle.setLineColor(drawingStyle.getFillColor());
				drawingStyle.setFillColor(null);
				// For circles the bevel is stroked as two half arcs, 225 to 45 and 45 to 225
				// degrees. The radius is reduced by 1.5 times the weight so the arcs sit inside
				// the outline.
				cs.drawCircleArc(width / 2.0f, height / 2.0f, cRadius - (1.5f * style.getLineWeighting()), 225, 45);
			}
			else {
				cs.drawPolygon(tlxs, tlys);
			}
		
			drawingStyle.setFillColor(bottomRight);
			cs.setStyle(drawingStyle);
			if (isCircle) {
				drawingStyle.setLineColor(drawingStyle.getFillColor());
				drawingStyle.setFillColor(null);
				cs.drawCircleArc(width / 2.0f, height / 2.0f, cRadius - (1.5f * style.getLineWeighting()), 45, 225);
			}
			else {
				cs.drawPolygon(bgxs, bgys);
			}
			delta *= 2;
		}
		if (style != null && style.getLineColor()!=null) {
			drawingStyle.setFillColor(null);
			drawingStyle.setLineColor(style.getLineColor());
			
			drawingStyle.setLineDash(style.getLineDashPattern()[0], style.getLineDashPattern()[1], style.getLineDashPhase());
			drawingStyle.setLineWeighting(style.getLineWeighting());
			cs.setStyle(drawingStyle);
			// The stroke is centred on its path, so insetting by half the weight keeps the whole
			// line inside the BBox.
			float inset = style.getLineWeighting() / 2.0f;
			if (!isCircle) {
				if (borderStyle == 3) { // underline
					cs.drawLine(inset, inset, x1-x0-inset, inset);
				}
				else {
					cs.drawRectangle(inset, inset, x1-x0-inset, y1-y0-inset);
				}
			}
			else {			
				float radius = Math.min(width, height) / 2.0f;
				cs.drawCircle(width / 2.0f, height / 2.0f, radius - inset);
			}
			// W is only written when it differs from 1, the border width PDF assumes when W is
			// absent.
			if (style.getLineWeighting() != 1.0f) {
				bs.setEntry("W", new PDFNumber(style.getLineWeighting()));
			}
			float[] dash = style.getLineDashPattern();
			// A zero first dash length means a solid line, so no D array is written.
			if (dash!=null && dash[0]!=0) { // Get a Dashed Border
				PDFArray d = new PDFArray();
				d.add(new PDFNumber(dash[0]));
				d.add(new PDFNumber(dash[1]));
				d.add(new PDFNumber(style.getLineDashPhase()));
				bs.setEntry("D", d);
				bs.setEntry("S", new PDFName("D"));
			}
			mk.setEntry("BC", new PDFArray(style.getLineColor()));
		}
		else {
			mk.setEntry("BC", new PDFArray());
		}

		// A dashed border keeps S as D. Otherwise S follows the form style, and style 4 with no
		// dash pattern leaves S unset.
		if (!(new PDFName("D")).equals(bs.getEntry("S"))) {
			if (style.getFormStyle() == 2) {
				bs.setEntry("S", new PDFName("B"));
			}
			else if (style.getFormStyle() == 1) {
				bs.setEntry("S", new PDFName("I"));
			}
			else if (style.getFormStyle() == 3) {
				bs.setEntry("S", new PDFName("U"));
			}
		}
		annot.setEntry("BS", bs);
		return delta;
	}
}

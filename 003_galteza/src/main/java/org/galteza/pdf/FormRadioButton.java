package org.galteza.pdf;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.galteza.util.OrderedMap;

/**
 * <p>A Form Radio Button element.
 * <p>Each button in the group is one of the {@link PDFAnnotation}s returned
 * by <tt>getAnnotations()</tt>.
 *
 * @see Form
 */
public final class FormRadioButton extends FormElement {

	/**
	 * Filled by setButton and markResolved, then read by prepare, which adds each widget to its
	 * page.
	 */
	private Map annotationPages; // Maps the Annotations to pages that will get them
	/**
	 * Widget to on-state name. It is null for groups loaded from a file until setButton adds a
	 * button; widgets with no entry fall back to getWidgetValue.
	 */
	private Map annotationNames;
	private int styleCode;
	private Color color;
	/**
	 * The same indirect MK dictionary is attached to every button added through setButton, so a
	 * change to it shows on all of them.
	 */
	private PdfDictionary appearanceCharacteristics; // Appearance characteristics shared by the buttons
		
	/**
	 * Create an empty FormRadioButton not associated with any PDF
	 */
	public FormRadioButton() {
		setEntry("FT", new PDFName("Btn"));
		setEntry("Kids", new PDFArray());
		setEntry("DR", new PdfDictionary());
		annotationPages = new HashMap();
		annotationNames = new HashMap();
		appearanceCharacteristics = new PdfDictionary();
		appearanceCharacteristics.setIndirect();
		// bit 16 - Radio button
		setEntry("Ff", new PDFNumber(32768));
	}

	FormRadioButton(PDF pdf, PdfDictionary merge) {
		super(pdf, merge);
	}

	void markResolved() {
		super.markResolved();

		PDFAnnotation[] annots = getAnnotations();
		annotationPages = new HashMap();
		for (int i=0;i<annots.length;i++) {
			annotationPages.put(annots[i], annots[i].getPage());
		}
		// Requires at least one widget kid, because annots[0] is read without a check. Its MK
		// becomes the shared dictionary.
		PDFAnnotation field = annots[0];
		appearanceCharacteristics = field.getDictionary("MK");
		if (appearanceCharacteristics == null) {
			appearanceCharacteristics = new PdfDictionary();
		}
		appearanceCharacteristics.setIndirect();

		StandardFont std = new StandardFont(13);
		PDFEncoding enc = std.getEncoding();
		char style = '\u2714';
		PDFObject ca = (field.getAppearanceCharacteristics()).getEntry("CA");
		// createStateAppearance writes CA as "(" glyph ")", so byte 1 is the glyph. It is mapped
		// back through the font encoding to a character used as the style code.
		if (ca != null) { // Already existing PDF to process, so set to existing glyph
			style = enc.nameToUnicode(enc.byteToName(ca.toBytes(null, 0, 0)[1]));
		}

		setStyle(style, labelstyle.getFillColor(), buttonstyle);
	}

	/**
	 * <p>Adds a new button to the radio group, replacing any existing button
	 * with the same name.
	 * <p>Note that different radio buttons in the group can occupy different pages.
	 *
	 * @param name The name of the button
	 * @param page The Page that the button will be displayed on.
	 * @param x0 The left of the button's rectangle
	 * @param y0 The bottom of the button's rectangle
	 * @param x1 The right of the button's rectangle
	 * @param y1 The top of the button's rectangle
	 */
	public void setButton(String name, PDFPage page, float x0, float y0, float x1, float y1) {
		// A button whose widget value equals name is replaced at the same Kids index, so the order
		// of the options is kept.
		int skip = -1;
		PDFArray kids = (PDFArray)getEntry("Kids");
		for (int i=0;i<kids.size();i++) {
			PDFObject o = kids.get(i);
			if (o instanceof PDFAnnotation && name.equals(buttonName((PDFAnnotation)o))) {
				skip = i;
				annotationPages.remove(o);
				break;
			}
		}
		// Corners are normalised, so (10,50,0,40) becomes (0,40,10,50).
		if (y1 < y0) {
			float temp = y1; y1 = y0; y0 = temp;
		}
		if (x1 < x0) {
			float temp = x1; x1 = x0; x0 = temp;
		}
		PDFAnnotation field = PDFAnnotation.createWidget();
		field.setRectangle(x0, y0, x1, y1);
		field.setEntry("Parent",this);
		// New buttons start unselected.
		field.setEntry("AS", new PDFName("Off"));
		field.setEntry("MK", appearanceCharacteristics);
		annotationPages.put(field, page);
		if (annotationNames == null) {
			annotationNames = new HashMap();
		}
		annotationNames.put(field, name);
		if (skip < 0) {
			((PDFArray)getEntry("Kids")).add(field);
		}
		else {
			((PDFArray)getEntry("Kids")).set(skip,field);
		}
	}
	
	/**
	 * Set the shape and matching any shape properties that will be
	 * used to indicate that a button is "down". If <tt>color</tt> is null
	 * the line color of <tt>pushDown</tt> is used, or <tt>Color.black</tt>
	 * if that is null too. The predefined <tt>STYLE_*</tt>
	 * constants are recommended for <tt>style</tt>
	 * unless a custom shape is required.
	 *
	 * @param style the shape
	 * @param color the color
	 * @param pushDown the style to use when clicking on the button
	 */
	public void setStyle(int style, Color color, PDFStyle pushDown) {
		// The clone keeps later changes to the caller's style from affecting this group.
		this.buttonstyle = pushDown==null ? null : (PDFStyle)pushDown.clone();
		this.styleCode = style;
		// When color is null, pushDown must not be null, because its line colour is read here.
		if (color==null) {
			color = pushDown.getLineColor();
		}
		this.color = color!=null ? color : Color.black;
	}

	/**
	 * The value a button stands for: the name it was added with, or, once it has its
	 * appearances, the name of its "on" state.
	 */
	private String buttonName(PDFAnnotation button) {
		String name = annotationNames == null ? null : (String)annotationNames.get(button);
		return name != null ? name : button.getWidgetValue();
	}

	/**
	 * Return the current value of the field.
	 */
	public String getValue() {
		PDFName name = (PDFName)getEntry("V");
		return name==null ? null : name.getContent();
	}

	/**
	 * Return a Map containing all the options for this element, keyed by the values.
	 * The values are the objects are of type {@link PDFAnnotation}
	 */
	public Map getOptions() {
		// OrderedMap keeps Kids order. The returned view cannot be modified.
		Map opts = new OrderedMap();
		PDFArray kids = (PDFArray)getEntry("Kids");
		for (int i=0;i<kids.size();i++) {
			PDFObject kid = kids.get(i);
			if (kid instanceof PDFAnnotation) {
				opts.put(buttonName((PDFAnnotation)kid), kid);
			}
		}
		return Collections.unmodifiableMap(opts);
	}

	/**
	 * Set the current value of the field.
	 */
	public void setValue(String value) {
		PDFArray kids = (PDFArray)getEntry("Kids");
		for (int i=0;i<kids.size();i++) {
			PDFObject kid = kids.get(i);
			// A value with no matching button, including null, throws IllegalArgumentException and
			// changes nothing.
			if (kid instanceof PDFAnnotation && value != null && value.equals(buttonName((PDFAnnotation)kid))) {
				setEntry("V", new PDFName(value));
				// The other buttons, such as the one on in a group read from a file, go off
				for (int j=0;j<kids.size();j++) {
					if (kids.get(j) instanceof PDFAnnotation)
						((PDFAnnotation)kids.get(j)).setEntry("AS", new PDFName("Off"));
				}
				((PDFAnnotation)kid).setEntry("AS", new PDFName(value));
				return;
			}
		}
		throw new IllegalArgumentException("No button called \""+value+"\"");
	}

	/**
	 * Get the default value of the field.
	 */
	public String getDefaultValue() {
		PDFName name = (PDFName)getEntry("DV");
		return name==null ? null : name.getContent();
	}

	/**
	 * Set the default value of the field.
	 */
	public void setDefaultValue(String value) {
		PDFArray kids = (PDFArray)getEntry("Kids");
		for (int i=0;i<kids.size();i++) {
			PDFObject kid = kids.get(i);
			if (kid instanceof PDFAnnotation && value != null && value.equals(buttonName((PDFAnnotation)kid))) {
				setEntry("DV", new PDFName(value));
				return;
			}
		}
		throw new IllegalArgumentException("No button called \""+value+"\"");
	}

	void prepare(Form form) {
		PDF pdf = form.getDocument();
		if (annotationPages != null) {
			for (PDFAnnotation field : (Set<PDFAnnotation>)annotationPages.keySet()) {
				PDFPage page = (PDFPage)annotationPages.get(field);
				page.addAnnotation(field);
			}
		}
		// Only missing parts are taken from the form defaults. The parts already set are passed
		// back unchanged.
		if (styleCode==0 || color==null || buttonstyle==null) {
			setStyle(styleCode==0 ? form.getRadioGlyph() : styleCode,
					 color==null ? form.getTextStyle().getFillColor() : color,
					 buttonstyle==null ? form.getBackgroundStyle() : buttonstyle);
		}

		boolean isCircle = STYLE_CIRCLE == styleCode;
		PDFAnnotation[] annots = getAnnotations();
		PDFContentStream blank = null;
		// A font size of 0 means the glyph is auto-sized to the space inside the border.
		float fontSize = labelstyle==null ? 0 : labelstyle.getFontSize();
		for (int i=0;i<annots.length;i++) {
			PDFAnnotation field = annots[i];
			// Each widget gets four streams: normal and down, each off and on. Only the normal
			// "on" stream receives mk, so CA is written once per widget.
			String name = buttonName(field);
			field.setEntry("H", new PDFName("P"));
			PdfDictionary mk = field.getAppearanceCharacteristics();
			float[] rect = field.getRectangle();
			field.setAppearance("N", "Off", createStateAppearance(field, buttonstyle, fontSize, 0, isCircle, false, rect, pdf, null));
			field.setAppearance("N", name, createStateAppearance(field, buttonstyle, fontSize, styleCode, isCircle, false, rect, pdf, mk));
			field.setAppearance("D", "Off", createStateAppearance(field, buttonstyle, fontSize, 0, isCircle, true, rect, pdf, null));
			blank = createStateAppearance(field, buttonstyle, fontSize, styleCode, isCircle, true, rect, pdf, null);
			field.setAppearance("D", name, blank);
		}

		PDFStyle defaultStyle = new PDFStyle();
		defaultStyle.setFont(new StandardFont(13),0);
		// blank is the last widget's stream, so a group with no widgets fails here. Colour
		// components are scaled to 0..1, so 128 becomes 128/255 ≈ 0.502.
		setEntry("DA", new PDFString2(blank.getResourceName("Font", defaultStyle.getFont()) + " " + new PDFNumber(fontSize) + " Tf " +
													new PDFNumber(color.getRed()/255f) + " "+new PDFNumber(color.getGreen()/255f) + " "+new PDFNumber(color.getBlue()/255f)+" rg"));
	}

	private PDFContentStream createStateAppearance(PDFAnnotation field, PDFStyle buttonstyle, float fontSize, int styleCode, boolean isCircle, boolean mouseDown,
		float[] rect, PDF pdf, PdfDictionary mk) {

		PDFContentStream cs = new PDFContentStream(getDictionary("DR"), pdf);

		float x0 = rect[0];
		float y0 = rect[1];
		float x1 = rect[2];
		float y1 = rect[3];
		float width = x1 - x0;
		float height = y1 - y0;

		float delta = drawBorder(rect, buttonstyle, field, cs, isCircle, mouseDown);

		cs.save();
		// The clip keeps the mark inside the border, whose width drawBorder returned.
		cs.clipRectangle(delta, delta, width - delta, height - delta);
		// Style code 0 draws only the border and background, which is the "Off" appearance.
		if (styleCode!=0) {
			PDFStyle diamondFill = new PDFStyle();
			diamondFill.setFillColor(color);
			if (fontSize==0) {
				// For example, height 20 with delta 2 gives a 16-point glyph.
				fontSize = height - 2*delta;
			}
			diamondFill.setFont(new StandardFont(13), fontSize);
			diamondFill.setTextAlign(4); // centre
			cs.setStyle(diamondFill);
			byte glyph;
			if (styleCode==STYLE_CIRCLE) {
				// The circle's radius is half the inner radius. A 20x20 box with delta 2 gives
				// (10-2)/2 = 4.
				cs.drawCircle(width / 2, height / 2, (Math.min(width, height) / 2.0f - delta ) / 2.0f);	
				glyph = 0x6c;
			}
			else {
				glyph = cs.drawCenteredText(""+(char)styleCode, delta, delta, width - delta, height - delta);
			}
			if (mk != null) {
				// markResolved reads this byte back from index 1.
				mk.setEntry("CA", new PDFString("("+(char)glyph+")"));
			}
		}
		cs.restore();
		return cs;
	}
	
	public String toString() {
		String s = "<radiobutton"+
						(getValue()!=null?" value=\""+getValue()+"\"":"")+
						getFlagAttributes()+">";
		PDFAnnotation[] annots = getAnnotations();
		for (int i=0;i<annots.length;i++) {
			s += annots[i];
		}
		return s+"</radiobutton>";
	}
}

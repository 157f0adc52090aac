/*
 * Builds and re-reads a form text field: a field dictionary with one widget annotation as its only
 * child, whose value and default value are kept as Java strings and written back, with a drawn
 * appearance, when the form is prepared. The no-argument constructor creates the widget, the
 * rectangle constructor also orders the corners and records the page, and the dictionary
 * constructor depends on markResolved to recover the annotation, page and decoded values from a
 * parsed file. Turning on one of the multiline, password and filename modes turns the other two
 * off. prepare fills in missing styles from the form, sizes the font, stores V and DV, and builds
 * the appearance stream through buildAppearance.
 */
package org.galteza.pdf;

import java.util.StringTokenizer;

/**
 * A Form Text Field. This is a wrapped Annotation that provides form functionality to an 
 * otherwise unadorned annotation.
 *
 */
public final class FormText extends FormElement {

    /**
     * The widget child; prepare and toString dereference it, so a constructor or markResolved must
     * set it first.
     */
    private PDFAnnotation annotation;
    private PDFPage page;
    /**
     * Held with '\n' line breaks; prepare converts them to '\r' when writing V, and markResolved
     * converts them back when reading.
     */
    private String value;
    private String defaultvalue;

    public FormText() {
        setEntry("FT", new PDFName("Tx"));
        setFlag(22, true);
        setEntry("V", new PDFString2(""));
        setEntry("DR", new PdfDictionary());
        // prepare passes this dictionary to the PDFContentStream as its resource dictionary, so
        // the fonts used by the appearance are registered here.
        getDictionary("DR").setIndirect();
        setEntry("Kids", new PDFArray());
        annotation = PDFAnnotation.createWidget();
        // Back-link so the widget points at this field as its parent, matching its place in Kids.
        annotation.setEntry("Parent", this);
        ((PDFArray)getEntry("Kids")).add(annotation);
    }

    public FormText(PDFPage page, float xstart, float ystart, float xend, float yend) {
        this();
        // Swaps corners so the rectangle always runs from lower-left to upper-right; for example
        // ystart 100 and yend 50 become 50 and 100.
        if (yend < ystart) {
            float t = ystart;
            ystart = yend;
            yend = t;
        }
        if (xend < xstart) {
            float t = xstart;
            xstart = xend;
            xend = t;
        }
        annotation.setRectangle(xstart, ystart, xend, yend);
        this.page = page;
    }

    FormText(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
    }

    void markResolved() {
        super.markResolved();
        // Only the first annotation is used, and the page is taken from it rather than stored
        // separately.
        annotation = getAnnotations()[0];
        page = annotation.getPage();

        PDFString2 s1 = (PDFString2)getEntry("V");
        // Decoding uses labelstyle's font, so labelstyle must already be set when this runs; the
        // '\r' to '\n' replace undoes the conversion made in prepare.
        value = (s1 == null) ? null : labelstyle.getFont().decodeString(s1).replace('\r', '\n');
        s1 = (PDFString2)getEntry("DV");
        defaultvalue = (s1 == null) ? null : labelstyle.getFont().decodeString(s1).replace('\r', '\n');
    }

    public void setStyle(PDFStyle labelstyle, PDFStyle buttonstyle) {
        if (labelstyle == null) {
            throw new IllegalArgumentException("Text style cannot be null");
        } if (labelstyle.getFont() == null || labelstyle.getFillColor() == null) {
            throw new IllegalArgumentException("Text must define a font and fill color");
        }
        // Maps text alignment to the Q entry: alignment 2 gives 2, alignment 4 gives 1, and any
        // other value gives 0.
        setEntry("Q", new PDFNumber(labelstyle.getTextAlign() == 2 ? 2 : labelstyle.getTextAlign() == 4 ? 1 : 0));
        annotation.getAppearanceCharacteristics().setEntry("H", new PDFName("P"));

        // Styles are cloned, so prepare's later setFont for automatic sizing changes only this
        // field's copy and never the caller's style.
        this.buttonstyle = (buttonstyle == null) ? null : (PDFStyle)buttonstyle.clone();
        this.labelstyle = (labelstyle == null) ? null : (PDFStyle)labelstyle.clone();
    }

    /** 
     * Set this field to be a multiline text field
     */
    public void setMultiline(boolean yes) {
        if (yes) {
            // The recursive calls pass false, so they never reach these branches again and the
            // mutual clearing ends after one level.
            setPassword(false);
            setFilename(false);
        }
        setFlag(13, yes);
    }

    /** 
     * Tell if this FormText is Multiline
     */
    public boolean isMultiline() {
        return getFlag(13);
    }

    /** 
     * Set this field to be a Password field
     */
    public void setPassword(boolean yes) {
        if (yes) {
            setMultiline(false);
            setFilename(false);
        }
        setFlag(14, yes);
    }

    /** 
     * Tell if this FormText is a Password field
     */
    public boolean isPassword() {
        return getFlag(14);
    }
    /** 
     * Set this field to be a filename field
     */
    public void setFilename(boolean yes) {
        if (yes) {
            setPassword(false);
            setMultiline(false);
        }
        setFlag(21, yes);
    }

    /** 
     * Tell if this FormText is a "filename" field
     */
    public boolean isFilename() {
        return getFlag(21);
    }

    /** 
     * Set the max number of characters to accept in this Field. A value of 0 or less means no limit
     */
    public void setMaxLength(int value) {
        // Zero or negative removes MaxLen, so getMaxLength then reports 0 for no limit.
        if (value > 0) {
            setEntry("MaxLen", new PDFNumber(value));
        } else {
            removeEntry("MaxLen");
        }
    }

    /** 
     * Get the max number of characters to accept in this Field, or 0 if there is no limit
     */
    public int getMaxLength() {
        PDFNumber n = (PDFNumber)getEntry("MaxLen");
        return n == null ? 0 : n.intValue();
    }

    /** 
     * Sets the value of this Text Field
     * @param value the value, or null or an empty string to clear it
     */
    public void setValue(String value) throws IllegalArgumentException, IllegalStateException {
        // An empty string becomes null and is then stored as "", so clearing skips every check,
        // including the password-field refusal.
        if (value != null && value.length() == 0)
            value = null;
        if (value != null) {
            if (isPassword()) {
                throw new IllegalStateException("Cannot set the value of a password field");
            } else if (value.indexOf('\n') >= 0 && !isMultiline()) {
                throw new IllegalArgumentException("Value may not contain newlines");
            } else if (getMaxLength() != 0 && value.length() > getMaxLength()) {
                throw new IllegalArgumentException("Field has max length of " + getMaxLength() + " chars but value has " + value.length());
            }
            this.value = value;
        } else {
            this.value = "";
        }
    }

    /** 
     * Sets the default value of this Text Field. An empty string removes it.
     */
    public void setDefaultValue(String value) {
        // Unlike setValue, an empty default is stored as null, which makes prepare remove DV
        // instead of writing an empty string.
        if (value != null && value.length() == 0)
            value = null;
        if (value != null) {
            if (value.indexOf('\n') >= 0 && !isMultiline()) {
                throw new IllegalArgumentException("Default value may not contain newlines");
            } else if (getMaxLength() != 0 && value.length() > getMaxLength()) {
                throw new IllegalArgumentException("Field has max length of " + getMaxLength() + " chars but value has " + value.length());
            }
        }
        defaultvalue = value;
    }

    /**
     * Get the current value of this TextField
     */
    public String getValue() {
        return value;
    }

    /**
     * Get the default value of this FormField, or null if there is none.
     */
    public String getDefaultValue() {
        return defaultvalue;
    }

    void prepare(Form form) {
        PDF pdf = form.getDocument();

        if (page != null) {
            page.addAnnotation(annotation);
        }
        float r[] = annotation.getRectangle();
        
        // Only a missing style is taken from the form; an existing one is passed through setStyle
        // again and so re-cloned.
        if (labelstyle == null || buttonstyle == null) {
            setStyle(labelstyle == null ? form.getTextStyle() : labelstyle, buttonstyle == null ? form.getBackgroundStyle() : buttonstyle);
        }
        PDFContentStream cs = new PDFContentStream(getDictionary("DR"), pdf);
        float borderwidth = drawBorder(r, buttonstyle, annotation, cs, false, false);

        // A font size of 0 means automatic: the box height minus eight border widths, e.g. height
        // 20 with border 1 gives size 12.
        if (labelstyle.getFontSize() == 0) {
           labelstyle.setFont(labelstyle.getFont(), (r[3] - r[1]) - borderwidth * 8);
        }

        if (labelstyle.getFont() == null) {
            throw new Error("No Font: name=" + getEntry("T"));
        }
        // value is still null if setValue was never called on a newly built field.
        if (value == null) {
            value = "";
        }

        boolean iscjk = (labelstyle.getFont() instanceof StandardCJKFont);
        // Newlines are written as '\r'; CJK fonts get the two-argument PDFString2 form, other
        // fonts the one-argument form.
        setEntry("V", iscjk ? new PDFString2(value.replace('\n', '\r'), false) : new PDFString2(value.replace('\n', '\r')));
        if (defaultvalue != null) {
            setEntry("DV", iscjk ? new PDFString2(defaultvalue.replace('\n', '\r'), false) : new PDFString2(defaultvalue.replace('\n', '\r')));
        } else {
            removeEntry("DV");
        }
        setEntry("DA", buildAppearance(cs, labelstyle, r, borderwidth, value));
        cs.finish();

        annotation.setAppearance("N", null, cs);
        // Copies the widget's AA dictionary onto the field so both carry the same entry.
        if (annotation.getDictionary("AA") != null)
            setEntry("AA", annotation.getDictionary("AA"));
    }

    public String toString() {
        StringBuffer s = new StringBuffer("<text");
        s.append(getValue() == null ? "" : " value=\"" + getValue() + "\"");
        // Only one mode is reported, multiline before password; the filename mode never appears
        // here.
        s.append(isMultiline() ? " multiline=\"true\"" : isPassword() ? " password=\"true\"" : "");
        s.append(getMaxLength() == 0 ? "" : " maxlength=\"" + getMaxLength() + "\"");
        s.append(getFlagAttributes());
        s.append(">").append(annotation).append("</text>");
        return s.toString();
    }

    /**
     * Writes the field's appearance inside /Tx BMC ... EMC, clipped half a border width inside the
     * box, and returns the DA string of font resource, size and fill colour scaled to 0..1, e.g. a
     * red of 255 becomes 1.
     */
    private PDFString2 buildAppearance(PDFContentStream cs, PDFStyle style, float r[], float borderwidth, String value) {

        Object line = null;
        float xsize = r[2] - r[0];
        float ysize = r[3] - r[1];

        cs.write("/Tx BMC ");
        cs.save();

        cs.clipRectangle(borderwidth / 2, borderwidth / 2, xsize - borderwidth / 2, ysize - borderwidth / 2);

        cs.addProcSet("Text");
        cs.setStyle(style);
        cs.applyStyle(2008);
        if (isMultiline()) {

            // The first baseline sits one font size below the top of the box.
            float y = ysize - style.getFontSize();
            cs.write("BT " + new PDFNumber(borderwidth * 2) + " " + new PDFNumber(y) + " Td\n");

            // Word-wrap the value, starting a new line on each newline
            StringTokenizer st = new StringTokenizer(value, " \n", true);
            String word;
            String s = "";
            float size = 0;
            // Usable width removes two border widths on each side, matching the x offset of
            // borderwidth*2 given to Td.
            float w = xsize - borderwidth * 4;
            while (st.hasMoreTokens()) {
                word = st.nextToken();
                // A newline token is sized at twice the line width so the test below always fails
                // and forces a line break.
                float thissize = word.equals("\n") ? w * 2 : style.getTextLength(word);
                // Strict comparison: a word that exactly fills the remaining width still moves to
                // the next line.
                if (size + thissize < w) {
                    s += word;
                    size += thissize;
                } else {
                    if (s.length() > 0)
                        cs.writeBytes(style.getFont().render(s, 0));
                    cs.write(" T*\n");
                    // A space or newline that caused the break is dropped so the new line does not
                    // begin with it; any other word starts the new line even if wider than w.
                    if (word.equals("\n") || word.equals(" ")) {
                        word = "";
                        thissize = 0;
                    }
                    s = word;
                    size = thissize;
                }
            }
            if (s.length() > 0)
                cs.writeBytes(style.getFont().render(s, 0));
            cs.write("\nET\n");
        } else {
            cs.setStyle(style);
            cs.drawCenteredText(value, borderwidth * 2, 0, xsize - borderwidth * 4, ysize);
        }
        cs.restore();
        cs.write("EMC\n");
        return new PDFString2(cs.getResourceName("Font", style.getFont()) + " " + new PDFNumber(style.getFontSize()) + " Tf " + (new PDFNumber((float)style.getFillColor().getRed() / 255)) + " " + 
                          (new PDFNumber((float)style.getFillColor().getGreen() / 255)) + " " + (new PDFNumber((float)style.getFillColor().getBlue() / 255)) + " rg");
    }
}

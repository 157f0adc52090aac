package org.galteza.pdf;

import java.awt.Color;

/**
 * A checkbox in a PDF form.
 * A FormCheckbox has two possible states - "checked" and "unchecked", which
 * consist of a background ({@link #setStyle Style})
 * containing either a blank area (unchecked) or a symbol (checked).
 */
public final class FormCheckbox extends FormElement {
    private PDFAnnotation annotation;
    private PDFPage page;
    private Color color;
    private int symbol;
    private String onValue = "Yes";

    /**
     * The widget starts in the Off state. AS must name one of the appearances prepare() writes:
     * Off or the on-value.
     */
    public FormCheckbox() {
        setEntry("FT", new PDFName("Btn"));
        setEntry("Kids",new PDFArray());
        annotation = PDFAnnotation.createWidget();
        annotation.setEntry("Parent",this);
        ((PDFArray)getEntry("Kids")).add(annotation);
        setEntry("DR", new PdfDictionary());
        annotation.setEntry("AS",new PDFName("Off"));
    }
    
    public FormCheckbox(PDFPage page, float x1, float y1, float x2, float y2) {
        this();
        if (y2 < y1) { float f=y1;y1=y2;y2=f; }
        if (x2 < x1) { float f=x1;x1=x2;x2=f; }
        annotation.setRectangle(x1,y1,x2,y2);
        this.page = page;
    }
    
    FormCheckbox(PDF pdf, PdfDictionary copy) {
        super(pdf,copy);
    }

    void markResolved() {
        super.markResolved();
        annotation = getAnnotations()[0];
        page = annotation.getPage();
        // The on-state name is read from the loaded widget and replaces the default "Yes".
        onValue = annotation.getWidgetValue();
        StandardFont sf = new StandardFont(13);
        PDFEncoding enc = sf.getEncoding();
        PDFString2 ca = (PDFString2)annotation.getAppearanceCharacteristics().getEntry("CA");
        // The glyph is recovered from MK/CA by mapping byte 1 of its encoded form through the
        // StandardFont(13) encoding back to Unicode. createAppearance writes CA as the drawn code
        // inside parentheses. With no CA a check mark is used.
        char glyph = (ca!=null) ? enc.nameToUnicode(enc.byteToName(ca.toBytes(null,0,0)[1])) : '\u2714';
        setStyle(glyph,labelstyle.getFillColor(),buttonstyle);
    }
        
    /**
     * Set the symbol used to draw this checkbox. The symbol is typically
     * a tick or a cross.
     * @param symbol The character, as per Unicode
     * @param color The colour. Leave null to use the line colour of the
     * background style, or black if that is not set
     * @param backgroundstyle Style for the background
     */  
    public void setStyle(int symbol, Color color, PDFStyle backgroundstyle) {
        this.buttonstyle = (backgroundstyle==null) ? null : (PDFStyle)backgroundstyle.clone();
        this.symbol = symbol;
        // The colour falls back from the argument to the background's line colour, then to black.
        // After this call color is never null.
        if (color==null && backgroundstyle!=null)
            color = backgroundstyle.getLineColor();
        this.color = (color==null) ? Color.black : color;
    }

    /**
     * Manually set the value for this field independently of what the user has done 
     * so far. Pass <code>true</code> to select the field, or <code>false</code> to unselect it.
     */
    public void setValue(boolean value) {
        // AS and V are kept in step. Checked sets both to the on-value name; unchecked sets AS to
        // Off and removes V.
        annotation.setEntry("AS",new PDFName(value ? onValue : "Off"));
        if (value) {
            setEntry("V",new PDFName(onValue));
        } else {
            removeEntry("V");
        }
    }
    
    /**
     * Return the currently selected value for this field (as manually set by {@link #setValue}
     * or by the user by clicking)
     */
    public boolean getValue() {
        // True only when V exists and is not /Off.
        return getEntry("V")!=null && !"/Off".equals(getEntry("V").toString());
    }
    
    /**
     * Set the default value for this field. Pass <code>true</code> to set a checked
     * default, <code>false</code> to set an unchecked default.
     */
    public void setDefaultValue(boolean value) {
        if (value) {
            setEntry("DV",new PDFName(onValue));
        } else {
            removeEntry("DV");
        }
    }
    
    /**
     * Return the default value for this field.
     */
    public boolean getDefaultValue() {
        return getEntry("DV")!=null && !"/Off".equals(getEntry("DV").toString());
    }
    
    void prepare(Form form) {
        PDF pdf = form.getDocument();
        if (page!=null)
            page.addAnnotation(annotation);
            
        float[] rect = annotation.getRectangle();
        // A symbol of 0 counts as unset, so the form's check glyph replaces it.
        if (symbol==0 || color==null || buttonstyle==null) {
            setStyle((symbol==0) ? form.getCheckGlyph() : symbol, (color==null) ? form.getTextStyle().getFillColor() : color, (buttonstyle==null) ? form.getBackgroundStyle() : buttonstyle);
        }
        annotation.setEntry("H",new PDFName("P"));
        float fontsize = (labelstyle==null) ? 0 : labelstyle.getFontSize();
        // Four appearances are built: normal and down, each for Off (symbol 0, border only) and
        // for the on-value. All share the DR dictionary.
        PDFContentStream normal = createAppearance(annotation,buttonstyle,fontsize,0,false,rect,pdf);
        annotation.setAppearance("N","Off",normal);
        normal = createAppearance(annotation,buttonstyle,fontsize,symbol,false,rect,pdf);
        annotation.setAppearance("N",onValue,normal);
        normal = createAppearance(annotation,buttonstyle,fontsize,0,true,rect,pdf);
        annotation.setAppearance("D","Off",normal);
        normal = createAppearance(annotation,buttonstyle,fontsize,symbol,true,rect,pdf);
        annotation.setAppearance("D",onValue,normal);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(13),0);
        // DA names the StandardFont(13) resource at fontsize. A size of 0 in DA means automatic
        // size in the PDF standard.
        setEntry("DA",new PDFString2(normal.getResourceName("Font",style.getFont()) + " " + new PDFNumber(fontsize)+" Tf "+new PDFNumber(color.getRed()/255f)+" "+new PDFNumber(color.getGreen()/255f)+" "+new PDFNumber(color.getBlue()/255f)+" rg"));
    }
    
    private PDFContentStream createAppearance(PDFAnnotation annotation, PDFStyle buttonstyle, float fontsize, int symbol, boolean pressed, float[] rect, PDF pdf) {
        PDFContentStream normal = new PDFContentStream(getDictionary("DR"),pdf);
        float w=rect[2]-rect[0];
        float h=rect[3]-rect[1];
        float lw = drawBorder(rect,buttonstyle,annotation,normal,false,pressed);
        normal.save();
        normal.clipRectangle(lw,lw,w-lw,h-lw);
        if (symbol!=0) {
            PDFStyle style = new PDFStyle();
            // Automatic size fills the height inside the border: h - 2*lw, so h=14 and lw=1 give
            // 12.
            if (fontsize == 0)
                fontsize = h-lw*2;
            style.setFont(new StandardFont(13),fontsize);
            style.setFillColor(color);
            style.setTextAlign(4);
            normal.setStyle(style);
            // drawCenteredText returns the byte actually written for the symbol. It is stored in
            // this field's own widget MK/CA, whatever annotation was passed, so markResolved can
            // read it back.
            byte letter = normal.drawCenteredText(""+(char)symbol,0,0,w,h);
            // Store the drawn character code as the widget's caption
            PdfDictionary mk = this.annotation.getAppearanceCharacteristics();
            mk.setEntry("CA",new PDFString("("+(char)letter+")"));
        }
        normal.restore();
        return normal;
    }
    
    public String toString() {
        return "<checkbox value=\""+getValue()+"\""+getFlagAttributes()+">"+annotation+"</checkbox>";
    }

}

/*
 * Builds a push-button form field as a field dictionary with one widget annotation listed in its
 * Kids array, and draws that widget's appearance streams. The constructors create the field and
 * widget pair. markResolved instead rebuilds the Java state (widget, page and caption) from a
 * dictionary read from an existing document. The setters store the caption, icon, action and
 * styles. prepare(Form) then places the widget on its page, fills in missing styles from the
 * form's defaults, and writes the normal, down and rollover appearances through createAppearance,
 * followed by the DA and CA entries.
 */
package org.galteza.pdf;

/**
 * A user-pushable button in a PDF form.
 * The button is drawn in a background {@link #setStyle style} and may show
 * a text caption (its {@link #setValue value}) and an {@link #setImage image}.
 */
public final class FormButton extends FormElement {
    /**
     * The widget that holds the rectangle, the appearance characteristics (MK) and the appearance
     * streams for this button.
     */
    private PDFAnnotation annotation;
    /**
     * Stays null after the no-argument constructor, and in that case prepare adds the widget to no
     * page.
     */
    private PDFPage page;
    private String value;

    public FormButton() {
        setEntry("FT", new PDFName("Btn"));
        setEntry("Kids",new PDFArray());
        annotation = PDFAnnotation.createWidget();
        // Links the widget and the field to each other through Parent and Kids.
        annotation.setEntry("Parent",this);
        ((PDFArray)getEntry("Kids")).add(annotation);
        // This DR dictionary is the resource dictionary passed to every PDFContentStream that
        // createAppearance builds, so font and XObject names are registered there.
        setEntry("DR", new PdfDictionary());
    }
    
    public FormButton(PDFPage page, float x1, float y1, float x2, float y2) {
        this();
        // Swaps the corners so the rectangle runs from lower-left to upper-right. For example,
        // (100,50,20,10) becomes (20,10,100,50), which keeps the width and height in
        // createAppearance positive.
        if (y2 < y1) { float f=y1;y1=y2;y2=f; }
        if (x2 < x1) { float f=x1;x1=x2;x2=f; }
        annotation.setRectangle(x1,y1,x2,y2);
        this.page = page;
    }
    
    /**
     * Used when reading a document. annotation and page stay null until markResolved sets them.
     */
    FormButton(PDF pdf, PdfDictionary copy) {
        super(pdf,copy);
    }

    void markResolved() {
        super.markResolved();
        // The first widget of the field is the one this class reads and draws.
        annotation = getAnnotations()[0];
        page = annotation.getPage();
        // The stored caption is read from MK's CA entry. It is decoded through the label font when
        // one is known, and taken as raw content otherwise.
        PDFString2 ca = (PDFString2)annotation.getAppearanceCharacteristics().getEntry("CA");
        if (ca != null) {
            if (labelstyle==null || labelstyle.getFont()==null) {
                value = ca.getContent();
            } else {
                value = labelstyle.getFont().decodeString(ca);
            }
        }
        if (labelstyle!=null) {
            // Sets the same alignment value, 4, that createAppearance gives its caption style.
            labelstyle.setTextAlign(4);
        }
    }
    
    /**
     * Set a style for this button
     * @param textstyle Style for the caption text - leave
     * null to use the form's default text style
     * @param backgroundstyle Style for the button itself
     * - leave null to use the form's default background style
     */  
    public void setStyle(PDFStyle textstyle, PDFStyle backgroundstyle) {
        // Only the text style is checked. A text style must have both a font and a fill colour,
        // while a null style is allowed and later replaced in prepare.
        if (textstyle!=null && (textstyle.getFont()==null || textstyle.getFillColor()==null))
            throw new IllegalArgumentException("Text Style needs a font and fillcolor");
        this.buttonstyle = (backgroundstyle==null) ? null : (PDFStyle)backgroundstyle.clone();
        this.labelstyle = (textstyle==null) ? null : (PDFStyle)textstyle.clone();
    }
    
    /**
     * Set the icon to draw on this button.
     */  
    public void setImage(PDFImage img) {
        annotation.getAppearanceCharacteristics().setEntry("I",img);
    }
    
    /**
     * Set a caption to display on this button. The caption may not contain newlines.
     */  
    public void setValue(String value) {
        // A null caption is accepted and means no caption is drawn, because createAppearance then
        // sets lh to 0.
        if (value!=null && value.indexOf('\n')>=0)
            throw new IllegalArgumentException("Label may not contain newlines");
        this.value = value; 
    }
    
    /**
     * Return the {@link #setValue caption} defined in this Button.
     */  
    public String getValue() { return value; }        
    
    /**
     * Set the {@link PDFAction} of this button.
     */  
    public void setAction(PDFAction action) {
        // The action is stored on the first widget, not on the field dictionary, and getAction
        // reads it back from the same place.
        getAnnotations()[0].setEventAction(-1,action);
    }
    
    /**
     * Return the {@link #setAction action} defined in this Button.
     */  
    public PDFAction getAction() {
        return getAnnotations()[0].getEventAction(-1);
    }
    
    void prepare(Form form) {
        PDF pdf = form.getDocument();
        if (page!=null)
            page.addAnnotation(annotation);
            
        float[] rect = annotation.getRectangle();
        // Only the missing style is taken from the form. Both styles pass through setStyle again,
        // so a form text style without a font or fill colour throws here.
        if (labelstyle==null || buttonstyle==null) {
            setStyle((labelstyle==null) ? form.getTextStyle() : labelstyle, 
                     (buttonstyle==null) ? form.getBackgroundStyle() : buttonstyle);
        }
        // Replaces any existing flags with the single value 65536 (1<<16).
        setEntry("Ff",new PDFNumber(1<<16));
        PDFName highlight = (PDFName)annotation.getEntry("H");
        if (highlight==null) { 
            highlight = new PDFName((getAction()==null) ? "N" : (buttonstyle.getFormStyle()==2 || buttonstyle.getFormStyle()==1) ? "P" : "I");
            annotation.setEntry("H",highlight);
        }
        PdfDictionary mk = annotation.getAppearanceCharacteristics();
        // Caption position: from the TP entry, or else from the text alignment
        int pos;
        // Without a TP entry, text alignment 1 gives position 5, alignment 2 gives 4, and any
        // other alignment gives 6.
        if (mk.getEntry("TP")==null) {
            pos = labelstyle.getTextAlign()==1 ? 5 
                     :labelstyle.getTextAlign()==2 ? 4
                     : 6;
        } else {
            pos = ((PDFNumber)mk.getEntry("TP")).intValue();
        }
        PdfDictionary iconfit = mk.getDictionary("IF");
        String value = getValue();
        PDFStream img = (PDFStream)mk.getEntry("I");
        PDFContentStream normal = createAppearance(annotation,buttonstyle,labelstyle,value,img,rect,pdf,false,pos,iconfit);
        annotation.setAppearance("N",null,normal);
        // A down appearance is built only when MK has AC or IX, or when the highlight is /P or /T.
        // It uses AC as the caption and IX as the icon where they exist, and falls back to the
        // normal caption and icon otherwise.
        if (mk.getEntry("AC")==null && mk.getEntry("IX")==null && !highlight.toString().equals("/P") && !highlight.toString().equals("/T")) {
            // No pushed state
        } else {
            value = (mk.getEntry("AC")==null) ? value : ((PDFString2)mk.getEntry("AC")).getContent();
            img = (PDFStream)((mk.getEntry("IX")==null) ? img : mk.getEntry("IX"));
            normal = createAppearance(annotation,buttonstyle,labelstyle,value,img,rect,pdf,true,pos,iconfit);
            annotation.setAppearance("D",null,normal);
        }
        if (mk.getEntry("RC")!=null || mk.getEntry("RI")!=null) {
            // Unlike the down state, the rollover state does not fall back to the normal caption
            // or icon. A missing RC means no caption, and a missing RI means no icon.
            value = (mk.getEntry("RC")==null) ? null : ((PDFString2)mk.getEntry("RC")).getContent();
            img = (PDFStream)mk.getEntry("RI");
            normal = createAppearance(annotation,buttonstyle,labelstyle,value,img,rect,pdf,false,pos,iconfit);
            annotation.setAppearance("R",null,normal);
        }
        if (labelstyle==null || getValue()==null) {
        } else {
            // normal is the last stream built here, but every stream shares DR, so the font name
            // is valid for all of them. Each colour component is scaled to 0–1; for example, a red
            // of 255 gives 1.
            setEntry("DA",new PDFString2(normal.getResourceName("Font",labelstyle.getFont()) + " " + new PDFNumber(labelstyle.getFontSize())+" Tf "+new PDFNumber(labelstyle.getFillColor().getRed()/255f)+" "+new PDFNumber(labelstyle.getFillColor().getGreen()/255f)+" "+new PDFNumber(labelstyle.getFillColor().getBlue()/255f)+" rg"));
            // CJK fonts are written with PDFString2(value,false), and every other font uses the
            // one-argument form.
            PDFString2 caption = (labelstyle.getFont()!=null && labelstyle.getFont() instanceof StandardCJKFont) ? new PDFString2(getValue(),false) : new PDFString2(getValue());                
            mk.setEntry("CA",caption);                
        }
    }
    
    private PDFContentStream createAppearance(PDFAnnotation annotation, PDFStyle buttonstyle, PDFStyle labelstyle, String value, PDFStream img, float[] rect, PDF pdf, boolean pressed, int position, PdfDictionary iconfit) {
        PDFContentStream normal = new PDFContentStream(getDictionary("DR"),pdf);
        float w=rect[2]-rect[0];
        float h=rect[3]-rect[1];
        // lw is the border width returned by drawBorder, and all inner margins below are multiples
        // of it.
        float lw = drawBorder(rect,buttonstyle,annotation,normal,false,pressed);
        // A font size of 0 means automatic sizing: min(16, h-8·lw). For example, h=20 and lw=1
        // give 12. The size is kept in labelstyle, so the later appearances use it as well.
        if (labelstyle.getFontSize() == 0)
            labelstyle.setFont(labelstyle.getFont(),Math.min(16,h-lw*8));

        normal.save();
        normal.clipRectangle(lw,lw,w-lw,h-lw);
        // lh is the caption's text length, and it is 0 at position 1 or when there is no caption.
        // labelheight is one line of leading, or 0 when lh is 0.
        float lh = (labelstyle==null || value==null || position==1) ? 0 : labelstyle.getTextLength(value);
        float labelheight = (lh==0) ? 0 : labelstyle.getFontLeading();
        if (position!=0 && img!=null) {
            img.setIndirect();
            // Positions 4 and 5 take the caption width out of the icon box, and positions 2 and 3
            // take one line out of its height. For example, with w=100, lw=1, lh=30 and position
            // 5, box_w is 100-30-2-4=64 and box_x is 2+32=34.
            float box_w = (position==1 || position==2 || position==3 || position==6) ? w : (w-lh-lw*2);
            float box_h = (position==1 || position==4 || position==5 || position==6) ? h : (h-labelheight);
            box_w -= lw*4;
            box_h -= lw*4;
            float box_x = lw*2+((position==5) ? (lh+lw*2) : 0);
            float box_y = lw*2+((position==2) ? (labelheight) : 0);
            if (img instanceof PDFImage) {
                normal.drawImage((PDFImage)img,box_x,box_y,box_x+box_w,box_y+box_h);
            } else {
                PDFArray bbox = (PDFArray)img.getEntry("BBox");
                PDFArray matrix = (PDFArray)img.getEntry("Matrix");
                if (matrix==null)
                    matrix = new PDFArray(1,0,0,1,0,0);
                // The BBox is mapped through the Matrix using only its scale entries (0 and 3) and
                // its translation entries (4 and 5).
                float l = ((PDFNumber)bbox.get(0)).floatValue()*((PDFNumber)matrix.get(0)).floatValue()+((PDFNumber)matrix.get(4)).floatValue();
                float b = ((PDFNumber)bbox.get(1)).floatValue()*((PDFNumber)matrix.get(3)).floatValue()+((PDFNumber)matrix.get(5)).floatValue();
                float r = ((PDFNumber)bbox.get(2)).floatValue()*((PDFNumber)matrix.get(0)).floatValue()+((PDFNumber)matrix.get(4)).floatValue();
                float t = ((PDFNumber)bbox.get(3)).floatValue()*((PDFNumber)matrix.get(3)).floatValue()+((PDFNumber)matrix.get(5)).floatValue();
                float scale_w = box_w/(r-l);
                float scale_h = box_h/(t-b);
                // Scaling keeps the icon's proportions unless IF's S entry is /A.
                if (iconfit==null || !new PDFName("A").equals(iconfit.getEntry("S"))) {
                    scale_w=scale_h=Math.min(scale_w,scale_h);
                }
                // With SW /N the icon is drawn at its own size, with /B it may only shrink, and
                // with /S it may only grow. Any other SW value leaves the scales unchanged.
                if (iconfit!=null && iconfit.getEntry("SW")!=null) {
                    String sw = iconfit.getEntry("SW").toString();
                    if (sw.equals("/N")) {
                        scale_w=scale_h=1f;
                    } else if (sw.equals("/B")) {
                        scale_w=Math.min(1,scale_w);
                        scale_h=Math.min(1,scale_h);
                    } else if (sw.equals("/S")) {
                        scale_w=Math.max(1,scale_w);
                        scale_h=Math.max(1,scale_h);
                    }
                }
                // The IF A fractions place the leftover space, and the default 0.5 centres the
                // icon. For example, a 64-wide box holding a 32-wide icon gets an offset of 16.
                float a1 = 0.5f, a2 = 0.5f;
                if (iconfit!=null) {
                    PDFArray a = (PDFArray)iconfit.getEntry("A");
                    if (a!=null) {
                        a1 = ((PDFNumber)a.get(0)).floatValue();
                        a2 = ((PDFNumber)a.get(1)).floatValue();
                    }
                }
                float box_x2 = box_x + (box_w - (r-l)*scale_w)*a1;
                float box_y2 = box_y + (box_h - (t-b)*scale_h)*a2;
                normal.save();
                // This matrix maps the BBox corner (l,b) to (box_x2,box_y2) at the chosen scales.
                normal.concatMatrix(scale_w,0,0,scale_h,new PDFNumber(-l*scale_w+box_x2),new PDFNumber(-b*scale_h+box_y2));
                String name = null;
                if (name==null) {
                    // Registers img as an XObject in DR, and the returned name is then painted
                    // with Do.
                    name = normal.getResourceName("XObject",img);
                } else {
                    PdfDictionary xo = ((PdfDictionary)normal.getEntry("Resources")).getDictionary("XObject");
                    if (xo==null) {
                        xo = new PdfDictionary();
                        ((PdfDictionary)normal.getEntry("Resources")).setEntry("XObject",xo);
                    }
                    xo.setEntry(name.substring(1),img);
                }
                normal.write(name+" Do ");
                normal.restore();
            }
        }
        if (lh!=0) {
            PDFStyle style = (PDFStyle)labelstyle.clone();
            // At position 3 the caption is lifted to the top band, fontSize+2·lw high.
            float offset = (position==3) ? (h-style.getFontSize())-lw*2 : 0;
            style.setTextAlign(4);
            if (position==4) {
                style.setTextAlign(2);
                lw/=2f;
            } else if (position==5) {
                style.setTextAlign(1);
            }
            // At positions 2 and 3 the caption box shrinks to one text line plus a margin, instead
            // of the full height.
            if (position==2 || position==3)
                h = (style.getFontSize()+lw*2);
            normal.setStyle(style);
            // The caption box is inset by 2·lw on the left and spans w-4·lw.
            normal.drawCenteredText(value,lw*2,0+offset,w-lw*4,h+offset);
        }
        normal.restore();
        return normal;
    }

    public String toString() {
        return "<button"+(getValue()==null ? "" : " value=\""+getValue()+"\"")+">"+annotation+"</button>";
    }

}

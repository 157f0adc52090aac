package org.galteza.pdf;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * A field that allows the users to select a value from a list of given values.  
 */
public final class FormChoice extends FormElement {
    private PDFAnnotation annotation;
    private PDFPage page;
    private Map options;
    private String value;
    private String defaultValue;
    /**
     * This field is a dropdown selection list.
     */
    public static final int TYPE_DROPDOWN = 131072;
    /**
     * This field is a scrollable selection list.
     */
    public static final int TYPE_SCROLLABLE = 0;
    /**
     * This field is a combobox - a dropdown list that may also allow
     * the user to edit the selected value.
     */
    public static final int TYPE_COMBO = 393216;
    
    /**
     * opts becomes the field flags Ff, for example TYPE_COMBO. The option map is backed by this
     * field.
     */
    public FormChoice(int opts) {
        setEntry("FT",new PDFName("Ch"));
        setEntry("Kids",new PDFArray());
        annotation = PDFAnnotation.createWidget();
        annotation.setEntry("Parent",this);
        ((PDFArray)getEntry("Kids")).add(annotation);
        setEntry("DR", new PdfDictionary());
        setEntry("Opt",new PDFArray());
        getDictionary("DR").setIndirect();
        this.options = new ChoiceOptionMap(this);
        setEntry("Ff",new PDFNumber(opts));
    }

    public FormChoice(PDFPage page, int opts, float x1, float y1, float x2, float y2) {
        this(opts);
        if (y2 < y1) { float f=y1;y1=y2;y2=f; }
        if (x2 < x1) { float f=x1;x1=x2;x2=f; }
        annotation.setRectangle(x1,y1,x2,y2);
        this.page = page;
    }
    
    FormChoice(PDF pdf, PdfDictionary copy) {
        super(pdf,copy);
        this.options = new ChoiceOptionMap(this);
    }
        
    void markResolved() {
        super.markResolved();
        annotation = getAnnotations()[0];
        page = annotation.getPage();
        PdfDictionary dict = this;
        PDFArray opt = null;
        // The option list may be inherited from a parent field
        do {
            opt = (PDFArray)dict.getEntry("Opt");
            dict = dict.getDictionary("Parent");
        } while (opt==null && dict!=null);
        // dict differs from this field's Parent only when Opt came from an ancestor. The array is
        // then made indirect and set on this field as well.
        if (opt==null) {
            opt = new PDFArray();
        } else if (dict!=getDictionary("Parent")) {
            opt.setIndirect();
            setEntry("Opt",opt);
        }
        boolean cjk = labelstyle.getFont() instanceof StandardCJKFont;
        for (int i=0;i<opt.size();i++) {        
            PDFObject obj = opt.get(i);
            PDFString2 ename = null;
            // Each Opt entry is either a plain string, which maps to null, or an array whose
            // element 0 becomes the key and element 1 the value. Decoding uses the label font, so
            // labelstyle must be non-null here.
            if (obj instanceof PDFArray) {
                ename = (PDFString2)((PDFArray)obj).get(1);
                obj = (PDFString2)((PDFArray)obj).get(0);
            }
            options.put(labelstyle.getFont().decodeString((PDFString2)obj), ename==null ? null : labelstyle.getFont().decodeString(ename));
        }
        // A multi-valued V is cut to its first element, the only selection this class keeps.
        if (getEntry("V")!=null && getEntry("V") instanceof PDFArray)
            setEntry("V",((PDFArray)getEntry("V")).get(0));
        PDFString2 value = (PDFString2)getEntry("V");
        this.value = (value==null) ? null : labelstyle.getFont().decodeString(value);
        PDFString2 defaultValue = (PDFString2)getEntry("DV");
        this.defaultValue = (defaultValue==null) ? null : labelstyle.getFont().decodeString(defaultValue);
    }
    
    /**
     * Set the styles for this field. <code>textstyle</code>
     * is the style to use to write text and must specify a font and 
     * color. <code>backgroundstyle</code> is the style to use to draw the
     * field's background and edge 
     * @throws IllegalArgumentException if textstyle is null or doesn't
     * contain a font or a fillcolor
     */  
    public void setStyle(PDFStyle textstyle, PDFStyle backgroundstyle) 
        throws IllegalArgumentException {
        if (textstyle==null)
            throw new IllegalArgumentException("Text style cannot be null");
        if (textstyle.getFont()==null || textstyle.getFillColor()==null)
            throw new IllegalArgumentException("Text must define a font and fill color");
        this.buttonstyle = (backgroundstyle==null) ? null : (PDFStyle)backgroundstyle.clone();
        this.labelstyle = (textstyle==null) ? null : (PDFStyle)textstyle.clone();
    }

    /**
     * Return the type bits of this field's flags: {@link #TYPE_SCROLLABLE}
     * for a scrollable list, {@link #TYPE_COMBO} for a combobox, anything
     * else for a dropdown list.
     */  
    public int getType() {
        PDFNumber f = (PDFNumber)getEntry("Ff");
        int flags = (f==null) ? 0 : f.intValue();
        // Only bits 18 and 19 (0x60000) are kept. TYPE_COMBO equals 0x60000 and TYPE_SCROLLABLE is
        // 0.
        return flags & 0x60000;
    }
    
    /**
     * Return the options list, as a <code>Map</code>. The keys
     * of the <code>Map</code> are the option names and the values
     * the value paired with each option, or null if it has none.
     */
    public Map getOptions() {
        return options;
    }

    /**
     * Set the currently selected value for this field. If the field isn't
     * a combo, the value given must be present in the list of {@link #getOptions all options}.
     */
    public void setValue(String value) {
        // Only a combo accepts a value that is not one of the option keys.
        if (getType()!=TYPE_COMBO && !options.containsKey(value))
            throw new IllegalArgumentException("Value \""+value+"\" is not in the list of all values");
        this.value = value;
    }
    
    /**
     * Return the currently selected value for this field (as manually set by {@link #setValue}
     * or by the user)
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Set the default value for this field. If the field isn't
     * a combo, the value given must be present in the list of {@link #getOptions all options}.
     */
    public void setDefaultValue(String value) {
        if (!options.containsKey(value) && getType()!=TYPE_COMBO)
            throw new IllegalArgumentException("Value \""+value+"\" is not in the list of all values");
        this.defaultValue = value;
    }
    
    /**
     * Return the default value for this field.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
    
    void prepare(Form form) {
        PDF pdf = form.getDocument();
        if (page!=null)
            page.addAnnotation(annotation);
            
        float[] rect = annotation.getRectangle();
        if (labelstyle==null || buttonstyle==null) {
            setStyle((labelstyle==null) ? form.getTextStyle() : labelstyle, 
                     (buttonstyle==null) ? form.getBackgroundStyle() : buttonstyle);
        }
        
        PDFArray opt = (PDFArray)getEntry("Opt");
        // Opt is cleared and rebuilt from the map on every prepare.
        opt.clear();
        boolean diff = false;
        boolean cjk = labelstyle.getFont() instanceof StandardCJKFont;
        for (Iterator i = options.keySet().iterator();i.hasNext();) {
            String groupname = (String)i.next();
            String exportname = (String)options.get(groupname);
            // diff becomes true if any option's value is not its name, and a null value counts as
            // different. Then every Opt entry is written as a [name, value] pair; otherwise plain
            // names are written.
            if (!groupname.equals(exportname))
                diff = true;
        }
        
        for (Iterator i = options.keySet().iterator();i.hasNext();) {
            String groupname = (String)i.next();
            String exportname = (String)options.get(groupname);
            if (!diff) {
                opt.add((cjk) ? new PDFString2(groupname,false) : new PDFString2(groupname));
            } else {
                PDFArray entry = new PDFArray();
                entry.add((cjk) ? new PDFString2(groupname,false) : new PDFString2(groupname));
                entry.add((cjk) ? new PDFString2(exportname,false) : new PDFString2(exportname));
                opt.add(entry);
            }
        }
        // A null selection is stored as "" in the field and written as an empty V string.
        if (value==null)
            value = "";
        setEntry("V",(cjk) ? new PDFString2(value,false) : new PDFString2(value));
        // DV is removed when there is no default, so a stale entry from a loaded file is not kept.
        if (defaultValue!=null) {
            setEntry("DV",(cjk) ? new PDFString2(defaultValue,false) : new PDFString2(defaultValue));
        } else {
            removeEntry("DV");
        }
        PDFContentStream normal = createAppearance(annotation,buttonstyle,labelstyle,rect,pdf);
        annotation.setAppearance("N",null,normal);
    }
    
    private PDFContentStream createAppearance(PDFAnnotation annotation, PDFStyle buttonstyle, PDFStyle labelstyle, float[] rect, PDF pdf) {
        PDFContentStream normal = new PDFContentStream(getDictionary("DR"),pdf);
        float w=rect[2]-rect[0];
        float h=rect[3]-rect[1];
        float lw = drawBorder(rect,buttonstyle,annotation,normal,false,false);
        // A font size of 0 means automatic: h - 8*lw, so h=20 and lw=1 give 12. The size is stored
        // in labelstyle.
        if (labelstyle.getFontSize()==0)
            labelstyle.setFont(labelstyle.getFont(),(h-lw*8));
       
        String fontname = normal.getResourceName("Font",labelstyle.getFont());
        normal.addProcSet("Text");
        // /Tx BMC ... EMC brackets the variable text, as the PDF standard expects for field
        // appearances.
        normal.write("/Tx BMC ");
        normal.save();
        normal.clipRectangle(lw,lw,w-lw,h-lw);
        if (getType()==TYPE_SCROLLABLE) {
            // Visible lines are (h + size)/leading, truncated. For example h=60, size 12 and
            // leading 14 give 5.
            int vis_lines = (int)((h+labelstyle.getFontSize())/labelstyle.getFontLeading());
            int scroll_line = 0, i;
            String selected = getValue();
            // scroll_line is the selection's index in map order, or the option count when nothing
            // matches.
            for (Iterator j = options.keySet().iterator();j.hasNext() && !((String)j.next()).equals(selected);)
                scroll_line++;
            // first visible line, chosen so the selected line is roughly centered
            i = Math.max(0,scroll_line-(vis_lines-1)/2);
            // TI records the first visible line. A selection at index 7 with 5 visible lines gives
            // 5.
            setEntry("TI",new PDFNumber(i));
            PDFStyle invert = new PDFStyle();
            invert.setFillColor(labelstyle.getFillColor());
            normal.setStyle(invert);
            float off_y = h - labelstyle.getFontSize();
            // The highlight bar is one leading tall, with its top size above the selected
            // baseline. With off_y=48, leading 14, size 12 and the selection two lines down, it
            // runs from 18 to 32.
            normal.drawRectangle(0f,off_y - (scroll_line-i+1)*labelstyle.getFontLeading() + labelstyle.getFontSize(),w,off_y+labelstyle.getFontSize()-(scroll_line-i)*labelstyle.getFontLeading());
            normal.setStyle(labelstyle);
            normal.applyStyle(2008);
            normal.write("BT "+new PDFNumber(lw*2)+" "+new PDFNumber(off_y)+" Td "+new PDFNumber(labelstyle.getFontLeading())+" TL\n");
            int line = 0;
            // Lines before i are skipped, and drawing stops after vis_lines lines. T* moves down
            // by the TL leading.
            for (Iterator j = options.keySet().iterator();j.hasNext() && line<i+vis_lines;line++) {
                String label = (String)j.next();
                if (line>=i) {
                    // The selected line is drawn in the background colour (white if none) over the
                    // bar. The line after it switches back to the text colour, so labelstyle's
                    // fill changes inside this loop.
                    if (line==scroll_line || line==scroll_line+1) {
                        labelstyle.setFillColor((line==scroll_line) ? ((buttonstyle.getFillColor()==null)?Color.white:buttonstyle.getFillColor()) : invert.getFillColor());
                        normal.setStyle(labelstyle);
                        normal.applyStyle(24);
                    }
                    normal.writeBytes(labelstyle.getFont().render(label,0));
                    normal.write(" T*\n");
                }
            }
            normal.write("\nET\n");
            labelstyle.setFillColor(invert.getFillColor());
        } else {
            normal.setStyle(labelstyle);
            normal.applyStyle(2008);
            // The single line is centred vertically, then raised by the leading-minus-size gap.
            // For example h=20, size 12 and leading 14 give 6.
            float off_y = (h - labelstyle.getFontSize())/2f + (labelstyle.getFontLeading()-labelstyle.getFontSize());
            // Shows the value mapped to the selection. Nothing is drawn when that mapping is null
            // or absent.
            String label = (String)options.get(getValue());
            if (label!=null) {
                normal.write("BT "+new PDFNumber(lw*2)+" "+new PDFNumber(off_y)+" Td ");
                normal.writeBytes(labelstyle.getFont().render(label,0));
                normal.write(" ET\n");
            }
        }
        normal.restore();
        normal.write("EMC\n");
        // DA uses this stream's font name and labelstyle's current fill colour.
        setEntry("DA",new PDFString2(fontname + " " + new PDFNumber(labelstyle.getFontSize())+" Tf "+new PDFNumber(labelstyle.getFillColor().getRed()/255f)+" "+new PDFNumber(labelstyle.getFillColor().getGreen()/255f)+" "+new PDFNumber(labelstyle.getFillColor().getBlue()/255f)+" rg"));
        return normal;
    }

    public String toString() {
        String s = (getType()==TYPE_SCROLLABLE) ? "scrollable" : (getType()==TYPE_COMBO) ? "combo" : "dropdown";
        s = "<choice"+(getValue()==null ? "" : " value=\""+getValue()+"\"")+" type=\""+s+"\""+getFlagAttributes()+">"+annotation;
        for (Iterator i = options.keySet().iterator();i.hasNext();) {
            String groupname = (String)i.next();
            String exportname = (String)options.get(groupname);
            s += "<option name=\""+groupname+"\""+(groupname.equals(exportname)?"/>":" value=\""+exportname+"\"/>");
        }
        return s+"</choice>";
    }

}

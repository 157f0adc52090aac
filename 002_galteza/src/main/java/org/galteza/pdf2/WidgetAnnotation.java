package org.galteza.pdf2;

import java.awt.Color;
import java.util.Iterator;

import org.galteza.util.IteratorWrapper;

/**
 * A class representing a Widget Annotation, the part of a form field that is
 * drawn on the page. Each Widget Annotation may be attached to a {@link FormElement}.
 */
public final class WidgetAnnotation extends PDFAnnotation {
    private PDFStyle backgroundStyle;
    private PDFStyle textStyle;
    private String value;

    static private String[] encodedStrings = { 
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")), 
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")), 
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
    };
    
    WidgetAnnotation() {
        super(encodedStrings[13]);
        setPrintable(true);
        setVisible(true);
    }

    /**
     * Creates a non-recursive copy of this WidgetAnnotation. The <code>textStyle</code>
     * object is copied.
     */
    PDFObject shallowCopy() {
        WidgetAnnotation out = (WidgetAnnotation)super.shallowCopy();
        if (textStyle != null)
            textStyle = new PDFStyle(textStyle);
        return out;
    }

    void setField(FormElement p) {
        putEntry(encodedStrings[14], p);
        putEntry(encodedStrings[15], p);
    }
    
    /**
     * Return the form field this Widget Annotation corresponds to, if any
     */
    public FormElement getField() {
        return (FormElement)getDictionary(encodedStrings[14]);
    }

    /**
     * Return the value of the this Widget Annotation. If a value has been set with
     * {@link #setValue(String)} it is returned. Otherwise, if this Widget Annotation
     * is attached to a {@link FormButton}, the caption stored in the appearance
     * dictionary is returned; for other fields the first suitable appearance state
     * name is used. Returns null if no value can be determined.
     * @see #setValue(String)
     */
    public String getValue() {
        if (value == null) {
            try {
                if (getField() instanceof FormButton) {
                    return getAppearanceDictionary().getString(encodedStrings[12]).asText(FontEncoding.TEXT);
                }
                for(Iterator<String> i = getDictionary(encodedStrings[7])
                                .getDictionary("").keySet2().iterator(); i.hasNext();) {
                    value = i.next();
                    if (value.equals(encodedStrings[19]))
                        value = null;
                    else
                        break;
                }
            } catch(Exception e) {}
        }
        return value;
    }
    
    /**
     * Set the value returned by {@link #getValue()}.
     * @see #getValue()
     */
    public void setValue(String s) {
        value = s;
    }
    
    /**
     * Get the style to use for drawing the background, border and form-style of this
     * Widget Annotation. If no style has been set, the background style of the
     * parent {@link Form} is returned, or null if this Widget Annotation has no field.
     * @see #setBackgroundStyle
     */
    public PDFStyle getBackgroundStyle() {
        return backgroundStyle == null ? (getField() == null ? null : getField().getForm().getBackgroundStyle()) : backgroundStyle;
    }
    
    /**
     * Get the style to use for drawing text. If no style has been set, the
     * default style of the field is returned.
     * @see #setTextStyle
     */
    public PDFStyle getTextStyle() {
        return textStyle == null ? getField().effectiveStyle() : textStyle;
    }
    
    /**
     * Set the background - the fill, border and colour - of this Widget Annotation,
     * or null to use the default values.
     * @see #getBackgroundStyle
     */
    public void setBackgroundStyle(PDFStyle style) {
        this.backgroundStyle = style;
    }

    /** 
     * Set the style of the text drawn on this Widget Annotation, or null to use
     * the default. The font and fill colour of the style must be set, and for
     * radio groups a specific font is required.
     * @see #getTextStyle
     * @throws IllegalArgumentException if the font attribute is null, fillColor is null, or the font is not allowed for this field
     */
    public void setTextStyle(PDFStyle textstyle) {
        if (textstyle != null) {
            if (textstyle.getFont() == null)
                throw new IllegalArgumentException(encodedStrings[4]);
            if ((getField() instanceof FormField) && !textstyle.getFont().getFontName().equals(encodedStrings[2]))
                throw new IllegalArgumentException(encodedStrings[5]);
            if (textstyle.getFillColor() == null)
                throw new IllegalArgumentException(encodedStrings[3]);
            this.textStyle = new PDFStyle(textstyle);
            this.textStyle.setFont(Form.cachedFont(textstyle.getFont()), textstyle.getFontSize());
        } else {
            this.textStyle = null;
        }
    }

    /**
     * Set the image of this Widget Annotation.
     * @see #getButtonImage
     * @throws IllegalStateException if not contained by a <code>FormButton</code>
     */
    public void setButtonImage(PDFImage i) {
        if (!(getField() instanceof FormButton))
            throw new IllegalStateException(encodedStrings[6]);
        getAppearanceDictionary().putEntry("", i);
    }
    
    /**
     * Get the image of this Widget Annotation.
     * @see #setButtonImage
     */
    public PDFImage getButtonImage() {
        return (PDFImage)getAppearanceDictionary().getStream("");
    }
    
    /**
     * Set the action to be performed when an Event occurs
     * on this <code>WidgetAnnotation</code>, or null to remove it.
     * @see #getAction
     * @throws IllegalArgumentException if the specified Event is not supported
     */
    public void setAction(Event eventtype, PDFAction action) {
        if (!Event.isInteractionEvent(eventtype))
            throw new IllegalArgumentException(encodedStrings[16]+eventtype);
        if (eventtype==Event.CLICK) {
            if (action == null)
                removeEntry("");
            else {
                putEntry("", action);
                getOwner().getOutputProfile().setRequired(19);
            }
        } else {
            PDFDictionary a = getOrCreateDictionary(encodedStrings[17]);
            if (action == null)
                a.removeEntry(Event.getInteractionName(eventtype));
            else {
                a.putEntry(Event.getInteractionName(eventtype), action);
                getOwner().getOutputProfile().setRequired(19);
            }
        }
    }
    
    /**
     * Get the action to be performed when an Event occurs
     * on this <code>WidgetAnnotation</code>, or null
     * if no such action exists. Note only some
     * Events are valid - see {@link Event#isInteractionEvent}
     * @see #setAction
     */
    public PDFAction getAction(Event eventtype) {
        if (!Event.isInteractionEvent(eventtype))
            return null;
        if (eventtype==Event.CLICK)
            return getAction2("");
        PDFDictionary a = getDictionary(encodedStrings[17]);
        return a==null ? null : a.getAction2(Event.getInteractionName(eventtype));
    }

    /*
     * Calculate a rectangle describing the position that content
     * may be drawn for this Widget Annotation. The method returns an
     * array (x1,y1,x2,y2) relative to the lower-left corner of the
     * widget. If the Widget Annotation has a 90 or 270 degree rotation,
     * the x and y values are swapped.
     * <p>The rectangle returned is inset from the widget area by
     * the size of the border (ie {@link PDFStyle#getLineWeighting}).
     * For buttons, and for bevelled or embossed widgets, the inset
     * is doubled.
     */
    float[] getContentRectangle() {
        float lw = getBackgroundStyle().getLineWeighting();
        if (getField() instanceof FormButton)
            lw *= 2;
        if (isBevelled())
            lw *= 2;
        float[] rect = getRectangle();
        rect[2] -= rect[0] + lw;
        rect[3] -= rect[1] + lw;
        rect[0] = lw;
        rect[1] = lw;

        // Swap x and y for sideways widgets
        if (getRotation() == 90 || getRotation() == 270) {
            float td = rect[0]; rect[0] = rect[1]; rect[1] = td;
            td = rect[2]; rect[2] = rect[3]; rect[3] = td;
        }

        return rect;
    }

    /*
     * Return true if the background form-style gives the widget a
     * raised or sunken border.
     */
    boolean isBevelled() {
        int s = getBackgroundStyle().getFormStyle();
        return s==2 || s==1;
    }

    /*
     * Get the rotation of this Widget Annotation, taken from the background style.
     */
    int getRotation()
    {
        return getBackgroundStyle().getRotation();
    }

    /*
     * Return the appearance characteristics dictionary, moving it out of
     * an appearance stream if it was stored there, or creating it if missing.
     */
    PDFDictionary getAppearanceDictionary() {
        PDFDictionary dict = getDictionary(encodedStrings[8]);
        if (dict == null) {
            try {
                dict = getDictionary(encodedStrings[7]).getStream("").getDictionary().getDictionary(encodedStrings[8]);
                getDictionary(encodedStrings[7]).getStream("").getDictionary().removeEntry(encodedStrings[8]);
                putEntry(encodedStrings[8], dict);
            } catch(Exception e) {}
        }
        if (dict == null) {
            try {
                dict = getDictionary(encodedStrings[7]).getDictionary("").getStream(getValue()).getDictionary().getDictionary(encodedStrings[8]);
                getDictionary(encodedStrings[7]).getDictionary("").getStream(getValue()).getDictionary().removeEntry(encodedStrings[8]);
                putEntry(encodedStrings[8], dict);
            } catch(Exception e) {}
            if (dict == null) {
                try {
                    dict = getDictionary(encodedStrings[7]).getStream("").getDictionary().getDictionary(encodedStrings[8]);
                    getDictionary(encodedStrings[7]).getStream("").getDictionary().removeEntry(encodedStrings[8]);
                    putEntry(encodedStrings[8], dict);
                } catch(Exception e) {}
            }
        }
        if (dict == null) {
            dict = new PDFDictionary();
            putEntry(encodedStrings[8], dict);
        }
        return dict;
    }
    
    PDFCanvas createAppearance(String state, String parentstate) {
        getBackgroundStyle().getFormStyle();
        if (!state.equals("") && !isBevelled()) {
            getDictionary(encodedStrings[7]).removeEntry(state);
            return null;
        } else {
            PDFDictionary dict = getOrCreateDictionary(encodedStrings[7]);
            if (parentstate != null) {
                dict = dict.getOrCreateDictionary(state);
                state = parentstate;
            }
            float[] rect = getRectangle();

            PDFDictionary resources = new PDFDictionary();
            resources.mergeFrom(lookupDictionary(encodedStrings[18]));
            PDFCanvas canvas = new PDFCanvas(0, rect[2]-rect[0], rect[3]-rect[1], resources, true);
            canvas.getDictionary().putEntry(encodedStrings[15], this);
            drawWidget(canvas, getField() instanceof FormRadioButton && getBackgroundStyle().getFormRadioButtonStyle()=='\u25CF', state.equals(""));
            getOwner().getCanvasRegistry().register(dict.putEntry(state, canvas), canvas);
            return canvas;
        }
    }

    // Draw the Widget on the PDFCanvas
    private void drawWidget(PDFCanvas canvas, boolean isbutton, boolean outselected) {
        PDFStyle style = getBackgroundStyle();
        float[] rect = getRectangle();
        rect[2]-=rect[0]; rect[0] = 0;
        rect[3]-=rect[1]; rect[1] = 0;
        int rotation = style.getRotation();
        float swidth = rect[2]-rect[0], sheight = rect[3]-rect[1];
        float r = Math.min(swidth, sheight)/2;
        if (rotation == 90) {
            canvas.getDictionary().putEntry(encodedStrings[0], new PdfArray(0,0,sheight,swidth));
            canvas.getDictionary().putEntry(encodedStrings[1], new PdfArray(0,1,-1,0,swidth,0));
            float t = swidth; swidth = sheight; sheight = t;
        } else if (rotation == 270) {
            canvas.getDictionary().putEntry(encodedStrings[0], new PdfArray(0,0,sheight,swidth));
            canvas.getDictionary().putEntry(encodedStrings[1], new PdfArray(0,-1,1,0,0,sheight));
            float t = swidth; swidth = sheight; sheight = t;
        } else if (rotation == 180) {
            canvas.getDictionary().putEntry(encodedStrings[1], new PdfArray(-1,0,0,-1,swidth,sheight));
        }
        PDFStyle pstyle = new PDFStyle(); pstyle.setLineColor(null);

        int formstyle = style.getFormStyle();
        if (style != null && style.getFillColor() != null) {
            if (outselected && formstyle != 2 && formstyle != 1)
                pstyle.setFillColor(((Color)style.getFillColor()).darker());
            else
                pstyle.setFillColor(style.getFillColor());
            canvas.setStyle(pstyle);
            if (isbutton)
                canvas.drawCircle(swidth/2,sheight/2,r);
            else
                canvas.drawRectangle(0,0,swidth,sheight);
        }
        float lw = style.getLineWeighting();

        if (formstyle == 2 || formstyle == 1) {
            float[] x1 = new float[6], y1 = new float[6], 
                    x2 = new float[6], y2 = new float[6];
            y2[2] = y2[1] = x2[2] = x1[1] = y1[0] = x1[0] = lw;
            y2[4] = y2[3] = x2[3] = x1[4] = y1[5] = x1[5] = lw+lw;
            x2[1] = x2[0] = x1[2] = swidth-lw;
            x2[5] = x2[4] = x1[3] = swidth-lw-lw;
            y2[0] = y1[2] = y1[1] = sheight-lw;
            y2[5] = y1[4] = y1[3] = sheight-lw-lw;
            
            Color light, dark;
            if (formstyle == 1) {
                light = (outselected ? Color.white : Color.gray);
                dark = (outselected ? Color.black : new Color(192,192,192));
            } else {
                light = Color.white;
                dark = ((Color)style.getFillColor());
                if (dark == null)
                    dark = Color.gray;
                dark = dark.darker();
                if (outselected) {
                    Color temp = light; light = dark; dark = temp;
                }
            }
            pstyle.setFillColor(light); 
            canvas.setStyle(pstyle);
            if (isbutton) {
                pstyle.setLineColor(pstyle.getFillColor());
                pstyle.setFillColor(null);
                canvas.drawCircleArc(swidth/2,sheight/2,r-lw*1.5f,225f,45f);
            } else {
                canvas.drawPolygon(x1,y1);
            }
            pstyle.setFillColor(dark); 
            canvas.setStyle(pstyle);
            if (isbutton) {
                pstyle.setLineColor(pstyle.getFillColor());
                pstyle.setFillColor(null);
                canvas.drawCircleArc(swidth/2,sheight/2,r-lw*1.5f,45f,225f);
            } else {
                canvas.drawPolygon(x2,y2);
            }
        }
        if (style != null && style.getLineColor() != null) {
            pstyle.setFillColor(null);
            pstyle.setLineColor(style.getLineColor());
            pstyle.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
            pstyle.setLineWeighting(style.getLineWeighting());
            canvas.setStyle(pstyle);
            float hlw = style.getLineWeighting()/2;
            if (isbutton) {
                canvas.drawCircle(swidth/2,sheight/2,r-hlw);
            } else {
                if (formstyle == 3) {
                    canvas.drawLine(hlw, hlw, swidth-hlw, hlw);
                } else {
                    canvas.drawRectangle(hlw, hlw, swidth-hlw, sheight-hlw);
                    
                    if (formstyle != 2 && formstyle != 1 && getField() instanceof FormText) {
                        int com = ((FormText)getField()).getNumberOfCombs();
                        if (com > 0) {
                            for (float xpos = hlw; xpos < swidth-hlw; xpos += (swidth-hlw-hlw)/com) {
                                canvas.drawLine(xpos, hlw, xpos, sheight-hlw);
                            }
                        }
                    }
                }
            }
        }
    }
    
    Iterator objectIterator() {
        return new IteratorWrapper(super.objectIterator()) {
            public boolean skip(Object o) {
                return o == WidgetAnnotation.this.getDictionary("");
            }
        };
    }
    
    void readAppearance() {
        super.readAppearance();
        textStyle = PDFStyle.fromAnnotation(this);
        backgroundStyle = new PDFStyle();
        PDFDictionary a = getDictionary(encodedStrings[8]);
        if (a != null) {
            if (a.containsKey2(encodedStrings[12])) {
                if (getField() instanceof FormField) {
                    String s = a.getString(encodedStrings[12]).asText(FontEncoding.SYMBOL);
                    backgroundStyle.setFormCheckboxStyle(s.charAt(0));
                    backgroundStyle.setFormRadioButtonStyle(s.charAt(0));
                } else if (getField() instanceof FormButton) {
                    setValue(a.getString(encodedStrings[12]).asText(FontEncoding.TEXT));
                }
            }
            if (a.containsKey2(""))
                backgroundStyle.setRotation(a.getNumber("").toInt());
            if (a.containsKey2(encodedStrings[10])) {
                PdfArray array = a.getArray(encodedStrings[10]);
                if (array.size() == 3)
                    backgroundStyle.setFillColor(new Color(array.getReal(0).toFloat(), array.getReal(1).toFloat(), array.getReal(2).toFloat()));
                else if (array.size() == 1)
                    backgroundStyle.setFillColor(new Color(array.getReal(0).toFloat(), array.getReal(0).toFloat(), array.getReal(0).toFloat()));
            }
            if (a.containsKey2(encodedStrings[11])) {
                PdfArray array = a.getArray(encodedStrings[11]);
                if (array.size() == 3)
                    backgroundStyle.setLineColor(new Color(array.getReal(0).toFloat(), array.getReal(1).toFloat(), array.getReal(2).toFloat()));
                else if (array.size() == 1)
                    backgroundStyle.setLineColor(new Color(array.getReal(0).toFloat(), array.getReal(0).toFloat(), array.getReal(0).toFloat()));
            }
        }
        PDFDictionary bs = getDictionary(encodedStrings[9]);
        if (bs != null) {
            if (bs.containsKey2(""))
                backgroundStyle.setLineWeighting(bs.getNumber("").toFloat());
            if (bs.containsKey2("")) {
                PdfArray dash = bs.getArray("");
                float on = 0, off = 0, phase = 0;
                try {
                    on = off = dash.getReal(0).toFloat();
                    off = dash.getReal(1).toFloat();
                    phase = dash.getReal(2).toFloat();
                } catch(Exception e) { }
                if (on != 0 && off != 0) {
                    backgroundStyle.setLineDash(on,off,phase);
                    backgroundStyle.setFormStyle(6);
                }
            }
            if (bs.containsKey2("")) {
                String s = bs.getName("").getName();
                if (s == "") {
                    backgroundStyle.setFormStyle(2);
                } else if (s == "") {
                    backgroundStyle.setFormStyle(1);
                } else if (s == "") {
                    backgroundStyle.setFormStyle(3);
                } else if (s == "") {
                    backgroundStyle.setFormStyle(6);
                }
            }
        }
        // Without a highlight entry, invert is the default only where no border style was read
        char t = backgroundStyle.getFormStyle() == 0 ? 'I' : ' ';
        if (containsKey2("")) {
            t = getName("").getName().charAt(0);
        }
        if (t == 'I') {
            backgroundStyle.setFormStyle(4);
        } else if (t == 'O') {
            backgroundStyle.setFormStyle(5);
        }
    }
    
    /*
     * Write the text and background styles back into the annotation's dictionaries.
     */
    void clearInvalidReplyTo() {
        getOrCreateDictionary(encodedStrings[7]);

        PDFStyle.applyToAnnotation(this, textStyle);

        PDFStyle style = getBackgroundStyle();
        PDFDictionary a = getOrCreateDictionary(encodedStrings[8]);
        if (style.getFillColor() != null)
            a.putEntry(encodedStrings[10], new PdfArray((Color)style.getFillColor()));
        else
            a.removeEntry(encodedStrings[10]);
        if (style.getLineColor() != null && style.getLineColor() instanceof Color)
            a.putEntry(encodedStrings[11], new PdfArray((Color)style.getLineColor()));
        else
            a.removeEntry(encodedStrings[11]);

        if (style.getRotation() == 0)
            a.removeEntry("");
        else
            a.putEntry("", new PDFNumber(style.getRotation()));
        
        if (getField() instanceof FormRadioButton)
            a.putEntry(encodedStrings[12], new PDFString(""+style.getFormRadioButtonStyle(), FontEncoding.SYMBOL));
        else if (getField() instanceof FormCheckbox)
            a.putEntry(encodedStrings[12], new PDFString(""+style.getFormCheckboxStyle(), FontEncoding.SYMBOL));
        else if (getField() instanceof FormButton) {
            if (getValue() != null && getTextStyle().getFont() != null)
                a.putEntry(encodedStrings[12], new PDFString(getValue(), FontEncoding.TEXT));
        }
            
        PDFDictionary bs = getOrCreateDictionary(encodedStrings[9]);
        if (style.getLineWeighting() != 1)
            bs.putEntry("", new PDFNumber(style.getLineWeighting()));
        else
            bs.removeEntry("");

        if (style.getFormStyle() == 6 && style.getLineDashOn() != 0) {
            PdfArray dash = new PdfArray(3);
            dash.add(new PDFNumber(style.getLineDashOn()));
            dash.add(new PDFNumber(style.getLineDashOff()));
            dash.add(new PDFNumber(style.getLineDashPhase()));
            bs.putEntry("", dash);
            bs.putEntry("", new PDFName(""));
            bs.putEntry("", new PDFName(""));
        } else if (style.getFormStyle() == 2) {
            bs.removeEntry("");
            bs.putEntry("", new PDFName(""));
            putEntry("", new PDFName(""));
        } else if (style.getFormStyle() == 1) {
            bs.removeEntry("");
            bs.putEntry("", new PDFName(""));
            putEntry("", new PDFName(""));
        } else if (style.getFormStyle() == 3) {
            bs.removeEntry("");
            bs.putEntry("", new PDFName(""));
            putEntry("", new PDFName(""));
        } else if (style.getFormStyle() == 5) {
            bs.removeEntry("");
            bs.removeEntry("");
            putEntry("", new PDFName(""));
        } else if (style.getFormStyle() == 4) {
            bs.removeEntry("");
            bs.removeEntry("");
            bs.removeEntry("");
        } else {
            bs.removeEntry("");
            bs.removeEntry("");
            putEntry("", new PDFName(""));
        }
        if (a.isEmpty2())
            removeEntry(encodedStrings[8]);
        if (bs.isEmpty2())
            removeEntry(encodedStrings[9]);
    }
    
    ////////////////////////// START OF STRING PRIVACY //////////////////////////
    private static char[] xorChars(String in) {
        char[] out = in.toCharArray();
        if (out.length == 1)
            out[0] ^= 'I';
        return out;
    }
    
    private static String decryptString(char[] in) {
        int len = in.length;
        char[] out = in;
        for (int i=0;i<len;i++) {
            out[i] ^= i%5==0 ? 'P' : i%5==1 ? 0x11 : i%5==2 ? 's' : i%5==3 ? 'Y' : 'I';
        }
        return new String(out).intern();
    }
    ////////////////////////// END OF STRING PRIVACY //////////////////////////
}

/*
 * Represents a form field whose choices are its widget annotations, each widget holding one value.
 * addAnnotation adds a widget for each choice. setValue and setDefaultValue accept only a value
 * that some widget already holds, and getOptions maps each value to its widget.
 * removeOrphanAnnotations runs the inherited cleanup, then redraws the appearances of the
 * remaining widgets and sets each widget's state name from the field value.
 */
package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FormField extends FormElement {
    
	FormField() {
        putEntry(strings[10],new PDFName(strings[9]));
    }
    
    /**
     * Add an annotation to this form field.
     * 
     * @param value the value associated with this annotation
     * @param page the page this annotation will appear on
     * @param left the first x co-ordinate of the annotation rectangle
     * @param bottom the first y co-ordinate of the annotation rectangle
     * @param right the second x co-ordinate of the annotation rectangle
     * @param top the second y co-ordinate of the annotation rectangle
     * @return the new WidgetAnnotation
     */
    public WidgetAnnotation addAnnotation(String value, PDFPage page, float left, float bottom, float right, float top) {
        // This name is reserved because removeOrphanAnnotations uses it for each widget's second
        // appearance and for the state of widgets that do not match the field value, so it cannot
        // be a choice value.
        if(value.equals(strings[2])) {
            throw new IllegalArgumentException(strings[7]);
        }
        WidgetAnnotation fa = new WidgetAnnotation();
        fa.setField(this);
        fa.setRectangle(left,bottom,right,top);
        fa.setPage(page);
        fa.setValue(value);
        getAnnotations().add(fa);
        return fa;
    }
    
    /**
     * setValue and setDefaultValue share this method and differ only in the key. A null value
     * removes the entry. Otherwise a linear scan must find a widget with an equal value, or an
     * IllegalArgumentException is thrown. Example: with widgets valued A and B, passing B stores
     * the name B and passing C throws, so addAnnotation must come first.
     */
    private void setValueInternal(String index, String value) {
        if(value==null)
            removeEntry(index);
        else {
            List annotations = getAnnotations();
            for(int i=0;i<annotations.size();i++) {
                if(value.equals(((WidgetAnnotation)annotations.get(i)).getValue())) {
                    putEntry(index,new PDFName(value));
                    return;
                }
            }
            throw new IllegalArgumentException(strings[8] + value + "");
        }
    }

    public void setValue(String value) {
        setValueInternal("",value);
    }
    
    public void setDefaultValue(String value) {
        setValueInternal(strings[6],value);
    }
    
    public String getValue() {
        return containsKey2("") ? getName("").getName() : null;
    }
    
    public String getDefaultValue() {
        return containsKey2(strings[6]) ? getName(strings[6]).getName() : null;
    }
    
    /**
     * A new map is built on each call and returned read-only. If two widgets share a value, the
     * widget later in the list wins.
     */
    public Map getOptions() {
        Map ret = new HashMap();
        for(Iterator i=getAnnotations().iterator();i.hasNext();) {
            WidgetAnnotation annot = (WidgetAnnotation)i.next();
            ret.put(annot.getValue(), annot);
        }
        return Collections.unmodifiableMap(ret);
    }
    
    void removeOrphanAnnotations() {
        super.removeOrphanAnnotations();
        List annotations = getAnnotations();
        for(int i=0;i<annotations.size();i++) {
            WidgetAnnotation annot = (WidgetAnnotation)annotations.get(i);
            float[] rect = annot.getContentRectangle();
            PDFStyle style = new PDFStyle(annot.getTextStyle());

            // When the style's font is not the fixed base font, a font is found through
            // findFieldValue. If none turns up, standard font 13 with default metrics is used, and
            // the current size is kept.
            if(!style.getFont().getBaseName().equals(strings[1])) {
                PDFFont font = (PDFFont)findFieldValue(strings[3],strings[0]);
                if(font==null) {
                    font = new StandardFont(13);
                    font.setMetrics(FontEncoding.DEFAULT);
                }
                style.setFont(font,style.getFontSize());
            }
            // The field takes the radio-button character only when its runtime class is exactly
            // the named class, which is loaded once into radioClass. Any other class, including a
            // subclass of that one, takes the checkbox character.
            char symbol = getClass()==(radioClass==null ? (radioClass=loadClass(strings[5])) : radioClass) ? 
                        annot.getBackgroundStyle().getFormRadioButtonStyle() : 
                        annot.getBackgroundStyle().getFormCheckboxStyle();
            
            // draw the appearance for the annotation's value
            PDFCanvas appearance = annot.createAppearance("",annot.getValue());
            drawMark(appearance, style, rect, symbol);
            // This second appearance, under the reserved name, gets no mark drawn by this method.
            annot.createAppearance("",strings[2]);
            if(annot.isBevelled()) {
                appearance = annot.createAppearance("",annot.getValue());
                drawMark(appearance, style, rect, symbol);
                annot.createAppearance("",strings[2]);
            }
            // The state is the widget's own value when it equals the field value, and the reserved
            // name otherwise. With field value B, widget B gets B and widget A gets the reserved
            // name. When the field has no value, every widget gets the reserved name.
            annot.putEntry(strings[4],new PDFName(annot.getValue().equals(getValue()) ? getValue() : strings[2]));
        }
        possibleMerge();
    }
    
    /**
     * The rectangle is left, bottom, right, top. Saving the canvas state and clipping keeps the
     * mark inside the rectangle, and the restore at the end stops the clip and style from
     * affecting later drawing.
     */
    private void drawMark(PDFCanvas canvas,PDFStyle style, float[] airect, char symbol) {
        float width=airect[2]-airect[0];
        float height=airect[3]-airect[1];
        canvas.save();
        canvas.clipRectangle(airect[0],airect[1],airect[2],airect[3]);
        style.setTextAlign(36);
        // A size of zero is replaced by the rectangle height. For example, a box 12 units high
        // gets size 12.
        if(style.getFontSize()==0)
            style.setFont(style.getFont(),height);
        canvas.setStyle(style);
        // This character is drawn as a circle at the centre, with a radius of a quarter of the
        // shorter side. A 20 by 12 box gives radius 3.
        if(symbol=='\u25CF') {
            canvas.drawCircle(airect[0]+width/2,airect[1]+height/2,Math.min(width,height)/4);
        }
        else {
            // Other characters are laid out on one unbroken line and centred vertically. With
            // height 20 and a box 12 high, the top of the text sits 4 units below the rectangle's
            // top.
            LayoutBox box = new LayoutBox(width);
            box.addTextNoBreak(""+symbol,style,null);
            box.flush();
            canvas.drawLayoutBox(box,airect[0],airect[3]-(height-box.getHeight())/2);
        }

        canvas.restore();
    }

    static Class radioClass;
    
    /**
     * The checked exception is rethrown as an Error, so removeOrphanAnnotations needs no try
     * block.
     */
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static final char[] xorChars(String msg) {
        char[] chars = msg.toCharArray();
        if(chars.length == 1)
            chars[0]^=0x66;
        return chars;
    }

    // undo the string obfuscation with a repeating five character key
    private static final String decryptString(char[] chars) {
        for(int i=0,j=chars.length;i<j;i++) 
            chars[i] ^= new char[] { 0x27,0x21,0x6c,0x39,0x66 }[i%5];
        return new String(chars).intern();
    }

    /**
     * This constant table supplies the keys, names, class name and messages indexed by the methods
     * above. It is built once, when the class is initialised.
     */
    private static String[] strings = {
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
    };
}

package org.galteza.pdf;

import java.awt.Color;
import java.util.Calendar;

/**
 * Encapsulates a static annotation (such as a note or a link) within a PDF document
 *
 * <p>All annotations can be made visible or printable with the {@link #setVisible} and
 * {@link #setPrintable} calls.
 * @see PDFAction
 */
public class PDFAnnotation extends PDFWrapper {

    final org.galteza.pdf2.PDFAnnotation delegate;

    Object getDelegate() { return delegate; }

    PDFAnnotation(org.galteza.pdf2.PDFAnnotation delegate) {
        this.delegate = delegate;
    }

    /**
     * Create a new PDFAnnotation designed to represent a link.
     * @param a the action that clicking on this clickable will take the user to
     * @param border if true, draw a border around the clickable area
     * @see #setRectangle
     */
    public static PDFAnnotation link(PDFAction a, boolean border) {
        org.galteza.pdf2.AnnotationLink link = new org.galteza.pdf2.AnnotationLink();
        link.setAction(a.delegate);
        if (border) {
            link.setStyle(new org.galteza.pdf2.PDFStyle());
        }
        return new PDFAnnotation(link);
    }

    /** Icon for a Text Annotation. Valid values are TEXT_NOTE, TEXT_COMMENT, TEXT_HELP, TEXT_INSERT,
      * TEXT_KEY, TEXT_NEWPARAGRAPH, TEXT_PARAGRAPH
      */
    public static final int TEXT_NOTE = 0;
    /** Icon for a Text Annotation. */
    public static final int TEXT_COMMENT = 1;
    /** Icon for a Text Annotation. */
    public static final int TEXT_HELP = 2;
    /** Icon for a Text Annotation. */
    public static final int TEXT_INSERT = 3;
    /** Icon for a Text Annotation. */
    public static final int TEXT_KEY = 4;
    /** Icon for a Text Annotation. */
    public static final int TEXT_NEWPARAGRAPH = 5;
    /** Icon for a Text Annotation. */
    public static final int TEXT_PARAGRAPH = 6;

    /**
     * Create a new PDFAnnotation designed to hold a textual note.
     * @param label the author label of this note
     * @param contents the content of the text annotation
     * @param open true to initially open the note, false to keep it closed
     * @param type what the icon for this annotation should look like
     */
    public static PDFAnnotation text(String label, String contents, boolean open, int type) {
        org.galteza.pdf2.AnnotationNote note = new org.galteza.pdf2.AnnotationNote();

        String itype;
        if (type==TEXT_COMMENT) itype = strings[1];
        else if (type==TEXT_HELP) itype = strings[4];
        else if (type==TEXT_INSERT) itype = strings[7];
        else if (type==TEXT_KEY) itype = strings[3];
        else if (type==TEXT_PARAGRAPH) itype = strings[5];
        else if (type==TEXT_NEWPARAGRAPH) itype = strings[6];
        else itype = strings[2];

        if (itype!=null) {
            note.setType(itype,Color.yellow);
        }
        note.setOpen(open);
        note.setAuthor(label);
        note.setContents(contents);
        return new PDFAnnotation(note);
    }

    /**
     * Create a new PDFAnnotation designed to hold a stamp.
     * @param text the name of the stamp
     */
    public static PDFAnnotation stamp(String text) throws IllegalArgumentException {
        org.galteza.pdf2.AnnotationStamp stamp = new org.galteza.pdf2.AnnotationStamp(
          strings[0]+text,1.0f);
        return new PDFAnnotation(stamp);
    }

    /**
     * Sets a new rectangle for this annotation on its page.
     * @param x1 the left coordinate
     * @param y1 the bottom coordinate
     * @param x2 the right coordinate
     * @param y2 the top coordinate
     */
    public void setRectangle(float x1, float y1, float x2, float y2) {
        delegate.setRectangle(x1,y1,x2,y2);
    }

    /**
     * Return the rectangle this Annotation occupies.
     * @see #setRectangle
     * @return a 4-element float array containing the left, bottom, right and top coordinates of this Annotation
     */
    public float[] getRectangle() {
        return delegate.getRectangle();
    }

    /**
     * Returns the type of this annotation.
     */
    public String getType() {
        return delegate.getType();
    }

    /**
     * Get the page this annotation appears on.
     * @return the PDFPage this annotation appears on
     */
    public PDFPage getPage() {
        return (PDFPage)PDFWrapper.wrap(delegate.getPage());
    }

    /**
     * Set the page this annotation appears on.
     * @param page the PDFPage this annotation belongs on
     */
    public void setPage(PDFPage page) {
        delegate.setPage(page.delegate);
    }

    /**
     * Set if this annotation is visible
     * @param visible if true, this annotation is visible
     */
    public void setVisible(boolean visible) {
        delegate.setVisible(visible);
    }

    /**
     * Set if this annotation is printable
     * @param printable true if the annotation should be printed
     */
    public void setPrintable(boolean printable) {
        delegate.setPrintable(printable);
    }

    /**
     * Returns if this annotation is visible
     */
    public boolean isVisible() {
        return delegate.isVisible();
    }

    /**
     * Returns if this annotation is printable
     */
    public boolean isPrintable() {
        return delegate.isPrintable();
    }

    /**
     * Set a color to draw around the edge of a link, or the color of a note
     * @param color the color to use, or null to remove a link's border
     */
    public void setColor(Color color) {
        if (delegate instanceof org.galteza.pdf2.AnnotationLink) {
            if (color == null)
                ((org.galteza.pdf2.AnnotationLink)delegate).setStyle(null);
            else {
                org.galteza.pdf2.PDFStyle style=new org.galteza.pdf2.PDFStyle();
                style.setLineColor(color);
                ((org.galteza.pdf2.AnnotationLink)delegate).setStyle(style);
            }
        } else if (delegate instanceof org.galteza.pdf2.AnnotationNote) {
            ((org.galteza.pdf2.AnnotationNote)delegate).setType(((org.galteza.pdf2.AnnotationNote)delegate).getType(), color);
        }
    }

    /**
     * Set an action attached to a link annotation
     * @param a the PDFAction, if null the action will just be taken away, if it exists
     */
    public void setAction(PDFAction a) {
        if (delegate instanceof org.galteza.pdf2.AnnotationLink)
            ((org.galteza.pdf2.AnnotationLink)delegate).setAction(a==null? null : a.delegate);
    }

    /**
     * Get the action of a link, or the click action of a widget; returns null otherwise
     * @see PDFAction
     */
    public PDFAction getAction() {
        if (delegate instanceof org.galteza.pdf2.AnnotationLink) {
            return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.AnnotationLink)delegate).getAction());
        } else if (delegate instanceof org.galteza.pdf2.WidgetAnnotation) {
            return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.WidgetAnnotation)delegate).getAction(org.galteza.pdf2.Event.CLICK));
        }
        return null;
    }

    /**
     * Set the text to appear in a text or stamp annotation.
     * @param data the text for the annotation
     */
    public void setTextAnnotationContents(String data) {
        if (delegate instanceof org.galteza.pdf2.AnnotationNote)
            ((org.galteza.pdf2.AnnotationNote)delegate).setContents(data);
        else if (delegate instanceof org.galteza.pdf2.AnnotationStamp)
            ((org.galteza.pdf2.AnnotationStamp)delegate).setContents(data);
    }

    /**
     * Get the contents of a text or stamp annotation, returns null otherwise
     */
    public String getTextAnnotationContents() {
        if (delegate instanceof org.galteza.pdf2.AnnotationNote)
            return ((org.galteza.pdf2.AnnotationNote)delegate).getContents();
        if (delegate instanceof org.galteza.pdf2.AnnotationStamp)
            return ((org.galteza.pdf2.AnnotationStamp)delegate).getContents();
        return null;
    }

    /**
     * Set the label (author) of a text annotation
     * @param data the label of a Text Annotation
     */
    public void setTextAnnotationLabel(String data) {
        if (delegate instanceof org.galteza.pdf2.AnnotationNote)
            ((org.galteza.pdf2.AnnotationNote)delegate).setAuthor(data);
    }

    /**
     * Get the label of a Text Annotation, returns null if not a Text Annotation
     */
    public String getTextAnnotationLabel() {
        if (delegate instanceof org.galteza.pdf2.AnnotationNote) return
            ((org.galteza.pdf2.AnnotationNote)delegate).getAuthor();
        return null;
    }

    /** Returns the modification date of this annotation */
    public Calendar getLastModified() {
        return delegate.getModifyDate();
    }

    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONCLICK = -1;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONMOUSEOVER = 0;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONMOUSEOUT = 1;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONMOUSEDOWN = 2;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONMOUSEUP = 3;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONFOCUS = 4;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONBLUR = 5;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONCHANGE = 6;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONKEYPRESS = 7;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONFORMAT = 8;
    /** Event type for {@link #setEventAction} */
    public static final int EVENT_ONOTHERCHANGE = 9;
    
    /**
     * Set the Action to be carried out for an event. Only widget annotations are affected.
     * @param type use #EVENT_* int constants
     * @param a - PDFAction to be carried out
     */
    public void setEventAction(int type, PDFAction a) {
        org.galteza.pdf2.Event e = null;
        if (delegate instanceof org.galteza.pdf2.WidgetAnnotation) {
            if (type==EVENT_ONCLICK)
                e = org.galteza.pdf2.Event.CLICK;
            else if (type==EVENT_ONMOUSEOVER)
                e = org.galteza.pdf2.Event.MOUSEOVER;
            else if (type==EVENT_ONMOUSEOUT)
                e = org.galteza.pdf2.Event.MOUSEOUT;
            else if (type==EVENT_ONMOUSEDOWN)
                e = org.galteza.pdf2.Event.MOUSEDOWN;
            else if (type==EVENT_ONMOUSEUP)
                e = org.galteza.pdf2.Event.MOUSEUP;
            else if (type==EVENT_ONBLUR)
                e = org.galteza.pdf2.Event.BLUR;
            else if (type==EVENT_ONFOCUS)
                e = org.galteza.pdf2.Event.FOCUS;
            else if (type==EVENT_ONCHANGE)
                e = org.galteza.pdf2.Event.CHANGE;
            else if (type==EVENT_ONFORMAT)
                e = org.galteza.pdf2.Event.FORMAT;
            else if (type==EVENT_ONKEYPRESS)
                e = org.galteza.pdf2.Event.KEYPRESS;
            else if (type==EVENT_ONOTHERCHANGE) 
                e = org.galteza.pdf2.Event.OTHERCHANGE;
        }
        if (e != null) {
            // Field-level events are set on the form field rather than on the widget
            if (type==EVENT_ONKEYPRESS || type==EVENT_ONFORMAT || type==EVENT_ONCHANGE || type==EVENT_ONOTHERCHANGE)
                ((org.galteza.pdf2.WidgetAnnotation)delegate).getField().setAction(e,a==null? null :a.delegate);
            else
                ((org.galteza.pdf2.WidgetAnnotation)delegate).setAction(e,a==null? null :a.delegate);
        }
    }
    
    /**
     * Get the Action to be carried out for an event.
     * @param type use #EVENT_* int constants
     * @return PDFAction if one exists, otherwise null
     */
    public PDFAction getEventAction(int type) {
        if (delegate instanceof org.galteza.pdf2.WidgetAnnotation) {
            org.galteza.pdf2.Event e = null;
            if (type==EVENT_ONCLICK)
                e = org.galteza.pdf2.Event.CLICK;
            else if (type==EVENT_ONMOUSEOVER)
                e = org.galteza.pdf2.Event.MOUSEOVER;
            else if (type==EVENT_ONMOUSEOUT)
                e = org.galteza.pdf2.Event.MOUSEOUT;
            else if (type==EVENT_ONMOUSEDOWN)
                e = org.galteza.pdf2.Event.MOUSEDOWN;
            else if (type==EVENT_ONMOUSEUP)
                e = org.galteza.pdf2.Event.MOUSEUP;
            else if (type==EVENT_ONBLUR)
                e = org.galteza.pdf2.Event.BLUR;
            else if (type==EVENT_ONFOCUS)
                e = org.galteza.pdf2.Event.FOCUS;
            else if (type==EVENT_ONCHANGE)
                e = org.galteza.pdf2.Event.CHANGE;
            else if (type==EVENT_ONFORMAT)
                e = org.galteza.pdf2.Event.FORMAT;
            else if (type==EVENT_ONKEYPRESS)
                e = org.galteza.pdf2.Event.KEYPRESS;
            else if (type==EVENT_ONOTHERCHANGE)
                e = org.galteza.pdf2.Event.OTHERCHANGE;
            if (e != null) {
                if (type==EVENT_ONKEYPRESS || type==EVENT_ONFORMAT || type==EVENT_ONCHANGE || type==EVENT_ONOTHERCHANGE)
                    return (PDFAction)PDFWrapper.wrap(
                      ((org.galteza.pdf2.WidgetAnnotation)delegate).getField().getAction(e)
                      );
                else
                    return (PDFAction)PDFWrapper.wrap(
                      ((org.galteza.pdf2.WidgetAnnotation)delegate).getAction(e)
                      );
            }
        }
        return null;
    }
    
    public String toString() {
        String ret = strings[13] + getType() + strings[8];
        float[] rect = getRectangle();
        ret+=rect[0]+""+rect[1]+""+rect[2]+""+rect[3]+"";
        if (getType().equals(strings[17])) {
            ret+=strings[9] + getTextAnnotationLabel() + strings[15] + getTextAnnotationContents() + "";
        } else if (getType().equals(strings[20])) {
            String val = ((org.galteza.pdf2.WidgetAnnotation)delegate).getValue();
            if (val!=null) {
                ret+=strings[24] + val + "";
            }
        }
        if (!isVisible()) {
            ret+=strings[21];
        }
        if (!isPrintable()) {
            ret+=strings[12];
        }
        if (getAction()!=null) {
            ret+=strings[23] + getAction() + "";
        }
        String[] suffix = {"","","","",strings[22],strings[10],"","","",""};
        for (int i=0;i<suffix.length;i++) {
            String[] eventNames = {strings[19],strings[26],strings[11],strings[14],strings[29],strings[31],strings[28],strings[30],strings[18],strings[27]};
            PDFAction suf = getEventAction(i);
            if (suf!=null) {
                ret+=" " + eventNames[i] + strings[25] + suf + "";
            }
        }
        ret+=strings[16];
        return ret;
    }

    private static char[] decodeChars(String a) {
        char[] c=a.toCharArray();
        if (c.length == 1) c[0]^=56;
        return c;
    }
    private static String decodeString(char[] c) {
        for (int i=0,l=c.length;i<l;i++) {
            c[i]^=(i%5==0?57:(i%5==1?42:(i%5==2?127:(i%5==3?127:56))));
        }
        return new String(c).intern();
    }

    private static String[] strings={
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))};
}

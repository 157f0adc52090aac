package org.galteza.pdf;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * <p>A representation of an individual annotation, a PDFObject in the Annots array
 * of a PDFPage.
 */
public class PDFAnnotation extends PdfDictionary {

    /**
     * Indexed by the TEXT_ constants, so the order must match them.
     */
    private static final String TEXT_ICON_NAMES[] = {
        "Note", "Comment", "Help", "Insert", "Key", "NewParagraph", "Paragraph"
    };

    /**
     * Owning document, which getAction needs to look up named destinations. setDocument replaces
     * it.
     */
    private PDF pdf;
   
    /**
     * Indexed by EVENT_ONMOUSEOVER through EVENT_ONOTHERCHANGE (0-9), so the order must match
     * those constants and the attrs array in toString. EVENT_ONCLICK (-1) has no key here because
     * it maps to the A entry.
     */
    private static final String EVENT_KEYS[] = { "E", "X", "D", "U", "Fo", "Bl", "V", "K", "F", "C" };
    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the user clicks on the link. This is the default.
     */
    public static final int EVENT_ONCLICK = -1;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the mouse enters the includes rectangle. Note that
     * not all PDF viewers are required to support this feature.
     */
    public static final int EVENT_ONMOUSEOVER = 0;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the mouse exits the includes rectangle. Note that
     * not all PDF viewers are required to support this feature.
     */
    public static final int EVENT_ONMOUSEOUT = 1;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the mouse button is depressed within the includes rectangle. Note that
     * not all PDF viewers are required to support this feature.
     */
    public static final int EVENT_ONMOUSEDOWN = 2;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the mouse button is released within the includes rectangle. Note that
     * not all PDF viewers are required to support this feature.
     */
    public static final int EVENT_ONMOUSEUP = 3;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the fields associated with this annotation first gain focus. Note that
     * not all PDF viewers are required to support this feature.
     */
    public static final int EVENT_ONFOCUS = 4;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the fields associated with this annotations lose focus. Note that
     * not all PDF viewers are required to support this feature.
     */
    public static final int EVENT_ONBLUR = 5;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the fields associated with this annotations change.
     */
    public static final int EVENT_ONCHANGE = 6;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when a key is pressed on the fields associated with this annotations.
     */
    public static final int EVENT_ONKEYPRESS = 7;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when the fields associated with this annotations are formatted.
     */
    public static final int EVENT_ONFORMAT = 8;

    /**
     * Indicate that the {@link PDFAction} in this annotation should be 
     * triggered when other fields change.
     */
    public static final int EVENT_ONOTHERCHANGE = 9;

    /**
     * Indicate that a TextAnnotation should have a "Note" icon
     */
    public static final int TEXT_NOTE = 0;

    /**
     * Indicate that a TextAnnotation should have a "Comment" icon
     */
    public static final int TEXT_COMMENT = 1;

    /**
     * Indicate that a TextAnnotation should have a "Help" icon
     */
    public static final int TEXT_HELP = 2;

    /**
     * Indicate that a TextAnnotation should have a "Insert" icon
     */
    public static final int TEXT_INSERT = 3;

    /**
     * Indicate that a TextAnnotation should have a "Key" icon
     */
    public static final int TEXT_KEY = 4;

    /**
     * Indicate that a TextAnnotation should have a "NewParagraph" icon
     */
    public static final int TEXT_NEWPARAGRAPH = 5;

    /**
     * Indicate that a TextAnnotation should have a "Paragraph" icon
     */
    public static final int TEXT_PARAGRAPH = 6;

    PDFAnnotation(PDF pdf, PdfDictionary ref) {
        super(pdf, ref);
        this.pdf = pdf;
    }

    /* Tell this object that it belongs to a new document.
     */
    void setDocument(PDF pdf) {
        // Names are only resolved on a move between two different documents. A first attachment,
        // or setting the same document again, does nothing.
        if (this.pdf != null && pdf != this.pdf) {
            // Resolve named destinations while the old document is still known
            PDFAction action = getAction();
            if (action != null)
                action.resolveNamedDestination();
        }
        this.pdf = pdf;
    }

    PDFAnnotation(String type) {
        super("Annot");
        setEntry("Subtype", new PDFName(type));
        setIndirect();
    }

    /**
     * Create a link to a new action. The link is empty, and will 
     * not be included on any page until you call {@link PDFPage#addAnnotation}
     * for a page.
     * <P>
     * @param action The {@link PDFAction} for the link
     * @param bordered If false, the link is given an empty border
     * @return The {@link PDFAnnotation} representing the link
     */
    public static PDFAnnotation link(PDFAction action, boolean bordered) {
        PDFAnnotation ret = new PDFAnnotation("Link");
        ret.setEntry("A", action);
        // An all-zero border array gives the link no visible border. Bordered links leave Border
        // unset.
        if (!bordered)
            ret.setEntry("Border", new PDFArray(0f, 0f, 0f, 0f));
        return ret;
    }

    /**
     * Create a new visible text note.  The annotation is empty, and will 
     * not be included on any page until you call {@link PDFPage#addAnnotation}
     * for a page.
     * <P>
     * @param title The title of the note to appear in a popup window
     * @param body The body of the note
     * @param open If true, the text annotation will be automatically open
     * when viewed
     * @param icon The icon to display in the note. Possible options are any 
     * of the <I>TEXT_XXXXX</I> types, currently <I>TEXT_NOTE</I>,
     * <I>TEXT_COMMENT</I>, <I>TEXT_HELP</I>, <I>TEXT_INSERT</I>, <I>TEXT_KEY</I>,
     * <I>TEXT_NEWPARAGRAPH</I> and <I>TEXT_PARAGRAPH</I>.
     * @return The {@link PDFAnnotation} representing the text note
     */
    public static PDFAnnotation text(String title, String body, boolean open, int icon) {
        PDFAnnotation ret = new PDFAnnotation("Text");
        // setTextAnnotationContents also stamps M with the current time.
        ret.setTextAnnotationContents(body);
        ret.setTextAnnotationLabel(title);
        ret.setEntry("Open", new PDFBoolean(open));
        if (icon > 0 && icon < TEXT_ICON_NAMES.length) {
            ret.setEntry("Name", new PDFName(TEXT_ICON_NAMES[icon]));
        }
        return ret;
    }

    /**
     * Create a new stamp annotation. The annotation is empty, and will 
     * not be included on any page until you call {@link PDFPage#addAnnotation}
     * for a page. The stamp will be an icon (ie "DRAFT", "REJECTED" etc) 
     * which is shown on a page - if you don't want <I>any</I> 
     * visible result associated with the annotation, consider using the
     * {@link #text} method instead.
     * <P>
     * The appearance of the stamp is loaded from the
     * <I>org.galteza.pdf.resources.Stamps</I> resource bundle.
     *
     * @param stampLabel the name of the stamp
     * @return The {@link PDFAnnotation} representing the stamp
     * @throws IllegalArgumentException if <I>stampLabel</I> is not 
     * a known stamp
     */
    public static PDFAnnotation stamp(String stampLabel) throws IllegalArgumentException {
        PDFAnnotation ret = new PDFAnnotation("Stamp");
        try {
            // A missing bundle and an unknown stampLabel both throw MissingResourceException,
            // which is turned into IllegalArgumentException below.
            ResourceBundle stamps = ResourceBundle.getBundle("org.galteza.pdf.resources.Stamps");
            // Name holds the label so that getType can report "Stamp:" followed by it.
            ret.setEntry("Name", new PDFName(stampLabel));

            PDFStream stamp = new PDFStream();
            stamp.writeBytes(PDFObject.stringToBytes(stamps.getString(stampLabel)));
            stamp.setEntry("BBox", new PDFArray(0f, 0f, 245.358f, 64.53f));
            stamp.setEntry("Type", new PDFName("XObject"));
            stamp.setEntry("Subtype", new PDFName("Form"));
            stamp.setFilter(1);
            // The stamp stream is a Form XObject installed as the normal (N) appearance.
            PdfDictionary apd = new PdfDictionary();
            apd.setEntry("N", stamp);
            ret.setEntry("AP", apd);
            ret.setEntry("Contents", new PDFString2(""));
            return ret;
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException("No such stamp \""+stampLabel+"\"");
        }
    }

    /**
     * Create a new blank widget annotation.
     */
    static PDFAnnotation createWidget() {
        return new PDFAnnotation("Widget");
    }

    /**
     * Set the rectangle occupied by the annotation within the page.
     * The corners are reordered if necessary.
     * <P>
     * @param x1 the x position of one corner
     * @param y1 the y position of one corner
     * @param x2 the x position of the opposite corner
     * @param y2 the y position of the opposite corner
     */
    public void setRectangle(float x1, float y1, float x2, float y2) {
        if (getEntry("Subtype").equals("Sound") || getEntry("Subtype").equals("FileAttachment"))
            return;
        // Corners are normalised so that x1 <= x2 and y1 <= y2: (100, 50, 20, 10) is stored as
        // (20, 10, 100, 50).
        if (y2 < y1) { float f = y2; y2 = y1; y1 = f; }
        if (x2 < x1) { float f = x2; x2 = x1; x1 = f; }
        setEntry("Rect", new PDFArray(x1, y1, x2, y2));
    }

    /**
     * Get the rectangle occupied by the annotation within the page,
     * or <B>null</B> if not set.
     */
    public float[] getRectangle() {
        PDFArray rect = (PDFArray)getEntry("Rect");
        if (rect == null)
            return null;
        // Returns a new array in Rect order: x1, y1, x2, y2.
        float[] ret = new float[4];
        ret[0] = ((PDFNumber)rect.get(0)).floatValue();
        ret[1] = ((PDFNumber)rect.get(1)).floatValue();
        ret[2] = ((PDFNumber)rect.get(2)).floatValue();
        ret[3] = ((PDFNumber)rect.get(3)).floatValue();
        return ret;
    }

    /**
     * Return the type of annotation, such as "Link" or "Text".
     * If returns "Stamp" it will additionally have 
     * the text stamp marker, ie "Stamp:Confidential" or "Stamp:Draft"
     * See the {@link #stamp} method for more info.
     */
    public String getType() {
        String type = ((PDFName)getEntry("Subtype")).getContent();
        if (type.equals("Stamp")) {
            PDFName name = (PDFName)getEntry("Name");
            // A stamp without a Name entry is reported as "Stamp:Draft".
            type += ":" + (name == null ? "Draft" : name.getContent());
        }
        return type;
    }

    /**
     * Get the page this annotation is located within.
     * @return The {@link PDFPage} that this annotation is part of
     * of <B>null</B> if this annotation isn't actually
     * part of a page.
     */
    public PDFPage getPage() {
        return (PDFPage)getEntry("P");
    }

    /**
     * Set the page this annotation is located within, removing
     * it from its previous page if necessary.
     * @param page the new home of the annotation
     */
    public void setPage(PDFPage page) {
        // The annotation is removed from its old page before being added to the new one. The page
        // argument must not be null.
        if (getPage() != null)
            getPage().removeAnnotation(this);
        page.addAnnotation(this);
    }

    /**
     * Make the annotation visible when the page is viewed
     * on a screen. This does <B>not</B> affect whether the annotation
     * is printable; that is a separate setting.
     * @param b <I>true</I> if the annotation
     * is visible, <I>false</I> otherwise.
     */
    public void setVisible(boolean b) {
        // Flag numbers are 1-based PDF annotation flag bits: 2 is Hidden, 3 is Print and 6 is
        // NoView. No bits means shown only, Print means shown and printed, NoView with Print means
        // printed only, and Hidden means neither. Each line re-reads flags written by the line
        // before, so the order of these three calls matters.
        setFlag(2, !b && !isPrintable());
        setFlag(3, !b || isPrintable());
        setFlag(6, !b && isPrintable());
    }

    /**
     * Make the annotation printable when the page 
     * is printed. This does <B>not</B> affect whether the annotation
     * is visible on a screen; that is a separate setting.
     *
     * @param b <I>true</I> if the annotation
     * should be included when the page is printed
     */
    public void setPrintable(boolean b) {
        // Same encoding as setVisible. isVisible is re-read after each setFlag, so the order of
        // these calls matters.
        setFlag(2, !isVisible() && !b);
        setFlag(3, !isVisible() || b);
        setFlag(6, !isVisible() && b);
    }

    /**
     * Return <B>true</B> if, when the document page is viewed on a screen,
     * the annotation is visible.
     */
    public boolean isVisible() {
        // Either Hidden or NoView keeps the annotation off the screen.
        return !getFlag(6) && !getFlag(2);
    }

    /**
     * Return <B>true</B> if, when the document page is printed,
     * the annotation should be included.
     */
    public boolean isPrintable() {
        // Hidden overrides Print, whereas NoView does not affect printing.
        return getFlag(3) && !getFlag(2);
    }

    /**
     * Set the color of the annotation.
     *
     * @param col The {@link java.awt.Color}
     */
    public void setColor(Color col) {
        setEntry("C", new PDFArray(col));
    }

    /**
     * Assign an {@link PDFAction} to the annotation, overriding
     * any previous setting. If this value is <B>null</B>,
     * any existing action is removed.
     * <P>
     * @param action The action to associate with the annotation
     */
    public void setAction(PDFAction action) {
        if (action == null)
            removeEntry("A");
        else
            setEntry("A", action);
    }

    /**
     * Get the action associated with this annotation, if any.
     */
    public PDFAction getAction() {
        // A Dest entry is converted into an A action the first time this is called and then
        // removed, so this getter rewrites the dictionary.
        PDFObject action = getEntry("Dest");
        if (action != null) {
            if (action instanceof PDFString2 || action instanceof PDFName) {
                String name = (action instanceof PDFName) ? ((PDFName)action).getContent() : ((PDFString2)action).getContent();
                // Named destinations are looked up through the owning document, which must be
                // known at this point.
                action = (PDFObject)pdf.getNamedActions().get(name);
                // An unknown name only prints a warning. Dest is still removed below, so the
                // result falls back to any existing A entry.
                if (action == null)
                    System.err.println("WARNING: Unknown named action '"+name+"': setting to null");
                else if (action instanceof PDFAction) {
                    setEntry("A", action);
                }
            } else {
                setEntry("A", new PDFAction(((PDFArray)action)));
            }
            removeEntry("Dest");
        }
        return (PDFAction)getEntry("A");
    }

    /**
     * Set the contents of a text annotation, and set its modification date
     * to now.
     */
    public void setTextAnnotationContents(String text) {
        setEntry("Contents", new PDFString2(text, true));
        // M is refreshed on every call, so setting the contents counts as a modification.
        setEntry("M", new PDFString2(new Date()));
    }

    /**
     * Return the content of a text annotation. 
     * @return The text the note contains, or <B>null</B> if not set.
     */
    public String getTextAnnotationContents() {
        PDFString2 str = (PDFString2)getEntry("Contents");
        return str == null ? null : str.getContent(true);
    }

    /**
     * Set the label (title) of a text annotation. 
     */
    public void setTextAnnotationLabel(String title) {
        setEntry("T", new PDFString2(title, true));
    }

    /**
     * Return the label (title) of a text annotation. 
     * @return The title of the note, or <B>null</B> if not set.
     */
    public String getTextAnnotationLabel() {
        PDFString2 str = (PDFString2)getEntry("T");
        return str == null ? null : str.getContent(true);
    }

    /**
     * Return a string representation of this annotation
     */
    public String toString() {
        String ret = new StringBuffer("<annotation type=\"").append(getType()).append("\" rect=\"").toString();
        float f[] = getRectangle();
        ret = f == null ? new StringBuffer(ret).append("\"").toString() : new StringBuffer(ret).append(f[0]).append(",").append(f[1]).append(",").append(f[2]).append(",").append(f[3]).append("\"").toString();
        if (getType().equals("Text")) {
            ret = new StringBuffer(ret).append(" label=\"").append(getTextAnnotationLabel()).append("\" content=\"").append(getTextAnnotationContents()).append("\"").toString();
        } else if (getType().equals("Widget")) {
            String value = getWidgetValue();
            if (value != null)
                ret = new StringBuffer(ret).append(" value=\"").append(value).append("\"").toString();
        }
        if (!isVisible())
            ret = new StringBuffer(ret).append(" visible=\"false\"").toString();
        if (!isPrintable())
            ret = new StringBuffer(ret).append(" printable=\"false\"").toString();
        if (getAction() != null)
            ret = new StringBuffer(ret).append(" action=\"").append(getAction()).append("\"").toString();
        // i runs 0-9 over EVENT_KEYS, matching the EVENT_ constants and the attrs names by
        // position.
        for (int i=0;i<EVENT_KEYS.length;i++) {
            String attrs[] = new String[] { "onMouseOver", "onMouseOut", "onMouseDown", "onMouseUp", "onFocus", "onBlur", "onChange", "onKeyPress", "onFormat", "onOtherChange" };
            PDFAction action = getEventAction(i);
            if(action != null)
                ret = new StringBuffer(ret).append(" ").append(attrs[i]).append("=\"").append(action).append("\"").toString();

        }
        return new StringBuffer(ret).append("/>").toString();
    }


    /**
     * Return the last modified date of the annotation.
     *
     * @return The last modified date, or <B>null</B> if not set.
     */
    public Calendar getLastModified() {
        return getEntry("M")==null?null:((PDFString2)getEntry("M")).getAsDate();
    }
 
    /**
     * Assign an {@link PDFAction} to an event on an annotation (whether it is
     * visible or not), overriding any previous setting. Whether the event
     * or the action are recognised is up to the PDF viewer software.
     * <P>
     * Note that the <I>EVENT_ONCLICK</I> event is the same as what you get 
     * if you call {@link #getAction} or {@link #setAction}.
     * <P>
     * @param action The action to associate with the event
     * @param event one of the <I>EVENT_XXXXX</I> constants
     */
    public void setEventAction(int event, PDFAction action) {
        // EVENT_ONCLICK is stored in A rather than AA, so it stays in step with getAction and
        // setAction. Any other event must be 0-9, and values outside that range fail on the
        // EVENT_KEYS index.
        if (event == EVENT_ONCLICK) {
            setAction(action);
        } else {
            // AA is created on demand, even when the call only removes an action.
            PdfDictionary aa = getDictionary("AA");
            if (aa == null) {
                aa = new PdfDictionary();
                setEntry("AA", aa);
            }
            if (action == null)
                aa.removeEntry(EVENT_KEYS[event]);
            else
                aa.setEntry(EVENT_KEYS[event], action);
        }
    }

    /**
     * Return the {@link PDFAction} associated with the annotation, or null
     * if no such action is set.
     * @param event one of the <I>EVENT_XXXXX</I> constants
     */
    public PDFAction getEventAction(int event) {
        if (event == EVENT_ONCLICK) {
            return getAction();
        }
        PdfDictionary aa = getDictionary("AA");
        if (aa == null)
            return null;
        return (PDFAction)aa.getEntry(EVENT_KEYS[event]);
    }

    void setFlag(int flag, boolean wibble) {
        PDFNumber n = (PDFNumber)getEntry("F");
        int f = (n == null) ? 0 : n.intValue();
        // flag is the 1-based bit number: flag 3 gives mask 4 and flag 6 gives mask 32. A missing
        // F entry counts as 0.
        int g = 1 << (flag - 1);
        f = wibble ? f | g : f & (~g);
        setEntry("F", new PDFNumber((int)f));
    }

    boolean getFlag(int flag) {
        PDFNumber n = (PDFNumber)getEntry("F");
        int f = (n == null) ? 0 : n.intValue();
        return (f & (1 << (flag - 1))) != 0;
    }

    String getAppearanceState() {
        // AS must be present before this is called.
        return ((PDFName)getEntry("AS")).getContent();
    }

    void setAppearanceState(String s) {
        if(s==null)
            removeEntry("AS");
        else
            setEntry("AS", new PDFName(s));
    }

    /**
     * When ap is null, the stream is stored directly under type (for example N). Otherwise the
     * entry under type is a dictionary keyed by appearance state. A null data removes the entry,
     * and streams are given codec 1 before storing.
     */
    void setAppearance(String type, String ap, PDFContentStream data) {
        PdfDictionary apd = getDictionary("AP");
        if(apd==null) {
            apd = new PdfDictionary();
            setEntry("AP", apd);
        }
        if(ap==null) {
            if(data==null) {
                apd.removeEntry(type);
            } else {
                data.setFilter(1);
                apd.setEntry(type,data);
            }
        } else {
            PdfDictionary d = apd.getDictionary(type);
            if(d==null) {
                d = new PdfDictionary();
                apd.setEntry(type,d);
            }
            if (data == null)
                d.removeEntry(ap);
            else {
                data.setFilter(1);
                d.setEntry(ap,data);
            }
        }
    }

    /**
     * Mirrors setAppearance. A null ap reads the stream stored directly under type, and otherwise
     * the stream stored under that state name.
     */
    PDFStream getAppearance(String type, String ap) {
        PdfDictionary apd = getDictionary("AP");
        if(apd==null)
            return null;
        if(ap==null) {
            return (PDFStream)apd.getEntry(type);
        } else {
            PdfDictionary d = apd.getDictionary(type);
            if(d==null)
                return null;
            return (PDFStream)d.getEntry(ap);
        }
    }

    /**
     * Returns the first state in the N appearance dictionary other than Off. Gives null when there
     * is no AP, no N, or N is not a dictionary of states.
     */
    String getWidgetValue() {
        PdfDictionary apd = getDictionary("AP");
        if(apd==null || apd.getEntry("N")==null || !(apd.getEntry("N") instanceof PdfDictionary))
            return null;
        Iterator i = apd.getDictionary("N").sortedKeys().iterator();
        while(i.hasNext()) {
            PDFName s = (PDFName)i.next();
            // toString includes the leading slash, so Off is compared as "/Off". getContent
            // returns the bare name.
            if(!s.toString().equals("/Off"))
                return s.getContent();
        }
        return null;
    }

    /**
     * When MK is missing, it is taken from the normal appearance stream, trying the current
     * value's state first and then a plain N stream. It is moved onto the annotation and removed
     * from the stream. The annotation always ends with an MK entry, empty if none was found, so
     * callers can add to it.
     */
    PdfDictionary getAppearanceCharacteristics() {
        PdfDictionary mk = getDictionary("MK");
        if (mk == null) {
            Object bogus[] = null;
            PDFStream w = getAppearance("N", getWidgetValue());
            if (w == null)
                w = getAppearance("N", null);
            if (w != null) {
                mk = (PdfDictionary)w.getEntry("MK");
                w.removeEntry("MK");
            }
            if (mk == null)
                mk = new PdfDictionary();
            setEntry("MK", mk);
        }
        return mk;
    }

}

package org.galteza.pdf2;

import java.net.URL;
import java.util.Map;

/**
 * The PDFAction class represents the different actions that can be attached
 * to PDF elements - a hint to a PDF Viewer to do something, such as go to a
 * page within the document or a resource outside it, play a sound, submit
 * a form or run some JavaScript code.
 */
public final class PDFAction extends PDFDictionary {
    
    public static final int METHOD_HTTP_POST = 0x0004; /* use HTTP request to submit form */
    public static final int METHOD_HTTP_IMAGEMAP_POST = 0x0014; /* As above, include image click point */
    public static final int METHOD_FDF = 0; /* use FDF as format */
    public static final int METHOD_XML = 0x0020; /* use XML as format */
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 0x0080; /* include annotations of entire document */
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 0x0480; /* include my annotations set */
    public static final int METHOD_PDF = 0x0100;

    // Must be initialized before fallbackAction, which is built from these constants
    private static String[] strings = {
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")),
    };

    static final PDFAction fallbackAction = PDFAction.named(decryptString(xorChars("")));

    /** The action that does nothing, for a named destination that cannot be found. */
    static final PDFAction EMPTY = new PDFAction();

    PDFAction() {
        super(strings[4]);
    }
    
    /**
     * Construct a PDFAction from a destination array
     */
    PDFAction(PdfArray dest) {
        super(strings[4]);
        putEntry("", new PDFName(strings[21]));
        putEntry("", dest);
    }
    
    private PDFAction(String type) {
        super(strings[4]);
        putEntry("", new PDFName(type));
    }
    
    /**
     * Create a new PDFAction that goes to the specified {@link PDFPage}
     */
    public static PDFAction goTo(PDFPage page) {
        return goTo(page, Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * Create a new PDFAction that goes to the specified {@link PDFPage}. Any of
     * the <tt>left</tt>, <tt>top</tt> and <tt>zoom</tt> values may be
     * <tt>Float.NaN</tt> to leave them unspecified.
     * @param page the page to open the PDF at
     * @param left the left co-ordinate, or <tt>Float.NaN</tt>
     * @param top the top co-ordinate, or <tt>Float.NaN</tt>
     * @param zoom the zoom level, or <tt>Float.NaN</tt>
     */
    public static PDFAction goTo(PDFPage page, float left, float top, float zoom) {
        PdfArray dest = new PdfArray(5);
        dest.add(page);
        dest.add(new PDFName(strings[19]));
        if (Float.isNaN(left)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(left));
        }
        if (Float.isNaN(top)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(top));
        }
        if (Float.isNaN(zoom)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(zoom));
        }
        return new PDFAction(dest);
    }

    /**
     * Create a new PDFAction that will position the supplied page to fit
     * the viewport dimensions.
     */
    public static PDFAction goToFit(PDFPage page) {
        PdfArray dest = new PdfArray(2);
        dest.add(page);
        dest.add(new PDFName(strings[30]));
        return new PDFAction(dest);
    }
    
    /**
     * Create a new PDFAction that will position the supplied page to fit it into
     * the viewports width, with <tt>top</tt> at the top edge of the viewport.
     */
    public static PDFAction goToFitWidth(PDFPage page, float top) {
        PdfArray dest = new PdfArray(3);
        dest.add(page);
        dest.add(new PDFName(strings[18]));
        dest.add(new PDFNumber(top));
        return new PDFAction(dest);
    }

    /**
     * Create a new PDFAction that will position the supplied page to fit it into
     * the viewports height, with <tt>left</tt> at the left edge of the
     * viewport.
     */
    public static PDFAction goToFitHeight(PDFPage page, float left) {
        PdfArray dest = new PdfArray(3);
        dest.add(page);
        dest.add(new PDFName(strings[26]));
        dest.add(new PDFNumber(left));
        return new PDFAction(dest);
    }
    
    /**
     * Create a new PDFAction that will position the supplied page to fit the
     * supplied rectangle, given by its bottom-left corner, width and height,
     * into the viewport.
     */
    public static PDFAction goToFitRectangle(PDFPage page, float left, float bottom, float width, float height) {
        PdfArray dest = new PdfArray(6);
        dest.add(page);
        dest.add(new PDFName(strings[24]));
        dest.add(new PDFNumber(left));
        dest.add(new PDFNumber(bottom));
        dest.add(new PDFNumber(left + width));
        dest.add(new PDFNumber(bottom + height));
        return new PDFAction(dest);
    }
    
    /**
     * Create a new PDFAction that goes to the supplied URL. This
     * method is functionally identical to
     * <pre>
     *   PDFAction.goToURL(url, false);
     * </pre>
     */
    public static PDFAction goToURL(URL url) {
        return goToURL(url, false);
    }

    /**
     * Create a new PDFAction that goes to the supplied URL. If the
     * flag is set to <tt>true</tt> then the URL is to be opened in a new
     * window.
     */
    public static PDFAction goToURL(URL url, boolean newWindow) {
        PDFAction action = new PDFAction(PDFAction.strings[9]);
        action.putEntry(PDFAction.strings[9], new PDFString(url.toString(), FontEncoding.ASCII));
        if (newWindow) {
            action.putEntry(PDFAction.strings[8], PdfBoolean.TRUE);
        }
        return action;
    }

    /**
     * Create a new PDFAction that plays a PDFSound stream. This
     * method is functionally identical to 
     * <pre>
     *   PDFAction.playSound(sound, 100, false, false);
     * </pre>
     */
    public static PDFAction playSound(PDFSound sound) {
        return playSound(sound, 100, false, false);
    }

    /**
     * Create a new PDFAction that plays a PDFSound stream. The volume is a value
     * between 0 (silent) and 100 (full volume); values outside that range are
     * clamped. The <tt>repeat</tt> and <tt>synchronous</tt> flags are only
     * set on the action when <tt>true</tt>.
     */
    public static PDFAction playSound(PDFSound sound, int volume, boolean repeat, boolean synchronous) {
        PDFAction action = new PDFAction(PDFAction.strings[2]);
        action.putEntry(PDFAction.strings[2], sound);
        if (volume > 100)
            volume = 100;
        if (volume < 0)
            volume = 0;
        action.putEntry(PDFAction.strings[3], new PDFNumber(volume / 100.0f));
        if (repeat) {
            action.putEntry(PDFAction.strings[1], PdfBoolean.TRUE);
        }
        if (synchronous) {
            action.putEntry(PDFAction.strings[0], PdfBoolean.TRUE);
        }
        return action;
    }
    
    /**
     * Create a new PDFAction that performs a named action.
     */
    public static PDFAction named(String action) {
        PDFAction pa = new PDFAction(strings[35]);
        pa.putEntry("", new PDFName(action));
        return pa;
    }

    /**
     * Create a PDFAction that makes a {@link WidgetAnnotation} visible.
     */
    public static PDFAction showWidget(WidgetAnnotation wa) {
        return widgetVisibility(wa, true);
    }
    
    /**
     * Create a PDFAction that hides a {@link WidgetAnnotation}.
     */
    public static PDFAction hideWidget(WidgetAnnotation wa) {
        return widgetVisibility(wa, false);
    }
    
    private static PDFAction widgetVisibility(WidgetAnnotation wa, boolean show) {
        PDFAction pa = new PDFAction(PDFAction.strings[6]);
        pa.putEntry("", wa);
        pa.putEntry("", show ? PdfBoolean.FALSE : PdfBoolean.TRUE);
        return pa;
    }
    
    /** 
     * Construct a PDFAction that will submit a PDF Form.
     * @param url the URL to submit to
     * @param method the method of submission
     */
    public static PDFAction formSubmit(String url, int method) {
        PDFAction action = new PDFAction(strings[22]);
        if (method == METHOD_FDF || method == METHOD_FDF_WITH_ALL_ANNOTATIONS || (method == METHOD_FDF_WITH_MY_ANNOTATIONS && !url.endsWith(strings[45]))) {
            url = url + strings[45];
        }
        PDFDictionary fs = new PDFDictionary(strings[16]);
        fs.putEntry(strings[44], new PDFName(strings[16]));
        fs.putEntry("", new PDFString(url, FontEncoding.ASCII));
        action.putEntry("", fs);
        action.putEntry(strings[37], new PDFNumber(method));
        return action;
    }
    
    /**
     * Construct a PDFAction that will reset a PDF Form
     */
    public static PDFAction formReset() {
        return new PDFAction(strings[7]);
    }
    
    /**
     * Construct a PDFAction that will import form data from the supplied URL.
     */
    public static PDFAction formImportData(String url) {
        PDFAction action = new PDFAction(strings[12]);
        PDFDictionary fs = new PDFDictionary(strings[16]);
        fs.putEntry(strings[44], new PDFName(strings[16]));
        fs.putEntry("", new PDFString(url, FontEncoding.ASCII));
        action.putEntry("", fs);
        return action;
    }

    /**
     * Construct a PDFAction that will execute the supplied Javascript code within
     * the PDF viewer. Short scripts are stored as a string, longer ones as a stream.
     */
    public static PDFAction formJavaScript(String js) {
        PDFAction action = new PDFAction(strings[10]);
        if (js.length() < 100) {
            // New lines are stored as CR
            action.putEntry(strings[43], new PDFString(js.replace('\n', '\r'), FontEncoding.ASCII));
        }
        else {
            PDFStream stream = new PDFStream();
            stream.write3(PDFObject.toBytes(js.replace('\n', '\r')));
            action.putEntry(strings[43], stream);
        }
        return action;
    }

    /**
     * Return the next PDFAction to execute, or <tt>null</tt> if none is defined.
     */
    public PDFAction getNext() {
        return (PDFAction)getDictionary(strings[5]);
    }

    /** 
     * Set the <tt>PDFAction</tt> to execute after this action has executed.
     * @param action the action to execute next, or <tt>null</tt> to remove the link
     * @see #getNext
     */
    public void setNext(PDFAction action) {
        if (action == null) {
            removeEntry(strings[5]);
        } else {
            putEntry(strings[5], action);
        }
    }

    /**
     * Return the type of action represented by this PDFAction object as a String.
     */
    public String getType() {
        String type = getName("").getName();
        if (type == strings[21]) {
            if (getDestinationArray() != null) {
                type = getDestinationArray().getName(1).getName();
            } else {
                // No destination: turn this into a named action
                putEntry("", new PDFName(strings[35]));
                putEntry("", new PDFName(strings[13]));
            }
        }
        if (type == strings[19]) {
            type = strings[21];
        } else if (type == strings[26] || type == strings[33]) {
            type = strings[14];
        } else if (type == strings[18] || type == strings[28]) {
            type = strings[15];
        } else if (type == strings[30] || type == strings[36]) {
            type = strings[25];
        } else if (type == strings[24]) {
            type = strings[23];
        } else if (type == strings[9]) {
            type = strings[16];
        } else if (type == strings[7]) {
            type = strings[32];
        } else if (type == strings[12]) {
            type = strings[11];
        } else if (type == strings[22]) {
            type = strings[27];
        } else if (type == strings[10]) {
            type = strings[29];
        } else if (type == strings[6]) {
            PdfBoolean hide = getBoolean("");
            if (hide == null || hide.toString().equals(strings[20])) {
                type = strings[17];
            } else {
                type = strings[31];
            }
        }
        else if (type == strings[35]) {
            type = strings[34] + getName("").getName();
        }
        return type;
    }
    

    /** 
     * Return the PDFPage instance that this PDFAction will jump to, or <tt>null</tt> if
     * there is none
     */
    public PDFPage getPage() {
        PDFPage page = null;
        try {
            page = (PDFPage)getDestinationArray().getObject(0);
        } catch (Exception e) {}
        return page;
    }
    
    /**
     * Return the {@link PDFSound} played by this action, or <tt>null</tt>
     */
    public PDFSound getSound() {
        return (PDFSound)getStream(strings[2]);
    }

    /**
     * Return the {@link WidgetAnnotation} this action shows or hides, or
     * <tt>null</tt> if this is not a show or hide action
     */
    public WidgetAnnotation getAnnotation() {
        String type = getType();
        if (type.equals(strings[17]) || type.equals(strings[31])) {
            PDFObject obj = getObject("");
            if (obj instanceof PdfArray) {
                obj = ((PdfArray)obj).getObject(0);
            }
            return (WidgetAnnotation)obj;
        }
        return null;
    }
    
    /**
     * Return the JavaScript for this <tt>PDFAction</tt> or <tt>null</tt> if no Javascript entry found.
     */
    public String getJavaScript() {
        PDFObject js = getObject(strings[43]);
        if (js == null || !(js instanceof PDFString || js instanceof PDFStream))
            return null;
        if (js instanceof PDFStream) { 
            byte[] out = ((PDFStream)js).getBuffer();
            js = new PDFString(out);
        }
        return ((PDFString)js).asText(FontEncoding.PDF_DOC).replace('\r', '\n');
    }

    /**
     * Return the URL this action goes to, or <tt>null</tt> if none is found
     */
    public String getURL() {
        String url = null;
        try {
            url = getString(strings[9]).asText(FontEncoding.ASCII);
        } catch (Exception e) {
            try {
                url = getDictionary("").getString("").asText(FontEncoding.ASCII);
            } catch (Exception e1) {}
        }
        return url;
    }
        
    /**
     * Return the method of the form submission, masked to the known
     * <tt>METHOD_*</tt> bits, or -1 if the value is not a number
     */
    public int getFormSubmitMethod() {
        int flags = -1;
        try {
            flags = getNumber(strings[37]).toInt() & 0x5B4;
        } catch (ClassCastException e) {}
        return flags;
    }
    
    /**
     * Return a float array with the target coordinates of this action - 
     * see {@link #goTo(PDFPage,float,float,float)}. Unset coordinates are
     * returned as <tt>Float.NaN</tt>.
     */
    public float[] getGoToCoordinates() {
        PdfArray dest = getDestinationArray();
        float[] ret = new float[0];
        if (dest != null) {
            ret = new float[dest.size() - 2];
            for (int i = 2; i < dest.size(); i++)
                if (dest.getObject(i) instanceof PDFNumber)
                    ret[i-2] = dest.getReal(i).toFloat();
                else
                    ret[i-2] = Float.NaN;
        }
        if (ret.length == 3 && Float.isNaN(ret[2]) && !Float.isNaN(ret[0]))
            ret[2] = 0;
        return ret;
    }

    /**
     * Return the destination array of this action, resolving named destinations
     */
    private final PdfArray getDestinationArray() {
        if (getName("").getName().equals(strings[38])) {
            return null;
        }
        PDFObject dest = getObject("");
        if (dest == null) {
            return null;
        }
        if (dest instanceof PdfArray) {
            return (PdfArray)dest;
        }
        String name = null;
        if (dest instanceof PDFString) {
            name = ((PDFString)dest).asText(FontEncoding.ASCII);
        } else if (dest instanceof PDFName) {
            name = ((PDFName)dest).getName();
        }
        // Named destination: look it up in the document's named actions; one not there has none
        PDFAction named = (PDFAction)getDocument().getNamedActions().get(name);
        return named == null ? null : named.getArray("");
    }

    /**
     * Convert a PDF object into a <tt>PDFAction</tt>, resolving names
     * through the named actions of the document.
     */
    static final PDFAction resolve(PDFObject ret, PDF pdf) {
        if (ret == null || ret instanceof PDFAction)
            return (PDFAction)ret;
        PDFAction pa;
        if (ret instanceof PdfArray) {
            pa = new PDFAction((PdfArray)ret);
        } else if (ret instanceof PDFDictionary && ((PDFDictionary)ret).containsKey2("")) {
            pa = new PDFAction(((PDFDictionary)ret).getName("").getName());
            pa.mergeFrom((PDFDictionary)ret);
        } else if (ret instanceof PDFName || ret instanceof PDFString) {
            String name;
            if (ret instanceof PDFName) {
                name = ((PDFName)ret).getName();
            } else {
                name = ((PDFString)ret).asText(FontEncoding.PDF_DOC);
            }
            Map nameddests = pdf.getNamedActions();
            pa = (PDFAction)nameddests.get(name);
            if (pa == null) {
                if (System.getProperty(strings[40])==null && System.getProperty(strings[41])==null)
                    System.err.println(strings[42] + name + "");
                pa = fallbackAction;
                nameddests.put(name, pa);
            }
        } else {
            throw new IllegalArgumentException(strings[39] + ret + "");
        }
        return pa;
    }
    
    /**
     * Convert an encoded constant to chars, adjusting single-character constants
     */
    private static char[] xorChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0]^=(char)99;
        return cc;
    }

    /**
     * Decode an encoded constant
     */
    private static String decryptString(char[] cc) {
        for (int i=0;i<cc.length;i++)
            cc[i]^=(char)(new int[] {123,80,80,44,99}[i%5]);
        return new String(cc).intern();
    }

}

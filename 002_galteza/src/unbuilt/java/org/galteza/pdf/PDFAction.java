package org.galteza.pdf;

import java.net.URL;

/**
 * Encapsulates an action within a PDF document - including actions such as go to a particular page,
 * launch a web browser with a given url, execute Javascript.
 * <p>
 * Two or more actions can be chained together with {@link #setNext}.
 * @see PDFAnnotation#setAction
 * @see PDFBookmark
 */
public final class PDFAction extends PDFWrapper {

    final org.galteza.pdf2.PDFAction delegate;
    PDFAction(org.galteza.pdf2.PDFAction delegate) {
        this.delegate=delegate;
    }

    Object getDelegate() { return delegate; }

    /**
     * Go to a particular page in this document
     * @param p the page to go to
     */
    public static PDFAction goTo(PDFPage p) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goTo(p.delegate));
    }

    /**
     * Go to a particular page in this document, positioning that page in a certain manner.
     * @param x1 the left edge of the area to display
     * @param y1 the top edge of the area to display
     * @param zoom the zoom factor
     */
    public static PDFAction goTo(PDFPage p, float x1, float y1, float zoom) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goTo(p.delegate, x1, y1, zoom));
    }

    /**
     * Go to a particular page in this document, fitting the page in the window.
     * @param p the target page
     */
    public static PDFAction goToFit(PDFPage p) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFit(p.delegate));
    }

    /**
     * Go to a particular page in this document, fitting the width of the page in the window.
     * @param y1 the top edge of the area to display
     */
    public static PDFAction goToFitWidth(PDFPage p, float y1) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFitWidth(p.delegate, y1));
    }

    /**
     * Go to a particular page in this document, fitting the height of the page in the window.
     * @param x1 the left edge of the area to display
     */
    public static PDFAction goToFitHeight(PDFPage p, float x1) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFitHeight(p.delegate, x1));
    }

    /**
     * Go to a particular page in this document, fitting the specified rectangle in the window.
     * @param x1 the left edge of the area to display
     * @param y1 the top edge of the area to display
     * @param x2 the right edge of the area to display
     * @param y2 the bottom edge of the area to display
     */
    public static PDFAction goToFitRectangle(PDFPage p, float x1, float y1, float x2, float y2) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFitRectangle(p.delegate, x1, y1, x2, y2));
    }

    /**
     * Go to a particular URL.
     * @param url the url to go to
     */
    public static PDFAction goToURL(URL url) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url));
    }

    /**
     * Go to a particular URL.
     * @param url the url to go to
     * @param newFrame if true, launch the specified url in a new frame. If false, replace the current content
     */
    public static PDFAction goToURL(URL url, boolean newFrame) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url, newFrame));
    }

    /**
     * Play a sound
     * @see PDFSound
     */
    public static PDFAction playSound(PDFSound sound) {
        return new PDFAction(org.galteza.pdf2.PDFAction.playSound(sound.delegate));
    }

    /**
     * Play a sound
     * @param sound the sound to play
     * @param volume the volume to play at
     * @param sync synchronous playing behavior
     * @param repeat true if the sound should repeat
     */
    public static PDFAction playSound(PDFSound sound, int volume, boolean sync, boolean repeat) {
        return new PDFAction(org.galteza.pdf2.PDFAction.playSound(sound.delegate,volume,sync,repeat));
    }

    /**
     * Carry out some named action
     * @param name the name of the action
     */
    public static PDFAction named(String name) {
        return new PDFAction(org.galteza.pdf2.PDFAction.named(name));
    }

    /**
     * Show the first widget of the supplied form element
     */
    public static PDFAction showElement(FormElement name) {
        return (PDFAction)PDFWrapper.wrap(org.galteza.pdf2.PDFAction.showWidget(name.delegate.getAnnotation(0)));
    }

    /**
     * Hide the first widget of the supplied form element
     */
    public static PDFAction hideElement(FormElement name) {
        return (PDFAction)PDFWrapper.wrap(org.galteza.pdf2.PDFAction.hideWidget(name.delegate.getAnnotation(0)));
    }

    /** HTTP GET submission method */
    public static final int METHOD_HTTP_GET = 12;
    /** HTTP POST submission method */
    public static final int METHOD_HTTP_POST = 4;
    /** HTTP GET submission method, as if with an ISMAP attribute */
    public static final int METHOD_HTTP_IMAGEMAP_GET = 28;
    /** HTTP POST submission method, as if with an ISMAP attribute */
    public static final int METHOD_HTTP_IMAGEMAP_POST = 20;
    /**
    * FDF submission method. Generates a report of the fields in FDF format
    */
    public static final int METHOD_FDF = 0;
    /**
     * XML submission method. Generates a report of the form fields in XML format
     */
    public static final int METHOD_XML = 32;
    /**
     * FDF submission method - use FDF to submit annotations
     */
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 128;
    /**
     * "My" FDF submission method - use FDF to submit only annotations added by this application
     */
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 1152;
    /**
     * PDF submission method. Generates the complete PDF document with any form fields filled in.
     */
    public static final int METHOD_PDF = 256;

    /**
     * Send an update of this forms data to a remote server
     * @param url the URL to send the data to
     * @param method the submit method to use
     * @see #formImportData
     * @throws IllegalArgumentException if method is not a known format
     */
    public static PDFAction formSubmit(String url, int method) {
        int submit_method;
        if (method==METHOD_FDF) {
            submit_method=METHOD_FDF;
        }
        else if (method==METHOD_PDF) {
            submit_method=METHOD_PDF;
        }
        else if (method==METHOD_HTTP_POST) {
            submit_method=METHOD_HTTP_POST;
        }
        else if (method==METHOD_HTTP_IMAGEMAP_POST) {
            submit_method=METHOD_HTTP_IMAGEMAP_POST;
        }
        else if (method==METHOD_XML) {
            submit_method=METHOD_XML;
        }
        else if (method==METHOD_FDF_WITH_ALL_ANNOTATIONS) {
            submit_method=METHOD_FDF_WITH_ALL_ANNOTATIONS;
        }
        else if (method==METHOD_FDF_WITH_MY_ANNOTATIONS) {
            submit_method=METHOD_FDF_WITH_MY_ANNOTATIONS;
        }
        else if (method==METHOD_HTTP_GET) {
            submit_method=METHOD_HTTP_GET;
        }
        else if (method==METHOD_HTTP_IMAGEMAP_GET) {
            submit_method=METHOD_HTTP_IMAGEMAP_GET;
        }
        else {
            throw new IllegalArgumentException(strings[7]);
        }
        return new PDFAction(org.galteza.pdf2.PDFAction.formSubmit(url,submit_method));
    }

    /**
     * Reset this form
     * @see #formImportData
     */
    public static PDFAction formReset() {
        return new PDFAction(org.galteza.pdf2.PDFAction.formReset());
    }

    /** Import data from a remote server into this form */
    public static PDFAction formImportData(String value) {
        return new PDFAction(org.galteza.pdf2.PDFAction.formImportData(value));
    }

    /** Run some JavaScript */
    public static PDFAction formJavaScript(String value) {
        return new PDFAction(org.galteza.pdf2.PDFAction.formJavaScript(value));
    }

    /**
     * Set or clear an action to carry out after the current action completes.
     * @param a the action to carry out next
     */
    public void setNext(PDFAction a) {
        delegate.setNext(a == null ? null : a.delegate);
    }

    /**
     * Get the next action to be carried out after the current action completes
     */
    public PDFAction getNext() {
        return (PDFAction)PDFWrapper.wrap(delegate.getNext());
    }

    /**
     * Get the type of this action, e.g. "GoTo", "GoToR", etc.
     */
    public String getType() {
        return delegate.getType();
    }

    /**
     * Get the page this action points to, if any.
     * @return the PDFPage this action goes to
     */
    public PDFPage getPage() {
        return (PDFPage)PDFWrapper.wrap(delegate.getPage());
    }

    /**
     * Get the sound to be played, if any.
     * @see PDFSound
     */
    public PDFSound getSound() {
        return (PDFSound)PDFWrapper.wrap(delegate.getSound());
    }

    /**
     * Get the annotation to be shown or hidden, if any.
     */
    public PDFAnnotation getAnnotation() {
        return (PDFAnnotation)PDFWrapper.wrap(delegate.getAnnotation());
    }

    /**
     * Get the javascript for this action, if any.
     */
    public String getJavaScript() {
        return delegate.getJavaScript();
    }

    /**
     * Get the URL for this Action, if it's a URL action or a Form submission action.
     */
    public String getURL() {
        return delegate.getURL();
    }

    public int getFormSubmitMethod() {
        return delegate.getFormSubmitMethod();
    }

    /**
     * Get the coordinates used by this action when going to a page.
     * @return the coordinates, which may be an empty array
     */
    public float[] getGoToCoordinates() {
        return delegate.getGoToCoordinates();
    }

    public String toString() {
        String type = getType();
        String ret = strings[3] + type + "";
        if (getJavaScript()!=null) {
            ret+=strings[1] + getJavaScript() + "";
        }
        if (getSound()!=null) {
            ret+=strings[0] + getSound() + "";
        }
        if (getPage()!=null) {
            ret+=strings[2] + getPage() + "";
        }
        if (getNext()!=null) {
            ret+=strings[5] + getNext() + "";
        }
        float[] xy = getGoToCoordinates();
        if (xy.length>0) {
            ret+=strings[4];
            for (int i=0;i<xy.length;i++) {
                ret+=(i==0?"":"") + xy[i];
            }
            ret+="";
        }
        ret+=strings[6];
        return ret;
    }

    private static char[] decodeChars(String a) {
        char[] c=a.toCharArray();
        if (c.length == 1) c[0]^=94;
        return c;
    }
    private static String decodeString(char[] c) {
        for (int i=0,l=c.length;i<l;i++) {
            c[i]^=(i%5==0?59:(i%5==1?121:(i%5==2?72:(i%5==3?13:94))));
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
        decodeString(decodeChars(""))};
}

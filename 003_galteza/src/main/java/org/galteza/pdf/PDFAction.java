package org.galteza.pdf;

import java.net.URL;

/**
 * <p>A class that represents an action, usually spawned by a mouse click on an annotation or
 * bookmark, though it can also be used as a bookmark destination. 
 * A new action can be created with the static methods, or an existing action can be
 * retrieved with {@link PDFAnnotation#getAction PDFAnnotation.getAction()}.
 * 
 */
public class PDFAction extends PdfDictionary { 

    /**
     * Owning document, used to look up named destinations and form field names. It is null for
     * actions built by the static factory methods.
     */
    private final PDF pdf;

    /**
     * Submit the form data as FDF
     */
    public static final int METHOD_FDF = 0;

    /**
     * Submit the form data as XML
     */
    public static final int METHOD_XML = 32;

    /**
     * Submit the form data as FDF, including all annotations
     */
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 128;

    /**
     * Submit the form data as FDF, including only the user's own annotations
     */
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 128 + 1024;

    /**
     * Submit the document as PDF
     */
    public static final int METHOD_PDF = 256;

    /**
     * Submit the form data with an HTTP GET
     */
    public static final int METHOD_HTTP_GET = 8 + 4;

    /**
     * Submit the form data with an HTTP POST
     */
    public static final int METHOD_HTTP_POST = 4;

    /**
     * Submit the form data with an HTTP GET, including the x,y coordinate of the click
     */
    public static final int METHOD_HTTP_IMAGEMAP_GET = METHOD_HTTP_GET + 16;

    /**
     * Submit the form data with an HTTP POST, including the x,y coordinate of the click
     */
    public static final int METHOD_HTTP_IMAGEMAP_POST = METHOD_HTTP_POST + 16;

    /*
     * A shared instance of the "NullAction" named action
     */
    static final PDFAction NULL_ACTION = named("NullAction");

    /**
     * Wraps an action dictionary read from an existing document. Keeping pdf lets named
     * destinations and field names be resolved later.
     */
    PDFAction(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
        this.pdf = pdf;
    }
    
    /**
     * Create a new GoTo action with the supplied dest PDFArray
     */
    PDFAction(PDFArray dest) {
        // The destination array holds the page in slot 0 and the fit type in slot 1. getPage,
        // getType and adjustDestination read those positions.
        super("Action");
        setEntry("S", new PDFName("GoTo"));
        setEntry("D", dest);
        pdf = null;
    }

    /**
     * Create a new action of the given type
     */
    private PDFAction(String type) {
        super("Action");
        setEntry("S", new PDFName(type));
        pdf = null;
    }

    /**
     * Create an implict GoTo action to the specified page, (with left/top/zoom left unchanged).
     *
     * @param page The {@link org.galteza.pdf.PDFPage} to go to.
     */
    public static PDFAction goTo(PDFPage page) {
        // The three nulls fill left, top and zoom. A null entry means the viewer keeps its current
        // value, and adjustDestination leaves non-number entries alone.
        PDFArray dest = new PDFArray();
        dest.add(page);
        dest.add(new PDFName("XYZ"));
        dest.add(new PDFNull());
        dest.add(new PDFNull());
        dest.add(new PDFNull());
        return new PDFAction(dest);
    }

    /**
     * Create a new GoTo action to the specified position and magnification
     *
     * @param page The {@link org.galteza.pdf.PDFPage} to go to.
     * @param left The horizontal position within the page to go to
     * @param top The vertical position within the page to go to
     * @param zoom Zoom to display at
     */
    public static PDFAction goTo(PDFPage page, float left, float top, float zoom) {
        PDFArray dest = new PDFArray();
        dest.add(page);
        dest.add(new PDFName("XYZ"));
        dest.add(new PDFNumber(left));
        dest.add(new PDFNumber(top));
        dest.add(new PDFNumber(zoom));
        return new PDFAction(dest);
    }

    /**
     * Create a new GoTo action to fit the specified page exactly in the viewer window.
     *
     * @param page The {@link org.galteza.pdf.PDFPage} to go to.
     */
    public static PDFAction goToFit(PDFPage page) {
        PDFArray dest = new PDFArray();
        dest.add(page);
        dest.add(new PDFName("Fit"));
        return new PDFAction(dest);
    }

    /**
     * Create a new GoTo action to fit the width of the page to the window.
     * 
     * @param page The {@link org.galteza.pdf.PDFPage} to go to.
     * @param top the top of the vertical position to fit
     */
    public static PDFAction goToFitWidth(PDFPage page, float top) {
        PDFArray dest = new PDFArray();
        dest.add(page);
        dest.add(new PDFName("FitH"));
        dest.add(new PDFNumber(top));
        return new PDFAction(dest);
    }

    /**
     * Create a new GoTo action to fit the height of the page to the window.
     * 
     * @param page The {@link org.galteza.pdf.PDFPage} to go to.
     * @param left the left of the horizontal area to fit
     */
    public static PDFAction goToFitHeight(PDFPage page, float left) {
        PDFArray dest = new PDFArray();
        dest.add(page);
        dest.add(new PDFName("FitV"));
        dest.add(new PDFNumber(left));
        return new PDFAction(dest);
    }

    /**
     * Create a new GoTo action to fit the specified rectangle to the window.
     * 
     * @param page The {@link org.galteza.pdf.PDFPage} to go to.
     * @param left the left of the horizontal area to fit
     * @param top the top of the vertical area to fit
     * @param width the width of the area to fit
     * @param height the height of the area to fit
     */
    public static PDFAction goToFitRectangle(PDFPage page, float left, float top, float width, float height) {
        PDFArray dest = new PDFArray();
        dest.add(page);
        dest.add(new PDFName("FitR"));
        dest.add(new PDFNumber(left));
        dest.add(new PDFNumber(top));
        // FitR stores the opposite corner, not a size: left 10 with width 100 is written as 110.
        dest.add(new PDFNumber(left + width));
        dest.add(new PDFNumber(top + height));
        return new PDFAction(dest);
    }

    /**
     * Create an Action that goes to the supplied URL.
     *
     * @see #goToURL(URL,boolean)
     * @param url The {@link java.net.URL}
     */
    public static PDFAction goToURL(URL url) {
        return goToURL(url, false);
    }

    /**
     * Create an Action that go to the supplied URL.
     *
     * @param url The URL to go to (a {@link java.net.URL})
     * @param ismap specify <I>true</I> if x,y coordinates within an image
     * should be sent as part of the URL.
     */
    public static PDFAction goToURL(URL url, boolean ismap) {
    	PDFAction ret = new PDFAction("URI");
        // IsMap is only written when true, so an absent entry means false.
        ret.setEntry("URI", new PDFString2(url.toString()));
        if (ismap)
            ret.setEntry("IsMap", new PDFBoolean(true));
        return ret;
    }

    /**
     * Create an Action that plays the supplied {@link org.galteza.pdf.PDFSound}.
     * The sound will play once, at full volume; for other options see the {@link
     * #playSound(PDFSound,int,boolean,boolean)} method
     *
     * @param sound The {@link org.galteza.pdf.PDFSound} to play
     */    public static PDFAction playSound(PDFSound sound) {
        return playSound(sound, 100, false, false);
    }

    /**
     * Create an Action that plays the supplied {@link org.galteza.pdf.PDFSound}.
     *
     * @param sound The {@link org.galteza.pdf.PDFSound} to play
     * @param volume The volume to play at (0-100)
     * @param repeat if <I>true</I>, repeat playing the sound
     * @param synchronous if <I>true</I>, set the "Mix" flag on the sound action
     */
    public static PDFAction playSound(PDFSound sound, int volume, boolean repeat, boolean synchronous) {
        PDFAction ret = new PDFAction("Sound");
        ret.setEntry("Sound", sound);
        // Volume is clamped to 0-100 and then scaled to 0.0-1.0, so 150 is stored as 1.0 and 50 as
        // 0.5.
        if (volume > 100)
            volume = 100;
        if (volume < 0)
            volume = 0;
        ret.setEntry("Volume", new PDFNumber(volume / 100.0f));
        if (repeat)
            ret.setEntry("Repeat", new PDFBoolean(true));
        if (synchronous)
            ret.setEntry("Mix", new PDFBoolean(true));
        return ret;
    }

    /**
     * Create an action that performs the named action with the given name.
     *
     * @param name The name of the action
     */
    public static PDFAction named(String name) {
        PDFAction ret = new PDFAction("Named");
        ret.setEntry("N", new PDFName(name));
        return ret;
    }

    /**
     * Create an action that shows the given {@link FormElement}.
     */
    public static PDFAction showElement(FormElement elt) {
        return buildVisibilityAction(elt, true);
    }

    /**
     * Create an action that hides the given {@link FormElement}.
     */
    public static PDFAction hideElement(FormElement elt) {
        return buildVisibilityAction(elt, false);
    }

    /**
     * Builds one Hide action per annotation of the element, linked through Next. An element with
     * no annotations is rejected, so the result is never null.
     */
    private static PDFAction buildVisibilityAction(FormElement elt, boolean visible) {
        PDFAnnotation annots[] = elt.getAnnotations();
        if (annots.length == 0) {
            throw new IllegalArgumentException("Form element has no annotation");
        }
        PDFAction last, ret;
        last = ret = null;
        // Walking backwards lets each new action point at the one built before it. The returned
        // head targets annots[0], and the Next links follow array order: with three annotations
        // the chain runs 0, 1, 2.
        for (int i=annots.length-1; i >= 0; i--) {
            last = new PDFAction("Hide");
            last.setEntry("T", annots[i]);
            last.setEntry("H", new PDFBoolean(!visible));
            last.setNext(ret);
            ret = last;
        }
        return (ret);
    }

    /**
     * Create an action that submits a form to the given URL.
     * If the method is {@link #METHOD_FDF}, {@link #METHOD_FDF_WITH_ALL_ANNOTATIONS}
     * or {@link #METHOD_FDF_WITH_MY_ANNOTATIONS}, "#FDF" is appended to the URL
     * unless it already ends with it.
     *
     * @param url The URL
     * @param method One of the various <I>METHOD_</I> types, such as 
     * {@link #METHOD_HTTP_POST}, stored as the flags of the action.
     */
    public static PDFAction formSubmit(String url, int method) {
        PDFAction ret = new PDFAction("SubmitForm");
        // Only the three FDF methods get the "#FDF" suffix. A URL that already ends with it is
        // left as it is, so the suffix is never doubled.
        if ((method == METHOD_FDF || method == METHOD_FDF_WITH_ALL_ANNOTATIONS || 
                method == METHOD_FDF_WITH_MY_ANNOTATIONS) && !url.endsWith("#FDF")) {
            url = url + "#FDF";
        }
        // The target is a URL file specification. FS names the file system and F holds the address
        // that getURL reads back.
        PdfDictionary fs = new PdfDictionary("URL");
        fs.setEntry("FS", new PDFName("URL"));
        fs.setEntry("F", new PDFString2(url));
        ret.setEntry("F", fs);
        // The method constant is written straight into Flags. getFormSubmitMethod masks it on the
        // way back.
        ret.setEntry("Flags", new PDFNumber(method));
        return ret;
    }

    /**
     * Create an action to reset a form.
     */
    public static PDFAction formReset() {
        return new PDFAction("ResetForm");
    }

    
    /**
     * Import FDF data from the given URL. 
     */
    public static PDFAction formImportData(String url) {
        PDFAction ret = new PDFAction("ImportData");
        PdfDictionary fs = new PdfDictionary("URL");
        fs.setEntry("FS", new PDFName("URL"));
        fs.setEntry("F", new PDFString2(url));
        ret.setEntry("F", fs);
        return ret;
    }

    /**
     * Create an action that executes some JavaScript. Scripts of 100 characters
     * or more are stored in a stream.
     */
    public static PDFAction formJavaScript(String body) {
        PDFAction ret = new PDFAction("JavaScript");
        // Newlines become carriage returns in both branches, and getJavaScript turns them back, so
        // a carriage return already in the script reads back as a newline. A 99-character script
        // stays inline, while a 100-character one goes into a stream.
        if (body.length() < 100) {
            ret.setEntry("JS", new PDFString2(body.replace('\n','\r')));
        } else {
            PDFStream js = new PDFStream();
            js.writeBytes(PDFObject.stringToBytes(body.replace('\n','\r')));
            js.setFilter(1);
            ret.setEntry("JS", js);
        }
        return ret;
    }

    /**
     * Set the action to perform after this one.
     * <P>
     * @param next The next action to perform, or null to remove an existing next action
     */
    public void setNext(PDFAction next) {
        if (next == null)
            removeEntry("Next");
        else
            setEntry("Next", next);
    }

    /**
     * Return the next action to perform, or <B>null</B> if there isn't one
     */
    public PDFAction getNext() {
        return (PDFAction)getEntry("Next");
    }

    /**
     * Return the type of action. Generally this is one of:
     * <UL>
     * <LI>"GoTo"<LI>"GoToFit"<LI>"GoToFitWidth"<LI>"GoToFitHeight"<LI>"GoToFitRectangle"
     * <LI>"URL"<LI>"Sound"<LI>"FormReset"<LI>"FormImportData"<LI>"FormSubmit"
     * <LI>"FormJavaScript"<LI>"ShowElement"<LI>"HideElement"
     * </UL>
     * In the case of a named action, getType() returns 
     * <I>"Named:NextPage"</I> or similar. Other actions are returned with
     * their PDF action name. The
     * {@link #getPage}, {@link #getURL}, {@link #getJavaScript}, {@link #getSound} and 
     * {@link #getAnnotation} can be called to retrieve further details
     * about the action.
     */
    public String getType() {
        // intern() lets the chain below compare with ==. Every value compared is a literal or an
        // interned string, and new branches must keep it that way.
        String type = ((PDFName)getEntry("S")).getContent().intern();
        if (type == "GoTo") {
            if(getDestination()!=null){
            // toString gives the fit type with a leading slash, which substring(1) removes:
            // "/FitH" becomes "FitH" and is mapped below.
            type = getDestination().get(1).toString().substring(1).intern();
            }else{
            	// Without a destination, the dictionary itself is rewritten as a Named action.
            	// This call still returns "GoTo", and later calls return
            	// "Named:InvalidActionHolder".
            	setEntry("S",new PDFName("Named"));
            	setEntry("N",new PDFName("InvalidActionHolder"));
            	}
        }
        if (type == "XYZ")
            type = "GoTo";
        else if (type == "FitV" || type == "FitBV")
            type = "GoToFitHeight";
        else if (type == "FitH" || type == "FitBH")
            type = "GoToFitWidth";
        else if (type == "Fit" || type == "FitB")
            type = "GoToFit";
        else if (type == "FitR")
            type = "GoToFitRectangle";
        else if (type == "URI")
            type = "URL";
        else if (type == "ResetForm")
            type = "FormReset";
        else if (type == "ImportData")
            type = "FormImportData";
        else if (type == "SubmitForm")
            type = "FormSubmit";
        else if (type == "JavaScript")
            type = "FormJavaScript";
        else if (type == "Hide") {
            // Implicit ShowElement or HideElement
            PDFBoolean b = (PDFBoolean)getEntry("H");
            if (b != null && b.toString().equals("false"))
                type = "ShowElement";
            else
                type = "HideElement";
        } else if (type == "Named") {
            // Named actions report their N value after a colon, as in "Named:NextPage".
            type = new StringBuffer(type).append(":").append(((PDFName)getEntry("N")).getContent()).toString();
        }
        return type;
    }

    /**
     * If the {@link #getType} returns one of the page-related types,
     * return a reference to its {@link PDFPage}.
     */
    public PDFPage getPage() {
        // Returns a page only when slot 0 holds a PDFPage. A remote action or a missing
        // destination gives null.
        PDFArray dest = getDestination();
        if (dest != null) {
            PDFObject page = dest.get(0);
            if (page instanceof PDFPage)
                return (PDFPage)page;
        }
        return null;
    }

    /**
     * Return the {@link PDFSound} if that is what type it is, else <B>null</B>.
     */
    public PDFSound getSound() {
        // A sound read from a file arrives as a plain stream. It is wrapped once and stored back,
        // so later calls return the same PDFSound.
        if (getEntry("Sound") != null && !(getEntry("Sound") instanceof PDFSound))
            setEntry("Sound", new PDFSound((PDFStream)getEntry("Sound")));
        return (PDFSound)getEntry("Sound");
    }

    /**
     * If the {@link #getType} is "ShowElement" or "HideElement", return
     * the target {@link PDFAnnotation} associated with this action.
     */
    public PDFAnnotation getAnnotation() {
        String type = getType();
        if (type.equals("ShowElement") || type.equals("HideElement")) {
            PDFObject target = getEntry("T");
            // T may be an array, in which case only its first target is used.
            if (target instanceof PDFArray)
                target = ((PDFArray)target).get(0);
            // A string target names a form field. It is looked up through the owning document's
            // form when that document is known.
            if (target instanceof PDFString2) {
                if (pdf != null) {
                    target = pdf.getForm().getElement(((PDFString2)target).getContent());
                }
            }
            return (PDFAnnotation)target;
        }
        return null;
    }

    /**
     * If the {@link #getType} is "FormJavaScript", return the associated script
     * body.
     */
    public String getJavaScript() {
        if (getType().equals("FormJavaScript")) {
            PDFObject js = getEntry("JS");
            // Short scripts are stored as strings and long ones as streams, matching
            // formJavaScript.
            if (js instanceof PDFString2)
                return ((PDFString2)js).getContent().replace('\r','\n');
            else
                return PDFObject.bytesToString(((PDFStream)js).getContent2()).replace('\r','\n');
        }
        return null;
    }

    /**
     * Return the URL of a "URL", "FormSubmit" or "FormImportData" action,
     * else <B>null</B>.
     */
    public String getURL() {
    	// URL actions keep the address in URI. Submit and import actions keep it in the F entry of
    	// their file specification dictionary.
    	PDFString2 ret = (PDFString2)getEntry("URI");
    	if (ret == null) {
    		PDFObject obj = getEntry("F");
    		if (obj != null && obj instanceof PdfDictionary) {
    			obj = ((PdfDictionary)obj).getEntry("F");
    			if (obj != null && obj instanceof PDFString2) {
    				ret = (PDFString2)obj;
    			}
    		}
    	}
    	return ret == null ? null : ret.getContent();
    }

    /**
     * Return the method the form should be submitted with, or -1 if not set.
     */
    public int getFormSubmitMethod() {
        // 0x5bc keeps bits 4, 8, 16, 32, 128, 256 and 1024 and drops any other bit in Flags.
        // METHOD_HTTP_IMAGEMAP_POST (4 + 16 = 20) reads back as 20.
        if (getEntry("Flags") != null && getEntry("Flags") instanceof PDFNumber)
            return ((PDFNumber)getEntry("Flags")).intValue() & 0x5bc;
        return -1;
    }

    /**
     * getType can rewrite an action that has no destination, so printing an action may change its
     * dictionary.
     */
    public String toString() {
        String type = getType();
        String ret = new StringBuffer("<action type=\"").append(type).append("\"").toString();
        if (getJavaScript()!=null)
            ret = new StringBuffer(ret).append(" javascript=\"").append(getJavaScript()).append("\"").toString();
        if (getSound() != null)
            ret = new StringBuffer(ret).append(" sound=\"").append(getSound()).append("\"").toString();
        if (getPage() != null)
            ret = new StringBuffer(ret).append(" page=\"").append(getPage()).append("\"").toString();
        if (getNext() != null)
            ret = new StringBuffer(ret).append(" next=\"").append(getNext()).append("\"").toString();
        return new StringBuffer(ret).append("/>").toString();
    }

    /*
     * Return the destination array, resolving a named destination through the
     * document's named actions. Returns null for remote (GoToR) actions or if
     * there is no destination.
     */
    private final PDFArray getDestination() {
        // toString of the S name includes the leading slash.
        if (getEntry("S").toString().equals("/GoToR"))
            return null;
        PDFObject dest = getEntry("D");
        if (dest == null)
            return null;
        if (dest instanceof PDFArray)
            return (PDFArray)dest;
        // A name in D is resolved through the document's named actions on every call, which needs
        // pdf to be set.
        String name = (dest instanceof PDFString2) ? ((PDFString2)dest).getContent() : ((PDFName)dest).getContent();
        return (PDFArray)((PDFAction)pdf.getNamedActions().get(name)).getEntry("D");
    }

    /**
     * Points the destination at dest and maps its coordinates with d = {x offset, y offset, x
     * scale, y scale}: x' = d[0] + d[2]*x and y' = d[1] + d[3]*y. With d = {10, 20, 2, 2}, a top
     * of 100 becomes 220. Non-number slots are left unchanged, and Fit or FitB only get the new
     * page.
     */
    void adjustDestination(PDFPage dest, float[] d) {
        PDFArray array = getDestination();
        if (array != null) {
            array.set(0, dest);
            String type = array.get(1).toString();

            if (type.equals("/XYZ")) {
                if (array.get(2) instanceof PDFNumber)
                    array.set(2, new PDFNumber(d[0] + d[2] * ((PDFNumber)array.get(2)).floatValue()));
                if (array.get(3) instanceof PDFNumber)
                    array.set(3, new PDFNumber(d[1] + d[3] * ((PDFNumber)array.get(3)).floatValue()));
            } else if (type.equals("/FitH") || type.equals("/FitBH")) {
                if (array.get(2) instanceof PDFNumber)
                    array.set(2, new PDFNumber(d[1] + d[3] * ((PDFNumber)array.get(2)).floatValue()));
            } else if (type.equals("/FitV") || type.equals("/FitBV")) {
                if (array.get(2) instanceof PDFNumber)
                    array.set(2, new PDFNumber(d[0] + d[2] * ((PDFNumber)array.get(2)).floatValue()));
            } else if (type.equals("/FitR")) {
                if (array.get(2) instanceof PDFNumber)
                    array.set(2, new PDFNumber(d[0] + d[2] * ((PDFNumber)array.get(2)).floatValue()));
                if (array.get(3) instanceof PDFNumber)
                    array.set(3, new PDFNumber(d[1] + d[3] * ((PDFNumber)array.get(3)).floatValue()));
                // For FitR, slots 4 and 5 are the far corner, so they use the same x and y
                // mappings as slots 2 and 3.
                if (array.get(4) instanceof PDFNumber)
                    array.set(4, new PDFNumber(d[0] + d[2] * ((PDFNumber)array.get(4)).floatValue()));
                if (array.get(5) instanceof PDFNumber)
                    array.set(5, new PDFNumber(d[1] + d[3] * ((PDFNumber)array.get(5)).floatValue()));
            }
        }
    }

    /**
     * Replaces a name in D with the array it refers to, so the action no longer depends on this
     * document's named actions. It must run while pdf still points at the document the name came
     * from.
     */
    void resolveNamedDestination() {
        PDFObject dest = getEntry("D");
        if (dest != null && !(dest instanceof PDFArray)) {
            String name = (dest instanceof PDFString2) ? ((PDFString2)dest).getContent() : ((PDFName)dest).getContent();
            setEntry("D", ((PDFAction)pdf.getNamedActions().get(name)).getEntry("D"));
        }
    }

}

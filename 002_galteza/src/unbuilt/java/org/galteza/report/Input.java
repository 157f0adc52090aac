/*
 * Turns a form-input markup element into an interactive PDF form field and the widget annotation
 * that shows it on the page. The constructor looks up the field name in the document's form: if
 * the name is already there, it adds another annotation to that field; otherwise it creates a
 * field whose kind follows the type attribute, including signature fields built from a loaded key
 * store. During layout, setWidth applies styles, values, flags and event actions and fixes the
 * width, and setHeight uses the line count that setWidth records. draw then places the annotation
 * rectangle on the page, and the block never splits.
 */
package org.galteza.report;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.FormButton;
import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormChoice;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.FormSignature;
import org.galteza.pdf2.FormText;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.PKCS7SignatureHandler;
import org.galteza.pdf2.SignatureHandlerFactory;
import org.galteza.pdf2.WidgetAnnotation;
import org.xml.sax.SAXException;

/**
* A form field element. The kind of field created on the PDF form (text, choice, button, checkbox,
* radio button or signature) is determined by the "type" attribute.
*/
class Input extends AbstractBlock {

    /**
     * Construct a new Input element, creating the form field and its annotation
     * @param atts The attributes to apply to the object
     */
    public Input(Map atts) throws SAXException {
        // Both the type and the name are required, and each missing or empty one is reported
        // through document.error.
        super(atts);
        if (getStringAttribute(Atts.TYPE)==null || getStringAttribute(Atts.TYPE).length()==0) {
            document.error(strings[20]+getTag()+"");
        }
        if (getStringAttribute(Atts.NAME)==null || getStringAttribute(Atts.NAME).length()==0) {
            document.error(strings[25]+getTag()+"");
        }
        // Interning the lower-cased type lets the branches below compare it by reference with ==
        // against the entries of strings, which are also interned.
        type = getStringAttribute(Atts.TYPE).toLowerCase().intern();
        elementName = getStringAttribute(Atts.NAME);
        // The form's element map is keyed by field name and is changed in place, so a second Input
        // with the same name reaches the branch below instead of creating a new field.
        Map orig = document.getPDF().getForm().getElements();
        // Radio buttons and checkboxes need a VALUE on each extra annotation because it is the
        // state that widget stands for. Other field kinds just get one more annotation, and an
        // unrecognised element kind leaves annotation null.
        if (orig.containsKey(elementName)) { // Adding another annotation to an existing field
            element = (FormElement)orig.get(elementName);            
            if (element instanceof FormRadioButton) {
                if (getStringAttribute(Atts.VALUE) == null || getStringAttribute(Atts.VALUE).length()==0) {
                    document.error(strings[24]+getTag()+strings[28]+type+strings[32]);
                }
                // All annotations start with a zero rectangle and no page; draw sets the real
                // position later.
                annotation = (((FormRadioButton)element).addAnnotation(getStringAttribute(Atts.VALUE),null,0,0,0,0));
            } else if (element instanceof FormCheckbox) {
                if (getStringAttribute(Atts.VALUE) == null || getStringAttribute(Atts.VALUE).length()==0) {
                    document.error(strings[24]+getTag()+strings[28]+type+strings[32]);
                }
                annotation = (((FormCheckbox)element).addAnnotation(getStringAttribute(Atts.VALUE),null,0,0,0,0));
            } else if (element instanceof FormText) {
                annotation = (((FormText)element).addAnnotation(null,0,0,0,0));
            } else if (element instanceof FormChoice) {
                annotation = (((FormChoice)element).addAnnotation(null,0,0,0,0));
            } else if (element instanceof FormButton) {
                annotation = (((FormButton)element).addAnnotation(null,0,0,0,0));
            } else if (element instanceof FormSignature) {
                annotation = (((FormSignature)element).addAnnotation(null,0,0,0,0));
            } else {
                annotation = null;
            }
        } else {
            // Three type names share FormText. setWidth later tells them apart through the type
            // field to set the text field type.
            if (type==strings[0] || type==strings[8] || type==strings[7]) {
                element = new FormText();
                orig.put(elementName, element);
                annotation = ((FormText)element).addAnnotation(null,0,0,0,0);
            } else if (type==strings[29]) {
                // The choice flags depend on the attributes: LINES above 1 wins over EDITABLE, and
                // the plain value is used when neither applies.
                if (getNumAttribute(Atts.LINES)>1) {
                    element = new FormChoice(0);
                } else if (getBooleanAttribute(Atts.EDITABLE)) {
                    element = new FormChoice(393216);
                } else {
                    element = new FormChoice(131072);
                }
                orig.put(elementName, element);
                annotation = ((FormChoice)element).addAnnotation(null,0,0,0,0);
            } else if (type==strings[16]) {
                element = new FormButton();
                orig.put(elementName, element);
                annotation = ((FormButton)element).addAnnotation(null,0,0,0,0);
            } else if (type==strings[18]) {
                // An unchecked checkbox with no VALUE falls back to the value in strings[1].
                // setWidth uses the same fallback when CHECKED is set.
                element = new FormCheckbox();
                orig.put(elementName, element);
                String value = getStringAttribute(Atts.VALUE);
                if (value == null) {
                    value = strings[1];
                }
                annotation = ((FormCheckbox)element).addAnnotation(value, null, 0,0,0,0);
            } else if (type==strings[36]) {
                // A new radio group also needs a VALUE, because the first annotation is created
                // with it.
                String value = getStringAttribute(Atts.VALUE);
                if (value==null || value.length()==0) {
                    document.error(strings[24]+getTag()+strings[35]);
                }
                element = new FormRadioButton();
                orig.put(elementName, element);
                annotation = ((FormRadioButton)element).addAnnotation(value, null, 0,0,0,0);
            } else if (getStringAttribute(Atts.TYPE).equalsIgnoreCase(strings[13])) {
                String keystore = getStringAttribute(Atts.KEYSTORE);
                String storepass = getStringAttribute(Atts.PASSWORD);
                String keypass = getStringAttribute(Atts.KEYPASSWORD);
                String alias = getStringAttribute(Atts.ALIAS);
                SignatureHandlerFactory factory = null;
                // HANDLER is checked against three built-in factory names first. Any other value
                // is loaded as a class name and must create a SignatureHandlerFactory; if it
                // can't, that is reported as an error.
                if (strings[26].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                    factory = FormSignature.HANDLER_VERISIGN;
                } else if (strings[19].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                    factory = FormSignature.HANDLER_SELFSIGN;
                } else if (strings[22].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                    factory = FormSignature.HANDLER_ACROBATSIX;
                } else {
                    try {
                        factory = (SignatureHandlerFactory)Class.forName(getStringAttribute(Atts.HANDLER)).newInstance();
                    } catch (Throwable th) {
                        document.error(getTag()+strings[17]+getStringAttribute(Atts.HANDLER)+"");
                    }
                }
                // With no KEYSTORETYPE, the type stored in strings[27] is used.
                String keystoretype = getStringAttribute(Atts.KEYSTORETYPE);
                if (keystoretype == null) {
                    keystoretype = strings[27];
                }
                String provider = null;
                if (keystoretype.indexOf("")>0) {
                    provider = keystoretype.substring(keystoretype.indexOf("")+1);
                    keystoretype = keystoretype.substring(0, keystoretype.indexOf(""));
                }
                // When no key password is given, the store password is used to unlock the private
                // key too.
                if (keypass == null) {
                    keypass = storepass;
                }
                // A keystore location and an alias are both required to find the signing key.
                if (keystore == null || alias == null) {
                    document.error(getTag()+strings[23]);
                }
                FormSignature sig = null;
                try {
                    // The key store is read from the KEYSTORE attribute turned into a URL. The
                    // finally block closes the stream whether or not loading succeeds.
                    InputStream in = toURL(getStringAttribute(Atts.KEYSTORE)).openStream();
                    KeyStore ks;
                    try {
                        if (provider == null) {
                            ks = KeyStore.getInstance(keystoretype);
                        } else {
                            ks = KeyStore.getInstance(keystoretype, provider);
                        }
                        ks.load(in,(storepass==null)?null:storepass.toCharArray());
                    } finally {
                        in.close();
                    }
                    // The signer name comes from the SIGNER attribute. Without it, a field of the
                    // first certificate's subject is used when the handler is a
                    // PKCS7SignatureHandler; otherwise the fixed name in strings[31] is used.
                    sig = new FormSignature(ks, alias, (keypass == null) ? null : keypass.toCharArray(), factory);
                    if (getStringAttribute(Atts.SIGNER) != null) {
                        sig.setName(getStringAttribute(Atts.SIGNER));
                    } else {
                        try {
                            PKCS7SignatureHandler handler = ((PKCS7SignatureHandler)sig.getSignatureHandler());
                            sig.setName(FormSignature.getSubjectField(handler.getCertificates()[0],strings[34]));
                        } catch (ClassCastException e) {
                            sig.setName(strings[31]);
                        }
                    }
                    sig.setReason(getStringAttribute(Atts.REASON));
                    sig.setLocation(getStringAttribute(Atts.LOCATION));
                } catch (SAXException sane) {
                    throw sane;
                } catch (Exception pokemon) {
                    document.warning(strings[12]+elementName+"", pokemon);
                }
                element = sig;
                
                // An optional custom appearance: BACKGROUND_IMAGE is drawn into a canvas of the
                // image's own size, and only when it is absent is BACKGROUND_PDF tried, using its
                // first page canvas. Failures are warnings.
                URL imageurl = getURLAttribute(Atts.BACKGROUND_IMAGE);
                if (imageurl != null) {
                    try {
                        PDFImage image = document.getImageResource(imageurl);
                        PKCS7SignatureHandler handler = (PKCS7SignatureHandler)sig.getSignatureHandler();
                        PDFCanvas layer = new PDFCanvas(image.getWidth(),image.getHeight());
                        layer.drawImage(image,0,0,layer.getWidth(),layer.getHeight());
                        handler.setCustomAppearance(layer,0,0,0,0);
                    } catch (Exception e) {
                        document.warning(strings[15]+elementName+"", e);
                    }
                } else {
                    imageurl = getURLAttribute(Atts.BACKGROUND_PDF);
                    if (imageurl != null) {
                        try {
                            PDFCanvas pdf = document.getPDFResource(imageurl,0);
                            PKCS7SignatureHandler handler = (PKCS7SignatureHandler)sig.getSignatureHandler();
                            handler.setCustomAppearance(pdf,0,0,0,0);
                        } catch (Exception e) {
                            document.warning(strings[33]+elementName+"", e);
                        }
                    }
                }
                // Unlike the other kinds, a signature field is added to the form only after it has
                // been built, so a failed signature leaves no entry and no annotation.
                if (sig != null) {
                    orig.put(elementName, element);
                }
                annotation = (sig == null) ? null : sig.addAnnotation(null, 0, 0, 0, 0);
            } else {
                element = null;
                annotation = null;
                document.warning(strings[30]+getTag()+strings[21]+getStringAttribute(Atts.TYPE)+strings[14]);
            }
        }
    }

    /**
     * Accepts only Option children for choice fields and character-data children for text fields.
     * Any other child is dropped with a warning, which lets setWidth cast kids without further
     * checks.
     */
    public void addKid(Node kid) throws SAXException {
        if ((element instanceof FormChoice) && kid instanceof Option) {
            super.addKid(kid);
        } else if ((element instanceof FormText) && kid instanceof CData) {
            super.addKid(kid);
        } else {
            document.warning(getTag()+strings[38]+kid.getTag()+strings[37]);
        }
    }
    
    /**
     * Minimum and optimal widths both come from setWidth, so the field has one fixed width and
     * never wraps.
     */
    public float getMCW(float w) throws SAXException {
        return setWidth(w);
    }
    
    public float getOCW(float w) throws SAXException {
        return setWidth(w);
    }
    
    /**
     * Form fields can't be broken across lines or pages, so the block always returns itself whole.
     */
    public AbstractBlock split(float w) {
        return this;
    }
    
    /**
     * The width is worked out once. A non-zero w is returned at once on later calls, so attribute
     * changes after the first call are not seen.
     */
    public float setWidth(float parentwidth) throws SAXException {
        if (w != 0) {
            return w;
        }        
        if (debug) {
            debugLog(strings[10]+parentwidth);
        }
        // The edges are set before any style is read, and edgew() is added to the width at the
        // end.
        setEdges(parentwidth);
        if (element instanceof FormText) {
            FormText textelt = (FormText)element;
            annotation.setTextStyle(getTextStyle(0));
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            // Width and height defaults are written back as attributes, so the
            // getNumAttribute(Atts.WIDTH) call after the branches always finds a value.
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH, strings[5]);
            }
            // Each text variant's type is set from the type name kept by the constructor. A
            // multi-line text field also records its line count here for setHeight.
            if (type==strings[8]) {
                textelt.setType(8192);
            }
            if (type==strings[7]) {
                textelt.setType(16384);
            }
            if (type==strings[0]) {
                lineCount = (int)getNumAttribute(Atts.LINES);
                if (lineCount > 1) {
                    textelt.setType(4096);
                }
            }
            if (hasAttribute(Atts.SCROLLABLE)) {
                textelt.setScrollable(getBooleanAttribute(Atts.SCROLLABLE));
            }
            // VALUE is applied first. With no VALUE attribute, the child text is joined, each
            // Break adds a newline, and that text replaces it.
            textelt.setValue(getStringAttribute(Atts.VALUE));            
            if (!hasAttribute(Atts.VALUE) && kids.size() > 0) {
                String value = "";
                for (int i=0; i<kids.size(); i++) {
                    if (kids.get(i) instanceof Break) {
                        value += "\n";
                    } else {
                        value += ((CData)kids.get(i)).toLongString();
                    }
                }
                textelt.setValue(value);
            }
            // The default value is applied separately from the current value.
            textelt.setDefaultValue(getStringAttribute(Atts.DEFAULT_VALUE));
            if (hasAttribute(Atts.MAXLENGTH)) {
                textelt.setMaxLength((int)getNumAttribute(Atts.MAXLENGTH));
            }
        } else if (element instanceof FormCheckbox) {
            FormCheckbox cb = (FormCheckbox)element;
            PDFStyle textstyle = getTextStyle(0);
            textstyle.setFont(document.getFont(strings[6],0), 0);
            annotation.setTextStyle(textstyle);
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            // A checked checkbox takes its VALUE, or the fallback in strings[1]; an unchecked one
            // gets null.
            cb.setValue(getBooleanAttribute(Atts.CHECKED) ? (getStringAttribute(Atts.VALUE) != null ? getStringAttribute(Atts.VALUE) : strings[1]) : null);
            // Checkbox size defaults to 0.6 times the font size on each side, so a 12-point font
            // gives a 7.2 by 7.2 box.
            if (!hasAttribute(Atts.HEIGHT)) {
                setAttribute(Atts.HEIGHT, 0.6f*getTextStyle(0).getFontSize());
            }
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH, 0.6f*getTextStyle(0).getFontSize());
            }
        } else if (element instanceof FormButton) {
            FormButton pb = (FormButton)element;
            annotation.setTextStyle(getTextStyle(0));
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            String value = getStringAttribute(Atts.VALUE);
            if (value == null) {
                value = strings[2];
            }
            annotation.setValue(value);
            if (!hasAttribute(Atts.WIDTH)) {
                // The default button width is the label length plus two, followed by the suffix in
                // strings[3]; a six-character label gives 8 and then that suffix.
                setAttribute(Atts.WIDTH, ""+(value.length()+2)+strings[3]);
            }
            // An SRC image, when present, is set as the button image, with the label still set as
            // the annotation value.
            if (hasAttribute(Atts.SRC)) {
                PDFImage image = document.getImageResource(getURLAttribute(Atts.SRC));
                annotation.setButtonImage(image);
            }
        } else if (element instanceof FormChoice) {
            FormChoice lb = (FormChoice)element;
            annotation.setTextStyle(getTextStyle(0));
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH, strings[5]);
            }
            // lineCount is kept for setHeight. Options are stored in the field's own map as
            // display text to VALUE, and options with no content are skipped.
            lineCount = (int)getNumAttribute(Atts.LINES);
            Map options = lb.getOptions();
            for (int i=0; i<kids.size(); i++) {
                Option opt = (Option)kids.get(i);
                String optval = opt.getStringAttribute(Atts.VALUE);
                String optname = opt.getContent();
                if (optname != null) {
                    options.put(optname, optval);
                }
            }
            // When both are present, DEFAULT_VALUE is applied after VALUE, so it decides the final
            // selection if it matches an option.
            if (hasAttribute(Atts.VALUE)) {
                try { // May throw exception if value does not match any options
                    lb.setValue(getStringAttribute(Atts.VALUE));
                } catch (IllegalArgumentException e) {}
            }
            if (hasAttribute(Atts.DEFAULT_VALUE)) {
                try { // May throw exception if value does not match any options
                    lb.setValue(getStringAttribute(Atts.DEFAULT_VALUE));
                } catch (IllegalArgumentException e) {}
            }
        } else if (element instanceof FormRadioButton) {
            FormRadioButton rb = (FormRadioButton)element;
            PDFStyle textstyle = getTextStyle(0);
            textstyle.setFont(document.getFont(strings[6],0), 0);
            annotation.setTextStyle(textstyle);
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            // Only a checked radio annotation sets the group value, so if several are checked, the
            // last one laid out wins.
            if (getBooleanAttribute(Atts.CHECKED)) {
                rb.setValue(getStringAttribute(Atts.VALUE));
            }
            if (!hasAttribute(Atts.HEIGHT)) {
                setAttribute(Atts.HEIGHT, 0.6f*getTextStyle(0).getFontSize());
            }
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH, 0.6f*getTextStyle(0).getFontSize());
            }
        }
        // A line count below one becomes one, so setHeight never scales by zero or a negative
        // count.
        if (lineCount < 1) {
            lineCount = 1;
        }
        w = getNumAttribute(Atts.WIDTH);
        // The read-only, required and submitted flags are set on the field, so every annotation of
        // the field shares them.
        if (element != null) {
            element.setReadOnly(getBooleanAttribute(Atts.READONLY));
            element.setRequired(getBooleanAttribute(Atts.REQUIRED));
            element.setSubmitted(getBooleanAttribute(Atts.SUBMITTED));
        }
        // Hiding compares the VISIBILITY string by reference with the interned entry strings[9].
        if (annotation != null && getStringAttribute(Atts.VISIBILITY)==strings[9]) {
            annotation.setVisible(false);
        }
        if (annotation != null) {
            // Each present event attribute is parsed into an action and attached to the
            // annotation. ONCLICK is applied after HREF on the same CLICK event.
            if (hasAttribute(Atts.HREF)) {
                annotation.setAction(Event.CLICK, Action.parse(getStringAttribute(Atts.HREF), document));
            }
            if (hasAttribute(Atts.ONCLICK)) {
                annotation.setAction(Event.CLICK, Action.parse(getStringAttribute(Atts.ONCLICK), document));
            }
            if (hasAttribute(Atts.ONMOUSEOVER)) {
                annotation.setAction(Event.MOUSEOVER, Action.parse(getStringAttribute(Atts.ONMOUSEOVER), document));
            }
            if (hasAttribute(Atts.ONMOUSEOUT)) {
                annotation.setAction(Event.MOUSEOUT, Action.parse(getStringAttribute(Atts.ONMOUSEOUT), document));
            }
            if (hasAttribute(Atts.ONMOUSEUP)) {
                annotation.setAction(Event.MOUSEUP, Action.parse(getStringAttribute(Atts.ONMOUSEUP), document));
            }
            if (hasAttribute(Atts.ONMOUSEDOWN)) {
                annotation.setAction(Event.MOUSEDOWN, Action.parse(getStringAttribute(Atts.ONMOUSEDOWN), document));
            }
            if (hasAttribute(Atts.ONFOCUS)) {
                annotation.setAction(Event.FOCUS, Action.parse(getStringAttribute(Atts.ONFOCUS), document));
            }
            if (hasAttribute(Atts.ONBLUR)) {
                annotation.setAction(Event.BLUR, Action.parse(getStringAttribute(Atts.ONBLUR), document));
            }
            if (hasAttribute(Atts.ONKEYPRESS)) {
                annotation.setAction(Event.KEYPRESS, Action.parse(getStringAttribute(Atts.ONKEYPRESS), document));
            }
            if (hasAttribute(Atts.ONFORMAT)) {
                annotation.setAction(Event.FORMAT, Action.parse(getStringAttribute(Atts.ONFORMAT), document));
            }
            if (hasAttribute(Atts.ONCHANGE)) {
                annotation.setAction(Event.CHANGE, Action.parse(getStringAttribute(Atts.ONCHANGE), document));
            }
            if (hasAttribute(Atts.ONOTHERCHANGE)) {
                annotation.setAction(Event.OTHERCHANGE, Action.parse(getStringAttribute(Atts.ONOTHERCHANGE), document));
            }
        }
        // The width returned includes the edges, for example a 100-point field with 4 points of
        // edges gives 104.
        w += edgew();
        if (debug) {
            debugLog(strings[4]+w+strings[11]+h);
        }
        return w;
    }
    
    /**
     * Like setWidth, this caches its result in h. It must run after setWidth, because it reads the
     * lineCount that setWidth records.
     */
    public float setHeight() throws SAXException {
        if (h != 0) {
            return h;
        }        
        if (debug) {
            debugLog(strings[40]);
        }
        // With no HEIGHT, one line of font leading is used. Several lines multiply it by lineCount
        // + 0.2, so a leading of 14 with 3 lines gives 14 × 3.2 = 44.8 before edgeh() is added.
        if (hasAttribute(Atts.HEIGHT)) {
            h = getNumAttribute(Atts.HEIGHT);
        } else {
            h = getTextStyle(0).getFontLeading();
        }
        if (lineCount > 1) {
            h *= (lineCount+0.2f);
        }
        h += edgeh();
        if (debug) {
            debugLog(strings[39]);
        }
        return h;
    }
    
    /**
     * Only fields with an annotation are placed; an unknown type draws nothing.
     */
    void draw() throws SAXException {
        if (debug) {
            debugLog(strings[42]);
        }
        if (annotation != null) {
            setPos();
            annotation.setPage(page);
            // Layout y grows downward while PDF coordinates grow upward, so y is subtracted from
            // the page height. With page height 842, x 50, y 100, w 200, h 30, ml and mr 3, mb and
            // mt 2, the rectangle is (53, 744, 247, 716).
            annotation.setRectangle(x+ml, page.getHeight()-y+mb, x+w-mr, page.getHeight()-y-(h-mb-mt));
        }
        if (debug) {
            debugLog(strings[41]);
        }
    }

    /**
     * This field is shared by every Input with the same name, while the annotation belongs to this
     * element only.
     */
    private final FormElement element;
    private final WidgetAnnotation annotation;
    private final String elementName;
    private final String type;
    /**
     * This is written by setWidth and read by setHeight; it stays 0 until setWidth runs.
     */
    private int lineCount;

    /**
     * Only a one-character string has its character XORed with 0x21; longer strings keep their
     * characters unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] out = str.toCharArray();
        if (out.length == 1) {
            out[0] = (char)(out[0] ^ 0x21);
        }
        return out;

    }
    /**
     * Each character is XORed with a key chosen by its index modulo 5. This works on the given
     * array in place, and the interned result is what makes the == tests on these entries work.
     */
    private static String decodeString(char[] sparse) {
        char[] dense = sparse;
        for (int i=0,l=sparse.length; i<l; i++) {
            int key;
            switch(i%5) {
                case 0: key = 72; break;
                case 1: key = 19; break;
                case 2: key = 126; break;
                case 3: key = 96; break;
                default: key = 33;
            }
            dense[i] = (char)(dense[i] ^ key);
        }
        return new String(dense).intern();
    }
    /**
     * This table is built once when the class loads, and the messages, type names and fallback
     * values above are all read from it by index.
     */
    private static String[] strings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        };
    
}

package org.galteza.pdf;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.OrderedMap;

/**
 * <p>
 * The interactive form of a PDF document, holding its {@link FormElement}s.
 * <p>
 * Nested form element names must be dot separated strings, such as "Household" at the top level and "Household.Address.Line3" further down.
 */
public class Form extends PdfDictionary {

    // Signature flag bits
    private static final int sigFlagSignaturesExist = 1;
    private static final int sigFlagAppendOnly = 2;

    // Field flag bits
    private static final int readOnlyFlag = 1;
    private static final int requiredFlag = 2;
    private static final int noExportFlag = 4;
    
    private boolean hasSignature = false;
    private final PDF document;

    private PDFStyle backgroundStyle;
    private PDFStyle textStyle;
    private int radioGlyph, checkGlyph;

    Form(PDF document) {
        // A new form starts with no fields and all signature flags clear.
        this.setIndirect();
        setEntry("Fields", new PDFArray());
        setEntry("SigFlags", new PDFNumber(0));
        this.document = document;
	initDefaults();
    }

    Form(PDF document, PdfDictionary dic) {
        super(document, dic);
	this.document = document;
	initDefaults();
        // A loaded dictionary may lack Fields, and every lookup below casts that entry to an
        // array.
        if(getEntry("Fields") == null) {
            setEntry("Fields", new PDFArray());
        }
    }

    private void initDefaults() {
        backgroundStyle = new PDFStyle();
        backgroundStyle.setLineColor(Color.black);
        backgroundStyle.setFillColor(Color.white);
	textStyle = new PDFStyle();
        textStyle.setFont(new StandardFont(7), 11f);
        textStyle.setFillColor(Color.black);
	radioGlyph = 0x25cf;
	checkGlyph = 0x2714;
    }

    byte[] toBytes(PDF pdf, int sequence, int gennum) {
        // A form with no fields is written as an empty dictionary.
        if(((PDFArray)getEntry("Fields")).size()==0) {
            return stringToBytes("<<>>");
        } else {
            return super.toBytes(pdf,sequence,gennum);
        }
    }

    /**
     * Add a {@link FormElement} to the form. Elements
     * are stored in a hierarchical tree structure
     * using the dot-separated <i>name</i>.
     * <p>
     * Any of the element's annotations that are already on a page
     * must be on a page of this document.
     * @throws IllegalArgumentException If the name is malformed, or an annotation is on another document's page
     * @throws IllegalStateException If an element with an identical name already exists, or a second digital signature is added
     */
    public void addElement(String name, FormElement element) {
        PDFAnnotation[] a = element.getAnnotations();
	// Set when any annotation has an event action for key 9; the element is then added to the CO
	// array at the end.
	boolean jsCalculations=false;
        for(int i=0;i<a.length;i++) {
            if(a[i].getPage()!=null && a[i].getPage().getPDF()!=document) {
                throw new IllegalArgumentException("Element annotation is on another PDF's page - call PDFAnnotation.setPage() first");
            }
	    if(a[i].getEventAction(9)!=null) jsCalculations=true;
        }
        // Names that are empty or start or end with a dot are refused. StringTokenizer skips empty
        // tokens, so "a..b" finds the same element as "a.b".
        if(name.length()==0 || name.charAt(0)=='.' || name.charAt(name.length()-1)=='.') {
            throw new IllegalArgumentException("Invalid name: \""+name+"\"");
        }
        // All checks run before anything changes, so a refused element leaves the form untouched.
        // findElement also throws if the name belongs to an intermediate field.
        if(findElement(name,null)!=null) {
            throw new IllegalStateException("The element \"" + name + "\" already exists in the Form");
        }
        element.setIndirect();
        if(element instanceof FormSignature) {
            if(hasSignature) {
                throw new IllegalStateException("Only one digital signature is currently supported");
            }
            int sigFlags = getEntry("SigFlags")==null ? 0 : ((PDFNumber)getEntry("SigFlags")).intValue();
            // OR-ing with 3 sets both sigFlagSignaturesExist and sigFlagAppendOnly and keeps any
            // other bits.
            setEntry("SigFlags", new PDFNumber(sigFlags|3));
            hasSignature = true;
        }
        findElement(name,element);
	if(jsCalculations) {
   	    PDFArray co = (PDFArray)getEntry("CO");
            if(co==null) setEntry("CO",co=new PDFArray());
            // Keeps CO free of duplicates; returning early is safe because this is the last step.
            for(int i=0;i<co.size();i++) if(co.get(i)==element) {
                return; // already added
	    }
            co.add(element);
	}
    }

    /**
     * Get a {@link FormElement} from the form, or null if no such element
     * with the specified name exists.
     * @throws IllegalArgumentException If the name is malformed
     */
    public FormElement getElement(String name) {
        if(name.length()==0 || name.charAt(0)=='.' || name.charAt(name.length()-1)=='.') {
            throw new IllegalArgumentException("Invalid name: \""+name+"\"");
        }
        return (FormElement)findElement(name,null);
    }

    /**
     * Remove the named element and its associated annotations from the form.
     * @throws IllegalArgumentException If the name is malformed
     */
    public void removeElement(String name) {
        if(name.length()==0 || name.charAt(0)=='.' || name.charAt(name.length()-1)=='.') {
            throw new IllegalArgumentException("Invalid name: \""+name+"\"");
        }
        FormElement element = (FormElement)findElement(name,null);
	if(element instanceof FormSignature) {
	    // The one-signature flag is cleared only when the signature's getState() is 1.
	    if(((FormSignature)element).getState()==1) hasSignature=false;
	}
        // A top-level name is removed from Fields by its title even when no element was found. A
        // nested one is removed from its parent's Kids by its last segment. Intermediate parents
        // stay in place even when left empty.
        if(name.indexOf(".")<0) {
            PDFArray fields = (PDFArray)getEntry("Fields");
            int ix = indexOfField(name,fields);
            if(ix>=0) fields.remove(ix);
        } else if(element!=null) {
            PdfDictionary parent = (PdfDictionary)element.getDictionary("Parent");
            PDFArray fields = (PDFArray)parent.getEntry("Kids");
            int lastdot = name.lastIndexOf(".");
            int ix = indexOfField(name.substring(lastdot+1),fields);
            if(ix>=0) fields.remove(ix);
        }
        if(element!=null) {
            PDFAnnotation[] a = element.getAnnotations();
            // Annotations are also removed from their pages, so nothing still shows the removed
            // field.
            for(int i=0;i<a.length;i++) {
                if(a[i].getPage()!=null) {
                    a[i].getPage().removeAnnotation(a[i]);
                }
            }
        }
        PDFArray co = (PDFArray)getEntry("CO");
        if(co!=null) {
            for(int i=0;i<co.size();i++) if(co.get(i)==element) {
                co.remove(i);
                break;
            }
        }
   }

    /**
     * Change the name of the form element, given its current name.
     * If no such element with the current name exists, an IllegalArgumentException is thrown
     */
    public void renameElement(String oldname, String newname) {
        FormElement element = getElement(oldname);
        if(element!=null) {
            FormElement existing = getElement(newname);
            if(existing!=null && existing!=element) {
                throw new IllegalStateException("The element \"" + newname + "\" already exists in the Form");
            }
            // The old entry goes first, so the duplicate check in addElement never sees it,
            // including when both names are equal.
            removeElement(oldname);
            if(element instanceof FormSignature) hasSignature=false;
            addElement(newname,element);
        } else {
            throw new IllegalArgumentException("No such form element: "+oldname);
        }
    }

    /**
     * Walks the dot-separated name one segment at a time. If add is null it only looks the name
     * up. Otherwise it creates the missing nodes and places add at the last one. Example: adding
     * "A.B.C" to an empty form creates A in Fields, then B in A's Kids with Parent A, then C in
     * B's Kids with Parent B. Returns the element that was there before, or null.
     */
    private FormElement findElement(String name, FormElement add) {
        PDFArray fields = (PDFArray)getEntry("Fields");
        StringTokenizer st = new StringTokenizer(name,".");
        PdfDictionary parent=null;
        while(st.hasMoreTokens()) {
            String elname = st.nextToken();
            int ix = indexOfField(elname,fields);
            if(ix<0) {
                if(add!=null) {
                    if(st.hasMoreTokens()) {
                                 // Adding intermediate element
                        PdfDictionary par = new PdfDictionary();
                        par.setIndirect();
                        if(parent!=null) par.setEntry("Parent",parent);
                        par.setEntry("T", new PDFString2(elname));
                        PDFArray kids = new PDFArray();
                        par.setEntry("Kids",kids);
                        fields.add(par);
                        fields = kids;
                        parent = par;
                    } else {
                                 // Adding leaf element
                        add.setEntry("T",new PDFString2(elname));
                        if(parent!=null) {
                            add.setEntry("Parent",parent);
                        }
                        fields.add(add);
                    }
                } else {
                    return null;
                }
            } else {
                PdfDictionary element = (PdfDictionary)fields.get(ix);
                if(!st.hasMoreTokens()) {
                    if(!(element instanceof FormElement)) {
                        throw new IllegalArgumentException("\""+name+"\" is an intermediate field");
                    }
                    if(add!=null) {
                        if(parent!=null) {
                            add.setEntry("Parent",parent);
                        }
                        // An existing leaf with the same name is replaced where it stands, so its
                        // position among its siblings does not change.
                        fields.set(ix, add);
                    }
                    return (FormElement)element;
                } else {
                    parent = element;
                    fields = (PDFArray)((PdfDictionary)fields.get(ix)).getEntry("Kids");
                    if(fields==null) {
                        if(add==null) return null;
                        throw new IllegalArgumentException("\""+name+"\" passes through a field without Kids");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field whose title equals name, comparing PDFString2 values, or -1.
     */
    private int indexOfField(String name, PDFArray fields) {
        PDFString2 t2 = new PDFString2(name);
        for(int i=0;i<fields.size();i++) {
            PdfDictionary field = (PdfDictionary)fields.get(i);
            if(field.getEntry("T").equals(t2)) return i;
        }
        return -1;
    }

    /**
     * Return all the Form's elements, as an 
     * unmodifiable map - keys are the {@link FormElement} name, and values are
     * the corresponding {@link FormElement}.
     */
    public Map getElements() {
        // An OrderedMap keeps the field order, so keys come back in tree order as full dotted
        // names.
        Map ret = new OrderedMap();
        PDFArray fields = (PDFArray)getEntry("Fields");
        collectElements("", fields, ret);
        return Collections.unmodifiableMap(ret);
    }
    private void collectElements(String pre, PDFArray fields, Map ret) {
        for(int i=0;i<fields.size();i++) {
            PdfDictionary field = (PdfDictionary)fields.get(i);
            String key = ((PDFString2)field.getEntry("T")).getContent();
            PDFArray kids = (PDFArray)field.getEntry("Kids");
            // A node with a field type counts as an element even when it has Kids.
            if(kids!=null && field.getEntry("FT")==null) { // kids without a field type: an intermediate node
                collectElements(pre+key+".",kids,ret);
            } else {
                ret.put(pre+key,field);
            }
        }
    }

    /**
     * Return the name of the supplied FormElement, or
     * null if the element is not in the Form
     */
    public String getName(FormElement element) {
        Map map = getElements();
        Iterator i = map.keySet().iterator();
        while(i.hasNext()) {
            String name = (String)i.next();
            // Compares by identity and builds the whole map again on each call.
            if(map.get(name) == element) return name;
        }
        return null;
    }

    // Accessor for the parent PDF
    PDF getDocument() {
        return document;
    }

    /**
     * Passes this form to every element of the form.
     */
    void attachElements() {
        Iterator it = getElements().values().iterator();
        while(it.hasNext()) {
            FormElement el = (FormElement)it.next();
            el.prepare(this);
        }
    }

    /**
     * Set the background style of elements in the Form.
     */
    public void setBackgroundStyle(PDFStyle backgroundStyle) {
	this.backgroundStyle = backgroundStyle;
    }

    /**
     * Set the {@link PDFStyle} for text elements in the Form.
     */
    public void setTextStyle(PDFStyle textStyle) {
	this.textStyle = textStyle;
    }

    /**
     * Set the glyph codes for the checkmark and the radio button
     * of a checkbox, default being 0x2714 for check and 0x25CF for radio.
     */
    public void setButtonStyle(int checkGlyph, int radioGlyph) {
        this.checkGlyph = checkGlyph;
	this.radioGlyph = radioGlyph;
    }

    PDFStyle getBackgroundStyle() { return backgroundStyle; }

    PDFStyle getTextStyle() { return textStyle; }

    int getCheckGlyph() { return checkGlyph; }

    int getRadioGlyph() { return radioGlyph; }

    /**
     * Return a simplified XML dump of the Form, with each element's
     * name added to its tag.
     */
    public String toString() {
        Map m = getElements();
        String ret = "<form>\n";
	Iterator i = m.keySet().iterator();
	while(i.hasNext()) {
            String name = (String)i.next();
            String str = ((FormElement)m.get(name)).toString();
            // The name is put after the tag name, at whichever of the first space or '>' comes
            // first. Example: "<text value=x>" becomes "<text name="A" value=x>".
            int ix = Math.min(str.indexOf(' '), str.indexOf('>'));
	    str = str.substring(0, ix) + " name=\""+name+"\"" + str.substring(ix);
	    ret +="  "+str+"\n";
	}
	return ret+"</form>";
    }
}

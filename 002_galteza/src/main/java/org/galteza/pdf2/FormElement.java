/*
 * Holds the entries shared by form fields and manages the links between a field, its parent chain,
 * its form and the widget annotations that place it on pages. Flags live as bits of one number
 * entry, read and written through setFlag and getFlag. initialize walks the parent chain, points
 * each widget back at this field and captures its style, which removeOrphanAnnotations later
 * writes back. flatten first drops orphaned widgets, then draws each remaining widget's appearance
 * onto its page and removes it. possibleMerge and unmerge share savedDict, and unmerge acts only
 * while it is non-null.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

/**
 * Superclass for the different {@link Form} Element objects. Buttons,
 * text fields, etc. are all represented by FormElement instances.
 */
public abstract class FormElement extends PDFDictionary {

    /**
     * Style captured by initialize from this dictionary; when null, effectiveStyle falls back to
     * the form's style.
     */
    private PDFStyle style;
    /**
     * Snapshot of this field's entries that unmerge restores; null when there is nothing to
     * restore.
     */
    private PDFDictionary savedDict;

    /**
     * Stores the form under two keys; initialize later rewrites the second key along the parent
     * chain, so getForm reads the first.
     */
    void attachForm(Form form)
    {
        putEntry(strings3[6],form);
        putEntry(strings3[7],form);
    }

    /**
     * Return the Form this FormElement belongs to
     */
    public Form getForm()
    {
	// Returns null until attachForm has stored a form.
	return (Form)getDictionary(strings3[6]);
    }

    FormElement() { }

    PDFObject shallowCopy()
    {
        FormElement copy = (FormElement)super.shallowCopy();
        if (style !=null)
            style = new PDFStyle(style);
        return copy;
    }

    /**
     * Return a <code>List</code> of {@link WidgetAnnotation}s that this form element covers.
     */
    public List/*<WidgetAnnotation>*/ getAnnotations()
    {
        // Creates the array on first call, so even a read adds that entry to the dictionary.
        if (!containsKey2(strings3[9]))
            putEntry(strings3[9], new PdfArray(1));
        return new WidgetAnnotationList(this, this, getArray(strings3[9]));
    }

    /**
     * Return the WidgetAnnotation at the given index. This method is equivalent to <code>(WidgetAnnotation)getAnnotations().get(n)</code>.
     */
    public WidgetAnnotation getAnnotation(int n)
    {
	// Each call builds a fresh list over the stored array.
	return (WidgetAnnotation)getAnnotations().get(n);
    }

    /**
     * Return the value of this field as a <code>String</code> value.
     */
    public abstract String getValue();

    /**
     * Return the description, as text. If this isn't set, returns <code>null</code>.
     */
    public String getDescription()
    {
        // Decodes with the default encoding, not the field's own encoding from getEncoding.
        return containsKey2(strings3[5]) ? getString(strings3[5]).asText(FontEncoding.DEFAULT) : null;
    }

    /**
     * Set the description to the specified value.
     */
    public void setDescription(String desc)
    {
        // Passing null removes the entry, so getDescription then returns null.
        if(desc == null) removeEntry(strings3[5]);
        else putEntry(strings3[5], new PDFString(desc, FontEncoding.DEFAULT));
    }

    /**
     * Set an {@link PDFAction action} to be executed when an {@link Event event} occurs
     */
    public void setAction(Event ev,PDFAction action) {
        // Non-form events are rejected before anything is touched, so no empty action dictionary
        // is created for them.
        if (!Event.isFormEvent(ev))
            throw new IllegalArgumentException(strings3[30]+ev);
	// The action dictionary is created on demand; removing the last action leaves it present but
	// empty.
	PDFDictionary dict = getOrCreateDictionary(strings3[1]);
	if (action==null)
            dict.removeEntry(Event.getFormName(ev));
        else
            dict.putEntry(Event.getFormName(ev),action);
    }

    /**
     * Return an {@link PDFAction} to be executed when an {@link Event event} occurs
     */
    public PDFAction getAction(Event ev) {
        PDFDictionary dict = getDictionary(strings3[1]);
        // Unlike setAction, this never creates the action dictionary.
        return dict==null ? null : dict.getAction2(Event.getFormName(ev));
    }

    /**
     * Set this field to read only.
     */
    public void setReadOnly(boolean b) {
        // Bit 1 of the flags number, mask value 1.
        setFlag(1,b);
    }

    /**
     * Return true if this item is to be considered read-only.
     */
    public boolean isReadOnly() {
        return getFlag(1);
    }

    /**
     * Set this field as required.
     */
    public void setRequired(boolean b) {
        // Bit 2, mask value 2.
        setFlag(2,b);
    }

    /**
     * Return true if this item is required.
     */
    public boolean isRequired() {
        return getFlag(2);
    }

    /**
     * Set whether this field should be submitted with the form. Default is true.
     */
    public void setSubmitted(boolean b) {
        // Stored inverted: bit 3 (mask 4) set means not submitted, so a missing flags entry reads
        // as submitted.
        setFlag(3,!b);
    }

    /**
     * Return true if this item should be submitted along with the rest of the form.
     */
    public boolean isSubmitted() {
        return !getFlag(3);
    }

    /**
     * bit is 1-based: bit 3 becomes mask 1<<2 = 4, and with flags 5 and b false, 5 & ~4 gives 1.
     * The flags entry is rewritten on every call, and created when missing.
     */
    void setFlag(int bit,boolean b) {
        PDFNumber ff = lookupNumber(strings3[2]);
        int flags = ff==null ? 0 : ff.toInt();
        bit = 1<<(bit-1);
        if (b)
            flags |= bit;
        else
            flags &= ~bit;
        putEntry(strings3[2], new PDFNumber(flags));
    }

    /**
     * A missing flags entry counts as 0, so every flag then reads false.
     */
    boolean getFlag(int bit) {
        PDFNumber ff = lookupNumber(strings3[2]);
        int flags = ff==null ? 0 : ff.toInt();
        return (flags & (1<<(bit-1)))!=0;
    }

    // This field's own style, or the form's style if it has none
    PDFStyle effectiveStyle()
    {
        // Returns null when the field has no style and no form.
        if (style==null && getForm()!=null)
            return getForm().getTextStyle2();
        else
            return style;
    }

    // Moves the widget entries of this field into a separate WidgetAnnotation
    void toWidgetAnnotation()
    {
        // Acts only when the entry under strings3[22] equals strings3[26]; otherwise the field is
        // left unchanged. Each listed entry is moved, not copied: put on the new widget, then
        // removed from this field.
        if (containsKey2(strings3[22]) && getString(strings3[22]).equals(strings3[26])) {
            WidgetAnnotation wa = new WidgetAnnotation();
            // The widget gets a fresh name under strings3[20], and the field's own entry under
            // that key is dropped.
            wa.putEntry(strings3[20], new PDFName(strings3[23]));
            removeEntry(strings3[20]);
            wa.putEntry(strings3[22], getString(strings3[22]));
            removeEntry(strings3[22]);
            if (containsKey2("")) {
                wa.putEntry("", getObject(""));
                removeEntry("");
            }
            if (containsKey2("")) {
                wa.putEntry("", getObject(""));
                removeEntry("");
            }
            if (containsKey2(strings3[25])) {
                wa.putEntry(strings3[25], getObject(strings3[25]));
                removeEntry(strings3[25]);
            }
            if (containsKey2("")) {
                wa.putEntry("", getObject(""));
                removeEntry("");
            }
            if (containsKey2(strings3[27])) {
                wa.putEntry(strings3[27], getObject(strings3[27]));
                removeEntry(strings3[27]);
            }
            if (containsKey2(strings3[21])) {
                wa.putEntry(strings3[21], getObject(strings3[21]));
                removeEntry(strings3[21]);
            }
            if (containsKey2(strings3[4])) {
                wa.putEntry(strings3[4], getObject(strings3[4]));
                removeEntry(strings3[4]);
            }
            if (containsKey2(strings3[3])) {
                wa.putEntry(strings3[3], getObject(strings3[3]));
                removeEntry(strings3[3]);
            }
            if (containsKey2("")) {
                wa.putEntry("", getObject(""));
                removeEntry("");
            }
            if (containsKey2("")) {
                wa.putEntry("", getObject(""));
                removeEntry("");
            }
            if (containsKey2("")) {
                wa.putEntry("", getObject(""));
                removeEntry("");
            }
            if (containsKey2(strings3[24])) {
                wa.putEntry(strings3[24], getObject(strings3[24]));
                removeEntry(strings3[24]);
            }

            // Moves qualifying action entries into a new dictionary on the widget, removing each
            // from the field through the iterator so iteration stays valid; an emptied field
            // action dictionary is removed.
            if (containsKey2(strings3[1])) {
                PDFDictionary dict = getDictionary(strings3[1]), wadict = new PDFDictionary();
                for(Iterator i=dict.keySet2().iterator(); i.hasNext(); ) {
                    String key = (String)i.next();
                    if (key!="" && key!="" && key!="" && key!="") {
                        wadict.putEntry(key,dict.getObject(key));
                        i.remove();
                    }
                    if (!wadict.isEmpty2())
                        wa.putEntry(strings3[1],wadict);
                    if (dict.isEmpty2())
                        removeEntry(strings3[1]);
                }
            }
            // Without a page reference, every page's annotation array is searched for this field,
            // and a match is replaced by the widget, which gets a reference to that page. break
            // leaves only the inner loop, so later pages are still scanned.
            PDFPage page = (PDFPage)wa.getDictionary("");
            if (page == null) {
                List/*<PDFPage>*/ pages = getPDF().getPages();
                for(int i=0;i<pages.size();i++) {
                    page = (PDFPage)pages.get(i);
                    PdfArray ary = page.getArray(strings3[0]);
                    for(int j=0;ary!=null && j<ary.size();j++) {
                        if (ary.getObject(j)==this) {
                            wa.putEntry("", page);
                            ary.set(j, wa);
                            break;
                        }
                    }
                }
            }
            else {
                // With a page reference, every occurrence of this field in that page's array is
                // replaced.
                PdfArray ary = page.getArray(strings3[0]);
                for(int j=0;j<ary.size();j++) {
                    if (ary.getObject(j)==this)
                        ary.set(j, wa);
                }
            }
            // Registers the widget in this field's own annotation list.
            getAnnotations().add(wa);
        }
    }

    void initialize()
    {
        // Walks up through the entries under strings3[8], storing each parent under strings3[7] on
        // its child; the topmost dictionary receives the form instead. With no parent, this field
        // itself gets the form under strings3[7].
        PDFDictionary dict=this;
        while(dict.getDictionary(strings3[8])!=null) {
            dict.putEntry(strings3[7], dict.getDictionary(strings3[8]));
            dict = dict.getDictionary(strings3[8]);
        }
        dict.putEntry(strings3[7], getForm());
        List anns = getAnnotations();
        for(int i=0;i<anns.size();i++) {
            ((WidgetAnnotation)anns.get(i)).setField(this);
        }
        // Captured after the widgets are linked, for effectiveStyle and for
        // removeOrphanAnnotations to write back.
        style = PDFStyle.fromAnnotation(this);
    }

    // Drops annotations that have no page or whose page is not in the document
    void removeOrphanAnnotations()
    {
        // When the name lookup yields nothing, the field is emptied entirely by clear(), with a
        // warning printed only if neither system property is set.
        String fieldname = containsKey2("") ? getString("").asText(FontEncoding.DEFAULT) : null;
        if (fieldname==null) {
            if (System.getProperty(strings3[17])==null && System.getProperty(strings3[19])==null) {
                System.err.println(strings3[13]);
            }
            clear();
        }
        else {
            List pages = getPDF().getPages();
            List annots = getAnnotations();
            // i-- after each removal keeps the index on the element that shifted into the removed
            // slot: with three widgets and the first orphaned, index 0 is rechecked and now holds
            // the former second widget.
            for(int i=0;i<annots.size();i++) {
                PDFPage page = ((WidgetAnnotation)annots.get(i)).getPage();
                // Widgets with no page, or whose page is not in the document's page list, are both
                // removed; each warning is silenced by a shared property or by its own.
                if (page==null) {
                    if (System.getProperty(strings3[17])==null && System.getProperty(strings3[10])==null) {
                        System.err.println(strings3[18]+(i+1)+""+annots.size()+strings3[16]+fieldname+strings3[11]);
                    }
                    annots.remove(i--);
                }
                else if (!pages.contains(page)) {
                    if (System.getProperty(strings3[17])==null && System.getProperty(strings3[15])==null) {
                        System.err.println(strings3[12]+(i+1)+""+annots.size()+strings3[16]+fieldname+strings3[14]);
                    }
                    annots.remove(i--);
                }
            }
            
            // Writes the style captured by initialize back onto this field after the cleanup.
            PDFStyle.applyToAnnotation(this, style);
        }
    }

    /**
     * Removes the annotation list if it is empty. The merge branch joins this field and
     * its annotation into a single dictionary, keeping the original entries for {@link #unmerge}.
     */
    protected void possibleMerge()
    {
        // getAnnotations creates the array if absent, so this step also removes one it just made.
        if (getAnnotations().size()==0) {
            removeEntry(strings3[9]);
        }
        else if (getAnnotations().size()==-1) {
            // savedDict gets a shallow copy of this field's entries; the action dictionary is
            // copied separately below because its entries are then overwritten in place.
            savedDict = new PDFDictionary();
            WidgetAnnotation wa = (WidgetAnnotation)getAnnotations().get(0);

            // Copy this dictionary into savedDict
            for(Iterator i=entrySet2().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                savedDict.putEntry((String)entry.getKey(), (PDFObject)entry.getValue());
            }

            if (containsKey2(strings3[1]) && wa.containsKey2(strings3[1])) {
                PDFDictionary a = new PDFDictionary();
                for(Iterator i=getDictionary(strings3[1]).entrySet2().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)i.next();
                    a.putEntry((String)entry.getKey(), (PDFObject)entry.getValue());
                }
                savedDict.putEntry(strings3[1], a);
                for(Iterator i=wa.getDictionary(strings3[1]).entrySet2().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)i.next();
                    getDictionary(strings3[1]).putEntry((String)entry.getKey(), (PDFObject)entry.getValue());
                }
            }
            // Copy the annotation's other entries into this field
            for(Iterator i=wa.entrySet2().iterator();i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                if (!entry.getKey().equals(strings3[8]) && !entry.getKey().equals(strings3[1]))
                    putEntry((String)entry.getKey(), (PDFObject)entry.getValue());
            }
            removeEntry(strings3[9]);
            // The field then stands in for the widget in the page's annotation array.
            PdfArray array = wa.getPage().getArray(strings3[0]);
            for(int i=0;i<array.size();i++) {
                if (array.getObject(i)==wa)
                    array.set(i,this);
            }
        }
    }

    void unmerge()
    {
        if (savedDict!=null) {
            // clear runs first so entries added during the merge do not survive; the restored
            // entries include the annotation array, which is why get(0) afterwards finds the
            // widget again.
            clear();
            mergeFrom(savedDict);
            savedDict = null;
            WidgetAnnotation wa = (WidgetAnnotation)getAnnotations().get(0);
            PdfArray array = wa.getPage().getArray(strings3[0]);
            for(int i=0;i<array.size();i++) {
                if (array.getObject(i)==this) {
                    array.set(i,wa);
                }
            }
        }
    }

    protected final TextEncoder getEncoding()
    {
        // Only fonts whose type matches one of two type names supply their own encoding; every
        // other case, including no style or no font, uses the default.
        PDFStyle effective = effectiveStyle();
        if (effective!=null && effective.getFont()!=null
                && (effective.getFont().getFontType().equals(strings3[28]) || effective.getFont().getFontType().equals(strings3[29]))) {
            return effective.getFont().getTextEncoding();
        }
        return FontEncoding.DEFAULT;
    }

    // Iterates as the superclass does, leaving out the object stored under one key
    Iterator objectIterator()
    {
        return new IteratorWrapper(super.objectIterator()) {
            protected boolean skip(Object o) {
                // Compares by identity and looks the skipped object up again for each element.
                return o == FormElement.this.getDictionary("");
            }
        };
    }

    public void flatten()
    {
        // Orphans are removed first, so each remaining widget has a page in the document for the
        // drawing below.
        removeOrphanAnnotations();
        List annots = getAnnotations();
        for(int i=0;i<annots.size();i++) {
            WidgetAnnotation wa = (WidgetAnnotation)annots.get(i);
            PDFCanvas canvas = null;
            // Only visible widgets with an appearance entry are drawn; when the state entry
            // strings3[3] is present, its name selects the canvas from a sub-dictionary.
            if (wa.isVisible() && wa.containsKey2(strings3[4])) {
                if (wa.containsKey2(strings3[3])) {
                    canvas = (PDFCanvas)wa.getDictionary(strings3[4]).getDictionary("").lookup(wa.getName(strings3[3]).getName());
                } else {
                    canvas = (PDFCanvas)wa.getDictionary(strings3[4]).lookup("");
                }
            }
            PDFPage page = wa.getPage();
            if (canvas!=null && !canvas.isEmpty()) {
                // The appearance is drawn onto the page canvas using the four values of the
                // widget's rectangle.
                float[] rect = wa.getRectangle();
                page.getCanvas().drawCanvas(canvas, rect[0], rect[1], rect[2], rect[3]);
            }
            // Each widget leaves both its page and this field, with i-- keeping the index on the
            // next one, so afterwards the field has no widgets.
            page.getAnnotations().remove(wa);
            annots.remove(i--);
        }
    }

    /**
     * Key names and messages built once when the class loads; each index has a fixed role
     * throughout the class, so reordering breaks every lookup.
     */
    private static String[] strings3 = {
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

    /**
     * Only a one-character input is changed; longer inputs pass through as they are.
     */
    private static char[] xorChars(String _name) {
	char[] ca = _name.toCharArray();
	if (ca.length == 1) {
	    ca[0]^=11;
        }
	return ca;
    }
    /**
     * XORs each character in place with a value chosen by its index modulo 5, then interns the
     * result so equal keys share one instance.
     */
    private static String decryptString(char[] ca) {
	for(int i=0,l=ca.length;i<l;i++) {
	    ca[i]^=(char)(11+(i%5==0?77:(i%5==1?73:(i%5==2?116:(i%5==3?34:0)))));
	}
	return new String(ca).intern();
    }

}

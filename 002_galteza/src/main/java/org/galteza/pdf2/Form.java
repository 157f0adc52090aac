package org.galteza.pdf2;

import org.galteza.pdf.CMYKColorSpace;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.galteza.util.IteratorWrapper;

/**
 * Represents the interactive form in a PDF document, holding a set of
 * named {@link FormElement} objects along with the default background
 * and text styles used when drawing them.
 */

public final class Form extends PDFDictionary {

    private PDFStyle textstyle;
    private PDFStyle backgroundstyle;

    /**
     * Construct a new empty form
     */
    Form() {
        setIndirect();
        putEntry(strings2[1], new PDFDictionary());

        PDFStyle bg = new PDFStyle();
        bg.setLineColor(CMYKColorSpace.BLACK);
        bg.setFillColor(CMYKColorSpace.WHITE);
        bg.setFormRadioButtonStyle('\u25cf');
        bg.setFormCheckboxStyle('\u2714');
        setBackgroundStyle(bg);

        PDFStyle ts = new PDFStyle();
        ts.setFont(new StandardFont(4),0);
        ts.getFont().setMetrics(FontEncoding.FORM_DEFAULT);
        ts.setFillColor(CMYKColorSpace.BLACK);
        setTextStyle(ts);
        putEntry(strings2[12], new PDFDictionary());
    }

    /*
     * Return an iterator over the element objects in the form, skipping
     * entries whose key starts with a zero character, except for one
     * reserved key.
     */
    Iterator elementIterator() {
        return new IteratorWrapper(entrySet2().iterator()) {
            private String strings = decryptString(xorChars(""));
            public Object next() {
                return ((Map.Entry)super.next()).getValue();
            }
            public void remove() { throw new UnsupportedOperationException(); };
            protected boolean skip(Object o) {
                String key = (String)((Map.Entry)o).getKey();
                return key.charAt(0)==0 && !key.equals(strings) ;
            }
            private char[] xorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length == 1) {
                    chars[0] ^= 0x67;
                }
                return chars;
            }
            private String decryptString(char[] chars) {
                for (int i=0,len=chars.length;i<len;i++) {
                    chars[i] ^= (new int[] {14,75,90,26,103})[i%5];
                }
                return new String(chars).intern();
            }
        };
    }

    /**
     * Get a Map of all FormElements in this Form.
     * <p>
     * This Map is backed by this object, so changes are immediately reflected in the
     * underlying form. Elements may be added using the Map's put method.
     * <p>
     * The <code>put</code> method of the Map will throw a <code>NullPointerException</code> if the
     * key or value is null, and a <code>ClassCastException</code> if the key isn't a String or
     * the value isn't a <code>FormElement</code>. It will throw <code>IllegalArgumentException</code>
     * if the key starts or ends with a "." or is otherwise incorrectly formatted, and
     * <code>IllegalStateException</code> if a {@link FormSignature} is added while signatures are pending.
     * Existing values with the same key are overwritten.
     *
     * @return a Map backed by this Form.
     */
    public Map getElements() {
        return new NamedActionMap(this,getDictionary(strings2[1])) {
            private String[] strings = {
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")) };
            public Object put(Object key, Object value) {
                if (key==null) {
                    throw new NullPointerException(strings[7]);
                }
                if (value==null) {
                    throw new NullPointerException(strings[5]);
                }
                if (!(key instanceof String)) {
                    throw new ClassCastException(strings[3] + key.getClass());
                }
                if (!(value instanceof FormElement)) {
                    throw new ClassCastException(strings[2] + value.getClass());
                }
                String name = (String)key;
                FormElement fe = (FormElement)value;
                if (name.charAt(0)=='.' || name.charAt(name.length()-1)=='.' || name.indexOf(strings[1])>=0) {
                    throw new IllegalArgumentException(strings[6] + name + "");
                }
                String s = "";
                for (StringTokenizer st = new StringTokenizer(name,"");st.hasMoreTokens();) {
                    String val = s + st.nextToken();
                    if (isReservedName(val)) {
                        throw new IllegalArgumentException(strings[0] + val + "");
                    }
                    s = val + "";
                }
                fe.setIndirect();
                if (fe instanceof FormSignature && getPendingSignatures()!=null) {
                    throw new IllegalStateException(strings[4]);
                }
                Object old = super.put(name,fe);
                fe.attachForm((Form)placeholder);
                return old;
            }
            protected void postRemove(Object o) {
                List list = ((FormElement)((Map.Entry)o).getValue()).getAnnotations();
                for (int i=0;i<list.size();i++) {
                    ((WidgetAnnotation)list.get(i)).setPage(null);
                }
            }
            private char[] xorChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length == 1) {
                    chars[0] ^= 3;
                }
                return chars;
            }
            private String decryptString(char[] chars) {
                for (int i=0,len=chars.length;i<len;i++) {
                    chars[i] ^= (new int[] {123,76,101,72,3})[i%5];
                }
                return new String(chars).intern();
            }
        };
    }

    /**
     * A convenience method to add an element to the form with the given name, overwriting any
     * existing element with the same name. See {@link #getElements} for details on naming restrictions.
     */
    public void addElement(String name, FormElement element) {
        getElements().put(name,element);
    }
    
    /**
     * If the {@link FormElement} with the given name exists in the form,
     * return it, otherwise return null.
     *
     * @param name The key associated with the FormElement to get
     * @return The FormElement with the given names, or null if it doesn't exist
     */
    public FormElement getElement(String name) {
        return (FormElement)getDictionary(strings2[1]).getDictionary(name);
    }

    /**
     * If the {@link FormElement} with the given name exists in the form,
     * remove and return it, otherwise return null.
     *
     * @param name The key associated with the FormElement to remove
     * @return The removed FormElement, or null if it didn't exist
     */
    public FormElement removeElement(String name) {
        return (FormElement)getDictionary(strings2[1]).removeEntry(name);
    }

    /**
     * If the {@link FormElement} with the given key exists in the form,
     * rename it.
     *
     * @param oldname The old name of the form element
     * @param newname The new name to associate with it
     * @see #renameAllElements for a more flexible version of this method
     */
    public void renameElement(String oldname, String newname) {
        getDictionary(strings2[1]).renameEntry(oldname,newname);
    }

    /**
     * Rename all the elements in the form by adding the given prefix
     * and suffix to them. A null prefix or suffix is treated as empty.
     *
     * @param prefix The prefix to add to the element key
     * @param suffix The suffix to add to the element key
     */
    public void renameAllElements(String prefix, String suffix) {
        if (prefix==null) {
            prefix = "";
        }
        if (suffix==null) {
            suffix = "";
        }
        PDFDictionary d = getDictionary(strings2[1]);
        for (String key : (Set<String>)d.keySet2()) {
            d.renameEntry(key,prefix+key+suffix);
        }
    }

    /**
     * Removes all form elements from this <code>Form</code>.
     */
    public void clear() {
        getDictionary(strings2[1]).clear();
    }

    /**
     * Return the key associated with the given {@link FormElement}, if it exists in the form
     * @param fe the the FormElement to find the name of
     * @return the name, or null if this element isn't in the form
     */
    public String getName(FormElement fe) {
        for (Map.Entry entry : (Set<Map.Entry>)getDictionary(strings2[1]).entrySet2()) {
            if (entry.getValue()==fe) {
                return (String)entry.getKey();
            }
        }
        return null;
    }
    
    // Walk the field tree, putting each FormElement (or the FormElement
    // behind a WidgetAnnotation) into the flat dictionary under its full
    // name. Unnamed fields are replaced with null in the tree.
    private void walkFields(PDFDictionary flat, PdfArray nodes, String prefix, int depth) {
        for (int i=0;nodes!=null && i<nodes.size();i++) {
            if (nodes.getObject(i) instanceof PDFDictionary) {
                PDFDictionary as2 = nodes.getDictionary(i);
                String name2 = prefix;
                if (as2.containsKey2("")) {
                    String s = as2.getString("").asText(FontEncoding.FIELD_NAMES);
                    name2 += ("" + s);
                    as2.removeEntry("");
                }
                if (as2 instanceof FormElement) {
                    if (name2.length()<2) {
                        if (System.getProperty(strings2[3])==null && System.getProperty(strings2[11])==null) {
                            System.err.println(strings2[6]);
                        }
                        nodes.set(i,PDFObject.NULL);
                    } else {
                        flat.putEntry(name2.substring(1), as2);
                        ((FormElement)as2).toWidgetAnnotation();
                    }
                } else if (as2 instanceof WidgetAnnotation) {
                    if (as2.getDictionary(strings2[10]) instanceof FormElement) {
                        if (name2.length()<2) {
                            if (System.getProperty(strings2[3])==null && System.getProperty(strings2[2])==null) {
                                System.err.println(strings2[7]);
                            }
                            nodes.set(i, PDFObject.NULL);
                        } else {
                            flat.putEntry(name2.substring(1), as2.getDictionary(strings2[10]));
                        }
                    } else if (System.getProperty(strings2[3])==null && System.getProperty(strings2[8])==null) {
                        System.err.println(strings2[9] + as2 + strings2[4] + name2);
                    }
                } else if (as2.containsKey2(strings2[5])) {
                    walkFields(flat, as2.getArray(strings2[5]), name2, depth+2);
                }
            }
        }
    }

    // Replace unexpected dictionaries in the top-level field array with null,
    // then flatten the field tree into the field dictionary.
    void pruneNodes() {
        PdfArray a = getArray(strings2[14]);
        for (int i=0;a!=null && i<a.size();i++) {
            if (a.getObject(i)  instanceof PDFDictionary) {
                PDFDictionary d = a.getDictionary(i);
                if (d.containsKey2(strings2[10])) {
                    if (System.getProperty(strings2[3])==null && System.getProperty(strings2[21])==null) {
                        System.err.println(strings2[20] + getOwner().getRegistry().getReference(d));
                    }
                    a.set(i,PDFObject.NULL);
                }
            }
        }
        walkFields(getDictionary(strings2[1]), getArray(strings2[14]), "", 0);
    }
    
    /*
     * Pick up the stored text style, attach each element to this form
     * and drop entries without an element.
     */
    void applyStyles() {
        PDFDictionary fields = getDictionary(strings2[1]);

        PDFStyle style = PDFStyle.fromAnnotation(this);
        if (style!=null) {
            textstyle = style;
        }

        for (Iterator i=fields.entrySet2().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            FormElement element = (FormElement)entry.getValue();
            if (element!=null) {
                element.attachForm(this);
            } else {
                if (System.getProperty(strings2[3])==null && System.getProperty(strings2[23])==null) {
                    System.err.println(strings2[22] + key);
                }
                i.remove();
            }
        }

        super.applyStyles();
    }

    /**
     * Set the style to be used as a default when drawing the backgrounds
     * for all {@link FormElement}s in this form.
     *
     * @param background the default background style. Its fill color, if set,
     * must be a <code>java.awt.Color</code>.
     * @see PDFStyle
     */
    public void setBackgroundStyle(PDFStyle background) {
        if (background.getFillColor()!=null && !(background.getFillColor() instanceof Color)) {
            throw new IllegalArgumentException(strings2[26]);
        }
        this.backgroundstyle = background;
    }
    
    /**
     * Set the color and font to be used as a default when drawing
     * the text for all {@link FormElement}s in this form. The style must have
     * a <code>java.awt.Color</code> fill color and a font. A copy of the style is
     * stored, with its font replaced by a cached copy.
     *
     * @param text a color and font to apply to drawn text.
     * @see PDFStyle
     */
    public void setTextStyle(PDFStyle text) {
        if (text.getFillColor()==null || !(text.getFillColor() instanceof Color)) {
            throw new IllegalArgumentException(strings2[24]);
        }
        if (text.getFont()==null) {
            throw new IllegalArgumentException(strings2[25]);
        }
        this.textstyle = new PDFStyle(text);
        textstyle.setFont(cachedFont(text.getFont()), text.getFontSize());
    }

    PDFStyle getBackgroundStyle() { return backgroundstyle; }

    /* Names starting with a zero character are kept for the form's own entries. */
    static boolean isReservedName(String name) {
        return name.length() > 0 && name.charAt(0) == 0;
    }

    /* A read-only annotation is left where it is: adding it to a list would change it. */
    static boolean isPending(PDFObject annotation) {
        return annotation.isLocked();
    }
    static boolean isExcluded(PDFObject annotation) {
        return annotation.isLocked();
    }
    PDFStyle getTextStyle2() { return textstyle; }

    private static WeakHashMap fontCache = new WeakHashMap();
    private static final PDFFont[] standardFonts = new PDFFont[14];
    static final PDFFont cachedFont(PDFFont font) {
        PDFFont f;
        if (font instanceof StandardFont) {
            int stdfont = ((StandardFont)font).getFontIndex();
            f = standardFonts[stdfont];
            if (f==null) {
                f = standardFonts[stdfont] = font.getUnderlying();
            }
        } else {
            f = (PDFFont)fontCache.get(font);
            if (f==null) {
                f = font.getUnderlying();
                fontCache.put(font, f);
            }
        }
        return f;
    }

    PDFObject shallowCopy() {
        Form form = (Form)super.shallowCopy();
        if (textstyle!=null) {
            textstyle = new PDFStyle(textstyle);
        }
        return form;
    }

    /*
     * Register the fonts used by all elements in the form's resources.
     */
    void registerFonts() {
        PDFDictionary resources = getOrCreateDictionary(strings2[15]);
        PDFDictionary fonts = resources.getOrCreateDictionary(strings2[19]);
        for (FormElement fe : (Collection<FormElement>)getElements().values()) {
            PDFFont pdff = fe.effectiveStyle().getFont();
            if (pdff!=null) {
                getOwner().getRegistry().registerFont(fonts.putEntry(pdff.getFontName(), pdff), pdff);
            }
            // Register the fonts used by each annotation too.
            List list = fe.getAnnotations();
            for (int i=0;i<list.size();i++) {
                pdff = fe.getAnnotation(i).getTextStyle().getFont();
                if (pdff!=null) {
                    getOwner().getRegistry().registerFont(fonts.putEntry(pdff.getFontName(), pdff), pdff);
                }
            }
            // Remove the entry from element resources that aren't the form's own
            PDFDictionary subres = fe.getDictionary(strings2[15]);
            if (subres!=null && subres!=getDictionary(strings2[15])) {
                subres.removeEntry(strings2[18]);
            } 
        }
    }

    void buildFieldTree() {
        PDFDictionary fields = getDictionary(strings2[1]);
        if (fields.size2()==0) {
            removeEntry(strings2[14]);
            removeEntry(strings2[13]);
            removeEntry(strings2[16]);
            removeEntry(strings2[15]);
        } else {
            // Apply the default text style
            int sigs = 0;
            PDFStyle.applyToAnnotation(this,textstyle);

            // Build into tree
            putEntry(strings2[14],new PdfArray(fields.size2()));
            for (Map.Entry entry : (Set<Map.Entry>)fields.entrySet2()) {
                String key = (String)entry.getKey();
                FormElement element = (FormElement)entry.getValue();

                PdfArray kids = getArray(strings2[14]);
                int dotpos;
                while ((dotpos = key.indexOf('.'))>0) {
                    PDFDictionary parent = null;
                    String name = key.substring(0,dotpos);
                    for (int j=0;parent==null && j<kids.size();j++) {
                        parent = kids.getDictionary(j);
                        if (!parent.getString("").asText(FontEncoding.FIELD_NAMES).equals(name)) {
                            parent = null;
                        }
                    }
                    if (parent==null) {
                        parent = new PDFDictionary();
                        parent.setIndirect();
                        parent.putEntry("",new PDFString(name,FontEncoding.FIELD_NAMES));
                        parent.putEntry(strings2[5],new PdfArray(4));
                        kids.add(parent);
                    }
                    key = key.substring(dotpos+1);
                    kids = parent.getArray(strings2[5]);
                }
                element.putEntry("",new PDFString(key,FontEncoding.FIELD_NAMES));
                kids.add(element);
                if (element instanceof FormSignature) {
                    if (sigs==0) {
                        sigs = 1;
                    }
                    if (((FormSignature)element).getState()==0) {
                        sigs = 2;
                    }
                }
            }

            // Recalculate signature flags
            putEntry(strings2[13], new PDFNumber(sigs));

            // Collect the elements that have an OTHERCHANGE action
            PdfArray a = new PdfArray(4);
            for (FormElement e : (Collection<FormElement>)getElements().values()) {
                if (e.getAction(Event.OTHERCHANGE)!=null) {
                    a.add(e);
                }
            }
            if (a.size()>0) {
                putEntry(strings2[17], a);
            } else {
                removeEntry(strings2[17]);
            }
        }
    }

    // Returns the pending FormSignature elements in the form (state 1),
    // or null if there are none.
    List getPendingSignatures() {
        PDFDictionary fields = getDictionary(strings2[1]);
        List pendingsigs = new ArrayList();
        for (Iterator i=fields.entrySet2().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            FormElement element = (FormElement)entry.getValue();
            if (element instanceof FormSignature && ((FormSignature)element).getState()==1) {
                pendingsigs.add(element);
            }
        }
        return pendingsigs.isEmpty() ? null : pendingsigs;
    }

    /**
     * Convert all the Form fields into normal drawing instructions so they are no longer
     * editable. Each element is flattened and then removed from the form.
     */
    public void flatten() {
        for (Iterator i=getDictionary(strings2[1]).entrySet2().iterator();i.hasNext();) {
            FormElement element = (FormElement)((Map.Entry)i.next()).getValue();
            element.putEntry("",new PDFString(strings2[0],FontEncoding.FIELD_NAMES));
            element.flatten();
            element.removeEntry("");
            i.remove();
        }
    }

    private static String[] strings2 = {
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
        decryptString(xorChars("")) };

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x79;
        }
        return chars;
    }

    private static String decryptString(char[] chars) {
        for (int i=0,len=chars.length;i<len;i++) {
            chars[i] ^= (new int[] {86,88,6,126,121})[i%5];
        }
        return new String(chars).intern();
    }

}

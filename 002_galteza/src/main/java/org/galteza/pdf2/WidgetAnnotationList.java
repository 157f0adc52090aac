/*
 * Keeps a field's list of widget annotations and filters every set and add through
 * checkAnnotation. Null and non-widget values are rejected with an exception. Widgets that Form
 * reports as pending are silently left out of the list. A widget whose field is set and differs
 * from owner is refused.
 */
package org.galteza.pdf2;

class WidgetAnnotationList extends PdfArrayList {
    private final FormElement formElement;
    
    WidgetAnnotationList(FormElement e, PDFObject o, PdfArray a)
    {
        super(o,a);
        formElement = e;
    }

    /**
     * For a pending widget nothing is replaced and null is returned.
     */
    public Object set(int n, Object o) {
        if (checkAnnotation(o))
            return null;
        else
            return super.set(n,o);
    }
        
    public void add(int n, Object o) {
        if (checkAnnotation(o))
            return;
        else
            super.add(n,o);
    }

    // Returns true if the list should be left unchanged for this object
    private boolean checkAnnotation(Object o) {
        if (o==null)
            throw new NullPointerException(strings[0]);
        if (!(o instanceof WidgetAnnotation))
            throw new ClassCastException(strings[2]);
        // A pending widget leaves the list unchanged, so the caller skips the insert.
        if (Form.isPending((PDFObject)o))
            return true;
        else {
            FormElement e = ((WidgetAnnotation)o).getField();
            // A widget with no field yet is accepted.
            if (e!=null && e!=owner)
                throw new IllegalArgumentException(strings[1]);
            return false;
        }
    }

    /**
     * These are the messages for the null, wrong-owner and wrong-type exceptions.
     */
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };
    
    private static char[] toChars(String _name) {
	char[] ca = _name.toCharArray();
	if (ca.length == 1) {
	    ca[0]^=59;
        }
	return ca;
    }
    private static String decode(char[] ca) {
	for(int i=0,l=ca.length;i<l;i++) {
	    ca[i]^=(char)(i%5==0?55:(i%5==1?86:(i%5==2?6:(i%5==3?106:59))));
	}
	return new String(ca).intern();
    }
}

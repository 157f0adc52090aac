package org.galteza.pdf2;

import java.util.Calendar;

/**
 * A PDFAnnotation represents an element that annotates a page of a PDF,
 * such as a Note, a Link or a form field.
 */
public class PDFAnnotation extends PDFDictionary {
    
    protected PDFAnnotation(String type) {
        super(strings[0]);
        putEntry(strings[1], new PDFName(type));
        initialize();
        setVisibilityFlags(true, true);
    }
    
    /**
     * Set the rectangle the annotation will appear in, in the coordinate
     * space of its page. The corners are reordered if necessary.
     */
    public void setRectangle(float left, float bottom, float right, float top) {
        if (top < bottom) {
            float temp = bottom;
            bottom = top;
            top = temp;
        }
        if (right < left) {
            float temp = left;
            left = right;
            right = temp;
        }
        putEntry(strings[2], new PdfArray(left, bottom, right, top));
    }

    /**
     * Returns the rectangle the annotation will appear in as
     * <tt>[x1, y1, x2, y2]</tt>, or <tt>null</tt> if none is set.
     */
    public float[] getRectangle() {
        PdfArray rect = getArray(strings[2]);
        if (rect == null)
            return null;
        float[] ret = new float[4];
        ret[0] = rect.getReal(0).toFloat();
        ret[1] = rect.getReal(1).toFloat();
        ret[2] = rect.getReal(2).toFloat();
        ret[3] = rect.getReal(3).toFloat();
        return ret;
    }
    
    /**
     * Get the subject of this PDFAnnotation, as set by {@link #setSubject}
     */
    public String getSubject() {
        return containsKey2(strings[5]) ? getString(strings[5]).asText(FontEncoding.PDF_DOC) : null;
    }

    /**
     * Set the subject of this annotation.
     */
    public void setSubject(String text) {
        putEntry(strings[5], new PDFString(text, FontEncoding.PDF_DOC));
    }
    
    /**
     * Return the page this annotation is attached to, or <tt>null</tt> if it's not attached to one.
     *
     * @see #setPage
     */
    public PDFPage getPage() {
        return (PDFPage)getDictionary("");
    }
    
    /**
     * Set the page this annotation is attached to, removing it from its current page.
     *
     * @see #getPage
     */
    public void setPage(PDFPage page) {
        if (getPage() != null) {
            getPage().getAnnotations().remove(this);
        }
        if (page != null) {
            page.getAnnotations().add(this);
        }
    }
    
    /**
     * Set the visibility or otherwise of the annotation on a viewer screen
     * @see #isVisible
     */
    public void setVisible(boolean b) {
        setVisibilityFlags(b, isPrintable());
    }
    
    /**
     * Set whether this annotation will be printed when the page is printed
     * @see #isPrintable
     */
    public void setPrintable(boolean b) {
        setVisibilityFlags(isVisible(), b);
    }
    
    private void setVisibilityFlags(boolean setVisible, boolean setPrintable) {
        if (setVisible && setPrintable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, false);
        } else if (!setVisible && !setPrintable) {
            setFlag(2, true);
            setFlag(3, true);
            setFlag(6, false);
        } else if (setVisible && !setPrintable) {
            setFlag(2, false);
            setFlag(3, false);
            setFlag(6, false);
        } else if (!setVisible && setPrintable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, true);
        }
    }

    /**
     * Return true if the annotation is currently visible
     * @see #setVisible
     */
    public boolean isVisible() {
        return !getFlag(2) && !getFlag(6);
    }
    
    /**
     * Return true if the annotation is currently set as printable
     * @see #setPrintable
     */
    public boolean isPrintable() {
        return getFlag(3) && !getFlag(2);
    }
    
    /**
     * Return true if the annotation is currently set as readonly
     */
    public boolean isReadOnly() {
        return getFlag(7);
    }
    
    /**
     * Set whether this annotation is to be readonly
     */
    public void setReadOnly(boolean b) {
        setFlag(7, b);
    }
    
    /**
     * Returns the date this annotation was last modified, or <tt>null</tt> if
     * no such date is available.
     */
    public Calendar getModifyDate() {
        PDFString modDate = getString("");
        return modDate != null ? PDFString.parseDate(modDate.asText(FontEncoding.PDF_DOC)) : null;                                              
    }

    /**
     * Returns the date this annotation was created, or <tt>null</tt> if
     * no such date is available.
     */
    public Calendar getCreationDate() {
        PDFString createDate = getString(strings[6]);
        if (createDate == null)
            createDate = getString("");
        return createDate != null ? PDFString.parseDate(createDate.asText(FontEncoding.PDF_DOC)) : null;
    }
    
    /**
     * Returns this PDFAnnotation's type
     */
    public String getType() {
        return getName(strings[1]).getName();
    }
    
    /**
     * Returns the annotation that this is in reply to, or <tt>null</tt> if it
     * doesn't reply to any annotation
     */
    public PDFAnnotation getInReplyTo() {
        return (PDFAnnotation)getDictionary(strings[4]);
    }
    
    /**
     * Sets the annotation that this is in reply to, or <tt>null</tt> to
     * remove
     */
    public void setInReplyTo(PDFAnnotation annot) {
        if (annot != null)
            putEntry(strings[4], annot);
        else
            removeEntry(strings[4]);
    }
    
    void clearInvalidReplyTo() {
        PDFAnnotation annot = getInReplyTo();
        if (annot != null && annot.getPage()!=getPage()) {
            setInReplyTo(null);
        }
    }
    
    protected final void setFlag(int bit, boolean set) {
        PDFNumber flags = getNumber("");
        int flag = flags == null ? 0 : flags.toInt();
        flag = flag & ~(1<<bit-1) | (set?1<<bit-1:0);
        PDFNumber n = new PDFNumber(flag);
        putEntry("", n);
        if (containsKey2(strings[3]))
            getDictionary(strings[3]).putEntry("", n);
    }
    
    protected final boolean getFlag(int bit) {
        PDFNumber flags = getNumber("");
        int flag = flags == null ? 0 : flags.toInt();
        return (flag & 1 << (bit-1)) != 0;
    }

    private static String[] strings = {
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")),
    };
    
    /**
     * Convert an encoded constant to chars, adjusting single-character constants
     */
    private static char[] xorChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0]^=(char)103;
        return cc;
    }

    /**
     * Decode an encoded constant
     */
    private static String decryptString(char[] cc) {
        for (int i=0;i<cc.length;i++)
            cc[i]^=(char)(new int[] {127,114,92,93,103}[i%5]);
        return new String(cc).intern();
    }

}

package org.galteza.pdf;

import java.awt.Color;
import java.util.List;

/**
 * Encapsulates a bookmark within a PDF document.
 * <p>Bookmarks have a title and an action, and may contain a list of child bookmarks.</p>
 */
public class PDFBookmark extends PDFWrapper {
    private final org.galteza.pdf2.PDFBookmark delegate;

    Object getDelegate() { return delegate; }

    PDFBookmark(org.galteza.pdf2.PDFBookmark delegate) {
        this.delegate = delegate;
    }

    /**
     * Construct a Bookmark. Effectively identical to calling {@link #PDFBookmark(String,PDFAction,boolean) }
     * with <code>open</code> set to <code>false</code>.
     * @param text the text to display next to the bookmark
     * @param action the action to carry out when the user clicks on the bookmark
     * @see PDFAction
     * @see #setName
     * @see #setAction
     */
    public PDFBookmark(String text, PDFAction action) {
        this(text,action,false);
    }

    /**
     * Construct a Bookmark.
     * @param text the text to display next to the bookmark
     * @param action the action to carry out when the user clicks on the bookmark
     * @param open if true, open the Bookmark tree beneath this bookmark
     * @see PDFAction
     * @see #setName
     * @see #setAction
     */
    public PDFBookmark(String text, PDFAction action, boolean open) {
        delegate = new org.galteza.pdf2.PDFBookmark(text,action==null ? null : action.delegate, open);
    }

    /**
     * Returns a List of PDFBookmark objects, representing the children of this Object.
     * @return the List of PDFBookmark's children.
     */
    public List getBookmarks() {
        return new PDFBookmarkList(delegate.getBookmarks());
    }

    /**
     * Set the text colour to appear in the Bookmarks panel of the document.
     */
    public void setColor(Color c) {
        delegate.setColor(c);
    }

    /**
     * Set the text style to appear in the Bookmarks panel of the document.
     */
    public void setStyle(boolean bold, boolean italic) {
        delegate.setStyle(bold,italic);
    }

    /**
     * Set the action to carry out when this Bookmark is clicked on
     * @see PDFAction
     */
    public void setAction(PDFAction a) {
        delegate.setAction(a == null ? null : a.delegate);
    }

    /**
     * Get the Action to carry out when this Bookmark is clicked on.
     */
    public PDFAction getAction() {
        return (PDFAction)PDFWrapper.wrap(delegate.getAction());
    }

    /**
     * Set the title of this bookmark
     * @param y the title to display next to the bookmark
     */
    public void setName(String y) {
        delegate.setName(y);
    }

    /**
     * Get the title of this bookmark
     * @return the text for this bookmark
     */
    public String getName() {
        return delegate.getName();
    }

    public String toString() {
        String ret = strings[2] + getName() + "";

        if (getAction()!=null) {
            ret+=strings[1] + getAction() + "";
        }
        ret+=strings[0];

        return ret;
    }

    private static char[] decodeChars(String a) {
        char[] c=a.toCharArray();
        if (c.length == 1) c[0]^=54;
        return c;
    }
    private static String decodeString(char[] c) {
        for (int i=0,l=c.length;i<l;i++) {
            c[i]^=(i%5==0?60:(i%5==1?48:(i%5==2?15:(i%5==3?87:54))));
        }
        return new String(c).intern();
    }
    private static String[] strings={
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))};
}

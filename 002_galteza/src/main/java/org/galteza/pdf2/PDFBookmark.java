package org.galteza.pdf2;

import java.awt.Color;
import java.util.List;

/**
 * A bookmark entry in the document outline.
 */
public final class PDFBookmark extends PDFDictionary {

    private boolean isOpen;
    private List bookmarks;
    // masked strings, unmasked when the class is loaded
    private static String[] strings = {
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")),
        decode(toChars(""))
    };

    PDFBookmark() {
        super(strings[8]);
        init();
    }

    /**
     * Create a bookmark from its name and the action invoked.
     */
    public PDFBookmark(String name, PDFAction action) {
        this(name, action, false);
    }

    /**
     * Create a bookmark specifying if it is displayed by default in an open or closed state
     */
    public PDFBookmark(String name, PDFAction action, boolean open) {
        this();
        setName(name);
        setAction(action);
        isOpen = open;
    }

    /**
     * Return an editable list of the child bookmarks attached to this one
     */
    public List getBookmarks() {
        if (!containsKey2(strings[0]))
            putEntry(strings[0], new PdfArray(3));
        if (bookmarks == null)
            bookmarks = new BookmarkList(this, this, getArray(strings[0]));
        return bookmarks;
    }

    /**
     * Set the color of this Bookmark's entry in the bookmarks palette
     */
    public void setColor(Color color) {
        putEntry("", new PdfArray(color));
    }

    /**
     * Set whether this Bookmark's entry in the bookmarks palette
     * is bold or italic
     */
    public void setStyle(boolean italic, boolean bold) {
        putEntry("", new PDFNumber((italic ? 1 : 0) + (bold ? 2 : 0)));
    }

    /**
     * Set the action associated with this bookmark, or remove it if the action is null.
     */
    public void setAction(PDFAction action) {
        if (action != null)
            putEntry("", action);
        else
            removeEntry("");
    }

    /**
     * Return the action associated with this bookmark.
     */
    public PDFAction getAction() {
        return getAction2("");
    }

    /**
     * Set the name of this bookmark.
     */
    public void setName(String name) {
        if (name == null)
            throw new IllegalArgumentException(strings[9]);
        putEntry(strings[7], new PDFString(name, FontEncoding.TEXT));
    }

    /**
     * Return the name of this bookmark.
     */
    public String getName() {
        PDFString name = getString(strings[7]);
        return name == null ? null : name.asText(FontEncoding.TEXT);
    }

    void prepare() {
        updateCounts();
    }

    private int updateCounts() {
        int count = 0;
        PdfArray kids = getArray(strings[0]);
        if (kids != null && kids.size() > 0) {
            putEntry(strings[1], kids.getNumber(0));
            putEntry(strings[3], kids.getNumber(kids.size() - 1));
            for (int i = 0; i < kids.size(); i++) {
                PDFBookmark bookmark = (PDFBookmark)kids.getDictionary(i);
                if (i != 0)
                    bookmark.putEntry(strings[6], kids.getNumber(i - 1));
                if (i != kids.size() - 1)
                    bookmark.putEntry(strings[4], kids.getNumber(i + 1));
                bookmark.putEntry(strings[5], this);
                count += bookmark.updateCounts();
            }
            putEntry(strings[2], new PDFNumber(isOpen ? count : -count));
        }
        return isOpen ? (count + 1) : 1;
    }

    void flushState() {
        super.flushState();
        PdfArray kids = getOrCreateNumber(strings[0], 4);
        PDFBookmark bookmark = (PDFBookmark)getObject(strings[1]);
        while (bookmark != null) {
            kids.add(bookmark);
            bookmark = (PDFBookmark)bookmark.getObject(strings[4]);
        }
        isOpen = containsKey2(strings[2]) && getNumber(strings[2]).toInt() > 0;
        removeEntry(strings[1]);
        removeEntry(strings[3]);
        removeEntry(strings[2]);
        removeEntry(strings[4]);
        removeEntry(strings[6]);
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 0x5f;
        return cs;
    }

    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 95;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}

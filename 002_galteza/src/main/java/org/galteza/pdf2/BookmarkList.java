/*
 * Keeps a bookmark's list of children limited to PDFBookmark entries. The list is backed by a
 * PdfArray that belongs to a parent object. Both add and set pass the value through validate
 * before handing it to the PdfArrayList superclass, so a rejected value never reaches the backing
 * array.
 */
package org.galteza.pdf2;

class BookmarkList extends PdfArrayList {
    private final PDFBookmark bookmark;
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars(""))
    };

    BookmarkList(PDFBookmark _parent, PDFObject parentObject, PdfArray parentList) {
        super(parentObject, parentList);
        bookmark = _parent;
    }

    public void add(int i, Object o) {
        if (validate(o))
            super.add(i, o);
    }

    public Object set(int i, Object o) {
        Object old = null;
        if (validate(o))
            old = super.set(i, o);
        return old;
    }

    /**
     * Never returns false: a null value throws NullPointerException and any other non-PDFBookmark
     * throws ClassCastException, each with a message from the strings table. The `if` branches in
     * add and set therefore run only on success.
     */
    private boolean validate(Object o) {
        if (o == null)
            throw new NullPointerException(strings[1]);
        if (!(o instanceof PDFBookmark))
            throw new ClassCastException(strings[0]);
        return true;
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 6;
        return cs;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5, so index 7 uses the same
     * key as index 2. It then interns the result, so table entries are shared String instances.
     */
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 6;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}

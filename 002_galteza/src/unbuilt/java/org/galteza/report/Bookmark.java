/*
 * Turns a bookmark element into a PDFBookmark during postdraw, taking its target, expanded state,
 * style and colour from attributes. The bookmark is attached to the document's top-level outline
 * or to the parent Bookmark's children, so nested elements form a tree. Nesting works because each
 * bookmark sets its field before calling super.postdraw.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Map;

import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.xml.sax.SAXException;

class Bookmark extends Node {
    
    private PDFBookmark bookmark;
    
    private static String[] styleNames = {decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
    
    public Bookmark(Map newAtt) throws SAXException {
        super(newAtt);
    }

    public void postdraw() throws SAXException {
        PDFAction dest = Action.parse(getStringAttribute(Atts.HREF), document);
        boolean expanded = getBooleanAttribute(Atts.EXPANDED);
        // Italic matches either of two font-style names; bold matches a single font-weight name.
        boolean italic = styleNames[1].equals(getStringAttribute(Atts.FONT_STYLE)) || styleNames[0].equals(getStringAttribute(Atts.FONT_STYLE));
        boolean bold = styleNames[2].equals(getStringAttribute(Atts.FONT_WEIGHT));
        bookmark = new PDFBookmark(getStringAttribute(Atts.NAME), dest, expanded);
        if (italic || bold)
            bookmark.setStyle(italic, bold);
        Color c = getColorAttribute(Atts.COLOR);
        // The colour is applied only when present and its low 24 RGB bits are non-zero, so pure
        // black keeps the default.
        if (c != null && (c.getRGB()&0xffffff) != 0) 
            bookmark.setColor(c);
        // Only a parent whose tag equals styleNames[3] means top level; any other parent is cast
        // to Bookmark.
        if (getParent().getTag().equals(styleNames[3]))
            document.getPDF().getBookmarks().add(bookmark);
        else
            ((Bookmark)getParent()).bookmark.getBookmarks().add(bookmark);
        super.postdraw();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 44;
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, m = chars.length; i < m; i++)
            chars[i] ^= (new int[] { 89, 24, 29, 56, 44, })[i % 5];
        return new String(chars).intern();
    }

}

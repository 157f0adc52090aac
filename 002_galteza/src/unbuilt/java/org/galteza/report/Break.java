/*
 * Represents a line break as a one-character CData; when added to a paragraph it contributes a
 * line break to the layout box, styled by the parent's text style at index 0, instead of text.
 */
package org.galteza.report;

import org.xml.sax.SAXException;

class Break extends CData {
    
    private final static char[] breakChars = "".toCharArray();
    /**
     * Both toString and toLongString return this fixed label.
     */
    private static String breakText = decodeString(toXorChars(""));
    
    public Break(Node parent) throws SAXException {
        super(breakChars, 0, 1, parent);
    }
    
    public String toString() {
        return breakText;
    }
    
    public String toLongString() {
        return breakText;
    }
    
    public boolean addToParagraph(Paragraph out) throws SAXException {
        // The break's height comes from the parent's first text style, not from this node.
        out.getLayoutBox().addLineBreak(getParent().getTextStyle(0));
        return false;
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 71;
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, m = chars.length; i < m; i++)
            chars[i] ^= (new int[] { 115, 72, 44, 67, 71, })[i % 5];
        return new String(chars).intern();
    }

}

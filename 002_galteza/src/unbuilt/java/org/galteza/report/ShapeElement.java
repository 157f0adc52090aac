/*
 * Draws one step of a path onto the PDF page of the enclosing shape. draw compares this element's
 * tag with four stored tag names and issues a pen move, a line, a cubic Bezier or an arc call on
 * shape.page. Most co-ordinates are offset by shape.cx and shape.cy, with shape.cw and shape.ch
 * passed to getNumAttribute. If a required attribute is missing, draw reports an error through
 * document and draws nothing. A tag that matches none of the four draws nothing either. Child
 * nodes are never kept.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFPage;
import org.xml.sax.SAXException;

/**
 * An element defining one step of a path, drawn as part of a {@link Shape} node.
 * Depending on its tag it moves the pen, draws a line, a Bezier curve or an arc;
 * missing co-ordinates are reported as errors.
 */
class ShapeElement extends Node {

    // Tag names and messages, stored encoded
private static String[] strings = {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
    
    public ShapeElement(Map atts) throws SAXException {
        super(atts);
    }
    
    /**
     * A path step takes no children, so the kid is not stored and only a warning is raised.
     */
    public void addKid(Node n) throws SAXException {
        document.warning("" + getTag() + strings[9] + n.getTag() + 
                "");
    }
    
    public void draw(Shape shape) throws SAXException {
        if (debug) debugLog(strings[1]+getTag()+"");
        PDFPage page = shape.page;
        if (getTag().equals(strings[5])) {
            // A move needs both X and Y. If either is missing, the pen stays where it is and an
            // error is reported.
            if (hasAttribute(Atts.X) && hasAttribute(Atts.Y))
                page.pathMove(shape.cx + getNumAttribute(Atts.X, shape.cw), shape.cy + getNumAttribute(Atts.Y, shape.ch));
            else
                document.error(strings[8]+getTag()+"");
        } else if (getTag().equals(strings[0])) {
            if (hasAttribute(Atts.X) && hasAttribute(Atts.Y))
                page.pathLine(shape.cx + getNumAttribute(Atts.X, shape.cw), shape.cy + getNumAttribute(Atts.Y, shape.ch));
            else
                document.error(strings[8]+getTag()+"");
        } else if (getTag().equals(strings[4])) {
            // A curve needs its end point and both control points. The control points are passed
            // first and the end point last, all offset by the shape origin.
            if (hasAttribute(Atts.X) && hasAttribute(Atts.Y) && getAttribute(Atts.CX1) != null && getAttribute(Atts.CY1) != null && getAttribute(Atts.CX2) != null && getAttribute(Atts.CY2) != null)
                page.pathBezier(shape.cx + getNumAttribute(Atts.CX1, shape.cw), shape.cy + getNumAttribute(Atts.CY1, shape.ch), shape.cx + getNumAttribute(Atts.CX2, shape.cw), shape.cy + getNumAttribute(Atts.CY2, shape.ch), shape.cx + getNumAttribute(Atts.X, shape.cw), shape.cy + getNumAttribute(Atts.Y, shape.ch));
            else
                document.error(strings[7]+getTag()+"");
        } else if (getTag().equals(strings[2])) {
            // The arc arguments get no cx/cy offset. Width and height are passed with cw and ch,
            // and both angles are passed with 360 as the second argument.
            if (getAttribute(Atts.WIDTH) != null && getAttribute(Atts.HEIGHT) != null && getAttribute(Atts.STARTANGLE) != null && getAttribute(Atts.ENDANGLE) != null)
                page.pathArc(getNumAttribute(Atts.WIDTH, shape.cw), getNumAttribute(Atts.HEIGHT, shape.ch), getNumAttribute(Atts.STARTANGLE, 360f), getNumAttribute(Atts.ENDANGLE, 360f));
            else
                document.error(strings[3]+getTag()+"");
        }
        if (debug) debugLog(strings[6]);
    }
    
/**
 * Only a one-character input has its character flipped with a fixed mask before decodeString runs.
 * Longer inputs pass through unchanged.
 */
private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if (chars.length == 1) chars[0] ^= (char) 0x65;
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys picked by its position modulo 5. It
	 * interns the result so the strings can be compared by identity as well as with equals.
	 */
	private static String decodeString(char[] chars) {
		int len = chars.length;
		for (int offset = 0; offset < len; ++offset) {
			int key;
			switch (offset % 5) {
				case 0: key = 16; break;
				case 1: key = 51; break;
				case 2: key = 119; break;
				case 3: key = 121; break;
				default: key = 101; break;
			}
			chars[offset] ^= (char) key;
		}
		return new String(chars).intern();
	}

}

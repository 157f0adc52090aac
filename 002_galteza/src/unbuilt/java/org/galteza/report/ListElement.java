/*
 * A list item block that draws its content and then asks its parent list to draw the item's
 * marker. The parent must be an HtmlList, since draw casts it. No marker is drawn after
 * markFinished, for an item with no children, or for an item whose first child is itself a list.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class ListElement extends AbstractBlock {
    /**
     * Defaults to Integer.MAX_VALUE until something assigns a position.
     */
    int order=Integer.MAX_VALUE;

    private boolean finished;

    public ListElement(Map atts) throws SAXException {
        super(atts);
    }

    void markFinished() {
        finished=true;
    }

    void draw() throws SAXException {
        if (debug) {
            debugLog(strings[0]);
        }
        super.draw();
        // The marker is drawn after super.draw, so it follows the item's content.
        if (!finished && kids.size()>0 && !(kids.get(0) instanceof HtmlList)) {
            ((HtmlList)getParent()).drawMarker(this);
        }
        if (debug) {
            debugLog(strings[1]);
        }
    }
    private static String[] strings={
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= '>';
        }
        return c;
    }
    private static String decodeString(char[] c) {
        char[] cs = c;
        for (int i = 0, n = cs.length; i < n; i++) {
            char j;
            switch(i%5) {
                case 0:
                j = '\022';
                break;
                case 1:
                j = '_';
                break;
                case 2:
                j = 'y';
                break;
                case 3:
                j = '}';
                break;
                default:
                j = '>';
                break;
            }
            cs[i] ^= j;
        }
        return (new String(cs)).intern();
    }

}

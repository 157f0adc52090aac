/*
 * Collects an element's text and refuses children: any kid passed to addKid is reported with a
 * warning and not kept. Text arrives in pieces through addContent and is joined in arrival order,
 * and getContent returns the joined result.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A node that collects text content and accepts no child nodes.
 */
class Option extends Node {
    /**
     * Starts empty, so the first piece is appended to "" rather than replacing null.
     */
    private String content="";

    public Option(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node kid) throws SAXException {
        // The kid is dropped after the warning, and parsing goes on.
        document.warning(""+getTag()+strings[0]+kid.getTag()+strings[1]);
    }

    public void addContent(String content) {
        // Pieces are joined in arrival order, so "Sm" followed by "all" gives "Small".
        this.content=(this.content==null)?content:this.content+content;
    }

    public String getContent() {
        return content;
    }
    private static String[] strings={
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 'g';
        }
        return c;
    }
    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        char[] cs = c;
        for (int i = 0, n = cs.length; i < n; i++) {
            char j;
            switch(i%5) {
                case 0:
                j = 'w';
                break;
                case 1:
                j = '_';
                break;
                case 2:
                j = 'Z';
                break;
                case 3:
                j = '\013';
                break;
                default:
                j = 'g';
                break;
            }
            cs[i] ^= j;
        }
        return (new String(cs)).intern();
    }

}

/*
 * Represents a graph data node that holds only the attributes given to its constructor and accepts
 * no children. Every addKid call throws InternalError, with a message made of the node's tag
 * followed by the strings constant.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class GraphData extends Node {

    public GraphData(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node node) {
        throw new InternalError(getTag()+strings);
    }

    /**
     * Built once at class load through toXorChars and decodeString.
     */
    private static String strings = decodeString(toXorChars(""));

    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1)
            ca[0] ^= 76;
        return ca;
    }

    private static String decodeString(char[] ca) {
        final int cal = ca.length;
        for (int n=0;n<cal;n++) {
            switch (n%5) {
                case 0:ca[n]^=86;break;
                case 1:ca[n]^=13;break;
                case 2:ca[n]^=12;break;
                case 3:ca[n]^=106;break;
                default:ca[n]^=76;break;
            }
        }
        return new String(ca).intern();
    }

}

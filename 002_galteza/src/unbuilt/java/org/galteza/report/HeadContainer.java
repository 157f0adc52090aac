/*
 * Limits which child tags a head-section node accepts. A node tagged strings[4] accepts five child
 * tags, one tagged strings[8] accepts only strings[6], and one tagged strings[7] accepts only
 * strings[2]. Any other pairing, including a parent tag not in this list, gets a warning naming
 * both tags, and the child is not added.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class HeadContainer extends Node {

    public HeadContainer(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node node) throws SAXException {
        String thistag = node.getTag();
        boolean ok = (getTag().equals(strings[4]) && (
            thistag.equals(strings[5])
            || thistag.equals(strings[9]) 
            || thistag.equals(strings[7])
            || thistag.equals(strings[0]) 
            || thistag.equals(strings[8])
            )) || (getTag().equals(strings[8]) && thistag.equals(strings[6]))
                || (getTag().equals(strings[7]) && thistag.equals(strings[2]));
        if (ok)
            super.addKid(node);
        else
            document.warning(getTag()+strings[1]+thistag+strings[3]);
    }

    /**
     * Built once at class load through toXorChars and decodeString.
     */
    private static String[] strings = { decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")) };

    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        // A single-character input gets an extra XOR with 38; longer inputs pass through
        // unchanged.
        if (ca.length == 1)
            ca[0] ^= 38;
        return ca;
    }

    private static String decodeString(char[] ca) {
        final int cal = ca.length;
        for (int n=0;n<cal;n++) {
            switch (n%5) {
                case 0:ca[n]^=53;break;
                case 1:ca[n]^=39;break;
                case 2:ca[n]^=29;break;
                case 3:ca[n]^=89;break;
                default:ca[n]^=38;break;
            }
        }
        return new String(ca).intern();
    }

}

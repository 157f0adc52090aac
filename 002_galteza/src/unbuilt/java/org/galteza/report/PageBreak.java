package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Placeholder node in an AbstractBlock that stores XMP metadata. It has no size,
 * draws nothing, and kids cannot be added to it; attempting to do so logs a warning.
 */
class PageBreak extends AbstractBlock {

    String metadata;

    public PageBreak(Map atts) throws SAXException {
        super(atts);
        mt=mb=ml=mr= pt=pb=pl=pr= 
                bt=bb=bl=br= w=h=0f;
    }

    public void addKid(Node node) throws SAXException {
        document.warning(""+getTag()+encodedText+node);
    }

    public void draw() {
    }

    public float setWidth(float w) {
        return 0f;
    }

    public float setHeight() {
        return 0f;
    }

    public void setXMP(String content) {
        metadata=content;
    }

    // Strings below are XOR-encoded and decoded when the class is loaded.

    private final static String encodedText = decodeString(toXorChars(""));

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] ^= 81;
        return c;
    }

    private static String decodeString(char[] s) {
        final int l = s.length;
        for (int i=0;i<l;i++) {
            s[i] ^= (char)((i%5)==0 ? 46 : (i%5)==1 ? 108 : (i%5)==2 ? 107 : (i%5)==3 ? 49 : 81);
        }
        return new String(s).intern();
    }
}

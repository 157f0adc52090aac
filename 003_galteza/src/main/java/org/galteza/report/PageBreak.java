package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Represents a page break. It has no size, no edges and draws nothing;
 * any kids added to it are ignored with a warning.
 */
class PageBreak extends AbstractBlock {
	String xmp;
    /**
     * Every size and edge is zeroed, so a break takes no space in layout.
     */
    public PageBreak(Map attributes) throws SAXException {
        super(attributes);
        h = 0;
        w = 0;
        br = bl = 0;
        bb = bt = 0;
        pr = pl = pb = pt = 0;
        mr = ml = mb = mt = 0;
    }
    public void addKid(Node n) throws SAXException {
    	document.warning("<"+getTag()+"> tag can't have kids: ignoring "+n);
    }
    public void draw() { }
    public float setWidth(float width) { return 0; }
    public float setHeight() { return 0; }
    /**
     * The XMP is only stored here; nothing on this node applies it.
     */
    public void setXMP(String xmp) { this.xmp=xmp; }
}

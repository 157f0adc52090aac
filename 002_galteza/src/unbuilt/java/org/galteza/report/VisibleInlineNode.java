package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * Nodes implementing this interface can be added directly to a Paragraph.
 */

interface VisibleInlineNode {
    
    public float getMCW(float totalwidth) throws SAXException;
    
    public float getOCW(float totalwidth) throws SAXException;
    
    public LayoutBoxWrapper[] sizeAndSplitInlines();
    
    public boolean addToParagraph(Paragraph paragraph) throws SAXException;
    
}

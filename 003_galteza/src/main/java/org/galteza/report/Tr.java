/*
 * Models a table row. The constructor reports an error for absolute positioning, fixes horizontal
 * margins, padding and borders at 0, and clears alignment. Only Td children are kept and any other
 * child draws a warning; the row has no width or height calculation of its own, and split returns
 * the row unsplit.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Tr extends AbstractBlock {

    float rowHeight;

    public Tr(Map map) throws SAXException {
        super(map);
        if(isAbsolute()) {
            document.error("<"+getTag()+"> cannot have position of \"absolute\"");
        }
        setAttribute(Atts.MARGIN_LEFT, 0f);
        setAttribute(Atts.MARGIN_RIGHT, 0f);
        setAttribute(Atts.PADDING_LEFT, 0f);
        setAttribute(Atts.PADDING_RIGHT, 0f);
        setAttribute(Atts.BORDER_LEFT, 0f);
        setAttribute(Atts.BORDER_RIGHT, 0f);
        setAttribute(Atts.ALIGN, null);
        setAttribute(Atts.VALIGN, null);
    }
   
    public void addKid(Node node) throws SAXException {
        if(!(node instanceof Td)) {
            document.warning("<tr> kid is <"+node.getTag()+"> not <td>: ignoring");
        } else {
            super.addKid(node);
        }
    }

    public float setWidth(float max) {
        throw new InternalError("No setWidth for Tr");
    }

    public float setHeight() {
        throw new InternalError("No setHeight for Tr");
    }

    public AbstractBlock split(final float remaining) {
        return this;
    }
}

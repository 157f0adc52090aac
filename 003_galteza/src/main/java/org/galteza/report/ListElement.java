/*
 * A list item that draws its content, then asks its parent list to draw the item's marker.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class ListElement extends AbstractBlock
{
    int index = Integer.MAX_VALUE;

    public ListElement(Map map) throws SAXException {
        super(map);
    }

    void draw() throws SAXException {
        if(debug) debugLog("in ListElement.draw()");
        super.draw();
        // Empty items and items whose first child is a nested list get no marker.
        if(kids.size()>0 && !(kids.get(0) instanceof HtmlList)) {
            ((HtmlList)getParent()).drawMarker(this);
        }
        if(debug) debugLog("out ListElement.draw()");
    }
}

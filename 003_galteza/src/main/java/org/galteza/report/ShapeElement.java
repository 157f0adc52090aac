/*
 * A single step of a shape's path, chosen by its tag: move, line, cubic Bézier or arc. Shape.draw
 * calls draw on each element in order after moving to the content corner, and each element adds
 * one segment to the page's current path.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf.PDFPage;
import org.xml.sax.SAXException;

class ShapeElement extends Node {
    
    public ShapeElement(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Path steps are leaves, so any child is reported and dropped.
     */
    public void addKid(Node kid) throws SAXException {
        document.warning("<"+getTag()+"> can have no children: Ignoring <"+kid.getTag()+">");
    }

    /**
     * Points are offset by the parent's content corner. getNumAttribute is given the content width
     * for horizontal values and the content height for vertical ones. A tag that matches none of
     * the four cases adds nothing and reports no error.
     */
    public void draw(Shape parent) throws SAXException {
        if(debug) debugLog("in ShapeElement.draw (tag="+getTag()+")");
        PDFPage page = parent.page;
        if(getTag().equals("moveto")) {        
            if(hasAttribute(Atts.X) && hasAttribute(Atts.Y)) {
                page.pathMove(parent.cx+getNumAttribute(Atts.X, parent.cw), parent.cy+getNumAttribute(Atts.Y,parent.ch));
            } else {
                document.error("Missing x or y attribute on <"+getTag()+">");
            }
        } else if(getTag().equals("lineto")) {
            if(hasAttribute(Atts.X) && hasAttribute(Atts.Y)) {
                page.pathLine(parent.cx+getNumAttribute(Atts.X, parent.cw), parent.cy+getNumAttribute(Atts.Y,parent.ch));
            } else {
                document.error("Missing x or y attribute on <"+getTag()+">");
            }
        } else if(getTag().equals("bezierto")) {
            // All six values are required, because both control points and the end point must be
            // known.
            if(hasAttribute(Atts.X) && hasAttribute(Atts.Y) && getAttribute(Atts.CX1)!=null && getAttribute(Atts.CY1)!=null
               && getAttribute(Atts.CX2)!=null && getAttribute(Atts.CY2)!=null) {
                page.pathBezier(parent.cx+getNumAttribute(Atts.CX1, parent.cw), parent.cy+getNumAttribute(Atts.CY1, parent.ch), 
                     parent.cx+getNumAttribute(Atts.CX2, parent.cw), parent.cy+getNumAttribute(Atts.CY2, parent.ch),
                     parent.cx+getNumAttribute(Atts.X, parent.cw), parent.cy+getNumAttribute(Atts.Y,parent.ch) );
            } else {
                document.error("Missing cx1, cy1, cx2, cy2, x or y attribute on <"+getTag()+">");
            }
        } else if(getTag().equals("arcto")) {
            if(getAttribute(Atts.WIDTH)!=null && getAttribute(Atts.HEIGHT)!=null && getAttribute(Atts.STARTANGLE)!=null && getAttribute(Atts.ENDANGLE)!=null) {
                // The arc takes no cx or cy offset and starts from the current point; its angles
                // take 360 as their reference value.
                page.pathArc(getNumAttribute(Atts.WIDTH, parent.cw), getNumAttribute(Atts.HEIGHT,parent.ch), getNumAttribute(Atts.STARTANGLE,360f), getNumAttribute(Atts.ENDANGLE,360f));
            } else {
                document.error("Missing width, height, startangle or endangle attribute on <"+getTag()+">");
            }
        }
        if(debug) debugLog("out ShapeElement.draw");
    }
}

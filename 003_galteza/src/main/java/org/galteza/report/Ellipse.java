/*
 * Lays out and draws an ellipse, or a circle whose width and height come from its radius and whose
 * position is its centre. The shape is stroked with one border width, fills its background inside
 * the ellipse, can clip its children to that ellipse and can be rotated about its centre.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A class representing an <code>&lt;ellipse&gt;</code> or <code>&lt;circle&gt;</code>
 * tag.
 */
class Ellipse extends AbstractBlock {
    
    public Ellipse(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Returning itself means the shape is never broken into pieces.
     */
    public AbstractBlock split(float width) {
        return this;
    }

    /**
     * For a circle the radius, resolved against the parent width, becomes both dimensions: a
     * radius of 20 gives width and height 40. A zero radius is a fatal error.
     */
    private void setCircleSize(float parentWidth) throws SAXException {
        if (getTag().equals("circle")) {
            float r = getNumAttribute(Atts.RADIUS, parentWidth);
            if (r==0) document.error("No radius on <circle> tag");
            setAttribute(Atts.WIDTH, r*2);
            setAttribute(Atts.HEIGHT, r*2);
        }
    }
    /**
     * Each sizing entry point sets the circle's size first, so measurement and layout always see
     * the derived width and height.
     */
    public float setWidth(float w) throws SAXException { setCircleSize(w); return super.setWidth(w); }
    public float getMCW(float w) throws SAXException { setCircleSize(w); return super.getMCW(w); }
    public float getOCW(float w) throws SAXException { setCircleSize(w); return super.getOCW(w); }

    public void draw() throws SAXException {
        if (debug) debugLog("in Ellipse.draw");

        // The graphics state is saved for clipping or rotation and restored at the end of the
        // method even when the shape is hidden.
        if ("hidden".equals(getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE) != 0f) {
            page.save();
        }

        if (!"hidden".equals(getStringAttribute(Atts.VISIBILITY))) {
            // An ellipse has a single stroke width, so the four borders are averaged: 2, 4, 2 and
            // 4 give 3 on every side.
            float avgborder = (bl + br + bt + bb)/4f; // Note this works OK if border is "none" anyway
            bl = br = bt = bb = avgborder;

            setPos();
            if (getTag().equals("circle")) {
                // Circle coordinates name the centre, so the box is moved back by half its size.
                x -= w/2; y -= h/2;
            }
            if (getNumAttribute(Atts.ROTATE) != 0f) page.rotate(x + w/2, y + h/2, getNumAttribute(Atts.ROTATE));

            PDFStyle style = getGraphicsStyle(bl);
            // The stroke path runs through the middle of the border, inset from the box by the
            // margin plus half the border.
            float xl = x + ml + bl/2f;
            float yl = y + mt + bt/2f;
            float xr = x + w - mr - br/2f;
            float yr = y + h - mb - bb/2f;

            page.setStyle(style);
            if (style.getLineColor() != null || style.getFillColor()!=null)
                page.drawEllipse(xl, yl, xr, yr);

            // Moving in by another half border gives the inner edge of the stroke, which bounds
            // both the background and any overflow clip.
            xl += bl/2f;
            yl += bt/2f;
            xr -= br/2f;
            yr -= bb/2f;
            if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
                // The background clip sits inside its own save and restore so it does not limit
                // the children.
                page.save();
                page.clipEllipse(xl, yl, xr, yr);
                drawBackgroundImage(xl, yl, xr, yr);
                page.restore();
            }

            if ("hidden".equals(getAttribute(Atts.OVERFLOW))) {
                // This clip stays active while the children draw and is removed only by the final
                // restore.
                page.clipEllipse(xl, yl, xr, yr);
            }
            if (debug) debugLog("out drawBackground");
            for(int i=0;i<kids.size();i++) {
                ((Node)kids.get(i)).draw();
            }
        }
        if ("hidden".equals(getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE) != 0f) page.restore();
        
        if (debug) debugLog("out Ellipse.draw");
    }
}

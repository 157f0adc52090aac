/*
 * A block element that draws a vector path and can lay out child blocks inside it. addKid sorts
 * children through pathState: path elements are collected first, then only block children are kept
 * as contents. Layout and drawing share the border width that saveAndClearBorders moves into
 * savedBorderTop. draw sets the content box in cx, cy, cw and ch, then replays pathElements
 * against it. The path is replayed once to clip a background image and once more to paint it,
 * before the child blocks are drawn.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

class Shape extends AbstractBlock {

    /**
     * These are set in draw before any path element is drawn, because ShapeElement.draw reads them
     * to place each point.
     */
    public float cx, cy, cw, ch; // Contents top-left corner, width and height
    /**
     * NaN means the borders have not been moved yet. After the first move it holds the top border
     * width, which draw passes to getGraphicsStyle.
     */
    private float savedBorderTop = Float.NaN;

    private List pathElements = new ArrayList();
    /**
     * 0 means no path child has been seen, 1 means path children are being collected, and 2 means
     * contents; the state only moves forward.
     */
    private int pathState;
    
    public Shape(Map atts) throws SAXException {
        super(atts);
    }

    public AbstractBlock split(float height) {
        return this; // Will never split
    }

    public void addKid(Node kid) throws SAXException {
        boolean ispath = kid.hasAttribute(Atts.__SHAPEPATH);
        // For the sequence path, path, block, path, the last path child arrives in state 2 and so
        // goes through the block check instead of joining the path.
        if(pathState==0 && ispath) pathState=1;
        else if(pathState==1 && !ispath) pathState=2;
        
        if(pathState==0) {                                                           // still waiting for <shapepath>
            document.warning("<shape> must define a <shapepath> first, not <"+kid.getTag()+">: ignoring");
        } else if(pathState==1) {                                                           // in <shapepath>
            if(kid instanceof ShapeElement) {
                pathElements.add(kid);
            } else {
                document.error("<shapepath> child <"+kid.getTag()+"> is not instance of <moveto>, <lineto>, <arcto> or <bezierto>"); 
            }
        } else {                                                                            // In contents
            if(kid instanceof AbstractBlock) super.addKid(kid);
            else {
                document.warning("<shape> child <"+kid.getTag()+"> not a block element. Ignoring");
            }
        }
    }

    private void saveAndClearBorders() throws SAXException {
        // The NaN guard lets whichever of setWidth, getMCW or getOCW runs first capture the top
        // border before it is zeroed; a second capture would read 0.
        if(Float.isNaN(savedBorderTop)) {
            // Shapes don't have borders in the traditional sense
            // so move them into the graphics style.
            savedBorderTop = getNumAttribute(Atts.BORDER_TOP); // passed to the graphics style
            setAttribute(Atts.BORDER_TOP, 0f);
            setAttribute(Atts.BORDER_LEFT, 0f);
            setAttribute(Atts.BORDER_RIGHT, 0f);
            setAttribute(Atts.BORDER_BOTTOM, 0f);
        }
    }
    
    public float setWidth(float w) throws SAXException {
        saveAndClearBorders();
        return super.setWidth(w);
    }

    public float getMCW(float fs) throws SAXException {
        saveAndClearBorders();
        return super.getMCW(fs);
    }
    
    public float getOCW(float fs) throws SAXException {
        saveAndClearBorders();
        return super.getOCW(fs);
    }
    
    public void draw() throws SAXException {
        if(debug) debugLog("in Shape.draw");
        setPos();
        PDFStyle style = getGraphicsStyle(savedBorderTop);
        // No path is drawn without a fill, a visible line or a background image, and nothing at
        // all without contents either. Returning before page.save keeps save and restore balanced.
        if((style==null || ((style.getFillColor()==null && (style.getLineColor()==null || savedBorderTop==0))))
            && getAttribute(Atts.BACKGROUND_IMAGE)==null) {
            if(kids.size()==0) return;
            // With no visible path but some contents, only the children are drawn.
            style = null;
        }
            
        cx = x+ml; // top-left corner (in PDF coordinates)
        // A single save covers hidden overflow, rotation or both. The restore after the children
        // tests the same condition, so the two stay paired.
        if("hidden".equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0) {
            page.save();
            if(getNumAttribute(Atts.ROTATE)!=0) {
                // The rotation centre is the middle of the whole box, not of the content box.
                page.rotate(x+w/2, y+h/2, getNumAttribute(Atts.ROTATE));
            }
        }
        cy = y+mt;
        // For example, w=100 with edgew()=10 gives cw=90.
        cw = w-edgew();
        ch = h-edgeh();
        
        if(hasAttribute(Atts.BACKGROUND_IMAGE)) {
            // The clip is built inside its own save and restore so that it does not limit the
            // painting that follows.
            page.save();
            page.pathMove(cx, cy);
            for(int i=0;i<pathElements.size();i++) {
                ((ShapeElement)pathElements.get(i)).draw(this);
            }
            page.pathClip();
            // Once the image is drawn, the fill is dropped so that it does not cover the image.
            if(drawBackgroundImage(cx,cy,cx+cw,cy+ch) && style!=null) style.setFillColor(null);
            page.restore();
        }
        
        if(style!=null) {
            page.setStyle(style);
            page.pathMove(cx, cy);
            for(int i=0;i<pathElements.size();i++) {
                ((ShapeElement)pathElements.get(i)).draw(this);
            }
            if(style.getLineColor()!=null || style.getFillColor()!=null) {
                if("hidden".equals((String)getAttribute(Atts.OVERFLOW))) {
                    // Clipping as well as painting keeps the path as the clip for the children
                    // drawn below.
                    page.pathClipAndPaint();
                } else {
                    page.pathPaint();
                }
            } else if("hidden".equals((String)getAttribute(Atts.OVERFLOW))) {
                page.pathClip();
            }
        }
        // With overflow hidden, the clip above also applies to the contents.
        for(int i=0;i<kids.size();i++) {
            ((AbstractBlock)kids.get(i)).draw();
        }
        if("hidden".equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0) {
            page.restore();
        }
        if(debug) debugLog("out Shape.draw");
    }
}

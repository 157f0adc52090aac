/*
 * Lays out and draws a paragraph whose kids must all be Measurable text or flow elements, merging
 * adjacent plain text kids as they are added. setWidth picks a width from the content's natural
 * width and the space offered, and records whether that width came out narrower than the maximum;
 * setHeight then uses that flag to choose between measuring by a discarded trial layout on the
 * page or by counting newlines. The style is resolved lazily and cached, and small caps are split
 * on first resolution. draw opens a text box inside the padding, margin and border and lets each
 * kid write into it.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Represents a paragraph in the page description - a &lt;p&gt; node. It can only have
 * inline elements and text as children. If it has inline elements then when
 * the page is drawn the elements will be drawn to the text stream of the page
 * directly.
 * 
 */
class Paragraph extends AbstractBlock {

    /**
     * Cached by resolveStyle; null until first needed.
     */
    private PDFStyle style;
    /**
     * Set by setWidth, so setWidth must run before setHeight.
     */
    private boolean constrained;

    public Paragraph(Map attributes) throws SAXException {
        super(attributes);
    }
    
    public void addKid(Node node) throws SAXException { 
    	// Kids that are not Measurable are reported as errors and never stored.
    	if (!(node instanceof Measurable)) {
    		document.error("<"+getTag()+"> kid is <"+node.getTag()+">, must be CDATA or a flow tag: ignored");
    	} else if (kids.size()>0 && node instanceof CData && !(node instanceof Break)) {
    		// Combine this with the previous CData kid, unless either one
    		// is a page number or total pages placeholder
    		Node last = (Node) kids.get(kids.size()-1);
    		if (last instanceof CData && !(last instanceof Break)
    				&& !((CData)node).toLongString().equals("#^#*)TOTALPAGESHERE(*)(")
    				&& !((CData)node).toLongString().startsWith("#^#*)PAGENUMBERHERE(*)(")
    				&& !((CData)last).toLongString().startsWith("#^#*)PAGENUMBERHERE(*)(")
    				&& !((CData)last).toLongString().equals("#^#*)TOTALPAGESHERE(*)(") ) 
    		{
    			((CData)last).append((CData)node);
    		} else {
    			// Reached when the previous kid is not plain text or either kid is a placeholder
    			// string, keeping placeholders as separate kids.
    			super.addKid(node);
    		}
    	} else {
    		super.addKid(node);
    	}
    }

    /**
     * Turn the style attribute to an actual style
     */
    private PDFStyle resolveStyle() throws SAXException {
        if (style == null) {
        	// The style is built from the width at the time of the first call and cached for all
        	// later calls.
        	style = getTextStyle(w);
        	if ("small-caps".equals(getAttribute(Atts.FONT_VARIANT))) {
            	for (int i=0;i<kids.size();i++) {
            		Node node = (Node)kids.get(i);
            		if (node instanceof CData) {
            			// Small-caps splitting happens only once, on first resolution, so kids
            			// added later are not split.
            			CData.splitSmallCaps((CData)node);
            		}
            	}
        	}
        } 
        return style;
    }

    void draw() throws SAXException {
        if (debug)
        	debugLog("in Paragraph.draw "+thisrect());
		if (drawBackground()) {
			page.setStyle(resolveStyle());
			// Example: font size 12 with an ascender of 0.8 shifts the text box down by 9.6, so
			// the first baseline sits inside the top edge.
			float height = resolveStyle().getFontSize() * resolveStyle().getFont().getAscender();
			if (debug) {
				debugLog("Drawing text at " +(x+pl+ml+bl)+", "+(y+pt+mt+bt+height)+" to "+(x+w-pr-mr-br)+", "+(y+h+height-pb-mb-bb));
			}
			page.beginText(x + pl + ml + bl, y + pt + mt + bt + height, x + w - pr - mr - br , y + h + height - pb - mb - bb);
			for (int i = 0; i < kids.size(); i++) {
				Node node = (Node)kids.get(i);
				node.draw();
			}
			if (page.endText(false)<0 && debug)
				debugLog("WARNING: endText returned -1");
		}
		// Runs even when drawBackground returned false.
		postDrawBackground();
        if (debug)
            debugLog("out Paragraph.draw");
	}
      
    public float setWidth(float max) throws SAXException {
        if (debug)
            debugLog("in Paragraph.setWidth max="+max); 
        max = setEdges(max);
        // Without a width attribute the paragraph shrinks to its natural width; example: max 300
        // and OCW 120 give w 120, so constrained is true.
        w = (getAttribute(Atts.WIDTH) == null) ? Math.min(max,getOCW(max)) : max;
        // A known minimum content width overrides a smaller result.
        if (!Double.isNaN(mcw) && w<mcw)
        	w = mcw;
        constrained = w < max;
        if (debug)
            debugLog("out Paragraph.setWidth w="+w); 
        return w;
    }

    public float setHeight() throws SAXException {
        if (debug)
            debugLog("in Paragraph.setHeight: w="+w);
    	h = 0;
        if (!constrained) {
        	// The very tall box keeps any text from being cut off while measuring; discardText
        	// then returns the laid-out height and drops the text.
        	page.beginText(0, 0, w - edgew(), 1000000);
        	page.setStyle(resolveStyle());
        	for (int i=0;i<kids.size();i++) {
        		Measurable kid = (Measurable)kids.get(i);
    			h += kid.getDrawHeight();
       		}
    		h += page.discardText();
    		// Leading beyond the font size is removed once; example: leading 14, size 12 subtracts
    		// 2.
    		h -= Math.max(0, resolveStyle().getFontLeading()-resolveStyle().getFontSize());
        } else {
        	PDFStyle style = resolveStyle();
    		int sz = kids.size();
    		for (int i = 0; i < sz; i++) {
    			Measurable kid = (Measurable)kids.get(i);
    			if (kid instanceof Span) {
    				style = ((Span)kid).getStyle();
    			} else {
    				style = resolveStyle();
    			}
    			String data = kid.getData();
    			// Each newline adds one leading of that kid's style; example: two newlines at
    			// leading 14, plus size 12 added after the loop, give 40.
    			for (int j = data.length()-1; j>=0; j--) {
    				if (data.charAt(j) == '\n')
    					h += style.getFontLeading();
    			}
    		}
    		// The style used here is the one left by the last kid.
    		h += style.getFontSize();
    	}
        h += edgeh() + 0.05;
        if (debug)
            debugLog("out Paragraph.setHeight h="+h);
        return h;
    }
    
    // Return the width of the longest line, breaking only where forced
    public float getOCW(float w) throws SAXException {
    	resolveStyle();
	    // Resolving first makes any small-caps split happen before the kids are measured.
	    return computeOCW(w) + edgew();
    }

    // Return the minimum width the content can be wrapped to
    public float getMCW(float w) throws SAXException {
	    return computeMCW(w) + edgew();
    }

    // Return the width of the longest line when not wrapping
    private float computeOCW(float w) throws SAXException {
    	resolveStyle();
    	
        if (debug)
            debugLog("in Paragraph._getOCW()");
        // The natural width is cached in ocw and computed only while it is NaN.
        if (Float.isNaN(ocw)) {
        	setEdges(w);
        	ocw = 0;
        	float cw = 0;
        	int sz = kids.size();
        	for (int i=0;i<sz;i++) {
        		Measurable kid = (Measurable)kids.get(i);
        		if (kid instanceof Break) {
            		if (cw > ocw)
            			ocw = cw;
            		cw = 0;
        		} else {
        			cw += kid.getOCW();
        		}
        	}
    		if (cw > ocw)
    			ocw = cw;
        	ocw += resolveStyle().getTextIndent() + 0.1;
        }
        if (debug)
            debugLog("out Paragraph._getOCW(): "+ocw);
       	return ocw;
    }
    
    private float computeMCW(float w) throws SAXException {
        if (debug)
            debugLog("in Paragraph._getMCW()");
        if (Float.isNaN(mcw)) {
        	setEdges(w);
        	mcw = 0;
            if (!"nowrap".equals(getStringAttribute(Atts.WHITESPACE))) {
            	int sz = kids.size();
            	for (int i=0;i<sz;i++) {
            		Measurable kid = (Measurable)kids.get(i);
            		float cw = kid.getMCW();
            		// Only the first kid carries the text indent, since only the first line is
            		// indented.
            		cw += (i==0) ? resolveStyle().getTextIndent() : 0;
            		if (cw > mcw)
            			mcw = cw;
            	}
            	mcw += 0.1;
            } else {
            	// With nowrap no line can be broken, so the minimum width equals the natural
            	// width.
            	mcw = computeOCW(w);
            }
        }
        if (debug)
            debugLog("out Paragraph._getMCW(): "+mcw);
       	return mcw;
    }

    public AbstractBlock split(float w) {
        // Returns itself, so a paragraph is never divided.
        return this;
    }

}

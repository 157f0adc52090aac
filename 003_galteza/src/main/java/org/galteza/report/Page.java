/*
 * Builds one PDF page of a report from a page tag's attributes: it reads the page number and size,
 * creates and configures the PDF page, then looks up header, footer and background macros by id.
 * Each macro found has its children deep-cloned into an absolutely positioned div that becomes a
 * kid of the page. Header and footer heights are added to the top and bottom padding before the
 * edges are set, so normal content stays clear of them. Kids added later are bound to the same PDF
 * page, and open and close actions are attached after drawing.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Represents a Page tag. Header, footer and background macros are
 * added to the page as absolutely positioned divs.
 */
class Page extends AbstractBlock {
    /**
     * The number of this page
     */
    public final int pagenumber;
    Node header = null;
    Node footer = null;
    Node background = null;
    
    public Page(Map attributes, PDFStyle defstyle) throws SAXException {
        super(attributes);
        if (debug)
            debugLog("in new Page()");
        // The page number must arrive as an Integer and is removed from the map once read.
        pagenumber = ((Integer)attributes.get("pagenumber")).intValue();
        attributes.remove("pagenumber");

        w = getNumAttribute(Atts.WIDTH,0);
        h = getNumAttribute(Atts.HEIGHT,0);
        // A zero width or height is reported as an error.
        if (w == 0 || h == 0)
        	document.error("No size specified for page "+pagenumber);
        page = document.getPDF().newPage(Math.round(w), Math.round(h));
        page.setCanvas(0,0,page.getWidth(),page.getHeight(), 24, 1);
        // Filter 1 is used only when compress is exactly "flate"; any other value gives 0.
        page.setFilter("flate".equals(getAttribute(Atts.COMPRESS)) ? 1 : 0);
        if (defstyle != null)
        	page.setStyle(defstyle);

        // Define our header/footer expansion
        
		if (hasAttribute(Atts.HEADER) && !"none".equalsIgnoreCase(getStringAttribute(Atts.HEADER)) && getStringAttribute(Atts.HEADER).length() > 0) {
			header = document.getNodeByID(getStringAttribute(Atts.HEADER));
            if (header == null || !(header instanceof Macro)) {
                document.warning("Page Header macro '"+getStringAttribute(Atts.HEADER)+"' not found: ignoring");
                header = null;
            } else {
            	// Adjust internal page height
            	setAttribute(Atts.PADDING_TOP, getNumAttribute(Atts.PADDING_TOP,h)+getNumAttribute(Atts.HEADER_HEIGHT,h));
            }
        }
		if (hasAttribute(Atts.FOOTER) && !"none".equalsIgnoreCase(getStringAttribute(Atts.FOOTER)) && getStringAttribute(Atts.FOOTER).length() > 0) {
			footer = document.getNodeByID(getStringAttribute(Atts.FOOTER));
            if (footer == null || !(footer instanceof Macro)) {
                document.warning("Page Footer macro '"+getStringAttribute(Atts.FOOTER)+"' not found: ignoring");
                footer = null;
            } else {
            	setAttribute(Atts.PADDING_BOTTOM, getNumAttribute(Atts.PADDING_BOTTOM,h)+getNumAttribute(Atts.FOOTER_HEIGHT,h));
            }
        }
        if (hasAttribute(Atts.BACKGROUND_MACRO) && !"none".equalsIgnoreCase(getStringAttribute(Atts.BACKGROUND_MACRO)) && getStringAttribute(Atts.BACKGROUND_MACRO).length() > 0) {
			// The background only warns when missing and, unlike header and footer, changes no
			// padding.
			background = document.getNodeByID(getStringAttribute(Atts.BACKGROUND_MACRO));
            if (background == null || !(background instanceof Macro)) {
                document.warning("Page Background macro '"+getStringAttribute(Atts.BACKGROUND_MACRO)+"' not found: ignoring");
                background = null;
            }
        }
        
        // The edges must be set after the padding changes above and before the divs, because
        // edgew(), edgeh() and the pl/pt edge fields used below come from them.
        setEdges(0);
        
        if (header!=null) {
        	Map hdiv = new HashMap();
        	hdiv.put("__tag", "div");
        	hdiv.put("__document",document);
        	hdiv.put("__parent",this);
        	hdiv.put("position","absolute");
        	hdiv.put("x","0");
        	// The negative y lifts the header div out of the content area into the enlarged top
        	// padding.
        	hdiv.put("y","-"+getNumAttribute(Atts.HEADER_HEIGHT, h));
        	hdiv.put("width","100%");
        	hdiv.put("height",""+getNumAttribute(Atts.HEADER_HEIGHT, h));
        	Div headerDiv = new Div(hdiv);
            for (int i=0;i<header.kids.size();i++) {
            	Node n = (Node) header.kids.get(i);
            	headerDiv.addKid(n.deepclone());
            }
            // addKid runs before the sizing calls so the div already has the PDF page, which
            // setHeight on its kids may need.
            addKid(headerDiv);
            headerDiv.setWidth(w-edgew());
            headerDiv.setHeight();
        }
        if (footer!=null) {
        	Map fdiv = new HashMap();
        	fdiv.put("__tag", "div");
        	fdiv.put("__document",document);
        	fdiv.put("__parent",this);
        	fdiv.put("position","absolute");
        	fdiv.put("x","0");
        	// The footer starts at the content height, just below the content area, inside the
        	// enlarged bottom padding.
        	fdiv.put("y",""+(h-edgeh()));
        	fdiv.put("width","100%");
        	fdiv.put("height",""+getNumAttribute(Atts.FOOTER_HEIGHT, h));
        	Div footerDiv = new Div(fdiv);
            for (int i=0;i<footer.kids.size();i++) {
            	Node n = (Node) footer.kids.get(i);
            	footerDiv.addKid(n.deepclone());
            }
            addKid(footerDiv);
            footerDiv.setWidth(w-edgew());
            footerDiv.setHeight();
        }
        if (background!=null) {
        	Map bdiv = new HashMap();
        	bdiv.put("__tag", "div");
        	bdiv.put("__document",document);
        	bdiv.put("__parent",this);
        	bdiv.put("position","absolute");
        	// This offset moves the background back towards the page corner. With pl 20, ml 10 and
        	// bl 2, x is "-32".
        	bdiv.put("x","-"+(pl+ml+bl));
        	bdiv.put("y","-"+(pt+mt+bt));
        	bdiv.put("width",""+page.getWidth());
        	bdiv.put("height",""+page.getHeight());
        	Div backgroundDiv = new Div(bdiv);
            for (int i=0;i<background.kids.size();i++) {
            	Node n = (Node) background.kids.get(i);
            	backgroundDiv.addKid(n.deepclone());
            }
            addKid(backgroundDiv);
            backgroundDiv.setWidth(w);
            backgroundDiv.setHeight();
        }
        if (debug)
            debugLog("out new Page(): "+thisrect()+" attribs="+getOrigAttributes());
    }

    /**
     * Does nothing, so a page keeps its state.
     */
    final void reset() { }

    public float getHeight() { 
    	// Gives the content height; example: a page 842 high with edges totalling 70 returns 772.
    	return page.getHeight() - edgeh();
    }

	public void addKid(Node kid) throws SAXException {
		super.addKid(kid);
		// Every kid, including the macro divs, is bound to this PDF page so it draws onto it.
		kid.setPage(page);
	}

    public void postdraw() throws SAXException {
    	if (hasAttribute(Atts.ONOPEN)) {
    		// The open and close actions are set before the inherited postdraw runs.
    		page.setOpenAction(ActionParser.parse(getStringAttribute(Atts.ONOPEN), document));
    	}
    	if (hasAttribute(Atts.ONCLOSE)) {
    		page.setCloseAction(ActionParser.parse(getStringAttribute(Atts.ONCLOSE), document));
    	}
    	super.postdraw();
    }

    public void setXMP(String xmp) {
    	// A null or empty string leaves the page metadata unchanged.
    	if (xmp!=null&&xmp.length()>0)
    		page.setMetaData(xmp);
    }
}

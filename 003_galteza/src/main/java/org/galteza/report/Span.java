/*
 * An inline run of text that measures and draws its flow children under its own text style, found
 * through the enclosing Paragraph. Adjacent text children are merged as they are added. Widths are
 * computed lazily and cached. A span with an href draws inside a temporary text link, and postdraw
 * replaces that link's action with the parsed href.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf.PDFAction;
import org.galteza.pdf.PDFAnnotation;
import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

/**
 * An inline of text
 */
class Span extends Node implements Measurable {
    /**
     * A value of 0 means the width has not been computed yet, so a span whose true width is zero
     * recomputes it on each call.
     */
    private float cachedOcw,cachedMcw;
    /**
     * These are filled by endTextLink in draw and are still null for spans without an href;
     * postdraw relies on that null.
     */
    private PDFAnnotation[] annotations;
    private boolean hasHref;
    private PDFStyle style;

    public Span(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node kid) throws SAXException {
        if(!(kid instanceof Measurable)) {
            document.error("<"+getTag()+"> kid is <"+kid.getTag()+">, must be CDATA or a flow tag: ignored");
        } else if(kid instanceof CData && kids.size()>0 && !(kid instanceof Break)) {
            Node prev = (Node)kids.get(kids.size()-1);
            // For example, text children "ab" and "cd" become a single "abcd" child. A Break or a
            // page-number or total-pages marker on either side keeps the pieces apart, so the
            // marker can still be found and replaced on its own.
            if(!(prev instanceof CData) || (prev instanceof Break ) || ((CData)kid).toLongString().equals(ReportParser.totalPagesMarker) || ((CData)kid).toLongString().startsWith(ReportParser.pageNumberMarker) || ((CData)prev).toLongString().startsWith(ReportParser.pageNumberMarker) || ((CData)prev).toLongString().equals(ReportParser.totalPagesMarker)) {      // The marker strings are replaced with real content later, so don't meddle with them.
                super.addKid(kid);
            } else {
                ((CData)prev).append((CData)kid);
            }
        } else {
            super.addKid(kid);
        }
    }

    void draw() throws SAXException {
        if(debug) debugLog("in Span.draw");
        
        hasHref = hasAttribute(Atts.HREF);
        PDFStyle hstyle = page.getStyle();
        PDFStyle nstyle = getStyle();
        // The span keeps the alignment already in effect on the page, while the rest of its style
        // comes from getStyle.
        nstyle.setTextAlign(hstyle.getTextAlign());
        page.setStyle(nstyle);
        if(hasHref) {
            // The placeholder action only marks the link area; real actions need the href parsed,
            // which happens in postdraw.
            page.beginTextLink(PDFAction.named("unknown-"+hasHref), null); // Temp link until postdraw sets the real action
        }
        super.draw();
        if(hasHref) {
            annotations = page.endTextLink();
        }
        // The caller's style is put back so that text after the span is not drawn in the span's
        // style.
        page.setStyle(hstyle);

        if(debug) debugLog("out Span.draw");
    }
    
    public float getDrawHeight() throws SAXException {
        if(debug) debugLog("in Span.drawAndReturn");
    
        PDFStyle style = page.getStyle();
        page.setStyle(getStyle());
        float h = 0f;
        for(int i=0,s=kids.size();i<s;i++) {
            h += ((Measurable)kids.get(i)).getDrawHeight();
        }
        page.setStyle(style);
        
        if(debug) debugLog("out Span.drawAndReturn");
        return h;
    }

    public String getData() throws SAXException {
        int size = kids.size();
        if(size==0) return "";
        else if(size==1) return ((Measurable)kids.get(0)).getData();
        String s = "";
        for(int i=0;i<size;i++) {
            Measurable m = (Measurable)kids.get(i);
            s += m.getData();
        }
        return s;
    }

    public float getOCW() throws SAXException {
        // Calling getStyle first makes sure any small-caps split has been applied before the
        // children are measured.
        getStyle();
        
        // This finds the widest line, with Break children ending each line. For widths 10, 20,
        // Break, 25 the lines are 30 and 25, so the result is 30.
        if(cachedOcw==0f) {
            float mcw=0f;
            for(int i=0,s=kids.size();i<s;i++) {
                Measurable kid = (Measurable)kids.get(i);
                if(kid instanceof Break) {
                    if(mcw>cachedOcw) cachedOcw = mcw;
                    mcw=0;
                } else {
                    mcw += kid.getOCW();
                }
            }
            if(mcw>cachedOcw) cachedOcw = mcw;
        }
        return cachedOcw;
    }
    
    public float getMCW() throws SAXException {
        getStyle();
        
        if(cachedMcw==0f) {
            // When wrapping is allowed, the minimum is the widest single child; under nowrap the
            // whole line cannot break, so the minimum equals the optimum.
            if(!"nowrap".equals(getStringAttribute(Atts.WHITESPACE))) {
                for(int i=0,s=kids.size();i<s;i++) {
                    float pmcw = ((Measurable)kids.get(i)).getMCW();
                    if(pmcw>cachedMcw) cachedMcw = pmcw;    
                }
            } else {
                cachedMcw = getOCW();
            }
        }
        return cachedMcw;
    }

    public PDFStyle getStyle() throws SAXException {
        if(style==null) {
            Node n = getParent();
            while(!(n instanceof Paragraph)) n = n.getParent();
            Paragraph para = (Paragraph)n;
            style = super.getTextStyle(para.w);
            
            if(getTag().equals("sup")) {
                style = style.superscriptClone();
            } else if(getTag().equals("sub")) {
                style = style.subscriptClone();
            }
            
            if("small-caps".equals(getAttribute(Atts.FONT_VARIANT))) {
                // Because the style is cached, text children are split for small caps only on the
                // first call.
                for(int i=0;i<kids.size();i++) {
                    Node kid = (Node)kids.get(i);
                    if(kid instanceof CData) CData.splitSmallCaps((CData)kid);
                }
            }
        }
        return style;
    }

    void postdraw() throws SAXException {
        if(annotations==null) {
            super.postdraw();
            return;
        }
            
        if(debug) debugLog("in Span.postdraw");
        
        super.postdraw();
        
        for(int i=0;i<annotations.length;i++) {
            // The href is parsed again for each annotation; a null result leaves the placeholder
            // action in place.
            PDFAction action = ActionParser.parse(getStringAttribute(Atts.HREF), document);
            if(action!=null) annotations[i].setAction(action);
        }
        
        if(debug) debugLog("out Span.postdraw");
    }

}

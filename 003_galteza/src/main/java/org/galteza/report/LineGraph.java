/*
 * Lays out and draws a line or area graph as a fixed-size block. The constructor picks the graph
 * type from the tag name. setWidth turns the width and height attributes plus edges into the outer
 * size w and h. draw maps the inner box onto a PDFOutput, applies the options shared with
 * PieGraph, copies each child GraphCurve into the graph and renders it. draw depends on w and h,
 * so layout must call setWidth first.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AreaGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.math.Curve;
import org.galteza.graph.output.PDFOutput;
import org.xml.sax.SAXException;

class LineGraph extends AbstractBlock
{
	AbstractLineGraph graph;

    public LineGraph(Map map) throws SAXException {
		super(map);
		if(getTag().equals("linegraph"))
			graph = new org.galteza.graph.LineGraph();
		else if(getTag().equals("areagraph"))
			graph = new AreaGraph();
		if(getAttribute(Atts.WIDTH) == null || getAttribute(Atts.HEIGHT) == null)
			document.error("Must specify width and height for <"+getTag()+">");
    }

	public float setWidth(float f) throws SAXException {
		setEdges(f);
		// Width defaults to the space offered minus edges. Height defaults to the parent's height
		// minus the parent's edges, floored at 0, so a parent 200 high with 20 of edges gives 180.
		w = getNumAttribute(Atts.WIDTH,f-edgew());
		h = getNumAttribute(Atts.HEIGHT,getParent() instanceof AbstractBlock ?
						Math.max(0,getParent().getNumAttribute(Atts.HEIGHT,0)-((AbstractBlock)getParent()).edgeh()) : 0);
		if(w==0 || h==0)
			document.error("Must specify width and height for <"+getTag()+">");
		// The attributes give the inner size, and adding the edges makes w and h the outer box:
		// width 300 with 10 of edges returns 310.
		w += edgew();
		h += edgeh();	
		return w;
	}
	public float setHeight() { return h; }
	/**
	 * Both width queries rerun layout, so they report the same outer width as setWidth.
	 */
	public float getMCW(float f) throws SAXException { return setWidth(f); }
	public float getOCW(float f) throws SAXException { return setWidth(f); }
	/**
	 * Returning itself keeps the graph whole instead of dividing it.
	 */
	public AbstractBlock split(float h) { return this; }

	void draw() throws SAXException 
	{
		if(debug) debugLog("in LineGraph.draw: "+kids.size()+" kids");
		Locale locale = getLocale();
		Locale oldlocale = null;
		if(locale!=null) {
			oldlocale = document.getPDF().getLocale();
			document.getPDF().setLocale(locale);
		}

		if(drawBackground()) {
			int xx1 =(int)(x + ml + pl + bl);
			int yy1 = (int)(y + mt + pt + bt);
			int xx2 = (int)(x + w - mr - pr - br);
			int yy2 = (int)(y + h - mb - pb - bb);
			// This call and the matching one after render bracket the graph drawing, so they must
			// stay paired.
			page.setCanvas(0,0,page.getWidth(),page.getHeight(),24,0);
			// PDFOutput takes y from the page bottom, so the box's y values are flipped: a page
			// height of 800 and a top of 100 give 700.
			PDFOutput go = new PDFOutput(page,xx1,page.getHeight()-yy1,xx2,page.getHeight()-yy2);
			PieGraph.applyGraphOptions(this,(Graph)graph,go);
			PieGraph.applyAxesOptions(this,(AxesGraph)graph,go);
			PieGraph.applyLineOptions(this,graph,go);
        if (graph instanceof AreaGraph) {
            if (hasAttribute(Atts.CUMULATIVE)) {
                ((AreaGraph)graph).optionCumulative(getBooleanAttribute(Atts.CUMULATIVE));
            }
			if (hasAttribute(Atts.DRAW_SEGMENTS)) {
                ((AreaGraph)graph).optionSegments(getBooleanAttribute(Atts.DRAW_SEGMENTS));
            }
        } else {
                if (hasAttribute(Atts.LINE_THICKNESS)) {
                    ((org.galteza.graph.LineGraph)graph)
                        .optionLineThickness(getNumAttribute(Atts.LINE_THICKNESS));
                }
            }
			for(int i=0;i<kids.size();i++) {
				GraphCurve c = (GraphCurve)kids.get(i);
				String name = c.getName();
				Color color = c.getColor();
				Curve curve = c.getCurve();
				if(curve!=null) {
					if(color==null) {
						graph.setCurve(name,curve);
					} else {
						graph.setCurve(name,curve,color);
					}
				
					if (graph instanceof org.galteza.graph.LineGraph) {
						((org.galteza.graph.LineGraph)graph).setCurveMarker(name, c.getMarker());
					}
				}
			}
			go.render(graph);
			page.setCanvas(0,0,page.getWidth(),page.getHeight(),24,1);
		}
		postDrawBackground();
		if(oldlocale!=null)
			document.getPDF().setLocale(oldlocale);
		if(debug) debugLog("out LineGraph.draw");
	}
}

/*
 * Wraps a graph object from the graph library, chooses the bar-graph variant from the element's
 * tag, and lays it out as a fixed-size block that never splits. setWidth fixes w and h from the
 * width and height attributes plus the edges. draw turns the content area into a PDFOutput,
 * applies the shared graph, axes and bar options, feeds each child data element into the graph
 * according to its variant, and renders it. A locale attribute replaces the PDF's locale while
 * drawing and is restored afterwards.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.DepthBarGraph;
import org.galteza.graph.FloatingBarGraph;
import org.galteza.graph.MultiBarGraph;
import org.galteza.graph.TowerBarGraph;
import org.galteza.graph.output.PDFOutput;
import org.xml.sax.SAXException;

/**
 * &lt;bargraph&gt; and its related elements. Produces a bar graph.
 * @see org.galteza.graph.BarGraph
 */
class BarGraph extends AbstractBlock
{
	/**
	 * Set once in the constructor from the tag, and filled with data only in draw.
	 */
	AbstractBarGraph graph;

    public BarGraph(Map atts) throws SAXException
	{
		super(atts);

        // Any tag other than these five leaves graph null.
        if (getTag().equals("bargraph"))
            graph = new org.galteza.graph.BarGraph();
        else if (getTag().equals("towerbargraph"))
            graph = new TowerBarGraph();
        else if (getTag().equals("depthbargraph"))
            graph = new DepthBarGraph();
        else if (getTag().equals("multibargraph"))
            graph = new MultiBarGraph();
        else if (getTag().equals("floatingbargraph"))
            graph = new FloatingBarGraph();

		if (getAttribute(Atts.WIDTH) == null || getAttribute(Atts.HEIGHT) == null)
			document.error("Must specify width and height for <" + getTag() + ">");
	}

	public float setWidth(float avail) throws SAXException
	{
		setEdges(avail);
		// Width defaults to the available width minus this block's own edges.
		w = getNumAttribute(Atts.WIDTH, avail - edgew());
		// Height defaults to the parent's height attribute minus the parent's edges, clamped at 0,
		// or to 0 when the parent is not a block. Example: a parent with height 200 and edges
		// totalling 20 gives a default of 180.
		h = getNumAttribute(Atts.HEIGHT,
				(getParent() instanceof AbstractBlock) ?
				Math.max(0, ((AbstractBlock)getParent()).getNumAttribute(Atts.HEIGHT,0) - ((AbstractBlock)getParent()).edgeh()) : 0);
		// A size that is still 0 is reported as an error; the edges are then added, so w and h
		// become outer sizes.
		if (w == 0 || h == 0)
			document.error("Must specify width and height for <" + getTag() + ">");
		w += edgew();
		h += edgeh();
		return w;
	}

	public float setHeight()
	{
		return h; 
	}

	public float getMCW(float f) throws SAXException
	{
		return setWidth(f);
	}

	public float getOCW(float f) throws SAXException
	{
		return setWidth(f);
	}

	public AbstractBlock split(float h)
	{
		return this;
	}

	void draw() throws SAXException
	{
		if (debug)
			debugLog("in BarGraph.draw: " + kids.size() + " kids");
		Locale locale = getLocale();
		Locale oldLocale = null;
		// The old locale is kept only when one is replaced, so the restore at the end runs only in
		// that case.
		if (locale != null)
		{
			oldLocale = document.getPDF().getLocale();
			document.getPDF().setLocale(locale);
		}

		if (drawBackground())
		{
			// gx and gy are the content area's left and top; gw and gh are its right and bottom
			// coordinates, not sizes.
			int gx = (int)(x + ml + pl + bl);
			int gy = (int)(y + mt + pt + bt);
			int gw = (int)(x+w - mr - pr - br);
			int gh = (int)(y+h - mb - pb - bb);
			// This call, with 0 as its last argument, and the matching call with 1 after render
			// bracket the graph drawing.
			page.setCanvas(0,0,page.getWidth(),page.getHeight(),24, 0);
            // The vertical values are passed as page height minus the layout coordinates.
            PDFOutput output = new PDFOutput(page, gx, page.getHeight() - gy, gw, page.getHeight() - gh);

			// Options are set on the graph before any data is added and before render; the
			// AxesGraph cast requires every variant chosen above to be one.
			PieGraph.applyGraphOptions(this, graph, output);
			PieGraph.applyAxesOptions(this, (AxesGraph)graph, output);
			PieGraph.applyBarOptions(this, graph, output);

            if (graph instanceof DepthBarGraph) {
                if (hasAttribute(Atts.KEY_ON_X))
                    ((DepthBarGraph) graph).optionKeyOnX(getBooleanAttribute(Atts.KEY_ON_X));
            } else if (graph instanceof FloatingBarGraph) {
                if (hasAttribute(Atts.DEFAULT_COLORS))
                {
                    // The first default color becomes MIN; the second becomes MAX, or the first is
                    // used again when only one color is given.
                    Color[] colors = (Color[]) getAttribute(Atts.DEFAULT_COLORS);
                    if (colors.length > 0) {
                        ((FloatingBarGraph) graph).setColor("MIN", colors[0]);
                        ((FloatingBarGraph) graph).setColor("MAX", colors[colors.length > 1 ? 1 : 0]);
                    }
                }
            }

			// Every kid is cast to GraphData. Its name attribute names the bar, and Atts.NAME2
			// supplies the second key, which is empty when absent.
			for (int k = 0; k < kids.size(); k++)
			{
				GraphData node = (GraphData)kids.get(k);
                String name = node.getStringAttribute(Atts.NAME);

                String key = node.getStringAttribute(Atts.NAME2);
                if (key==null) key="";
                // Only the first matching instanceof branch runs. The plain bar graph takes just
                // the name, while the other variants take name and key; values are parsed with
                // Double.parseDouble.
                if (graph instanceof org.galteza.graph.BarGraph) {
                    if (node.hasAttribute(Atts.COLOR))
                        ((org.galteza.graph.BarGraph) graph).setColor(name, node.getColorAttribute(Atts.COLOR));
                    if (node.hasAttribute(Atts.VALUE))
                        ((org.galteza.graph.BarGraph) graph).set(name, Double.parseDouble(node.getStringAttribute(Atts.VALUE)));
                } else if (graph instanceof DepthBarGraph) {
                    if (node.hasAttribute(Atts.COLOR))
                        ((DepthBarGraph) graph).setColor(name, node.getColorAttribute(Atts.COLOR));
                    if (node.hasAttribute(Atts.VALUE))
                        ((DepthBarGraph) graph).set(name, key, Double.parseDouble(node.getStringAttribute(Atts.VALUE)));
                } else if (graph instanceof MultiBarGraph) {
                    if (node.hasAttribute(Atts.COLOR))
                        ((MultiBarGraph) graph).setColor(name, node.getColorAttribute(Atts.COLOR));
                    if (node.hasAttribute(Atts.VALUE))
                        ((MultiBarGraph) graph).set(name, key, Double.parseDouble(node.getStringAttribute(Atts.VALUE)));
                } else if (graph instanceof TowerBarGraph) {
                    if (node.hasAttribute(Atts.COLOR))
                        ((TowerBarGraph) graph).setColor(name, node.getColorAttribute(Atts.COLOR));
                    if (node.hasAttribute(Atts.VALUE))
                        ((TowerBarGraph) graph).set(name, key, Double.parseDouble(node.getStringAttribute(Atts.VALUE)));
                } else if (graph instanceof FloatingBarGraph) {
                    if (node.hasAttribute(Atts.COLOR)) {
                        ((FloatingBarGraph) graph).setColor(name, node.getColorAttribute(Atts.COLOR));
                    }
                    // A floating bar needs all three of min, center and max. With only some
                    // present, a warning is logged and no values are set, though a color still
                    // applies.
                    if (node.hasAttribute(Atts.MIN_VALUE)||node.hasAttribute(Atts.MAX_VALUE)||node.hasAttribute(Atts.MID_VALUE)) {
                        if (! node.hasAttribute(Atts.MIN_VALUE)||!node.hasAttribute(Atts.MAX_VALUE)||!node.hasAttribute(Atts.MID_VALUE)) {
                            document.warning("<" + node.getTag() + "> element must have min-value, center-value and max-value specified for <" + getTag() + ">");
                        }
                        else {
                            ((FloatingBarGraph) graph).set(name, Double.parseDouble(node.getStringAttribute(Atts.MIN_VALUE)),Double.parseDouble(node.getStringAttribute(Atts.MID_VALUE)),Double.parseDouble(node.getStringAttribute(Atts.MAX_VALUE)));
                        }
                    }
                }
			}

			output.render(graph);
			page.setCanvas(0,0,page.getWidth(),page.getHeight(),24, 1);
		}
		// Runs whether or not drawBackground returned true.
		postDrawBackground();
		if (oldLocale != null)
			document.getPDF().setLocale(oldLocale);
		if (debug)
			debugLog("out BarGraph.draw");
	}
}

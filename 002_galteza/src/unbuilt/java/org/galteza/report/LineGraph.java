/*
 * Renders a line graph or an area graph into a fixed-size rectangle on the page, choosing the type
 * from the element's tag. setWidth computes both the width and the height, so it must run before
 * setHeight reads h, and the block is never split. draw turns the block's inner box into a graph
 * output area. It applies the shared graph, axes and line options through PieGraph helpers, then
 * the type-specific options, and feeds in each child GraphCurve. After rendering it restores the
 * units and the PDF locale it changed.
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
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

/**
 * A block drawing a line graph or an area graph.
 */
class LineGraph extends AbstractBlock {
    /**
     * Set only when the tag matches one of the two entries checked in the constructor.
     */
    AbstractLineGraph graph;

    public LineGraph(Map atts) throws SAXException {
        super(atts);
        if (getTag().equals(strings[5])) {
            graph=new org.galteza.graph.LineGraph();
        } else if (getTag().equals(strings[3])) {
            graph=new AreaGraph();
        }
        // Both dimensions are required; a missing one is reported through document.error.
        if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null) {
            document.error(strings[4]+getTag());
        }
    }

    public float setWidth(float containerWidth) throws SAXException {
        setEdges(containerWidth);
        // Without a width attribute the graph fills the container minus this block's edges.
        // Example: container 500 and edges 20 give 480, which becomes 500 again once the edges are
        // added back below.
        w=getNumAttribute(Atts.WIDTH, containerWidth-edgew());
        if (hasAttribute(Atts.MIN_WIDTH)) {
            w=Math.max(w,getNumAttribute(Atts.MIN_WIDTH,containerWidth-edgew()));
        }
        // The height falls back to the parent's height attribute minus the parent's edges, clamped
        // at 0, or to 0 when the parent is not a block.
        h=getNumAttribute(Atts.HEIGHT,(getParent() instanceof AbstractBlock)?Math.max(0,getParent().getNumAttribute(Atts.HEIGHT,0)-((AbstractBlock)getParent()).edgeh()):0);
        // A zero size, whether set explicitly or left by a fallback, is reported as an error.
        if (w==0 || h==0) {
            document.error(strings[4]+getTag());
        }
        w+=edgew();
        h+=edgeh();
        // The minimum height is applied after the edges are added, so it bounds the outer height.
        h=Math.max(h,getNumAttribute(Atts.MIN_HEIGHT,0));
        return w;
    }

    /**
     * Returns the height computed by setWidth, so setWidth must have run first.
     */
    public float setHeight() {
        return h;
    }

    /**
     * Minimum and preferred widths coincide because the graph has one fixed size.
     */
    public float getMCW(float containerWidth) throws SAXException { return setWidth(containerWidth); }

    public float getOCW(float containerWidth) throws SAXException { return setWidth(containerWidth); }

    /**
     * Returns itself, so the graph stays whole instead of being divided at a break.
     */
    public AbstractBlock split(float atHeight) {
        return this;
    }

    void draw() throws SAXException {
        if (debug) {
            debugLog(strings[0]+kids.size()+strings[2]);
        }
        Locale currentLocale=null;
        // The PDF locale is swapped only when the element has a locale, and it is put back at the
        // end of draw.
        Locale locale=getLocale();
        if (locale!=null) {
            currentLocale=document.getPDF().getLocale();
            document.getPDF().setLocale(locale);
        }
        if (drawBackground()) {
            // Inner box: the left and top corners skip margin, padding and border, and the right
            // and bottom corners subtract all edges from the outer size; the int casts truncate
            // fractions.
            int gx1=(int)(x+ml+pl+bl);
            int gy1=(int)(y+mt+pt+bt);
            int gx2=(int)(x+w-edgew());
            int gy2=(int)(y+h-edgeh());
            // units are switched while the graph renders and restored afterwards
            m.setUnits(1f, 0);
            // The y values are subtracted from the page height, which flips the vertical axis for
            // the output.
            PDF2Output output=new PDF2Output(m, gx1, m.getHeight()-gy1, gx2, m.getHeight()-gy2);
            PieGraph.applyGraphOptions(this, (Graph)graph, output);
            PieGraph.applyAxesOptions(this, (AxesGraph)graph, output);
            PieGraph.applyLineOptions(this, graph, output);
            // Type-specific options are applied after the common ones, each only when its
            // attribute is present.
            if (graph instanceof AreaGraph) {
                if (hasAttribute(Atts.CUMULATIVE)) {
                    ((AreaGraph)graph).optionCumulative(getBooleanAttribute(Atts.CUMULATIVE));
                }
                if (hasAttribute(Atts.DRAW_SEGMENTS)) {
                    ((AreaGraph)graph).optionSegments(getBooleanAttribute(Atts.DRAW_SEGMENTS));
                }
            } else {
                if (hasAttribute(Atts.LINE_THICKNESS)) {
                    ((org.galteza.graph.LineGraph)graph).optionLineThickness(getNumAttribute(Atts.LINE_THICKNESS));
                }
            }
            // Each child is cast to GraphCurve; children with a null curve are skipped, and a null
            // color uses the setCurve form that takes no color.
            for (int i=0;i<kids.size();i++) {
                GraphCurve dss = (GraphCurve)kids.get(i);
                String name = dss.getName();
                Color color = dss.getColor();
                Curve curve = dss.getCurve();
                if (curve != null) {
                    if (color == null) {
                        graph.setCurve(name, curve);
                    } else {
                      graph.setCurve(name, curve, color);
                    }
                    // Markers apply only to line graphs.
                    if (graph instanceof org.galteza.graph.LineGraph) {
                        ((org.galteza.graph.LineGraph)graph).setCurveMarker(name, dss.getMarker());
                    }
                }
            }
            output.render(graph);
            // Restores the units switched above; it sits inside the branch because only that
            // branch changed them.
            m.setUnits(1f, 1);
        }
        postDrawBackground();
        // currentLocale is non-null only when a locale was swapped in above.
        if (currentLocale!=null) {
            document.getPDF().setLocale(currentLocale);
        }
        if (debug) {
            debugLog(strings[1]);
        }
    }
    private static String[] strings={
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= '\020';
        }
        return c;
    }
    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        char[] cs = c;
        for (int i = 0, n = cs.length; i < n; i++) {
            char j;
            switch(i%5) {
                case 0:
                j = 'S';
                break;
                case 1:
                j = 'R';
                break;
                case 2:
                j = '\026';
                break;
                case 3:
                j = '&';
                break;
                default:
                j = '\020';
                break;
            }
            cs[i] ^= j;
        }
        return (new String(cs)).intern();
    }

}

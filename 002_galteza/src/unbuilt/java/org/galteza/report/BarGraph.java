/*
 * Builds a bar chart block: the element's tag picks one of five org.galteza.graph bar graph
 * classes, the block is sized from its width and height attributes, and draw renders the graph
 * through a PDF2Output into the block's content area. Child elements, read as GraphData, supply
 * names, dataset names, colours and values, and each graph class takes them in its own way.
 * Options shared with other charts are applied through PieGraph's static helpers before the
 * children's data goes in. While drawing, the PDF's locale is swapped for the element's own and
 * put back afterwards, and split returns the block itself, so it is never divided.
 */
package org.galteza.report;

import java.awt.Paint;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.DepthBarGraph;
import org.galteza.graph.FloatingBarGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.MultiBarGraph;
import org.galteza.graph.TowerBarGraph;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

class BarGraph extends AbstractBlock {
    
    AbstractBarGraph graph;

    private static String[] tagNames = {decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    public BarGraph(Map newAtt) throws SAXException {
        super(newAtt);
        // Each tag is compared in turn and the first match decides the graph class that draw later
        // fills.
        if (getTag().equals(tagNames[3])) {
            graph = new org.galteza.graph.BarGraph();
        } else if (getTag().equals(tagNames[2])) {
            graph = new TowerBarGraph();
        } else if (getTag().equals(tagNames[5])) {
            graph = new DepthBarGraph();  
        } else if (getTag().equals(tagNames[1])) {
            graph = new MultiBarGraph();
        } else if (getTag().equals(tagNames[4])) {
            graph = new FloatingBarGraph();
        }
        // Both WIDTH and HEIGHT must be present; setWidth checks again that neither works out to
        // zero.
        if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null)
            document.error(tagNames[0]+getTag()+"");
    }

    @Override
    public float setWidth(float available) throws SAXException {
        setEdges(available);
        
        // Width is read against the space left inside the edges; MIN_WIDTH can only raise it, and
        // only when present.
        w = getNumAttribute(Atts.WIDTH, available-edgew());
        if (hasAttribute(Atts.MIN_WIDTH))
            w = Math.max(w, getNumAttribute(Atts.MIN_WIDTH, available-edgew()));
        // Height is read against the parent's HEIGHT less the parent's edges, floored at 0, when
        // the parent is an AbstractBlock, and against 0 otherwise; a parent of height 300 with 20
        // of edges gives 280.
        h = getNumAttribute(Atts.HEIGHT, (getParent() instanceof AbstractBlock) ? Math.max(0, getParent().getNumAttribute(Atts.HEIGHT, 0)-((AbstractBlock)getParent()).edgeh()) : 0);
        if (w==0 || h==0)
            document.error(tagNames[0]+getTag()+"");
        // Edges are added to give the outer size, so MIN_HEIGHT below is compared with the outer
        // height, not the plot height.
        w += edgew();
        h += edgeh();
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        return w;
    }

    public float setHeight() {
        return h;
    }

    @Override
    public float getMCW(float pageWidth) throws SAXException {
        return setWidth(pageWidth);
    }
    
    @Override
    public float getOCW(float pageWidth) throws SAXException {
        return setWidth(pageWidth);
    }

    // A graph is never split across pages
    public AbstractBlock split(float offset) {
        return this;
    }

    void draw() throws SAXException {
        if (debug)
            debugLog(tagNames[7]+kids.size()+tagNames[6]);
        // oldLocale stays null unless the element has its own locale, and only then is the PDF
        // locale restored at the end.
        Locale oldLocale = null;
        Locale newLocale = getLocale();
        if (newLocale!=null) {
            oldLocale = document.getPDF().getLocale();
            document.getPDF().setLocale(newLocale);
        }
         
        if (drawBackground()) {
            // The content corners are cut to whole units before being handed to the graph output.
            int x1 = (int)(x+ml+pl+bl);
            int y1 = (int)(y+mt+pt+bt);
            int x2 = (int)(x+w-edgew());
            int y2 = (int)(y+h-edgeh());
            
            // The unit setting of m is changed for the graph output and set back once render has
            // finished.
            m.setUnits(1.0f, 0);
            
            // The y values are taken from m.getHeight(), turning the block's top-down positions
            // into distances from the bottom.
            PDF2Output out = new PDF2Output(m, x1, m.getHeight()-y1, x2, m.getHeight()-y2);

            // Graph, axes and bar options are all applied before any data is added.
            PieGraph.applyGraphOptions(this, (Graph)graph, out);
            PieGraph.applyAxesOptions(this, (AxesGraph)graph, out);
            PieGraph.applyBarOptions(this, graph, out);
            
            // DepthBarGraph only elements
            if (graph instanceof DepthBarGraph) {
                if (hasAttribute(Atts.KEY_ON_X))
                    ((DepthBarGraph)graph).optionKeyOnX(getBooleanAttribute(Atts.KEY_ON_X));
            }
            
            // FloatingBarGraph only elements
            else if (graph instanceof FloatingBarGraph) {
                // The first default colour goes to one named element and the second to the other;
                // with only one colour given, both get the same one.
                if (hasAttribute(Atts.DEFAULT_COLORS)) {
                    Paint[] color = (Paint[])getAttribute(Atts.DEFAULT_COLORS);
                    if (color.length > 0) {
                        ((FloatingBarGraph)graph).setColor(tagNames[10], color[0]);
                        ((FloatingBarGraph)graph).setColor(tagNames[11], color[color.length > 1 ? 1 : 0]);
                    }
                }
            }
             
            for (int i=0; i < kids.size(); i++) {
                GraphData kid = (GraphData)kids.get(i);
                String name = kid.getStringAttribute(Atts.NAME);
                // A child with no NAME2 goes into the dataset "", so single-dataset charts need
                // not name one.
                String dataset = kid.getStringAttribute(Atts.NAME2);
                if (dataset==null)
                    dataset = "";
                // The plain bar graph ignores the dataset, and MultiBarGraph keys colours by
                // dataset while the others key them by name.
                if (graph instanceof org.galteza.graph.BarGraph) {
                    if (kid.hasAttribute(Atts.COLOR))
                        ((org.galteza.graph.BarGraph)graph).setColor(name, kid.getPaintAttribute(Atts.COLOR));
                    if (kid.hasAttribute(Atts.VALUE))
                        ((org.galteza.graph.BarGraph)graph).set(name, Double.parseDouble(kid.getStringAttribute(Atts.VALUE)));                    
                }
                else if (graph instanceof DepthBarGraph) {
                    if (kid.hasAttribute(Atts.COLOR))
                        ((DepthBarGraph)graph).setColor(name, kid.getPaintAttribute(Atts.COLOR));
                    if (kid.hasAttribute(Atts.VALUE))
                        ((DepthBarGraph)graph).set(name, dataset, Double.parseDouble(kid.getStringAttribute(Atts.VALUE)));    
                }
                else if (graph instanceof MultiBarGraph) {
                    if (kid.hasAttribute(Atts.COLOR))
                        ((MultiBarGraph)graph).setColor(dataset, kid.getPaintAttribute(Atts.COLOR));
                    if (kid.hasAttribute(Atts.VALUE))
                        ((MultiBarGraph)graph).set(name, dataset, Double.parseDouble(kid.getStringAttribute(Atts.VALUE)));
                }
                else if (graph instanceof TowerBarGraph) {
                    if (kid.hasAttribute(Atts.COLOR))
                        ((TowerBarGraph)graph).setColor(name, kid.getPaintAttribute(Atts.COLOR));
                    if (kid.hasAttribute(Atts.VALUE))
                        ((TowerBarGraph)graph).set(name, dataset, Double.parseDouble(kid.getStringAttribute(Atts.VALUE)));
                }
                else if (graph instanceof FloatingBarGraph) {
                    if (kid.hasAttribute(Atts.COLOR))
                        ((FloatingBarGraph)graph).setColor(name, kid.getPaintAttribute(Atts.COLOR));
                    // Floating bars need all three of MIN, MID and MAX; a partial set only raises
                    // a warning, and a child with none of them adds no value.
                    if (kid.hasAttribute(Atts.MIN_VALUE) || kid.hasAttribute(Atts.MAX_VALUE) || kid.hasAttribute(Atts.MID_VALUE)) {
                        if (kid.hasAttribute(Atts.MIN_VALUE) && kid.hasAttribute(Atts.MAX_VALUE) && kid.hasAttribute(Atts.MID_VALUE))
                            ((FloatingBarGraph)graph).set(name, Double.parseDouble(kid.getStringAttribute(Atts.MIN_VALUE)), Double.parseDouble(kid.getStringAttribute(Atts.MID_VALUE)), Double.parseDouble(kid.getStringAttribute(Atts.MAX_VALUE)));                  
                        else 
                            document.warning(""+kid.getTag()+tagNames[9]+getTag()+"");                        
                    }          
                }
            }
            
            out.render(graph);
            m.setUnits(1.0f, 1);
        }
        // postDrawBackground runs whether or not the background step allowed the graph to be
        // drawn.
        postDrawBackground();
        if (oldLocale!=null) {
            document.getPDF().setLocale(oldLocale);
        }
        if (debug)
            debugLog(tagNames[8]);
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 45;
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, m = chars.length; i < m; i++)
            chars[i] ^= (new int[] { 18, 105, 7, 9, 45, })[i % 5];
        return new String(chars).intern();
    }

}

/*
 * Lays out a fixed-size pie chart block on a PDF page and draws it, and provides static helpers
 * that turn a node's attributes into options on graph objects. The constructor requires width and
 * height attributes. setWidth resolves the outer size, and setHeight only returns the height
 * stored there, so setWidth must run first. draw computes the inner content box and wraps the page
 * in a PDFOutput. It then applies shared options, pie options and each child's slice data before
 * rendering. The static helpers read only the Node, Graph and PDFOutput they are given, never this
 * block's fields.
 */
package org.galteza.report;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.Style;
import org.galteza.graph.formatter.CurrencyFormatter;
import org.galteza.graph.formatter.DateFormatter;
import org.galteza.graph.formatter.FloatingPointFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.IntegerFormatter;
import org.galteza.graph.formatter.NullFormatter;
import org.galteza.graph.formatter.PercentageFormatter;
import org.galteza.graph.formatter.SimpleFormatter;
import org.galteza.graph.output.PDFOutput;
import org.galteza.util.MethodString;
import org.xml.sax.SAXException;

class PieGraph extends AbstractBlock {

    /**
     * Graph model created once in the constructor; draw configures it, fills it with slices and
     * renders it.
     */
    org.galteza.graph.PieGraph pieGraph;

    public PieGraph(Map atts) throws SAXException {
        super(atts);
        this.pieGraph = new org.galteza.graph.PieGraph();
        // Only checks that both attributes exist; setWidth separately rejects a resolved width or
        // height of zero.
        if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null)
            document.error("Must specify width and height for <"+getTag()+">");
    }
    
    public float setWidth(float aw) throws SAXException {
        setEdges(aw);
        // Width falls back to the available width minus this block's horizontal edges.
        w = getNumAttribute(Atts.WIDTH, aw-edgew());
        // Height falls back to the parent's HEIGHT attribute minus the parent's vertical edges,
        // clamped at 0, or 0 when the parent is not an AbstractBlock. For example, a parent height
        // of 200 with parent edges of 20 gives 180.
        h = getNumAttribute(Atts.HEIGHT, (!(getParent() instanceof AbstractBlock)) ? 0f : Math.max(0, getParent().getNumAttribute(Atts.HEIGHT,0f)-((AbstractBlock)getParent()).edgeh()));
        if (w==0 || h==0)
            document.error("Must specify width and height for <"+getTag()+">");
        // From here w and h are outer sizes that include edges; draw subtracts margins, padding
        // and borders again to find the chart area.
        w += edgew();
        h += edgeh();
        return w;
    }
    
    /**
     * Returns the h computed by setWidth without recomputing it.
     */
    public float setHeight() {
        return h;
    }

    /**
     * Minimum and optimal content widths are both the fixed width, so the block never shrinks or
     * grows to fit content.
     */
    public float getMCW(float aw) throws SAXException {
        return setWidth(aw);
    }


    public float getOCW(float aw) throws SAXException {
        return setWidth(aw);
    }
    
    /**
     * The chart is never divided across pages; the whole block is returned whatever height
     * remains.
     */
    public AbstractBlock split(float ah) {
        return this;
    }

    void draw() throws SAXException {
        if (debug)
            debugLog("in PieGraph.draw: "+ kids.size() + " kids");
        
        if (drawBackground()) {
            // Inner corners come from removing margin, padding and border on each side. For
            // example, x=10, ml=5, pl=2 and bl=1 give x0=18.
            int x0 = (int)(x+ml+pl+bl);
            int y0 = (int)(y+mt+pt+bt);
            int x1 = (int)(x+w-mr-pr-br);
            int y1 = (int)(y+h-mb-pb-bb);
            // Canvas is switched with a final argument of 0 before rendering and 1 after, so the
            // two setCanvas calls must stay paired around output.render.
            page.setCanvas(0,0,page.getWidth(),page.getHeight(),24,0);
            // Y values are flipped against the page height because PDF coordinates grow upward.
            // With a page height of 800, y0=100 becomes 700.
            PDFOutput output = new PDFOutput(page, x0, page.getHeight()-y0, x1, page.getHeight()-y1);
            // Shared options are applied before the pie-only options below.
            applyGraphOptions(this, pieGraph, output);
            if (hasAttribute(Atts.DISPLAY_ZEROS)) {
                pieGraph.optionDisplayZeros(getBooleanAttribute(Atts.DISPLAY_ZEROS));
            }
            if (hasAttribute(Atts.PIE_HEIGHT)) {
                pieGraph.optionHeight(getNumAttribute(Atts.PIE_HEIGHT));
            }
            if (hasAttribute(Atts.OTHER_PERCENTAGE)) {
                pieGraph.optionOtherPercentage(getNumAttribute(Atts.OTHER_PERCENTAGE));
            }
            if (hasAttribute(Atts.OTHER_LABEL)) {
                pieGraph.optionOtherLabel(getStringAttribute(Atts.OTHER_LABEL));
            }
            if (hasAttribute(Atts.OUTER_KEY_PERCENTAGE)) {
                pieGraph.optionOuterKeyPercentage(getNumAttribute(Atts.OUTER_KEY_PERCENTAGE));
            }
            if (hasAttribute(Atts.DISPLAY_PERCENTAGE)) {
                int displayMode = 0;
                // Interned so the == comparisons below compare content; any value other than
                // inline (2) or with-key (1) gives mode 0.
                String value = getStringAttribute(Atts.DISPLAY_PERCENTAGE).intern();
                if (value == "inline")
                    displayMode = 2;
                if (value == "with-key")
                    displayMode = 1;
                pieGraph.optionDisplayPercentage(displayMode);
            }
            // Every child is cast to GraphData, and its NAME is the key that ties its color, value
            // and extension to one slice. VALUE goes through Double.parseDouble, so a non-numeric
            // value throws NumberFormatException, which is not caught here.
            for (int j = 0; j < kids.size(); j++) {
                GraphData graphdata = (GraphData)kids.get(j);
                String name = graphdata.getStringAttribute(Atts.NAME);
                if (graphdata.hasAttribute(Atts.COLOR)) 
                    pieGraph.setColor(name, graphdata.getColorAttribute(Atts.COLOR));
                if (graphdata.hasAttribute(Atts.VALUE))
                    pieGraph.set(name, Double.parseDouble(graphdata.getStringAttribute(Atts.VALUE)));
                if (graphdata.hasAttribute(Atts.EXTEND))
                    pieGraph.extendSlice(name, graphdata.getNumAttribute(Atts.EXTEND, 100));
            }
            output.render(pieGraph);
            page.setCanvas(0,0,page.getWidth(),page.getHeight(),24,1);
        }
        // Runs whether or not drawBackground returned true.
        postDrawBackground();
        
        if (debug)
            debugLog("out PieGraph.draw");
    }

    /**
     * Returns null when neither color attribute is set and no grid applies. Only the zwall, ywall
     * and floor colors have a matching grid attribute. The grid text is matched
     * case-insensitively: "horiz" adds 5 and "vert" adds 10, so a value naming both gives 15. A
     * grid value containing neither word still creates a style, with grid 0.
     */
    static Style buildColorStyle(Node node, Graph graph, PDFOutput out, int colorAttr, int colorBorderAttr) throws SAXException {
        Style style = null;
        if (node.getAttribute(colorAttr) != null || node.getAttribute(colorBorderAttr) != null)
            style = new Style(node.getColorAttribute(colorAttr), node.getColorAttribute(colorBorderAttr));
        int gridAttr = -1;
        if (colorAttr == Atts.ZWALL_COLOR)
            gridAttr = Atts.ZWALL_GRID;
        else if (colorAttr == Atts.YWALL_COLOR)
            gridAttr = Atts.YWALL_GRID;
        else if (colorAttr == Atts.FLOOR_COLOR)
            gridAttr = Atts.FLOOR_GRID;
        if (gridAttr != -1) {
            String grid = node.getStringAttribute(gridAttr);
            if (grid!=null) {
                grid = grid.toLowerCase();
                int i = 0;
                if (grid.indexOf("horiz")>=0)
                    i+=5;
                if (grid.indexOf("vert")>=0)
                    i+=10;
                // A grid attribute alone is enough to create the style, so the grid flags have
                // somewhere to go.
                if (style == null)
                    style = new Style(node.getColorAttribute(colorAttr), node.getColorAttribute(colorBorderAttr));
                style.setGrid(i);
            }
        }
        return(style);
    }

    /**
     * Depends on attribute ids being laid out in sequence. familyAttr+0 to +4 are family, style,
     * weight, horizontal alignment and vertical alignment; rotateAttr+0 is rotation and +1 is
     * size. Italic or oblique gives 2 and bold adds 1, so bold italic is 3. Size falls back to the
     * node's FONT_SIZE, then to the page style's font size. The resolved document font is
     * registered in the output's font map under the same family and style.
     */
    static Style buildFontStyle(Node node, Graph graph, PDFOutput out, int rotateAttr, int familyAttr, int colorAttr) throws SAXException {
        Style style = new Style(node.getColorAttribute(colorAttr));
        String family = node.getStringAttribute(familyAttr+0);
        String thisstyle = node.getStringAttribute(familyAttr+1);
        int fontstyle = (thisstyle.indexOf("italic")>=0 || thisstyle.indexOf("oblique")>=0) ? 2 : 0;
        fontstyle += (node.getStringAttribute(familyAttr+2).indexOf("bold")>=0) ? 1 : 0;
        float size = node.getNumAttribute(rotateAttr+1, node.getNumAttribute(Atts.FONT_SIZE,node.page.getStyle().getFontSize()));
        out.setFontMap(family, fontstyle, node.document.getFont(family, fontstyle));
        
        style.setFont(family, fontstyle, size);
        String halign = node.getStringAttribute(familyAttr+3);
        String valign = node.getStringAttribute(familyAttr+4);
        // Alignment is set only when at least one direction is given. Vertical is BOTTOM 4, MIDDLE
        // 16, otherwise 1. Horizontal is OR'd in as CENTER 32, RIGHT 2, otherwise 8. For example,
        // MIDDLE with RIGHT gives 18, and CENTER with no vertical value gives 33.
        if (halign!=null || valign!=null) {
            int align;
            if ("BOTTOM".equalsIgnoreCase(valign))
                align = 4;
            else if ("MIDDLE".equalsIgnoreCase(valign))
                align = 16;
            else
                align = 1;
            if ("CENTER".equalsIgnoreCase(halign))
                align |= 32;
            else if ("RIGHT".equalsIgnoreCase(halign))
                align |= 2;
            else
                align |= 8;
            style.setAlign(align);
        }
        // Rotation is applied only when its attribute is present; otherwise the Style keeps its
        // own default.
        if (node.getAttribute(rotateAttr+0) != null)
            style.setRotate(node.getNumAttribute(rotateAttr+0));
        return(style);
    }

    static void applyGraphOptions(Node node, Graph graph, PDFOutput out) throws SAXException {
        if (node.hasAttribute(Atts.DEFAULT_COLORS))
            graph.setDefaultColors((Color[])node.getAttribute(Atts.DEFAULT_COLORS));
        // For pie graphs the YROTATION attribute feeds optionXRotation and XROTATION feeds
        // optionYRotation; other graphs map them directly.
        if (graph instanceof org.galteza.graph.PieGraph) {
            if (node.hasAttribute(Atts.YROTATION))
                graph.optionXRotation(node.getNumAttribute(Atts.YROTATION, 360));
            if (node.hasAttribute(Atts.XROTATION))
                graph.optionYRotation(node.getNumAttribute(Atts.XROTATION, 360));
        }
        else {
            if (node.hasAttribute(Atts.XROTATION))
                graph.optionXRotation(node.getNumAttribute(Atts.XROTATION, 360));
            if (node.hasAttribute(Atts.YROTATION))
                graph.optionYRotation(node.getNumAttribute(Atts.YROTATION, 360));
        }
        if (node.hasAttribute(Atts.ZROTATION))
            graph.optionZRotation(node.getNumAttribute(Atts.ZROTATION, 360));
        if (node.hasAttribute(Atts.OUTLINE_COLOR))
            graph.setDefaultBorderColor(node.getColorAttribute(Atts.OUTLINE_COLOR));
        if (node.hasAttribute(Atts.OUTLINE_WIDTH))
            graph.setDefaultLineThickness(node.getNumAttribute(Atts.OUTLINE_WIDTH));
        // Unrecognized key values keep the default 128. The -with-markers suffix adds 1 only for
        // LineGraph. For example, "right-with-markers" gives 257 on a line graph but 256 on a pie
        // graph.
        if (node.hasAttribute(Atts.DISPLAY_KEY)) {
            int disp = 128;
            String val = node.getStringAttribute(Atts.DISPLAY_KEY).intern();
            boolean marker = false;
            if (val.endsWith("-with-markers")) {
                marker = (graph instanceof org.galteza.graph.LineGraph);
                // Strips the 13-character suffix and interns again, because substring returns a
                // new string that == would not match.
                val = val.substring(0, val.length()-13).intern();
            }
            if (val == "none")
                disp = 0;
            if (val == "boxed-bottom" || val == "bottom")
                disp = 128;
            if (val == "boxed-right" || val == "right")
                disp = 256;
            if (val == "boxed-left" || val == "left")
                disp = 512;
            if (val == "boxed-top" || val == "top")
                disp = 1024;
            // Inner and outer key placements are only recognized for pie graphs; on other graphs
            // these values fall back to the earlier checks or the default.
            if (graph instanceof org.galteza.graph.PieGraph) {
                if (val == "flat-outer")
                    disp = 8;
                if (val == "rotated-outer")
                    disp = 10;
                if (val == "rotated-inner-flat-outer")
                    disp = 5;
                if (val == "rotated-inner-rotated-outer")
                    disp = 7;
                if (val == "flat-inner-rotated-outer")
                    disp = 6;
                if (val == "flat-inner-flat-outer")
                    disp = 4;
            }
            disp += (marker?1:0);
            graph.optionDisplayKey(disp);
        }
        // Key style and key box style are always set, even with no attributes; the box style may
        // be null.
        graph.optionKeyStyle(buildFontStyle(node, graph, out, Atts.KEY_ROTATE, Atts.KEY_FONT_FAMILY, Atts.KEY_COLOR));
        graph.optionKeyBoxStyle(buildColorStyle(node, graph, out, Atts.KEYBOX_COLOR, Atts.KEYBOX_BORDER_COLOR));
        if (node.hasAttribute(Atts.LIGHT_LEVEL))
            graph.setLightLevel(node.getIntAttribute(Atts.LIGHT_LEVEL));
        if (node.hasAttribute(Atts.LIGHT_VECTOR)) {
            try {
                // Expects three whitespace-separated integers, and extra tokens are ignored. Too
                // few tokens or a non-integer lands in the catch, which warns and leaves the light
                // vector unchanged.
                StringTokenizer st = new StringTokenizer(node.getStringAttribute(Atts.LIGHT_VECTOR));
                graph.setLightVector(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
            } catch (Exception e) {
                node.document.warning("Illegal light vector \""+node.getStringAttribute(Atts.LIGHT_VECTOR)+"\": ignored");
            }
        }
    }
    
    static void applyAxesOptions(final Node node, AxesGraph graph, PDFOutput out) throws SAXException {
        if (node.hasAttribute(Atts.XAXIS_AT_ZERO))
            graph.optionXAxisAtZero(node.getBooleanAttribute(Atts.XAXIS_AT_ZERO));
        if (node.hasAttribute(Atts.YAXIS_AT_ZERO))
            graph.optionYAxisAtZero(node.getBooleanAttribute(Atts.YAXIS_AT_ZERO));
        // Bar graphs never receive stretch-to-zero options.
        if (!(graph instanceof AbstractBarGraph)) {
            if (node.hasAttribute(Atts.X_STRETCH_TO_ZERO))
                graph.optionXStretchToZero(node.getBooleanAttribute(Atts.X_STRETCH_TO_ZERO));
            if (node.hasAttribute(Atts.Y_STRETCH_TO_ZERO))
                graph.optionYStretchToZero(node.getBooleanAttribute(Atts.Y_STRETCH_TO_ZERO));
        }
        if (node.hasAttribute(Atts.MIN_Y))
            graph.optionMinY(node.getNumAttribute(Atts.MIN_Y));
        if (node.hasAttribute(Atts.MAX_Y))
            graph.optionMaxY(node.getNumAttribute(Atts.MAX_Y));
        // Floor and wall styles are passed even when null, which happens when no color or grid
        // attributes are set.
        graph.optionFloorStyle(buildColorStyle(node, graph, out, Atts.FLOOR_COLOR, Atts.FLOOR_BORDER_COLOR));
        graph.optionYWallStyle(buildColorStyle(node, graph, out, Atts.YWALL_COLOR, Atts.YWALL_BORDER_COLOR));
        graph.optionZWallStyle(buildColorStyle(node, graph, out, Atts.ZWALL_COLOR, Atts.ZWALL_BORDER_COLOR));
        graph.optionAxisStyle(new Style(node.getColorAttribute(Atts.COLOR)));
        graph.optionBoxColor(node.getColorAttribute(Atts.BOX_COLOR));
        if (node.hasAttribute(Atts.XAXIS_LABEL))
            graph.optionXAxisLabel(node.getStringAttribute(Atts.XAXIS_LABEL));
        if (node.hasAttribute(Atts.YAXIS_LABEL))
            graph.optionYAxisLabel(node.getStringAttribute(Atts.YAXIS_LABEL));
        graph.optionXAxisLabelStyle(buildFontStyle(node, graph, out, Atts.XAXIS_LABEL_ROTATE, Atts.XAXIS_LABEL_FONT_FAMILY, Atts.XAXIS_LABEL_COLOR));
        graph.optionYAxisLabelStyle(buildFontStyle(node, graph, out, Atts.YAXIS_LABEL_ROTATE, Atts.YAXIS_LABEL_FONT_FAMILY, Atts.YAXIS_LABEL_COLOR));
        graph.optionXAxisStyle(buildFontStyle(node, graph, out, Atts.XAXIS_ROTATE, Atts.XAXIS_FONT_FAMILY, Atts.XAXIS_COLOR));
        graph.optionYAxisStyle(buildFontStyle(node, graph, out, Atts.YAXIS_ROTATE, Atts.YAXIS_FONT_FAMILY, Atts.YAXIS_COLOR));
        graph.optionZAxisStyle(buildFontStyle(node, graph, out, Atts.ZAXIS_ROTATE, Atts.ZAXIS_FONT_FAMILY, Atts.ZAXIS_COLOR));
        Formatter formatter = parseFormatter(node.getStringAttribute(Atts.YAXIS_FORMATTER), node);
        if (formatter != null) {
            graph.optionYFormatter(formatter);
            // Density is minimal 2, sparse 5, and 10 for anything else, including an absent
            // attribute. The Z formatter below gets no density.
            formatter.setDensity("minimal".equals(node.getStringAttribute(Atts.YAXIS_FORMATTER_DENSITY)) ? 2 : "sparse".equals(node.getStringAttribute(Atts.YAXIS_FORMATTER_DENSITY)) ? 5 : 10);
        }
        formatter = parseFormatter(node.getStringAttribute(Atts.XAXIS_FORMATTER), node);
        if (formatter != null) {
            graph.optionXFormatter(formatter);
            formatter.setDensity("minimal".equals(node.getStringAttribute(Atts.XAXIS_FORMATTER_DENSITY)) ? 2 : "sparse".equals(node.getStringAttribute(Atts.XAXIS_FORMATTER_DENSITY)) ? 5 : 10);
        }
        formatter = parseFormatter(node.getStringAttribute(Atts.ZAXIS_FORMATTER), node);
        if (formatter != null) {
            graph.optionZFormatter(formatter);
        }
    }
    
    /**
     * Returns null for a null or empty spec, or when parsing fails. Argument text is taken between
     * the opening parenthesis and the last character, so "currency(fr)" yields "fr". Only the
     * exact "integer()" is recognized; "integer(3)" falls through to the constructor lookup.
     */
    private static Formatter parseFormatter(String spec, Node node) throws SAXException {
        Formatter formatter = null;
        if (spec!=null && spec.length()>0) {
            Locale locale = node.document.getPDF().getLocale();
            try {
                if (spec.startsWith("currency(")) {
                    if (spec.equals("currency()")) {
                        formatter = new CurrencyFormatter(locale);
                    } else {
                        // Currency with an argument uses the node-resolved locale; the empty form
                        // uses the PDF's locale.
                        formatter = new CurrencyFormatter(node.getLocale(spec.substring(9, spec.length()-1)));
                    }
                } else if (spec.equals("integer()")) {
                    formatter = new IntegerFormatter();
                } else if (spec.startsWith("simple(")) {
                    // The pattern is given the document locale's symbols, so decimal and grouping
                    // characters follow that locale.
                    formatter = new SimpleFormatter(new DecimalFormat(spec.substring(7, spec.length()-1), new DecimalFormatSymbols(locale)));
                } else if (spec.startsWith("percentage(")) {
                    if (spec.equals("percentage()")) {
                        formatter = new PercentageFormatter();
                    } else {
                        formatter = new PercentageFormatter(Integer.parseInt(spec.substring(11,spec.length()-1)));
                    }
                } else if (spec.startsWith("floatingpoint(")) {
                    if (spec.equals("floatingpoint()")) {
                        formatter = new FloatingPointFormatter();
                    } else {
                        // Splits at the first comma, so "floatingpoint(2,4)" passes 2 and 4.
                        // Without a comma, indexOf gives -1, substring throws, and the outer catch
                        // turns this into an "Illegal formatter" warning with a null result.
                        formatter = new FloatingPointFormatter(Integer.parseInt(spec.substring(14, spec.indexOf(','))), Integer.parseInt(spec.substring(spec.indexOf(',')+1, spec.length()-1)));
                    }
                } else if (spec.startsWith("date(")) {
                    if (spec.equals("date()"))
                        spec = "date(dd MMM yyyy)";
                    formatter = new DateFormatter(new SimpleDateFormat(spec.substring(5, spec.length()-1), locale));
                } else if (spec.equals("none")) {
                    formatter = new NullFormatter();
                } else {
                    try {
                        // Any other spec is treated as a constructor expression. A null result or
                        // a failed cast is reported as "Unknown formatter", and formatter stays
                        // null.
                        formatter = (Formatter)MethodString.parseConstructor(spec);
                        if (formatter==null)
                            throw new Exception("No constructor matching \""+spec+"\"");
                    } catch (Exception e) {
                        node.document.warning("Unknown formatter", e);
                    }                    
                }
            } catch (SAXException e) {
                // SAXException is rethrown so document-level errors still stop processing; all
                // other failures become warnings.
                throw e;
            } catch (Exception e) {
                node.document.warning("Illegal formatter: \""+spec+"\"");
            }
        }
        return(formatter);
    }
    
    static void applyBarOptions(Node node, AbstractBarGraph graph, PDFOutput out) throws SAXException {
        if (node.hasAttribute(Atts.ROUND_BARS))
            graph.optionRoundBars(node.getBooleanAttribute(Atts.ROUND_BARS));
        if (node.hasAttribute(Atts.BAR_DEPTH))
            graph.optionBarDepth(node.getNumAttribute(Atts.BAR_DEPTH, 1));
        if (node.hasAttribute(Atts.BAR_WIDTH))
            graph.optionBarWidth(node.getNumAttribute(Atts.BAR_WIDTH, 1));
        if (node.hasAttribute(Atts.DISPLAY_BARVALUES)) {
            // Matched case-insensitively: top gives 2, middle 1, and any other value 0.
            String s = node.getStringAttribute(Atts.DISPLAY_BARVALUES).toLowerCase();
            if (s.equals("top"))
                graph.optionDisplayValue(2);
            else if (s.equals("middle"))
                graph.optionDisplayValue(1);
            else
                graph.optionDisplayValue(0);
        }
    }

    /**
     * Each line option is set only when its attribute is present, so the graph's own defaults
     * apply otherwise.
     */
    static void applyLineOptions(Node node, AbstractLineGraph graph, PDFOutput out) throws SAXException {
        if (node.hasAttribute(Atts.MIN_X))
            graph.optionMinX(node.getNumAttribute(Atts.MIN_X));
        if (node.hasAttribute(Atts.MAX_X))
            graph.optionMaxX(node.getNumAttribute(Atts.MAX_X));
        if (node.hasAttribute(Atts.MAX_DATA_POINTS))
            graph.optionMaxDataPoints(node.getIntAttribute(Atts.MAX_DATA_POINTS));
        if (node.hasAttribute(Atts.FUNCTION_SMOOTHNESS))
            graph.optionFunctionSmoothness(node.getNumAttribute(Atts.FUNCTION_SMOOTHNESS));
        if (node.hasAttribute(Atts.CURVE_DEPTH))
            graph.optionCurveDepth(node.getNumAttribute(Atts.CURVE_DEPTH));
    }
}

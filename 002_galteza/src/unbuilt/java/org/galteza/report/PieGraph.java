/*
 * Lays out a fixed-size pie chart block on a report page and renders it through a PDF output
 * adapter. The same class also holds static helpers that the other graph blocks use to turn
 * element attributes into graph options. The constructor requires width and height attributes, and
 * setWidth computes the outer box. draw then maps that box to a PDF2Output and applies general
 * options through applyGraphOptions, then pie-only options, then one slice per GraphData child,
 * before a single render call. createStyle, createTextStyle and parseFormatter build Style and
 * Formatter objects from groups of attributes, and the keywords they compare against come from the
 * interned strings table at the end.
 */
package org.galteza.report;

import java.awt.Paint;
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
import org.galteza.graph.output.PDF2Output;
import org.galteza.pdf2.PDFFont;
import org.galteza.util.MethodString;
import org.xml.sax.SAXException;

/**
 * A report block wrapping a graph-library pie chart; it never splits, and its size is fixed once
 * setWidth has run.
 */
class PieGraph extends AbstractBlock {
  /**
   * Graph model filled in during draw; only the pie edge angle is set in the constructor, and
   * everything else is applied at draw time.
   */
  org.galteza.graph.PieGraph pieGraph = new org.galteza.graph.PieGraph();
  
  /**
   * Both dimensions must be given as attributes; a missing one is reported through document.error
   * together with the tag name.
   */
  public PieGraph(Map atts) throws SAXException {
    super(atts);
    pieGraph.setPieEdgeDegrees(3.0);
    if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null)
      document.error(strings[10]+getTag()+"");
  }

  /**
   * Computes the outer width and height, edges included, and stores them in w and h. Width falls
   * back to the offered width minus this block's edges. Height falls back to the parent's height
   * minus the parent's edges, never below 0, when the parent is a block. Example: offered 300,
   * edgew 20 and no width attribute give content 280, and 300 is stored and returned. A content
   * size of zero in either direction is reported before the edges are added.
   */
  public float setWidth(float w) throws SAXException {
    setEdges(w);
    this.w = getNumAttribute(Atts.WIDTH,w-edgew());
    if (hasAttribute(Atts.MIN_WIDTH))
      this.w = Math.max(this.w, getNumAttribute(Atts.MIN_WIDTH,w));
    h = getNumAttribute(Atts.HEIGHT, (getParent() instanceof AbstractBlock) ? Math.max(0, getParent().getNumAttribute(Atts.HEIGHT,0) - ((AbstractBlock)getParent()).edgeh()) : 0);
    if (this.w==0 || h==0)
      document.error(strings[10]+getTag()+"");
    this.w += edgew();
    this.h += edgeh();
    // The minimum height is compared with the height after edges are added, whereas the minimum
    // width was applied to the content width.
    h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
    return this.w;
  }
  
  /**
   * Height is already fixed by setWidth, so this only returns it and is meaningful only after
   * setWidth has run.
   */
  public float setHeight() {
    return h;
  }
  
  /**
   * Minimum and preferred widths are the same fixed width; each call also recomputes w and h as a
   * side effect.
   */
  public float getMCW(float w) throws SAXException {
    return setWidth(w);
  }
  public float getOCW(float w) throws SAXException {
    return setWidth(w);
  }
  
  /**
   * Returning itself means the chart is always placed whole and never divided across a page break.
   */
  public AbstractBlock split(float h) {
    return this;
  }
  
  void draw() throws SAXException {
    if (debug)
      debugLog(strings[35]+kids.size()+strings[33]);
    if (drawBackground()) {
      // Content box: the origin is shifted past the left and top margin, padding and border, and
      // the right and bottom sides come from subtracting the total edges from the outer size.
      int left = (int)(x+ml+pl+bl);
      int top = (int)(y+mt+pt+bt);
      int right = (int)(x+w-edgew());
      int bottom = (int)(y+h-edgeh());
      // Units are switched to (1,0) for the graph output and set back to (1,1) after rendering, so
      // the two calls must stay paired around the render.
      page.setUnits(1,0);
      // The vertical coordinates are converted by subtracting them from the page height before
      // they are handed to PDF2Output.
      PDF2Output out = new PDF2Output(page, left, page.getHeight()-top, right, page.getHeight()-bottom);
      applyGraphOptions(this, pieGraph, out);
      
      // Apply piegraph-specific attribs
      if (hasAttribute(Atts.DISPLAY_ZEROS))
        pieGraph.optionDisplayZeros(getBooleanAttribute(Atts.DISPLAY_ZEROS));
      if (hasAttribute(Atts.PIE_HEIGHT))
        pieGraph.optionHeight(getNumAttribute(Atts.PIE_HEIGHT));
      if (hasAttribute(Atts.OTHER_PERCENTAGE))
        pieGraph.optionOtherPercentage(getNumAttribute(Atts.OTHER_PERCENTAGE));
      if (hasAttribute(Atts.OTHER_LABEL)) 
        pieGraph.optionOtherLabel(getStringAttribute(Atts.OTHER_LABEL));
      if (hasAttribute(Atts.OUTER_KEY_PERCENTAGE))
        pieGraph.optionOuterKeyPercentage(getNumAttribute(Atts.OUTER_KEY_PERCENTAGE));
      if (hasAttribute(Atts.DISPLAY_PERCENTAGE)) {
        String disppercentage = getStringAttribute(Atts.DISPLAY_PERCENTAGE);
        int val = 0;
        int prec = 1;
        // An optional single-digit precision may follow in brackets
        if (disppercentage.charAt(disppercentage.length()-1)==')' && disppercentage.charAt(disppercentage.length()-3)=='(') {
          prec = disppercentage.charAt(disppercentage.length()-2)-'0';
          disppercentage = disppercentage.substring(0, disppercentage.length()-3);
        }
        if (disppercentage.equals(strings[36]))
          val = 16+prec;
        if (disppercentage.equals(strings[34]))
          val = 8+prec;
        pieGraph.optionDisplayPercentage(val);
      }
      
      // Now go through children and load up the graph data
      for (int i=0;i<kids.size();i++) {
        // Every child must be a GraphData element; each one names a slice and may set its colour,
        // value and extension independently of the others.
        GraphData gd = (GraphData)kids.get(i);
        String name = gd.getStringAttribute(Atts.NAME);
        if (gd.hasAttribute(Atts.COLOR))
          pieGraph.setColor(name, gd.getPaintAttribute(Atts.COLOR));
        if (gd.hasAttribute(Atts.VALUE))
          pieGraph.set(name, Double.parseDouble(gd.getStringAttribute(Atts.VALUE)));
        if (gd.hasAttribute(Atts.EXTEND))
          pieGraph.extendSlice(name, gd.getNumAttribute(Atts.EXTEND,100));
      }

      // And, draw (in one fell swoop!)      
      out.render(pieGraph);
      
      page.setUnits(1,1);
    }
    // Runs whether or not the background pass allowed the chart to be drawn.
    postDrawBackground();
    if (debug)
      debugLog(strings[37]);
  }

  /**
   * Returns null when neither colour attribute is present and no grid applies, and callers pass
   * that null straight to the option setters. The grid attribute is looked up only for the z-wall,
   * y-wall and floor colour attributes.
   */
  static Style createStyle(Node node, Graph graph, PDF2Output out, int bgatt, int fgatt) throws SAXException {
    Style style = null;
    if (node.getAttribute(bgatt)!=null || node.getAttribute(fgatt)!=null)
      style = new Style(node.getPaintAttribute(bgatt), node.getColorAttribute(fgatt));
   
    int gatt = -1;
    if (bgatt==Atts.ZWALL_COLOR)
      gatt = Atts.ZWALL_GRID;
    else if (bgatt==Atts.YWALL_COLOR)
      gatt = Atts.YWALL_GRID;
    else if (bgatt==Atts.FLOOR_COLOR)
      gatt = Atts.FLOOR_GRID;
    if (gatt!=-1) {
      String grid = node.getStringAttribute(gatt);
      if (grid!=null) {
        grid = grid.toLowerCase();
        int g = 0;
        // Grid flags add up: one keyword adds 5 and the other adds 10, so text containing both
        // gives 15. Matching uses substring search on the lower-cased text.
        if (grid.indexOf(strings[14])>=0)
          g += 5;
        if (grid.indexOf(strings[15])>=0)
          g += 10;
        // A grid alone still forces a Style, built from whatever colour attributes exist.
        if (style==null)
          style = new Style(node.getPaintAttribute(bgatt), node.getColorAttribute(fgatt));
        style.setGrid(g);
      }
    }
    return style;
  }
  
  /**
   * Builds a text Style from an attribute group. Family, weight, style and the two alignments sit
   * at fixed offsets from fontatt, and size sits at the attribute after rotateatt, so each group's
   * Atts constants must stay consecutive in that order.
   */
  static Style createTextStyle(Node node, Graph graph, PDF2Output out, int rotateatt, int fontatt, int fgatt) throws SAXException {
    // Offsets of the related attributes from the font-family and rotate attributes
    final int FAMILY=0, WEIGHT=1, STYLE=2, ALIGN_X=3, ALIGN_Y=4;
    final int ROTATE=0, SIZE=1;
    Style style = new Style(node.getPaintAttribute(fgatt));
    String fontfamily = node.getStringAttribute(fontatt+FAMILY);
    String fontweight = node.getStringAttribute(fontatt+WEIGHT);
    // Font style is a two-bit value: 2 when the weight contains either of two keywords, plus 1 for
    // the style keyword, giving a range of 0 to 3.
    int fontstyle = ((fontweight.indexOf(strings[3])>=0 || fontweight.indexOf(strings[8])>=0) ? 2 : 0) + (node.getStringAttribute(fontatt+STYLE).indexOf(strings[7])>=0 ? 1 : 0);
    // Size falls back from the group's own size attribute, to the general font-size attribute, and
    // then to the page style's font size.
    float fontsize = node.getNumAttribute(rotateatt+SIZE, node.getNumAttribute(Atts.FONT_SIZE, node.page.getStyle().getFontSize()));
    PDFFont font = node.document.getFont(fontfamily, fontstyle);
    if (font==null)
      node.document.error(strings[6]+fontfamily+"");
    // The font is registered with the output under the same family and style key that setFont
    // uses.
    out.setFontMap(fontfamily, fontstyle, font);
    style.setFont(fontfamily, fontstyle, fontsize);
    String align = node.getStringAttribute(fontatt+ALIGN_X);
    String valign = node.getStringAttribute(fontatt+ALIGN_Y);
    if (align!=null || valign!=null) {
      // The horizontal flag is 32, 2, or 8 by default, and the vertical flag is 4, 16, or 1 by
      // default; the two are ORed. Example: a horizontal value matching neither keyword, with no
      // vertical value, gives 8|1 = 9. equalsIgnoreCase treats a null value as no match.
      style.setAlign((strings[9].equalsIgnoreCase(align) ? 32 : strings[2].equalsIgnoreCase(align) ? 2 : 8) | (strings[4].equalsIgnoreCase(valign) ? 4 : strings[5].equalsIgnoreCase(valign) ? 16 : 1));
    }
    if (node.getAttribute(rotateatt+ROTATE)!=null)
      style.setRotate
        (node.getNumAttribute(rotateatt+ROTATE));
    return style;
  }

  // Apply graph options exclusive of axis options
  static void applyGraphOptions(Node node, Graph g, PDF2Output out) throws SAXException {
    
    // The attribute must already hold a Paint array, since it is cast rather than parsed.
    if (node.hasAttribute(Atts.DEFAULT_COLORS))
      g.setDefaultColors((Paint[])node.getAttribute(Atts.DEFAULT_COLORS));
      
    // On pie graphs the X and Y rotation attributes are swapped
    if (g instanceof org.galteza.graph.PieGraph) {
      // The 360 here is only the fallback argument of getNumAttribute.
      if (node.hasAttribute(Atts.YROTATION))
        g.optionXRotation(node.getNumAttribute(Atts.YROTATION,360));
      if (node.hasAttribute(Atts.XROTATION))
        g.optionYRotation(node.getNumAttribute(Atts.XROTATION,360));
    } else {
      if (node.hasAttribute(Atts.XROTATION))
        g.optionXRotation(node.getNumAttribute(Atts.XROTATION,360));
      if (node.hasAttribute(Atts.YROTATION))
        g.optionYRotation(node.getNumAttribute(Atts.YROTATION,360));
    }
    if (node.hasAttribute(Atts.ZROTATION))
      g.optionZRotation(node.getNumAttribute(Atts.ZROTATION,360));
    if (node.hasAttribute(Atts.OUTLINE_COLOR))
      g.setDefaultBorderColor(node.getColorAttribute(Atts.OUTLINE_COLOR));
    if (node.hasAttribute(Atts.OUTLINE_WIDTH))
      g.setDefaultLineThickness(node.getNumAttribute(Atts.OUTLINE_WIDTH));
      
    // keybox & key Style attribs
    if (node.hasAttribute(Atts.DISPLAY_KEY)) {
      // The value is interned so that the == tests below against the interned entries of strings
      // compare equal; a non-interned copy with the same text would fail every test.
      String dispkey = node.getStringAttribute(Atts.DISPLAY_KEY).intern();
      int val = 128;
      boolean islabels = false;
      // When the suffix is present it is cut off before matching, and only line graphs turn it
      // into the +1 added at the end.
      if (dispkey.endsWith(strings[30])) {
        dispkey = dispkey.substring(0,dispkey.length()-13).intern();
        islabels = (g instanceof org.galteza.graph.LineGraph);
      }
      // Later matches override earlier ones, and a value that matches nothing keeps 128. The
      // pie-only codes below replace the general ones. Example: a line graph with the suffix and a
      // keyword giving 256 passes 257.
      if (dispkey==strings[16])
        val = 0;
      if (dispkey==strings[29] || dispkey==strings[19])
        val = 128;
      if (dispkey==strings[17] || dispkey==strings[32])
        val = 256;
      if (dispkey==strings[28] || dispkey==strings[21])
        val = 512;
      if (dispkey==strings[26] || dispkey==strings[11])
        val = 1024;
      if (g instanceof org.galteza.graph.PieGraph) {
        if (dispkey==strings[24])
          val = 8;
        if (dispkey==strings[20])
          val = 10;
        if (dispkey==strings[25])
          val = 5;
        if (dispkey==strings[27])
          val = 7;
        if (dispkey==strings[18])
          val = 6;
        if (dispkey==strings[23])
          val = 4;
      }
      g.optionDisplayKey(val+(islabels ? 1 : 0));
    }
    // Key and key-box styles are set on every call, even without key attributes, and createStyle
    // may hand a null style here.
    g.optionKeyStyle(createTextStyle(node, g, out, Atts.KEY_ROTATE, Atts.KEY_FONT_FAMILY, Atts.KEY_COLOR));
    g.optionKeyBoxStyle(createStyle(node, g, out, Atts.KEYBOX_COLOR, Atts.KEYBOX_BORDER_COLOR));

    // Lighting effects
    if (node.hasAttribute(Atts.LIGHT_LEVEL)) {
      g.setLightLevel(node.getIntAttribute(Atts.LIGHT_LEVEL));
    }
    if (node.hasAttribute(Atts.LIGHT_VECTOR)) {
      try {
        // Expects three whitespace-separated integers, and extra tokens are ignored. Too few
        // tokens or a non-integer throw before setLightVector runs, so the problem is reported as
        // a warning and the vector is left as it was.
        StringTokenizer st = new StringTokenizer(node.getStringAttribute(Atts.LIGHT_VECTOR));
        g.setLightVector(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
      } catch (Exception e) {
        node.document.warning(strings[31]+node.getStringAttribute(Atts.LIGHT_VECTOR)+strings[22]);
      }
    }
    
  }
  
  // Apply axes options exclusive of graph Style ones
  static void applyAxesOptions(Node node, AxesGraph g, PDF2Output out) throws SAXException {

    if (node.hasAttribute(Atts.XAXIS_AT_ZERO))
      g.optionXAxisAtZero(node.getBooleanAttribute(Atts.XAXIS_AT_ZERO));
    if (node.hasAttribute(Atts.YAXIS_AT_ZERO))
      g.optionYAxisAtZero(node.getBooleanAttribute(Atts.YAXIS_AT_ZERO));
      
    // Stretch-to-zero options are never applied to bar graphs, even when the attributes are
    // present.
    if (!(g instanceof AbstractBarGraph)) {
      if (node.hasAttribute(Atts.X_STRETCH_TO_ZERO))
        g.optionXStretchToZero(node.getBooleanAttribute(Atts.X_STRETCH_TO_ZERO));
      if (node.hasAttribute(Atts.Y_STRETCH_TO_ZERO))
        g.optionYStretchToZero(node.getBooleanAttribute(Atts.Y_STRETCH_TO_ZERO));
    }
    
    if (node.hasAttribute(Atts.MIN_Y))
      g.optionMinY(node.getNumAttribute(Atts.MIN_Y));
    if (node.hasAttribute(Atts.MAX_Y))
      g.optionMaxY(node.getNumAttribute(Atts.MAX_Y));
    // Floor and wall styles go through createStyle, so their grid attributes are read too; the
    // axis style and box colour are set on every call.
    g.optionFloorStyle(createStyle(node, g, out, Atts.FLOOR_COLOR, Atts.FLOOR_BORDER_COLOR));
    g.optionYWallStyle(createStyle(node, g, out, Atts.YWALL_COLOR, Atts.YWALL_BORDER_COLOR));
    g.optionZWallStyle(createStyle(node, g, out, Atts.ZWALL_COLOR, Atts.ZWALL_BORDER_COLOR));
    g.optionAxisStyle(new Style(node.getColorAttribute(Atts.AXES_COLOR)));
    g.optionBoxColor(node.getColorAttribute(Atts.BOX_COLOR));
    if (node.hasAttribute(Atts.XAXIS_LABEL))
      g.optionXAxisLabel(node.getStringAttribute(Atts.XAXIS_LABEL));
    if (node.hasAttribute(Atts.YAXIS_LABEL))
      g.optionYAxisLabel(node.getStringAttribute(Atts.YAXIS_LABEL));
    g.optionXAxisLabelStyle(createTextStyle(node, g, out, Atts.XAXIS_LABEL_ROTATE, Atts.XAXIS_LABEL_FONT_FAMILY, Atts.XAXIS_LABEL_COLOR));
    g.optionYAxisLabelStyle(createTextStyle(node, g, out, Atts.YAXIS_LABEL_ROTATE, Atts.YAXIS_LABEL_FONT_FAMILY, Atts.YAXIS_LABEL_COLOR));
    g.optionXAxisStyle(createTextStyle(node, g, out, Atts.XAXIS_ROTATE, Atts.XAXIS_FONT_FAMILY, Atts.XAXIS_COLOR));
    g.optionYAxisStyle(createTextStyle(node, g, out, Atts.YAXIS_ROTATE, Atts.YAXIS_FONT_FAMILY, Atts.YAXIS_COLOR));
    g.optionZAxisStyle(createTextStyle(node, g, out, Atts.ZAXIS_ROTATE, Atts.ZAXIS_FONT_FAMILY, Atts.ZAXIS_COLOR));
    
    // Formatters
    Formatter yformatter = parseFormatter(node.getStringAttribute(Atts.YAXIS_FORMATTER), node);
    if (yformatter!=null) {
      g.optionYFormatter(yformatter);
      // Density is 2 or 5 for the two keywords and 10 otherwise, including when the density
      // attribute is absent; no density is set on the z formatter.
      yformatter.setDensity(strings[1].equals(node.getStringAttribute(Atts.YAXIS_FORMATTER_DENSITY)) ? 2 : strings[0].equals(node.getStringAttribute(Atts.YAXIS_FORMATTER_DENSITY)) ? 5 : 10);
    }
    Formatter xformatter = parseFormatter(node.getStringAttribute(Atts.XAXIS_FORMATTER), node);
    if (xformatter!=null) {
      g.optionXFormatter(xformatter);
      xformatter.setDensity(strings[1].equals(node.getStringAttribute(Atts.XAXIS_FORMATTER_DENSITY)) ? 2 : strings[0].equals(node.getStringAttribute(Atts.XAXIS_FORMATTER_DENSITY)) ? 5 : 10);
    }
    Formatter zformatter = parseFormatter(node.getStringAttribute(Atts.ZAXIS_FORMATTER), node);
    if (zformatter!=null) {
      g.optionZFormatter(zformatter);
    }
  }
  
  // Parse a formatter definition from an attribute value
  private static Formatter parseFormatter(String str, Node node) throws SAXException {
    // Returns null for a null or empty definition, or for one that fails to parse. Tests run in
    // order and the first match wins: fixed keywords use equals, while parameterised forms use
    // startsWith and then parse the text between a fixed start index and the final character.
    Formatter f = null;
    if (str!=null && str.length()>0) {
      // The document's PDF locale drives currency, decimal symbols and date names, unless a
      // currency definition names its own locale.
      Locale locale = node.document.getPDF().getLocale();
      try {
        if (str.startsWith(strings[50])) {
          if (str.equals(strings[48]))
            f = new CurrencyFormatter(locale);
          else 
            f = new CurrencyFormatter(Node.parseLocale(str.substring(9,str.length()-1),node.getLocale()));
        } else if (str.equals(strings[38])) {
          f = new IntegerFormatter();
        } else if (str.startsWith(strings[39])) {
          // The pattern goes to DecimalFormat with the locale's symbols; an invalid pattern throws
          // IllegalArgumentException, which ends up as a warning below.
          f = new SimpleFormatter(new DecimalFormat(str.substring(7,str.length()-1), new DecimalFormatSymbols(locale)));
        } else if (str.startsWith(strings[47])) {
          if (str.equals(strings[40]))
            f = new PercentageFormatter();
          else
            f = new PercentageFormatter(Integer.parseInt(str.substring(11,str.length()-1)));
        } else if (str.startsWith(strings[44])) {
          // The parameterised floating-point form takes two integers split at the first comma, the
          // first starting at index 14.
          if (str.equals(strings[42]))
            f = new FloatingPointFormatter();
          else
            f = new FloatingPointFormatter(Integer.parseInt(str.substring(14, str.indexOf(','))), Integer.parseInt(str.substring(str.indexOf(',')+1,str.length()-1)));
        } else if (str.startsWith(strings[51])) {
          // One date keyword is replaced by another stored definition before the pattern is cut
          // out starting at index 5.
          if (str.equals(strings[41]))
            str = strings[49];
          f = new DateFormatter(new SimpleDateFormat(str.substring(5,str.length()-1), locale));
        } else if (str.equals(strings[16])) {
          f = new NullFormatter();
        } else {
          try {
            // Any other text is treated as a constructor call parsed by MethodString; a null
            // result is turned into an exception, so both failures end in the same warning.
            f = (Formatter)MethodString.parseConstructor(str);
            if (f==null)
              throw new Exception(strings[43]+str+"");
          } catch (Exception e) {
            node.document.warning(strings[46], e);
          }
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        node.document.warning(strings[45]+str+"");
      }
    }
    return f;
  }
  
  // Apply bargraph options exclusive of graph Style ones
  static void applyBarOptions(Node node, AbstractBarGraph g, PDF2Output out) throws SAXException {
    if (node.hasAttribute(Atts.ROUND_BARS))
      g.optionRoundBars(node.getBooleanAttribute(Atts.ROUND_BARS));
    if (node.hasAttribute(Atts.BAR_DEPTH))
      g.optionBarDepth(node.getNumAttribute(Atts.BAR_DEPTH,1));
    if (node.hasAttribute(Atts.BAR_WIDTH))
      g.optionBarWidth(node.getNumAttribute(Atts.BAR_WIDTH,1));
    if (node.hasAttribute(Atts.DISPLAY_BARVALUES)) {
      // Matching is case-insensitive through toLowerCase, and an unrecognised value sets display
      // mode 0.
      String barvalue = node.getStringAttribute(Atts.DISPLAY_BARVALUES).toLowerCase();
      if (barvalue.equals(strings[11]))
        g.optionDisplayValue(2);
      else if (barvalue.equals(strings[13]))
        g.optionDisplayValue(1);
      else if (barvalue.equals(strings[12]))
        g.optionDisplayValue(3);
      else
        g.optionDisplayValue(0);
    }
  }
  
  // Apply linegraph options exclusive of graph Style ones
  static void applyLineOptions(Node node, AbstractLineGraph g, PDF2Output out) throws SAXException {
    // Each option is set only when its attribute is present; otherwise nothing is passed to the
    // graph.
    if (node.hasAttribute(Atts.MIN_X))
      g.optionMinX(node.getNumAttribute(Atts.MIN_X));
    if (node.hasAttribute(Atts.MAX_X))
      g.optionMaxX(node.getNumAttribute(Atts.MAX_X));
    if (node.hasAttribute(Atts.MAX_DATA_POINTS))
      g.optionMaxDataPoints(node.getIntAttribute(Atts.MAX_DATA_POINTS));
    if (node.hasAttribute(Atts.FUNCTION_SMOOTHNESS))
      g.optionFunctionSmoothness(node.getNumAttribute(Atts.FUNCTION_SMOOTHNESS));
    if (node.hasAttribute(Atts.CURVE_DEPTH))
      g.optionCurveDepth(node.getNumAttribute(Atts.CURVE_DEPTH));
  }
  
  /**
   * Keyword table referenced by index throughout. Each entry runs through toXorChars and then
   * decodeString at class load, and the interned results are what the identity tests in
   * applyGraphOptions rely on. Inserting or reordering entries shifts every index used above.
   */
  private static String[] strings = 
    {
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
     decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };
  
  // Decode a string according to XOR algorithm
  private static char[] toXorChars(String str) {    
    // Only a single-character input is changed, by XOR with 'C'; empty or longer input is returned
    // as its character array untouched.
    char[] chars = str.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 'C';
    return chars;
  }
  private static String decodeString(char[] src) {
    int len = src.length;
    for (int i=0; i<len; i++) {
      char c = src[i];
      // Each character is XORed with a key character chosen by index mod 5, so indices 0 and 5 use
      // 'l' and index 1 uses ';'. Because XOR is its own inverse, applying the same step twice
      // restores the input. The array is modified in place.
      src[i] = (char)(c ^ (i%5==0 ? 'l' : i%5==1 ? ';' : i%5==2 ? 'K' : i%5==3 ? '5' : 'C'));
    }
    // Interning returns one shared instance per distinct value, which is what makes == comparisons
    // against these entries valid.
    return new String(src).intern();
  }
}

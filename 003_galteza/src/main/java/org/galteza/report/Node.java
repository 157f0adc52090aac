/*
 * Represents one element of a report tree and holds its tag, id, class, computed styles through
 * ElementStyle, its list of kids and a doubly linked chain of siblings. The element constructor
 * takes an attribute map: it removes the reserved "__" keys, picks a display mode, and on the root
 * Document loads the default stylesheet before any styles are built. Drawing runs through the tree
 * in two passes, draw and then postdraw, switching the PDF locale for subtrees that set a
 * language. The tree-editing methods update the kids list and the sibling links together; sibling
 * links only join kids that are not absolute. getTextStyle and getGraphicsStyle turn attributes
 * into PDFStyle objects for rendering.
 */
package org.galteza.report;

import java.awt.Color;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.pdf.PDFFont;
import org.galteza.pdf.PDFImage;
import org.galteza.pdf.PDFPage;
import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

/**
 * <p>This is the superclass of every element. No node is directly an instance
 *    of this class - text runs are {@link CData} objects.
 */

abstract class Node implements Cloneable {

    /**
     * Set once when the class loads and shared by every node, so each debug line shows
     * milliseconds since then.
     */
    private static long startTime=System.currentTimeMillis();
    public static final float NOVAL = 0;
    public final Document document;
    private final String tagName;
    private final String id;
    private final String tagClass;

    /**
     * Holds one of the three DISPLAY_ constants below, fixed at construction; DISPLAY_NONE makes
     * addKid drop the node.
     */
    private byte displayMode;
    private static final byte DISPLAY_AUTO=0;
    private static final byte DISPLAY_ABSOLUTE=1;
    private static final byte DISPLAY_NONE=2;

    /**
     * A copy of the map as it was passed in, taken before the reserved keys are removed, so it
     * still contains __parent, __tag, id and class.
     */
    private final Map origAttributes;
    /**
     * Counts the clones made from this node and feeds the next "$n" segment of a clone's suffix.
     */
    private int cloneCount;
    /**
     * Built up across generations: the second clone of a node's first clone gets "$1$2". It tells
     * copies apart in toString and debug output.
     */
    private String cloneSuffix;
    
    private ElementStyle styles;
    private boolean pending;
    /**
     * Sibling links never point to an absolute kid unless addNodeAfter, addNodeBefore or
     * replaceWith put one there directly.
     */
    private Node parent, prevSibling, nextSibling;
    /**
     * Set through setPage, which pushes the value down to every kid. getTextStyle reads it for the
     * default font size, so it must be set before that call.
     */
    PDFPage page;
    protected List kids;
    public final boolean debug;

    /**
     * Shared by all nodes and all threads; debugLog raises it by 2 for each "in " message and
     * lowers it by 2 for each "out " message.
     */
    private static int debugIndent=0;
    
    /**
     * Constructor for CData text runs only; it copies debug and document from the parent. kids,
     * id, tag and cloneSuffix stay null, and isLeaf, setPage and clone handle a null kids list.
     */
    protected Node(Node parent) throws SAXException {
        if (!(this instanceof CData))
            throw new InternalError("CData constructor used with "+this.getClass());
        this.tagClass=this.tagName=this.id=null;
        this.debug=parent.debug;
        this.document=parent.document;
        this.parent=parent;
        this.displayMode = DISPLAY_AUTO;
        this.origAttributes=null;
    }
    
    /**
     * Element constructor. It changes the caller's map: the reserved keys are removed and what
     * remains is applied as inline styles. Any node other than a Document needs its Document under
     * "__document".
     */
    protected Node(Map attributes) throws SAXException {
        origAttributes=new HashMap(attributes);
        cloneSuffix="";
        cloneCount=0;
        if (this instanceof Document) {
            document=(Document)this;
        } else {
            document=(Document)(attributes.get("__document"));
        }
        parent = (Node)attributes.get("__parent");
        tagName = (String)attributes.get("__tag");
        id = (String)attributes.get("id");
        tagClass = (String)attributes.get("class");
        // Debugging is switched on by the mere presence of the "__debug" key, whatever its value.
        debug = (attributes.containsKey("__debug"));
        // These keys are removed before setInline so they are not treated as style properties.
        attributes.remove("__parent");
        attributes.remove("__document");
        attributes.remove("__tag");
        attributes.remove("__debug");
        attributes.remove("id");
        attributes.remove("class");
        this.nextSibling=prevSibling=null;
        kids=new ArrayList();
        // display:none wins over position:absolute when both are set.
        if ("none".equals(attributes.get("display"))) {
            displayMode=DISPLAY_NONE;
        }
        else if ("absolute".equals(attributes.get("position"))) {
            displayMode=DISPLAY_ABSOLUTE;
        }
        else {
            displayMode=DISPLAY_AUTO;
        }
        // The stylesheet must be parsed here because the ElementStyle built below reads
        // document.styleParser. Any exception while opening, reading or parsing it becomes an
        // InternalError.
        if (this instanceof Document) {
            try {
                InputStream is=Thread.currentThread().getContextClassLoader().getResourceAsStream("org/galteza/report/resources/report-1.0.css");
                try {
                    ((Document)this).styleParser=new StyleSheet();
                    ((Document)this).styleParser.parse(new InputStreamReader(is),null);
                } finally {
                    if (is!=null) {
                        is.close();
                    }
                }
            } catch (Exception e) {
                throw new InternalError("org/galteza/report/resources/report-1.0.css: "+e);
            }
        }
        // Requires document to be non-null; for the root it is this node itself.
        this.styles = new ElementStyle(this, document.styleParser);
        this.styles.setInline(attributes);
    }
    
    public final Node getParent() {
        return parent;
    }
    
    public final Node getPrevSibling() {
        return prevSibling;
    }
    
    public final Node getNextSibling() {
        return nextSibling;
    }
    

    public final String getTag() {
        return tagName;
    }
    
    public final boolean isAbsolute() {
        // A Page counts as absolute whatever its display attributes say.
        if (this instanceof Page) {
            return true;
        } else {
            return displayMode==DISPLAY_ABSOLUTE;
        }
    }
    
    public final String getId() {
        return id;
    }
    
    public final String getTagClass() {
        return tagClass;
    }
    
    public Body getBody() {
        return document.getBody();
    }
    
    public final boolean isLeaf() {
        // A null list means a CData node.
        return kids==null || kids.size()==0;
    }
    
    /**
     * Throws on an empty list, so check isLeaf first.
     */
    public final Node getFirstChild() {
        return (Node)kids.get(0);
    }
    
    public final Node getLastChild() {
        return (Node)kids.get(kids.size()-1);
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public final Map getOrigAttributes() {
        return origAttributes;
    }
    
    public final void squash() {
        styles.squash();
    }
    
    public final boolean hasAttribute(int att) throws SAXException {
        return styles.hasKey(att);
    }

    public final Object getAttribute(int att) throws SAXException {
        return styles.getObject(att);
    }

    public final URL getURLAttribute(int att) throws SAXException {
        return styles.getURL(att);
    }

    public final String getStringAttribute(int att) throws SAXException {
        return styles.getString(att);
    }

    public final boolean getBooleanAttribute(int att) throws SAXException {
        return styles.getBoolean(att);
    }

    public final float getNumAttribute(int att, float defval) throws SAXException {
        return styles.getNumber(att, defval);
    }

    public final byte getNumAttributeType(int att) throws SAXException {
        return styles.getNumberType(att);
    }

    public final float getNumAttribute(int att) throws SAXException {
        return styles.getNumber(att, 100);
    }

    /**
     * The cast truncates toward zero, so 12.9 becomes 12.
     */
    public final int getIntAttribute(int att) throws SAXException {
        return (int)styles.getNumber(att, 100);
    }

    public final Color getColorAttribute(int att) throws SAXException {
        return styles.getColor(att);
    }
    
    public final boolean isAttributeTransient(int att) {
        return styles.isTransient(att);
    }
    
    /**
     * Get the size of a specific image, taking account of DPI, HEIGHT and WIDTH attributes.
     * Returns a 2-element array, [width,height]
     */
    public final float[] getImageSize(int dpiAtt, int widthAtt, int heightAtt, PDFImage img) throws SAXException {
        // Starts from the image's own pixel size.
        float[] wh = new float[] { img.getWidth(), img.getHeight() };
        // The default of 72 gives a scale of 1. For example, a 300x150 image at 144 dpi becomes
        // 150x75. A dpi of 0 skips the scaling.
        float ddpi = getNumAttribute(dpiAtt, 72);
        if (ddpi != 0) {
            wh[0] *= 72f / ddpi;
            wh[1] *= 72f / ddpi;
            if (debug)
                debugLog("DPI SPECIFIED: w="+wh[0]+" h="+wh[1]+" ddpi="+ddpi);
        }
        // Each attribute defaults to the current value, so a missing or zero width or height
        // leaves that side unchanged. Width and height are set on their own, so giving only the
        // width does not keep the aspect ratio.
        float hwidth = getNumAttribute(widthAtt, wh[0]);
        if (hwidth != 0)
            wh[0] = hwidth;
        float hheight = getNumAttribute(heightAtt, wh[1]);
        if (hheight != 0)
            wh[1] = hheight;
        if (debug)
            debugLog("POST DPI SPECIFIED: w="+wh[0]+" h="+wh[1]+" ddpi="+hheight);
        return wh;
    }
    
    public final void setAttribute(int att, Object value) throws SAXException {
        styles.set(att, value);
    }

    public final void setAttribute(int att, float value) {
        styles.set(att, value);
    }
    
    public void addKid(Node kid) throws SAXException {
        // Hidden kids are not added at all, so they are neither drawn nor registered by id.
        if (kid.displayMode==DISPLAY_NONE) {
            return;
        }
        // Cuts both of the kid's existing sibling links first, so it cannot stay linked into an
        // old chain.
        if (kid.prevSibling!=null) {
            kid.prevSibling.nextSibling=null;
            kid.prevSibling=null;
        }
        if (kid.nextSibling!=null) {
            kid.nextSibling.prevSibling=null;
            kid.nextSibling=null;
        }
        int max=kids.size()-1;
        // Under an absolute parent such as a Page, no sibling links are made. Otherwise the new
        // kid, absolute or not, is linked after the last kid that is not absolute. For example,
        // with kids [A, abs B], a new C is linked after A.
        if (!isAbsolute()) {
            while (max>=0 && ((Node)kids.get(max)).isAbsolute()) {
                max--;
            }
            if (max>=0){
                kid.prevSibling=(Node)kids.get(max);
                kid.prevSibling.nextSibling=kid;
            }
        }
        if (kid.getId()!=null) {
            document.registerID(kid.getId(), kid);
        }
        kid.parent=this;
        // Styles are reset only after parent is assigned, so later lookups run against the new
        // parent.
        if (kid.styles!=null) {
            kid.styles.reset();
        }
        kids.add(kid);
    }

    public void addKidToPage(Node kid) throws SAXException {
        // The kid keeps its previous-sibling link unless every existing kid is absolute, which
        // includes an empty list. Unlike addKid, this method does not skip hidden kids, register
        // ids or reset styles.
        boolean sibling = true;
        for (int i=0; i<this.kids.size(); i++) {
            if (!((Node)kids.get(i)).isAbsolute()) {
                sibling = false;
                break;
            }
        }
        if (sibling && kid.prevSibling!=null) {
            kid.prevSibling.nextSibling=null;
            kid.prevSibling=null;
        }
        kid.parent=this;
        kids.add(kid);
    }
    
    void draw() throws SAXException {
        Locale lang = this.getLocale();
        Locale orig = null;
        // The locale is switched only for this subtree; the original is put back after all the
        // kids have drawn.
        if (lang!=null) {
          orig=document.getPDF().getLocale();
          document.getPDF().setLocale(lang);
        }
        // The size is read once, so kids added during drawing are not drawn in this pass.
        int size=kids.size();
        for (int j=0; j<size; j++) {
            ((Node)kids.get(j)).draw();
        } 
        if (orig!=null) {
          document.getPDF().setLocale(orig);
        }
    }
    
    /**
     * Get Java {@link Locale} representing this Node's language.
     * See {@link #getLocale(java.lang.String)} for details of appopriate language names
     */
    public Locale getLocale() throws SAXException {
        return getLocale(this.getStringAttribute(Atts.LANG));
    }

    
    /**
     * Convert RFC/3066 Language Codes to Java locales.
     * RFC/3066 Language Codes typically take the form "xx" or "xx-YY" (eg "en" or "en-UK"), while
     * Java Locales take the form "xx_YY" (eg "en_UK")
     */
    public Locale getLocale(String lang) throws SAXException {
        // Worked examples: "en-UK" gives en_GB; "fr_CA" gives fr_CA; "en-US-POSIX" keeps the first
        // five characters and uses POSIX as the variant; "en" takes its country from the PDF's
        // current locale. Only the first two characters become the language.
        Locale locale = null;
        if (lang!=null) {
          String c = document.getPDF().getLocale().getCountry();
          String v = null;
          if (lang.length()>5 && (lang.charAt(5)=='-' || lang.charAt(5)=='_')) {
             v = lang.substring(6);
             lang = lang.substring(0,5);
          }
          if (lang.length()==5 && (lang.charAt(2)=='-' || lang.charAt(2)=='_')) {
            c = lang.substring(3);
            if (c.equals("UK")) {
              c = "GB";
            }
          }
          String l = lang.substring(0,2);
          if (v!=null) {
            locale = new Locale(l, c, v);
          } else {
            locale = new Locale(l, c);
          }
        }
        return locale;
    }

    /**
     * A second pass over the same kids, run after draw.
     */
    void postdraw() throws SAXException {
        int size=kids.size();
        for (int j=0; j<size; j++) {
            ((Node)kids.get(j)).postdraw();
        }
    }
    
    final void debugLog(String s) {
        // "out " lowers the indent before printing and "in " raises it after, so a matching pair
        // prints at the same indent and anything between them is indented two more spaces.
        if (s.startsWith("out ")) {
            debugIndent-=2;
        }
        if (debugIndent<0) {
            System.out.println("WARNING: DEBUG INDENT<0: forcing to 0");
            debugIndent=0;
        }
        System.out.println("#BFR "+(System.currentTimeMillis()-startTime)+" "+indentPadding.substring(0,debugIndent)+getTag()+" ("+id+cloneSuffix+"): "+s);
        if (s.startsWith("in ")) {
            debugIndent+=2;
        }
    }
    
    public PDFStyle getTextStyle(float deftextindent) throws SAXException {
        
        if (debug) debugLog("in Node.getTextStyle");
        PDFStyle style = new PDFStyle();
        // Both strings must be non-null because toLowerCase is called on them directly.
        String s = getStringAttribute(Atts.FONT_STYLE).toLowerCase();
        String m = getStringAttribute(Atts.FONT_WEIGHT).toLowerCase();

        int fstyle = 0;
        // Substring tests on font-style: "outline" gives 1, "outline filled" gives 2, "invisible"
        // gives 3, and anything else gives 0.
        if (s.indexOf("outline")>=0) {
            if (s.indexOf("filled")>=0) {
                fstyle=2;
            } else {
                fstyle=1;
            }
        } else if (s.indexOf("invisible")>=0) {
            fstyle=3;
        }
        style.setFontStyle(fstyle);
        
        // Italic or oblique adds 2 and bold adds 1, and the sum picks the font variant; "italic"
        // with "bold" selects 3.
        int fattr=0;
        if (s.indexOf("italic")>=0 || s.indexOf("oblique")>=0)
            fattr=2;
        int fweight=0;
        if (m.equals("bold"))
            fweight=1;
        PDFFont font = document.getFont(getStringAttribute(Atts.FONT_FAMILY),fattr+fweight);
        float fontsize = getNumAttribute(Atts.FONT_SIZE, page.getStyle().getFontSize());
        style.setFont(font, fontsize);
        style.setTextIndent(getNumAttribute(Atts.TEXT_INDENT, deftextindent));
        // Letter spacing is turned into thousandths of the font size: 0.5 at size 10 gives 50.
        style.setTrackKerning(getNumAttribute(Atts.LETTER_SPACING, 0)*1000/fontsize);
        
        style.setFillColor(this.getColorAttribute(Atts.COLOR));
        style.setLineColor(this.getColorAttribute(Atts.OUTLINE_COLOR));
        // The first test uses a default of 1, so a missing outline-width passes. An explicit 0
        // skips the setter and keeps PDFStyle's own weighting.
        if (getNumAttribute(Atts.OUTLINE_WIDTH, 1)!=0)
            style.setLineWeighting(getNumAttribute(Atts.OUTLINE_WIDTH, style.getLineWeighting()));
        String align=getStringAttribute(Atts.ALIGN);
        if (align!=null) 
            style.setTextAlign("LEFT".compareToIgnoreCase(align)==0 ? 1 : "CENTER".compareToIgnoreCase(align)==0 ? 4 : "RIGHT".compareToIgnoreCase(align)==0 ? 2 : 8);      
        // Exact string matches, so text-decoration sets either underline or strike-out, never
        // both.
        style.setTextUnderline("underline".equals(this.getStringAttribute(Atts.TEXT_DECORATION)));
        style.setTextStrikeOut("line-through".equals(this.getStringAttribute(Atts.TEXT_DECORATION)));
        // When ElementStyle reports type 1, the value is divided by leading times font size to get
        // a multiple; 18 with a leading of 1.2 at size 10 gives 1.5. Otherwise the value is used
        // as is.
        if (getNumAttributeType(Atts.LINE_HEIGHT)==1) {
            style.setTextLineSpacing(getNumAttribute(Atts.LINE_HEIGHT, 0) / (style.getFont().getDefaultLeading() * style.getFontSize()));
        } else {
            style.setTextLineSpacing(getNumAttribute(Atts.LINE_HEIGHT, style.getTextLineSpacing()));
        }
        if (hasAttribute(Atts.JUSTIFICATION_RATIO)) {
            // Clamped to the range 0 to 1.
            style.setTextJustificationRatio(Math.max(0, Math.min(1, getNumAttribute(Atts.JUSTIFICATION_RATIO))));
        }
        
        if (debug) debugLog("out Node.getTextStyle");
        return style;
    }
    
    public PDFStyle getGraphicsStyle(float w) throws SAXException {
        // Returns null when there is neither a background colour nor a border colour, so callers
        // must allow for a null style.
        if (getColorAttribute(Atts.BACKGROUND_COLOR)==null && getColorAttribute(Atts.BORDER_COLOR)==null) {
            return null;
        }
        PDFStyle style = new PDFStyle();
        style.setFillColor(this.getColorAttribute(Atts.BACKGROUND_COLOR));
        style.setLineColor(this.getColorAttribute(Atts.BORDER_COLOR));
        style.setLineWeighting(w);
        // Cap: round is 1, square is 2, anything else is 0. Join: round is 1, bevel is 2, anything
        // else is 0.
        style.setLineCap("round".equals(this.getAttribute(Atts.LINE_CAP)) ? 1 : "square".equals(this.getAttribute(Atts.LINE_CAP)) ? 2 : 0);
        style.setLineJoin("round".equals(this.getAttribute(Atts.LINE_JOIN)) ? 1 : "bevel".equals(this.getAttribute(Atts.LINE_JOIN)) ? 2 : 0);
        String dash=this.getStringAttribute(Atts.BORDER_STYLE);
        if (dash!=null) {
            if (dash.equals("solid")) {
              style.setLineDash(0,0,0);
            }
            else if (dash.equals("dotted")) {
              // Dotted styles use round caps on 0.01-long dashes so each dash shows as a dot. Gaps
              // scale with the width w: "dotted" at w=2 leaves 8 between dots.
              style.setLineCap(1);
              style.setLineDash(0.01f, 4*w, 0);
            }
            else if (dash.equals("dotted-narrow")) {
              style.setLineCap(1);
              style.setLineDash(0.01f, 2*w, 0);
            }
            else if (dash.equals("dotted-wide")) {
              style.setLineCap(1);
              style.setLineDash(0.01f, 10*w, 0);
            }
            else if (dash.equals("dashed")) {
              style.setLineDash(7*w, 7*w, 0);
            }
            else if (dash.equals("dashed-short")) {
              style.setLineDash(3*w, 3*w, 0);
            }
            else if (dash.equals("dashed-long")) {
              style.setLineDash(10*w, 10*w, 0);
            } else {
                // A custom style is "on,off,phase" as three integers; fewer tokens or a
                // non-integer leave the dash pattern unchanged.
                StringTokenizer st = new StringTokenizer((String)getAttribute(Atts.BORDER_STYLE),",");
                try {
                    style.setLineDash(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
                } catch (Exception e) {}
            }
        }
        return style;
    }
    
    public String toString() {
        return "<"+tagName+cloneSuffix+(id!=null ? " id="+id : "")+(tagClass!=null ? " class="+tagClass : "")+">";
    }
    
    public String dump() {
        return dumpIndented(0);
    }

    /**
     * Indents one space per level; elements without kids are written as self-closing tags.
     */
    private String dumpIndented(int ind) {
        String s="";
        String pad=indentPadding.substring(0,ind);
        if (this instanceof CData) {
            s+=pad+((CData)this).toLongString()+"\n";
        } else {
            if (kids.size()>0) {
                s+=pad+"<"+tagName+(id!=null ? " id=\""+id+"\"" : "")+(tagClass!=null ? " class=\""+tagClass+"\"" : "");
                s+=styles.dump()+">\n";
                for (Iterator i=kids.iterator(); i.hasNext(); ) {
                    s+=((Node)i.next()).dumpIndented(ind+1);
                }
                s+=indentPadding.substring(0,ind)+"</"+tagName+">\n";
            } else {
                s+=pad+"<"+tagName+(id!=null ? " id=\""+id+"\"" : "")+(tagClass!=null ? " class=\""+tagClass+"\"" : "");
                s+=styles.dump()+"/>\n";
            }
        }
        return s;
    }
    
    /**
     * A shallow copy: the copy gets its own styles bound to itself and its own kids list, but it
     * shares the kid nodes and the parent and sibling links with the original. The counter that is
     * raised belongs to the original, so successive clones get "$1", "$2" and so on.
     */
    public Object clone() {
        Object copy=null;
        try {
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        if (styles!=null) {
            ((Node)copy).styles=styles.clone((Node)copy);
        }
        if (kids!=null) {
            ((Node)copy).kids=new ArrayList(kids);
        }
        ((Node)copy).cloneSuffix = this.cloneSuffix+"$"+(++(this.cloneCount));
        return copy;
    }
    
    /**
     * Each kid is deep-cloned, has its links cleared, and is re-added through addKid. That
     * rebuilds the sibling chain and registers the copies' ids with the document again.
     */
    public Node deepclone() throws SAXException {
        Node copy=(Node)this.clone();
        if (kids!=null) {
            copy.kids=new ArrayList();
            for (int i=0, s=kids.size(); i<s; i++) {
                Node node=((Node)kids.get(i)).deepclone();
                node.nextSibling=null;
                node.prevSibling=null;
                copy.addKid(node);
            }
        }
        return copy;
    }
    
    public final URL toURL(String s) throws SAXException {
        if (s==null) {
            return null;
        }
        try {
            // Resolved against the document's base URL; a malformed result only logs a warning and
            // returns null.
            return new URL(document.getBaseURL(), s);
        } catch (MalformedURLException e) {
            document.warning("Illegal URL \""+s+"\" from \""+document.getBaseURL()+"\"");
            return null;
        }
    }

    /**
     * Update the PDFPage we draw to. This is used when a Node's content is being pushed to the
     * next page and they've already started drawing on this page.
     */
    public void setPage(PDFPage page2) {
        if (debug) {
            this.debugLog("in Node.setPage("+page2+")");
        }
        // Kids are only updated when this node's page changes, so a kid left on another page is
        // not touched if the parent already has page2.
        if (page2!=page) {
            page=page2;
            for (int i=0; kids!=null && i<kids.size(); i++) {
                ((Node)kids.get(i)).setPage(page2);
            }
        }
        if (debug) {
            this.debugLog("out Node.setPage");
        }
    }
    
    public void becomeFirstSibling() {
        // Clears the link from both ends.
        if (prevSibling!=null) {
            prevSibling.nextSibling=null;
            prevSibling=null;
        }
    }
    
    public void becomeLastSibling() {
        // Clears the link from both ends.
        if (nextSibling!=null) {
            nextSibling.prevSibling=null;
            nextSibling=null;
        }
    }

    public void addNodeAfter(Node node) {
        node.parent=parent;
        node.prevSibling=this;
        node.nextSibling=nextSibling;
        if (nextSibling!=null) {
            nextSibling.prevSibling=node;
        }
        nextSibling=node;
        // Inserts node into the kids list right after this node. If this node is not in its
        // parent's list, only the links change.
        ListIterator iter = parent.kids.listIterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o==this) {
                iter.add(node);
                break;
            }
        }
        return;
    }
    
    public void addNodeBefore(Node node) {
        node.parent=parent;
        node.nextSibling=this;
        node.prevSibling=prevSibling;
        if (prevSibling!=null) {
            prevSibling.nextSibling=node;
        }
        prevSibling=node;
        System.err.println("this="+this+" prev="+prevSibling+" next="+this.nextSibling);
        System.err.println("before="+node+" prev="+node.prevSibling+" next="+node.nextSibling);
        // Fast path for the first kid. Otherwise previous() steps back over this node, so add
        // inserts the new node in front of it.
        if (this==parent.kids.get(0)) {
            parent.kids.add(0,node);
            return;
        }
        ListIterator iter = parent.kids.listIterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o==this) {
                iter.previous();
                iter.add(node);
                break;
            }
        }
        return;
    }
    
    public void replaceWith(Node node) {
        // Takes over this node's links and list position. Unlike the array form, this method does
        // not set node.parent.
        node.prevSibling=prevSibling;
        if (prevSibling!=null) {
            node.prevSibling.nextSibling=node;
        }
        node.nextSibling=nextSibling;
        if (nextSibling!=null) {
            node.nextSibling.prevSibling=node;
        }
        ListIterator iter = parent.kids.listIterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o==this) {
                iter.remove();
                iter.add(node);
            }
        }
    }

    public void replaceWith(Node node1, Node node2) {
        // Chains node1 then node2 in place of this node. Their parent is left unchanged.
        node1.nextSibling=node2;
        node2.prevSibling=node1;
        node1.prevSibling=prevSibling;
        if (prevSibling!=null) {
            node1.prevSibling.nextSibling=node1;
        }
        node2.nextSibling=nextSibling;
        if (nextSibling!=null) {
            node2.nextSibling.prevSibling=node2;
        }
        ListIterator iter = parent.kids.listIterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o==this) {
                iter.remove();
                iter.add(node1);
                iter.add(node2);
            }
        }
    }

    public void replaceWith(Node[] nodes) {
        // Links the array into a chain before splicing it in; the array must have at least one
        // element.
        for (int i=0;i<nodes.length; i++) {
            if (i<nodes.length-1)
                nodes[i].nextSibling=nodes[i+1];
            if (i>0)
                nodes[i].prevSibling=nodes[i-1];
        }
        nodes[0].prevSibling=prevSibling;
        if (prevSibling!=null) {
            nodes[0].prevSibling.nextSibling=nodes[0];
        }
        nodes[nodes.length-1].nextSibling=nextSibling;
        if (nextSibling!=null) {
            nodes[nodes.length-1].nextSibling.prevSibling=nodes[nodes.length-1];
        }
        ListIterator iter = parent.kids.listIterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o==this) {
                iter.remove();
                for (int i=0;i<nodes.length; i++) {
                    // Each new node gets this node's parent.
                    nodes[i].parent=parent;
                    iter.add(nodes[i]);
                }
            }
        }
    }
    /**
     * Ordered so that Math.max in canSplitAfter picks the stronger request.
     */
    public static final int AUTO = 0;
    public static final int JOIN = 1;
    public static final int SPLIT = 2;
    
    /**
     * Returns one of Node.JOIN, Node.SPLIT or Node.AUTO - the styling properties for this
     * node determine whether it should pursue a pagination strategy which avoids splitting
     * between here and the next sibling. 
     */
    public final int canSplitAfter() throws SAXException {
        // Combines this node's page-break-after with the next sibling's page-break-before, and the
        // larger rank wins. "avoid" after with "always" before gives SPLIT. Any value other than
        // auto or avoid counts as SPLIT.
        if (debug) {
            debugLog("in canSplitAfter");
        }

        String v = getStringAttribute(Atts.PAGE_BREAK_AFTER);
        int rank = v==null || v.equals("auto") ? AUTO : v.equals("avoid") ? JOIN : SPLIT;
        if (nextSibling!=null) {
            v = nextSibling.getStringAttribute(Atts.PAGE_BREAK_BEFORE);
            rank = Math.max(rank, v==null || v.equals("auto") ? AUTO : v.equals("avoid") ? JOIN : SPLIT);
        }

        if (debug) {
            debugLog("out canSplitAfter: "+rank);
        }
        return rank;
    }
    
    /**
     * Does nothing at this level.
     */
    public void setXMP(String xmp) {
    }
    
    /**
     * Supplies the spaces for debugLog and dump indentation; its length limits how deep either can
     * indent.
     */
    private static String indentPadding="                                                                                                                         ";
}

package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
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

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A class in the <b>internal</b> markup representation.
 */
abstract class  Node implements Cloneable {

    /** The sides of the element, used to select a border.
     */
    public static final int BORDER_LEFT=0,BORDER_RIGHT=1,BORDER_TOP=2,BORDER_BOTTOM=3;
    private static long startTime = System.currentTimeMillis();
    
    /** Magic number for when an attribute does not have a value */
    public static final float NOVAL = 0.0f;

    private static final String[] NO_CLASSES = new String[0];
    
    /** The <code>Document</code> from which this element belongs */
    public final Document document;
    /** The element's tag */
    private final String tag;
    /** The element's ID, should be unique but not necessarily */
    private final String elementId;
    /** The element's classes */
    private final String[] tagClasses;
    /** If debugging has been turned on for this element */
    public final boolean debug;
    private final Map origAttributes;
    
    private byte cloneCount;
    private String cloneSuffix;
    private java.util.Locale locale;
    private Attributes attributes;
    /** The elements children */
    protected List kids;
    /** The element's parent */
    protected Node parent;
    private Node prevSibling, nextSibling;

    /** The page being drawn to */
    PDFPage page;

    private static int debugDepth = 0;
    private static String indentSpaces = decodeString(toXorChars(""));

    public static final int AUTO=0,JOIN=1,SPLIT=2,LEFT=3,RIGHT=4;

    /**
     * The constructor for CData nodes. Note we "fake" many of the important fields..
     */
    protected Node(Node parent) throws SAXException {
        if (!(this instanceof CData))
            throw new InternalError(stringTable[84]+getClass());
        this.document = parent.document;
        this.elementId = null;
        this.tag = null;
        this.tagClasses = NO_CLASSES;
        this.debug = parent.debug;
        this.origAttributes = null;
        this.parent = parent;
    }
        
    /**
     * The constructor for regular nodes.
     */
    protected Node(Map atts) throws SAXException {
        this.cloneSuffix = "";
        this.cloneCount = 0;
        if (this instanceof Body || this instanceof Page || this instanceof PageBreak) {
            origAttributes = new HashMap(atts);
        } else {
            origAttributes = null;
        }
        
        if (this instanceof Document) {
            this.document = (Document) this;
            document.css = (CSS) atts.get(stringTable[25]);
        } else {
            this.document = (Document) atts.get(stringTable[27]);
        }
        String elementId = (String) atts.get(stringTable[24]);
        String classList = (String) atts.get(stringTable[26]);
        this.tag = (String) atts.get(stringTable[29]);
        this.elementId = elementId == null ? null : elementId.intern();
        
        if (classList == null) {
            this.tagClasses = NO_CLASSES;
        } else {
            int startPos = 0;
            int endPos = classList.indexOf(' ');
            if (endPos < 0) {
                this.tagClasses = new String[] { classList.intern() };
            } else {
                List list = new ArrayList(5);
                while (true) {
                    String token = classList.substring(startPos, endPos).trim().intern();
                    if (!list.contains(token))
                        list.add(token);
                    startPos = endPos+1;
                    endPos = classList.indexOf(' ', startPos);
                    if (endPos < 0)
                        endPos = classList.length();
                    if (startPos > classList.length())
                        break;
                }
                this.tagClasses = (String[]) list.toArray(NO_CLASSES);
            }
        }
        this.debug = atts.containsKey(stringTable[28]);
        this.locale = (java.util.Locale) atts.get(stringTable[23]);
        atts.remove(stringTable[24]);
        atts.remove(stringTable[26]);
        nextSibling = prevSibling = null;
        kids = new ArrayList();
        attributes = new Attributes(this, document.css);
        attributes.setInline(atts);
    }

    /**
     * Set the attributes to the supplied source. Only relevant to
     * node types that serve as a source for other nodes.
     *
     * @param atts the attributes for this object
     * @exception SAXException if the attributes cannot be processed
     */
    public void setAttributes(Map atts) throws SAXException {
        if (atts.get(stringTable[87])!=null) {
            parent = (Node)atts.get(stringTable[87]);
            if (locale==null)
                locale = parent.locale;
        }
    }

    /**
     * Get the parent element, if it exists, <code>null</code> if not.
     */
    public final Node getParent() {
        return parent;
    }

    /**
     * Get the previous sibling, if it exists, <code>null</code> if not.
     */
    public final Node getPrevSibling() {
        return prevSibling;
    }

    /**
     * Get the next sibling, if it exists, <code>null</code> if not.
     */
    public final Node getNextSibling() {
        return nextSibling;
    }
    
    /**
     * Get the tag.
     */
    public final String getTag() {
        return tag;
    }
    
    /**
     * Returns <tt>true</tt> if this element is <i>absolutely</i>
     * positioned. Pages always are, character data never is.
     */
    public final boolean isAbsolute() throws SAXException {
        if (this instanceof Page) {
            return true;
        } else if (this instanceof CData) {
            return false;
        } else {
            return getStringAttribute(Atts.POSITION) == stringTable[60] || getStringAttribute(Atts.POSITION) == stringTable[59];
        }    
    }
    
    /**
     * Get this element's ID
     */
    public final String getId() {
        return elementId;
    }
    
    /**
     * Returns an array of strings containing the class names for this object.
     */
    public final String[] getTagClasses() {
    	return tagClasses;
    }
    
    /**
     * Get the <code>Body</code> element this Node is a part of
     */
    public Body getBody() {
        return document.getBody();
    }
    
    /**
     * Get the <code>Document</code> element this node is a part of
     */
    public final Document getDocument() {
        return document;
    }

    /**
     * Check if this element has no children
     */
    public final boolean isLeaf() {
        return (kids == null || kids.size() == 0);
    }

    /**
     * Get the first child element of this one
     */
    public final Node getFirstChild() {
        return (Node) kids.get(0);
    }

    /**
     * Get the last child element of this one
     */
    public final Node getLastChild() {
        return (Node) kids.get(kids.size()-1);
    }
    
    public final Map getOrigAttributes() {
        return this.origAttributes;
    }
    

    /**
     * Allow the node to freeze attributes that don't change. This can save space.
     */
    public final void squash() {
        attributes.squash();
    }
    
    /**
     * Return an attribute value or <b>null</b> if not set.
     *
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final Object getDirectAttribute(int id) {
        return attributes.getDirectObject(id);
    }
    
    /**
     * check if an attribute value is set.
     *
     * @param id the attribute to check
     * @returns true if the attribute has a value, false otherwise
     */
    public final boolean hasAttribute(int id) throws SAXException {
        return attributes.hasKey(id);
    }
    
    /**
     * Return an attribute value or <b>null</b> if not
     * set and not inherited, or its parent's value if not set but inherited.
     *
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final Object getAttribute(int id) throws SAXException {
        return attributes.getObject(id);
    }

    /**
     * Return an attribute's value as a URL, or <b>null</b> if not set.
     * If the attribute is inherited and not set, will return the parent's
     * value.
     *
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final URL getURLAttribute(int id) throws SAXException {
        return attributes.getURL(id);
    }

    /**
     * Return an attribute value as a string, or <b>null</b> if not set
     * and not inherited, or its parent's value if not set but inherited.
     *
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final String getStringAttribute(int id) throws SAXException {
        return attributes.getString(id);
    }

    /**
     * Return an attribute's value as a boolean, or <code>false</code>
     * if not set and not inherited, or its parent's value if not set but inherited.
     *
     * @param id the attribute to get
     * @returns its value as a boolean
     */
    public final boolean getBooleanAttribute(int id) throws SAXException {
        return attributes.getBoolean(id);
    }

    /**
     * Return an attribute value as a <code>float</code>, or <b>value</b> if
     * not set and not inherited, or its parent's value if not set but inherited.
     *
     * @param id the attribute to get
     * @param value the default value to set, instead of <b>null</b>
     * @returns the attribute value
     */
    public final float getNumAttribute(int id,float value) throws SAXException {
        return attributes.getNumber(id,value);
    }
    
    /**
     * Return the type of value that the requested attribute is.
     * 
     * @param id the attribute to get
     * @returns the number type of the attribute
     */
    public final byte getNumAttributeType(int id) throws SAXException {
        return attributes.getNumberType(id);
    }

    /**
     * Return an attribute value as a <code>float</code>, using 100 as the
     * default value.
     *
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final float getNumAttribute(int id) throws SAXException {
        return attributes.getNumber(id,100);
    }
    
    /**
     * Return an attribute value as an <code>int</code>, using 100 as the
     * default value.
     *
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final int getIntAttribute(int id) throws SAXException {
        return (int)attributes.getNumber(id,100);
    }

    /**
     * Return an attribute value as a <code>Color</code>, or <b>null</b> if
     * not set and not inherited, or its parent's value if not set but inherited.
     *
     * @see #getPaintAttribute
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final Color getColorAttribute(int id) throws SAXException {
        try {
            return (Color) attributes.getColor(id);
        } catch(ClassCastException e) {
            document.error(stringTable[68]+Atts.attToString(id)+stringTable[67]);
            return null;
        }
    }

    /**
     * Return an attribute value as an <code>Paint</code>, or <b>null</b> if
     * not set and not inherited, or its parent's value if not set but inherited.
     *
     * @see #getColorAttribute
     * @param id the attribute to get
     * @returns the attribute value
     */
    public final Paint getPaintAttribute(int id) throws SAXException {
        return attributes.getColor(id);
    }

    /**
     * Return whether a particular attribute is inherited or not.
     *
     * @param id the attribute to check
     * @returns true if the attribute is inherited
     */
    public final boolean isAttributeInherited(int id) {
        return attributes.isInherited(id);
    }
    
    /**
     * Return whether a particular attribute is transient.
     *
     * @param id the attribute to check
     * @returns true if the attribute is transient
     */
    public final boolean isAttributeTransient(int id) {
        return attributes.isTransient(id);
    }
    
    /**
     * Return whether a particular attribute was specified directly on this node.
     *
     * @param id the attribute to check
     * @returns true if the attribute was set directly
     */
    public final boolean isAttributeDirect(int id) {
        return attributes.isDirect(id);
    }

    /**
     * Set an attribute's value to the same as a value in another Node
     *
     * @param attr the attribute of <code>this</code> to set
     * @param from the node to copy it from
     * @param attrfrom the attribute of <code>from</code> to set it to
     */
    public final void setAttribute(int attr,Node from,int attrfrom) throws SAXException {
        attributes.set(attr,from.attributes.getObject(attrfrom),from.attributes.getObjectWeight(attrfrom));
    }

    /**
     * Return a two element array holding the width and height of a desired image.
     * The image's own DPI is scaled by the DPI attribute, then a width or height
     * attribute, if non-zero, overrides the respective value.
     *
     * @param imageDPI the number attribute holding the DPI to scale by
     * @param widthAtt the number attribute to use as override width
     * @param heightAtt the number attribute to use as override height
     * @param image the image being drawn
     * @return the new width and height of the image
     */
    public final float[] getImageSize(int imageDPI,int widthAtt,int heightAtt,PDFImage image) throws SAXException {
        float[] dim = new float[2];
        dim[0] = image.getWidth();
        dim[1] = image.getHeight();
        float dpi = getNumAttribute(imageDPI, 72);
        if (dpi!=0) {
            dim[0] *= image.getDPIX()/dpi;
            dim[1] *= image.getDPIY()/dpi;
            if(debug)
                debugLog(stringTable[72]+dim[0] + stringTable[71]+dim[1]+stringTable[69]+dpi);
        }
        float h = getNumAttribute(widthAtt, NOVAL);
        if (h!=0) dim[0] = h;
        h = getNumAttribute(heightAtt, NOVAL);
        if (h!=0) dim[1] = h;
        if (debug) {
            debugLog(stringTable[70]+dim[0] + stringTable[71]+dim[1]+stringTable[69]+h);
        }
        return dim;
    }
    
    /**
     * Update a single attribute given the attribute name and its value
     *
     * @param attname - the attribute name, same as in the XML
     * @param value - the value to set this attribute to
     * @exception SAXException if the attribute is invalid
     */
    public final void setAttribute(String attname, String value) throws SAXException {
        attributes.set(attname,value);
    }
    
    /**
     * Update a single attribute given the attribute and its new value.
     * In general you should call {@link #setAttribute(String,String)} instead.
     *
     * @param att the attribute value - see {@link Atts} for valid types
     * @param value - the value to set this attribute to - see {@link Atts} documentation for valid types
     * @exception SAXException if the attribute is invalid
     */
    public final void setAttribute(int att, Object value) throws SAXException {
        attributes.set(att,value);
    }

    /**
     * Update a single attribute given the attribute and its new value.
     * In general you should ony use this for numeric values.
     *
     * @param att the attribute value - see {@link Atts} for valid types
     * @param value - the value to set this attribute to - see {@link Atts} documentation for valid types
     */
    public final void setAttribute(int att, float value) {
        attributes.set(att,value);
    }
    
    /**
     * Set the parent of this element.
     *
     * @param parent  the new parent for this node.
     */
    public void setParent(Node parent) {
        this.parent = parent;
        locale = parent.locale;
    }
    
    /**
     * Add a child element to this element
     *
     * @param kid the new kid
     */
    public void addKid(Node kid) throws SAXException {
        if (kid.attributes != null && kid.getAttribute(Atts.DISPLAY) == stringTable[86]) {
            // Nodes with this display value only get a parent, they are not added as kids
            if (kid.locale == null)
                kid.locale = this.locale;
            kid.parent = this;
            return;
        }
        // De-link them first..
        if (kid.prevSibling != null) {
            kid.prevSibling.nextSibling = null;
            kid.prevSibling = null;
        }
        if (kid.nextSibling != null) {
            kid.nextSibling.prevSibling = null;
            kid.nextSibling = null;
        }
        if (this instanceof Tr && parent.parent.getAttribute(Atts.DIRECTION) == stringTable[85]) {
            if (kids.size() > 0) {
                kid.nextSibling = (Node) kids.get(0);
                kid.nextSibling.prevSibling = kid;
            }
            kids.add(0,kid);
        } else {
            int len = kids.size()-1;
            if (!isAbsolute()) {
                while (len >= 0 && ((Node)kids.get(len)).isAbsolute()) {
                    len--;
                }
                if (len>=0) {
                    kid.prevSibling = (Node)kids.get(len);
                    kid.prevSibling.nextSibling = kid;
                }
            }
            kids.add(kid);
        }
        String id = kid.getId();
        if (id != null) {
            document.registerID(id,kid);
        }
        kid.parent = this;
        if (kid.locale == null)
            kid.locale = this.locale;
        if (kid.attributes != null)
            kid.attributes.reset();
    }

    /**
     * Called specifically for <code>Page</code> elements - add the child
     * to this page, unlinking it from its previous sibling if all the
     * existing kids are absolutely positioned.
     */
    public void addKidToPage(Node kid) throws SAXException {
        // De-link them first..
        boolean hasstatic = false;
        for (int i=0; i<kids.size(); i++) {
            if (!((Node)kids.get(i)).isAbsolute()) {
                hasstatic = true;
                break;
            }
        }
        if (!hasstatic && kid.prevSibling != null) {
            kid.prevSibling.nextSibling = null;
            kid.prevSibling = null;
        }
        kid.parent = this;
        kids.add(kid);
    }
    
    void resetAttributes() {
        if (attributes!=null)
            attributes.reset();
        if (kids!=null) {
            int len = kids.size();
            for (int i=0; i<len; i++) {
                ((Node)kids.get(i)).resetAttributes();
            }
        }
    }
    
    void draw() throws SAXException {
        java.util.Locale origlocale = getLocale();
        java.util.Locale oldlocale = null;
        if (origlocale!=null) {
            oldlocale = document.getPDF().getLocale();
            if (debug)
                debugLog(stringTable[61]+origlocale);
            document.getPDF().setLocale(origlocale);
        }
        int len = kids.size();
        for (int i=0; i<len; i++) {
            ((Node)kids.get(i)).draw();
        }
        if (oldlocale!=null) {
            if (debug)
                debugLog(stringTable[62]+oldlocale);
            document.getPDF().setLocale(oldlocale);
        }
    }

    public final java.util.Locale getLocale() {
        return locale;
    }

    void postdraw() throws SAXException {
        int len = kids.size();
        for (int i=0; i<len; i++) {
            ((Node)kids.get(i)).postdraw();
        }
        kids = null;
    }
        
    final void debugLog(String text) {
        if (text.startsWith(stringTable[64])) debugDepth-=2;
        if (debugDepth <0) {
            System.out.println(stringTable[63]);
            debugDepth=0;
        }
        System.out.println(stringTable[66]+(System.currentTimeMillis()-startTime)+" "+
            indentSpaces.substring(0,debugDepth)+getTag()+stringTable[82]+elementId+cloneSuffix+stringTable[83]+text);
        if (text.startsWith(stringTable[65])) debugDepth+=2;
    }

    final static void debugLogStatic(String text) {
        if (text.startsWith(stringTable[64])) debugDepth-=2;
        if (debugDepth <0) {
            System.out.println(stringTable[63]);
            debugDepth=0;
        }
        System.out.println(stringTable[66]+(System.currentTimeMillis()-startTime)+" "+
            indentSpaces.substring(0,debugDepth)+text);
        if (text.startsWith(stringTable[65])) debugDepth+=2;
    }

    
    /**
     * Get a PDFStyle element that can be used to mark up text. It will factor in
     * various attributes, and will define a sensible set of styles, including fallback
     * fonts etc.
     * <p>
     * Note the <code>width</code> argument is just used as the default value for
     * {@link Atts#TEXT_INDENT}.
     *
     * @param width the width of the field
     * @return a defined PDFStyle object
     */
    public PDFStyle getTextStyle(float width) throws SAXException {
        if (debug)
            debugLog(stringTable[51]);
        PDFStyle style = new PDFStyle();
        String fontstyle = getStringAttribute(Atts.FONT_STYLE).toLowerCase();
        String fontweight = getStringAttribute(Atts.FONT_WEIGHT);
        String fontwidth = getStringAttribute(Atts.FONT_STRETCH);
        if (fontwidth != null && !fontwidth.equals(stringTable[36])) {
            if (fontwidth.equals(stringTable[35])) {
                style.setTextStretch(0.5f);
            } else if (fontwidth.equals(stringTable[49])) {
                style.setTextStretch(0.625f);
            } else if (fontwidth.equals(stringTable[47])) {
                style.setTextStretch(0.75f);
            } else if (fontwidth.equals(stringTable[57])) {
                style.setTextStretch(0.875f);
            } else if (fontwidth.equals(stringTable[41])) {
                style.setTextStretch(1.125f);
            } else if (fontwidth.equals(stringTable[33])) {
                style.setTextStretch(1.25f);
            } else if (fontwidth.equals(stringTable[55])) {
                style.setTextStretch(1.5f);
            } else if (fontwidth.equals(stringTable[32])) {
                style.setTextStretch(2.0f);
            }
        }

        style.setFontStyle(
            fontstyle.indexOf(stringTable[34])>=0 && fontstyle.indexOf(stringTable[53])>=0 ? 2 : 
            fontstyle.indexOf(stringTable[34])>=0 ? 1 :                                    
            fontstyle.indexOf(stringTable[42])>=0 ? 3 : 0); 
        int fontflags = (fontweight == stringTable[58] ? 1:0) + 
            (fontstyle.indexOf(stringTable[37])<0 && fontstyle.indexOf(stringTable[43])<0 ? 0 : 2);
        float fontsize = getNumAttribute(Atts.FONT_SIZE,page.getStyle().getFontSize());
        // Font families are separated by commas; walk the list and pick the first available font
        String families = getStringAttribute(Atts.FONT_FAMILY).replace(',','\t') + "\t";
        int end = families.indexOf('\t');
        int start = 0;
        for (; end >= 0; end = families.indexOf('\t', start)) {
            String font = families.substring(start, end).trim();
            if (font.length() == 0) { start = end + 1; continue; }
            if (
                (font.charAt(0)=='"' || font.charAt(0)=='\'') && 
                (font.charAt(font.length()-1)=='"' || font.charAt(font.length()-1)=='\'')
            ) {
                font = font.substring(1,font.length()-1);
            }
            PDFFont f = document.getFont(font,fontflags);
            if (f!=null) {
                if (style.getFont()==null)
                    style.setFont(f,fontsize);
                else
                    style.addBackupFont(f);
            }
            start = end + 1;
        }
        if (style.getFont() == null) {
            document.error(stringTable[38] + getStringAttribute(Atts.FONT_FAMILY)+ "");
        }
        style.setTextIndent(getNumAttribute(Atts.TEXT_INDENT,width));
        style.setTrackKerning(getNumAttribute(Atts.LETTER_SPACING,0)*1000/fontsize);
        style.setFillColor(getPaintAttribute(Atts.COLOR));
        style.setLineColor(getColorAttribute(Atts.OUTLINE_COLOR));
        if (getNumAttribute(Atts.OUTLINE_WIDTH, 1)!=0)
            style.setLineWeighting(getNumAttribute(Atts.OUTLINE_WIDTH,style.getLineWeighting()));
        style.setTextUnderline(getStringAttribute(Atts.TEXT_DECORATION) == stringTable[45]);
        style.setTextStrikeOut(getStringAttribute(Atts.TEXT_DECORATION) == stringTable[54]);
        
        float defheight = style.getFontSize() * style.getFont().getDefaultLeading();   
        if ( getNumAttributeType(Atts.LINE_HEIGHT) == 1) {
            float v = getNumAttribute(Atts.LINE_HEIGHT,0);
            // Marker value meaning the font's default leading
            if (v == -98145.0f)
                v = defheight;
            style.setTextLineSpacing(v/defheight);
        } else {
            style.setTextLineSpacing(getNumAttribute(
                Atts.LINE_HEIGHT, 
                document.getBooleanAttribute(Atts._BFG_CSS_LINE_HEIGHT) ? 
                    style.getFontSize()/style.getFontLeading() 
                    : style.getTextLineSpacing()
            ));
        }
        
        
        if (document.getBooleanAttribute(Atts._BFG_HTML_LIKE_ALIGN_HANDLING)) {
            if (this instanceof Paragraph && parent instanceof Td) {
                setAttribute(Atts.ALIGN,parent,Atts.ALIGN);
            }
            setAttribute(Atts.TEXT_ALIGN,this,Atts.ALIGN);
        } else {
            setAttribute(Atts.TEXT_ALIGN,this,Atts.ALIGN);
            if (this instanceof Paragraph && parent instanceof Td) {
                setAttribute(Atts.ALIGN,parent,Atts.ALIGN);
            }
        }
        String textalign = getStringAttribute(Atts.TEXT_ALIGN);
        String vertalign = getStringAttribute(Atts.VERTICAL_ALIGN);
        if (vertalign  == stringTable[44]) {
            style.setTextRise(style.getFont().getSuperscriptPosition());
        } else if (vertalign == stringTable[40]) {
            style.setTextRise(style.getFont().getSubscriptPosition());
        } else if (vertalign != null && Character.isDigit(vertalign.charAt(0))) {
            style.setTextRise(Attributes.toPoints(vertalign, style.getFontLeading()/style.getFontSize(), style.getFontSize(), style.getFont()));
        } else if (vertalign != null && vertalign.startsWith(stringTable[52])) {
            vertalign = vertalign.substring(5).intern();
        }
        style.setTextAlign(
            (textalign == stringTable[1] ? 1 : 
             textalign == stringTable[46] ?  4 : 
             textalign == stringTable[3] ?  2 : 
            8) +
            (vertalign == stringTable[50] ? 16 : 
             vertalign == stringTable[48] ? 32 : 
             vertalign == stringTable[56] ? 64 : 
            0)
        );
        if (hasAttribute(Atts.JUSTIFICATION_RATIO))
            style.setTextJustificationRatio(Math.max(0,Math.min(1,getNumAttribute(Atts.JUSTIFICATION_RATIO))));
        if (debug)
            debugLog(stringTable[39]);
        return style;
    }
    
    /**
     * Get a PDFStyle element that can be used to draw a graphical element. It
     * will factor in the supplied parameters along with any attributes
     * generated by this Nodes, and will define a sensible {@link PDFStyle} given
     * the requirements.
     *
     * @param linewidth the width of the line to be drawn
     * @param side the border side this style will relate to - see {@link #BORDER_LEFT} etc
     * @param gs a graphic state to copy settings from, or <code>null</code> for a new one
     * @returns a defined PDFStyle object
     */
    public PDFStyle getGraphicsStyle(float linewidth, int side, PDFStyle gs) throws SAXException {
        if (gs==null) {
            gs = new PDFStyle();
            gs.setFillColor(getPaintAttribute(Atts.BACKGROUND_COLOR));
            String cap = getStringAttribute(Atts.LINE_CAP);
            String join = getStringAttribute(Atts.LINE_JOIN);
            gs.setLineCap(cap== stringTable[17] ? 1 : cap== stringTable[16] ? 2 : 0);
            gs.setLineJoin(join== stringTable[17] ? 1 : join== stringTable[15] ? 2 : 0);
        }
        if (linewidth>0) {
            gs.setLineWeighting(linewidth);
            Color linecolor = getColorAttribute(Atts.BORDER_LEFT_COLOR+side);
            if (linecolor==null) {
                try {
                    linecolor = getColorAttribute(Atts.COLOR);
                } catch(ClassCastException e) {
                    linecolor = CMYKColorSpace.BLACK;
                }
            }
            gs.setLineColor(linecolor);
            String linestyle = getStringAttribute(Atts.BORDER_LEFT_STYLE+side);
            gs.setLineDash(0,0,0);
            if (linestyle != null) {
                if (linestyle== stringTable[18]) {
                    gs.setLineCap(1);
                    gs.setLineDash(0.01f,linewidth*4,0);
                } else if (linestyle== stringTable[19]) {
                    gs.setLineCap(1);
                    gs.setLineDash(0.01f,linewidth*2,0);
                } else if (linestyle== stringTable[13]) {
                    gs.setLineCap(1);
                    gs.setLineDash(0.01f,linewidth*10,0);
                } else if (linestyle== stringTable[21]) {
                    gs.setLineDash(linewidth*7,linewidth*7,0);
                } else if (linestyle== stringTable[14]) {
                    gs.setLineDash(linewidth*3,linewidth*3,0);
                } else if (linestyle== stringTable[20]) {
                    gs.setLineDash(linewidth*10,linewidth*10,0);
                } else {
                    StringTokenizer st;
                    try {
                        st = new StringTokenizer(linestyle,"");
                        int phase1 = Integer.parseInt(st.nextToken().toString().substring(1));
                        int phase2 = Integer.parseInt(st.nextToken());
                        String offstr = st.nextToken().toString();
                        int phase3 = Integer.parseInt(offstr.substring(0,offstr.length()-1));
                        gs.setLineDash(phase1,phase2,phase3);
                    } catch(Exception e) {}
                }
                if (linestyle== stringTable[22]) {
                    gs.setFormStyle(1);
                } else if (linestyle== stringTable[15]) {
                    gs.setFormStyle(2);
                }
            }
        } else {
            gs.setLineColor(null);
        }
        return gs;
    }
    
    /**
     * Return an identifiable String representing this Node, for debugging purposes
     */
    public String toString() {
        String ret = "";
        ret += tag;
        ret += elementId!=null ? stringTable[74]+elementId : "";
        if (tagClasses.length>0) {
            ret += stringTable[73];
            for (int i=0; i<tagClasses.length; i++) {
                ret += i == 0 ? "" : "";
                ret += tagClasses[i];
            }
            ret += "";
        }
        ret += cloneSuffix + "";
        return ret;
    }

    /**
     * Dump the hierarchy of Nodes in an XML-style format.
     */
    public String dump() {
        return dumpIndented(0);
    }
    
    private String dumpIndented(int indent) {
        String whitespace = indentSpaces.substring(0,indent);
        String ret = "";
        if (this instanceof CData) {
            ret += whitespace + "" + ((CData)this).toLongString();
            ret += stringTable[79];
        } else {
            String a = toString();
            a = whitespace+a.substring(0,a.length()-1);
            if (kids.size()>0) {                
                a += attributes.dump();
                a += stringTable[80];
                ret += a;
                for (Iterator i=kids.iterator(); i.hasNext(); ) {
                    ret += ((Node)i.next()).dumpIndented(indent+1);
                }
                ret += indentSpaces.substring(0,indent) + stringTable[81] + tag+cloneSuffix + stringTable[80];
            } else {
                ret += a;
                ret += attributes.dump();
                ret += cloneSuffix+stringTable[78];
            }
        }
        return ret; 
    }
    
    /**
     * Return a near copy of this Node object:
     * <ul>
     * <li>All object members are shared between the two objects, except the attributes,
     * which are cloned, and the list of kids, which is copied
     * <li>The clone's suffix is extended by the incremented clone count
     * </ul>
     */
    public Object clone() {
	    Object ob = null;
	    try {
	        ob = super.clone();
	    } catch (CloneNotSupportedException cnse){ }
	    if (attributes!=null)
	        ((Node)ob).attributes = attributes.clone((Node)ob);
	    if (kids!=null)
	        ((Node)ob).kids = new ArrayList(kids);
        ((Node)ob).cloneSuffix = cloneSuffix+""+(++cloneCount);
	    return ob;
    }
    
    /** 
     * Same as {@link #clone clone()} except the kids are deep-cloned as well.
     */
    public Node deepclone() throws SAXException {
        Node newnode = (Node)this.clone();
        if (newnode.kids!=null) {
            newnode.kids = new ArrayList();
            for (int i=0; i<kids.size(); i++) {
                Node clonenode = ((Node)kids.get(i)).deepclone();
                clonenode.nextSibling = clonenode.prevSibling = null;
                newnode.addKid(clonenode);
            }
        }
        return newnode;
    }
 
    /**
     * Utility function that converts an input string representing a URL into a {@link URL}
     * object. If the string can't be converted, raises a warning (not an exception) and
     * returns <code>null</code>.
     *
     * @param urlref the string to convert
     * @return the new URL object, or <code>null</code>
     */
    public final URL toURL(String urlref) throws SAXException {
        if (urlref == null)
            return null;
        try {
            if (document.getBaseURL()==null) {
                return new URL(urlref);
            } else {
                return new URL(document.getBaseURL(),urlref);
            }
        } catch(MalformedURLException e) { 
            if (document.getBaseURL() == null) {
                document.warning(stringTable[75]+urlref+"");
            } else {
                document.warning(stringTable[76]+urlref+stringTable[77]+document.getBaseURL()+"");
            }
            return null;
        }
    }

	public void setPage(PDFPage to) {
		if (this.debug) 
			debugLog(stringTable[7]+to + "");
		if (to != this.page) {
			this.page = to;
    	    for (int i=0; kids!=null && i<kids.size(); i++)
    	        ((Node)kids.get(i)).setPage(to);
	    }
	    if (debug) 
	        debugLog(stringTable[8]);
	}
    
    
    /**
     * Force this node (and this node only) to be the first child in it's parents kids.
     */
	public void becomeFirstSibling() {
		if (this.prevSibling != null) {
			this.prevSibling.nextSibling = null;
			this.prevSibling = null;
		}
	}
	
	/**
     * Force this node (and this node only) to be the last child in it's parents kids.
     */
	public void becomeLastSibling() {
        if (this.nextSibling != null) {
            this.nextSibling.prevSibling = null;
            this.nextSibling = null;
        }
    }

    /**
     * Force <code>anode</code> to be inserted as a sibling immediately after this node.
     * 
     * @param anode node to be inserted
     */
    public void addNodeAfter(Node anode) {
        anode.parent = this.parent;
        anode.prevSibling = this;
        anode.nextSibling = this.nextSibling;
        if (anode.locale==null)
            anode.locale = this.locale;
        if (this.nextSibling != null)
            this.nextSibling.prevSibling = anode;
        this.nextSibling = anode;
        ListIterator kidIt = this.parent.kids.listIterator();
        while (kidIt.hasNext()) {
            if (kidIt.next()==this) {
                kidIt.add(anode);
                return;
            }
        }
	}

    /**
     * Force <code>anode</code> to be inserted as a sibling immediately before this node.
     * 
     * @param anode node to be inserted
     */
    public void addNodeBefore(Node anode) {
		anode.parent = this.parent;
        anode.nextSibling = this;
        anode.prevSibling = this.prevSibling;
		if (anode.locale==null)
			anode.locale = this.locale;
		if (this.prevSibling !=null) {
			this.prevSibling.nextSibling = anode;
		}
		this.prevSibling = anode;
System.err.println(stringTable[10]+this+stringTable[12]+this.prevSibling+stringTable[9]+this.nextSibling);
System.err.println(stringTable[11]+anode+stringTable[12]+anode.prevSibling+stringTable[9]+anode.nextSibling);
        if (this == this.parent.kids.get(0)) {
			// Handles case of this being the first sibling
            this.parent.kids.add(0,anode);
        } else {
			// iterate kids until we find this one, and put the new node just before it
            ListIterator kidIt = this.parent.kids.listIterator();
            while (kidIt.hasNext()) {
				if (kidIt.next()==this) {
				    kidIt.previous();
				    kidIt.add(anode);
                    break;
		        }
			}
		}
	}
	
    /**
     * Replace this Node with another {@link Node}
     * 
     * @param newNode new Node, replacing this one
     */
    public void replaceWith(Node newNode) {
        newNode.prevSibling = this.prevSibling;
        if (this.prevSibling != null) {
            newNode.prevSibling.nextSibling = newNode;
        }
        newNode.nextSibling = this.nextSibling;
        if (newNode.locale==null)
            newNode.locale = this.locale;
        if (this.nextSibling != null) {
            newNode.nextSibling.prevSibling = newNode;
        }
        ListIterator kidIt = this.parent.kids.listIterator();
        while (kidIt.hasNext()) {
            if (kidIt.next()==this) {
                kidIt.remove();
                kidIt.add(newNode);
            }
        }
    }

    /**
     * Replace this Node with two other Nodes
     * 
     * @param newNode1 First new Node, replacing this one
     * @param newNode2 Second new Node, replacing this one
     */
    public void replaceWith(Node newNode1, Node newNode2) {
        newNode1.nextSibling = newNode2;
        newNode2.prevSibling = newNode1;
        newNode1.prevSibling =  this.prevSibling;
        if (this.prevSibling != null)
            newNode1.prevSibling.nextSibling = newNode1;
        newNode2.nextSibling = this.nextSibling;
        if (this.nextSibling != null)
            newNode2.nextSibling.prevSibling = newNode2;
        if (newNode1.locale==null)
            newNode1.locale = this.locale;
        if (newNode2.locale==null)
            newNode2.locale = this.locale;
        ListIterator kidIt = this.parent.kids.listIterator();
        while (kidIt.hasNext()) {
            if (kidIt.next()==this) {
                kidIt.remove();
                kidIt.add(newNode1);
                kidIt.add(newNode2);
            }
        }
    }

    /**
     * Replace this Node with a list of other Nodes
     * 
     * @param newNodes array of new nodes, replacing this one
     */
    public void replaceWith(Node[] newNodes) {
        for (int i=0; i<newNodes.length; i++) {
            if (i<newNodes.length-1)
                newNodes[i].nextSibling = newNodes[i+1];
            if (i>0)
                newNodes[i].prevSibling = newNodes[i-1];
        }
        newNodes[0].prevSibling =  this.prevSibling;
        if (this.prevSibling != null)
            newNodes[0].prevSibling.nextSibling = newNodes[0];
        newNodes[newNodes.length-1].nextSibling = this.nextSibling;
        if (this.nextSibling != null)
            newNodes[newNodes.length-1].nextSibling.prevSibling = newNodes[newNodes.length-1];
        ListIterator kidIt = this.parent.kids.listIterator();
        while (kidIt.hasNext()) {
            if (kidIt.next()==this) {
                kidIt.remove();
                for (int i=0; i<newNodes.length; i++) {
                    newNodes[i].parent = this.parent;
                    kidIt.add(newNodes[i]);
                    if (newNodes[i].locale==null)
                        newNodes[i].locale = this.locale;
                }
            }
        }
    }
    
    /**
     * Check if this node can be split after, and if so, how.
     *
     * @return the index of the matching page-break value after this node,
     * or before its next sibling if that one is further in the list
     */
    public final int canSplitAfter() throws SAXException {
        String[] pbtypes = {stringTable[2], stringTable[0], stringTable[6], stringTable[1], stringTable[3] };
        if (debug)
            debugLog(stringTable[4]);
        String pba = getStringAttribute(Atts.PAGE_BREAK_AFTER);
        int ret = 0;
        for (int i=0;i<pbtypes.length; i++) {
            if (pbtypes[i].equals(pba)) {
                ret = i;
                break;
            }
        }
        if (nextSibling!=null) {
            String pbb = nextSibling.getStringAttribute(Atts.PAGE_BREAK_BEFORE);
            for (int i = ret; i<pbtypes.length; i++) {
                if (pbtypes[i].equals(pbb)) {
                    ret = i;
                    break;
                }
            }
        }
        if (debug) 
            debugLog(stringTable[5] + ret);
        return ret;
    }
    
    /**
     * Set the XMP Metadata for this Node. Does nothing by default.
     * 
     * @param xmp The Metadata
     */
    public void setXMP(String xmp) {
    }

    /**
     * Parse a String into a locale
     *
     * @param loc the String, format is "en_UK" etc
     * @param fallback the locale to return if the string is <b>null</b>, and whose country is used if the string has none
     */
    final static java.util.Locale parseLocale(String loc, java.util.Locale fallback) {
        if (loc==null)
            return fallback;
        String country=fallback.getCountry(),variant=null;
        if (loc.length()>7 && (loc.charAt(5)=='-' || loc.charAt(5)=='_'))
            variant = loc.substring(6);
        if (loc.length()>4 && (loc.charAt(2)=='-' || loc.charAt(2)=='_')) {
            country = loc.substring(3,5);
            if (country.equals(stringTable[30])) {
                country = stringTable[31];
            }
        }
        String language = loc.substring(0,2);
        return variant!=null ? new java.util.Locale(language, country, variant) : new java.util.Locale(language, country);
    }

    private final static String[] stringTable = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1)
            ca[0]^='l';
        return ca;
    }

    private static String decodeString(char[] ca) {
        for (int i=0,l=ca.length; i<l; i++) {
            int pad;
            switch(i%5) {
                case 0: pad = 57; break;
                case 1: pad = 'o'; break;
                case 2: pad = 28; break;
                case 3: pad = 127; break;
                default: pad = 'l'; break;
            }
            ca[i] = (char) (ca[i] ^ pad);
        }
        return new String(ca).intern();
    }

}

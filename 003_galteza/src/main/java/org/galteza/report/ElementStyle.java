/*
 * Holds the styling values of one document node and resolves each lookup from three sources:
 * values set directly on the node, values from the matching stylesheet rules, and values inherited
 * from the parent node. Incoming name/value pairs go through applyAttribute, which expands
 * shorthands such as font, padding and size, renames aliases, parses each value by the attribute's
 * group (text, color, number, boolean, URL) and stores it with a priority. Stylesheet values are
 * loaded lazily into a separate store on the first lookup, and reset discards them so they are
 * loaded again. Typed getters check that the attribute belongs to the expected group and then go
 * through getObject, which picks the higher-weighted value.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;

import org.galteza.pdf.CMYKColorSpace;
import org.galteza.pdf.ColorPattern;
import org.galteza.pdf.SpotColorSpace;
import org.xml.sax.SAXException;

/**
 * Manages all the attributes of a document Element.
 */

final class ElementStyle {
    
    /**
     * Shared CMYK space, used for cmyk(...) colors when the node's color space does not have four
     * components.
     */
    private static final ColorSpace cmykColorSpace = CMYKColorSpace.getInstance();
    /**
     * The default sRGB space, taken from a standard AWT color; parseColor compares against it by
     * identity.
     */
    private static final ColorSpace rgbColorSpace = java.awt.Color.red.getColorSpace();
    /**
     * Stays null if the platform cannot supply a gray color space, in which case gray(...) colors
     * are built as RGB instead.
     */
    private static final ColorSpace grayColorSpace;

    /**
     * The node whose attributes are resolved; it supplies the parent for inheritance, the document
     * for warnings and URL resolution, and the tag name.
     */
    private Node element;
    /**
     * Values set on the node itself, each stored with a weight; set and setInline write here at
     * the maximum weight.
     */
    private AttributeStore attributes;
    /**
     * Values from stylesheet rules plus inherited values cached during lookup; null until the
     * first getObject call and again after reset.
     */
    private AttributeStore transientAttributes;
    private final StyleSheet styleSheet;
    
    /**
     * Placeholder for an unset numeric value. Its value is 0.0f.
     */
    public static final float NOVAL = 0.0f;
    
    /**
     * Unit kinds recorded in a Length: none means unset, absolute means already in points, and the
     * other three are resolved by getNumber against a reference size.
     */
    static final byte NUMTYPE_NONE = 0;
    static final byte NUMTYPE_ABSOLUTE = 1;
    static final byte NUMTYPE_PERCENT = 2;
    static final byte NUMTYPE_EM = 3;
    static final byte NUMTYPE_EX = 4;

    /**
     * Named color table, loaded once when the class is initialised and read by parseColor for
     * plain color names.
     */
    private static final ResourceBundle colorBundle;
    
    static {
        // Looked up inside a try so that a failure to create the gray space leaves the field null
        // instead of failing class initialisation.
        ColorSpace cs;
        try {
            cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        } catch (Throwable e) {
            cs = null;
        }
        grayColorSpace = cs;
        colorBundle = ResourceBundle.getBundle("org.galteza.report.resources.Colors");
    }

    /**
     * Create a new ElementStyle for the particular <code>Node</code>.
     */
    public ElementStyle(Node element, StyleSheet ss) {
        // The stylesheet store is not created here; getObject builds it on first use.
        this.element = element;
        this.attributes = new AttributeStore();
        this.styleSheet = ss;
    }
    
    /**
     * Reset all the transient attributes (ie consider stylesheet properties as though they'd changed).
     * Calling {@link #getObject} will lazy-load the contents of the style rules again
     * and cache them for later calls. The {@link #squash} method "commits" all the
     * current transient attributes into the local values.
     */
    public void reset() {
        // Setting the store to null is enough, because the next getObject call reloads it from the
        // stylesheet.
        transientAttributes = null;
    }

    /** Set a bunch of values from a Map that look like Dom.setAttribute values, but with
     * maximum priority.
     */
    public void setInline(Map values) throws SAXException {
        // Each entry goes through applyAttribute at the maximum priority, so a "style" key is
        // split into declarations and shorthands are expanded, and stylesheet rules with lower
        // scores cannot replace these values.
        for (String name : (Set<String>) values.keySet()) {
            applyAttribute(name, values.get(name), Integer.MAX_VALUE, false);
        }
    }
    
    /**
     * Set an attribute on an Element
     */
    public void set(int att, float value) {
        // The float is wrapped in a Length; if that call throws a SAXException, the method returns
        // and the attribute is left as it was.
        try {
            set(att, new Length(this, value));
        } catch (SAXException e) {
            return;
        }
    }

    /**
     * Set an attribute on an Element. String values for numeric attributes
     * are parsed first.
     */
    public void set(int att, Object value) throws SAXException {
        // Only strings in the numeric group are converted to a Length; every other value is stored
        // as given, and no shorthand expansion or renaming happens on this path.
        if (att >= Atts.GROUP_NUM_START && att <= Atts.GROUP_NUM_END && value instanceof String) {
            value = parseNumeric((String)value);
        }
        // Local values are stored at the maximum weight, so in getObject only a stylesheet value
        // with equal weight can compete, and a tie goes to the stylesheet value.
        attributes.set(att, value, Integer.MAX_VALUE);
    }

    /**
     * Check if a particular value is set on the Element
     */
    public final boolean hasKey(int att) throws SAXException {
        // This calls getObject, so it may also load stylesheet values and pull an inheritable
        // value from the parent.
        return getObject(att) != null;
    }
    
    public Object getObject(int att) throws SAXException {
        
        // Values come either from the local attributes or from the
        // stylesheet rules, whichever has the higher weight.
        // Children can inherit properties from their parent, so the
        // stylesheet rules are lazy-loaded into a separate store the
        // first time a caller requests something.
        if (transientAttributes==null) {
            // Loaded before any comparison, because the comparison below reads weights from both
            // stores.
            loadTransientAttributes();
        }
        
        // value1 is the local value and value2 the stylesheet or cached inherited value.
        Object value1 = attributes.get(att);
        Object value2 = transientAttributes.get(att);
        Object value3;
        if (value2 == null) {
            if (value1 != null) {
                value3 = value1; // value1 was set and value2 doesn't exist
            } else if (transientAttributes.get(att) != null) {
                value3 = null;
            } else {
                // Check if this is inherited. If it's an inheritable value, we
                // pull it from the parent and store it in transientAttributes
                // so it's constant for the duration of this element
                if (isInheritable(att) && !(element instanceof GraphData) && !(element instanceof GraphCurve) && !(att==Atts.COLORSPACE && element instanceof Image) && !(element instanceof Bookmark)) { 
                    // Inherited values come from the parent node's own lookup, so a value set
                    // several levels up passes down one level at a time; the root node has no
                    // parent and inherits null.
                    Object inherited = null;
                    if (element.getParent() != null)
                        inherited = element.getParent().getAttribute(att);
                    value2 = inherited;
                    // Cached at weight -1 so later lookups on this node return the same inherited
                    // value until reset, and any real stylesheet or local value outranks it.
                    transientAttributes.set(att, inherited, -1);
                }
                value3 = value2; // same thing, either value1 isn't set or not inherited
            }
        } else {
            // value2 was set
            if (value1 != null) {
                // The local value wins only with a strictly higher weight; for example, a local
                // value at weight 5 and a rule value at weight 5 resolve to the rule value.
                boolean b = attributes.getWeight(att) > transientAttributes.getWeight(att);
                value3 = b ? value1 : value2;
            } else {
                value3 = value2; // value2 was set and value1 doesn't exist
            }
        }
        return value3;
    }
    
    private static final boolean isInheritable(int att) {
        // Attributes that a child takes from its parent when neither the node nor the stylesheet
        // gives a value; getObject also skips inheritance for some node kinds.
        return (att == Atts.COLOR || att == Atts.FONT_FAMILY
                || att == Atts.FONT_WEIGHT || att == Atts.TEXT_DECORATION
                || att == Atts.FONT_STYLE || att == Atts.FONT_SIZE
                || att == Atts.TEXT_INDENT || att == Atts.BORDER_COLOR
                || att == Atts.FONT_VARIANT || att == Atts.CORNER_RADIUS
                || att == Atts.MARKER_OFFSET || att == Atts.MARKER_FONT_FAMILY
                || att == Atts.MARKER_TYPE || att == Atts.WHITESPACE
                || att == Atts.LINE_HEIGHT || att == Atts.LINE_JOIN
                || att == Atts.LINE_CAP || att == Atts.FONT_STYLE
                || att == Atts.OUTLINE_WIDTH || att == Atts.OUTLINE_COLOR
				|| att == Atts.REQUOTE || att == Atts.COLORSPACE
				|| att == Atts.SUPPRESS_LIGATURES || att == Atts.MARKER_HIERARCHY);
    }
    
    /**
     * Returns true if this attribute is set by the StyleSheet rules currently.
     * Not valid after a squash() but before a reset().
     */
    public final boolean isTransient(int att) {
        // Needs a prior getObject, hasKey or typed getter call since reset, because the stylesheet
        // store is null until then.
        return transientAttributes.get(att) != null;
    }
    
    /**
     * Return a String attribute
     */
    public final String getString(int att) throws SAXException {
        // Group bounds are inclusive here, and an attribute outside the text group is reported as
        // an internal error rather than a SAXException.
        if (att >= Atts.GROUP_TEXT_START && att <= Atts.GROUP_TEXT_END) {
            return (String) getObject(att);
        } else {
            throw new InternalError("'"+Atts.attToString(att)+"' is not a string");
        }
    }

    /**
     * Return a boolean attribute
     */
    public boolean getBoolean(int att) throws SAXException {
        if (att >= Atts.GROUP_BOOL_START && att <= Atts.GROUP_BOOL_END) {
            Boolean b = (Boolean) getObject(att);
            // An unset boolean attribute reads as false.
            return b == null ? false : b.booleanValue();
        } else {
            throw new InternalError("'"+Atts.attToString(att)+"' is not a boolean");
        }
    }

    /**
     * Return a numeric attribute. If the attribute is defined as a percentage,
     * the "pagewidth" parameter is used to convert it to an absolute value
     */
    public float getNumber(int att, float pagewidth) throws SAXException {
        // Returns NOVAL, which is 0, when the attribute is unset, so callers cannot tell an unset
        // value from an explicit zero without getNumberType.
        if (att >= Atts.GROUP_NUM_START && att <= Atts.GROUP_NUM_END) {
            Length length = (Length) getObject(att);
            if (length == null)
                return NOVAL;
            // Absolute lengths were already converted to points by parseNumeric.
            if (length.type == NUMTYPE_ABSOLUTE)
                return length.val;
            // Percent is taken of pagewidth, except for font-size, which uses the parent's font
            // size because the node's own size is the value being computed; for example, 50% of a
            // 400 page width gives 200, and a 150% font size under a 10pt parent gives 15.
            if (length.type == NUMTYPE_PERCENT)
                return length.val *
                       (att == Atts.FONT_SIZE ? element.getParent().getTextStyle(NOVAL).getFontSize() : pagewidth) / 100;
            // Em is measured against the node's own font size, or the parent's for font-size
            // itself; for example, 2em with a 12pt font gives 24.
            if (length.type == NUMTYPE_EM)
                return length.val * (att == Atts.FONT_SIZE ? element.getParent().getTextStyle(NOVAL).getFontSize() : element.getTextStyle(NOVAL).getFontSize());
            // Ex multiplies the value by the font's ascender and divides by 2000, using the
            // parent's font for font-size and the node's own font otherwise.
            if (length.type == NUMTYPE_EX)
                return length.val * (att == Atts.FONT_SIZE ? element.getParent().getTextStyle(NOVAL).getFont().getAscender(): element.getTextStyle(NOVAL).getFont().getAscender()) / 2000;
            return length.val;
        } else {
            throw new InternalError("'"+Atts.attToString(att)+"' is not a number");
        }
    }

    /**
     * Return the type of a numeric attribute, ie <code>NUMTYPE_EM</code>
     * if the attribute was specified in terms of font size, eg "0.8em".
     */
    public byte getNumberType(int att) throws SAXException {
        if (att >= Atts.GROUP_NUM_START && att <= Atts.GROUP_NUM_END) {
            // Lets callers see whether a value was relative before getNumber resolves it to
            // points.
            Length length = (Length) getObject(att);
            if (length == null)
                return NUMTYPE_NONE;
            return length.type;
        } else {
            throw new InternalError("'"+Atts.attToString(att)+"' is not a number");
        }
    }
    
    /**
     * Return a color attribute
     */
    public Color getColor(int att) throws SAXException {
        // May return null, both when the color is unset and when it was given as none or
        // transparent.
        if (att >= Atts.GROUP_COLOR_START && att <= Atts.GROUP_COLOR_END) {
            return (Color) getObject(att);
        } else {
            throw new InternalError("'"+Atts.attToString(att)+"' is not a color");
        }
    }
    
    /**
     * Return a url attribute
     */
    public URL getURL(int att) throws SAXException {
        if (att >= Atts.GROUP_URL_START && att <= Atts.GROUP_URL_END) {
            return (URL) getObject(att);
        } else {
            throw new InternalError("'"+Atts.attToString(att)+"' is not a URL");
        }
    }

    private void loadTransientAttributes() throws SAXException {
        // The store is assigned before rules are applied, because applyAttribute checks weights in
        // this store when it decides whether a value may be replaced.
        transientAttributes = new AttributeStore();
        // Rules come in the stylesheet's sort order; since an equal priority replaces an earlier
        // value, a later rule with the same score wins.
        for (StyleRule entry : (SortedSet<StyleRule>) styleSheet.getTransientAttributes(element)) {
            int score = entry.score();
            Map att = entry.getAttributes();
            for (String key : (Set<String>) att.keySet()) {
                // Each rule's score becomes the priority, so a "style" key is expanded only if a
                // score equals the maximum integer.
                applyAttribute(key, att.get(key), score, true);
            }
        }
    }
    
    private void applyAttribute(String attLocal, Object value, int priority, boolean transientval) throws SAXException {
        // Names are case-insensitive, and the values are kept as given here; colors are lowercased
        // later by parseColorSpec.
        attLocal = attLocal.toLowerCase();
        // Only inline values at maximum priority are split, for example "color: red; padding: 1 2"
        // becomes the two pairs color=red and padding=1 2.
        if (priority == Integer.MAX_VALUE && attLocal.equals("style")) {
            String[] styles = split((String)value, element, ';');
            for (int i=0;i<styles.length;i++) {
                int equ = styles[i].indexOf(":");
                String key = styles[i].substring(0, equ);
                String val = styles[i].substring(equ+1).trim();
                // A value wrapped in matching single or double quotes loses them, for example
                // 'Times' becomes Times.
                if ((val.charAt(0) == '\'' || val.charAt(0) == '"') && val.charAt(0) == val.charAt(val.length()-1)) {
                    val = val.substring(1, val.length()-1);
                }
                else if (val.startsWith("url(") && val.charAt(val.length()-1) == ')') {
                    // A url(...) wrapper is stripped so that the URL group receives the bare
                    // address.
                    val = val.substring(4, val.length()-1);
                }
                applyAttribute(key, val, priority, transientval);
            }
            return;
        } else if (attLocal.equals("font")) {
            String fontval = (String) value;
            // The last space-separated word is the family, so the family in this shorthand must be
            // one word.
            int pos = fontval.lastIndexOf(' ');
            if (pos >= 0) {
                applyAttribute("font-family", fontval.substring(pos+1), priority, transientval);
                fontval = fontval.substring(0, pos);
                // If only two words were given, pos is -1, the size token is the whole rest, and
                // the style words below are empty, so style, weight and variant are all reset to
                // normal.
                pos = fontval.lastIndexOf(' ');
                String size = fontval.substring(pos+1);
                String lineheight = "100%";
                // For "bold 12pt/14pt Helvetica" the family is Helvetica, size 12pt, line height
                // 14pt, and the leftover "bold " sets the weight to bold; without a slash the line
                // height is 100%.
                int pos2 = size.indexOf('/');
                if (pos2 > 0) {
                    lineheight = size.substring(pos2+1);
                    size = size.substring(0, pos2);
                }
                applyAttribute("line-height", lineheight, priority, transientval);
                applyAttribute("font-size", size, priority, transientval);
                fontval = fontval.substring(0, pos+1);
                
                String style = "normal", weight = "normal", variant = "normal";

                // Keywords are found by substring search anywhere in the leftover words, and
                // oblique is treated as italic.
                if (fontval.indexOf("italic") >= 0 || fontval.indexOf("oblique") >= 0)
                    style = "italic";
                if (fontval.indexOf("small-caps") >= 0)
                    variant = "small-caps";
                if (fontval.indexOf("bold") >= 0 || fontval.indexOf("500") >= 0
                                              || fontval.indexOf("600") >= 0
                                              || fontval.indexOf("700") >= 0
                                              || fontval.indexOf("800") >= 0
                                              || fontval.indexOf("900") >= 0)
                    weight = "bold";
                    
                applyAttribute("font-style", style, priority, transientval);
                applyAttribute("font-weight", weight, priority, transientval);
                applyAttribute("font-variant", variant, priority, transientval);
                
                return;
            }
            // A single word is taken as the font family
            attLocal = "font-family";
        } else if (attLocal.equals("padding") || attLocal.equals("margin") || attLocal.equals("border")
                || attLocal.equals("cellpadding") || attLocal.equals("cellmargin") || attLocal.equals("cellborder")
                || attLocal.equals("border-width")) {
            // Values map to sides in this order: top, right, bottom, left.
            String[] suffix = new String[]{ "top","right","bottom","left" };
            if (attLocal.equals("border-width")) {
                // Treat border-width as border
                attLocal = "border";
            }
            
            // With one value all four sides match; two give top/bottom then right/left; three give
            // top, right/left, bottom; for example, padding "1 2 3" gives top 1, right 2, bottom
            // 3, left 2.
            Object[] values = new Object[4]; 
            int pos1 = ((String)value).indexOf(' ');
            // Splitting is on single spaces, so repeated spaces produce empty tokens.
            if (pos1 < 0) {
                values[3] = value;
                values[2] = value;
                values[1] = value;
                values[0] = value;
            } else {
                int pos2 = ((String)value).indexOf(' ', pos1+1);
                if (pos2 < 0) {
                    values[0] = values[2] = ((String)value).substring(0, pos1);
                    values[1] = values[3] = ((String)value).substring(pos1+1);
                } else {
                    int pos3 = ((String)value).indexOf(' ', pos2+1);
                    if (pos3 < 0) {
                        values[0] = ((String)value).substring(0, pos1);
                        values[1] = values[3] = ((String)value).substring(pos1+1, pos2);
                        values[2] = ((String)value).substring(pos2+1);
                    } else {
                        values[0] = ((String)value).substring(0, pos1);
                        values[1] = ((String)value).substring(pos1+1, pos2);
                        values[2] = ((String)value).substring(pos2+1, pos3);
                        values[3] = ((String)value).substring(pos3+1);
                     }
                }
            }
            for (int i=0;i<4;i++) {
                applyAttribute(attLocal+"-"+suffix[i], values[i], priority, transientval);
            }
            return;
        } else if (attLocal.equals("size")) {
            // A value that already holds two words is used as is; otherwise it is looked up as a
            // named size, for example "210mm 297mm" gives width 210mm and height 297mm.
            String size = lookupSize((String)value);
            applyAttribute("width", ((String)size).substring(0,((String)size).indexOf(" ")), priority, transientval);
            applyAttribute("height", ((String)size).substring(((String)size).lastIndexOf(" ")+1), priority, transientval);
            return;
        } else if (attLocal.equals("font-weight")) {
            // A weight whose first digit is 5 to 8, or "bolder", becomes bold; other values are
            // stored unchanged.
            if (((String)value).charAt(0)>'4' && ((String)value).charAt(0)<'9' || "bolder".equals(value)) {
                value = "bold"; // FIXME: can have bolder/lighter applied to already bolded
            }
        } else if (attLocal.equals("font-size")) {
            // Only values starting with a letter are keywords; larger and smaller become relative
            // em sizes, and the absolute keywords map to fixed point sizes.
            if (Character.isLetter(((String)value).charAt(0))) {
                if (value.equals("larger")) {
                    value = "1.2em"; // FIXME: can have larger applied to larger
                } else if (value.equals("smaller")) {
                    value = "0.8em"; // FIXME: can have smaller applied to smaller
                } else if (value.equals("xx-small")) {
                    value = "5.6pt";
                } else if (value.equals("x-small")) {
                    value = "7pt";
                } else if (value.equals("small")) {
                    value = "8.8pt";
                } else if (value.equals("medium")) {
                    value = "11pt";
                } else if (value.equals("large")) {
                    value = "13.2pt";
                } else if (value.equals("x-large")) {
                    value = "15.8pt";
                } else if (value.equals("xx-large")) {
                    value = "19pt";
                }
            }
        } else if (attLocal.equals("border-style") && "none".equals(value)) {
            // These zero widths are written one above the current priority (or at it, when it is
            // already the maximum), so they outrank border widths given at lower priorities. The
            // border-style value itself is still stored below.
            int zeroPriority = priority == Integer.MAX_VALUE ? priority : priority+1;
            applyAttribute("border-top", "0", zeroPriority, transientval);
            applyAttribute("border-right", "0", zeroPriority, transientval);
            applyAttribute("border-bottom", "0", zeroPriority, transientval);
            applyAttribute("border-left", "0", zeroPriority, transientval);
        } else if (attLocal.equals("vertical-align")) {
            // CSS-style names are renamed to the internal attribute names before the lookup below.
            attLocal = "valign";
        } else if (attLocal.equals("white-space")) {
            attLocal = "whitespace";
        } else if (attLocal.equals("left")) {
            attLocal = "x";
        } else if (attLocal.equals("top")) {
            attLocal = "y";
        } else if (attLocal.equals("marker-hierarchy-seperator")) { 
            // Accept the misspelt version too
            attLocal = "marker-hierarchy-separator"; 
        } else if (attLocal.equals("border-left-width") || attLocal.equals("border-right-width") || attLocal.equals("border-bottom-width") || attLocal.equals("border-top-width")) {
            // Per-side width names lose their "-width" suffix, so border-top-width becomes
            // border-top.
            attLocal = attLocal.substring(0, attLocal.length()-6); // remove -width suffix
        }

        // This runs after the box shorthand has expanded into per-side names, so "border: thin"
        // also maps to 0.5 on each side.
        if (attLocal.equals("border-left") || attLocal.equals("border-right") || attLocal.equals("border-bottom") || attLocal.equals("border-top")) {
            if (value.equals("thin"))
                value = "0.5";
            else if (value.equals("medium"))
                value = "1";
            else if (value.equals("thick"))
                value = "2";
        }

        // Unknown names are found by converting to an id and back; a name that does not survive
        // the round trip is warned about and dropped.
        int att = Atts.stringToAtt(attLocal);
        
        if (!Atts.attToString(att).equals(attLocal)) {
            element.document.warning("Unknown attribute \""+attLocal+"\"");
            return;
        }
        
        // A weight of zero counts as no stored value; otherwise a lower priority cannot replace a
        // local value, even for a stylesheet value, while an equal priority replaces it.
        if (attributes.getWeight(att) != 0 && priority < attributes.getWeight(att))
            return;
        
        // Stylesheet values are also checked against the weights already in the stylesheet store,
        // which is what lets higher-scored rules win over lower ones.
        if (transientval && transientAttributes != null) {
            if (transientAttributes.getWeight(att) != 0 && priority < transientAttributes.getWeight(att))
                return;
        }
        
        // Parsing is chosen by group; the upper bounds here are exclusive, unlike the inclusive
        // bounds in the typed getters.
        Object parsedval = value;
        if (att >= Atts.GROUP_TEXT_START && att < Atts.GROUP_TEXT_END) {
            // String attributes don't need parsing
        } else if (att >= Atts.GROUP_COLOR_START && att < Atts.GROUP_COLOR_END) {
            parsedval = parseColorSpec((String)value);
        } else if (att >= Atts.GROUP_NUM_START && att < Atts.GROUP_NUM_END
                && !element.getTag().equals("sample")) {
            // On nodes tagged "sample", numeric values are stored as the raw string without unit
            // parsing.
            parsedval = parseNumeric((String)value);
        } else if (att >= Atts.GROUP_BOOL_START && att < Atts.GROUP_BOOL_END) {
            parsedval = parseBoolean((String)value);
        } else if (att >= Atts.GROUP_URL_START && att < Atts.GROUP_URL_END) {
            parsedval = element.toURL((String)value);
        } else if (att == Atts.DEFAULT_COLORS) {
            // Default colors are a comma list in which each entry may be any color spec, including
            // a pattern or a spot color, since brackets keep their inner commas together.
            String[] str = split((String)value, element, ',');
            List<Color> list = new ArrayList<Color>();
            for (int i=0;i<str.length;i++) {
                list.add(parseColorSpec(str[i]));
            }
            parsedval = list.toArray(new Color[0]);
        } else if (att == Atts.COLORSPACE) {
			// A color-space name not known to the document falls back to the color space of
			// standard black.
			parsedval = element.document.getColorSpaceResource((String)value);
			if (parsedval == null) {
				parsedval = java.awt.Color.black.getColorSpace();
			}
        }
        // A value that failed to parse is null and is not stored, so any earlier value for this
        // attribute stays in place.
        if (parsedval != null) {
            if (transientval) {
                transientAttributes.set(att, parsedval, priority);
            } else {
                attributes.set(att, parsedval, priority);
            }
        }
    }
    
    private Boolean parseBoolean(String value) {
        // Only no, false and n, in any case, give false; every other string, "0" included, gives
        // true.
        value = value.toLowerCase();
        if (value.equals("no") || value.equals("false") || value.equals("n"))
            return new Boolean(false);
        return new Boolean(true);
    }
    
    private Length parseNumeric(String value) throws SAXException {
        try {
            float val;
            // A trailing % gives a percent Length; for example, "50%" gives 50 with type percent.
            if (value.charAt(value.length()-1) == '%') {
                val = Float.parseFloat(value.substring(0, value.length()-1));
                return new Length(this, val, NUMTYPE_PERCENT);
            }
            // Otherwise a value longer than two characters that ends in a non-digit has its last
            // two characters taken as the unit.
            if (value.length()>2 && !Character.isDigit(value.charAt(value.length()-1))) {
                String unit = value.substring(value.length()-2);
                val = Float.parseFloat(value.substring(0, value.length()-2));
                byte type = NUMTYPE_ABSOLUTE;
                // Physical units are converted to points, so "10mm" becomes about 28.35 and "1in"
                // becomes 72; px is multiplied by 0.8, em and ex keep the number with a relative
                // type, and any other unit such as pt keeps the number as absolute.
                if (unit.equalsIgnoreCase("mm"))
                    val = (float)(val * 2.834645669);
                else if (unit.equalsIgnoreCase("cm"))
                    val = (float)(val * 28.34645669);
                else if (unit.equalsIgnoreCase("pc"))
                    val *= 12;
                else if (unit.equalsIgnoreCase("px"))
                    val = (float)(val * 0.8);
                else if (unit.equalsIgnoreCase("in"))
                    val *= 72;
                else if (unit.equalsIgnoreCase("em"))
                    type = NUMTYPE_EM;
                else if (unit.equalsIgnoreCase("ex"))
                    type = NUMTYPE_EX;

                return new Length(this, val, type);
            }
            // A plain number is taken as points.
            val = Float.parseFloat(value);
            return new Length(this, val, NUMTYPE_ABSOLUTE);
        } catch (NumberFormatException e) {
            // A bad number is reported as a warning and null is returned, so applyAttribute stores
            // nothing.
            element.document.warning("Unable to parse numeric value \""+value+"\"");
            return null;
        }
    }
    
    private Color parseColor(String tmp) throws SAXException {
        Color color = null;
        // None and transparent give a null color, which callers treat as no color.
        if (tmp.equals("none") || tmp.equals("transparent")) {
            color = null;
        } else if (tmp.startsWith("rgb(") || tmp.startsWith("#")) {
            float[] f = new float[3];
            try {
                // For rgb(...) the inner text is split on commas, and each part may be a 0-255
                // integer or a percentage.
                if (tmp.startsWith("rgb")) {
                    String[] str = split(tmp.substring(4, tmp.length()-1), element, ',');
                    if (str.length != 3)
                        throw new ArithmeticException(); // wrong component count, reported below
                    f[0] = parseColorComponent(str[0]);
                    f[1] = parseColorComponent(str[1]);
                    f[2] = parseColorComponent(str[2]);
                } else {
                    // Short hex is doubled per digit, for example "#abc" becomes "#aabbcc", and
                    // each pair is then divided by 255.
                    if (tmp.length() == 4) {
                        tmp = ""+tmp.charAt(0)+tmp.charAt(1)+tmp.charAt(1)+tmp.charAt(2)+tmp.charAt(2)+tmp.charAt(3)+tmp.charAt(3);
                    }
                    f[0] = Integer.parseInt(tmp.substring(1,3), 16) / 255f;
                    f[1] = Integer.parseInt(tmp.substring(3,5), 16) / 255f;
                    f[2] = Integer.parseInt(tmp.substring(5,7), 16) / 255f;
                }
                // The node's color space is used only when it has three components; otherwise the
                // default RGB space is used.
                ColorSpace cs = (ColorSpace)element.getAttribute(Atts.COLORSPACE);
                if (cs == null || cs.getNumComponents() != 3)
                    cs = rgbColorSpace;
                color = new Color(cs, f, 0f);
            } catch (SAXException e) {
                // SAXExceptions are rethrown before the general catch so that they keep
                // propagating instead of becoming an illegal-color warning.
                throw e;
            } catch (Exception e) {
                element.document.warning("Illegal RGB color \""+tmp+"\"");
            }
        } else if (tmp.startsWith("cmyk(")) {
            float[] f = new float[4];
            try {
                String[] str = split(tmp.substring(5, tmp.length()-1), element, ',');
                if (str.length != 4) {
                    throw new ArithmeticException(); // wrong component count, reported below
                }
                f[0] = parseColorComponent(str[0]);
                f[1] = parseColorComponent(str[1]);
                f[2] = parseColorComponent(str[2]);
                f[3] = parseColorComponent(str[3]);
                ColorSpace cs = (ColorSpace)element.getAttribute(Atts.COLORSPACE);
                if (cs == null || cs.getNumComponents() != 4)
                    cs = cmykColorSpace;
                color = new Color(cs, f, 0f);
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                element.document.warning("Illegal CMYK color '"+tmp+"'");
            }
        } else if (tmp.startsWith("gray(") || tmp.startsWith("grey(")) {
            float[] f = new float[1];
            try {
                // Five characters are cut off the front, which covers both the gray( and grey(
                // spellings.
                f[0] = parseColorComponent(tmp.substring(5, tmp.length()-1));
                // Without a gray space the level is turned into RGB percentages, for example
                // gray(50%) becomes rgb(50%,50%,50%); the percentage is truncated to an integer.
                if (grayColorSpace == null) { // no gray color space available, fall back on rgb conversion
                    return parseColor("rgb("+((int)(f[0]*100))+"%,"+((int)(f[0]*100))+"%,"+((int)(f[0]*100))+"%)");
                }
                // A one-component color space on the node replaces the default gray space.
                ColorSpace cs = (ColorSpace)element.getAttribute(Atts.COLORSPACE);
                if (cs == null || cs.getNumComponents() != 1)
                    cs = grayColorSpace;
                color = new Color(cs, f, 0f);
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                element.document.warning("Illegal GrayScale color '"+tmp+"'");
            }
        } else {
            try {
                // Names are read from the color table as hexadecimal RGB numbers; an unknown name
                // gives a warning and a null color.
                int i = Integer.parseInt(colorBundle.getString(tmp), 16);
                color = new Color(i);
            } catch (MissingResourceException e) {
                element.document.warning("Unknown color '"+tmp+"'");
            }
            // A named color is re-expressed in the node's color space only when that space has
            // three components and is not the default RGB space.
            ColorSpace cs = (ColorSpace)element.getAttribute(Atts.COLORSPACE);
            if (color != null && cs != null && cs != rgbColorSpace && cs.getNumComponents()==3) {
                color = new Color(cs, color.getColorComponents(null), 0f);
            }
        }
        return color;
    }
    
    private float parseColorComponent(String c) throws SAXException {
        float f;
        try {
            // Components must be integers: a "%" suffix divides by 100 and a bare number divides
            // by 255, so "50%" gives 0.5 and "128" gives about 0.502.
            if (c.endsWith("%"))
                f = Integer.parseInt(c.substring(0, c.length()-1)) / 100f;
            else
                f = Integer.parseInt(c) / 255f;
        } catch (NumberFormatException e) {
            // A fractional value such as "0.5" fails integer parsing and becomes 0 after the
            // warning.
            element.document.warning("Illegal Color Component \""+c+"\"");
            f = 0f;
        }
        return f;
    }
        
    private Color parseColorSpec(String colorstr) throws SAXException {
        Color color = null;
        // A pattern spec is lowercased as a whole, but a spot spec is not, so spot color names
        // keep their case.
        if (colorstr.startsWith("pattern(")) {
            colorstr = colorstr.toLowerCase();
            // Arguments are type, first color, second color, size, then an optional angle and
            // offset; a missing required argument throws an index error, which is reported as an
            // illegal pattern.
            String[] str = split(colorstr.substring(8, colorstr.length()-1), element, ',');
            try {
                String type = str[0];
                Color c1 = parseColor(str[1]);
                Color c2 = parseColor(str[2]);
                float size = Float.parseFloat(str[3]);
                float angle = 0, offset = 0;
                if (str.length>4)
                    angle = Float.parseFloat(str[4]);
                if (str.length>5)
                    offset = Float.parseFloat(str[5]);
                // A trailing s is removed so that plural type names such as "stripes" match.
                if (type.endsWith("s"))
                    type = type.substring(0, type.length()-1);
                if (type.equals("stripe"))
                    color = ColorPattern.stripe(c1, c2, angle, size, offset);
                else if (type.equals("brick"))
                    color = ColorPattern.brick(c1, c2, size, angle);
                else if (type.equals("check"))
                    color = ColorPattern.check(c1, c2, size);
                else if (type.equals("grid"))
                    color = ColorPattern.grid(c1, c2, size, angle);
                else if (type.equals("spot"))
                    color = ColorPattern.spot(c1, c2, size);
                else if (type.equals("polka"))
                    color = ColorPattern.polka(c1, c2, size);
                else if (type.equals("star"))
                    color = ColorPattern.star(c1, c2, size);
                else
                    element.document.warning("Unknown color pattern '"+type+"'");
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                element.document.warning("Illegal color pattern '"+colorstr+"'");
            }
        } else if (colorstr.startsWith("spot(")) {
            try {
                String[] str = split(colorstr.substring(5, colorstr.length()-1), element, ',');
                // The spot name may be quoted with matching single or double quotes, which are
                // removed.
                String name = str[0];
                if ((name.charAt(0) == '\''&& name.charAt(name.length()-1) == '\'')
                 || (name.charAt(0) == '"' && name.charAt(name.length()-1) == '"'))
                    name = name.substring(1, name.length()-1);
                // Only the alternate color is lowercased, so the spot name keeps its case.
                Color c = parseColor(str[1].toLowerCase());
                // Tint defaults to full strength and is read like any color component, so "50%"
                // gives half tint.
                float tint = 1f;
                if (str.length == 3)
                    tint = parseColorComponent(str[2]);
                color = new SpotColorSpace(name, c).getColor(tint);
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                element.document.warning("Illegal spot color '"+colorstr+"'");
            }
        } else {
            // Plain color specs are lowercased, so "RED" and "#ABC" are accepted.
            colorstr = colorstr.toLowerCase();
            color = parseColor(colorstr);
        }
        return color;
    }
    
    private String lookupSize(String name) throws SAXException {
        // A space after the first character means the value is already "width height" and needs no
        // lookup.
        if (name.indexOf(" ")>0) {
            return name;
        }
        String size = null;
        try {
            // Size names are matched in lowercase against a table of named sizes.
            ResourceBundle b = ResourceBundle.getBundle("org.galteza.report.resources.Sizes");
            size = b.getString(name.toLowerCase());
        } catch (MissingResourceException e) {
            element.document.warning("Unknown size '"+name+"'");
            // An unknown size name gives "0 0", so width and height are both set to zero.
            size = "0 0";
        }
        return size;
    }

    public ElementStyle clone(Node element) {
        // The copy belongs to another node but shares the same stylesheet.
        ElementStyle e2 = new ElementStyle(element, styleSheet);
        e2.attributes = (AttributeStore) attributes.clone();
        // Stylesheet values are copied only if they were already loaded; otherwise the copy loads
        // its own on first lookup, using its own node.
        if (transientAttributes != null)
            e2.transientAttributes = (AttributeStore) transientAttributes.clone();
        return e2;
    }
    
    /**
     * Put all values resulting from local attributes and stylesheet rules into the
     * local values.
     */
    public void squash() {
        // Inherited values are cached in the stylesheet store only for attributes looked up so
        // far, so only those inherited values are included in the merge.
        attributes.squash(transientAttributes);
    }

    public String dump() {
        // Gives a fixed placeholder rather than listing the values.
        return "N/A";
    }
    
    private String colorToHex(Color color) {
        // Each channel is split into its high and low hex digit with a shift and a mask; for
        // example, red 200 gives C and 8, written as "C8".
        char[] dig = new char[] { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
        return color==null ? "null" : "#"+
                            dig[color.getRed()>>4]+
                            dig[color.getRed()&15]+
                            dig[color.getGreen()>>4]+
                            dig[color.getGreen()&15]+
                            dig[color.getBlue()>>4]+
                            dig[color.getBlue()&15];
    }
    
    /*
     * Split on the delimiter, ignoring delimiters inside quotes or brackets.
     */
    public static String[] split(String str, Node element, char delim) throws SAXException {
        // The trimmed input must not be empty, because its first character is read.
        List<String> l = new ArrayList<String>();
        int startpos = 0, pos;
        boolean inquote1 = false, inquote2 = false, inbracket = false;
        // after is set right after a delimiter, so that spaces before the next piece are skipped;
        // spaces before a delimiter are kept in the piece.
        boolean after = false;
        str = str.trim();
        // One outer pair of matching quotes or brackets around the whole input is removed before
        // splitting.
        if ((str.charAt(0) == '\'' && str.charAt(str.length()-1) == '\'')
         || (str.charAt(0) == '"' && str.charAt(str.length()-1) == '"')
         || (str.charAt(0) == '(' && str.charAt(str.length()-1) == ')')) {
            str = str.substring(1, str.length()-1).trim();
        }
        for (pos=0;pos<str.length();pos++) {
            char ch = str.charAt(pos);
            // A quote preceded by a backslash does not open or close a quoted region.
            if (!inquote2 && !inbracket && ch == '\'' && (pos==0 || str.charAt(pos-1) != '\\')) {
                inquote1 = !inquote1;
                if (after) {
                    after = false;
                    startpos = pos;
                }
            } else if (!inquote1 && !inbracket && ch == '"' && (pos==0 || str.charAt(pos-1) != '\\')) {
                inquote2 = !inquote2;
                if (after) {
                    after = false;
                    startpos = pos;
                }
            } else if (!inquote1 && !inquote2 && !inbracket && ch == '(' && (pos==0 || str.charAt(pos-1) != '\\')) {
                // Brackets are tracked with a single flag, not a depth count, so the first closing
                // bracket ends the protected region.
                inbracket = true;
                if (after) {
                    after = false;
                    startpos = pos;
                }
            } else if (!inquote1 && !inquote2 && inbracket && ch == ')' && (pos==0 || str.charAt(pos-1) != '\\')) {
                inbracket = false;
                if (after) {
                    after = false;
                    startpos = pos;
                }
            } else if (!inquote1 && !inquote2 && !inbracket) {
                // For example, splitting "a, 'b,c', rgb(1,2,3)" on commas gives "a", "'b,c'" and
                // "rgb(1,2,3)".
                if (ch == delim) {
                    l.add(str.substring(startpos, pos));
                    after = true;
                } else if (ch != ' ' && after) {
                    // The next piece starts at its first non-space character.
                    after = false;
                    startpos = pos;
                }
            }
        }
        // The last piece is added after the loop, so input with no delimiter gives a single piece.
        l.add(str.substring(startpos, pos));
        // Unbalanced quotes or brackets only produce warnings; the pieces found so far are still
        // returned.
        if (inbracket)
            element.document.warning("Missing closing brace on attribute");
        if (inquote1)
            element.document.warning("Missing closing quote (') on attribute");
        if (inquote2)
            element.document.warning("Missing closing quote (\") on attribute");
        return l.toArray(new String[0]);
    }

}

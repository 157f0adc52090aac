/*
 * Resolves the style attributes of one report node. CSS declarations and programmatic settings
 * arrive as property names with string values, are expanded from shorthand into single properties,
 * parsed into typed values (numbers with units, paints, booleans, URLs, colour spaces) and stored
 * with a weight in one of two holders. The permanent holder receives direct settings plus the
 * entries from css.getPermAttributes; the transient holder receives css.getTransientAttributes and
 * also caches values inherited from the parent. Every declaration passes through applyProperty,
 * which drops any that weighs less than a stored entry. Lookups apply pending CSS on first use,
 * pick the heavier of the two holders and otherwise ask the parent node.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.color.ColorSpace;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFPattern;
import org.galteza.pdf2.SpotColorSpace;
import org.xml.sax.SAXException;

/**
 * Instances are tied to one Node and one CSS. The typed getters check that an attribute number
 * lies in its group's range, then cast whatever getObject resolved to that group's type.
 */
final class Attributes {

    /**
     * Both are fixed at class initialisation; rgbSpace is compared by identity in parseColor and
     * is the fallback for the COLORSPACE attribute.
     */
    private final static ColorSpace cmykSpace, rgbSpace;
    /**
     * Maps colour names to RGB values written as hexadecimal text, which parseColor reads in base
     * 16.
     */
    private final static ResourceBundle colorBundle;
    private final static URL defaultUrl;
    /**
     * Its alpha is 0; parseColor hands out this one instance for one keyword and colorToHex
     * recognises it by identity.
     */
    private final static Color defaultColor = new Color(255,128,0,0);

    /**
     * Added to DIRECT for declarations marked important in an inline style: 0x3FFFFFFF +
     * 0x40000000 = 0x7FFFFFFF, the largest int, so no other int weight exceeds it.
     */
    static public final int IMPORTANT = 0x40000000;
    /**
     * Weight of values set programmatically or inline. Tests of the form (weight & DIRECT) ==
     * DIRECT accept any weight whose low 30 bits are all set, so both 0x3FFFFFFF and 0x7FFFFFFF
     * count as direct, while DIRECT - 1 (0x3FFFFFFE) from the float rule does not.
     */
    static public final int DIRECT =    0x3FFFFFFF;

    // Decoded string table; must be initialized before the static block below uses it
    private static String[] strings = {
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 0
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 5
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 10
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 15
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 20
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 25
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 30
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 35
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 40
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 45
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 50
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 55
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 60
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 65
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 70
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 75
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 80
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 85
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 90
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 95
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 100
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 105
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 110
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 115
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 120
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 125
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 130
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 135
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 140
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 145
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 150
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 155
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 160
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 165
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 170
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 175
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 180
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 185
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 190
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 195
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 200
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")), // 205
        decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor(""))  // 210
    };

    /**
     * The four per-side suffixes, in the order that applyProperty assigns parts[0] to parts[3].
     * The same four table entries name the sides in the four-sides shorthand and count as position
     * words in the token-sorting shorthand.
     */
    private static final String[] suffixes = { strings[127], strings[141], strings[170], strings[75] };

    static {
    	// Default space for four-component colours in parseColor.
    	cmykSpace = CMYKColorSpace.getInstance();
		// Color.red is an sRGB colour, so this is the standard sRGB space, used for
		// three-component colours and named colours.
		rgbSpace = Color.red.getColorSpace();
        // Loaded once here. A missing bundle throws MissingResourceException during class
        // initialisation, and the class then cannot be used at all.
        colorBundle = ResourceBundle.getBundle(decodeString(toCharsXor("")));
    	// A malformed URL is turned into an Error, so class initialisation fails rather than
    	// completing; the final field has to be assigned on every path that completes.
    	try { defaultUrl = new URL(decodeString(toCharsXor(""))); } 
        	catch (Exception e) { throw new Error(decodeString(toCharsXor(""))); }
    }

    /**
     * A parsed length. getNumber reads the type codes as follows: 1 is absolute points, 2 a
     * percentage, 3 a multiple of the font size, 4 a multiple of the font ascender over 2000, and
     * 5 a value computed without using val. Type 0, from the one-argument constructor, is returned
     * as it is.
     */
    private static class ExtNumber {
        public float val;
        public byte type;
        /**
         * Suffixes for toString: type 4 uses entry 0, type 3 entry 1 and type 5 entry 2, while
         * types 1 and 2 print the bare number.
         */
        static private String[] strings = { decodeString(toCharsXor("")), decodeString(toCharsXor("")), decodeString(toCharsXor("")) };
        public ExtNumber(float val) { this.val = val; }
        public ExtNumber(float val,byte type) { this.val = val; this.type = type; }
        public String toString() { return val+(type == 5 ? strings[2] : type == 2 ? "" : type == 3 ? strings[1] : type == 4 ? strings[0] : ""); }
        /**
         * Value and type must both match, so 10 of type 1 differs from 10 of type 2.
         */
        public boolean equals(Object o) { return (o instanceof ExtNumber) ? ((ExtNumber)o).val == val && ((ExtNumber)o).type == type : false; }

        /**
         * Only a string of exactly one character has that character XORed with an extra constant
         * before decodeString; other lengths pass through unchanged.
         */
        private static char[] toCharsXor(String s) {
            char[] ch = s.toCharArray();
            if (ch.length == 1) {
                ch[0] ^= 0x26;
            }
            return ch;
        }

        /**
         * XORs each character with one of five keys, chosen by its index modulo 5, so the key
         * pattern repeats every five characters. The result is interned, which lets table entries
         * be compared with == against other interned strings.
         */
        private static String decodeString(char[] ch) {
            int j = ch.length;
            for (int i=0;i<j;i++) {
                int v = 0;
                switch(i%5) {
                    case 0: v = 102; break;
                    case 1: v = 39;  break;
                    case 2: v = 114; break;
                    case 3: v = 46;  break;
                    case 4: v = 38;  break;
                }
                ch[i] = (char)(ch[i] ^ v);
            }
            return new String(ch).intern();
        }
    }

    /**
     * Set once the CSS permanent entries have been applied. A new or cloned instance starts false,
     * so its first getObject applies them for its own node.
     */
    private boolean permanentApplied = false;
    /**
     * Supplies the CSS lookups, the parent for inheritance, the document for warnings, and the tag
     * and text style used when resolving numbers.
     */
    private Node node;
    /**
     * Each holder keeps a value and a weight per attribute number. permanentHolder exists from
     * construction; transientHolder stays null until getObject builds it and returns to null on
     * reset.
     */
    private AttHolder permanentHolder, transientHolder;
    private final CSS css;

    /**
     * Leaves both holders unset; the public constructor creates the permanent one and clone
     * supplies copies.
     */
    private Attributes(Node node,CSS css,boolean cloned) {
        this.node = node;
        this.css = css;
    }
		
    public Attributes(Node node,CSS css) throws SAXException {
        this(node,css,false);
        // transientHolder is left null here; getObject creates it only once the node has a parent
        // or is a Document.
        permanentHolder = new AttHolder();
    }

    private void applyPermanentAttributes() throws SAXException {
        // Set before the loop, so any getObject call reached while these entries are being applied
        // does not start the pass a second time.
        permanentApplied = true;
        // Entries arrive in the sorted set's order. Because applyProperty rejects only a weight
        // strictly lower than the stored one, a later entry with an equal score replaces an
        // earlier one.
        for (CSSEntry entry : (SortedSet<CSSEntry>)css.getPermAttributes(node)) {
            int weight = entry.score();
            Map attmap = entry.getAttributes();
            for (String key : (Set<String>)attmap.keySet()) {
                applyProperty(key,attmap.get(key),weight,permanentHolder);
            }
        }
    }

/**
 * Reset the Attributes to it's default state.
 */
    public void reset() {
        // Dropping the transient holder also discards the inherited values cached in it at weight
        // -1, so the next getObject rebuilds both from the CSS and the parent.
        transientHolder = null;
    }

/**
 * Set an inline style, of equal priority to programmatic attributes set by
 * the layout.
 */
    public void setInline(Map styles) throws SAXException {
        for (String key : (Set<String>)styles.keySet()) {
            // Each entry gets the DIRECT weight, so it loses only to an important declaration
            // (DIRECT + IMPORTANT) already stored for the same attribute.
            applyProperty(key,styles.get(key),DIRECT,permanentHolder);
        }
    }

/**
 * Set an inline style
 */
    public void set(String key,String value) throws SAXException {
    	// Goes through applyProperty, so shorthand names are expanded and the string is parsed by
    	// its attribute group; set(int,Object) instead stores the value directly.
    	applyProperty(key,value,DIRECT,permanentHolder);
    }

/**
 * Set a specific attribute to a float value
 * @param att the attribute number
 * @param value the value to assign
 */
    public void set(int att,float value) {
        // The number gets type 0. getNumber returns it unchanged, like an absolute value, but
        // getNumberType reports it the same as an unset attribute. The catch discards any
        // SAXException, so callers need not declare it.
        try { set(att,new ExtNumber(value),DIRECT); } catch (SAXException e) { }
    }

/**
 * Set a specific attribute to an Object value. String values of numeric
 * attributes are parsed first.
 * @param att the attribute number
 * @param value the value to assign
 * @param weight the weight to assign it with
 */
    public void set(int att,Object value,int weight) throws SAXException {
        // Only number-group attributes given as a String are parsed; any other object, including
        // an ExtNumber, is stored as it is. A failed parse returns null after a warning, and that
        // null is then stored with the weight.
        if (att >= Atts.GROUP_NUM_START && att <= Atts.GROUP_NUM_END && value instanceof String) {
            value = parseNumber((String)value);
        }
        // No weight comparison is made here, unlike in applyProperty.
        permanentHolder.set(att,value,weight);
    }

    public void set(int att,Object value) throws SAXException {
		set(att,value,DIRECT);
    }

    public final boolean hasKey(int att) throws SAXException {
	    // Triggers full resolution, including both CSS passes and the parent lookup, so the result
	    // can be true for an inherited value.
	    return getObject(att) != null;
    }

    /**
     * Reads only the permanent holder and does not apply pending CSS. It returns a value only when
     * the weight passes the DIRECT mask, so values from CSS entries are hidden unless their score
     * has all of its low 30 bits set.
     */
    public Object getDirectObject(int att) {
        if (permanentHolder != null) {
            Object val = permanentHolder.get(att);
            int weight = permanentHolder.getWeight(att);
            return (weight & DIRECT) == DIRECT ? val : null;
        }
        return null;
    }

    /**
     * Resolution order: permanent CSS is applied once, transient CSS is applied when missing, then
     * the two holders are compared, and finally the parent is consulted and its answer cached.
     */
    public Object getObject(int att) throws SAXException {
        if (!permanentApplied) {
            applyPermanentAttributes();
        }
        // A node with no parent, other than a Document, gets no transient holder yet, so its
        // transient CSS waits until the node is attached and nothing is inherited in the meantime.
        if (transientHolder == null && (node.getParent() != null || node instanceof Document)) {
            applyTransientAttributes();
        }
        Object p = permanentHolder.get(att);
        Object t = transientHolder == null ? null : transientHolder.get(att);
        if (t == null && p != null) {
            return p;
        } else if (p == null && t != null) {
            return t;
	} else if (p != null && t != null) {
            // Equal weights favour the transient value. An inherited value cached at -1 loses to
            // any permanent value that has a positive weight.
            return permanentHolder.getWeight(att) > transientHolder.getWeight(att) ? p : t;
        } else if (transientHolder == null || (transientHolder.get(att) == null && transientHolder.getWeight(att) == -1)) {
            // A cached entry with a null value and weight -1 records that the parent had nothing,
            // so the parent is not asked again until reset.
            return null;
        } else {
            // Look up the inherited value from the parent and cache it with weight -1
            Node parent = node.getParent();
            if (parent != null) {
                // These cases never inherit: attributes that Atts reports as not inheritable, any
                // attribute on GraphData, GraphCurve or Bookmark nodes, and COLORSPACE on an
                // Image. A null is still cached for them at -1.
                if (!Atts.isInheritable(att) || (node instanceof GraphData) || (node instanceof GraphCurve) || (att == Atts.COLORSPACE && node instanceof Image)
                    || (node instanceof Bookmark)) {
                    t = null;
                } else {
                    // Asks the parent, which may itself have inherited the value; the answer is
                    // cached just below.
                    t = parent.getAttribute(att);
                }
                // Weight -1 marks the value as inherited for isInherited and for the null-cache
                // test above.
                transientHolder.set(att,t,-1);
            }
            // With no parent, t is still null from above and nothing is cached, so the next call
            // asks again.
            return t;
        }
    }

/** 
 * Return the higher of the permanent and transient weights of an attribute.
 */
    public int getObjectWeight(int att) {
        int pw = permanentHolder.getWeight(att);
        // A missing transient holder counts as 0 and a cached inherited entry counts as -1, so
        // ties and absent transient entries fall to the permanent weight.
        int tw = transientHolder == null ? 0 : transientHolder.getWeight(att);
        return (pw > tw) ? pw : tw;
    }

    public final boolean isDirect(int att) {
        // Checks only the permanent holder's weight. A weight of -1 would also pass the mask,
        // since all of its bits are set.
        return (permanentHolder.getWeight(att) & DIRECT) == DIRECT;
    }
	
    public final boolean isInherited(int att) {
        // True only after getObject has cached a parent lookup in the transient holder and no
        // permanent value exists.
        return permanentHolder.get(att) == null && transientHolder != null && transientHolder.getWeight(att) == -1;
    }
	
    public final boolean isTransient(int att) {
        // Reads transientHolder without a null test, so getObject must have created it first.
        return transientHolder.get(att) != null;
    }

    public final String getString(int att) throws SAXException {
		if (att < Atts.GROUP_TEXT_START || att > Atts.GROUP_TEXT_END) {
            // The message is the attribute's name followed by a fixed text from the table.
            throw new InternalError(""+Atts.attToString(att)+strings[3]);
        }
        return (String)getObject(att);
    }

    public boolean getBoolean(int att) throws SAXException {
		if (att < Atts.GROUP_BOOL_START || att > Atts.GROUP_BOOL_END) {
            throw new InternalError(""+Atts.attToString(att)+strings[186]);
        }
        Boolean bo = (Boolean)getObject(att);
        // An unset attribute reads as false.
        return bo == null ? false : bo.booleanValue();
    }
	
/**
 * Get a numeric value.
 * @param att the attribute number
 * @param parentx the length (in points) that a percentage is relative to
 */
    public float getNumber(int att,float parentx) throws SAXException {
		if (att < Atts.GROUP_NUM_START || att > Atts.GROUP_NUM_END) {
            throw new InternalError(""+Atts.attToString(att)+strings[0]);
        }
        ExtNumber r = (ExtNumber)getObject(att);
		if (r == null) {
            // An unset number reads as 0, whatever parentx is.
            return 0;
        } else if (r.type == 1) {
            return r.val;
        } else if (r.type == 5) {
            // Type 5 ignores the stored value. For FONT_SIZE the result is the parent's font size
            // times the font's subscript size, e.g. 10 × 0.7 = 7; for any other attribute it is
            // the constant 0.6.
            return att == Atts.FONT_SIZE ? node.getParent().getTextStyle(0).getFontSize() * node.getParent().getTextStyle(0).getFont().getSubscriptSize() : 0.6f; 
        } else if (r.type == 2) {
            // Percentages of FONT_SIZE use the parent's font size instead of parentx. For example,
            // 150 of type 2 with parentx 200 gives 150 × 200 / 100 = 300.
            return r.val * (att == Atts.FONT_SIZE ? node.getParent().getTextStyle(0).getFontSize() : parentx) / 100;
        } else if (r.type == 3) {
            // FONT_SIZE scales by the parent's font size, other attributes by this node's own font
            // size; for example, 1.5 with a font size of 12 gives 18.
            return r.val * (att == Atts.FONT_SIZE ? node.getParent().getTextStyle(0).getFontSize() : node.getTextStyle(0).getFontSize());
        } else if (r.type == 4) {
            // The ascender product is divided by 2000, so a value of 2 with an ascender of 700
            // gives 2 × 700 / 2000 = 0.7.
            return r.val * (att == Atts.FONT_SIZE ? node.getParent().getTextStyle(0).getFont().getAscender() : node.getTextStyle(0).getFont().getAscender()) / 2000;
        } else {
            // Type 0, from set(int,float), ends here and is returned unchanged.
            return r.val;
        }
    }
	
    /**
     * Returns 0 both for an unset attribute and for a value stored with type 0, so callers cannot
     * tell the two apart.
     */
    public byte getNumberType(int att) throws SAXException {
		if (att < Atts.GROUP_NUM_START || att > Atts.GROUP_NUM_END) {
            throw new InternalError(""+Atts.attToString(att)+strings[0]);
        }
        ExtNumber r = (ExtNumber)getObject(att);
		if (r == null) {
            return 0;
        } else {
            return r.type;
        }
    }
	
/**
 * Get the colour of the attribute, either pattern or color
 */
    public Paint getColor(int att) throws SAXException {
		if (att < Atts.GROUP_COLOR_START || att > Atts.GROUP_COLOR_END) {
            throw new InternalError(""+Atts.attToString(att)+strings[187]);
        }
        // Besides a Color, the result can be a PDFPattern, a GradientPaint or a spot colour, all
        // produced by parsePaint; the no-colour keyword gives null.
        return (Paint)getObject(att);
	}
	
    public URL getURL(int att) throws SAXException {
		if (att < Atts.GROUP_URL_START || att > Atts.GROUP_URL_END) {
            throw new InternalError(""+Atts.attToString(att)+strings[185]);
        }
        URL url = null;
        String s = (String)getObject(att);
        // The same table entry that parseColor turns into null means no URL here; any other string
        // is resolved against the node by toURL.
        if (s != null && !strings[13].equals(s)) {
            url = node.toURL(s);
        }
        return url;
    }

    private void applyTransientAttributes() throws SAXException { 
        // A fresh holder is made on each call, so nothing from a previous transient pass or
        // inherited cache survives.
        transientHolder = new AttHolder();
        for (CSSEntry entry : (SortedSet<CSSEntry>)css.getTransientAttributes(node)) {
            int weight = entry.score();
            Map attmap = entry.getAttributes();
            for (String key : (Set<String>)attmap.keySet()) {
                applyProperty(key,attmap.get(key),weight,transientHolder);
            }
        }
    }
	
    /**
     * Single entry point for every declaration. Shorthand names call back into it with their
     * parts, keeping the caller's weight and destination holder.
     */
    private void applyProperty(String propname,Object val,int weight,AttHolder dest) throws SAXException {
        int att;
        // Names with this prefix are dropped before any other processing, including the
        // unknown-name warning.
        if (propname.startsWith(strings[112])) {
            return;
        }
        // Lowercasing and interning let every later test compare names with ==; this works because
        // decodeString interns the table entries.
        propname = propname.toLowerCase().intern();
        // Only the exact DIRECT weight, as setInline and set(String,String) give, unpacks an
        // inline style. CSS entries with any other score fall through and are handled as an
        // ordinary property.
        if (weight == DIRECT && propname == strings[155]) {
			// Inline style: a trailing marker raises the weight of every declaration
            String s = ((String)val).trim();
            // The marker is detected after trimming and removed as the last 11 characters. The
            // raised weight, 0x7FFFFFFF, then applies to every declaration in this style.
            if (s.endsWith(strings[93])) {
                weight += IMPORTANT;
                s = s.substring(0,s.length()-11);
            }
            // Splitting respects quotes and brackets, so a semicolon inside a quoted string or
            // inside parentheses does not end a declaration.
            String[] keys = split(s,node,';');
            for (int i=0;i<keys.length;i++) { // Apply properties
                int pos = keys[i].indexOf("");
                if (pos > 0) {
                    String key = keys[i].substring(0,pos);
                    String value = keys[i].substring(pos+1).trim();
                    // Matching surrounding quotes are removed once; a value that opens with one
                    // quote type and closes with another is passed on unchanged.
                    if (value.charAt(0) == '\'' || value.charAt(0) == '"') {
                        if (value.charAt(0) == value.charAt(value.length()-1)) {
                            value = value.substring(1,value.length()-1);
                        }
                    }
                    applyProperty(key,value,weight,dest);                      
                }
            }
            return;
        } else if (propname == strings[146]) {
            // Font shorthand: split off the family name, then parse the tokens before it
            String s = (String)val;
            int pos = -1;
            // Moves pos forward to the first comma or double quote, or to the last character if
            // neither occurs. The family list starts within the word before that point.
            while(pos < s.length()-1) { pos++; char c = s.charAt(pos); if (c == ',' || c == '"') break;  }
            // Walks back to the space before that word, skipping over a quoted section as a whole.
            // Example: in "A 12 Foo, Bar" the forward scan stops at the comma (index 8), the
            // backward walk finds the space at index 4 and sets pos to 5, so fontname is "Foo,
            // Bar" and "A 12 " is left to parse.
            while(pos > 0) {
                pos--; char c = s.charAt(pos);
                if (c == ' ') { pos++; break; }
                if (c == '"') {
                    do { pos--; } while (s.charAt(pos) != '"');
                }
            }
            // If no space precedes the family, pos reaches 0, the whole value becomes the family
            // name, and every other part keeps its default.
            String fontname = s.substring(pos);
            // Defaults
            String size = strings[111];
            // Every part the shorthand omits is still applied with these defaults at the same
            // weight, so the shorthand resets the longhand properties it does not mention.
            String lineheight = strings[81];
            String variant = strings[81];
            String style = strings[81];
            String weightstr = strings[81];
            // Attempt to parse
            if (pos > 0) {
                String[] sa = split(s.substring(0,pos),node,' ');
                for (int i=0;i<sa.length;i++) {
                    // Each token is tested against fixed keyword groups. Unrecognised tokens are
                    // ignored, and a matching token overwrites whatever an earlier one set.
                    if (sa[i].equals(strings[128]) || sa[i].equals(strings[107])) {
                        variant = strings[128];
                    } else if (sa[i].equals(strings[74]))  {
                        weightstr = strings[74];
                    } else if (sa[i].equals(strings[161]) || sa[i].equals(strings[180]) || sa[i].equals(strings[79]) || sa[i].equals(strings[96]) || sa[i].equals(strings[129]) || sa[i].equals(strings[72]) || sa[i].equals(strings[97])) {
                        style = strings[161];
                    }
                }
                // The size comes only from the last token before the family, and only when that
                // token starts with a digit or contains one of three table entries.
                if (sa.length > 0) {
                    String str = sa[sa.length-1];
                    if (str.indexOf("") > 0) {
                        int p = str.indexOf('/');
                        lineheight = str.substring(p+1);
                        size = str.substring(0,p);
                    } else if (Character.isDigit(str.charAt(0)) || str.indexOf(strings[164]) >= 0 || str.indexOf(strings[67]) >= 0 || str.indexOf(strings[181]) >= 0) {
                        size = str;
                    }
                }
            }
            // The six longhand properties are applied in this fixed order through the normal path,
            // so each one is parsed and weight-checked on its own.
            applyProperty(strings[53],fontname,weight,dest);
            applyProperty(strings[49],size,weight,dest);
            applyProperty(strings[137],style,weight,dest);
            applyProperty(strings[149],variant,weight,dest);
            applyProperty(strings[175],weightstr,weight,dest);
            applyProperty(strings[39],lineheight,weight,dest);
            return;	
        } else if (propname == strings[113] || propname == strings[38] || propname == strings[71] || propname == strings[145] || propname == strings[68] || propname == strings[116] || propname == strings[45] || propname == strings[173]) {
            // Shorthands that apply the same value to all four sides
            String suffix, suffix2;
            // These two names serve whole as the prefix with no tail. Other names are cut at their
            // first hyphen, so a name "a-b" yields "a-<side>-b" for each of the four sides.
            if (propname == strings[113] || propname == strings[68]) {
                suffix = propname;
                suffix2 = "";
            } else {
                int pos = propname.indexOf('-');
                suffix = propname.substring(0,pos);
                suffix2 = propname.substring(pos);
            }
            StringBuffer buf = new StringBuffer(suffix.length()+7+suffix2.length());
            buf.append(suffix).append('-');
            int ofs = buf.length();
            // The four side words are the same table entries as in suffixes, appended in that
            // order after the buffer is cut back to ofs.
            buf.append(strings[127]).append(suffix2);
            applyProperty(buf.toString(),val,weight,dest);
            buf.setLength(ofs); buf.append(strings[141]).append(suffix2);
            applyProperty(buf.toString(),val,weight,dest);
            buf.setLength(ofs); buf.append(strings[170]).append(suffix2);
            applyProperty(buf.toString(),val,weight,dest);
            buf.setLength(ofs); buf.append(strings[75]).append(suffix2);
            applyProperty(buf.toString(),val,weight,dest);
            buf.setLength(ofs);
            return;	
        } else if (propname == strings[58] || propname == strings[56] || propname == strings[126] || propname == strings[159] || propname == strings[48] || propname == strings[91] || propname == strings[151] || propname == strings[46]) {
            // Shorthands of up to three space-separated values
            String[] sa = split((String)val,node,' ');
            if (sa.length > 0) {
                // When the first token is one of these five keywords, the tokens shift one place
                // right: the keyword lands in the second sub-property, the first gets an empty
                // value, and only the first two original tokens are carried over.
                if (sa[0].equals(strings[13]) || sa[0].equals(strings[84]) || sa[0].equals(strings[158]) || sa[0].equals(strings[98]) || sa[0].equals(strings[125])) {
                    String[] shifted = new String[sa.length+1];
                    shifted[0] = "";
                    shifted[1] = sa[0];
                    if (sa.length > 1) {
                        shifted[2] = sa[1];
                    }
                    sa = shifted;
                }
                // Each sub-property name is the shorthand name plus a fixed suffix for its
                // position, so at most three are set and missing positions keep their earlier
                // values.
                applyProperty(propname+strings[104],sa[0],weight,dest);
            }
            if (sa.length > 1) {
                applyProperty(propname+strings[95],sa[1],weight,dest);
            }
            if (sa.length > 2) {
                applyProperty(propname+strings[73],sa[2],weight,dest);
            }
            return;
        } else if (propname == strings[135] || propname == strings[139] || propname == strings[88] || propname == strings[78]) {
            // One to four values, distributed over the four sides
            String s = (String)val;
            Object[] parts = new Object[4];
            int pos = s.indexOf(' ');
            // One value sets all four sides. Two values give parts 0 and 2 the first and parts 1
            // and 3 the second. With three values, part 3 repeats the middle one, so "1 2 3"
            // yields 1, 2, 3, 2.
            if (pos < 0) {
                parts[3] = val;
                parts[2] = val;
                parts[1] = val;
                parts[0] = val;
            } else {
                int pos2 = s.indexOf(' ',pos+1);
                if (pos2 < 0) {
                    parts[0] = parts[2] = s.substring(0,pos);
                    parts[1] = parts[3] = s.substring(pos+1);
                } else {
                    int pos3 = s.indexOf(' ',pos2+1);
                    if (pos3 < 0) {
                        parts[0] = s.substring(0,pos);
                        parts[1] = parts[3] = s.substring(pos+1,pos2);
                        parts[2] = s.substring(pos2+1);
                    } else {
                        parts[0] = s.substring(0,pos);
                        parts[1] = s.substring(pos+1,pos2);
                        parts[2] = s.substring(pos2+1,pos3);
                        parts[3] = s.substring(pos3+1);
                    }
                }
            }
            // Each side's name is propname followed by suffixes[i], and its value is parts[i].
            for (int i=0;i<4;i++) {
                StringBuffer buf = new StringBuffer(propname.length()+7);
                buf.append(propname);
                buf.append("");
                buf.append(suffixes[i]);
                applyProperty(buf.toString(),parts[i],weight,dest);
            }
            return;
        } else if (propname == strings[124]) {
            // Shorthand whose tokens are sorted by their form
            String keyword = strings[5];
            // Each of the four sub-property values is replaced only by a token of its own kind,
            // and all four are applied at the end, so any that are omitted are reset to these
            // defaults.
            String urlValue = null;
            String prefixed = strings[160];
            String position = strings[106];
            String token = null;
            // When false, the loop reprocesses the token already read as a lookahead instead of
            // fetching a new one; the loop condition lets this happen even after the tokenizer is
            // exhausted.
            boolean readNext = true;
            StringTokenizer st = new StringTokenizer((String)val," ");
            while (!readNext || st.hasMoreTokens()) {
                if (readNext) {
                    token = st.nextToken();
                }
                // Tokens that start with either of two prefixes become the URL value, and a later
                // such token replaces an earlier one.
                if (token.startsWith(strings[69]) || token.startsWith(strings[52])) {
                    urlValue = token;
                } else if (token.startsWith(strings[160]) || token.equals(strings[122])) {
                    prefixed = token;
                } else if (token.equals(strings[127]) || token.equals(strings[75]) || token.equals(strings[170]) || token.equals(strings[141]) || token.equals(strings[62]) || (token.charAt(0) >= '0' && token.charAt(0) <= '9')) {
                    // A position word, or a token starting with a digit, starts the position. One
                    // following position token is joined on with a space, so the tokens "10" and
                    // "20" give "10 20".
                    position = token;
                    if (st.hasMoreTokens()) {
                        token = st.nextToken();
                        if (token.equals(strings[127]) || token.equals(strings[75]) || token.equals(strings[170]) || token.equals(strings[141]) || token.equals(strings[62]) || (token.charAt(0) >= '0' && token.charAt(0) <= '9')) {
                            position = position+" "+token;
                        } else {
                            // The lookahead was not a position, so it stays in token and is
                            // classified on the next pass.
                            readNext = false;
                            continue;
                        }
                    }
                } else if (!token.equals(strings[87]) && !token.equals(strings[99]) && !token.equals(strings[111])) {
                    // All other tokens, except three ignored words, become the keyword, and the
                    // last one wins.
                    keyword = token;
                }
                readNext = true;
            }
            applyProperty(strings[110],keyword,weight,dest);
            // urlValue stays null when no token matched, and applyProperty stores nothing for a
            // null value, so an earlier URL survives.
            applyProperty(strings[47],urlValue,weight,dest);
            applyProperty(strings[34],prefixed,weight,dest);
            applyProperty(strings[61],position,weight,dest);
            return;
        } else if (propname == strings[171]) {
            // Keyword expanded to a pair of values
            String s = resolveKeyword((String)val);
            // The resolved text must contain a space. The part before the first space feeds the
            // first property and the part after the last space feeds the second, so "A B" gives
            // "A" and "B".
            applyProperty(strings[32],s.substring(0,s.indexOf(" ")),weight,dest);
            applyProperty(strings[143],s.substring(s.lastIndexOf(" ")+1),weight,dest);
            return;
        } else if (propname == strings[137]) {
            String s = (String)val;
            // A first digit from 5 to 8 (tested as greater than '4' and less than '9'), or one
            // particular word, maps to a single value; so "600" is replaced while "400" passes
            // through.
            if (s.charAt(0) > '4' && s.charAt(0) < '9' || strings[180].equals(s)) {
                val = strings[161];
            }
        } else if (propname == strings[49]) {
            // Font sizes given as words are mapped to other values
            if (Character.isLetter(((String)val).charAt(0))) {
                // Only values that start with a letter get here. Each listed word is swapped for
                // another table entry, and any unlisted word passes on unchanged.
                if (val.equals(strings[92])) {  
                    val = strings[42];
                } else if (val.equals(strings[136])) { 
                    val = strings[162];
                } else if (val.equals(strings[117])) { 
                    val = strings[70];
                } else if (val.equals(strings[76])) { 
                    val = strings[152];
                } else if (val.equals(strings[67])) {   
                    val = strings[36];
                } else if (val.equals(strings[181])) { 
                    val = strings[59];
                } else if (val.equals(strings[164])) { 
                    val = strings[174];
                } else if (val.equals(strings[57])) { 
                    val = strings[144];
                } else if (val.equals(strings[156])) { 
                    val = strings[65];
                }
            }
        } else if (propname == strings[115]) {
            // These branches rename the property and then continue to the shared parsing below
            // instead of returning.
            propname = strings[61];
        } else if (propname == strings[89]) {
            propname = strings[120];
        } else if (propname == strings[130]){
            propname = strings[177];
        } else if (propname == strings[75]){
            propname = "";
        } else if (propname == strings[176]){
            propname = strings[147];
        } else if (propname == strings[127]) {
            propname = "";
        } else if (propname == strings[114]) {
            propname = strings[119];
        } else if (propname == strings[39] && val.equals(strings[81])) {
            // Only this one value of this property is rewritten; other values pass unchanged.
            val = strings[101];
        } else if (propname == strings[172] || 
            propname == strings[179] ||
            propname == strings[34] ||
            propname == strings[44] ||
            propname == strings[40] ||
            propname == strings[41] ||
            propname == strings[148] ||
            propname == strings[169] ||
            propname == strings[109] ||
            propname == strings[168] ||
            propname == strings[166] ||
            propname == strings[150] ||
            propname == strings[60] ||
            propname == strings[123] ||
            propname == strings[77] ||
            propname == strings[138] ||
            propname == strings[132] ||
            propname == strings[108] ||
            propname == strings[64] ||
            propname == strings[163] ||
            propname == strings[165] ||
            propname == strings[103] ||
            propname == strings[94] ||
            propname == strings[54] ||
            propname == strings[66] ||
            propname == strings[133] ||
            propname == strings[105] ||
            propname == strings[83] ||
            propname == strings[178] ||
            propname == strings[142] ||
            propname == strings[140] ||
            propname == strings[102] ||
            propname == strings[134] ||
            propname == strings[141] ||
            propname.startsWith(strings[167]) ||
            propname == strings[51] || 
            propname == strings[50] ||
            propname == strings[121] ||
            propname == strings[157] ||
            propname == strings[131]) {
            // These properties are not applied
            return;
        }
        // Reached by every property that no earlier branch returned for, renamed ones included.
        // For these eight names, three specific values are swapped for others before parsing.
        if (propname == strings[37] || propname == strings[80] || propname == strings[118] || propname == strings[90] || propname == strings[35] || propname == strings[33] || propname == strings[55] || propname == strings[43]) {
            // Some values of these properties are replaced
            if (val.equals(strings[86])) {
                val = strings[85];
            } else if (val.equals(strings[181])) {
                val = "";
            } else if (val.equals(strings[100])) { 
                val = "";
            }
        }
	
        att = Atts.stringToAtt(propname);
        if (!Atts.attToString(att).equals(propname)) {
            // Unknown property names don't map back to the same name
            node.document.warning(strings[153]+propname+"");
            // The warning names the property and nothing is stored, so an unknown name never
            // blocks other declarations.
            return;
        }
        // A float also sets a second property, one below this weight
        if (att == Atts.FLOAT) {
            // The companion property is set at weight - 1 before this one, so an explicit
            // declaration of it at the same weight wins. With DIRECT the derived weight is
            // 0x3FFFFFFE, which no longer passes the direct mask.
            applyProperty(strings[63],strings[82],weight-1,dest);
        }
        // Both holders are checked against the permanent weight, so a transient declaration cannot
        // displace a heavier permanent one. A stored weight of 0 counts as no entry, and an equal
        // weight replaces the stored value.
        if (permanentHolder.getWeight(att) != 0 && weight < permanentHolder.getWeight(att)) {
            return;
        }
        if (dest == transientHolder) {
            // Transient declarations must also outweigh earlier transient ones. Permanent writes
            // skip this check, so a permanent value is stored even below a transient one, and
            // getObject later picks the heavier.
            if (transientHolder.getWeight(att) != 0 && weight < transientHolder.getWeight(att)) {
	        return;
            }
        }
        // This keyword stores null with the weight. The entry then blocks lighter declarations,
        // yet getObject sees no value and falls through to inheritance.
        if (strings[111].equals(val)) {
            dest.set(att,null,weight);
            return;
        }
        if (att >= Atts.GROUP_TEXT_START && att < Atts.GROUP_TEXT_END) {
            // Text values are interned, so there is one shared instance per distinct string.
            val = ((String)val).intern();
        } else if (att >= Atts.GROUP_COLOR_START && att < Atts.GROUP_COLOR_END) {
            // Colour-group values become Paint objects, or null when parsing fails, in which case
            // nothing is stored.
            val = parsePaint((String)val);
        } else if (att >= Atts.GROUP_NUM_START && att < Atts.GROUP_NUM_END && !node.getTag().equals(strings[154])) {
            // Nodes whose tag equals one table entry keep the number as its raw string.
            val = parseNumber((String)val);
        } else if (att >= Atts.GROUP_BOOL_START && att < Atts.GROUP_BOOL_END) {
            val = parseBoolean((String)val);
        } else if (att >= Atts.GROUP_URL_START && att < Atts.GROUP_URL_END) {
            if (val != null) {
                // A null URL value skips unquoting and is not stored below.
                val = unquote((String)val);
            }
        } else if (att  == Atts.DEFAULT_COLORS) {
            // The value is a comma-separated list of paints; commas inside brackets, as in a
            // functional colour, do not split it.
            String[] colors = split((String)val,node,',');
            List<Paint> paints = new ArrayList<Paint>();
            for (int i=0;i<colors.length;i++) {
                paints.add(parsePaint(colors[i]));
            }
            val = paints.toArray(new Paint[0]);
        } else if (att  == Atts.COLORSPACE) {
            // Named colour spaces come from the document; an unknown name falls back to the sRGB
            // space instead of leaving the attribute unset.
            val = node.document.getColorSpaceResource((String)val);
            if (val == null) {
                val = rgbSpace;
            } 
        }
        // A failed parse yields null and leaves any earlier value in place; its weight is not
        // recorded either.
        if (val != null) {
            dest.set(att,val,weight);
        }
    }

/**
 * Strip a wrapping prefix and surrounding quotes from a value
 */
    private String unquote(String str) {
        if (str.startsWith(strings[69]) && str.endsWith("")) {
            // A four-character prefix and the closing character are removed before the remainder
            // is trimmed.
            str = str.substring(4,str.length()-1);
        }
        str = str.trim();
        // Matching single or double quotes around the text are stripped once; unmatched quotes
        // stay.
        if (str.charAt(0) == '\'' || str.charAt(0) == '"') {
            if (str.charAt(str.length()-1) == str.charAt(0)) {
			    str = str.substring(1,str.length()-1);
            }
        }
        return str;
    }

    private Boolean parseBoolean(String v) {
    	v = v.toLowerCase();
    	// The input is lowercased first. The listed values give false and any other text gives
    	// true, unknown words included; a new Boolean is allocated on each call.
    	return v.equals(strings[18]) || v.equals(strings[17]) || v.equals("") ? new Boolean(false) : new Boolean(true);
    }
	
/**
 * Parse a unit
 */
    private ExtNumber parseNumber(String v) throws SAXException {
		// An empty string is an absolute zero of type 1, with no warning.
		if (v.length() == 0) {
	    	return new ExtNumber(0,(byte)1);
		}
		float f;
		try {
            // One keyword becomes the special type 5, whose value getNumber computes from the font
            // rather than from f.
            if (v.equals(strings[22])) {
                return new ExtNumber(0,(byte)5);
            }
            // A trailing percent sign stores the number before it with type 2, so "150%" gives 150
            // of type 2.
            if (v.charAt(v.length()-1) == '%') {
                f = (float)Float.parseFloat(v.substring(0,v.length()-1));
                return new ExtNumber(f,(byte)2);
            } else if (v.length() > 2 && !Character.isDigit(v.charAt(v.length()-1))) {
                // The last two characters are taken as the unit only when the value is longer than
                // two characters and ends in a non-digit.
                String unit = v.substring(v.length()-2);
                f = (float)Float.parseFloat(v.substring(0,v.length()-2));
                byte type = 1;
                // Absolute units are converted now and stored as type 1, e.g. 10 with the second
                // unit gives 283.4645669. The two relative units keep the number and record type 3
                // or 4 for getNumber.
                if (unit.equalsIgnoreCase(strings[29])) {
                    f = (float)(f * 2.834645669);
                } else if (unit.equalsIgnoreCase(strings[24])) {
                    f = (float)(f * 28.34645669);
                } else if (unit.equalsIgnoreCase(strings[30])) {
                    f *= 12;
                } else if (unit.equalsIgnoreCase(strings[26])) {
                    f = (float)(f * 0.8);
                } else if (unit.equalsIgnoreCase(strings[23])) {
                    f *= 72;
                } else if (unit.equalsIgnoreCase(strings[25])) {
                    type = 3;
                } else if (unit.equalsIgnoreCase(strings[28])) {
                    type = 4;
                }	
                // An unrecognised two-letter unit keeps the number and type 1, as if no unit had
                // been given.
                return new ExtNumber(f,type);
            } else {
                // A plain number such as "12" gives 12 of type 1.
                return new ExtNumber(Float.parseFloat(v),(byte)1);
            }
        } catch (NumberFormatException e) {
            // Unparsable text warns and returns null, which applyProperty does not store.
            node.document.warning(strings[27]+v+"");
            return null;
        }
    }

/**
 * Convert a unit to points, resolving percentages as a proportion of
 * <code>parentx</code>
 */
    static final float toPoints(String v,float parentx,float emSize,PDFFont ptBase) {
        // Unlike parseNumber, this resolves everything to a float at once, using emSize and ptBase
        // in place of the node's text style.
        float f = 0;
        if (v.charAt(v.length()-1) == '%') {
            f = Float.parseFloat(v.substring(0,v.length()-1));
            // For example, "50%" with parentx 300 gives 50 × 300 / 100 = 150.
            f = (float)((f * parentx) / 100);
        } else if (v.length() > 2 && !Character.isDigit(v.charAt(v.length()-1))) {
            String unit = v.substring(v.length()-2);
            f = Float.parseFloat(v.substring(0,v.length()-2));
            if (unit.equalsIgnoreCase(strings[29])) {
                f = (float)(f * 2.834645669);
            } else if (unit.equalsIgnoreCase(strings[24])) {
                f = (float)(f * 28.34645669);
            } else if (unit.equalsIgnoreCase(strings[30])) {
                f *= 12;
            } else if (unit.equalsIgnoreCase(strings[26])) {
                f = (float)(f * 0.8);
            } else if (unit.equalsIgnoreCase(strings[23])) {
                f *= 72;
            } else if (unit.equalsIgnoreCase(strings[25])) {
                // For example, 2 of the first relative unit with an emSize of 12 gives 24.
                f *= emSize;
            } else if (unit.equalsIgnoreCase(strings[28])) {
                // For example, 2 with an emSize of 12 and an ascender of 700 gives 2 × 12 × 700 /
                // 2000 = 8.4.
                f *= emSize * ptBase.getAscender() / 2000;
            }	
        }
        return f;
    }
    
/**
 * Parse a colour
 */
    private Color parseColor(String v,float a) throws SAXException {
        Color c = null;
        // a is the alpha. NaN means the caller has not fixed it, so an alpha wrapper in v may set
        // it; otherwise it becomes 1.
        if (Float.isNaN(a)) {
            if (v.startsWith(strings[15])) {
                // The six-character wrapper and its closing character are removed. The first comma
                // piece is the alpha fraction and the second is the colour itself.
                String[] sa = split(v.substring(6,v.length()-1),node,',');
                a = parseFraction(sa[0]);
                // An out-of-range alpha is reported but still used.
                if (a < 0 || a > 1) {
                    node.document.warning(strings[11]+sa[0]+"");
                }
                v = sa[1];
            } else {
                a = 1;
            }
        }
        // This keyword means no colour and yields null.
        if (v.equals(strings[13])) {
            c = null;
        } else if (v.equals(strings[5])) {
            // Returns the shared defaultColor instance, so colorToHex can recognise it by
            // identity.
            c = defaultColor;
        } else if (v.startsWith(strings[12]) || v.startsWith("")) {
            // three components
            float[] color = new float[3];
            try {
                // This form holds three comma-separated fractions inside a four-character prefix
                // and a closing character; the other form is hex digits after one leading
                // character.
                if (v.startsWith(strings[10])) {
                    String[] sa = split(v.substring(4,v.length()-1),node,',');
    				if (sa.length != 3) {
                        // Dividing by zero throws ArithmeticException, which the catch below turns
                        // into a warning, so a component count other than three is reported rather
                        // than parsed.
                        color[0]=1/0;
                    }
    				color[0] = parseFraction(sa[0]);
                    color[1] = parseFraction(sa[1]);
                    color[2] = parseFraction(sa[2]);			
                } else {
                    if (v.length() == 4) {
                        // A four-character value has each of its three digits doubled, so the
                        // digits 1, f, 0 become 11, ff, 00, i.e. 17/255, 1 and 0.
                        v = ""+v.charAt(0)+v.charAt(1)+v.charAt(1)+v.charAt(2)+v.charAt(2)+v.charAt(3)+v.charAt(3);
                    }
                    color[0] = (float)(Integer.parseInt(v.substring(1,3),16) / 255f);
                    color[1] = (float)(Integer.parseInt(v.substring(3,5),16) / 255f);
                    color[2] = (float)(Integer.parseInt(v.substring(5,7),16) / 255f);
                }
                // The components are read in the node's colour space when it has three components,
                // and otherwise as sRGB.
                ColorSpace cs = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
                if (cs == null || cs.getNumComponents() != 3) {
                    cs = rgbSpace;
                }
                if (cs == rgbSpace) {
                    // sRGB uses the float constructor; any other space receives the components
                    // directly.
                    c = new Color(color[0],color[1],color[2],a);
                } else {
                    c = new Color(cs,color,a);
                }
            } catch (SAXException e) { 
				// A SAXException is rethrown unchanged; any other exception only produces a
				// warning and leaves c null.
				throw e;
            } catch (Exception e) {
				node.document.warning(strings[16]+v+"");
            }			 
        } else if (v.startsWith(strings[9])) {  // four components, CMYK by default
            float[] color = new float[4];
            try {
				// Four fractions inside a five-character prefix and a closing character.
				String[] sa = split(v.substring(5,v.length()-1),node,',');
                if (sa.length != 4) {
                    // As in the three-component case, this throws ArithmeticException into the
                    // catch, so a count other than four is reported as a warning.
                    color[0]=1/0;
                }
                color[0] = parseFraction(sa[0]);
                color[1] = parseFraction(sa[1]);
                color[2] = parseFraction(sa[2]);
                color[3] = parseFraction(sa[3]);
                ColorSpace cs = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
                // A four-component node space is used if there is one; otherwise the CMYK default.
                if (cs == null || cs.getNumComponents() != 4) {
	    		    cs = cmykSpace;
                }
                c = new Color(cs,color,a);
            } catch (SAXException e) { 
				throw e;
            } catch (Exception e) {
				node.document.warning(strings[14]+v+"");
            }			 
        } else if (v.startsWith(strings[4]) || v.startsWith(strings[7])) { 
            // one component
            float[] color = new float[1];
            try {
                // One fraction inside a five-character prefix, where either of two prefixes is
                // accepted.
                color[0] = parseFraction(v.substring(5,v.length()-1));
                ColorSpace cs = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
                if (cs == null || cs.getNumComponents() != 1) {
	    		    // Without a one-component space the value becomes CMYK with only black set, to
	    		    // its inverse, so 0.25 gives black 0.75.
	    		    c = CMYKColorSpace.getColor(0,0,0,1-color[0],a);
	    		} else {
					c = new Color(cs,color,a);
                }
            } catch (SAXException e) { 
				throw e;
            } catch (Exception e) {
                node.document.warning(strings[6]+v+"");
            }			 
        } else {
			// Named colour, looked up in the colour bundle
            try {
                // The alpha goes into the top byte: a = 1 gives 255 << 24 and a = 0.5 gives 127 <<
                // 24. This is added to the 24-bit RGB value from the bundle, and the Color
                // constructor keeps the alpha because hasAlpha is true.
                int rgb = ((int)(a * 255)<<24) + Integer.parseInt(colorBundle.getString(v),16);
                c = new Color(rgb,true);
            } catch (MissingResourceException e) { 
                // An unknown name leaves c null after a warning.
                node.document.warning(strings[8]+v+"");
            }
			ColorSpace cs = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
            if (c != null && cs != null && cs != rgbSpace && cs.getNumComponents() == 3) {
                // getColorComponents(null) returns the sRGB components, which are reused unchanged
                // as the components in the node's three-component space.
                c = new Color(cs,c.getColorComponents(null),a);
            }
       }
       // The result is null both for the no-colour keyword and after any parse failure.
       return c;	
    }
	
/**
 * Get a fraction between 0 and 1 from a percentage or a value between 0 and 255
 */
    private float parseFraction(String v) throws SAXException {
        try {
            float f;
            if (v.endsWith("")) {
                f = Integer.parseInt(v.substring(0,v.length()-1)) / 100f;
            } else {
                f = Integer.parseInt(v) / 255f;
            }
            return f;
        } catch (NumberFormatException e) {
            // A value that is not an integer warns and yields 0, so the caller carries on with a
            // zero component.
            node.document.warning(strings[1]+v+"");
            return 0;
        }
    }

/**
 * Parse a Paint: a colour, a pattern, a spot colour or a gradient
 */
    private Paint parsePaint(String v) throws SAXException {
        Paint val = null;
        // a starts at 1. An alpha wrapper may lower it, but patterns and gradients reset it to 1
        // after a warning.
        float a = 1;
        // Alpha
        if (v.startsWith(strings[15])) {
            String[] sa = split(v.substring(6,v.length()-1),node,',');
            a = parseFraction(sa[0]);
            if (a < 0 || a > 1) {
                node.document.warning(strings[11]+sa[0]+"");
            }
            v = sa[1];
        }
        if (v.startsWith(strings[207])) {
            if (a != 1) {
                node.document.warning(strings[209]);
                a = 1;
            }
            // The pattern value is lowercased before splitting, so all its parts, the colours
            // included, are matched in lower case.
            v = v.toLowerCase();
            // The pieces are the pattern kind, the foreground, the background and a size, followed
            // by up to two optional numbers, f1 and f2, that default to 0.
            String[] sa = split(v.substring(8,v.length()-1),node,',');
            try {
                String type = sa[0];
                Color fg = parseColor(sa[1],Float.NaN);
                Color bg = parseColor(sa[2],Float.NaN);
                float a1 = Float.parseFloat(sa[3]);
                float f1 = 0, f2 = 0;
                if (sa.length > 4) {
                    f1 = Float.parseFloat(sa[4]);
                }
                if (sa.length > 5) {
                    f2 = Float.parseFloat(sa[5]);
                }
                if (type.endsWith("")) {
                    type = type.substring(0,type.length()-1);
                }
                if (type.equals(strings[206])) {
                    // Each kind picks a fixed pattern name and two size arguments derived from a1
                    // and f1. With a1 = 3 and f1 = 1, the first kind gets 3 and 1 (plus f2
                    // appended to its name), the second 3 and 2, the third 6 and 6 and the fourth
                    // 4 and 4.
                    val = new PDFPattern(strings[196]+(int)f2,0,0,a1,f1,bg,fg);
                } else if (type.equals(strings[203])) {
                    val = new PDFPattern(strings[192],0,0,a1,f1*2,bg,fg);
                } else if (type.equals(strings[202])) {
                    val = new PDFPattern(strings[199],0,0,a1*2,a1*2,bg,fg);
                } else if (type.equals(strings[204])) {
                    val = new PDFPattern(strings[191],0,0,a1+f1,a1+f1,bg,fg);
                } else if (type.equals(strings[198])) {
                    val = new PDFPattern(strings[189],0,0,a1*2,a1*2,bg,fg);
                } else if (type.equals(strings[190])) {
                    val = new PDFPattern(strings[201],0,0,a1*2,a1*2,bg,fg);
                } else if (type.equals(strings[194])) {
                    val = new PDFPattern(strings[197],0,0,a1*2,a1*2,bg,fg);
                } else {
                    // An unknown kind only warns, so val stays null.
                    node.document.warning(strings[205]+type+"");
                }
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                // Other failures, such as too few pieces, print the stack trace and warn, leaving
                // val null.
                e.printStackTrace();
                node.document.warning(strings[188]+v+"");
            }
        } else if (v.startsWith(strings[200])) {
            try {
                // A five-character prefix: the first piece is the spot name, the second its colour
                // at alpha 1, and an optional third the tint.
                String[] sa = split(v.substring(5,v.length()-1),node,',');
                String name = sa[0];
                // The name's matching quotes are removed, but unlike the colour it keeps its case.
                if (name.charAt(0) == '\'' && name.charAt(name.length()-1) == '\'' ||
        	        name.charAt(0) == '"' && name.charAt(name.length()-1) == '"') {
                    name = name.substring(1,name.length()-1);
                }
                Color sc = parseColor(sa[1].toLowerCase(),1);
                float tint = 1;
                if (sa.length == 3) {
                    tint = parseFraction(sa[2]);
                }
                // The tint defaults to 1, and the outer alpha a is applied to the resulting
                // colour.
                val = new SpotColorSpace(name,sc).getColor(tint,a);
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
				node.document.warning(strings[208]+v+"");
            }
        } else {
            if (v.startsWith(strings[193])) {
                if (a != 1) {
                    node.document.warning(strings[195]);
                    a = 1;
                }
                // A nine-character prefix holding two colours.
                String[] sa = split(v.substring(9,v.length()-1),node,',');
                Color oldcol = parseColor(sa[0].toLowerCase(),1);
                Color newcol = parseColor(sa[1].toLowerCase(),1);
                // Both points are at the origin, so only the two colours carry information; the
                // paint is returned at once.
                return new GradientPaint(0,0,oldcol,0,0,newcol);
            } else {
                // Ordinary colours are lowercased and receive the alpha found above.
                val = parseColor(v.toLowerCase(),a);
            }
        }
        return val;
    }

/**
 * Resolve a single keyword to its value using a resource bundle. Values
 * that already contain a space are returned unchanged.
 */
    private String resolveKeyword(String k) throws SAXException {
        // A space after the first character means the value is already a pair; a leading space
        // does not count, since indexOf must exceed 0.
        if (k.indexOf(" ") > 0) {
			return k;
		}
        try {
    		// The bundle is looked up on every call, with the key lowercased.
    		return ResourceBundle.getBundle(strings[183]).getString(k.toLowerCase());
        } catch (MissingResourceException e) {
            node.document.warning(strings[184]+k+"");
            // An unknown keyword warns and falls back to a fixed value.
            return strings[182];
        }
    }

/**
 * Clone the attributes, setting the Node to the specified Node
 */
    public Attributes clone(Node node) {
		// The new instance shares css, takes the given node and starts with permanentApplied
		// false.
		Attributes att = new Attributes(node,css,false);
        // The holders are copied through AttHolder.clone; the transient copy is made only if a
        // transient holder exists.
        att.permanentHolder = (AttHolder)permanentHolder.clone();
        if (transientHolder != null) {
            att.transientHolder = (AttHolder)transientHolder.clone();
        }
        return att;
    }
    
/**
 * Merge the transient attributes into the permanent ones.
 */
    public void squash() {
        // transientHolder may be null here, as it is before the first getObject or after reset.
        permanentHolder.squash(transientHolder);
    }

    /**
     * Lists every attribute that has a value as " name<sep>value". It chooses the heavier holder,
     * with ties going to the transient one, like getObject but without applying CSS or inheriting.
     */
    public String dump() {
        String s = "";
        for (int i=0;i<Atts.TOTAL_ATTS;i++) {
            Object p = permanentHolder.get(i);
            Object t = transientHolder == null ? null : transientHolder.get(i);
            Object q = permanentHolder.getWeight(i) > (transientHolder == null ? 0 : transientHolder.getWeight(i)) ? p : t;
            if (q != null) {
                if (q instanceof Color) {
                    // Colours are formatted through colorToHex; other values use their toString.
                    q = colorToHex((Color)q);
        	    }
                s += " " + Atts.attToString(i)+strings[2]+q+"";
            }
        }
        return s;
    }

    private String colorToHex(Color c) {
		char[] hex = {};
		// defaultColor is matched by identity and printed as the same keyword that parseColor
		// reads back into it; null gets its own word.
		return c == null ? strings[31] : c == defaultColor ? strings[5] : ""+hex[c.getRed()>>4]+hex[c.getRed()&0xF]+hex[c.getGreen()>>4]+hex[c.getGreen()&0xF]+hex[c.getBlue()>>4]+hex[c.getBlue()&0xF];
    }

/**
 * Split a string on the specified char, ignoring separators inside quotes
 * or brackets. Surrounding quotes or brackets and leading or trailing
 * separators are removed first.
 */
    static public String[] split(String value,Node node,char splitchar) throws SAXException {
        // An empty value yields an empty array before any charAt call.
        if (value.length() == 0) {
            return new String[0];
        }
        List<String> l = new ArrayList<String>();
        int pos = 0;
        int number = 0;
        int bracket = 0;
        boolean apos = false;
        boolean quot = false;
        int startspacepos = -1;
        value = value.trim();
        // One pair of surrounding quotes or parentheses is removed, so "(a,b)" splits into "a" and
        // "b".
        if (value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'' || value.charAt(0) == '"' && value.charAt(value.length()-1) == '"' || value.charAt(0) == '(' && value.charAt(value.length()-1) == ')') {
            value = value.substring(1,value.length()-1).trim();
        }
        while (value.charAt(0) == splitchar) value = value.substring(1,value.length()).trim();
        while (value.charAt(value.length()-1) == splitchar) value = value.substring(0,value.length()-1).trim();
        int i;
        for (i=0;i<value.length();i++) {
            char c = value.charAt(i);
            // A quote character toggles its state only outside the other quote type and outside
            // brackets, and only when no backslash precedes it.
            if (!quot && bracket == 0 && c == '\'' && (i == 0 || value.charAt(i-1) != '\\')) {
                apos = !apos;
                // After a separator, startspacepos holds its index. The first quote, bracket or
                // non-space character after it sets pos, so spaces following a separator are
                // skipped.
                if (startspacepos != -1) {
                    startspacepos = -1;
                    pos = i;
                }
            } else if (!apos && bracket == 0 && c == '"' && (i == 0 || value.charAt(i-1) != '\\')) {
                quot = !quot;
                if (startspacepos != -1) {
                    startspacepos = -1;
                    pos = i;
                }
            } else if (!apos && !quot && c == '(' && (i == 0 || value.charAt(i-1) != '\\')) {
                // Bracket depth is counted only outside quotes, and separators count only at depth
                // 0.
                bracket++;
                if (startspacepos != -1) {
                    startspacepos = -1;
                    pos = i;
                }
            } else if (!apos && !quot && c == ')' && (i == 0 || value.charAt(i-1) != '\\')) {
                bracket--;
                if (startspacepos != -1) {
                    startspacepos = -1;
                    pos = i;
                }
            } else if (!apos && !quot && bracket == 0) { 
                if (c == splitchar) {
                    // The piece ends just before the separator and keeps any spaces before it, so
                    // "a ,b" split on ',' gives "a " and "b".
                    l.add(value.substring(pos,i)); 
                    startspacepos = i; 
                } else if (c != ' ') {
                    if (startspacepos != -1) {
                        startspacepos = -1;
                        pos = i;
                    }
                }
            }
        }
        // The final piece runs from pos to the end. For example, "a, (b,c), d" split on ',' gives
        // "a", "(b,c)" and "d".
        l.add(value.substring(pos,i));
        // Unbalanced brackets or quotes only produce warnings; the pieces are still returned.
        if (bracket > 0) {
            node.document.warning(strings[20]);
		}
        if (apos) {
            node.document.warning(strings[21]);
        }
        if (quot) {
            node.document.warning(strings[19]);
        }
        return l.toArray(new String[0]);
    }

    /**
     * Only single-character strings have their character XORed with an extra constant, which
     * differs from the one in ExtNumber.
     */
    private static char[] toCharsXor(String s) {
        char[] ch = s.toCharArray();
        if (ch.length == 1) {
            ch[0] ^= 0x4a;
        }
        return ch;
    }

    // Reverses the XOR encoding of the string table
    private static String decodeString(char[] ch) {
        // Its five keys differ from those in ExtNumber, so each class's table is read only through
        // its own pair of methods.
        int j = ch.length;
    	for (int i=0;i<j;i++) {
    		int v = 0;
    		switch(i%5) {
    			case 0: v = 47;  break;
    			case 1: v = 96;  break;
    			case 2: v = 100; break;
    			case 3: v = 126; break;
    			case 4: v = 74;  break;
    		}
    		ch[i] = (char)(ch[i] ^ v);
		}
        // Interning lets applyProperty compare its lowered, interned property names against table
        // entries with ==.
        return new String(ch).intern();
    }
}

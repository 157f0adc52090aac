/*
 * Builds one output page from its attribute map. It reads the page number and size, creates the
 * page object `m` through the document's PDF, and applies the default style. It then resolves the
 * optional header, footer and background IDs to `Macro` nodes. For each one found, it adds a `Div`
 * holding deep clones of that macro's kids. Children added later are bound to `m` through
 * `addKid`, and `postdraw` registers open and close actions on `m` before the parent's own pass.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Page extends AbstractBlock {

    public final int pagenumber;
    /**
     * Each field holds its resolved `Macro`, or stays null when the attribute is missing, empty,
     * equal ignoring case to the string at index 15, or not a `Macro`.
     */
    Node header=null, footer=null, background=null;
   
    /**
     * Create a Page
     */
    public Page(Map atts, PDFStyle defstyle) throws SAXException {
        super(atts);
        setAttributes(atts);
        if (debug) debugLog(encodedStrings[2]+getParent());
        
        // The page-number entry must be an `Integer`: if it is missing, `intValue` throws a
        // `NullPointerException`. It is removed from the map once read.
        pagenumber=((Integer)atts.get(encodedStrings[13])).intValue();
        atts.remove(encodedStrings[13]);
        // Width and height default to 0 when absent, and either being 0 is reported through
        // `document.error` with the page number.
        w = getNumAttribute(Atts.WIDTH,  0);
        h = getNumAttribute(Atts.HEIGHT, 0);

        if (w==0 || h==0) {
            document.error(encodedStrings[12] + pagenumber);
        }
        // Sizes are rounded to whole units before the page is created, so 595.3 by 841.9 becomes
        // 595 by 842.
        m = document.getPDF().newPage(Math.round(w), Math.round(h));
        m.setUnits(1f, 1);
        if (defstyle!=null)
            m.setStyle(defstyle);
            
        if (hasAttribute(Atts.HEADER) && !encodedStrings[15].equalsIgnoreCase(getStringAttribute(Atts.HEADER)) && getStringAttribute(Atts.HEADER).length()>0) {
            header = document.getNodeByID(getStringAttribute(Atts.HEADER));
            if (header==null || !(header instanceof Macro)) {
                document.warning(encodedStrings[7]+getStringAttribute(Atts.HEADER)+encodedStrings[5]);
                header=null;
            } else {
                // Top padding grows by the header height so the body starts below the header;
                // padding 10 with header height 30 gives 40.
                setAttribute(Atts.PADDING_TOP, getNumAttribute(Atts.PADDING_TOP, h)+getNumAttribute(Atts.HEADER_HEIGHT, h));
            }
        }
        if (hasAttribute(Atts.FOOTER) && !encodedStrings[15].equalsIgnoreCase(getStringAttribute(Atts.FOOTER)) && getStringAttribute(Atts.FOOTER).length()>0) {
            footer = document.getNodeByID(getStringAttribute(Atts.FOOTER));
            if (footer==null || !(footer instanceof Macro)) {
                document.warning(encodedStrings[9] + getStringAttribute(Atts.FOOTER) + encodedStrings[5]);
                footer=null;
            } else {
                // Bottom padding grows by the footer height in the same way, keeping body content
                // above the footer.
                setAttribute(Atts.PADDING_BOTTOM, getNumAttribute(Atts.PADDING_BOTTOM, h)+getNumAttribute(Atts.FOOTER_HEIGHT, h));
            }
        }
        // A background macro is resolved like the header and footer but leaves the padding
        // unchanged.
        if (hasAttribute(Atts.BACKGROUND_MACRO) && !encodedStrings[15].equalsIgnoreCase(getStringAttribute(Atts.BACKGROUND_MACRO)) && getStringAttribute(Atts.BACKGROUND_MACRO).length()>0) {
            background = document.getNodeByID(getStringAttribute(Atts.BACKGROUND_MACRO));
            if (background==null || !(background instanceof Macro)) {
                document.warning(encodedStrings[4] + getStringAttribute(Atts.BACKGROUND_MACRO) + encodedStrings[5]);
                background=null;
            }
        }
        
        // Get padding correct for contents 
        setEdges(0f);
        
        // Kids are deep-cloned so each page gets its own copies rather than sharing the macro's
        // nodes.
        if (header!=null) {
            Map nodeatts = new HashMap();
            nodeatts.put(encodedStrings[16],encodedStrings[1]);
            nodeatts.put(encodedStrings[10],document);
            nodeatts.put(encodedStrings[3],encodedStrings[0]);
            nodeatts.put("","");
            nodeatts.put("",""+getNumAttribute(Atts.HEADER_HEIGHT, h));
            nodeatts.put(encodedStrings[11],encodedStrings[17]);
            nodeatts.put(encodedStrings[8],""+getNumAttribute(Atts.HEADER_HEIGHT, h));
            Div div = new Div(nodeatts);
            div.setAttributes(nodeatts);
            for (int i=0;i<header.kids.size();i++)
                div.addKid(((Node)header.kids.get(i)).deepclone());
            // The `Div` is added before sizing, so the overriding `addKid` has already bound it to
            // `m`. Its width is the page width minus the horizontal edges.
            addKid(div);
            div.setWidth(w-edgew());
            div.setHeight();
        }
        if (footer!=null) {
            Map nodeatts = new HashMap();
            nodeatts.put(encodedStrings[16],encodedStrings[1]);
            nodeatts.put(encodedStrings[10],document);
            nodeatts.put(encodedStrings[3],encodedStrings[0]);
            nodeatts.put("","");
            nodeatts.put("",""+(h-edgeh()));
            nodeatts.put(encodedStrings[11],encodedStrings[17]);
            nodeatts.put(encodedStrings[8],""+getNumAttribute(Atts.FOOTER_HEIGHT, h));
            Div div = new Div(nodeatts);
            div.setAttributes(nodeatts);
            for (int i=0;i<footer.kids.size();i++)
                div.addKid(((Node)footer.kids.get(i)).deepclone());
            addKid(div);
            div.setWidth(w-edgew());
            div.setHeight();
        }
        // Unlike the header and footer, the background `Div` is sized to the full page width `w`.
        if (background!=null) {
            Map nodeatts = new HashMap();
            nodeatts.put(encodedStrings[16],encodedStrings[1]);
            nodeatts.put(encodedStrings[10],document);
            nodeatts.put(encodedStrings[3],encodedStrings[0]);
            nodeatts.put("",""+(pl+ml-bl));
            nodeatts.put("",""+(pt+mt-bt));
            nodeatts.put(encodedStrings[11],""+m.getWidth());
            nodeatts.put(encodedStrings[8],""+m.getHeight());
            Div div = new Div(nodeatts);
            div.setAttributes(nodeatts);
            for (int i=0;i<background.kids.size();i++)
                div.addKid(((Node)background.kids.get(i)).deepclone());
            addKid(div);
            div.setWidth(w);
            div.setHeight();
        }

        if (debug) debugLog(encodedStrings[6]+thisrect()+encodedStrings[14]+getOrigAttributes());
    }
    
    /**
     * Usable height is the page height minus the vertical edges; 842 with 72 of edges gives 770.
     */
    public float getHeight() {
        return m.getHeight() - edgeh();
    }
            
    /**
     * Binding each kid to `m` makes nodes added anywhere in this class, including the macro
     * `Div`s, render onto this page.
     */
    public void addKid(Node kid) throws SAXException {
        super.addKid(kid);
        kid.setPage(m);
    }
    
    /**
     * Actions are parsed from the attribute text and attached to `m` before `super.postdraw` runs;
     * absent attributes add no action.
     */
    public void postdraw() throws SAXException {
        if (hasAttribute(Atts.ONOPEN)) {
            m.setAction(Event.OPEN,Action.parse(getStringAttribute(Atts.ONOPEN), document));
        }
        if (hasAttribute(Atts.ONCLOSE)) {
            m.setAction(Event.CLOSE,Action.parse(getStringAttribute(Atts.ONCLOSE), document));
        }
        super.postdraw();
    }
    
    final void noop() {
    }

    /**
     * Null or empty content is ignored, leaving any earlier metadata on the page in place.
     */
    public void setXMP(String content) {
        if (content!=null && content.length()>0)
            m.setMetaData(content);
    }


    // Strings below are XOR-encoded and decoded when the class is loaded.

    private final static String[] encodedStrings = new String[] {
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
   
    /**
     * Only a one-character string has its char XORed with 39 here; longer or empty strings pass
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] ^= 39;
        return c;
    }

    /**
     * Each char is XORed in place with a key chosen by index mod 5 from five fixed values, so the
     * passed array is altered. The result is interned.
     */
    private static String decodeString(char[] s) {
        final int l = s.length;
        for (int i=0;i<l;i++) {
            s[i] ^= (char)((i%5)==0 ? 113 : (i%5)==1 ? 116 : (i%5)==2 ? 72 : (i%5)==3 ? 105 : 39);
        }
        return new String(s).intern();
    }
}

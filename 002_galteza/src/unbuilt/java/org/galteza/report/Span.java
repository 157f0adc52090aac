/*
 * Lays out a run of inline content inside a Paragraph. It collects inline kids and merges
 * neighbouring text kids. It measures its widest single line (getOCW) and its minimum width
 * (getMCW), caching both in fields along with the style found from the nearest Paragraph ancestor.
 * During layout it grows its layout box kid by kid and splits itself into clones where a kid falls
 * onto a new line. addToParagraph then feeds its kids into the paragraph layout, with inline boxes
 * for the left and right padding, border and margin.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Span extends AbstractBlock {
    /**
     * A value of 0 means not yet computed, so a span whose width is truly zero is measured again
     * on every call.
     */
    private float ocw, mcw;
    private PDFStyle style;
    
    // Attribute values and messages, stored encoded
private static String[] strings = {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};

    public Span(Map atts) throws SAXException {
        super(atts);
        // DISPLAY is overwritten with a fixed stored value, whatever the attributes supplied.
        setAttribute(Atts.DISPLAY, strings[16]);
    }
    
    public void addKid(Node kid) throws SAXException {
        // A kid that is not a VisibleInlineNode is reported through document.error and dropped.
        if (!(kid instanceof VisibleInlineNode)) {
            document.error(""+getTag()+strings[14]+kid.getTag()+strings[13]);
        } else {
            boolean add = true;
            
            // The == test compares string identity. When it matches, splitByCase decides whether
            // the text kid is added at all.
            if (kid instanceof CData && getAttribute(Atts.FONT_VARIANT)==strings[15]) {
                add = ((CData)kid).splitByCase();
            }

            // Adjacent CDATAs are joined together within the same parent
            if (add) {
                if (kid instanceof CData && kids.size()>0 && !(kid instanceof Break)) {
                    Node last = (Node)kids.get(kids.size()-1);
                    // Merging needs both nodes to be non-Break text and neither to be voodoo. The
                    // merged kid's text goes into the last kid and the kid itself never enters the
                    // list.
                    if (last instanceof CData && !(last instanceof Break)  && !((CData)kid).isVoodoo() && !((CData)last).isVoodoo())
                        ((CData)last).append((CData)kid);
                    else
                        super.addKid(kid);
                } else {
                    super.addKid(kid);
                }
            }
        }
    }
    
    /**
     * Sets the edges from twice the given width and passes that on to nested Spans.
     * A Span itself takes no width, so this returns 0.
     */
    public float setWidth(float max) throws SAXException {
        // For example, max 100 sets the edges from 200 and passes 200 to nested Spans, whose own
        // nested Spans then get 400.
        float w = max*2;
        setEdges(w);
        int count = kids.size();
        for (int i=0; i < count; i++) { 
            Object o = kids.get(i);
            if (o instanceof Span)
                ((Span) o).setWidth(w);
        }
        return 0;
    }
    
    public float setHeight() {
        return 0;
    }
    
    public float getOCW(float maxwidth) throws SAXException {
        getStyle();
        // getStyle runs before the cache check, so the style is resolved even when the width is
        // cached.
        if (ocw != 0f) return ocw;
        float cw, line=0f;
        int count = kids.size();
        // Each Break ends a line and ocw keeps the widest line. For kid widths 10, 20, Break, 25
        // the lines are 30 and 25, so the result is 30.
        for (int i=0; i<count; i++) {
            VisibleInlineNode kid = (VisibleInlineNode)kids.get(i);
            if (kid instanceof Break) {
                if (line>ocw)
                    ocw = line;
                line=0f;
            } else {
                cw = kid.getOCW(0);
                line+=cw;
            }
        }
        if (line>ocw)
            ocw = line;
        return ocw;
    }
    
    public float getMCW(float maxwidth) throws SAXException {
        getStyle();
        if (mcw != 0f) return mcw;
        // When the whitespace value is identical to the stored one, lines cannot break inside the
        // span, so the minimum width equals the one-line width.
        if (getStringAttribute(Atts.WHITESPACE)==strings[0]) {
            mcw = getOCW(0f);
        } else { // Otherwise take the widest kid
            float cw;
            int count = kids.size();
            for (int i=0; i<count; i++) {
                VisibleInlineNode kid = (VisibleInlineNode)kids.get(i);
                cw = kid.getMCW(0);
                if (cw > mcw)
                    mcw = cw;
            }
         }
        return mcw;
    }
    
    public PDFStyle getStyle() throws SAXException {
        if (style==null) {
            Node p = getParent();
            // Walks up through any nesting of Spans to the closest Paragraph ancestor, whose text
            // style is the base for this span's style.
            while (!(p instanceof Paragraph))
                p = p.getParent();
            style = super.getTextStyle(((Paragraph) p).textStyle);
        }
        return style;
    }
    
    public LayoutBoxWrapper[] sizeAndSplitInlines () {
        if (debug) debugLog(strings[6]+kids.size());
        // This while cycles through the kids looking for ones that can't fit on one line.
        // When found, it splits this Span in two and among the two distributes the children.
        // Also it grows the layout box with each kid that fits.
        int i = 0;
        VisibleInlineNode child;
        while (i < kids.size()) {
            child = (VisibleInlineNode)kids.get(i);
            LayoutBoxWrapper[] childboxes = child.sizeAndSplitInlines();
            
            if (debug) {
                debugLog(strings[12]+i+""+kids.size()+strings[8]+child+strings[7]+layoutbox);
                for (int z=0; childboxes!=null && z<childboxes.length; z++)
                    debugLog(strings[4]+childboxes[z]);
            }

            // This holds the index of the first child box that does not fit, or -1 while every box
            // fits.
            int breakszIndex = -1;
            for (int x=0; breakszIndex < 0 && x <childboxes.length; x++) {
                
                // A null union means the child box starts a new line instead of extending the
                // current box.
                LayoutBoxWrapper newbox = LayoutBoxWrapper.union(layoutbox,childboxes[x]);
                
                if (debug) debugLog(strings[9]+x+""+childboxes.length+strings[1]+childboxes[x]+strings[5]+newbox);
                if (newbox==null) {
                    // found when boxes fall back onto a new line
                    breakszIndex = x;
                } else {
                    layoutbox = newbox;
                }
            }
            
            if (breakszIndex < 0) {
                i++;
            } else {
                if (debug) debugLog(strings[3]+breakszIndex+strings[11]+layoutbox);
                // If it was the first child of the span then don't include it in the first span, 
                // else include it. Else it will create an empty span.
                breakszIndex = breakszIndex > 0 ? 1:0;
                Span parent = this;
                Span child1 = null;
                
                // Detach all kids and re-attach them at the end again
                List oldkids = kids;
                kids = new ArrayList(0);
                
                // A nested Span gets one clone after this span. Any other kid gets one chained
                // clone per child box from breakszIndex on, each holding its own box.
                if (child instanceof Span) {
                    child1 = (Span)clone();
                    child1.layoutbox = null;
                    parent.addNodeAfter(child1);
                } else { 
                    for (int a=breakszIndex; a<childboxes.length; a++) {
                        child1 = (Span)clone();
                        child1.layoutbox = childboxes[a];
                        parent.addNodeAfter(child1);
                        parent = child1;
                    }
                    // Trace: at i=2, a kid gives 3 boxes and box 1 breaks, so breakszIndex becomes
                    // 1. Clones for boxes 1 and 2 follow this span, this span keeps kids 0 to 2,
                    // and the last clone gets kids from 3.
                    if (childboxes.length > 1) 
                        breakszIndex=1;
                }
                // Both lists are subList views over the same detached kid list. The last clone
                // created receives every kid after the split point.
                child1.kids = oldkids.subList(i+breakszIndex, oldkids.size());
                this.kids = oldkids.subList(0,i+breakszIndex);
                
                // The kids moved to the clone are not sized here.
                break;
            }
        }
        LayoutBoxWrapper[] retval;
        // If no box fitted at all, this returns an empty array and stores an empty box, so
        // layoutbox is non-null afterwards.
        if (layoutbox==null) {
            retval = new LayoutBoxWrapper[0];
            layoutbox = new LayoutBoxWrapper();
        } else {
            retval = new LayoutBoxWrapper[1];
            retval[0] = layoutbox;
        }
        
        if (debug) debugLog(strings[10]+retval.length+strings[2]+(retval.length==0? null:retval[0]));
        return retval;
    }
    
    /**
     * Adds the Span's kids, and its left and right edges, to the paragraph.
     */
    public boolean addToParagraph(Paragraph p) throws SAXException {
        this.paragraph = p;
        
        // A background, a background image or a left or right border makes the span report itself
        // as full width.
        boolean fullwidth = hasAttribute(Atts.BACKGROUND_COLOR) || hasAttribute(Atts.BORDER_LEFT_WIDTH) || hasAttribute(Atts.BORDER_RIGHT_WIDTH) || hasAttribute(Atts.BACKGROUND_IMAGE);
        
        int count = kids.size();

        // The left padding, border and margin take up inline space before the first kid, and the
        // right ones after the last kid.
        if (pl+bl+ml > 0f)
            p.getLayout().addBoxInline(pl + bl + ml, 0f, 0);

        for (int i=0; i<count; i++) { 
            Node n = (Node)kids.get(i);
            // The kid's call comes before the ||, so every kid is added even after fullwidth is
            // already true.
            if (n instanceof CData)
                fullwidth = ((CData)n).addToParagraph(p) || fullwidth;
            else    
                fullwidth = ((VisibleInlineNode)n).addToParagraph(p) || fullwidth;
        }
        
        if (pr+br+mr > 0f) 
            p.getLayout().addBoxInline(pr + br + mr, 0f, 0);
            
        return fullwidth;
    }

    /**
     * Same scheme as in ShapeElement, with this class's own mask and keys.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) chars[0] ^= (char) 0x20;
        return chars;
    }

    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int offset = 0; offset < len; ++offset) {
            int key;
            switch (offset % 5) {
                case 0: key = 68; break;
                case 1: key = 82; break;
                case 2: key = 6; break;
                case 3: key = 36; break;
                default: key = 32; break;
            }
            chars[offset] ^= (char) key;
        }
        return new String(chars).intern();
    }

}

/*
 * Lays out a block of inline content: kids are merged as they are added, preferred and minimum
 * widths are measured and fixed by setWidth, then setHeight flows the kids into a LayoutBox whose
 * height becomes h, and draw paints them. setWidth must run before setHeight, because the
 * LayoutBox width is taken from w. setHeight keeps its result while layoutBox is non-null, and
 * draw clears layoutBox and textStyle so the next setHeight lays out again. split cuts the
 * laid-out box at a page depth, keeping the orphans and widows limits, and inserts the lower part
 * after this one as a cloned sibling paragraph.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Paragraph extends AbstractBlock {

    /**
     * Cached by getTextStyle and cleared by draw; split hands the same object to the new
     * paragraph.
     */
    private PDFStyle textStyle;
    /**
     * Built by setHeight; while it is non-null, setHeight returns the cached h, and draw and split
     * read it.
     */
    private LayoutBox layoutBox;
    /**
     * Set only when the trim-initial-leading flag is on: the amount by which font leading exceeds
     * font size, subtracted from h and from the y at which the box is drawn.
     */
    private float initialLeading;

    public Paragraph(Map t) throws SAXException {
        super(t);
    }

    final LayoutBox getLayoutBox() {
        return layoutBox;
    }

    /**
     * A text kid is merged into a preceding text kid, so a run of text stays one CData. No merge
     * happens if either node is a Break or reports isVoodoo; the kid is then added on its own.
     */
    public void addKid(Node k) throws SAXException {

        boolean didadd = true;
        // For one font-variant value, the CData itself decides through shouldAdd whether it is
        // kept at all.
        if (k instanceof CData && getAttribute(Atts.FONT_VARIANT)==strings[3]) {
            didadd = ((CData)k).shouldAdd();
        }

        if (didadd == true) {
            if (kids.size()>0 && k instanceof CData && !(k instanceof Break)) {
                Node lk = (Node)kids.get(kids.size()-1);
                if (lk instanceof CData && !(lk instanceof Break) && ! (((CData)k).isVoodoo()) && ! (((CData)lk).isVoodoo())) {
                    ((CData)lk).append((CData)k);
                } else {
                    super.addKid(k);
                }
            } else {
                // Non-text kids get their display and float forced
                if (!(k instanceof CData) &&
                    k.getAttribute(Atts.DISPLAY) != strings[0] &&
                    k.getAttribute(Atts.DISPLAY) != strings[2]) {
                    k.setAttribute(Atts.DISPLAY, strings[0]);
                    k.setAttribute(Atts.FLOAT, strings[1]);
                }
                super.addKid(k);
            }
        }
    }

    /**
     * The argument is ignored: the style is computed from this.w on the first call and then
     * returned unchanged until draw clears it.
     */
    public PDFStyle getTextStyle(float w) throws SAXException {
        if (textStyle == null) {
            textStyle = super.getTextStyle(this.w);
        }
        return textStyle;
    }

    /**
     * Only when drawBackground returns true are the kids drawn and then the box placed at the
     * content origin: x plus left padding, margin and border, and y shifted by initialLeading.
     */
    void draw() throws SAXException {
        if (debug)
            debugLog(strings[47] + thisrect() + strings[45] + getTextStyle(0f));

        if (drawBackground()) {
            for (int i=0;i<kids.size();i++)
                ((Node)kids.get(i)).draw();

            page.drawLayoutBox(layoutBox, x+pl + ml + bl, y+pt+mt+bt-initialLeading);
        }
        postDrawBackground();
        // Dropping the box and style means a later setHeight and getTextStyle recompute them.
        layoutBox = null;
        textStyle=null;
        if (debug)
            debugLog(strings[46]);
    }

    /**
     * Once w is non-zero it is returned as is, so the width is fixed by the first call. Example:
     * available width ow 300, preferred width 120 gives w 120; a min-width of 150 raises it to
     * 150; an mcw of 160 raises it to 160.
     */
    public float setWidth(float w) throws SAXException {
        if (this.w != 0)
            return this.w;

        if (debug)
            debugLog(strings[43]+w);

        float ow = setEdges(w);

        this.w = this.hasAttribute(Atts.WIDTH) ? ow : Math.min(ow, getOCW(ow));
        if (hasAttribute(Atts.MIN_WIDTH))
            this.w = Math.max(this.w, (float) getNumAttribute(Atts.MIN_WIDTH, ow));
        if (!Double.isNaN(mcw) && this.w < mcw)
            this.w = mcw;

        int nKids = kids.size();
        for (int i = 0; i < nKids; i++) {
            Node k = (Node)kids.get(i);

            // Each block kid gets the content width. A floated kid with either of two float values
            // and no width of its own gets half. Example: w 200, edgew 20 gives 180, halved to 90.
            if (k instanceof AbstractBlock) {
                AbstractBlock kblock = (AbstractBlock) k;
                float maxw = this.w - edgew();
                String floatfloat = k.getStringAttribute(Atts.FLOAT);
                if (floatfloat != null) {
                    // Called so that the kid has measured its minimum width before setWidth uses
                    // it.
                    kblock.getMCW(ow);
                    if (floatfloat == strings[44]||floatfloat == strings[42]) {
                        if (!k.hasAttribute(Atts.WIDTH))
                            maxw = maxw / 2;
                    }
                }
                kblock.setWidth(maxw);
            }
        }

        if (debug)
            debugLog(strings[41]+this.w);
        return this.w;
    }

    public float setHeight() throws SAXException {
        // Already laid out
        if (layoutBox != null)
            return h;

        if (debug)
            debugLog(strings[39] +w);

        h = 0;

        // The box width is the content width, so w must already be set.
        layoutBox = new LayoutBox(w-edgew(), getLocale());
        layoutBox.setStyle(getTextStyle(0));

        int nKids = kids.size();
        // For one whitespace value, and when the document flag is on, up to two trailing Break
        // kids are removed from kids for good. nKids shrinks so the loop below skips them.
        if (getStringAttribute(Atts.WHITESPACE)==strings[29] && document.getBooleanAttribute(Atts._BFG_TRIM_TRAILING_PRE_NEWLINE)) {
            if (nKids > 0 && kids.get(nKids-1) instanceof Break) {
                kids.remove(--nKids);
            }
            if (nKids > 0 && kids.get(nKids-1) instanceof Break) {
                kids.remove(--nKids);
            }
        }
        // Because passTwo starts true, the Span pass further down runs whenever this point is
        // reached.
        boolean passTwo = true;
        for (int i = 0; i < nKids; i++) {
            Node k = (Node)kids.get(i);
            if (k instanceof CData) {
                passTwo |= ((CData)k).addToParagraph(this);
            } else if (k instanceof VisibleInlineNode) {
                // Block kids are sized before being placed, so their height is known when they
                // enter the box.
                if (k instanceof AbstractBlock) {
                    AbstractBlock block = (AbstractBlock)k;
                    block.setHeight();
                }
                passTwo |= ((VisibleInlineNode)k).addToParagraph(this);
            }
        }

        layoutBox.flush();
        // Height is the laid-out text plus top and bottom edges plus a 0.05 margin.
        h = layoutBox.getHeight() + edgeh() + 0.05f;
        // With this document flag on, a tag matching one value that has a width and ends in an
        // empty text kid loses one font leading.
        if (document.getBooleanAttribute(Atts._BFG_BUGGY_PRE_HEIGHT_CALC)) {
            if (strings[29].equals(getTag()) && hasAttribute(Atts.WIDTH) && nKids > 0) {
                Node child = (Node)kids.get(nKids-1);
                if (!(child instanceof Break) && child instanceof CData && ((CData)child).toLongString().length()==0)
                    h -= textStyle.getFontLeading();
            }
        }
        if (document.getBooleanAttribute(Atts._BFG_TRIM_INITIAL_LEADING)) {
            // Example: leading 14 and font size 12 give initialLeading 2; a leading below the size
            // gives 0.
            initialLeading = Math.max(0, getTextStyle(0).getFontLeading() - getTextStyle(0).getFontSize());
            // Find last node
            Node lastnode = kids.size()==0 ? null : (Node)kids.get(kids.size()-1);
            // Descends through the last kid of each trailing Span to reach the innermost last
            // node.
            while (lastnode!=null && lastnode instanceof Span)
                lastnode = lastnode.kids.size()==0 ? null : (Node)lastnode.kids.get(lastnode.kids.size()-1);
            if (debug)
                debugLog(strings[38]+getStringAttribute(Atts.WHITESPACE)+strings[37]+lastnode);
            // An empty paragraph gets one line of leading. A trailing Break, found after skipping
            // whitespace-only text in that whitespace mode, adds its parent's leading.
            if (lastnode==null) {
                h += getTextStyle(0).getFontLeading();
            } else {
                if (getStringAttribute(Atts.WHITESPACE)==strings[29]) {
                    while (lastnode!=null && lastnode instanceof CData && ((CData)lastnode).toLongString().trim().length()==0)
                        lastnode = lastnode.getPrevSibling();
                }
                if (lastnode!=null && lastnode instanceof Break) {
                    h += ((Break)lastnode).getParent().getTextStyle(0).getFontLeading();
                }
            }
            h -= initialLeading;
        }
        // Span kids are sized and their inline pieces split after the main flow; the getLeft
        // result is discarded.
        if (passTwo) {
            for (int i = 0; i < kids.size(); i++) {
                Node k = (Node)kids.get(i);
                if (k instanceof Span) {
                    ((Span)k).sizeAndSplitInlines();
                    ((Span)k).layoutbox.getLeft();
                }
            }
        }

        if (debug)
            debugLog(strings[40] +getTextStyle(0).getTextLineSpacing()+strings[36]+h);
        // min-height only raises h, never lowers it.
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT));

        return h;
    }


    /**
     * Returns preferred content width plus horizontal edges; w only feeds setEdges inside
     * measureOcw.
     */
    public float getOCW(float w) throws SAXException {
        if (debug)
            debugLog(strings[33]+w+"");

        getTextStyle(0);
        measureOcw(w);
        float size = ocw + edgew();

        if (debug) {
            debugLog(strings[34]+ocw+strings[35]+size);
        }
        return size;
    }

    /**
     * Returns minimum content width plus horizontal edges; mcw is measured once and then reused.
     */
    public float getMCW(float w) throws SAXException {
        if (debug)
            debugLog(strings[48]+w+"");
        measureMcw(w);
        float edgew = edgew();
        if (debug) {
            debugLog(strings[49]+mcw+""+edgew+""+(mcw+edgew));
        }
        return edgew + mcw;
    }

    /**
     * Measure the preferred width of this component.
     */
    private void measureOcw(float w) throws SAXException {
        getTextStyle(0);
        if (debug)
            debugLog(strings[5]);

        // Computed only while ocw is NaN. Every kid must be a VisibleInlineNode or the cast
        // throws. The result is the widest row between Breaks. Example: kids 40, 30, Break, 50
        // give rows 70 and 50, and with indent 10 ocw is 80.1.
        if (Float.isNaN(ocw)) {
            setEdges(w);

            ocw = 0;

            float rowwidth = 0;
            int nKids = kids.size();
            for (int i = 0; i < nKids; i++) {
                VisibleInlineNode kid = (VisibleInlineNode)kids.get(i);
                if (kid instanceof Break) {
                    if (rowwidth > ocw)
                        ocw = rowwidth;
                    rowwidth = 0;
                } else
                    rowwidth += kid.getOCW(0);
            }
            if (rowwidth > ocw)
                ocw = rowwidth;

            // Add the text indent plus a small margin
            ocw = (float)(ocw + (getTextStyle(0).getTextIndent() + 0.1));
        }
        if (debug)
            debugLog(strings[4]+ocw);
    }

    /**
     * Measure the minimum possible width of this component.
     */
    private void measureMcw(float w) throws SAXException {
        if (debug)
            debugLog(strings[30]);

        if (Float.isNaN(mcw)) {
            setEdges(w);
            mcw = 0;

            String whitespace = getStringAttribute(Atts.WHITESPACE);
            // In these two whitespace modes lines do not wrap, so the minimum width equals the
            // preferred one.
            if (whitespace==strings[32]||whitespace==strings[29]) {
                measureOcw(w);
                mcw = ocw;
            } else {
                // Otherwise the widest single kid wins. Example: kids 20 and 35 with indent 18
                // give 38 and 35, so mcw is 38.1.
                float maxw = 0;
                int nKids = kids.size();
                for (int i = 0; i < nKids; i++) {
                    VisibleInlineNode kid = (VisibleInlineNode)kids.get(i);
                    float cw = kid.getMCW(0);

                    // Only the first kid carries the text indent
                    if (i==0)
                        cw += (float) getTextStyle(0).getTextIndent();
                    if (cw > maxw)
                        maxw = cw;
                }
                mcw = (float)(maxw+0.1);
            }
        }

        if (debug)
            debugLog(strings[31]+mcw);
    }

    /**
     * Split this paragraph at depth, adding the lines below it as a new paragraph
     * after this one, unless that would leave too few lines for "orphans" or "widows".
     * Always returns this.
     */
    public AbstractBlock split(float depth) throws SAXException {
        int orphans = (int)getNumAttribute(Atts.ORPHANS);
        int widows = (int)getNumAttribute(Atts.WIDOWS);

        int nlines = layoutBox.getNumberOfLines();

        if (debug)
            debugLog(strings[25]+depth+strings[23]+orphans+strings[6]+widows+strings[20]+nlines+strings[14]+layoutBox.getHeight()+strings[22]+edgeh());

        // Example: orphans 2 and widows 2 need at least 4 lines; with 3 lines nothing is split.
        if (widows+orphans > nlines) {
            if (debug)
                debugLog(strings[28]);
            return this;
        }

        // Makes depth relative to the box by removing the top and bottom edges except the bottom
        // margin.
        depth -= (edgeh() - mb);
        float origHeight = layoutBox.getHeight();

        // The getLeft result on each block kid's layoutbox is discarded.
        for (int kindex =0;kindex<kids.size();kindex++) {
            if (kids.get(kindex) instanceof AbstractBlock)
                ((AbstractBlock)kids.get(kindex)).layoutbox.getLeft();
        }

        // Finds the first box on line orphans-1, the last line that must stay here. Box
        // coordinates are negated to compare with depth. If that line ends below depth, too few
        // lines fit and nothing is split.
        LayoutBox.Box[] boxes = layoutBox.getBoxes();
        int bd = 0;
        while(bd < boxes.length) {
            int lineno = boxes[bd].getLineNumber();
            if (lineno != orphans-1){
                bd++;
                continue;
            }
            if (debug)
                debugLog(strings[13]+lineno+strings[27]+boxes[bd].getLineBottom()+strings[8]+depth);
            if (-boxes[bd].getLineBottom() > depth) {
                if (debug)
                    debugLog(strings[10]+lineno+strings[9]+(-boxes[bd].getLineBottom()));
                return this;
            } else {
                break;
            }
        }
        bd=boxes.length-1;
        while(bd >=0) {
            int lineno = boxes[bd].getLineNumber();
            if (lineno!=nlines-widows-1){
                bd--;
                continue;
            }
            if (debug)
                debugLog(strings[17]+lineno+strings[27]+boxes[bd].getLineTop()+strings[8]+depth);
            if (-boxes[bd].getLineTop() < depth) {
                // Move the split just below the top of this line
                depth = -boxes[bd].getLineTop() + 0.5f;
                if (debug) {
                    debugLog(strings[11]+depth+strings[21]);
                }
            }
            break;
        }
        // kids is emptied before cloning, so the clone starts with no kids. Only AbstractBlock
        // kids are re-added below; other kids are not re-added to either paragraph.
        List oldkids = new ArrayList(kids);
        kids.clear();

        Paragraph after = (Paragraph)clone();

        after.textStyle=textStyle;
        after.initialLeading = initialLeading;
        // The line count of this box is read after splitAt, and it decides which paragraph each
        // block kid ends up in.
        after.layoutBox = layoutBox.splitAt(depth);
        int newnlines = layoutBox.getNumberOfLines();

        this.h = edgeh() + layoutBox.getHeight();
        after.h = edgeh() + after.layoutBox.getHeight();

        for (int kindex=0;kindex<oldkids.size();kindex++) {
            if (oldkids.get(kindex) instanceof AbstractBlock) {
                AbstractBlock block = (AbstractBlock)oldkids.get(kindex);
                if (debug) {
                    debugLog(strings[18]+kindex+""+oldkids.size()+strings[19]+block+strings[15]+block.layoutbox);
                }
                // A block on an earlier line stays here. Otherwise it is shifted by origHeight
                // minus the new box's height and moved to the new paragraph, with its page
                // cleared.
                if (block.layoutbox.getLineNumber() < newnlines) {
                    addKid((Node)block);
                } else {
                    block.moveLayoutBox(0, origHeight-after.layoutBox.getHeight(), newnlines);
                    block.paragraph = after;
                    block.page = null;
                    after.addKid((Node)block);
                }
            }
        }

        // The new part becomes the next sibling; callers always get this back, not the new part.
        this.addNodeAfter(after);
        if (debug) {
            debugLog(strings[16]+layoutBox.getHeight()+strings[7]+layoutBox.getNumberOfLines()+strings[24]+after.layoutBox.getHeight()+strings[26]+after.layoutBox.getNumberOfLines()+strings[12]);
        }
        return this;
    }

    /**
     * Values are interned by decodeString, so the == tests above match attribute strings only if
     * those are interned too.
     */
    static private String[] strings = {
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
        };

    /**
     * Only a one-character string has its single character XORed with a constant; other lengths
     * pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] ^= '6';
        return c;
    }

    /**
     * Each character is XORed with a five-character key used cyclically by index, and the result
     * is interned.
     */
    private static String decodeString(char[] sc) {
        String s;
        for (int i=0,l=sc.length;i<l;i++)
            sc[i] ^= new char[] {'x','+','R','e','6'}[i%5];
        s = new String(sc);
        return s.intern();
    }
}

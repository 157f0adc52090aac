package org.galteza.report;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.galteza.pdf.PDFAnnotation;
import org.galteza.pdf.PDFImage;
import org.galteza.pdf.PDFPage;
import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

abstract class AbstractBlock extends Node {

    /**
     * Cached optimum and minimum column widths of this block.
     */
    protected float ocw=Float.NaN,mcw=Float.NaN;

    /**
     * The x/y position, width and height of this block
     */
    protected float x,y,w,h;

    /**
     * Measurements to the separate edges of the block.
     */
    protected float pt=Float.NaN,pb,pl,pr;
    protected float mt=Float.NaN,mb,ml=Float.NaN,mr;
    protected float bt,bb,bl,br;

    /**
     * Radius for drawing rounded corners (0 == square)
     */
    private float cornerRadius;

    // Cache -- verify equality to invalidate
    private float lastWidth=Float.NaN,lastMaxWidth=Float.NaN,guessedHeight=Float.NaN;

    public AbstractBlock(Map atts)  throws SAXException {
        super(atts);
    }

    void draw() throws SAXException {
        if (debug) debugLog("in ABlock.draw "+thisrect());
        squash();

        if (drawBackground()) super.draw();
        postDrawBackground();
        if (debug) debugLog("out ABlock.draw");
    }

    /**
     * Draw the background for this block. This will be the background colour,
     * background image and border, and will be drawn inside the margins.
     * @return true if the block is to be drawn (visibility is not hidden), false otherwise
     */
    public final boolean drawBackground() throws SAXException {
        final float rotate = getNumAttribute(Atts.ROTATE);
        final boolean overflow = "hidden".equals(getAttribute(Atts.OVERFLOW));

        // The condition here must match the one in postDrawBackground exactly, or save and restore
        // become unbalanced; the save happens even for hidden blocks for that reason.
        if (rotate != 0 || overflow)
            page.save();

        setPos();

        boolean invisible = "hidden".equals(getStringAttribute(Atts.VISIBILITY));
        if (!invisible) {
            float maxBorder = bl;
            if (bt>maxBorder) maxBorder = bt;
            if (bb>maxBorder) maxBorder = bb;
            if (br>maxBorder) maxBorder = br;
            PDFStyle drawstyle = getGraphicsStyle(maxBorder);
            Color bordercolor = drawstyle.getLineColor();
            Color background = drawstyle.getFillColor();
            URL backgroundPdf = getURLAttribute(Atts.BACKGROUND_PDF);
            Object backgroundImage = getURLAttribute(Atts.BACKGROUND_IMAGE);
            if (backgroundImage != null) backgroundImage = document.getImageResource((URL)backgroundImage);
            boolean drawbg = (drawstyle != null && (background!=null || (bordercolor != null && (bb != 0 || bt != 0|| br != 0 || bl != 0)) || backgroundImage!=null || backgroundPdf!=null));
            if (debug) debugLog("in drawBackground");

            if (rotate != 0)
                page.rotate(x+w/2,y+h/2,rotate);
            if (drawbg) {
                // bgw and bgh are the right and bottom coordinates, not sizes. Each edge is inset
                // by half its border weight so a stroke centred on the line stays inside the
                // margin: x=10, ml=5, bl=2 gives bgx=16.
                float bgx = x+ml + bl/2;
                float bgy = y+mt + bt/2;
                float bgw = x+w-mr - br/2;
                float bgh = y+h-mb - bb/2;
                boolean samesize = (bb==bt && bt==br && bt==bl);
                // Unequal or zero borders draw the rectangle as a fill only; unequal borders are
                // then drawn edge by edge below, each with its own weight.
                if (!samesize || bb == 0) {
                    drawstyle.setLineColor(null);
                    bordercolor = null;
                }
                page.setStyle(drawstyle);
                if (bordercolor != null || background != null)
                    page.drawRoundedRectangle(bgx, bgy, bgw, bgh,cornerRadius);

                if (!samesize) {
                    // The line colour was cleared above, so it is set again before the separate
                    // edges are drawn.
                    drawstyle.setLineColor(getColorAttribute(Atts.BORDER_COLOR));
                    if (bt > 0) {
                        drawstyle.setLineWeighting(bt);
                        page.setStyle(drawstyle);
                        page.drawLine(bgx,bgy,bgw,bgy);
                    }
                    if (br > 0) {
                        drawstyle.setLineWeighting(br);
                        page.setStyle(drawstyle);
                        page.drawLine(bgw,bgy,bgw,bgh);
                    }
                    if (bb > 0) {
                        drawstyle.setLineWeighting(bb);
                        page.setStyle(drawstyle);
                        page.drawLine(bgx,bgh,bgw,bgh);
                    }
                    if (bl > 0) {
                        drawstyle.setLineWeighting(bl);
                        page.setStyle(drawstyle);
                        page.drawLine(bgx,bgy,bgx,bgh);
                    }
                }
                
                if (backgroundImage != null || backgroundPdf != null) {
                    page.save();
                    final float px,py,pw,ph;
                    // A further half border inset puts the clip on the inner edge of the border:
                    // px = x+ml+bl, so x=10, ml=5, bl=2 gives 17.
                    px = bgx+bl/2;
                    py = bgy+bt/2;
                    pw = bgw-br/2;
                    ph = bgh-bb/2;
                    
                    page.clipRoundedRectangle(px,py,pw,ph,cornerRadius);
                    if (backgroundImage != null)
                        drawBackgroundImageAt(px,py,pw,ph,(PDFImage)backgroundImage);
                    if (backgroundPdf != null)
                        drawBackgroundPdfPage(px,py,pw,ph,backgroundPdf);
                    page.restore();
                }
            }
            // This clip to the area inside the padding stays in force while the children draw,
            // until postDrawBackground restores the state saved above.
            if (overflow)
                page.clipRoundedRectangle(x+ml+pl+bl,y+mt+pt+bt,x+w-mr-pr-br,y+h-mb-pb-bb,cornerRadius);
        }
        if (debug) debugLog("out drawBackground");
        return !invisible;
    }
    
    public final boolean drawBackgroundImage(float px, float py, float pw, float ph) throws SAXException {
        if (getURLAttribute(Atts.BACKGROUND_IMAGE) != null) {
            PDFImage backgroundImage = document.getImageResource(getURLAttribute(Atts.BACKGROUND_IMAGE));
            if (backgroundImage != null) {
                drawBackgroundImageAt(px,py,pw,ph,backgroundImage);
                return true;
            }
        }
        return false;
    }

    private final void drawBackgroundImageAt(float px, float py, float pw, float ph,PDFImage backgroundImage) throws SAXException {
        String imagePos = getStringAttribute(Atts.BACKGROUND_IMAGE_POSITION);
        if ("stretch".equals(imagePos) || imagePos == null) {
            page.drawImage(backgroundImage,px,py,pw,ph);
            return;
        }
                        
        float[] imageSize = getImageSize(Atts.BACKGROUND_IMAGE_DPI, Atts.BACKGROUND_IMAGE_WIDTH, Atts.BACKGROUND_IMAGE_HEIGHT, backgroundImage);
        if (imagePos.equals("repeat")) {
            // pw and ph are edge coordinates, not sizes. Tiles running past them are cut off by
            // the clip set before this call.
            for (float x=px;x<pw;x+=imageSize[0])
                for (float y=py;y<ph;y+=imageSize[1])
                    page.drawImage(backgroundImage, x, y, x+imageSize[0], y+imageSize[1]);                    
        } else {
            // "right" aligns the image to the right edge pw; "center" with px=10, pw=110 and an
            // image 40 wide gives x=40.
            float x = px;
            if (imagePos.indexOf("right") >= 0)
                x = pw-imageSize[0];
            else if (imagePos.indexOf("center") >= 0)
                x = px+((pw-px)-imageSize[0])/2;
            float y = py;
            if (imagePos.indexOf("bottom") >= 0)
                y = ph-imageSize[1];
            else if (imagePos.indexOf("middle") >= 0)
                y = py+((ph-py)-imageSize[1])/2;
            page.drawImage(backgroundImage, x, y, x+imageSize[0], y+imageSize[1]);
        }
    }

    private final boolean drawBackgroundPdfPage(float px, float py, float pw, float ph, URL url) throws SAXException {
        // The block must sit inside a Page, whose page number picks the page of the background
        // PDF.
        Node p = this;
        while (p != null && !(p instanceof Page)) p=p.getParent();
        PDFPage backgroundPdf = document.getPDFResource(url, ((Page)p).pagenumber);
        if (backgroundPdf != null) {
            page.drawPage(backgroundPdf, px, py, pw, ph);
            return true;
        }
        return false;
    }

    /**
     * Undo the clipping and rotation applied in drawBackground()
     */
    public final void postDrawBackground() throws SAXException {
        if (getNumAttribute(Atts.ROTATE) != 0 || "hidden".equals(getAttribute(Atts.OVERFLOW)))
            page.restore();
    }

    /**
     * Registers this block's id as a link target and, if an href is set,
     * adds a link annotation covering the block.
     */
    public void postdraw() throws SAXException {
        String id = getId();

        if (id != null)
            ActionParser.parse("#"+id,document);
        if (hasAttribute(Atts.HREF)) {
			PDFAnnotation action = PDFAnnotation.link(ActionParser.parse(getStringAttribute(Atts.HREF), document), false);
            // PDF y runs up from the bottom, so top-down y values are flipped against the page
            // height.
            action.setRectangle(x+ml,page.getHeight()-(y + mt),x+w-mr,page.getHeight()-(y+h-mb));
            page.addAnnotation(action);
        }

        super.postdraw();
    }

    /**
     * Set the left, right, top & bottom edge measurements of the object.
     * Top and bottom edges are resolved against the guessed height; left and right
     * edges against the given width, or against zero if this block has a width attribute.
     * The edges are only calculated once.
     * @return the width available to this block, which is the width attribute if one is set
     */
    public float setEdges(float maxwidth) throws SAXException {
        float basewidth;
        if (debug) debugLog("in AbstractBlock.setEdges: maxwidth="+maxwidth);

        if (hasAttribute(Atts.WIDTH)) {
            maxwidth = getNumAttribute(Atts.WIDTH,maxwidth);          // The width attribute overrides the given maximum width
            basewidth=0;
        } else {
            basewidth=maxwidth;
        }

        // pt starts as NaN to mark edges as not yet computed. They are computed once, so later
        // calls with another maxwidth reuse the first result.
        if (Float.isNaN(pt)) {
            float height = guessHeight();

            mt = getNumAttribute(Atts.MARGIN_TOP,height);
            bt = getNumAttribute(Atts.BORDER_TOP,height);
            pt = getNumAttribute(Atts.PADDING_TOP,height);
            mb = getNumAttribute(Atts.MARGIN_BOTTOM,height);
            bb = getNumAttribute(Atts.BORDER_BOTTOM,height);
            pb = getNumAttribute(Atts.PADDING_BOTTOM,height);
            ml = getNumAttribute(Atts.MARGIN_LEFT,basewidth);
            bl = getNumAttribute(Atts.BORDER_LEFT,basewidth);
            pl = getNumAttribute(Atts.PADDING_LEFT,basewidth);
            mr = getNumAttribute(Atts.MARGIN_RIGHT,basewidth);
            br = getNumAttribute(Atts.BORDER_RIGHT,basewidth);
            pr = getNumAttribute(Atts.PADDING_RIGHT,basewidth);

            cornerRadius = getNumAttribute(Atts.CORNER_RADIUS,basewidth);

            // Collapse the top margin with the bottom margin of the previous block
            if (!(this instanceof Td) && getPrevSibling()!=null && getPrevSibling() instanceof AbstractBlock) {
                AbstractBlock prev = (AbstractBlock)getPrevSibling();
                if (prev.mb > mt) mt=0;
                else mt -= prev.mb;
            }
            if (debug) debugLog("setting LR margins based on "+(basewidth)+", height to "+(guessHeight()));
        }

        if (debug) debugLog("out AbstractBlock.setEdges: returning maxwidth="+maxwidth);
        return maxwidth;
    }

   /**
    * Get an amount to add to the optimum/minimum widths returned by {@link #getOCW} and {@link #getMCW} to
    * determine the absolute optimum/minimum this block needs.
    */
    public final float edgew() {
        return pl+ml+bl+pr+mr+br;
    }

    public final float edgeh() {
        return pt+mt+bt+pb+mb+bb;
    }


    /**
     * Work out the width of this block within the given maxwidth and set the
     * widths of all its children accordingly. The result is cached for the
     * same maxwidth.
     * @return the width of this block, including its edges
     */
    public float setWidth(float maxwidth) throws SAXException {
        // The width is cached per maxwidth. A width of zero counts as not computed, so zero-width
        // blocks are worked out again on every call.
        if (w != 0f && maxwidth==lastMaxWidth)
            return w;
        lastMaxWidth=maxwidth;
        
        if (debug) debugLog("in AbstractBlock.setWidth(): maxwidth="+maxwidth);
        maxwidth = setEdges(maxwidth);
        // From here maxwidth is the inner width given to the kids: 200 with edges of 30 leaves
        // 170.
        maxwidth -= edgew();
        
        // With a width attribute the inner width starts at the fixed value and can only grow to
        // fit a wider kid. Absolute kids are sized too, but they never widen the block.
        w = hasAttribute(Atts.WIDTH) ? maxwidth : 0; // Override what we may contain

        for (int i=0;i<kids.size();i++) {
           AbstractBlock b = (AbstractBlock)kids.get(i);
           float childwidth = b.setWidth(maxwidth);
           if (!b.isAbsolute() && childwidth > w)
              w = childwidth;
        }

        if (debug) debugLog("out AbstractBlock.setWidth: w="+w);
        w += edgew();
        return w;
    }

    /**
     * Set the height for this object, which after setWidth has set the width, is
     * straightforward.
     */
    public float setHeight() throws SAXException {
        // The height is recomputed whenever the width has changed since the last call.
        if (h != 0f && w == lastWidth)
            return h;
        lastWidth=w;
        
        if (debug) debugLog("in AbstractBlock.setHeight");

        // Kids are stacked vertically, so their heights add up; absolute kids don't take space.
        h=0;
        for (int i=0;i<kids.size();i++) {
           AbstractBlock cc = (AbstractBlock)kids.get(i);
           float ccheight = cc.setHeight();
           if (!cc.isAbsolute())
            h += ccheight;
        }

        h += edgeh();

        // A height attribute acts as a minimum; content that is taller wins.
        float guess = guessHeight();
        if (guess > h)
            h = guess;

        if (debug) debugLog("out AbstractBlock.setHeight: h="+h);
        return h;
    }

    /**
     * Guess the height of this block, or return zero if the block has no height attribute.
     * Used to resolve <a href="attributes.html#margin-top">margin-top</a> and other "height" attributes.
     * The height attribute is resolved against the inner guessed height of the parent block,
     * or against zero if the parent isn't a block.
     */
    protected final float guessHeight() throws SAXException {
        // guessedHeight starts as NaN and is worked out once. A parent's height of 300 with edges
        // of 20 resolves the height against 280.
        if (!Float.isNaN(guessedHeight))
            return guessedHeight;

        if (debug) debugLog("in AbstractBlock.guessHeight");
        guessedHeight = 0f;
        if (hasAttribute(Atts.HEIGHT)) {
            Node parent = getParent();
            if (parent instanceof AbstractBlock)
                guessedHeight = getNumAttribute(Atts.HEIGHT,((AbstractBlock)parent).guessHeight()-((AbstractBlock)parent).edgeh());
            else
                guessedHeight = getNumAttribute(Atts.HEIGHT,0);
        }

        if (debug) debugLog("out AbstractBlock.guessHeight: guess="+guessedHeight);
        return guessedHeight;
    }

    /**
     * A string representation of the position, size and edges of this block
     */
    public final String thisrect() {
        return ((x==0)?"0":(""+x))+","+((y==0)?"0":(""+y))+","+((w==0)?"0":(""+w))+","+((h==0)?"0":(""+h))+" : t="+((mt==0)?"0":(""+mt))+","+((bt==0)?"0":(""+bt))+","+((pt==0)?"0":(""+pt))+" r="+((mr==0)?"0":(""+mr))+","+((br==0)?"0":(""+br))+","+((pr==0)?"0":(""+pr))+" b="+((mb==0)?"0":(""+mb))+","+((bb==0)?"0":(""+bb))+","+((pb==0)?"0":(""+pb))+" l="+((ml==0)?"0":(""+ml))+","+((bl==0)?"0":(""+bl))+","+((pl==0)?"0":(""+pl));
    }

    /**
     * Set the position of this block, measured from the top-left of the page,
     * relative to its parent and previous sibling. This is done after the heights
     * have been calculated so that alignment can be applied.
     */
    protected void setPos() throws SAXException {
    // VALIGN=BOTTOM/MIDDLE is handled by summing the heights of all the parent's children.
        if (this instanceof Page) return;
        
        AbstractBlock parent = (AbstractBlock)getParent();
        AbstractBlock prev = (AbstractBlock)getPrevSibling();
        if (debug) debugLog("in Block.setPos(): "+thisrect()+" prev="+prev +" parent="+parent);

        // Absolute blocks start at the top-left of the parent's area inside its padding and ignore
        // siblings.
        y = x = 0;
        if (isAbsolute()) {
            x = parent.x + parent.pl + parent.ml + parent.bl;
            y = parent.y + parent.pt + parent.mt + parent.bt;
        } else {
            x = parent.x + parent.pl + parent.ml + parent.bl;
            if (prev == null) {
                y = parent.y + parent.pt + parent.mt + parent.bt;
            } else {
                // Flow blocks stack under the previous sibling. That sibling's own Y offset is
                // taken back out so it doesn't carry over: prev at y=120 including Y=20, h=50,
                // gives y=150.
                y = prev.y + prev.h;
                float pheight = parent.h-parent.edgeh();     // height set inside border, inside padding, inside margin.
                float prevy = prev.getNumAttribute(Atts.Y,pheight);
                y -= prevy;
            }

            String align = null;
            String valign = null;

            if (parent instanceof Td) {
            // Table Cell version
                align = parent.getStringAttribute(Atts.ALIGN);
                valign = parent.getStringAttribute(Atts.VALIGN);
            }

            // The child's own non-transient alignment overrides that of the cell
            if (align==null || (hasAttribute(Atts.ALIGN) && !isAttributeTransient(Atts.ALIGN)))
                align = getStringAttribute(Atts.ALIGN);
            if (valign==null || (hasAttribute(Atts.VALIGN) && !isAttributeTransient(Atts.VALIGN)))
                valign = getStringAttribute(Atts.VALIGN);
            if (("right".equalsIgnoreCase(align) || "center".equalsIgnoreCase(align) || "bottom".equalsIgnoreCase(valign) || "middle".equalsIgnoreCase(valign)) && debug) debugLog("pre alignment: align="+align+" valign="+valign+" rect="+thisrect()+" pw="+(parent.w)+" p.edgew="+(parent.edgew()));
            if ("right".equalsIgnoreCase(align)) {
                x += parent.w-parent.edgew()-w;
            } else if ("center".equalsIgnoreCase(align)) {
                x += (parent.w-parent.edgew()-w)/2;
            }
            // Vertical alignment is applied only to the first kid; later kids stack from it, so
            // the whole group moves. Inner height 200 and kids totalling 120 give +80 for bottom
            // and +40 for middle.
            if (("bottom".equalsIgnoreCase(valign) || "middle".equalsIgnoreCase(valign)) && this == parent.kids.get(0)) {
                float depth = 0;
                for (int i=0;i<parent.kids.size();i++)
                    if (!((AbstractBlock)parent.kids.get(i)).isAbsolute())
                        depth += ((AbstractBlock)parent.kids.get(i)).h;
                if ("bottom".equalsIgnoreCase(valign))
                    y += parent.h-parent.edgeh()-depth;
                else if ("middle".equalsIgnoreCase(valign))
                    y += (parent.h-parent.edgeh()-depth)/2;
            }
        }
        // X and Y offsets apply to flow and absolute blocks alike, resolved against the parent's
        // inner width and height.
        x += getNumAttribute(Atts.X,parent.w-parent.edgew());
        y += getNumAttribute(Atts.Y,parent.h-parent.edgeh());
        if (debug) debugLog("out Block.setPos(): rect="+thisrect());
    }

    /**
     * Split the block according to the splitHeight and return the first half. If the Block
     * can't be split (it has fewer than two children, or its first child doesn't fit) then this
     * function returns "this". Children are split themselves unless they have
     * <code>page-break-inside="avoid"</code>.
     */
    public AbstractBlock split(float splitHeight) throws SAXException {
        // A block with fewer than two kids can't be divided between two pages.
        if (kids.size()<2) return this;

        if (debug) debugLog("in AbstractBlock.SPLIT: size="+splitHeight+" this="+this+" parent="+getParent());
        AbstractBlock[] halves = new AbstractBlock[2];
        // Each half is a copy of this block with its own empty kid list; its height starts at the
        // edges and grows with each kid added.
        halves[0] = (AbstractBlock)clone();
        halves[1] = (AbstractBlock)clone();
        halves[0].kids=new ArrayList();
        halves[1].kids=new ArrayList();
        halves[0].h=halves[1].h=edgeh();

        // Children that fit in the remaining height go to the first half, the rest to the second.
        // Nothing is split if the first child doesn't fit.
        for (int i=0;i<kids.size();i++) {
           AbstractBlock b = (AbstractBlock)kids.get(i);
           // Once the remaining height is used up, kids are no longer split.
           if (b.h > splitHeight && splitHeight > 0f && !"avoid".equals(b.getAttribute(Atts.PAGE_BREAK_INSIDE)))
              b = b.split(splitHeight);
           // Because splitHeight is reduced even by kids sent to the second half, it goes negative
           // after the first kid that doesn't fit, so every later kid also lands in the second
           // half and the order is kept.
           int target = (b.h <= splitHeight) ? 0 : 1;
           // If even the first kid doesn't fit, the first half stays empty, so the block is
           // returned unchanged and moves whole.
           if (target == 1 && i==0) break;
           if (debug) debugLog("--> kid "+i+"/"+(kids.size())+" ["+b+"] goes to "+target+" h="+b.h+" size="+splitHeight);
           halves[target].addKid(b);
           halves[target].h += b.h;
           splitHeight -= b.h;
        }

        if (halves[0].kids.size() == 0)
            halves[0] = null;
        if (halves[1].kids.size() == 0)
            halves[1] = null;

        // The tree changes only when both halves have kids.
        if (halves[0] != null && halves[1] != null) {
            if (debug) debugLog("replacing self: has "+kids.size()+" kids, h="+h+", prev="+getPrevSibling()+" next="+getNextSibling()+" par="+getParent());
            replaceWith(halves[0],halves[1]);
            for (int i=0;i<2;i++)
                if (debug) debugLog("split["+i+"]="+halves[i]+ " has "+halves[i].kids.size()+" kids, h="+halves[i].h+", prev="+halves[i].getPrevSibling()+" next="+halves[i].getNextSibling()+" par="+halves[i].getParent());
            if (debug) debugLog("out AbstractBlock.SPLIT: both OK, returning "+halves[0]);
            return halves[0];
        }
        if (debug) debugLog("out AbstractBlock.SPLIT: half is null, returning myself");
        return this;
    }

    public Object clone() {
        return (AbstractBlock)super.clone();
    }

   /**
    * Get the optimum column width for this object, the width it will want to claim on the page.
    * Used to determine the width of a table column. For a block this is the largest optimum
    * width of its non-absolute children, or its width attribute if larger, plus its edges.
    */
    public float getOCW(float maxwidth) throws SAXException {
        if (debug) debugLog("in AbstractBlock.getOCW maxwidth="+maxwidth);
        // ocw starts as NaN and is worked out once, so the first maxwidth passed in decides it.
        if (Float.isNaN(ocw)) {
            maxwidth = setEdges(maxwidth);

            // With width=150 given and edges of 30, the starting value is 120 before the edges are
            // added back.
            ocw = hasAttribute(Atts.WIDTH) ? maxwidth-edgew() : 0;
            for (int i=0;i<kids.size();i++) {
                AbstractBlock b = (AbstractBlock)kids.get(i);
                if (!b.isAbsolute()) {
                    // Kids are measured against the inner width, after this block's edges.
                    float thisocw = b.getOCW(maxwidth-edgew());
                    if (thisocw > ocw)
                        ocw = thisocw;
                }
            }
            ocw += edgew();
        }
        if (debug) debugLog("out AbstractBlock.getOCW: "+ocw);
        return ocw;
    }

    /**
     * Get the minimum column width. Like the OCW, this is the largest minimum width of the
     * non-absolute children, or the width attribute if larger, plus the edges.
     */
    public float getMCW(float maxwidth) throws SAXException {
        if (debug) debugLog("in AbstractBlock.getMCW maxwidth="+maxwidth);
        if (Float.isNaN(mcw)) {
            maxwidth = setEdges(maxwidth);

            mcw = hasAttribute(Atts.WIDTH) ? maxwidth-edgew() : 0;
            for (int i=0;i<kids.size();i++) {
                AbstractBlock b = (AbstractBlock)kids.get(i);
                if (!b.isAbsolute()) {
                    float thismcw = b.getMCW(maxwidth-edgew());
                    if (thismcw > mcw)
                        mcw = thismcw;
                }
            }
            mcw += edgew();
        }
        if (debug) debugLog("out AbstractBlock.getMCW: "+mcw);
        return mcw;
    }
}

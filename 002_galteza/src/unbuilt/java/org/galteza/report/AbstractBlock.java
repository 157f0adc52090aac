package org.galteza.report;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.FormButton;
import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.WidgetAnnotation;
import org.xml.sax.SAXException;

abstract class AbstractBlock extends Node implements VisibleInlineNode
{
    public AbstractBlock(Map atts) throws SAXException
    {   super(atts);
    }

	void draw() throws SAXException
    {
		if(debug) debugLog(strings[10]+thisrect());
		squash();
		if(drawBackground())
			super.draw();
		postDrawBackground();
		if(debug) debugLog(strings[9]);
	}

	/**
	 * Set the position and draw all background traits of this block, including rounded corners,
	 * border edges, and background image. Return true if this block should have it's child nodes
	 * also drawn
	 */
    public final boolean drawBackground() throws SAXException
    {
		float rotate = getNumAttribute(Atts.ROTATE);
		boolean hidden = strings[40]==getStringAttribute(Atts.OVERFLOW);
		boolean visible = strings[40]!=getStringAttribute(Atts.VISIBILITY);
		if(rotate!=0f || hidden)
			page.save();
		setPos();
		if(visible) {
			if(debug) debugLog(strings[38]);
			URL bg1 = getURLAttribute(Atts.BACKGROUND_PDF);
			Object bg2 = getURLAttribute(Atts.BACKGROUND_IMAGE);
			if(bg2!=null)
				bg2 = document.getImageResource((URL)bg2);
			boolean sameborders = bb==bt && bt==br && bt==bl; 
			if(sameborders && bb!=0f) {
                Object borderColor = getAttribute(Atts.COLOR);
				for(int i=1;sameborders && i<4;i++) {
                    Object firstBorderColor = getAttribute(Atts.BORDER_LEFT_COLOR);
                    if(firstBorderColor==null)
        				firstBorderColor = borderColor;
                    Object nextBorderColor = getAttribute(Atts.BORDER_LEFT_COLOR+i);
                    if(nextBorderColor==null)
        				nextBorderColor = borderColor;
					if(!firstBorderColor.equals(nextBorderColor)) 
						sameborders = false;
					Object firstBorderStyle = getAttribute(Atts.BORDER_LEFT_STYLE);
					if(firstBorderStyle==null)
						firstBorderStyle = strings[39];
					Object nextBorderStyle = getAttribute(Atts.BORDER_LEFT_STYLE+i);
					if(nextBorderStyle==null)
						nextBorderStyle = strings[39];
					if(!firstBorderStyle.equals(nextBorderStyle)) 
						sameborders = false;
                }
            }
			if(rotate!=0f)
				page.rotate(x+w/2f,y+h/2f,rotate);
			if(hasAttribute(Atts.BACKGROUND_COLOR) || bg2!=null || bg1!=null || !sameborders || bt!=0f) {	
				float left = x+ml+bl/2f,
 				      top = y+mt+bt/2f,
						right = x+w-mr-br/2f,
					    bottom = y+h-mb-bb/2f;
				PDFStyle def = getGraphicsStyle(sameborders ? bl : 0f, 0, null);
				if (def.getFillColor()!=null || def.getLineColor()!=null) {
     				if((left==right || top==bottom) && (def.getFillColor()==null || def.getFillColor() instanceof Color)) { // Draw a line instead if either dimension is zero
     					if (def.getLineColor()==null) {
     						def.setLineColor((Color)def.getFillColor());
     						def.setFillColor(null);
     					}
         				page.setStyle(def);
    					page.drawLine(left,top,right,bottom);
     				} else {
         				page.setStyle(def);
            			page.drawRoundedRectangle(left,top,right,bottom,cornerRadius);
     				}
				}
				if (!sameborders) {
					if (bt>0) {
						def = getGraphicsStyle(bt, 2, def);
						page.setStyle(def);
						if(def.getLineColor()!=null)
    						page.drawLine(left,top,right,top);
					}
					if (br>0) {
						def = getGraphicsStyle(br, 1, def);
						page.setStyle(def);
						if(def.getLineColor()!=null)
    						page.drawLine(right,top,right,bottom);
					}
					if (bb>0) {
						def = getGraphicsStyle(bb, 3, def);
						page.setStyle(def);
						if(def.getLineColor()!=null)
    						page.drawLine(left,bottom,right,bottom);
					}
					if (bl>0) {
						def = getGraphicsStyle(bl, 0, def);
						page.setStyle(def);
						if(def.getLineColor()!=null)
    						page.drawLine(left,top,left,bottom);
					}
				}
				if(bg2!=null || bg1!=null) {
					page.save();
					left  += bl/2f;
					top   += bt/2f;
					right -= br/2f;
					bottom -= bb/2f;
					page.clipRoundedRectangle(left,top,right,bottom,cornerRadius);
					if(bg2!=null)
						drawImageIn(left,top,right,bottom,(PDFImage)bg2);
					if(bg1!=null)
						drawPdfIn(left,top,right,bottom,bg1);
					page.restore();
				}
			}
			if(hidden)
				page.clipRoundedRectangle(x+ml+pl+bl,y+mt+pt+bt,
										  x+w-mr-pr-br,y+h-mb-pb-bb,cornerRadius);
		}
		if(debug) debugLog(strings[37]);
		return visible;
	}
	
    public final boolean drawBackgroundImage(float x, float y, float w, float h) throws SAXException
    {
		URL bgimage = getURLAttribute(Atts.BACKGROUND_IMAGE);
		if(bgimage!=null) {
			PDFImage image = document.getImageResource(bgimage);
			if (image!=null) {
				drawImageIn(x,y,w,h,image);
				return true;
			}
		}
		return false;
	}
	
	private final void drawImageIn(float x, float y, float w, float h, PDFImage image) throws SAXException
    {   float[] size;
		String bgposition = getStringAttribute(Atts.BACKGROUND_POSITION);
		if(bgposition==strings[61] || bgposition==null) {
			page.drawImage(image, x,y,w,h);
		} else {
			size = getImageSize(Atts.BACKGROUND_IMAGE_DPI,Atts.BACKGROUND_IMAGE_WIDTH,Atts.BACKGROUND_IMAGE_HEIGHT,image);
			if(bgposition==strings[60]) {
				for(float px=x;px<w;px+=size[0])
					for(float py=y;py<h;py+=size[1]) 
						page.drawImage(image,px,py,px+size[0],py+size[1]);
			} else {
				float px= (bgposition.indexOf(strings[36])>=0) ? w-size[0]
						: (bgposition.indexOf(strings[50])>=0) ? x+(w-x-size[0])/2f : x;
				float py= (bgposition.indexOf(strings[34])>=0) ? h-size[1]
						: (bgposition.indexOf(strings[35])>=0) ? y+(h-y-size[1])/2f : y;
				page.drawImage(image, px,py,px+size[0],py+size[1]);
			}
		}
	}
	
	private final boolean drawPdfIn(float x, float y, float w, float h, URL pdf) throws SAXException
    {
		Node p = this;
        while(p!=null && !(p instanceof Page))
            p = p.getParent();
        PDFCanvas canvas = document.getPDFResource(pdf, ((Page)p).pagenumber);
		if(canvas!=null) {
			page.drawCanvas(canvas,x,y,w,h);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restore the canvas state saved by drawBackground() and clear the layout box and paragraph
	 */
	public final void postDrawBackground() throws SAXException
	{
		if(getNumAttribute(Atts.ROTATE)!=0f || strings[40]==getStringAttribute(Atts.OVERFLOW))
			page.restore();
        layoutbox=null;
        paragraph=null;
    }
	
	/**
	 * For a callable element, draw an invisible link in the bounding box of this box
	 */
	public void postdraw() throws SAXException
	{
        String id = getId();
        if(id!=null && page!=null)
            Action.parse(""+id,document);

        if(page!=null) {
            String href = getStringAttribute(Atts.HREF);
            if(href==null)
                href = getStringAttribute(Atts.ONCLICK);
            String mouseover = getStringAttribute(Atts.ONMOUSEOVER);
            String mouseout = getStringAttribute(Atts.ONMOUSEOUT);
            if (href!=null && mouseover==null && mouseout==null) {
                PDFAction action = Action.parse(href, document);
                AnnotationLink link = new AnnotationLink();
           		link.setAction(action);
    			link.setRectangle(x+ml, page.getHeight()-(y+mt), x+w-ml-mr, page.getHeight()-(y+h-mt-mb));
    			page.getAnnotations().add(link);
            } else if (href!=null || mouseover!=null || mouseout!=null) {
                PDFAction clickAction = null;
                PDFAction mouseoverAction = null;
                PDFAction mouseoutAction = null;
                if (href!=null)
                    clickAction = Action.parse(href, document);
                if (mouseover!=null)
                    mouseoverAction = Action.parse(mouseover, document);
                if (mouseout!=null)
                    mouseoutAction = Action.parse(mouseout, document);
       			FormButton button = new FormButton(page, x+ml, page.getHeight()-(y+mt), x+w-ml-mr, page.getHeight()-(y+h-mt-mb));
                button.setSubmitted(false);
                PDFStyle style = new PDFStyle();
                style.setLineColor(null);
                style.setFillColor(null);
      			WidgetAnnotation annot = button.getAnnotation(0);
       			annot.setBackgroundStyle(style);
       			annot.setRectangle(x+ml, page.getHeight()-(y+mt), x+w-ml-mr, page.getHeight()-(y+h-mt-mb));
            	annot.setAction(Event.CLICK, clickAction);
            	annot.setAction(Event.MOUSEOVER, mouseoverAction);
            	annot.setAction(Event.MOUSEOUT, mouseoutAction);
       			document.getPDF().getForm().addElement(strings[55]+(document.formFieldCount++), button);
            }
        }
        
        super.postdraw();
    }

    /**
     * Set the margins, padding and border edges of this element into itself. The edges are only
     * calculated on the first call. On entry, width should be the space available to this block, and on
     * exit should be the space this block is actually renderable in (if an explicit width is specified),
     * or the space given to it if not. 
     * <p>
     * Default implementation sets the padding, margin and border, on the assumption that width now holds the
     * width of it's parent element, and guessHeight will give it's height.
     */
    public float setEdges(float width) throws SAXException
    {
    	if(debug) debugLog(strings[68]+width);
    	float pw; // Basis for horizontal padding/margins - the parent's width, or 0 if a width is specified
    	if(hasAttribute(Atts.WIDTH)) {
    		width = getNumAttribute(Atts.WIDTH,width);
    		pw = 0f;
    	} else {
    		pw = width;
    	}
    	if (Float.isNaN(pt)) {
	    	float ph = guessHeight();
			mt        = getNumAttribute(Atts.MARGIN_TOP,     ph);
			pt        = getNumAttribute(Atts.PADDING_TOP,    ph);
			mb        = getNumAttribute(Atts.MARGIN_BOTTOM,  ph);
			pb        = getNumAttribute(Atts.PADDING_BOTTOM, ph);
			ml        = getNumAttribute(Atts.MARGIN_LEFT,    pw);
			pl        = getNumAttribute(Atts.PADDING_LEFT,   pw);
			mr        = getNumAttribute(Atts.MARGIN_RIGHT,   pw);
			pr        = getNumAttribute(Atts.PADDING_RIGHT,  pw);
			if(getAttribute(Atts.BORDER_TOP_STYLE)==strings[65])
				setAttribute(Atts.BORDER_TOP_WIDTH,0f); 
			if(getAttribute(Atts.BORDER_LEFT_STYLE)==strings[65])
				setAttribute(Atts.BORDER_LEFT_WIDTH,0f); 
			if(getAttribute(Atts.BORDER_RIGHT_STYLE)==strings[65])
				setAttribute(Atts.BORDER_RIGHT_WIDTH,0f); 
			if(getAttribute(Atts.BORDER_BOTTOM_STYLE)==strings[65])
				setAttribute(Atts.BORDER_BOTTOM_WIDTH,0f);
			bt        = getNumAttribute(Atts.BORDER_TOP_WIDTH,   ph);
			br        = getNumAttribute(Atts.BORDER_RIGHT_WIDTH, pw);
			bb        = getNumAttribute(Atts.BORDER_BOTTOM_WIDTH,ph);
			bl        = getNumAttribute(Atts.BORDER_LEFT_WIDTH,  pw);
			cornerRadius     = getNumAttribute(Atts.CORNER_RADIUS,      pw);
			if(!(this instanceof Td) && getPrevSibling()!=null && getPrevSibling() instanceof AbstractBlock) {
				AbstractBlock prev = (AbstractBlock) getPrevSibling();
				if(prev.mb>mt) {
					mt = 0f; 
				} else {
					mt -= prev.mb; 
				}
			}
			if(debug) debugLog(strings[64]+pw+strings[69]+guessHeight());
    	}
		if (debug) debugLog(strings[67]+width+strings[66]+edgew()+strings[70]+edgeh());
		return width;
    }
    
    public final float edgew()
    {
		return pl + ml + bl + pr + mr + br;
    }
    
    public final float edgeh()
    {
		return pt + mt + bt + pb + mb + bb;
    }

    /**
     * The requested width of this element is known (although the ultimate width must be the same
     * or narrower). Process the padding/margins, set the "w" attribute, and call setWidth on all
     * descendants. On exit, each tree node should have it's width set, padding, margin and borders defined,
     * and w should hold the actual width of this block. Note the height is unknown at this point.
     * <p>
     * Default implementation just sets width to zero unless WIDTH is specified and calls
     * setWidth() on all children, which might update this width.
     */
    public float setWidth(float width) throws SAXException
    {
		if (this.w!=0f && width==lastRequestedWidth) return this.w;
    	lastRequestedWidth = width;
		if (debug) debugLog(strings[8]+width);
		width = setEdges(width) - edgew();

		this.w = hasAttribute(Atts.WIDTH) ? width : 0f;
	    for(int i=0;i<kids.size();i++) {
	    	AbstractBlock kid = (AbstractBlock)kids.get(i);
	    	float newwidth = kid.setWidth(width);
	    	if (!kid.isAbsolute() && newwidth>this.w)
	    		this.w = newwidth;
	    }
		if (debug) debugLog(strings[7]+this.w);
		this.w += edgew();
		return this.w;
	}
	
	
    /**
     * Set the height of this element, assuming the required width is known. 
     * Default implementation calls setHeight() on each of the children
     * and increases height to fit all children
     */
    public float setHeight() throws SAXException 
    {
    	if (this.h!=0f && this.w==lastWidth) return this.h;
    	lastWidth = this.w;
		if (debug) debugLog(strings[62]);
		h = 0f;
		
	    for(int i=0;i<kids.size();i++) {
	    	AbstractBlock kid = (AbstractBlock)kids.get(i);
	    	float newheight = kid.setHeight();
	    	if (!kid.isAbsolute())
	    		h += newheight;
	    }
	    h += edgeh();
	    float guessed = guessHeight();
	    if (guessed>h) h = guessed;
		h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT,0f));
		if (debug) debugLog(strings[63]+h);
	    return h;
	}
	
	/**
	 * Helper function for determining supposed dimensions of a Node BEFORE kids have rendered.
	 * This is needed primarily to define padding and margin areas which must start before the kids
	 * are laid out to avoid inter-block margin / padding interacting oddly.
	 */
	protected final float guessHeight() throws SAXException
	{	
	    if(!Float.isNaN(guessedHeight))
	        return guessedHeight;
		if(debug) debugLog(strings[58]);
        guessedHeight = 0f;
		if(hasAttribute(Atts.HEIGHT)) {
            Node parentNode = getParent();
			if(parentNode instanceof AbstractBlock)
                guessedHeight = getNumAttribute(Atts.HEIGHT, ((AbstractBlock)parentNode).guessHeight() - ((AbstractBlock)parentNode).edgeh());
            else
                guessedHeight = getNumAttribute(Atts.HEIGHT,0f);
        }
		if(debug) debugLog(strings[59]+guessedHeight);
		return guessedHeight;
    }

	

	public final String thisrect()
	{
	    return  (x==0?"":""+x)+("")+(y==0?"":""+y)+
				("")+(w==0?"":""+w)+("")+(h==0?"":""+h)+strings[41]+(mt==0?"":""+mt)+("")+(bt==0?"":""+bt)+("")+(pt==0?"":""+pt)+strings[43]+(mr==0?"":""+mr)+("")+(br==0?"":""+br)+("")+(pr==0?"":""+pr)+
				strings[44]+(mb==0?"":""+mb)+("")+(bb==0?"":""+bb)+("")+(pb==0?"":""+pb)+strings[42]+(ml==0?"":""+ml)+("")+(bl==0?"":""+bl)+("")+(pl==0?"":""+pl);
	}
    
    protected void setPos() throws SAXException
    {   if(this instanceof Page) return;
        final String display = getStringAttribute(Atts.DISPLAY);
	    if (debug) debugLog(strings[48]+display+strings[47]+layoutbox);
		if(display==strings[53] && layoutbox==null) {
			if(debug) debugLog(strings[51]+thisrect());
			return;
		}
		
		if(display==strings[53] && layoutbox!=null) {
			/* Inline element: the position comes from its layout box within the paragraph.
			 */
			w = layoutbox.getWidth();
			h = layoutbox.getHeight();
			x = paragraph.x + paragraph.pl + paragraph.ml + paragraph.bl + layoutbox.getLeft() + x;
			y = paragraph.y + paragraph.pt + paragraph.mt + paragraph.bt   - layoutbox.getTop() + y;
			if (this instanceof Span) {
				w += edgew();
				h += edgeh();
				x -= pl + ml + bl;
				y -= pt + mt + bt;
			}
		} else {
			AbstractBlock parent = (AbstractBlock)getParent();
			AbstractBlock prevsibling = (AbstractBlock)getPrevSibling();
			x = y = 0;
			if(isAbsolute()) {
				// position:absolute elements are always relative to their parent with margins applied, 
				// and do not take up space in the rendering flow. 
				x = parent.x + parent.pl + parent.ml + parent.bl;
				y = parent.y + parent.pt + parent.mt + parent.bt;
			} else {   
			    // Otherwise, place below the previous sibling and apply the alignment. ALIGN and
			    // VERTICAL_ALIGN are taken from an enclosing Td.
				x = parent.x + parent.pl + parent.ml + parent.bl;
				if(prevsibling==null) {
					y = parent.y + parent.pt + parent.mt + parent.bt;
				} else {
					y = prevsibling.y + prevsibling.h;
					float pheight = parent.h - parent.edgeh();
					float lastmargin = prevsibling.getNumAttribute(Atts.Y,pheight);
					y = y - lastmargin;
				}
				
				
			    if (this.parent instanceof Td) setAttribute(Atts.ALIGN, this.parent, Atts.ALIGN);
			    if (this.parent instanceof Td) setAttribute(Atts.VERTICAL_ALIGN, this.parent, Atts.VERTICAL_ALIGN);
			    String align = getStringAttribute(Atts.ALIGN);
				String vAlign = getStringAttribute(Atts.VERTICAL_ALIGN);
				if (align==strings[36] || strings[50]==align 
						|| strings[34]==vAlign
						|| strings[35]==vAlign) {
					if (debug) debugLog(strings[45]+align+strings[49]+vAlign+strings[46]+thisrect()+strings[52]+parent.w+strings[54]+parent.edgew());
				}
				if (strings[36]==align) {
					x += parent.w - parent.edgew() - w;
				} else if (strings[50]==align) {
					x += (parent.w - parent.edgew() - w) / 2;
				}
				if ((strings[34]==vAlign || strings[35]==vAlign) && this==parent.kids.get(0)) {
                    float needed=0f;
                    for(int i=0;i<parent.kids.size();i++)
                        needed += ((AbstractBlock)parent.kids.get(i)).h;
					if (strings[34]==vAlign) {
						y += parent.h - parent.edgeh() - needed;
					} else if (strings[35]==vAlign) {
						y += (parent.h - parent.edgeh() - needed) / 2;
					}
				}
			}
			x += getNumAttribute(Atts.X,parent.w-parent.edgew());
			y += getNumAttribute(Atts.Y,parent.h-parent.edgeh());
		}
		if(debug) debugLog(strings[51]+thisrect());
	}
    
	public AbstractBlock split(float spaceleft) throws SAXException
    {
  		if(kids.size()<2) return this;
		if(debug) debugLog(strings[11]+spaceleft+strings[26]+this+strings[12]+getParent());
        AbstractBlock[] substitute = new AbstractBlock[2]; // 0 = top, 1 = bottom
        substitute[0] = (AbstractBlock)clone(); 
		substitute[1] = (AbstractBlock)clone();
        substitute[0].kids = new ArrayList();
        substitute[1].kids = new ArrayList();
		substitute[0].h=substitute[1].h=edgeh();
		for(int i=0;i<kids.size();i++) {
			AbstractBlock kid = (AbstractBlock)kids.get(i);
			if(kid.h>spaceleft && spaceleft>0 && kid.getAttribute(Atts.PAGE_BREAK_INSIDE)!=strings[19])
				kid = kid.split(spaceleft);
			int part = kid.h<=spaceleft ? 0 : 1;
			if(part==1 && i==0) { // the first child doesn't fit, so don't split
				break; 
			}
			if(debug) debugLog(strings[22]+i+""+kids.size()+strings[29]+kid+strings[17]+part+strings[20]+kid.h+strings[13]+spaceleft);
			substitute[part].addKid(kid); 
			substitute[part].h += kid.h;
			spaceleft -= kid.h;
		}
   	
		if(substitute[0].kids.size()==0) substitute[0]=null;
		if(substitute[1].kids.size()==0) substitute[1]=null;
		
		if(substitute[0]==null || substitute[1]==null) {
			if(debug) debugLog(strings[15]);
			return this;
		}
		if(debug) debugLog(strings[25]+kids.size()+strings[21]+h+strings[28]+getPrevSibling()+strings[16]+getNextSibling()+strings[24]+getParent());
		this.replaceWith(substitute[0],substitute[1]);
		if(debug) for(int i=0;i<2;i++) debugLog(strings[27]+i+strings[18]+substitute[i]+strings[14]+substitute[i].kids.size()+strings[21]+substitute[i].h+strings[28]+substitute[i].getPrevSibling()+strings[16]+substitute[i].getNextSibling()+strings[24]+substitute[i].getParent());
		if(this instanceof ListElement)
			((ListElement)substitute[1]).markFinished();
		if(debug) debugLog(strings[23]+substitute[0]);
    	return substitute[0];
    }
    
    public Object clone()
    {
        return (AbstractBlock) super.clone();
    }

    protected float ocw = Float.NaN;
    protected float mcw = Float.NaN;
    protected float x, y;
    protected float w, h;
    protected float pt=Float.NaN;
    protected float pb, pl, pr;
    protected float mt=Float.NaN, mb, ml=Float.NaN, mr;
    protected float bt, bb, bl, br;
	private float cornerRadius;
    private float lastWidth = Float.NaN;
    private float lastRequestedWidth = Float.NaN;
    private float guessedHeight = Float.NaN;

  	
	
	/**
	 * Return the "outer content width" of this element: its specified width, or the widest
	 * non-absolute child, plus its edges.
     */
	public float getOCW(float maxwidth) throws SAXException
	{
		if(debug) debugLog(strings[57]+maxwidth);
		if(Float.isNaN(ocw)) {
			float width = setEdges(maxwidth);
			ocw = hasAttribute(Atts.WIDTH) ? width - edgew() : 0f;
		    for(int i=0;i<kids.size();i++) {
			    AbstractBlock kid = (AbstractBlock)kids.get(i);
			    if(!kid.isAbsolute()) {
					float newwidth = kid.getOCW(width - edgew());
					if (newwidth>ocw)
				    	ocw = newwidth;
                }
			}
			ocw += edgew();
		}
		if(debug) debugLog(strings[56]+ocw);
		return ocw;
	}

	/**
	 * Return the minimum content width of this element, which is the narrowest width we can
	 * render the element in.
     */
	public float getMCW(float maxwidth) throws SAXException
	{
		if(debug) debugLog(strings[74]+maxwidth);
		if(Float.isNaN(mcw)) {
			float width = setEdges(maxwidth);
			if(document.getBooleanAttribute(Atts._BFG_USE_WIDTH_FOR_MIN_WIDTH))
				mcw = getNumAttribute(Atts.WIDTH,width - edgew());
			else
				mcw = getNumAttribute(Atts.MIN_WIDTH,width - edgew());
		    for(int i=0;i<kids.size();i++) {
			    AbstractBlock kid = (AbstractBlock)kids.get(i);
			    if(!kid.isAbsolute()) {
					float newwidth = kid.getMCW(width - edgew());
					if(debug) debugLog(strings[75]+mcw+strings[72]+newwidth);
					if (newwidth>mcw)
				    	mcw = newwidth;
                }
			}
			mcw += edgew();
		}
		if(debug) debugLog(strings[73]+mcw);
		return mcw;
	}
	
    
    
    /////////////////////////////////////////////////////////////////////////
    // Code to render text/span/image/etc. blocks.
    /////////////////////////////////////////////////////////////////////////

	protected Paragraph paragraph;
    protected LayoutBoxWrapper layoutbox;
    
    /**
     * Add a layout box for this element to the paragraph, either floated or inline.
     * Always returns false.
     */
    public boolean addToParagraph(Paragraph paragraph) throws SAXException
    {   
        this.paragraph = paragraph;
        
		String floatAtt = getStringAttribute(Atts.FLOAT);
		String clearAtt = getStringAttribute(Atts.CLEAR);
		int clear = (clearAtt==strings[32]) ? 1 : (clearAtt==strings[36]) ? 2 : (clearAtt==strings[30]) ? 3 : 0;
		LayoutBox.Box box;
        if(floatAtt==strings[31]) {
        	box = paragraph.getLayoutBox().addBoxFullWidth(h);
        } else if(floatAtt==strings[32]) {
            box = paragraph.getLayoutBox().addBoxLeft(w,h,clear);
        } else if(floatAtt==strings[36]) {
            box = paragraph.getLayoutBox().addBoxRight(w,h,clear);
        } else {
            String valign = getStringAttribute(Atts.VERTICAL_ALIGN);
            int vo = (valign==strings[33]) ? 16 : (valign==strings[35]) ? 32 : (valign==strings[34]) ? 64 : 0;
            box = paragraph.getLayoutBox().addBoxInline(w,h,vo);
        }
        layoutbox = new LayoutBoxWrapper(box);
        return false;
    }
    

    /**
     * Inlined elements have their correct size only AFTER they've been added to a layout. The
     * size is locked and they may need splitting to fit the space available. After this call,
     * the structure of parents, kids and siblings of inline elements may have changed!
     * We return the list of resultant layoutboxes here. This can be any size array.
     */
    public LayoutBoxWrapper[] sizeAndSplitInlines()
    {
        throw new Error(strings[71]);
    }
         

    /**
     * Move the layout box of this element, and those of any children that have one, by the given offset.
     */
    public void moveLayoutBox(float x, float y,int vo)
    {
        if(debug) debugLog(strings[1]+x+""+y+""+vo+strings[3]+kids.size()+strings[6]);
        layoutbox.moveBy(x,y,vo);
        for(int i=0;i<kids.size();i++) {
           Node n = (Node)kids.get(i);
           if(n instanceof AbstractBlock && ((AbstractBlock)n).layoutbox!=null)
                ((AbstractBlock)n).moveLayoutBox(x,y,vo);
           else {
                if(debug) debugLog(strings[2]+n+" "+(n instanceof AbstractBlock ? strings[4] : strings[5]));
           }
        }
        if(debug) debugLog(strings[0]);
    }

	
	
    private static char[] toChars(String s)
    { char[] chars = s.toCharArray();
      if(chars.length == 1)
          chars[0] ^= 0x52;
      return chars;    
    }

    private static String decode(char[] chars)
    {
        int i;
        int length = chars.length;
        char[] result = chars;
        for(i = 0; length>i; i++)
          result[i] = (char)(result[i] ^ " LXkR"
          .charAt(i%5));
        
        return (new String(result)).intern();
    }
    
    private static String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 39-41
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 42-44
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 45-47
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 48-50
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 51-53
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 54-56
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 57-59
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 60-62
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 63-65
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 66-68
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 69-71
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 72-74
                                  decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                  // 75
                                  decode(toChars(""))
                     };
}

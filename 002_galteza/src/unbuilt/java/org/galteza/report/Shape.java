/*
 * Collects path elements and block children through addKid, then draws. draw builds a path from
 * the elements inside the content box, optionally clips a background image to it, paints or clips
 * it with the graphics style, and draws the children inside. setWidth zeroes the borders once and
 * keeps the top border width as the path's line width.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A block drawn as a path built from its shape elements, with any
 * block children drawn afterwards.
 */
class Shape extends AbstractBlock {
	/**
	 * Set in draw before each ShapeElement.draw(this) call.
	 */
	public float cx,cy,cw,ch; // Content area the path is drawn in
	/**
	 * NaN means the borders are not cleared yet; clearBorders acts only while it is NaN.
	 */
	private float savedTopWidth=Float.NaN; // Top border width saved before the borders are cleared
	private List elements = new ArrayList(); // of ShapeElement
	private int phase; // 0="nothing", 1="shapepathing", 2="complete"

	public Shape(Map atts) throws SAXException {
		super(atts);
	}

	/**
	 * Never split: the whole shape is returned whatever the offset.
	 */
	public AbstractBlock split(float offset) {
		return this;
	}
	
	/**
	 * phase only moves forward: nodes before the first shape-path node are errors, and the first
	 * node without the attribute moves phase to 2 for good. For [path A, path B, block C, path D],
	 * A and B become elements, and C and D go to super.addKid if they are blocks, or else draw a
	 * warning.
	 */
	public void addKid(Node node) throws SAXException {
		boolean shapepath = node.hasAttribute(Atts._SHAPEPATH);
		if (phase==0 && shapepath) {
			phase=1;
		} else if (phase==1 && !shapepath) {
			phase=2;
		}
		if (phase==0) {
			document.error(shapeStrings[6]+node.getTag()+shapeStrings[10]);
		} else if (phase==1) {
			if (node instanceof ShapeElement) {
				elements.add(node);
				node.setParent(this);
			} else {
				document.error(shapeStrings[8]+node.getTag()+shapeStrings[11]);
			}
		} else {
			if (node instanceof AbstractBlock) {
				super.addKid(node);
			} else {
				document.warning(shapeStrings[9]+node.getTag()+shapeStrings[7]);
			}
		}
	}

	private static String[] shapeStrings = {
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
	 * Runs once: saves the top border width, then zeroes all four border attributes and fields so
	 * edgew() and edgeh() no longer count borders; the debug line logs the edge width before and
	 * after.
	 */
	private void clearBorders() throws SAXException {
		if (Float.isNaN(savedTopWidth)) {
			float edgew = edgew();
			savedTopWidth = getNumAttribute(Atts.BORDER_TOP_WIDTH);
			setAttribute(Atts.BORDER_TOP_WIDTH,0.0F);      borderTop=0;
			setAttribute(Atts.BORDER_LEFT_WIDTH,0.0F);     borderLeft=0;
			setAttribute(Atts.BORDER_RIGHT_WIDTH,0.0F);    borderRight=0;
			setAttribute(Atts.BORDER_BOTTOM_WIDTH,0.0F);   borderBottom=0;
			if (debug) debugLog(
				shapeStrings[0]+edgew+
				shapeStrings[1]+edgew()
			);
		}
	}
	/**
	 * Borders are cleared first so the base width is applied without them.
	 */
	public float setWidth(float width) throws SAXException {
		clearBorders();
		return super.setWidth(width);
	}
	public void draw() throws SAXException
	{
		// no splitting - will all be on the same page
		if (debug) 
			debugLog(shapeStrings[3]);
		setPos();

		// The saved top border width serves as the style's line width.
		PDFStyle style = getGraphicsStyle(savedTopWidth,0,null);
		// Skipped when there is no fill, no line (or a line whose saved width is zero), no
		// background image and no kids.
		if ((style==null || ((style.getFillColor()==null) && !(style.getLineColor()!=null && savedTopWidth!=0))) && getAttribute(Atts.BACKGROUND_IMAGE)==null && kids.size()==0) {
			// Draw nothing - no fill paint or no line paint
		} else {
			cx = x+marginLeft;
			// The restore at the end uses the same test, so saves and restores pair; rotation is
			// about the box centre.
			if (shapeStrings[5].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0) {
				page.save();
				if (getNumAttribute(Atts.ROTATE)!=0) {
					page.rotate(x+w/2.0F,y+h/2.0F, getNumAttribute(Atts.ROTATE));
				}
			}
			cy = y+marginTop;
			cw = w - edgew();
			ch = h - edgeh();
			// The image is clipped to the path inside its own save and restore; if it was drawn,
			// the fill is dropped so painting the path does not cover it.
			if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
				page.save();
				page.pathMove(cx, cy);
				for (int i=0;i<elements.size();i++) {
					((ShapeElement)elements.get(i)).draw(this);
				}
				page.pathClip();
				if (drawBackgroundImage(cx,cy,cx+cw,cy+ch) && style!=null)
					style.setFillColor(null);
				page.restore();
			}
			if (style!=null) {
				page.setStyle(style);
				// The path starts at the content origin unless the first element's tag equals the
				// table entry.
				if (elements.size()>0 && !((ShapeElement)elements.get(0)).getTag().equals(shapeStrings[4]))
					page.pathMove(cx,cy);
				for (int i=0;i<elements.size();i++) {
					((ShapeElement)elements.get(i)).draw(this);
				}
				// With a paint the path is painted, and also clipped when overflow matches;
				// without one it is only clipped, so the kids still draw inside it.
				if (style.getLineColor()!=null || style.getFillColor()!=null) {
					if (shapeStrings[5].equals((String)getAttribute(Atts.OVERFLOW)))
						page.pathClipAndPaint();
					else
						page.pathPaint();
				} else {
					if (shapeStrings[5].equals((String)getAttribute(Atts.OVERFLOW)))
						page.pathClip();
				}
			}
			// Kids are drawn after the path, inside any clip and rotation still in force.
			for (int i=0;i<kids.size();i++) {
				((AbstractBlock)kids.get(i)).draw();
			}
			if (shapeStrings[5].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0) {
				page.restore();
			}
			if (debug) debugLog(shapeStrings[2]);
		}
	}

	/**
	 * Helpers that decode the string table: the characters are
	 * XOR-ed with a five-value key.
	 */
	private static char[] toXorChars(String s) {
		char[] arr=s.toCharArray();
		if (arr.length == 1) arr[0]^=0x3D;
		return arr;
	}
    
	/**
	 * XORs each char in place with one of five key values chosen by its index modulo 5, then
	 * interns the result.
	 */
	private static String decodeString(char[] xorchars) {
		for (int i=0,j=xorchars.length;i<j;i++) {
			xorchars[i]=(char)(xorchars[i]^
				(char)(((i%5)==0)?0x67:
					 (((i%5)==1)?0x74:
					 (((i%5)==2)?0x08:
					 (((i%5)==3)?0x03:
					 0x3D)))));
		}
		return new String(xorchars).intern();
	}
}

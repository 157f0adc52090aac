package org.galteza.graph;

import org.galteza.graph.output.Output;

/**
 * Text anchored at p. Its angle follows transforms only when both a and a2 are set.
 */
class Text extends GraphElement {
	protected Point p;
	protected String text;
	private Point a, a2;
	private Plane cachedPlane=null;
	protected BoundingBox box=null;
    /**
     * Shared by every Text. It must be set before getBoundingBox is called.
     */
    private static Output output;
    public static void setOutput(Output o) { output = o; }


    /**
     * Text at a position. Its rotation does not follow transforms.
     */
	
	public Text(String text, Point position, Style style) {
        this.text=text;
		this.p=position;
		this.a=null;
        this.a2=null;
		this.style = (Style)(style==null ? null : style.clone());
	}

	/**
     * Text at a position whose rotation follows the line from angleLine1 to angleLine2
     * as it is transformed.
     */
    
    public Text(String text, Point position, Style style, Point angleLine1, Point angleLine2) {
        this.text=text;
        this.p=position;
        this.style = (Style)(style==null ? null : style.clone());
        this.a = angleLine1;
        this.a2 = angleLine2;
    }

	public Object clone() {
		return new Text(text,p,style,a,a2);
	}
	
	public boolean isNull() {
		// text must be non-null.
		return text.equals("");
	}
	
	public BoundingBox getBoundingBox() {
		if(box==null) {
		    // The output's box is relative to the anchor, so it is offset by p.
		    box = output.getTextBox(text, style);
		    box = new BoundingBox(new Point(p.x() + box.getMinX(), p.y() + box.getMinY()), 
		                          new Point(p.x() + box.getMaxX(), p.y() + box.getMaxY()));
		}
		return box;
	}
	
	// The text lies in the plane z = p.z()

	public Plane plane() {
		if(cachedPlane==null) {
			cachedPlane=new Plane(0,0,1,-p.z());
		}
		return cachedPlane;
	}
	
	public void transform(Transform t) {
		this.p=t.transform(this.p);
        if(a != null && a2 != null) {
            a = t.transform(a);
            a2 = t.transform(a2);
            // Rotation is recomputed from the transformed line.
            style.setRotate(Pie.atan(a2.x() - a.x(), a.y() - a2.y()) - 180d);
        }
		// The box and plane depend on p, so they are rebuilt on next use.
		box=null;
        cachedPlane = null;
	}

	
	/**
	 * Style and angle points are ignored.
	 */
	public boolean equals(Object o1) {
		if(o1 instanceof Text) {
			Text t2=(Text)o1;
			return (this.p.equals(t2.p) && this.text.equals(t2.text));
		} else return false;
	}
	
	public String toString() {
		return "[Text: text=\"" + this.text + "\" p=" + this.p + "]";
	}
	
	/**
	 * Put the text on the side of the plane its point lies on; a text on the plane goes to neither side.
	 */

	public GraphElement[] split(Plane plane) {
		// Any other side value leaves both entries null, so the text is kept on neither side.
		int this_side=plane.side(this.p);
		GraphElement[] split=new GraphElement[2];
		split[0]=split[1]=null;
		if(this_side==1) {
			split[0]=this;
		} else if(this_side==2) {
			split[1]=this;
		}
		return split;
	}

	/** Upside-down text is turned by 180 degrees and its alignment flipped, so it still
        reads left to right. */

    public void paint(Output o) {
        double rotate = style.getRotate();
        int align = style.getAlign();
        
        // Rotations in [89,270) become rotate-180, e.g. 180 gives 0. Align bits 8 and 2 swap
        // unless bit 0x20 is set; bits 1 and 4 swap unless bit 0x10 is set.
        if(o.canRotate() && rotate >= 89 && rotate < 270) {
            rotate -= 180;
            if((align & 0x20) != 32) {
                if((align & 8)==8) {
                    align -= 8; 
                    align += 2;
                } else if((align & 2)==2) {
                    align -= 2;
                    align += 8;
                }
            }
            if((align & 0x10) != 16) {
                if ((align & 1)==1) {
                    align -= 1; 
                    align += 4;
                } else if((align & 4)==4) {
                    align -= 4;
                    align += 1;
                }
            }
        }

        // Works on a clone so the element's own style keeps its values for the next paint.
        Style style2 = (Style)style.clone();
        style2.setAlign(align);
        style2.setRotate(rotate);
        o.text(text, p.x(), p.y(), style2);
    }
}

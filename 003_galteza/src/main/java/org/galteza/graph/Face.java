package org.galteza.graph;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.graph.output.Output;
import org.galteza.util.SuperBitSet;

/**
 * A polygon, or a two-point line, with vertices p[0..max-1]. p can be longer than max after
 * addPoint. Bit i of the style's grid bits belongs to the edge from p[i] to p[(i+1)%max]; a set
 * bit means that edge is drawn as a border.
 */
class Face extends GraphElement {
	private Vector3 cachedNormal=null;
	private Plane cachedPlane=null;
	private Point[] p;
	private int max;
	private String label;
	private BoundingBox boundingBox;

    private static Class colorPatternClass = null;
    static {
        try {
            // Stays null if the class can't be loaded. getClass() never returns null, so
            // shadedColor then never takes the reflective branch.
            colorPatternClass = Class.forName("org.galteza.pdf.ColorPattern");
        } catch(Exception e) { }
    }

	/** Construct a Face from an array of points. */
	
    public Face(String label, Point[] points, Style s) {
        this.label=label;
        style=(s==null) ? null : (Style)s.clone();
        max=points.length;
        p=new Point[max];
        for(int i=0;i<max;i++) {
            p[i]=(Point)points[i].clone();
        }
        cleanPoints();
    }

	/** Construct a new Face from a single line */
	
	public Face(String label, Point p1, Point p2, Style s) {
		this.label=label;
		style=(s==null) ? null : (Style)s.clone();
		max=2;
		p=new Point[max];
		// Unlike the array constructor, these constructors store the given points without cloning
		// them.
		p[0]=p1;
		p[1]=p2;
		cleanPoints();
	}
	
	/** Construct a new Face from three points */
	
	public Face(String label, Point p1, Point p2, Point p3, Style s) {
		this.label=label;
		style=(s==null) ? null : (Style)s.clone();
		max=3;
		p=new Point[max];
		p[0]=p1;
		p[1]=p2;
		p[2]=p3;
		cleanPoints();
	}

    /** Construct a new Face from four points */
	
    public Face(String label, Point p1, Point p2, Point p3, Point p4, Style s) {
        this.label=label;
        style=(s==null) ? null : (Style)s.clone();
        max=4;
        p=new Point[max];
        p[0]=p1;
        p[1]=p2;
        p[2]=p3;
        p[3]=p4;
        cleanPoints();
    }

	
	public void addPoint(Point newpoint, int pos) {
		// pos may equal max, which appends after the last vertex.
		if(pos<0 || pos>max) throw new ArrayIndexOutOfBoundsException("Can't add point at " + pos + " to list of " + max + " points");
		if(max==p.length) {
			/* Extend the array */
			Point[] newpoints=new Point[p.length+10];
			System.arraycopy(p,0,newpoints,0,p.length);
			p=newpoints;
		}
		// Shifts p[pos..max-1] up one place to open slot pos.
		System.arraycopy(p, pos, p, pos+1, max-pos);
		style.getGridBits().paste(new SuperBitSet(1), pos);
		p[pos]=newpoint;
		max++;
		cachedNormal=null;
		cachedPlane=null;
		boundingBox=null;
	}
	
	/**
	 * Drops each point equal to the previous kept point, and a last point equal to the first. The
	 * grid bits are resized and cut at the same positions so they stay aligned with the kept
	 * vertices. Needs a non-null style and at least one point.
	 */
	private void cleanPoints() {
		List list=new ArrayList();
		list.add(p[0]);
        // Border list is a list of "cuts" in the complete list of points
        SuperBitSet border = style.getGridBits();
        border.resize(max);
        for(int i=1;i<max;i++) {
			// Compares with the last kept point, so a run of any length collapses to one vertex.
			if(!list.get(list.size()-1).equals(p[i])) {
				list.add(p[i]);
            } else {
                border.cut(list.size()-1, list.size());
            }
		}
		// Also clean last point vs first point
		if(list.get(list.size()-1).equals(list.get(0))) {
			list.remove(list.size()-1);
            border.resize(border.size()-1);
		}
		// p is replaced only when a point was dropped; otherwise it keeps any spare capacity.
		if(list.size()!=max) {
			p=(Point[])list.toArray(new Point[0]);
			max=list.size();
		}

	}

	public int getNumVertices() {
		return max;
	}

	/** 
	 * True if this face has fewer than two vertices.
	 */
	
	public boolean isNull() {
		return max<2;
	}

	public boolean equals(Object o1) {
		if(o1 instanceof Face) {
			Face f1=(Face)o1;
			if(max!=f1.max) return false;
			for(int i=0;i<max;i++) {
				if(!p[i].equals(f1.p[i])) return false;
			}
			return true;
		} 
		return false;
	}

	public int hashCode() {
		int hc=0;
		for(int i=0;i<max;i++) {
			// An order-independent sum, so equal faces (same points in the same order) always hash
			// equal.
			hc=(hc+p[i].hashCode()) % Integer.MAX_VALUE;
		}
		return hc;
	}

	public void transform(Transform t) {
        int al;
        // The points are moved so the centroid is at the origin, transformed with the
        // aspect-locked transform, then moved to the transformed centroid. This keeps the face's
        // shape while its centre moves. This branch needs a non-null centroid.
        if((al = getAspectLock()) != 0  && t.isScaler()) {
			// Transform the points relative to the centroid with the aspect-locked transform
			Vector3 c1=new Vector3(centroid,new Point(0,0,0));
			centroid=t.transform(centroid);
			Vector3 c2=new Vector3(new Point(0,0,0),centroid);
			t=t.adjustForAspectLock(al);
			for(int i=0;i<max;i++) {
			    p[i]=t.transform(p[i].moveByClone(c1)).moveByClone(c2);
			}
		} else {
			for(int i=0;i<max;i++) {
				p[i]=t.transform(p[i]);
			}
			if(centroid!=null) {
				centroid=t.transform(centroid);
            }
		}
		// A transform can make vertices coincide, so duplicates are removed again. The caches are
		// cleared because they depend on the points.
		cleanPoints();
		cachedNormal=null;
		cachedPlane=null;
		boundingBox=null;
	}

	public String toString() {
        DecimalFormat df = new DecimalFormat("#0.0");
        String s="[F"+max+" "+label+": ";
		for(int i=0;i<max;i++) {
			s+=p[i] + " ";
		}
		return s+style+"]";
	}

	private Point computeCentroid() {
		double cx=0, cy=0, cz=0;
		for(int i=0;i<this.max;i++) {
			cx+=this.p[i].x();
			cy+=this.p[i].y();
			cz+=this.p[i].z();
	    }
	    // Mean of the vertices, e.g. the square (0,0,0),(2,0,0),(2,2,0),(0,2,0) gives (1,1,0).
	    cx/=this.max;
	    cy/=this.max;
		cz/=this.max;
		return new Point(cx,cy,cz);
	}

	    
    /** Paints the filled face (or a line for two points), then the edges marked as borders. */
    
    public void paint(Output o) {
        if(style==null) {
            throw new Error("PAINT ERROR: "+label+" has null style");
        }
		boolean isLine=false; 
        // isLine is always false here, so faces are always drawn as polygons

		if(style.getColor()!=null) {
			double[] xp=new double[max];
			double[] yp=new double[max];
			for(int i=0;i<max;i++) {
				xp[i]=p[i].x();
				yp[i]=p[i].y();
			}
			// Three or more vertices are filled in the shaded colour. Two vertices are drawn as a
			// line in the plain colour.
			if(max>2) {
                o.setColor(! isLine ? shadedColor(o.getGraph()) : style.getColor());
                o.setLineThickness(style.getLineThickness());
                if(! isLine) {
                    o.poly(label, xp, yp, max);
                } else {
                    o.line(p[0].x(), p[0].y(), p[1].x(), p[1].y());
                    o.line(p[1].x(), p[1].y(), p[2].x(), p[2].y());
                }
			} else {
                // draw as line
                o.setColor(style.getColor());
                o.setLineThickness(style.getLineThickness());
                o.line(p[0].x(), p[0].y(), p[1].x(), p[1].y());
			}
		}

        // Borders are drawn after the fill so they lie on top. Edge max-1 wraps back to p[0].
        try {
            if(! isLine  && max>2) {
                o.setColor(style.getBorderColor());
                o.setLineThickness(style.getLineThickness());
                for(int i=0;i<max;i++) {
                    if(style.getGridBits().get(i)) {
                        o.line(p[i].x(), p[i].y(), p[(i+1)%max].x(), p[(i+1)%max].y());
                    }
                }
            }
        } catch(RuntimeException e) {
            System.err.println("this="+this);
            System.err.println("this.style="+style);
            System.err.println("this.style.borders="+style.getGridBits());
            throw e;
        }
	}

	/** Determine which side of a plane the face is on; 1, 2, or 3. */
	
	public int side(Plane plane) {
		int this_side=0;
		for(int i=0;i<this.max;i++) {
			// ORs each vertex's side: 1 or 2 means wholly on one side, 3 means the face straddles
			// the plane.
			this_side|=plane.side(this.p[i]);
		}
		return this_side;
	}
	
	/**
	 * Split a face into two parts at a plane. Index 0 holds the part on side 1,
	 * index 1 the part on side 2.
	 */
	public GraphElement[] split(Plane plane) {
		Face[] split=new Face[2];
		split[0]=split[1]=null;
		int this_side=side(plane);
		// Any other value, such as 0, leaves both entries null.
		if(this_side==1) split[0]=this;
		else if(this_side==2) split[1]=this;
		else if(this_side==3) {
		    if(max==2) {
		        return splitSegment(plane, split);
			}
			Point p1=null;
			Point p2=null;
			int i1=0,i2=0;

			int i=0;
			// Scans edges 0..max-2 for the first crossing; i ends one past that edge.
			while(i<this.max-1 && p1==null) {
				p1=plane.intersection(this.p[i],this.p[(i+1)%this.max]);
				i++;
			}
			i1=i;
			// If the cut went through the end vertex of that edge, skip the next edge
			if (p1==p[i]) i++;
			// The second search also covers the closing edge from p[max-1] to p[0].
			while(i<this.max && p2==null) {
				p2=plane.intersection(this.p[i],this.p[(i+1)%this.max]);
				i++;
			}
			i2=i;
			if(p2==null) {
				// Not a clean split: round at the first intersection and check the side again
				plane.roundTo(p1);
				this_side=side(plane);
				if(this_side==1) {
					split[0]=this;
				} else if(this_side==2) {
					split[1]=this;
				} else {
					System.err.println("i1="+i1+" = "+p1);
					System.err.println("i2="+i2+" = "+p2);
					for(i=0;i<max;i++) {
						System.err.println("p["+i+"]="+p[i].x()+","+p[i].y()+","+p[i].z()+" - dist="+plane.distance(p[i]));
					}
					System.err.println("plane="+plane);
					throw new InternalError("Face "+this+" suddenly on plane "+plane);
				}
			} else
			{
			    // Now i1 and i2 are the start vertices of the two crossed edges. For a square cut
			    // across edges 0 and 2 (i1=0, i2=2), list1 is p0,P1,P2,p3 and list2 is
			    // P1,p1,p2,P2.
			    i1--;
			    i2--;
		
			    List list1=new ArrayList();
			    for(i=0;i<=i1;i++) list1.add(p[i]);
				list1.add(p1);
				list1.add(p2);
				for(i=i2+1;i<this.max;i++) list1.add(p[i]);
				List list2=new ArrayList();
				list2.add(p1);
				for(i=i1+1;i<=i2;i++) list2.add(p[i]);
				list2.add(p2);
                
                // Re-set the grid borders for the new faces, taking into account the
                // intersection line-segment where the two faces meet.
                Style style1 = (Style)style.clone();
                Style style2 = (Style)style.clone();
                final SuperBitSet extra = new SuperBitSet(1);
                SuperBitSet border = style.getGridBits();
                // Must run before the cut: border2 takes bits i1..i2 for the second face, and
                // border (this style's own set, changed in place) keeps the rest. extra fills the
                // slot of the new edge along the cut in both faces.
                SuperBitSet border2 = border.copy(i1,i2+1);
                border.cut(i1+1, i2);
                border.paste(extra, i1+1);
                border2.paste(extra, border2.size());
                style1.setGridBits(border);
                style2.setGridBits(border2);

				// p[i1] is a vertex of list1, so its side decides which index list1 goes to.
				if(plane.side(p[i1])==1) {
					split[0]=new Face(label+"/1",(Point[])list1.toArray(new Point[0]), style1);
					split[1]=new Face(label+"/2",(Point[])list2.toArray(new Point[0]), style2);
				} else {
					split[1]=new Face(label+"/2",(Point[])list1.toArray(new Point[0]), style1);
					split[0]=new Face(label+"/1",(Point[])list2.toArray(new Point[0]), style2);
				}
			}
		}
		return split;
	}

	/* Split a segment into two */
	private GraphElement[] splitSegment(Plane plane, Face[] results) {
        Point p1=plane.intersection(p[0], p[1]);
        // Both ends equal to the intersection means the segment lies in the plane.
        if(p1.equals(p[0]) && p1.equals(p[1])) throw new Error("Line suddenly on plane");

    	if(plane.side(p[0])==1) {
    		results[0]=new Face(label+"/1", p[0], p1, style);
    		results[1]=new Face(label+"/2", p1, p[1], style);
    	} else {
    		results[1]=new Face(label+"/1", p[0], p1, style);
    		results[0]=new Face(label+"/2", p1, p[1], style);
    	}
    	return results;
	}

	
	private Vector3 computeNormal() {
		if(isNull()) {
			System.out.println(this);
			throw new Error("Normal for Null Face " + label + "? Shouldn't even be here");
		}
		if(this.cachedNormal==null) {
			if(max>2) {
				try {
                    int i1 = 0;
					// The normal comes from the first three vertices and is cached until transform
					// clears it.
					cachedNormal=Vector3.crossProduct(new Vector3(p[2],p[1]),new Vector3(p[1],p[i1]));
				} catch(Error e) {
					System.out.println(this);
					throw e;
				}
			} else {
				// For a line, choose the ends by their z value so the normal is consistent

                int i1 = p[0].z() < p[1].z() ? 1 : 0;
				try {
					cachedNormal=Vector3.crossProduct(new Vector3(p[1-i1],p[i1]),new Vector3(p[i1], new Point(p[i1].x()+10, p[i1].y()+10, p[i1].z()+10)));
				} catch(Error e) {
					System.out.println(this);
					throw e;
				}
			}
			
		}
		return cachedNormal;
	}

	public Plane plane() {
		if(cachedPlane==null) {
			cachedPlane=new Plane(computeNormal(),p[0]);
		}
		return cachedPlane;
	}
	
	public BoundingBox getBoundingBox() {
		if(boundingBox==null) boundingBox=new BoundingBox(p);
		return boundingBox;
	}

	private double computeAngle() {
		return GraphElement.DEFAULT_NORMAL.angle(computeNormal());
	}
    
    private Color shadedColor(Graph graph) {
        Color color = null;
        if((color = style.getColor()) != null) {
            // No shading when the light level is 0 or when align bit 0x100 is set.
            if(graph.getLightLevel() != 0 && (style.getAlign() & 0x100)==0) {
                float[] hsv = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
                double angle = graph.getLightVector().angle(this.computeNormal());
                // Only faces turned more than 91 degrees from the light are darkened. At angle 135
                // with light level 50, lightness = (90-135)/90*50/100 = -0.25.
                if(angle > 91) {
                    // Shade by the angle past 90 degrees, scaled by the graph's light level
                    double lightness = ((90d-angle)/90d)*graph.getLightLevel()/100;
                    if(color.getClass() == colorPatternClass) {
                        try {           // ColorPattern is only loaded by name, so adjust it reflectively
                            Class[] argSigNone = new Class[] { };
                            Class[]  argSig = new Class[] { float.class, float.class, float.class };
                            Object[] argValNone = new Object[] { };
                            Object[] argVal = new Object[] { new Float(lightness), new Float(0.15f), new Float(1f) };
                            Object adjusted = colorPatternClass.getMethod("clone", argSigNone).invoke(color, null);
                            colorPatternClass.getMethod("adjustBrightness", argSig).invoke(adjusted, argVal);
                            color = (Color)adjusted;
                        } catch(Exception e) { }
                    } else {
                        hsv[2] += lightness;
                        // Brightness is clamped to 0.15..1.
                        hsv[2] = (float)Math.min(Math.max(0.15, hsv[2]),1);
                        Color newColor = Color.getHSBColor(hsv[0], hsv[1], hsv[2]);
                        // getHSBColor returns an opaque colour, so the original alpha is put back.
                        int alpha = color.getAlpha();
                        color = new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), alpha);
                    }
                }
            }
        }
        return color;
    }

    private Point vertexAt(int i) {
        return p[i%max];
    }
    
    /* Merge the two faces together, if it's possible to do so. Looks for a side of one
    * that equals a side of the other (backwards, of course) and is a border on neither.
    * The merge removes the matching sides of both and sticks the remaining points together. */
    
    private boolean mergeWith(Face f1) {
        // Both styles need a non-null colour, and the colours must be equal.
        if(! this.style.getColor().equals(f1.style.getColor())) {
            return false;
        }
        SuperBitSet border1 = this.style.getGridBits();
        SuperBitSet border2 = f1.style.getGridBits();
        if(border1.allSet() || border2.allSet()) {
            return false;
        }
        
        for(int si=0;si<this.max;si++) {
            for(int fi=0;fi<f1.max;fi++) {
                // The shared edge runs in opposite directions in the two faces (si to si+1 here,
                // fi+1 to fi in f1). Neither copy may be a border.
                if(this.p[si].equals(f1.p[(fi+1)%f1.max]) && this.p[(si+1)%this.max].equals(f1.p[fi]) && 
                   !border1.get(si) && !border2.get(fi)
                ) {
                    // Common edge, non-border we can merge across
                    // Take the sides of this of length n, and f1 of length l, build one of length n+l-2
                    int newmax = this.max+f1.max-2;
                    Point[] newp = new Point[newmax];
                    int pos = 0;
                    // Walks round from si+2 back to si, leaving out p[si+1]. f1 is walked the same
                    // way, so each shared point appears once.
                    for(int i=si+2;i<=si+this.max;i++) {
                        newp[pos++] = this.vertexAt(i);
                    }
                    for(int i=fi+2;i<=fi+f1.max;i++) {
                        newp[pos++] = f1.vertexAt(i);
                    }
                    {
                        // Rotates both bit sets to follow the new vertex order, then joins them
                        // into this face's bits. f1 is left unchanged.
                        border1.rot(this.max - si - 2);
                        border2.rot(f1.max - fi - 2);
                        border1.paste(border2, 0);
                    }
                    this.max=newmax;
                    this.p=newp;
                    return true;
                }
            }
        }
        return false;
    }

}

package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

/**
 * Labels with a leader line from a2. added() registers each one in the static instances list.
 * prepaint() realigns them as groups, and clear() empties the list.
 */
class AngledText extends Text {
	private double leftExtent;
	private double rightExtent;
	private double belowExtent;
	private double aboveExtent;
	private double width;
	private double height;
	/**
	 * These shadow Text's a and a2. The three-argument super constructor leaves Text's own pair
	 * null, so Text.transform never changes the rotation.
	 */
	private Point a;
	private Point a2;
	private Vector3 direction;

	static List instances = new ArrayList();

	/**
	 * Text placed at a position, with a leader line drawn to it from angleLine2.
	 */

	public AngledText(String text, Point position, Point angleLine2, Style style) {
		super(text, position, style);
		this.a2 = angleLine2;
		// p and a are separate clones, so moving p in alignGroup leaves a in place.
		this.p = (Point)position.clone();
		a = (Point)position.clone();
	}

	private void updateMetrics() {
		BoundingBox bb = getBoundingBox();
		this.leftExtent = p.x() - bb.getMinX();
		this.rightExtent = bb.getMaxX() - p.x();
		this.belowExtent = p.y() - bb.getMinY();
		this.aboveExtent = bb.getMaxY() - p.y();
		this.height = bb.getHeight();
		this.width = bb.getWidth();
		this.direction = new Vector3(a2,a);
	}

	/**
	 * Group consecutive instances that overlap each other and realign each group.
	 */

	public static void prepaint() {
		// Gather the instances in groups - each instance in a group must collide with something else in the group
		List thisGroup = new ArrayList();
		AngledText prevInstance = null;
		// Instances are taken in the order they were added. Only neighbours are compared, so a
		// group is a run of consecutive overlaps: if A overlaps B, B overlaps C, and C misses D,
		// the group is A,B,C.
		for(Iterator i=instances.iterator();i.hasNext();) {
			AngledText instance = (AngledText)i.next();
			instance.updateMetrics();
			if(prevInstance!=null) {
				if(instance.overlaps(prevInstance)) {
					if(thisGroup.size()==0) thisGroup.add(prevInstance);
					thisGroup.add(instance);
				} else if(thisGroup.size()!=0) {
					alignGroup((AngledText[])thisGroup.toArray(new AngledText[0]));
					thisGroup.clear();
				}
			}
			prevInstance = instance;
		}
		if(thisGroup.size()!=0) {
			alignGroup((AngledText[])thisGroup.toArray(new AngledText[0]));
			thisGroup.clear();
		}
	}

	private static void alignGroup(AngledText[] g) {
		if(g.length==0) return;

		// Find the total height of the group
		double gHeight = 0;
		for(int i=0;i<g.length;i++) gHeight += g[i].height;

		// Get the quadrant for the first element
		int firstQuad = g[0].getQuadrant();
		int lastQuad = 0;
		// Try to find the first part of the group where the quadrants remain the same
		int length = g.length; // length of the good part of the data
		// length ends up as the size of the leading run that shares one quadrant. The rest is
		// placed afterwards.
		for(int i=0;i<g.length;i++) {
			lastQuad = g[i].getQuadrant();
			if(lastQuad != firstQuad) {
				length = i;
				break;
			}
			firstQuad = lastQuad;
		}

		// Find the alignment, and starting/finish y point
		int align = 0;
		double sidewaysY = 0;
		// The step is the average height. Three labels of height 10 in quadrant 1 with y2=100 land
		// at y = 120, 110, 100.
		double sidewaysStep = gHeight / g.length;
		double y1 = Math.max(g[0].p.y(), g[length-1].p.y());
		double y2 = Math.min(g[0].p.y(), g[length-1].p.y());

		if(firstQuad==1) {
			sidewaysY = y2 + (sidewaysStep * (length - 1));
			sidewaysStep = - sidewaysStep;
			align = 12;
		}
		if(firstQuad==2) {
			sidewaysY = y1;
			sidewaysStep = - sidewaysStep;
			align = 9;
		}
		if(firstQuad==3) {
			sidewaysY = y1 - (sidewaysStep * (length - 1));
			align = 3;
		}
		if(firstQuad==4) {
			sidewaysY = y2;
			align = 6;
		}

		// Near-vertical leader lines get the 0x10 alignment flag
		double ang1 = g[0].getAngle();
		double ang2 = g[g.length-1].getAngle();
		// Leader lines within 10 degrees of 90 or 270 at either end of the group set flag 0x10.
		if( (ang1 > 80 && ang1 < 100) || (ang2 > 80 && ang2 < 100) ||
			(ang1 > 260 && ang1 < 280) || (ang2 > 260 && ang2 < 280)) {
			align |= 0x10;
		}

		// Using the alignment for the group, write out each instance
		for(int i=0;i<length;i++) {
			g[i].style.setAlign(align);
			g[i].p = new Point(g[i].p.x(), sidewaysY, g[i].p.z());
			g[i].box = null;
			sidewaysY += sidewaysStep;
		}

		// clean up the other quad (if it exists)
		if(length < g.length) {
			// The remainder continues from the last y. Quadrants 1 and 3 reverse the step and set
			// their own align; 2 and 4 keep the first run's.
			if(lastQuad == 1 || lastQuad == 3) {
				sidewaysStep = - sidewaysStep;
				if(lastQuad==1) align = 12;
				if(lastQuad==3) align = 3;
			}
			for(int i=length;i<g.length;i++) {
				g[i].style.setAlign(align);
				g[i].p = new Point(g[i].p.x(), sidewaysY, g[i].p.z());
				g[i].box = null;
				sidewaysY += sidewaysStep;
			}
		}
	}

	private double getAngle() {
		return Pie.atan(this.a2.y()-this.p.y(), this.a2.x()-this.p.x());
	}

	/** Get the quadrant (1..4) that the text is writing in. */

	private int getQuadrant() {
		int quadrant;
		// Quadrant follows where a2 lies relative to p: 1 left-below, 2 left-above, 3 right-above,
		// 4 right-below. Equal x counts as right, and equal y as above.
		if(this.a2.x() < this.p.x()) {
			if(this.a2.y() < this.p.y()) {
				quadrant = 1;
			} else {
				quadrant = 2;
			}
		} else {
			if(this.a2.y() < this.p.y()) {
				quadrant = 4;
			} else {
				quadrant = 3;
			}
		}
		return quadrant;
	}

	public static void clear() {
		instances.clear();
	}

	protected void added() {
        super.added();
        AngledText.instances.add(this);
	}

	private boolean overlaps(AngledText at) {
		double r1 = p.x()+rightExtent;
		double l1 = p.x()-leftExtent;
		double u1 = p.y()+aboveExtent;
		double d1 = p.y()-belowExtent;
		double r2 = at.p.x()+at.rightExtent;
		double l2 = at.p.x()-at.leftExtent;
		double u2 = at.p.y()+at.aboveExtent;
		double d2 = at.p.y()-at.belowExtent;

		// Strict comparisons, so boxes that only touch don't overlap.
		return (d2 < u1 && u2 > d1) && (l2 < r1 && r2 > l1);
	}

	private static void printAll(String flag) {
		for(Iterator i=instances.iterator();i.hasNext();) {
			System.out.println(flag+": "+i.next());
		}
	}

	public void transform(Transform g) {
		// This class's own a and a2 are moved here, because Text.transform only moves its own
		// fields.
		a = g.transform(a);
		a2 = g.transform(a2);
		super.transform(g);
	}

	/** Draw a leader line from a2 towards the text, then the text itself */

	public void paint(Output output) {
		output.setColor(style.getColor());
		Vector3 v = new Vector3(this.a2, this.p);
		// The leader covers 95% of the way from a2 to p, leaving a gap before the text.
		v.mul(0.95);
		Point x = (Point)this.a2.clone();
		x.moveBy(v);
		output.setLineThickness(0.5);
		output.line(this.a2.x(),this.a2.y(),x.x(),x.y());
		super.paint(output);
	}

	public String toString() {
		return "[AT: "+this.text+" a="+a+" p="+p+"]";
	}
}

package org.galteza.graph;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.galteza.graph.output.Output;

/**
 * Represents a rectangular 3D box with axes-aligned sides.
 */
public final class BoundingBox {

	/**
	 * The constructors set min <= max on every axis, and expand, superset and intersection all
	 * keep that rule.
	 */
	private double minx,miny,minz;
	private double maxx,maxy,maxz;

	/**
	 * Create a bounding box from two points opposite each other on a rectangular
	 * bounding box
	 */
	public BoundingBox(Point point1, Point point2) {
		minx = Math.min(point1.x(),point2.x());
		maxx = Math.max(point1.x(),point2.x());
		miny = Math.min(point1.y(),point2.y());
		maxy = Math.max(point1.y(),point2.y());
		minz = Math.min(point1.z(),point2.z());
		maxz = Math.max(point1.z(),point2.z());
	}

	/**
	 * Create the smallest bounding box that contains all the given points.
	 */
	public BoundingBox(Point[] points) {
		// Needs at least one point: an empty array throws ArrayIndexOutOfBoundsException. Starting
		// from the first point means no sentinel values are needed.
		minx = maxx = points[0].x();
		miny = maxy = points[0].y();
		minz = maxz = points[0].z();
		for(int i=1;i<points.length;i++) {
			if(points[i].x() < minx) minx = points[i].x();
			if(points[i].y() < miny) miny = points[i].y();
			if(points[i].z() < minz) minz = points[i].z();
			if(points[i].x() > maxx) maxx = points[i].x();
			if(points[i].y() > maxy) maxy = points[i].y();
			if(points[i].z() > maxz) maxz = points[i].z();
		}
	}

	/**
	 * expand the bounding box to include the point specified
	 */
	public void expand(Point point) {
		// The box only ever grows; a point already inside leaves it unchanged.
		minx = Math.min(minx, point.x());
		maxx = Math.max(maxx, point.x());
		miny = Math.min(miny, point.y());
		maxy = Math.max(maxy, point.y());
		minz = Math.min(minz, point.z());
		maxz = Math.max(maxz, point.z());
	}

	/**
	 * return true if and only if the given bounding box is contained inside this box
	 */
	public boolean contains(BoundingBox b) {
		// Every face is compared inclusively, so a box contains itself.
		return b.minx >= minx && b.miny >= miny && b.minz >= minz && 
			   b.maxx <= maxx && b.maxy <= maxy && b.maxz <= maxz;
	}

	/**
	 * return the smallest bounding box that contains both this box and the specified box
	 */
	public BoundingBox superset(BoundingBox b) {
		return new BoundingBox(new Point(Math.min(b.minx,minx), Math.min(b.miny,miny), Math.min(b.minz,minz)), 
							   new Point(Math.max(b.maxx,maxx), Math.max(b.maxy,maxy), Math.max(b.maxz,maxz)));
	}

	/**
	 * return the bounding box containing the intersection of this box and the specified box,
	 * or <code>null</code> if the two boxes don't overlap.
	 */
	public BoundingBox intersection(BoundingBox b) {
		// Boxes that only touch on a face, edge or corner pass these tests. They give a box with
		// zero width, height or depth rather than null.
		if(Math.max(b.minx,minx) > Math.min(b.maxx,maxx)) {
			return null;
		}
		if(Math.max(b.miny,miny) > Math.min(b.maxy,maxy)) {
			return null;
		}
		if(Math.max(b.minz,minz) > Math.min(b.maxz,maxz)) {
			return null;
		}
		return new BoundingBox(new Point(Math.max(b.minx,minx), Math.max(b.miny,miny), Math.max(b.minz,minz)), 
							   new Point(Math.min(b.maxx,maxx), Math.min(b.maxy,maxy), Math.min(b.maxz,maxz)));
	}

	/**
	 * Return the center of the bounding box, relative to its minimum corner
	 */
	public Point center() {
		// This is half the extent, not the absolute midpoint: a box from (2,2,2) to (6,4,2) gives
		// (2,1,0).
		return new Point((maxx-minx)/2, (maxy-miny)/2, (maxz-minz)/2);
	}

	/**
	 * return the minimum X-coordinate of the bounding box
	 */
	public double getMinX() {
		return minx;
	}
	/**
	 * return the minimum Y-coordinate of the bounding box
	 */
	public double getMinY() {
		return miny;
	}
	/**
	 * return the minimum Z-coordinate of the bounding box
	 */
	public double getMinZ() {
		return minz;
	}

	/**
	 * return the maximum X-coordinate of the bounding box
	 */
	public double getMaxX() {
		return maxx;
	}
	/**
	 * return the maximum Y-coordinate of the bounding box
	 */
	public double getMaxY() {
		return maxy;
	}
	/**
	 * return the maximum Z-coordinate of the bounding box
	 */
	public double getMaxZ() {
		return maxz;
	}

	/**
	 * return the width of the bounding box (maxx-minx)
	 */
	public double getWidth() {
		return maxx-minx;
	}
	/**
	 * return the height of the bounding box (maxy-miny)
	 */
	public double getHeight() {
		return maxy-miny;
	}
	/**
	 * return the depth of the bounding box (maxz-minz)
	 */
	public double getDepth() {
		return maxz-minz;
	}

	public String toString() {
		// Each coordinate is printed to two decimals, as in [BB: 0.00,1.50,0.00-2.00,3.00,0.00].
		NumberFormat nf = new DecimalFormat("#0.00");
		return new StringBuffer().append("[BB: ").append(nf.format(minx)).append(",").append(nf.format(miny)).append(",").append(nf.format(minz))
								 .append("-").append(nf.format(maxx)).append(",").append(nf.format(maxy)).append(",").append(nf.format(maxz))
								 .append("]").toString();
	}

	/**
	 * Only the X/Y rectangle is drawn; Z is ignored.
	 */
	void drawOutline(Output d) {
		d.setColor(Color.red);
		d.line(minx, miny, maxx, miny);
		d.line(maxx, miny, maxx, maxy);
		d.line(maxx, maxy, minx, maxy);
		d.line(minx, maxy, minx, miny);
	}

	/**
	 * Six axis-aligned faces in the order minX, maxX, minY, maxY, minZ, maxZ. Each pairs a unit
	 * axis with the negated coordinate.
	 */
	Plane[] getPlanes() {
		Plane[] ret = new Plane[6];
		ret[0] = new Plane( 1, 0, 0, -minx);
		ret[1] = new Plane( 1, 0, 0, -maxx);
		ret[2] = new Plane( 0, 1, 0, -miny);
		ret[3] = new Plane( 0, 1, 0, -maxy);
		ret[4] = new Plane( 0, 0, 1, -minz);
		ret[5] = new Plane( 0, 0, 1, -maxz);
		return ret;
	}
}

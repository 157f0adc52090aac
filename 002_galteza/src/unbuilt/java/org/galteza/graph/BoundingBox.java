package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * An axis-aligned, three-dimensional box, such as the area occupied by a {@link Canvas}.
 */
public final class BoundingBox {

    private double x;
    private double y;
    private double z;
    private double w;
    private double h;
    private double d;

    public BoundingBox(Point p1,Point p2) {
        x=Math.min(p1.x(),p2.x());
        w=Math.max(p1.x(),p2.x());
        y=Math.min(p1.y(),p2.y());
        h=Math.max(p1.y(),p2.y());
        z=Math.min(p1.z(),p2.z());
        d=Math.max(p1.z(),p2.z());
    }

    public BoundingBox(Point[] points) {
        x=w=points[0].x();
        y=h=points[0].y();
        z=d=points[0].z();
        for (int i=1;i<points.length;i++) {
            if (points[i].x()<x) {
                x=points[i].x();
            }
            if (points[i].y()<y) {
                y=points[i].y();
            }
            if (points[i].z()<z) {
                z=points[i].z();
            }
            if (points[i].x()>w) {
                w=points[i].x();
            }
            if (points[i].y()>h) {
                h=points[i].y();
            }
            if (points[i].z()>d) {
                d=points[i].z();
            }
        }
    }

    /** Enlarge this BoundingBox to contain the given Point **/
    public void expand(Point p) {
        x=Math.min(x,p.x());
        w=Math.max(w,p.x());
        y=Math.min(y,p.y());
        h=Math.max(h,p.y());
        z=Math.min(z,p.z());
        d=Math.max(d,p.z());
    }
    
    /** Return true if the given BoundingBox lies completely inside this BoundingBox **/
    public boolean contains(BoundingBox b) {
        return (b.x>=x && b.y>=y && b.z>=z && b.w<=w && b.h<=h && b.d<=d);
    }

    /** Return a BoundingBox which completely encloses both this BoundingBox and b */
    public BoundingBox superset(BoundingBox b) {
        return new BoundingBox(new Point(Math.min(b.x,x),Math.min(b.y,y),Math.min(b.z,z)),
                               new Point(Math.max(b.w,w),Math.max(b.h,h),Math.max(b.d,d)));
    }
    
    /** Return a BoundingBox which is the intersection of this and b, or null if there is no intersection **/
    public BoundingBox intersection(BoundingBox b) {
        if (Math.max(b.x,x)>Math.min(b.w,w)) {
            return null;
        }
        if (Math.max(b.y,y)>Math.min(b.h,h)) {
            return null;
        }
        if (Math.max(b.z,z)>Math.min(b.d,d)) {
            return null;
        }
        return new BoundingBox(new Point(Math.max(b.x,x), Math.max(b.y,y), Math.max(b.z,z)),
                               new Point(Math.min(b.w,w), Math.min(b.h,h), Math.min(b.d,d)));
    }
      
    /**  Get the center of this box **/
    public Point center() {
        return new Point((x+w)/2, (y+h)/2, (z+d)/2);
    }

    /** Get the minimum x value **/
    public double getMinX() {
        return x;
    }
    /** Get the minimum y value **/
    public double getMinY() {
        return y;
    }
    /** Get the minimum z value **/
    public double getMinZ() {
        return z;
    }
    /** Get the maximum x value **/
    public double getMaxX() {
        return w;
    }
    /** Get the maximum y value **/
    public double getMaxY() {
        return h;
    }
    /** Get the maximum z value **/
    public double getMaxZ() {
        return d;
    }
    /** Get the width of this BoundingBox (getMaxX() - getMinX()) **/
    public double getWidth() {
        return w-x;
    }
    /** Get the height of this BoundingBox (getMaxY() - getMinY()) **/
    public double getHeight() {
        return h-y;
    }
    /** Get the depth of this BoundingBox (getMaxZ() - getMinZ()) **/
    public double getDepth() {
        return d-z;
    }


    public String toString() {
        DecimalFormat fmt = new DecimalFormat(strings[1]);
        return new StringBuffer().append(strings[0]).append(fmt.format(x)).append("").append(fmt.format(y)).append("").append(fmt.format(z)).append("").append(fmt.format(w)).append("").append(fmt.format(h)).append("").append(fmt.format(d)).append("").toString();
    }
	private static String[] strings={decodeString(decodeChars("")), decodeString(decodeChars(""))};
 
    private static char[] decodeChars(String s) {
            char[] chars=s.toCharArray();
            if (chars.length == 1) {
                    chars[0]^=82;
            }
            return chars;
    }

    private static String decodeString(char[] chars) {
            for (int i=0, len=chars.length; i<len; i++) {
                    int key;
                    switch (i%5) {
                            case 0: key=33; break;
                            case 1: key=83; break;
                            case 2: key=124; break;
                            case 3: key=21; break;
                            default: key=82; break;
                    }
                    chars[i]^=key;
            }
            return new String(chars).intern();
    }

}

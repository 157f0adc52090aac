package org.galteza.graph;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implmentation of a three-dimentional point
 */
public final class Point {
    
    double x,y,z;

    /**
     * Create a new point
     * @param x	the x coordinate
     * @param y	the y coordinate
     * @param z	the z coordinate
     */
    public Point(Double x,Double y,Double z) {
            this(x.doubleValue(),y.doubleValue(),z.doubleValue());
    }

    /**
     * Create a new point
     * @param x	the x coordinate
     * @param y	the y coordinate
     */
    public Point(double x,double y) {
            this(x,y,0);
    }

    public Point(double x,double y,double z) {
            this.x=x;
            this.y=y;
            this.z=z;
            // Summing the coordinates catches a NaN in any of them; an infinity plus the opposite
            // infinity also sums to NaN, so such a point is rejected too.
            if(Double.isNaN(x+y+z)) {
                    throw new Error("Created NaN Point: x="+x+" y="+y+" z="+z);
            }
    }
    
    public boolean equals(Object o) {
            if(o instanceof Point) {
                    Point v = (Point) o;
                    return x==v.x && y==v.y && z==v.z;
            }else 
                    return false;
    }
    /**
     * Built from the text of all three coordinates, e.g. (1,2,0) hashes the string "1.0,2.0,0.0".
     */
    public int hashCode() {
            String s=(x==0?0.0:x)+","+(y==0?0.0:y)+","+(z==0?0.0:z);
            return s.hashCode();
    }

    /**
     * Get the x coordinate of this Point
     * @return	the x coordinate
     */
    public double x() {
            return this.x;
    }
    
    /**
     * Get the y coordinate of this Point
     * @return	the y coordinate
     */
    public double y() {
            return this.y;
    }
    
    /**
     * Get the z coordinate of this Point
     * @return	the z coordinate
     */
    public double z() {
            return this.z;
    }
    
    /**
     * Transform the point in place using the supplied transform
     */
    public void transform(Transform transform) {
            // The coordinates of the transformed point are copied back so that every holder of
            // this instance sees the change.
            Point p = transform.transform(this);
            x = p.x();
            y = p.y();
            z = p.z();
    }

    /**
     * Move point by moveTo vector, do in place
     */
    
    public void moveBy(Vector3 moveTo) {
            this.x += moveTo.x();
            this.y += moveTo.y();
            this.z += moveTo.z();
    }

    /**
     * Move point by moveTo vector, do cloning
     */
    
    public Point moveByClone(Vector3 moveTo) {
            return new Point(this.x + moveTo.x(), this.y + moveTo.y(), this.z + moveTo.z());
    }

    
    public Object clone() {
            return new Point(x,y,z);
    }
    
    public String toString()  {
            NumberFormat digit1 = new DecimalFormat("#0.0");
            NumberFormat digit2 = new DecimalFormat("#0");
            String s="";
            // Whole numbers print with no decimals and others with one, e.g. (1, 2.26, -3) prints
            // "[1 2.3 -3]".
            s += x==Math.floor(x) ? digit2.format(x) : digit1.format(x);
            s += " ";
            s += y==Math.floor(y) ? digit2.format(y) : digit1.format(y);
            s += " ";
            s += z==Math.floor(z) ? digit2.format(z) : digit1.format(z);
            return "["+s+"]";
    }
}

package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * Represents an arbitrarily-placed plane in 3D space
 * @private
 */
final class Plane3D {

    /**
     * The normal of this plane. A plane by definition contains those points (x,y,z) for which
     the dot-product of (x,y,z) and the normal is a constant.
     The normal is scaled to unit length when the plane is constructed.
     */
    private double normalX, normalY, normalZ;
    
    /**
     * The constant in the definition of this plane, such that
     (x,y,z) dot normal + offset == 0 for all points (x,y,z) in the plane.
     */
    private double offset;

    /**
     * Create a plane with the given normal and offset
     * @param normalX x vector of the normal perpendicular to the plane
     * @param normalY y vector of the normal perpendicular to the plane
     * @param normalZ z vector of the normal perpendicular to the plane
     * @param offset Constant in the definition of this plane
     */
    public Plane3D(double normalX, double normalY, double normalZ, double offset) {
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        this.offset = offset;
        normalizeNormal();
    }
    
    /**
     * Create a plane with the specified normal containing the specified point
     * @param normal The normal perpendicular to the plane
     * @param point The point through which the plane must pass
     */
    public Plane3D(Vector3D normal, Point point) {
        this.normalX = normal.x();
        this.normalY = normal.y();
        this.normalZ = normal.z();
        normalizeNormal();
        this.offset = -(normalX*point.x() + normalY*point.y() + normalZ*point.z());
        if (offset < 0.00001 && offset > -0.00001) { // Clip values close to zero
            offset = 0.0;
        }
    }
    
    /**
     * Scales the normal to unit length.
     */
    private void normalizeNormal() {
        double length = Math.sqrt(normalX*normalX+normalY*normalY+normalZ*normalZ);
        normalX /= length;
        normalY /= length;
        normalZ /= length;
        
        // Clip near-zero components to zero.
        if (normalX < 0.00001 && normalX > -0.00001) normalX = 0.0;
        if (normalY < 0.00001 && normalY > -0.00001) normalY = 0.0;
        if (normalZ < 0.00001 && normalZ > -0.00001) normalZ = 0.0;
    }
    
    public double getNormalX() {
        return normalX;
    }

    public double getNormalY() {
        return normalY;
    }

    public double getNormalZ() {
        return normalZ;
    }
    
    public double getOffset() {
        return offset;
    }

    /**
     * Return the angle of two planes, in degrees.
     * The return value is in the range 0..180 degrees. A result of 90 indicates that the planes
     * are perpendicular to each other, while 180 or 0 indicates that they are parallel. A result
     * of <code>NaN</code> may be returned if rounding pushes the dot product of the normals out of range
     */
    public double angle(Plane3D plane) {
        return Math.acos(normalX*plane.normalX+normalY*plane.normalY+normalZ*plane.normalZ)*180/Math.PI;
    }

    public Vector3D normal() {
        return new Vector3D(normalX, normalY, normalZ);
    }
    
    /**
     * Find the point where a straight line joining two points intersects this plane. If they
     * don't intersect (both points are on the same side), returns <code>null</code>.
     * @param start One end of the line
     * @param end The other end of the line
     */
    public Point intersection(Point start, Point end) {
        if (side(start) == side(end)) {
            return null;
        }
        else {
            double lx = end.x()-start.x(), ly = end.y()-start.y(), lz = end.z()-start.z();
            double ld = -distance(start);
            double denom = normalX*lx + normalY*ly + normalZ*lz;
            if (denom==0) {
                System.err.println(start + strings[0] + side(start));
                System.err.println(end + strings[0] + side(end));

                throw new Error(strings[1]);
            }
            else {
                double lambda = ld/denom;
                // Snap intersections very close to either end onto that end.
                if (lambda < 0.0001) {
                    return start;
                }
                else if (lambda > 0.9999) {
                    return end;
                }
                else {
                    return new Point(start.x()+lx*lambda, start.y()+ly*lambda, start.z()+lz*lambda);                                                                                                                                            
                }
            }
        }
    }
    
    private double component(int axis) {
        return axis == 0 ? normalX : axis == 1 ? normalY : normalZ;
    }

    /**
     * Find the vector of the line representing the intersection of two planes. This is always
     * the cross-product of the two planes' normal vectors. Returns null if the planes are parallel.
     * @param plane1 a Plane3D object
     * @param plane2 another Plane3D object. This plane cannot be <code>null</code>
     */
    public static Vector3D intersectionVector(Plane3D plane1, Plane3D plane2) {
        if (!Double.isNaN(plane1.distance(plane2))) {
            return null;
        }
        Vector3D normal1 = plane1.normal();
        Vector3D normal2 = plane2.normal();
        Vector3D point = null;
        try {
            point = Vector3D.crossProduct(normal1, normal2);
        }
        catch (Throwable t) {
        }
        return point;
    }
    
    /**
     * Find the point that is on two planes, if one exists. If the planes are parallel,
     * returns <code>null</code>
     * @param plane1 a Plane3D object
     * @param plane2 another Plane3D object. This plane cannot be <code>null</code>
     */
    public static Point intersectionPoint(Plane3D plane1, Plane3D plane2) {
        if (!Double.isNaN(plane1.distance(plane2))) {
            return null;
        }
        
        /**
         * Pick an order in which to try the axes, based on how much the two normals differ
         * along each axis, then solve the two plane equations using the first combination of
         * axes that avoids a division by zero.
         */
        Point point = null;
        double xd = Math.abs(plane1.normalX-plane2.normalX);
        double yd = Math.abs(plane1.normalY-plane2.normalY);
        double zd = Math.abs(plane1.normalZ-plane2.normalZ);
        if (xd==0) xd = Double.POSITIVE_INFINITY;
        if (yd==0) yd = Double.POSITIVE_INFINITY;
        if (zd==0) zd = Double.POSITIVE_INFINITY;
        String orders;

        if (zd <= yd && zd <= xd && xd <= yd) {
            orders = strings[4];
        }
        else if (zd <= yd && zd <= xd && xd>yd) {
            orders = strings[2];
        }
        else if (yd <= xd && yd <= zd && zd <= xd) {
            orders = strings[9];
        }
        else if (yd <= xd && yd <= zd && xd <= zd) {
            orders = strings[7];
        }
        else if (xd <= yd && xd <= zd && yd <= zd) {
            orders = strings[6];
        }
        else {
            orders = strings[5];
        }
        int i = 0;
        double[] coord = new double[3];
        while (i < 18 && point == null) { // Six permutations
            int pr = orders.charAt(i++)-'A'; // The axis solved first
            int pa = orders.charAt(i++)-'a'; // The axis eliminated
            int pb = orders.charAt(i++)-'a'; // The remaining axis
            if ((plane1.component(pa) == 0 && plane2.component(pa) == 0)
                || plane1.component(pr)  * plane2.component(pr) == 0) {
                
                if (plane2.component(pr)==0 && plane2.component(pa) == 0) {
                    // Swap planes so plane1 is the one with zero components on both axes
                    Plane3D temp = plane1;
                    plane1 = plane2;
                    plane2 = temp;
                }
                if (plane1.component(pr)==0 && plane1.component(pa)==0 && plane2.component(pb)==0) {
                    // Each plane fixes one coordinate directly, so it can be done with division alone.
                    coord[pb] = plane1.offset/plane1.component(pb);
                    int pt = plane2.component(pa) == 0 ? pr : plane2.component(pr) == 0 ? pa :
                        (Math.abs(plane2.offset/plane2.component(pr))<Math.abs(plane2.offset/plane2.component(pa))) ? pr : pa;
                    coord[pt] = plane2.offset/plane2.component(pt);
                    point = new Point(-coord[0], -coord[1], -coord[2]);
                    break;
                }
                else {
                    continue;
                }
            }
            if (plane1.component(pa) == 0) {
                // Swap planes so plane1 has a non-zero component on axis pa
                Plane3D temp = plane1;
                plane1 = plane2;
                plane2 = temp;
            }

            // Eliminate axis pa to solve for axis pr, then substitute back for axis pa.
            double f = plane2.component(pa) / plane1.component(pa);
            double den = plane2.component(pr) - plane1.component(pr)*f;
            coord[pr] = (plane2.offset - plane1.offset*f) / den;
            coord[pa] = (plane1.offset - plane1.component(pr)*coord[pr]) / plane1.component(pa);
            point = new Point(-coord[0], -coord[1], -coord[2]);
        }
        if (point != null) {
            double t1 = plane1.distance(point);
            double t2 = plane2.distance(point);
            if (t1 != 0 || t2 != 0) {
                throw new Error(strings[10] + point + strings[8] + t1 + strings[3] + t2);
            }
        }
        return point;
    }

    /**
     * Return the intersection point of three planes, given the various plane vectors. If the intersection
     * can't happen, or two planes are parallel, returns <code>null</code>
     * @param plane1 a Plane3D object
     * @param plane2 another Plane3D object
     * @param plane3 another Plane3D object
     */
    public static Point intersection(Plane3D plane1, Plane3D plane2, Plane3D plane3) {
        Vector3D normal1 = plane1.normal();
        Vector3D normal2 = plane2.normal();
        Vector3D normal3 = plane3.normal();
        try {
            // Just test for the exceptions, returning null is the exception occurs anywhere
            Vector3D ab = Vector3D.crossProduct(normal1, normal2);
            Vector3D ac = Vector3D.crossProduct(normal1, normal3);
            Vector3D bc = Vector3D.crossProduct(normal2, normal3);
        }
        catch (Throwable t) {
            return null;
        }

        // Take a point where the first two planes intersect, then move it onto the third
        // plane along the line where the first two planes intersect.
        Point ab    = intersectionPoint(plane1, plane2);
        Point ac    = (Point)ab.clone();
        plane3.roundTo(ac); // Align these along the plane's normal
        Vector3D normal = plane3.normal();
        Vector3D vector = intersectionVector(plane1, plane2);

        double denom = Vector3D.dotProduct(vector, normal);
        if (denom == 0) {
            return null;
        }
        double distance = Vector3D.dotProduct(new Vector3D(ac, ab), normal) / denom;
        vector.normalize();
        vector.mul(-distance);
        ab.moveBy(vector);
        
        return ab;
    }
    
    /**
     * Return the distance between this plane and a parallel plane, or <code>NaN</code>
     * if the planes are not parallel.
     * @param plane Another Plane3D object
     */
    public double distance(Plane3D plane) {
        double angle = angle(plane);
        if (!Double.isNaN(angle) && Math.abs(angle - 90) <= 89.8) {
            return Double.NaN; // Plane isn't parallel to this one
        }
        return distance(plane.anchorPoint());
    }
    
    /**
     * Return any point on the plane - which can be used as an anchor
     */
    private Point anchorPoint() {
        if (offset == 0) {
            return new Point(0,0,0); // The origin lies on the plane
        }
        // Use the axis whose intercept ratio is closest to 1
        double xd = Math.abs(1-offset/normalX),yd = Math.abs(1-offset/normalY),zd = Math.abs(1-offset/normalZ);
        Point point;
        if (xd <= yd && xd <= zd) {
            point = new Point(-offset/normalX,0,0);
        }
        else if (yd <= zd && yd <= xd) {
            point = new Point(0,-offset/normalY,0);
        }
        else {
            point = new Point(0,0,-offset/normalZ);
        }
        return point;
    }
    
    /**
     * Find the distance from a given point to a plane
     * @param point The point to test
     */
    public double distance(Point point) {
        double t = normalX*point.x()+normalY*point.y()+normalZ*point.z() + offset;
        // To help combat precision errors, we clip "close" results
        if (t > -0.0001 && t < 0.0001) {
            t = 0.0;
        }
        return t;
    }
    
    /**
     * Find which side of a plane a point is on.
     * @param point The point to test
     * @see <code>distance(Point)</code>
     * @return 0 if the point is ON the plane, 1 if it is on the negative side and 2 if on the positive side
     */
    public int side(Point point) {
        double t = distance(point);
        return (t > 0) ? 2 : (t < 0) ? 1 : 0;
    }
    
    /**
     * Move a point along the plane's normal so that it lies on the plane.
     * @param point The point to move
     */
    public void roundTo(Point point) {
        double t = normalX*point.x()+normalY*point.y()+normalZ*point.z() + offset;
        Vector3D moveBy = normal();
        moveBy.mul(-t);
        point.moveBy(moveBy);
    }
    
    public String toString() {
        DecimalFormat df = new DecimalFormat(strings[16]);
        df.format(normalX);
        return strings[14] +
            df.format(normalX) + strings[12] +
            df.format(normalY) + strings[13] +
            df.format(normalZ) + strings[15] +
            df.format(offset) + strings[11];
    }

    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1){ c[0] ^= 0x6a; }
        return c;
    }

    private static String xorToString(char[] c) {
        for (int i=0;i<c.length;i++) { 
            c[i] ^= ((i%5==0) ? 0x51 : (i%5==1) ? 0x7e :
                     (i%5==2) ? 0x7e : (i%5==3) ? 0x2e : 0x6a );
        } return (new String(c)).intern();
    }

    private static String[] strings = 
    { xorToString(xorChars("")), // 0
      xorToString(xorChars("")), // 1
      xorToString(xorChars("")), //2
      xorToString(xorChars("")), //3
      xorToString(xorChars("")), //4
      xorToString(xorChars("")), //5
      xorToString(xorChars("")), //6
      xorToString(xorChars("")), //7
      xorToString(xorChars("")), //8
      xorToString(xorChars("")), //9
      xorToString(xorChars("")), //10
      xorToString(xorChars("")), //11
      xorToString(xorChars("")), //12
      xorToString(xorChars("")), //13
      xorToString(xorChars("")), //14
      xorToString(xorChars("")), //15
      xorToString(xorChars("")) //16
    };
}

package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * Represents a vector in space, from the origin to the point (x, y, z).
 * @private
 */
final class Vector3D {
    private double componentX;
    private double componentY;
    private double componentZ;
    
    //--------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------

    public Vector3D(Point node1, Point node2) {
        componentX = node2.x() - node1.x();
        componentY = node2.y() - node1.y();
        componentZ = node2.z() - node1.z();
    }

    public Vector3D(double componentX, double componentY, double componentZ) {
        this.componentX = componentX;
        this.componentY = componentY;
        this.componentZ = componentZ;
    }

    public Object clone() {
        return new Vector3D(componentX,componentY,componentZ);
    }
    
    //--------------------------------------------------------------------------------
    // Getters
    //--------------------------------------------------------------------------------

    /**
     * Get this Vector3D's componentX
     * @return This Vector3D's componentX
     */
    public double x() { 
        return componentX; 
    }
    
    /**
     * Get this Vector3D's componentY
     * @return This Vector3D's componentY
     */
    public double y() { 
        return componentY; 
    }
    
    /**
     * Get this Vector3D's componentZ
     * @return This Vector3D's componentZ
     */
    public double z() { 
        return componentZ; 
    }

    /**
     * Gets this vector's absolute length: sqrt(x*x+y*y+z*z).
     */
    public double len() {
        return Math.sqrt(componentX*componentX + componentY*componentY + componentZ*componentZ);
    }

    //--------------------------------------------------------------------------------
    // Vector Math
    //--------------------------------------------------------------------------------

    /**
     * Adds the given vector to this vector.
     * @param v The Vector3D to add to this Vector3D
     */
    public void add(Vector3D v) {
        componentX += v.componentX;
        componentY += v.componentY;
        componentZ += v.componentZ;
    }

    /**
     * Subtracts the given vector from this vector.
     * @param v The Vector3D to subtract from this Vector3D
     */
    public void sub(Vector3D v) {
        componentX -= v.componentX;
        componentY -= v.componentY;
        componentZ -= v.componentZ;
    }
    
    /**
     * Multiplies this vector by a constant.
     */
    public void mul(double n) {
        componentX *= n;
        componentY *= n;
        componentZ *= n;
    }
    
    /**
     * Divides this vector by a constant.
     */
    public void div(double n) {
        componentX /= n;
        componentY /= n;
        componentZ /= n;
    }

    /**
     * Normalizes this vector - i.e. divides it by its magnitude.
     */
    public void normalize() {
        div(len());
    }
    
    /**
     * Equals this vector to another - returns true if this vector is the same as the one in question, or false if they differ or the other vector is null
     * @param other Object to test equality with
     */
    public boolean equals(Object other) {
        if (other instanceof Vector3D) {
            Vector3D o = (Vector3D)other;
            return (componentX == o.componentX && componentY == o.componentY && componentZ == o.componentZ);
        }
        else {
            return false;
        }
    }
    
    public String toString() {
		DecimalFormat df = new DecimalFormat(strings[2]);
		DecimalFormat dI = new DecimalFormat(strings[3]);
		String t;
		t = "";
		t += ((componentX==Math.floor(componentX)) ? dI.format(componentX) : df.format(componentX)) + " ";
		t += ((componentY==Math.floor(componentY)) ? dI.format(componentY) : df.format(componentY)) + " ";
		t += ((componentZ==Math.floor(componentZ)) ? dI.format(componentZ) : df.format(componentZ)) + "";
		return t;
    }
    
    public static Vector3D crossProduct(Vector3D vector1, Vector3D vector2) {
	double x = (vector1.y()*vector2.z() - vector2.y()*vector1.z());
	double y = (vector1.z()*vector2.x() - vector2.z()*vector1.x());
	double z = (vector1.x()*vector2.y() - vector2.x()*vector1.y());
	if (x == 0 && y == 0 && z == 0) {
	    throw new InternalError(strings[1] + vector1.componentX + "" + vector1.componentY + "" + vector1.componentZ + strings[0] +
				    vector2.componentX + "" + vector2.componentY + "" + vector2.componentZ);
	}
        Vector3D out = new Vector3D(x,y,z);
        out.normalize();
	return out;
    }
    
    public static double dotProduct(Vector3D vector1, Vector3D vector2) {
	return vector1.componentX*vector2.componentX + vector1.componentY*vector2.componentY + vector1.componentZ*vector2.componentZ;
    }
    
    /**
     * Return the angle of two vectors, in degrees.
     * The return value is in the range 0..180 degrees. A result of 90 indicates that the vectors
     * are perpendicular to each other, while 180 or 0 indicates that they are parallel. A result
     * of <code>NaN</code> may be returned if rounding pushes the dot product out of range
     */
    public double angle(Vector3D vector) {
        Vector3D v1 = (Vector3D)clone();
        Vector3D v2 = (Vector3D)vector.clone();
        v1.normalize();
        v2.normalize();
        return Math.acos(dotProduct(v1,v2))*180/Math.PI;
    }
    
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1){ c[0] ^= 0x02; }
        return c;
    }

    private static String xorToString(char[] c) {
        for (int i=0;i<c.length;i++) { 
            c[i] ^= ((i%5==0) ? 0x3b : (i%5==1) ? 0x54 :
                     (i%5==2) ? 0x4c : (i%5==3) ? 0x42 : 0x02 );
        } return (new String(c)).intern();
    }

    private static String[] strings = 
    { xorToString(xorChars("")), // 0
      xorToString(xorChars("")), // 1
      xorToString(xorChars("")), // 2
      xorToString(xorChars("")) // 3
    };

}

package org.galteza.graph;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A vector object.
 * A Vector object can be operated on by addition, subtraction, multiplication and division.
 * Vectors have an X, Y and Z position.
 **/
final class Vector3
{
    /**
     * Vectors are mutable: add, sub, mul, div and normalize change this instance. Clone first if
     * the original is still needed.
     */
    private double vx, vy, vz;
    
    /**
     * Construct a new Vector3 that is the difference between the two specified points.
     **/
    public Vector3(Point from, Point to)
    {
        this.vx = to.x() - from.x();
        this.vy = to.y() - from.y();
        this.vz = to.z() - from.z();
    }

    /**
     * Construct a new Vector3 at the specified coordinates.
     **/
    public Vector3(double vx, double vy, double vz)
    {
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    } 

    /**
     * Make a copy of the vector.
     **/
    public Object clone()
    {
        // Returns an independent vector.
        return(new Vector3(vx, vy, vz));
    }

    public double x()
    {
        return(vx);
    }

    public double y()
    {
        return(vy);
    }

    public double z()
    {
        return(vz);
    }

    /**
     * Returns the length of the vector, which is the square root of the
     * sum of the X,Y and Z coordinates squared. This can be used as an
     * arbitrary measure of distance.
     **/
    public double len()
    {
        return(Math.sqrt((vx*vx) + (vy*vy) + (vz*vz)));
    }

    /**
     * Add the specified vector to this one.
     **/
    public void add(Vector3 v)
    {
        vx += v.vx;
        vy += v.vy;
        vz += v.vz;
    }

    /**
     * Subtract the specified vector from this one.
     **/
    public void sub(Vector3 v)
    {
        vx -= v.vx;
        vy -= v.vy;
        vz -= v.vz;
    }

    /**
     * Multiply the vector by the specified number.
     **/
    public void mul(double n)
    {
        vx *= n;
        vy *= n;
        vz *= n;
    }

    /**
     * Divide the vector by the specified number.
     **/
    public void div(double n)
    {
        vx /= n;
        vy /= n;
        vz /= n;
    }

    /**
     * Scale the vector to unit length, keeping its direction.
     **/
    public void normalize()
    {
        double n = len();
        // A zero-length vector becomes NaN in every component, since 0/0 is NaN.
        div(n);
    }

    public boolean equals(Object o)
    {
        if(o instanceof Vector3)
        {
        	Vector3 ov = (Vector3) o;
            // Components are compared exactly, with no tolerance.
            return(vx==ov.vx && vy==ov.vy && vz==ov.vz);  
        }
        else
            return(false);
    }

    public String toString()
    {
        NumberFormat nf = new DecimalFormat("#0.00");
        NumberFormat ni = new DecimalFormat("#0");
        // Whole values print without decimals; others are rounded to two places.
        String temp = "<" + (vx==Math.floor(vx)?ni.format(vx):nf.format(vx)) + " ";
        temp += (vy==Math.floor(vy)?ni.format(vy):nf.format(vy)) + " ";
        temp += vz==Math.floor(vz)?ni.format(vz):nf.format(vz);
        return(temp + ">");
    }

    /**
     * Return the crossproduct of two vectors.
     * This is a vector that is always perpendicular to both vectors, and
     * in the direction you would be facing if looking towards the origin,
     * placing your fingers in the direction of the first vector and curling
     * them round to face the second.
     * <P>
     * The vector will be unit-normalized.
     * 
     * @return a vector of unit length pointing perpendicular to the two vectors.
     **/
    public static Vector3 crossProduct(Vector3 v1, Vector3 v2)
    {
        // Example: (1,0,0) x (0,1,0) = (0,0,1).
        double nx = (v1.vy * v2.vz) - (v2.vy * v1.vz);
        double ny = (v1.vz * v2.vx) - (v2.vz * v1.vx);
        double nz = (v1.vx * v2.vy) - (v2.vx * v1.vy);
        // Parallel or zero vectors give a zero product, which cannot be normalized. Both inputs
        // are printed before the error.
        if(nx==0 && ny==0 && nz==0)
        {
        	System.err.println(new StringBuffer().append("a=").append(v1.vx).append(",").append(v1.vy).append(",").append(v1.vz).toString());
        	System.err.println(new StringBuffer().append("b=").append(v2.vx).append(",").append(v2.vy).append(",").append(v2.vz).toString());
            throw new InternalError("Vector multiplies to zero");
        }
        Vector3 result = new Vector3(nx, ny, nz);
        result.normalize();
        return(result);
    }

    /**
     * Return the dot product of two vectors.
     **/
    public static double dotProduct(Vector3 v1, Vector3 v2)
    {
        return((v1.vx * v2.vx) + (v1.vy * v2.vy) + (v1.vz * v2.vz)); 
    }

    public double angle(Vector3 other)
    {
    	// Clones are normalized so neither input is changed.
    	Vector3 n1 = (Vector3) this.clone();
    	Vector3 n2 = (Vector3) other.clone();
    	n1.normalize();
    	n2.normalize();
		// The result is 0 to 180 degrees. A zero vector, or a rounded dot product beyond ±1, gives
		// NaN.
		double t1 = Math.acos(dotProduct(n1,n2));
        return(((t1) * 180)/Math.PI);
    }
}

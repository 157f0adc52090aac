package org.galteza.graph;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A plane which can be defined in coefficients of the equation
 * <BR>
 * A.x + B.y + C.z + D = 0<BR>
 * where (A,B,C) is the unit normal vector of the plane.
 **/
final class Plane
{
    /**
     * Some voodoo numbers to decide what is "on" the plane.
     **/
    private final static double negEpsilon = -0.0001, epsilon = +0.0001;

    /**
     * After either constructor the normal is unit length, so distance() gives the true signed
     * distance.
     */
    private double normalX, normalY, normalZ, offset;

    public Plane(double normalX, double normalY, double normalZ, double offset)
    {
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        this.offset = offset;
        // The normal and offset are scaled together: Plane(0,0,2,-6) becomes z - 3 = 0. An
        // all-zero normal divides by zero and yields NaN coefficients.
        normalizeCoefficients();
    }

    public Plane(Vector3 normal, Point p)
    {
        this.normalX = normal.x();
        this.normalY = normal.y();
        this.normalZ = normal.z();
        // Normalizing before deriving the offset keeps D consistent. Example: normal (0,0,2)
        // through (0,0,3) gives normal (0,0,1) and offset -3.
        normalizeCoefficients();
        this.offset = -(normalX*p.x() + normalY*p.y() + normalZ*p.z());
    }

    /**
     * Scale the normal vector to unit length, and the offset with it, so the plane stays the same.
     **/
    private void normalizeCoefficients()
    {
    	double divisor = Math.sqrt((normalX*normalX)+(normalY*normalY)+(normalZ*normalZ));
        normalX /= divisor;
        normalY /= divisor;
        normalZ /= divisor;
        offset /= divisor;
    }

    public double getNormalX()
    {
        return(normalX);
    }

    public double getNormalY()
    {
        return(normalY);
    }

    public double getNormalZ()
    {
        return(normalZ);
    }

    public double getOffset()
    {
        return(offset);
    }

    /**
     * Calculate the angle between two planes, in degrees.
     * @param other another plane
     * @return the angle in degrees
     **/
    public double angle(Plane other)
    {
	    // acos of the dot of unit normals gives 0 to 180 degrees. A rounded product just beyond ±1
	    // yields NaN.
	    double t1 = Math.acos(this.normalX*other.normalX+this.normalY*other.normalY+this.normalZ*other.normalZ);
        return(((t1) * 180)/Math.PI);
    }

    public Vector3 normal()
    {
        return(new Vector3(normalX, normalY, normalZ));
    }

    /**
     * Find the point where the line between p1 and p2 crosses this plane.
     * If the crossing lies very close to p1 or p2, that point is returned.
     *
     * @return a point on the plane, or null if p1 and p2 lie on the same side of the plane.
     **/
    public Point intersection(Point p1, Point p2)
    {
        // side() treats near-zero distances as on the plane. Two points on the plane, or on the
        // same side, give null.
        if(side(p1)==side(p2))
            return(null);

    	double dx = p2.x()-p1.x();
    	double dy = p2.y()-p1.y();
    	double dz = p2.z()-p1.z();
    	
        // t is the fraction of the way from p1 to p2. Example: distances -2 and +3 give den 5 and
        // t = 0.4.
        double dd = -distance(p1);
        double den = normalX*dx + normalY*dy + normalZ*dz;
        if(den==0)
        {
        	System.err.println(new StringBuffer().append(p1).append("=side=").append(side(p1)).toString());
        	System.err.println(new StringBuffer().append(p2).append("=side=").append(side(p2)).toString());
            throw new Error("Denominator 0 although sides are different");
        }
        double t = dd / den;

        // Crossings within epsilon of an end return that endpoint object itself, not a new Point.
        if(t<epsilon)
        	return(p1);

        if(t>(1-epsilon))
        	return(p2);

        return(new Point(p1.x()+dx*t, p1.y()+dy*t, p1.z()+dz*t));
    }

    /**
     * Determine which side of the plane the point p1 lies on.
     * @return 0 if the point is on the plane, 1 if it is behind the
     * plane, 2 if it is in front of the plane.
     **/
    public int side(Point p1)
    {
    	double dist = distance(p1);
        return(dist > 0 ? 2 : (dist < 0 ? 1 : 0));
    }

    /**
     * Return the distance the point p1 is from the plane. It will be positive or negative
     * depending on which side the point lies. Distances very close to zero are returned as zero.
     **/
    public double distance(Point p1)
    {
        double dist = normalX*p1.x() + normalY*p1.y() + normalZ*p1.z() + offset;
        // The band is exclusive: ±0.0001 exactly is not treated as zero.
        if(dist>negEpsilon && dist<epsilon)
            dist=0;
        return(dist);
    }

    /**
     * Alter a point lying very close to the plane so that it lies on the plane.
     * This function assumes the point lies <I>close</I> to the plane. The point is
     * moved by the least amount possible.
     **/
    public void roundTo(Point p)
    {
    	// The raw distance is used, not distance(), so points inside the epsilon band still land
    	// exactly on the plane. p is changed in place.
    	double dist = normalX*p.x() + normalY*p.y() + normalZ*p.z() + offset;
        Vector3 v3 = normal();
        v3.mul(-dist);
        p.moveBy(v3);
    }

    public String toString()
    {
        NumberFormat nf = new DecimalFormat("#0.0000");
        return(new StringBuffer().append("[Plane: ").append(nf.format(normalX)).append(".x + ").append(nf.format(normalY)).append(".y + ").append(nf.format(normalZ)).append(".z + ").append(nf.format(offset)).append(" = 0]").toString());
    }
}

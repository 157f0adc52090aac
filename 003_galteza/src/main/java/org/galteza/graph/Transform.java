package org.galteza.graph;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * An instance of Transform holds coefficients which can be used
 * to manipulate Point objects. The transform can move, rotate and scale points.<BR>
 * 
 * They can be created directly using the constructor.
 **/

final class Transform implements Cloneable
{
    /**
     * Rotation angles are stored in radians.
     */
    private double rotX, rotY, rotZ;
    private double scaleX, scaleY, scaleZ;
    private double cosX, cosY, cosZ, sinX, sinY, sinZ;
    private double moveX, moveY, moveZ;
    /**
     * FLATTENER scales z by 0; the flippers mirror x or y.
     */
    public final static Transform FLATTENER = new Transform(0, 0, 0, 1, 1, 0, 0, 0, 0);
    public final static Transform XFLIPPER = new Transform(0, 0, 0, -1, 1, 1, 0, 0, 0);
    public final static Transform YFLIPPER = new Transform(0, 0, 0, 1, -1, 1, 0, 0, 0);

    /**
     * Create a transform from rotation angles in degrees, scale factors and offsets.
     **/
    public Transform(double ax, double ay, double az, double sx, double sy, double sz, double mx, double my, double mz)
    {
        moveX = mx;
        moveY = my;
        moveZ = mz;

        scaleX = sx;
        scaleY = sy;
        scaleZ = sz;

        rotX = ax / (180/Math.PI);
        rotY = ay / (180/Math.PI);
        // The Z angle is negated, and toString prints rotZ, so it shows az with its sign flipped.
        rotZ = -az / (180/Math.PI);

        cosX = Math.cos(rotX);
        cosY = Math.cos(rotY);
        cosZ = Math.cos(rotZ);

        sinX = Math.sin(rotX);
        sinY = Math.sin(rotY);
        sinZ = Math.sin(rotZ);
    }

    /**
     * @return true if this transform will move a point
     **/
    public boolean isMover()
    {
        return(moveX!=0 || moveY!=0 || moveZ!=0);
    }

    /**
     * @return true if this transform will scale a point
     **/
    public boolean isScaler()
    {
        return(scaleX!=1 || scaleY!=1 || scaleZ!=1);
    }

    /**
     * @return true if this transform will rotate a point
     **/
    public boolean isRotater()
    {
        return(rotX!=0 || rotY!=0 || rotZ!=0);
    }

    /**
     * Apply the transform to the Point, returning a new point.
     **/
    public Point transform(Point p1)
    {
        // Rotate, then scale, then translate. Offsets are neither rotated nor scaled. Example: sx
        // = 2, mx = 1 maps x = 3 to 7.
        return(translate(scale(rotate(p1))));
    }

    private Point translate(Point p)
    {
        return(new Point(p.x()+moveX, p.y()+moveY, p.z()+moveZ));
    }

    private Point scale(Point p)
    {
        return(new Point(p.x() * scaleX, p.y() * scaleY, p.z() * scaleZ));
    }

    private Point rotate(Point p)
    {
		// the rotation is expressed in a set of equations.
		// They have been combined into one operation for speed.

        double t, x, y, z;

        x = p.x();
        y = p.y();
        z = p.z();

        // The X angle turns the x-z plane, Y turns y-z, and Z turns x-y. They are applied in that
        // fixed order.
        t = (x*cosX) - (z*sinX);
        z = (x*sinX) + (z*cosX);
        x = t;

        t = (y*cosY) - (z*sinY);
        z = (y*sinY) + (z*cosY);
        y = t;

        t = (x*cosZ) - (y*sinZ);
        y = (x*sinZ) + (y*cosZ);
        x = t;

        return(new Point(x, y, z));
    }

    public String toString()
    {
        NumberFormat nf = new DecimalFormat("#0.0000");
        StringBuffer sb = new StringBuffer();
        sb.append("[T: ");
        // Angles are converted back to degrees for display.
        sb.append("ax=").append(nf.format((rotX / Math.PI) * 180)).append(" ");
        sb.append("ay=").append(nf.format((rotY / Math.PI) * 180)).append(" ");
        sb.append("az=").append(nf.format((rotZ / Math.PI) * 180)).append(" ");
        sb.append("sx=").append(nf.format(scaleX)).append(" ");
        sb.append("sy=").append(nf.format(scaleY)).append(" ");
        sb.append("sz=").append(nf.format(scaleZ)).append(" ");
        sb.append("dx=").append(nf.format(moveX)).append(" ");
        sb.append("dy=").append(nf.format(moveY)).append(" ");
        sb.append("dz=").append(nf.format(moveZ)).append("]");
        return(sb.toString());
    }

    /**
     * Return a new Transform object with X, Y and Z scaling
     * amended to take into account the aspect lock, as per Graph.aspectLock.
     * Returns this transform if the aspect lock is 0.
     **/
    public Transform adjustForAspectLock(int aspectLock)
    {
        // Zero returns this same instance. Other values work on a clone, so shared constants such
        // as FLATTENER are never altered.
        if(aspectLock==0)
            return(this);
            
        try
        {
            Transform newT = (Transform) clone();
            // Later bits see earlier assignments. Example: lock 4|2 with sx=1, sy=2, sz=3 gives
            // y=1, then x=3, ending at x=3, y=1, z=3.
            if((aspectLock & 4) != 0)
                newT.scaleY = newT.scaleX;
            if((aspectLock & 0x10) != 0)
                newT.scaleZ = newT.scaleX;
            if((aspectLock & 1) != 0)
                newT.scaleX = newT.scaleY;
            if((aspectLock & 0x20) != 0)
                newT.scaleZ = newT.scaleY;
            if((aspectLock & 8) != 0)
                newT.scaleY = newT.scaleZ;
            if((aspectLock & 2) != 0)
                newT.scaleX = newT.scaleZ;

            return(newT);
        }
        catch(CloneNotSupportedException e)
        {
        	// Transform implements Cloneable, so clone() does not throw here.
        	throw new Error("But clone IS supported");
        }
     }
}

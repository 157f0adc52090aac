package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * Represents a possible translation or scaling of all the nodes.
 * For efficiency, a coordinate transformation is seen as a composite of three seperate
 * matrix transformations. In the order of processing, these are
 * <ol>
 * <li> Rotation: A rotation on the rotationX, rotationY and rotationZ axis.
 * Defined in radians.
 * <li> Scaling: A scale by scaleX, scaleY and scaleZ.
 * <li> Translation: An additional translation by coordinate(translateX, translateY, translateZ).
 * </ol>
 * @private
 */
final class Transform3D implements Cloneable {

    private double rotationX, rotationY, rotationZ;
    private double scaleX, scaleY, scaleZ;
    private double cosX, cosY, cosZ,
                   sinX, sinY, sinZ;
    private double translateX, translateY, translateZ;

     /**
     * Scales the Z axis to zero, flattening everything onto the X-Y plane.
     */
    final public static Transform3D FLATTENER = 
        new Transform3D(0,0,0, 1,1,0, 0,0,0);

    /**
     * Mirrors the X axis.
     */
    final public static Transform3D XFLIPPER = 
        new Transform3D(0,0,0, -1,1,1, 0,0,0);

    /**
     * Mirrors the Y axis.
     */    
    final public static Transform3D YFLIPPER = 
        new Transform3D(0,0,0, 1,-1,1, 0,0,0);

   /**
     * Create a transformation object with the specified properties
     * @param rotationX Rotation about the X-axis, in degrees
     * @param rotationY Rotation about the Y-axis, in degrees
     * @param rotationZ Rotation about the Z-axis, in degrees
     * @param scaleX The scaling factor along the X-axis.
     * @param scaleY The scaling factor along the Y-axis.
     * @param scaleZ The scaling factor along the Z-axis.
     */
    public Transform3D(double rotationX, double rotationY, double rotationZ,
                       double scaleX, double scaleY, double scaleZ,
                       double translateX, double translateY, double translateZ) {
    
        this.translateX = translateX;
        this.translateY = translateY;
        this.translateZ = translateZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;

        this.rotationX = rotationX / (180 / Math.PI);
        this.rotationY = rotationY / (180 / Math.PI);
        // Note the flipped Z-axis
        this.rotationZ = -rotationZ / (180 / Math.PI);
        cosX = Math.cos(this.rotationX);
        cosY = Math.cos(this.rotationY);
        cosZ = Math.cos(this.rotationZ);
        sinX = Math.sin(this.rotationX);
        sinY = Math.sin(this.rotationY);
        sinZ = Math.sin(this.rotationZ);
    }

    public boolean isMover() {
        return translateX != 0 || translateY != 0 || translateZ != 0;
    }

    public boolean isScaler() {
        return scaleX != 1 || scaleY != 1 || scaleZ != 1;
    }

    public boolean isRotater() {
        return rotationX != 0 || rotationY != 0 || rotationZ != 0;
    }


    public Point transform(Point node) {
        return translate(scale(rotate(node)));
    }

    private Point translate(Point node) {
        return new Point(node.x()+translateX, node.y()+translateY, node.z()+translateZ);
    }
    private Point scale(Point node) {
        return new Point(node.x()*scaleX, node.y()*scaleY, node.z()*scaleZ);
    }
    private Point rotate(Point node) {
        double x = node.x(), y = node.y(), z = node.z();

        // Rotate by rotationX in the X-Z plane
        double rotatedX = cosX*x - sinX*z;
        double rotatedY = y;
        double rotatedZ = sinX*x + cosX*z;
        x = rotatedX; y = rotatedY; z = rotatedZ;

        // Rotate by rotationY in the Y-Z plane
        rotatedX = x;
        rotatedY = cosY*y - sinY*z;
        rotatedZ = sinY*y + cosY*z;
        x = rotatedX; y = rotatedY; z = rotatedZ;

        // Rotate by rotationZ in the X-Y plane
        rotatedX = cosZ*x - sinZ*y;
        rotatedY = sinZ*x + cosZ*y;
        rotatedZ = z;

        return new Point(rotatedX, rotatedY, rotatedZ);
    }
    
    public String toString() {
        DecimalFormat df = new DecimalFormat(strings[6]);
        return (strings[9] +
                df.format(rotationX/Math.PI*180)+strings[0]+
                df.format(rotationY/Math.PI*180)+strings[2]+
                df.format(rotationZ/Math.PI*180)+ strings[4] +
                df.format(scaleX)+strings[5]+ 
                df.format(scaleY)+strings[3]+ 
                df.format(scaleZ)+ strings[8] +
                df.format(translateX)+strings[1]+ 
                df.format(translateY)+strings[7]+ 
                df.format(translateZ)+
                "");

    }

    /**
     * Adjust the current transform3D so that any axes locked to another axes are scaled correctly.
     * For example, if the x-scale is locked to the y-axis scale, the value will be ignored and
     * the x-scale will be set equal to the y-scale.
     * @param aspectLock a bit mask of the axes whose scale is taken from another axis
     */
    public Transform3D adjustForAspectLock(int aspectLock) {        
        if (aspectLock == 0) {
            return this;
        }
        else {
            try {
                Transform3D copy = (Transform3D)clone();
                if ((aspectLock & 4) != 0) copy.scaleY = copy.scaleX;
                if ((aspectLock & 0x10) != 0) copy.scaleZ = copy.scaleX;
                if ((aspectLock & 1) != 0) copy.scaleX = copy.scaleY;
                if ((aspectLock & 0x20) != 0) copy.scaleZ = copy.scaleY;
                if ((aspectLock & 8) != 0) copy.scaleY = copy.scaleZ;
                if ((aspectLock & 2) != 0) copy.scaleX = copy.scaleZ;
                return copy;
            }
            catch (CloneNotSupportedException e) {
                throw new Error(strings[10]);
            }
        }
    }

    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1){ c[0] ^= 0x58; }
        return c;
    }

    private static String xorToString(char[] c) {
        for (int i=0;i<c.length;i++) { 
            c[i] ^= ((i%5==0) ? 0x3d : (i%5==1) ? 0x27 :
                     (i%5==2) ? 0x3e : (i%5==3) ? 0x7e : 0x58 );
        } return (new String(c)).intern();
    }

    private static String[] strings = 
    { xorToString(xorChars("")), // 0
      xorToString(xorChars("")), // 1
      xorToString(xorChars("")), // 2
      xorToString(xorChars("")), // 3
      xorToString(xorChars("")), // 4
      xorToString(xorChars("")), // 5
      xorToString(xorChars("")), // 6
      xorToString(xorChars("")), // 7
      xorToString(xorChars("")), // 8
      xorToString(xorChars("")), // 9
      xorToString(xorChars("")) // 10
    };
}

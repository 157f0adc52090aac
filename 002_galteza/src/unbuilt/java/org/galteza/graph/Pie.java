package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Construction commands to build a pie shape
 */
class Pie extends Canvas {
    /**
     * Pass to the constructor to have an outer wall created
     */
    public static final int OUTERWALL = 16;
    /**
     * Pass to the constructor to have an end wall created
     */
    public static final int ENDWALL = 2;
    /**
     * Pass to the constructor to have a base created
     */
    public static final int BASEWALL = 4;
    /**
     * Pass to the constructor to have a top created
     */
    public static final int TOPWALL = 8;
    /**
     * Pass to the constructor to have a start wall created
     */
    public static final int STARTWALL = 1;
    /**
     * Pass to the constructor to have the circle lie in the x/z plane with the height along the y axis
     */
    public static final int VERTICAL = 256;

    private static String[] strings = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars(""))
};
    /**
     * Create a flat full circle of the specified radius, with only the top constructed.
     * @param name Name (passed to Polygon)
     * @param centre Centre
     * @param radius Radius of the circle
     * @param style Style passed to the Polygon.
     */
    public Pie(String name,Point centre,double radius,Style style) {
        this(name,centre,0,360,radius,0,TOPWALL,style);
    }
    /**
     * Create a pie slice from up to five kinds of polygon - the top (which connects the points on a circle at the top),
     * the base (which connects the points on a circle at the bottom), an outer wall made of one polygon per step of the
     * graph's pie edge angle, and a start and end wall.
     * <p>Half a cylinder can be made by passing zero as the StartAngle and 180 as the EndAngle, and leaving out
     * STARTWALL and ENDWALL from the flags.
     * @param name Name (passed to Polygon)
     * @param centre Centre
     * @param startAngle StartAngle in degrees, measuring clockwise from the top
     * @param endAngle EndAngle in degrees
     * @param radius Radius of the pie
     * @param height Height of the pie
     * @param flags A collection of constants indicating which faces of the pie should be constructed
     * @param style Style passed to the Polygon.
     */
    public Pie(String name,Point centre,double startAngle,double endAngle,double radius,double height,int flags,Style style) {
        boolean vertical=(flags&Pie.VERTICAL)!=0;
        double edgeDegrees=style.getGraph().getPieEdgeDegrees();
        double halfHeight=height/2.0;
        startAngle=(360+startAngle)%360;
        endAngle=(360+endAngle)%360;
        Point topCentre=piePoint(centre,0,0,halfHeight,vertical),baseCentre=piePoint(centre,0,0,-halfHeight,vertical);
        double widen=0;
        int markNext=0;
        List topPoints=new ArrayList();
        List basePoints=new ArrayList();
        if (startAngle>=endAngle) { endAngle+=360; }
        topPoints.add(topCentre);
        basePoints.add(baseCentre);
        int segments=(int)Math.ceil((endAngle-startAngle)/edgeDegrees);
        for (int i=0;i<segments;i++) {
            double from=startAngle+i*edgeDegrees;
            double to=Math.min(endAngle,from+edgeDegrees);
            Point topFrom,topTo,baseTo,baseFrom;
            topFrom=piePoint(centre,from,radius,halfHeight,vertical);
            topTo=piePoint(centre,to,radius,halfHeight,vertical);
            baseTo=piePoint(centre,to,radius,-halfHeight,vertical);
            baseFrom=piePoint(centre,from,radius,-halfHeight,vertical);
            topPoints.add(topFrom);
            basePoints.add(baseFrom);
            if (i==segments-1) { // on the last loop also add the closing points
                topPoints.add(topTo);
                basePoints.add(baseTo);
            }
            // One polygon of the outer wall. Edges 0 and 2 are always drawn, and edge 1 or 3
            // depending on where the segment lies on the circle
            if ((flags&Pie.OUTERWALL)!=0 && halfHeight!=0) {
                Polygon wall=new Polygon(name+strings[1]+from,baseFrom,baseTo,topTo,topFrom,style);
                wall.getStyle().getEdges().set(0);
                wall.getStyle().getEdges().set(2);
                if (i==segments-1||markNext==1||(from<90&&to>=90)) {
                    wall.getStyle().getEdges().set(1);
                    markNext=0;
                }
                else if (i==0 || (from<270&&to>=270)) {
                    wall.getStyle().getEdges().set(3);
                    markNext=(from<270&&to>=270)?1:0;
                }
                add(wall); // outer wall
            }
        }
        if ((flags&Pie.TOPWALL)!=0) {
            if (startAngle==0&&endAngle==360) {
                topPoints.remove(0); // a full circle has no centre point on its outline
                flags&=~(STARTWALL|ENDWALL); // and no start or end walls
            }
            Point[] points=(Point[])topPoints.toArray(new Point[0]);
            Polygon top=new Polygon(name+strings[4],points,style);
            top.getStyle().getEdges().setAll();
            add(top); // top
        }
        if ((flags&Pie.BASEWALL)!=0&&halfHeight!=0) {
            Point[] points=(Point[])basePoints.toArray(new Point[0]);
            Polygon base=new Polygon(name+strings[3],points,style);
            base.getStyle().getEdges().setAll();
            add(base); // base
        }
        if ((flags&Pie.STARTWALL)!=0&&halfHeight!=0) {
            // Wall along the start edge of the solid
            Point topFrom=piePoint(centre,startAngle,radius,halfHeight,vertical);
            Point baseFrom=piePoint(centre,startAngle,radius,-halfHeight,vertical);
            Polygon wall=new Polygon(name+strings[2],topCentre,baseCentre,baseFrom,topFrom,style);
            wall.getStyle().getEdges().setAll();
            add(wall);
        }
        if ((flags&Pie.ENDWALL)!=0&&halfHeight!=0) {
            // Wall along the end edge of the solid
            Point topFrom=piePoint(centre,endAngle,radius,halfHeight,vertical);
            Point topTo=piePoint(centre,endAngle,radius,-halfHeight,vertical);
            Polygon wall=new Polygon(name+strings[0],baseCentre,topCentre,topFrom,topTo,style);
            wall.getStyle().getEdges().setAll();
            add(wall);
        }
    }
    /**
     * Convert from polar coordinates (angle, magnitude, height) to Point absolute coordinates
     * @param centre Centre of pie
     * @param PolarAngle Angle of measurement clockwise from the top
     * @param PolarMag Distance from centre
     * @param Z Height of point above the centre of the pie
     * @param vertical if true, the circle lies in the x/z plane with the height along y, otherwise in the x/y plane with the height along z
     */
    public static Point piePoint(Point centre,double PolarAngle,double PolarMag,double Z,boolean vertical) {
        if (!vertical) {
            return new Point(centre.x()+sin(PolarAngle)*PolarMag,centre.y()-cos(PolarAngle)*PolarMag,centre.z()+Z);
        }
        else {
            return new Point(centre.x()+sin(PolarAngle)*PolarMag,centre.y()+Z,centre.z()+cos(PolarAngle)*PolarMag);
        }
    }
    /**
     * Return the negated cosine of an angle given in degrees (ie 0 degrees makes this -1)
     */
    public static double cos(double deg) {
        double r=deg/180*Math.PI;
        return -Math.cos(r);
    }
    /**
     * Return the sine of an angle given in degrees
     */
    public static double sin(double deg) {
        double r=deg/180*Math.PI;
        return Math.sin(r);
    }
    /**
     * Basically Math.atan, with a couple of changes - firstly it has x and y as rectangular coordinates, and
     * secondly the result is returned in degrees measured clockwise from the negative y axis, from 0 to 360.
     */
    public static double atan(double y,double x) {
        double angle=(x==0?Math.PI/2*(y<0?-1:1):Math.atan(y/x)+((x<0)?Math.PI:0));
        double deg=(630-(angle*180/Math.PI))%360;
        return deg;
    }
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1){
            chars[0x0] ^= 0x30;
        }
        return chars;   
    }
    private static String xorToString( char[]chars ) {
        char [] result = chars;
        for (int i=0, length=result.length; length>i; i++) {
            result[i] = (char)(result[i] ^ ((i%5 == 0x00 ? 0x10: ((i%5 == 0x01 ? 0x51: ((i%5 == 0x02 ? 0x45: ((i%5 == 0x03 ? 0x60:0x30)))))))));   
        }
        return new String(result).intern();
    }
}

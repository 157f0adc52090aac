package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent a pie - either vertical or horizontal, with any thickness,
 * angle, and optional outer wall, lid, base and end walls.
 */
 
class Pie extends Canvas {

    /**
     * These bits can be combined. VERTICAL is a separate higher bit.
     */
    public final static int STARTWALL = 1;
    public final static int ENDWALL = 2;
    public final static int BASEWALL = 4;
    public final static int TOPWALL = 8;
    public final static int OUTERWALL = 16;
    public final static int VERTICAL = 0x100;
    private final static double DEG_90 = 90.0;
    private final static double DEG_270 = 270.0;
    
    /**
     * Create a lid only. Equivalent of Pie(name, point, 0, 360, radius, 0, TOPWALL, style)
     *
     * @param name the name for the Pie elements
     * @param point the centre of the pie
     * @param radius the radius of the pie
     * @param style the {@link Style} to use
     */

    public Pie(String name, Point point, double radius, Style style) {
        this(name, point, 0, 360, radius, 0, TOPWALL, style);
    }
    
    /**
     * Create a pie centred at <code>point</code>, running from startDeg to endDeg, with a radius of <code>radius</code>,
     * and with its lower and upper faces at half of <code>thickness</code> either side of the centre.
     * 
     * @param name the name for the Pie elements
     * @param point the centre of the pie
     * @param startDeg lower angle
     * @param endDeg upper angle
     * @param radius outer radius
     * @param thickness thickness of pie
     * @param flags a combination of STARTWALL, ENDWALL, BASEWALL, TOPWALL, OUTERWALL and VERTICAL
     * @param style the {@link Style} to use
     */
    public Pie(String name, Point point, double startDeg, double endDeg, double radius, double thickness, int flags, Style style) {
        boolean vertical = (flags & VERTICAL) != 0;
        double segSize = style.getGraph().getPieEdgeDegrees(); //Degrees per segment.
        // A thickness of zero means no outer, base, start or end walls are built, only the lid.
        double offset = thickness / 2;

        // Maps angles above -360 into 0..360, so -90 becomes 270. Java's % keeps the sign, so -450
        // stays at -90.
        startDeg = (startDeg + 360) % 360;
        endDeg = (endDeg + 360) % 360;
        
        // These are the centre points of the top and bottom faces. They start the lid and base
        // outlines and form the inner edge of the start and end walls.
        Point lastTop = piePoint(point, 0, 0, offset, vertical);
        Point lastBot = piePoint(point, 0, 0, -offset, vertical);
        boolean autowall = false;
        double wallAngle = 0;
        // Makes the sweep always positive. Equal angles mean a full circle, and 300 to 60 becomes
        // 300 to 420.
        if (startDeg >= endDeg) {
            endDeg += 360;
        }
        List topVertices = new ArrayList();
        List botVertices = new ArrayList();
        topVertices.add(lastTop);
        botVertices.add(lastBot);
        // A sweep of 100 with segSize 30 gives 4 segments. The last one is clipped to 90..100.
        int segments = (int)Math.ceil((endDeg-startDeg)/segSize);
        for (int i=0;i<segments;i++) {
            double startAngle = startDeg + (i*segSize);
            double endAngle = Math.min(endDeg, startAngle + segSize);

            Point top1 = piePoint(point, startAngle, radius, offset, vertical);
            Point top2 = piePoint(point, endAngle, radius, offset, vertical);
            Point bot2 = piePoint(point, endAngle, radius, -offset, vertical);
            Point bot1 = piePoint(point, startAngle, radius, -offset, vertical);
            topVertices.add(top1);
            botVertices.add(1, bot2);
            if (i == (segments-1)) {
                // The lid outline is centre, the start of each segment, then the final end point.
                // The base outline is the same points in reverse order, so it faces the other way.
                topVertices.add(top2);
                botVertices.add(piePoint(point, startDeg, radius, -offset, vertical));
            }

            if ((flags & OUTERWALL) != 0 && offset != 0) {
                GraphElement outer = new Face(name + "-Out-" + startAngle, bot1, bot2, top2, top1, style);
                outer.getStyle().getGridBits().set(Box.FACE_0);                       
                outer.getStyle().getGridBits().set(Box.FACE_2);                       

                // The first segment and the one that crosses 270 get FACE_3. The segment after
                // that crossing and the last segment get FACE_1.
                if (i != (segments - 1) && !autowall && !(startAngle < DEG_90 && endAngle >= DEG_270)) {
                    if (i == 0 || (startAngle < DEG_270 && endAngle >= DEG_270)) {
                        outer.getStyle().getGridBits().set(Box.FACE_3);
                        autowall = (startAngle < DEG_270 && endAngle >= DEG_270);
                    }
                }
                else {
                    outer.getStyle().getGridBits().set(Box.FACE_1); 
                    autowall = false;
                }
                add(outer);
            }

        }
        if ((flags & TOPWALL) != 0) {
            // Only a full circle that starts at 0 loses its centre vertex and its start and end
            // walls. This happens only when TOPWALL is set.
            if (startDeg == 0 && endDeg == 360) {
                topVertices.remove(0);
                flags = flags & ~(STARTWALL | ENDWALL);
            }
            Point[] top = (Point[])topVertices.toArray(new Point[0]);
            GraphElement lid = new Face(name + "-Top", top, style);
            lid.getStyle().getGridBits().setAll();
            add(lid);
        }
        if ((flags & BASEWALL) != 0 && offset != 0) {
            Point[] bottom = (Point[])botVertices.toArray(new Point[0]);            
            GraphElement base = new Face(name + "-Bot", bottom, style);
            base.getStyle().getGridBits().setAll();
            add(base);
        }
        if ((flags & STARTWALL) != 0 && offset != 0) {
            Point top1 = piePoint(point, startDeg, radius, offset, vertical);
            Point bot1 = piePoint(point, startDeg, radius, -offset, vertical);
            GraphElement face = new Face(name + "-Start", lastTop, lastBot, bot1, top1, style);
            face.getStyle().getGridBits().setAll();
            add(face);
        }
        if ((flags & ENDWALL) != 0 && offset != 0) {
            Point top2 = piePoint(point, endDeg, radius, offset, vertical);
            Point bot2 = piePoint(point, endDeg, radius, -offset, vertical);
            // Same edges as the start wall but listed in the opposite order. endDeg may be above
            // 360 here, which the periodic sin and cos handle.
            GraphElement face = new Face(name + "-End", lastBot, lastTop, top2, bot2, style);
            face.getStyle().getGridBits().setAll();
            add(face);
        }
    }
    
    
       /**
        * Return the point given the centre point and a radius and an angle in degrees. Returns the cartesian point.<br> 
        * @param point The centre of the pie, as a Cartesian point
        * @param angle The angle, in degrees
        * @param radius The length of the pie.
        * @param offset The distance to shift the Z value (or the Y value in a vertical pie)
        * @param vertical are we generating a vertical or horizontal pie chart?
        * @return the resulting point in Cartesian space
        */
    public static Point piePoint(Point point, double angle, double radius, double offset, boolean vertical) {
        // Horizontal: 0 degrees gives (x, y+r) and 90 gives (x+r, y). Vertical: 0 gives z-r and 90
        // gives x+r.
        if (!vertical) {
            return new Point(point.x() + Pie.sin(angle)*radius,
                point.y() - Pie.cos(angle)*radius,
                point.z() + offset);
        }
        else {
            return new Point(point.x() + Pie.sin(angle)*radius,
                point.y() + offset,
                point.z() + Pie.cos(angle)*radius);
        }
    }
    
    public static double cos(double angle) {
        // Returns the negated cosine, so cos(0) is -1.
        return -Math.cos((angle/180) * Math.PI);
    }
    
    public static double sin(double angle) {
        return Math.sin((angle/180) * Math.PI);
    }
    
    /**
     * Return an angle in degrees, between 0 and 360, for the line connecting 0,0 to the cartesian point.
     * @param x The x value of the cartesian point
     * @param y The y value of the cartesian point
     * @return The angle in degrees.
     */
    public static double atan(double x, double y) {
        double tan;
        if (y == 0) 
            tan = (Math.PI / 2) * ((x<0) ? -1 : 1);
        else
            tan = Math.atan(x/y) + ((y < 0) ? Math.PI : 0);
        // The result is always in 0..360. (0,1) gives 270, (1,0) gives 180, (0,-1) gives 90,
        // (-1,0) gives 0 and (0,0) gives 180.
        return ((630 - (tan * 180) / Math.PI)) % 360;
    }

}

package org.galteza.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.graph.math.Curve;
import org.galteza.util.SuperBitSet;

/**
 * An implementation of AbstractLineGraph where each set appears as a line.
 * Each line is rendered with the same color as its key. Each curve can
 * additionally be drawn with markers at its points (see
 * {@link #setCurveMarker(String, int) setCurveMarker}).
 */
public class LineGraph extends AbstractLineGraph {
    /**
     * Thickness of unrotated lines. optionLineThickness sets it and plotLine passes it to the face
     * style; the constructor sets it to 1.
     */
    double curveLineThickness;

    public static final int KEY_SHOW_MARKERS = 1;

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_NONE = 0; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_CIRCLE = 7; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_SQUARE = 1; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_OCTAGON = 2; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_DIAMOND = 3; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_LINE = 4; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_UPTRIANGLE = 5; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}. */
    public static final int MARKER_DOWNTRIANGLE = 6; 

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}.
     * This constant can be added to a regular marker type (eg MARKER_OCTAGON, MARKER_DIAMOND,
     * MARKER_CIRCLE etc) to draw the marker at twice its size. */
    public static final int MARKER_BIG = 128;

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}.
     * This constant can be added to a regular marker type (eg MARKER_OCTAGON, MARKER_DIAMOND,
     * MARKER_CIRCLE etc) to draw the marker at 0.7 times its size. */
    public static final int MARKER_SMALL = 1024;

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}.
     * This constant can be added to a regular marker type to force the markers to not have
     * a border */
    public static final int MARKER_NOBORDER = 512;

    /** Marker type constant. Used by {@link #setCurveMarker(String,int)}.
     * This draws only the markers, not the line between them. */
    public static final int MARKERS_ONLY = 256;

    /**
     * Keyed by the series index from key.find, with the marker bitfield as the value. A series
     * with no entry draws a plain line with no point markers.
     */
    private Map curveMarkers;
    /**
     * Keyed by series index. The low 8 bits give the style for a curve's first segment, and the
     * bits above them give the style for a segment that starts again after a gap. Zero in either
     * part means none.
     */
    private Map markerPlacements;
    /**
     * Filled during plotLine and drawn in postDrawLines.
     */
    private List pointMarkers;
    private List lineMarkers;

    /**
     * Create a new LineGraph ready for points to be added. 
     */
    public LineGraph() {
        optionLineThickness(1);
        optionRemoveBackFace(false);
        optionXAxisAtZero(true);
        optionYAxisAtZero(true);
        curveMarkers = new HashMap();
        markerPlacements = new HashMap();
        pointMarkers = new ArrayList();
        lineMarkers = new ArrayList();
    }

    /**
     * Sets which markers to use to draw the line.
     * @param marker a bitfield using MARKER_* constants to control how this curve
     * should be drawn, including whether to draw just markers, and what
     * type of markers to use.
     */
    public void setCurveMarker(String keyval, int marker) {
        // key.find maps the name to the series index that plotLine receives, so markers follow the
        // key entry.
        int keyid = key.find(keyval);
        // MARKER_LINE is never stored. It clears any marker for the key, so the curve goes back to
        // a plain line with no point markers.
        if (marker == MARKER_LINE) {
            curveMarkers.remove(new Integer(keyid));
        } else {
            curveMarkers.put(new Integer(keyid), new Integer(marker));
        }
    }

    /**
     * Returns MARKER_NONE for a key with no stored marker.
     */
    int getCurveMarker(String keyval) {
        Integer marker = (Integer)curveMarkers.get(new Integer(key.find(keyval)));
        return marker==null? MARKER_NONE : marker.intValue();
    }

    /**
     * Set the thickness of the plotted lines. It is applied to lines drawn without rotation.
     */
    public void optionLineThickness(double x) {
        this.curveLineThickness = x;
    }

    protected void complete() {
        super.plotLines(new HashMap());
    }

    /**
     * Draws the segment from lasty to y for one series and queues any markers at y. lasty is NaN
     * for the first sample of a run. transients carries the "start" flag between calls. Returns
     * the curve value at y.
     */
    protected double plotLine(int series, Curve plot, double minr, double maxr, double lasty, double y, double yr, boolean first, Map transients) {
        double newval = plot.get(y);

        // With no previous sample there is no segment. "start" is recorded instead, so the next
        // segment is known to open a run.
        if (!Double.isNaN(lasty)) {
            double oldval = plot.get(lasty);
            Point curpoint = null, lastpoint = null;
            // A segment is dropped if either end is NaN, infinite, or at or beyond
            // absoluteminy/absolutemaxy. A value exactly on a limit counts as out of range.
            if (   Double.isNaN(newval) || Double.isInfinite(newval) 
                || Double.isNaN(oldval) || Double.isInfinite(oldval)
                || newval >= absolutemaxy || newval <= absoluteminy
                || oldval >= absolutemaxy || oldval <= absoluteminy) {
                // out of range - nothing is drawn
            } else {
                key.needKey(series);
                // The line is skipped when the series marker has the MARKERS_ONLY bit. curpoint
                // then stays null, so no segment markers are added either.
                if (!curveMarkers.containsKey(new Integer(series)) || (((Integer)curveMarkers.get(new Integer(series))).intValue() & MARKERS_ONLY) != MARKERS_ONLY) {
                    Style facestyle = new Style(key.getColor(series));
                    facestyle.setGraph(this);
    
                    // Without rotation the segment is a flat two-point face using the thickness
                    // from optionLineThickness. curpoint holds the lasty end and lastpoint the y
                    // end.
                    if (isNoRotation()) {
                        curpoint = new Point(lasty,oldval,0);
                        lastpoint = new Point(y,newval,0);
                        facestyle.setLineThickness(curveLineThickness);
                        addElement(new Face("Set-"+series+"-"+y,curpoint,lastpoint,facestyle));
                    } else {
                        // Bits 1 and 3 are always set. Bit 2 is added for the y end when first is
                        // set, and bit 0 for the lasty end after a gap. Either is also added at a
                        // plot point on a series with no curve marker.
                        SuperBitSet bits = facestyle.getGridBits();
                        bits.set(1);
                        bits.set(3);

                        boolean pointright = first || (!curveMarkers.containsKey(new Integer(series)) && plot.point(y));
                        boolean pointleft = transients.containsKey("start") || (!curveMarkers.containsKey(new Integer(series)) && plot.point(lasty));
                        if (pointright) bits.set(2);
                        if (pointleft) bits.set(0);

                        // Corners in order are lasty front, lasty back, y back, y front, so the
                        // ribbon spans z 0 to -yr. lastpoint here sits at the back (z -yr), and
                        // that is what segment markers receive.
                        curpoint = new Point(lasty,oldval,0);
                        Point curpointback = new Point(lasty,oldval,-yr);
                        lastpoint = new Point(y,newval,-yr);
                        Point lastpointback = new Point(y,newval,0);
        
                        addElement(new Face("Set-"+series+"-"+y,curpoint,curpointback,lastpoint,lastpointback,facestyle));
                    }
                }
            }
            Integer markerval = (Integer)markerPlacements.get(new Integer(series));
            // Segment markers need a drawn segment. When the segment was out of range or
            // MARKERS_ONLY applies, both points are null and nothing is queued.
            if (markerval != null && curpoint != null && lastpoint != null) {
                // The first segment uses the low byte with the points in curpoint, lastpoint
                // order. A segment after a gap uses the upper bits with the points reversed.
                if (first && (markerval.intValue() & 0xFF) != 0) {
                    lineMarkers.add(new LineSegment(this,curpoint,lastpoint,key.getColor(series),markerval.intValue() & 0xFF));
                } else if (transients.containsKey("start") && (markerval.intValue() >> 8) != 0) {
                    lineMarkers.add(new LineSegment(this,lastpoint,curpoint,key.getColor(series),markerval.intValue() >> 8));
                }
            }
            // "start" lasts for one segment only. It is cleared even when that segment was out of
            // range.
            transients.remove("start");
        } else {
            transients.put("start",new Boolean(true));
        }
        // Point markers do not depend on the line. They need only a finite value at a plot point,
        // with no check against the y limits, and are queued even when MARKERS_ONLY suppresses the
        // line.
        if (!Double.isNaN(newval) && !Double.isInfinite(newval) && curveMarkers.containsKey(new Integer(series)) && plot.point(y)) {
            // Strips MARKERS_ONLY, leaving the shape plus any MARKER_BIG, MARKER_SMALL and
            // MARKER_NOBORDER bits.
            int marker = ((Integer)curveMarkers.get(new Integer(series))).intValue() & ~MARKERS_ONLY;
            if (marker != MARKER_NONE) {
                key.needKey(series);
                pointMarkers.add(new ProjectedPoint(this,marker,y,newval,yr,key.getColor(series)));
            }
        }
        return newval;
    }

    /**
     * Draws the markers queued by plotLine.
     */
    protected void postDrawLines() {
        // Marker half-size is 1% of the x range: an x range of 0 to 50 gives 0.5. A zero range
        // falls back to 0.01 so markers keep a size.
        double markerSize = (maxx-minx) * 0.01;
        if (markerSize == 0) markerSize = 0.01;
        for (Iterator i = pointMarkers.iterator(); i.hasNext(); ) {
            ProjectedPoint p = (ProjectedPoint)i.next();
            Style fillstyle = new Style(p.color);
            // MARKER_NOBORDER is applied to the style and stripped from the type, because
            // drawMarker matches shapes by exact value.
            if ((p.type & MARKER_NOBORDER) != 0) fillstyle.setBorderColor(null);
            fillstyle.setGraph(this);
            drawMarker(p.type & ~MARKER_NOBORDER, p.x, p.y, 0, markerSize, markerSize, p.depth, fillstyle, canvas);
        }
        for (Iterator i = lineMarkers.iterator(); i.hasNext(); ) {
            LineSegment s = (LineSegment)i.next();
            Style fillstyle = new Style(s.color);
            fillstyle.setGraph(this);
            drawMarkerPoint(s.style, s.p1, s.p2, fillstyle, markerSize, markerSize,  canvas);
        }
    }
    
    void drawMarkerPoint(int style, Point p1, Point p2, Style fillstyle, double width, double height, Canvas canvas) {
    }

    void drawMarker(int type, double cx, double cy, double z, double width, double height, double depth, Style fillstyle, Canvas canvas) {
        // the marker height always follows its width
        height = width;
        // The marker is moved by 1% of its depth in z: a depth of 10 puts its front face at z +
        // 0.1.
        double offset = depth * 0.01;
        double cz = z + offset;
        // Size flags are applied and then cleared so the type can equal a shape constant below.
        // BIG and SMALL together give 2 x 0.7 = 1.4 times the size. A type matching no shape draws
        // nothing.
        if ((type & MARKER_BIG) == MARKER_BIG) {
            width *= 2;
            height *= 2;
            type &= ~MARKER_BIG;
        }
        if ((type & MARKER_SMALL) == MARKER_SMALL) {
            width *= 0.7;
            height *= 0.7;
            type &= ~MARKER_SMALL;
        }
        // Aspect locks use the centre of the marker's depth.
        Point origin = new Point(cx, cy, cz - depth/2);
        if (type == MARKER_CIRCLE) {
            // The circle is a full 0 to 360 pie of radius width, spanning the marker depth.
            GraphElement fix = new Pie("Marker-" + cx, origin, 0, 360, width, depth, 24, fillstyle);
            fix.setAspectLock(4, origin);
            canvas.add(fix);
        } else if (type == MARKER_OCTAGON) {
            // Corners sit at plus or minus width and a third of it on each axis. With width 3, the
            // flat sides run from -1 to +1.
            double xoffset = width/3;
            double yoffset = height/3;
            Point[] op = new Point[8];
            Point[] iop = new Point[8];

            op[0] = new Point(cx-width, cy-yoffset, cz);
            op[1] = new Point(cx-width, cy+yoffset, cz);
            op[2] = new Point(cx-xoffset, cy+height, cz);
            op[3] = new Point(cx+xoffset, cy+height,cz);
            op[4] = new Point(cx+width, cy+yoffset,cz);
            op[5] = new Point(cx+width, cy-yoffset,cz);
            op[6] = new Point(cx+xoffset, cy-height,cz);
            op[7] = new Point(cx-xoffset, cy-height,cz);

            // iop repeats op one depth further back. Each side face joins op[i], iop[i] and the
            // next pair, and the modulo closes the ring from the last corner back to the first.
            iop[0] = new Point(cx-width, cy-yoffset, cz-depth);
            iop[1] = new Point(cx-width, cy+yoffset, cz-depth);
            iop[2] = new Point(cx-xoffset, cy+height, cz-depth);
            iop[3] = new Point(cx+xoffset, cy+height,cz-depth);
            iop[4] = new Point(cx+width, cy+yoffset,cz-depth);
            iop[5] = new Point(cx+width, cy-yoffset,cz-depth);
            iop[6] = new Point(cx+xoffset, cy-height,cz-depth);
            iop[7] = new Point(cx-xoffset, cy-height,cz-depth);

            GraphElement fix = new Face("Marker--"+cx+"-front", op, fillstyle);
            fix.getStyle().getGridBits().setAll();
            fix.setAspectLock(4, origin);
            canvas.add(fix);

            for (int i=0;i<8;i++) {
                fix = new Face("Marker--"+cx+"-"+i, op[i], iop[i], iop[(i+1)%8], op[(i+1)%8],fillstyle);
                fix.getStyle().getGridBits().setAll();
                fix.setAspectLock(4, origin);
                canvas.add(fix);
            }

        } else if (type == MARKER_SQUARE) {            
            // The box spans twice width and height, from cz back to cz - depth.
            Point tl = new Point(cx-width, cy+height, cz);
            Point br = new Point(cx+width, cy-height, cz-depth);
            // Grid bits are set on the passed style itself rather than on a copy.
            fillstyle.getGridBits().setAll();
            Box b = new Box("Marker--"+cx, tl, br, fillstyle);
            b.setAspectLock(4, origin);
            canvas.add(b);
        } else if (type == MARKER_DIAMOND) {
            Point[] op = new Point[4];
            Point[] iop = new Point[4];

            op[0] = new Point(cx, cy+height, cz);
            op[1] = new Point(cx+width, cy,cz);
            op[2] = new Point(cx, cy-height,cz);
            op[3] = new Point(cx-width, cy,cz);

            iop[0] = new Point(cx, cy+height, cz-depth);
            iop[1] = new Point(cx+width, cy,cz-depth);
            iop[2] = new Point(cx, cy-height,cz-depth);
            iop[3] = new Point(cx-width, cy,cz-depth);

            GraphElement fix = new Face("Marker--"+cx+"-front", op, fillstyle);
            fix.getStyle().getGridBits().setAll();
            fix.setAspectLock(4, origin);
            canvas.add(fix);

            for (int i=0;i<4;i++) {
                fix = new Face("Marker--"+cx+"-"+i, op[i], iop[i], iop[(i+1)%4], op[(i+1)%4],fillstyle);
                fix.getStyle().getGridBits().setAll();
                fix.setAspectLock(4, origin);
                canvas.add(fix);
            }

        } else if (type == MARKER_UPTRIANGLE) {
            Point[] op = new Point[3];
            Point[] iop = new Point[3];

            // The base is 0.7 height below the centre and the apex 1.3 height above, so the
            // triangle is 2 height tall like the other shapes.
            op[0] = new Point(cx-width, cy-height*0.7, cz);
            op[1] = new Point(cx, cy+(height*1.3),cz);
            op[2] = new Point(cx+width, cy-height*0.7,cz);

            iop[0] = new Point(cx-width, cy-height*0.7, cz-depth);
            iop[1] = new Point(cx, cy+(height*1.3),cz-depth);
            iop[2] = new Point(cx+width, cy-height*0.7,cz-depth);

            GraphElement fix = new Face("Marker--"+cx+"-front", op, fillstyle);
            fix.getStyle().getGridBits().setAll();
            fix.setAspectLock(4, origin);
            canvas.add(fix);

            for (int i=0;i<3;i++) {
                fix = new Face("Marker--"+cx+"-"+i, op[i], iop[i], iop[(i+1)%3], op[(i+1)%3],fillstyle);
                fix.getStyle().getGridBits().setAll();
                fix.setAspectLock(4, origin);
                canvas.add(fix);
            }
        } else if (type == MARKER_DOWNTRIANGLE) {
            Point[] op = new Point[3];
            Point[] iop = new Point[3];

            // Mirror of the up triangle: base above, apex below.
            op[0] = new Point(cx-width, cy+height*0.7, cz);
            op[1] = new Point(cx, cy-(height*1.3),cz);
            op[2] = new Point(cx+width, cy+height*0.7,cz);

            iop[0] = new Point(cx-width, cy+height*0.7, cz-depth);
            iop[1] = new Point(cx, cy-(height*1.3),cz-depth);
            iop[2] = new Point(cx+width, cy+height*0.7,cz-depth);

            GraphElement fix = new Face("Marker--"+cx+"-front", op, fillstyle);
            fix.getStyle().getGridBits().setAll();
            fix.setAspectLock(4, origin);
            canvas.add(fix);

            for (int i=0;i<3;i++) {
                fix = new Face("Marker--"+cx+"-"+i, op[i], iop[i], iop[(i+1)%3], op[(i+1)%3],fillstyle);
                fix.getStyle().getGridBits().setAll();
                fix.setAspectLock(4, origin);
                canvas.add(fix);
            }
        }
    }
}

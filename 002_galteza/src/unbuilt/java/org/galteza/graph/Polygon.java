package org.galteza.graph;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.graph.output.Output;
import org.galteza.util.PaintMixer;
import org.galteza.util.SuperBitSet;

/**
 * A polygon, defined by a set of points
 */
class Polygon extends Element {
    private Point[] vertices;
    private int vertexCount;
    private String name;
    private Vector3D normal=null;
    private Plane3D plane=null;
    private BoundingBox boundingBox;
    private static String[] strings = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
        xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")) };
    /**
     * Polygon Constructor, passing an array of points. Each of the Points is cloned.
     */
    public Polygon(String name,Point[] points,Style style) {
        this.name=name;
        this.style=(Style)(style==null?null:style.clone());
        this.vertexCount=points.length;
        this.vertices=new Point[vertexCount];
        for (int i=0;i<vertexCount;i++) {
            this.vertices[i]=(Point)points[i].clone();
        }
        compact();
    }
    /**
     * Construct a single-line Polygon consisting of the two specified Points.
     */
    public Polygon(String name,Point p1,Point p2,Style style) {
        this.name=name;
        this.style=(Style)(style==null?null:style.clone());
        this.vertexCount=2;
        this.vertices=new Point[vertexCount];
        this.vertices[0]=p1;
        this.vertices[1]=p2;
        compact();
    }
    /**
     * Construct a Polygon consisting of the three specified Points.
     */
    public Polygon(String name,Point p1,Point p2,Point p3,Style style) {
        this.name=name;
        this.style=(Style)(style==null?null:style.clone());
        this.vertexCount=3;
        this.vertices=new Point[vertexCount];
        this.vertices[0]=p1;
        this.vertices[1]=p2;
        this.vertices[2]=p3;
        compact();
    }
    /**
     * Construct a Polygon consisting of the four specified Points.
     */
    public Polygon(String name,Point p1,Point p2,Point p3,Point p4,Style style) {
        this.name=name;
        this.style=(Style)(style==null?null:style.clone());
        this.vertexCount=4;
        this.vertices=new Point[vertexCount];
        this.vertices[0]=p1;
        this.vertices[1]=p2;
        this.vertices[2]=p3;
        this.vertices[3]=p4;
        compact();
    }
    /**
     * Add a point to the polygon. Normally this would be a bad idea, unless you were certain the vertices were being kept in
     * a consistent order.
     */
    public void addPoint(Point point,int index) {
        if (index<0||index>vertexCount) {
            throw new ArrayIndexOutOfBoundsException(strings[5]+index+strings[4]+vertexCount+strings[3]);
        }
        if (vertexCount==vertices.length) {
            Point[] grown=new Point[vertices.length+10];
            System.arraycopy(vertices,0,grown,0,vertices.length);
            vertices=grown;
        }
        System.arraycopy(vertices,index,vertices,index+1,vertexCount-index);
        vertices[index]=point;
        vertexCount++;
        this.normal=null; // force normal to be recalculated
        this.plane=null;
        boundingBox=null;
    }
    // ===== MAIN POLYGON FUNCTIONS =========================================================================================
	// Spins through the vertices, removing consecutive duplicates and a closing point equal to the first, along with
	// their edge flags. Called from the constructors and after a transform.
    private void compact() {
        List kept=new java.util.ArrayList(); // replacement list
        kept.add(this.vertices[0]); // keep the first one
        SuperBitSet edges=(style==null?new SuperBitSet(vertexCount):style.getEdges());
        edges.resize(vertexCount);
        for (int i=1;i<this.vertexCount;i++) {
            Point point=(Point)this.vertices[i];
            if (!(kept.get(kept.size()-1)).equals(point)) {
                kept.add(point);
            }
            else { // Cut the edge from the previous point to this duplicate
                edges.cut(kept.size()-1,kept.size());
            }
        }
        if (kept.get(kept.size()-1).equals(kept.get(0))) {
            kept.remove(kept.size()-1);
            edges.resize(edges.size()-1);
        }
        if (kept.size()!=this.vertexCount) {
            this.vertices=(Point[])kept.toArray(new Point[0]);
            this.vertexCount=kept.size();
        }
    }
    /**
     * Return the number of vertices in this Polygon
     */
    public int getNumVertices() {
        return this.vertexCount;
    }
    /**
     * Returns true if this is a null polygon (ie has fewer than two points). This is normally only a consequence of polygon splitting
     */
    public boolean isNull() {
        return (this.vertexCount<2);
    }
    /**
     * Returns true if other Polygon has the same number of vertices and the same points p1, p2, etc. Direction and
     * starting Point are taken into account.
     * @see Point#equals
     */
    public boolean equals(Object o) {
        if (o instanceof Polygon) {
            Polygon that=(Polygon)o;
            if (this.vertexCount!=that.vertexCount) {
                return (false);
            }
            for (int i=0;i<this.vertexCount;i++) {
                if (!this.vertices[i].equals(that.vertices[i])) {
                    return(false);
                }
            }
            return (true);
        }
        else {
            return(false);
        }
    }
    /**
     * Returns hashcode. This is calculated by summing the hashcodes of all of the vertices. Thus equal polygons always
     * have the same hashcode, but not all polygons with the same hashcode are equal.
     */
    public int hashCode() {
        int result=0;
        for (int i=0;i<vertexCount;i++) {
            result=(result+vertices[i].hashCode())%Integer.MAX_VALUE;
        }
        return(result);
    }
    /**
     * Apply a transform to the vertices of this Polygon. If the Polygon has an aspect lock and the transform is a scaler,
     * the vertices are transformed relative to the centroid.
     */
    public void transform(Transform3D m) {
        int aspectLock=getAspectLock();
        if (aspectLock==0||!m.isScaler()) {
            for (int i=0;i<vertexCount;i++) {
                vertices[i]=m.transform(vertices[i]);
            }
            if (centroid!=null) {
                centroid=m.transform(centroid);
            }
        }
        else {
            Vector3D toOrigin = new Vector3D(centroid,new Point(0,0,0));
            centroid=m.transform(centroid);
            Vector3D toCentroid=new Vector3D(new Point(0,0,0),centroid);
            m=m.adjustForAspectLock(aspectLock);
            for (int i=0;i<vertexCount;i++) {
                vertices[i]=m.transform(vertices[i].moveByClone(toOrigin)).moveByClone(toCentroid);
            }
        }
        compact(); // just in case
        this.normal=null; // force normal to be recalculated
        this.plane=null;
        boundingBox=null;
    }
    // === I/O FUNCTIONS ===================================================================================================
    /**
     * Return info, presumably useful for debugging
     */
    public String toString() { // used for debugging
        DecimalFormat format=new DecimalFormat(strings[0]);
        String result=(strings[2])+vertexCount+" "+name+strings[1];
        for (int i=0;i<vertexCount;i++) {
            result=result+vertices[i]+" ";
        }
        return(result+style+"");
    }
    /**
     * Render the polygon
     */
    public void paint(Output output) {
        if (isInvisible()) {
            return;
        }
        if (style==null) { // Shouldn't happen, it means we forgot to assign a style
            throw(new Error(strings[7]+name+strings[10]));
        }
        int lineMode=0; // always 0, so polygons of more than two points are filled
        if (style.getColor()!=null) {
            double x[] = new double[vertexCount];
            double y[] = new double[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                x[i]=vertices[i].x();
                y[i]=vertices[i].y();
            }
            Paint paint=(vertexCount>2&&lineMode==0?adjustedPaint(output.getGraph()):style.getColor());

            if (paint instanceof GradientPaint && output.getGraph() instanceof AxesGraph) {
                paint=((AxesGraph)output.getGraph()).adjustGradient(plane(),name,(GradientPaint)paint);
            }
            output.setColor(paint);

			// Draw the polygon, passing an array of x/y values
            if (vertexCount>2) {
                output.setLineThickness(style.getLineThickness());
                output.setLineDash(style.getLineDashOn(),style.getLineDashOff(),style.getLineDashPhase());
                if (lineMode==0) {
                    output.poly(name,x,y,vertexCount);
                }
                else {
                    output.line(vertices[0].x(),vertices[0].y(),vertices[1].x(),vertices[1].y());
                    output.line(vertices[1].x(),vertices[1].y(),vertices[2].x(),vertices[2].y());
                }
            }
            else { // A polygon of 2 vertices, just draw as a line
                output.setLineThickness(style.getLineThickness());
                output.setLineDash(style.getLineDashOn(),style.getLineDashOff(),style.getLineDashPhase());
                output.line(vertices[0].x(),vertices[0].y(),vertices[1].x(),vertices[1].y());
            }
        }
        try {
            if (lineMode==0&&vertexCount>2) {
                output.setColor(style.getBorderColor());
                output.setLineThickness(style.getLineThickness());
                output.setLineDash(style.getLineDashOn(),style.getLineDashOff(),style.getLineDashPhase());
                for (int i=0;i<vertexCount;i++) {
                    if (style.getEdges().get(i)) {
                        output.line(vertices[i].x(),vertices[i].y(),vertices[(i+1)%vertexCount].x(),vertices[(i+1)%vertexCount].y());
                    }
                }
            }
        }
        catch (RuntimeException e) {
            System.err.println(strings[6]+this);
            System.err.println(strings[9]+style);
            System.err.println(strings[8]+style.getEdges());
            throw e;
        }
    }
    // === MANIPULATION FUNCTIONS =============
    /**
     * Returns a code indicating where this polygon is in relation to the specified Plane, made by combining
     * the sides of all of its vertices.
     * @see Element#side
     */
    public int side(Plane3D p) {
        int result=0;
        int i;
        for (i=0;i<vertexCount;i++) {
            result|=p.side(vertices[i]);
        }
        return(result);
    }
    /**
     * Splits this Polygon along a Plane and returns the two halves, front first. A half is null if nothing lies on that side.
     */
    public Element[] split(Plane3D p) {
        Polygon[] halves=new Polygon[2];
        halves[0]=halves[1]=null;
        int sides=side(p);
        if (sides==1) {
            halves[0]=this;
        }
        else if (sides==2) {
            halves[1]=this;
        }
        else if (sides==3) {
            if (this.vertexCount==2) {
                return(splitSegment(p,halves));
            }
            Point first=null,second=null;
            int start=0,end=0; // start is the vertex before the first intersection, end the vertex before the second
            int edge=0;
            while (edge<(vertexCount-1)&&first==null) {
                // Find first intersecting Point
                first=p.intersection(vertices[edge],vertices[(edge+1)%vertexCount]);
                edge++;
            }
            int edge2=edge;
            if (first==vertices[edge]) {
                edge2++; // don't want to find the same point twice
            }
            while (edge2<vertexCount&&second==null) {
                second=p.intersection(vertices[edge2],vertices[(edge2+1)%vertexCount]);
                edge2++;
            }
            if (second==null) { // See if there is a discrepancy in where this and polygon can't agree what's on the plane
                // ie the point is very close to the plane
                p.roundTo(first);
                int newSides=side(p); // because roundTo has been called we should now get a single side
                if (newSides==1) {
                    halves[0]=this;
                }
                else if (newSides==2) {
                    halves[1]=this;
                }
                else {
                    System.err.println(strings[19]+edge+strings[21]+first);
                    System.err.println(strings[17]+edge2+strings[21]+second);
                    for (int i=0;i<vertexCount;i++) {
                        System.err.println(strings[22]+i+strings[18]+vertices[i].x()+""+vertices[i].y()+""+vertices[i].z()+strings[24]+p.distance(vertices[i]));
                    }
                    System.err.println(strings[16]+p);
                    throw(new InternalError(strings[23]+this+strings[20]+p));
                }
            }
            else {
                start=edge-1;
                end=edge2-1;
                List firstPart=new ArrayList();
                for (int i=0;i<=start;i++) {
                    firstPart.add(vertices[i]);
                }
                firstPart.add(first);
                firstPart.add(second);
                for (int i=end+1;i<vertexCount;i++) {
                    firstPart.add(vertices[i]);
                }
                List secondPart=new ArrayList();
                secondPart.add(first);
                for (int i=start+1;i<=end;i++) {
                    secondPart.add(vertices[i]);
                }
                secondPart.add(second);
                Style firstStyle=(Style)this.style.clone();
                Style secondStyle=(Style)this.style.clone();
                // split the edge flags between the two halves, with an undrawn edge along the cut
                SuperBitSet gap=new SuperBitSet(1);
                SuperBitSet firstEdges=this.style.getEdges();
                SuperBitSet secondEdges=firstEdges.copy(start,end+1);
                firstEdges.cut(start+1,end);
                firstEdges.paste(gap,start+1);
                secondEdges.paste(gap,secondEdges.size());
                firstStyle.setEdges(firstEdges);
                secondStyle.setEdges(secondEdges);

                if (p.side(vertices[start])==1) {
                    halves[0]=new Polygon(name+strings[12],(Point[])firstPart.toArray(new Point[0]),firstStyle);
                    halves[1]=new Polygon(name+strings[13],(Point[])secondPart.toArray(new Point[0]),secondStyle);
                }
                else {
                    halves[1]=new Polygon(name+strings[13],(Point[])firstPart.toArray(new Point[0]),firstStyle);
                    halves[0]=new Polygon(name+strings[12],(Point[])secondPart.toArray(new Point[0]),secondStyle);
                }
            }
        }
        return(halves);
    }
    private Element[] splitSegment(Plane3D p,Polygon[] halves) { // used by split, not normally called elsewhere
        Point point=p.intersection(vertices[0],vertices[1]);
        if (point.equals(this.vertices[0])&&point.equals(this.vertices[1])) {
            throw(new Error(strings[11]));
        }
        if (p.side(this.vertices[0])==1) {
            halves[0]=new Polygon(name+strings[12],vertices[0],point,style);
            halves[1]=new Polygon(name+strings[13],point,vertices[1],style);
        }
        else {
            halves[1]=new Polygon(name+strings[12],vertices[0],point,style);
            halves[0]=new Polygon(name+strings[13],point,vertices[1],style);
        }
        return(halves);
    }
    private Vector3D computeNormal() { // Not neccessarily for general use.
        if (isNull()) {
            System.out.println(this);
            throw(new Error(strings[14]+name+strings[15]));
        }
        if (normal==null) {
            if (this.vertexCount>2) {
                try {
                    normal=Vector3D.crossProduct(new Vector3D(vertices[2],vertices[1]),
                            new Vector3D(vertices[1],vertices[0]));
                }
                catch (Error e) {
                    System.out.println(this);
                    throw(e);
                }
            }
            else {
                // Otherwise we have a 2 point polygon. Use the line and a third point offset from the higher end
                boolean firstLower=(vertices[0].z()<vertices[1].z());
                try {
                    normal=Vector3D.crossProduct(new Vector3D(vertices[1-(firstLower?1:0)],vertices[firstLower?1:0]),
                            new Vector3D(vertices[firstLower?1:0],
                            new Point(vertices[firstLower?1:0].x()+10,vertices[firstLower?1:0].y()+10,vertices[firstLower?1:0].z()+10)));
                }
                catch (Error e) {
                    System.out.println(this);
                    throw(e);
                }
            }
        }
        return(normal);
    }
    public Plane3D plane() {
        if (plane==null) {
            plane=new Plane3D(computeNormal(),vertices[0]);
        }
        return(plane);
    }
    public BoundingBox getBoundingBox() {
        if (boundingBox==null) {
            boundingBox=new BoundingBox(vertices);
        }
        return(boundingBox);
    }
    // ==== PRIVATE-TO-THIS-CLASS FUNCTIONS ===============================================================================
    /**
     * Darken the fill colour of faces turned more than 91 degrees away from the graph's light vector, in proportion
     * to the angle and the graph's light level.
     */
    private Paint adjustedPaint(Graph graph) {
        Paint paint=style.getColor();
        if (paint!=null && graph.getLightLevel()!=0 && (style.getAlign()&0x100)==0) {
            double angle=graph.getLightVector().angle(computeNormal());
            if (angle>91) {
                paint=PaintMixer.adjustBrightness(paint,(float)(((90-angle)/90)*graph.getLightLevel()/100),0.15f,1.0f);
            }
        }
        return(paint);
    }
    /**
     * Return a point from this polygon. The index wraps around the number of vertices.
     */
    public Point getp(int i) {
        return(vertices[i%vertexCount]);
    }
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1){
            chars[0x0] ^= 0x1f;
        }
        return chars;   
    }
    private static String xorToString( char[]chars ) {
        char [] result = chars;
        for (int i=0, length=result.length; length>i; i++) {
            result[i] = (char)(result[i] ^ ((i%5 == 0x00 ? 0x17: ((i%5 == 0x01 ? 0x50: ((i%5 == 0x02 ? 0x78: ((i%5 == 0x03 ? 0x35:0x1f)))))))));   
        }
        return new String(result).intern();
    }
}

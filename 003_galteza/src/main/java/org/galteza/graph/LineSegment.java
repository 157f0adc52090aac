/*
 * Holds one drawable segment: two endpoint Points plus a color and integer style, owned by a
 * LineGraph.
 */
package org.galteza.graph;

import java.awt.Color;

class LineSegment
{
    public Point p1, p2; 		// start and end points
    public int style;
    public Color color;
    private final LineGraph g;
    
    public LineSegment(LineGraph g, Point p1, Point p2, Color color, int style)
    {
        this.g = g;
        // Endpoints are stored by reference, so later changes to these Points move the segment.
        this.p1 = p1;
        this.p2 = p2;
        this.color = color;
        this.style = style;
    }
}

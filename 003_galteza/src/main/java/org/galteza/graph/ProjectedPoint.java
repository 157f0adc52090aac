package org.galteza.graph;

import java.awt.Color;

/**
 * A point projected to 2d space, with a depth for purposes of drawing.
 **/
class ProjectedPoint
{
    /**
     * x and y are the projected 2D position. depth is kept alongside for drawing, as it is not
     * part of the 2D position.
     */
    public double x,y,depth;
    public int type;    
    public Color color; 
    private final LineGraph g;

    /**
     * Create a point with the given type, x/y/depth position and color.
     **/
    ProjectedPoint(LineGraph g, int type, double x, double y, double depth, Color color)
    {
        this.g = g;
        this.x = x;
        this.y = y;
        this.depth = depth;
        this.type = type;
        this.color = color;
    }
}

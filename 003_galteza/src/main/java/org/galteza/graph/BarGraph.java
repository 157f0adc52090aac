package org.galteza.graph;

import java.awt.Color;

/**
 * A bar graph: one bar for each name along the x axis, each in its own colour, named in
 * the key and under the x axis.
 */
public class BarGraph extends AbstractBarGraph {

    public BarGraph() {
        xkey = key;
    }

    /** Set the colour of the bar with this name. */
    public void setColor(String name, Color color) {
        key.setKey(name, color);
    }

    /** Set the value of the bar with this name. */
    public void set(String name, double value) {
        if (value != Math.round(value)) yfloat = true;
        data.set(key.find(name), 0, 0, value);
    }

    protected void plotBar(int x, int y, int z, double value) {
        key.needKey(x);
        double cx = x + 0.5;
        double cz = -z - 0.5;
        minx = Math.min(minx, x);
        maxx = Math.max(maxx, x + 1);
        minz = Math.min(minz, cz - 0.5);
        maxz = Math.max(maxz, cz + 0.5);
        minv = Math.min(minv, value);
        maxv = Math.max(maxv, value);
        Point p1 = new Point(cx - barwidth / 2, absoluteminy, cz + bardepth / 2);
        Point p2 = new Point(cx + barwidth / 2, value, cz - bardepth / 2);
        Style style = new Style(key.getColor(x));
        style.setGraph(this);
        addElement(getBoxElement("Data" + x, p1, p2, style));
        plotBarValue(p1, p2, value);
    }
}

package org.galteza.graph;

import java.awt.Color;

/**
 * Draws a multi-bar graph, where the bars of each series are drawn beside each
 * other along the x axis.
 */
public class MultiBarGraph extends AbstractBarGraph {

    /**
     * Highest series index passed to set, plus one. Bar positions divide by it.
     */
    private double seriesCount;

    /** Set the color of a particular bar series.
     */
    public void setColor(String keyval, Color color) {
        key.setKey(keyval, color);
    }

    /** Set the value of a particular bar series at a specified point. */
    public void set(String pointname, String keyval, double value) {
        // Any non-integer value sets yfloat.
        if (value != Math.round(value)) yfloat = true;
        data.set(xkey.find(pointname), key.find(keyval), 0, value);
        seriesCount = (int)Math.max(seriesCount, key.find(keyval)+1);
    }

    protected void plotBar(int point, int series, int index, double height) {
        key.needKey(series);

        // The unit cell is narrowed to barwidth and shared among the series. With barwidth 0.8 and
        // two series at point 0, series 0 is centred at 0.3 and series 1 at 0.7, each 0.4 wide.
        double cx = (point + (1-barwidth)/2) * seriesCount + (series + 0.5) * barwidth;
              cx /= seriesCount;
        double cy = absoluteminy;
        double cz = -index-0.5;

        minx = Math.min(minx, point);
        maxx = Math.max(maxx, point+1);
        minz = Math.min(minz, cz-0.5);
        maxz = Math.max(maxz, cz+0.5);

        minv = Math.min(minv, height);
        maxv = Math.max(maxv, height);

        Point p1 = new Point(cx-barwidth/(seriesCount*2), cy, cz+bardepth/2);
        Point p2 = new Point(cx+barwidth/(seriesCount*2), height, cz-bardepth/2);

        Style facestyle = new Style(key.getColor(series));
        facestyle.setGraph(this);
        facestyle.getGridBits().setAll();
        addElement(new Box("Data"+point+","+series, p1,p2,facestyle));
        plotBarValue(p1, p2, height);
    }
}

package org.galteza.graph;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * A variant of a {@link BarGraph} where bars are stacked on top of each other
 * above the axis to display the sum of the data along the x axis. This is
 * best suited to demonstrating overall contributions; eg contribution to
 * total tax by different populations.
 * @see BarGraph BarGraph
 */
public class TowerBarGraph extends AbstractBarGraph {

    /**
     * Maps each x index (Integer) to the top of its stack so far (Double). Each new bar at that x
     * starts where the previous one ended.
     */
    private Map barTotals;

    public TowerBarGraph() {
        barTotals = new HashMap();
    }

    /**
     * Set the color of the bars for a given key
     * @param keyName the name of the color key
     * @param color the color of each bar
     */
    public void setColor(String keyName, Color color) {
        key.setKey(keyName, color);
    }


    /* ------------------------------------------------
     * Functions for Plot the BarcGraph
     * ------------------------------------------------
     */

    /**
     * Sets the Value for a given coordinate.
     * @param xName Usually the name of the Population group 
     * @param keyName The name of the key the bar belongs to
     * @param value The Height of respective rectangular prism for xName and keyName
     */
    public void set(String xName, String keyName, double value) {
        // Any non-integer value marks the y axis as fractional; nothing here clears the flag.
        if (value != Math.round(value))
            yfloat = true;
        // z is always 0, so the tower graph has a single row.
        data.set(xkey.find(xName), key.find(keyName), 0, value);
    }

    /**
     * Adds a bar stacked on top of the previous bars at the same x position.<br>
     * Updates the extents of the graph according to the bar position,
     * adds a box element for the bar and plots its value.
     */
    protected void plotBar(int xValue, int keyValue, int zValue, double value) {
        key.needKey(keyValue);

        double xFloat = xValue + 0.5; // "real" x position is in the center of the room
        Integer xVal = new Integer(xValue);
        // The first bar at an x starts at absoluteminy. E.g. values 3 then 2 at x=1 with
        // absoluteminy 0 give bars 0→3 and 3→5.
        double yStartFloat = barTotals.containsKey(xVal) ? ((Double)barTotals.get(xVal)).doubleValue() : absoluteminy;
        double yEndFloat = yStartFloat + value;
        barTotals.put(xVal, new Double(yEndFloat));
        // Row k is centred at z = -k-0.5, so row 0 spans 0 to -1.
        double zFloat = -zValue - 0.5;

        /* Update coordinates */
        minx = Math.min(minx, xFloat - 0.5);
        maxx = Math.max(maxx, xFloat + 0.5);
        minz = Math.min(minz, zFloat - 0.5);
        maxz = Math.max(maxz, zFloat + 0.5);
        // A negative value puts the end below the start, so both ends are compared.
        minv = Math.min(minv, Math.min(yEndFloat, yStartFloat));
        maxv = Math.max(maxv, Math.max(yEndFloat, yStartFloat));

        // start and end are opposite corners of a box barwidth wide and bardepth deep, centred on
        // (xFloat, zFloat).
        Point start = new Point(xFloat - (double) barwidth / 2, yStartFloat, zFloat + (double) bardepth / 2);
        Point end = new Point(xFloat + (double) barwidth / 2, yEndFloat, zFloat - (double) bardepth / 2);

        Style style = new Style(key.getColor(keyValue));
        style.setGraph(this);
        addElement(getBoxElement("Data" + xValue + "," + keyValue, start, end, style));

        // The label shows the running total of the stack, not this bar's own value.
        plotBarValue(start, end, yEndFloat);
    }
 
}

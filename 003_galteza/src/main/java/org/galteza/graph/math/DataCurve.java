package org.galteza.graph.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A <code>DataCurve</code> is an implementation of {@link Curve} which holds
 * a statically defines set of x/y coordinates, and linearly interpolates
 * between them.
 */

public class DataCurve extends Curve {

    /**
     * Keys are Double x values kept in ascending order, so keySet() iterates from lowest to
     * highest x. Setting an existing x replaces its y.
     */
    private SortedMap points;
    private double min,max;

    /**
     * Create a new empty DataCurve, with no points initially defined.
     */
    public DataCurve() {
        points = new TreeMap();
        // Start inverted so the first set() fixes both bounds. While the curve is empty, min stays
        // above max.
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /**
     * Return the minimum x-axis value for this curve - the minimum x-value of all the defined points
     * in this curve.
     */
    public double getMin() { return min; }

    /**
     * Return the maximum x-axis value for this curve - the maximum x-value of all the defined points
     * in this curve.
     */
    public double getMax() { return max; }

    public boolean point(double x) {
        return points.containsKey(new Double(x));
    }

    /**
     * Add a new point to the curve, with the given x and y values.
     */
    public void set(double x,double y) {
        // The bounds only ever widen. A repeated x leaves them unchanged.
        if(x<min) min=x;
        if(x>max) max=x;
        points.put(new Double(x),new Double(y));
    }

    /**
     * Return the set of points as used for fitting a polynomial curve
     * using {@link Polynomial#fit(org.galteza.graph.math.DataCurve)}
     */
    public double[][] getForFit() {
        // Row 0 holds the x values in ascending order and row 1 the matching y values.
        Double[] keys = (Double[])points.keySet().toArray(new Double[0]);
        double[][] result = new double[2][keys.length];
        for(int i=0;i<keys.length;i++) {
            result[0][i] = keys[i].doubleValue();
            result[1][i] = ((Double)points.get(keys[i])).doubleValue();
        }
        return result;
    }

    /**
     * Linearly interpolate between the points of the curve, using the x and y values of
     * the two points closest to to the given x value. If x is outside the Minimum and
     * Maximum x values of the Curve, returns <code>Double.NaN</code>.
     */
    public double get(double x) {
        Double[] keys = (Double[])points.keySet().toArray(new Double[0]);
        // On an empty curve every finite x is below min, so this returns before keys is indexed.
        if(x<min || x>max) {
            return Double.NaN;
        }
        for(int i=0;i<keys.length-1;i++) {
            double x1 = keys[i].doubleValue();
            double x2 = keys[i+1].doubleValue();
            // The interval is half-open, so x equal to the last key falls through to the final
            // return. Example: points (0,0) and (2,4) with x=1 give 0 + 0.5*4 = 2.
            if(x >= x1 && x < x2) {
                double a = ((Double)points.get(keys[i])).doubleValue();
                double b = ((Double)points.get(keys[i+1])).doubleValue();
                return a + ((x - x1) / (x2 - x1)) * (b - a);
            }
        }
        // Reached only when x equals max, the last key.
        return ((Double)points.get(keys[keys.length-1])).doubleValue();
    }
    
    /**
     * Return the x-axis values for this curve. Identical to {@link Curve#steps()}.
     */
    public double[] steps() {
        List keys = new ArrayList(points.keySet());
        double[] result = new double[keys.size()];
        for(int i=0;i<result.length;i++) {
            result[i] = ((Double)keys.get(i)).doubleValue();
        }
        return result;
    }

    public String toString() {
        String result = "[DC: ";
        for(Iterator i=points.keySet().iterator();i.hasNext();) {
            Object key = i.next();
            result += key + "=" + points.get(key) + " ";
        }
        return result + "]";
    }
}

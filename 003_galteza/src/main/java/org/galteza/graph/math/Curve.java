package org.galteza.graph.math;

/**
 * A representation of a 2 dimensional curve, commonly (but not exclusively)
 * a function of x returning the y-axis values.
 * <p>
 * Implementations include:
 * <ul>
 * <li><i>Polynomial</i> - a polynomial representation of the curve</li>
 * <li><i>Spline</i> - a spline representation of the curve</li>
 * <li><i>DataCurve</i> - a curve which linearly interpolates between given points</li>
 * <li><i>SimpleCurve</i> - a curve which passes values to an arbitary java static method.</li>
 * </ul>
 */

public abstract class Curve {
    /**
     * Return the y-axis value ofthe curve at the given x-axis value. If the curve is not
     * defined at that coordinate then <code>Double.NaN</code> is returned.
     */
    public abstract double get(double x);
    /**
     * Return an array detailing where within this curve it is legitimate to plot single points
     * on the x-axis.
     */
    public abstract double[] steps();
    
    /**
     * Return true if a single point can be legitimately plotted at the give x-axis value.
     */
    public abstract boolean point(double x);
    
    /**
     * Return the lowest x-axis value for a point that can be plotted, or <code>Double.POSITIVE_INFINITY</code>
     * if x axis values are not bounded to a finite range.
     */
    public abstract double getMin();
    /**
     * Return the greatest x-axis value for a point that can be plotted, or <code>Double.NEGATIVE_INFINITY</code>
     * if x axis values are not bounded to a finite range.
     */
    public abstract double getMax();
}

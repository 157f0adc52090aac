package org.galteza.graph.math;

/**
 * A <code>FunctionCurve</code> is an abstract implementation of {@link Curve} which
 * implements dummy objects for point, steps, getMin and getMax.
 */

public abstract class FunctionCurve extends Curve {
    /**
     * No single plottable points, and min above max marks the x range as unbounded, as Curve
     * defines.
     */
    public boolean point(double x) { return false; }
    public double[] steps() { return new double[0]; }
    public double getMin() { return Double.POSITIVE_INFINITY; }
    public double getMax() { return Double.NEGATIVE_INFINITY; }
}

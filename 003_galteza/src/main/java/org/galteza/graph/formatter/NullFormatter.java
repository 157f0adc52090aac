package org.galteza.graph.formatter;

/**
 * A formatter which returns the empty string
 */

public class NullFormatter extends Formatter {
    /**
     * Return the empty string for all values
     */
    public String format(double d) {
        return "";
    }
    
    /**
     * No steps means no ticks or labels are placed for this axis.
     */
    public double[] steps(double min,double max) {
        return new double[0];
    }
}

package org.galteza.graph.formatter;

/**
 * A <code>Formatter</code> for rendering integers
 */

public class IntegerFormatter extends Formatter {
        
    /**
     * Construct an IntegerFormatter, with density {@link Formatter#NORMAL}
     */
    public IntegerFormatter() {}

    /**
     * Construct an IntegerFormatter, with the supplied density, which influences the number
     * of labels which are shown on each axis
     * @param density the required density
     */
    public IntegerFormatter(int density) {
        setDensity(density);
    }

    /**
     * Format an integer, by casting to a <code>(int)</code> and using toString()
     */
    public String format(double value) {
        // Truncates toward zero, so 2.9 shows "2" and -2.9 shows "-2". Values beyond int range are
        // clamped to its limits.
        return ""+(int)value;
    }

    /**
     * Returns a list of steps between <code>minimum</code> and <code>maximum</code>
     * which are always integers, with a step size of at least 1
     */

    public double[] steps(double minimum,double maximum) {
        // Rounding up keeps the step a whole number of at least 1, so a 0.2 step becomes 1. A zero
        // range still gives 0.
        double stepSize=Math.ceil(stepSize(minimum,maximum));
        if (stepSize==0) {
            return new double[] { minimum };
        }
        double first=Math.floor(minimum/stepSize)*stepSize;
        double[] values=new double[(int)Math.floor((Math.ceil(maximum/stepSize)*stepSize + stepSize/5 - first)/stepSize)+1];
        for (int i=0;i<values.length;i++) {
            values[i]=Math.floor(first+(stepSize*i));
        }
        return values;
    }
}

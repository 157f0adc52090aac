package org.galteza.graph.formatter;

/**
 * Class which converts a value into a string, specifically for use on graph axis
 * labels.
 * The user should call {@link #steps} periodically to ensure that the values to be
 * shown are valid for the current range.
 */
public abstract class Formatter {
    protected int density;
    
    /** Sparse density, fewer labels */
    public static final int SPARSE=5;
    /** Normal density, number of labels used depends on range */
    public static final int NORMAL=10;
    /** Minimal density, fewest labels */
    public static final int MINIMAL=2;
    
    /**
     * Constructor to initialize density to {@link #NORMAL}
     */
    
    protected Formatter() {
        setDensity(NORMAL);
    }
    
    /**
     * Set the density of steps - this indicates on non-continuous ranges
     * (eg. days, which have natural divisions) how labels should be
     * spaced.
     * @param density the desired density - should be between 2 and 20,
     * inclusive
     */
    public void setDensity(int density) {
        // Density is always kept in 2..20, so values outside that range are silently clamped.
        this.density=Math.max(MINIMAL,Math.min(20,density));
    }
    
    /**
     * Given a numeric value, generate a human-readable representation.
     * This may depend on the range of values currently displayed, for example
     * large numbers with small variations may require high precision.
     * @param value the numeric value to transform
     */
    public abstract String format(double value);
    
    /**
     * Returns true if the values represented here take only a finite number
     * of values, eg. "Male" or "Female"
     */
    public boolean isDiscrete() {
        return false;
    }
    
    /**
     * Given a numeric range (eg. minimum and maximum) given to the
     * {@link #format} method, generate an array of "suitable" values representing
     * the range. For example, where minimum and maximum are dates, the
     * representations might be a series of 10 or so values which represent
     * midnight on successive days in the range.
     * @param minimum the lowest value that will be passed to the format method
     * @param maximum the highest value that will be passed to the format method
     */
    public double[] steps(double minimum,double maximum) {
        // Example: min 3, max 47 at density 10 gives a step of 5 and 11 values, 0 to 50. The
        // values cover the whole range, rounded outward to multiples of the step.
        double stepSize=stepSize(minimum,maximum);
        if (stepSize==0) {
            // An empty range gives a single value rather than dividing by a zero step.
            return new double[] { minimum };
        }
        double first=Math.floor(minimum/stepSize)*stepSize;
        // Adding a fifth of a step before flooring keeps floating-point error from dropping the
        // last multiple.
        double[] values=new double[(int)Math.floor((Math.ceil(maximum/stepSize)*stepSize + stepSize/5 - first)/stepSize)+1];
        for (int i=0;i<values.length;i++) {
            values[i]=first+(stepSize*i);
        }
        return values;
    }
    
    /**
     * The step is range/density rounded to 1, 2, 5 or 10 times a power of ten. For a range of
     * 0.37, 3.7 with t1 100 rounds to 4, giving 0.05. Minimum and maximum must be finite,
     * otherwise the second loop keeps dividing an infinite step.
     */
    double stepSize(double minimum,double maximum) {
        double t1=1;
        // Indexed by the normalised step rounded to 1..10: 1 and 2 stay, 3 to 7 become 5, and 8 to
        // 10 become 10.
        double[] sa=new double[] { 0,1,2,5,5,5,5,5,10,10,10 }; // An array used to choose a rounded step
        double range=Math.abs(maximum-minimum);// The range between the two values
        if (range==0) {
            return 0;
        }
        double stepSize=range/density; // The general step-size range
        while (stepSize<1) {        // If the step-size is small, the number of digits before the decimal point is negative
            stepSize*=10;
            t1*=10;
        }
        while (stepSize>10) {        // If the step-size is large, the number of digits before the decimal point is then
            stepSize/=10;
            t1/=10;
        }
        stepSize=sa[(int)Math.round(stepSize)] / t1;
        return stepSize;
     }
}

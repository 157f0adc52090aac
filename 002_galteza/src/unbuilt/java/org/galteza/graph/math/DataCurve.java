package org.galteza.graph.math;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A curve determined by a series of data points.
 */
public class DataCurve extends Curve {
    private SortedMap points = new TreeMap();
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private static String header;
    
    static {
    	header = decodeChars(stringToChars(""));
    }
    
    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
    
    public boolean point(double x) {
        return points.containsKey(new Double(x));
    }

    /**
     * Set x and y values for a point.
     */
    public void set(double x, double y) {
        if (x < min)
            min = x;
        if (x > max)
            max = x;
        points.put(new Double(x), new Double(y));
    }

    /**
     * Return the data as a 2*n dimensional array suitable for curve fitting.
     */
    public double[][] getForFit() {
        Double[] keys = (Double[])points.keySet().toArray(new Double[0]);
        double[][] ret = new double[2][keys.length]; 
        for (int i=0;i<keys.length;i++) {
            ret[0][i] = ((Double)keys[i]).doubleValue();
            ret[1][i] = ((Double)points.get(keys[i])).doubleValue();
        }
        return ret;
    }
    
   /**
    * Get y for x. This will be linearly interpolated between the two
    * closest defined points, or NaN if x is outside the defined range.
    */
    public double get(double x) {
        Double[] keys = (Double[])points.keySet().toArray(new Double[0]);
        if (x<min || x>max)
            return Double.NaN;
        for (int i=0;i<keys.length-1;i++) {
            double range = ((Double)keys[i]).doubleValue();
            if (range==x)
                return ((Double)points.get(keys[i])).doubleValue();
            range = ((Double)keys[i+1]).doubleValue();
            if (range==x)
                return ((Double)points.get(keys[i+1])).doubleValue();
            if (!(x>=((Double)keys[i]).doubleValue() && x<range))
                continue;
            double y1 = ((Double)points.get(keys[i])).doubleValue();
            double pc = ((x-((Double)keys[i]).doubleValue())/(range-((Double)keys[i]).doubleValue()));
            return y1+pc*(((Double)points.get(keys[i+1])).doubleValue()-y1);
        }
        return ((Double)points.get(keys[keys.length-1])).doubleValue();
    }
    
    /**
     * Return an array of all the known x values, useful if you want to step
     * along the curve
     */
    public double[] steps() {
        List p = new ArrayList(points.keySet());
        double[] ret = new double[p.size()];
        for (int i=0;i<ret.length;i++) {
            ret[i] = ((Double)p.get(i)).doubleValue();
        }
        return ret;
    }
    
    public String toString() {
        String ret = header;
        for (Object key : points.keySet())
            ret += key+""+points.get(key)+" ";
        return ret+"";
    }
    private static char[] stringToChars(String s) {
    	char[] c = s.toCharArray();
    	if (c.length == 1) c[0]^=49;
    	return c;
    }
    private static String decodeChars(char[] c) {
    	for (int i=0,l=c.length;i<l;i++) {
    		switch (i%5) {
    			case 0: c[i]^='i'; break;
    			case 1: c[i]^=69; break;
    			case 2: c[i]^=57; break;
    			case 3: c[i]^=15; break;
    			default: c[i]^=49;
    		}
    	}
    	return new String(c).intern();
    }
}

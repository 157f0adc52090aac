package org.galteza.graph.formatter;

import java.util.List;

/**
 * Formatter for values with a finite number of possible values
 */

public class DiscreteFormatter extends Formatter {
    List labels;
   
    /**
     * Construct a DiscreteFormatter whose values are looked up in a <code>List</code>
     * of Strings. This can be used where the possible values are known in advance.
     * Values at or beyond the length of the List are treated as Strings
     * of the form "Unknown 10".
     * @param labels a List whose contents are presented as values, in order
     */
    public DiscreteFormatter(List labels) {
        this.labels=labels;
    }
    
    public boolean isDiscrete() {
        return true;
    }
    
    public String format(double dbl) {
        // A negative value maps to -1-value, so -1 reads label 0 and -3 reads label 2.
        int value=dbl<0 ? (int)(-1-dbl) : (int)dbl;
        // Entries are cast to String, so the list must hold only Strings.
        return (value<0 || value>=labels.size()) ? "Unknown "+value : (String)labels.get(value); 
    }
    
    public double[] steps(double min,double max) {
        // One step per whole number. For min 0.5 and max 3 this gives 0, 1, 2. If max is 2 or more
        // below min, the length is negative and the array cannot be created.
        double[] d=new double[(int)(max-min)+1];
        for (int i=0;i<d.length;i++) {
            d[i]=Math.floor(min+i);
        }
        return d;
    }
}

package org.galteza.graph.formatter;

import java.text.DecimalFormat;

/**
 * A <code>Formatter</code> which simply calls the
 * {@link java.text.Format#format} method on each object.
 * 
 */

public class SimpleFormatter extends Formatter {
    DecimalFormat decimalFormat;
    
    /**
     * Construct a formatter which uses the supplied
     * <code>DecimalFormat</code> to format values.
     * @param format the format to use
     */
    
    public SimpleFormatter(DecimalFormat format) {
        // The caller's DecimalFormat is stored as given, so later changes to it alter output.
        // Steps come from the base Formatter.
        this.decimalFormat=format;
    }
    
    public String format(double value) {
        return decimalFormat.format(value);
    }
}

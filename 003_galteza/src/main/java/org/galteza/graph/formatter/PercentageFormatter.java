package org.galteza.graph.formatter;

import java.text.NumberFormat;

/**
 * A <code>Formatter</code> for percentages. The value is multiplied by 100,
 * formatted with the default Locale's <code>NumberFormat</code> and given
 * a suffix of "%".
 */
public class PercentageFormatter extends Formatter {
    NumberFormat numberFormat;

    /**
     * Construct with 1 decimal place
     */
    public PercentageFormatter() {
        this(1);
    }
    
    /**
     * Construct with specified number of decimal places.
     */
    public PercentageFormatter(int decimalPlaces) {
        numberFormat=NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(decimalPlaces);
        numberFormat.setMaximumFractionDigits(decimalPlaces);
    }
    
    /**
     * The value is a fraction: 0.125 with 1 decimal place gives "12.5%", using the default
     * Locale's separator.
     */
    public String format(double value) {
        return numberFormat.format(value*100)+"%";
    }
}

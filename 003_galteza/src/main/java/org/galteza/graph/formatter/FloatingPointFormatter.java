package org.galteza.graph.formatter;

import java.text.NumberFormat;

/**
 * Format values as floating-point values, using a <code>NumberFormat</code>
 * for easy localization
 */

public class FloatingPointFormatter extends Formatter {
    private NumberFormat numberFormat;
    
    /**
     * Construct a FloatingPointFormatter using the NumberFormat for the default Locale, with
     * up to 8 fractional digits but no minimum number of fractional digits.
     */
    public FloatingPointFormatter() {
        this(0,8);
    }

    /**
     * Construct a FloatingPointFormatter using the NumberFormat for the 
     * default Locale, with at least <code>minimumFractionDigits</code>
     * fractional digits and up to <code>maximumFractionDigits</code> fractional
     * digits
     */
    public FloatingPointFormatter(int minimumFractionDigits,int maximumFractionDigits) {
        numberFormat=NumberFormat.getNumberInstance();
        // Grouping is off so that the only '.' or ',' is the decimal separator, which the trim
        // below relies on.
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(maximumFractionDigits);
        numberFormat.setMinimumFractionDigits(minimumFractionDigits);
    }
    
    public String format(double d) {
        String s=numberFormat.format(d);
        if (s.indexOf(".")>0 || s.indexOf(",")>0) {
            int len=s.length();
            int i=len-1;
            // Only one of the two indexOf calls finds a separator and the other returns -1, so the
            // sum plus 1 is its position. Trailing zeros are trimmed but never below the minimum
            // digits: "2.500" with a minimum of 1 becomes "2.5".
            while (i>s.indexOf(".")+s.indexOf(",")+1 + numberFormat.getMinimumFractionDigits()) {
                if (s.charAt(i)=='0') {
                    s=s.substring(0,s.length()-1);
                    i--;
                } else {
                    break;
                }
            }
            if (numberFormat.getMinimumFractionDigits()==0 && s.endsWith(".")) { // Drop a trailing decimal point
                s=s.substring(0,s.length()-1);
            }
        }
        // A small negative that rounds to zero, such as -0.000000001 with 8 digits, prints as
        // "-0".
        if (s.equals("-0")) { // Avoid showing negative zero
            s=s.substring(1);
        }
        return s;
    }
}

/*
 * Formats axis values as currency in a locale fixed at construction, building a new currency
 * NumberFormat on each call.
 */
package org.galteza.graph.formatter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatter for currency values
 */
public class CurrencyFormatter extends Formatter {
    private Locale locale;
    
    public CurrencyFormatter() {
        // Reads the JVM default locale once, so later default changes do not affect this instance.
        this(Locale.getDefault());
    }
    
    public CurrencyFormatter(Locale locale) {
        this.locale=locale;
    }

    public String format(double value) {
        return NumberFormat.getCurrencyInstance(locale).format(value);
    }
}

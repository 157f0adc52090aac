/*
 * Orders PDFName values by name without regard to case; both arguments must be PDFName, otherwise
 * the casts throw ClassCastException.
 */
package org.galteza.pdf;

import java.util.Comparator;

/**
 * Compares PDFName objects by name, ignoring case.
 */
class ColorNameComparator implements Comparator {

    public int compare(Object o,Object p) {
    	return PDFName.getName((PDFName)o).compareToIgnoreCase(PDFName.getName((PDFName)p));
    }
    public boolean equals(Object o,Object p) {
    	return PDFName.getName((PDFName)o).equalsIgnoreCase(PDFName.getName((PDFName)p));
    }
    
}

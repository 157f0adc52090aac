/*
 * Wraps a boolean as a PDF value that writes the keyword true or false; equality and hash follow
 * the wrapped value.
 */
package org.galteza.pdf;

class PDFBoolean extends PDFObject {
    private static final byte[] TRUE_BYTES = new byte[] {'t','r','u','e'};
    private static final byte[] FALSE_BYTES = new byte[] {'f','a','l','s','e'};
    
    private boolean value;
    
    public PDFBoolean(boolean b) { 
        value = b; 
    }
    public boolean booleanValue() { 
        return value; 
    }
    /**
     * Returns the shared constant arrays, so callers must not modify the result.
     */
    byte[] toBytes(PDF pdf, int id, int gen) { 
        return value ? TRUE_BYTES : FALSE_BYTES; 
    }
    
    public int hashCode() {
        return new Boolean(value).hashCode();
    }
    public boolean equals(Object o) {
        return (o instanceof PDFBoolean) ? value == ((PDFBoolean)o).value : false;
    }
    public String toString() {
        return String.valueOf(value);
    }
}

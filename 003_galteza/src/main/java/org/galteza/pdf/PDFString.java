/*
 * Holds text as 8-bit characters and writes them as raw bytes, with no delimiters or escaping
 * added. Characters above 255 become '?', and equality and hash follow the text.
 */
package org.galteza.pdf;

/**
 * A string used internally by the PDF, held as 8-bit characters.
 */
class PDFString extends PDFObject {
    private String value;
    public PDFString(String b) { 
        value = b; 
    }
    
    public PDFString(byte[] b) { 
        value = bytesToString(b); 
    }
    
    public byte[] toBytes(PDF pdf, int id, int gen) { 
        return PDFObject.stringToBytes(value);
    }
    
    public int hashCode() { 
        return value.hashCode(); 
    }
    
    public boolean equals(Object o) { 
        return (o instanceof PDFString) ? value.equals(((PDFString)o).value) : false; 
    }
    
    public String toString() { 
        return value; 
    }
}

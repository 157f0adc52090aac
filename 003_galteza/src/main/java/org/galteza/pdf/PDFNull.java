package org.galteza.pdf;

/**
 * <p>A PDF Null Object.</p>
 */

class PDFNull extends PDFObject 
{
	/**
	 * <p>Create a new PDF Null Object.</p>
	 */

	public PDFNull() {
	}

  private static final byte[] NULL_BYTES = new byte[] { 'n','u','l','l' };
    
  public byte[] toBytes(PDF pdf, int objnum, int gennum) {
    return NULL_BYTES;
  }
  
  public int hashCode() {
    return 1;
  }
  
  public boolean equals(Object o) {
    return o instanceof PDFNull;
  }

  public String toString() {
    return "null";
  }
}

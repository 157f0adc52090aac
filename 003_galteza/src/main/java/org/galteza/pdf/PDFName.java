/*
 * Holds a PDF name in its "#xx"-escaped form: the one-argument constructor escapes the text, the
 * two-argument one stores it as given, and output, hashing and equality all use that stored
 * escaped text. getContent reverses the escaping for callers that need the raw characters.
 */
package org.galteza.pdf;

/**
 * <p>A PDF Name Object.</p>
 */

// Name objects are immutable, so equality on the escaped name is safe.
class PDFName extends PDFObject {
	private String name;

	public PDFName(String name) {
		this.name=escapeName(name);
	}
 
 	/** internal constructor, for where the name is already escaped **/
	public PDFName(String name, boolean escaped) {
		this.name=name;
	}
   
  public byte[] toBytes(PDF pdf, int objnum, int gennum) {
    return stringToBytes("/" + name);
  }
  public int hashCode() {
    return name.hashCode();
  }
  public boolean equals(Object o) {
    return o instanceof PDFName ? name.equals(((PDFName)o).name) : false;
  }
  public String toString() {
    return "/" + name;
  }

  /**
   * Each char is cut to its low byte; bytes outside 0x21..0x7E and '#', '(', ')', '/' become '#'
   * plus two uppercase hex digits, so a space (0x20) becomes "#20". The first loop only checks, so
   * a name needing no escape is returned as the same string.
   */
  private static String escapeName(String name) {
    char [] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', 
                             '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; 
    boolean found=false;
    int len=name.length();
    for(int i=0;i<len && !found;i++) {
      int ch=((int)name.charAt(i) & 0xFF);
      if(ch<0x21 || ch>0x7E ||
                        ch=='#' || ch=='(' || ch==')' || ch=='/')
        found=true;
    }
    if(found) {
      StringBuffer sb=new StringBuffer();
      for(int i=0;i<len;i++) {
        int ch=((int)name.charAt(i) & 0xFF);
        if(ch<0x21 || ch>0x7E ||
                          ch=='#' || ch=='(' || ch==')' || ch=='/') {
          sb.append('#');
          sb.append(hexChars[(ch>>4) & 0x0F]);
          sb.append(hexChars[(ch) & 0x0F]);
        } else {
          sb.append((char)ch);
        }
      }
      return sb.toString();
    } else {
      return name;
    }
  }

  /** return the string content, with "#xx" escapes decoded. */
	public String getContent() {
    StringBuffer sb=new StringBuffer();
    boolean found=false;
    int i=0;
    // Each '#' consumes the next two characters as a hex byte, so "A#20B" decodes to "A B".
    while(i<name.length()) {
      char c=name.charAt(i++);
      if(c=='#') {
        found=true;
        c=(char)Integer.parseInt(name.charAt(i++)+""+name.charAt(i++),16);
      }
      sb.append(c);
    }
    return found ? sb.toString() : name;
	}
  
  static String getName(PDFName pdfname) { return pdfname.name; }
}

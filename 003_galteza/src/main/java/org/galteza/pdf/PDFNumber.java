package org.galteza.pdf;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * <p>A PDF Number Object.</p>
 */

final class PDFNumber extends PDFObject 
{
  private Number value;
  private final static DecimalFormat decimalFormat = new DecimalFormat("#0.0000000", new DecimalFormatSymbols(Locale.ENGLISH));
  private final static byte[] zeroBytes = new byte[] { '0' };

	/**
	 * <p>Create a new PDF Integer Object.</p>
   *
   * @param value the value of the PDF Integer
	 */

  public PDFNumber(int value) {
    this.value=new Integer(value);
  }

	/**
	 * <p>Create a new PDF Real Object.<p>
   *
   * @param value the value of the PDF Float
	 */

  public PDFNumber(float value) {
    this.value=new Float(value);
  }
  
  public int intValue() { return value.intValue(); }
  public float floatValue() { return value.floatValue(); }

  public byte[] toBytes(PDF pdf, int objnum, int gennum) {
    // extract and delete the sign  
    float d=value.floatValue();
    boolean s=false;
    if(d<0.0f) {
      s=true;
      d=-d;
    }
    int i=(int)d;
    d=d-(float)i;
    // i is now the integer portion
    // d is now the decimal portion
    
    int n=Math.round(d*10000.0f);
    if(n==10000) {
      ++i;
      n=0;
    }
    if(i==0 && n==0)
      return zeroBytes;
 
    // Truncate to the nearest "rounded" number of decimal places
    int j;
    if(n==0) {
      j=0;
    } else if(n%10!=0) {
      j=4;
    } else {
      n/=10;
      if(n%10!=0) {
        j=3;
      } else {
        n/=10;
        if(n%10!=0) {
          j=2;
        } else {
          n/=10;
          if(n%10!=0)
            j=1;
          else
            j=0;
        }
      }
    }
    // n is now the decimal portion as an integer
    // j is the number of decimal places needed

    // Allocate the array and shove everything in
    int intDigits=0;
    for(int k=i;k>0;k/=10) intDigits++;
    if(j!=0 && intDigits==0) ++intDigits;
    byte[] b = new byte[(s?1:0) + intDigits + (j==0 ? 0 : j+1)];
    
    int ptr=0;
    if(s) b[ptr++]='-';
    if(i==0 && j!=0) {
      b[ptr++]='0';
    } else {
      for(int k=ptr+intDigits-1;k>=ptr;k--) {
        b[k]=(byte)('0'+(i%10));
        i/=10;
      }
      ptr+=intDigits;
    }
    if(j!=0) {
      b[ptr++]='.';
      for(int k=ptr+j-1;k>=ptr;k--) {
        b[k]=(byte)('0'+(n%10));
        n/=10;
      }
    }
    
    return b;
  }

  public int hashCode() {
    return this.value.hashCode();
  }

  public boolean equals(Object obj) {
    return obj instanceof PDFNumber ? value.equals(((PDFNumber)obj).value) : false;
  }

  public String toString() {
    return bytesToString(toBytes(null,0,0));
  }
}

/*
 * Represents PDF boolean values as two shared instances, TRUE and FALSE, made through a private
 * constructor. writeTo emits byte forms computed at class load, and equality and hashing depend
 * only on the value.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Immutable object representing a Boolean
 */

final class PdfBoolean extends PDFObject {

	/**
	 * Declared before trueBytes and falseBytes so it is set when their initialisers call
	 * decodeString.
	 */
	private static final int[] lk = new int[] { 55, 34, 68, 32, 43 };

   private static final byte[] trueBytes = toBytes(decodeString(decodeChars("")));

   private static final byte[] falseBytes = toBytes(decodeString(decodeChars("")));

   private boolean value;

   private PdfBoolean(boolean value) {
      this.value = value;
   }

   boolean getValue() {
      return value;
   }

   void writeTo(PdfXref xref, OutputStream out, EncryptionHandler eh) throws IOException {
      if (value)
         out.write(trueBytes, 0, trueBytes.length);
      else
         out.write(falseBytes, 0, falseBytes.length);
   }

   /**
    * Matches the hash of the Boolean with the same value, so equal instances hash alike.
    */
   public int hashCode() {
      return new Boolean(value).hashCode();
   }

   public boolean equals(Object o) {
      return o instanceof PdfBoolean ? value == ((PdfBoolean) o).value : false;
   }

   public String toString() {
      return value ? strings[0] : strings[1];
   }

   static final PdfBoolean TRUE = new PdfBoolean(true);

   static final PdfBoolean FALSE = new PdfBoolean(false);
	/* Obfuscated strings, decoded once at class load */
	private static String[] strings = new String[] {
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
	/**
	 * A one-char input is XORed with a fixed value before the key is applied.
	 */
	private static char[] decodeChars(String s) {
	    char[] k = s.toCharArray();
	    if (k.length == 1) k[0] ^= 0x2b;
	    return k;
	}
	/**
	 * XORs each char with lk[i % 5] and interns the result.
	 */
	private static String decodeString(char[] x) {
	    for (int i = 0, ii = x.length; i < ii; i++) {
		x[i] ^= lk[i % 5];
	    }
	    return new String(x).intern();
	}
}

package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Abstract class that defines properties for classes able to sign
 * or verify PDF files. It also contains abstract methods which can
 * sign and/or verify a file.
 */
public abstract class SignatureHandler {

  /**
   * Subclasses can use these methods to get or set values in the
   * signature dictionary.
   * @param key a String key, which may use a separator to address
   *            elements in nested dictionaries and arrays.
   * @see #prepareToSign
   */
  protected boolean containsKey(String key) {
    return findValue(key)!=null;
  }
  protected final byte[] getStringValue(String key) {
    PDFObject value = findValue(key);
    return value==null ? null : ((PDFString)value).copyBytes();
  }
  protected final String getTextStringValue(String key) {
    PDFObject value = findValue(key);
    return value==null ? null : ((PDFString)value).asText(FontEncoding.TEXT);
  }
  protected final String getNameValue(String key) {
    PDFObject value = findValue(key);
    return value==null ? null : ((PDFName)value).getName();
  }
  protected final float getNumericValue(String key) {
    PDFObject value = findValue(key);
    return value==null ? Float.NaN : ((PDFNumber)value).toFloat();
  }
  protected final boolean getBooleanValue(String key) {
    PDFObject value = findValue(key);
    return (value==null) ? false : ((PdfBoolean)value).getValue();
  }
  protected final int getArrayValueSize(String key) {
    PdfArray value = (PdfArray)findValue(key);
    return (value==null) ? -1 : value.size();
  }
  protected final Set getDictionaryValueKeys(String key) {
    PDFDictionary value = (PDFDictionary)findValue(key);
    return (value==null) ? null : value.keySet2();
  }
  protected final void putStringValue(String key, byte[] v) {
    PDFString value = null;
    if (v!=null) {
      value = new PDFString(v);
      value.setHexEncoded(true);
    }
    setValue(key,value);
  }
  protected final void putTextStringValue(String key, String v) {
    setValue(key,v==null ? null : new PDFString(v,FontEncoding.TEXT));
  }
  protected final void putNumericValue(String key, float v) {
    setValue(key,Float.isNaN(v) ? null : (int)v==v ? new PDFNumber((int)v) : new PDFNumber(v));
  }
  protected final void putNameValue(String key, String n) {
    setValue(key,n==null ? null : new PDFName(n));
  }
  protected final void putBooleanValue(String key, boolean v) {
    setValue(key, v ? PdfBoolean.TRUE : PdfBoolean.FALSE);
  }
  protected final void putArrayValue(String key) {
    setValue(key, (key==null) ? null : new PdfArray(4));
  }
  protected final void putDictionaryValue(String key) {
    setValue(key, (key==null) ? null : new PDFDictionary());
  }

  private PDFObject findValue(String key) {
    if (key==null || key.length()==0)
      throw new IllegalArgumentException(strings[14]);
    PDFObject object = rootDictionary;
    StringTokenizer st = new StringTokenizer(key,"");
    try {
      while (st.hasMoreTokens()) {
        String subkey = st.nextToken();
        if (object instanceof PdfArray)
          object = ((PdfArray)object).getObject(Integer.parseInt(subkey));
        else
          object = ((PDFDictionary)object).getObject(subkey);
      }
      return object;
    }
    catch (ClassCastException e) {
      throw new IllegalArgumentException(strings[15] + key + "");
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException(strings[16] + key + "");
    }
  }
  private void setValue(String key, PDFObject value) {
    if (key==null || key.length()==0)
      throw new IllegalArgumentException(strings[14]);
    String subkey = key.substring(key.lastIndexOf("")+1);
    String parentKey = key.substring(0,key.lastIndexOf("")+1);
    PDFObject object2 = parentKey.length()==0 ? rootDictionary : findValue(parentKey);
    try {
      if (object2 == null)
       throw new IllegalArgumentException(strings[13] + key + "");
      if (object2 instanceof PdfArray) {
        PdfArray subarray = (PdfArray)object2;
        int idx =Integer.parseInt(subkey);
        if (idx > subarray.size())
         throw new ArrayIndexOutOfBoundsException(subarray.size());
        if (idx == subarray.size())
          subarray.add(value);
        else {
          if (value == null)
            value = PDFObject.NULL;
          subarray.set(idx,value);
        }
      }
      else {
        PDFDictionary subdict = (PDFDictionary)object2;
        if (value == null)
          subdict.removeEntry(subkey);
        else
          subdict.putEntry(subkey,value);
      }
    } catch (ClassCastException e) {
      throw new IllegalArgumentException(strings[15] + key + "");
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(strings[16] + key + "");
    }
  }

  void setRootDictionary(PDFDictionary root) {
    rootDictionary = root;
  }

  final String getSignerName() {
    PDFString v = rootDictionary.getString(strings[19]);
      return (v!=null) ? v.asText(FontEncoding.TEXT) : null;
  }
  final String getLocation2() {
    PDFString v = rootDictionary.getString(strings[18]);
      return (v!=null) ? v.asText(FontEncoding.TEXT) : null;
  }
  final String getReason2() {
    PDFString v = rootDictionary.getString(strings[17]);
      return (v!=null) ? v.asText(FontEncoding.TEXT) : null;
  }
  final Calendar getSigningTime() {
    PDFString v = rootDictionary.getString("");
      return (v!=null) ? PDFString.parseDate(v.asText(FontEncoding.PLAIN)) : null;
  }
  final void setSignerName(String s) {
    if (s==null)
      rootDictionary.removeEntry(strings[19]);
    else
      rootDictionary.putEntry(strings[19], new PDFString(s,FontEncoding.TEXT));
  }
  final void setLocation2(String s) {
    if (s==null)
      rootDictionary.removeEntry(strings[18]);
    else
      rootDictionary.putEntry(strings[18], new PDFString(s,FontEncoding.TEXT));
  }
  final void setReason2(String s) {
    if (s==null)
      rootDictionary.removeEntry(strings[17]);
    else
      rootDictionary.putEntry(strings[17], new PDFString(s,FontEncoding.TEXT));
  }
  final void setSigningTime(Calendar cal) {
    rootDictionary.putEntry("", new PDFString(cal));
  }

  private int flags;

  /** Sets the flags */
  void setFlags(int flags) {
    this.flags = flags;
  }
  
  /** Returns the flags */
  int getFlags() {
    return flags;
  }

  private PDFDictionary rootDictionary;

  /**
   * Return the name of the signature filter
   * @return the name of the signature filter
   */
  public abstract String getFilter();
  
  /** 
   * Sign the data read from the specified input stream.
   * @param pdf the input stream
   * @return the result of signing
   * @throws GeneralSecurityException if the PDF cannot be signed for security reasons
   * @throws IOException if the PDF cannot be signed for technical reasons
   */
  public abstract byte[] sign(InputStream pdf) throws GeneralSecurityException, IOException;
  
  /** 
   * Determine if the signature on the specified inputstream, a signed PDF, is valid or not.
   * @return <code>true</code> if the signature is valid. 
   */
  public abstract boolean verify(InputStream pdf) throws GeneralSecurityException, IOException;

  /**
   * Prepares the signature dictionary for signing. Subclasses may override this method.
   * @param signingKeyStore the keystore containing the signing key
   * @param signingKeyAlias the alias of the signing key in the keystore
   * @param signingKeyPassword the password protecting the key
   * @throws GeneralSecurityException if the signature part of the dictionary cannot be prepared
   */ 
  protected void prepareToSign(KeyStore signingKeyStore, String signingKeyAlias, char[] signingKeyPassword) throws GeneralSecurityException {
    putNameValue(strings[0], getFilter());
    putDictionaryValue(strings[10]);
    putDictionaryValue(strings[4]);
    putNameValue(strings[11], (strings[2] + PDF.VERSION));
    try {
      putNumericValue(strings[6], Float.parseFloat(PDF.VERSION));
    } catch (Throwable t) {}
    try {
      putTextStringValue(strings[12], System.getProperty(strings[7]) + "" + System.getProperty(strings[8]) + strings[1] + System.getProperty(strings[5]) + "" + System.getProperty(strings[3]) + "" + System.getProperty(strings[9]));
    } catch (Throwable t) {}
  }
  
  /**
   * Return the list of appearance layer names, or <code>null</code>. 
   * @return An array of Strings, or <code>null</code>
   * @see #getLayerAppearance
   */
  public abstract String[] getLayerNames();

  /**
   * Return the appearance for a named sub-layer. 
   * @param layerName the layer, one of the items returned by {@link #getLayerNames getLayerNames}.
   * @param style the style to use
   * @return A PDFCanvas representing the sub-layer.
   * @see #getLayerNames
   */
  public abstract PDFCanvas getLayerAppearance(String layerName, PDFStyle style);

  private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), };
  // Decoding of the encoded string table
  private static char[] decodeChars(String string1) {
    char[] chars = string1.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 22;
    return chars;
  }
  private static String decodeString(char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      chars[i] ^= (i% 5) == 0 ? 78 : (i% 5) == 1 ? 44 : (i% 5) == 2 ? 1 : (i% 5) == 3 ? 65 : 22;
    }
    return new String(chars).intern();
  }
}

/*
 * Creates a field preset as a radio button by writing a name entry and a flags number when
 * constructed.
 */
package org.galteza.pdf2;

/**
 * A radio button form field.
 */
public final class FormRadioButton extends FormField {

    /**
     * Key names built once at class load by the helpers below.
     */
    private static String[] strings8 = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
    };

    /**
     * Create a new, empty FormRadioButton.
     */
    public FormRadioButton()
    {
	putEntry(strings8[1], new PDFName(strings8[0]));
	// 16384 + 32768 sets the bits that setFlag's 1-based numbering calls 15 and 16.
	putEntry(strings8[2], new PDFNumber(16384 + 32768));
    }

    private static char[] xorChars(String _name) {
	char[] ca = _name.toCharArray();
	if (ca.length == 1) {
	    ca[0]^=107;
        }
	return ca;
    }
    private static String decryptString(char[] ca) {
	for(int i=0,l=ca.length;i<l;i++) {
	    ca[i]^=(char)(i%5==0?110:(i%5==1?109:(i%5==2?20:(i%5==3?58:107))));
	}
	return new String(ca).intern();
    }

}

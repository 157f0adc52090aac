/*
 * Creates a checkbox form field: the no-argument constructor stores a name entry under the key
 * held in strings[0]. The positioned constructor then adds one widget annotation at the given page
 * rectangle through the inherited addAnnotation, passing strings[2] as its first argument. The
 * strings table is built at class load by a position-keyed XOR routine with this class's own keys.
 */
package org.galteza.pdf2;

/**
 * A checkbox form field.
 */
public final class FormCheckbox extends FormField {
    
    public FormCheckbox() {
        super();
        putEntry(strings[0], new PDFName(strings[1]));
    }
    
    public FormCheckbox(final PDFPage p, final float x1, final float y1, final float x2, final float y2) {
        this();
        addAnnotation(strings[2], p, x1, y1, x2, y2);
    }
    
    private static char[] xorChars(final String str) {
        final char chars[] = str.toCharArray();
        if(chars.length == 1) chars[0] ^= 0x76;
        return chars;
    }

    /**
     * Keys cycle through 11, 87, 119, 43 and 118 by position modulo 5, and the input array is
     * changed in place.
     */
    private static String decryptString(char input[]) {
        int length = input.length;
        char chars[] = input;
        for(int j = 0; length > j; j++) {
            final char[] target = chars;
            final int index = j;
            final char c = target[index];
            byte key;
            switch(j % 5) {
            case 0: // '\0'
                key = 11;
                break;
            
            case 1: // '\001'
                key = 87;
                break;
            
            case 2: // '\002'
                key = 119;
                break;
            
            case 3: // '\003'
                key = 43;
                break;
            
            default:
                key = 118;
                break;
            }
            target[index] = (char)(c ^ key);
        }
        return (new String(chars)).intern();
    }


    private static String[] strings = {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
    };
}

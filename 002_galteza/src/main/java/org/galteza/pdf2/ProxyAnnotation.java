/*
 * Builds an annotation of a fixed kind that carries another PDFAnnotation as a single entry.
 */
package org.galteza.pdf2;

/**
  * An annotation that refers to another annotation.
  */
final class ProxyAnnotation extends PDFAnnotation {

    private static String[] strings = new String[] { decryptString(xorChars("")), decryptString(xorChars("")) };

    /**
     * Passes the fixed kind to the superclass first, then stores the given annotation under one
     * key.
     */
    ProxyAnnotation(PDFAnnotation o) {
        super(strings[1]);
        putEntry(strings[0], o);
    }
    private static char[] xorChars(String s){char[] chars=new char[s.length()];s.getChars(0,chars.length,chars,0);if(chars.length == 1){chars[0]=(char)(chars[0]^'K');}return chars;}
    private static String decryptString(char[] array){char[] chars=array;int len;H:for(int cpt=0;cpt<(len=(chars=array).length);cpt++){int slot=cpt%5;char c=chars[cpt];int key;switch(slot){case 0:key=48;break;case 1:key=14;break;case 2:key=63;break;case 3:key=83;break;default:key=75;}int decoded=(c^key);chars[cpt]=(char)decoded;if(cpt>=len)break H;}return (new String(chars)).intern();}
}

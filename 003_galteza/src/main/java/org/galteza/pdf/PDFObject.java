/*
 * Base of every PDF value: subclasses supply toBytes, and the shared fields hold the indirect flag
 * and the state of the resolution passes. visited guards resolveContents, resolved guards
 * markResolved, and replacement records what resolve returned. Leaf values keep the defaults,
 * which resolve to themselves and do nothing else.
 */
package org.galteza.pdf;

import java.util.Collection;
import java.util.Stack;

import org.galteza.util.SparseArray;

abstract class PDFObject implements Cloneable {
    private boolean indirect;
    boolean visited=false;
    boolean resolved;
    PDFObject replacement;
    
    PDFObject() { 
        indirect = false; 
    }
    final void setIndirect() { 
        indirect=true; 
    }
    final boolean isIndirect() { 
        return indirect; 
    }
    
    final boolean isSkipped() { 
        return false; 
    }
    Collection getItems() { 
        return null; 
    }

    // All subclasses must implement this, regardless.
    abstract byte[] toBytes(PDF pdf, int id, int gen);

    
    // Some common methods used by subclasses
    protected Object clone() {
        Object o=null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {}
        return o;
    }
    
    /**
     * Keeps only the low 8 bits of each char: chars up to 255 map to one byte each and anything
     * above becomes '?', so 'é' (233) survives but a Greek letter does not.
     */
    static final byte[] stringToBytes(String s) {
        int len = s.length();
        byte[] b = new byte[len];
        for (int i=0;i<len;i++) {
            char c = s.charAt(i);
            if (c>255)
                c='?';
            b[i]=(byte)c;
        }
        return b;
    }
    static final String bytesToString(byte[] b, int start, int length) {
        char[] c = new char[length];
        // Masking with 0xFF reads bytes as unsigned, so byte -23 becomes char 233 instead of a
        // negative value.
        for (int i=0;i<length;i++)
            c[i] = (char)(b[start+i] & 0xFF);
        return new String(c);
    }
    static final String bytesToString(byte[] b) {
        return bytesToString(b,0,b.length);
    }
    
    void resolveContents(SparseArray fonts, PDF pdf, String key, Stack stack) {
    }
    
    PDFObject resolve(SparseArray fonts, PDF pdf, String key, Stack stack) {
        // Filled in on first use, so the chain walk in PDFArray.markResolved stops at an object
        // whose replacement is itself.
        if (replacement==null)
            replacement = this;
        return replacement;
    }
    
    void markResolved() {
        resolved=true;
    }
    
    // Returns true if subclass is PdfDictionary, PDFArray, PDFStream or PDFReference
    final boolean isContainer() {
        return this instanceof PdfDictionary || this instanceof PDFArray || 
            this instanceof PDFStream || this instanceof PDFReference;
    }
}

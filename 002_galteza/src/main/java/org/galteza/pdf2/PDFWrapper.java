/*
 * Stands in for another PDFObject and forwards writing, iteration and object collection to it, so
 * the target can be set or swapped after the wrapper itself is referenced. close freezes the
 * wrapper and locks the target according to its type. copy and shallowCopy duplicate the target
 * along with the wrapper.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * A PDFObject that wraps another object.
 * <p>
 * When it's {@link #close} method is called, it closes the object it wraps (if it's a
 * PDFDictionary, PdfArray or PDFStream). After it's closed, its target can't be changed.
 */
class PDFWrapper extends PDFObject {

    private PDFObject target;
    /**
     * Set only by close and never cleared.
     */
    private boolean closed;

    void setTarget(PDFObject target){
        if (isClosed()) {
            // Replacing the target is refused once the wrapper is closed.
            throw new IllegalStateException(strings[0]);
        }
        this.target = target;
    }

    PDFObject getTarget() {
        return target;
    }

    /**
     * If root already maps this wrapper to itself, it is returned unchanged. Otherwise super.copy
     * makes the result and, when that is a new object, its target is replaced by a copy made
     * through the same root.
     */
    PDFObject copy(IdentityMap root) {
        PDFWrapper r = (PDFWrapper)root.get(this);
        if (r!=this) {
            r = (PDFWrapper)super.copy(root);
            if (r!=this && target!=null)
                r.target = target.copy(root);
        }
        return r;
    }

    PDFObject shallowCopy() {
        PDFWrapper r = (PDFWrapper)super.shallowCopy();
        if (r!=this && target!=null)
            r.target = target.shallowCopy();
        return r;
    }

    /**
     * Returns null when there is no target.
     */
    Iterator objectIterator() {
        return target==null ? null : target.objectIterator();
    }

    void writeTo(PdfXref writer,OutputStream out,EncryptionHandler encrypt) throws IOException {
        // A target must be set before the wrapper is written.
        target.writeTo(writer, out, encrypt);
    }

    public String toString() {
        String from = super.toString();
        // The text marks whether the wrapper is closed and whether a target is missing.
        if (isClosed()) {
            from = from + strings[1];
        }
        return from + "" + (target==null ? strings[2] : target.toString()) + "";
    }

    boolean isClosed() {
        return closed;
    }

    void close() {
        // A second call to close does nothing.
        if (isClosed()) {
            return;
        }
        // A dictionary target becomes read-only, an array is locked and a stream is closed. Any
        // other target is left as it is, yet the wrapper still counts as closed.
        if (target instanceof PDFDictionary) {
            ((PDFDictionary)target).makeReadOnly();
        } else if (target instanceof PdfArray) {
            ((PdfArray)target).lock();
        } else if (target instanceof PDFStream) {
            ((PDFStream)target).close();
        }
        closed = true;
    }

    public boolean equals(Object o) {
        // Two wrappers are equal when their targets are equal; each wrapper's own closed state is
        // ignored.
        if (o instanceof PDFWrapper) {
            return target.equals(((PDFWrapper)o).target);
        } else {
            return false;
        }
    }

    void collectObjects(IdentitySet collected) {
        // Nothing is collected when there is no target.
        if (target!=null) {
            target.collectObjects(collected);
        }
    }
    private static char[] xorChars(String s){char[] chars=new char[s.length()];s.getChars(0,chars.length,chars,0);if(chars.length == 1){chars[0]=(char)(chars[0]^'l');}return chars;}
    private static String xorDecode(char[] array){char[] chars=array;int len;H:for(int cpt=0;cpt<(len=(chars=array).length);cpt++){int slot=cpt%5;char c=chars[cpt];int key;switch(slot){case 0:key=70;break;case 1:key=114;break;case 2:key=44;break;case 3:key=5;break;default:key=108;}int decoded=(c^key);chars[cpt]=(char)decoded;if(cpt>=len)break H;}return (new String(chars)).intern();}
    private static String[] strings = new String[] {xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")) };
}

/*
 * Refers to a PDF object by object number and generation and resolves it lazily through a
 * `PdfXref`. It uses the xref given at construction while no owner is set, and the owner's xref
 * afterwards. `copy` and `writeTo` act on the resolved object, never on the reference itself. A
 * missing entry is created and bound to `NULL_OBJECT`, so later resolves return that object
 * instead of failing.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.IdentityMap;

/**
 * An indirect reference to another chunk of the PDF file.
 */
final class IndirectReference extends PDFObject {

    private final int objectNumber, generation;
    /**
     * `document` serves only until an owner exists, and is then cleared.
     */
    private PdfXref document;

    IndirectReference(int objectNumber, int generation, PdfXref document) {
        this.objectNumber=objectNumber;
        this.generation=generation;
        this.document=document;
        init();
    }

    int getObjectNumber() {
        return objectNumber;
    }

    int getGeneration() {
        return generation;
    }

    PDFObject resolve() {
        PdfXref doc;
        // Once an owner is set, its xref takes over and the constructor's xref is dropped.
        if (document!=null && getOwner()==null) {
            doc=document;
        } else {
            doc=getOwner().getXref();
            document=null;
        }
        PdfXref.XrefEntry xe=doc.findEntry(objectNumber, generation);
        if (xe==null) {
            // A warning goes to standard error only when neither of the two system properties
            // named in `strings` is set.
            if (System.getProperty(strings[1])==null && System.getProperty(strings[4])==null) {
                System.err.println(strings[3]+objectNumber+""+generation+strings[2]);
            }
            // The entry is registered before it is fetched again, so a later resolve of the same
            // reference finds it without another warning.
            doc.setEntry(objectNumber,generation,0);
            xe=doc.findEntry(objectNumber,generation);
            xe.setObject(NULL_OBJECT);
        }
        return xe.getObject();
    }

    PDFObject copy(IdentityMap assoc) {
        PDFObject ret=resolve();
        return ret.copy(assoc);
    }

    void writeTo(PdfXref pdf, OutputStream out, EncryptionHandler encryption) throws IOException {
        PDFObject o=resolve();
        o.writeTo(pdf, out, encryption);
    }

    public String toString() {
        return super.toString()+""+objectNumber+""+generation+strings[0]+getOwner()+"";
    }

    //////// Below this line, it's all magic strings

    private static char[] xorChars(String s) {
        char[] c=s.toCharArray();
        // Only single-character strings are pre-flipped here; longer ones pass through unchanged.
        if (c.length == 1)
            c[0]^=0x7F;
        return c;
    }

    private static String xorToString(char[] c) {
        for (int i=0,j=c.length;i<j;i++) {
            // Each character is XORed with a key chosen by its position modulo 5, and the result
            // is interned.
            switch(i%5) {
                case(0): c[i]^='P'; break;
                case(1): c[i]^='R'; break;
                case(2): c[i]^='~'; break;
                case(3): c[i]^='I'; break;
                case(4): c[i]^=0x7F; break;
            }
        }
        return new String(c).intern();
    }

    /**
     * `strings` is built once at class load; `toString` uses index 0 and `resolve` uses indices 1
     * through 4.
     */
    private static String[] strings={
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
    };
}

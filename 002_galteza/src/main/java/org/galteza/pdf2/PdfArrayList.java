/*
 * Exposes a PdfArray through the java.util.List interface: size and get read through to the array,
 * and add, set and remove edit it in place, casting each new element to PDFObject.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view on a PdfArray.
 */

abstract class PdfArrayList extends AbstractList {
    final PDFObject owner;
    final PdfArray array;

    PdfArrayList(PDFObject owner, PdfArray array) {
        this.owner = owner;
        this.array = array;
    }

    public int size() {
        return array.size();
    }

    public Object get(int i) {
        return array.getObject(i);
    }

    public void add(int i, Object obj) {
        array.insert(i, (PDFObject)obj);
    }

    public Object set(int i, Object obj) {
        return array.set(i, (PDFObject)obj);
    }

    public Object remove(int i) {
        return array.remove(i);
    }
}

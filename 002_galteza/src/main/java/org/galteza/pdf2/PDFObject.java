package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * The base of every object in a PDF document: a dictionary, array, stream, string, name,
 * number, boolean, reference or literal. It knows the document it belongs to and whether
 * it is written as an indirect object, and gives the hooks that reading, copying and
 * writing call on each object.
 */
abstract class PDFObject implements Cloneable {

    /** The PDF null object. */
    static final PDFObject NULL = new PdfLiteral("null");
    static final PDFObject NULL_OBJECT = NULL;

    /** A value that marks a key as present. */
    static final Object MARKER = new Object();

    /** The hexadecimal digits, as bytes. */
    static final byte[] HEX_DIGITS = toBytes("0123456789ABCDEF");
    static final byte[] HEX = HEX_DIGITS;

    private PDF owner;
    private boolean indirect;

    /** The document this object belongs to, or null. */
    final PDF getOwner() {
        return owner;
    }
    final PDF getPDF() {
        return owner;
    }
    final PDF getDocument() {
        return owner;
    }

    final void setOwner(PDF pdf) {
        owner = pdf;
    }
    final void setPDF(PDF pdf) {
        owner = pdf;
    }
    final void setDocument(PDF pdf) {
        owner = pdf;
    }

    /** Whether the object is written once as a numbered object and referred to elsewhere. */
    final boolean isIndirect() {
        return indirect;
    }
    final void setIndirect() {
        indirect = true;
    }
    final void makeIndirect() {
        indirect = true;
    }
    final void markIndirect() {
        indirect = true;
    }

    /** Whether the object has been made read-only. */
    boolean isLocked() {
        return false;
    }

    /** Called by the constructors of some objects. */
    void init() {
    }

    /** Called before the object is written. */
    void prepare() {
    }

    /** Called once a document has been read. */
    void initialize() {
    }

    /** Called once a form has been read, to take on its styles. */
    void applyStyles() {
    }

    /** Called once a document has been read, to rebuild state kept outside the entries. */
    void flushState() {
    }

    /** Called when the content of the object changes. */
    void markModified() {
    }

    /** Called once a widget has been read, to take on its appearance. */
    void readAppearance() {
    }

    /** Called when the writer reaches the object. */
    void visit() {
    }

    /** Whether the debugging text of the object names the object itself. */
    boolean hasDescription() {
        return isIndirect();
    }

    /**
     * A copy of the object and of everything it refers to; map holds the copies made so
     * far, so an object met twice is copied once.
     */
    PDFObject copy(IdentityMap map) {
        PDFObject copy = shallowCopy();
        map.put(this, copy);
        return copy;
    }

    /** A copy of the object that shares what it refers to. */
    PDFObject shallowCopy() {
        try {
            return (PDFObject)clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** The objects this one refers to, or null. */
    Iterator objectIterator() {
        return null;
    }

    /** Add this object and the objects it refers to to the set. */
    void collectObjects(IdentitySet set) {
        set.add(this);
    }

    /** Write the object. */
    abstract void writeTo(PdfXref xref, OutputStream out, EncryptionHandler encryption) throws IOException;

    static final byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)s.charAt(i);
        return b;
    }
    static final byte[] encode(String s) {
        return toBytes(s);
    }
    /** The bytes to search a file for. */
    static final byte[] toPattern(String s) {
        return toBytes(s);
    }

    static final String bytesToString(byte[] b, int off, int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++)
            c[i] = (char)(b[off + i] & 0xFF);
        return new String(c);
    }
    static final String bytesToString(byte[] b) {
        return bytesToString(b, 0, b.length);
    }

    static final void writeString(String s, OutputStream out) throws IOException {
        out.write(toBytes(s));
    }
    static final void writeAscii(String s, OutputStream out) throws IOException {
        writeString(s, out);
    }
    static final void writeOperator(String s, ByteArrayOutputStream out) {
        out.write(toBytes(s), 0, s.length());
    }

    /** An object written as the text given. */
    static final PDFObject literal(String s) {
        return new PdfLiteral(s);
    }
    static final PDFObject fromString(String s) {
        return literal(s);
    }
}

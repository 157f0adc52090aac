/*
 * Keeps the cross-reference table that maps PDF objects to object and generation numbers and file
 * offsets, and writes the objects, the table and the trailer. Each entry is held in a set of all
 * entries, a map from its object and a sparse array keyed by number plus generation shifted left
 * 16 bits; addEntry and removeEntry keep these in step. A table can chain to a parent: lookups
 * fall through to it and reset folds it in. writeXref writes only entries marked by markWritable
 * or addObject, in offset order, followed by the table and trailer.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.SparseArray;

final class PdfXref {
    /**
     * Highest object number used in this table alone; maxNumber also looks at parents.
     */
    private int nextObjNum = 0;
    /**
     * Set by mergeTrailer from the length of one array entry of the merged trailer.
     */
    private int trailerSize;
    private PdfXref parent;
    private PDFDictionary trailer;

	private static final int[] lk = new int[] { 40, 83, 52, 30, 3 };

    private static final NumberFormat offsetFormat = new DecimalFormat(decodeString(decodeChars("")));

    private static final NumberFormat genFormat = new DecimalFormat(decodeString(decodeChars("")));

    private static final byte[] refSuffix = new byte[] { ' ', 'R' };

    private Set entries; // <XrefEntry>
    private Map entriesByObject; // <PDFObject, XrefEntry>

    /**
     * E.g. object 12 generation 1 has key 12 + 65536 = 65548.
     */
    private SparseArray entriesByKey; // keyed by number + (generation << 16)

    PdfXref() {
	this(null);
    }

    PdfXref(PdfXref parent) {
	this(parent, null);
    }

    /**
     * Copies each entry of orig into a fresh entry bound to this table, putting in the copied
     * object from im where one is recorded, and rebuilds the parent chain the same way. Marks are
     * not copied. With orig null the table is empty.
     */
    PdfXref(PdfXref orig, IdentityMap im) {
	init();
	parent = null;
	trailer = new PDFDictionary();
	if (orig != null) {
	    nextObjNum = orig.nextObjNum;
	    for (Iterator i = orig.entryIterator(); i.hasNext();) {
		XrefEntry xe = (XrefEntry) i.next();
		XrefEntry nxe = new XrefEntry(xe);
		if (im != null) {
		    PDFObject obj = (PDFObject) im.get(xe.getObject());
		    if (obj != null) {
			nxe.setObject(obj);
		    }
		}
		addEntry(nxe);
	    }
	    if (orig.parent != null) {
		parent = new PdfXref(orig.parent, im);
	    }
	}
    }

    /* Highest object number in this table and its parents */
    private int maxNumber() {
	int max = 0;
	for (PdfXref p = this; p != null; p = p.parent) {
	    if (p.nextObjNum > max) {
		max = p.nextObjNum;
	    }
	}
	return max;
    }

    /**
     * An inner class: setObject re-indexes through the enclosing table, so it only updates the
     * table that created the entry. Equality is Object identity, so the entry set holds distinct
     * instances even when numbers match.
     */
    class XrefEntry implements Comparable {
	private int number;

	private int generation;

	/**
	 * Integer.MAX_VALUE for objects added by addObject and not yet written, which sorts them last.
	 */
	private int offset;

	/**
	 * Set when the entry is to be written; cleared by unmarkAll and not carried by the copy
	 * constructor.
	 */
	private boolean marked;

	private PDFObject object;

	XrefEntry(XrefEntry source) {
	    this.number = source.number;
	    this.generation = source.generation;
	    this.offset = source.offset;
	    this.object = source.object;
	}

	XrefEntry(int number, int generation, int offset) {
	    this.number = number;
	    this.generation = generation;
	    this.offset = offset;
	}

	boolean isMarked() {
	    return marked;
	}

	void setMarked(boolean b) {
	    marked = b;
	}

	int getNumber() {
	    return number;
	}

	int getGeneration() {
	    return generation;
	}

	int getOffset() {
	    return offset;
	}

	PDFObject getObject() {
	    return object;
	}

	void setOffset(int offset) {
	    this.offset = offset;
	}

	/**
	 * Removes and re-adds the entry so the object map points from the new object; the object is
	 * made indirect so it is written by reference.
	 */
	void setObject(PDFObject object) {
	    removeEntry(this);
	    this.object = object;
	    object.makeIndirect();
	    addEntry(this);
	}

	public int compareTo(Object o) {
	    return compareTo((XrefEntry) o);
	}

	/**
	 * Orders by offset, then number; e.g. offsets 100 and MAX_VALUE put the written entry first,
	 * and two new entries at MAX_VALUE order 7 before 8.
	 */
	public int compareTo(XrefEntry o) {
	    return offset == o.offset ? number - o.number : offset - o.offset;
	}

	public String toString() {
	    return prefix + Integer.toHexString(System.identityHashCode(this)) + "" + number + "" + generation + ""
		    + object.getClass().toString().substring(object.getClass().toString().lastIndexOf("") + 1) + ""
		    + Integer.toHexString(System.identityHashCode(object)) + "";
	}

	private static final int[] lk = new int[] { 43, 60, 29, 12, 51 };

	/* Obfuscated string, decoded once at class load */
	private static String prefix = decodeString(decodeChars(""));

	/**
	 * A one-char input is XORed with a fixed value first.
	 */
	private static char[] decodeChars(String s) {
	    char[] k = s.toCharArray();
	    if (k.length == 1) k[0] ^= 0x33;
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

    /**
     * Merges the parent table into this one and clears the trailer
     */
    void reset() {
	mergeParent();
	// The trailer object is kept and emptied, so anyone holding it from getTrailer sees it
	// cleared.
	trailer.clear();
    }

    /**
     * The deepest ancestor is merged first, so the parent already holds its own ancestors' entries
     * when they are copied.
     */
    private void mergeParent() {
	if (parent != null) {
	    parent.mergeParent();
	    PdfXref xref = parent;
	    // Cleared before copying so findEntry below checks only this table; entries already here
	    // by number and generation win over the parent's.
	    parent = null;
	    if (xref.nextObjNum > nextObjNum) {
		nextObjNum = xref.nextObjNum;
	    }
	    for (Iterator i = xref.entryIterator(); i.hasNext();) {
		XrefEntry xe = (XrefEntry) i.next();
		if (findEntry(xe.getNumber(), xe.getGeneration()) == null) {
		    addEntry(new XrefEntry(xe));
		}
	    }
	}
    }

    /**
     * Clears marks in this table only, not in parents.
     */
    void unmarkAll() {
	for (Iterator i = entryIterator(); i.hasNext();)
	    ((XrefEntry) i.next()).setMarked(false);
    }

    /**
     * Depth-first walk that calls visit on each object reached; locked children are not entered,
     * and the visited set stops cycles.
     */
    void markReachable(PDFObject obj, IdentitySet visited, int depth) {
	if (obj == null || visited.contains(obj)) {
	    return;
	}
	visited.add(obj);
	obj.visit();
	Iterator i = obj.objectIterator();
	if (i != null) {
	    while (i.hasNext()) {
		PDFObject o = (PDFObject) i.next();
		if (!o.isLocked()) {
		    markReachable(o, visited, depth + 1);
		}
	    }
	}
    }

    /**
     * An object is entered when it is indirect or unlocked, not yet visited, and not a dictionary
     * whose size2 is zero. An indirect object has its entry marked, which may belong to a parent,
     * or gets a new marked entry through addObject. Children that are indirect or unlocked are
     * then walked, so locked direct objects are skipped along with all they contain.
     */
    void markWritable(PDFObject obj, IdentitySet visited, int depth) {
	if (obj != null && (obj.isIndirect() || !obj.isLocked()) && !visited.contains(obj) && !(obj instanceof PDFDictionary && ((PDFDictionary) obj).size2() == 0)) {
	    visited.add(obj);
	    if (obj.isIndirect()) {
		XrefEntry xe = findEntry(obj);
		if (xe != null) {
		    xe.setMarked(true);
		} else {
		    addObject(obj);
		}
	    }
	    Iterator i = obj.objectIterator();
	    if (i != null) {
		while (i.hasNext()) {
		    PDFObject o = (PDFObject) i.next();
		    if (o.isIndirect() || !o.isLocked()) {
			markWritable(o, visited, depth + 1);
		    }
		}
	    }
	}
    }

    /**
     * Writes e.g. "12 0 R"; an object with no entry in the chain throws Error.
     */
    void writeRef(PDFObject obj, OutputStream out) throws IOException {
	XrefEntry xe = findEntry(obj);
	if (xe != null) {
	    PDFNumber.writeInt(xe.getNumber(), out);
	    out.write(' ');
	    PDFNumber.writeInt(xe.getGeneration(), out);
	    out.write(refSuffix);
	} else {
	    throw new Error(strings[15] + obj);
	}
    }

    PDFDictionary getTrailer() {
	return trailer;
    }

    int getTrailerSize() {
	return trailerSize;
    }

    /**
     * Copies every entry into trailer, then records the length of one array entry as trailerSize
     * and removes that key from newtrailer only. That entry must be present or getArray gives
     * null.
     */
    void mergeTrailer(PDFDictionary newtrailer) {
	for (Iterator i = newtrailer.entrySet2().iterator(); i.hasNext();) {
	    Map.Entry me = (Map.Entry) i.next();
	    String key = (String) me.getKey();
	    PDFObject value = (PDFObject) me.getValue();
	    trailer.putEntry(key, value);
	}
	trailerSize = newtrailer.getArray(strings[16]).size();
	newtrailer.removeEntry(strings[16]);
    }

    void setParent(PdfXref parent) {
	this.parent = parent;
    }

    PdfXref getParent() {
	return parent;
    }

    public String toString() {
	return strings[0] + Integer.toHexString(System.identityHashCode(this)) + strings[1] + entriesByObject.size() + strings[2] + parent + "";
    }

    /**
     * An existing entry, possibly a parent's, only has its offset updated; otherwise a new entry
     * without an object is added and nextObjNum rises to number if larger.
     */
    void setEntry(int number, int generation, int offset) {
	XrefEntry xe = findEntry(number, generation);
	if (xe != null) {
	    xe.setOffset(offset);
	} else {
	    xe = new XrefEntry(number, generation, offset);
	    if (nextObjNum < number) {
		nextObjNum = number;
	    }
	    addEntry(xe);
	}
    }

    /**
     * Does nothing if the object already has an entry here or in a parent. The new number is one
     * past the highest in the chain, e.g. this 5 and parent 9 gives 10, with generation 0, offset
     * MAX_VALUE and the mark set.
     */
    void addObject(PDFObject obj) {
	XrefEntry xe = findEntry(obj);
	if (xe != null) {
	    return;
	}
	xe = new XrefEntry(nextObjNum = maxNumber() + 1, 0, Integer.MAX_VALUE);
	xe.setObject(obj);
	xe.setMarked(true);
	addEntry(xe);
    }

    /* If the oldObject exists as an xref entry, the new object replaces it */
    void replaceObject(PDFObject oldobj, PDFObject obj) {
	if (oldobj == obj) {
	    return;
	}
	XrefEntry xe;
	// A reference is looked up by number and generation, and oldobj becomes the stored object so
	// its PDF can be passed on.
	if (oldobj instanceof IndirectReference) {
	    IndirectReference ir = (IndirectReference) oldobj;
	    xe = findEntry(ir.getObjectNumber(), ir.getGeneration());
	    oldobj = xe != null ? xe.getObject() : null;
	} else {
	    xe = findEntry(oldobj);
	}
	// Without an entry nothing changes; otherwise obj takes the replaced object's PDF and the
	// entry points at obj.
	if (xe != null) {
	    if (oldobj != null) {
		obj.setPDF(oldobj.getPDF());
	    }
	    xe.setObject(obj);
	}
    }

    /* A value put in place of an object: the new one takes over the old one's number. */
    void register(PDFObject oldobj, PDFObject obj) {
	replaceObject(oldobj, obj);
    }
    void registerFont(PDFObject oldobj, PDFFont font) {
	register(oldobj, font);
    }
    void cacheFont(PDFDictionary dict, PDFFont font) {
	register(dict, font);
    }
    XrefEntry getReference(PDFObject obj) {
	return findEntry(obj);
    }

    /**
     * Parents are written first, so their objects and tables come before this one's. The array has
     * one slot per number up to the highest in the chain.
     */
    void writeXref(PDF pdf, CountingOutputStream out, EncryptionHandler eh) throws IOException {
	pdf.removeTrailerEntry(strings[7]);
	String[] xrefs;
	if (parent != null) {
	    parent.writeXref(pdf, out, eh);
	}
	xrefs = new String[maxNumber() + 1];
	// Marked entries are written in sorted order, each recording where it starts
	for (Iterator i = entryIterator2(); i.hasNext();) {
	    XrefEntry xe = (XrefEntry) i.next();
	    if (xe.isMarked()) {
		xe.setOffset(out.tell());
		out.write(xe.getNumber() + " " + xe.getGeneration() + strings[4]);
		EncryptionHandler eh2 = null;
		// The handler is set to this object's number and generation, except for the encryption
		// dictionary, which is written with no handler.
		if (eh != null && xe.getObject() != eh.getEncryptDictionary()) {
		    eh2 = eh;
		    eh2.setObject(xe.getNumber(), xe.getGeneration());
		}
		xe.getObject().writeTo(this, out, eh2);
		out.write(strings[8]);
		String s = offsetFormat.format(xe.getOffset()) + " " + genFormat.format(xe.getGeneration()) + strings[10];
		xrefs[xe.getNumber()] = s;
	    }
	}

	// Position where the table starts, written at the end after the trailer.
	int offset = out.tell();
	int lastfree = 0;
	// Empty slots form a free list from the top down: each stores the free number found above it.
	// E.g. with 2 and 5 empty, 5 stores 0, 2 stores 5 and slot 0 stores 2 with generation 65535.
	for (int i = xrefs.length - 1; i > 0; i--) {
	    if (xrefs[i] == null) {
		xrefs[i] = offsetFormat.format(lastfree) + " " + genFormat.format(1) + strings[3];
		lastfree = i;
	    }
	}
	xrefs[0] = offsetFormat.format(lastfree) + " " + genFormat.format(0xffff) + strings[3];
	PDFObject.writeString(strings[11], out);
	PDFObject.writeString(strings[6] + xrefs.length + "\n", out);
	for (int i = 0; i < xrefs.length; i++)
	    PDFObject.writeString(xrefs[i] + strings[9], out);
	PDFObject.writeString(strings[13], out);
	// The size entry is the slot count, i.e. the highest number plus one.
	pdf.setTrailerEntry(strings[7], new PDFNumber(xrefs.length));
	pdf.removeTrailerEntry(strings[5]);
	pdf.writeTrailer(this, out, null);
	PDFObject.writeString(strings[14] + offset + strings[12], out);
    }

	/* Obfuscated strings, decoded once at class load */
	private static String[] strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")) };
    private static char[] decodeChars(String s) {
	char[] k = s.toCharArray();
	if (k.length == 1) k[0] ^= 0x03;
	return k;
    }

    private static String decodeString(char[] x) {
	for (int i = 0, ii = x.length; i < ii; i++) {
	    x[i] ^= lk[i % 5];
	}
	return new String(x).intern();
    }

    private void init() {
	entries = new HashSet();
	entriesByObject = new HashMap();
	entriesByKey = new SparseArray();
    }

    Iterator entryIterator() {
	return entries.iterator();
    }

    /**
     * Sorted snapshot built before iteration, so setOffset during writing does not reorder it.
     */
    Iterator entryIterator2() {
	return new TreeSet(entries).iterator();
    }

    /**
     * Entries without an object are left out of the object map, and number 0 is kept out of the
     * key index.
     */
    private void addEntry(XrefEntry xe) {
	entries.add(xe);
	if (xe.getObject() != null) {
	    entriesByObject.put(xe.getObject(), xe);
	}
	if (xe.getNumber() != 0) {
	    entriesByKey.put(xe.getNumber() + (xe.getGeneration() << 16), xe);
	}
    }

    /**
     * The key slot is set to null rather than removed.
     */
    private void removeEntry(XrefEntry xe) {
	if (entries.contains(xe)) {
	    entries.remove(xe);
	    entriesByObject.remove(xe.getObject());
	    entriesByKey.put(xe.getNumber() + (xe.getGeneration() << 16), null);
	}
    }

    /**
     * The nearest table in the parent chain wins.
     */
    XrefEntry findEntry(PDFObject obj) {
	XrefEntry xe = (XrefEntry) entriesByObject.get(obj);
	if (xe == null && parent != null) {
	    xe = parent.findEntry(obj);
	}
	return xe;
    }

    XrefEntry findEntry(int number, int generation) {
	XrefEntry xe = (XrefEntry) entriesByKey.get(number + (generation << 16));
	if (xe == null && parent != null) {
	    xe = parent.findEntry(number, generation);
	}
	return xe;
    }

}

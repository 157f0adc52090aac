/*
 * Holds an ordered list of PDF objects and writes it as a bracketed PDF array. Items that come in
 * through add, insert or set take on this array's PDF when it has one. Reads through getObject
 * resolve indirect references when asked, and drop any reference that resolves to nothing. lock
 * freezes nested dictionaries and arrays and swaps the list for an unmodifiable view, which is
 * also how isLocked tells the state. copy checks an identity map before building anything.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

class PdfArray extends PDFObject {

   /**
    * An ArrayList while mutable; lock replaces it with an unmodifiable view and isLocked tests for
    * exactly that, so any other List type stored here would read as locked.
    */
   private List items;

   PdfArray(int size) {
      items = new ArrayList(size);
   }

   /**
    * Builds a locked RGB triple, each 0 to 255 channel scaled into 0..1, e.g. red 255 gives 1.0
    * and 128 gives about 0.502.
    */
   PdfArray(Color c) {
      this(3);
      add(new PDFNumber((float)c.getRed()/255f));
      add(new PDFNumber((float)c.getGreen()/255f));
      add(new PDFNumber((float)c.getBlue()/255f));
      lock();
   }

   /**
    * Unlike the colour form, this one and the six-number form leave the array unlocked.
    */
   PdfArray(float a, float b, float c, float d) {
      this(4);
      add(new PDFNumber(a));
      add(new PDFNumber(b));
      add(new PDFNumber(c));
      add(new PDFNumber(d));
   }

   PdfArray(float a, float b, float c, float d, float e, float f) {
      this(6);
      add(new PDFNumber(a));
      add(new PDFNumber(b));
      add(new PDFNumber(c));
      add(new PDFNumber(d));
      add(new PDFNumber(e));
      add(new PDFNumber(f));
   }

   int size() {
      return items.size();
   }

   /**
    * Live iterator over stored elements, unresolved; once locked, its remove throws
    * UnsupportedOperationException.
    */
   Iterator objectIterator() {
      return items.iterator();
   }

   /**
    * Read-only view backed by the list, so later additions show through.
    */
   Collection getItems() {
      return Collections.unmodifiableCollection(items);
   }

   /**
    * Null is rejected; after adding, the item is moved to this array's PDF when the array has one
    * and the item's differs. On a locked array the list add throws first.
    */
   void add(PDFObject item) {
      if (item==null)
        throw new NullPointerException(strings[3]);
      items.add(item);
      if (getPDF()!=null && getPDF()!=item.getPDF())
         item.setPDF(getPDF());
   }

   void insert(int pos, PDFObject item) {
      if (item==null)
        throw new NullPointerException(strings[3]);
      items.add(pos, item);
      if (getPDF()!=null && getPDF()!=item.getPDF())
         item.setPDF(getPDF());
   }

   /**
    * Unlike add, the item is moved to this PDF before the list is changed, so an out-of-range pos
    * still leaves it reassigned.
    */
   PDFObject set(int pos, PDFObject item) {
      if (item==null)
        throw new NullPointerException(strings[3]);
      if (getPDF()!=null && getPDF()!=item.getPDF())
         item.setPDF(getPDF());
      return (PDFObject)items.set(pos, item);
   }

   PDFObject remove(int pos) {
      return (PDFObject)items.remove(pos);
   }

   /**
    * Matching uses each stored element's equals, without resolving references.
    */
   int indexOf(PDFObject item) {
      int size = items.size();
      for (int i=0;i<size;i++)
         if (items.get(i).equals(item))
            return i;
      return -1;
   }

   boolean contains(PDFObject item) {
      return indexOf(item)>=0;
   }

   /**
    * A copy already recorded in im is returned as is. Otherwise super.copy makes the new object;
    * when that is a distinct object, it gets a fresh list of deep copies made through the same
    * map, and add ties each to the new array's PDF. When super.copy hands back this object, the
    * list is shared.
    */
   PDFObject copy(IdentityMap im) {
      PdfArray na = (PdfArray)im.get(this);
      if (na==null) {
         na = (PdfArray) super.copy(im);
         if (na!=this) {
            na.items = new ArrayList(items.size());
            for (int i=0;i<items.size();i++)
               na.add(((PDFObject)items.get(i)).copy(im));
         }
      }
      return na;
   }

   /**
    * New list holding the same element references, so elements are shared with the original.
    */
   PDFObject shallowCopy() {
      PdfArray na = (PdfArray) super.shallowCopy();
      if (na!=this) {
         na.items = new ArrayList(items);
      }
      return na;
   }

   /**
    * An element that is a reference is resolved; if that yields null, a warning goes to stderr
    * unless either system property is set, the element is removed so later indices shift down by
    * one, and null is returned.
    */
   final PDFObject getObject(int i) {
      PDFObject n = (PDFObject)items.get(i);
      if (n!=null && n instanceof IndirectReference) {
         n = ((IndirectReference)n).resolve();
         if (n==null) {
            if (System.getProperty(strings[7])!=null || System.getProperty(strings[4])!=null) {
               // The warning is suppressed when either property is set
            } else
               System.err.println(strings[6]+items.get(i)+strings[5]);
            items.remove(i);
         }
      }
      return n;
   }

   /**
    * The typed getters cast the result of getObject, so a wrong type throws ClassCastException
    * while null passes through.
    */
   final PDFString getString(int i) {
      return (PDFString)getObject(i);
   }

   final PDFName getName(int i) {
      return (PDFName)getObject(i);
   }

   final PDFString getRef(int i) {
      return (PDFString)getObject(i);
   }

   final PDFNumber getNumber(int i) {
      return (PDFNumber)getObject(i);
   }

   final PdfArray getArray(int i) {
      return (PdfArray)getObject(i);
   }

   final PDFNumber getReal(int i) {
      return (PDFNumber)getObject(i);
   }

   final PDFDictionary getDictionary(int i) {
      return (PDFDictionary)getObject(i);
   }

   final PDFStream getStream(int i) {
      return (PDFStream)getObject(i);
   }

   /**
    * Each element is resolved first and a null result is written as NULL. Indirect objects go out
    * as references through the xref table, with a space before every one but the first; direct
    * ones write their own bytes with no separator added here.
    */
   void writeTo(PdfXref objectTable, OutputStream out, EncryptionHandler eh) throws IOException {
      out.write('[');
      for (int i=0;i<items.size();i++) {
       	PDFObject t = (PDFObject)items.get(i);
         if (t instanceof IndirectReference)
        	 t = ((IndirectReference)t).resolve();
         if (t == null)
            t = NULL;
         if (t.isIndirect()) {
            if (i > 0)
               out.write(' ');
            objectTable.writeRef(t, out);
         } else {
            t.writeTo(objectTable, out, eh);
         }
      }
      out.write(']');
   }

   /**
    * Does nothing once locked, since the list is then no longer an ArrayList.
    */
   void trim() {
      if (items instanceof ArrayList) {
        ((ArrayList)items).trimToSize();
      }
   }

   /**
    * Indirect elements are shown by object and generation numbers, taken from the reference or the
    * xref table, or by identity hash when not in the table; direct ones use their toString, and a
    * trailing space is cut.
    */
   public String toString() {
      String ret = "";
      if (isIndirect()) {
         IndirectReference ir = null;
         try {
            // Any failure here, such as having no PDF, falls back to the superclass text.
            PdfXref.XrefEntry xe = getPDF().getObjectTable().findEntry((PDFObject)this);
            ret = super.toString()+""+xe.getNumber()+""+xe.getGeneration()+"";
         } catch(Exception e) {
            ret = super.toString();
         }
      }
      ret += (isLocked()?strings[1]:"");
      for (int i=0;i<items.size();i++) {
         PDFObject t = (PDFObject)items.get(i);
         if (t.isIndirect()) {
            if (t instanceof IndirectReference) {
                ret += ""+((IndirectReference)t).getObjectNumber()+""+((IndirectReference)t).getGeneration()+strings[0];
            } else {
               PdfXref.XrefEntry xe = getPDF()!=null ? getPDF().getObjectTable().findEntry(t) : null;
               if (xe!=null) {
                  ret += ""+xe.getNumber()+""+xe.getGeneration()+strings[0];
               } else {
                  String hexhash = Integer.toHexString(System.identityHashCode(t)); 
                  ret += strings[2]+hexhash+strings[0];
               }
            }
         } else
            ret += t+" ";
      }
      ret = ret.length()>0 && ret.charAt(ret.length()-1)==' ' ? ret.substring(0, ret.length()-1) : ret;
      ret += "";
      return ret;
   }

   /**
    * Returns at once if already locked. Each unlocked element must be a dictionary or an array,
    * which is frozen in turn; an unlocked indirect element throws IllegalStateException and any
    * other unlocked type throws Error. The list is wrapped last, so a failure part way leaves this
    * array unlocked though earlier children may already be frozen.
    */
   void lock() {
      if (isLocked())
         return;
      for (int i=0;i<items.size();i++) {
         PDFObject t = (PDFObject)items.get(i);
         if (!t.isLocked()) {
            if (t.isIndirect())
              throw new IllegalStateException(strings[8]+i+""+t);
            if (t instanceof PDFDictionary)
             ((PDFDictionary)t).makeReadOnly();
            else if (t instanceof PdfArray)
             ((PdfArray)t).lock();
            else
             throw new Error(strings[9]+t.getClass());
         }
      }
      items  = Collections.unmodifiableList(items);
   }

   boolean isLocked() {
      return !(items instanceof ArrayList);
   }

   /**
    * The early return on an array already kept stops cycles. Each IndirectReference is replaced in
    * the list by its resolved object, so later passes see the object itself.
    */
   void collectObjects(IdentitySet kept ) {
      if (kept.contains(this))
         return;
      kept.add(this);
      for(int i=0;i<items.size();i++) {
         PDFObject t = (PDFObject)items.get(i);
         if (t instanceof IndirectReference) {
         	t = ((IndirectReference)t).resolve();
            items.set(i, t);
         }
         t.collectObjects(kept);
      }
   }

   /**
    * Five-entry key used cyclically by char index in decodeString.
    */
   private static final int[] lk = new int[] { 49, 111, 48, 88, 49 };

	/* Obfuscated strings, decoded once at class load */
	private static String[] strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")) };

   /**
    * A one-char input is XORed here with a fixed value before decodeString applies the key.
    */
   private static char[] decodeChars(String s) {
      char[] k = s.toCharArray();
      if (k.length == 1) k[0] ^= 0x31;
      return k;
   }

   /**
    * XORs each char with lk[i % 5], e.g. index 6 uses lk[1], and interns the result so equal texts
    * share one instance.
    */
   private static String decodeString(char[] x) {
      for (int i = 0, ii = x.length; i < ii; i++) {
         x[i] ^= lk[i % 5];
      }
      return new String(x).intern();
   }
}

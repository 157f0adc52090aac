/*
 * Holds a PDF dictionary as a map from interned name strings to PDFObject values, and form classes
 * inherit its methods. putEntry adds values, and getObject and the typed getters resolve indirect
 * references. lookup and findFieldValue search up the chain of parent dictionaries. writeTo
 * serialises the entries between double angle brackets. makeReadOnly locks the dictionary by
 * swapping its map for an unmodifiable view, a swap that isLocked detects.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.IteratorWrapper;
import org.galteza.util.OrderedMap;

/**
 * An "internal" PDFDictionary object
 */

class PDFDictionary extends PDFObject {

    /**
     * This field stays an OrderedMap until makeReadOnly replaces it, and isLocked depends on that
     * change of type.
     */
    private Map entries = new OrderedMap();

    PDFDictionary() {
        super();
    }
    
    PDFDictionary(String msg) {
        this();
        putEntry(strings[3],new PDFName(msg));
    }

    /**
     * Copy everything in the supplied dictionary into this one, and take over its owner
     */
    void mergeFrom(PDFDictionary dictionary) {
        // Entries are copied straight into the map, bypassing putEntry. Copied values therefore
        // keep their own owner, and existing keys are overwritten. The owner is taken over only
        // when the source has one.
        for(Iterator i=dictionary.entries.entrySet().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            entries.put(entry.getKey(),entry.getValue());
        }
        if(dictionary.getOwner()!=null) {
            setOwner(dictionary.getOwner());
        }
    }

    /**
     * A null or empty key, or a null value, throws NullPointerException. Storing NULL removes the
     * key and returns the removed value. Any other value is moved into this dictionary's owner
     * when the owners differ, then stored under the interned key. The call returns the value it
     * replaced, or null.
     */
    PDFObject putEntry(String key,PDFObject value) {
        if(key==null || key.length()==0) {
            throw new NullPointerException(strings[18] + value + strings[19]);
        }
        if(value==null) {
            throw new NullPointerException(strings[20] + key + strings[19]);
        }
        PDFObject old;
        if(value==NULL) {
            old = (PDFObject)entries.remove(key.intern());
        }
        else {
            if(getOwner()!=null && value.getOwner()!=getOwner()) {
                value.setOwner(getOwner());
            }
            old = (PDFObject)entries.put(key.intern(),value);
        }
        return old;
    }

    /**
     * Rename an entry, keeping its value
     */
    void renameEntry(String from, String to) {
        // Only an OrderedMap has replace, so this method needs an unlocked dictionary. A missing
        // key is ignored, and the raw value, with no reference resolved, is kept.
        if(containsKey2(from)) {
            ((OrderedMap)entries).replace(from,to,entries.get(from));
        }
    }

    /**
     * Remove an entry
     */
    final PDFObject removeEntry(String key) {
        return (PDFObject)entries.remove(key);
    }

    /**
     * Locate the key associated with a particular object in the dictionary
     * If the value is not found, null is returned.
     */
    String findKey(PDFObject value) {
        // Values match by identity, either as the stored value or as the target of a stored
        // indirect reference. The first matching key in iteration order is returned.
        for(Iterator i=entries.entrySet().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            Object v = entry.getValue();
            if(v==value || (v instanceof IndirectReference && ((IndirectReference)v).resolve()==value))
                return (String)(entry.getKey());
        }
        return null;
    }

    /* Start of Map interface stuff */

    int size2() {
        return entries.size();
    }

    boolean isEmpty2() {
        return entries.isEmpty();
    }

    void clear() {
        entries.clear();
    }

    boolean containsKey2(String key) {
        return entries.containsKey(key);
    }

    Set keySet2() {
        return entries.keySet();
    }

    /**
     * This is the live entry set, so removing through it changes the dictionary. NamedActionMap
     * relies on this.
     */
    Set entrySet2() {
        return entries.entrySet();
    }
    
    Collection values2() {
        return Collections.unmodifiableCollection(entries.values());
    }

    /**
     * Entries whose key starts with an underscore are skipped, the same ones writeTo leaves out.
     * putEntry rejects empty keys, so charAt cannot fail here.
     */
    Iterator objectIterator() {
        return new IteratorWrapper(entrySet2().iterator()) {
            public Object next() {
                return ((Map.Entry)super.next()).getValue();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
            protected boolean skip(Object obj) {
                String key = (String)((Map.Entry)obj).getKey();
                return key.charAt(0)=='_';
            }
        };
    }

    /**
     * The raw stored value is returned, and an indirect reference is not resolved, unlike
     * getObject.
     */
    PDFObject get2(String key) {
        return (PDFObject)entries.get(key);
    }
    
    /* End of Map interface stuff */
    
    /**
     * Return the object with the given key, resolving an indirect reference.
     * A reference that resolves to the null object is removed and null is returned.
     */
    PDFObject getObject(String key) {
        PDFObject pdfobj = (PDFObject)entries.get(key);
        if(pdfobj instanceof IndirectReference) {
            pdfobj = ((IndirectReference)pdfobj).resolve();
            if(pdfobj==NULL) {
                // The warning goes to standard error unless either of two system properties is
                // set. Either way the dangling entry is removed, so the next call returns null
                // silently.
                if(System.getProperty(strings[5])!=null || System.getProperty(strings[6])!=null) {
                    // Do nothing
                }
                else {
                    System.err.println(strings[7] + entries.get(key) + strings[8]);
                }
                entries.remove(key);
                pdfobj=null;
            }
        }
        return pdfobj;
    }

    /* Typed accessors */

    PDFString getString(String key) {
        // Each typed getter casts the resolved value. A value of another type throws
        // ClassCastException, and a missing key gives null.
        return (PDFString)getObject(key);
    }
    PDFDictionary getDictionary(String key) {
        return (PDFDictionary)getObject(key);
    }
    PDFNumber getNumber(String key) {
        return (PDFNumber)getObject(key);
    }
    PdfArray getArray(String key) {
        return (PdfArray)getObject(key);
    }
    PdfBoolean getBoolean(String key) {
        return (PdfBoolean)getObject(key);
    }
    PDFName getName(String key) {
        return (PDFName)getObject(key);
    }
    PDFStream getStream(String key) {
        return (PDFStream)getObject(key);
    }
    PdfBoolean getReference(String key) {
        return (PdfBoolean)getObject(key);
    }
    
    /**
     * Return the object with the given key as a PDFDictionary, or create it if
     * it does not exist in this dictionary.
     */
    PDFDictionary getOrCreateDictionary(String key) {
        // The new dictionary is read back through getDictionary. If the key already holds
        // something that is not a dictionary, the cast throws.
        if(!containsKey2(key)) {
            putEntry(key,new PDFDictionary());
        }
        return getDictionary(key);
    }

    /**
     * An array of the given length is created only when the key is absent. An existing array is
     * returned whatever its length.
     */
    PdfArray getOrCreateNumber(String key, int length) {
        if(!containsKey2(key)) {
            putEntry(key,new PdfArray(length));
        }
        return (PdfArray)getObject(key);
    }

    /**
     * Return the object with the given key as a PDFAction
     */
    PDFAction getAction2(String key) {
        PDFObject pdfobj = getObject(key);
        if(pdfobj==null)
            return null;

        // When resolve returns a different object, that action replaces the stored entry, so later
        // calls get the same action back.
        PDFAction action = PDFAction.resolve(pdfobj,getOwner());
        if(pdfobj!=action)
            putEntry(key,action);
        return action;
    }

    private static final byte[] openDelimiter = new byte[] { '<','<' };
    private static final byte[] closeDelimiter = new byte[] { '>','>' };
    
    void writeTo(PdfXref table, OutputStream out,EncryptionHandler encrypt) throws IOException {
        byte dictSeparator = entries.size()<3 ? (byte)' ' : (byte)'\n';
        out.write(openDelimiter);
        
        if(!isEmpty2()) {
            for(Iterator i=entries.entrySet().iterator();i.hasNext();) {
                Map.Entry entry=(Map.Entry)i.next();
                String key=(String)entry.getKey();
                PDFObject o=(PDFObject)entry.getValue();
                if(o instanceof IndirectReference) {
                    o = ((IndirectReference)o).resolve();
                }
                // An entry is left out when its resolved value is null, is an empty dictionary, or
                // is a wrapper around NULL, or when its key starts with an underscore.
                if(o == null || (o instanceof PDFDictionary && ((PDFDictionary)o).isEmpty2())
                    || (o instanceof PDFWrapper && ((PDFWrapper)o).getTarget()==NULL)
                    || key.charAt(0)=='_')
                    continue;
                PDFName.writeName(key,out);
                // An indirect object is written as a reference through the xref table, after a
                // space. A direct object writes itself inline.
                if(o.isIndirect()) {
                    out.write(' ');
                    table.writeRef(o, out);
                }
                else {
                    o.writeTo(table, out, encrypt);
                }
            }
        }
        out.write(closeDelimiter);
    }

    public String toString() {
        return describe();
    }

    /**
     * Builds debug text from the base description, the object and generation numbers when this
     * dictionary is indirect, a lock marker, and then each key with its value. Referenced values
     * show their numbers rather than being resolved.
     */
    private String describe() {
        String ret;
        if(isIndirect()) {
            // Any failure in the xref lookup, including a missing owner, falls back to the plain
            // description.
            try {
                PdfXref.XrefEntry xe = getOwner().getObjectTable().findEntry(this);
                ret = super.toString()+""+xe.getNumber()+""+xe.getGeneration()+"";
            }
            catch(Exception e) {
                ret = super.toString();
            }
        }
        else {
            ret = super.toString();
        }
        if(isLocked())
            ret += strings[14];
        ret += "";

        String key;
        PDFObject value;

        for(Iterator i=entries.keySet().iterator();i.hasNext();) {
            key = (String)i.next();
            value = (PDFObject)entries.get(key);
            if(value.isIndirect())
                if(value instanceof IndirectReference) {
                    ret += key + strings[16] + ((IndirectReference)value).getObjectNumber() + "" + ((IndirectReference)value).getGeneration() + strings[15];
                    continue;
                }
                else {
                    PdfXref.XrefEntry xe = null;
                    if(getOwner()!=null) {
                        xe = getOwner().getObjectTable().findEntry(value);
                    }
                    ret += key + "" + value.toString();
                    if(xe!=null) {
                        ret += ""+xe.getNumber()+""+xe.getGeneration()+"";
                    }
                    ret += " ";
                    continue;
                }
            ret += key + "" + value + " ";
        }

        // The last character, which is the trailing space of the final entry, is dropped unless it
        // is an opening parenthesis.
        ret = ret.charAt(ret.length()-1)=='(' ? ret : ret.substring(0,ret.length()-1);
        ret += "";
        return ret;
    }

    /**
     * An existing copy of this dictionary in the identity map is reused. Otherwise, when
     * super.copy returns a new object, that object gets a new map, and each value is copied
     * recursively and stored through putEntry, which moves it into the copy's owner.
     */
    PDFObject copy(IdentityMap map) {
        PDFDictionary ret = (PDFDictionary)map.get(this);
        if(ret==null) {
            ret = (PDFDictionary)super.copy(map);
            if(ret!=this) {
                ret.entries = new OrderedMap();
                for(Iterator i=entries.entrySet().iterator();i.hasNext();) {
                    Map.Entry entry=(Map.Entry)i.next();
                    ret.putEntry((String)entry.getKey(), ((PDFObject)entry.getValue() ).copy(map));
                }
            }
        }
        return ret;
    }

    PDFObject shallowCopy() {
        PDFDictionary ret = (PDFDictionary)super.shallowCopy();
        if(ret!=this) {
            // The copy gets its own new OrderedMap built from these entries, so the copy starts
            // unlocked even when this dictionary is locked.
            ret.entries = new OrderedMap(entries);
        }
        return ret;
    }

    /**
     * A null argument removes the content entry. For text with the fixed prefix, the search starts
     * at index 6 and everything through the first "?>" and any whitespace after it is cut off. The
     * rest is wrapped in a fixed prefix and suffix, encoded, and stored as a stream carrying the
     * two name entries that getContentReader checks. The owner's object table then swaps the old
     * stream for the new one.
     */
    void setContents(String contents) {
        if(contents==null) {
            removeEntry(strings[4]);
            return;
        }
        else if(contents.startsWith(strings[12])) {
            for(int i=6 ; i<contents.length() ; i++) {
                if(contents.charAt(i)=='?' && contents.charAt(i+1)=='>') {
                    i+=2;
                    while(Character.isWhitespace(contents.charAt(i)))
                        i++;
                    contents = contents.substring(i);
                    break;
                }
            }
        }
        String decodedContent = strings[9]+contents+strings[10];
        byte[]b=null;
        try {    
            b=decodedContent.getBytes(strings[11]);
        }
        catch(UnsupportedEncodingException e) {
            // An unsupported encoding is treated as fatal.
            throw new Error(strings[13]);
        }
        PDFStream stream = new PDFStream();
        stream.getDictionary().putEntry(strings[3],new PDFName(strings[4]));
        stream.getDictionary().putEntry(strings[1],new PDFName(strings[2]));
        stream.write3(b);
        PDFObject oldStream = putEntry(strings[4],stream);
        if(getOwner()!=null)
            getOwner().getObjectTable().replaceObject(oldStream,stream);
    }

    /**
     * Returns null unless the stream under the content key carries both name entries with the
     * values setContents writes.
     */
    Reader getContentReader() throws IOException {
        PDFStream stream = getStream(strings[4]);
        if(stream!=null && stream.getDictionary().containsKey2(strings[3]) && stream.getDictionary().containsKey2(strings[1])
                && stream.getDictionary().getName(strings[3]).getName().equals(strings[4])
                && stream.getDictionary().getName(strings[1]).getName().equals(strings[2])) {
            byte[] b = stream.getBuffer();
            return new StringReader(strings[0] + decodeText(b,0,b.length));
        }
        return null;
    }

    /**
     * The charset is chosen from the first byte-order mark or marker found. The scan starts at off
     * and tests at most 100 positions, and never more than len-10: len 50 tests 40 positions,
     * while len 10 or less tests none and throws. The decoded text is cut after the line holding
     * the first marker, or not cut at all if no newline follows it. Everything before the second
     * marker is returned trimmed.
     */
    static String decodeText(byte[] b, int off, int len) throws IOException {
        String charset=null;
        for(int i=off ; i-off<Math.min(100,len-10) ; i++) {
            // These are the UTF-16 big-endian and little-endian byte-order marks, followed by the
            // UTF-8 one.
            if(b[i]==(byte)0xFE && b[i+1]==(byte)0xFF) {
                charset=strings[27];        break;
            }
            else if(b[i]==(byte)0xFF && b[i+1]==(byte)0xFE) {
                charset=strings[21];        break;
            }
            else if(b[i]==(byte)0xEF && b[i+1]==(byte)0xBB && b[i+2]==(byte)0xBF) {
                charset=strings[11];        break;
            }
            else if(b[i]==(byte)'b' && b[i+1]==(byte)'e' && b[i+2]==(byte)'g' && b[i+3]==(byte)'i' && b[i+4]==(byte)'n' && b[i+5]==(byte)'=' && b[i+6]==b[i+7]) {
                charset=strings[23];
                break;
            }
        }
        if(charset==null) 
            throw new IOException(strings[24]);

        String string = new String(b,off,len,charset);
        int obj = string.indexOf(strings[26]);
        if(obj<0)
            throw new IOException(strings[22]);
        String remaining = string.substring(string.indexOf("\n",obj)+1);
        obj = remaining.indexOf(strings[25]);
        if(obj<0)
            throw new IOException(strings[28]);
        return remaining.substring(0,obj).trim();
    }

    /**
     * Unlike mergeFrom, each value goes through putEntry, so NULL removes the key and values move
     * into this dictionary's owner. The source owner is not taken over.
     */
    void putAll(PDFDictionary dictionary) {
        for(Iterator i=dictionary.entries.entrySet().iterator();i.hasNext();) {
            Map.Entry e=(Map.Entry)i.next();
            putEntry((String)e.getKey(),(PDFObject)e.getValue());
        }
    }

    /* Look up an object, but in a heritable way - it works up the chain of
     * inherited dictionaries until one of them contains the key
     */
    final PDFObject lookup(String key) {
        // The walk climbs through the parent key until some dictionary contains the key, and then
        // resolves the value there. A nearer entry hides any in a parent, even when it resolves to
        // NULL and yields null.
        PDFDictionary dictionary=this;
        while(dictionary!=null) {
            if(dictionary.containsKey2(key))
                break;
            dictionary = dictionary.getDictionary(strings[17]);
        }
        return dictionary==null ? null : dictionary.getObject(key);
    }

    PDFDictionary lookupDictionary(String key) {
        return (PDFDictionary)lookup(key);
    }
    PdfArray lookupArray(String key) {
        return (PdfArray)lookup(key);
    }
    PDFName lookupName(String key) {
        return (PDFName)lookup(key);
    }
    PDFNumber lookupNumber(String key) {
        return (PDFNumber)lookup(key);
    }

    /**
     * Find a value in a named sub-dictionary, working up the inherited dictionaries
     * and finally the form. This will only work on forms, form elements and
     * widget annotations.
     */
    PDFObject findFieldValue(String objectType,String fieldName) {
        // At each level the lookup tries a fixed sub-dictionary, then objectType inside it, then
        // fieldName. A missing link or a null result throws, the exception is swallowed, and the
        // search moves up through the parent key. A dictionary with no parent hands the search to
        // the owner's form, and the search stops with null after the form itself.
        if(!(this instanceof WidgetAnnotation || this instanceof FormElement || this instanceof Form)) {
            throw new ClassCastException();
        }
        PDFDictionary dictionary = this;
        while(true) {
            try {
                PDFObject ret = dictionary.
                    getDictionary(strings[29]).
                    getDictionary(objectType).
                    getObject(fieldName);
                if(ret!=null)
                    return ret;
                throw new Exception();
            }
            catch(Exception e) { }
            dictionary = dictionary.containsKey2(strings[17]) ? 
                            dictionary.getDictionary(strings[17]) : 
                            dictionary==dictionary.getOwner().getForm() ?
                                null :
                                (PDFDictionary)dictionary.getOwner().getForm();
            if(dictionary==null)
                break;
        }
        return null;
    }

    /**
     * Locking works depth first. Arrays are locked, dictionaries recurse, and an indirect value or
     * any other kind of unlocked value throws. The map is swapped only after every value has
     * passed, so a failure leaves this dictionary unlocked while some of its children may already
     * be locked.
     */
    void makeReadOnly() {
        if(isLocked())
            return;
        if(containsKey2(strings[4])) {
            getDictionary(strings[4]).makeReadOnly();
        }
        for(Iterator i=entries.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            PDFObject o = (PDFObject)e.getValue();
            if(!o.isLocked()) {
                if(o.isIndirect()) {
                    throw new IllegalStateException(strings[30] + e);
                }
                if(o instanceof PdfArray) {
                    ((PdfArray)o).lock();
                }
                else if(o instanceof PDFDictionary) {
                    ((PDFDictionary)o).makeReadOnly();
                }
                else {
                    throw new Error(strings[31]+o.getClass());
                }
            }
        }
        entries = Collections.unmodifiableMap(entries);
    }

    boolean isLocked() {
        return !(entries instanceof OrderedMap);
    }
    
    /**
     * The entry sets are compared, so insertion order and owner do not affect equality.
     */
    public boolean equals(Object o) {
        if(o instanceof PDFDictionary) {
            return entries.entrySet().equals(((PDFDictionary)o).entries.entrySet());
        }
        return false;
    }

    /**
     * The set check stops repeat visits, including cycles. Indirect references are replaced in the
     * map by their targets, and references to NULL are removed before the values are visited.
     */
    void collectObjects(IdentitySet set) {
        if(set.contains(this))
            return;
        set.add(this);
        for(Iterator i=entries.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            PDFObject o = (PDFObject)e.getValue();
            if(o instanceof IndirectReference) {
                o = ((IndirectReference)o).resolve();
                if(o==NULL) {
                    i.remove();
                }
                else {
                    e.setValue(o);
                }
            }
            o.collectObjects(set);
        }
    }

    private static final char[] xorChars(String msg) {
        char[] chars = msg.toCharArray();
        if(chars.length == 1)
            chars[0]^=0x58;
        return chars;
    }

    // undo the string obfuscation with a repeating five character key
    private static final String decryptString(char[] chars) {
        for(int i=0,j=chars.length;i<j;i++) 
            chars[i] ^= new char[] { 0x06,0x32,0x15,0x1a,0x58 }[i%5];
        return new String(chars).intern();
    }

    /**
     * This constant table supplies the keys and messages indexed by the methods above. It is built
     * once, when the class is initialised.
     */
    private static String[] strings = {
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
    };
}

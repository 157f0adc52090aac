/*
 * Presents a PDFDictionary as a java.util.Map. put writes straight into the dictionary, and the
 * AbstractMap methods read through the entry set, which is a live view of the dictionary's
 * entries. AbstractMap's remove and clear go through the iterator's remove, so subclasses can
 * react to every removal by overriding the preRemove and postRemove hooks. Both hooks do nothing
 * by default.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Map that stores its key/values as entries in a PDFDictionary.
 */
abstract class NamedActionMap extends AbstractMap {

	final PDFDictionary dictionary;
    final PDFObject placeholder;
	private final Set entries;

	NamedActionMap(PDFObject placeholder, PDFDictionary dictionary) {
		this.placeholder = placeholder;
		this.dictionary = dictionary;
		entries = new EntrySet(this,this);
	}
    /**
     * This returns the previous value from putEntry. A key that is not a String or a value that is
     * not a PDFObject throws ClassCastException.
     */
    public Object put(Object key, Object value) {
        return dictionary.putEntry((String)key,(PDFObject)value);
    }
    protected void preRemove(Object key) { }
	protected void postRemove(Object key) { }
    public Set entrySet() { return entries; }

    private static class EntrySet extends AbstractSet {
        private final NamedActionMap map, outer;
		EntrySet(NamedActionMap outer, NamedActionMap map) {
            this.outer = outer;
            this.map = map;
        }
        public int size() {
            return map.dictionary.entrySet2().size();
        }
        public Iterator iterator() {
            return new EntryIterator(map, map.dictionary.entrySet2().iterator());
        }

        private class EntryIterator implements Iterator {
            private final Iterator delegate;
            private final NamedActionMap owner;
            private Object last;
            EntryIterator(NamedActionMap owner, Iterator delegate) {
            	this.owner = owner;
            	this.delegate = delegate;
            }
            public boolean hasNext() {
                return delegate.hasNext();
            }
            public Object next() {
                last = delegate.next();
                return last;
            }
            public void remove() {
				owner.preRemove(last);
                delegate.remove();
				owner.postRemove(last);
                last = null;
            }
        }
    }
}

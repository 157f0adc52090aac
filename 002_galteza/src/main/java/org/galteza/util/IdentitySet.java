package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A Set that keys using <code>System.identityHashCode()</code> &amp;
 * the equality operator rather than using an object's equals and hashCode methods.
 */
public class IdentitySet {

    private Object[] slots;
    private int size;
    private float loadFactor;

    /**
     * Constructs a new IdentitySet using defaults 
     */
    public IdentitySet() {
        this(109, 0.75f);
    }

    /**
     * Constructs a new IdentitySet setting the initial size and
     * load factor for the backing hashtable
     */
    public IdentitySet(int initialsize, float loadfactor) {
        slots = new Object[initialsize];
        size = 0;
        this.loadFactor = loadfactor;
    }

    /**
     * Adds a value to the set
     * @return true if the object was added, false if it already existed
     */
    public boolean add(Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        if (size > slots.length * loadFactor) {
            rehash();
        }
        int h = System.identityHashCode(value);
        if (h < 0) {
            h = - h;
        }
        h = (h % slots.length);

        // use linear probing
        while (slots[h] != null && slots[h] != value) {
            h = (h + 1) % slots.length;
        }
        if (slots[h] == null) {
            slots[h] = value;
            size++;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the specified object is in the set, using
     * the equality operator rather than <code>.equals</code> to determine
     * a match.
     */
    public boolean contains(Object key) {
        if (key == null) {
            throw new NullPointerException(message);
        }

        int h = System.identityHashCode(key);
        if (h < 0) {
            h = - h;
        }
        h = (h % slots.length);

        while (slots[h] != null && slots[h] != key) {
            h = (h + 1) % slots.length;
        }

        return slots[h] == key;
    }

    /**
     * Removes all keys from the set
     */
    public void clear() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        size = 0;
    }

    /**
     * Returns the size of the key collection
     */
    public int size() {
        return size;
    }

    /**
     * Return an iterator over the elements, in no particular order.
     */
    public Iterator iterator() {
        return new ElementIterator();
    }

    // Generic slot-based iterator
    private class ElementIterator implements Iterator {
        private int slot;
        private int expectedCount;

        ElementIterator() {
            expectedCount = size;
            slot = 0;
            while (slot < slots.length && slots[slot] == null) {
                slot++;
            }
        }

        public boolean hasNext() {
            return (slot < slots.length);
        }

        public Object next() {
            if (slot == slots.length) {
                throw new NoSuchElementException();
            }
            if (size != expectedCount) {
                throw new ConcurrentModificationException();
            }
            Object v = slots[slot];
            slot++;
            while (slot < slots.length && slots[slot] == null) {
                slot++;
            }
            return v;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    // Increase the size of the underlying table
    private void rehash() {
        Object[] oldslots = slots;
        slots = new Object[oldslots.length * 2 - 1];
        size = 0;

        for (int i = 0; i < oldslots.length; i++) {
            if (oldslots[i] != null) {
                add(oldslots[i]);
            }
        }
    }

    private static String message = decode(decodeChars(""));

    private static char[] decodeChars(String cc) {
        char[] chars = cc.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= (new int[] { 0x54,0x27,0x45,0x1e,0x3b })[i % 5];
        }
        return new String(chars).intern();
    }
}

package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A map that keys using <code>System.identityHashCode()</code> &amp;
 * the equality operator rather than using a key's equals and hashCode methods.
 */
public class IdentityMap {

    private Object[] slots;
    private int size;
    private float loadFactor;
    private int modCount;
    private boolean closed;

    /**
     * Constructs a new IdentityMap using defaults 
     */
    public IdentityMap() {
        this(109, 0.75f);
    }

    /**
     * Constructs a new IdentityMap setting the initial size and
     * load factor for the backing hashtable
     */
    public IdentityMap(int initialsize, float loadfactor) {
        slots = new Object[initialsize * 2];
        size = 0;
        this.loadFactor = loadfactor;
    }

    /**
     * Put a key-value pair in the map, returning the previous
     * value for the key if there was one. Must be called with a non-null key
     */
    public Object put(Object key, Object value) {
        if (closed) {
            throw new IllegalStateException(messages[0]);
        }
        modCount++;
        if (key == null) {
            throw new NullPointerException(messages[1]);
        }
        if (size * 2 > slots.length * loadFactor) {
            rehash();
        }
        int h = System.identityHashCode(key);
        if (h < 0) {
            h = - h;
        }
        h = (h % slots.length) & (~1);

        // use linear probing
        while (slots[h] != null && slots[h] != key) {
            h = (h + 2) % slots.length;
        }
        if (slots[h] == null) {
            slots[h] = key;
            slots[h + 1] = value;
            size++;
            return null;
        }
        Object nv = slots[h + 1];
        slots[h + 1] = value;
        return nv;
    }

    /**
     * Get a value from the map using the specified key, using
     * the equality operator rather than <code>.equals</code> to determine
     * a match. Returns null for a null key.
     */
    public Object get(Object key) {
        if (key == null) {
            return null;
        }

        int h = System.identityHashCode(key);
        if (h < 0) {
            h = - h;
        }
        h = (h % slots.length) & (~1);

        while (slots[h] != null && slots[h] != key) {
            h = (h + 2) % slots.length;
        }

        return (slots[h] == key ? slots[h + 1] : null);
    }

    /**
     * Returns true if and only if the specified key is present in the map
     */
    public boolean containsKey(Object key) {
        if (key == null) {
            throw new NullPointerException(messages[1]);
        }

        int h = System.identityHashCode(key);
        if (h < 0) {
            h = - h;
        }
        h = (h % slots.length) & (~1);

        while (slots[h] != null && slots[h] != key) {
            h = (h + 2) % slots.length;
        }

        return slots[h] == key;
    }

    /**
     * Removes all keys from the map
     */
    public void clear() {
        if (closed) {
            throw new IllegalStateException(messages[0]);
        }
        modCount = 0;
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

    // Increase the size of the underlying table
    private void rehash() {
        Object[] oldslots = slots;
        slots = new Object[oldslots.length * 2];
        size = 0;

        for (int i = 0; i < oldslots.length; i += 2) {
            if (oldslots[i] != null) {
                put(oldslots[i], oldslots[i + 1]);
            }
        }
    }

    /**
     * Return an iterator over the keys, in no particular order.
     */
    public Iterator keyIterator() {
        return
            new AbstractSlotIterator() {
                Object slot(int slot) {
                    return slots[slot];
                }
            };
    }

    /**
     * Return an iterator over the values, in no particular order.
     */
    public Iterator valueIterator() {
        return
            new AbstractSlotIterator() {
                Object slot(int slot) {
                    return slots[slot + 1];
                }
            };
    }

    // Generic slot-based iterator
    private abstract class AbstractSlotIterator implements Iterator {
        private int slot;
        private int expectedCount;

        AbstractSlotIterator() {
            expectedCount = modCount;
            slot = 0;
            while (slot < slots.length && slots[slot] == null) {
                slot += 2;
            }
        }

        abstract Object slot(int slot);
        public boolean hasNext() {
            return (slot < slots.length);
        }

        public Object next() {
            if (slot == slots.length) {
                throw new NoSuchElementException();
            }
            if (modCount != expectedCount) {
                throw new ConcurrentModificationException();
            }
            Object v = slot(slot);
            slot += 2;
            while (slot < slots.length && slots[slot] == null) {
                slot += 2;
            }
            return v;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public void close() {
        this.closed = true;
    }

    private static String[] messages = new String[] {
        decode(decodeChars("")),
        decode(decodeChars("")),
    };
    private static char[] decodeChars(String cc) {
        char[] chars = cc.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3a;
        }
        return chars;
    }
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= (new int[] { 0x03,0x42,0x64,0x1d,0x3a })[i % 5];
        }
        return new String(chars).intern();
    }
}

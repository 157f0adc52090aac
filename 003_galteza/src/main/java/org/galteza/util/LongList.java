package org.galteza.util;

/**
 * A "primitive" replacement for ArrayList that uses
 * longs directly, instead of wrapping them inside Longs.
  */
public class LongList {

    /**
     * Elements live in vals[0..len); slots past len are spare capacity and may still hold old
     * values after clear() or remove().
     */
    protected long[] vals;
    protected int len;

    /**
      * Constructs a new LongList with a default capacity of 20 elements.
      */
    public LongList() {
        this(20);
    }

    /**
      * Constructs a new LongList with the specified initial capacity.
      */
    public LongList(int size) {
        vals = new long[size];
        len = 0;
    }

    /**
      * Sets an entry in the array
      */
    public void set(int index, long val) {
        // Writing past len extends the list, and skipped slots keep whatever vals already held.
        // For example, set(5, x) on an empty list makes size() return 6.
        if (vals.length<=index) {
            ensureCapacity(index+1);
        }
        vals[index] = val;
        if (index>=len) {
            len = index+1;
        }
    }

    /**
      * Adds an entry to the array at the specified index
      */
    public void add(int index, long val) {
        // Grows when the index lies beyond the array or the array is full, so the one-slot shift
        // below always fits.
        if (vals.length<=index || vals.length==len) {
            ensureCapacity(index+1);
        }
        if (index<len) {
            System.arraycopy(vals, index, vals, index+1, len-index);
        }
        vals[index] = val;
        len = Math.max(len, index) + 1;
    }

    /**
      * Adds an entry to the end of the array
      */
    public void add(long val) {
        if (vals.length==len) {
            ensureCapacity(len + 1);
        }
        vals[len++] = val;
    }

    /**
      * Removes the entry at the specified index and returns it.
      */
    public long remove(int index) {
        long v = vals[index];
        System.arraycopy(vals, index+1, vals, index, len-index-1);
        len--;
        return v;
    }

    /**
      * Returns an entry at the specified index
      */
    public long get(int index) {
        if (index<0 || index>=len) {
            throw new ArrayIndexOutOfBoundsException("value "+index+" not between 0 and "+len);
        }
        return vals[index];
    }

    /**
      * Returns a long[] of all the entries in the list
      */
    public long[] getAll() {
        long[] r = new long[len];
        System.arraycopy(vals, 0, r, 0, len);
        return r;
    }

    /**
      * Removes all the elements from the list
      */
    public void clear() {
        // Only the length is reset; the array keeps its capacity.
        len = 0;
    }

    /**
      * Returns the number of elements in the list.
      */
    public int size() {
        return len;
    }

    private void ensureCapacity(int newSize) {
        long[] old = vals;
        // Grows to at least twice the current length, or to newSize if that is larger, and copies
        // only the len live elements.
        vals = new long[Math.max(len << 1, newSize)];
        System.arraycopy(old, 0, vals, 0, len);
    }

    /**
      * Return all the contained values as a comma-separated string, surrounded
      * in braces. For example "{24,35,95}"
      */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        // The last element is appended after the loop so there is no trailing comma; an empty list
        // gives "{}".
        for (int i=0;i<len-1;i++) {
            sb.append(Long.toString(vals[i]));
            sb.append(",");
        }
        if (len>0) {
            sb.append(Long.toString(vals[len-1]));
        }
        sb.append("}");
        return sb.toString();
    }
}

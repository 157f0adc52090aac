package org.galteza.util;

/**
 * An interface to represent the simplest possible implementation of a map
 * keyed using primitive long's.
 */
public interface LongMap {

    /**
     * See <code>Map.put()</code>
     */
    public Object put(long key, Object value);
    
    /**
     * See <code>Map.get()</code>
     */
    public Object get(long key);
    
    /**
     * See <code>Map.remove()</code>
     */
    public Object remove(long key);

    /**
     * See <code>Map.size()</code>
     */
    public int size();
    
    /**
     * See <code>Map.clear()</code>
     */
    public void clear();

    /**
     * See <code>Map.isEmpty()</code>
     */
    public boolean isEmpty();

    /**
     * See <code>Map.containsKey()</code>
     */
    public boolean containsKey(long key);

    /**
     * Return a array of the keys
     */
    public long[] keyArray();

    /**
     * Close the object, freeing resources.
     */
    public void close();
}

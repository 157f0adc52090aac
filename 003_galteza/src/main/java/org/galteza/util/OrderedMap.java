package org.galteza.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map of objects where the Entries in the set will be in the order they were added
 * (for example, by put()). The Entries are stored in an OrderedSet.
 */
public class OrderedMap extends AbstractMap {

    private Set entries;
    /**
     * index maps each key to its entry in entries, so put finds an existing key without a scan.
     * Both must hold the same entries.
     */
    private Map index;

    /**
     * Create an OrderedMap.
     */
    public OrderedMap() {
        entries = new OrderedSet();
        index = new HashMap();
    }

    /**
     * Returns the live ordered set; the get, containsKey and iteration inherited from AbstractMap
     * all go through it, so they follow insertion order.
     */
    public Set entrySet() {
        return entries;
    }

    /**
     * Put a value for a Key into the OrderedMap. If the key already
     * exists, the corresponding value is replaced but retains its
     * position in the Set. If the key doesn't exist, the key/value pair
     * is added to the end of the set.
     */
    public Object put(Object key, Object value) {
        OrderedEntry se = (OrderedEntry)index.get(key);
        if (se==null) {
            se = new OrderedEntry(key, value);
            entries.add(se);
            index.put(key, se);
            return null;
        } else {
            // An existing key keeps its place; only its value changes.
            return se.setValue(value);
        }
    }

}

package org.galteza.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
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
     * Create an OrderedMap holding the entries of another Map, in its iteration order.
     */
    public OrderedMap(Map map) {
        this();
        putAll(map);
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
        OrderedEntry se = entryFor(key);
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

    /**
     * Rename the key from to to, giving it value, in the place that from held.
     * Returns false, changing nothing, when from is not a key.
     */
    public boolean replace(Object from, Object to, Object value) {
        OrderedEntry old = entryFor(from);
        if (old==null) {
            return false;
        }
        if (entryFor(to)!=old) {
            remove(to);
        }
        OrderedEntry se = new OrderedEntry(to, value);
        List list = OrderedSet.getList((OrderedSet)entries);
        list.set(list.indexOf(old), se);
        OrderedSet.getSet((OrderedSet)entries).remove(old);
        OrderedSet.getSet((OrderedSet)entries).add(se);
        index.remove(from);
        index.put(to, se);
        return true;
    }

    /**
     * The entry of key, or null. remove, clear and an iterator's remove take entries out of the
     * set alone, so an entry still in index counts only while the set holds it.
     */
    private OrderedEntry entryFor(Object key) {
        OrderedEntry se = (OrderedEntry)index.get(key);
        return se!=null && OrderedSet.getSet((OrderedSet)entries).contains(se) ? se : null;
    }
}

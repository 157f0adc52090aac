package org.galteza.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A Set of objects where the Entries in the set will be in the <b>order
 * they were added</b> and the first Entry of this OrderedSet will always
 * be the first element added.
 */
public class OrderedSet extends AbstractSet {

    /**
     * list keeps insertion order and set answers membership; add keeps both holding the same
     * elements.
     */
    private List list;
    private Set set;

    /**
     * Create an OrderedSet.
     */
    public OrderedSet() {
        list = new LinkedList();
        set = new HashSet();
    }

    /**
     * Add the element to the Set. If an element with the same details has
     * already been added, this method will return <code>false</code> and 
     * the return value of <code>size()</code> will not increase. Otherwise,
     * the element will be appended to the OrderedSet.
     */
    public boolean add(Object o) {
        // A duplicate is neither appended nor moved, so it keeps the position of its first add.
        if (!set.contains(o)) {
            list.add(o);
            set.add(o);
            return true;
        } else {
            return false;
        }
    }
        
    public int size() {
        // Taken from set, which never counts a duplicate.
        return set.size();
    }

    public Iterator iterator() {
        return new OrderedSetIterator(this);
    }
    
    /**
     * Gives code in this package access to the backing collections.
     */
    static List getList(OrderedSet o) {
        return o.list;
    }
    static Set getSet(OrderedSet o) {
        return o.set;
    }
}

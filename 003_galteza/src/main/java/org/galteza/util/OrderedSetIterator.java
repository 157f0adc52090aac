package org.galteza.util;

import java.util.Iterator;

/**
 * An Iterator that resides on top of the keys in a
 * {@link OrderedSet OrderedSet}
 */
class OrderedSetIterator implements Iterator {
    private final OrderedSet set;
    private Iterator delegate;
    private Object lastReturned;

    public OrderedSetIterator(OrderedSet set) {
	this.set = set;
	this.delegate = OrderedSet.getList(set).iterator();		
    }
    public boolean hasNext() {
        return delegate.hasNext();
    }
    public Object next() {
        return lastReturned = delegate.next();
    }
    /**
     * Removes from the ordered list, then from the backing set, so both stay in step; next must be
     * called first.
     */
    public void remove() {
	delegate.remove();
	OrderedSet.getSet(set).remove(lastReturned);
    }
}

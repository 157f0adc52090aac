package org.galteza.util;

import java.util.Iterator;

/**
 * A wrapper around another Iterator. Subclasses must implement
 * skip() to filter out elements. Use remove() with caution - it will remove
 * the item last returned by next() in the underlying Iterator, which may 
 * not be the object last returned by next() in this Iterator if one or more
 * objects were filtered.
 */
public abstract class IteratorWrapper implements Iterator {

    private Iterator delegate;
    private Object pending;

    /**
     * Create a wrapper around another Iterator
     */
    public IteratorWrapper(Iterator delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns true if the underlying iterator has more elements that
     * match the requirements of <code>skip()</code>.
     */
    public boolean hasNext() {
        boolean hasNext;
        do {
            if ((hasNext = delegate.hasNext())) {
                pending = delegate.next();
            }
        } while (hasNext && skip(pending));
        return hasNext;
    }

    /**
     * Return the element found by the last call to <code>hasNext()</code>
     * that matches the requirements of <code>skip()</code> 
     */
    public Object next() {
        return pending;
    }

    /**
     * Remove the item last returned by <code>next()</code> from
     * the underlying iterator. Note due to the filtering, this might
     * not be the item that was returned by <code>next()</code> in this
     * Iterator.
     */
    public void remove() {
        delegate.remove();
    }
    
    /**
     * Return true if the item passed in should be ignored, false otherwise
     */
    protected abstract boolean skip(Object obj);

}

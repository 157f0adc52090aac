package org.galteza.util;

import java.util.ListIterator;

/**
 * A Iterator that resides on top of a TypedList,
 * handling type insertion and modification checks.
 */
class TypedListIterator implements ListIterator {
    private final TypedList list;
    private ListIterator delegate;
    private Object lastReturned;

    public TypedListIterator(TypedList list, ListIterator delegate) {
	this.list = list;
	this.delegate = delegate;		
    }
    public void add(Object o) {
	// Each value is checked before it reaches the underlying list, so a rejected value is never
	// inserted.
	list.check(o);
	delegate.add(o);
    }
    public void set(Object o) {
	list.check(o);
	delegate.set(o);
    }
    public void remove() {
	delegate.remove();
	// Runs after the delegate has removed the element, passing the element last returned by next or previous.
	list.postDel(lastReturned);
    }
    public boolean hasNext() {
        return delegate.hasNext();
    }
    public boolean hasPrevious() {
        return delegate.hasPrevious();
    }
    public Object next() {
        return lastReturned = delegate.next();
    }
    public int nextIndex() {
        return delegate.nextIndex();
    }
    public Object previous() {
        return lastReturned = delegate.previous();
    }
    public int previousIndex() {
        return delegate.previousIndex();
    }
}

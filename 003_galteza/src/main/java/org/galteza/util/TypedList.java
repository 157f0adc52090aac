package org.galteza.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A TypedList is a list that can only contain one type of Object, and throws an
 * exception if anything tries to add something thats not of the right "type" to
 * the list. This is designed to wrap a normal List, so you can use any List
 * implementation.
 */
public class TypedList implements List
	{
	/**
	 * Construct a TypedList. The fixed type is specified by "c" - there's no way
	 * this class can know what type of Object should go into the list unless you
	 * tell it
	 */
	public TypedList(Class c, List list)
		{
		this.list = list;
		type = c;
		}

	/**
	 * Check if the given Object is valid for this list.
	 * This is called when adding, and throws a NullPointerException for null
	 * or a ClassCastException if the Object is not of the right type.
	 * You can override this method to allow subclasses.
	 */
	protected void check(Object o) throws ClassCastException
		{
		if (o==null)
			throw new NullPointerException("Can't add null value to this list - needs a "+type);
		// Passes only for the exact class, or when type is among the public member classes from
		// getClasses(); an instance of a subclass alone is rejected.
		if (o.getClass() != type)
			{
			Class[] cs = o.getClass().getClasses();
			for (int i=0;i<cs.length;i++)
				if (cs[i] == type)
					return;
			throw new ClassCastException("Object not instance of "+type);
			}
		}

	/**
	 * Called when an Object is deleted from the list.
	 * This implementation does nothing.
	 */
	protected void postDel(Object o)
		{
		}
	
	public Object set(int index, Object element)
		{
		check(element);
		return list.set(index, element);
		}

	public void add(int index, Object element)
		{
		check(element);
		list.add(index, element);
		}

	public boolean add(Object element)
		{
		check(element);
		return list.add(element);
		}

	public boolean addAll(Collection c)
		{
		// Every element is checked before any is added, so one bad element leaves the list
		// unchanged.
		for (Iterator i = c.iterator(); i.hasNext(); )
			check(i.next());
		return list.addAll(c);
		}

	public boolean addAll(int index, Collection c)
		{
		for (Iterator i = c.iterator(); i.hasNext(); )
			check(i.next());
		return list.addAll(index, c);
		}

	public void clear()
		{
		// postDel sees every element before the list is emptied.
		for (Iterator i = list.iterator(); i.hasNext(); )
			postDel(i.next());
		list.clear();
		}

	public Object remove(int index)
		{
		Object o = list.remove(index);
		postDel(o);
		return o;
		}

	public boolean remove(Object element)
		{
		boolean b = list.remove(element);
		// postDel is called even when the element was not in the list.
		postDel(element);
		return b;
		}
		
	public boolean remove(Collection c)	{
		// Calls List.remove(Object) with the whole collection as a single element.
		return list.remove(c);
	}

	/**
	 * Goes straight to the wrapped list; postDel is not called.
	 */
	public boolean removeAll(Collection c)	{
		return list.removeAll(c);
	}
	
	public boolean retainAll(Collection c)	{
		return list.retainAll(c);
	}

	public boolean isEmpty()	{
		return list.isEmpty();
	}

	public Iterator iterator()
		{
		// Returns the wrapped list's own iterator, not a TypedListIterator.
		return list.listIterator();
		}

	public boolean contains(Object element)	{
		return list.contains(element);
	}

	public boolean containsAll(Collection c)	{
		return list.containsAll(c);
	}

	public boolean equals(Object o)
		{
		return list.equals(o);
		}

	public int size()
		{
		return list.size();
		}

	public Object get(int index)
		{
		return list.get(index);
		}

	public int hashCode()
		{
		return list.hashCode();
		}
	
	public int indexOf(Object element)
		{
		return list.indexOf(element);
		}

	public int lastIndexOf(Object element)
		{
		return list.lastIndexOf(element);
		}

	public ListIterator listIterator()
		{
		return new TypedListIterator(this, list.listIterator());
		}		
		
	public ListIterator listIterator(int index)
		{
		return new TypedListIterator(this, list.listIterator(index));
		}
	
	public Object[] toArray()
		{
		return list.toArray();
		}

	public Object[] toArray(Object[] array)
		{
		return list.toArray(array);
		}

	public List subList(int fromIndex, int toIndex)
		{
		// The view is the wrapped list's own, not a TypedList, so check() does not apply to
		// changes made through it.
		return list.subList(fromIndex, toIndex);
		}

	private List list;
	private Class type;
	}

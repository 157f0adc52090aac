package org.galteza.util;

import java.lang.reflect.Array;

/**
 * Implements a simple double-ended queue using a cyclic buffer.
 *
 */

public class Queue implements Cloneable {
	private int capacity=16;
	private int indexMask=capacity-1;
	private Object elements[];
	private int head;
	private int count;

	public Queue() {
		elements = new Object[capacity];
	}

	/**
	 * Push a new entry on to the queue
	 */
	public void push(Object e) {
		if (count==capacity) {
			Object[] newelements=new Object[capacity<<1];
			int nc=capacity-head;
			System.arraycopy(elements,head,newelements,0,nc);
			if (head!=0) System.arraycopy(elements,0,newelements,nc,count-nc);
			head=0;
			capacity<<=1;
			indexMask=capacity-1;
			elements=newelements;
		}
		elements[(head+count++)&indexMask]=e;
	}

	/**
	 * Add all the elements in the passed object,
	 * which must also be a <tt>Queue</tt>, to
	 * this queue
	 */
	public void pushAll(Queue q) {
		int n=q.size();
		for (int i=0;i<n;i++) {
			push(q.pop());
		}
	}

	/**
	 * Returns an element from a given offset in the queue - not necessarily the first
	 */
	public Object peek(int index) {
		if ((index<0) || (index>=count))
			throw new ArrayIndexOutOfBoundsException(encodedStrings[4]+index+encodedStrings[6]+count+encodedStrings[5]);
		return elements[(head+index) & indexMask];
	}

	/**
	 * Replaces  an element at a given offset in the queue - not necessarily the first
	 */
	public void poke(int index, Object toinsert) {
		if ((index<0) || (index>=count))
			throw new ArrayIndexOutOfBoundsException(encodedStrings[7]+index+encodedStrings[6]+count+encodedStrings[5]);
		elements[(head+index) &indexMask]=toinsert;
	}


	/**
	 * Get the first element
	 */
	public Object pop() {
		if (count==0) throw new ArrayIndexOutOfBoundsException(encodedStrings[3]);
		count--;
		Object e=elements[head];
		head=(head+1)&indexMask;
		return e;
	}

	/**
	 * Add an element to the start of the queue
	 */
	public void unpop(Object e) {
		if (count==capacity) throw new ArrayIndexOutOfBoundsException(encodedStrings[0]);
		count++;
		head=(head+indexMask)&indexMask;
		elements[head]=e;
	}

	/**
	 * Get the last element
	 */
	public Object unpush() {
		if (count==0) throw new ArrayIndexOutOfBoundsException(encodedStrings[1]);
		return elements[(head+(--count))&indexMask];
	}

	/**
	 * Returns <tt>true</tt> if this queue is empty
	 */
	public boolean isEmpty() {
		return count==0;
	}

	/**
	 * Return the current number of elements on the queue
	 */
	public int size() {
		return count;
	}

	/**
	 * Empty this queue of all elements
	 */
	public void clear() {
		count=0;
		head=0;
	}

	/**
	 * Reverse the order of the queue
	 */
	public void reverse() {
		Object[] newelements=new Object[elements.length];
		for (int i=0;i<count;i++) {
			newelements[count-i-1]=peek(i);
		}
		elements=newelements;
		head=0;
	}

	/**
	 * For debugging only - returns a <tt>String</tt> of all the
	 * elements in the queue
	 */
	public String toString() {
		if (count==0) return encodedStrings[2];
		String out="";
		for (int i=0;i<count;i++) {
			out=out+" "+elements[(head+i)&indexMask];
		}
		return ""+out.substring(1)+"";
	}

	/**
	 * Clones this queue, all elements are copied by reference
	 */
	public Object clone() {
		try {
			Queue q=(Queue)super.clone();
			q.elements=(Object[])elements.clone();
			return q;
		} catch (Exception e) {
			return null;
			// If it happens here it's safe to ignore anyway
		}
	}

	/**
	 * Returns an <tt>Object[]</tt> containing all of the elements in this queue 
	 * in the correct order. Like its Collection counterparts, 
	 * this works with arrays that are larger than the underlying queue - the spare
	 * element after the last one is set to <tt>null</tt>.
     */
    public Object[] toArray(Object[] a) {           
		if (a.length<count) {
            a = (Object[])Array.newInstance(
                                a.getClass().getComponentType(), count);
        }
		// Elements from head to the end of the buffer, then any that wrapped round to the start
		int startchunk=(capacity-head<count)?capacity-head:count;
		System.arraycopy(elements,head,a,0,startchunk);
		System.arraycopy(elements,0,a,startchunk,count-startchunk);
       
        if (a.length>count)
            a[count] = null; 

        return a;
    }
	private static char[] encodeChars(String s) {
		char[] chars=s.toCharArray();
		if (chars.length == 1) chars[0]^=0x3e;
		return chars;
	}
	
	private static String decodeString(char[] chars) {
		for (int i=0,len=chars.length;i<len;i++) {
			chars[i]^=(((i%5)==0)?122:
			           ((i%5)==1)?127:
			           ((i%5)==2)?67:
			           ((i%5)==3)?101:
			           62);
		}
		return new String(chars).intern();
	}
	private static String[] encodedStrings={
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    	decodeString(encodeChars("")),
    };
}

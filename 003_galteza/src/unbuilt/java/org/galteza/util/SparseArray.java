package org.galteza.util;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class that maps long indexes to objects, which can be efficient in
 * space and time when the indexes in use are sparsely populated. Keys are
 * stored in a tree with one level per four bits of the key.
 */
public final class SparseArray 
{

	/**
     * The default constructor
     */
	public SparseArray() {
		clear();
	}

	/**
     * Constructor taking a size, which is ignored
     */
	public SparseArray(int size) {
		this();
	}
	
	/**
     * Find an item in the set
     */
	public Object get(long n) {
		SparseNode node;
		int i;
		int level = 0;
		// Leading zero nibbles are shifted away and counted, and the count picks the root, so
		// small keys get short paths. For 0x1A the count is 14, giving roots[14] and then two more
		// levels. Negative keys have a non-zero top nibble and go through roots[0] with all 16
		// levels; 0 itself also walks all 16 levels.
		while (n != 0 && (n & TOP_NIBBLE_MASK) == 0L) {
			n <<= NIBBLE_BITS;
			level++;
		}
		node = roots[level];
		while (true) {
			i = (int)((n >> (LONG_BITS - NIBBLE_BITS)) & NIBBLE_MASK);
			n <<= NIBBLE_BITS;
			level++;
			Object obj = node.objs[i];
			// At the last level the slot holds the stored value; before it, null means the key is
			// absent.
			if (level == LEVELS || obj == null)
				return obj;
			node = (SparseNode)obj;
		}
	}

	/**
     * Add or remove an item in the set
     */
	public void set(long n, Object o) {
	
		SparseNode node;
		int i;
		int level = 0;
		while (n != 0 && (n & TOP_NIBBLE_MASK) == 0L) {
			n <<= NIBBLE_BITS;
			level++;
		}
		node = roots[level];
		while (true) {
			i = (int)((n >> (LONG_BITS - NIBBLE_BITS)) & NIBBLE_MASK);
			n <<= NIBBLE_BITS;
			// count changes only when a slot goes between null and non-null, so overwriting a key
			// keeps the size.
			if (++level == LEVELS) {
				if (o != null && node.objs[i] == null)
					count++;
				else if (o == null && node.objs[i] != null)
					count--;
				node.objs[i] = o;
				return;
			}
			Object obj = node.objs[i];
			if (obj == null) {
				// Intermediate nodes are created along the path even when o is null.
				obj = new SparseNode(this);
				node.objs[i] = (SparseNode)obj;
			}
			node = (SparseNode)obj;
		}
	}
	
	/**
     * Remove the item at the specified index
     */
	public void remove(int n) {
		set(n, null);
	}

	/**
     * Return the number of indices currently in the set
     */
	public int size() {
		return count;
	}

	/**
     * Empty the set
     */
	public void clear() {
		for (int i = 0; i < roots.length; i++) {
			roots[i] = new SparseNode(this);
		}
		count = 0;
	}
	
	/**
     * Return a set containing all used indices for this set.
     */
	public Set keySet() {
		// A TreeSet of Long keeps keys in ascending numeric order, negatives first.
		Set set = new TreeSet();
		for (int i = 0; i < roots.length; i++) {
			SparseNode node = roots[i];
			if (node != null)
				node.keyset(set, 0);
		}
		return set;
	}
	
	/**
	 * Return an array of all keys used in this array, in ascending order.
	 */
	public long[] keyArray() {
		Set set = keySet();
		long[] res = new long[set.size()];
		int i = 0;
		for (Iterator it = set.iterator(); it.hasNext(); ) {
			res[i++] = ((Long)it.next()).longValue();
		}
		return res;
	}
	
	/**
     * Clone this set
     */
	public Object clone() {
		SparseArray a = new SparseArray();
		for (int i = 0; i < roots.length; i++) {
			a.roots[i] = (SparseNode)roots[i].clone();
		}
		a.count = count;
		return a;
	}

	// ---- PRIVATE ----

	private SparseNode[] roots = new SparseNode[FANOUT];
	private int count;

	// Optimization/BitTwiddling stuff
	private static final int LONG_BITS = 64;
	private static final int NIBBLE_BITS = 4;
	private static final int FANOUT = 1<<NIBBLE_BITS;
	/**
	 * 64 / 4 = 16 levels, one nibble each.
	 */
	private static final int LEVELS = LONG_BITS/NIBBLE_BITS;
	private static final long NIBBLE_MASK = FANOUT-1;
	/**
	 * Selects the highest four bits of a long, 0xF000000000000000.
	 */
	private static final long TOP_NIBBLE_MASK = (long)NIBBLE_MASK << (LONG_BITS-NIBBLE_BITS);

	/**
	 * Self-test: stores -3000 to 199999, reads them back through a clone, then checks that size()
	 * matches keySet().
	 */
	public static void main(String[] args)
	{
		int minval = -3000, maxval = 200000;
		SparseArray p;
		p = new SparseArray();
		System.gc();
		Runtime r = Runtime.getRuntime();
		long mem1 = r.totalMemory() - r.freeMemory();
		long t1 = System.currentTimeMillis();
		for (int i = minval; i < maxval; i++) {
			p.set(i, new Integer(i));
		}
		p = (SparseArray)p.clone();
		long t2 = System.currentTimeMillis();
		for (int i = minval; i < maxval; i++) {
			Integer x = (Integer)p.get(i);
			if (x == null || x.intValue() != i)
				throw new Error(x+"!="+i);
		}
		long mem2 = r.totalMemory() - r.freeMemory() - mem1;
		System.out.println("Set Time = "+(t2-t1)+" Get Time = "+(System.currentTimeMillis()-t2)+" Mem="+mem2+" size="+p.size());
		// Lookups of absent keys must return without error.
		p.get(maxval*2);
		p.get(maxval+1);
		Set s = p.keySet();
		if (s.size() != p.size())
			throw new Error(s.size()+" size != "+p.size());
		for (Iterator i = s.iterator(); i.hasNext(); ) {
			Long x = (Long)i.next();
			if (x.intValue() < minval || x.intValue() > maxval)
				throw new Error(x+" not in set");
		}
	}

}

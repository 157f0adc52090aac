package org.galteza.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * The SparseArray class is a map implementation which
 * implements the {@link LongMap} interface. Its internal
 * storage is a structured tree architecture, one level per
 * four bits of the key, rather than a hashed structure.<br><br>
 * 
 * SparseArrays don't strictly support <b>null</b> values, but
 * for practical purposes can be treated as if they do -- it returns
 * null values when queries are returned for values that
 * are "unset". As such, the value <b>null</b> may not appear
 * in a SparseArray, and storing it removes the entry.<br><br>
 * 
 */
public final class SparseArray implements LongMap {

    private static String[] strings = {
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars(""))
    };

    private int size;
    private Block[] roots;
    
    /**
     * Create an empty LongMap
     */
    public SparseArray() {
        roots = new Block[16];
        clear();
    }
    
    /**
     * Create an empty LongMap. The capacity is ignored.
     */
    public SparseArray(int capacity) {
      this();
    }

    private final class Block {
        public final Object[] objs;           // Either null, a Block, or a stored value
        public Block() {
            objs = new Object[16];
        }
        public Object clone() {
            Block b2 = new Block();
            for (int i = 0; i < objs.length; i++) {
                Object o = objs[i];
                if (o != null) {
                    if (o instanceof Block) {
                        b2.objs[i] = ((Block)o).clone();
                    }
                    else {  // its a real value
                        b2.objs[i] = o;
                    }
                }
            }
            return b2;
        }
        
        int collectKeys(long[] all, long key, int n) {
            for (int i = 0; i < objs.length; i++) {
                Object o = objs[i];
                if (o != null) {
                    if (o instanceof Block) {
                        n = ((Block)o).collectKeys(all, key + i << 4, n);
                    }
                    else {
                        all[ n++ ] = key + i;
                    }
                }
            }
            return n;
        }
        
    }

    /**
     * Return the value for a given <tt>key</tt>, or <tt>null</tt> if the entry doesn't exist
     * @param key an array index
     * @return the value mapped to that index 
     * @see #put
     */
    public Object get(long key) {
        int depth;
        for (depth = 0;depth < 16 && (key != 0 && (key & ((long)0xF0000000)<<32) == 0);depth++) {
            key <<= 4;            
        }
        Block b = roots[depth];
        Object o;
        while (true) 
        {
            int trunc = (int)((key >> (60)) & 0xF);
            {
                key <<= 4;
            }
            o = b.objs[trunc];
            depth++;
            if (depth == 16 || o == null) {
                break;
            }
            {
                b = (Block)o;
            }
        }
        return o;
    }
    
    /**
     * Return whether or not a key has data assigned to it.
     * @param key the key to query
     * @return true if that key exists in the SparseArray
     * @see #put
     */
    public boolean containsKey(long key) {
        return get(key) != null;
    }

    /**
     * @param key an array index
     * @param val an object to map against the array index
     */
    public void set(long key, Object val) {
        put(key, val);
    }
    
    /**
     * @param key an array index
     * @param val an object to map against the array index
     * @return the previous object value assigned to that index
     * @see #get
     */
    public Object put(long key, Object val) {
        int depth;
        for (depth = 0;depth < 16 && (key != 0 && (key & ((long)0xF0000000)<<32) == 0);depth++) {
            key <<= 4;            
        }
        Block b = roots[depth];
        Object ret = null;

        while (true) 
        {
            int trunc = (int)((key >> (60)) & 0xF);
            key <<= 4;            
            depth++;
            if (depth == 16) {
                if (val != null && b.objs[trunc] == null) {
                    size++;
                }
                else if (val == null && b.objs[trunc] != null) {
                    size--;
                }
                ret = b.objs[trunc];
                b.objs[trunc] = val;
                break;
            }
            {
                ret = b.objs[trunc];
                if (ret == null) 
                {
                    Block b2 = new Block();
                    b.objs[trunc] = b2;
                    ret = b2;
                }
                b = (Block)ret;    
            }
        }

        return ret;

    }
    
    /** 
     * Remove an entry from the SparseArray
     * @param key the key to query
     * @return the value mapped to that key
     */
    public Object remove( long key )
    {
        return put( key, null );    
    }
    
    /**
     * Does nothing; only exists to satisfy the LongMap interface.
     */
    public void close() {
    }

    /**
     * Return the number of elements in the map
     */
    public int size() {
        return size;
    }

    /**
     * Return whether a map is empty
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Empty the map
     */
    public void clear()
    {
        for (int i = 0; i < roots.length; i++)
        {
            roots[i] = new Block();    
        }
        size = 0;
    }
    
    /**
     * Return an array of all keys in the map. This is much
     * more efficient than keySet().
     */
    public long[] keyArray()
    {
        long[] all = new long[size()];
        int k = 0;
        for (int r = 0; r < roots.length; r++)
        {
            Block b = roots[r];
            if (b != null) {
                k = b.collectKeys(all, 0, k);
            }
        }
        return all;
        
    }
    
    /**
     * Return a Set of all key values
     */
    public Set keySet()
    {
        long[] keys = keyArray();
        Set keySet = new HashSet();
        for (int i = 0; i < keys.length; i++) {
            keySet.add( new Long(keys[i]) );
        }
        return keySet;
    }
    
    /** Return a String representation of the dictionary */
    public String toString() {
        long[] keys = keyArray();
        Arrays.sort( keys );
        String str = "";
        for (int i = 0; i < keys.length; i++) {
            str += keys[i] + "" + get(keys[i]) + " ";
        }
        return keys.length == 0 ? strings[0] : "" + str.substring(0, str.length() - 1) + "";
    }
    
    
    /** Create a standalone SparseArray with copied contents. Although the
     * underlying data is not copied, the tree structure is, so changes to Block
     * contents (objs[] elements) will not change the mapping in any of the
     * instances) */
    public Object clone() {
        SparseArray map2 = new SparseArray();
        for (int i = 0; i < roots.length; i++) {
            map2.roots[i] = (Block)roots[ i ].clone();    
        }
        map2.size = size;
        return map2;
    }
    
    /** The main function is only used for testing the SparseArray class */    
    public static void main(String[] args) {
        Runtime run = Runtime.getRuntime();
        SparseArray lpa = new SparseArray();
        run.gc();
        long bottom = run.totalMemory() - run.freeMemory();
        long now = System.currentTimeMillis();

        for (int i = 0; i < 10000; i++)
        {
            int ix = (int)(Math.random() * 5000) - 2500;
            lpa.set( (long)ix, new Integer(ix) );
        }
        SparseArray lpa2 = (SparseArray)lpa.clone();
        long then = System.currentTimeMillis() - now;
        System.out.println(strings[8] + then + strings[4] + 
                (System.currentTimeMillis() - (now + then)) + strings[9] + 
                (run.totalMemory() - run.freeMemory() - bottom) + strings[3] + 
                lpa2.size());
        Object o1 = lpa.get(20 * 2);
        Object o2 = lpa.get(21);
        then = System.currentTimeMillis();
        long[] keys = lpa.keyArray();
        now = System.currentTimeMillis();
        System.out.println(strings[2] + (now - then) + 
                strings[1] + keys.length );
        if (keys.length != lpa.size())
            throw new Error( keys.length + strings[6] + lpa.size());
            
        /* check that there aren't two identical keys */
            
        for (int j = 0; j < keys.length; j++)
        {
            for (int k = 0; k < keys.length; k++)
            {
                if ((keys[j] == keys[k]) && (j != k))
                    throw new Error(strings[7] + 
                            keys[k] );
            }
        }

        for (int j = 0; j < keys.length; j++)
        {
            if (lpa.get(keys[j]) == null) throw new Error(keys[j] + strings[5]);
        }

    }
    
    private static char[] toScrambledChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x28;
            
        return chars;
    }
    
    private static String unscramble(final char[] chars) {
        char[] out = chars;        
        for (int i = 0, l = out.length; i < l; i++) {
            out[i] ^= (i % 5 == 0) ? 0x62 :
                      (i % 5 == 1) ? 0x22 :
                      (i % 5 == 2) ? 0x23 :
                      (i % 5 == 3) ? 0x30 : 0x28;
        }
        return new String(out).intern();
    }
    

    
}

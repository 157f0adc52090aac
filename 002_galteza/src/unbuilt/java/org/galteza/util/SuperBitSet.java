package org.galteza.util;

/**
 * The SuperBitSet class holds an efficient sequence of bits. Unlike
 * the BitSet class, a SuperBitSet is initialised with a length, and
 * that length can be adjusted without losing any existing information.
 * <p>
 * Unlike BitSet, the SuperBitSet methods <code>get</code> and <code>set</code>
 * strictly observe the indices 0 to <code>length-1</code>, throwing
 * <code>ArrayIndexOutOfBoundsException</code> if trying to access
 * bits outside this range.
 * </p>
 * @see java.util.BitSet
 */
public class SuperBitSet implements Cloneable {

    private static String[] strings = {
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")),
        unscramble(toScrambledChars(""))
    };

    int length;         // Number of bits in here
    int[] bits;         // The bits themselves. bits[0] is the low end!

    /**
     * Construct a new SuperBitSet. The new SuperBitSet will have
     * all the bits initially set to 0.
     */
    public SuperBitSet(final int length) {
        this.length = length;
        bits = new int[(length + 31) / 32];
    }

    /** 
     * Use a bitmask to fill in the SuperBitSet. Useful for
     * encapsulating coordinates as flags
     */
    public void parse(long s) {
        for (int i = 0; i < length && i < 64; i++) {
            if ((s & (1L<<i)) != 0)
                set(i);
        }
    }

    /**
     * Return the length of the BitSet
     */
    public int size() {
        return length;
    }

    /**
     * Clear all bits in the BitSet
     */
    public void clearAll() {
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
    }

    /**
     * Set all bits in the BitSet
     */
    public void setAll() {
        clearAll();
        invert();
    }

    /**
     * Set the bit at position index.
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     * @param index the position of the bit to be set.
     * @see #clear
     * @see #get
     */
    public void set(final int index) {
        if (index < 0 || index >= length)
            throw new ArrayIndexOutOfBoundsException(strings[1] + index + strings[0] + (length -1));
        bits[index >> 5] |= 1 << (index % 32);
    }

    /**
     * Clears the bit at position index.
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     * @param index the position of the bit to be cleared.
     * @see #set
     * @see #get
     */
    public void clear(final int index) {
        if (index < 0 || index >= length)
            throw new ArrayIndexOutOfBoundsException(strings[1] + index + strings[0] + (length-1));
        bits[index >> 5] &= ~(1 << (index % 32));
    }

    /**
     * Returns true if the bit at the index position is set. If
     * the bit at index is currently clear, returns false.
     * @param index the position of the bit to be checked.
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     * @see #set
     * @see #clear
     */
    public boolean get(final int index) {
        if (index < 0 || index >= length)
            throw new ArrayIndexOutOfBoundsException(strings[1] + index + strings[0] + (length-1));
        return (bits[index >> 5] & (1 << (index % 32))) != 0;
    }

    /**
     * Returns true if all bits are set
     */
    public boolean allSet() {
        for (int i = 0; i < length; i++)
            if (!get(i))
                return false;
        return true;
    }
    
    /**
     * Returns true if all bits are clear
     */
    public boolean allClear() {
        for (int i = 0; i < length; i++)
            if (get(i))
                return false;
        return true;
    }

    /**
     * Inverts the bits in the BitSet. Each bit that was set becomes clear, and each
     * bit that was clear becomes set.
     * @see #and
     * @see #or
     * @see #xor
     * @see #andNot
     */
    public void invert() {
        for (int i = 0; i < bits.length; i++) {
            bits[i] = i < length / 32 ? ~bits[i] : i == length / 32 ? ~bits[i] & ((1 << (length % 32)) - 1) : 0;
        }
    }

    /**
     * Ands this BitSet with the specified loset. The result is stored into this
     * BitSet.
     * @param loset The BitSet to use as the And mask.
     * @see #or
     * @see #xor
     * @see #andNot
     * @see #invert
     */
    public void and(final SuperBitSet loset) {
        int l = bits.length < loset.bits.length ? bits.length : loset.bits.length;
        for (int i = 0; i < l; i++) {
            bits[i] &= loset.bits[i];
        }
    }

    /**
     * Ands this BitSet with the inverse of the specified BitSet. The result is
     * stored into this BitSet.
     * @param loset The BitSet to use as the And Not mask.
     * @see #or
     * @see #xor
     * @see #and
     * @see #invert
     */
    public void andNot(final SuperBitSet loset) {
        int l = bits.length < loset.bits.length ? bits.length : loset.bits.length;
        for (int i = 0; i < l; i++) {
            bits[i] &= ~loset.bits[i];
        }
    }

    /**
     * Or's this BitSet with the specified loset. The result is stored into this
     * BitSet.
     * @param loset The BitSet to use as the Or mask.
     * @see #xor
     * @see #and
     * @see #andNot
     * @see #invert
     */
    public void or(final SuperBitSet loset) {
        int l = bits.length < loset.bits.length ? bits.length : loset.bits.length;
        for (int i = 0; i < l; i++) {
            bits[i] |= loset.bits[i];
        }
    }

    /**
     * Xor's this BitSet with the specified loset. The result is stored into this
     * BitSet.
     * @param loset The BitSet to use as the Xor mask.
     * @see #or
     * @see #and
     * @see #andNot
     * @see #invert
     */
    public void xor(final SuperBitSet loset) {
        int l = bits.length < loset.bits.length ? bits.length : loset.bits.length;
        for (int i = 0; i < l; i++) {
            bits[i] ^= loset.bits[i];
        }
    }

    /**
     * Resizes the SuperBitSet to a specified new length. Additional bits
     * are added empty (0). If fewer bits are found, the array is truncated.
     * @param newlength The new length of the SuperBitSet
     */
    public void resize(final int newlength) {
        if (newlength == length) return;
        if (newlength/32 != length/32 || newlength/32 >= bits.length) {
            int[] obits = new int[(newlength + 31) / 32 + 1];
            System.arraycopy(bits, 0, obits, 0, obits.length < bits.length ? obits.length : bits.length);
            bits = obits;
        }
        length = newlength;
        bits[length/32] &= (1 << (length % 32)) - 1;         // Trim off excess bits
    }

    /** 
     * Shift the SuperBitSet around such that the bit at
     * position 0 is moved to position ofs, and any bits
     * moved past the end of the SuperBitSet are
     * rotated round to the front of the SuperBitSet.
     * A positive <code>ofs</code> will rotate to the <i>left</i>.
     */
    public void rot(int ofs) {
        ofs = ofs > 0 ? ofs % length : ofs + length - (ofs / length) * length;
        int[] nbits = new int[bits.length];
        for (int i = 0; i < length; i++) {
            if (get(i))
                nbits[((i + ofs) % length) / 32] |= (1 << ((i + ofs) % length % 32));
        }
        bits = nbits;
    }

    /** 
     * Shift the SuperBitSet around such that the bit at
     * position 0 is moved to position ofs. Bits shifted
     * past either end are dropped, and the space they leave
     * is filled with 0.
     */
    public void shift(final int ofs) {
        int[] nbits = new int[bits.length];
        for (int i = ofs > 0 ? 0 : -ofs; i < (ofs > 0 ? length - ofs : length); i++) {
            if (get(i)) {
                nbits[(i + ofs) / 32] |= (1 << ((i + ofs) % 32));
            }
        }
        bits = nbits;
    }

    /**
     * Returns a copy of a range of bits in this SuperBitSet
     * @param from The start bit (inclusive)
     * @param to The end bit (exclusive)
     * @throws ArrayIndexOutOfBoundsException if <code>from</code> is less than 0,
     *  <code>to</code> is less than <code>from</code>, or <code>to</code> is greater than
     *  the current length of the SuperBitSet
     */
    public SuperBitSet copy(final int from, final int to) {
        if (to < from || from < 0 || to > length) {
            throw new ArrayIndexOutOfBoundsException(strings[4] + from + strings[5] + to + strings[6] + length);
        }
        SuperBitSet copy = new SuperBitSet(to - from);
        for (int i = from; i < to; i++) {
            if (get(i)) {
                copy.set(i - from);
            }
        }
        return copy;
    }

    /**
     * Cuts a range of bits from this SuperBitSet and returns it
     * @param from The start bit (inclusive)
     * @param to The end bit (exclusive)
     * @throws ArrayIndexOutOfBoundsException if <code>from</code> is less than 0,
     *  <code>to</code> is less than <code>from</code>, or <code>to</code> is greater than
     *  the current length of the SuperBitSet
     */
    public SuperBitSet cut(final int from, final int to) {
        if (to < from || from < 0 || to > length) {
            throw new ArrayIndexOutOfBoundsException(strings[4] + from + strings[5] + to + strings[6] + length);
        }
        SuperBitSet copy = new SuperBitSet(to - from);
        for (int i = from; i < length; i++) {
            if (i < to && get(i))
                copy.set(i - from);
            if (i + (to - from) < length) {
                if (get(i + (to - from)))
                    set(i);
                else
                    clear(i);
            }
        }
        resize(length - (to - from));
        return copy;
    }

    /**
     * Pastes the SuperBitSet <code>paste</code> into the current SuperBitSet starting at <code>pos</code>,
     * pushing all bits after <code>pos</code> out of the way.
     * @param paste The SuperBitSet to be pasted
     * @param pos   The bit to paste at (0 for beginning)
     */
    public void paste(final SuperBitSet paste, final int pos) {
        if (pos < 0 || (pos > length)) {
          throw new ArrayIndexOutOfBoundsException(strings[3] + pos + strings[2] + length);
        }
        int newlength = paste.length;
        resize(length + newlength);
        for (int i = length-1; i >= pos + newlength; i--) {
            if (get(i - newlength))
                set(i);
            else
                clear(i);
        }
        for (int i = 0; i < newlength; i++) {
            if (paste.get(i)) 
                set(i + pos);
            else
                clear(i + pos);
        }
    }

    /**
     * Return a hashCode for the SuperBitSet
     */
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < bits.length; i++) {
            h ^= bits[i];
        }
        return h;
    }

    /**
     * Return whether this SuperBitSet is the same as another SuperBitSet
     */
    public boolean equals(final Object o) {
        if (!(o instanceof SuperBitSet))
            return false;
        if (((SuperBitSet)o).length != length)
            return false;
        for (int i = 0; i < length; i++)
            if (((SuperBitSet)o).get(i) != get(i))
                return false;
        return true;
    }

    /**
     * Return whether the given SuperBitSet, which must be at least as
     * long as this one, begins with the bits of this SuperBitSet
     */
    public boolean startsWith(SuperBitSet s) {
        if (s.length < length)
            return false;
        for (int i = 0; i < length; i++)
            if (s.get(i) != get(i))
                return false;
        return true;
    }


    /** 
    * Return the SuperBitSet in String format, highest bit first.
    *
    * @return String Representation of the SuperBitSet
    */
    public String toString() {      
        String tmp = "";
        for (int i = length - 1; i >= 0; i--) {
            tmp += get(i) ? "" : "";
        }
        return "" + tmp + "";
    }


    /**
     * Return an identical SuperBitSet
     */
    public Object clone() {
        Object o = null;
        try {
            o = (SuperBitSet)super.clone();
            ((SuperBitSet)o).bits = (int[])bits.clone();
        }
        catch (CloneNotSupportedException e) {
        }
        return o;
    }

    private static char[] toScrambledChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x31;
            
        return chars;
    }
    
    private static String unscramble(final char[] chars) {
        char[] out = chars;        
        for (int i = 0, l = out.length; i < l; i++) {
            out[i] ^= (i % 5 == 0) ? 0x20 :
                      (i % 5 == 1) ? 0x12 :
                      (i % 5 == 2) ? 0x29 :
                      (i % 5 == 3) ? 0x44 : 0x31;
        }
        return new String(out).intern();
    }    
}

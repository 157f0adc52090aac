package org.galteza.util;

/**
 * A fixed-size set of bits; bit n lives in words[n / 32] at bit n % 32, so bit 37 is bit 5 of
 * words[1].
 */
public class SuperBitSet implements Cloneable {

	/**
	 * Create a bit set that can hold the specified number of bits
	 */
	public SuperBitSet(int bits) {
		this.bits = bits;
		// Rounds up: 33 bits need 2 words.
		this.words = new int[(bits + BITS_PER_INT - 1) / BITS_PER_INT];
	}
	
	/**
	 * Parse the specified long into the bit set
	 */
	public void parse(long flags) {
		// Only sets bits; bits already set stay set. Bit j of flags becomes bit j.
		for (int j = 0; j < bits && j < 64; j++) {
			if ((flags & (1L<<j)) != 0)
				set(j);
		}
	}
	
	/**
	 * Return the number of bits that may be stored in this BitSet
	 */
	public int size() {
		return bits;
	}
	
	/**
	 * Clear all bits in this bit set
	 * @see set
	 */
	public void clearAll() {
		for (int i = 0; i < words.length; i++) {
			words[i] = 0;
		}
	}
	
	/**
	 * Set all bits in this bit set
	 * @see set
	 */
	public void setAll() {
		clearAll();
		invert();
	}
	
	/**
	 * Set the specified bit.
	 * @throws ArrayIndexOutOfBoundsException if the bit number is < 0, or is >= the 
	 *          number of bits for the set
	 */
	public void set(int n) {
		if (n < 0 || n >= bits)
			throw new ArrayIndexOutOfBoundsException("Bit "+n+" is outside range 0-"+(bits-1));
		words[n/BITS_PER_INT] |= (1<<(n%BITS_PER_INT));
	}
	
	/**
	 * Clears the specified bit.
	 * @throws ArrayIndexOutOfBoundsException if the bit number is < 0, or is >= the 
	 *          number of bits for the set
	 */
	public void clear(int n) {
		if (n < 0 || n >= bits)
			throw new ArrayIndexOutOfBoundsException("Bit "+n+" is outside range 0-"+(bits-1));
		words[n/BITS_PER_INT] &= ~(1<<(n%BITS_PER_INT));
	}
	
	/**
	 * Return true if the specified bit number is set, false if its clear.
	 * @throws ArrayIndexOutOfBoundsException if the bit number is < 0, or is >= the 
	 *          number of bits for the set
	 */
	public boolean get(int n) {
		if (n < 0 || n >= bits)
			throw new ArrayIndexOutOfBoundsException("Bit "+n+" is outside range 0-"+(bits-1));
		return (words[n/BITS_PER_INT] & (1<<(n%BITS_PER_INT))) != 0;
	}
	
	/**
	 * True if all bits are set in this bit set
	 */
	public boolean allSet() {
		for (int i = 0; i < bits; i++) {
			if (!get(i))
				return false;
		}
		return true;
	}
	
	/**
	 * True if all bits are clear in this bit set
	 */
	public boolean allClear() {
		for (int i = 0; i < bits; i++) {
			if (get(i))
				return false;
		}
		return true;
	}
	
	/**
	 * Invert all bits in this bit set
	 */
	public void invert() {
		for (int i = 0; i < words.length; i++) {
			words[i] = ~words[i];
			int rem = bits - i * BITS_PER_INT;
			if (rem < BITS_PER_INT)
				words[i] &= rem > 0 ? (1<<rem) - 1 : 0;
		}
	}
	
	/**
	 * A "and" operation on two bit sets - only bits set in both sets will 
	 * be set in the final result
	 */
	public void and(SuperBitSet b2) {
		// The binary operations cover only the words both sets have; words beyond the shorter
		// array keep their values.
		int len = words.length < b2.words.length ? words.length : b2.words.length;
		for (int i = 0; i < len; i++)
			words[i] &= b2.words[i];
	}
	
	/**
	 * A "and-not" operation on two bit sets - only bits set in this set
	 * and not set in the second will be set in the final result.
	 */
	public void andNot(SuperBitSet b2) {
		int len = words.length < b2.words.length ? words.length : b2.words.length;
		for (int i = 0; i < len; i++)
			words[i] &= ~b2.words[i];
	}
	
	/**
	 * A "or" operation on two bit sets - any bits set in either set will be
	 * set in the final result.
	 */
	public void or(SuperBitSet b2) {
		int len = words.length < b2.words.length ? words.length : b2.words.length;
		for (int i = 0; i < len; i++)
			words[i] |= b2.words[i];
	}
	
	/**
	 * A "xor" operation on two bit sets - any bits set in only one of the sets 
	 * will be set in the final result
	 */
	public void xor(SuperBitSet b2) {
		int len = words.length < b2.words.length ? words.length : b2.words.length;
		for (int i = 0; i < len; i++)
			words[i] ^= b2.words[i];
	}
	
	/**
	 * Resize a bit set, bits outside the new bounds will be discarded
	 */
	public void resize(int newbits) {
		if (newbits == bits) return;
		if (newbits/BITS_PER_INT != bits/BITS_PER_INT || newbits/BITS_PER_INT >= words.length) {
			// One spare word keeps words[bits / 32] in range when newbits is a multiple of 32: 64
			// bits get 3 words, and index 2 exists.
			int[] i = new int[(newbits + BITS_PER_INT - 1) / BITS_PER_INT + 1];
			int keep = (newbits + BITS_PER_INT - 1) / BITS_PER_INT;
			System.arraycopy(words, 0, i, 0, keep < words.length ? keep : words.length);
			words = i;
		}
		bits = newbits;
		// Clears every bit at or above the new size in that word, so shrinking drops them; when
		// bits % 32 is 0 the whole word is cleared.
		words[bits / BITS_PER_INT] &= (1<<(bits % BITS_PER_INT)) - 1;
	}
	
	/**
	 * Rotates all bits left by the specified amount
	 */
	public void rot(int rotate) {
		// Brings a negative amount to an equivalent left rotation: with 10 bits, -3 and -13 both
		// give 7.
		int shift = rotate > 0 ? (rotate % bits) : (rotate + bits - (rotate / bits) * bits);
		int[] i = new int[words.length];
		for (int j = 0; j < bits; j++) {
			if (get(j))
				i[(j + shift) % bits / BITS_PER_INT] |= (1<<((j + shift) % bits % BITS_PER_INT));
		}
		words = i;
	}
	
	/**
	 * Shift all bits left or right by the specified amount, leaving bits at the end cleared
	 */
	public void shift(int shift) {
		int[] i = new int[words.length];
		// A positive shift moves bits up and drops the top shift bits; a negative one moves them
		// down and drops the lowest -shift bits.
		for (int j = shift > 0 ? 0 : -shift; j < (shift > 0 ? bits - shift : bits); j++) {
			if (get(j))
				i[(j + shift) / BITS_PER_INT] |= (1<<((j + shift) % BITS_PER_INT));
		}
		words = i;
	}

	/**
	 * Copy a range of bits into a new bit set.
	 * The changes WILL NOT be reflected in this set 
	 * @throws ArrayIndexOutOfBoundsException if from is < 0, to is > the size of the set or to < from
	 */
	public SuperBitSet copy(int from, int to) {
		if (to < from || from < 0 || to > bits) 
			throw new ArrayIndexOutOfBoundsException("bits "+from+" to "+to+" are outside the range 0-"+bits);
		// An empty range gives a set of size 0.
		SuperBitSet b = new SuperBitSet(to-from);
		for (int i = from; i < to; i++) {
			if (get(i))
				b.set(i - from);
		}
		return b;
	}
	
	/**
	 * Cut a range of bits from this set and return them. All subsequent bits will
	 * be shifted left in this set.
	 * @throws ArrayIndexOutOfBoundsException if from is < 0, to is > the size of the set or to < from
	 */
	public SuperBitSet cut(int from, int to) {
		if (to < from || from < 0 || to > bits) 
			throw new ArrayIndexOutOfBoundsException("bits "+from+" to "+to+" are outside the range 0-"+bits);
		SuperBitSet b = new SuperBitSet(to-from);
		// Each bit at i + (to - from) is read before position i is written, and bits from the cut
		// range are saved before being overwritten.
		for (int i = from; i < bits; i++) {
			if (i < to && get(i))
				b.set(i - from);
			if (i + (to-from) < bits) {
				if (get(i + (to-from)))
					set(i);
				else
					clear(i);
			}
		}
		resize(bits - (to - from));
		return b;
	}
	
	/**
	 * Paste the contents of another bit set into this bit set at a specified location
	 * @throws ArrayIndexOutOfBoundsException if the bit to is < 0 or > the size of the set
	 */
	public void paste(SuperBitSet b, int to) {
		if (to < 0 || to > bits) 
			throw new ArrayIndexOutOfBoundsException("bit "+to+" is outside the range 0-"+bits);
		int len = b.bits;
		resize(bits + len);
		// Runs from the top down so each bit is read before it is overwritten. Pasting 3 bits at 2
		// into 8 bits moves bits 2 to 7 up to 5 to 10.
		for (int i = bits - 1; i >= to + len; i--) {
			if (get(i - len))
				set(i);
			else
				clear(i);
		}
		for (int i = 0; i < len; i++) {
			if (b.get(i))
				set(i + to);
			else
				clear(i + to);
		}
	}
	
	/**
	 * Return an int code depending on the contents of this set
	 */
	public int hashCode() {
		int i = 0;
		for (int j = 0; j < words.length; j++)
			i^=words[j];
		return i;
	}

	/**
	 * If the Object is a SuperBitSet of the same size, return true if all the
	 * same bits are set or clear as this set
	 */
	public boolean equals(Object bs) {
		if (!(bs instanceof SuperBitSet))
			return false;
		// Sizes must match; words are compared only up to the shorter array.
		if (((SuperBitSet)bs).bits != bits)
			return false;
		for (int i = 0; i < words.length && i < ((SuperBitSet)bs).words.length; i++) {
			if (((SuperBitSet)bs).words[i] != words[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Return true if the contents of the specified bit set matches this set
	 * at the left.
	 */
	public boolean startsWith(SuperBitSet ss) {
		// This set must be no longer than ss, and its bits 0 to bits-1 must equal those of ss.
		if (ss.bits < bits)
			return false;
		for (int i = 0; i < bits; i++) {
			if (ss.get(i) != get(i))
				return false;
		}
		return true;
		
	}
	
	/**
	 * Return a text representation of this bit set
	 */
	public String toString() {
		String s = "";
		// The highest bit is printed first, so bit 0 is the rightmost character.
		for (int i = bits - 1; i >= 0; i--) 
			s += (get(i) ? "1" : "0");
		return "(" + s + ")";
	}
	
	/**
	 * Clone this set
	 */
	public Object clone() {
		Object b = null;
		// The words array is copied so the clone and the original never share bits.
		try { b = super.clone(); ((SuperBitSet)b).words = (int[])words.clone(); } catch (CloneNotSupportedException _ex) { }
		return b;
	}
	
	private static final int BITS_PER_INT = 32;
	
	int[] words;
	int bits;
	
}

/*
 * Stores one value per attribute number together with a weight, so competing sources can set the
 * same attribute and the heaviest, or the latest of equal weight, wins. A byte index per attribute
 * points into parallel value and weight arrays, with -1 meaning unset, and entries are appended as
 * new attributes first appear. Holders can be cloned and merged by squash, which moves the heavier
 * entries from another holder and empties it.
 */
package org.galteza.report;

/**
  * Holds a weighted value for each attribute number. A value is only replaced by one
  * of equal or greater weight.
  *
  */
final class AttHolder implements Cloneable
{
   private Object[] values;
   private int[] weights;
   private byte[] indices;
   private int size;
   private static String cloneErrorMessage;
   
   public AttHolder() {
      // One slot per attribute number; -1 marks an attribute with no entry.
      indices = new byte[Atts.TOTAL_ATTS];
      for (int i=0;i<indices.length;i++) {
         indices[i] = -1;
      }
      values = new Object[8];
      weights  = new int[values.length];
   }

   /**
    * Equal weight replaces: with weight 5 stored, setting weight 5 overwrites and setting 4 is
    * ignored.
    */
   public void set(int i, Object val, int weight) {
      byte index = indices[i];
      if (index < 0) {
         addEntry(i, val, weight);
      }
      else {
         if (weights[index] <= weight) {
            values[index] = val;
            weights[index] = weight;
         }
      }
   }

   public Object get(int i) {
      byte index = indices[i];
      return (index < 0) ? (Object)null : values[index];
   }

   public int getWeight(int i) {
      byte index = indices[i];
      // Unset attributes report weight 0, which squash uses as the bar to beat.
      return (index < 0) ? 0 : weights[index];
   }

   private void addEntry(int i, Object val, int weight) {
      if (size == values.length) {
         // Grows by half, so capacity goes 8, 12, 18.
         Object[] newvalues  = new Object[values.length + (values.length>>1)];
         System.arraycopy(values, 0, newvalues, 0, values.length);
         int[] newweights = new int[weights.length + (values.length>>1)];
         System.arraycopy(weights, 0, newweights, 0, weights.length);
         weights = newweights;
         values = newvalues;
      }
      indices[i] = (byte)size;
      values[size] = val;
      weights[size] = weight;
      size++;
   }

   public Object clone() {
      try {
         AttHolder clone = (AttHolder)super.clone();
         // The arrays are copied, but the value objects themselves are shared between the clone
         // and the original.
         clone.values  = (Object[])values.clone();
         clone.weights = (int[])weights.clone();
         clone.indices = (byte[])indices.clone();
         return clone;
      }
      catch (CloneNotSupportedException e) {
         throw new Error(cloneErrorMessage);
      }
   }

   /** Copy the entries of other that outweigh those on this, then clear other */
   public void squash(AttHolder other) {
      if (other != null) {
         for (int i=0;i<indices.length;i++) {
            int index = other.indices[i];
            // Only strictly heavier entries are copied, so an entry of weight 0 or less in other
            // is dropped when this holder lacks it.
            if (index >= 0 && other.weights[index] > getWeight(i)) {
               set(i, other.values[index], other.weights[index]);
            }
         }
         for (int i=0;i<other.indices.length;i++) {
            other.indices[i] = -1;
         }
         // Leaves other empty with a fresh capacity of 4, ready for reuse.
         other.values = new Object[4];
         other.weights = new int[4];
         other.size = 0;
      }
   }
   static {
      cloneErrorMessage = decode(toXorChars(""));
   }
   private static char[] toXorChars(String str) {
      char[] c = str.toCharArray();
      if (c.length == 1) c[0] ^= 0x71;
      return c;
 }
   private static String decode(char[] c) {
      for (int i=0,l=c.length;i<l;i++) {
         c[i] = (char)(c[i] ^ ((i%5)==0 ? 22 : (i%5)==1 ? 4 : (i%5)==2 ? 97 : (i%5)==3 ? 17 : 113));
      }
      return new String(c).intern();
 }}

/*
 * Maps each attribute key to a value and an integer weight using parallel arrays. indexes holds
 * each key's slot, or -1 when the key is unset, and values and weights hold the slot contents. set
 * overwrites regardless of weight, while squash takes only heavier entries from another store and
 * then empties it. clone copies all three arrays.
 */
package org.galteza.report;

final class AttributeStore implements Cloneable {
    private Object[] values;
    private int[] weights;
    /**
     * Signed so that -1 can mark an unset key; slot numbers are cast from count to byte.
     */
    private byte[] indexes = new byte[Atts.TOTAL_ATTS]; // must be signed
    private int count;

    public AttributeStore() {
        for(int i=0;i<indexes.length;i++)
            indexes[i] = -1;
        values = new Object[8];
        weights = new int[values.length];
    }

    /*
     * Store "value" with weight "weight" against "key", reusing the key's
     * slot if it already has one.
     */
    public final void set(final int key, final Object value, final int weight) {
        final byte index = indexes[key];
        if(index<0) {
            addEntry(key, value, weight);
        } else {
            values[index] = value;
            weights[index] = weight;
        }
    }

    public final Object get(final int key) {
        final byte index = indexes[key];
        if(index<0)
            return null;
        else 
            return values[index];
    }

    public final int getWeight(final int key) {
        final byte index = indexes[key];
        if(index<0)
            return 0;
        else
            return weights[index];
    }

    private void addEntry(final int key, final Object value, final int weight) {
        if(count==values.length) {
            // Capacity grows by half each time, 8 to 12 to 18; the weights growth below reads
            // values.length before values is replaced, so both arrays stay the same length.
            Object[] nv = new Object[values.length + ( values.length >> 1 )];
            System.arraycopy(values, 0, nv, 0, values.length);
            int[] nw = new int[weights.length + ( values.length >> 1 )];
            System.arraycopy(weights, 0, nw, 0, weights.length);
            weights = nw;
            values = nv;
        }
        indexes[key] = (byte) count;
        values[count] = value;
        weights[count] = weight;
        count ++;
    }

    public Object clone() {
        try {
            AttributeStore as = (AttributeStore) super.clone();
            as.values = (Object[]) values.clone();
            as.weights = (int[]) weights.clone();
            as.indexes = (byte[]) indexes.clone();
            return as;
        } catch (CloneNotSupportedException c) {
            throw new Error("AARGH!");
        }       
    }

    /* Copies every entry of "other" that outweighs the entry for the same key
     * in this store, then empties "other".
     */
    public void squash(final AttributeStore other) {
        if(other==null) 
            return;
        for(int i=0;i< indexes.length;i++) {
            final byte index = other.indexes[i];         
            // A key unset here has weight 0, and equal weights keep this store's value, so only
            // strictly heavier entries win.
            if(index>=0 && other.weights[index]>getWeight(i)) {
                set(i, other.values[index], other.weights[index]);
            }
        }
        // Afterwards other reads as empty for every key, with a capacity of 4.
        for(int i=0;i<other.indexes.length;i++)
            other.indexes[i] = -1;
        other.values = new Object[4];
        other.weights = new int[4];
        other.count=0;
    }

}

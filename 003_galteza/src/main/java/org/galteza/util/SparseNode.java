package org.galteza.util;

import java.util.Set;

/**
 * A Node objects contain either pointers to other Nodes or data, 
 * and are used by {@link SparseArray SparseArray}s
 */
final class SparseNode {
    public final Object[] objs;
    private final SparseArray owner;
    
    public SparseNode(SparseArray owner) {
	this.owner = owner;
	// Sixteen slots per node, so each level of the tree holds four bits of the index.
	objs = new Object[16];
    }
    
    /**
     * Child nodes are copied deeply; stored values are shared with the original.
     */
    public Object clone() {
	SparseNode sn = new SparseNode(owner);
	for (int i=0; i<objs.length; i++) {
	    Object o = objs[i];
	    if (o != null) {
		if (o instanceof SparseNode) {
		    sn.objs[i] = ((SparseNode)o).clone();
		} else {
		    sn.objs[i] = o;
		}
	    }
	}
	return sn;
    }

    /**
     * Each child level shifts the position left four bits: slot 3, then slot 5 below it, gives key
     * 53.
     */
    public void keyset(Set set, long pos) {
	for (int i=0; i<objs.length; i++) {
	    Object o = objs[i];
	    if (o != null) {
		if (o instanceof SparseNode) {
		    ((SparseNode)o).keyset(set, (pos+i)<<4);
		} else {
		    set.add(new Long(pos+i));
		}
	    }
	}
    }
}

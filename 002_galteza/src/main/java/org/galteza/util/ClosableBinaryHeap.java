/*
 * Keeps long-keyed values in an AVL-style binary search tree. put walks down from the root
 * comparing keys and attaches a new Node as a leaf. rebalance then walks back up through every
 * ancestor and rotates any node whose subtrees differ in height by two. Node heights are cached
 * and recomputed lazily: changing a child marks the node stale, and recomputing a height marks its
 * parent stale. getClosedClone flattens the tree into heap-ordered arrays (root at index 1,
 * children at 2p and 2p+1), which ImmutableLongMap searches without nodes.
 */
package org.galteza.util;

/**
 * A {@link LongMap} stored as a self-balancing binary tree. Entries cannot be removed.
 * {@link #getClosedClone} returns an immutable copy of the map backed by arrays.
 */
public class ClosableBinaryHeap implements LongMap {
    private Node root;
    /**
     * Number of distinct keys; it rises only when put adds a new node, not when it replaces a
     * value.
     */
    private int count;

    /**
     * Tree node linked both ways; the setters keep parent pointers in step with child links, which
     * rebalance relies on to walk upward and to find which side of a parent to reattach to.
     */
    private final class Node {
        public long key;
        public Object val;
        private Node parent, left, right;
        // cached height of this subtree, 0 means it has to be recalculated
        private byte height;

        public Node(long key,Object val) {
            this.key=key;
            this.val=val;
            this.height=1;
        }
    
        /**
         * Recomputes only when the cache was cleared, as one more than the taller child, recursing
         * into stale children; recomputing also clears the parent's cache so the change moves
         * upward the next time the parent is asked. Example: children of heights 2 and 1 give 3.
         */
        public byte height() { 
            if (height==0) {
                byte leftheight = left==null ? 0 : left.height();
                byte rightheight = right==null ? 0 : right.height();
                height = (byte) ((leftheight>rightheight ? leftheight : rightheight)+1);
                if (parent!=null) parent.height=0; // clear parent's height
            }
            return height; 
        }
        /**
         * Right height minus left height; insertion keeps it within -1..+1 except briefly at -2 or
         * +2, which rebalance then repairs.
         */
        public int balance() { 
            byte leftheight = left==null ? 0 : left.height();
            byte rightheight = right==null ? 0 : right.height();
            return rightheight-leftheight;
        }
        public Node left() { return left; }
        public Node right() { return right; }
        public Node parent() { return parent; }
        /**
         * Clearing this node's own cached height makes the next height() call rebuild it from the
         * new child.
         */
        public void setLeft(Node node) { this.left=node; if (node!=null) node.parent=this; height=0; }
        public void setRight(Node node) { this.right=node; if (node!=null) node.parent=this; height=0; }
        /**
         * Detaches from any parent and points the enclosing map's root here; used when a rotation
         * lifts a node to the top.
         */
        public void setAsRoot() { this.parent=null; ClosableBinaryHeap.this.root=this; }
        public String toString() { 
            return nodeStrings[3] + key + nodeStrings[0] + val + nodeStrings[2] + height() + ( balance()==-2 ? nodeStrings[4] : balance()==+2 ? nodeStrings[1] : "") + "";
        }

        private static String[] nodeStrings={
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            };
        // restore the stored message strings
        private static char[] prepare(String s) { 
            char[] cs=s.toCharArray(); 
            if (cs.length == 1) cs[0]=(char)(cs[0] ^ 0x5e); 
            return cs;
        }
        private static String decode(char[] cs) {
            for (int i=0,j=cs.length;i<j;i++) { 
                int key;
                switch (i%5) {
                    case 0: key=46; break;
                    case 1: key=97; break;
                    case 2: key=77; break;
                    case 3: key=107; break;
                    default: key=94; break;
                }
                cs[i]=(char)(cs[i] ^ key); 
            }
            return new String(cs).intern();
        }
    }

    /**
     * Returns the previous value when the key already exists, leaving count unchanged and skipping
     * rebalancing, and returns null when a node is added.
     */
    public Object put(long key, Object value) { 
        if (root==null) {
            root=new Node(key,value);
            count++;
            return null;
        }
        Node parent=root;
        for (;;) {
            if (key<parent.key) {
                Node left=parent.left();
                if (left==null) {
                    parent.setLeft(new Node(key,value));
                    break;
                } else {
                    parent=left;
                }
            } else if (key>parent.key) {
                Node right=parent.right();
                if (right==null) {
                    parent.setRight(new Node(key,value));
                    break;
                } else {
                    parent=right;
                }
            } else {
                Object ret=parent.val;
                parent.val=value;
                return ret;
            }
        }
        // The new leaf's parent can be off by at most one, so checking starts at its grandparent;
        // the walk continues to the root so each ancestor's cached height is refreshed.
        rebalance(parent.parent());
        count++;
        return null;
    }

    /**
     * Walks from node to the root; the parent is saved first because a rotation changes node's
     * parent link.
     */
    private void rebalance(Node node) {
        while (node!=null) {
            // make a note of which node we're going to investigate next
            Node next=node.parent();

            Node newroot=null;
            // if this node is imbalanced, do a rotation
            if (node.balance()==-2) {
                // Example: inserting 3, 2, 1 gives 3 with left child 2 with left child 1; at 3 the
                // balance is 0-2=-2 and 2 has -1, so 2 is lifted with 3 as its right child, and
                // 2's old right subtree moves under 3 on the left.
                if (node.left().balance()==-1) {
                    // left-left imbalance
                    Node x=node.left();
                    Node y=node;
                    Node a=x.left();
                    Node b=x.right();
                    Node c=y.right();

                    x.setRight(y);
                    y.setLeft(b);
                    newroot=x;
                } else if (node.left().balance()==1) {
                    // left-right imblance
                    Node x=node;
                    Node y=node.left();
                    Node z=node.left().right();
                    Node a=y.left();
                    Node b=z.left();
                    Node c=z.right();
                    Node d=x.right();

                    // Example: inserting 3, 1, 2 puts 2 as right child of 1; 2 becomes the subtree
                    // top with 1 on its left and 3 on its right, while its old children b and c go
                    // to 1's right and 3's left.
                    y.setRight(b);
                    x.setLeft(c);
                    z.setLeft(y);
                    z.setRight(x);
                    newroot=z;
                }
            } else if (node.balance()==+2) {
                // Mirror of the left cases: a single rotation when the right child leans right,
                // and a double rotation through the right child's left child when it leans left.
                if (node.right().balance()==+1) {
                    // right-right imbalance
                    Node x=node.right();
                    Node y=node;
                    Node a=y.left();
                    Node b=x.left();
                    Node c=x.right();

                    x.setLeft(y);
                    y.setRight(b);
                    newroot=x;
                } else if (node.right().balance()==-1) {
                    // right-left imblance
                    Node x=node;
                    Node y=node.right();
                    Node z=node.right().left();
                    Node a=x.left();
                    Node b=z.left();
                    Node c=z.right();
                    Node d=y.right();

                    y.setLeft(c);
                    x.setRight(b);
                    z.setRight(y);
                    z.setLeft(x);
                    newroot=z;
                }
            }
            // The rotated subtree must hang where node was: as the map root when node had no
            // parent, otherwise on whichever side of next held node.
            if (newroot!=null) {
                // replacing this node so update parent
                if (next==null) {
                    newroot.setAsRoot();
                } else if (next.left()==node) {
                    next.setLeft(newroot);
                } else if (next.right()==node) { 
                    next.setRight(newroot);
                }
            }
            node=next;
        }
    }

    /**
     * Binary search from the root; returns null both for a missing key and for a key stored with a
     * null value.
     */
    public Object get(long key) { 
        if (root!=null) {
            Node parent=root;
            for (;;) {
                if (key<parent.key) {
                    Node left=parent.left();
                    if (left==null) {
                        break;
                    } else {
                        parent=left;
                    }
                } else if (key>parent.key) {
                    Node right=parent.right();
                    if (right==null) {
                        break;
                    } else {
                        parent=right;
                    }
                } else {
                    return parent.val;
                }
            }
        }
        return null;
    }

    /**
     * A key mapped to null therefore reports false.
     */
    public boolean containsKey(long key) {
        return get(key)!=null;
    }

    public int size()            { return count; } 
    public boolean isEmpty()     { return count==0; } 

    public Object remove(long key) { 
        throw new UnsupportedOperationException(lookupStrings[2]);
    }
    /**
     * Drops the whole tree at once; the map can be filled again afterwards.
     */
    public void clear() { root=null; count=0;}
    public void close() { 
        throw new UnsupportedOperationException(lookupStrings[1]);
    }

    /**
     * Sizes the arrays as 2 to the tree height so every position down to the deepest leaf fits. A
     * tree of height 3 uses indices 1 to 7 in an array of 8, with index 0 unused. An empty tree
     * gets length 2 so that index 1 can hold the empty marker.
     */
    public LongMap getClosedClone() {
        // Calculate the array size we need
        int len = root==null ? 2 : (int) Math.pow(2,root.height());
        long[] keys=new long[len];
        Object[] vals=new Object[len];
        fillArrays(1,root,keys,vals);
        return new ImmutableLongMap(keys,vals,count);
    }

    /**
     * Writes node at pos and its children at 2*pos and 2*pos+1. An absent child inside the array
     * gets Long.MIN_VALUE as an end marker, while slots below that marker keep their default zero
     * key and null value.
     */
    private void fillArrays(int pos, Node node, long[] keys, Object[] vals) {
        if (node==null) {
            if (pos<keys.length) {
                keys[pos]=Long.MIN_VALUE;
            }
            return;
        }
        keys[pos]=node.key;
        vals[pos]=node.val;
        fillArrays(pos*2,node.left(),keys,vals);
        fillArrays(pos*2+1,node.right(),keys,vals);
    }

    /**
     * Prints the tree sideways to standard output, one node per line.
     */
    public void dump() {
        System.out.println();
        if (root==null) {
            System.out.println(lookupStrings[3]);
        } else {
            dumpNode(root,0);
        }
        System.out.println();
    }

    /**
     * Visits the right subtree, then the node, then the left subtree, indenting two more columns
     * per level, so larger keys print higher and the root sits at the left margin.
     */
    private void dumpNode(Node node,int tab) {
        String tabstring=lookupStrings[4];
        if (node==null) return;
        dumpNode(node.right(),tab+2);
        System.out.println(tabstring.substring(0,tab) + node);
        dumpNode(node.left(),tab+2);
    }

    public long[] keyArray() {
        throw new UnsupportedOperationException(lookupStrings[0]);
    }

    /**
     * Read-only map over the arrays from getClosedClone; it searches by index arithmetic instead
     * of node links, and every mutating method except close throws.
     */
    private static class ImmutableLongMap implements Cloneable,LongMap {
        ImmutableLongMap(long[] keys, Object[] values,int count) {
            this.keys=keys;
            this.values=values;
            this.count=count;
        }

        public Object put(long key, Object value) { 
            throw new UnsupportedOperationException(closedStrings[1]);
        }
        public Object remove(long key) { 
            throw new UnsupportedOperationException(closedStrings[2]);
        }
        public void clear() { 
            throw new UnsupportedOperationException(closedStrings[0]);
        }
        public void close() { /* Already closed */ }
        /**
         * Moves to 2*pos+1 when the stored key is smaller and to 2*pos when it is larger, stopping
         * once the index passes the array end. Example with root key 5 at index 1: looking up 7
         * goes to index 3, and looking up 2 goes to index 2.
         */
        public Object get(long key) { 
            int pos=1;
            while (pos < keys.length) { 
                if (keys[pos]==key) return values[pos];
                if (keys[pos]<key)  pos += pos + 1;
                else                            pos += pos;
            }
            return null;
        }

        /**
         * Returns the keys in ascending order, count of them, by an in-order walk of the array
         * layout.
         */
        public long[] keyArray() {
            long[] okeys=new long[count];
            fillKeys(okeys,1,0);
            return okeys;
        }

        /**
         * opos is the next free slot in okeys and is returned so each recursive call continues
         * where the previous one stopped. Recursion stops at the array end, at the end marker, or
         * when okeys is full.
         */
        private int fillKeys(long[] okeys,int pos,int opos) { 
            if (pos<keys.length && opos<okeys.length && keys[pos]!=Long.MIN_VALUE) {
                opos=fillKeys(okeys,pos*2,opos);
                okeys[opos++]=keys[pos];
                opos=fillKeys(okeys,pos*2+1,opos);
            }
            return opos;
        }
        public int size()            { return count; } 
        public boolean isEmpty()     { return count==0; } 
        /**
         * Same descent as get, but a key found with a null value counts as absent.
         */
        public boolean containsKey(long key) { 
            int pos=1;
            while (pos < keys.length) { 
                if (keys[pos]==key) return values[pos]!=null;
                if (keys[pos]<key)  pos += pos + 1;
                else                pos += pos;
            }
            return false;
        }
        public Object clone() { 
          try {
            return super.clone();
          } catch (CloneNotSupportedException e) { return null; }
        }

        private long[] keys;
        private Object[] values;
        private int count;

        private static String[] closedStrings={
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            };
        // restore the stored message strings
        private static char[] prepare(String s) { 
            char[] cs=s.toCharArray(); 
            if (cs.length == 1) cs[0]=(char)(cs[0] ^ 0x71); 
            return cs;
        }
        private static String decode(char[] cs) {
            for (int i=0,j=cs.length;i<j;i++) { 
                int key;
                switch (i%5) {
                    case 0: key=102; break;
                    case 1: key=3; break;
                    case 2: key=113; break;
                    case 3: key=103; break;
                    default: key=113; break;
                }
                cs[i]=(char)(cs[i] ^ key); 
            }
            return new String(cs).intern();
        }
    }

    private static String[] lookupStrings={
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        };
    // restore the stored message strings
    private static char[] prepare(String s) { 
        char[] cs=s.toCharArray(); 
        if (cs.length == 1) cs[0]=(char)(cs[0] ^ 0x3e); 
        return cs;
    }
    private static String decode(char[] cs) {
        for (int i=0,j=cs.length;i<j;i++) { 
            int key;
            switch (i%5) {
                case 0: key=109; break;
                case 1: key=32; break;
                case 2: key=90; break;
                case 3: key=7; break;
                default: key=62; break;
            }
            cs[i]=(char)(cs[i] ^ key); 
        }
        return new String(cs).intern();
    }
}

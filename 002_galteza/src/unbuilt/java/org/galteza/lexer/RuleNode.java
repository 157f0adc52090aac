/*
 * A node of a grammar graph matched by recursive descent over a char array: OR tries left then
 * right, ADJ matches right from where left ended, SEQ repeats its single child greedily between
 * min and max times, and LIT defers to a LiteralMatcher. Nodes can form cycles, closed later
 * through setChildren, which is why toString guards re-entry. After a node matches, its
 * RuleHandler gets the node's name and matched text; there is no backtracking, so the first
 * success at each choice stands and handlers also hear matches that an enclosing node later
 * discards.
 */
package org.galteza.lexer;

final class RuleNode {
    private final int kind;
    private RuleNode left, right;
    private int min, max;
    private LiteralMatcher lit;

    public static final int OR = 1;
    public static final int SEQ = 2;
    public static final int ADJ = 3;
    public static final int LIT = 4;

    private RuleHandler rh;
    private Escaper e;
    private String cbname;
    private boolean inToString;

    /**
     * Creates a childless node for a rule that refers back to itself; setChildren fills it in once
     * the rest exists.
     */
    RuleNode(int kind) {
        this.kind = kind;
    }

    RuleNode(RuleNode left, RuleNode right, int kind, LiteralMatcher lit) {
        this.left = left;
        this.right = right;
        this.kind = kind;
        this.lit = lit;
    }
    
    void setChildren(RuleNode left, RuleNode right) {
        this.left = left;
        this.right = right;
    }

    public static RuleNode or(RuleNode left, RuleNode right) {
        return new RuleNode(left, right, OR, null);
    }

    public static RuleNode adj(RuleNode left, RuleNode right) {
        return new RuleNode(left, right, ADJ, null);
    }

    public static RuleNode seq(RuleNode node, int min, int max) {
        // Wrapping a SEQ multiplies its bounds in place: seq(seq(x,1,3),2,2) yields one node
        // matching x 2 to 6 times, and the argument node itself is changed and returned.
        if (node.kind == SEQ) {
            // Multiply out repeated sequences
            node.min *= min;
            node.max *= max;
            return node;
        } else {
            RuleNode rule = new RuleNode(node, null, SEQ, null);
            rule.min = min;
            rule.max = max;
            return rule;
        }
    }

    public static RuleNode lit(LiteralMatcher lit) {
        return new RuleNode(null, null, LIT, lit);
    }
    
    public static RuleNode lit(String str) {
        return new RuleNode(null, null, LIT, new LiteralMatcher(str));
    }

    public String toString() {
        String s = "";
        // A node reached again while printing itself prints a placeholder, so cyclic grammars
        // terminate.
        if (inToString) {
            return strings[2]; // Deal with infinitely recursive grammar.
        }
        inToString = true;
        if (kind == OR) {
            s += ""+left+strings[1]+right+"";
        } else if (kind == ADJ) {
            s += ""+left+strings[3]+right+"";
        } else if (kind == SEQ) {
            s += ""+left+strings[0]+min+""+max+"";
        } else {
            s += lit.toString();
        }
        inToString = false;
        return s;
    }

    public void setCallBack(String name, RuleHandler rh) {
        setCallBack(name, rh, null);
    }
        
    public void setCallBack(String name, RuleHandler rh, Escaper e) {
        this.cbname = name;
        this.rh = rh;
        // The Escaper is copied down through the subtree so nested literals unescape too; a null
        // leaves any earlier Escaper in place.
        if (e != null) {
            setEscaper(e);
        }
    }

    private void setEscaper(Escaper e) {
        this.e = e;
        if (left != null) {
            left.setEscaper(e);
        }
        if (right != null) {
            right.setEscaper(e);
        }
    }

    /* See if this string at least starts with this rule, and return 
     * the number of characters matched, or -1. */
    public int parse(String str) {
        // Starting at 0, the end position from matchAt equals the number of chars matched.
        return matchAt(str.toCharArray(), 0);
    }

    /* See if the input matches this rule at the given position, and return 
     * the position just past the match, or -1. */
    private final int matchAt(char[] str, int start) {
        int len;
        if (kind == OR) {
            // OR
            len = left.matchAt(str, start);
            // Right is tried only when left fails.
            if (len<0 && right != null)
                len = right.matchAt(str, start);
        } else if (kind == ADJ) {
            // ADJ
            len = left.matchAt(str, start);
            if (len>=0 && right != null) {
                // len is already an absolute position, so right starts where left ended.
                len = right.matchAt(str, len);
            }
        } else if (kind == SEQ) {
            // SEQ
            len = start;
            int p, n = 0;
            // Takes as many copies as match, up to max, and never gives any back; a child that
            // matches empty input repeats until max.
            while (n < max && (p=left.matchAt(str,len))>=0) {
                n++;
                len = p;
            }
            // Fewer than min copies fails the whole node, as with min 1 and no copy.
            if (n<min)
                len = -1;
        } else {
            // Literal
            if (e != null) {
                len = lit.match(str, start, str.length-start, e);
            } else {
                len = lit.match(str, start, str.length-start);
            }
            // LiteralMatcher returns a length, converted here to the absolute end position.
            if (len>=0)
                len = len + start;
        }
        if (len>=0 && rh != null) {
            // The handler receives the text from start to len, passed through unescape when an
            // Escaper is set.
            rh.match(cbname, (e==null) ? new String(str,start,len-start) : e.unescape(new String(str,start,len-start)));
        }
        return len;
    }

// Decoding of the string table
    
    private static char[] xorChars(String str) {
        // A one-character string has its single char XORed with the fifth key before xorToString
        // runs.
        char[] temp = str.toCharArray();
        if (temp.length == 1)
            temp[0] ^= 121;
        return temp;
    }
    
    /**
     * XORs each char with one of five keys picked by index mod 5, then interns the result.
     */
    private static String xorToString(char[] temp) {
        for(int i=0, n=temp.length; i<n; i++) {
            int c;
            switch(i % 5) {
            case 0:
                c = 16;
                break;
            case 1:
                c = 23;
                break;
            case 2:
                c = 117;
                break;
            case 3:
                c = 115;
                break;
            default:
                c = 121;
            }
            temp[i] = (char)(temp[i] ^ c);
        }
        final String result = new String(temp);
        return result.intern();
    }
    
    private static String[] strings = new String[] {
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars(""))
    };
    
}

/*
 * Builds grammar trees whose nodes match text from a given position and return the position after
 * the match, or -1 on failure. OR takes the first alternative that matches, ADJ matches its two
 * children one after the other, SEQ repeats its child between min and max times, and LIT defers to
 * a CharMatcher. Matching is greedy and never backtracks. A node with a handler reports its
 * matched text each time it succeeds, even if an enclosing rule later fails.
 */
package org.galteza.lexer;

final class RuleNode {

    private final int type; 
    
    public final static int OR = 1;
    public final static int SEQ = 2;
    public final static int ADJ = 3;
    public final static int LIT = 4;
    
    private RuleNode left,right;
    private int min,max;

    private CharMatcher matcher;
    
    private RuleHandler handler;
    private Escaper escaper;
    private String name;
    private boolean visiting;
        
    RuleNode(int type) {
        this.type = type;
    }
    
    RuleNode(RuleNode left,RuleNode right,int type,CharMatcher matcher) {
        this.left = left;
        this.right = right;
        this.type = type;
        this.matcher = matcher;
    }
    
    void setChildren(RuleNode left,RuleNode right) {
        this.left = left;
        this.right = right;
    }
    
    public static RuleNode or(RuleNode left,RuleNode right) {
        return new RuleNode(left,right,OR,null);
    }
    
    public static RuleNode adj(RuleNode left,RuleNode right) {
        return new RuleNode(left,right,ADJ,null);
    }
    
    /**
     * Repeating a repetition multiplies the bounds, so (x){2,3} repeated {2,2} becomes (x){4,6};
     * the copy keeps the callback settings.
     */
    public static RuleNode seq(RuleNode node,int min,int max) {
        if (node.type == SEQ) {
            RuleNode copy = new RuleNode(node.left,null,SEQ,null);
            copy.min = node.min * min;
            copy.max = node.max * max;
            copy.name = node.name;
            copy.handler = node.handler;
            copy.escaper = node.escaper;
            return copy;
        }
        else {
            RuleNode repeat = new RuleNode(node,null,SEQ,null);
            repeat.min = min;
            repeat.max = max;
            return repeat;
        }
    }
    
    public static RuleNode lit(CharMatcher matcher) {
        return new RuleNode(null,null,LIT,matcher);
    }
    
    public static RuleNode lit(String matcher) {
        return new RuleNode(null,null,LIT,new CharMatcher(matcher));
    }
    
    public String toString() {
        String pre = "";
        // The visiting flag stops printing from looping forever on a node that appears inside
        // itself.
        if (this.visiting) {
            return "{RECURSIVE}";
        }
        this.visiting = true;
        String ret;
        if (type == OR) {
            ret = "(" + left + " OR " + right + ")";
        }
        else if (type == ADJ) {
            ret = "(" + left + " THEN " + right + ")";
        }
        else if (type == SEQ) {
            ret = "(" + left + "){" + min + "," + max + "}";
        }
        else {
            ret = matcher.toString();
        }        
        this.visiting = false;
        return ret;
    }

    public void setCallBack(String name,RuleHandler handler) {
        setCallBack(name,handler,null);
    }
    
    public void setCallBack(String name,RuleHandler handler,Escaper escaper) {
        this.name = name;
        this.handler = handler;
        if (escaper != null) setEscaper(escaper);
    }
    
    /**
     * Pushes the escaper down the whole subtree so nested literals can treat escape sequences as
     * single characters.
     */
    private void setEscaper(Escaper escaper) {
        this.escaper = escaper;
        if (left != null) left.setEscaper(escaper);
        if (right != null) right.setEscaper(escaper);
    }
    
    /**
     * Matching is anchored at the start but need not consume the whole string; the caller compares
     * the result with the length.
     */
    public int parse(String target) {
        return matchAt(target.toCharArray(),0);
    }
    
    // Returns the position after the match, or -1 if this node does not match at pos
    private final int matchAt(char[] charArgs,int pos) {        
        
        int ret;
        
        if (this.type == OR) {
            ret = this.left.matchAt(charArgs,pos);
            if (ret < 0 && this.right != null) {
                ret = this.right.matchAt(charArgs,pos);
            }
        }
        else if (this.type == ADJ) {
            ret = this.left.matchAt(charArgs,pos);
            if (ret >= 0 && this.right != null) {
                ret = this.right.matchAt(charArgs,ret);
            }
        }
        else if (this.type == SEQ) {
            int count = 0;
            int start = pos;
            int p = pos;
            int x;
            // Greedy: for "aa", [a]{0,5} followed by 'a' fails, because the repetition takes both
            // characters and nothing is given back. A child that matches empty text still counts,
            // so the loop then ends only at max.
            while (count < this.max && (x = this.left.matchAt(charArgs,p)) >= 0) {
                p = x;
                count++;
            }
            ret = (count < this.min)?-1:p;
        }
        else if (this.escaper != null) {
            ret = this.matcher.match(charArgs,pos,charArgs.length - pos,this.escaper);
            if (ret >= 0)  ret += pos;
        }
        else {
            ret = this.matcher.match(charArgs,pos,charArgs.length - pos);
            if (ret >= 0)  ret += pos;
        }
        // The handler gets the matched span, unescaped when an escaper is set.
        if (ret >= 0 && this.handler != null) {
            this.handler.match(this.name,
                escaper==null?
                    new String(charArgs,pos,ret-pos):
                    escaper.unescape(new String(charArgs,pos,ret-pos)));
        }
        return ret;
    }
}

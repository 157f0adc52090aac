/*
 * Holds the edges, line extents and line number of one laid-out box, copying them from a
 * LayoutBox.Box the first time any getter or moveBy needs them and then dropping the reference to
 * the box. From then on every read and change works on the private fields only, so moveBy shifts
 * this copy and never the source box. union merges two wrappers on the same line into a fresh
 * wrapper whose edges cover both.
 */
package org.galteza.report;

import org.galteza.pdf2.LayoutBox;

final class LayoutBoxWrapper {
    /**
     * Source of the values until the first load and null afterwards; each accessor tests it to see
     * whether a copy is still pending.
     */
    private LayoutBox.Box box;
    /**
     * Top lies above bottom, since getHeight is top minus bottom; lineTop and lineBottom give the
     * vertical extent of the box's text line.
     */
    private float left, right, top, bottom, lineTop, lineBottom;
    private int lineNumber;

    /**
     * Leaves box null, so no getter ever loads, and every field stays zero until union fills it.
     */
    public LayoutBoxWrapper() {} // only used for union

    public LayoutBoxWrapper(LayoutBox.Box box) {
        this.box=box;
    }

    public String toString() {
        // getLeft is evaluated before any field is read, so its load fills lineTop, lineBottom and
        // lineNumber before they are appended directly.
        return strings[6] + getLeft() + strings[4] + getTop() + strings[3] + getRight() + strings[1] + getBottom() + strings[0] + lineTop + strings[5] + lineBottom + strings[2] + lineNumber;
    }

    /**
     * Copies every value in one step and clears box, so later calls skip the copy.
     */
    private void load() {
        left=box.getLeft();
        right=box.getRight();
        top=box.getTop();
        bottom=box.getBottom();
        lineTop=box.getLineTop();
        lineBottom=box.getLineBottom();
        lineNumber=box.getLineNumber();
        box=null;
    }

    public float getLeft() {
        if (box!=null) {
            load();
        }
        return left;
    }

    public float getRight() {
        if (box!=null) {
            load();
        }
        return right;
    }

    public float getTop() {
        if (box!=null) {
            load();
        }
        return top;
    }

    public float getBottom() {
        if (box!=null) {
            load();
        }
        return bottom;
    }

    public float getWidth() {
        if (box!=null) {
            load();
        }
        return right-left;
    }

    public float getHeight() {
        if (box!=null) {
            load();
        }
        return top-bottom;
    }

    public float getLineNumber() {
        if (box!=null) {
            load();
        }
        return lineNumber;
    }

    /**
     * Move this layout box by dx,dy, and reduce its line number by <code>lines</code>
     */
    public void moveBy(float dx,float dy,int lines) {
        // Loading first matters: shifting before the copy would add to zeros that a later load
        // would overwrite.
        if (box!=null) {
            load();
        }
        left+=dx;
        right+=dx;
        top+=dy;
        bottom+=dy;
        lineTop+=dy;
        lineBottom+=dy;
        lineNumber-=lines;
    }

    /**
     * Produce a new LayoutBox whose bounds are the union of the two existing
     * LayoutBoxes. This only works if they both are on the same line number;
     * otherwise it returns null. If the first is null, the second is returned.
     */
    public static LayoutBoxWrapper union(LayoutBoxWrapper a,LayoutBoxWrapper b) {
        // Both sides are loaded before the null check because the merge reads fields directly; b
        // is dereferenced unguarded, so it must not be null.
        if (a!=null&&a.box!=null) {
            a.load();
        }
        if (b.box!=null) {
            b.load();
        }
        if (a==null) {
            // Returns b itself rather than a copy, so a later moveBy on the result also moves b.
            return b;
        }
        if (b.lineNumber==a.lineNumber) {
            // Example: a spanning left 10, right 50, bottom 100, top 120 and b spanning 30, 80,
            // 95, 115 give left 10, right 80, bottom 95, top 120.
            LayoutBoxWrapper c = new LayoutBoxWrapper();
            c.left = (a.left<b.left)?a.left:b.left;
            c.bottom = (a.bottom< b.bottom)?a.bottom:b.bottom;
            c.right = (a.right>b.right)?a.right:b.right;
            c.top = (a.top>b.top)?a.top:b.top;
            // Line extents come from b alone, not from combining both boxes.
            c.lineTop = b.lineTop;
            c.lineBottom = b.lineBottom;
            c.lineNumber = a.lineNumber;
            return c;
        }
        // Boxes on different lines give null, which callers must handle.
        return null;
    }

    /**
     * Labels used only by toString, built once when the class initialises.
     */
    private static String[] strings={charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars(""))
    };
    private static char[] stringToChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 'G';
        }
        return c;
    }
    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * result.
     */
    private static String charsToString(char[] c) {
        char[] cs = c;
        for (int i = 0, n = cs.length; i < n; i++) {
            char j;
            switch(i%5) {
                case 0:
                j = 'f';
                break;
                case 1:
                j = 'd';
                break;
                case 2:
                j = '9';
                break;
                case 3:
                j = '|';
                break;
                default:
                j = 'G';
                break;
            }
            cs[i] ^= j;
        }
        return (new String(cs)).intern();
    }

}

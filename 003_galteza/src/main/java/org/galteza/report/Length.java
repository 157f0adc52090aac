/*
 * Holds a float length and a unit code, which is 0 when not given; toString adds "%" for 2, "em"
 * for 3 and "ex" for 4, so 12 with type 3 prints "12.0em".
 */
package org.galteza.report;

/**
 * A length value together with its unit type
 */
class Length {
    public float val;
    public byte type;
    final private ElementStyle parent;

    public Length(final ElementStyle parent, final float val) {
        this.parent = parent;
        this.val = val;
    }

    public Length(final ElementStyle parent, final float val, final byte type) {
        this.parent = parent;
        this.val = val;
        this.type = type;
    }

    public String toString() {
        return "" + val +  (type==2 ? "%": (type==3 ? "em" : (type==4 ? "ex" : "") ));
    }
}

package org.galteza.graph;

import org.galteza.util.SuperBitSet;

/**
 * The standard box shape - drawn as a series of {@link Face} shapes. 
 */
class Box extends Canvas {

    /**
     * Bit indices into a Style's grid bits. Pie also uses them.
     */
    static final int FACE_0 = 0;
    static final int FACE_1 = 1;
    static final int FACE_2 = 2;
    static final int FACE_3 = 3;
    
    /**
     * Create a new Box with the specified corners.
     * @param id the GraphElement id of the object
     * @param point0 the first corner
     * @param point1 the second corner
     * @param style The {@link Style} to use
     */
    public Box(String id, Point point0, Point point1, Style style) {
        BoundingBox bb = new BoundingBox(point0, point1);
        // Grid control bitmasks, derived from the grid bits of the given style.

        SuperBitSet topBase = new SuperBitSet(4);
        SuperBitSet leftRight = new SuperBitSet(4);
        SuperBitSet frontBack = new SuperBitSet(4);
        
        SuperBitSet topLine = new SuperBitSet(4);
        SuperBitSet horizLine = new SuperBitSet(4);
        SuperBitSet vertLine = new SuperBitSet(4);
        
        // Each test only sets bits, so the masks are unions and the order of the four tests does
        // not matter.
        if (style.getGridBits().get(FACE_3)) {
            frontBack.set(FACE_3);
            frontBack.set(FACE_1);
            horizLine.set(FACE_3);
            vertLine.set(FACE_1);
        }
        if (style.getGridBits().get(FACE_1)) {
            leftRight.set(FACE_3);
            leftRight.set(FACE_1);
            horizLine.set(FACE_1);
            vertLine.set(FACE_3);
        }
        if (style.getGridBits().get(FACE_0)) {
            topBase.set(FACE_0);
            topBase.set(FACE_1);
            topBase.set(FACE_2);
            topBase.set(FACE_3);
            horizLine.set(FACE_0);
            vertLine.set(FACE_0);
            leftRight.set(FACE_0);
            frontBack.set(FACE_0);
        }
        if (style.getGridBits().get(FACE_2)) {
            topLine.set(FACE_0);
            topLine.set(FACE_1);
            topLine.set(FACE_2);
            topLine.set(FACE_3);
            horizLine.set(FACE_2);
            vertLine.set(FACE_2);
            leftRight.set(FACE_2);
            frontBack.set(FACE_2);
        }

        // In these names the middle digit is reversed: 0 means max Y and 1 means min Y. So p000 is
        // (minX, maxY, minZ).
        Point p000 = new Point(bb.getMinX(), bb.getMaxY(), bb.getMinZ());
        Point p100 = new Point(bb.getMaxX(), bb.getMaxY(), bb.getMinZ());
        Point p110 = new Point(bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
        Point p010 = new Point(bb.getMinX(), bb.getMaxY(), bb.getMaxZ());
        Point p001 = new Point(bb.getMinX(), bb.getMinY(), bb.getMinZ());
        Point p101 = new Point(bb.getMaxX(), bb.getMinY(), bb.getMinZ());
        Point p111 = new Point(bb.getMaxX(), bb.getMinY(), bb.getMaxZ());
        Point p011 = new Point(bb.getMinX(), bb.getMinY(), bb.getMaxZ());

        // setGridBits is called on this copy, not on the caller's style.
        Style cstyle = (Style)style.clone();
        // Only the top, the front (max Z) and the right (max X) faces are built. A face is skipped
        // when the box has no extent along one of its two axes.
        if (point0.x() != point1.x() && point0.z() != point1.z()) {
            cstyle.setGridBits(horizLine);
            add(new Face(id + "Top", p010, p000, p100, p110, cstyle));
        }
        
        if (point0.y() != point1.y()) {
            // We have to have a height to be able to do either of these walls.
            if (point0.x() != point1.x()) {
                cstyle.setGridBits(frontBack);
                add(new Face(id + "Frt", p010, p110, p111, p011, cstyle));
            }
            if (point0.z() != point1.z()) {
                cstyle.setGridBits(leftRight);
                add(new Face(id + "Rgt", p110, p100, p101, p111, cstyle));
            }
        }
    }                 
}

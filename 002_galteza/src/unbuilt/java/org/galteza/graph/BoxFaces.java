/*
 * Builds up to three faces of an axis-aligned box from two corner points: the top at max Y, the
 * front at max Z and the right side at max X. Each face is added to this canvas as a four-point
 * Polygon. The style's edge bits, indexed 0 bottom, 1 right, 2 top and 3 left, are turned into one
 * edge set per face, so each face draws only the outlines that were asked for. A face is skipped
 * when the box has no extent in one of the two axes it spans.
 */
package org.galteza.graph;

import org.galteza.util.SuperBitSet;

/**
 * The top, front and right side faces of a box, as polygons
 */
class BoxFaces extends Canvas {
    /**
     * Suffixes added to the name of each face polygon, in the order top, front, right.
     */
    private static String[] strings = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))};
    public BoxFaces(String name,Point from,Point to,Style style) {
        BoundingBox box=new BoundingBox(from,to);
        SuperBitSet leftEdges=new SuperBitSet(4),rightEdges=new SuperBitSet(4),bottomEdges=new SuperBitSet(4),topEdges=new SuperBitSet(4),
                frontEdges=new SuperBitSet(4),backEdges=new SuperBitSet(4);
                // Left edge (bit 3): this sets edges 3 and 1 of the left face and edge 3 of the
                // front face.
                if (style.getEdges().get(3)) {
                    leftEdges.set(3);
                    leftEdges.set(1);
                    frontEdges.set(3);
                    backEdges.set(1);
                }
                if (style.getEdges().get(1)) {
                    rightEdges.set(3);
                    rightEdges.set(1);
                    frontEdges.set(1);
                    backEdges.set(3);
                }
                if (style.getEdges().get(0)) {
                    bottomEdges.set(0);
                    bottomEdges.set(1);
                    bottomEdges.set(2);
                    bottomEdges.set(3);
                    frontEdges.set(0);
                    backEdges.set(0);
                    rightEdges.set(0);
                    leftEdges.set(0);
                }
                if (style.getEdges().get(2)) {
                    topEdges.set(0);
                    topEdges.set(1);
                    topEdges.set(2);
                    topEdges.set(3);
                    frontEdges.set(2);
                    backEdges.set(2);
                    rightEdges.set(2);
                    leftEdges.set(2);
                }
        // Find the eight corners of the box
        Point top1,top2,top3,top4,bottom1,bottom2,bottom3,bottom4;
        // Corners 1 to 4 run minX/minZ, maxX/minZ, maxX/maxZ, minX/maxZ, with the same order at
        // max Y (top) and min Y (bottom).
        top1=new Point(box.getMinX(),box.getMaxY(),box.getMinZ());
        top2=new Point(box.getMaxX(),box.getMaxY(),box.getMinZ());
        top3=new Point(box.getMaxX(),box.getMaxY(),box.getMaxZ());
        top4=new Point(box.getMinX(),box.getMaxY(),box.getMaxZ());
        bottom1=new Point(box.getMinX(),box.getMinY(),box.getMinZ());
        bottom2=new Point(box.getMaxX(),box.getMinY(),box.getMinZ());
        bottom3=new Point(box.getMaxX(),box.getMinY(),box.getMaxZ());
        bottom4=new Point(box.getMinX(),box.getMinY(),box.getMaxZ());
        // Create the polygons from the corners
        Style faceStyle=(Style)style.clone();
        // For example, from (0,0,0) to (2,0,3) has no height, so only this top face passes its
        // test.
        if (from.x()!=to.x() && from.z()!=to.z()) { // top face, at max Y
            // Each Polygon constructor clones the style it is given, so this one faceStyle is
            // reused with only its edge set swapped.
            faceStyle.setEdges(topEdges);
            add(new Polygon(name+strings[0],top4,top1,top2,top3,faceStyle));
        }
        if (from.y()!=to.y() && from.x()!=to.x()) {
            faceStyle.setEdges(frontEdges);
            add(new Polygon(name+strings[1],top4,top3,bottom3,bottom4,faceStyle)); // front, at max Z
        }
        if (from.y()!=to.y() && from.z()!=to.z()) {
            faceStyle.setEdges(rightEdges);
            add(new Polygon(name+strings[2],top3,top2,bottom2,bottom3,faceStyle)); // right side, at max X
        }
    }
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1){
            chars[0x0] ^= 0x43;
        }
        return chars;   
    }
    /**
     * XORs each char with a five-entry key chosen by position modulo 5, then interns the result.
     */
    private static String xorToString( char[]chars ) {
        char [] result = chars;
        for (int i=0, length=result.length; length>i; i++) {
            result[i] = (char)(result[i] ^ ((i%5 == 0x00 ? 0x24: ((i%5 == 0x01 ? 0x13: ((i%5 == 0x02 ? 0x74: ((i%5 == 0x03 ? 0x7d:0x43)))))))));   
        }
        return new String(result).intern();
    }
}

package org.galteza.graph.output;

/**
 * One box of colours in the median cut of {@link ColorQuantizer}: a range of the sorted
 * colour indices, their pixel count, and the bounds of each component.
 */
class Box {
    int count, start, end, depth;
    int rMin, rMax, gMin, gMax, bMin, bMax, aMin, aMax;
}

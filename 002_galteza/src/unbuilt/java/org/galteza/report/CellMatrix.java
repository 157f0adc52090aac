/*
 * Stores table cells in a sparse map keyed by column and row, and tracks the matrix extent as
 * cells are written. setCell grows width and height to cover each cell. normalize merges a row
 * into the row below it when the two match, and records the merged row so that getCell maps each
 * visible row index to a stored row past every removed row. append copies another matrix below the
 * current last row.
 */
package org.galteza.report;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

final class CellMatrix {
    private LongMap cells = new SparseArray();
    private int width, height=0, removedCount;
    private int[] removedRows;

    public CellMatrix() {
        width = 0;
        removedRows = new int[100];
    }

    /**
     * The key is computed in long so y*128 cannot overflow an int. Keys stay distinct only while x
     * is below 128; for example, (3,2) gives 2*128+3 = 259.
     */
    private long cellKey(int x, int y) {
        // Each row occupies 128 slots in the key space
        return (y*128L+x);
    }

    public void setCell(int x, int y, Td cell) {
        // Width and height become one past the largest index written. They never shrink here.
        if (x>=width) width=x+1;
        if (y>=height) height=y+1;
        cells.put(cellKey(x, y), cell);
    }

    public Td getCell(int x, int y) {

        //
        // Find the correct row, taking removed rows into account
        //

        int row = y;
        // The early break assumes removedRows is in nondecreasing order, which is the order
        // normalize records rows in. With {2,2} recorded, visible row 2 reads stored row 4, and
        // visible row 1 reads stored row 1.
        for (int n=0;n<removedCount;n++)
            if (y >= removedRows[n]) row++;
            else break;

        return (Td) cells.get(cellKey(x, row));
    }

    private void markRowRemoved(int y) {
        // The array starts with 100 entries and doubles before it fills. Height drops so getHeight
        // counts only visible rows.
        if (removedCount == removedRows.length-1) {
            int[] newarray = new int[removedRows.length * 2];
            System.arraycopy(removedRows, 0, newarray, 0, removedRows.length);
            removedRows = newarray;
        }
        removedRows[removedCount++] = y;
        height--;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the first row at or after row in which any column is empty. When width is zero, row
     * comes back unchanged.
     */
    public int nextCellRow(int row) {
        int width = getWidth();
        if (width == 0) return row;
        ROW: for (;;row++) {
            for (int x=0;x<width;x++) {
                if (getCell(x, row) == null) break ROW;
            }
        }
        return row;
    }

    //
    // Merge any row whose cells are all the same as those of the row below it.
    //
    public void normalize() {
        final int width = getWidth();
        int height = getHeight();
        final Td[][] tds = new Td[width][height];
        for (int y=0;y<height-1;y++) {
            boolean same = true;
            for (int x=0;same && x<width;x++) {
                // This is a reference comparison, so two rows match only when each column holds
                // the same Td object, or both hold null.
                same = (getCell(x, y) == getCell(x, y+1));
            }
            if (same) {
                // Shrink the cell
                for (int x=0;x<width;x++) {
                    Td cell = getCell(x, y);
                    if (cell!=null) {
                        // Rowspan loses one for each merged row but is kept at 1 or more.
                        if ((--cell.rowspan)<=0)
                            cell.rowspan = 1;
                    }
                }
                markRowRemoved(y);
                height--;
                // Stepping y back re-checks the same visible index, because the row that was below
                // now shows at y.
                y--;
            }
        }
    }

    public void append(CellMatrix matrix) {
        // Row n of the other matrix lands at row y+n of this one. Reads go through the other
        // matrix's removed-row mapping, while writes use this matrix's stored keys directly.
        final int y = getHeight();
        final int height = matrix.getHeight();
        final int width = matrix.getWidth();
        for (int x=0;x<width;x++) {
            for (int n=0;n<height;n++) {
                setCell(x, n+y, matrix.getCell(x, n));
            }
        }
    }
}

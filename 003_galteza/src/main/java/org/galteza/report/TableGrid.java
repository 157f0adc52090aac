package org.galteza.report;

import org.galteza.util.SparseArray;

/**
 * Class to store and manage a two-dimensional grid of <code>Td</code> objects.
 * Used to generate and build tables.
 */
final class TableGrid {

    private SparseArray cells = new SparseArray();
    /**
     * Cell key is y * 128 + x, so (3,2) maps to 259. A column index of 128 or more would land on
     * the next row's keys.
     */
    private static final long COLUMN_STRIDE = 128; // MUST be greater than or equal to MAX COLUMN COUNT + 1
    private int width;
    private int height = 0;
    private int breakCount;
    /**
     * Rows removed by normalize(). Indexes passed to getCell are shifted past them.
     */
    private int[] rowBreaks;

    public TableGrid() {
        width = 0;
        rowBreaks = new int[100];
    }

    private long cellKey(final int x, final int y) {
        return y * COLUMN_STRIDE + x; 
    }

    /**
     * Put a cell in this grid at position x,y
     */
    public void setCell(final int x,final int y, final Td cell) {
        if (x >= width)
            width = x + 1;
        if (y >= height)
            height = y + 1;
        cells.set(cellKey(x,y), cell);
    }

    /**
     * get the cell at co-ordinates x,y
     */
    public Td getCell(final int x,final int y) {
        // Each break at or before y moves the lookup down one stored row. With breaks {2}, y = 2
        // reads stored row 3.
        int yStart = y;
        // skip over rows removed by normalize()
        for (int i = 0; i < breakCount && y >= rowBreaks[i]; i++) {
            yStart++;
        }   
        return (Td) cells.get(cellKey(x, yStart));
    }

    private void addRowBreak(final int row) {
        // Doubles the array once only one slot is left.
        if (breakCount == rowBreaks.length - 1) {
            int nr[] = new int[rowBreaks.length * 2];
            System.arraycopy(rowBreaks, 0, nr, 0, rowBreaks.length);
            rowBreaks = nr;
        }   
        rowBreaks[breakCount++] = row;
        // The height counts visible rows only.
        height--;
    }

    /**
     * Get the width of the grid
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height of the grid
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the first row at or after "row" that has an empty column. A grid with no columns
     * returns "row" unchanged.
     */
    public int nextCellRow(int row) {
        int cols = getWidth();  
        if (cols == 0)
            return row;
        for(;;row++){ 
            for (int i = 0; i < cols; i++) {
                if (getCell(i, row) == null)
                    return row;
            }   
        }   
    }

    /**
     * Drops every row that holds the same Td objects in every column as the row below it. Each
     * cell in a dropped row loses one from its rowSpan, but never below 1.
     */
    public void normalize() {
        int w = getWidth();
        int h = getHeight();
        Td[] cc[] = new Td[w][h];
        for(int i=0;i<h-1;i++){
            boolean nullRow = true;
            for(int j=0;nullRow && j< w;j++)
                nullRow = (getCell(j , i)==getCell(j,i+1));
            if(!nullRow)
                continue;
            for(int j=0; j<w;j++){
                Td td = (Td) getCell(j,i);
                if (td != null) {
                    td.rowSpan--;
                    if(td.rowSpan<=0) {
                        td.rowSpan=1;
                    }
                }
            }
            addRowBreak(i);
            h--;
            // Checks the same index again, since the rows after it have moved up by one.
            i--;
        }   
    }
    
    /**
     * Adds the rows of "grid" below this grid's rows. Only the columns inside "grid"'s width are
     * copied.
     */
    public void append(final TableGrid grid) {
    	int h= getHeight();
    	int add = grid.getHeight();
    	int cols= grid.getWidth();
    	for(int i=0;i<cols;i++) {
    		for(int j=0;j<add;j++) {
    			setCell(i,j+h,grid.getCell(i,j));
    		}
    	}
    }
}

package org.galteza.graph.math;

/*
 * Matrix class. Provides a raw matrix manipulation API, including:
 * <ul>
 * <li>Matrix inversion using Gauss-Jordan elimination</li>
 * <li>Matrix addition, multiplication and division</li>
 * <li>Extraction of sub-matrices, and the ability to append one matrix to another</li>
 * </ul>
 *  Matrix classes are fixed size, and there are no methods to add or remove rows or
 *  cols once the matrix has been constructed.
 */

public class Matrix { 

    // The rows and cols of the matrix
    int rows,cols;
    
    // The actual values of the matrix
    double[][] data;
    
    /** Create a new matrix of the given dimensions, with all values set to 0 */
    public Matrix(int width, int height) {
        // Width is the column count and height the row count. Storage is indexed [row][col], while
        // set/get take (col,row).
        this.cols = width;
        this.rows = height;
        data = new double[rows][cols];
        for(int row=0;row<rows;row++) {
            for(int col=0;col<cols;col++) {
                data[row][col] = 0.0;
            }
        }
    }
    
    /** Create a copy of the given matrix */
    public Matrix(Matrix m) {
        cols = m.cols;
        rows = m.rows;
        data = new double[rows][cols];
        for(int x=0;x<cols;x++) {
            for(int y=0;y<rows;y++) {
                set(x,y,m.get(x,y));
            }
        }
    }

    /** Set the value of the given column/row */
    public void set(int col,int row,double value) {
        // Checked explicitly so the message reports the offending col,row against the matrix size.
        if(row>=rows || col>=cols || row<0 || col<0) {
            throw new ArrayIndexOutOfBoundsException("Trying to set element "+col+","+row+" in "+cols+"x"+rows+" matrix");
        }
        data[row][col] = value;
    }

    /* Return the value at the given matrix position */
    public double get(int col,int row) {
        if(row>=rows || col>=cols || row<0 || col<0) {
            throw new ArrayIndexOutOfBoundsException("Trying to get element "+col+","+row+" in "+cols+"x"+rows+" matrix");
        }
        return data[row][col];
    }

    /** Return a string representation of this matrix */
    public String toString() {
        String s = "";
        for(int y=0;y<rows;y++) {
            for(int x=0;x<cols;x++) {
                s += data[y][x] + "   ";
            }
            s += "\n";
        }
        return s;
    }

    /**
     * Return a copy of the matrix with two rows exchanged. Used implicitly by {@link #inverse()}.
     */
    public Matrix exchangeRows(int r1,int r2) {
        // Make a copy first, as the one who calls this function should expect to get
        // a new Matrix object returned
        Matrix m = new Matrix(this);
        
        // Now do the actual exchanging
        double[] x = m.data[r2];
        // Only the copy's row references are swapped. The copy constructor copied element by
        // element, so this matrix's rows are untouched.
        m.data[r2] = m.data[r1];
        m.data[r1] = x;
        
        return m;
    }
    
    /**
     * Return an identity matrix of the given size, where the diagonal (top-left to bottom-right)
     * is set to 1.0 and all other elements are set to 0.0
     */
    public static Matrix identity(int size) {
        // Arguments are (width,height), so this is a size x size square.
        Matrix m = new Matrix(size,size);
        for(int i=0;i<size;i++) {
            m.set(i,i,1.0);
        }
        return m;
    }

    /**
     * Return this matrix added to the given matrix. An <code>IllegalArgumentException</code>
     * is thrown if the two matricies are different sizes.
     */    
    public Matrix add(Matrix m1) {
        if(cols!=m1.cols || rows!=m1.rows) {
            throw new IllegalArgumentException("Cannot add "+cols+"x"+rows+" matrix by "+m1.cols+"x"+m1.rows);
        }
        Matrix m = new Matrix(cols,rows);
        for(int y=0;y<rows;y++) {
            for(int x=0;x<cols;x++) {
                m.set(x,y,get(x,y)+m1.get(x,y));
            }
        }
        return m;
    }
    
    /** Return the number of rows in this matrix */
    public int getRows() { return rows; }
    
    /** Return the number of columns in this matrix */
    public int getCols() { return cols; }

    /**
     * Return this matrix multiplied by the given scalar.
     */
    public Matrix mul(double scale) {
        Matrix m = new Matrix(cols,rows);
        for(int y=0;y<rows;y++) {
            for(int x=0;x<cols;x++) {
                m.set(x,y,get(x,y)*scale);
            }
        }
        return m;
    }
    
    /** Return this matrix multiplied by the given matrix, an Exception is thrown if
     * this matrix cannot be legitimately multiplied by the given matrix dimensions
     */
    public Matrix mul(Matrix m1) {
        // A cols x rows matrix times an m1.cols x m1.rows matrix gives an m1.cols x rows result.
        // Example: a 4-column, 1-row vector times a 2-column, 4-row matrix gives 2 columns, 1 row.
        if(cols!=m1.rows) {
            throw new IllegalArgumentException("Cannot multiply "+cols+"x"+rows+" matrix by "+m1.cols+"x"+m1.rows);
        }
        Matrix m = new Matrix(m1.cols,rows);
        for(int y=0;y<rows;y++) {
            for(int x=0;x<m1.cols;x++) {
                double result=0.0;
                for(int i=0;i<cols;i++) {
                    result += get(i,y)*m1.get(x,i);
                }
                m.set(x,y,result);
            }
        } 
        return m;
    }
    
    /** Return this matrix divided by the given matrix */
    public Matrix div(Matrix m) {
        // Right-multiplies by the inverse. Throws ArithmeticException when m has no inverse.
        return mul(m.inverse());
    }
    
    /** Return this matrix with the passed matrix appended to it. The rows of the given matrix
     * must be equal to the rows of this matrix.
     */
    public Matrix appendHorizontal(Matrix a) {
        if(a.rows!=rows) {
            throw new IllegalArgumentException("Can't append a "+a.rows+"-row matrix to a "+rows+"-row matrix");
        }
        Matrix m = new Matrix(cols+a.cols,rows);
        for(int y=0;y<rows;y++) {
            for(int x=0;x<cols;x++) {
                m.set(x,y,get(x,y));
            }
            for(int x=0;x<a.cols;x++) {
                m.set(cols+x,y,a.get(x,y));
            }
        }
        return m;
    }

    /** Return this this matrix with the passed matrix appended on the bottom. The columns of the
     * given matrix  must be equal to the columns of this matrix.
     */
    public Matrix appendVertical(Matrix a) {
        if(a.cols!=cols) {
            throw new IllegalArgumentException("Can't append a "+a.cols+"-column matrix to a "+cols+"-column matrix");
        }
        Matrix m = new Matrix(cols,rows+a.rows);
        for(int x=0;x<cols;x++) {
            for(int y=0;y<rows;y++) {
                m.set(x,y,get(x,y));
            }
            for(int y=0;y<a.rows;y++) {
                m.set(x,rows+y,a.get(x,y));
            }
        }
        return m;
    }

    /**
     * Get a sub-matrix of this matrix. If any of the given coordinates do not exist 
     * in the matrix, an Exception will be thrown. A sub matrix with a zero column or row
     * is obviously absurd.
     */
    public Matrix subMatrix(int startcol,int startrow,int w,int h) {
        // Out-of-range source cells are caught by get(), which throws
        // ArrayIndexOutOfBoundsException.
        Matrix m = new Matrix(w,h);
        for(int col=startcol;col<startcol+w;col++) {
            for(int row=startrow;row<startrow+h;row++) {
                m.set(col-startcol,row-startrow,get(col,row));
            }
        }
        return m;
    }
    /**
     * Return the inverse of this matrix. An Exception will be throws if this matrix is singular
     * or near-singular and hence cannot have an inverse calculated, or this matrix has a row or
     * column with no width or height.
     */
    public Matrix inverse() throws ArithmeticException {
        // Builds [A | I]. Once each diagonal cell has been pivoted to 1, the left half is the
        // identity and the right half, starting at column cols, is the inverse.
        Matrix m = appendHorizontal(identity(Math.min(cols,rows)));
        // One pivot per diagonal cell, in order. Each pivot clears its whole column, so it leaves
        // earlier columns intact.
        for(int x=0;x<Math.min(rows,cols);x++) {
            // If this cell is entry is zero, then swap this row with another to try and get a non-zero value
            // in this cell - keep going till there's no more rows available or we have a non-zero cell
            for(int y=x;((y<rows-1) && (m.get(x,x)==0.0));y++, m = m.exchangeRows(x,y)) {
            }
            // If that cell is still zero, there's no way to get an inverse... so give up.
            if(m.get(x,x)==0.0) {
                // Only an exact zero is rejected. A tiny pivot still goes ahead and may give very
                // large values.
                throw new java.lang.ArithmeticException("No inverse for this matrix");
            }
            // pivot the cell
            m = m.pivot(x,x);
        }
        // remove the original matrix from the right side and return it
        return m.subMatrix(cols,0,cols,rows);
    }

    // Pivot-round the given column/row of the matrix, so that at the end of this process there is a 1 at
    // the given cell and a 0 at the other cells in this row and column.
    public Matrix pivot(int col, int row) {
        // Writes go to a copy and every read comes from this matrix. That keeps the rows already
        // rewritten in this pass out of the later calculations.
        Matrix m = new Matrix(this);
    
        // Change this cell to 1
        for(int x=0;x<cols;x++) {
            // Divides the pivot row by the pivot cell. A zero pivot would give infinities or NaN,
            // which inverse() guards against before calling.
            m.set(x,row,get(x,row)/get(col,row));
        }
        // Change other cells in this column to 0
        for(int y=0;y<rows;y++) {
            // Example: pivot 2 and cell 6 give y_extra 3. Row y minus 3 times the original pivot
            // row leaves 0 in this column.
            double y_extra = get(col,y)/get(col,row);
            for(int x=0;x<cols;x++) {
                // The pivot row is skipped here because it was already normalised above.
                if(y!=row) {
                    m.set(x,y, get(x,y)-get(x,row)*y_extra );
                }
            }
        }
        return m;
    }
}

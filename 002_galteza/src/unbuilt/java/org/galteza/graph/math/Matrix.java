/*
 * Dense matrix of doubles supporting addition, scaling, multiplication, joining, sub-matrix
 * extraction and Gauss-Jordan inversion. Every operation returns a new Matrix and leaves the
 * receiver unchanged. inverse appends an identity block, repeatedly calls exchangeRows and pivot
 * on that augmented copy, then cuts out the right half with subMatrix; div multiplies by that
 * inverse.
 */
package org.galteza.graph.math;

public class Matrix {
    
    /**
     * Dimensions are fixed at construction. data is stored row-major as data[row][column], while
     * every public accessor takes the column first.
     */
    int rows,cols;
    double[][] data;

    /**
     * Columns come before rows here, so new Matrix(3,2) has 2 rows of 3 entries; the zero fill
     * repeats Java's default array contents.
     */
    public Matrix(int cols,int rows) {
        this.cols = cols;
        this.rows = rows;
        data = new double[rows][cols];
        for (int i=0;i<rows;i++)
            for (int j=0;j<cols;j++)
                data[i][j] = 0.0d;
    }

    /**
     * Deep copy into fresh row arrays, so later sets or row swaps on the copy never touch m.
     */
    public Matrix(Matrix m) {
        cols = m.cols;
        rows = m.rows;
        data = new double[rows][cols];
        for (int c=0;c<cols;c++)
            for (int r=0;r<rows;r++)
                set(c,r,m.get(c,r));
    }
    
    public void set(int c,int r,double v) {
        if (r>=rows || c>=cols || r<0 || c<0)
            throw new ArrayIndexOutOfBoundsException(messages[5]+(c)+""+r+messages[3]+cols+""+rows+messages[4]);
        data[r][c] = v;
    }
    
    public double get(int c,int r) {
        if (r>=rows || c>=cols || r<0 || c<0)
            throw new ArrayIndexOutOfBoundsException(messages[6]+(c)+""+r+messages[3]+cols+""+rows+messages[4]);
        return data[r][c];
    }

    public String toString() {
        String ret = "";
        for (int i=0;i<rows;i++) {
            for (int j=0;j<cols;j++) {
                ret += data[i][j]+messages[7];
            }
            ret += "\n";
        }
        return ret;
    }
    
    /**
     * Swapping row references is cheap because the copy owns its rows; exchangeRows(0,2) on a 3x3
     * makes old row 2 the first row.
     */
    public Matrix exchangeRows(int dx,int sx) {
        Matrix ret = new Matrix(this);
        double[] r = ret.data[sx];
        ret.data[sx] = ret.data[dx];
        ret.data[dx] = r;
        return ret;
    }
    
    public static Matrix identity(int d) {
        Matrix ret = new Matrix(d,d);
        for (int i=0;i<d;i++) {
            ret.set(i,i,1);
        }
        return ret;
    }
    
    public Matrix add(Matrix m) {
        if (cols!=m.cols || rows!=m.rows)
            throw new IllegalArgumentException(messages[11]+cols+""+rows+messages[0]+m.cols+""+m.rows);
        Matrix ret = new Matrix(cols,rows);
        for (int r=0;r<rows;r++) {
            for (int c=0;c<cols;c++) {
                ret.set(c,r,get(c,r) + m.get(c,r));
            }
        }
        return ret;
    }
    
    public int getRows() {
    	return rows;
    }
    public int getCols() {
    	return cols;
    }
    
    public Matrix mul(double d) {
        Matrix ret = new Matrix(cols,rows);
        for (int r=0;r<rows;r++) {
            for (int c=0;c<cols;c++) {
                ret.set(c,r,get(c,r)*d);
            }
        }
        return ret;
    }
    
    /**
     * Requires this.cols == rhs.rows and yields rows by rhs.cols; e.g. 2 rows x 3 columns times 3
     * rows x 2 columns gives 2x2, each entry summing this(t,r)*rhs(c,t) over t.
     */
    public Matrix mul(Matrix rhs) {
        if (cols!=rhs.rows) throw new IllegalArgumentException(messages[1]+cols+""+rows+messages[0]+rhs.cols+""+rhs.rows);
        Matrix ret = new Matrix(rhs.cols,rows);
        int c,r;
        for (r=0;r<rows;r++) {
            for (c=0;c<rhs.cols;c++) {
                double tot = 0;
                for (int t=0;t<cols;t++) {
                    tot += get(t,r)*rhs.get(c,t);
                }
                ret.set(c,r,tot);
            }
        }
        return ret;
    }
    
    public Matrix div(Matrix rhs) {
        return mul(rhs.inverse());
    }

    /**
     * Row counts must match; column c of r lands at column cols+c of the result.
     */
    public Matrix appendHorizontal(Matrix r) {
        if (r.rows!= rows)
            throw new IllegalArgumentException(messages[8]+r.rows+messages[9]+rows+messages[10]);

        Matrix ret = new Matrix(cols+r.cols,rows);
        int c;
        for (int i=0;i<rows;i++) {
            for (c=0;c<cols;c++)
                ret.set(c,i,get(c,i));
            for (c=0;c<r.cols;c++)
                ret.set(cols+c,i,r.get(c,i));
        }

        return ret;
    }
    
    public Matrix appendVertical(Matrix r) {
        if (r.cols!= cols)
            throw new IllegalArgumentException(messages[8]+r.cols+messages[13]+cols+messages[12]);

        Matrix ret = new Matrix(cols,rows+r.rows);
        int c;
        for (c=0;c<cols;c++) {
            for (int i=0;i<rows;i++)
                ret.set(c,i,get(c,i));
            for (int i=0;i<r.rows;i++)
                ret.set(c,rows+i,r.get(c,i));
        }

        return ret;
	}
    /**
     * Copies the c_size by r_size block whose top-left corner is column c, row r; a block past the
     * edge fails in get.
     */
    public Matrix subMatrix(int c,int r,int c_size,int r_size) {
        Matrix ret = new Matrix(c_size,r_size);
        for (int i=c;i<c+c_size;i++)
            for (int j=r;j<r+r_size;j++)
                ret.set(i-c,j-r,get(i,j));
        return ret;
    }
    
    public Matrix inverse() throws ArithmeticException {
        // Augment with an identity of size min(cols,rows); a 2x2 becomes 4 columns by 2 rows.
        Matrix ret = appendHorizontal(identity(Math.min(cols,rows)));
    
        for (int i=0;i<Math.min(rows,cols);i++) {
            int nxt = i;
            // A zero diagonal entry makes it swap in rows from below one at a time until a
            // non-zero pivot appears or the last row is reached.
            while (nxt < rows-1 && ret.get(i,i)==0) {
                nxt++;
                ret = ret.exchangeRows(i,nxt);
            }
            if (ret.get(i,i) == 0)
                throw new ArithmeticException(messages[2]);
            ret = ret.pivot(i,i);
        }
        
        // The right half of the reduced augmented matrix is the inverse; for [[2,0],[0,4]] this
        // returns [[0.5,0],[0,0.25]].
        return ret.subMatrix(cols,0,cols,rows);
    }
    
    /**
     * One Gauss-Jordan step on a copy; every read goes to this, so the pivot value and all row
     * factors are taken from the matrix as it was before the step.
     */
    public Matrix pivot(int pivotColumn,int pivotRow) {
        Matrix ret = new Matrix(this);
        
        // First divide the pivot row by the pivot element
        for (int c=0;c<cols;c++)
            ret.set(c,pivotRow,get(c,pivotRow) / get(pivotColumn,pivotRow));
    
        // Next subtract the pivot row from all the other elements
        for (int r=0;r<rows;r++) {
            // f is the multiple of the pivot row that zeroes column pivotColumn in row r; it is
            // also computed for the pivot row but not applied there.
            double f = get(pivotColumn,r) / get(pivotColumn,pivotRow);
            for (int c2=0;c2<cols;c2++)
                if (r!=pivotRow)
                    ret.set(c2,r,get(c2,r)-get(c2,pivotRow)*f);
        }

        return ret;
    }
    
    /**
     * m holds 100 and 50 in row 2 and m2 scales the diagonal, so the printed product's row 2 reads
     * 48, 44, 1.
     */
    public static void main(String[] argv) {
        Matrix m = identity(3);
        Matrix m2 = identity(3);
        Matrix m3 = identity(3);
        m.set(0,2,100);
        m.set(1,2,50);
        m2.set(0,0,0.48);
        m2.set(1,1,0.88);
        m3.set(0,2,-100);
        m3.set(1,2,-50);
        Matrix x = m.mul(m2);

        System.err.println(x);
    }

    private static char[] stringToChars(String s) {
    	char[] c = s.toCharArray();
    	if (c.length == 1) c[0]^=75;
    	return c;
    }
    /**
     * XORs each char with a key chosen by index mod 5 and interns the result; stringToChars first
     * XORs a lone character once more.
     */
    private static String decodeChars(char[] c) {
    	for (int i=0,l=c.length;i<l;i++) {
    		switch (i%5) {
    			case 0: c[i]^=37; break;
    			case 1: c[i]^=91; break;
    			case 2: c[i]^=121; break;
    			case 3: c[i]^=18; break;
    			default: c[i]^=75;
    		}
    	}
    	return new String(c).intern();
    }
    /**
     * Text table decoded once at class initialisation and read by position in the exception
     * messages above.
     */
    private static String[] messages = {
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars("")),
    	decodeChars(stringToChars(""))
    };
}

package org.galteza.graph.math;

/**
 * A spline representation of a curve.<P>
 * Create with {@link #Spline(Matrix,DataCurve) new Spline(spline,datacurve)}
 * passing in one of the static matricies defined in this class.
 */

public class Spline extends FunctionCurve {

    /**
     * With the DataCurve constructor, xs and ys carry one padding knot at each end. The array
     * constructor keeps its arrays as given.
     */
    double[] xs,ys,tangents;
    /**
     * These stay infinite for the array constructor, which sets no bounds.
     */
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    Matrix basis;
    int order;

    /**
     * The Catmull-Rom spline matrix.
     */
    public static final Matrix CATMULLROM=new Matrix(4,4);
    /**
     * The BSpline matrix.
     */
    public static final Matrix BSPLINE=new Matrix(4,4);
    /**
     * The Hermite spline matrix.
     */
    private static final Matrix HERMITE=new Matrix(4,4);

    static { 
        float t;

        // Tension 0.5 used in the Catmull-Rom basis.
        t = 0.5F;
        CATMULLROM.set(0,0,-t);         CATMULLROM.set(1,0,2-t);        CATMULLROM.set(2,0,t-2);        CATMULLROM.set(3,0,t);
        CATMULLROM.set(0,1,2*t);        CATMULLROM.set(1,1,t-3);        CATMULLROM.set(2,1,3-2*t);      CATMULLROM.set(3,1,-t);
        CATMULLROM.set(0,2,-t);         CATMULLROM.set(1,2,0);          CATMULLROM.set(2,2,t);          CATMULLROM.set(3,2,0);
        CATMULLROM.set(0,3,0);          CATMULLROM.set(1,3,1);          CATMULLROM.set(2,3,0);          CATMULLROM.set(3,3,0);

        BSPLINE.set(0,0,-1.0f / 6);     BSPLINE.set(1,0,0.5f);          BSPLINE.set(2,0, -0.5f);        BSPLINE.set(3,0,1.0f / 6);
        BSPLINE.set(0,1,0.5f);          BSPLINE.set(1,1,-1.0f);         BSPLINE.set(2,1,0.5f);          BSPLINE.set(3,1,0);
        BSPLINE.set(0,2,-0.5f);         BSPLINE.set(1,2,0);             BSPLINE.set(2,2,0.5f);          BSPLINE.set(3,2,0);
        BSPLINE.set(0,3,1.0f / 6);      BSPLINE.set(1,3,4.0f / 6);      BSPLINE.set(2,3,1.0f / 6);      BSPLINE.set(3,3,0);

        HERMITE.set(0,0,-1);        HERMITE.set(1,0,3);     HERMITE.set(2,0,-3);    HERMITE.set(3,0,1);
        HERMITE.set(0,1,3);         HERMITE.set(1,1,-6);    HERMITE.set(2,1,3);     HERMITE.set(3,1,0);
        HERMITE.set(0,2,-3);        HERMITE.set(1,2,3);     HERMITE.set(2,2,0);     HERMITE.set(3,2,0);
        HERMITE.set(0,3,1);         HERMITE.set(1,3,0);     HERMITE.set(2,3,0);     HERMITE.set(3,3,0);

    }

    /**
     * Create a new Spline using the given set of points for the knots (or interpolation points).
     * @param basis the matrix of this spline, chosen from one of the static matricies defined in this class
     * @param xs the x values of the knots
     * @param ys the y values of the knots
     */
    public Spline(Matrix basis,double[] xs, double[] ys) {
        // Each segment blends four consecutive knots, so order is always 4.
        if(basis.getRows()!=4) throw new IllegalArgumentException("Matrix must have 4 rows"); // 3rd order only
        this.xs=xs;
        this.ys=ys;
        this.basis=basis;
        this.order=basis.getRows();
    }
    
    /**
     * Create a new Spline from a {@link DataCurve} using the given set of points for the knots
     * (or interpolation points).
     * @param basis the matrix of this spline, chosen from one of the static matricies defined in this class
     * @param points the points in the knots
     */
    public Spline(Matrix basis, DataCurve points) {
        if(basis.getRows()!=4) throw new IllegalArgumentException("Matrix must have 4 rows"); // 3rd order only
        double[][] temp = points.getForFit();
        xs = new double[temp[0].length+2];
        ys = new double[temp[0].length+2];
        int size = temp[0].length;
        for(int i=0;i<size;i++) {
            xs[i+1] = temp[0][i];
            ys[i+1] = temp[1][i];
        }
        // Pads by mirroring the nearest interval. Example: first knots x=0,2 give a pad at x=-2. A
        // single point pads with itself, and an empty curve fails at temp[0][0].
        xs[0] = temp[0][0] - (temp[0][size==1?0:1]-temp[0][0]); // extend first/last intervals by 1,
        xs[xs.length-1] = temp[0][temp[0].length-1] + (temp[0][temp[0].length-1]-temp[0][size==1?0:temp[0].length-2]);
        ys[0] = temp[1][0] - (temp[1][size==1?0:1]-temp[1][0]);
        ys[ys.length-1] = temp[1][temp[1].length-1] + (temp[1][temp[1].length-1]-temp[1][size==1?0:temp[1].length-2]);
        this.basis=basis;
        this.order=basis.getRows();

        this.min = points.getMin();
        this.max = points.getMax();
    }
    
    /**
     * Return the position on this curve for the given x axis coordinate, 
     * or <code>Double.NaN</code> if no such coordinate exists.
     */
    public double get(double x) {
        // The valid range runs from xs[1] to xs[length-2]. With padding, these are the first and
        // last real knots.
        if(x<xs[1] || x>xs[xs.length-order+2]) return Double.NaN;
        // Segment i spans xs[i] to xs[i+1] and uses knots i-1 through i+2.
        for(int i=1;i<xs.length-order+2;i++) {
            if(x<=xs[i+1]) {
                return interpolate(x,i);
            }
        }
        return Double.NaN;
    }

    private double interpolate(double x, int seg) {
        // Local parameter from 0 to 1. Example: xs[seg]=2, xs[seg+1]=4 and x=3 give t=0.5.
        double t = (x-xs[seg])/(xs[seg+1]-xs[seg]);
        Matrix tm = new Matrix(order,1);
        for(int i=0;i<order;i++) {
            // Row vector [t^3, t^2, t, 1], highest power first, to match the basis rows.
            tm.set(i,0,Math.pow(t,(order-i-1)));
        }
        // Two columns (x and y) and one row per knot.
        Matrix result = new Matrix(2,order);
        for(int i=0;i<order;i++) {
            result.set(0,i,xs[i+seg-1]);
            result.set(1,i,ys[i+seg-1]);
        }
        // Multiplication order matters: a 1x4 row times the 4x4 basis, then times the 4x2 knot
        // matrix, gives one row of (x,y).
        tm = tm.mul(basis);
        tm = tm.mul(result);
        /* The y value is in the second column of the single result row */
        return tm.get(1,0);
    }

    /** Return the minimum x-axis value for this Spline */
    public double getMin() {
        return min;
    }
    /** Return the maximum x-axis value for this Spline */
    public double getMax() {
        return max;
    }

    /**
     * Return the interpolation positions of this Curve
     */
    public double[] steps() {
        // Leaves out the first and last entries, the padding knots.
        double[] result = new double[xs.length-2];
        System.arraycopy(xs, 1, result, 0, result.length);
        return result;
    }
    public boolean point(double x) {
        // Compares identity with the shared static matrix. Only a Catmull-Rom spline passes
        // through its knots.
        if(this.basis==CATMULLROM) {
            for(int i=0;i<xs.length;i++) {
                if(xs[i]==x) return true;
            }
        }
        return false;
    }
}

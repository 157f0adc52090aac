package org.galteza.graph.math;

import java.text.DecimalFormat;

/**
 * A polynomial representation of a curve, where each point is the polynomial
 * according to that value multiplied out and added together.<P>
 * The equation for an nth-degree polynomial is<P>
 * <div align="center"><i>y = (c<sub>n</sub>x<sup>n</sup>) + ... + (c<sub>2</sub>x<sup>2</sup>) + (c<sub>1</sub>x<sup>1</sup>) + c<sub>0</sub></i></div><P>
 * where <i>c<sub>0</sub> - c<sub>n</sub></i>) are defined as the coefficients of the curve.
 * By convention, Polynomial is often used to refer to a "cubic" - a 3rd degree polynomial.
 */

public class Polynomial extends FunctionCurve{
  private int degree;
  /**
   * coefficients[i] multiplies x^i, so index 0 is the constant term.
   */
  private double[] coefficients;
  private static double fitTolerance = 0.05;
  private static final int MAX_ORDER = 30;

  /**
   * Only the first degree+1 entries are copied, so the array passed in must hold at least that
   * many.
   */
  public Polynomial(int degree, double[] coefficients) {
    this.degree = degree;
    this.coefficients = new double[degree + 1];

    for(int i = 0; i < this.coefficients.length; i++) {
      this.coefficients[i] = coefficients[i];
    }
  }

  public String toString() {
    String text = "";
    for(int i = degree; i >= 0; i--) {
      text += "(" + coefficients[i];
      if(i > 1) text += ("*X^" + i);
      if(i == 1) text += "*X";
      text += ") + ";
    }
    // Drops the trailing " + " left by the last term.
    return "[Poly " + degree + ": " + text.substring(0, text.length() - 3) + " ]";
  }

  /**
   * Return the value of the curve at the given x axis value.
   */
  public double get(double x) {
    double y = 0;
    for(int j = 0; j <= degree; j++) {
      // Example: coefficients {1,2} at x=3 give 1 + 2*3 = 7.
      y += coefficients[j] * Math.pow(x, j);
    }
    return y;
  }

  /**
   * Specify the maximum % error allowable in a Polynomial fit. This is the largest %
   * difference between any point from the source curve in the the fit. The default
   * value is 0.05 (5%)
   * @param fitTolerance The Maximumm Error Allowable (From 0 - 1)
   * @see #fit(DataCurve)
   */
  public static void setFitTolerance(double fitTolerance) {
    Polynomial.fitTolerance = fitTolerance;
  }

  /**
   * Creates a Polynomial approximation to a source curve.
   * The degree (or order) of the polynomial is determined automatically, and is the lowest
   * order that gives an acceptable approximation to the curve.<p>
   * Determine the maximum error of the approximation with {@link #maxMatchError(double[],double[])}.
   * @see #setFitTolerance(double)
   */
  public static Polynomial fit(DataCurve curve) {
    double[][] temp = curve.getForFit();
    return fit(temp[0], temp[1]);
  }

  public static Polynomial fit(double[] xVals, double[] yVals) {
    // Tries degree 1 upwards. Because order is post-incremented against MAX_ORDER, the highest
    // degree tried is 29. Returns the last fit even if it misses the tolerance.
    int order    = 1;
    double error = 1;

    Polynomial poly;
    do {
      poly  = fit(order++, xVals, yVals);
      error = poly.maxMatchError(xVals, yVals);
    } while(order < MAX_ORDER && error > fitTolerance);

    return poly;
  }

  public static Polynomial fit(int degree, double[] xVals, double[] yVals) {
    int numPoints      = xVals.length;
    // rows[j] accumulates the sum of x^(j+1), covering powers 1 to 2*degree. constants[j]
    // accumulates the sum of y*x^j.
    double[] rows      = new double[degree * 2];
    double[] constants = new double[degree + 1];
    double[][] matrix  = new double[degree + 1][degree + 1];

    for(int i = 0; i < rows.length; i++) {
      rows[i] = 0;
    }

    for(int i = 0; i < constants.length; i++) {
      constants[i] = 0;
    }
    dumpFit("-3", degree, matrix, constants, rows);

    for(int i = 0; i < numPoints; i++) {
      double x  = xVals[i];
      double y  = yVals[i];
      double px = x;
      for(int j = 0; j < degree * 2; j++) {
        rows[j] += px;
        px      *= x;
        // Only powers 0..degree weight y, matching the degree+1 unknowns.
        if(j <= degree) {
          constants[j] += y;
          y *= x;
        }
      }
    }
    dumpFit("-2", degree, matrix, constants, rows);
    for(int i = 0; i <= degree; i++) {
      for(int j = 0; j <= degree; j++) {
        // Normal equations: cell (i,j) is the sum of x^(i+j), and power 0 is the point count.
        // Example: degree 1 with x = 1,2 gives [[2,3],[3,5]].
        matrix[i][j] = (i + j == 0) ? numPoints : rows[i + j - 1];
      }
    }
    dumpFit("-1", degree, matrix, constants, rows);
    // Writes the coefficients into rows, reusing the power-sum array. Its length 2*degree holds
    // degree+1 values only for degree of at least 1.
    solve(degree, matrix, constants, rows);

    return new Polynomial(degree, rows);
  }

  /** Return the maximum relative difference between this Polynomial and the given points
   * @see #fit(DataCurve)
   */
  public double maxMatchError(double[] xVals, double[] yVals) {
    double error = 0;
    int numPoints = xVals.length;
    for (int i = 0; i < numPoints; i++) {
      double y = this.get(xVals[i]);
      // Relative error against the target y. Example: target 10 fitted as 10.4 gives 0.04.
      // A zero target has no defined relative error, so that point is not counted.
      if(yVals[i] == 0) continue;
      error = Math.max(error, Math.abs((y - yVals[i]) / yVals[i]));
    }
    return error;
  }

  /**
   * Gaussian elimination with partial pivoting. It overwrites matrix and rhs and writes
   * coefficients into result[0..degree].
   */
  private static void solve(int degree, double[][] matrix, double[] rhs, double[] result) {
    int i, j, k, pivot; double s, t;

    // Decomposition
    for(j=0; j<degree; j++) {

      // Find pivot
      pivot = j; t = Math.abs(matrix[j][j]);
      for(k=j+1; k<=degree; k++) {
        if(Math.abs(matrix[k][j]) > t) {
          pivot = k;
          t = Math.abs(matrix[k][j]);
        }
      }
      // A column with only zeros at and below the diagonal cannot be solved. This happens, for
      // example, with fewer distinct x values than degree+1.
      if(t == 0) throw new Error("Coefficient Matrix is Singular");

      // Possible row exchange
      if(pivot != j) {
        for(k=j; k<=degree; k++) {
          t = matrix[j][k];
          matrix[j][k] = matrix[pivot][k];
          matrix[pivot][k] = t;
        }
        t = rhs[j];
        rhs[j] = rhs[pivot];
        rhs[pivot] = t;
      }

      // Gaussian elimination
      s = matrix[j][j];
      for(k=j+1; k<=degree; k++) {
        // The pivot row is scaled so its diagonal is implicitly 1. Back substitution relies on
        // this for every row but the last.
        matrix[j][k] = matrix[j][k] / s;
      }
      rhs[j] = rhs[j] / s;
      for(i=j+1; i<=degree; i++) {
        for(k=j+1; k<=degree; k++) {
          matrix[i][k] = matrix[i][k] - matrix[i][j] * matrix[j][k];
        }
        rhs[i] = rhs[i] - matrix[i][j] * rhs[j];
      }
    }

    // In-place back substitution
    result[degree] = rhs[degree] / matrix[degree][degree];
    for(i=degree-1; i>=0; i--) {
      s = 0;
      for(j=i+1; j<=degree; j++) {
        s = s + result[j]*matrix[i][j];
      }
      // No division here, because rows above the last were normalised to a unit diagonal.
      result[i] = rhs[i] - s;
    }
  }

  private static String formatNumber(double d) {
     DecimalFormat df = new DecimalFormat(" #00000.000;-#00000.000");
     return df.format(d);
  }
  private static void dumpFit(String preamble, int degree, double[][] matrix, double[] c, double[] rows) {
    String matrixDump = preamble + ": ";
    for(int i = 0; i < degree; i++) {
      for(int j = 0; j < degree; j++) {
        matrixDump += formatNumber(matrix[i][j]) + " ";
      }
      matrixDump += "       " + formatNumber(c[i]) + "\n" + preamble + ": ";
    }
    matrixDump += " --> ";
    for(int i = 0; i < (degree - 1) * 2; i++) {
      matrixDump += (i + "=" + formatNumber(rows[i]) + " ");
    }
  }
}

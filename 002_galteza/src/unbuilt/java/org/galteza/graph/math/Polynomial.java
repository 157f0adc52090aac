package org.galteza.graph.math;

import java.text.DecimalFormat;

/**
 * A simple polynomial
 */
public class Polynomial extends FunctionCurve {
    private int degree;
    private double[] coefficients;
    private static double fitTolerance = 0.05;
    
    public Polynomial(int degree,double[] coefficients) {
        this.degree = degree;
        this.coefficients = new double[degree+1];
        for (int i=0;i<this.coefficients.length;i++) {
            this.coefficients[i] = coefficients[i];
        }
    }
    
    public String toString() {
        String ret = "";
        for (int i=degree;i>=0;i--) {
            ret += coefficients[i]+"";
            if (i>1)
                ret += messages[4]+i;
            if (i==1)
                ret += messages[3];
            ret += messages[5];
        }
        return messages[7]+degree+messages[2]+ret.substring(0,ret.length()-3)+messages[6];
    }

    public double get(double x) {
        double ret = 0;
        for (int i=0;i<=degree;i++)
            ret += (coefficients[i] * Math.pow(x,i));
        return ret;
    }
    
   /**
    * Set how accurate a curve we want to fit. The fit algorithm will try and
    * get the maxMatchError to this value or below, or until 30 degrees if there's no
    * solution possible
    */
    public static void setFitTolerance(double d) {
        fitTolerance = d;
    }
    
   /**
    * Try and fit a polynomial to the specified data curve, trying increasing degrees
    * until the maxMatchError is no more than the fit tolerance or we get to 30
    * degrees.
    */
	public static Polynomial fit(DataCurve c) {
	    double[][] points = c.getForFit();
	    return fit(points[0],points[1]);
	}
		
	public static Polynomial fit(double[] x,double[] y) {
	    Polynomial ret;
	    int degree=1;
	    double fitTolerance = 1;
	    do {
	        ret = fit(degree++,x,y);
	        double mae = ret.maxMatchError(x,y);
	        fitTolerance = mae;
	    } while (degree<30 && fitTolerance>Polynomial.fitTolerance);
	    return ret; 
	}
	public static Polynomial fit(int degree,double[] x,double[] y) {
	
	    int maxIndex = x.length;
	
		double[] ExArray = new double[degree*2];
		double[] EYArray = new double[degree+1];
		double[][] matrix= new double[degree+1][degree+1];
	
		for(int a=0;a<ExArray.length;a++)
			ExArray[a]=0.0D;
		for(int a=0;a<EYArray.length;a++)
			EYArray[a]=0.0D;
		appendFitReport(messages[10],degree,matrix,EYArray,ExArray);
	
		// Find values for the matrix
		for(int i=0;i<maxIndex;i++){
	    	double xp=x[i];
			double xo=y[i];
			double base=xp;
	
			for(int a=0;a<degree*2;a++,xp*=base){
				ExArray[a]+=xp;
				if(a<=degree){
					EYArray[a]+=xo;
					xo*=base;
				}
			}
		}
	
		appendFitReport(messages[9],degree,matrix,EYArray,ExArray);
	
		// Set up the initial matrix and bring it into reduced row echelon form
		for(int i=0;i<=degree;i++)
			for(int j=0;j<=degree;j++)
				matrix[i][j]=i+j==0?maxIndex:ExArray[i+j-1];
	
		appendFitReport(messages[8],degree,matrix,EYArray,ExArray);
	
		solveLinearSystem(degree,matrix,EYArray,ExArray);
	
		return new Polynomial(degree,ExArray);
	}
	public double maxMatchError(double[] x,double[] y) {
	    double ret = 0;
	    for (int i=0,l=x.length;i<l;i++) {
	        double t = get(x[i]);
	        double yv = y[i];
	        ret = Math.max(ret,yv==0?Math.abs(t):Math.abs((t-yv)/yv));
	    }
	    return ret;
	}
	
	// Solves a linear system with matrix m, left hand side lhs and solution sol
	// Note the equation is below:
	//
	// m ( x0 x1 x2 ... xdegree ) .T = lhs
	//
	// and the solutions are written out in sol.
	private static void solveLinearSystem(int degree,double[][]m,double[] lhs,double[]sol) {
	
		// -- Forward Elimination
		for(int i=0;i<degree;i++){
			
			// Set up default values for max and the index of max. Note that the
			// index of the pivot is the same as the row we're currently working on
			int pivot=i;
			double max = Math.abs(m[i][i]);
	    	
	    	// Find the highest absolute value in column i at or below row i and
	    	// use it as the pivot element
	    	for(int k=i+1;k<=degree;k++)
	    		if(Math.abs(m[k][i])>max){
	    			pivot=k;
	    			max=Math.abs(m[k][i]);
	    		}
			
			// If we only found zeros then error it
			if(max==0) throw new Error(messages[1]);
			
			// If the pivot is in a different row than the current row, switch the two
	    	// rows and the corresponding LHS
			if(pivot!=i){
				double temp=0;
				for(int a=i;a<=degree;a++){
					temp=m[i][a];
	    			m[i][a]=m[pivot][a];
		    		m[pivot][a]=temp;
				}
				temp=lhs[i];
				lhs[i]=lhs[pivot];
				lhs[pivot]=temp;
			}
	    
			// Divide the rest of row i through by the pivot
			double m_ii=m[i][i];
			for(int a=i+1;a<=degree;a++)
		    	m[i][a]/=m_ii;
			lhs[i]/=m[i][i];
	    
			for(int k=i+1;k<=degree;k++){
			
				// Subtract the corresponding multiple of the current row from each of
			    // the rows below, which only requires back-substitution afterwards
	    		for(int a=i+1;a<=degree;a++)
	    			m[k][a]-=(m[k][i]*m[i][a]);
	    		lhs[k] -= (m[k][i]*lhs[i]);
			}
		}
	    
	    // -- Back substitution
	    sol[degree] = lhs[degree]/m[degree][degree];
		for(int i=degree-1;i>=0;i--){
			double t=0;
			for(int a=i+1;a<=degree;a++)
				t+=sol[a]*m[i][a];
			sol[i]=(lhs[i]-t);
		}
	}
	
	private static String formatNumber(double d) {
		return (new DecimalFormat(messages[0]).format(d));
	}
	
	
	// Builds a report of the fit state; the result is not used
	private static void appendFitReport(String name,int degree,double[][] matrix, double[]EYArray,double[] ExArray){
		String ret = name+messages[2];
		for(int i=0;i<degree;i++){
			for(int j=0;j<degree;j++){
				ret += formatNumber(matrix[i][j]) +" ";
			}
			ret += messages[12]+formatNumber(EYArray[i]);
			ret += "\n"+name+messages[2];
		}
		ret += messages[11];
		for(int i=0;i<(degree-1)*2;i++){
			ret += i+""+formatNumber(ExArray[i])+" ";
		}
	}

    private static char[] stringToChars(String s) {
    	char[] c = s.toCharArray();
    	if (c.length == 1) c[0]^=78;
    	return c;
    }
    private static String decodeChars(char[] c) {
    	for (int i=0,l=c.length;i<l;i++) {
    		switch (i%5) {
    			case 0: c[i]^=95; break;
    			case 1: c[i]^=73; break;
    			case 2: c[i]^=51; break;
    			case 3: c[i]^=11; break;
    			default: c[i]^=78;
    		}
    	}
    	return new String(c).intern();
    }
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
    	decodeChars(stringToChars(""))
    };
}

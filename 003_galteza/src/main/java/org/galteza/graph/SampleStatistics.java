package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/*
 * This class is used to collect samples of data for individual points, and
 * returns the raw data plus statistics on them (Average, standard deviation,
 * maximum and minimum)  for use in creating graphs with error bars and the like.
 */

class SampleStatistics {

	/*
	 * samples is a three level collection of TreeMaps, keyed by x, y and z.
	 * The innermost level holds a list of the values passed to set()
	 * for each (x,y,z); the list is created the first time that point is set.
	 */
	private TreeMap  samples = new TreeMap(); // for collecting them
	/**
	 * Each axis keeps every distinct coordinate on its own, so the three sets span a grid that may
	 * include points never set.
	 */
	private TreeSet xValues  = new TreeSet();
	private TreeSet yValues = new TreeSet();
	private TreeSet zValues  = new TreeSet();
	private Double minX, maxX, minY, maxY, minZ, maxZ, minValue, maxValue = null;
	private int pointCount;

	public SampleStatistics() {
		minX=minY=minZ=minValue=maxZ=minZ=maxY=minY=maxX=minX=null;
		pointCount=0;
	};

	/*
	 * used to set values
	 */
	public void set(double x,double y,double z,double value) {
		addSample(new Double(x),new Double(y),new Double(z),new Double(value));
	}

	/**
	 * The extent tests use unboxed comparisons. NaN never compares smaller or larger, so it only
	 * becomes a min or max when it is the first sample.
	 */
	private void addSample(Double x,Double y,Double z,Double value) {
		// Find the extent

		if (minX == null || x < minX) minX = x;
		if (minY == null || y < minY) minY = y;
		if (minZ == null || z < minZ) minZ = z;
		if (minValue == null || value < minValue) minValue = value;

		if (maxX == null || x > maxX) maxX = x;
		if (maxY == null || y > maxY) maxY = y;
		if (maxZ == null || z > maxZ) maxZ = z;
		if (maxValue  == null || value > maxValue) maxValue = value;

		// ensure the dimensions exist in the respective lists
		xValues.add(x);
		yValues.add(y);
		zValues.add(z);

		List l = null;
		TreeMap d2 = null;
		TreeMap d3 = null;

		if (samples == null) samples = new TreeMap();

		// TreeMap keys compare with Double.compareTo, so 0.0 and -0.0 are different keys and NaN
		// matches NaN.
		if ((d2 = (TreeMap)samples.get(x)) == null ) {
			d2 = new TreeMap();
			samples.put(x,d2);
		}

		if ((d3 = (TreeMap)d2.get(y)) == null ) {
			d3 = new TreeMap();
			d2.put(y,d3);
		}

		if ((l = (List)d3.get(z)) == null) {
			l = new ArrayList();
			d3.put(z,l);
			// Counts distinct (x,y,z) points, not samples. Repeat sets to a point append to the
			// same list.
			pointCount++;
		}

		l.add(value);
	}

	public Double get(double x) {
		// Missing coordinates are taken as 0, so get(x) reads the point (x,0,0).
		return get(x,0.0,0.0);
	}

	public Double get(Double x) {
		return get(x,0.0,0.0);
	}

	public Double get(double x,double y) {
		return get(x,y,0.0);
	}

	public Double get(Double x,double y) {
		return get(x,y,0.0);
	}

	public Double get(double x,Double y) {
		return get(x,y,0.0);
	}

	public Double get(Double x,double y,double z) {
		return get(x.doubleValue(),y,z);
	}

	public Double get(double x,Double y,double z) {
		return get(x,y.doubleValue(),z);
	}

	public Double get(double x,double y,Double z) {
		return get(x,y,z.doubleValue());
	}

	public Double get(Double x,Double y,double z) {
		return get(x.doubleValue(),y.doubleValue(),z);
	}

	public Double get(double x,double y,double z) {
		return get(new Double(x),new Double(y),new Double(z));
	}

	public Double get(Double x,Double y,Double z) {
		List l = findSamples(x,y,z);
		if (l == null) return null;

		int len = l.size();

		if (len == 0) return null;

		// Returns the most recent value set for the point, or null if it was never set.
		return (Double)l.get(len-1);
	}

	public Double getSum(Double x,Double y,Double z) {
		double result = 0;
		double samples[] = toArray(findSamples(x,y,z));
		
		if (samples.length > 0) {
			for (int i=0;i<samples.length;i++) result += samples[i];
			return new Double(result);
		} else {
			// With no samples the sum is null, not 0.
			return null;
		} 
	}

	public Double getMean(Double x,Double y,Double z) {
		double result = 0;
		double samples[] = toArray(findSamples(x,y,z));
		
		if (samples.length > 0) {
			for (int i=0;i<samples.length;i++) result += samples[i];
				return new Double(result/samples.length);
		} else {
			return null;
		} 
	}

	public int getNumSamples(Double x,Double y,Double z) {
		List l = findSamples(x,y,z);
		// An unknown point has 0 samples.
		if (l == null) return 0;
		else return l.size();
	}

	public Double getMax(Double x,Double y,Double z) {
		double result = 0;
		double samples[] = toArray(findSamples(x,y,z));
		
		if (samples.length > 0) {
			// Starting at negative infinity lets all-negative samples report a true maximum.
			result = Double.NEGATIVE_INFINITY;
			for (int i=0;i<samples.length;i++) if (samples[i] > result) result = samples[i];
				return new Double(result);
		} else {
			return null;
		} 
	}

	public Double getMin(Double x,Double y,Double z) {
		double result = 0;
		double samples[] = toArray(findSamples(x,y,z));
		
		if (samples.length > 0) {
			result = Double.POSITIVE_INFINITY;
			for (int i=0;i<samples.length;i++) if (samples[i] < result) result = samples[i];
				return new Double(result);
		} else {
			return null;
		} 
	}

	public Double getSD(Double x, Double y, Double z) {
		/*
		 *  population variance
		 *  Vp = (1 / N) SUM( (sample - average) ^2 )
		 *  
		 *  Thus, since we want the sample variance,
		 *  Vs = (1 / (N-1)) SUM( (sample - average) ^2 )
		 */
		
		Double result = null;
		double total = 0;
		double average = 0;
		double variance = 0;
		
		// Example: samples 2, 4, 6 have mean 4 and squared deviations 4+0+4=8. 8/2 = 4, so the
		// result is 2. A single sample gives 0/0, which is NaN.
		double samples[] = toArray(findSamples(x,y,z));
		
		if(samples.length > 0) {
			/*
			 * [1] Sum samples -> get total of the samples
			 */
			for(int i=0;i<samples.length;i++) {
				total += samples[i];
			}
					
			/*
			 * [2] Divide total -> get the average
			 */
		  average = total / samples.length;
				
		  /*
		   * [3] Sum (sample - average)^2
		   * Note that if the samples[] array is all zeros then this
		   * will compute to zero variance as it should - the difference
		   * between the average and the items will be zero for all of them.
		   */
		  for(int i=0; i<samples.length;i++) {
		    variance += ((samples[i] - average) * (samples[i] - average));
		  }
			
			/*
			 * [4] Divide by number of samples minus one
			 */
			variance /= (samples.length - 1);

			/*
			 * [5] Compute the sqare root of this number.
			 * This is the standard deviation.
			 */
		  variance = Math.sqrt(variance);
		} else {
			return null;
		}
		
		result = new Double(variance);
		
		return result;
	} 

	private static double[] toArray(List l) {
		// Treating null as an empty list lets callers test only the length.
		if (l == null) l = new ArrayList();
		double result[] = new double[l.size()];
		for (int i=0;i<l.size();i++) result[i] = ((Double)l.get(i)).doubleValue();
		return result;
	}

	private List findSamples(Double x,Double y,Double z) {
		TreeMap temp;
		List result = null;
		if (samples == null) return result;

		if ((temp = (TreeMap)samples.get(x)) == null) return result;
		if ((temp = (TreeMap)temp.get(y)) == null) return result;
		result = (List)temp.get(z);

		return result;
	}

	public double getNumPoints() { return pointCount; }
	/**
	 * min and max stay null until the first sample, so 0.0 is returned when nothing has been
	 * added.
	 */
	public double getMinX() { return pointCount == 0 ? 0.0d : minX.doubleValue(); }
	public double getMaxX() { return pointCount == 0 ? 0.0d : maxX.doubleValue(); }
	public double getMinY() { return pointCount == 0 ? 0.0d : minY.doubleValue(); }
	public double getMaxY() { return pointCount == 0 ? 0.0d : maxY.doubleValue(); }
	public double getMinZ() { return pointCount == 0 ? 0.0d : minZ.doubleValue(); }
	public double getMaxZ() { return pointCount == 0 ? 0.0d : maxZ.doubleValue(); }
	public double getMinValue() { return pointCount == 0 ? 0.0d : minValue.doubleValue(); }
	public double getMaxValue() { return pointCount == 0 ? 0.0d : maxValue.doubleValue(); }
	/**
	 * The live internal set is returned, so changes made by the caller affect this object.
	 */
	public SortedSet getXSet() { return xValues; }
	public SortedSet getYSet() { return yValues; }
	public SortedSet getZSet() { return zValues; }
}

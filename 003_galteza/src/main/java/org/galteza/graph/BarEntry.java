/*
 * Pairs two points and a numeric value with the bar graph given at construction.
 */
package org.galteza.graph;

class BarEntry {
	public Point p1;
	public Point p2;
	public double val;
	private final AbstractBarGraph graph;
	
	public BarEntry(AbstractBarGraph graph, Point p1,Point p2,double val) {
		this.graph = graph;
		this.p1 = p1;
		this.p2 = p2;
		this.val = val;
	}
	
}

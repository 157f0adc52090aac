package org.galteza.graph;

import java.awt.Color;

/**
 * 3D Bar graph showing values in 3-space.
 */
public class DepthBarGraph extends AbstractBarGraph {
	private boolean keyOnX;

	/**
	 * Create a new DepthBarGraph
	 */
	public DepthBarGraph() {
		// The legend is also used for the Z labels. With keyOnX false, each Z name therefore gets
		// its own colour.
		zkey = key;
		optionDisplayKey(Graph.KEY_NONE);
		optionKeyOnX(false);
	}

	/**
	 * When set to true, uses the X-axis to show the key. Default is false.
	 * The Z axis then gets its own names.
	 */
	public void optionKeyOnX(boolean keyOnX) {
		this.keyOnX = keyOnX;	
		xkey = keyOnX ? key : new KeyLegend();
		zkey = keyOnX ? new KeyLegend() : key;
	}
	public void setColor(String name, Color color) {
		key.setKey(name, color);	
	}
	/**
	 * Add a new value to the graph
	 */
	public void set(String x, String z, double v) {
		// Any non-integer value marks the Y axis as fractional.
		if(v!=Math.round(v)) yfloat=true;		
		if(keyOnX) {
			data.set(key.find(x), 0.0, zkey.find(z), v);
		} else {
			data.set(xkey.find(x), 0.0, key.find(z), v);
		}
	}

	protected void plotBar(int xval, int yval, int zval, double v) {
		double miny = absoluteminy;
		// Cell xval spans x to x+1, and zval spans -zval-1 to -zval. For example, xval 2 and zval
		// 1 centre the bar at (2.5, -1.5).
		double x = xval + 0.5;
		double y = miny;
		double z = -zval - 0.5;

		minx = Math.min(minx, x - 0.5);
		maxx = Math.max(maxx, x + 0.5);

		minz = Math.min(minz, z - 0.5);
		maxz = Math.max(maxz, z + 0.5);

		// The baseline is included, so the value range also covers bars that fall below it.
		minv = Math.min(minv, Math.min(v,miny));
		maxv = Math.max(maxv, Math.max(v,miny));

		Point p1 = new Point(x-barwidth/2,y,z+bardepth/2);
		Point p2 = new Point(x+barwidth/2,v,z-bardepth/2);

		key.needKey(keyOnX ? xval : zval);
		Style style = new Style(key.getColor(keyOnX ? xval : zval));
		style.setGraph(this);
		addElement(getBoxElement( "Data" + xval + "," + zval, p1 ,p2, style));
		plotBarValue(p1,p2,v);
	}


}

/*
 * Draws each named item as two stacked floating bars. set sorts three values into low, middle and
 * high and stores them at y slots 0, 1 and 2 of the item's x position. plotBar skips slot 0 and
 * draws slot 1 from low to middle and slot 2 from middle to high, each coloured by key entry
 * yval-1.
 */
package org.galteza.graph;

import java.awt.Color;

/**
 * 3D Bar graph chart in ranged bar format.
 */
public class FloatingBarGraph extends AbstractBarGraph {

	/**
	 * Create a new FloatingBarGraph
	 */
	public FloatingBarGraph() {
		setColor("MIN",Color.blue);
		setColor("MAX",Color.red);
		optionDisplayKey(Graph.KEY_NONE);
		minz=-1;
	}

	public void set(String name, double v1, double v2, double v3) {
		double tmp;
		if(v2!=Math.round(v2) || v1!=Math.round(v1) || v3!=Math.round(v3)) yfloat=true;
		// Three compare-and-swaps sort the values; for (5,9,2) the first gives (5,2,9), the second
		// (2,5,9), and the third leaves it.
		if(v2>v3) { tmp=v3; v3=v2; v2=tmp; }     // Ensure v1<=v2<=v3
		if(v2<v1) { tmp=v1; v1=v2; v2=tmp; }
		if(v2>v3) { tmp=v3; v3=v2; v2=tmp; }
		data.set(xkey.find(name), 0.0, 0.0, v1);
		data.set(xkey.find(name), 1.0, 0.0, v2);
		data.set(xkey.find(name), 2.0, 0.0, v3);
	}

	public void setColor(String name, Color color) {
		if(name.equals("MIN") || name.equals("MAX")) {
			key.setKey(name, color);
		} else {
			// Only two key entries are ever drawn, so other names are refused.
			throw new IllegalArgumentException("Set name must be MIN or MAX");
		}	
	}

	protected void plotBar(int xval, int yval, int zval, double v) {
		if(yval==0) return;
		double baseval = 0.0;
		if(yval==1) {
			baseval = data.get(new Double(xval),new Double(0.0),new Double(0.0));
			// Equal low and middle would give a zero-height bar, so none is drawn.
			if(baseval==v) {
				return;
			}
		}
		if(yval==2) {
			baseval = data.get(new Double(xval),new Double(1.0),new Double(0.0));
		}
		double x = xval - barwidth/2 + 0.5;
		double y = baseval;
		double z = -zval - bardepth/2 + 0.5;
		Point p1 = new Point(x,y,z);
		Point p2 = new Point(x+barwidth,v,z-bardepth);

		// The x extent covers the whole slot from xval to xval+1, not just the bar width.
		minx = Math.min(minx, xval);
		maxx = Math.max(maxx, xval+1);

		minv = Math.min(minv, baseval);
		maxv = Math.max(maxv, v);

		key.needKey(yval-1);
		Style style = new Style(key.getColor(yval-1));
		style.setGraph(this);
		addElement(getBoxElement(xkey.getKey(xval) + "-" + key.getKey(yval-1), p1, p2, style));
		plotBarValue(p1,p2,v);
	}
}

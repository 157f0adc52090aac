package org.galteza.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.galteza.graph.formatter.NullFormatter;
import org.galteza.graph.math.Curve;
import org.galteza.graph.math.FunctionCurve;

/**
 * An extendable base class for {@link org.galteza.graph.math.Curve}-driven
 * (usually line-based) graphs.
 */
public abstract class AbstractLineGraph extends AxesGraph {
    /**
     * Sorted by key index, so curves are drawn, and cumulative values stacked, in key order.
     */
    private SortedMap curves;
    private double curveDepth;
    private double fixedMinX=Double.POSITIVE_INFINITY;
    private double fixedMaxX=Double.NEGATIVE_INFINITY;
    private double functionSmoothness;
    private double maxDataPoints;

    protected double minx=Double.POSITIVE_INFINITY;
    protected double maxx=Double.NEGATIVE_INFINITY;
    protected double minval=Double.POSITIVE_INFINITY;
    protected double maxval=Double.NEGATIVE_INFINITY;

    protected AbstractLineGraph() {
        curves=new TreeMap();
        optionCurveDepth(1);
        optionFunctionSmoothness(30);
        optionMaxDataPoints(100);
        optionZFormatter(new NullFormatter());
        setPieEdgeDegrees(30);
    }

    /**
     * Add a curve to the graph with a specific name and colour
     */
    public void setCurve(String name, Curve curve, Color color) {
        // Reusing a key index replaces the curve stored under it.
        curves.put(new Integer(key.setKey(name,color)),curve);
    }

    /**
     * Add a curve to the graph with a specific name
     */
    public void setCurve(String name, Curve curve) {
        curves.put(new Integer(key.find(name)),curve);
    }

    /**
     * Manually specifies the minimum X value on the graph. If not specified, the default
     * is the minimum breakpoint of all curves plotted.
     */
    public void optionMinX(double minx) {
        fixedMinX=minx;
    }

    /**
     * Manually specifies the maximum X value on the graph. If not specified, the default
     * is the maximum breakpoint of all curves plotted.
     */
    public void optionMaxX(double maxx) {
        fixedMaxX=maxx;
    }

    /**
     * Specify how smooth {@link FunctionCurve}s must be. The value specifies how many steps
     * between breakpoints to calculate on {@link FunctionCurve}s; the default is 30.
     */
    public void optionFunctionSmoothness(double smoothness) {
        functionSmoothness=smoothness;
    }

    /**
     * Specify how many points on the X axis data will be plotted at - the default is 100.
     * Given a value for {@link #optionMinX(double)} and {@link #optionMaxX(double)}, all breakpoints
     * on all curves that fall within this range are plotted as an exact position on this
     * axis. If this size is exceeded, points are removed at regular intervals instead.
     */
    public void optionMaxDataPoints(int size) {
        maxDataPoints=size;
    }

    /**
     * Add some depth to create a 3D effect. Default is 1.
     */
    public void optionCurveDepth(double depth) {
        this.curveDepth=depth;
    }

    /**
     * Returns the sorted X positions to plot at: breakpoints thinned to the maximum, the range
     * ends, and extra points for function curves, with near-duplicates merged.
     */
    private double[] computeSteps() {
        Set steps=new TreeSet();
        Set breakpoints=new TreeSet();
        boolean functionCurve=false;
        double minx=fixedMinX;
        double maxx=fixedMaxX;
        for (Iterator i=curves.keySet().iterator(); i.hasNext();) {
            Curve curve=(Curve)curves.get(i.next());
            // A fixed minimum or maximum replaces the curves' own limits.
            if (fixedMinX==Double.POSITIVE_INFINITY)
                minx=Math.min(minx,curve.getMin());
            if (fixedMaxX==Double.NEGATIVE_INFINITY)
                maxx=Math.max(maxx,curve.getMax());
            if (curve instanceof FunctionCurve)
                functionCurve=true;
            double[] b=curve.steps();
            // Any curve with no breakpoints, or with a non-integer one, makes the X axis
            // fractional.
            if (b.length==0)
                xfloat=true;
            for (int j=0;j<b.length;j++) {
                if (Math.floor(b[j])!=b[j])
                    xfloat=true;
                if ((fixedMinX!=Double.POSITIVE_INFINITY && b[j]<fixedMinX)
                        || (fixedMaxX!=Double.NEGATIVE_INFINITY && b[j]>fixedMaxX))
                    continue;
                steps.add(new Double(b[j]));
                breakpoints.add(new Double(b[j]));
            }
        }

        // Without finite limits a function curve can't be sampled, while other curves give an
        // empty result and nothing is drawn.
        if (Double.isInfinite(minx) || Double.isInfinite(maxx)) {
            if (functionCurve)
                throw new IllegalStateException("Can't plot graph over infinite range - must set MinX and MaxX");
            return new double[0];
        }
        // Interval between removals; with 150 steps and a maximum of 100 it is 1/(1.5-1)+1 = 3,
        // removing indices 2, 5, 8 and so on. When steps don't exceed the maximum this may be
        // negative or infinite, but the loop's size check stops before it is used.
        double skip=(1/((steps.size()/maxDataPoints)-1))+1;
         
        List list=new ArrayList(steps);
        for (double pos=skip/2;pos<list.size() && steps.size()>maxDataPoints;pos+=skip) {
            steps.remove(list.get((int)Math.round(pos)));
        }

        // The range ends are added after thinning, so they are never removed.
        breakpoints.add(new Double(minx));
        breakpoints.add(new Double(maxx));
        steps.add(new Double(minx));
        steps.add(new Double(maxx));

        if (functionCurve) {
            // Range 0 to 30 with smoothness 30 adds interior points 1 through 29; these don't
            // count against the maximum.
            double smooth=(maxx-minx)/functionSmoothness;
            for (int j=1;j<functionSmoothness;j++) {
                steps.add(new Double(minx+(j*smooth)));
            }
        }
        
        List revised=new ArrayList();
        Double last=null;
        for (Iterator i=steps.iterator(); i.hasNext();) {
            Double v=(Double)i.next();
            if (last==null) {
                last=v;
                revised.add(v);
            } else {
                // Steps closer than 0.1% of the range to the last kept step are merged. A
                // breakpoint replaces a non-breakpoint, and two breakpoints are both kept.
                double d=(v.doubleValue()-last.doubleValue()) / (maxx-minx);
                if (d>=.001 || d<-.001) {
                    revised.add(v);
                    last=v;
                } else {
                    boolean thisbreakpoint=breakpoints.contains(v);
                    boolean lastbreakpoint=breakpoints.contains(last);
                    if (thisbreakpoint && !lastbreakpoint) {
                        revised.set(revised.size()-1,v);
                    } else if (thisbreakpoint && lastbreakpoint) {
                        revised.add(v);
                    }
                }
            }
        }
     
        double[] rc=new double[revised.size()];
        for (int j=0;j<rc.length;j++) {
            rc[j]=((Double)revised.get(j)).doubleValue();
        }
        return rc;
    }

    void plotLines(Map keys) {
        // Base setup must run before the steps, and with them the X range, are computed.
        super.complete();
        double [] steps=computeSteps();
        // With no curves or no steps, the axis ranges are left unset.
        if (curves.size()==0 || steps.length==0)
            return;

        // Depth is 5% of the X range times the curve depth; X from 0 to 100 at depth 1 gives 5.
        double z=depthOffset(steps[0],steps[steps.length-1]);
        // Holds the previous curve's value at each step; NaN before the first curve.
        double[] base=new double[steps.length];
        for (int j=0;j<base.length;j++)
            base[j]=Double.NaN;
        minx=steps[0];
        maxx=steps[steps.length-1];
        for (Iterator i=curves.keySet().iterator(); i.hasNext();) {
            int key=((Integer)i.next()).intValue();
            Curve curve=(Curve)curves.get(new Integer(key));
            double[] newbase=new double[steps.length];
            for (int j=0;j<steps.length;j++) {
                double value=plotLine(key,curve,
                                        (j==0) ? Double.NaN : base[j-1],
                                        base[j],
                                        (j==0) ? Double.NaN : steps[j-1],
                                        steps[j],
                                        z,j==steps.length-1,keys);
                if (!Double.isNaN(value)) {
                    minval=Math.min(minval,value);
                    maxval=Math.max(maxval,value);
                    if (Math.floor(value)!=value)
                        yfloat=true;
                }
                newbase[j]=value;
            }
            base=newbase;
        }
        // Finite absolute Y limits override the plotted range.
        if (!Double.isInfinite(absoluteminy))
            minval=absoluteminy;
        if (!Double.isInfinite(absolutemaxy))
            maxval=absolutemaxy;
        // Runs before the axis ranges are set, so subclasses can still change minval and maxval.
        postDrawLines();
        if (!Double.isInfinite(minval))
            axesminy=new Double(minval);
        if (!Double.isInfinite(maxval))
            axesmaxy=new Double(maxval);
        axesminx=new Double(minx);
        axesmaxx=new Double(maxx);
        axesmaxz=new Double(0);
        axesminz=new Double(-z);       
    }

    protected void postDrawLines() { }

    private double depthOffset(double start, double end) {
        return Math.abs((end-start)*0.05*curveDepth);
    }

    /**
     * Plot a point on the graph, and return the value of the point. This should only be called from within the
     * implementation of {@link #plotLines(Map)} when the curves are being drawn.
     */
    protected abstract double plotLine(int key, Curve curve, double lastbase, double base, double lastx, double x, double z, boolean last, Map keys);
}

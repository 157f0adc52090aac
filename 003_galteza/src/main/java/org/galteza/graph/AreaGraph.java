package org.galteza.graph;

import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.math.Curve;

/**
 * A AreaGraph is a special case of a line graph of {@link org.galteza.graph.math.Curve}s where
 * the lines are always straight between breakpoints, and the area under each line is filled.
 * You can choose to segment or not segment the fills, and to make them cumulative or
 * non-cumulative - which setting you choose depends on what the data represents. By default
 * the Y axis of this graph starts at 0.
 */
public class AreaGraph extends AbstractLineGraph {
    private boolean cumulative;
    private boolean segments;

    /**
     * Construct a new cumulative, segmented area graph
     */
    public AreaGraph() {
        optionCumulative(true);
        optionSegments(true);
        optionMinY(0);
    }

    /**
     * If this option is set (which is the default) then the values of each curve are added to those
     * of the curve plotted before it, so the layers are stacked above each other. If this option is
     * turned off, the values of each curve are plotted as they are.
     */
    public void optionCumulative(boolean cumulative) {
        this.cumulative=cumulative;
    }

    /**
     * If set, each cell is shown clearly as a separate block, though not <b>drawn</b> as a separate block -
     * if this is cleared then the cells are continuous, which in many cases works better.
     */
    public void optionSegments(boolean segments) {
        this.segments=segments;
    }

    protected void complete() {
        // A fresh map per draw, so the "start" marker never carries over from an earlier draw.
        super.plotLines(new HashMap());
    }

    protected double plotLine(int key, Curve curve, double lastbase, double base, double lastx, double x, double z, boolean last, Map keys) {
        double y=curve.get(x);
        // Stacks on the previous curve only where both values are finite; the sum is returned and
        // becomes the next curve's base.
        if (cumulative && !Double.isNaN(y) && !Double.isInfinite(y) && !Double.isNaN(base) && !Double.isInfinite(base))
            y+=base;

        if (!Double.isNaN(lastx)) {
            // A missing base fills down to 0.
            if (Double.isNaN(lastbase))
                lastbase=0;
            if (Double.isNaN(base))
                base=0;
            double lasty=curve.get(lastx);
            if (!Double.isNaN(y) && !Double.isInfinite(y) && !Double.isNaN(lasty) && !Double.isInfinite(lasty) && !Double.isInfinite(lastbase) && !Double.isInfinite(base)) {
                if (cumulative)
                    lasty+=lastbase;
                // A segment with either end outside the absolute Y limits is left out entirely.
                if (y>absolutemaxy || y<absoluteminy || lasty>absolutemaxy || lasty<absoluteminy)
                    ;
                else {
                    Point lastpoint=new Point(lastx,lasty,0);
                    Point thispoint=new Point(x,y,0);
                    // Fills are clamped at the absolute Y minimum.
                    Point thisbase=new Point(x,Math.max(base,absoluteminy),0);
                    Point lastbasepoint=new Point(lastx,Math.max(lastbase,absoluteminy),0);
                    Point lastpointz=new Point(lastx,lasty,-z);
                    Point thispointz=new Point(x,y,-z);
                    Point thisbasez=new Point(x,Math.max(base,absoluteminy),-z);
                    Style frontstyle=new Style(this.key.getColor(key));
                    Style topstyle=new Style(this.key.getColor(key));
                    Style endstyle=new Style(this.key.getColor(key));
                    frontstyle.setGraph(this);
                    endstyle.setGraph(this);
                    topstyle.setGraph(this);
                    this.key.needKey(key);

                    topstyle.getGridBits().set(1);
                    topstyle.getGridBits().set(3);
                    frontstyle.getGridBits().set(0);
                    frontstyle.getGridBits().set(2);
                    // An end wall is drawn at the final step, and at each of the curve's own
                    // points when segmented.
                    if (last || (curve.point(x) && segments)) {
                        topstyle.getGridBits().set(2);
                        frontstyle.getGridBits().set(1);
                        endstyle.getGridBits().setAll();
                        // A zero-height end is skipped.
                        if (!thispoint.equals(thisbase))
                            addElement(new Face("EndWall",thispoint,thispointz,thisbasez,thisbase,endstyle));
                    }
                    // The "start" marker set on the first step gives the first segment its left
                    // edge.
                    if (keys.containsKey("start") || (curve.point(lastx) && segments)) {
                        topstyle.getGridBits().set(0);
                        frontstyle.getGridBits().set(3);
                    }
                    String name=this.key.getKey(key);
                    if (!lastpoint.equals(lastbasepoint) || !thispoint.equals(thisbase))
                        addElement(new Face(name+"front "+lastx+" to "+x, lastpoint, thispoint, thisbase, lastbasepoint, frontstyle));
                    addElement(new Face(name+"-top="+x, lastpoint, lastpointz, thispointz, thispoint, topstyle));
                }
            }
            keys.remove("start");
        } else
            keys.put("start",new Boolean(true));

        return y;
    }
}

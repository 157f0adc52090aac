package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.galteza.graph.formatter.NullFormatter;

/**
 * An extendable base class for {@link GridData}-driven graphs that plot bars independently
 * in both the X and Z axes.
 */
public abstract class AbstractBarGraph extends AxesGraph {
    /**
     * Constant used to request that no value be shown beside each bar.
     */
    public final static int DISPLAYVALUE_NONE=0;
    /**
     * Constant used to request that each value be shown at the centre of each bar.
     */
    public final static int DISPLAYVALUE_MIDDLE=1;
    /**
     * Constant used to request that each value be shown at the top of each bar.
     */
    public final static int DISPLAYVALUE_TOP=2;

    /**
     * The X key
     */
    protected KeyLegend xkey=new KeyLegend();
    /**
     * The Y key
     */
    protected KeyLegend ykey=key;
    /**
     * The Z key
     */
    protected KeyLegend zkey=new KeyLegend();
    /**
     * Axis extents in graph units; postcomplete copies them to the axes, so subclasses must set
     * them while plotting bars.
     */
    protected double barwidth,bardepth,minx,maxx,minz,maxz;
    protected double maxv=0,minv=0;
    protected int displayvalue;
    protected boolean roundbars;
    private double maxBarHeight;
    private List bars;

    /**
     * Bars rise from zero by default because the Y axis minimum is fixed at 0 here.
     */
    protected AbstractBarGraph() {
        minx=maxz=minz=maxx=0;
        optionBarDepth(1);
        optionBarWidth(1);
        optionDisplayKey(0);
        optionMinY(0);
        bars=new ArrayList();
        setPieEdgeDegrees(10);
    }

    /**
     * Specify the width of the bar. Default is 1.
     */
    public void optionBarWidth(double barwidth) {
        this.barwidth=barwidth;
    }

    /**
     * Specify the depth of the bar. Default is 1
     */
    public void optionBarDepth(double bardepth) {
        this.bardepth=bardepth;
    }

    /**
     * Display the value of each cell next to the bar. By default bars aren't
     * labelled. This option can be set to one of:
     * <UL>
     * <LI><CODE>DISPLAYVALUE_NONE</CODE> - don't show the value
     * <LI><CODE>DISPLAYVALUE_TOP</CODE> - display it at the top of the bar, at a slight offset
     * <LI><CODE>DISPLAYVALUE_MIDDLE</CODE> - display it in the middle of the bar 
     * </UL>
     */
    public void optionDisplayValue(int displayvalue) {
        this.displayvalue=displayvalue;
    }

    /**
     * If set to true, each bar is drawn as a rounded shape, with a radius of a
     * quarter of the sum of the bar's width and depth, instead of as a box.
     * Default is <code>false</code>.
     */
    public void optionRoundBars(boolean roundbars) {
        this.roundbars=roundbars;
    }

    /**
     * Always throws; this graph sets its own X stretch behaviour.
     */
    public void optionXStretchToZero(boolean stretch) {
        throw new IllegalStateException("AbstractBarGraph would prefer to control XStretchToZero itself");
    }

    /**
     * Always throws; this graph sets its own Y stretch behaviour.
     */
    public void optionYStretchToZero(boolean stretch) {
        throw new UnsupportedOperationException("AbstractBarGraph would prefer to control YStretchToZero itself");
    }

    protected void complete() {
        // Absolute Y limits, where finite, seed the value range before any bar is plotted.
        super.complete();
        if (!Double.isInfinite(absolutemaxy))
            maxv=Math.max(absoluteminy,absolutemaxy);
        if (!Double.isInfinite(absoluteminy))
            minv=Math.min(absolutemaxy,absoluteminy);
        int count=0;

        Set xset=data.getXSet();
        Set yset=data.getYSet();
        // Cells are visited in Z, then Y, then X order; empty cells are skipped, and coordinates
        // are truncated to int (2.7 plots at 2).
        for (Iterator i=data.getZSet().iterator(); i.hasNext();) {
            Double z=(Double)i.next();
            for (Iterator j=yset.iterator(); j.hasNext();) {
                Double y=(Double)j.next();
                for (Iterator k=xset.iterator(); k.hasNext();) {
                    Double x=(Double)k.next();
                    Double value=(Double)data.get(x,y,z);
                    if (value!=null) {
                        plotBar(x.intValue(),y.intValue(),z.intValue(),value.doubleValue());
                    }
                }
            }
        }
    }

    protected void postcomplete() {
        axesminx=new Double(minx);
        axesmaxx=new Double(maxx);
        axesmaxz=new Double(maxz);
        axesminz=new Double(minz);
        axesminy=new Double(minv);
        axesmaxy=new Double(maxv);
        // A NullFormatter already in place is kept; any other formatter, including none, is
        // replaced by the key's formatter.
        if (xformatter==null || !(xformatter instanceof NullFormatter))
            xformatter=xkey.getFormatter();
        if (zformatter==null || !(zformatter instanceof NullFormatter))
            zformatter=zkey.getFormatter();        
        super.postcomplete();
    }

    protected void prescalecomplete() {
        // Labels are added in reverse of the order the bars were recorded in.
        for (int i=bars.size()-1;i>=0;i--) {
            BarEntry bar=(BarEntry)bars.get(i);
            if (displayvalue!=DISPLAYVALUE_NONE) {
                String s=yformatter.format(bar.val);
                Style style=(Style)yaxestextstyle.clone();
                // A zero-height bar has no middle, so its label always goes at the top.
                int realdisplay=(bar.p1.y()==bar.p2.y()) ? DISPLAYVALUE_TOP : displayvalue;
                style.setAlign(0x20 | (realdisplay==DISPLAYVALUE_MIDDLE ? 16 : 4));
                Point pt=new Point(
                    (bar.p1.x()+bar.p2.x())/2,
                    (realdisplay==DISPLAYVALUE_MIDDLE) ? (bar.p1.y()+bar.p2.y())/2 : (bar.p2.y()+maxBarHeight/40),
                    bar.p1.z());
                addElement(new org.galteza.graph.Text(s,pt,style));
            }
        }
    }

    protected abstract void plotBar(int x, int y, int z, double value);

    /**
     * Subclasses must record each bar here for value labels to be drawn and for the tallest-bar
     * height to be known.
     */
    protected void plotBarValue(Point start, Point end, double v) {
        bars.add(new BarEntry(this,start,end,v));
        double h=start.y()-end.y();
        if (h<0) {
            h=-h;
        }
        if (h>maxBarHeight)
            maxBarHeight=h;
    }

    protected GraphElement getBoxElement(String name, Point start, Point end, Style style) {
        if (roundbars) {
            double height=Math.abs(start.y()-end.y());
            double wd=Math.abs(start.x()-end.x());
            double dp=Math.abs(start.z()-end.z());
            // Round bars use a radius of a quarter of width plus depth; width 1 and depth 1 give
            // 0.5.
            return new Pie(name, new Point((start.x()+end.x())/2,(start.y()+end.y())/2,(start.z()+end.z())/2), 0,360, (wd+dp)/4,height, 280, style);
        } else {
            // This changes the style the caller passed in.
            style.getGridBits().setAll();
            return new Box(name,start,end,style);
        }
    }
}

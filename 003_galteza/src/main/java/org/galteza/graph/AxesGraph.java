package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;

import org.galteza.graph.formatter.FloatingPointFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.IntegerFormatter;
import org.galteza.util.SuperBitSet;

/**
 * A graph drawn inside a box of three axes: the base of the bar and line graphs. Subclasses
 * plot their data in data units and set the ranges in <code>axes*</code>; this class then
 * adds the floor and walls, the axis lines, tick labels from the formatters and the axis
 * titles, and finally scales the whole drawing so that each axis has a comparable length
 * before the graph is rotated and fitted to its output.
 */
public abstract class AxesGraph extends Graph {

    /** The values, by x, y and z position. */
    protected SampleStatistics data = new SampleStatistics();

    /** Fixed lower and upper limits of the y axis; infinite when not set. */
    protected double absoluteminy = Double.NEGATIVE_INFINITY, absolutemaxy = Double.POSITIVE_INFINITY;

    /** The ranges of the axes, set by subclasses as they plot; null when unknown. */
    protected Double axesminx, axesmaxx, axesminy, axesmaxy, axesminz, axesmaxz;

    /** The formatters of the tick labels; a default is taken for any left null. */
    protected Formatter xformatter, yformatter, zformatter;

    /** The styles of the tick labels of each axis. */
    protected Style xaxestextstyle, yaxestextstyle, zaxestextstyle;

    /** Whether the values on each axis have fractions, which decides the default formatter. */
    protected boolean xfloat, yfloat;

    private boolean xstretch, ystretch, xAxisAtZero, yAxisAtZero;
    private Style floorstyle, ywallstyle, zwallstyle, axisstyle, xlabelstyle, ylabelstyle;
    private Color boxcolor;
    private String xlabel, ylabel;

    protected AxesGraph() {
        xaxestextstyle = new Style(Color.black, "Helvetica", Font.PLAIN, 10f).withGraph(this);
        yaxestextstyle = new Style(Color.black, "Helvetica", Font.PLAIN, 10f).withGraph(this);
        zaxestextstyle = new Style(Color.black, "Helvetica", Font.PLAIN, 10f).withGraph(this);
        xlabelstyle = new Style(Color.black, "Helvetica", Font.PLAIN, 12f).withGraph(this);
        ylabelstyle = new Style(Color.black, "Helvetica", Font.PLAIN, 12f).withGraph(this);
        axisstyle = new Style(Color.black).withGraph(this);
    }

    private Style graphStyle(Style style) {
        return style == null ? null : style.withGraph(this);
    }

    /** Set the lowest value shown on the y axis. */
    public void optionMinY(double min) {
        absoluteminy = min;
    }

    /** Set the highest value shown on the y axis. */
    public void optionMaxY(double max) {
        absolutemaxy = max;
    }

    /** Whether the x axis is widened to take in zero. */
    public void optionXStretchToZero(boolean stretch) {
        xstretch = stretch;
    }

    /** Whether the y axis is widened to take in zero. */
    public void optionYStretchToZero(boolean stretch) {
        ystretch = stretch;
    }

    /** Whether the x axis is drawn where y is zero rather than along the bottom. */
    public void optionXAxisAtZero(boolean atZero) {
        xAxisAtZero = atZero;
    }

    /** Whether the y axis is drawn where x is zero rather than along the left. */
    public void optionYAxisAtZero(boolean atZero) {
        yAxisAtZero = atZero;
    }

    /** The style of the floor, or null for none; its grid bits draw grid lines. */
    public void optionFloorStyle(Style style) {
        floorstyle = graphStyle(style);
    }

    /** The style of the wall behind the graph, or null for none. */
    public void optionYWallStyle(Style style) {
        ywallstyle = graphStyle(style);
    }

    /** The style of the wall at the left of the graph, or null for none. */
    public void optionZWallStyle(Style style) {
        zwallstyle = graphStyle(style);
    }

    /** The style of the axis lines and tick marks, or null for none. */
    public void optionAxisStyle(Style style) {
        axisstyle = graphStyle(style);
    }

    /** The colour of a box drawn round the graph, or null for none. */
    public void optionBoxColor(Color color) {
        boxcolor = color;
    }

    public void optionXAxisLabel(String label) {
        xlabel = label;
    }

    public void optionYAxisLabel(String label) {
        ylabel = label;
    }

    public void optionXAxisLabelStyle(Style style) {
        if (style != null) xlabelstyle = graphStyle(style);
    }

    public void optionYAxisLabelStyle(Style style) {
        if (style != null) ylabelstyle = graphStyle(style);
    }

    /** The style of the x axis tick labels. */
    public void optionXAxisStyle(Style style) {
        if (style != null) xaxestextstyle = graphStyle(style);
    }

    /** The style of the y axis tick labels, and of the values shown by bars. */
    public void optionYAxisStyle(Style style) {
        if (style != null) yaxestextstyle = graphStyle(style);
    }

    /** The style of the z axis tick labels. */
    public void optionZAxisStyle(Style style) {
        if (style != null) zaxestextstyle = graphStyle(style);
    }

    public void optionXFormatter(Formatter formatter) {
        xformatter = formatter;
    }

    public void optionYFormatter(Formatter formatter) {
        yformatter = formatter;
    }

    public void optionZFormatter(Formatter formatter) {
        zformatter = formatter;
    }

    /**
     * Start a drawing: the ranges are found again from the data.
     */
    protected void complete() {
        axesminx = axesmaxx = axesminy = axesmaxy = axesminz = axesmaxz = null;
    }

    /**
     * Hook for subclasses to add elements in data units once the axes are drawn.
     */
    protected void prescalecomplete() {
    }

    /**
     * Draw the axes in data units, let subclasses add to them, then scale the drawing so
     * the axes have comparable lengths.
     */
    protected void postcomplete() {
        if (xformatter == null)
            xformatter = xfloat ? (Formatter)new FloatingPointFormatter() : new IntegerFormatter();
        if (yformatter == null)
            yformatter = yfloat ? (Formatter)new FloatingPointFormatter() : new IntegerFormatter();
        if (zformatter == null)
            zformatter = new IntegerFormatter();
        if (axesminx == null || axesmaxx == null || axesminy == null || axesmaxy == null) {
            prescalecomplete();
            return;
        }
        double minx = axesminx.doubleValue(), maxx = axesmaxx.doubleValue();
        double miny = axesminy.doubleValue(), maxy = axesmaxy.doubleValue();
        double minz = axesminz == null ? 0 : axesminz.doubleValue(), maxz = axesmaxz == null ? 0 : axesmaxz.doubleValue();
        if (xstretch) {
            minx = Math.min(minx, 0);
            maxx = Math.max(maxx, 0);
        }
        if (ystretch) {
            miny = Math.min(miny, 0);
            maxy = Math.max(maxy, 0);
        }
        if (maxy <= miny)
            maxy = miny + 1;
        if (maxx <= minx)
            maxx = minx + 1;
        double[] ysteps = yformatter.steps(miny, maxy);
        if (!yformatter.isDiscrete() && ysteps.length > 1) {
            if (Double.isInfinite(absoluteminy))
                miny = Math.min(miny, ysteps[0]);
            if (Double.isInfinite(absolutemaxy))
                maxy = Math.max(maxy, ysteps[ysteps.length - 1]);
        }
        double[] xsteps = xformatter.steps(minx, maxx);
        double[] zsteps = zformatter.steps(minz, maxz);
        double xr = maxx - minx, yr = maxy - miny;

        drawWall("Floor", floorstyle, new Point(minx, miny, minz), new Point(maxx, miny, minz), new Point(maxx, miny, maxz), new Point(minx, miny, maxz));
        drawWall("YWall", ywallstyle, new Point(minx, miny, minz), new Point(minx, maxy, minz), new Point(maxx, maxy, minz), new Point(maxx, miny, minz));
        drawWall("ZWall", zwallstyle, new Point(minx, miny, minz), new Point(minx, miny, maxz), new Point(minx, maxy, maxz), new Point(minx, maxy, minz));
        for (int i = 0; i < ysteps.length; i++) {
            double y = ysteps[i];
            if (y < miny - yr / 1000 || y > maxy + yr / 1000)
                continue;
            gridLine("YGrid" + i, ywallstyle, true, new Point(minx, y, minz), new Point(maxx, y, minz));
            gridLine("ZGridY" + i, zwallstyle, true, new Point(minx, y, minz), new Point(minx, y, maxz));
        }
        for (int i = 0; i < xsteps.length; i++) {
            double x = xformatter.isDiscrete() ? xsteps[i] + 1 : xsteps[i];
            if (x <= minx + xr / 1000 || x >= maxx - xr / 1000)
                continue;
            gridLine("XGrid" + i, ywallstyle, false, new Point(x, miny, minz), new Point(x, maxy, minz));
            gridLine("FloorX" + i, floorstyle, false, new Point(x, miny, minz), new Point(x, miny, maxz));
        }

        double xaxisy = xAxisAtZero && miny < 0 && maxy > 0 ? 0 : miny;
        double yaxisx = yAxisAtZero && minx < 0 && maxx > 0 ? 0 : minx;
        if (axisstyle != null) {
            addElement(new Face("XAxis", new Point(minx, xaxisy, maxz), new Point(maxx, xaxisy, maxz), axisstyle));
            addElement(new Face("YAxis", new Point(yaxisx, miny, maxz), new Point(yaxisx, maxy, maxz), axisstyle));
        }
        if (boxcolor != null) {
            Style box = new Style(boxcolor).withGraph(this);
            Point[] c = { new Point(minx, miny, maxz), new Point(maxx, miny, maxz), new Point(maxx, maxy, maxz), new Point(minx, maxy, maxz) };
            for (int i = 0; i < c.length; i++)
                addElement(new Face("Box" + i, c[i], c[(i + 1) % c.length], box));
        }

        // Tick labels, just outside the axes
        for (int i = 0; i < ysteps.length; i++) {
            if (ysteps[i] < miny - yr / 1000 || ysteps[i] > maxy + yr / 1000)
                continue;
            label(yformatter.format(ysteps[i]), new Point(yaxisx - xr * 0.02, ysteps[i], maxz), yaxestextstyle, Style.RIGHT | Style.MIDDLE);
        }
        for (int i = 0; i < xsteps.length; i++) {
            double x = xsteps[i];
            if (xformatter.isDiscrete()) {
                if (x < minx || x + 1 > maxx)
                    continue;
                x += 0.5;
            } else if (x < minx - xr / 1000 || x > maxx + xr / 1000) {
                continue;
            }
            label(xformatter.format(x), new Point(x, xaxisy - yr * 0.02, maxz), xaxestextstyle, Style.CENTER | Style.TOP);
        }
        for (int i = 0; i < zsteps.length; i++) {
            double z = zsteps[i];
            if (zformatter.isDiscrete()) {
                if (z < minz || z + 1 > maxz)
                    continue;
                z += 0.5;
            }
            if (z >= minz && z <= maxz)
                label(zformatter.format(zsteps[i]), new Point(maxx + xr * 0.02, miny, z), zaxestextstyle, Style.LEFT | Style.MIDDLE);
        }
        if (xlabel != null && xlabel.length() > 0)
            label(xlabel, new Point((minx + maxx) / 2, xaxisy - yr * 0.1, maxz), xlabelstyle, Style.CENTER | Style.TOP);
        if (ylabel != null && ylabel.length() > 0) {
            Style s = (Style)ylabelstyle.clone();
            s.setRotate(-90);
            label(ylabel, new Point(yaxisx - xr * 0.12, (miny + maxy) / 2, maxz), s, Style.CENTER | Style.BOTTOM);
        }

        prescalecomplete();

        // Each axis of the box becomes about one unit long, the depth in proportion to x
        canvas.transform(new Transform(0, 0, 0, 1 / xr, 0.75 / yr, 1 / xr, 0, 0, 0));
    }

    private void drawWall(String name, Style style, Point p1, Point p2, Point p3, Point p4) {
        if (style != null)
            addElement(new Face(name, p1, p2, p3, p4, (Style)style.clone()));
    }

    // A grid line on a wall or the floor where its style asks for horizontal or vertical lines
    private void gridLine(String name, Style style, boolean horizontal, Point p1, Point p2) {
        if (style == null)
            return;
        // TOP or BOTTOM grid bits ask for horizontal lines, LEFT or RIGHT for vertical ones
        SuperBitSet grid = style.getGridBits();
        if (horizontal ? grid.get(0) || grid.get(2) : grid.get(1) || grid.get(3)) {
            Style line = new Style(style.getBorderColor() == null ? Color.gray : style.getBorderColor()).withGraph(this);
            addElement(new Face(name, p1, p2, line));
        }
    }

    private void label(String text, Point p, Style style, int align) {
        if (text == null || text.length() == 0)
            return;
        Style s = (Style)style.clone();
        s.setAlign(align);
        addElement(new Text(text, p, s));
    }

}

package org.galteza.graph.output;

import java.awt.Paint;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * A device a {@link Graph} is drawn on. Coordinates run right and up from the bottom left
 * of the area given by {@link #getCanvas}.
 */
public abstract class Output {

    /**
     * The point, as {@link Style} alignment bits, from which the device draws text: 12 for
     * the left end of the baseline.
     */
    protected int textAlign;

    protected Output() {
        textAlign = Style.BOTTOM | Style.LEFT;
    }

    /** The graph being drawn. */
    public abstract Graph getGraph();

    /** The area to draw in. */
    public abstract BoundingBox getCanvas();

    /** Set the colour of what is drawn next; null leaves it as it is. */
    public abstract void setColor(Paint paint);

    public abstract void setLineThickness(double thickness);

    public abstract void setLineDash(double on, double off, double phase);

    public abstract void line(double x1, double y1, double x2, double y2);

    /** Fill a polygon of n points. */
    public abstract void poly(String name, double[] x, double[] y, int n);

    /** The box the text takes up when drawn at 0,0 in the style, with its alignment and rotation. */
    public abstract BoundingBox getTextBox(String text, Style style);

    /** Draw text at x,y, aligned and rotated as its style says. */
    public abstract void text(String text, double x, double y, Style style);

    /** Whether the device can draw rotated text. */
    public boolean canRotate() {
        return false;
    }

    /** Whether the device can fill with patterns. */
    public boolean canPattern() {
        return false;
    }

    /**
     * The point to draw text from so that text of the given width and ascent is placed at
     * x,y as the alignment bits say: TOP, MIDDLE or BOTTOM (the baseline) vertically, LEFT,
     * CENTER or RIGHT horizontally.
     */
    protected Point getTextAnchor(double x, double y, double width, double ascent, int align) {
        return new Point(x + dx(width, align) - dx(width, textAlign), y + dy(ascent, align) - dy(ascent, textAlign));
    }

    private static double dx(double width, int align) {
        return (align & Style.CENTER) != 0 ? -width / 2 : (align & Style.RIGHT) != 0 ? -width : 0;
    }

    private static double dy(double ascent, int align) {
        return (align & Style.MIDDLE) != 0 ? -ascent / 2 : (align & Style.TOP) != 0 ? -ascent : 0;
    }

    /**
     * Turn p about origin by the given degrees, clockwise, as rotated text is drawn.
     */
    protected Point rotate(Point origin, Point p, double degrees) {
        double r = Math.toRadians(degrees), dx = p.x() - origin.x(), dy = p.y() - origin.y();
        return new Point(origin.x() + dx * Math.cos(r) + dy * Math.sin(r), origin.y() - dx * Math.sin(r) + dy * Math.cos(r));
    }
}

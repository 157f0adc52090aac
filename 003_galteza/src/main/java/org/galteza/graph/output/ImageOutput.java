/*
 * Draws a Graph into an ARGB BufferedImage with Java2D, for subclasses that then use the image.
 * Graph coordinates have y pointing up, so every drawing call flips y against the image height.
 * render keeps the graph reachable through getGraph only while toCanvas runs. Line thickness and
 * dash are kept in fields and merged into a fresh stroke whenever either changes, and
 * getReducedColorImage hands the image to ColorQuantizer to cut down its colours.
 */
package org.galteza.graph.output;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * An Output that draws a Graph into an image in memory with Java2D.
 */
public abstract class ImageOutput extends Output {
    protected Image image;
    protected Graphics2D g;
    /**
     * The pixel size is fixed at construction; getCanvas and every y flip depend on it.
     */
    private final int width, height;
    private Graph graph;
    private float thickness = 1;
    private float[] dash;
    private float phase;

    /**
     * An image of the given size in pixels, filled with the background colour.
     */
    protected ImageOutput(int width, int height, Color background) {
        this.width = width;
        this.height = height;
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image = bi;
        g = bi.createGraphics();
        // Antialiasing is turned on once here and stays in force for every line, fill and text
        // drawn later.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(background);
        // The background is painted before anything else, so all later drawing lands on top of it.
        g.fillRect(0, 0, width, height);
    }

    /**
     * Draw the graph into the image.
     */
    public void render(Graph graph) throws IOException {
        this.graph = graph;
        graph.toCanvas(this);
        // The graph is cleared once drawing ends, so getGraph returns null outside render.
        this.graph = null;
    }

    /**
     * The image reduced to at most numColors colours, partly transparent pixels blended
     * with the background.
     */
    protected Image getReducedColorImage(int numColors, Color background) throws IOException {
        try {
            return new ColorQuantizer(image, background).convert(numColors);
        } catch (InterruptedException e) {
            // An interrupt is reported as an IOException, so callers of this method deal with one
            // exception type.
            throw new IOException("Interrupted while reducing colours");
        }
    }

    public Graph getGraph() {
        return graph;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(0, 0), new Point(width, height));
    }

    public boolean canRotate() {
        return true;
    }

    public void setColor(Paint paint) {
        // A null paint keeps whatever paint was set last.
        if (paint != null)
            g.setPaint(paint);
    }

    public void setLineThickness(double thickness) {
        this.thickness = (float)thickness;
        stroke();
    }

    public void setLineDash(double on, double off, double phase) {
        // A zero on or off length gives a solid line; for example (3, 0, 0) sets no dash.
        dash = on == 0 || off == 0 ? null : new float[] { (float)on, (float)off };
        this.phase = (float)phase;
        stroke();
    }

    private void stroke() {
        // Thickness, dash and phase are combined here, so changing one keeps the other two.
        g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, phase));
    }

    public void line(double x1, double y1, double x2, double y2) {
        // Graph y = 0 maps to image row height, the bottom edge of the image.
        g.draw(new Line2D.Double(x1, height - y1, x2, height - y2));
    }

    public void poly(String name, double[] x, double[] y, int n) {
        Path2D.Double path = new Path2D.Double();
        // Only the first n points are used; the path is closed back to the first point and filled,
        // not outlined.
        path.moveTo(x[0], height - y[0]);
        for (int i = 1; i < n; i++)
            path.lineTo(x[i], height - y[i]);
        path.closePath();
        g.fill(path);
    }

    private FontMetrics metrics(Style style) {
        Font font = style.getFont();
        g.setFont(font);
        return g.getFontMetrics(font);
    }

    public BoundingBox getTextBox(String text, Style style) {
        FontMetrics fm = metrics(style);
        double width = fm.stringWidth(text), ascent = fm.getAscent(), descent = fm.getDescent();
        Point origin = new Point(0, 0);
        Point anchor = getTextAnchor(0, 0, width, ascent, style.getAlign());
        BoundingBox box = null;
        // The four corners of the text's rectangle, from descent below the baseline to ascent
        // above it, are placed at the anchor and rotated about the origin, and their union gives a
        // box that encloses the rotated text.
        double[][] corners = { { 0, -descent }, { width, -descent }, { 0, ascent }, { width, ascent } };
        for (int i = 0; i < corners.length; i++) {
            Point c = rotate(origin, new Point(anchor.x() + corners[i][0], anchor.y() + corners[i][1]), style.getRotate());
            BoundingBox b = new BoundingBox(c, c);
            box = box == null ? b : box.superset(b);
        }
        return box;
    }

    public void text(String text, double x, double y, Style style) {
        FontMetrics fm = metrics(style);
        g.setColor(style.getColor());
        Point anchor = getTextAnchor(x, y, fm.stringWidth(text), fm.getAscent(), style.getAlign());
        // The start point is the anchor rotated about (x, y), so the text turns around the point
        // it was placed at.
        Point start = rotate(new Point(x, y), anchor, style.getRotate());
        AffineTransform keep = g.getTransform();
        // The rotation is made about the start point in image coordinates, and the saved transform
        // is restored afterwards so it does not carry over into later drawing.
        g.rotate(Math.toRadians(style.getRotate()), start.x(), height - start.y());
        g.drawString(text, (float)start.x(), (float)(height - start.y()));
        g.setTransform(keep);
    }
}

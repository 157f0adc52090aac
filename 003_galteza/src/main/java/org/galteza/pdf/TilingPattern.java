package org.galteza.pdf;

import java.awt.Color;

/**
 * A coloured tiling pattern whose content stream is drawn by the static factories below. One cell
 * spans 0..width by 0..height and repeats every width and height, so neighbouring cells meet edge
 * to edge. Shapes that cross a cell edge are clipped at that edge, so each factory places its
 * shapes to line up with the next cell.
 */
class TilingPattern extends PDFStream {

    private float width, height;

    private Color foreground;
    private Color background;

    private PDFStyle style;

    private PDFNumber currentX;
    private PDFNumber currentY;

    private boolean pathOpen;

    private void discard(final String msg) {
    }

    /**
     * Only the factories build patterns. The BBox and the X and Y steps all equal the cell size,
     * so tiles neither overlap nor leave gaps.
     */
    private TilingPattern(final float width, final float height, PDFStyle style) {

        if (style == null) {
            style = new PDFStyle();
        }

        this.width = width;
        this.height = height;
        this.style = style;

        // Create the tiling pattern dictionary.

        setEntry("Type", new PDFName("Pattern"));
        setEntry("PatternType", new PDFNumber(1));
        // PaintType 1 means the pattern sets its own colours, which is why toBytes writes rg
        // operators into the stream.
        setEntry("PaintType", new PDFNumber(1));
        // TilingType 1 keeps the spacing constant. The cell may be stretched slightly so that it
        // lands on device pixels.
        setEntry("TilingType", new PDFNumber(1));
        setEntry("BBox", new PDFArray(0.0f, 0.0f, width, height));
        setEntry("XStep", new PDFNumber(width));
        setEntry("YStep", new PDFNumber(height));

        final PdfDictionary resources = new PdfDictionary();
        setEntry("Resources", resources);
        resources.setEntry("ProcSet", new PDFArray());
        ((PDFArray) resources.getEntry("ProcSet")).add(new PDFName("PDF"));

        pathOpen = false;
        setFilter(1);
    }

    public void setBackground(final Color background) {
        this.background = background;
    }

    public void setForeground(final Color foreground) {
        this.foreground = foreground;
    }

    /**
     * Colour components run from 0 to 255 and are divided by 255 for the 0..1 range that rg
     * expects, so 128 becomes about 0.502. The background rectangle is filled before the
     * foreground colour is set. Each rg changes the colour for every fill after it, so swapping
     * these blocks would change which colour the shapes get.
     */
    @Override
    public byte[] toBytes(final PDF pdf, final int objnum, final int objgen) {
        // Make sure to do it if called more than once.

        seek(0);
        if (style != null) {
            // Write line cap

            writeObject(new PDFNumber(style.getLineCap()));
            writeText(" J\n");

            // Write line join

            writeObject(new PDFNumber(style.getLineJoin()));
            writeText(" j\n");

            // Write line weight

            writeObject(new PDFNumber(style.getLineWeighting()));
            writeText(" w\n");

            // Write line dash width and gap

            final PDFArray dashArray = new PDFArray();
            final float[] pattern = style.getLineDashPattern();
            // The dash pattern needs at least two entries. If either of the first two is zero, an
            // empty array with phase 0 is written, which gives a solid line.
            if (pattern[0] != 0.0F && pattern[1] != 0.0F) {
                for (int i = 0; i < pattern.length; i++) {
                    dashArray.add(new PDFNumber(pattern[i]));
                }
            }
            writeObject(dashArray);
            writeText(" ");
            writeObject(new PDFNumber((pattern[0] != 0.0F && pattern[1] != 0.0F) ? style.getLineDashPhase() : 0.0F));
            writeText(" d\n");
        }

        if (background != null) {
            writeObject(new PDFNumber(background.getRed() / 255.0f));
            writeText(" ");
            writeObject(new PDFNumber(background.getGreen() / 255.0f));
            writeText(" ");
            writeObject(new PDFNumber(background.getBlue() / 255.0f));
            writeText(" rg 0 0 " + xNumber(width) + " " + yNumber(height) + " re f\n");
        }

        if (foreground != null) {
            writeObject(new PDFNumber(foreground.getRed() / 255.0f));
            writeText(" ");
            writeObject(new PDFNumber(foreground.getGreen() / 255.0f));
            writeText(" ");
            writeObject(new PDFNumber(foreground.getBlue() / 255.0f));
            writeText(" rg\n");
        }

        return super.toBytes(pdf, objnum, objgen);
    }

    /**
     * A convenience method to write a text string to the stream.
     * 
     * @param string
     *            to write to stream.
     */
    private final void writeText(final String string) {
        writeBytes(PDFObject.stringToBytes(string));
    }

    /**
     * A convenience method to write a PDFObject to the stream.
     * 
     * @param object
     *            to write to stream.
     */
    private final void writeObject(final PDFObject object) {
        writeBytes(object.toBytes(null, 0, 0));
    }

    /**
     * Converts a float horizontal coordinate into a PDFNumber for use with the low-level pdf drawing functions.
     * 
     * @param x
     *            coordinate value
     * @return coordinate wrapped in PDFNumber
     */
    private final PDFNumber xNumber(final float x) {
        return new PDFNumber(x);
    }

    /**
     * Converts a float vertical coordinate into a PDFNumber for use with the low-level pdf drawing functions.
     * 
     * @param y
     *            coordinate value
     * @return coordinate wrapped in PDFNumber
     */
    private final PDFNumber yNumber(final float y) {
        return new PDFNumber(y);
    }

    /**
     * Converts a PDFNumber into a float value for use with Java drawing functions.
     * 
     * @param x
     *            PDFNumber
     * @return horizontal value
     */
    private final float xValue(final PDFNumber x) {
        return x.floatValue();
    }

    /**
     * Converts a PDFNumber into a float value for use with Java drawing functions.
     * 
     * @param y
     *            PDFNumber
     * @return vertical value
     */
    private final float yValue(final PDFNumber y) {
        return y.floatValue();
    }

    /**
     * Return the width of the pattern
     */
    private float getWidth() {
        return this.width;
    }

    /**
     * Return the height of the pattern
     */
    private float getHeight() {
        return this.height;
    }

    /**
     * Fill a line from one point to another in the pattern area.
     * 
     * @param x1
     *            first point x
     * @param y1
     *            first point y
     * @param x2
     *            second point x
     * @param y2
     *            second point y
     */
    private void fillDiagonal(final float x1, final float y1, final float x2, final float y2) {
        moveTo(x1, y1);
        lineTo(x2, y2);
        fillPath();
    }

    /**
     * Fill a rectangle in the pattern area.
     * 
     * @param x1
     *            first point lower-left x
     * @param y1
     *            first point lower-left y
     * @param x2
     *            second point upper-right x
     * @param y2
     *            second point upper-right y
     */
    private void fillRect(final float x1, final float y1, final float x2, final float y2) {
        moveTo(x1, y1);
        lineTo(x1, y2);
        lineTo(x2, y2);
        lineTo(x2, y1);
        lineTo(x1, y1);
        fillPath();
    }

    /**
     * Fill a polygon in the pattern area.
     * 
     * @param x
     *            array of x coordinates
     * @param y
     *            array of y coordinates
     */
    private void fillPolygon(final float[] x, final float[] y) {
        if (x.length >= 0 && y.length >= 0) {
            moveTo(x[0], y[0]);
            // Points beyond the shorter of the two arrays are ignored.
            for (int i = 1; i < Math.min(x.length, y.length); i++) {
                lineTo(x[i], y[i]);
            }
        }
        fillPath();
    }

    /**
     * Append a circle in the pattern area.
     * 
     * @param x
     *            centre x
     * @param y
     *            centre y
     * @param r
     *            radius
     */
    private void appendCircle(final float x, final float y, final float r) {
        appendEllipse(x - r, y - r, x + r, y + r);
    }

    /**
     * Append an ellipse in the pattern area.
     * 
     * @param x1
     *            first point lower-left x
     * @param y1
     *            first point lower-left y
     * @param x2
     *            second point upper-right x
     * @param y2
     *            second point upper-right y
     */
    private void appendEllipse(final float x1, final float y1, final float x2, final float y2) {
        // The ellipse is drawn as four quarter curves, anticlockwise from its rightmost point:
        // top, then left, then bottom, then back to the start.
        final float width = x2 - x1, height = y2 - y1, a = width / 2, b = height / 2, cx = x1 + a, cy = y1 + b;
        moveTo(cx + a, cy);
        // 0.5522848 is the Bezier control distance for a quarter ellipse, as a fraction of the
        // radius. With a = 10, the first control point sits 5.52 units above (cx + a, cy).
        float ax = a * 0.5522848f, ay = b * 0.5522848f;
        curveTo(cx + a, cy + ay, cx + ax, cy + b, cx, cy + b);
        curveTo(cx - ax, cy + b, cx - a, cy + ay, cx - a, cy);
        curveTo(cx - a, cy - ay, cx - ax, cy - b, cx, cy - b);
        curveTo(cx + ax, cy - b, cx + a, cy - ay, cx + a, cy);
        fillPath();
    }

    /**
     * Append an Elliptical arc in the pattern area.
     * 
     * @param x1
     *            first point lower-left x
     * @param y1
     *            first point lower-left y
     * @param x2
     *            second point upper-right x
     * @param y2
     *            second point upper-right y
     * @param start
     *            start angle in degrees
     * @param arc
     *            end angle in degrees
     */
    private void appendEllipticalArc(final float x1, final float y1, final float x2, final float y2, final float start,
            final float arc) {
        final float width = x2 - x1, height = y2 - y1, a = width / 2, b = height / 2;
        // Angles are measured clockwise from the top of the ellipse, with sine for x and cosine
        // for y. A start of 0 begins at the top centre, and 90 begins at the rightmost point.
        moveTo((float) (x1 + a + a * Math.sin(start * Math.PI / 180d)), (float) (y1 + b + b * Math.cos(start * Math.PI
                / 180d)));
        // appendArcSegment takes the full width and height, not the radii.
        appendArcSegment(a * 2, b * 2, start, arc);
        fillPath();
    }

    // ------------------------------------------------------------
    // graphics commands to move or draw to a PDF document
    // ------------------------------------------------------------

    private void moveTo(final float x, final float y) {
        if (xNumber(x) == currentX && yNumber(y) == currentY) {
            return;
        }
        pathOpen = true;
        currentX = xNumber(x);
        currentY = yNumber(y);
        writeObject(currentX);
        writeText(" ");
        writeObject(currentY);
        writeText(" m\n");
    }

    private void lineTo(final float x, final float y) {
        if (!pathOpen) {
            throw new IllegalStateException("Can't pathLine without pathMove first");
        }
        if (xNumber(x) == currentX && yNumber(y) == currentY) {
            // Nothing to draw if already at this point
            return;
        }
        currentX = xNumber(x);
        currentY = yNumber(y);
        writeObject(currentX);
        writeText(" ");
        writeObject(currentY);
        writeText(" l\n");
    }

    /**
     * The end point becomes the current point. The control points do not.
     */
    private void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        if (!pathOpen) {
            throw new IllegalStateException("Can't pathBezier without pathMove first");
        }
        PDFNumber c1x, c1y, c2x, c2y;
        currentX = xNumber(x3);
        currentY = yNumber(y3);
        c1x = xNumber(x1);
        c2x = xNumber(x2);
        c1y = yNumber(y1);
        c2y = yNumber(y2);
        writeObject(c1x);
        writeText(" ");
        writeObject(c1y);
        writeText(" ");
        writeObject(c2x);
        writeText(" ");
        writeObject(c2y);
        writeText(" ");
        writeObject(currentX);
        writeText(" ");
        writeObject(currentY);
        writeText(" c\n");
    }

    /**
     * The centre is worked out from the current point, so that point must already lie on the
     * ellipse at startDegrees. Each piece ends where the next one starts, which keeps this true
     * across the recursion. For example, 0..200 is drawn as 0..90, 90..180 and 180..200. A start
     * above the end is moved down by 360, so 300..30 becomes -60..30.
     */
    private void appendArcSegment(final float width, final float height, float startDegrees, float endDegrees) {
        // Split arcs wider than 90 degrees into segments of at most 90 degrees

        while (startDegrees > endDegrees) {
            startDegrees -= 360.0f;
        }
        while (endDegrees - startDegrees > 90.0f) {
            appendArcSegment(width, height, startDegrees, startDegrees + 90.0f);

            // we did one already, so increase the start angle

            startDegrees += 90.0f;
        }

        final float startRads = (float) (startDegrees * (Math.PI / 180d));
        final float endRads = (float) (endDegrees * (Math.PI / 180d));
        // This equals 4/3 × tan(sweep / 4). For a 90 degree piece that is about 0.5523, the same
        // constant used by appendEllipse.
        final float kappa = (float) ((4.0 / 3) * (1.0 - Math.cos((endRads - startRads) / 2)) / Math
                .sin((endRads - startRads) / 2));

        final float a = width / 2;
        final float b = height / 2;
        final float cx = xValue(currentX) - a * (float) Math.sin(startRads),
        cy = yValue(currentY) - b * (float) Math.cos(startRads);

        curveTo((float) (cx + a * (Math.sin(startRads) + kappa * Math.cos(startRads))),
                (float) (cy + b * (Math.cos(startRads) - kappa * Math.sin(startRads))),
                (float) (cx + a * (Math.sin(endRads) - kappa * Math.cos(endRads))),
                (float) (cy + b * (Math.cos(endRads) + kappa * Math.sin(endRads))),
                (float) (cx + a * Math.sin(endRads)), (float) (cy + b * Math.cos(endRads)));
    }

    private void closePath() {
        if (!pathOpen) {
            throw new IllegalStateException("Can't pathClose without pathMove first");
        }
        pathOpen = false;
        writeText("h\n");
    }

    /**
     * Ends the path without painting it. Does nothing if no path is open.
     */
    private void endPath() {
        if (!pathOpen) {
            return;
        }
        pathOpen = false;
        writeText("n\n");
    }

    /**
     * Fill a path.
     */
    private void fillPath() {
        if (!pathOpen) {
            throw new IllegalStateException("Can't pathFill without pathMove first");
        }
        writeText("f\n");
        pathOpen = false;
    }

    /**
     * Fills and then strokes the path, closing it first only if it was closed explicitly.
     */
    private void strokeAndFillPath() {
        if (!pathOpen) {
            throw new IllegalStateException("Can't pathFill without pathMove first");
        }
        writeText("B\n");
        pathOpen = false;
    }

    // ------------------------------------------------------------
    // building block transformations.
    // ------------------------------------------------------------

    /**
     * Rotate the graphics around the given point
     * 
     * @param x
     *            origin X offset
     * @param y
     *            origin Y offset
     * @param angle
     *            angle in degrees
     */
    private void rotateAbout(final float x, final float y, final double angle) {
        // if the angle is 0 we don't have to do anything.

        if (angle == 0) {
            return;
        }
        translate(x, y);
        final double th = -angle * Math.PI / 180;
        transform(Math.cos(th), Math.sin(th), -Math.sin(th), Math.cos(th), new PDFNumber(0), new PDFNumber(0));
        translate(-x, -y);
    }

    private void translate(final float x, final float y) {
        if (x == 0.0f && y == 0.0f) {
            return;
        }
        transform(1, 0, 0, 1, xNumber(x), yNumber(y));
    }

    private void scale(final float x, final float y) {
        if (x == 1.0f && y == 1.0f) {
            return;
        }
        transform(x, 0, 0, y, new PDFNumber(0), new PDFNumber(0));
    }

    /**
     * A matrix with a zero determinant would flatten everything onto a line or a point. It is
     * rejected before any part of it is written.
     */
    private void transform(final double a, final double b, final double c, final double d, final PDFNumber e, final PDFNumber f) {
        if (a * d == b * c) {
            throw new IllegalStateException("Transform results in degenerate matrix");
        }
        writeObject(new PDFNumber((float) a));
        writeText(" ");
        writeObject(new PDFNumber((float) b));
        writeText(" ");
        writeObject(new PDFNumber((float) c));
        writeText(" ");
        writeObject(new PDFNumber((float) d));
        writeText(" ");
        writeObject(e);
        writeText(" ");
        writeObject(f);
        writeText(" cm\n");
    }

    /**
     * The angle is measured from vertical: 0 gives vertical stripes and 90 gives horizontal ones.
     * It is reduced to 0..180, then mirrored into 0..90, and down records whether the stripe
     * descends.
     */
    public static TilingPattern stripe(final float width, final float space, float angle) {

        final float[] x = new float[4], y = new float[4]; // store recalculation of line
                                                          // coordinates.

        while (angle < 0) {
            angle += 180; // a stripe running at -60 is the same as one
                          // running at +120
        }
        while (angle > 180) {
            angle -= 180; // a stripe running at 200 is the same as one
                          // running at +20
        }
        final float down;
        if (angle > 90) {
            down = -1;
        } else {
            down = 1; // -1 if > 90 degrees => vertically downwards
        }
        if (angle > 90) {
            // mirror the angle: 95 = 85, 100 = 80.

            angle = 180.0f - angle;
        }
        // Angles between 85 and 90 are limited to 85 so that tan, and with it the cell height,
        // stays bounded. Exactly 90 is handled separately below.
        if (angle > 85 && angle < 90) {
            angle = 85;
        }
        if (angle > 0 && angle < 5) {
            angle = 5;
        }
        final double rads = angle * Math.PI / 180;
        final float s = (float) Math.sin(rads);
        final float c = (float) Math.cos(rads);

        // ------------------------------------------------------------
        // move the bar into a line, with the stripe either coming from
        // the bottom left upwards or the top left downwards.
        // ------------------------------------------------------------

        float lx = (float) Math.tan(rads);
        // For example, width 2, space 2 and angle 45 give c ≈ 0.7071, a cell width of about 5.657
        // and a height of 5.657 / tan 45 = 5.657. At 0 and 90 degrees, tan or cos would make the
        // cell zero or unbounded, so a square of width + space is used instead.
        float dx = (width + space) / c; // width of the box
        if (angle == 90 || angle == 0) {
            dx = width + space;
            lx = 1.0f;
        }
        final TilingPattern stripePattern = new TilingPattern(dx, dx / lx, null);
        final float ox = 0;
        // A descending stripe starts from the top-left corner of the cell, and a rising one from
        // the bottom-left.
        final float oy = down < 0 ? stripePattern.getHeight() : 0;
        // Width plus height is longer than the cell's diagonal, so the stripe crosses the whole
        // cell whichever way it runs.
        dx = stripePattern.getWidth() + stripePattern.getHeight(); // stripe length, always oversize.
        x[0] = ox + s * dx + c * (width / 2); // top right (near, up)
        x[1] = ox + s * dx - c * (width / 2); // bottom right (near, down)
        x[2] = ox + -s * dx - c * (width / 2); // bottom left (far, up)
        x[3] = ox + -s * dx + c * (width / 2); // top left (far, down)
        y[0] = oy + (down * c * dx) - down * s * (width / 2); // top right (near, up)
        y[1] = oy + (down * c * dx) + down * s * (width / 2); // bottom right (near, down)
        y[2] = oy + (-down * c * dx) + down * s * (width / 2); // bottom left (far, up)
        y[3] = oy + (-down * c * dx) - down * s * (width / 2); // top left (far, down)

        // Draw the stripe in this cell and shifted by one cell either
        // side, so no gap is left at the cell edges. The direction of
        // the shift depends upon the angle of the stripe.
        for (int j = -1; j < 2; j++) {
            final float[] x2 = new float[4];
            final float[] y2 = new float[4];
            for (int i = 0; i < 4; i++) {
                // Shallow stripes are repeated one cell to the left and right, steeper ones one
                // cell up and down. This covers the corners the centred copy misses.
                if (angle <= 45 || angle >= 135) {
                    x2[i] = x[i] + stripePattern.getWidth() * j;
                    y2[i] = y[i];
                } else {
                    x2[i] = x[i];
                    y2[i] = y[i] + stripePattern.getHeight() * j;
                }
            }
            stripePattern.fillPolygon(x2, y2);
        }
        return stripePattern;
    }

    public static TilingPattern star(float radius) {
        // The cell is twice the radius wide. The stars are plotted on a 48 by 48 grid and scaled
        // to fit.
        radius = radius * 2;
        final TilingPattern starPattern = new TilingPattern(radius, radius, null);

        final float scale = radius / 48; // drawn on a 48x48 grid

        // first star

        starPattern.moveTo(12 * scale, 24 * scale);
        starPattern.lineTo(4.948f * scale, 2.292f * scale);
        starPattern.lineTo(23.413f * scale, 15.708f * scale);
        starPattern.lineTo(0.587f * scale, 15.708f * scale);
        starPattern.lineTo(19.053f * scale, 2.292f * scale);
        starPattern.fillPath();

        // second star

        starPattern.moveTo(36 * scale, 48 * scale);
        starPattern.lineTo(28.948f * scale, 26.292f * scale);
        starPattern.lineTo(47.413f * scale, 39.708f * scale);
        starPattern.lineTo(24.587f * scale, 39.708f * scale);
        starPattern.lineTo(43.053f * scale, 26.292f * scale);
        starPattern.fillPath();
        return starPattern;
    }

    public static TilingPattern brick(final float width, final float height) {
        // Two rows of bricks per cell. offset is the mortar gap: for width 20 and height 10 it is
        // 1, so the full brick spans 1..19.
        final TilingPattern brickPattern = new TilingPattern(width, height * 2, null);
        final float offset = Math.max(width / 20, height / 20);
        // Bottom Row
        brickPattern.fillRect(offset, offset, width - offset, height - offset); // full brick
        // Top Row
        brickPattern.fillRect(0, height + offset, width / 2 - offset, height * 2 - offset); // half brick
        brickPattern.fillRect(width / 2 + offset, height + offset, width, height * 2 - offset); // half brick
        return brickPattern;
    }

    public static TilingPattern spot(final float size) {
        final TilingPattern spotPattern = new TilingPattern(size * 2, size * 2, null);
        // A radius of size / 2.3 gives a diameter of about 0.87 × size, so each spot fits inside
        // its size-by-size quarter of the cell.
        spotPattern.appendCircle(size * 0.5f, size * 0.5f, size / 2.3f);
        spotPattern.appendCircle(size * 1.5f, size * 1.5f, size / 2.3f);
        return spotPattern;
    }

    public static TilingPattern check(final float size) {
        final TilingPattern checkPattern = new TilingPattern(size * 2, size * 2, null);
        // Filled squares in the lower-left and upper-right quarters give a checkerboard when
        // tiled.
        checkPattern.fillRect(0, 0, size, size);
        checkPattern.fillRect(size, size, size * 2, size * 2);
        return checkPattern;
    }

    public static TilingPattern grid(final float size, final float widthOfGrid) {
        final TilingPattern gridPattern = new TilingPattern(size + widthOfGrid, size + widthOfGrid, null);
        gridPattern.fillRect(size, 0, size + widthOfGrid, size + widthOfGrid);
        gridPattern.fillRect(0, size, size + widthOfGrid, size + widthOfGrid);
        return gridPattern;
    }

    public static TilingPattern polka(final float size) {
        final TilingPattern polkaPattern = new TilingPattern(size * 2, size * 2, null);
        // Positions and radii are fractions of size, so the layout scales with it.
        polkaPattern.appendCircle(size * 0.55f, size * 0.45f, size * 0.2f);
        polkaPattern.appendCircle(size * 1.6f, size * 0.8f, size * 0.15f);
        polkaPattern.appendCircle(size * 0.3f, size * 1.2f, size * 0.2f);
        polkaPattern.appendCircle(size * 1.7f, size * 1.65f, size * 0.15f);
        polkaPattern.appendCircle(size * 1.1f, size * 1.2f, size * 0.15f);
        polkaPattern.appendCircle(size * 0.7f, size * 1.8f, size * 0.15f);
        polkaPattern.appendCircle(size * 1.9f, size * 0.45f, size * 0.1f);
        polkaPattern.appendCircle(size * 1.3f, size * 0.15f, size * 0.15f);
        polkaPattern.appendCircle(size * 0.4f, size * 1.3f, size * 0.1f);
        return polkaPattern;
    }

    @Override
    public Object clone() {
        final TilingPattern clone = (TilingPattern) super.clone();
        if (this.foreground != null) {
            // toBytes reads only red, green and blue, so only those components are carried into
            // the copy.
            clone.foreground = new Color(this.foreground.getRed(), this.foreground.getGreen(), this.foreground.getBlue());
        }
        if (this.background != null) {
            clone.background = new Color(this.background.getRed(), this.background.getGreen(), this.background.getBlue());
        }
        return clone;
    }
}

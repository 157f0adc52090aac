package org.galteza.pdf;

import java.awt.Color;

/** 
 * Creates a repeating colour pattern, based on a {@link TilingPattern}, which
 * may be used as a Fill or Line colour using the
 * {@link PDFStyle#setFillColor(java.awt.Color)} or 
 * {@link PDFStyle#setLineColor(java.awt.Color)} methods.
 */
public class ColorPattern extends Color implements Cloneable {

    private TilingPattern pattern;
    private Color background, foreground;

    /**
     * Return a pattern of evenly-spaced diagonal stripes
     * @param background the background
     * @param foreground the fill patterns
     * @param width the width of the foreground element in pattern space
     * @param spacing the spacing between the tiles in pattern space
     * @param angle the angle of the stripes
     */
    public static ColorPattern stripe(Color background, Color foreground, float width, float spacing, float angle) {
        return new ColorPattern(background, foreground, TilingPattern.stripe(width, spacing, angle));
    }

    /**
     * Return a pattern of bricks
     * @param background the background
     * @param foreground the fill patterns
     * @param width the width of the brick in pattern space
     * @param height the height of the brick in pattern space
     */
    public static ColorPattern brick(Color background, Color foreground, float width, float height) {
        return new ColorPattern(background, foreground, TilingPattern.brick(width, height));
    }

    /**
     * Return a checked pattern
     * @param background the background
     * @param foreground the fill patterns
     * @param size the width of each checked element in pattern space
     */
    public static ColorPattern check(Color background, Color foreground, float size) {
        return new ColorPattern(background, foreground, TilingPattern.check(size));
    }

    /**
     * Return a grid pattern. The two colours are passed to the
     * pattern in swapped order.
     * @param background the background
     * @param foreground the fill patterns
     * @param width the width of the grid in pattern space
     * @param height the height of the grid in pattern space
     */
    public static ColorPattern grid(Color background, Color foreground, float width, float height) {
        // The colours are passed swapped, so the grid's colours are set the other way round from
        // the other patterns.
        return new ColorPattern(foreground, background, TilingPattern.grid(width, height));
    }

    /**
     * Return a pattern of spots
     * @param background the background
     * @param foreground the fill patterns
     * @param size the size of the spot in pattern space
     */
    public static ColorPattern spot(Color background, Color foreground, float size) {
        return new ColorPattern(background, foreground, TilingPattern.spot(size));
    }

    /**
     * Return a pattern of polka dots
     * @param background the background
     * @param foreground the fill patterns
     * @param diameter the diameter of the dot in pattern space
     */
    public static ColorPattern polka(Color background, Color foreground, float diameter) {
        return new ColorPattern(background, foreground, TilingPattern.polka(diameter));
    }

    /**
     * Return a pattern of stars
     * @param background the background
     * @param foreground the fill patterns
     * @param diameter the diameter of the stars in pattern space
     */
    public static ColorPattern star(Color background, Color foreground, float diameter) {
        return new ColorPattern(background, foreground, TilingPattern.star(diameter));
    }

    private ColorPattern(Color background, Color foreground, TilingPattern pattern) {
        // Used as a plain Color, a pattern reports the RGB of its background.
        super(background.getRed(), background.getGreen(), background.getBlue());
        this.background = background;
        this.foreground = foreground;
        // The constructor writes both colours into the supplied pattern, so the pattern object
        // changes with them.
        pattern.setBackground(background);
        pattern.setForeground(foreground);
        setPattern(pattern);
    }

    private void setPattern(TilingPattern pattern) {
        this.pattern = pattern;
    }

    TilingPattern getPattern() {
        return pattern;
    }

    /**
     * Adjust the brightness of both colors uniformly by a specified amount.
     * Each value is checked to ensure its in the range lowlimit to highlimit,
     * and adjusted if necessary.
     */
    public void adjustBrightness(float amount, float lowlimit, float highlimit) {
        // Limits outside 0..1 are pulled back to that range, since HSB brightness runs from 0 to
        // 1.
        float hl = Math.min(highlimit, 1.0f);
        float ll = Math.max(lowlimit, 0.0f);

        float[] hsb = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);
        hsb[2] += amount;
        // Example: brightness 0.5, amount 0.3 and highlimit 0.7 gives 0.8, clamped to 0.7.
        hsb[2] = Math.max(ll, Math.min(hl, hsb[2]));
        background = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        pattern.setBackground(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));

        hsb = Color.RGBtoHSB(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), null);
        hsb[2] += amount;
        hsb[2] = Math.max(ll, Math.min(hl, hsb[2]));
        foreground = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);

        // The pattern gets the adjusted colours too, so the tiles match the values stored here.
        pattern.setBackground(background);
        pattern.setForeground(foreground);
    }

    /**
     * Return the background colour of the pattern.
     */
    public Color getBackgroundColor() {
        return background;
    }

    /**
     * Returns a ColorPattern identical to this one
     */
    public Object clone() {
        // The copies keep only red, green and blue, so the new colours are plain RGB colours at
        // full opacity.
        return new ColorPattern(
                new Color(background.getRed(), background.getGreen(), background.getBlue()),
                new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue()),
                (TilingPattern)pattern.clone());
    }

    /**
     * Returns a simple String describing this ColorPattern
     */
    public String toString() {
        return "[CP: BACK=" + background + " FORE=" + foreground + " PAT=" + pattern + "]";
    }

    /**
     * Returns true if this is the same ColorPattern as another.
     */
    public boolean equals(Object o) {
        // Equality depends only on sharing the same TilingPattern object; matching colours and
        // tile shapes do not make two patterns equal.
        return (o instanceof ColorPattern) ? pattern == ((ColorPattern)o).pattern : false;
    }
}

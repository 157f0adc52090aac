package org.galteza.graph;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.graph.formatter.PercentageFormatter;

/**
 * An implementation of Graph where all data is drawn as a pie graph.
 */
public class PieGraph extends Graph
{
    /**
     * Bits combined into the KEY_* types. The outer bits choose how labels are placed, and
     * FLAG_ROTATED and FLAG_INNER_LABEL adjust that.
     */
    private static final int FLAG_INNER_LABEL    = 1;
    private static final int FLAG_ROTATED        = 2;
    private static final int FLAG_FLAT_OUTER     = 4;
    private static final int FLAG_ROTATED_OUTER  = 8;
    /**
     * drawSliceLabel draws nothing unless one of these bits is set.
     */
    private static final int FLAG_OUTER_MASK     = FLAG_FLAT_OUTER+FLAG_ROTATED_OUTER;

    /** Key Type */
    public static final int KEY_FLAT_INNER_FLAT_OUTER = FLAG_FLAT_OUTER;

    /** Key Type */
    public static final int KEY_ROTATED_INNER_FLAT_OUTER = FLAG_INNER_LABEL | FLAG_FLAT_OUTER;

    /** Key Type */
    public static final int KEY_FLAT_INNER_ROTATED_OUTER = FLAG_ROTATED | FLAG_FLAT_OUTER;

    /** Key Type */
    public static final int KEY_ROTATED_INNER_ROTATED_OUTER = FLAG_INNER_LABEL | FLAG_ROTATED | FLAG_FLAT_OUTER;

    /** Key Type */
    public static final int KEY_FLAT_OUTER = FLAG_ROTATED_OUTER;

    /** Key Type */
    public static final int KEY_ROTATED_OUTER = FLAG_ROTATED | FLAG_ROTATED_OUTER;


    /** 
     * No percentage display 
     */
    public static final int PERCENTAGE_NONE
     = 0x00;
    /** 
     * Display percentages with keys 
     */
    public static final int PERCENTAGE_WITH_KEY
     = 0x01;
    /**
     * Display percentages next to each slice in the pie graph.
     */
    public static final int PERCENTAGE_INLINE
     = 0x02;

    /**
     * Radius of every slice. Height, label radii and leader lines are all scaled from it.
     */
    private static final double PIE_RADIUS = 150;
    private double pieHeight;
    private double outerKeyAngle;
    private double outerKeyLineFactor;
    private double otherPercentAngle;
    private double startAngle;
    private double rotation = 0;
    private boolean displayZeros;
    private int percentageMode;
    private String otherLabel;
    private Map extendedSlices;
    private SampleStatistics data;

    /**
     * Create a new PieGraph ready for points to be added.
     */
    public PieGraph() {
        data = new SampleStatistics();
        extendedSlices = new HashMap();
        optionHeight(15);
        optionOuterKeyPercentage(3); // 3%
        optionOuterKeyLineLength(20); 
        optionOtherLabel("Other");
        optionOtherPercentage(0);
        optionFixedAspectRatio(true);
        optionDisplayZeros(false);
        startAngle = 90;
    }
    
    /** Set the color of a particular data series.
     */
    public void setColor(String keyval, Color color) {
        key.setKey(keyval, color);
    }

    /**
     * Moves a particular slice of the pie graph outwards from the centre by the
     * specified distance.
     */
    public void extendSlice(String keyval, double extension) {
        extendedSlices.put(keyval, new Double(extension));
    }

    /**
     * Set the value of a particular slice. Values must not be negative.
     */
    public void set(String keyval, double value) {
        if (value < 0) {
            throw new IllegalArgumentException("Pie graph values must always >= zero");
        }
        data.set(key.find(keyval), 0, 0, value);
    }

    public void optionDisplayKey(int boolval) {
        super.optionDisplayKey(boolval);
    }

    /**
     * Set the height of the pie graphs, as a percentage of the radius. This should be a number between 0 and 100.
     */
    public void optionHeight(double df) {
        // The default of 15 gives 0.15 x 150 = 22.5.
        pieHeight = df/100*PIE_RADIUS;
    }

    /**
     * If set, zero slices are kept and labeled in the key. Otherwise,
     * zero slices are left out of the graph and the key
     */
    public void optionDisplayZeros(boolean displayZeros) {
        this.displayZeros = displayZeros;
    }

    /**
     * Controls how the percentage of each slice should be displayed, if at all.
     * Valid values are PERCENTAGE_NONE, PERCENTAGE_WITH_KEY, PERCENTAGE_INLINE
     */
    public void optionDisplayPercentage(int val) {
        percentageMode = val;
    }

    /**
     * Set the percentage of the total that any pie slice needs to have to be plotted. If
     * more than one pie slice is smaller than this, they will be grouped together into a
     * slice named whatever the <code>optionOtherLabel</code> method has been set to.
     */
    public void optionOtherPercentage(double percentage) {
        // Held as degrees: 5% becomes 18.
        otherPercentAngle = percentage * 3.6;
    }

    /**
     * Set the label used to annotate all the pie slices that are smaller than the 
     * <code>optionOtherPercentage</code> value. If no slices were grouped, this setting
     * has no effect
     */
    public void optionOtherLabel(String keyval) {
        otherLabel = keyval;
    }

    /**
     * Sets the percentage of the total below which a slice's key is drawn outside
     * the pie instead of inside the slice.
     */
    public void optionOuterKeyPercentage(double percentage) {
        // The default 3% is 10.8 degrees.
        outerKeyAngle = percentage * 3.6;
    }

    /**
     * Sets the relative length of the lines connecting the slice to the external label. 
     * The value is expressed as a percentage of the radius.
     */
    public void optionOuterKeyLineLength(double percentage) {
        // Stored as a radius multiplier: 20 gives 1.2, and anything at or below 1 gives the floor
        // of 1.01.
        this.outerKeyLineFactor = Math.max(0.01, percentage / 100) + 1;
    }

    /**
     * Rotates the Pie graph by the specified number of degrees.
     */
    public void optionYRotation(double degrees) {
        rotation = degrees;
    }
    
    /**
     * Sets the x rotation of the Pie graph.
     */
    public void optionXRotation(double degrees) {
        // The angle is negated before it reaches the superclass.
        super.optionXRotation(-degrees);
    }

    protected void complete() {
        super.complete();

        // Outer key types turn inline percentages into percentages in the key. This overwrites
        // percentageMode, so the change persists.
        if ((keytype & FLAG_OUTER_MASK) != 0) {
            if (percentageMode == PERCENTAGE_INLINE) percentageMode = PERCENTAGE_WITH_KEY;
            if ((keytype & FLAG_FLAT_OUTER) == 0) {
                outerKeyAngle = 360;
            }
        } 

        double total=0;
        double start=0;
        double otherTotal=0;
        Point trackpoint = new Point(0,0,0);

        Set all = data.getXSet();
        Iterator i = all.iterator();
        while (i.hasNext()) {
            double val = data.get((Double)i.next(), new Double(0), new Double(0));
            // Zero slices are removed from the set unless optionDisplayZeros is on. Zeros that are
            // kept add nothing to the total but still get drawn labels.
            if (val == 0 && !displayZeros) {
                i.remove();
            } else {
                total += val;
            }
        }
        // With a zero total the method returns early, which also skips the keystyle reset at the
        // end.
        if (total == 0) return;

        // Counts slices below the "other" threshold. Grouping happens only when two or more fall
        // below it, so a single small slice is drawn on its own.
        int signifCount = 0;
        i = all.iterator();
        while (i.hasNext()) {        
            Double kval = (Double)i.next();
            double val = data.get(kval, new Double(0), new Double(0));
            double pct = val/total*360;
            if (pct < otherPercentAngle) {
                signifCount++;
            }
        }
        Iterator j = all.iterator();
        while (j.hasNext()) {        
            Double kval = (Double)j.next();
            double val = data.get(kval, new Double(0), new Double(0));
            // Example: with a 5% threshold (18 degrees), values 100, 3 and 2 (total 105) give 10.3
            // and 6.9 degrees, so 3 and 2 merge into one "other" slice of 5.
            if (signifCount > 1 && val / total * 360 < otherPercentAngle) {
                otherTotal += val;
                continue;
            }

            Style facestyle = new Style(key.getColor(kval.intValue()));
            facestyle.setGraph(this);
    
            // Slices are laid end to end from the rotation angle: total 200, start 50, val 50 and
            // rotation 0 give 90 to 180.
            double startangle = start/total*360+rotation;
            double endangle = (start+val)/total*360+rotation;
            drawSlice(trackpoint, facestyle, key.getKey(kval.intValue()), startangle, endangle,val);
            start += val;
        }
        // The "other" slice comes after all the others, so it ends at 360 plus rotation. Zero
        // values merged into it never produce a slice.
        if (otherTotal != 0) {
            double val = otherTotal;
            double startangle = start/total*360+rotation;
            double endangle = (start+val)/total*360+rotation;
            // Its color is the key color held for otherLabel.
            Style facestyle = new Style(key.getColor(key.find(otherLabel)));
            facestyle.setGraph(this);
            drawSlice(trackpoint, facestyle, otherLabel, startangle, endangle, val);
        }
        // After all labels are drawn, the shared key style is reset to no rotation.
        if (keystyle != null) {
            keystyle.setRotate(0);
            keystyle.setAlign(24);
        }
    }

    /**
     * Draws one slice and its labels. With PERCENTAGE_WITH_KEY, keyval gains the percentage before
     * the label is drawn.
     */
    private void drawSlice(Point trackpoint, Style facestyle, String keyval, double startangle, double endangle, double val) {
        Style textstyle = new Style(Style.getDefaultBorderColor());
        textstyle.setGraph(this);
        key.needKey(key.find(keyval));

        int textanchor = 24;
        // Any extended slice changes the anchor for every slice, not only the extended ones.
        if (extendedSlices.size() > 0) textanchor |= 3;
        
        double middle = (startangle + endangle) / 2;

        Point trackpointmod = trackpoint;
        if (extendedSlices.containsKey(keyval)) {
             // An extended slice is shifted outwards along its middle angle by the extension, and
             // its labels move with it.
             trackpointmod = Pie.piePoint(trackpoint, middle, ((Double)extendedSlices.get(keyval)).doubleValue(), 0, false);
        }
        // Labels are anchored just above half the pie height.
        Point textpoint = Pie.piePoint(trackpointmod, 0, 0, pieHeight/1.98, false);

        if (val != 0) // zero-sized slices are not drawn
            addElement(new Pie(keyval, trackpointmod, startangle, endangle, PIE_RADIUS, pieHeight, textanchor, facestyle));

        if (percentageMode == PERCENTAGE_WITH_KEY) {
            // Span over 360 is the fraction of the total: a 90 degree slice gives 25%. The
            // rotation cancels in the difference.
            String percentage = new PercentageFormatter().format((endangle-startangle)/360);
            int offset = key.find(keyval);
            // The key entry is renamed in place, so the label drawn below also carries the
            // percentage.
            keyval += " (" + percentage + ")";
            key.setKey(offset, keyval);
        }

        // Inline percentages are always laid out as flat outer labels.
        if (percentageMode == PERCENTAGE_INLINE) {
            String percentage = new PercentageFormatter().format((endangle-startangle)/360);
            drawSliceLabel(percentage, FLAG_FLAT_OUTER, textpoint, startangle, endangle, textstyle);
        }
        if (keystyle != null)
            drawSliceLabel(keyval, keytype, textpoint, startangle, endangle, textstyle);
    }

    private void drawSliceLabel(String label, int keytype, Point textpoint, double startangle, double endangle, Style textstyle) {
        // Cloned so that per-label alignment and rotation leave keystyle unchanged.
        Style textstyle2 = (Style)(keystyle != null ? keystyle : textstyle).clone();
        if ((keytype & FLAG_OUTER_MASK) != 0) {
            // The middle angle is folded into 0 to 360: -30 becomes 330.
            double avgangle = ((startangle + endangle)/2 + 360) % 360;
            
            // A flat outer label on a slice narrower than outerKeyAngle becomes a rotated outer
            // label. FLAG_ROTATED is kept, but FLAG_INNER_LABEL and FLAG_FLAT_OUTER are dropped,
            // so the flat block below is skipped.
            if ((keytype & FLAG_FLAT_OUTER) == FLAG_FLAT_OUTER
                && (endangle - startangle) < outerKeyAngle) {
                keytype = (FLAG_ROTATED_OUTER) | (keytype & FLAG_ROTATED);
            }

            if ((keytype & FLAG_ROTATED_OUTER) == FLAG_ROTATED_OUTER) {
                // With the default factor of 1.2 the text sits at radius 180. The leader line runs
                // from the rim at 150 to 95% of that, 171.
                double textradius = PIE_RADIUS*outerKeyLineFactor;
                Point boundpoint = Pie.piePoint(textpoint, avgangle, PIE_RADIUS, 0, false);
                if ((keytype & FLAG_ROTATED) == FLAG_ROTATED) {
                    textstyle2.setAlign(24);
                    // Rotated so the text runs along the radius.
                    textstyle2.setRotate(avgangle-90);
                    Point keypoint = Pie.piePoint(textpoint, avgangle, textradius, 0, false);
                    addElement(new Text(label, keypoint, textstyle2, textpoint, Pie.piePoint(textpoint, avgangle, PIE_RADIUS, 0, false)));

                    Point linepoint = Pie.piePoint(textpoint, avgangle, textradius*0.95, 0, false);
                    addElement(new Face(label + "-OutKey", boundpoint, linepoint, textstyle));
                } else {
                    // Alignment is picked by 45 degree sector, each sector centred on a multiple
                    // of 45.
                    int align = 0;
                    if (avgangle<22 || avgangle>=338) {
                        align = 36;
                    } else if (avgangle < 67) {
                        align = 12;
                    } else if (avgangle < 112) {
                        align = 24;
                    } else if (avgangle < 157) {
                        align = 9;
                    } else if (avgangle < 202) {
                        align = 33;
                    } else if (avgangle < 247) {
                        align = 3;
                    } else if (avgangle < 292) {
                        align = 18;
                    } else if (avgangle < 338) {
                        align = 6;
                    }
                    
                    textstyle2.setAlign(align);
                    Point keypoint = Pie.piePoint(textpoint, avgangle, textradius, 0, false);
                    addElement(new AngledText(label, keypoint, boundpoint, textstyle2));
                }
            } 
            if ((keytype & FLAG_FLAT_OUTER) == FLAG_FLAT_OUTER) {
                if ((keytype & FLAG_INNER_LABEL) == FLAG_INNER_LABEL) {
                    // Applies to slices wider than startAngle (90 as set in the constructor) whose
                    // middle, plus zrotation, lies within 45 degrees of 0 or 180. Their labels are
                    // bounded by the slice edges.
                    if ((endangle-startangle) > startAngle 
                        && ((avgangle+zrotation > 135 && avgangle+zrotation < 225) 
                        || (avgangle+zrotation > 315) || (avgangle+zrotation < 45))) {
                        textstyle2.setAlign(48);

                        // The radius shrinks as the slice widens, but never below half: a 100
                        // degree slice puts the label at 0.8 x 150 = 120, and one of 160 degrees
                        // or more puts it at 75.
                        double keyfactor = 80.0 / (endangle - startangle);
                        Point keypoint = Pie.piePoint(textpoint, avgangle, PIE_RADIUS*Math.max(0.5, keyfactor), 0, false);
                        Point boundpoint1 = Pie.piePoint(textpoint, startangle, PIE_RADIUS, 0, false);
                        Point boundpoint2 = Pie.piePoint(textpoint, endangle, PIE_RADIUS, 0, false);
                        addElement(new Text(label, keypoint, textstyle2, boundpoint1, boundpoint2));
                    } else {
                        textstyle2.setAlign(18);
                        // Otherwise the label sits just inside the rim, at 95% of the radius.
                        Point keypoint = Pie.piePoint(textpoint, avgangle, PIE_RADIUS*0.95, 0, false);
                        addElement(new Text(label, keypoint, textstyle2, textpoint, keypoint));
                    }
                } else {
                    textstyle2.setAlign(48);
                    // Plain flat labels sit at 75% of the radius, 112.5.
                    Point keypoint = Pie.piePoint(textpoint, avgangle, PIE_RADIUS*0.75, 0, false);
                    addElement(new Text(label, keypoint, textstyle2));
                }
            }
        }
    }
    
    // Prepares the angled labels for painting, then clears them
    protected void postpostcomplete() {
        AngledText.prepaint();
        AngledText.clear();
    }
}

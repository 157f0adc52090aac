/*
 * Lays out and draws a block shaped as an ellipse. When the tag equals strings[0], the size comes
 * from a radius attribute before every width query, and at draw time the shape is centred on its
 * position. draw averages the four borders into one outline width, then strokes or fills the
 * ellipse inside the margins. It clips any background image to the inner ellipse, optionally clips
 * the children as well, and then draws each child. split returns the block itself, so it is never
 * divided.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

class Ellipse extends AbstractBlock {

    public Ellipse(Map atts) throws SAXException {
        super(atts);
    }

    public AbstractBlock split(float maxheight) {
        return this;
    }

    /**
     * Runs before setWidth, getMCW and getOCW so that each width path sees the derived size. For
     * example, radius 15 sets width and height to 30. A radius of zero reports a document error.
     */
    private void applyRadius(float pw) throws SAXException {
        if (getTag().equals(strings[0])) {
            float radius = getNumAttribute(Atts.RADIUS, pw);
            if (radius==0f)
                document.error(strings[5]);
            setAttribute(Atts.WIDTH, radius * 2);
            setAttribute(Atts.HEIGHT, radius * 2);
        }
    }

    public float setWidth(float pw) throws SAXException {
        applyRadius(pw);
        return super.setWidth(pw);
    }

    public float getMCW(float pw) throws SAXException {
        applyRadius(pw);
        return super.getMCW(pw);
    }

    public float getOCW(float pw) throws SAXException {
        applyRadius(pw);
        return super.getOCW(pw);
    }

    public void draw() throws SAXException {
        if (debug) debugLog(strings[3]);
        // Page state is saved when overflow equals strings[1] or a rotation is set. The same test
        // at the end restores it, even when the block is invisible, so the save and restore always
        // pair up.
        final boolean needrestore = strings[1].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0f;
        if (needrestore)
            page.save();
        boolean isvisible = !strings[1].equals(getStringAttribute(Atts.VISIBILITY));
        if (isvisible){
            // Use the average of the four border widths for the whole outline
            final float bw = (borderLeft + borderRight + borderTop + borderBottom) / 4;
            borderLeft = borderRight = borderTop = borderBottom = bw;

            setPos();
            if (getTag().equals(strings[0])) {
                // Center it instead of offsetting from its top-left corner
                y -= h/2;
                x -= w/2;
            }
            if (getNumAttribute(Atts.ROTATE)!=0f)
                page.rotate(x+w/2, y+h/2, getNumAttribute(Atts.ROTATE));

            // Line around the box
            PDFStyle style = getGraphicsStyle(borderLeft, 0,null);
            // The path sits half a border width inside the margins so that the stroke, which is
            // centred on the path, stays in the box. For example, x=0, marginLeft=5 and
            // borderLeft=2 give x1=6.
            float x1 = x+marginLeft+borderLeft/2;
            float y1 = y+marginTop+borderTop/2;
            float x2 = x+w-marginRight-borderRight/2;
            float y2 = y+h-marginBottom-borderBottom/2;
            page.setStyle(style);
            // Nothing is drawn when the style has neither a line colour nor a fill colour.
            if (style.getLineColor() != null || style.getFillColor() != null)
                page.drawEllipse(x1, y1, x2, y2);

            // Clip to the content box, adjusted for the style's line width
            x1 += borderLeft/2;
            // After this step the coordinates mark the inner edge of the stroke.
            y1 += borderTop /2;
            x2 -= borderRight/2;
            y2 -= borderBottom/2;
            if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
                // This nested save and restore limits the clip to the background image only. The
                // overflow clip below stays in force for the children until the outer restore.
                page.save();
                page.clipEllipse(x1, y1, x2, y2);
                drawBackgroundImage(x1, y1, x2, y2);
                page.restore();
            }
            if (strings[1].equals((String)getAttribute(Atts.OVERFLOW))) {
                page.clipEllipse(x1, y1, x2, y2);
            }
            if (debug) debugLog(strings[2]);

            // Draw the children
            for (int n=0;n<kids.size();n++) {
                Node kid = (Node)kids.get(n);
                kid.draw();
            }
        }
        if (strings[1].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0f)
            page.restore();
        if (debug) debugLog(strings[4]);
    }

    /**
     * These text constants serve as tags, attribute values, debug messages and the error text.
     * Each one runs through toXorChars and then decodeString, once, when the class loads.
     */
    private static String[] strings = { decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")) };

    /**
     * A single-character input gets an extra XOR with 79 before decodeString; longer inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1)
            ca[0] ^= 79;
        return ca;
    }

    /**
     * XORs each char with a key chosen by its index mod 5. The result is interned, so equal texts
     * share one instance.
     */
    private static String decodeString(char[] ca) {
        final int cal = ca.length;
        for (int n=0;n<cal;n++) {
            switch (n%5) {
                case 0:ca[n]^=15;break;
                case 1:ca[n]^=1;break;
                case 2:ca[n]^=51;break;
                case 3:ca[n]^=112;break;
                default:ca[n]^=79;break;
            }
        }
        return new String(ca).intern();
    }

}

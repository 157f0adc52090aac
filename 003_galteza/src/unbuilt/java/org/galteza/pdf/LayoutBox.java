/*
 * Wraps a pdf2 layout box and forwards each call to it. Wrapper arguments such as PDFStyle and
 * PDFImage are unwrapped through their style and image fields before the call. pdf2 results are
 * mapped back through PeeredObject.getPeer and cast to the wrapper type the method returns. The
 * nested Box and Text classes follow the same pattern for the pieces a flushed box is laid out
 * into.
 */
package org.galteza.pdf;

import java.util.Locale;

/**
 * <p>A <code>LayoutBox</code> represents a series of PDF "elements"
 * (such as text, images, drawing, or form elements) that is then formatted
 * to a specific width within a document, via the {@link #flush} method.</p>
 *
 * <p>Styles set on a <code>LayoutBox</code> apply to the <code>Text</code>
 * elements added to that box.</p>
 */
public class LayoutBox extends PeeredObject {
 
    /**
     * The pdf2 box that every method delegates to; each constructor sets it once.
     */
    final org.galteza.pdf2.LayoutBox box;

    /**
     * Hands back the wrapped pdf2 box, which is what lists such as ListPeer store in place of this
     * wrapper.
     */
    Object getPeer() {
        return box;
    }

    /**
     * Wraps an existing pdf2 box instead of creating a new one.
     */
    LayoutBox(org.galteza.pdf2.LayoutBox box) {
        this.box = box;
    }

    public LayoutBox(float width) {
        box = new org.galteza.pdf2.LayoutBox(width);
    }

    public LayoutBox(float width, Locale locale) {
        box = new org.galteza.pdf2.LayoutBox(width, locale);
    }

    /**
     * The style is unwrapped through its style field, so a null style throws NullPointerException
     * here before the pdf2 box sees it.
     */
    public void setStyle(PDFStyle style) {
        box.setStyle(style.style);
    }
    
    /**
     * The pdf2 Text that comes back is mapped to its wrapper and cast, so that peer must be a Text
     * wrapper.
     */
    public Text addText(String text, PDFStyle style, Locale locale) {
        return (Text)getPeer(box.addText(text, style.style, locale));
    }

    public Text addText(char[] buffer, int offset, int length, PDFStyle style, Locale locale) {
        return (Text)getPeer(box.addText(buffer, offset, length, style.style, locale));
    }

    public Text addTextNoBreak(String text, PDFStyle style, Locale locale) {
        return (Text)getPeer(box.addTextNoBreak(text, style.style, locale));
    }

    public Text addTextNoBreak(char[] buffer, int offset, int length, PDFStyle style, Locale locale) {
        return (Text)getPeer(box.addTextNoBreak(buffer, offset, length, style.style, locale));
    }

    public void addLineBreak(PDFStyle style) {
        box.addLineBreak(style.style);
    }

    /**
     * These values are passed unchanged as the clear argument of addBoxInline, addBoxLeft and
     * addBoxRight.
     */
    public static final int CLEAR_NONE = 0;
    public static final int CLEAR_LEFT = 1;
    public static final int CLEAR_RIGHT = 2;

    public Box addBoxInline(float width, float height, int clear) {
        return (Box)getPeer(box.addBoxInline(width, height, clear));
    }

    public Box addBoxFullWidth(float height) {
        return (Box)getPeer(box.addBoxFullWidth(height));
    }

    public Box addBoxLeft(float width, float height, int clear) {
        return (Box)getPeer(box.addBoxLeft(width, height, clear));
    }

    public Box addBoxRight(float width, float height, int clear) {
        return (Box)getPeer(box.addBoxRight(width, height, clear));
    }

    public float addTab(float[] stops) {
        return box.addTab(stops);
    }

    public boolean isEmpty() {
        return box.isEmpty();
    }

    public float getHeight() {
        return box.getHeight();
    }

    public boolean isFlushed() {
        return box.isFlushed();
    }

    public void flush() {
        box.flush();
    }

    /**
     * Builds an array of the same length as the pdf2 result, where each slot holds the wrapper of
     * the pdf2 box at that index; no boxes gives an empty array.
     */
    public Box[] getBoxes() {
        org.galteza.pdf2.LayoutBox.Box[] src = box.getBoxes();
        Box[] out = new Box[src.length];
        for (int i=0;i<src.length;i++) {
            out[i] = (Box)getPeer(src[i]);
        }
        return out;
    }

    public PDFStyle getStyle() {
        return (PDFStyle)getPeer(box.getStyle());
    }

    /**
     * The pdf2 box returned by the split is mapped back to its LayoutBox wrapper.
     */
    public LayoutBox splitAt(float y) {
        return (LayoutBox)getPeer(box.splitAt(y));
    }

    public int getNumberOfLines() {
        return box.getNumberOfLines();
    }

    /**
     * Wraps one pdf2 layout box piece, and each getter reads straight from it.
     */
    public static class Box extends PeeredObject {
        final org.galteza.pdf2.LayoutBox.Box box;
        
        Box(org.galteza.pdf2.LayoutBox.Box box) {
            this.box = box;
        }

        Object getPeer() {
            return box;
        }

        public final int getLineNumber() {
            return box.getLineNumber();
        }

        public final float getLeft() {
            return box.getLeft();
        }

        public final float getRight() {
            return box.getRight();
        }

        public final float getTop() {
            return box.getTop();
        }

        public final float getBottom() {
            return box.getBottom();
        }

        public final float getLineTop() {
            return box.getLineTop();
        }

        public final float getLineBottom() {
            return box.getLineBottom();
        }

        public String toString() {
            return "{l="+getLeft()+" r="+getRight()+" t="+getTop()+" b="+getBottom()+" lt="+getLineTop()+" lb="+getLineBottom()+" #"+getLineNumber()+"}";
        }

        /**
         * The pdf2 image is taken from the wrapper's image field.
         */
        public void setImage(PDFImage image) {
            box.setImage(image.image);
        }

        public PDFImage getImage() {
            return (PDFImage)getPeer(box.getImage());
        }
    }

    /**
     * Keeps its pdf2 Text in the inherited box field, so each method casts it back; the cast holds
     * because the only constructor takes a pdf2 Text.
     */
    public static class Text extends Box {

        Text(org.galteza.pdf2.LayoutBox.Text box) {
            super(box);
        }

        public PDFStyle getStyle() {
            return (PDFStyle)getPeer(((org.galteza.pdf2.LayoutBox.Text)box).getStyle());
        }

        public String getText() {
            return ((org.galteza.pdf2.LayoutBox.Text)box).getText();
        }

        public Text getNextTwin() {
            return (Text)getPeer(((org.galteza.pdf2.LayoutBox.Text)box).getNextTwin());
        }

        public void setText(String text) {
            ((org.galteza.pdf2.LayoutBox.Text)box).setText(text);
        }
    }
}

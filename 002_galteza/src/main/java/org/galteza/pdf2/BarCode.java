package org.galteza.pdf2;

/**
 * A bar code, drawn to fill a box with bars. The code types are those of
 * org.galteza.pdf.PDFPage (BARCODE_CODE39 and the rest), which also encodes them.
 */
public class BarCode {

    private final float[] bars;
    private float width, height;

    /**
     * @throws IllegalArgumentException if the value can't be written in that code
     */
    public BarCode(int type, String value) {
        // a wide bar is three narrow ones wide
        bars = org.galteza.pdf.PDFPage.barCodeBars(type, value, 3);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Draw the bars across the width from x, centred on y, in the canvas's current style.
     */
    void drawOn(PDFCanvas canvas, float x, float y) {
        float unit = width / bars[0];
        for (int i = 1; i < bars.length; i += 2)
            canvas.drawRectangle(x + bars[i] * unit, y - height / 2, x + (bars[i] + bars[i + 1]) * unit, y + height / 2);
    }
}

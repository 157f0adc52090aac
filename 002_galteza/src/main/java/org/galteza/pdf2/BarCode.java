package org.galteza.pdf2;

/**
 * A bar code, drawn to fill a box with bars. The code types are those of
 * org.galteza.pdf.PDFPage (BARCODE_CODE39 and the rest), which also encodes them.
 */
public class BarCode {

    private final int type;
    private final String value;
    private float width, height;

    /**
     * @throws IllegalArgumentException if the value can't be written in that code
     */
    public BarCode(int type, String value) {
        org.galteza.pdf.PDFPage.encodeBarCode(type, value);
        this.type = type;
        this.value = value;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Draw the bars from x, centred on y, in the canvas's current style. A wide bar
     * is three narrow ones wide.
     */
    void drawOn(PDFCanvas canvas, float x, float y) {
        boolean[] modules = org.galteza.pdf.PDFPage.encodeBarCode(type, value);
        boolean twoWidths = org.galteza.pdf.PDFPage.hasTwoWidths(type);
        float units = 0;
        for (int pass = 0; pass < 2; pass++) {
            float unit = pass == 0 ? 1 : width / units, pos = 0;
            for (int i = 0; i < modules.length;) {
                int run = 1;
                while (i + run < modules.length && modules[i + run] == modules[i])
                    run++;
                float w = unit * (twoWidths && run > 1 ? 3 : run);
                if (pass == 1 && modules[i])
                    canvas.drawRectangle(x + pos, y - height / 2, x + pos + w, y + height / 2);
                i += run;
                pos += w;
            }
            units = pos;
        }
    }
}

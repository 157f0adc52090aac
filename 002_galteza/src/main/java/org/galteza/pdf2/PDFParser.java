package org.galteza.pdf2;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Prepares the pages of a document for display: one {@link PagePainter} a page.
 */
public class PDFParser {

    /** Colour models for images of pages: shades of grey, and black and white. */
    public static final ColorModel GRAYSCALE = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).getColorModel();
    public static final ColorModel BLACKANDWHITE = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).getColorModel();

    private final PDF pdf;

    public PDFParser(PDF pdf) {
        this.pdf = pdf;
    }

    public int getNumberOfPages() {
        return pdf.getNumberOfPages();
    }

    public PagePainter getPagePainter(int page) {
        return new PagePainter(pdf.getPage(page));
    }
}

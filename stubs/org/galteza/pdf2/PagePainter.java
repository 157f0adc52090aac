package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the page renderer, which is not part of this program: it paints the area of
 * the page blank (white), at the size that the resolution asks for. The page's contents are
 * not drawn.
 */
public class PagePainter {

    private final PDFPage page;

    PagePainter(PDFPage page) {
        this.page = page;
    }

    /**
     * An image of the page at dpi dots per inch (72 is the page's own size in points).
     */
    public BufferedImage getImage(float dpi) {
        int w = Math.max(1, Math.round(page.getWidth() * dpi / 72)), h = Math.max(1, Math.round(page.getHeight() * dpi / 72));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }
}

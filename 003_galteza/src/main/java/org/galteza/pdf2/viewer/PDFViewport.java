/*
 * Shows one page of a PDF as an image that the PDFParser made at the current dpi, drawn shifted by
 * the scroll position. Each Swing mouse and key event is turned into a PDF event and passed to
 * every installed handler whose type bits match, in the order they were installed. A page change
 * first sends pageHidden for the old page and then pageDisplayed for the new one, and every change
 * ends in changed(), which tells the observers and repaints. Printing and TIFF export draw each
 * page through the same parser, so setDocument must come first to give the viewport a document and
 * a parser.
 */
package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JPanel;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;

/**
 * Shows one page of a document at a resolution, scrolled to a position. Mouse and key events
 * on the page go to the event handlers (a {@link DefaultEventHandler} is installed), and
 * observers are told when the view changes.
 */
public class PDFViewport extends JPanel {

    /**
     * Told when the viewport changes, and when writing a TIFF has ended.
     */
    public interface ViewportObserver {
        /** The view has changed; x and y are its scroll position. */
        void viewportChanged(double x, double y);
        void writeAsTIFFComplete();
    }

    /**
     * Raw list of ViewportObserver objects; each is told in the order it was added, both in
     * changed() and when a TIFF is done.
     */
    private final List observers = new ArrayList();
    /**
     * Handlers run in the order they were installed, so the DefaultEventHandler from the
     * constructor always sees each event first.
     */
    private final List handlers = new ArrayList();
    private PDF document;
    private PDFParser parser;
    /**
     * pageNumber -1 means no page; viewX and viewY are the scroll offsets in pixels at the current
     * dpi, not in page units.
     */
    private int pageNumber, viewX, viewY;
    /**
     * At 72 dpi one pixel is one PDF unit, which is why every conversion below scales by dpi / 72.
     */
    private float dpi = 72;
    private RenderingHints hints;

    public PDFViewport() {
        setBackground(Color.GRAY);
        // The panel must be focusable for the key listener to get events; mousePressed asks for
        // focus so that a click on the page sends later keys here.
        setFocusable(true);
        install(new DefaultEventHandler());
        // One adapter serves as both the mouse listener and the motion listener, so moves and
        // drags go through the same dispatch.
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                dispatch(e);
            }
            public void mouseReleased(MouseEvent e) {
                dispatch(e);
            }
            public void mouseClicked(MouseEvent e) {
                dispatch(e);
            }
            public void mouseMoved(MouseEvent e) {
                dispatch(e);
            }
            public void mouseDragged(MouseEvent e) {
                dispatch(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                dispatch(e);
            }
            public void keyReleased(KeyEvent e) {
                dispatch(e);
            }
            public void keyTyped(KeyEvent e) {
                dispatch(e);
            }
        });
    }

    private void install(EventHandler handler) {
        // The handler gets its viewport before it is added, so it can already use the viewport
        // when the first event comes.
        handler.setViewport(this);
        handlers.add(handler);
    }

    private PDFPage getPage() {
        // Gives null when there is no document or the index is out of range, and callers treat
        // null as nothing shown; for example pageNumber -1 after setDocument gives null.
        return document == null || pageNumber < 0 || pageNumber >= document.getNumberOfPages() ? null : document.getPage(pageNumber);
    }

    /* Pass a mouse event on, with the point in the page's own units (origin at its bottom left). */
    private void dispatch(MouseEvent e) {
        PDFPage page = getPage();
        if (page == null) return;
        // Pixel to page units, with y flipped because the page origin is at the bottom. For
        // example, at 144 dpi with viewX 100 and e.getX() 50, x = 150 * 72 / 144 = 75; on a page
        // 792 high with viewY 0 and e.getY() 200, y = 792 - 100 = 692.
        float x = (e.getX() + viewX) * 72 / dpi, y = page.getHeight() - (e.getY() + viewY) * 72 / dpi;
        PDFMouseEvent event = new PDFMouseEvent(e, this, page, x, y);
        int id = e.getID();
        for (Iterator i = handlers.iterator(); i.hasNext();) {
            EventHandler h = (EventHandler)i.next();
            // The mouse bit and the motion bit are tested on their own, so a handler with both set
            // gets both kinds of event; other mouse ids, such as enter and exit, go to no handler.
            if ((h.getType() & EventHandler.TYPE_MOUSE) != 0) {
                if (id == MouseEvent.MOUSE_PRESSED) h.mousePressed(event);
                else if (id == MouseEvent.MOUSE_RELEASED) h.mouseReleased(event);
                else if (id == MouseEvent.MOUSE_CLICKED) h.mouseClicked(event);
            }
            if ((h.getType() & EventHandler.TYPE_MOUSEMOTION) != 0) {
                if (id == MouseEvent.MOUSE_MOVED) h.mouseMoved(event);
                else if (id == MouseEvent.MOUSE_DRAGGED) h.mouseDragged(event);
            }
        }
    }

    private void dispatch(KeyEvent e) {
        PDFKeyEvent event = new PDFKeyEvent(e, this);
        for (Iterator i = handlers.iterator(); i.hasNext();) {
            EventHandler h = (EventHandler)i.next();
            if ((h.getType() & EventHandler.TYPE_KEYBOARD) != 0) {
                // Any id that is neither pressed nor released is passed on as typed.
                if (e.getID() == KeyEvent.KEY_PRESSED) h.keyPressed(event);
                else if (e.getID() == KeyEvent.KEY_RELEASED) h.keyReleased(event);
                else h.keyTyped(event);
            }
        }
    }

    public void addObserver(ViewportObserver observer) {
        observers.add(observer);
    }

    private void changed() {
        // Observers get the scroll position in pixels; the repaint comes after they have been
        // told.
        for (Iterator i = observers.iterator(); i.hasNext();)
            ((ViewportObserver)i.next()).viewportChanged(viewX, viewY);
        repaint();
    }

    public void setDocument(PDF pdf) {
        document = pdf;
        // Each document gets its own parser, and the page images that paintComponent, print and
        // writeAsTIFF use come from it.
        parser = new PDFParser(pdf);
        viewX = viewY = 0;
        // With pageNumber at -1, getPage gives null as the old page, so no pageHidden is sent for
        // a page of the previous document; a document with no pages gets no pageDisplayed either.
        pageNumber = -1;
        setPageNumber(0);
    }

    public void setRenderingHints(RenderingHints hints) {
        this.hints = hints;
        repaint();
    }

    /**
     * Show a page, counting from 0.
     */
    public void setPageNumber(int page) {
        PDFPage old = getPage();
        // pageHidden is sent only when a page is shown and the number really changes.
        if (old != null && page != pageNumber) {
            PDFNavigationEvent event = new PDFNavigationEvent(this, old);
            for (Iterator i = handlers.iterator(); i.hasNext();) ((EventHandler)i.next()).pageHidden(event);
        }
        pageNumber = page;
        PDFPage shown = getPage();
        // pageDisplayed depends on page identity, so setting the same number again sends no
        // navigation events, yet it still reaches changed() and repaints.
        if (shown != null && shown != old) {
            PDFNavigationEvent event = new PDFNavigationEvent(this, shown);
            for (Iterator i = handlers.iterator(); i.hasNext();) ((EventHandler)i.next()).pageDisplayed(event);
        }
        changed();
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Set the resolution; 72 shows the page at its own size.
     */
    public void setDPI(float dpi) {
        this.dpi = dpi;
        // The scroll position is kept as it is, in pixels, so the same pixels now point to a
        // different place on the page.
        changed();
    }

    public float getDPI() {
        return dpi;
    }

    /** The size of the page at this resolution, in pixels. */
    public int getPageWidth() {
        PDFPage page = getPage();
        // For example, a page 612 wide at 150 dpi gives Math.round(612 * 150 / 72) = 1275 pixels.
        return page == null ? 0 : Math.round(page.getWidth() * dpi / 72);
    }

    public int getPageHeight() {
        PDFPage page = getPage();
        return page == null ? 0 : Math.round(page.getHeight() * dpi / 72);
    }

    public float getVisibleWidth() {
        return getWidth();
    }

    public float getVisibleHeight() {
        return getHeight();
    }

    public float getMaxScrollX() {
        // This is 0 when the page is no wider than the panel.
        return Math.max(0, getPageWidth() - getVisibleWidth());
    }

    public float getMaxScrollY() {
        return Math.max(0, getPageHeight() - getVisibleHeight());
    }

    public void setViewPosition(int x, int y) {
        // The values are stored as given; nothing here clamps them to getMaxScrollX or
        // getMaxScrollY.
        viewX = x;
        viewY = y;
        changed();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        PDFPage page = getPage();
        if (page == null) return;
        Graphics2D g2 = (Graphics2D)g;
        if (hints != null) g2.setRenderingHints(hints);
        // The image is asked for at the current dpi on each paint and is drawn at minus the scroll
        // offset, so page pixel (viewX, viewY) lands at the panel's top left.
        g2.drawImage(parser.getPagePainter(pageNumber).getImage(dpi), -viewX, -viewY, null);
    }

    /**
     * Run an action: go to its page (and place on it), or open its address.
     */
    public void runAction(PDFAction action) {
        if (action == null || document == null) return;
        PDFPage page = action.getPage();
        if (page != null) {
            // The page is found by its index in the page list; if it is not found (-1), the page
            // number stays as it was, but the view position below may still change.
            int i = document.getPages().indexOf(page);
            if (i >= 0) setPageNumber(i);
            // The coordinates are in page units with the origin at the bottom left; they become
            // pixels with y flipped, so y 700 on a page 792 high at 72 dpi gives viewY 92.
            float[] xy = action.getGoToCoordinates();
            if (xy != null && xy.length >= 2)
                setViewPosition(Math.round(xy[0] * dpi / 72), Math.round((page.getHeight() - xy[1]) * dpi / 72));
        } else if (action.getURL() != null) {
            try {
                // A malformed address, a platform without browse support or a failed launch all
                // end in the catch and are shown as a dialog.
                Desktop.getDesktop().browse(new URI(action.getURL()));
            } catch (Exception e) {
                ErrorInfo.displayThrowable(e, "Link Error", this);
            }
        }
    }

    /**
     * The annotation under the point of a mouse event, or null.
     */
    public PDFAnnotation getAnnotation(PDFMouseEvent e) {
        PDFPage page = getPage();
        if (page == null) return null;
        for (Iterator i = page.getAnnotations().iterator(); i.hasNext();) {
            PDFAnnotation a = (PDFAnnotation)i.next();
            // r is read as x1, y1, x2, y2 with inclusive edges, and the first annotation in list
            // order that holds the point is returned.
            float[] r = a.getRectangle();
            if (e.getPageX() >= r[0] && e.getPageX() <= r[2] && e.getPageY() >= r[1] && e.getPageY() <= r[3])
                return a;
        }
        return null;
    }

    /**
     * Print the document, after the user has chosen a printer.
     */
    public void print() {
        if (document == null) return;
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            public int print(Graphics g, PageFormat format, int index) {
                // Pages come from the parser and are counted from 0; NO_SUCH_PAGE ends the job.
                if (index >= parser.getNumberOfPages()) return NO_SUCH_PAGE;
                // At 72 dpi the image has one pixel per PDF unit, placed at the top left of the
                // imageable area.
                g.drawImage(parser.getPagePainter(index).getImage(72), (int)format.getImageableX(), (int)format.getImageableY(), null);
                return PAGE_EXISTS;
            }
        });
        try {
            // When the dialog is cancelled, printDialog returns false and nothing prints.
            if (job.printDialog()) job.print();
        } catch (PrinterException e) {
            ErrorInfo.displayThrowable(e, "Print Error", this);
        }
    }

    /**
     * Write every page as an image, one after another, into a TIFF file, at dpi and in the
     * colours of cm (RGB, {@link PDFParser#GRAYSCALE} or {@link PDFParser#BLACKANDWHITE}).
     * The stream is closed, and the observers are told, when it is done.
     */
    public void writeAsTIFF(OutputStream out, int dpi, ColorModel cm) {
        // cm is compared by identity with the two PDFParser models; any other model, null
        // included, gives RGB.
        int type = cm == PDFParser.BLACKANDWHITE ? BufferedImage.TYPE_BYTE_BINARY : cm == PDFParser.GRAYSCALE ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        // Takes the first registered TIFF writer; next() throws NoSuchElementException if none is
        // registered.
        ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream ios = null;
        try {
            ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            // Sequence mode is needed for a multi-page TIFF: each writeToSequence adds one page,
            // and endWriteSequence ends the file.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < parser.getNumberOfPages(); i++) {
                BufferedImage page = parser.getPagePainter(i).getImage(dpi);
                // Each page is redrawn into an image of the chosen type, and Java2D converts its
                // colours on the way, for example to grey levels or to one bit per pixel.
                BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), type);
                Graphics2D g = image.createGraphics();
                g.drawImage(page, 0, 0, null);
                g.dispose();
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        } catch (IOException e) {
            ErrorInfo.displayThrowable(e, "TIFF Error", this);
            // Returning here skips the observers below; the finally block still runs first.
            return;
        } finally {
            // The writer is disposed and both streams are closed whether writing worked or failed,
            // the image stream before the caller's stream.
            writer.dispose();
            try {
                if (ios != null)
                    ios.close();
                out.close();
            } catch (IOException e) {
                ErrorInfo.displayThrowable(e, "TIFF Error", this);
                // A failed close also skips the observers.
                return;
            }
        }
        // The observers are told only when writing and closing both succeeded.
        for (Iterator i = observers.iterator(); i.hasNext();)
            ((ViewportObserver)i.next()).writeAsTIFFComplete();
    }
}

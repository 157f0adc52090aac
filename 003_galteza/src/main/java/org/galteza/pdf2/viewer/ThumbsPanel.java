/*
 * Shows a scrollable strip of small page images for a document and lets a click on one move the
 * main viewport to that page. setDocument builds a parser and empty image and bounds arrays, then
 * starts a worker that renders pages in order and asks for a repaint after each. Painting lays out
 * the finished images in rows, records each one's bounds and outlines the current page in red; the
 * mouse listeners hit-test those recorded bounds. The panel observes the viewport, so page changes
 * there move the red outline.
 */
package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PagePainter;

class ThumbsPanel extends JScrollPane implements PDFViewport.ViewportObserver {
	private ViewPanel view;
	private PDFParser parser;
	private Image[] images;
	private Point prev;
	private Rectangle[] locations;
	private static final int hspacer = 10;
	private static final int vspacer = 20;
    private int currentPage;
    private PDFViewport pdfViewport;
    private PDF document;

    ThumbsPanel(PDFViewport pdfViewport) {
    	this.pdfViewport = pdfViewport;
    	view = new ViewPanel();
    	setViewportView(view);
    	getVerticalScrollBar().setUnitIncrement(15);
    	getVerticalScrollBar().setBlockIncrement(15);
    	getHorizontalScrollBar().setUnitIncrement(15);
    	getHorizontalScrollBar().setBlockIncrement(15);
    	// Points the inherited viewport field at the scroll pane's viewport, whose width the
    	// painting code uses to decide when to wrap a row.
    	viewport = getViewport();
    }
    
    public void setDocument(PDF document) {
		// Rendering restarts only when a different document is passed; the first call compares
		// against a null field, so it proceeds.
		if (!document.equals(this.document)) {
			this.document = document;
			view.setDocument(document);
		}
	}		
    
    private void thumbComplete() {
		repaint();
	}

    public void viewportChanged(double scale, double rotation) {
    	currentPage = pdfViewport.getPageNumber();
    	repaint();
    }
    public void writeAsTIFFComplete() {
    	
    }
    
    class ViewPanel extends JPanel {
    	
    	ViewPanel() {
    		setPreferredSize(new Dimension(100,500));
    		setVisible(true);
			addMouseListener(new BasicMouseListener());
			addMouseMotionListener(new BasicMouseMotionListener());
    	}
    	
		public void setDocument(PDF document) {
			parser = new PDFParser(document);
			images = new Image[parser.getNumberOfPages()];
			locations = new Rectangle[parser.getNumberOfPages()];
			ThumbWorker thumbWorker = new ThumbWorker();
	        thumbWorker.start();
		}

        public void paint(Graphics g) {
        	super.paint(g);
        	if (images != null) {
        		prev = new Point(0,5);
        		int prevHeight = 0;
        		int prevWidth = 0;
        		// Images flow left to right with hspacer between them and wrap when the next one
        		// would reach the viewport width. For example, a width of 300 with 80-pixel
        		// thumbnails gives x = 10, 100 and 190, and the fourth wraps to x = 10 on the next
        		// row, placed the row's height plus vspacer lower.
        		for (int i = 0; i < images.length; i++) {
        			// Pages are rendered in order, so the first null marks where the finished
        			// thumbnails end.
        			if (images[i] == null)
        				break;
        			Point point;
        			if (prev.x + prevWidth + images[i].getWidth(null) + hspacer < viewport.getWidth())
        				point = new Point(prev.x + prevWidth + hspacer, prev.y);
        			else
        				point = new Point(hspacer, prev.y + prevHeight + vspacer);
        			prevHeight = images[i].getHeight(null);
        			prevWidth = images[i].getWidth(null);
        			g.setColor(Color.GRAY);
        			g.fillRect(point.x+2, point.y+2, prevWidth, prevHeight);
        			g.drawImage(images[i], point.x, point.y, null);
        			g.setColor(Color.BLACK);
        			g.drawString(Integer.toString(i+1), point.x + (prevWidth/2), point.y + prevHeight + (vspacer-5));
        			// currentPage is zero-based like i, while the label drawn above shows i+1.
        			g.setColor(i == currentPage ? Color.RED : Color.BLACK);
        			g.drawRect(point.x, point.y, prevWidth, prevHeight);
        			locations[i] = new Rectangle(point, new Dimension(prevWidth, prevHeight));
        			prev = point;
        			// The preferred height grows with the last drawn row so the scroll pane can
        			// reach thumbnails below the visible area.
        			view.setPreferredSize(new Dimension(100,point.y + prevHeight + vspacer));
        			view.revalidate();
        		}
        	}
        }
		
	}

	class BasicMouseMotionListener extends MouseMotionAdapter {
		public void mouseMoved(MouseEvent e) {
			Point p = e.getPoint();
			// Shows a hand cursor over any painted thumbnail and the default cursor otherwise,
			// checking only the bounds recorded by the last paint.
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] == null)
					break;
				if (locations[i].contains(p)) {
					e.getComponent().setCursor(new Cursor(Cursor.HAND_CURSOR));
					break;
    			} else {
    				e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    			}
    		}
		}
	}

    class BasicMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			Point p = e.getPoint();
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] == null)
					break;
				if (locations[i].contains(p)) {
					// Passes the zero-based index, the same numbering the viewport reports back
					// through viewportChanged.
					pdfViewport.setPageNumber(i);
	    			break;
    			}
    		}
		}
    }

	
	class ThumbWorker extends SwingWorker {
		private float dpi = 9;
		/**
		 * The parser and array are captured when the worker is created, so a worker started for an
		 * earlier document keeps filling its own array rather than the one a later setDocument
		 * installs.
		 */
		private final PDFParser parser = ThumbsPanel.this.parser;
		private final Image[] images = ThumbsPanel.this.images;
		public Object construct() {
			for (int pg=0; pg < parser.getNumberOfPages(); pg++) {
				PagePainter painter = parser.getPagePainter(pg);
				images[pg]=painter.getImage(dpi);
				thumbComplete();
			}
			return null;
		}
	}

}

/*
 * Base class for viewer event listeners, with empty callbacks that subclasses override as needed.
 * A bitmask of TYPE_ values passed to the constructor states which kinds of event the handler
 * wants. The viewport is injected through a package-level setter, so getViewport returns null
 * until the handler has been attached.
 */
package org.galteza.pdf2.viewer;

public class EventHandler {
	public static final int TYPE_MOUSE = 0x01;
	public static final int TYPE_MOUSEMOTION = 0x02;
	public static final int TYPE_KEYBOARD = 0x04;

	/**
	 * Bitmask of TYPE_ flags, for example TYPE_MOUSE | TYPE_KEYBOARD = 0x05; fixed once
	 * constructed.
	 */
	private final int types;
	private PDFViewport viewport;
	
	public EventHandler(int types) {
		this.types = types;
	}

    final int getType() {
		return types;
    }
    
    final void setViewport(PDFViewport viewport) {
    	this.viewport = viewport;
    }
	
    public final PDFViewport getViewport() {
		return viewport;
    }

    public void pageDisplayed(PDFNavigationEvent e) {
	}

    public void pageHidden(PDFNavigationEvent e) {
	}

	public void mousePressed(PDFMouseEvent e) {
	}

	public void mouseReleased(PDFMouseEvent e) {
	}

	public void mouseClicked(PDFMouseEvent e) {
	}

	public void mouseMoved(PDFMouseEvent e) {
	}

	public void mouseDragged(PDFMouseEvent e) {
	}

	public void keyPressed(PDFKeyEvent ke) {
	}

	public void keyReleased(PDFKeyEvent ke) {
	}

	public void keyTyped(PDFKeyEvent ke) {
	}
}

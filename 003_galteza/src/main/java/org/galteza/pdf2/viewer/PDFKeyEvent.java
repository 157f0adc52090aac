package org.galteza.pdf2.viewer;

import java.awt.event.KeyEvent;

/**
 * When a {@link PDFViewport} has values for the current page and cursor position, then an instance of this class is generated
 * whenever a keyboard event is delivered.
 */
public final class PDFKeyEvent
{
	private final KeyEvent event;
	private final PDFViewport viewport;

	/**
	 * Package-private; only the viewer package creates these events.
	 */
	PDFKeyEvent(KeyEvent event, PDFViewport viewport)
	{
		this.event = event;
		this.viewport = viewport;
    }

	public KeyEvent getKeyEvent() { return event; }

}

package org.galteza.pdf2.viewer;

import org.galteza.pdf2.PDFPage;

/**
 * Delivered when the current page a {@link PDFViewport} is showing has changed.
 */
public final class PDFNavigationEvent
{
	private final PDFPage page;
    private final PDFViewport viewport;

	/**
	 * Package-private; the viewport is kept, but only the page has a getter.
	 */
	PDFNavigationEvent(PDFViewport viewport, PDFPage page)
	{
		this.viewport = viewport;
		this.page = page;
    }

	public PDFPage getPage() { return page; }
}

package org.galteza.pdf2.viewer;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFPage;

/**
 * When a {@link PDFViewport} has values for the current page and cursor position, then an instance of this class is generated
 * whenever a mouse event is delivered.
 */
public final class PDFMouseEvent
{
	/**
	 * Immutable; the page and page coordinates are fixed when the event is built.
	 */
	private final MouseEvent event;
	private final PDFPage page;
    private final PDFViewport viewport;
	private final float pagex;
    private final float pagey;

	PDFMouseEvent(MouseEvent event, PDFViewport viewport, PDFPage page, float pagex, float pagey)
	{
		this.event = event;
		this.viewport = viewport;
		this.page = page;
        this.pagex = pagex;
		this.pagey = pagey;
    }

	public MouseEvent getMouseEvent() { return event; }

	/**
	 * Equivalent to {@link MouseEvent#getButton}
	 * @return Returns the button number.
	 */

	public int getButton() { return event.getButton(); }

	/**
	 * Equivalent to {@link MouseEvent#getClickCount}
	 * @return Returns the number of clicks associated with event.
	 * @see MouseEvent#getClickCount()
	 */
	public int getClickCount() { return event.getClickCount(); }

	/**
	 * Equivalent to {@link MouseEvent#getPoint}
	 * @return Point that represents the cursor's x and y coordinate.
	 * @see MouseEvent#getPoint()
	 */
	public Point getPoint() { return event.getPoint(); }

	/**
	 * Equivalent to {@link MouseEvent#getX}
	 * @return Returns the cursor's x coordinate.
	 */
	public int getX() { return event.getX(); }

	/**
	 * Equivalent to {@link MouseEvent#getY}
	 * @return Returns the cursor's y coordinate.
	 */
	public int getY() { return event.getY(); }

	/**
	 * Equivalent to {@link MouseEvent#getModifiers}
	 * @return Returns the modifier mask of the event.
	 */
	public int getModifiers() { return event.getModifiers(); }

	/**
	 * Returns the point at the location the cursor is at in the page
	 * @return a Point2D.Float representing the page's location
	 */
	public Point2D getPagePoint() {
		// A new point each call, so callers may change it freely.
		return new Point2D.Float(pagex,pagey);
	}

	/**
	 * Shortcut for <code>(float)getPagePoint().getX()</code>
	 * @return the x location of the cursor in the page
	 */
	public float getPageX() {
		return pagex;
	}

	/**
	 * Shortcut for <code>(float)getPagePoint().getY()</code>
	 * @return the y location of the cursor in the page
	 */
	public float getPageY() {
		return pagey;
	}

	/**
	 * Gets the {@link PDFPage} at the current point.
	 * @return the PDFPage that is selected
	 */
	public PDFPage getPage()
	{
		return page;
	}

	/**
	 * Gets the annotation at the current point, as reported by the viewport.
	 * @return the PDFAnnotation that is selected
	 */
	public PDFAnnotation getAnnotation()
	{
		// Asked of the viewport on each call, not stored in the event.
		return viewport.getAnnotation(this);
	}

	/**
	 * Get the position of the cursor in PDF coordinates.
	 * @param annot the annotation to get the position for
	 * @exception IllegalArgumentException if the specified annotation is null or does not belong to
	 * the current page
	 * @return a point containing the location of the cursor relative to the bottom-left corner of
	 * the specified annotation
	 */
	public Point2D getAnnotationPoint(PDFAnnotation annot)
	{
		// The annotation must be on this event's page, compared by identity; otherwise
		// IllegalArgumentException.
		if (annot==null || (annot.getPage()!=page)) {
			throw new IllegalArgumentException();
		}
		float[] recta = annot.getRectangle();
		// Offset from the rectangle's first corner: cursor at (150, 420) over [100, 400, ...]
		// gives (50, 20).
		return new Point2D.Float(getPageX()-recta[0],getPageY()-recta[1]);
	}
}

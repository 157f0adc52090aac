/*
 * Wraps a PDFViewport in a panel with vertical and horizontal scrollbars and keeps the bars and
 * the view in step. Bar adjustments, mouse-wheel scrolls and panel resizes all end in
 * view.setViewPosition with both bar values. The viewport reports changes back through
 * viewportChanged, which resets each bar's maximum, value and thumb size on the event thread. The
 * constructor registers the pane as the viewport's observer, and both bars start at 0 and range up
 * to the page size the viewport gives.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * An instance of <tt>javax.swing.JPanel</tt> containing a <tt>PDFViewport</tt> component and
 * accompanying scrollbars
 */
public class PDFScrollPane extends JPanel implements PDFViewport.ViewportObserver
{
    private JScrollBar sbv, sbh;
    private PDFViewport view;

    /** Create a new PDFScrollPane with a new <tt>PDFViewport</tt> */
    public PDFScrollPane()
    {
        this(new PDFViewport());
    }

    /**
     * Create a new PDFScrollPane from an existing <tt>PDFViewport</tt>
     * @param view the viewport to encase in a scroll pane
     */
    public PDFScrollPane(PDFViewport view)
    {
        setDoubleBuffered(true);
        addComponentListener(new PDFPaneListener());
        sbv = new JScrollBar(JScrollBar.VERTICAL);
        sbh = new JScrollBar(JScrollBar.HORIZONTAL);
        // The wheel listener is on the panel and only moves the vertical bar; there is no
        // horizontal wheel scrolling.
        addMouseWheelListener(new VerticalWheelListener());

        sbh.setMinimum(0);
        // Both block and unit steps are 15, so a wheel scroll of 3 units moves the view by 45.
        sbh.setBlockIncrement(15);
        sbh.setUnitIncrement(15);
        sbh.addAdjustmentListener(new HorizontalListener());
        sbv.setMinimum(0);
        sbv.setBlockIncrement(15);
        sbv.setUnitIncrement(15);
        sbv.addAdjustmentListener(new VerticalListener());
        setLayout(new BorderLayout());
        sbv.setVisible(true);
        sbh.setVisible(true);
        this.view = view;
        this.view.addObserver(this);
        add(this.view,"Center");
        add(sbv,"East");
        add(sbh,"South");
    }

	public void writeAsTIFFComplete() {
    }

    /**
     * Values are truncated to int, so 12.7 becomes 12. The maximum is set before the value because
     * the bar's model clamps its value to the range between its minimum and maximum minus its
     * visible amount. A value that changes there fires the adjustment listeners, which pass the
     * position back to the view.
     */
    public void viewportChanged(double x, double y)
    {
		final int sx = (int)x;
        final int sy = (int)y;
        // Queued on the event thread, because this callback may come from outside it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                sbh.setMaximum(view.getPageWidth());
                sbv.setMaximum(view.getPageHeight());
                sbh.setValue(sx);
                sbv.setValue(sy);
                sbh.setVisibleAmount((int)view.getVisibleWidth());
                sbv.setVisibleAmount((int)view.getVisibleHeight());
            }
        });
    }

    class VerticalWheelListener implements MouseWheelListener {
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Only WHEEL_UNIT_SCROLL is handled, so block-scroll wheel events are ignored.
            // getUnitsToScroll is negative when scrolling up, giving a negative step.
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                int y = e.getUnitsToScroll() * sbv.getUnitIncrement();
                sbv.setValue(sbv.getValue()+y);
            }
        }
    }

    /**
     * On resize, each bar value is clamped to the viewport's new maximum scroll, so a horizontal
     * value of 420 with a maximum of 300 becomes 300. The view is then repositioned from the
     * clamped values, and the thumb sizes are updated in a later event-queue pass.
     */
    class PDFPaneListener extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent ce)
        {
            int sx = (int)Math.min(view.getMaxScrollX(),sbh.getValue());
            int sy = (int)Math.min(view.getMaxScrollY(),sbv.getValue());
            sbh.setValue(sx);
            sbv.setValue(sy);
            // The bars are read back instead of using sx and sy, because each bar may clamp the
            // value further against its own range.
            view.setViewPosition(sbh.getValue(),sbv.getValue());
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    sbh.setVisibleAmount((int)view.getVisibleWidth());
                    sbv.setVisibleAmount((int)view.getVisibleHeight());
                }
            });
        }
    }

    /**
     * Both listeners send the values of both bars, so moving either bar sets the full view
     * position.
     */
    class HorizontalListener implements AdjustmentListener
    {
        public void adjustmentValueChanged(AdjustmentEvent ae)
        {
            view.setViewPosition(sbh.getValue(),sbv.getValue());
        }
    }

    class VerticalListener implements AdjustmentListener
    {
        public void adjustmentValueChanged(AdjustmentEvent ae)
        {
            view.setViewPosition(sbh.getValue(),sbv.getValue());
        }
    }

    /**
     * Return the viewport associated with this PDFScrollPane.
     */
    public PDFViewport getViewport() {
        return view;
    }

}

/*
 * Routes viewer mouse events to the actions of the annotation under the cursor. Presses and
 * releases run a widget's MOUSEDOWN and MOUSEUP actions, and clicks run a link's action. Moves
 * compare the annotation now under the cursor with the one stored from the previous move: on a
 * change they run MOUSEOUT for the old widget and MOUSEOVER for the new one, and set a hand cursor
 * over any annotation.
 */
package org.galteza.pdf2.viewer;

import java.awt.Cursor;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * Adapter which provides basic implementations of common functions<ul>
 * <li>Following hyperlinks
 * <li>Responding to events on Widgets
 * </ul>
 *
 */
public class DefaultEventHandler extends EventHandler {
    /**
     * Annotation under the cursor at the previous mouse move, or null. It starts null, so the
     * first move onto an annotation runs no MOUSEOUT.
     */
    private PDFAnnotation lastannot;

    public DefaultEventHandler() {
        // Requests press, release, click and move events (bits 0x01 | 0x02 = 0x03); keyboard
        // events are not requested.
        super(EventHandler.TYPE_MOUSE | EventHandler.TYPE_MOUSEMOTION);
    }

    public void mousePressed(PDFMouseEvent e) {
    	PDFAnnotation annot = e.getAnnotation();
    	if (annot!=null && annot instanceof WidgetAnnotation) {
    		getViewport().runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEDOWN));
    	}
    }

    public void mouseReleased(PDFMouseEvent e) {
    	PDFAnnotation annot = e.getAnnotation();
    	if (annot!=null && annot instanceof WidgetAnnotation) {
    		getViewport().runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEUP));
    	}
    }

    public void mouseMoved(PDFMouseEvent e) {
    	PDFAnnotation annot = e.getAnnotation();
        // Compared by reference, so moving within the same annotation does nothing; only entering,
        // leaving or switching annotations gets past this test.
        if (lastannot != annot) {
			PDFViewport viewport = getViewport();
	        // The cursor is reset first so that leaving every annotation ends with the default
	        // cursor; it is set back to a hand below if the cursor moved onto another annotation.
	        viewport.setCursor(Cursor.getDefaultCursor());
	        // A null lastannot fails instanceof, so leaving empty page space runs no MOUSEOUT.
	        if (lastannot instanceof WidgetAnnotation) {
	        	viewport.runAction(((WidgetAnnotation)lastannot).getAction(Event.MOUSEOUT));
	        }
	        if (annot!=null) {
	        	viewport.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	        	if (annot instanceof WidgetAnnotation) {
	        		viewport.runAction(((WidgetAnnotation)annot).getAction(Event.MOUSEOVER));
	        	}
	        }
	        // Stored only on a change, and null when the cursor is off all annotations, so the
	        // next move onto an annotation counts as entering it.
	        lastannot = annot;
        }
    }
    
    public void mouseClicked(PDFMouseEvent e) {
    	PDFAnnotation annot = e.getAnnotation();
    	if (annot != null) {
    		e.getAnnotationPoint(annot); // currently unused
	    	// Links run their single action; a widget's MOUSEUP action has already run on release.
	    	if (annot instanceof AnnotationLink) {
	    		getViewport().runAction(((AnnotationLink)annot).getAction());
	    	}
    	}
    }
}

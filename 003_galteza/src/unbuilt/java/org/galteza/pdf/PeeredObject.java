/*
 * Finds or creates the wrapper in this package for an object from the org.galteza.pdf2 package.
 * Wrappers are cached in a WeakHashMap keyed by the peer, with each value held through a
 * WeakReference, so a live peer gets back the same wrapper until that wrapper is collected.
 * Subclasses supply their own peer through the abstract getPeer(), which toString relies on.
 */
package org.galteza.pdf;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.galteza.pdf2.PDFPattern;

abstract class PeeredObject {

    abstract Object getPeer();

    private static final WeakHashMap map = new WeakHashMap();

    /**
     * A null peer gives null, and a peer of a class not listed below throws an Error instead of
     * returning.
     */
    static final Object getPeer(Object peer) {
        if (peer==null)
            return null;
        Object obj = map.get(peer);
        if (obj != null) {
            Object cached = ((Reference)obj).get();
            // the wrapper may have been collected while the peer is still alive
            if (cached != null)
                return cached;
        }
        // The first instanceof test that matches decides the wrapper, so a more specific class
        // must be tested before any class it extends; for example LayoutBox.Text and LayoutBox.Box
        // come before LayoutBox.
        if (peer instanceof org.galteza.pdf2.PDFPage) obj = new PDFPage((org.galteza.pdf2.PDFPage)peer);
        else if (peer instanceof org.galteza.pdf2.PDFAction) obj = new PDFAction((org.galteza.pdf2.PDFAction)peer);
        else if (peer instanceof org.galteza.pdf2.PDFAnnotation) obj = new PDFAnnotation((org.galteza.pdf2.PDFAnnotation)peer);
        else if (peer instanceof org.galteza.pdf2.PDFFont) obj = new PDFFont((org.galteza.pdf2.PDFFont)peer);
        else if (peer instanceof org.galteza.pdf2.PDFStyle) obj = new PDFStyle((org.galteza.pdf2.PDFStyle)peer);
        else if (peer instanceof org.galteza.pdf2.PDFImage) obj = new PDFImage((org.galteza.pdf2.PDFImage)peer);
        else if (peer instanceof PDFPattern) obj = new ColorPattern((PDFPattern)peer);
        else if (peer instanceof org.galteza.pdf2.PDFBookmark) obj = new PDFBookmark((org.galteza.pdf2.PDFBookmark)peer);
        else if (peer instanceof org.galteza.pdf2.FormButton) obj = new FormButton((org.galteza.pdf2.FormButton)peer);
        else if (peer instanceof org.galteza.pdf2.FormText) obj = new FormText((org.galteza.pdf2.FormText)peer);
        else if (peer instanceof org.galteza.pdf2.FormRadioButton) obj = new FormRadioButton((org.galteza.pdf2.FormRadioButton)peer);
        else if (peer instanceof org.galteza.pdf2.FormCheckbox) obj = new FormCheckbox((org.galteza.pdf2.FormCheckbox)peer);
        else if (peer instanceof org.galteza.pdf2.FormSignature) obj = new FormSignature((org.galteza.pdf2.FormSignature)peer);
        else if (peer instanceof org.galteza.pdf2.FormChoice) obj = new FormChoice((org.galteza.pdf2.FormChoice)peer);
        else if (peer instanceof org.galteza.pdf2.Form) obj = new Form((org.galteza.pdf2.Form)peer);
        else if (peer instanceof org.galteza.pdf2.PDFSound) obj = new PDFSound((org.galteza.pdf2.PDFSound)peer);
        else if (peer instanceof org.galteza.pdf2.LayoutBox.Text) obj = new LayoutBox.Text((org.galteza.pdf2.LayoutBox.Text)peer);
        else if (peer instanceof org.galteza.pdf2.LayoutBox.Box) obj = new LayoutBox.Box((org.galteza.pdf2.LayoutBox.Box)peer);
        else if (peer instanceof org.galteza.pdf2.LayoutBox) obj = new LayoutBox((org.galteza.pdf2.LayoutBox)peer);
        else throw new Error("Unknown peer class "+peer.getClass());

        // This also replaces an entry whose wrapper has been collected. Holding the wrapper weakly
        // means the cache alone never keeps it alive.
        map.put(peer, new WeakReference(obj));
        return obj;
    }

    /**
     * Delegates to the wrapped peer, so the text matches the pdf2 object's own toString.
     */
    public String toString() {
        return getPeer().toString();
    }

}

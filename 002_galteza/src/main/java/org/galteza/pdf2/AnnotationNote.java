package org.galteza.pdf2;

/**
 * A note: an icon on the page that opens a piece of text.
 */
public class AnnotationNote extends PDFAnnotation {

    public AnnotationNote() {
        super("Text");
    }
}

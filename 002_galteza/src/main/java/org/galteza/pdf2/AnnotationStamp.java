package org.galteza.pdf2;

/**
 * A rubber stamp on the page.
 */
public class AnnotationStamp extends PDFAnnotation {

    public AnnotationStamp() {
        super("Stamp");
    }
}

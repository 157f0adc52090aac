package org.galteza.pdf2;

/**
 * A link: an area of a page that runs an action when it is clicked.
 */
public class AnnotationLink extends PDFAnnotation {

    public AnnotationLink() {
        super("Link");
        PdfArray border = new PdfArray(3);
        for (int i = 0; i < 3; i++) border.add(new PDFNumber(0));
        putEntry("Border", border);
    }

    /**
     * Set the action the link runs, or remove it if action is null.
     */
    public void setAction(PDFAction action) {
        if (action == null) removeEntry("A");
        else putEntry("A", action);
    }

    public PDFAction getAction() {
        return getAction2("A");
    }

    /**
     * Cover a piece of laid-out text, whose layout box has its origin at x, y.
     */
    void setTextRectangle(LayoutBox.Text text, float x, float y) {
        setRectangle(x + text.getLeft(), y + text.getBottom(), x + text.getRight(), y + text.getTop());
    }
}

/*
 * Pairs an object number and generation number with the stream and reader passed in; all four
 * fields are final and set only by the constructor.
 */
package org.galteza.pdf;

class ObjectRef {

    public final PDFStream stream;
    public final int obj, gen;
    private final PDFReader reader;

    public ObjectRef(PDFReader reader, PDFStream stream, int obj, int gen) {
        this.reader = reader;
        this.stream = stream;
        this.obj = obj;
        this.gen = gen;
    }

}

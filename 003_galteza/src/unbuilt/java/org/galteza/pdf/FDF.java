package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>FDF</code> (Forms Data Format) represents the state of an Acrobat form.
 * This class is backed by an {@link org.galteza.pdf2.FDF}.
 * @see Form
 */
public class FDF extends PeeredObject { 
    
    final org.galteza.pdf2.FDF fdf;
    
    Object getPeer() {
        return fdf;
    }

    /**
     * Create a <code>FDF</code> from an <code>InputStream</code> containing the
     * content of an <code>.FDF</code> file.
     */
    public FDF(InputStream in) throws IOException {
        // Parsing is done by the pdf2 FDF. Any IOException it throws reaches the caller unchanged.
        fdf = new org.galteza.pdf2.FDF(in);
    }
}

package org.galteza.pdf;

import java.util.Locale;

/** 
 * Processes text set in the given font and locale, returning the
 * text to use in its place.
 */
interface TextProcessor {
    public String process(String text, PDFFont font, Locale locale);
}

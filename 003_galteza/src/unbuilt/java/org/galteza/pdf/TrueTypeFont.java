package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.OpenTypeFont;

/**
 * A TrueTypeFont can be used to draw and measure TrueType fonts.
 */
public class TrueTypeFont extends PDFSimpleFont {

    /**
     * Constructs a TrueTypeFont.
     *
     * @param in the InputStream to read the font from
     * @param embed whether the font should be embedded
     */
    public TrueTypeFont(InputStream in, boolean embed) throws IOException, IllegalArgumentException {
        // The second argument is 2 when embedding and 1 otherwise, and setEmbed then passes the
        // same flag on explicitly. A bad stream throws before the flag is set.
        super(new OpenTypeFont(in,embed?2:1));
        ((OpenTypeFont)font).setEmbed(embed);
    }

    /**
     * Constructs a TrueTypeFont.
     *
     * @param in the InputStream to read the font from
     * @param embed whether the font should be embedded
     * @param subset whether the font should be subset
     */
    public TrueTypeFont(InputStream in,boolean embed, boolean subset) throws IOException, IllegalArgumentException {
        // Same as the two-argument constructor, but the subset flag is also set on the pdf2 font
        // after the embed flag.
        super(new OpenTypeFont(in,embed?2:1));
        ((OpenTypeFont)font).setEmbed(embed);
        ((OpenTypeFont)font).setSubset(subset);
    }
}

package org.galteza.report;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * <p>Accumulates the character content of an inline style element and
 * makes it available as a Reader.
 */
class StyleInline extends Node {
    /**
     * SAX may deliver text in several chunks, so every call appends. Each getReader returns a new
     * reader over the text collected so far.
     */
    private StringBuffer text = new StringBuffer();
    public StyleInline(Map atts) throws SAXException {
        super(atts);
    }
    
    public void addChars(char[] ch, int start, int length) {
        text.append(ch,start,length);
    }
    
    public Reader getReader() {
        return new StringReader(text.toString());
    }
}

/*
 * Collects character data that arrives in chunks into one buffer. It returns the buffer either as
 * a string or as a new Reader over the text at the time of the call, and each Reader starts at the
 * beginning.
 */
package org.galteza.report;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.xml.sax.SAXException;

class StyleInline extends Node {
    private StringBuffer buffer;
    public StyleInline(Map atts) throws SAXException {
        super(atts);
        buffer = new StringBuffer();
    }
    public void addChars(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }
    public Reader getReader() {
        return new StringReader(buffer.toString());
    }
    public String getContents() {
        return buffer.toString();
    }
}

/*
 * Declares three float measures and a String getter, each able to throw SAXException.
 */
package org.galteza.report;

import org.xml.sax.SAXException;

interface Measurable {
    public float getMCW() throws SAXException;
    public float getOCW() throws SAXException;
    public float getDrawHeight() throws SAXException;
    public String getData() throws SAXException;
}

/*
 * Parses an element into a node with its attributes and draws nothing.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Macro extends Node {
    public Macro(Map atts) throws SAXException {
        super(atts);
    }

    public void draw() {
    }

}

package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A container for other tags; drawing it outputs nothing.
 */
class Macro extends Node {

    public Macro(Map map) throws SAXException {
        super(map);
    }

    /* Macro draws nothing itself, it only contains tags */
    public void draw() {
    }
}

/*
 * Body row group; the only group whose rows Table.split divides between tables.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Tbody element.
 *
 */
class Tbody extends Tgroup {
    public Tbody(Map atts) throws SAXException {
        super(atts);
    }
}

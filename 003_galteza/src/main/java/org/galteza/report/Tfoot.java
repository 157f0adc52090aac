/*
 * Footer row group, deep-copied onto each continuation table that Table.split creates.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Tfoot element.
 *
 */
class Tfoot extends Tgroup {
    public Tfoot(Map atts) throws SAXException {
        super(atts);
    }
}

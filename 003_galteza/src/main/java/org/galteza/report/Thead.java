/*
 * Header row group, deep-copied onto each continuation table that Table.split creates.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Thead element.
 *
 */
class Thead extends Tgroup {
    public Thead(Map atts) throws SAXException {
        super(atts);
    }
}

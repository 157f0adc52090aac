/*
 * Block element that is never split across pages: split returns itself whatever height.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Div extends AbstractBlock {
	public Div(Map attributes) throws SAXException { super(attributes); }

	public AbstractBlock split(float height) {
		return this;
	}
}

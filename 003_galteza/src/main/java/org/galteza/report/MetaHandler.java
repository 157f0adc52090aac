package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * Implemented to handle custom <code>&lt;meta&gt;</code> tags in a document
 * @see ReportParser#setMetaHandler
 */
public interface MetaHandler {

	/**
	 * A <code>&lt;meta&gt;</code> tag exists in the document being parsed that contains
	 * attributes that are not recognised as being PDF-related
	 * @param name the value of the <code>name=</code> attribute
	 * @param value the value of the <code>value=</code> attribute
	 * @throws SAXException if there is an error processing
	 */
	public void handleMetaTag(String name,String value) throws SAXException;
}

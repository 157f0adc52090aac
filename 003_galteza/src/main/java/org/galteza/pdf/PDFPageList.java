/*
 * A list that admits only PDFPage objects through TypedList's type check; the check override then
 * gives each accepted page the document passed to the constructor.
 */
package org.galteza.pdf;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.TypedList;

class PDFPageList extends TypedList {
	private List pageList;
	private PDF document;
	private final PDF owner;

	/**
	 * Make a new list
	 */
	public PDFPageList(PDF owner, PDF document) throws ClassNotFoundException {
		super(Class.forName("org.galteza.pdf.PDFPage"), (List)new ArrayList());
		this.owner = owner;
		this.document = document;
	}

	public void check(Object o) {
		super.check(o);
		PDFPage p = (PDFPage)o;
        p.setDocument(document);
	}
}

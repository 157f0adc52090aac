package org.galteza.pdf;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.TypedList;

class PDFBookmarkList extends TypedList {
	private List bookmarks;
	private final PDFBookmark parent;

	/**
	 * Make a new list
	 */
	public PDFBookmarkList(PDFBookmark parent) throws ClassNotFoundException {
		// The class is loaded by name, so a failure surfaces as ClassNotFoundException from this
		// constructor.
		super(Class.forName("org.galteza.pdf.PDFBookmark"), (List)new ArrayList());
		this.parent = parent;
	}

	/**
	 * Check that the new member is a PDFBookmark and give it the
	 * same document as the parent bookmark.
	 */ 
	public void check(Object o) {
		super.check(o);
		PDFBookmark bm = (PDFBookmark)o;
        // The parent's document is read each time a bookmark is added, not fixed when the list is
        // made.
        PDFBookmark.setDocument(bm, PDFBookmark.getDocument(parent));
	}
}

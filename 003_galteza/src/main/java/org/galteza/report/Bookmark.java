/*
 * Builds one PDF bookmark per element in postdraw from its href action, name, expanded flag, font
 * style, font weight and color. It then attaches the bookmark to the document's top-level list or
 * to the parent bookmark's children.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Map;

import org.galteza.pdf.PDFAction;
import org.galteza.pdf.PDFBookmark;
import org.xml.sax.SAXException;

/**
 * Nestable bookmarks, added to the document's list when inside &lt;bookmarklist&gt;,
 * otherwise to their parent bookmark.
 */
class Bookmark extends Node 
{
	private PDFBookmark bookmark;
	
	public Bookmark(Map atts) throws SAXException
	{
		super(atts);
	}

	public void postdraw() throws SAXException
	{
		PDFAction action = ActionParser.parse(getStringAttribute(Atts.HREF), document);
		boolean expanded = getBooleanAttribute(Atts.EXPANDED);
		// Italic covers both "italic" and "oblique"; bold needs exactly "bold".
		boolean italic = "italic".equals(getStringAttribute(Atts.FONT_STYLE)) || "oblique".equals(getStringAttribute(Atts.FONT_STYLE));
		boolean bold = "bold".equals(getStringAttribute(Atts.FONT_WEIGHT));
		bookmark = new PDFBookmark(getStringAttribute(Atts.NAME),action,expanded);
		
		if (italic || bold)
			bookmark.setStyle(italic,bold);
		
		Color c = getColorAttribute(Atts.COLOR);
		// A color whose RGB part is zero, which is black, is never set.
		if ((c != null) && ((c.getRGB() & 0xFFFFFF) != 0))
			bookmark.setColor(getColorAttribute(Atts.COLOR));

		// The nested case reads the parent's bookmark field, so the parent's postdraw must have
		// run before this one.
		if (getParent().getTag().equals("bookmarklist"))
			document.getPDF().getBookmarks().add(bookmark);
		else
			((Bookmark)getParent()).bookmark.getBookmarks().add(bookmark);

		super.postdraw();
	}
}

/*
 * Applies one meta tag's name and value to the document's PDF when the tag is drawn. Known names
 * set info fields, page layout, viewer preferences, encryption and access. Any other name that has
 * a value goes to the document's MetaHandler. Layout and show-bookmarks share document.pageLayout
 * and document.strictMode, so each of them reapplies both.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Apply PDF Meta information
 */
class Meta extends Node
{
	public Meta(Map map) throws SAXException 
	{
		super(map);
	}

	public void draw() throws SAXException 
	{
		String name = getStringAttribute(Atts.NAME);
		String value = getStringAttribute(Atts.VALUE);
		// Lowercasing makes the known names case-insensitive. A null name matches no branch and
		// does nothing.
		if(name!=null) name = name.toLowerCase();
	    if("author".equals(name)) {
			document.getPDF().setInfo("Author",value);
		} else if("title".equals(name)) {
			document.getPDF().setInfo("Title",value);
		} else if("subject".equals(name)) {
			document.getPDF().setInfo("Subject",value);
		} else if("keywords".equals(name)) {
			document.getPDF().setInfo("Keywords",value);
		} else if("creator".equals(name)) {
			document.getPDF().setInfo("Creator",value);
		} else if("layout".equals(name)) {
			// An unrecognised layout value keeps the previous document.pageLayout, but the layout is still
			// reapplied.
			if("single-page".equalsIgnoreCase(value))
                document.pageLayout = "SinglePage";
			if("one-column".equalsIgnoreCase(value))
                document.pageLayout = "OneColumn";
			if("two-column-left".equalsIgnoreCase(value))
                document.pageLayout = "TwoColumnLeft";
			if("two-column-right".equalsIgnoreCase(value))
                document.pageLayout = "TwoColumnRight";
			document.getPDF().setLayout(document.pageLayout,document.strictMode); 
		} else if("show-bookmarks".equals(name)) {
			// The flag is stored in strictMode and reapplied with the current layout, so the final
			// PDF layout is the same whichever of this tag and a layout tag comes first.
			document.strictMode = "true".equalsIgnoreCase(value);
			document.getPDF().setLayout(document.pageLayout,document.strictMode);
		} else if("viewer-hidetoolbar".equals(name)) {
			document.getPDF().setViewerPreference("HideToolbar","true".equalsIgnoreCase(value));
		} else if("viewer-hidemenubar".equals(name)) {
			document.getPDF().setViewerPreference("HideMenuBar","true".equalsIgnoreCase(value));
		} else if("viewer-hidewindowui".equals(name)) {
			document.getPDF().setViewerPreference("HideWindowUI","true".equalsIgnoreCase(value));
		} else if("viewer-fitwindow".equals(name)) {
			document.getPDF().setViewerPreference("FitWindow","true".equalsIgnoreCase(value));
		} else if("viewer-centerwindow".equals(name)) {
			document.getPDF().setViewerPreference("CenterWindow","true".equalsIgnoreCase(value));
		} else if("viewer-fullscreen".equals(name)) {
			document.getPDF().setOpenFullScreen("true".equalsIgnoreCase(value));
		} else if("password".equals(name)) {
			document.getPDF().setPassword(value);
		} else if ("encryption-algorithm".equals(name)) {
			if (value!=null) {
				// 128 is tested first, so a value holding both numbers picks 128. A value with
				// neither number makes no call.
				if (value.toLowerCase().indexOf("128") >= 0) {
					document.getPDF().setEncryptionAlgorithm(128);
				} else if (value.toLowerCase().indexOf("40") >= 0) {
					document.getPDF().setEncryptionAlgorithm(40);
				}
			}
		} else if ("security-password".equals(name)) {
			document.getPDF().setSecurityPassword(value);
		} else if ("access-level".equals(name)) {
			if (value!=null) {
				// Each keyword found as a substring adds its flag, so "copy,print" gives 16+4=20.
				// "hqprint" also matches "print" and gives 2052, and a value with no keyword gives
				// 0.
				int access = 0;
				if (value.toLowerCase().indexOf("copy")>=0) 
					access += 16;
				if (value.toLowerCase().indexOf("print")>=0) 
					access += 4;
				if (value.toLowerCase().indexOf("annotate")>=0) 
					access += 32;
				if (value.toLowerCase().indexOf("edit")>=0) 
					access += 8;
				if (value.toLowerCase().indexOf("forms")>=0) 
					access += 256;
				if (value.toLowerCase().indexOf("extract")>=0) 
					access += 512;
				if (value.toLowerCase().indexOf("assemble")>=0) 
					access += 1024;
				if (value.toLowerCase().indexOf("hqprint")>=0) 
					access += 2048;
				document.getPDF().setAccessLevel(access);
			}
		} else if (name!=null && value!=null) { 
			document.getMetaHandler().handleMetaTag(getStringAttribute(Atts.NAME),value);
		}
	}
}

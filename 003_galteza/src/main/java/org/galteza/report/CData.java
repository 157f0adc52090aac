/*
 * Holds one run of character data inside the report tree and turns it into measured, drawable
 * text. Any of the drawing, measuring or data getters first runs process() once, which fixes the
 * final string (trimming, case transform, ligature breaking, requoting, no-break joining) and
 * records its width; the parent's attributes and locale drive each step. Page-number and
 * total-pages placeholders are sized as "999" while laying out and swapped for the real number
 * only when drawn. splitSmallCaps rewrites one node into plain and reduced-size uppercase pieces
 * before layout.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

class CData extends Node implements Measurable { // Character Data
	
	private String text;
	/**
	 * Set by process() so the costly text rewriting and width measurement happen only once per
	 * node.
	 */
	private boolean processed;
	private boolean noBreaks;
	/**
	 * minWidth of 0 means not yet computed in getMCW; textWidth is the full single-line width from
	 * process().
	 */
	private float minWidth,textWidth;

	public CData(String text,Node parent) throws SAXException {
		super(parent);
		this.text=text;
	}

	/**
	 * Append the contents of another CData onto this one.
	 */
	public void append(CData cdata) {
		text=text+cdata.text;
	}

	public void postdraw() { }

	public void addKid(Node node) { throw new InternalError("CData can have no children"); }

	void draw() throws SAXException {
		if (debug) debugLog("in CData.draw: data='"+text.substring(0,Math.min(text.length(),20)));
		if (!processed) process();
		if (text.length()==0) return;
		// This hack... must be a better way of doing it.
		if (text.startsWith("#^#*)PAGENUMBERHERE(*)(")) {
			Node page=this;
			if (text.length()>"#^#*)PAGENUMBERHERE(*)(".length()) {
				String pageID=text.substring("#^#*)PAGENUMBERHERE(*)(".length());
				page=document.getNodeByID(pageID);
				if (page==null)
					document.error("Can't find pagenumber of \""+pageID+"\": no such element");
			}
			while (!(page instanceof Page))
				page=page.getParent();
			// The placeholder is replaced for good, so later draws print the number directly.
			text=""+((Page)page).pagenumber;
		}
		else if (text.equals("#^#*)TOTALPAGESHERE(*)(")) {
			Body body=document.getBody();
			int numpages=body.getNumPages();
			text=""+numpages;
		}
		if (page.drawText(text)<0 && !text.equals("\n"))
			debugLog("WARNING: CData.draw returned -1 for '"+toLongString()+"'");
		if (debug) debugLog("out CData.draw");
	}

	public float getDrawHeight() throws SAXException {
		if (debug) debugLog("in CData.getDrawHeight: "+this);
		if (!processed) process();
		if (text.length()==0)
			return 0;
		float height;
		// Placeholders are measured as "999" so layout reserves room for up to three digits before
		// page numbers are known.
		if (text.equals("#^#*)PAGENUMBERHERE(*)(") || text.equals("#^#*)TOTALPAGESHERE(*)("))
			height=page.drawText("999");
		else
			height=page.drawText(text);
		if (debug) debugLog("out CData.getDrawHeight: height="+height);
		return height;
	}

	public String toString() { return "CDATA: \""+text+"\""; }
	public String toLongString() { return text; }

	public String getData() throws SAXException {
		if (!processed) process();
		return text;
	}

	public float getOCW() throws SAXException {
		if (debug) debugLog("in CData.getOCW: "+this);
		if (!processed) process();
		if (debug) debugLog("out CData.getOCW: "+textWidth);
		return textWidth;
	}

	public float getMCW() throws SAXException {
		if (debug) debugLog("in CData.getMCW: "+this);
		if (!processed) process();
		// Example for text "ab cdef gh" (10 chars): spaces at 2 and 7 give runs 2 and 5, so
		// minWidth = textWidth/10*5. Only runs ending at a space are counted; with none, minWidth
		// stays textWidth.
		if (minWidth==0) {
			if (noBreaks)
				minWidth=textWidth;
			else {
				// For short Strings, scale by the longest run between spaces.
				// For longer, default to measuring 12 characters.
				minWidth=textWidth;
				int len=text.length();
				if (len<=40) {
					int longest=0,last=0;
					for (int i=0;i<len;i++) {
						if (text.charAt(i)==' ') {
							if (i-last>longest)
								longest=i-last;
							last=i;
						}
					}
					if (longest>0)
						minWidth=textWidth/len*longest;
				}
				else
					minWidth=textWidth/len*12;
			}
		}
		if (debug) debugLog("out CData.getMCW: "+minWidth+" (ocw="+textWidth+")");
		return minWidth;
	}
	
	private void process() throws SAXException {
		// The parent's locale is swapped into the PDF for measuring and restored at the end.
		Locale locale=getParent().getLocale();
		Locale orig=null;
		if (locale!=null) {
			orig=document.getPDF().getLocale();
			document.getPDF().setLocale(locale);
		}
		processed=true;
		// Strings under three characters never wrap.
		noBreaks=(text.length()<3 || "nowrap".equals(getParent().getStringAttribute(Atts.WHITESPACE)));
		boolean nolig=getParent().getBooleanAttribute(Atts.SUPPRESS_LIGATURES);
		if (text.equals("#^#*)PAGENUMBERHERE(*)(")) {
			// Make sure we use the size of the number, not the size
			// of the placeholder.
			minWidth=textWidth=getParent().getTextStyle(0f).getTextLength("999");
			noBreaks=true;
		}
		else if (!(this instanceof Break)) {
			if (debug) debugLog("in CData.process");
			
			// If we're the last child of a Paragraph, trim trailing spaces.
			if (getParent() instanceof Paragraph && getNextSibling()==null) {
				while (text.length()>0 && text.charAt(text.length()-1)==' ')
					text=text.substring(0,text.length()-1);
			}
			
			String textTransform=getParent().getStringAttribute(Atts.TEXT_TRANSFORM);
			if ("uppercase".equalsIgnoreCase(textTransform)) 
				text=text.toUpperCase(locale==null ? Locale.getDefault() : locale);
			else if ("lowercase".equalsIgnoreCase(textTransform))
				text=text.toLowerCase(locale==null ? Locale.getDefault() : locale);
			else if ("capitalize".equalsIgnoreCase(textTransform)) {
				StringBuffer buf=new StringBuffer(text);
				for (int i=0;i<buf.length();i++) {
					if (i==0 || Character.isWhitespace(buf.charAt(i-1)))
						buf.setCharAt(i,Character.toUpperCase(buf.charAt(i)));
				}
				text=buf.toString();
			}
			if (nolig) {
				// Inserts U+FEFF inside each pair so it stops matching and the loop ends; "ffi"
				// becomes f, U+FEFF, f, U+FEFF, i after the fi then ff passes.
				while (text.indexOf("fi")>=0)
					text=text.substring(0,text.indexOf("fi")+1)+'\ufeff'+text.substring(text.indexOf("fi")+1);
				while (text.indexOf("fl")>=0)
					text=text.substring(0,text.indexOf("fl")+1)+'\ufeff'+text.substring(text.indexOf("fl")+1);
				while (text.indexOf("ff")>=0)
					text=text.substring(0,text.indexOf("ff")+1)+'\ufeff'+text.substring(text.indexOf("ff")+1);
				while (text.indexOf("--")>=0)
					text=text.substring(0,text.indexOf("--")+1)+'\ufeff'+text.substring(text.indexOf("--")+1);
			}
			if (text.length()>1 && getParent().getBooleanAttribute(Atts.REQUOTE)) {
				if (debug) debugLog("CData.process.requote");
				text=page.requote(text);
			}
			// Replace spaces with non-breaking spaces and join other characters
			if (text.length()>1 && noBreaks) { 
				if (debug) debugLog("CData.process.nobreaks");
				StringBuffer buf=new StringBuffer();
				buf.append(text.charAt(0));
				char last='\0';
				for (int i=1;i<text.length()-1;i++) {
					char c=text.charAt(i);
					if (c==' ')
						buf.append('\u00a0');
					else {
						if (last!=' ')
							buf.append('\ufeff');
						buf.append(c);
					}
					last=c;
				}
				buf.append('\ufeff');
				buf.append(text.charAt(text.length()-1));
				
				text=buf.toString();
			}
			PDFStyle style=getParent().getTextStyle(0f);
			// Width is taken from the left to the right edge of the styled text rather than from
			// character advances.
			textWidth=style.getTextRight(text)-style.getTextLeft(text);

			if (debug) debugLog("out CData.process: ocw="+textWidth);
		}
		if (orig!=null)
			document.getPDF().setLocale(orig);
	}
	
	/**
	 * Splits text under a small-caps parent into alternating runs: uppercase runs stay plain
	 * CData, and each run of other characters, digits and spaces included, goes into a new Span
	 * that uppercases it at 80% size with font-variant turned off. uppercase starts true so a
	 * leading lowercase run opens a span without an empty plain piece; "Hello" gives CData "H"
	 * then a span holding "ello".
	 */
	static void splitSmallCaps(CData cdata) throws SAXException {
		if (cdata instanceof Break)
			return;
		Node parent=cdata.getParent();
		String oldtext=cdata.toLongString();
		if ("small-caps".equals(parent.getStringAttribute(Atts.FONT_VARIANT))) {

			List list=new ArrayList();
			boolean uppercase=true;
			int laststart=0;
			Span subspan=null;
			for (int i=0;i<oldtext.length();i++) {
				boolean thisuppercase=Character.isUpperCase(oldtext.charAt(i));
				if (thisuppercase!=uppercase) {
					if (!thisuppercase) {
						if (i!=0) {
							CData subcdata=new CData(oldtext.substring(laststart,i),parent);
							subcdata.page=parent.page;
							list.add(subcdata);
						}
						Map attr=new HashMap();
						attr.put("__parent",parent);
						attr.put("__document",parent.document);
						attr.put("__tag","span");
						attr.put("text-transform","uppercase");
						attr.put("font-size","80%");
						attr.put("font-variant","none");
						subspan=new Span(attr);
						subspan.page=parent.page;
						list.add(subspan);
					}
					else {
						CData subcdata=new CData(oldtext.substring(laststart,i),subspan);
						subcdata.page=parent.page;
						subspan.addKid(subcdata);
						subspan=null;
					}
					laststart=i;
					uppercase=thisuppercase;
				}
			}
			if (subspan==null) {
				CData subcdata=new CData(oldtext.substring(laststart),parent);
				subcdata.page=parent.page;
				list.add(subcdata);
			}
			else {
				CData subcdata=new CData(oldtext.substring(laststart),subspan);
				subcdata.page=parent.page;
				subspan.addKid(subcdata);
			}
			
			// The original node is replaced in its parent by the pieces in text order.
			cdata.replaceWith((Node[])list.toArray(new Node[0]));
		}
	}
}

package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * &lt;body&gt; Contains the body of the document. In processing, this element is
 * used to split the document into a number of &lt;page&gt; blocks, which in 
 * turn are processed.
 */
class Body extends Node
{
	private List pages = new ArrayList(); // the pages created during layout
	private int pagenumber; // the number of the next page to be created
	private boolean pageadded; // set once a page has been created
	private String xmp; // XMP metadata for this body

	public Body(Map atts) throws SAXException
	{
		super(atts);
		// newPage copies the original attributes into every page. id and pagenumber are removed so
		// each page gets its own values.
		getOrigAttributes().remove("id");
		pagenumber = 1;
		// The starting number is 1 when the attribute is missing or not an integer. It is removed
		// only when it parses.
		try { pagenumber = Integer.parseInt((String)getOrigAttributes().get("pagenumber")); getOrigAttributes().remove("pagenumber"); } catch(Exception e) {}
	}
	
	/** Overridden so any kids must be blocks */
	public void addKid(Node n) throws SAXException
	{
		if (n.isAbsolute())
			document.warning("<" + getTag() + "> kid can't be absolute: Ignoring " + n);
		else if (!(n instanceof AbstractBlock))
			document.warning("<" + getTag() + "> kid must be a block: Ignoring " + n);
		else
			super.addKid(n);
	}

	public int getNumPages()
	{
		return pages.size();
	}
		
	/** Draw the pages */
	public final void draw() throws SAXException
	{
		// An empty body creates no pages at all.
		if (kids.size() == 0)
			return;

		if (debug)
			debugLog("in Body.draw");

		// Create a fresh, empty page
		// And iterate through all our kids, calling setWidth on them
		Page page; // The current page being laid out
		float pagey; // The space left on the current page
		float blockheight;	// height of current block

		if (debug)
			debugLog("----- PLACING " + kids.size() + " NODES -----");
		boolean newpage = true; // set at moments when we first start filling up the page
		AbstractBlock start, end;
		int forcebreak; 
		float ph;

		page = newPage(new HashMap(), null); // Create the first page
		page.setXMP(xmp);
		ph = page.getHeight();
		pagey = ph;

		start = (AbstractBlock)kids.get(0);
		while (start != null)
		{
			if (debug)
				debugLog("PAGE: processing " + start +" currently " + page.kids);
				
			// skip unsplitable elements
			end = skipUnsplittable(start);

			blockheight = getBlockHeight(start, end, page);
			// The top margin is dropped at the top of a fresh page, and the block itself is
			// changed to match.
			if (newpage) // get rid of top-margin if starting a new page
			{
				blockheight -= start.mt;
				start.h -= start.mt;
				start.mt = 0;
			}
			if (debug)
				debugLog("PAGE: block from " + start + " to " + end + ", bh=" + blockheight + " pageleft=" + pagey + " end.mb=" + end.mb + " end.h=" + end.h);

			// Split when the range does not fit but everything before its last node does. For
			// example, with 100 left, a range of 150, end.h 80 and end.mb 5: 145 > 100 and 70 <
			// 100, so end is split at 100-70 = 30.
			if (blockheight - end.mb > pagey && blockheight - end.h < pagey) // if it's too big but small enough for a page, split it
			{
				if (debug)
					debugLog("PAGE: too big, splitting");

				float h2 = blockheight - end.h;
				boolean replace = end == start;
				// With page-break-inside "avoid", end is left whole and the range then moves to a
				// new page.
				if (!"avoid".equals(end.getAttribute(Atts.PAGE_BREAK_INSIDE)))
					end = end.split(pagey - h2);
				blockheight = end.h + h2;
				// When the range was a single node, start must point at the piece returned by
				// split.
				if (replace)
					start = end;

				if (debug)
					debugLog("PAGE: postsplit block from " + start + " to " + end + ", bh=" + blockheight + " pageleft=" + pagey + " end.mb=" + end.mb + " end.h=" + end.h);
			}

			// On a fresh page the range is placed even if it still overflows. Without this the
			// loop would never end.
			if (blockheight - end.mb > pagey && !newpage) // if it's too big and we're not on a fresh page, start a new page and try again
			{
				if (debug)
					debugLog("PAGE: still too big. Creating new page and trying again");
				page.reset();
				page = newPage(page.getOrigAttributes(), null);
				pagey = page.getHeight();
				newpage = true;
			}
			else
			{ 
				forcebreak = start.canSplitAfter();
				AbstractBlock nodeafter = start;
				while (start != null)
				{
					if (debug)
						debugLog("PAGE: adding " + start + " to " + page + ": forcebreak=" + forcebreak);
					// The sibling is read first, because addKidToPage moves start onto the page.
					nodeafter = (AbstractBlock)start.getNextSibling();
					newpage = false;
					page.addKidToPage(start); //reparents
					if (start == end)
						break;
					start = nodeafter;
					if (start != null)
						forcebreak = start.canSplitAfter();
				}

				pagey -= blockheight;

				// A forcebreak of 2 from the last placed node, or a full page, starts a new page.
				if (forcebreak == 2 || pagey <= 0)
				{
					if (debug)
						debugLog("PAGE: forcing pagebreak (force=" + forcebreak + " remaining=" + pagey + " rangestart=" + start + " nextstart=" + nodeafter + ")");
					// A PageBreak can set a new page number and supplies the attributes, id and
					// XMP of the next page. It is then skipped rather than placed.
					if (nodeafter instanceof PageBreak)
					{
						try { pagenumber = Integer.parseInt((String)nodeafter.getOrigAttributes().get("pagenumber")); } catch(Exception e) {}
						page.reset();
						page = newPage(nodeafter.getOrigAttributes(), nodeafter.getId());
						page.setXMP(((PageBreak)nodeafter).xmp);
						nodeafter = (AbstractBlock)nodeafter.getNextSibling();
					}
					else
					{
						page.reset();
						page = newPage(page.getOrigAttributes(), null);
					}
					pagey = page.getHeight();
					newpage = true;
					if (nodeafter != null)
						nodeafter.becomeFirstSibling();
				}

				start = nodeafter;
			}
		}
		if (debug)
			debugLog("----- ALL NODES PLACED, DRAWING -----");

		// Layout is finished. This is handed down to the superclass, which is in charge of the final drawing
		kids = pages;
		super.draw();
		if (debug)
			debugLog("out Body.draw");
	}

	/** Returns the first block from start on that allows a split after it,
	 * or the last sibling if there is none.
	 */
	private AbstractBlock skipUnsplittable(AbstractBlock start) throws SAXException
	{
		float h = 0;
		
		// A value of 1 keeps a block joined to its next sibling.
		while (start.canSplitAfter() == 1 && start.getNextSibling() != null)
			start = (AbstractBlock)start.getNextSibling();

		return start;
	}

	/**
	 * Returns height of a block of nodes.
	 */
	private float getBlockHeight(AbstractBlock start, AbstractBlock end, Page page) throws SAXException
	{
		if (debug)
			debugLog("in getBlockHeight: s="+start+" e="+end+" page="+page);

		float h = 0;
		AbstractBlock a = start;
		while (true)
		{
			a.setPage(page.page); //in case the font is used in the width calculation.
			a.setWidth(page.w - page.edgew());
			a.setHeight();
			h += a.h;
			if (a == end)
				break;
			a = (AbstractBlock)a.getNextSibling();
		}
		if (debug)
			debugLog("out getBlockHeight: h="+h);
		return h;
	}
		
	// Creates a new page with the body's attributes overridden by atts,
	// registers it under currentid (or "page" plus its number) and makes
	// its canvas the current one
	
	private Page newPage(Map atts, String currentid) throws SAXException
	{
		if (debug)
			debugLog("in newPage");

		// Copy attributes to new page
		Map newatts = new HashMap(getOrigAttributes());
		newatts.putAll(atts);
		newatts.put("__parent", this);
		newatts.put("__tag", getTag());
		if (currentid == null)
			currentid = "page" + pagenumber;
		// The id uses the number before the increment. With pagenumber 3, the id is "page3" and
		// the field becomes 4.
		newatts.put("pagenumber", new Integer(pagenumber++));
		newatts.put("id", currentid);
		
		// Each page after the first starts with the style of the previous page's canvas.
		Page page = new Page(newatts, pages.isEmpty() ? null : ((Page)pages.get(pages.size() - 1)).page.getStyle());
		pages.add(page);
		document.registerID(currentid, page);
		pageadded = true;
		if (debug)
			debugLog("out newPage");
		// The new page's canvas becomes the current one for the blocks measured next.
		this.page=page.page;
		return page;
	}
	
	/** Sets the XMP metadata to associate with this <code>&lt;body&gt;</code> 
	 * element.
	 */
	public void setXMP(String xmp)
	{
		this.xmp = xmp;
	}
}

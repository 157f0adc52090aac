/*
 * Represents one table cell: it reads its span counts from attributes, copies border settings from
 * the enclosing Table before computing its edges, places itself using the Table's column offsets,
 * and never splits, since the Table splits whole rows. It expects its parent chain to be row, then
 * row group, then Table.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

final class Td extends AbstractBlock
{
	int colspan = 1;
    int rowspan = 1;
    /**
     * -1 means no position has been assigned.
     */
    int column = -1, row = -1;
	private boolean edgesSet;
 
    public Td(Map atts) throws SAXException
    {
        super(atts);
        // An absolutely positioned cell is reported as a document error.
        if (isAbsolute()) { document.error(""+ getTag() + messages[2]); }
        // Span values are parsed as integers, so non-numeric text throws NumberFormatException.
        if (atts.containsKey(messages[4])) { colspan = Integer.parseInt((String)atts.get(messages[4])); }
        if (atts.containsKey(messages[3])) { rowspan = Integer.parseInt((String)atts.get(messages[3])); }
    }

    /**
     * Overrides the default setEdges() implementation to first copy the
     * cell border attributes from the enclosing Table, once.
     */
    public float setEdges(float width) throws SAXException
    {
        // The Table calls setEdges on a cell more than once, so edgesSet limits the attribute copy
        // to the first call.
        if (!edgesSet) {
            if (debug) { debugLog(messages[5]); }
            // Three steps up: row, row group, Table.
            Table table = (Table)getParent().getParent().getParent();
			int[] to = new int[]{ };
			int[] from = new int[]{ };
			for (int i=0;i<to.length;i++) {
				// Where the Table gives no cell-border color for a side, its COLOR attribute is
				// copied instead.
				if ((from[i]==Atts.CELLBORDER_TOP_COLOR || from[i]==Atts.CELLBORDER_LEFT_COLOR ||
    								from[i]==Atts.CELLBORDER_BOTTOM_COLOR || from[i]==Atts.CELLBORDER_RIGHT_COLOR) && !table.hasAttribute(from[i])) {
    				// if cell-border-*-color is not specified, use the "color" attribute.
    				from[i] = Atts.COLOR;
    			}
    			setAttribute(to[i], table, from[i]);
			}
            edgesSet = true;
            if (debug) { debugLog(messages[10]+table+messages[9]+table.getAttribute(Atts.CELLBORDER_TOP_WIDTH)+messages[8]+getAttribute(Atts.CELLBORDER_TOP_COLOR)+messages[7]+table.getAttribute(Atts.BORDER_TOP_STYLE)+messages[12]+getAttribute(Atts.BORDER_TOP_WIDTH)+messages[11]+getAttribute(Atts.BORDER_TOP_COLOR)+messages[6]+getAttribute(Atts.BORDER_TOP_STYLE)); }
        }
        return super.setEdges(width);
    }

    protected void setPos()
    {
        Tr tr = (Tr)getParent();
        Table table = (Table)tr.getParent().getParent();
        if (debug) { debugLog(messages[1]+thisrect()); }
        // The cell's left edge is the row's content edge plus the offset of its column; its top is
        // the row's content top.
        x = tr.x + tr.ml + tr.pl + tr.bl + table.getCellX(column);
        y = tr.y + tr.mt + tr.pt + tr.bt;
        if (debug) { debugLog(messages[0]+thisrect()); }
    }

    /**
     * A cell is not split on its own; the Table splits its rows instead.
     */
    public AbstractBlock split(float splitheight) 
    {
        // Returning the cell itself means it is never split.
        return this;
    }

    private static String[] messages = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

    /**
     * Same scheme as Table's helpers, with different constants.
     */
    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) { chars[0]^=(char)0x27; }
		return chars;
    }

    private static String decodeString(char[] chars) {
		for (int i=0;i<chars.length;i++) { 
			int key;
			switch (i%5) {
				case 0: key = 25; break;
				case 1: key = 47; break;
				case 2: key = 89; break;
				case 3: key = 120; break;
				default: key = 39; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
    }
}

/*
 * A table cell that holds its span sizes and its grid position, which Tgroup.createCells assigns.
 * When setEdges first runs, the cell takes each side of padding, margin and border from the
 * table's cell defaults wherever it has no value of its own. setPos then places the cell from its
 * row's content corner and the table's column offsets.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Table element.
 *
 */
class Td extends AbstractBlock {
    /**
     * Parsed from rowspan and colspan and floored at 1; Tgroup may later clip rowSpan to the rows
     * that exist.
     */
    int rowSpan = 1, colSpan = 1;
    /**
     * Stay -1 until Tgroup.createCells places the cell in the grid.
     */
    int column = -1, row = -1;
    /**
     * Makes the inheritance of table defaults run once, although Table calls setEdges from both
     * doFixedLayout and setWidth.
     */
    private boolean edgesSet;

    /**
     * A span of zero or less becomes 1, while a non-numeric span makes Integer.parseInt throw
     * NumberFormatException.
     */
    public Td(Map atts) throws SAXException {
        super(atts);
        if (isAbsolute()) {
            document.error("<" + getTag() + "> cannot have position of \"absolute\"");
        }
        if (atts.containsKey("rowspan"))
            rowSpan = Math.max(1, Integer.parseInt((String)atts.get("rowspan")));
        if (atts.containsKey("colspan"))
            colSpan = Math.max(1, Integer.parseInt((String)atts.get("colspan")));
    }

    /**
     * A table default is copied only when the cell's original attributes lack that property, so
     * the cell's own values always win. The cast assumes the cell sits under Tr, then Tgroup, then
     * Table.
     */
    public float setEdges(float avail) throws SAXException {
        if (!edgesSet) {
            if (debug)
                debugLog("in Td.setEdges");
            Table table = (Table)getParent().getParent().getParent();
            if (getOrigAttributes().get("padding-left") == null && table.hasAttribute(Atts.CELLPADDING_LEFT))
                setAttribute(Atts.PADDING_LEFT, table.getAttribute(Atts.CELLPADDING_LEFT));
            if (getOrigAttributes().get("padding-right") == null && table.hasAttribute(Atts.CELLPADDING_RIGHT))
                setAttribute(Atts.PADDING_RIGHT, table.getAttribute(Atts.CELLPADDING_RIGHT));
            if (getOrigAttributes().get("padding-top") == null && table.hasAttribute(Atts.CELLPADDING_TOP))
                setAttribute(Atts.PADDING_TOP, table.getAttribute(Atts.CELLPADDING_TOP));
            if (getOrigAttributes().get("padding-bottom") == null && table.hasAttribute(Atts.CELLPADDING_BOTTOM))
                setAttribute(Atts.PADDING_BOTTOM, table.getAttribute(Atts.CELLPADDING_BOTTOM));
            if (getOrigAttributes().get("margin-left") == null && table.hasAttribute(Atts.CELLMARGIN_LEFT))
                setAttribute(Atts.MARGIN_LEFT, table.getAttribute(Atts.CELLMARGIN_LEFT));
            if (getOrigAttributes().get("margin-right") == null && table.hasAttribute(Atts.CELLMARGIN_RIGHT))
                setAttribute(Atts.MARGIN_RIGHT, table.getAttribute(Atts.CELLMARGIN_RIGHT));
            if (getOrigAttributes().get("margin-top") == null && table.hasAttribute(Atts.CELLMARGIN_TOP))
                setAttribute(Atts.MARGIN_TOP, table.getAttribute(Atts.CELLMARGIN_TOP));
            if (getOrigAttributes().get("margin-bottom") == null && table.hasAttribute(Atts.CELLMARGIN_BOTTOM))
                setAttribute(Atts.MARGIN_BOTTOM, table.getAttribute(Atts.CELLMARGIN_BOTTOM));
            if (getOrigAttributes().get("border-left") == null && table.hasAttribute(Atts.CELLBORDER_LEFT))
                setAttribute(Atts.BORDER_LEFT, table.getAttribute(Atts.CELLBORDER_LEFT));
            if (getOrigAttributes().get("border-right") == null && table.hasAttribute(Atts.CELLBORDER_RIGHT))
                setAttribute(Atts.BORDER_RIGHT, table.getAttribute(Atts.CELLBORDER_RIGHT));
            if (getOrigAttributes().get("border-top") == null && table.hasAttribute(Atts.CELLBORDER_TOP))
                setAttribute(Atts.BORDER_TOP, table.getAttribute(Atts.CELLBORDER_TOP));
            if (getOrigAttributes().get("border-bottom") == null && table.hasAttribute(Atts.CELLBORDER_BOTTOM))
                setAttribute(Atts.BORDER_BOTTOM, table.getAttribute(Atts.CELLBORDER_BOTTOM));
            edgesSet=true;
            if (debug)
                debugLog("out Td.setEdges");
        }
        return super.setEdges(avail);
    }

    /**
     * x is the row's content left edge plus the column offset, and y is the row's content top, so
     * every cell in a row starts at the same top.
     */
    protected void setPos() {
        Tr tr = (Tr)getParent();
        Table table = (Table)tr.getParent().getParent();
        if (debug)
            debugLog("in Td.setPos " + thisrect());
        this.x = tr.x + tr.ml + tr.pl + tr.bl + table.getCellX(column);
        this.y = tr.y + tr.mt + tr.pt + tr.bt;
        if (debug)
            debugLog("out Td.setPos " + thisrect());
    }

    // Cells are never split
    public AbstractBlock split(float size) { return this; }
}

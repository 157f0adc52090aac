/*
 * Common base for table head, body and foot: it accepts only rows, maps them into a grid that
 * resolves row and column spans, and sets row heights from cell heights. Table calls createCells
 * to build its merged grid and assigns the group's width itself, so setWidth here always throws.
 * setHeight first sizes rows from single-row cells, then stretches rows under taller spanning
 * cells, then makes single-row cells match their row.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Tgroup element.
 * This is the base element for Tbody, Tfoot and Thead elements.
 *
 */
abstract class Tgroup extends AbstractBlock {

    public Tgroup(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Non-row kids are reported through document.warning and dropped.
     */
    public void addKid(Node kid) throws SAXException {
        if (!(kid instanceof Tr)) {
            document.warning("<" + getTag() + "> kid is <" + kid.getTag() + "> not <tr>: ignoring");
        } else {
            super.addKid(kid);
        }
    }
    
    /**
     * Every row background is painted before any cell, so no later row's background covers a cell
     * drawn earlier; cells are drawn only when drawBackground returns true.
     */
    protected void draw() throws SAXException {
        if (debug)
            debugLog("in Tgroup.draw: rect=" + thisrect());
        if (drawBackground()) {
            for (Iterator i=kids.iterator();i.hasNext();)
                ((Tr)i.next()).drawBackground();
            for (Iterator i=kids.iterator();i.hasNext();) {
                Iterator j = ((Tr)i.next()).kids.iterator();
                while (j.hasNext()) {
                    ((Td)j.next()).draw();
                }
            }
        }
        postDrawBackground();
        if (debug)
            debugLog("out Tgroup.draw");
    }

    private TableGrid cellGrid;

    /**
     * Each row starts at its first free slot. Each cell then slides right until all colSpan slots
     * in the row are free and fills colSpan by rowSpan slots with itself. Example: if row 0 has a
     * rowspan-2 cell in column 0, the first cell of row 1 lands in column 1.
     */
    TableGrid createCells() throws SAXException {
        if (debug)
            debugLog("in Tgroup.createCells");
        // Fill in the grid, skipping cells taken by spans from earlier rows
        cellGrid = new TableGrid();
        int rowpos = 0, colpos = 0;
        for (int pos = 0; pos < kids.size(); pos++) {
            Tr tr = (Tr)kids.get(pos);
            rowpos = cellGrid.nextCellRow(rowpos);
            for (colpos=0;cellGrid.getCell(colpos,rowpos)!=null; colpos++);
            for (int i=0;i<tr.kids.size();i++) {
                Td td = (Td)tr.kids.get(i);
                if (rowpos + td.rowSpan > kids.size()) {
                    td.rowSpan = Math.max(1, kids.size()-rowpos); // Clip spans running past the last row
                }
                // After each shift j goes back to the last span column, so every slot of the span
                // is checked again at the new position.
                for (int j=td.colSpan-1;j>=0;j--) {
                    while (cellGrid.getCell(colpos+j,rowpos)!=null) {
                        colpos++;
                        j=td.colSpan-1;
                    }
                }
                for (int j=td.colSpan-1;j>=0;j--) {
                    for (int k=td.rowSpan-1;k>=0;k--) {
                        if (debug)
                            debugLog("--> Setting cell y=" + rowpos + "+" + k + " x=" + colpos + "+" + j + " to " + td.getId());
                        cellGrid.setCell(colpos+j, rowpos+k, td);
                    }
                }
                // These grid coordinates drive Table.getCellWidth, Td.setPos and the span handling
                // in setHeight.
                td.column = colpos;
                td.row = rowpos;
                colpos += td.colSpan;
            }
            rowpos++;
        }
        cellGrid.normalize();

        if (debug) {
            for (int j=0;j<cellGrid.getHeight();j++) {
                String str = "Row " + j + "/" + cellGrid.getHeight() + ": { ";
                for (int i=0;i<cellGrid.getWidth();i++) {
                    Node cell = cellGrid.getCell(i,j);
                    str += (cell==null ? "null" : cell.getId()) + " ";
                }
                debugLog(str + "}");
            }
        }
        if (debug)
            debugLog("out Tgroup.createCells");
        return cellGrid;
    }

    /**
     * Table sets group.w directly, so a group's width is never laid out through this call.
     */
    public float setWidth(float avail) { throw new InternalError("Can't setWidth a Tgroup"); }

    public float setHeight() throws SAXException {
        if (debug)
            debugLog("in Tgroup.setHeight");
        List multispans = new ArrayList();
        int size = kids.size();
        for (int i=0;i<size;i++) {
            Tr tr = (Tr)kids.get(i);
            // The row starts from its height attribute, resolved against the page height, less its
            // edges, and grows to its tallest single-row cell.
            tr.h = tr.getNumAttribute(Atts.HEIGHT, page.getHeight()) - tr.edgeh();
            int tdsize = tr.kids.size();
            for (int j=0;j<tdsize;j++) {
                Td td = (Td)tr.kids.get(j);
                td.setHeight();
                if (td.row + td.rowSpan > size) {
                    td.rowSpan = size-td.row; // Clip spans running past the last row
                }
                if (td.rowSpan == 1) {
                    if (td.h > tr.h)
                        tr.h = td.h;
                } else {
                    multispans.add(td);
                }
            }
            tr.h += tr.edgeh();
            // rowHeight keeps the height from single-row cells; only the first row of a stretched
            // span has it replaced by the span's full height.
            tr.rowHeight = tr.h;
            if (debug)
                debugLog("SINGLESPANS: " + "tr " + i + ": h=" + tr.h);
        }
        for (int i=0;i<multispans.size();i++) {
            Td td = (Td)multispans.get(i);
            float tdh = 0;
            for (int j=td.row;j<td.row+td.rowSpan;j++)
                tdh += ((Tr)kids.get(j)).h;
            // Example: a cell of height 90 spanning rows of 30 and 30 gives delta 15, so both rows
            // become 45.
            if (td.h > tdh) {
                float delta = (td.h-tdh)/td.rowSpan;
                for (int j=td.row;j<td.row+td.rowSpan;j++) {
                    ((Tr)kids.get(j)).h += delta;
                }
                tdh = td.h;
                ((Tr)kids.get(td.row)).rowHeight = tdh;
            }
            td.h = tdh;
            if (debug)
                debugLog("MULTISPANS: " + "td at " + td.column + "," + td.row + ": h=" + td.h);
        }
        // Ensure all cells now have the correct height
        for (int i=0;i<kids.size();i++) {
            Tr tr = (Tr)kids.get(i);
            for (int j=0;j<tr.kids.size();j++) {
                Td td = (Td)tr.kids.get(j);
                if (td.rowSpan==1)
                    td.h = tr.h - tr.edgeh();
            }
        }
        for (int i=0;i<kids.size();i++)
            h += ((Tr)kids.get(i)).h;
        h += edgeh();
        if (debug)
            debugLog("out Tgroup.setHeight: h=" + h);
        return h;
    }

    // Header and footer groups are never split
    public AbstractBlock split(float size) throws SAXException {
        // The choice is made by tag string; a body falls through to the inherited split.
        if (getTag().equals("thead") || getTag().equals("tfoot"))
            return this;
        else
            return super.split(size);
    }
}

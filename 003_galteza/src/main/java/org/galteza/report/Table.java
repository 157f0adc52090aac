/*
 * Lays out a table built from head, body and foot row groups. It merges every group's cells into
 * one grid and derives a minimum and optimal width for each column from the cells. It then picks
 * final column widths by fixed or auto layout and pushes them down to groups, rows, cells and cell
 * content. getMCW, getOCW and setWidth share the lazily built grid and column arrays, so whichever
 * runs first builds them. split cuts the body between rows to fit a height and places a
 * continuation table, with copied head and foot, after this one.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Table elements.
 *
 */
class Table extends AbstractBlock {
    /**
     * Final width of each column, set by doFixedLayout or doAutoLayout inside setWidth; getCellX
     * and getCellWidth sum these, so they give real values only after setWidth has run.
     */
    private float[] columnWidths;
    /**
     * Filled once by calcColumnMinOptWidths. doAutoLayout moves column widths from these minimums
     * toward the optimal widths without changing these arrays.
     */
    private float[] columnMinWidths;
    /**
     * Per-column optimal widths: the largest optimal width of any single-column cell, then raised
     * where a spanning cell needs more than its columns give.
     */
    private float[] columnOptWidths;
    /**
     * Makes calcColumnMinOptWidths run once per table, whether getMCW/getOCW or setWidth reaches
     * it first.
     */
    private boolean colMinOptDone;
    /**
     * One grid holding the head, body and foot grids appended in kid order, so all three groups
     * share the same column indices.
     */
    private TableGrid cellGrid;
    /**
     * Width given to the previous setWidth call; starting at NaN makes the first call always
     * compute, because NaN equals no float.
     */
    private float lastMaxWidth2 = Float.NaN;

    public Table(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Keeps only row groups and at most one kid per tag; a non-group or a repeated tag is reported
     * through document.warning and not added.
     */
    public void addKid(Node kid) throws SAXException {
        if (!(kid instanceof Tgroup)) {
            document.warning("<table> kid is <" + kid.getTag() + "> not <thead>, <tbody> or <tfoot>: ignored");
        } else {
            boolean add=true;
            for (int i=0;i<kids.size();i++) {
                if (((Node)kids.get(i)).getTag() == kid.getTag()) {
                    document.warning("<table> may only contain one <" + kid.getTag() + ">: ignoring duplicate");
                    add=false;
                }
            }
            if (add)
                super.addKid(kid);
        }
    }

    /**
     * Returns this in every case; when only some body rows fit in size, this table keeps those
     * rows and the rest move to a cloned table inserted after it with addNodeAfter.
     */
    public AbstractBlock split(float size) throws SAXException {
        int pos = 0;
        // Groups are read in the order head, body, foot; a body placed after the foot is also found.
        // pos only advances past a group that is present.
        Thead thead = kids.size()>pos && kids.get(pos) instanceof Thead ? (Thead)kids.get(pos++) : null;
        Tbody body =  kids.size()>pos && kids.get(pos) instanceof Tbody ? (Tbody)kids.get(pos++) : null;
        Tfoot tfoot = kids.size()>pos && kids.get(pos) instanceof Tfoot ? (Tfoot)kids.get(pos++) : null;
        if (body == null && kids.size()>pos && kids.get(pos) instanceof Tbody)
            body = (Tbody)kids.get(pos++);
        // With no body there are no rows to divide.
        if (body == null)
            return this;
        float headh = thead==null ? 0 : thead.h;
        float footh = tfoot==null ? 0 : tfoot.h;
        float pad = edgeh();
        if (headh + footh + pad > size)
            return this; // because even with no body we won't fit!
        if (debug)
            debugLog("in Table.SPLIT: size=" + size + " head=" + headh + " foot=" + footh + " pad=" + pad + " body=" + body.kids.size() + " rows, bodyh=" + body.h);
        // Example: size 100, head 10, foot 10, pad 4 leaves 76 for rows; with rows of 30, 30 and
        // 30 the first two fit (60) and the third would reach 90, so rowcount is 2.
        size -= (pad + footh + headh);
        new ArrayList();
        float rowh = 0;
        int rowcount=0;
        for (int i=0;i<body.kids.size();i++) {
            float h = ((Tr)body.kids.get(i)).h;
            if (debug)
                debugLog("Comparing row " + i + ", h=" + h + ", toth=" + rowh + " to " + size);
            // Rows are taken greedily from the top; the first row that does not fit ends the scan,
            // even if a later row is shorter.
            if (rowh+h > size)
                break;
            rowcount = i+1;
            rowh += h;
        }

        if (rowcount == body.kids.size()) {
            // All rows fit
            return this;
        }
        // rowcount 0 means even the first body row does not fit, so the table is returned
        // unchanged and unsplit.
        if (rowcount > 0) {
            // The clone keeps this table's attributes, but its kids are rebuilt: head and foot are
            // deep copies, while the remaining Tr objects are moved, not copied.
            Table tab = (Table)this.clone(); // of remainder
            tab.kids = new ArrayList();
            if (thead!=null)
                tab.addKid(thead.deepclone());
            Tbody newbody = (Tbody)body.clone();
            tab.addKid(newbody);
            newbody.kids = new ArrayList();
            for (int i=rowcount;i<body.kids.size();i++)
                newbody.addKid((Tr)body.kids.get(i));
            // The continuation's body height is the old body height minus the kept rows, and its
            // table height adds back padding, head and foot.
            newbody.h = body.h - rowh;
            tab.h = newbody.h + pad + headh + footh;
            if (tfoot!=null)
                tab.addKid(tfoot.deepclone());
            if (debug)
                debugLog("splitting table: at " + rowcount + "/" + body.kids.size()+ ": rowh=" + rowh + " new (h=" + tab.h + " body.h=" + newbody.h + " body.kids=" + newbody.kids.size() + ")");
            // This table keeps the first rowcount rows, and its height drops by exactly the height
            // moved to the continuation.
            body.kids = body.kids.subList(0,rowcount);
            body.h = rowh;
            h -= newbody.h; // Remove remainder from this

            // Kids are re-added in head, body, foot order, even if the body had stood after the
            // foot.
            kids = new ArrayList();
            if (thead != null)
                addKid(thead);
            addKid(body);
            if (tfoot != null)
                addKid(tfoot);
            addNodeAfter(tab);
        }
        if (debug)
            debugLog("out Table.SPLIT - returning this (h=" + h + " body.h=" + body.h + " body.kids=" + body.kids.size() + ")");
        return this;
    }

    /**
     * Left offset of column col within the table's content area, summed from the widths before it;
     * with widths 50, 30, 20, getCellX(2) is 80.
     */
    public float getCellX(int col) { float x = 0; for (int i=0;i<col;i++) x += columnWidths[i]; return x; }

    /**
     * Total width of colSpan columns starting at col, so a spanning cell gets the sum of every
     * column it covers.
     */
    public float getCellWidth(int col,int colSpan) { float w = 0; for (int i=col;i<col+colSpan;i++) w += columnWidths[i]; return w; }

    /**
     * The column arrays are sized from the merged grid and start at zero, which the max
     * comparisons in calcColumnMinOptWidths rely on.
     */
    private void allocateCells() throws SAXException {
        cellGrid = new TableGrid();
        for (int i=0,l=kids.size();i<l;i++) {
            cellGrid.append(((Tgroup)kids.get(i)).createCells());
        }
        columnWidths = new float[cellGrid.getWidth()];
        columnOptWidths = new float[cellGrid.getWidth()];
        columnMinWidths = new float[cellGrid.getWidth()];
    }

    /**
     * mcw stays cached after the first computation, so maxw only has an effect while mcw is still
     * NaN.
     */
    public float getMCW(float maxw) throws SAXException {
        if (debug)
            debugLog("in Table.getMCW: maxwidth=" + maxw);
        if (Float.isNaN(mcw))
            calcMinOptWidths(maxw);
        if (debug)
            debugLog("out Table.getMCW: mcw=" + mcw);
        return mcw;
    }

    public float getOCW(float maxw) throws SAXException {
        if (debug)
            debugLog("in Table.getOCW: maxwidth=" + maxw);
        if (Float.isNaN(ocw))
            calcMinOptWidths(maxw);
        if (debug)
            debugLog("out Table.getOCW: ocw=" + ocw);
        return ocw;
    }

    /**
     * specw is the content width (the width from setEdges minus the table's edge width) when the
     * table has a width attribute, otherwise 0. Column minimums and optimums are summed and the
     * table's own edge width is added.
     */
    private void calcMinOptWidths(float maxw) throws SAXException {
         if (debug)
            debugLog("in Table.calcMOCW: maxwidth=" + maxw);
        maxw = setEdges(maxw);
        float specw = hasAttribute(Atts.WIDTH) ? maxw-edgew() : 0;
        if (cellGrid == null)
            allocateCells();
        if (!colMinOptDone)
            calcColumnMinOptWidths(specw);
        ocw = 0; mcw = 0;
        for (int i=0;i<columnWidths.length;i++) {
            mcw += columnMinWidths[i];
            ocw += columnOptWidths[i];
        }
        mcw += edgew();
        ocw += edgew();
        if (debug)
            debugLog("out Table.calcMOCW");
    }

    /**
     * A repeat call with the same maxw returns the previous w without redoing layout.
     */
    public float setWidth(float maxw) throws SAXException {
        if (maxw == lastMaxWidth2) {
            return w;
        } else
            lastMaxWidth2 = maxw;
        if (debug)
            debugLog("in Table.setWidth(): maxwidth=" + maxw);
        float availw = setEdges(maxw)-edgew();
        float specw = getAttribute(Atts.WIDTH)==null ? 0 : availw;
        // Without a width attribute there is no target width for fixed layout, so the table is
        // forced to auto layout.
        if (specw==0)
            setAttribute(Atts.TABLE_LAYOUT, "auto");
        if (cellGrid == null)
            allocateCells();
        // Fixed layout is used only when table-layout is exactly "fixed"; any other value uses
        // auto layout.
        if ("fixed".equals(getStringAttribute(Atts.TABLE_LAYOUT)))
            doFixedLayout(cellGrid, specw);
        else {
            if (!colMinOptDone)
                 calcColumnMinOptWidths(specw);
            doAutoLayout(cellGrid, availw, specw);
        }
        w = 0;
        for (int i=0;i<columnWidths.length;i++) {
            w += columnWidths[i];
            if (debug)
                debugLog("WIDTHS[" + i + "]: " + columnWidths[i]);
        }
        // Groups and rows get the full column total. Each cell's content width is the sum of its
        // columns minus its own edges, its kids are laid out at that width, and the edges are then
        // added back so td.w is the cell's outer width.
        for (int i=0;i<kids.size();i++) {
            Tgroup group = (Tgroup)kids.get(i);
            group.setEdges(w);
            group.w = w;
            for (int j=0;j<group.kids.size();j++) {
                Tr tr = (Tr)group.kids.get(j);
                tr.setEdges(w);
                tr.w = w;
                for (int k=0;k<tr.kids.size();k++) {
                    Td td = (Td)tr.kids.get(k);
                    td.setEdges(w);
                    td.w = getCellWidth(td.column, td.colSpan)-td.edgew();
                    for (int m=0;m<td.kids.size();m++) {
                        ((AbstractBlock)td.kids.get(m)).setWidth(td.w);
                    }
                    td.w += td.edgew();
                    
                }
            }
        }
        // The table's width is the column total plus its own edges.
        w += edgew();
        if (debug)
            debugLog("out Table.setWidth " + thisrect());
        return w;
    }

    /**
     * Only the first grid row is read. A cell there with a width attribute fixes its columns,
     * splitting that width evenly over its span. Remaining columns share what is left equally, and
     * any final difference from maxw is spread evenly. Example: maxw 300, three columns, first
     * cell width 100 gives 100, 100, 100.
     */
    private void doFixedLayout(TableGrid group, float maxw) throws SAXException {
        if (debug)
            debugLog("in Table.doFixedLayout (maxw=" + maxw + ")");
        int fixedcols=0;
         float rem = maxw;
        for (int i=0;i<group.getWidth();i++) {
            Td td = group.getCell(i, 0);
            if (td!=null) {
                td.setEdges(maxw);
                if (td.hasAttribute(Atts.WIDTH)) {
                    // i steps across the whole span inside this loop and is stepped back once
                    // after it, because the for loop adds one again.
                    while (i<td.column + td.colSpan) {
                        columnWidths[i++] = td.getNumAttribute(Atts.WIDTH, maxw)/td.colSpan;
                    }
                    i--;
                    rem -= td.getNumAttribute(Atts.WIDTH, maxw);
                    fixedcols += td.colSpan;
                    td.setAttribute(Atts.WIDTH, null);
                }
            }
        }
        float avgw = rem/(group.getWidth()-fixedcols);
        for (int i=0;i<group.getWidth();i++) {
            if (columnWidths[i] == 0)
                columnWidths[i] = avgw;
        }
        float sum=0;
        for (int i=0;i<group.getWidth();i++) {
            sum += columnWidths[i];
        }
        // The leftover between maxw and the total, positive or negative, is split evenly so the
        // columns add up to maxw.
        sum = (maxw-sum)/group.getWidth();
        for (int i=0;i<group.getWidth();i++) {
            columnWidths[i] += sum;
        }
        if (debug)
            debugLog("out Table.doFixedLayout");
    }

    /**
     * First pass: each column takes the largest min and optimal width among its single-column
     * cells. Second pass: spanning cells, each collected once in a set although it fills several
     * grid slots, add any shortfall over their columns' sums in equal shares. Example: a
     * two-column cell with min 100 over column minimums 30 and 40 adds 15 to each, giving 45 and
     * 55.
     */
    private void calcColumnMinOptWidths(float specw) throws SAXException {
        if (debug)
            debugLog("in Table.calcColumnMOCW (width=" + specw + ")");
        colMinOptDone = true;
        Set spans = new HashSet();
        for (int i=0;i<cellGrid.getWidth();i++) {
            for (int j=0;j<cellGrid.getHeight();j++) {
                Td td = cellGrid.getCell(i, j);
                if (td != null && td.colSpan==1) {
                    float mcw = td.getMCW(specw);
                    if (mcw > columnMinWidths[i])
                        columnMinWidths[i] = mcw;
                    float ocw = td.getOCW(specw);
                    if (ocw > columnOptWidths[i])
                        columnOptWidths[i] = ocw;
                } else if (td!=null)
                    spans.add(td);
            }
        }
        if (debug)
            for (int i=0;i<columnWidths.length;i++)
                debugLog("--> PASS1 col " + i + "/" + columnWidths.length + ": mcw=" + columnMinWidths[i] + " ocw=" + columnOptWidths[i]);
        Iterator i = spans.iterator();
        while (i.hasNext()) {
            Td td = (Td)i.next();
            float mcw = td.getMCW(specw);
            float ocw = td.getOCW(specw);
            float mcwsum=0, ocwsum=0;
            for (int j=td.column;j<td.column+td.colSpan;j++) {
                mcwsum += columnMinWidths[j];
                ocwsum += columnOptWidths[j];
            }
            // A spanning cell that already fits within its columns leaves them unchanged, since a
            // negative share is clamped to 0.
            mcwsum = Math.max(0, (mcw-mcwsum)/td.colSpan);
            ocwsum = Math.max(0, (ocw-ocwsum)/td.colSpan);
            for (int j=td.column;j<td.column+td.colSpan;j++) {
                columnMinWidths[j] += mcwsum;
                columnOptWidths[j] += ocwsum;
            }
        }
        if (debug)
            for (int j=0;j<columnWidths.length;j++)
                debugLog("--> FINISH col " + j + "/" + columnWidths.length + ": mcw=" + columnMinWidths[j] + " ocw=" + columnOptWidths[j]);

        if (debug)
            debugLog("out Table.calcColumnMOCW");
    }

    /**
     * sum1 and sum2 are the totals of the column minimums and optimums. A target width moves every
     * column from its minimum toward its optimum by one shared weight. Without a target, columns
     * take their optimums if those fit, otherwise their minimums plus an equal share of the space
     * left.
     */
    private void doAutoLayout(TableGrid group, float maxw, float specw) throws SAXException {
        if (debug)
            debugLog("in Table.doAutoLayout (maxwidth=" + maxw + " specwidth=" + specw + ")");
         float sum1 = 0, sum2 = 0;
        for (int i=0;i<columnMinWidths.length;i++) {
            sum1 += columnMinWidths[i];
            sum2 += columnOptWidths[i];
        }
        
        // When the optimums do not fit, maxw becomes the target, so the table shrinks into the
        // space even without a width attribute.
        if (sum2 > maxw) // Fluidity
            specw = maxw;

        if (specw != 0) {
            // Example: minimums 40 and 60, optimums 100 and 200, specw 200 give weight
            // (200-100)/200 = 0.5 and widths 70 and 130. The weight is capped at 1, the divisor is
            // at least 1 so equal totals cannot divide by zero, and a target below sum1 gives a
            // negative weight.
            float weight = Math.min(1f, (specw - sum1)/Math.max(1f, sum2-sum1));
            sum2 = 0;
            for (int i=0;i<columnWidths.length;i++) {
                columnWidths[i] = columnMinWidths[i] + (columnOptWidths[i] - columnMinWidths[i])*weight;
                if (debug)
                    debugLog("--> INCREASING MCWS TOWARDS OCW col " + i + "/" + columnWidths.length + ": mcw now=" +columnWidths[i]);
                sum2 += columnWidths[i];
            }
            // Spreading the remainder evenly makes the columns total exactly specw, for example
            // when the weight was capped at 1 and specw is above the optimal total.
            for (int i=0;i<columnWidths.length;i++) {
                columnWidths[i] += ((specw-sum2)/(float)columnWidths.length);
            }
        } else if (sum2 < maxw) {
            for (int i=0;i<columnWidths.length;i++) {
                columnWidths[i] = columnOptWidths[i];
            }
        } else {
            for (int i=0;i<columnWidths.length;i++) {
                columnWidths[i] = columnMinWidths[i] + ((maxw-sum1)/(float)columnWidths.length);
            }
        }
        if (debug)
            debugLog("out Table.doAutoLayout");
    }

}

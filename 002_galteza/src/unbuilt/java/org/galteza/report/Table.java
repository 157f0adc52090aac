/*
 * Lays out a table block whose children are row groups (header, body, footer): it measures columns
 * from the cells, fixes each column's width for the available space, hands those widths down to
 * every row and cell, and splits body rows across a height limit. Widths flow from buildCellMatrix
 * into measureCells, then into applyCellWidths or spreadWidths; setWidth pushes the resulting
 * columnWidths to each Tgroup, Tr, Td and the cell contents. The cell matrix and the min/max
 * arrays are built once and shared by getMCW, getOCW and setWidth, so buildCellMatrix must have
 * run before getCellX or getCellWidth are called. split() moves rows that do not fit into a cloned
 * table placed after this one.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

final class Table extends AbstractBlock
{
    /**
     * Parallel arrays, one slot per matrix column: the final widths, and the largest minimum and
     * optimal widths found among that column's cells.
     */
    private float[] columnWidths, minColumnWidths, maxColumnWidths;
    /**
     * Set by measureCells so that cells are measured only once per table.
     */
    private boolean widthsResolved;
    /**
     * Cache for canSplitRows().
     */
    private int splitState; // 0 undefined, 1 false, 2 true
    private CellMatrix cellMatrix;
    /**
     * Starts as NaN, which equals nothing, so the first setWidth call always does the layout; a
     * repeat call with the same width returns the cached w.
     */
    private float lastWidth2=Float.NaN; // last width passed to setWidth()
 
    public Table(Map atts) throws SAXException 
    {
        super(atts);
    }

    public void addKid(Node node) throws SAXException 
    {
        // Only Tgroup children are kept; any other node is dropped with a warning.
        if (!(node instanceof Tgroup)) {
            document.warning(messages[0] + node.getTag() + messages[2]);
        } else {
            boolean ok = true;
            // A group whose tag equals that of a child already present is rejected with a warning
            // and not added.
            for (int i=0;i<kids.size();i++) { if (((Node)kids.get(i)).getTag() == node.getTag()) { document.warning(messages[3] + node.getTag() + messages[1]); ok = false; } }
            if (ok) { super.addKid(node); }
        }
    }

    /**
     * Returns the first Tbody child, or null when there is none.
     */
    private Tbody findTbody()
    {
        for (int i=0; i < kids.size();i++) {
            if (kids.get(i) instanceof Tbody) { return (Tbody)kids.get(i); }
        }
        return null;
    }

    /**
     * Overrides the default split() implementation, to split the
     * rows of the table instead.
     */
    public AbstractBlock split(float height) throws SAXException
    {
        Thead thead = null;
        Tbody tbody = null;
        Tfoot tfoot = null;
        for (int i=0;i<kids.size();i++) {
            // Only the first child of each kind is used for splitting.
            if (kids.get(i) instanceof Thead && thead==null) { thead = (Thead)kids.get(i); }
            else if (kids.get(i) instanceof Tbody && tbody==null) { tbody = (Tbody)kids.get(i); }
            else if (kids.get(i) instanceof Tfoot && tfoot==null) { tfoot = (Tfoot)kids.get(i); }
        }
        float h1 = thead==null?0:thead.h;
        float h3 = tfoot==null?0:tfoot.h;
        float paddingh = edgeh();
        // Nothing is split when there is no body or when header, footer and edges alone exceed the
        // height; the table is returned whole.
        if (tbody==null || h1+h3+paddingh>height) { return this; }
        
        if (debug) { debugLog(messages[14]+canSplitRows() + messages[18]+height + messages[19]+h1 + messages[12]+h1 + messages[22]+paddingh + messages[15]+tbody.kids.size() + messages[16]+tbody.h); }

        // From here on, height is the space left for body rows.
        height -= paddingh+h3+h1;
        List splittops = new ArrayList();
        float usedh = 0; // height of the rows that fit
        int i, j;
        // Rows are taken in runs: a run keeps adding rows while canSplitAfter() returns 1 and ends
        // with the first row returning anything else. A run is placed only whole, e.g. rows of 10
        // and 20 forming one run need 30, so with 25 left neither is kept.
        for (i=0;i<tbody.kids.size();) {
            j = 0;
            float exth = 0;
            int bottomsplit = 0;
            while (i+j < tbody.kids.size()) {
                Tr tr = (Tr)tbody.kids.get(i+j);
                if (debug) { debugLog(messages[11]+i+"" + j + messages[23]+exth + messages[9]+usedh + messages[10]+height); }
                exth += tr.h;
                j++;
                if (tr.canSplitAfter()!=1) {
                    break;
                }
            }
            // The run that overflows stops the scan; i still points at its first row.
            if (usedh + exth > height) {
                break;
            } else {
                usedh += exth;
                i += j;
            }
        }
        // Every row fits, so no split is needed.
        if (i==tbody.kids.size()) { return this; }
        // With i at 0 not even the first run fits and the table stays unchanged.
        if (i>0) {
            // The clone gets deep copies of header and footer, while the rows from i onward are
            // moved into it rather than copied.
            Table table = (Table)this.clone();
            table.kids = new ArrayList();
            if (thead!=null) { table.addKid(thead.deepclone()); }
            Tbody newtbody = (Tbody)tbody.clone();
            table.addKid(newtbody);
            newtbody.kids = new ArrayList();
            for (int r=i;r<tbody.kids.size();r++) { newtbody.addKid((Tr)tbody.kids.get(r)); }
            // E.g. body height 100 with 60 used leaves 40 for the clone's body; the clone's height
            // adds back the edges, header and footer.
            newtbody.h = tbody.h - usedh;
            table.h = newtbody.h + paddingh + h1 + h3;
            if (tfoot!=null) { table.addKid(tfoot.deepclone()); }
            if (debug) { debugLog(messages[21]+i+""+tbody.kids.size() + messages[13]+usedh + messages[24]+table.h + messages[8]+newtbody.h + messages[17]+newtbody.kids.size()+""); }
            // This table keeps rows 0 to i-1 and its children are rebuilt in header, body, footer
            // order.
            tbody.kids = tbody.kids.subList(0,i);
            tbody.h = usedh;
            h -= newtbody.h;
            kids = new ArrayList();
            if (thead!=null) { addKid(thead); }
            addKid(tbody);
            if (tfoot!=null) { addKid(tfoot); }
            // The remainder is inserted right after this table so it continues on the following
            // space.
            addNodeAfter(table);
        }
        if (debug) { debugLog(messages[20]+h + messages[8]+tbody.h + messages[17]+tbody.kids.size()+""); }
        return this;
    }

    /**
     * Offset of a column within the row content: the sum of the widths before it, e.g. widths 50,
     * 80, 70 give 130 for column 2.
     */
    public float getCellX(int colnum) 
    {
        float x = 0;
        for (int i=0;i<colnum;i++) { x += columnWidths[i]; }
        return x;
    }
    
    /**
     * Sums colspan columns starting at colnum; colnum+colspan must not exceed the column count.
     */
    public float getCellWidth(int colnum, int colspan) 
    { 
        float x = 0;
        for (int i=colnum;i<colnum+colspan;i++) { x += columnWidths[i]; }
        return x;
    }
    
    /**
     * Each group's matrix is appended in child order; the width arrays are sized to the combined
     * matrix and start at zero.
     */
    private void buildCellMatrix() throws SAXException
    {
        cellMatrix = new CellMatrix();
        for (int i=0,l=kids.size();i<l;i++) {
            Tgroup tgroup = (Tgroup)kids.get(i);
            cellMatrix.append(tgroup.buildCellMatrix());
        }
        columnWidths = new float[cellMatrix.getWidth()];
        maxColumnWidths = new float[cellMatrix.getWidth()];
        minColumnWidths = new float[cellMatrix.getWidth()];
    }
    
    /**
     * Overrides the default implementation. The MCW of a table is
     * the sum of the MCWs of all the columns plus the table edges.
     */
    public float getMCW(float width) throws SAXException 
    {
        if (debug) { debugLog(messages[7]+width); }            
        // mcw still NaN means the widths have not been computed yet.
        if (Float.isNaN(mcw)) { computeContentWidths(width); }            
        if (debug) { debugLog(messages[6]+mcw); }           
        return mcw;
    }

    /**
     * Overrides the default implementation. The OCW of a table is
     * the sum of the OCWs of all the columns plus the table edges.
     */
    public float getOCW(float width) throws SAXException 
    {
        if (debug) { debugLog(messages[31]+width); }            
        if (Float.isNaN(ocw)) { computeContentWidths(width); }            
        if (debug) { debugLog(messages[30]+ocw); }            
        return ocw;
    }
    
    private void computeContentWidths(float width) throws SAXException
    {
        if (debug) { debugLog(messages[4] + width); }           
        float setw = setEdges(width);
        // Cells are measured against the table's own inner width only when a WIDTH attribute is
        // present, otherwise against 0.
        float w2 = hasAttribute(Atts.WIDTH) ? setw - edgew() : 0;
        if (cellMatrix==null) { buildCellMatrix(); }
        if (!widthsResolved) { measureCells(w2); }
        ocw = mcw = 0;
        // Column minima and optima are summed and the table edges added, e.g. minima 30 and 40
        // with edges 10 give an MCW of 80.
        for (int i=0;i<columnWidths.length;i++) { mcw += minColumnWidths[i]; ocw += maxColumnWidths[i]; }
        mcw += edgew();
        ocw += edgew();
        if (debug) { debugLog(messages[5]); }           
    }

    /**
     * Works out the column widths and sets the width of every row and cell.
     */
    public float setWidth(float width) throws SAXException
    {
        if (width==lastWidth2) { return w; }
        lastWidth2 = width;
        if (debug) { debugLog(messages[33]+width); }           
        float setw = setEdges(width);
        float w2 = setw - edgew(); // width available to the table
        // usewidth is 0 when no WIDTH attribute is set, and the layout attribute is then
        // overwritten.
        float usewidth = hasAttribute(Atts.WIDTH)?w2:0;
        if (usewidth==0) { setAttribute(Atts.TABLE_LAYOUT, messages[36]); }
        if (cellMatrix==null) { buildCellMatrix(); }
        // Cell-given widths are applied only for a nonzero usewidth and a layout attribute equal
        // to messages[35]; otherwise measured widths are spread.
        if (getStringAttribute(Atts.TABLE_LAYOUT)==messages[35] && usewidth!=0) { 
            applyCellWidths(cellMatrix, usewidth);
        } else {
            if (!widthsResolved) { measureCells(usewidth); }
            spreadWidths(cellMatrix, w2, usewidth); 
        }
        w = 0;
        for (int i=0;i<columnWidths.length;i++) {
            w += columnWidths[i];
            if (debug) { debugLog(messages[32]+i+messages[37]+columnWidths[i]); }
        }

        // Each group, row and cell gets its edges set against the table's content width before its
        // own width is assigned.
        for (int i=0,l=kids.size();i<l;i++) { 
			Tgroup tgroup = (Tgroup)kids.get(i);
            tgroup.setEdges(w); 
            tgroup.w = w;

            for (int j=0,m=tgroup.kids.size();j<m;j++) {
                Tr tr = (Tr)tgroup.kids.get(j);
                tr.setEdges(w);
                tr.w = w;

                for (int l2=0,m2=tr.kids.size();l2<m2;l2++) {
                    Td td = (Td)tr.kids.get(l2);
                    td.setEdges(w);
                    // The cell's span is read from its rowspan field; its contents are laid out to
                    // the inner width, then the edges are added back so td.w is the outer width.
                    td.w = getCellWidth(td.column, td.rowspan) - td.edgew();

					for (int k=0;k<td.kids.size();k++) { 
						AbstractBlock block = (AbstractBlock)td.kids.get(k);
						block.setWidth(td.w);
					}
                    td.w += td.edgew();
                }
            }
        }
        // The returned width is the column total plus the table edges.
        w += edgew();
        if (debug) { debugLog(messages[34]+thisrect()); }
        return w;
    }

    // Sets the column widths from the widths given on the cells of the
    // first row, and shares the remaining width among the other columns.
    private void applyCellWidths(CellMatrix cellMatrix, float width) throws SAXException
    {
        if (debug) { debugLog(messages[45] + width + ""); }
        // Only first-row cells that carry a WIDTH set columns; the rest of the width is shared by
        // the columns left at zero.
        float twidth = width;
        int set = 0;
        for (int i=0;i<cellMatrix.getWidth();i++) {
            Td cell = cellMatrix.getCell(i, 0);
            if (cell!=null) {
                cell.setEdges(width);
                if (cell.hasAttribute(Atts.WIDTH)) {
                    int off = cell.column;
                    // The cell's width is split equally over its spanned columns, advancing i past
                    // them; the decrement below undoes the loop's extra increment.
                    while(i < off + cell.rowspan) { columnWidths[i++] = cell.getNumAttribute(Atts.WIDTH, width) / cell.rowspan; } 
                    i--; 
                    twidth -= cell.getNumAttribute(Atts.WIDTH, width);
                    set++;
                    // Clearing WIDTH means a later pass over the same cells finds no explicit
                    // widths.
                    cell.setAttribute(Atts.WIDTH, null);
                }
            }
        }
        // E.g. width 300, three columns, one set to 100: the other two get 200/2 = 100 each.
        twidth /= cellMatrix.getWidth() - set;
        for (int j=0;j<cellMatrix.getWidth();j++) {
            if (columnWidths[j]==0) { 
                columnWidths[j] = twidth;
            }
        }
        float x = 0;
        for (int k=0;k<cellMatrix.getWidth();k++) {
            x += columnWidths[k];
        }
        // Any difference between the column total and width is spread equally, e.g. a total of 310
        // on 300 takes 10/3 from each column.
        x = (width-x) / cellMatrix.getWidth();
        for (int k=0;k<cellMatrix.getWidth();k++) { columnWidths[k] += x; } 
        if (debug) { debugLog(messages[44]); }
    }
    
    // Measures the minimum and optimal width of every column from its cells;
    // cells spanning several columns share their excess among those columns.
    private void measureCells(float width) throws SAXException
    {
        if (debug) { debugLog(messages[42] + width + ""); }
        // The flag is set first, so measuring runs once even if a cell query throws.
        widthsResolved = true;
        Set ospan = new HashSet();
        for (int i=0;i<cellMatrix.getWidth();i++) {
            for (int j=0;j<cellMatrix.getHeight();j++) {
                Td cell = cellMatrix.getCell(i, j);
                // Single-span cells raise their column's minimum and optimum directly; spanning
                // cells are kept for a second pass so they add only what the columns cannot
                // already hold.
                if (cell!=null && cell.rowspan==1) {
                    float mcw = cell.getMCW(width);
                    if (mcw>minColumnWidths[i]) { minColumnWidths[i] = mcw; }
                    float c = cell.getOCW(width);
                    if (c>maxColumnWidths[i]) { maxColumnWidths[i] = c; }
                } else if (cell!=null) {
                    ospan.add(cell);
                }
            }
        }
        if (debug) {
            for (int i=0;i<columnWidths.length;i++) {
                debugLog(messages[43]+i+""+columnWidths.length + messages[38]+minColumnWidths[i] + messages[41]+maxColumnWidths[i]);
            }
        }
        for (Iterator i=ospan.iterator();i.hasNext();) {
            Td cell = (Td)i.next();
            float mcw = cell.getMCW(width);
            float ocw = cell.getOCW(width);
            float sumMCW = 0, sumOCW= 0;
            for (int j=cell.column;j<cell.column + cell.rowspan;j++) { sumMCW += minColumnWidths[j]; sumOCW += maxColumnWidths[j]; }
            // E.g. a cell with MCW 120 over columns with minima 40 and 50 needs 30 more, so each
            // grows by 15; the max with 0 keeps columns from shrinking.
            float deltaMCW = Math.max(0, (mcw - sumMCW) / cell.rowspan);
            float deltaOCW = Math.max(0, (ocw - sumOCW) / cell.rowspan);
            for (int j=cell.column;j<cell.column + cell.rowspan;j++) { minColumnWidths[j] += deltaMCW; maxColumnWidths[j] += deltaOCW; }            
        }
        if (debug) {
            for (int i=0;i<columnWidths.length;i++) {
                debugLog(messages[40]+i+""+columnWidths.length + messages[38]+minColumnWidths[i] + messages[41]+maxColumnWidths[i]);
            }
        }
        if (debug) { debugLog(messages[39]); }
    }
    
    // Sets the column widths once the MCW and OCW of each column are known.
    private void spreadWidths(CellMatrix cellMatrix, float containerWidth, float tableWidth) throws SAXException
    {
        if (debug) { debugLog(messages[27]+containerWidth + messages[25]+tableWidth + ""); }

        // Check if we need to grow or shrink the table. 
        float sumMCWs = 0;
        float sumOCWs = 0;
        for (int i=0;i<minColumnWidths.length;i++) { sumMCWs += minColumnWidths[i]; sumOCWs += maxColumnWidths[i]; }
        float tw = 0;
        // When the optimal widths do not fit the container, the container width becomes the
        // target.
        if (sumOCWs > containerWidth) { tableWidth = containerWidth; }
        if (tableWidth != 0) {
            // Columns move from their minimum toward their optimum by a shared factor capped at 1,
            // with the denominator at least 1. E.g. minima 20, 30 and optima 60, 90 with target
            // 120 give 0.7, hence 48 and 72; a target below the minima sum makes the factor
            // negative and the columns fall below their minima.
            float factor = Math.min(1f, (tableWidth-sumMCWs)/Math.max(1,sumOCWs-sumMCWs));
            for (int i=0;i<columnWidths.length;i++) { 
                columnWidths[i] = minColumnWidths[i] + (maxColumnWidths[i]-minColumnWidths[i]) * factor;
                if (debug) { debugLog(messages[28]+i+""+columnWidths.length + messages[29]+columnWidths[i]); }
                tw += columnWidths[i]; 
            }
            // Split any remaining space equally to all colums.
            for (int i=0;i<columnWidths.length;i++) { columnWidths[i] += (tableWidth - tw) / columnWidths.length; }
        } else if (sumOCWs < containerWidth) { // max out the table
            for (int i=0;i<columnWidths.length;i++) { columnWidths[i] = maxColumnWidths[i]; }
        } else { // shrink the table
            for (int i=0;i<columnWidths.length;i++) { columnWidths[i] = minColumnWidths[i] + (containerWidth - sumMCWs) / columnWidths.length; }
        }
        if (debug) { debugLog(messages[26]); }
    }

    /**
     * Returns true if any row of the <tt>Tbody</tt> reports a
     * canSplitAfter() value greater than 1. The result is cached.
     */
    boolean canSplitRows() throws SAXException
    {
        // Computed once; a body without rows leaves state 1. A Tbody must be present.
        if (splitState==0) {
            Tbody tbody = findTbody();
			splitState = 1;
			for (int j=0;j<tbody.kids.size();j++) {
				Tr tr = (Tr)tbody.kids.get(j);
				if (tr.canSplitAfter()>1) { splitState = 2; break; }
			}
        }
        return splitState==2;
    }    

    /**
     * Message texts for warnings and debug output, each built once when the class loads.
     */
    private static String[] messages = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    /**
     * A one-character string has its character XORed with a fixed value before decoding; longer
     * strings pass through unchanged.
     */
    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) { chars[0]^=(char)0x11; }
		return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5; the result is interned
     * so equal texts share one instance.
     */
    private static String decodeString(char[] chars) {
		for (int i=0;i<chars.length;i++) { 
			int key;
			switch (i%5) {
				case 0: key = 38; break;
				case 1: key = 66; break;
				case 2: key = 5; break;
				case 3: key = 27; break;
				default: key = 17; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
    }
}

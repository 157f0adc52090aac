/*
 * Lays out a group of table rows. Only Tr children are kept. buildCellMatrix places every Td on a
 * column-and-row grid that honours colspan and rowspan, and stores each cell's top-left position
 * in it. setHeight later reads those positions to share height among rows and cells. draw paints
 * row backgrounds and then cells. Widths cannot be set through this class, and splitting is
 * skipped for two particular tags.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Base class for a group of table rows. Valid attributes are those of {@link AbstractBlock}.
 * Can only contain {@link org.galteza.report.Tr Tr} instances.
 */

abstract class Tgroup extends AbstractBlock {
    
    /**
     * Grid from the most recent buildCellMatrix call; every call replaces it with a new matrix.
     */
    private CellMatrix cellMatrix;

    /**
     * Message table, read by index by the warnings and debug output below.
     */
    private static String[] messages = {decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};
    
    /**
     * Create a new Tgroup with the specified attributes
     */
    public Tgroup(Map atts) throws SAXException {
        super(atts);
    }
    
    public void addKid(Node n) throws SAXException {
        // A child that is not a Tr is reported as a warning and dropped, so kids holds only rows.
        if (!(n instanceof Tr)) {
            document.warning(getTag() + messages[2] + n.getTag() + messages[3]);
        } else {
            super.addKid(n);
        }
    }
    
    protected void draw() throws SAXException {
        if (debug) debugLog(messages[1] + thisrect());
        // Cells are drawn only when drawBackground returns true, but postDrawBackground runs
        // either way. Every row background is painted before any cell, so cells end up on top of
        // all row backgrounds.
        if (drawBackground()) {
            for (Tr tr : (List<Tr>)kids) {
                tr.drawBackground(); // Row backgrounds
            }
            for (Iterator i=kids.iterator(); i.hasNext();) {
                Tr tr = (Tr)i.next();
                for (Td td : (List<Td>)tr.kids) {
                    td.draw();
                }
            }
        }
        postDrawBackground();
        if (debug) debugLog(messages[0]);
    }
    
    CellMatrix buildCellMatrix() throws SAXException {
        if (debug) debugLog(messages[18]);
        cellMatrix = new CellMatrix();

        int row = 0;
        int maxc = 0;
        for (int j=0;j<kids.size();j++) {
            Tr tr = (Tr)kids.get(j);
            row = cellMatrix.nextCellRow(row);
            
            int col = 0;
            // Skips columns already filled by rowspan cells from earlier rows. For example, a cell
            // at column 0 with rowspan 2 in row 0 makes the next row start at column 1.
            while (cellMatrix.getCell(col, row)!=null) {
                col++;
            }
            
            for (int i=0;i<tr.kids.size();i++) {
                Td td = (Td)tr.kids.get(i);
                
                if (td.rowspan>1) {
                    // Mark each row this cell spans, except the last, with a page-break-after attribute
                    int num = td.rowspan;
                    Tr split = tr;
                    // Gives the attribute to rowspan-1 rows, starting with this one. A rowspan of
                    // 3 marks this row and the next. The loop stops early when there is no next
                    // sibling.
                    while (split!=null && num>1) {
                        split.setAttribute(Atts.PAGE_BREAK_AFTER, messages[13]);
                        split = (Tr)split.getNextSibling();
                        num--;
                    }
                }
                
                // Scan ahead on this row until there are enough free cells for this cell
                for (int i2=td.colspan-1;i2>=0;i2--) {
                    // When a slot is occupied, col moves right and i2 is reset, so every slot the
                    // cell needs is checked again. For colspan 2 from col 1 with col 2 taken: col
                    // becomes 2, then 3, and columns 3 and 4 are free.
                    while (cellMatrix.getCell(col+i2, row)!=null) {
                        col++;
                        i2 = td.colspan-1;
                    }
                }
                
                // Update matrix...
                for (int i2=td.colspan-1;i2>=0;i2--) {
                    for (int i3=td.rowspan-1;i3>=0;i3--) {
                        if (debug) debugLog(messages[16] + row + "" + i3 + messages[9] + col + "" + i2 + messages[10] + td.getId() + messages[12] + td.rowspan + "" + td.colspan);
                        // Every slot in the colspan-by-rowspan block points at the same Td.
                        cellMatrix.setCell(col+i2, row+i3, td);
                    }
                }
                
                // Top-left position of the cell; setHeight relies on td.row.
                td.column = col;
                td.row = row;
                // The next cell on this row starts searching just past this one.
                col += td.colspan;
            }
            
            row++;
        }
        cellMatrix.normalize();
        
        if (debug) {
            // Debug only: prints each grid row with the id of the cell in each slot.
            for (int j=0;j<cellMatrix.getHeight();j++) {
                String s = messages[17] + j + "" + cellMatrix.getHeight() + messages[11];
                for (int i=0;i<cellMatrix.getWidth();i++) {
                    Td td = cellMatrix.getCell(i, j);
                    String id = td==null?messages[15]:td.getId();
                    s += id + " ";
                }
                debugLog(s + "");
            }            
        }
        
        if (debug) debugLog(messages[14]);
        return cellMatrix;
    }
    
    public float setWidth(float width) {
        // Widths of a group are never set through this method; calling it always throws.
        throw new InternalError(messages[21]);
    }
    
    public float setHeight() throws SAXException {
        if (debug) debugLog(messages[7]);
        int rowcount = kids.size();            
        List spanningcells = new ArrayList();
        
        for (int row=0;row<rowcount;row++) {
            Tr tr = (Tr)kids.get(row);
            // Each row starts from the group's HEIGHT attribute, or the page height by default,
            // minus the row's own edge. It then grows to fit its tallest single-row cell.
            tr.h = getNumAttribute(Atts.HEIGHT, page.getHeight()) - tr.edgeh();
            int cellcount = tr.kids.size();
            for (int col=0;col<cellcount;col++) {
                Td td = (Td)tr.kids.get(col);
                td.setHeight();
                // A rowspan that would run past the last row is cut short. With 3 rows, a cell at
                // row 2 with rowspan 3 becomes rowspan 1 and is handled as a single-row cell.
                if (td.row+td.rowspan>rowcount)
                    td.rowspan = rowcount-td.row;
                    
                if (td.rowspan==1) {
                    if (td.h>tr.h) {
                        tr.h = td.h;
                    }
                } else {
                    spanningcells.add(td);
                }
            }
            // The edge is added back only after the tallest content is found; layoutHeight keeps
            // this value.
            tr.h += tr.edgeh();
            tr.layoutHeight = tr.h;
            if (debug) debugLog(messages[8] + row + messages[5] + tr.h);
        }

        // Next, for each cell that spans more than one row, spread any extra
        // height of the cell equally among the rows it spans
        for (int i=0;i<spanningcells.size();i++) {
            Td td = (Td)spanningcells.get(i);
            float tdheight = 0;
            for (int j=td.row;j<td.row+td.rowspan;j++) {
                Tr tr = (Tr)kids.get(j);
                tdheight += tr.h;
            }
            if (td.h>tdheight) {
                // Extra height is shared equally among the spanned rows. Example: rowspan 2 over
                // rows of 20 and 30 with td.h 70 gives add 10, so the rows become 30 and 40, for a
                // total of 70.
                float add = (td.h-tdheight)/td.rowspan;
                for (int j=td.row;j<td.row+td.rowspan;j++) {
                    Tr tr = (Tr)kids.get(j);
                    tr.h += add;
                }
                tdheight = td.h;
                Tr tr = (Tr)kids.get(td.row);
                // The first spanned row records the full height of the spanning cell.
                tr.layoutHeight = tdheight;
            }
            // When the rows are already tall enough, the cell grows to their combined height.
            td.h = tdheight;
            if (debug) debugLog(messages[4] + td.column + "" + td.row + messages[5] + td.h);
        }

        // Finally, single-row cells take the height of their row
        for (int i = 0; i<kids.size(); i++) {
            Tr tr = (Tr)kids.get(i);
            for (int j=0;j<tr.kids.size();j++) {
                Td td = (Td)tr.kids.get(j);
                if (td.rowspan == 1) {
                    // Single-row cells fill their row's final height minus the row edge.
                    td.h = tr.h - tr.edgeh();
                }
            } 
        }

        for (int i = 0; i<kids.size();i++) {
            Tr tr = (Tr)kids.get(i);
            // The group's height is the sum of its final row heights plus its own edge.
            h += tr.h;
        }
        h += edgeh();
        if (debug) debugLog(messages[6] + h);
        return h;
    }
    
    public AbstractBlock split(float at) throws SAXException {
        // For these two tags the group is returned whole; any other tag uses AbstractBlock's
        // split.
        if (getTag().equals(messages[20]) || getTag().equals(messages[19])) return this;
        return super.split(at);
    }

    // Decoding of the XOR-obfuscated string constants
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        // Only a one-character input gets this extra XOR before decodeString runs.
        if(ac.length == 1) ac[0] = (char)(ac[0] ^ 0x70);
        return ac;
    }

    private static String decodeString(char ac[]) {
        // Each character is XORed with one of five key characters, picked by its index modulo 5.
        for (int i = 0, j = ac.length; i < j; i++) {
            char c = ac[i];
            char c1;
            switch(i % 5) {
            case 0:
                c1 = '\027';
                break;

            case 1:
                c1 = 'B';
                break;

            case 2:
                c1 = ' ';
                break;

            case 3:
                c1 = 'Z';
                break;

            default:
                c1 = 'p';
                break;
            }
            ac[i] = (char)(c ^ c1);
        }
        // The result is interned, so equal strings share one instance.
        return (new String(ac)).intern();
    }
    
}

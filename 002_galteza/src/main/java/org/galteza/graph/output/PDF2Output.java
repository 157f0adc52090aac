/*
 * Draws a Graph onto a rectangle of a PDFPage by answering the Output drawing calls that
 * Graph.toCanvas makes during render. Consecutive line segments that share an endpoint are merged
 * into one page path. The path is held as a pending segment until a break, a style change, a
 * polygon, text or the end of render paints it. Line, fill and text settings go through one reused
 * PDFStyle that each drawing call pushes to the page. Font requests are resolved from a user map,
 * then a built-in name table, then a CJK list, then a default.
 */
package org.galteza.graph.output;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardFont;

/**
 * An Output designed to render a Graph on a page of a PDF document.
 */
public class PDF2Output extends Output {
    private PDFPage page=null; 
    private PDFStyle style;
    private Graph graph;
    private Paint paint;
    /**
     * Current stroke settings, stored as floats; the setters compare incoming doubles against them
     * to decide whether the open path must be painted first.
     */
    private float lineThickness,dashOn,dashOff,dashPhase;
    /**
     * The canvas origin is the lower-left corner of the normalized rectangle; Math.abs keeps width
     * and height from being negative.
     */
    private float canvasX,canvasY,canvasWidth,canvasHeight;
    /**
     * Keys are a lower-cased painter font name, a space and the style number, mapped to PDFFont
     * values.
     */
    private Map fontMap=new HashMap();

    /**
     * Create a new PDF2Output which will output to the specifed PDFPage.
     * The canvas spans the rectangle between (x1,y1) and (x2,y2).
     */
    public PDF2Output(PDFPage page,float x1,float y1,float x2,float y2) {
        super();
        this.textAlign=12;
        this.page=page;
        // Corners may be given in any order: for (100,50) and (20,10) the canvas starts at (20,10)
        // and is 80 wide and 40 high.
        this.canvasX=Math.min(x2,x1);
        this.canvasY=Math.min(y1,y2);
        this.canvasWidth=Math.abs(x2-x1);
        this.canvasHeight=Math.abs(y1-y2);
        this.style=new PDFStyle();
    }

    public final boolean canRotate() {
        return true;
    }
    public final boolean canPattern() {
        return true;
    }


    public void render(Graph g) {
        // The graph is reachable through getGraph only while toCanvas runs; the flush after it
        // paints any path still pending after the last drawing call.
        this.graph=g;
        g.toCanvas(this);
        flushPath();
        graph=null;
    }

    public Graph getGraph() {
        return graph;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(canvasX,canvasY),new Point(canvasX+canvasWidth,canvasY+canvasHeight));
    }

    public void setLineThickness(double thickness) {
        // A width change ends the current path, so it is painted with the old width before the
        // next line pushes the new one to the page.
        if(thickness!=lineThickness) {
            flushPath();
        }
        lineThickness=(float)thickness;
    }

    public void setLineDash(double on,double off,double phase) {
        // A zero on or off length means a solid line, so all three values are zeroed; otherwise
        // the phase is folded into one dash period, e.g. on 3, off 2, phase 7 gives phase 2.
        if(on==0 || off==0) {
            on=off=phase=0;
        }
        else {
            phase=phase % (on+off);
        }
        // Only a real change paints the open path; repeating the same pattern keeps lines joined.
        if(on!=dashOn || off!=dashOff || phase!=dashPhase) {
            flushPath();
        }
        dashOn=(float)on;
        dashOff=(float)off;
        dashPhase=(float)phase;
    }

    public void setColor(Paint p) {
        // A null paint is ignored and the previous colour stays; an equal paint neither changes
        // state nor breaks the path.
        if(p!=null && (this.paint==null || !this.paint.equals(p))) {
            paint=p;
            flushPath();
        }
    }

    // Attempt to join up complete lines into paths.
    // The sentinel values mark an empty pending segment.
    private double pendingX1=1.23809456E08,pendingY1=-1.23456456E08,pendingX2=1.23809456E08,pendingY2=-1.23456456E08;

    /**
     * If pendingX1 still holds a point, only one stored segment exists, and it is first written as
     * a move and a line. If pendingX1 is the sentinel, the path is already open on the page and
     * just needs painting. Afterwards all four fields return to the sentinels; an empty state
     * makes this a no-op.
     */
    private final void flushPath() {
        if(pendingX2!=1.23809456E08 || pendingY2!=-1.23456456E08) {
            if(pendingX1!=1.23809456E08 && pendingY1!=-1.23456456E08) {
                page.pathMove(toCoordX(pendingX1),toCoordY(pendingY1));
                page.pathLine(toCoordX(pendingX2),toCoordY(pendingY2));
            }
            page.pathPaint();
            pendingX1=1.23809456E08;
            pendingX2=1.23809456E08;
            pendingY1=-1.23456456E08;
            pendingY2=-1.23456456E08;
        }
    }

    /**
     * Each call pushes the current stroke settings with no fill, then tries to attach the segment
     * to either end of the pending one. Example: (0,0)-(1,0) is stored; (1,0)-(1,1) matches its
     * end, so the page gets a move to (0,0) and lines to (1,0) and (1,1), and only (1,1) stays
     * pending as the open end; (1,1)-(2,1) then adds just a line to (2,1).
     */
    public void line(double x1,double y1,double x2,double y2) {
        style.setLineColor(paint);
        style.setFillColor(null);
        style.setLineWeighting(lineThickness);
        style.setLineDash(dashOn,dashOff,dashPhase);
        page.setStyle(style);

        if(pendingX1==1.23809456E08 && pendingX2==1.23809456E08 && pendingY1==-1.23456456E08 && pendingY2==-1.23456456E08) {
            // Store first in series of lines
            pendingX1=x1;pendingY1=y1;pendingX2=x2;pendingY2=y2;
        }
        else if(x1==pendingX2 && y1==pendingY2) {
            // Join points 1 and 2 of the path
            if(pendingX1!=1.23809456E08 && pendingY1!=-1.23456456E08) {
                page.pathMove(toCoordX(pendingX1),toCoordY(pendingY1));
                page.pathLine(toCoordX(pendingX2),toCoordY(pendingY2));
            }
            // The open end continues to the new segment's far point, which becomes the new open
            // end.
            page.pathLine(toCoordX(x2),toCoordY(y2));
            pendingX1=1.23809456E08;
            pendingY1=-1.23456456E08;
            pendingX2=x2;
            pendingY2=y2;
        }
        else if(x2==pendingX2 && y2==pendingY2) {
            // Join points 1 and 2 of the path
            if(pendingX1!=1.23809456E08 && pendingY1!=-1.23456456E08) {
                page.pathMove(toCoordX(pendingX1),toCoordY(pendingY1));
                page.pathLine(toCoordX(pendingX2),toCoordY(pendingY2));
            }
            // The segment's second point meets the open end, so it is drawn backwards and its
            // first point becomes the open end.
            page.pathLine(toCoordX(x1),toCoordY(y1));
            pendingX1=1.23809456E08;
            pendingY1=-1.23456456E08;
            pendingX2=x1;
            pendingY2=y1;
        }
        else if(x2==pendingX1 && y2==pendingY1) {
            // Join points 2 and 1 of the path
            if(pendingX2!=1.23809456E08 && pendingY2!=-1.23456456E08) {
                // The stored segment is written reversed, so its first point, shared with the new
                // segment's end, is where the path continues.
                page.pathMove(toCoordX(pendingX2),toCoordY(pendingY2));
                page.pathLine(toCoordX(pendingX1),toCoordY(pendingY1));
            }
            page.pathLine(toCoordX(x1),toCoordY(y1));
            pendingX1=1.23809456E08;
            pendingY1=-1.23456456E08;
            pendingX2=x1;
            pendingY2=y1;
        }
        else if(x1==pendingX1 && y1==pendingY1) {
            // Join points 2 and 1 of the path
            if(pendingX2!=1.23809456E08 && pendingY2!=-1.23456456E08) {
                page.pathMove(toCoordX(pendingX2),toCoordY(pendingY2));
                page.pathLine(toCoordX(pendingX1),toCoordY(pendingY1));
            }
            // Both segments start at the same point, so the stored one is reversed and the new one
            // continues from that shared start to its second point.
            page.pathLine(toCoordX(x2),toCoordY(y2));
            pendingX1=1.23809456E08;
            pendingY1=-1.23456456E08;
            pendingX2=x2;
            pendingY2=y2;
        }
        else {
            // Doesn't connect with current path, so flush it and store as pending
            flushPath();
            pendingX1=x1;pendingY1=y1;pendingX2=x2;pendingY2=y2;
        }
    }

    public void poly(String name,double[] x,double[] y,int np) {
        // Pending lines are painted first so they keep the stroke-only style instead of taking
        // this fill style.
        flushPath();
        style.setLineColor(null);
        // Polygons are filled with the current paint and not outlined.
        style.setFillColor(paint);

        style.setLineWeighting(lineThickness);
        style.setLineDash(dashOn,dashOff,dashPhase);
        page.setStyle(style);

        // PDF2 uses float arrays, so we have to convert
        float[] xi=new float[np];
        float[] yi=new float[np];
        // Only the first np entries are read, so both arrays need at least np elements.
        for(int i=0;i<np;i++) {
            xi[i]=toCoordX(x[i]);
            yi[i]=toCoordY(y[i]);
        }
        page.drawPolygon(xi,yi);
    }

    /**
     * Convert from painter's x-coordinates to PDF page coords
     */
    private final float toCoordX(double x) {
        // Apart from narrowing to float this is an identity mapping: painter coordinates are used
        // directly as page coordinates.
        return (float)x;
    }

    /**
     * Convert from painter's y-coordinates to PDF page coords
     */
    private final float toCoordY(double y) {
        return (float)y;
    }

    public void setFontMap(String painterName,int painterStyle,PDFFont font) {
        // The name is lower-cased for the key, so ("Serif",1) is stored under "serif 1"; findFont
        // looks the key up with the name exactly as given.
        fontMap.put(painterName.toLowerCase()+" "+painterStyle,font);
    }


    /**
     * Resolution order is the user map, then the built-in family table, then the CJK list, then a
     * default.
     */
    private PDFFont findFont(String fontname,int fontstyle) {
        String[] cjk=new String[] { strings[9],strings[8],strings[7],strings[14],strings[15],strings[1],strings[3] };
        // Styles outside 0 to 3 fall back to 0, which keeps each family offset below inside its
        // block of four.
        if(fontstyle<0 || fontstyle>3) {
            fontstyle=0;
        }
        if(fontMap.containsKey(fontname+" "+fontstyle)) {
            return (PDFFont)fontMap.get(fontname+" "+fontstyle);
        }
        int st=-1;
        // Interning lets the == tests below match table entries, which decodeString interns too.
        fontname=fontname.intern();
        // Standard font index plus the style offset
        if(fontname==strings[5] || fontname==strings[0] ) {
            // Tests run in order and a later match overwrites an earlier one; e.g. style 2 in this
            // family gives index 10.
            st = 8   +fontstyle;
        }
        if(fontname==strings[2] || fontname==strings[11] ) {
            st = 0         +fontstyle;
        }
        if(fontname==strings[13] || fontname==strings[4] || fontname==strings[6] ) {
            st = 4    +fontstyle;
        }
        // These two names take a fixed index and ignore the style.
        if(fontname==strings[10] ) {
            st = 12;
        }
        if(fontname==strings[12] ) {
            st = 13;
        }
        if(st>=0) {
            return new StandardFont(st);
        }
        // A CJK match passes its position in the cjk array, not a table index, together with the
        // style.
        for(int i=0;i<cjk.length;i++) {
            if(cjk[i]==fontname) {
                return new StandardCJKFont(i,fontstyle);
            }
        }
        // Default to something
        return new StandardFont(4   +fontstyle);
    }

    /**
     * Sets this output's font from the graph Style, measures the text extents and places a box at
     * the anchor that getTextAnchor picks for the alignment. The four corners are each rotated
     * about (0,0) by the style's rotation, and the result covers all four. With rotation 0 it
     * spans from the anchor to the anchor plus (width, height).
     */
    public BoundingBox getTextBox(String text,Style style) {
        this.style.setFont(findFont(style.getFontName(),style.getFontStyle()),style.getFontSize());
        double x1=this.style.getTextLeft(text);
        double y1=this.style.getTextBottom(text);
        double width=this.style.getTextRight(text)-x1;
        double height=this.style.getTextTop(text)-y1;
        Point origin=new Point(0,0);
        // The height argument is height plus the bottom offset, which equals the text's top
        // extent.
        Point textorigin=getTextAnchor(x1,y1,width,height+y1,style.getAlign());
        Point point1=new Point(textorigin.x()+width,textorigin.y());
        Point point2=new Point(textorigin.x(),textorigin.y()+height);
        Point point3=new Point(point2.x()+width,point2.y());
        Point corner1=rotate(origin,point2,style.getRotate());
        Point corner2=rotate(origin,point3,style.getRotate());
        Point corner3=rotate(origin,point1,style.getRotate());
        origin=rotate(origin,textorigin,style.getRotate());
        BoundingBox bbox=new BoundingBox(corner1,corner2);
        bbox=bbox.superset(new BoundingBox(origin,corner3));
        return bbox;
    }

    public void text(String text,double x,double y,Style style) {
        // Any pending path is painted before the style switches to a filled, unstroked text style.
        flushPath();
        this.style.setFont(findFont(style.getFontName(),style.getFontStyle()),style.getFontSize());
        this.style.setFillColor(style.getColor());
        this.style.setLineColor(null);
        page.setStyle(this.style);
        double x1=this.style.getTextLeft(text);
        double y1=this.style.getTextBottom(text);
        double x2=this.style.getTextRight(text);
        double y2=this.style.getTextTop(text);
        double width=x2-x1;
        double height=y2-y1;
        int align=style.getAlign();
        double rotate=style.getRotate();
        // Rotation is applied around (x,y) inside a saved graphics state, so the anchor below is
        // computed in the unrotated frame, and the restore keeps the rotation off later drawing.
        if(rotate!=0) {
            page.save();
            page.rotate((float)toCoordX(x),(float)toCoordY(y),rotate);
        }
        Point bl=getTextAnchor(x,y,width,height+y1,align);
        page.drawText(text,(float)toCoordX(bl.x()),(float)toCoordY(bl.y()));
        if(rotate!=0) {
            page.restore();
        }
    }



  /**
   * For a one-character input, flips that character with a fixed mask; longer inputs pass through
   * unchanged.
   */
  private static char[] xorChars(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1) c[0] ^= 0x58;
    return c;
  }

  /**
   * XORs each character in place with a key that repeats every five positions, then interns the
   * result so findFont can compare names with ==.
   */
  private static String decodeString(char[] c) {
    int sz = c.length;
    for (int i = 0; i < sz; i++) {
      c[i] ^= (i%5 == 0) ? 'e' : (i%5 == 1) ? 'w' : (i%5 == 2) ? '.' : (i%5 == 3) ? 0x0008 : 'X';
    }
    return new String(c).intern();
  } 

  /**
   * Static table read by fixed index in findFont, so the entries must keep their order.
   */
  private static String[] strings = { 
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars(""))
  };
}

package org.galteza.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

import org.galteza.graph.formatter.DiscreteFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.NullFormatter;

/**
 * Legend entries live in parallel lists, so a key's ID is its index in both keys and keyColors.
 * Entries are never removed, which keeps IDs stable once handed out.
 */
class KeyLegend
{
    /**
     * keys and keyColors must always be the same length; ID i refers to element i of each.
     */
    private List keys, 			/* String */
                 keyColors, 		/* Color */
                 spareColors; 		/* Color */
    /**
     * Bit i marks key i for drawing. Keys that exist but were never passed to needKey are left out
     * of both canvases.
     */
    private BitSet neededKeys;
    
    private Color defaultColors[] = {
        new Color(128,128,255), new Color(192,128,200), new Color(255,128,255), new Color(255,128,192),
        new Color(255,128,128), new Color(255,192,128), new Color(255,255,128), new Color(192,255,128),
        new Color(128,255,128), new Color(128,255,192), new Color(128,255,255), new Color(128,192,255)
    };

    public KeyLegend() 
    {
        keys = new ArrayList();
        keyColors = new ArrayList();
        // Colors are always taken from the front with remove(0), so a linked list avoids shifting
        // the rest.
        spareColors = new LinkedList();
        neededKeys = new BitSet();
    }

    /**
     * Set the default colors to use for new keys.
     *
     * @param colors new colors to use.
     **/
    public void setDefaultColors(Color colors[])
    {
        // The array reference is kept as given. Colors already in the spare list are still handed
        // out first; the new ones only apply once it runs dry. It must hold at least one color, or
        // nextColor fails on an empty list.
        defaultColors = colors;
    }

    /**
     * Refill the spare colors list from the default colors.
     **/
    private void resetSpareColors()
    {
        spareColors.clear();
        for(int i=0; i<defaultColors.length; i++)
        {
            spareColors.add(defaultColors[i]);
        }
    }

    /**
     * Returns the ID of the named key, adding it with the next spare color
     * if it doesn't exist yet.
     *
     * @param key an existing key's name.
     * @return the ID of that key, creating the key if required.
     **/
    public int find(String key)
    {
        // Null maps to the literal "(null)", so find(null) and find("(null)") return the same ID.
        if(key==null)
            key = "(null)";

        for(int i=0; i<keys.size(); i++)
            if(key.equals((String) keys.get(i)))
                return(i);

        // With the twelve default colors, the 13th new key gets the first color again.
        return(setKey(key,nextColor()));
    }

    /**
     * Sets a key to use a new color. If the key exists, it will be updated to use the new value,
     * otherwise it will be added with the given color.
     *
     * @param key an existing key's name.
     * @param color a new color to use.
     * @return unique ID associated with key.
     **/
    public  int setKey(String key, Color color)
    {
        if(key==null)
            key = "(null)";
        
        // An existing key keeps its ID; only its color is replaced.
        for(int i=0; i<keys.size(); i++)
        {
            if(key.equals(keys.get(i)))
            {
                keyColors.set(i,color);
                return(i);
            }
        }
        
        keys.add(key);
        keyColors.add(color);
        // IDs run 0, 1, 2... in order of creation.
        return(keys.size()-1);
    }
    
    /**
     * Indicate that the key will be displayed in toCanvasHoriz() or toCanvasVert().
     *
     * @param id ID of the key as passed to KeyLegend.find().
     **/
    public void needKey(int id)
    {
        neededKeys.set(id);
    }
    
    /**
     * Get the color of the key specified.
     *
     * @param id ID of the key as passed to KeyLegend.find().
     **/
    public Color getColor(int id)
    {
        return((Color) keyColors.get(id));
    }


    /**
     * Get the text of the key specified.
     *
     * @param id ID of the key as passed to KeyLegend.find().
     **/
    public String getKey(int id)
    {
        return((String) keys.get(id));
    }

	/**
	 * Renames the key without changing its color. The new text is not checked against other keys,
	 * so two IDs can share a name; find then returns the lower ID.
	 */
	public void setKey(int id, String value)
	{
		if(value==null)
			value="(null)";
		
		keys.set(id, value);	
	}
	
    /**
     * Get a formatter that maps the names of the keys passed to find()
     * to their position in the key.
     *
     * @return a formatter which uses strings for ticks
     **/
    public Formatter getFormatter()
    {
        // An empty legend yields a NullFormatter instead of a DiscreteFormatter over an empty
        // list.
        return((keys.size()==0)
                    ? (Formatter) new NullFormatter()
                    : (Formatter) new DiscreteFormatter(keys));
    }

    /**
     * Pick the next color (well, take one off the list and if there's none left, refill it
     * and carry on).
     *
     * @return a color
     **/
    private Color nextColor()
    {
        // Refilling on empty makes colors cycle through the default palette.
        if(spareColors.size()==0)
            resetSpareColors();
        return((Color) spareColors.remove(0));
    }

    /**
     * Return the actual key as a Canvas, laid out in rows.
     * The key will be composed of one colored rectangle per key, with one label next to each
     * representing the label of the thing it keys. If boxStyle is not null, a box is drawn
     * around the whole key.
     *
     * @param width maximum width to fit key in
     * @param height height available for the key
     * @param graph the graph being keyed
     * @return a canvas object.
     **/
    public Canvas toCanvasHoriz(Style labelStyle, int slant, Style boxStyle, double width, double height, Graph graph)
    {
    	// This changes the caller's boxStyle, not a copy.
    	if(boxStyle!=null)
	        boxStyle.getGridBits().setAll();
	        
        Canvas canvas = new Canvas();

        // The width of "WW" is used as the text height. Swatches are this wide and half as tall.
        double textHeight = new Text("WW", new Point(0,0), labelStyle).getBoundingBox().getWidth() * 1;
        double lineHeight = textHeight / 2;

        // The widest label is measured over every non-blank key, needed or not, so the column
        // width does not depend on which keys are shown.
        double maxLen=0;
        for(int i=0; i<keys.size(); i++)
            if(getKey(i).trim().length()>0)
                maxLen = Math.max(new Text(" " + getKey(i), new Point(0,0), labelStyle).getBoundingBox().getWidth(), maxLen);
            
        // Example: a 40-wide label with textHeight 10 gives colWidth 40 + 15 = 55.
        double colWidth = maxLen + (textHeight * 1.5);
        // Starting one column to the left means the first increment puts the first entry at x = 0.
        double xPos = -colWidth;
        double yPos = 0;
        
        for(int i=0; i<keys.size(); i++)
        {
            if(neededKeys.get(i))
            {
                // Blank keys take no column and draw nothing.
                if(getKey(i).trim().length()>0)
                {
                	xPos += colWidth;
                    // wrap onto a new row once the next entry would exceed the width
                    if(xPos+colWidth>width)
                    {
                        // If one column is wider than width, every entry, including the first,
                        // starts a new row at x = 0.
                        xPos = 0;
                        // Rows go downward, spaced 1.3 swatch heights apart.
                        yPos -= lineHeight * 1.3;
                    }
                    drawKeyEntry(getColor(i), xPos, yPos, textHeight, lineHeight, slant, graph, getKey(i),boxStyle,canvas);
                    // The label starts one swatch width right of the swatch and sits at the
                    // swatch's vertical middle.
                    canvas.add(new Text(" " + getKey(i), new Point(xPos + textHeight, yPos - lineHeight/2), labelStyle));
                }
            }
        }

        // bb is null when no entry was drawn; no box is added then.
        BoundingBox bb = canvas.getBoundingBox();
        if(bb!=null && boxStyle!=null)
        {
            double dist = lineHeight;
            // The box is padded by one swatch height on every side of the entries.
            canvas.add(new Face("KeyBox", new Point(bb.getMaxX()+dist, bb.getMinY()-dist, -1), new Point(bb.getMinX()-dist, bb.getMinY()-dist, -1), new Point(bb.getMinX()-dist, bb.getMaxY()+dist, -1), new Point(bb.getMaxX()+dist, bb.getMaxY()+dist, -1), boxStyle));            
        } 

        return(canvas);
    }
        /**
         * Entries stack downward in one column; spareWidth and spareHeight do not affect the
         * layout.
         */
        public Canvas toCanvasVert(Style labelStyle, int slant, Style boxStyle, double spareWidth, double spareHeight, Graph graph)
        {
        if(boxStyle!=null)
            boxStyle.getGridBits().setAll();
            
        Canvas canvas = new Canvas();

        double textHeight = new Text("WW", new Point(0,0), labelStyle).getBoundingBox().getWidth() * 1;
        double lineHeight = textHeight / 2;

        double maxLen=0;
        double xPos = textHeight / 2;
        double yPos = textHeight / 2;
    
        for(int i=0; i<keys.size(); i++)
        {
            if(neededKeys.get(i))
            {
                if(getKey(i).trim().length()>0)
                {
                    drawKeyEntry(getColor(i), xPos, yPos, textHeight, lineHeight, slant, graph, getKey(i), boxStyle, canvas);
                    // The label gap here is 1.2 swatch widths, compared with 1.0 in the horizontal
                    // layout.
                    canvas.add(new Text(" " + getKey(i), new Point(xPos + textHeight*1.2, yPos - lineHeight/2), labelStyle));
                    yPos -= lineHeight * 1.3;
                }
            }
        }

        BoundingBox bb = canvas.getBoundingBox();
        if(bb!=null && boxStyle!=null)
        {
            double dist = lineHeight;
            canvas.add(new Face("KeyBox", new Point(bb.getMaxX()+dist, bb.getMinY()-dist, -1), new Point(bb.getMinX()-dist, bb.getMinY()-dist, -1), new Point(bb.getMinX()-dist, bb.getMaxY()+dist, -1), new Point(bb.getMaxX()+dist, bb.getMaxY()+dist, -1), boxStyle));            
        } 

        return(canvas);
        }

    /**
     * Draws one swatch width by height, hanging down from the top-left corner (left, top).
     */
    void drawKeyEntry(final Color color, double left, double top, double width, double height, int slant, Graph graph, String key, Style boxStyle, Canvas result)
    {
        Style style = new Style(color);
        style.setAlign(256);
        style.setGraph(graph);
        style.getGridBits().setAll();

        // Bit 1 of slant with a LineGraph draws a framed cell holding the curve's line and marker,
        // not a solid block. The frame uses boxStyle.
        if ((slant & 1)!=0 && graph instanceof LineGraph)
        {
            result.add(new Face("Key-"+key, new Point(left, top), new Point(left+width, top), new Point(left+width, top-height), new Point(left,top-height), boxStyle));
            int drawType=((LineGraph) graph).getCurveMarker(key);
            // 0x100 suppresses the line through the marker
            if((drawType & 0x100) == 0)
            {
                style.setLineThickness(((LineGraph) graph).curveLineThickness);
                result.add(new Face("Key-Line"+key, new Point(left, top-height/2),  new Point(left+width, top-height/2), style));
            }
            else
            {
                // The flag is cleared so drawMarker receives only the marker type.
                drawType = drawType & ~0x100;
            }
            style.setLineThickness(graph.getLineThickness());

            // Example: a 20 by 10 swatch gives markers about 10 / 4.5 = 2.22 in size.
            double dimensions = Math.min(width, height) / 4.5;
            ((LineGraph) graph).drawMarker(drawType & ~0x80, left+width/2, top-height/2, 1, dimensions, dimensions, 0, style, result);
        }
        else
        {
        	result.add(new Face("Key-"+key, new Point(left, top), new Point(left+width, top), new Point(left+width, top-height), new Point(left,top-height), style));
        }
    }
}

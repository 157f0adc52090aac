/*
 * Maps the barcode's codetype attribute to an index into a fixed list of symbologies, and requires
 * a non-empty value attribute. setWidth measures the code by drawing it at the origin and then
 * undoing that drawing. From that it derives the bar height and the outer width and height. draw
 * and setHeight read the fields that setWidth fills (barWidth, barRatio, barHeight, w, h), so
 * setWidth must run before either of them.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * &lt;barcode&gt; Represents a single barcode
 */
class BarCode extends AbstractBlock
{
    /**
     * An entry's position in this array is the codeType index passed to page.drawBarCode, so
     * reordering entries changes which symbology each index selects.
     */
    private final String[] codeTypes = new String[] { "code39","code39checksum","code25","code25checksum","code39x",
                                                  "code39xchecksum","code128","ean13","codabar" };
    private int codeType = -1;
	private float barHeight;
    private float barWidth, barRatio;

    public BarCode(Map atts) throws SAXException
    {
        super(atts);

        // Compares the attribute case-insensitively against every entry; codeType stays -1 when
        // nothing matches, which is reported as an error below.
        for (int i=0;i<codeTypes.length;i++)
        {
            if (codeTypes[i].equalsIgnoreCase(getStringAttribute(Atts.CODETYPE)))
            {
                codeType=i;
            }
        }
        
        // "ean-13" is accepted as another spelling of index 7, the "ean13" entry.
        if ("ean-13".equalsIgnoreCase(getStringAttribute(Atts.CODETYPE)))
        {
            codeType=7;
        }
        
        if (codeType<0)
        {
            document.error("Illegal <" + getTag() + "> codetype attribute \"" + getStringAttribute(Atts.CODETYPE) +"\"");
        }

        if (getStringAttribute(Atts.VALUE)==null || getStringAttribute(Atts.VALUE).length()==0)
        {
            document.error("Missing \"value\" attribute in barcode");
        }

    }

    /** Overridden because BarCode elements can't have kids. */
    public void addKid(Node n) throws SAXException
    {
        document.warning("<" + getTag() + "> can't have kids: <" + n.getTag() + "> ignored");
    }


    void draw() throws SAXException
    {
        if (debug)
            debugLog("in BarCode.draw()");

        if (drawBackground())
		{
            // Let the pdflib deal with errors in encoding, etc         
            page.drawBarCode(codeType, getStringAttribute(Atts.VALUE),
                    x+ml+pl + bl, y + mt+pt + bt + barHeight/2, getBooleanAttribute(Atts.SHOWTEXT),
                    barWidth, (int)barHeight, barRatio);
		}

		postDrawBackground();
		
		if (debug)
			debugLog("out BarCode.draw()");

    }

    
    /**
     * Measures the barcode by drawing it and undoing the drawing, then sets
     * the width and height including the edges.
     */
    
    public float setWidth(float maxw) throws SAXException
    {   
        if (debug)
            debugLog("in BarCode.setWidth maxwidth=" + maxw);
        
        setEdges(maxw);
        
        // A missing or zero bar-width falls back to 1, and a zero bar-ratio falls back to 2.8.
        barWidth = getNumAttribute(Atts.BAR_WIDTH);
		if (barWidth==0) barWidth=1;
        
        barRatio = getNumAttribute(Atts.BAR_RATIO);
		if (barRatio==0) barRatio=2.8f;
        
        // save and undo bracket a trial draw whose return value becomes the width w.
        page.save();
        
        try
        {
            w = page.drawBarCode(codeType, getStringAttribute(Atts.VALUE), 0,0,
                               false, barWidth, 18, barRatio);
        }
        catch (IllegalArgumentException e)
        {
            document.error(e);
        }
        page.undo(); // removes what was drawn while measuring

        // Example: a height of 40 with showtext gives max(18, 30) = 30, and a measured w of 120
        // gives (120-20)*0.15 = 15, so barHeight is 30.
        barHeight = Math.max(
               Math.max(18,getNumAttribute(Atts.HEIGHT)-((getBooleanAttribute(Atts.SHOWTEXT)) ? 10 : 0))
               ,(w-20)*0.15f); 
        
        h = barHeight;        
        // Adds 10 for the text line except for index 7 (ean13); in the example above h becomes 40
        // before the edges are added.
        if (codeType!=7 && getBooleanAttribute(Atts.SHOWTEXT))
        {   
            h+=10;
        }

        w+=edgew();
        h+=edgeh();

        if (debug)
            debugLog("out BarCode.setWidth: w="+w+" ah="+barHeight +" h=" + h);
        
        return w;
    }
    
	public float getMCW(float f) throws SAXException
	{
		return setWidth(f);
	}

	public float getOCW(float f) throws SAXException
	{
		return setWidth(f);
	}    

    public float setHeight()
    {
        return h;
    }

	/**
	 * Returns itself, so the barcode is never divided.
	 */
	public AbstractBlock split(float split)
	{
		return this;
	}
}

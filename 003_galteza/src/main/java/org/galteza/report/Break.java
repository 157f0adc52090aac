package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * A &lt;br/&gt; line break, held as a newline character
 */
class Break extends CData
{
    /**
     * The break is stored as one newline character, while toString shows the tag.
     */
    public Break(Node parent) throws SAXException
    {
        super("\n", parent);
        
    }

    public String toString()
    {
        return "<br/>";
    }

    public String toLongString()
    {
        return "<br/>";
    }


}

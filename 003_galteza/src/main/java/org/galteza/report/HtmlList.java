package org.galteza.report;

import java.util.Map;

import org.galteza.pdf.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Implements the list containers, &lt;ul&gt; and &lt;ol&gt;.<br>
 * <br>
 * Only &lt;li&gt; children are accepted; any other child is ignored with a warning.
<br/>
<br/>
 * The following table lists the custom attributes for HtmlList. See {@link Node} for more common inherited attributes.
 *   <table class="tabularinfo" summary="">
 *   <tr><th align="left">Attribute
 *       </th><th align="left">Type
 *       </th><th align="left">Description
 *   </th></tr><tr><td>marker_type
 *       </td><td>String
 *       </td><td>If numeric, type of the marker, as defined by the <a href="http://www.w3.org/TR/CSS21/generate.html#content">CSS list-style-type</a>.
 *       </td></tr><tr><td>marker_prefix
 *       </td><td>String
 *       </td><td>Put this ahead of the marker on this item
 *       </td></tr><tr><td>marker_suffix
 *       </td><td>String
 *       </td><td>Put this after the marker on this item
 *       </td></tr><tr><td>marker_font_family
 *       </td><td>String
 *       </td><td>Font-family for the marker text
 *       </td></tr><tr><td>marker_font_style
 *       </td><td>String
 *       </td><td>Font-style for the marker text
 *       </td></tr><tr><td>marker_font_weight
 *       </td><td>String
 *       </td><td>Font-weight for the marker text
 *       </td></tr><tr><td>marker_hierarchy
 *       </td><td>Boolean
 *       </td><td>Whether the marker should be hierarchically numbered (eg 3.2.7). If set, then all numbered markers within this list are shown prefixed by the marker (eg "3.2") of any parent list.
 *       </td></tr><tr><td>marker_hierarchy_separator
 *       </td><td>String
 *       </td><td>The string to show between list segments in a hierarchical marker.
 *       </td></tr><tr><td>marker_offset
 *       </td><td>Number
 *       </td><td>Number of points between the right of the number and the indent point of the enclosed content.
 *   </td></tr>
 *   </table>
 *
 */
class HtmlList extends AbstractBlock {

  /**
   * Number given to the next <li> that has no index yet. It starts from the start attribute, or 1
   * when that is missing or unreadable.
   */
  private int counter;
  
  public HtmlList(Map atts) throws SAXException {
    super(atts);
    try {
      counter = getIntAttribute(Atts.START);
    } catch (Exception e) {
      counter = 1;
    }
  }
  
  public void addKid(Node kid) throws SAXException {
    if (!(kid instanceof ListElement))
      document.warning(("<" + getTag() + "> kid is <'" + kid.getTag() + "'> not <li>: ignoring"));
    else {
      super.addKid(kid);
      try {
        // A numeric value on the item resets the count. A missing or non-numeric value leaves it
        // unchanged. Example: start 1, then items a, b value="5", c are numbered 1, 5, 6.
        counter = Integer.parseInt(kid.getStringAttribute(Atts.VALUE));
      } catch (Exception e) {
        
      }
      // Integer.MAX_VALUE marks an item that has not been numbered yet. Items that already have an
      // index keep it.
      if (((ListElement)kid).index == Integer.MAX_VALUE)
        ((ListElement)kid).index = counter++;
    }
  }
  
  /**
   * The marker font attributes are swapped in so getTextStyle picks them up, then the old values
   * are put back. x is the item's content edge minus marker_offset. y adds the font ascender so
   * the text baseline lines up with the first line of content.
   */
  void drawMarker(ListElement le) throws SAXException {
    String numtext = getStringAttribute(Atts.MARKER_PREFIX) + markerText(le.index,le.getStringAttribute(Atts.VALUE)) + getStringAttribute(Atts.MARKER_SUFFIX);
    Object oldfam = getAttribute(Atts.FONT_FAMILY);
    Object oldsty = getAttribute(Atts.FONT_STYLE);
    Object oldwgt = getAttribute(Atts.FONT_WEIGHT);
    setAttribute(Atts.FONT_FAMILY,getAttribute(Atts.MARKER_FONT_FAMILY));
    setAttribute(Atts.FONT_STYLE,getAttribute(Atts.MARKER_FONT_STYLE));
    setAttribute(Atts.FONT_WEIGHT,getAttribute(Atts.MARKER_FONT_WEIGHT));
    PDFStyle s = getTextStyle(0);
    page.setStyle(s);
    page.drawText(numtext,le.x + le.pl + le.ml + le.bl - getNumAttribute(Atts.MARKER_OFFSET,w),le.y + le.pt + le.mt + le.bt + s.getFontSize() * s.getFont().getAscender());
    setAttribute(Atts.FONT_FAMILY,oldfam);
    setAttribute(Atts.FONT_STYLE,oldsty);
    setAttribute(Atts.FONT_WEIGHT,oldwgt);
  }

  /**
   * A null or integer marker value gets text generated from marker_type. Any other value is used
   * as given. An unrecognised marker_type is used as the text itself. The alpha and circled types
   * count from index 1, so 1 gives 'a'.
   */
  private String markerText(int index,String givenmarker) throws SAXException {
    String numtext;
    
    boolean isnum = false;
    try {
      if (givenmarker != null) {
        Integer.parseInt(givenmarker);
      }
      isnum = true;
    } catch (Exception e) { }

    if (isnum) {
      // first do this marker
      String mtype = getStringAttribute(Atts.MARKER_TYPE);
      if ("disc".equalsIgnoreCase(mtype))
        numtext = "\u2022";
      else if ("decimal".equalsIgnoreCase(mtype)) 
        numtext = index + "";
      else if ("middle-dot".equalsIgnoreCase(mtype))
        numtext = "\u00b7";
      else if ("lower-roman".equalsIgnoreCase(mtype))
        numtext = toRoman(index);
      else if ("upper-roman".equalsIgnoreCase(mtype))
        numtext = toRoman(index).toUpperCase();
      else if ("lower-alpha".equalsIgnoreCase(mtype))
        numtext = toAlpha(index, 'a');
      else if ("upper-alpha".equalsIgnoreCase(mtype))
        numtext = toAlpha(index, 'A');
      else if ("circled-number".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u2460'))) + "";
      else if ("parenthesized-number".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u2474'))) + "";
      else if ("circled-upper-alpha".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u24b6'))) + "";
      else if ("circled-lower-alpha".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u24d0'))) + "";
      else if ("dingbat-negative-circled-digit".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u2776'))) + "";
      else if ("dingbat-circled-sans-serif-digit".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u2780'))) + "";
      else if ("dingbat-negative-circled-sans-serif-digit".equalsIgnoreCase(mtype))
        numtext = (new Character((char)(index-1+'\u278a'))) + "";
      else 
        numtext = mtype;
    } else {
      numtext = givenmarker;
    }
    
    // Walks up to the nearest <li> whose parent list also sets marker_hierarchy. That list's
    // marker goes in front, and the call recurses, so a three-deep item reads "3.2.7".
    boolean hier = getBooleanAttribute(Atts.MARKER_HIERARCHY);
    if (hier) {
      // go up the ancestry, looking for a parent list with a hierarchy value
      Node parent= getParent();
      while (parent != null && parent.getParent() != null && !((parent instanceof ListElement) && (parent.getParent() instanceof HtmlList) && parent.getParent().getBooleanAttribute(Atts.MARKER_HIERARCHY))) {
        parent = parent.getParent();
      } 
      if (parent != null && parent.getParent() != null && parent instanceof ListElement) {
        ListElement parentle = (ListElement)parent;
        HtmlList parentlist = (HtmlList)parent.getParent();
        numtext = parentlist.markerText(parentle.index,parentle.getStringAttribute(Atts.VALUE)) + parentlist.getStringAttribute(Atts.MARKER_HIERARCHY_SEPARATOR) + numtext;
      }
    }
    return numtext;
  }

  /**
   * Letters counted from base: 26 gives "z" and 27 gives "aa".
   */
  private String toAlpha(int n, char base) {
    String s = "";
    for (; n > 0; n = (n-1) / 26)
      s = (char)(base + (n-1) % 26) + s;
    return s;
  }

  /**
   * Builds the Roman numeral digit by digit from the tables. Example: 1994 gives "m" + "cm" + "xc"
   * + "iv". The thousands table covers n from 1 to 4999.
   */
  private String toRoman(int n) {
    int thousandsDigit = n % 10000 / 1000;
    
    String[] ones = { "", "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix" };
    String[] tens = { "", "x", "xx", "xxx", "xl", "l", "lx", "lxx", "lxxx", "xc" };
    String[] hundreds = { "", "c", "cc", "ccc", "cd", "d", "dc", "dcc", "dccc", "cm" };
    String[] thousands = { "", "m", "mm", "mmm", "mmmm" };
    
    return thousands[thousandsDigit] + hundreds[n%1000/100] + tens[n%100/10] + ones[n%10];
  }
}

/*
 * Lays out an HTML-style list by numbering its ListElement children and drawing a text marker
 * beside each one. As kids arrive, addKid assigns each unnumbered item the next value of a running
 * counter, which the constructor seeds from START (or 1). drawMarker turns an item's order into
 * marker text through formatMarker and convertInt. It draws that text with the marker font
 * attributes swapped in for the list's own, then restores them. With marker hierarchy on,
 * formatMarker recurses into enclosing lists to prefix their item markers.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/* ====================================================================
 * List element: numbers its ListElement children and draws their markers
 * ==================================================================== */
class HtmlList extends AbstractBlock {

  // Next value in the list that hasn't been assigned a value
  private int counter;

  /**
   * Only ListElement kids are kept; any other kid is reported as a warning and dropped, so it is
   * never numbered or drawn.
   */
  @Override
  public void addKid(Node kid) throws SAXException {
    if (!(kid instanceof ListElement)) {
      document.warning("" + getTag() + markerTypes[16] + kid.getTag() + markerTypes[15]);
    } else {
      super.addKid(kid);
      try {
        // A kid with a parseable VALUE resets the counter, and later items count on from it: with
        // start 1 and kids A, B(value=5), C, the orders come out 1, 5, 6. A missing or non-numeric
        // VALUE leaves the counter unchanged.
        counter = Integer.parseInt(kid.getStringAttribute(Atts.VALUE));
      } catch (Exception e) {
      }
      // Integer.MAX_VALUE marks an item whose order is still unassigned; an item that already has
      // an order keeps it and does not advance the counter.
      if (((ListElement)kid).order == Integer.MAX_VALUE)
          ((ListElement)kid).order = counter++;
    }
  }

  public HtmlList(Map atts) throws SAXException {
    super(atts);
    try {
      // Any failure to read START, such as an absent or non-numeric attribute, falls back to
      // starting at 1.
      counter = getIntAttribute(Atts.START);
    } catch (Exception e) {
      counter = 1;
    }
  }

  void drawMarker(ListElement kid) throws SAXException {
    String num = kid.getStringAttribute(Atts.VALUE);
    String value = getStringAttribute(Atts.MARKER_PREFIX) + formatMarker(kid.order, num) + getStringAttribute(Atts.MARKER_SUFFIX);
    Object o1 = getAttribute(Atts.FONT_FAMILY);
    Object o2 = getAttribute(Atts.FONT_STYLE);
    Object o3 = getAttribute(Atts.FONT_WEIGHT);
    // getTextStyle reads the ordinary font attributes, so the marker font values are copied over
    // them just long enough to build the style, then restored.
    setAttribute(Atts.FONT_FAMILY, getAttribute(Atts.MARKER_FONT_FAMILY));
    setAttribute(Atts.FONT_STYLE, getAttribute(Atts.MARKER_FONT_STYLE));
    setAttribute(Atts.FONT_WEIGHT, getAttribute(Atts.MARKER_FONT_WEIGHT));
    PDFStyle style = getTextStyle(0);
    style.setTextAlign(1);
    // The box is given a fixed width of 1000 so that the whole marker string fits on one line.
    LayoutBox box = new LayoutBox(1000f);
    box.addText(value, style, kid.getLocale());
    // When DIRECTION matches this table entry, the marker is placed past the item's right edge by
    // MARKER_OFFSET. Otherwise it ends MARKER_OFFSET before the item's left content edge. In both
    // cases its top lines up with the item's top content edge, below padding, margin and border.
    if (getAttribute(Atts.DIRECTION)==markerTypes[14]) {
      page.drawLayoutBox(box,
                         kid.x + kid.w + getNumAttribute(Atts.MARKER_OFFSET, w),
                         kid.y + kid.pt + kid.mt + kid.bt);
    } else {
      page.drawLayoutBox(box, 
                         kid.x + kid.pl + kid.ml + kid.bl - getNumAttribute(Atts.MARKER_OFFSET, w),
                         kid.y + kid.pt + kid.mt + kid.bt);
    }
    // Restores the list's own font attributes so that later text in the list is not drawn in the
    // marker font.
    setAttribute(Atts.FONT_FAMILY, o1);
    setAttribute(Atts.FONT_STYLE, o2);
    setAttribute(Atts.FONT_WEIGHT, o3);
  }

  // Create the marker text for a list item, prefixed by the enclosing list's marker when marker hierarchy is on
  private String formatMarker(int order, String value) throws SAXException {
    boolean userNumber = false;
    try {
      // userNumber ends up true when value is null or parses as an integer. A non-numeric value
      // skips the type lookup and is used as the marker text unchanged.
      if (value!=null) Integer.parseInt(value);
      userNumber = true;
    } catch (Exception e) { }

    if (userNumber) {
      final String type = getStringAttribute(Atts.MARKER_TYPE);
      // Each known MARKER_TYPE is matched case-insensitively. Two of them give an empty marker,
      // and the rest pass the item's order to convertInt in the matching style.
      if (markerTypes[10].equalsIgnoreCase(type)) {
        value="";
      } else if (markerTypes[3].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_DECIMAL);
      } else if (markerTypes[2].equalsIgnoreCase(type)) {
        value="";
      } else if (markerTypes[12].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_ROMAN_LOWER);
      } else if (markerTypes[1].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_ROMAN_UPPER);
      } else if (markerTypes[4].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_ALPHA_LOWER);
      } else if (markerTypes[0].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_ALPHA_UPPER);
      } else if (markerTypes[9].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_CIRCLED_NUMBER);
      } else if (markerTypes[6].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_PARENTHESIZED_NUMBER);
      } else if (markerTypes[13].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_CIRCLED_ALPHA_UPPER);
      } else if (markerTypes[7].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_CIRCLED_ALPHA_LOWER);
      } else if (markerTypes[5].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_DINGBAT_NEGATIVE_CIRCLED_DIGIT);
      } else if (markerTypes[8].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_DINGBAT_CIRCLED_SANS_SERIF_DIGIT);
      } else if (markerTypes[11].equalsIgnoreCase(type)) {
        value=convertInt(order, TYPE_DINGBAT_NEGATIVE_CIRCLED_SANS_SERIF_DIGIT);
      } else {
        // An unrecognised type string is itself used as the marker text.
        value=type;
      }
    }
    if (getBooleanAttribute(Atts.MARKER_HIERARCHY)) {
      Node n = getParent();
      // Climbs from this list's parent until it reaches a ListElement whose own list also has
      // hierarchy on, or until it runs out of ancestors.
      while (n!=null && n.getParent()!=null && !(n instanceof ListElement && n.getParent() instanceof HtmlList && ((HtmlList)n.getParent()).getBooleanAttribute(Atts.MARKER_HIERARCHY))) {
        n = n.getParent();
      }
      if (n!=null && n.getParent()!=null && n instanceof ListElement) {
        HtmlList list = (HtmlList)n.getParent();
        // Recurses into the outer list, so each enclosing level adds its own marker and separator:
        // with decimal types and a "." separator, outer item 2 and inner item 3 give "2.3".
        value = list.formatMarker(((ListElement)n).order, n.getStringAttribute(Atts.VALUE)) + list.getStringAttribute(Atts.MARKER_HIERARCHY_SEPARATOR) + value;
      }
    }
    return value;
  }

  // Roman numeral digit tables used by convertInt
  private static final String[] onesDigits = {"","",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),"",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
  private static final String[] tensDigits = {"","",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),"",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
  private static final String[] hundredsDigits = {"","",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),"",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
  private static final String[] thousandsDigits = {"","",decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
  /**
   * These codes select a branch of convertInt; any code not listed falls through to plain decimal.
   */
  public static final int TYPE_DECIMAL       = 0;
  public static final int TYPE_ROMAN_LOWER   = 1;
  public static final int TYPE_ROMAN_UPPER   = 2;
  public static final int TYPE_ALPHA_LOWER   = 3;
  public static final int TYPE_ALPHA_UPPER   = 4;
  public static final int TYPE_CIRCLED_NUMBER   = 5;
  public static final int TYPE_CIRCLED_ALPHA_UPPER   = 6;
  public static final int TYPE_CIRCLED_ALPHA_LOWER   = 7;
  public static final int TYPE_DINGBAT_NEGATIVE_CIRCLED_DIGIT   = 8;
  public static final int TYPE_DINGBAT_CIRCLED_SANS_SERIF_DIGIT   = 9;
  public static final int TYPE_DINGBAT_NEGATIVE_CIRCLED_SANS_SERIF_DIGIT   = 10;
  public static final int TYPE_PARENTHESIZED_NUMBER   = 11;

  // Letter sequence for n >= 1: A..Z, AA, AB, ...
  private static String alphaSequence(int n, char base) {
    // Bijective base-26: for n=28, the first pass gives n=27, 27%26=1 ('B'), then n=1; the next
    // gives n=0 ('A'); the result is "AB".
    StringBuilder sb = new StringBuilder();
    while (n > 0) {
      n--;
      sb.insert(0, (char)(base + n % 26));
      n /= 26;
    }
    return sb.toString();
  }

  // Convert a number to one of the above types
  static public final String convertInt(int n, int type) {
    if (type == HtmlList.TYPE_ROMAN_LOWER) {
      // Splits n into thousands, hundreds, tens and ones digits and concatenates one table entry
      // per digit. For 1994 the indexes are 1, 9, 9 and 4.
      return thousandsDigits[n%10000/1000]+hundredsDigits[n%1000/100]+tensDigits[n%100/10]+onesDigits[n%10];
    } else if (type == HtmlList.TYPE_ROMAN_UPPER) {
      return (thousandsDigits[n%10000/1000]+hundredsDigits[n%1000/100]+tensDigits[n%100/10]+onesDigits[n%10]).toUpperCase();
    } else if (type == HtmlList.TYPE_ALPHA_UPPER) {
      // Values up to 26 map directly onto one letter (1 gives code 65); larger values use
      // alphaSequence.
      return n > 26 ? alphaSequence(n, 'A') : new Character((char)(n-1+64+1)).toString();
    } else if (type == HtmlList.TYPE_ALPHA_LOWER) {
      return n > 26 ? alphaSequence(n, 'a') : new Character((char)(n-1+96+1)).toString();
    }  else if (type == HtmlList.TYPE_CIRCLED_NUMBER) {
      // Each of these styles maps n onto a run of consecutive characters offset from a fixed code
      // point: n=1 here gives character 9312, n=2 gives 9313.
      return new Character((char)(n-1+9311+1)).toString();
    } else if (type == HtmlList.TYPE_CIRCLED_ALPHA_UPPER) {
      return new Character((char)(n-1+9397+1)).toString();
    } else if (type == HtmlList.TYPE_CIRCLED_ALPHA_LOWER) {
      return new Character((char)(n-1+9423+1)).toString();
    }  else if (type == HtmlList.TYPE_PARENTHESIZED_NUMBER) {
      return new Character((char)(n-1+9331+1)).toString();
    } else if (type == HtmlList.TYPE_DINGBAT_NEGATIVE_CIRCLED_DIGIT) {
      return new Character((char)(n-1+10101+1)).toString();
    } else if (type == HtmlList.TYPE_DINGBAT_CIRCLED_SANS_SERIF_DIGIT) {
      return new Character((char)(n-1+10111+1)).toString();
    }  else if (type == HtmlList.TYPE_DINGBAT_NEGATIVE_CIRCLED_SANS_SERIF_DIGIT) {
      return new Character((char)(n-1+10121+1)).toString();
    } else {
      return Integer.toString(n);
    }
  }

  /**
   * Shared string table indexed by position; formatMarker matches marker types against it,
   * drawMarker uses it for the direction test and addKid builds its warning from it.
   */
  private static String[] markerTypes = {
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars("")),
                                         decodeString(toXorChars(""))};

  /**
   * Decoding helpers for the obfuscated string tables
   */
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    // A one-character string is XORed with an extra constant before decodeString processes it.
    if (chars.length == 1) {
      chars[0] ^= 'A';
    }
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      // XORs each character with a key chosen by its position modulo 5, so the keys repeat every
      // five characters. The interned result makes equal table entries share one instance.
      chars[i] ^= (i % 5) == 0 ? '#' : (i % 5) == 1 ? 19 : (i % 5) == 2 ? 81 : (i % 5) == 3 ? 6 : 65;
    }
    return new String(chars).intern();
  }

}

/*
 * Holds one run of text for the document tree as an offset and length into a char array, and
 * carries it from parsing to drawing. prepareText runs once, on first need, because of the
 * prepared flag. It applies whitespace, requoting, case and ligature rules and measures the run.
 * getOCW and getMCW turn that measurement into sizing widths, and addToParagraph places the text
 * in the paragraph's layout box as textBox. draw then fills in page-number text for runs that
 * start with one of two prefixes and drops the buffer, so it must come after layout. splitByCase
 * rebuilds the parent's children at each change between upper and lower case.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Internal representation of a piece of PCDATA. The text is held as an offset/length
 * into an internal character array.
 */
class CData extends Node implements VisibleInlineNode {
 
  /**
   * append treats two nodes that share this array with adjacent ranges as one run, so the array is
   * not always private to this node.
   */
  private char[] buffer;
  private int offset;
  private int length;
  /**
   * The constructor sets this to the copied length, though the array it allocates is two chars
   * longer.
   */
  private int capacity;
  /**
   * Set at the start of prepareText so that the width getters and addToParagraph prepare the text
   * only once.
   */
  private boolean prepared;
  private boolean noBreak;
  /**
   * Zero means not yet computed; getMCW fills it on first call unless prepareText already set it.
   */
  private float minContentWidth;
  private float contentWidth;
  /**
   * First box of a chain linked through getNextTwin; addToParagraph sets it and draw clears it.
   */
  private LayoutBox.Text textBox;
  
  /**
   * Runs starting with these prefixes are placeholders. Two digits follow: draw passes the first
   * to HtmlList.convertInt, and prepareText and addToParagraph use the second as the number of
   * characters to reserve.
   */
  static final char[] pageRefPrefix, pageCountPrefix;
  static {
    pageRefPrefix = decodeString(toXorChars("")).toCharArray();
    pageCountPrefix = decodeString(toXorChars("")).toCharArray();
  }

  /**
   * Create a new instance holding a copy of the given range of characters
   */
  public CData(char[] buffer, int offset, int length, Node parent) throws SAXException {
    super(parent);
    // Two spare chars beyond the text leave room for upperCaseAt to grow the run without
    // reallocating.
    this.buffer = new char[length + 2];
    System.arraycopy(buffer, offset, this.buffer, 0, length);
    this.offset = 0;
    this.length = this.capacity = length;
  }

  /**
   * If the other run continues directly after this one in the same array, only length grows:
   * offset 0 length 5 plus offset 5 length 3 gives length 8. Otherwise both ranges are copied into
   * a new array sized exactly to the total.
   */
  public void append(CData other) {
    if (buffer == other.buffer && other.offset == offset + length) {
      length += other.length;
    } else {
      char[] ret = new char[length + other.length];
      System.arraycopy(buffer, offset, ret, 0, length);
      System.arraycopy(other.buffer, other.offset, ret, length, other.length);
      buffer = ret;
      offset = 0;
      length += other.length;
      capacity = ret.length;
    }
  }

  /**
   * Compares the first prefix.length chars of this run with the prefix; a run shorter than the
   * prefix never matches.
   */
  private boolean startsWithChars(char[] prefix) {
    if (length < prefix.length) {
      return false;
    } else if (prefix == buffer) {
      return true;
    } else {
      for (int i=0;i<prefix.length;i++) {
        if (buffer[offset+i] != prefix[i]) {
          return false;
        }
      }
      return true;
    }
  }

  public void postdraw() { }

  /**
   * CData nodes cannot have children, so this always throws an InternalError
   */
  public void addKid(Node kid) { throw new InternalError(strings[1]); }

  /**
   * For a page reference, any text after the two digits is an element id. The page is that of the
   * first Page ancestor of the node with that id, or of this node if there is no id. The resulting
   * number replaces the placeholder characters reserved in addToParagraph.
   */
  void draw() throws SAXException {
    if (textBox != null) {
      if (startsWithChars(pageRefPrefix)) {
        Node node = this;
        int sub = buffer[offset+pageRefPrefix.length]-'0';
        if (length > pageRefPrefix.length+2) {
          String id = new String(buffer, offset+pageRefPrefix.length+2, length-(pageRefPrefix.length+2));
          node = document.getNodeByID(id);
          if (node == null) {
            document.error(strings[12]+id+strings[11]);
          }
        }
        // Walks up the parent chain until it reaches the enclosing page.
        while (!(node instanceof Page)) {
          node = node.parent;
        }
        textBox.setText(HtmlList.convertInt(((Page)node).pagenumber, sub));
      } else if (startsWithChars(pageCountPrefix)) {
        int sub = buffer[offset+pageCountPrefix.length]-'0';
        textBox.setText(HtmlList.convertInt(document.getBody().getNumPages(), sub));
      }
      // Clearing textBox and buffer ends the node's use. Later calls to sizeAndSplitInlines return
      // no boxes.
      textBox = null;
    }
    buffer = null;
  }

  public String toString() {
    return strings[25] + (new String(buffer, offset, length)) + "";
  }

  public String toLongString() {
    return new String(buffer, offset, length);
  }

  /**
   * Returns the whole run's width, which prepareText measures after all text changes.
   */
  public float getOCW(float viewportDim) throws SAXException {
    if (debug) {
      debugLog(strings[29]+this);
    }
    if (!prepared) {
      prepareText();
    }
    if (debug) {
      debugLog(strings[30]+contentWidth);
    }
    return contentWidth;
  }

  /**
   * Minimum width is the widest piece the text cannot be broken below. It uses the average char
   * width, contentWidth/length, times a word length in chars.
   */
  public float getMCW(float viewportDim) throws SAXException {
    if (debug) {
      debugLog(strings[26]+this);
    }
    if (!prepared) {
      prepareText();
    }
    // WORDBIT is the assumed word length for text longer than SPEC chars. For example, length 100
    // and width 500 give 5*12 = 60.
    final int WORDBIT = 12;
    final int SPEC = 40;
    if (minContentWidth == 0f) {
      if (noBreak) {
        minContentWidth = contentWidth;
      } else if (length <= SPEC) {
        // Short text: minimum width is that of the longest space-separated word
        minContentWidth = contentWidth;
        int longword=0, start=0;
        // Finds the longest run between spaces. For "ab cde f" (length 8, width 40) the words are
        // 2, 3 and 1 chars, so the result is 40/8*3 = 15. A run of only spaces leaves longword at
        // 0 and falls back to the full width.
        for (int i=0;i<length;i++) {
          if (buffer[offset+i] == ' ') {
            if ((i-start) > longword) {
              longword = i - start;
            }
            start = i + 1;
          }
        }
        if ((length-start) > longword) {
          longword = length - start;
        }
        minContentWidth = (longword == 0) ? contentWidth : 
          (contentWidth/length * longword);
      } else {
        // Long text: estimate from the average character width
        minContentWidth = contentWidth/length * WORDBIT;
      }
    }
    if (debug) {
      debugLog(strings[28]+minContentWidth+strings[27]+contentWidth+"");
    }
    return minContentWidth;
  }

  /**
   * Temporarily switches the PDF locale to the parent's locale so that requoting, ligatures and
   * measuring use it. The previous locale is restored at the end.
   */
  private void prepareText() throws SAXException {
    Locale locale = parent.getLocale();
    Locale oldLocale = document.getPDF().getLocale();
    if (locale != null && locale != oldLocale) {
      document.getPDF().setLocale(locale);
    }
    PDFStyle tstyle = parent.getTextStyle(0f);
    prepared = true;
    if (debug) {
      debugLog(strings[22]+length+strings[24]+parent.getStringAttribute(Atts.WHITESPACE)+strings[24]+parent);
    }
    String whitespace = parent.getStringAttribute(Atts.WHITESPACE);
    // Runs under three chars, or with either of two whitespace values, are never broken across
    // lines.
    noBreak = (length < 3 || whitespace == strings[23] || whitespace == strings[19]);
    if (startsWithChars(pageRefPrefix)) { 
      int sub = buffer[offset+pageRefPrefix.length+1]-'0';
      // A placeholder's width is reserved as the measured width multiplied by its count digit.
      // Both widths are set, so getMCW keeps this value.
      minContentWidth = contentWidth = tstyle.getTextLength("") * sub;
      noBreak = true;
    } else if (startsWithChars(pageCountPrefix)) {
      int sub = buffer[offset+pageCountPrefix.length+1]-'0';
      minContentWidth = contentWidth = tstyle.getTextLength("") * sub;
      noBreak = true;
    } else if (!(this instanceof Break)) {
      if (debug) {
        debugLog(strings[14]);
      }
      // Trim trailing spaces from the last text of a paragraph
      if (parent instanceof Paragraph && getNextSibling()==null) {
        // Only the last child of a Paragraph loses its trailing spaces, so that line ends do not
        // carry blank width.
        while (length > 0 && buffer[offset+length-1]==' ') {
          length--;
        }
      }
      if (length > 1 && parent.getBooleanAttribute(Atts.REQUOTE)) {
        if (debug) {
          debugLog(strings[17]);
        }
        tstyle.getFont().requote(buffer, offset, length, locale);
      }
      String textTransform = parent.getStringAttribute(Atts.TEXT_TRANSFORM);
      String language = locale.getLanguage();
      if (textTransform == strings[5]) {
        for (int i=offset;i<offset+length;i++) {
          upperCaseAt(i, language);
        }
      } else if (textTransform == strings[16]) {
        for (int i=offset;i<offset+length;i++) {
          lowerCaseAt(i, language);
        }
      } else if (textTransform == strings[20]) {
        for (int i=offset;i<offset+length;i++) {
          // Capitalizing upper-cases the first char and every char that follows whitespace.
          if (i==offset || Character.isWhitespace(buffer[i-1])) {
            upperCaseAt(i, language);
          }
        }
      }
      if (!parent.getBooleanAttribute(Atts.SUPPRESS_LIGATURES)) {
        // Ligature replacement works in place and can shorten the run, so length takes the
        // returned count.
        length = tstyle.getFont().ligaturize(buffer, offset, length, locale);
      }
      if (strings[21] == whitespace) {
        // Putting a zero-width space after every char allows a break between any two chars. "abc"
        // becomes 6 chars: a, ZWSP, b, ZWSP, c, ZWSP.
        char[] ret = new char[length * 2];
        for (int i=0;i<length;i++) {
          ret[i*2]   = buffer[offset+i];
          ret[i*2+1] = 0x200b;  // Zero-width space
        }
        buffer = ret;
        offset = 0;
        length = ret.length;
      } 
      contentWidth = tstyle.getTextLength(buffer, offset, length);
      if (debug) {
        debugLog(strings[15]+contentWidth+strings[13]+new String(buffer, offset, length)+strings[18]+tstyle);
      }
    }
    if (oldLocale != null && oldLocale != locale) {
      document.getPDF().setLocale(oldLocale);
    }
  }

  /**
   * Returns true when nothing changes, which is when no two neighbouring chars differ in case and
   * this is not a Break. Otherwise it adds new children to the parent and returns false.
   * Upper-case runs become plain text nodes, and each lower-case run goes inside a new Span built
   * from a fixed attribute map. For "ABcdE", the parent gets "AB", then a span holding "cd", then
   * "E".
   */
  boolean splitByCase() throws SAXException {
    boolean found = this instanceof Break;
    for (int i=offset;!found && i < offset+length-1;i++) {
      if (Character.isUpperCase(buffer[i]) != Character.isUpperCase(buffer[i+1])) {
        found = true;
      }
    }
    if (!found) {
      return true;
    } else {
      List kids = new ArrayList();
      boolean lastCaseUpper = true;
      int start = 0;
      Span span = null;
      for (int i=0; i<length; i++) {
        boolean caseUpper = Character.isUpperCase(buffer[offset+i]);
        if (caseUpper != lastCaseUpper) {
          if (!caseUpper) {
            // lastCaseUpper starts true, so text that begins in lower case opens a span without
            // first adding an empty run.
            if (i != 0) {
              parent.addKid(new CData(buffer, offset + start, i - start, parent));
            }
            Map m = new HashMap();
            m.put(strings[7], parent.document);
            m.put(strings[10], strings[6]);
            m.put(strings[4], strings[5]);
            m.put(strings[3], strings[2]);
            m.put(strings[8], strings[9]);
            span = new Span(m);
            span.setAttributes(m);
            parent.addKid(span);
          } else {
            span.addKid(new CData(buffer, offset + start, i - start, span));
            span = null;
          }
          start = i;
          lastCaseUpper = caseUpper;
        }
      }
      if (span == null) {
        parent.addKid(new CData(buffer, offset + start, length - start, parent));
      } else {
        span.addKid(new CData(buffer, offset + start, length - start, span));
      }
      return false;
    }
  }

  /**
   * Wraps every box in the twin chain starting at textBox, in chain order. Before addToParagraph
   * or after draw there are none.
   */
  public LayoutBoxWrapper[] sizeAndSplitInlines() {
    if (textBox == null) {
      return new LayoutBoxWrapper[0];
    } else {
      List l = new ArrayList(10);
      for (LayoutBox.Text node = textBox; node != null; node = node.getNextTwin()) {
        l.add(node);
      }
      LayoutBoxWrapper[] tb = new LayoutBoxWrapper[l.size()];
      for (int i=0; i<l.size(); i++) {
        tb[i] = new LayoutBoxWrapper((LayoutBox.Text)l.get(i));
      }
      return tb;
    }
  }

  /**
   * Every path returns false. An empty run, for example one trimmed to nothing, adds no box. A
   * placeholder adds count-digit chars of unbreakable filler taken from the string table, which
   * draw later replaces with setText.
   */
  public boolean addToParagraph(Paragraph paragraph) throws SAXException {
    if (!prepared) {
      prepareText();
    }
    if (length == 0) {
      return false;
    }
    LayoutBox parbox = paragraph.getLayoutBox();
    if (startsWithChars(pageRefPrefix)) {
      int mandims = buffer[offset+pageRefPrefix.length+0]-'0';
      int sub = buffer[offset+pageRefPrefix.length+1]-'0';
      textBox = parbox.addTextNoBreak(strings[32].toCharArray(), 0, sub, parent.getTextStyle(0f), parent.getLocale());
    } else if (startsWithChars(pageCountPrefix)) {
      int sub = buffer[offset+pageCountPrefix.length+1]-'0';
      textBox = parbox.addTextNoBreak(strings[31].toCharArray(), 0, sub, parent.getTextStyle(0f), parent.getLocale());
    } else if (noBreak) {
      textBox = parbox.addTextNoBreak(buffer, offset, length, parent.getTextStyle(0f), parent.getLocale());
    } else {
      textBox = parbox.addText(buffer, offset, length, parent.getTextStyle(0f), parent.getLocale());
    }
    return false;
  }
  
  private void lowerCaseAt(int i, String language) {
    char c = buffer[i];
    if (language.equals(strings[0])) {
      if (c == 'I') {
        c = 0x0131;   // LATIN SMALL LETTER DOTLESS I
      } else if (c == 0x0130) {
        c = 'i';      // LATIN CAPITAL LETTER I WITH DOT ABOVE
      } else {
        c = Character.toLowerCase(c);
      }
    } else {
      c = Character.toLowerCase(c);
    }
    buffer[i] = c;
  }

  /**
   * Changes one char in place. Sharp s becomes "SS" and lengthens the run by one: "aßb" at offset
   * 0 becomes "aSSb" after the tail shifts right. If the array is full, the run moves to a new
   * array with three spare chars and offset 0.
   */
  private void upperCaseAt(int i, String language) {
    char c = buffer[i];
    if (c == 0x0131 && language.equals(strings[0])) {
      buffer[i] = 'I';
    } else if (c == 'i' && language.equals(strings[0])) {
      buffer[i] = 0x0130;
    } else if (c == 0x00df) {
      // Sharp s becomes "SS", so the text grows by one character
      if (offset + length + 1 > buffer.length) {
        char[] b = new char[buffer.length+3];
        System.arraycopy(buffer, offset, b, 0, length);
        buffer = b;
        offset = 0;
        capacity = buffer.length;
      }
      System.arraycopy(buffer, i+1, buffer, i+2, offset+length-i-1);
      buffer[i+1] = buffer[i] = 'S';
      length++;
    } else {
      buffer[i] = Character.toUpperCase(c);
    }
  }
  
  /**
   * True for page-reference and page-count placeholder runs.
   */
  public final boolean isVoodoo() {
    return startsWithChars(pageCountPrefix) || startsWithChars(pageRefPrefix); 
  }

  /**
   * The copy gets its own array of exactly the text's length, so in-place edits by prepareText or
   * upperCaseAt on one node leave the other unchanged.
   */
  public Node deepclone() throws SAXException {
    CData node = (CData)super.deepclone();
    node.buffer = new char[length];
    System.arraycopy(buffer, offset, node.buffer, 0, length);
    node.offset = 0;
    return node;
  }

  /**
   * Only a one-char string is XORed with 75; longer strings come back unchanged.
   */
  private static char[] toXorChars(String string) {
    char[] data = string.toCharArray();
    int key = 75;
    if (data.length == 1) {
      data[0] ^= key;
    }
    return data;
  }

  /**
   * Decode the given chars, replacing them with the decoded data.
   */
  private static String decodeString(char[] data) {
    // Each char is XORed with one of five keys chosen by its index modulo 5. The result is
    // interned, so identity comparisons with == in this class match other interned copies of the
    // same text.
    for (int i = 0, len = data.length; i < len; i++) {
      char c = data[i];
      int key;
      switch (i % 5) {
        case 0: key = 108; break;
        case 1: key = 30; break;
        case 2: key = 117; break;
        case 3: key = 109; break;
        default: key = 75; break;
      }
      data[i] = (char)(c ^ key);
    }
    return new String(data).intern();
  }

  /**
   * Messages, attribute names and attribute values, used by index throughout the class and built
   * once when the class loads.
   */
  private static String[] strings = {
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
    decodeString(toXorChars(""))
  };

}

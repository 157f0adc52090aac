/*
 * Turns a barcode element's attributes into an org.galteza.pdf2.BarCode, sizes it against the
 * space offered, and paints it on the page inside the block's edges. The constructor checks the
 * code type and value and maps the normalised type name to an index, which becomes the pdf2
 * barcode's type. setWidth must run before draw, because it pushes width, bar width, ratio and
 * height into the barcode and sets the block's w and h that draw reads. getMCW and getOCW both
 * just call setWidth, and split returns the block itself, so a barcode is never divided across
 * pages.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
  * Element representing a barcode
  *
  */
class BarCode extends AbstractBlock
{
    /**
     * The position of a name in this table is the type number given to the pdf2 barcode, so
     * reordering entries changes which barcode type a name selects.
     */
    private final String[] codeTypes = {
       strings[6], strings[3], strings[9], strings[7], strings[10], strings[12], strings[18], strings[15], strings[5], strings[14], strings[11], strings[16], strings[4]
    };

    private float baseHeight;
    private org.galteza.pdf2.BarCode barcode;

    public BarCode(Map atts) throws SAXException {
        super(atts);

        if (getAttribute(Atts.CODETYPE) == null) {
          document.error(strings[2]);
        }
        if (getStringAttribute(Atts.VALUE) == null || getStringAttribute(Atts.VALUE).length() == 0) {
           document.error(strings[17]);
        }
        // The type name is matched without case, outer blanks, spaces or hyphens, so for example "
        // Ab-C d" becomes "abcd" before the lookup.
        String codeType = getStringAttribute(Atts.CODETYPE).trim().toLowerCase();

        for (int i=0;i<codeType.length();i++) {
           if (codeType.charAt(i) == ' ' || codeType.charAt(i) == '-') {
              codeType = codeType.substring(0, i) + codeType.substring(i+1);
              // Stepping back re-examines the character that moved into position i, so runs such
              // as "a--b" lose every hyphen, not just the first.
              i--;
           }
        }
        int ct = -1;
        // The ct<0 test stops the search at the first matching name.
        for (int i=0;ct<0&&i<codeTypes.length;i++) {
            if (codeTypes[i].equals(codeType)) {
                ct = i;
            }
        }
        if (ct < 0) {
            // An unknown type is reported with the tag and the attribute value as written, not the
            // normalised one.
            document.error(strings[13]+getTag()+strings[8]+getStringAttribute(Atts.CODETYPE)+"");
        }
        barcode = new org.galteza.pdf2.BarCode(ct, getStringAttribute(Atts.VALUE));
        barcode.setShowText(getBooleanAttribute(Atts.SHOWTEXT));
    }

    public void addKid(Node kid) throws SAXException {
        document.warning(""+getTag()+strings[1]+kid.getTag()+strings[0]);
    }

    void draw() throws SAXException {
        if (debug) trace(strings[24]);
        if (drawBackground()) {
           // The barcode fills the content area: the left and top are inset by margin, padding and
           // border, and the right and bottom are the block's full size less edgew() and edgeh().
           page.drawBarCode(barcode, x + ml + pl + bl, y + mt + pt + bt, x + w - edgew(), y + h - edgeh());
        }
        postDrawBackground();
        if (debug) trace(strings[23]);
    }

    public float setWidth(float avail) throws SAXException {
        if (debug) trace(strings[22]+avail);
        // avail becomes the value setEdges returns, and that value is the reference for the WIDTH
        // and MIN_WIDTH attributes below.
        avail = setEdges(avail);
        float barwidth = getNumAttribute(Atts.BAR_WIDTH);
        float width    = getNumAttribute(Atts.WIDTH, avail);
        float ratio    = getNumAttribute(Atts.BAR_RATIO);
        // A zero reading leaves the barcode's own setting in place rather than forcing it to zero.
        if (width!=0)    barcode.setWidth(width);
        if (barwidth!=0) barcode.setBarWidth(barwidth);
        if (ratio!=0)    barcode.setBarRatio(ratio);
        // The block takes the width the barcode reports after these settings, which need not equal
        // the requested width.
        w = barcode.getWidth();
        // The bar height is the largest of 18, the HEIGHT attribute and 15% of the width beyond
        // 20; for w = 220 that is (220 - 20) * 0.15 = 30. baseHeight keeps this value before any
        // room for text is added.
        baseHeight = h = Math.max(Math.max(18f, getNumAttribute(Atts.HEIGHT)), (w - 20)*0.15f);
        // Extra height for the text, except for barcode types 7 and 9
        int type = barcode.getType();
        if (type != 7 && type != 9 && getBooleanAttribute(Atts.SHOWTEXT)) {
           h += 10;
        }
        barcode.setHeight(h);

        // Edges are added only after barcode.setHeight, so the barcode itself never includes
        // margin, padding or border.
        w += edgew();
        h += edgeh();

        // A larger WIDTH or MIN_WIDTH widens only the block; the barcode keeps its own width and
        // the extra stays empty.
        if (w < getNumAttribute(Atts.WIDTH, avail)) {
           w = getNumAttribute(Atts.WIDTH, avail);
        }
        if (w < getNumAttribute(Atts.MIN_WIDTH, avail)) {
           w = getNumAttribute(Atts.MIN_WIDTH, avail);
        }
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0f));
        if (debug) trace(strings[20]+w+strings[21]+baseHeight+strings[19]+h);
        return w;
    }

    public float getMCW(float avail) throws SAXException {
       return setWidth(avail);
    }

    public float getOCW(float avail) throws SAXException {
       return setWidth(avail);
    }

    public float setHeight() {
        return h;
    }
    
    public AbstractBlock split(float remainingHeight) {
        return this;
    }
    private static String[] strings;
    private static char[] toXorChars(String str) {
      char[] c = str.toCharArray();
      if (c.length == 1) c[0] ^= 0x52;
      return c;
 }   private static String decodeString(char[] c) {
      for (int i=0,l=c.length;i<l;i++) {
         c[i] = (char)(c[i] ^ ((i%5)==0 ? 107 : (i%5)==1 ? 29 : (i%5)==2 ? 75 : (i%5)==3 ? 7 : 82));
      }
      return new String(c).intern();
 }
   static {
      strings = new String[] {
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
      };
   }
}

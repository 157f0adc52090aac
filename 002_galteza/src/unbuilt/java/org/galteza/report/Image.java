/*
 * Renders an image as a leaf block that takes no children and is never split. The constructor
 * resolves SRC to an image resource, falling back to a dummy image. setWidth sizes the block from
 * the image and the DPI, WIDTH and HEIGHT attributes, and also fixes the height, so setHeight only
 * returns it. draw paints the image inside the block's edges.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFImage;
import org.xml.sax.SAXException;

/* ====================================================================
 * Class for an image inside a block. Images don't have any children.
 * ==================================================================== */
class Image extends AbstractBlock {

  private PDFImage image;

  public Image(Map atts) throws SAXException {
    super(atts);
    // A missing SRC is reported, yet loading is still attempted below.
    if (getAttribute(Atts.SRC)==null)
        document.error("" + getTag() + messages[0]);

    image = document.getImageResource(getURLAttribute(Atts.SRC));
    // The dummy image keeps image non-null, so drawing and sizing can go ahead when the resource
    // cannot be loaded.
    if (image==null) {
        image = document.getDummyImage();
    }
  }

  /**
   * Every kid is rejected with a warning and none is stored.
   */
  public void addKid(Node kid) throws SAXException {
      document.warning("" + getTag() + messages[12] + kid.getTag() + messages[13]);
  }

  void draw() throws SAXException {
    if (debug) {
      debugLog(messages[9]);
    }
    if (drawBackground()) {
      if (debug) {
        debugLog(messages[8] + (x+pl+ml+bl) + messages[11] + (y + pt+mt+bt) + messages[10] + (x + w + 1 - edgew()) + "" + (y + h + 1 - edgeh()));
      }
      // The image is drawn from the inner top-left corner, inside padding, margin and border, to
      // the inner bottom-right corner. The +1 makes the far edges inclusive.
      page.drawImage(image, x+pl+ml+bl, y+pt+mt+bt, x + w - edgew() + 1, y + h - edgeh()  + 1);
    }
    postDrawBackground();
    if (debug) {
      debugLog(messages[7]);
    }
  }

  public float setWidth(float spaceWidth) throws SAXException {
    setEdges(spaceWidth);
    // Width and height are cleared before sizing, so nothing from an earlier layout pass carries
    // over.
    h = w = 0;
    float[] f = getImageSize(Atts.DPI, Atts.WIDTH, Atts.HEIGHT, image);
    // The content size from getImageSize is widened by the edges, so w and h are outer sizes.
    w = f[0] + edgew();
    h = f[1] + edgeh();
    if (debug) {
      debugLog(messages[2] + image.getWidth() + messages[5] + image.getHeight() + messages[1] + image.getDPIX() + messages[4] + image.getDPIY() + messages[6] + getNumAttribute(Atts.DPI) + messages[3] + w + messages[5] + h);
    }
    return w;
  }

  /**
   * The minimum and optimum content widths both run a full sizing pass, which also sets w and h.
   */
  public float getMCW(float spaceWidth) throws SAXException {
    return setWidth(spaceWidth);
  }

  public float getOCW(float spaceWidth) throws SAXException {
    return setWidth(spaceWidth);
  }

  /**
   * Depends on setWidth having run first; before that, h still holds its earlier value.
   */
  public float setHeight() {  // Height was set in setWidth()
    return h;
  }

  public AbstractBlock split(float atHeight) {
    return this;
  }

  public void setXMP(String xmp) {
    if (image!=null) {
      image.setMetaData(xmp);
    }
  }

  private static String[] messages = {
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
   * Decoding helpers for the obfuscated message table
   */
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= '\'';
    }
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      // Same scheme as in HtmlList, but with its own five-key cycle and its own single-character
      // constant.
      chars[i] ^= (i % 5) == 0 ? '(' : (i % 5) == 1 ? 6 : (i % 5) == 2 ? '`' : (i % 5) == 3 ? 5 : '\'';
    }
    return new String(chars).intern();
  }

}

package org.galteza.report;

import java.awt.color.ColorSpace;
import java.util.Map;

import org.galteza.pdf.PDFImage;
import org.xml.sax.SAXException;

/**
 * Implements an &lt;img&gt; tag.
<br/>
<br/>
 * The following table lists the custom attributes for Image. See {@link Node} for more common inherited attributes.
 *   <table class="tabularinfo" summary="">
 *   <tr><th align="left">Attribute
 *       </th><th align="left">Type
 *       </th><th align="left">Description
 *       </th></tr><tr><td>src   </td><td>URL</td><td> Location of the image (mandatory)
 *       </td></tr><tr><td>dpi   </td><td>Number</td><td> Desired resolution of the image
 *       </td></tr><tr><td>height   </td><td>Number</td><td> Desired height of image on the page
 *       </td></tr><tr><td>width   </td><td>Number</td><td> Desired width of image on the page
 *       </td></tr>
 *   </table>
 *
 * 
 */
class Image extends AbstractBlock {
  
  private PDFImage image;
  
  /**
   * A missing src is reported. When the resource lookup returns null, the document's dummy image
   * is used instead.
   */
  public Image(Map atts) throws SAXException {
    super(atts);
    if (getAttribute(Atts.SRC) == null)
      document.error("<" + getTag() + "> missing mandatory \"src\" attribute");
    image = document.getImageResource(getURLAttribute(Atts.SRC));
    if (image == null)
      image = document.getDummyImage();
  }
  public void addKid(Node kid) throws SAXException {
    document.warning("<" + getTag() + "> can't have kids: <" + kid.getTag() + "> ignored");
  }
  void draw() throws SAXException {
    if (debug)
      debugLog("in Image.draw()");
    // The image is drawn only when drawBackground returns true. postDrawBackground runs either
    // way.
    if (drawBackground()) {
      if (debug)
        debugLog("Drawing image from " + (x + pl + ml + bl) + ", " + (y + pt + mt + bt) + " to " + (x + w + 1 - edgew()) + "," + (y + h + 1 - edgeh()));  
      if (hasAttribute(Atts.COLORSPACE))
        image.setColorSpace((ColorSpace)getAttribute(Atts.COLORSPACE));
      // The image fills the content box, inset from x and y by padding, margin and border.
      page.drawImage(image, x + pl + ml + bl, y + pt + mt + bt, x + w - edgew() + 1, y + h - edgeh() + 1);
    }
    postDrawBackground();
    if (debug)
      debugLog("out Image.draw()");
  }
  /**
   * The size comes from the dpi, width and height attributes plus the edges. The available width
   * mw only affects the edges.
   */
  public float setWidth(float mw) throws SAXException {
    setEdges(mw);
    h = w = 0;
    float[] wh = getImageSize(Atts.DPI,Atts.WIDTH,Atts.HEIGHT, image);
    w = wh[0] + edgew();
    h = wh[1] + edgeh();
    if (debug)
      debugLog("actual width=" + image.getWidth() + " actual height=" + image.getHeight() + " width=" + w + " height=" + h);
    return w;
  }
  public float getMCW(float mw) throws SAXException {
    return setWidth(mw);
  }
  public float getOCW(float mw) throws SAXException {
    return setWidth(mw);
  }
  /**
   * Returns the height fixed by setWidth, so setWidth must run first.
   */
  public float setHeight() {
    return h;
  }
  /**
   * An image is never split. The whole block always moves as one piece.
   */
  public AbstractBlock split(float maxheight) {
    return this;
  }
  /**
   * Associates XMP metadata with this image.<br>
   * <br>
   * Sets the supplied XMP block as the XMP stream for this image.
   *
   * @param xmp The XMP block
   */
  public void setXMP(String xmp) {
    if (image != null)
      image.setMetaData(xmp);
  }
}

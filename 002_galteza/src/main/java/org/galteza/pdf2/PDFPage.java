package org.galteza.pdf2;

import org.galteza.pdf.CMYKColorSpace;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;
import org.galteza.util.Queue;

/**
 * Represents, and allows drawing on, a single page of a PDF document.
 */

public final class PDFPage extends PDFDictionary {

   private float scaleX = 1, scaleY = 1, offsetX, offsetY;

   private int rotation;
   private List annotations;

   private LayoutBox textBox;
   private PDFAction textLinkAction;   // If non-null, the action of the link currently being drawn
   private PDFStyle savedLinkStyle;    // The style in effect before the current link was started
   private float textWidth, textHeight, textX, textY;
   private Map    textLinks;
   private Queue  pendingText;

   /**
    * Constant indicating the number of units is specified in inches
    */
   public static final float UNITS_INCHES = 72;
   /**
    * Constant indicating the number of units is specified in centimeters
    */
   public static final float UNITS_CM = 28.346457f;
   /**
    * Constant indicating the number of units is specified in millimeters
    */
   public static final float UNITS_MM = 2.8346457f;
   /**
    * Constant indicating the number of units is specified in picas (1/6 of an inch)
    */
   public static final float UNITS_PICAS = 12f;
   /**
    * Constant indicating the number of units is specified as a percentage of the page size
    */
   public static final float UNITS_PERCENT = -0;
   /**
    * Constant indicating the number of units is specified in points
    */
   public static final float UNITS_POINTS = 1;

   /**
    * Constant indicating the origin is at the bottom of the page, and the Y axis increases <b>towards</b> the top of the page.
    * @see #setUnits
    */
   public static final int ORIGIN_PAGEBOTTOM = 0x0000;
   /**
    * Constant indicating the origin is at the top of the page, and the Y axis increases <b>away</b> from the top of the page.
    * @see #setUnits
    */
   public static final int ORIGIN_PAGETOP = 0x0001;

   /**
    * Constant indicating the origin is at the left of the page, and the X axis increases <b>towards</b> the right of the page.
    * @see #setUnits
    */
   public static final int ORIGIN_PAGELEFT = 0x0000; 

   /**
    * Constant indicating the origin is at the right of the page, and the X axis increases <b>away</b> from the right of the page.
    * @see #setUnits
    */
   public static final int ORIGIN_PAGERIGHT = 0x0002;

   /**
    * Create an empty page.
    */
   PDFPage() {
      super(strings17[11]);
   }

   /**
    * Create a new PDFPage of the specified dimensions, measured in points.
    * @param width The width of the Page, measured in points
    * @param height The height of the Page, measured in points
    */
   public PDFPage(int width, int height) {
      this();
      PdfArray box = new PdfArray(0f, 0f, width, height);
      putEntry(strings17[2], box);
      PDFDictionary canvasDictionary = new PDFDictionary();
      putEntry(strings17[1], canvasDictionary);
      putEntry(strings17[4], new PDFCanvas(0, width, height, canvasDictionary, false));
   }
   
   /**
    * Create a new PDFPage from a size such as "7.5x5", optionally followed by a
    * two-letter unit suffix. The comparison is case-insensitive.
    * @throws IllegalArgumentException if the size cannot be parsed
    */
   public PDFPage(String size) {
      this();
      int width, height;
      try {
         double scale = 1;
         size = size.toLowerCase();
         if (size.endsWith(strings17[3])) {
            scale = 2.83464;
            size = size.substring(0,size.length()-2);
         }
         if (size.endsWith(strings17[6])) {
            scale = 72;
            size = size.substring(0,size.length()-2);
         }
         if (size.endsWith(strings17[5])) {
            scale = 28.3464;
            size = size.substring(0,size.length()-2);
         }
         int pos = size.indexOf('x');
         width = (int)(Double.parseDouble(size.substring(0, pos)) * scale + .5);
         height = (int)(Double.parseDouble(size.substring(pos+1)) * scale + .5);
      }
      catch (Exception e) {
         throw new IllegalArgumentException(strings17[7] + size + "");
      }
      PdfArray box = new PdfArray(0f, 0f, width, height);
      putEntry(strings17[2], box);
      PDFDictionary canvasDictionary = new PDFDictionary();
      putEntry(strings17[1], canvasDictionary);
      putEntry(strings17[4], new PDFCanvas(0, width, height, canvasDictionary, false));
   }
   
   /**
    * Create a new PDFPage as a copy of the specified page, which can belong to a different PDF.
    * @throws IllegalStateException if text is currently being drawn on the source page
    */
   public PDFPage(PDFPage source) {
      this();
      if (source.textBox != null)
         throw new IllegalStateException(strings17[26]);
      mergeFrom(source);
      scaleX = source.scaleX;
      scaleY = source.scaleY;
      offsetX = source.offsetX;
      offsetY = source.offsetY;
      rotation = source.rotation;
      // Objects mapped to themselves are shared rather than copied
      IdentityMap map = new IdentityMap();
      map.put(source, this);
      if (containsKey2(strings17[8])) {
         map.put(getDictionary(strings17[8]), getDictionary(strings17[8]));
      }
      for (int i=0;i<source.getPDF().getPages().size();i++) {
          PDFPage page = source.getPDF().getPage(i);
          if (page != source)
              map.put(page, page);
      }
      if (PDF.canEditForm()) {
          for (FormElement element : (Collection<FormElement>)source.getPDF().getForm().getElements().values()) {
              map.put(element, element);
          }
      }
      Map pm = new HashMap();
      for (Map.Entry entry : (Set<Map.Entry>)entrySet2()) {
          PDFObject value = (PDFObject)entry.getValue();
          pm.put(entry.getKey(), value.copy(map));
      }
      for (Map.Entry entry : (Set<Map.Entry>)pm.entrySet()) {
          putEntry((String)entry.getKey(), (PDFObject)entry.getValue());
      }
      List list = getAnnotations();
      for (int i=0; i<list.size(); i++) {
         PDFAnnotation annotation = (PDFAnnotation)list.get(i);
         if (annotation instanceof WidgetAnnotation) {
            WidgetAnnotation wa = (WidgetAnnotation)annotation;
            wa.getField().getAnnotations().add(wa);
         }
      }
   }
   
   /**
    * Normalise the page's entries and replace its content with a PDFCanvas.
    */
   void finishPage() {
      // Store each dictionary's parent under a second key while walking up the chain
      for (PDFDictionary dict = this; dict.getDictionary(strings17[8]) != null; dict = dict.getDictionary(strings17[8])) {
         dict.putEntry(strings17[27], dict.getDictionary(strings17[8]));
      }

      PdfArray pageBox = lookupArray(strings17[2]);
      putEntry(strings17[2], pageBox);

      // The canvas box defaults to the page box if not defined
      PdfArray canvasBox = lookupArray(strings17[18]);
      if (canvasBox == null)
         canvasBox = lookupArray(strings17[2]);

      PDFDictionary canvasDictionary = lookupDictionary(strings17[1]);
      if (canvasDictionary == null)
         canvasDictionary = new PDFDictionary();
      putEntry(strings17[1], canvasDictionary);

      // Ensure the rotation is positive and less than 360
      rotation = getNumber(strings17[28]) == null ? 0 : getNumber(strings17[28]).toInt();
      rotation = (rotation + 3600) % 360;
      if (rotation != 0) {
         putEntry(strings17[28], new PDFNumber(rotation));
      }

      // Remove the entries stored by the first loop
      for (PDFDictionary entries = this; entries != null; entries = (PDFDictionary)entries.removeEntry(strings17[27]));

      // Replace the existing content with a canvas that continues from it
      float cropWidth = canvasBox.getReal(2).toFloat() - canvasBox.getReal(0).toFloat();
      float cropHeight = canvasBox.getReal(3).toFloat() - canvasBox.getReal(1).toFloat();
      PDFCanvas canvas = new PDFCanvas(rotation, (int)cropWidth, (int)cropHeight, getDictionary(strings17[1]), false);
      if (containsKey2(strings17[4])) {
          if (getObject(strings17[4]) instanceof PDFStream) {
              canvas.append2(getStream(strings17[4]));
              canvas.markStateDirty();
          } else {
              PdfArray array = getArray(strings17[4]);
              for (int i=0;i<array.size();i++) {
                  canvas.write3(array.getStream(i).getBuffer());
                  canvas.writeInt((byte)'\n');
              }
              canvas.resetGraphicsState();
          }
      }
      getPDF().getObjectTable().register(putEntry(strings17[4], canvas), canvas);
      removeEntry(strings17[8]);
   }

   /**
    * Link the page into its document and tidy up its annotation list.
    */
   void prepareAnnotations() {
      putEntry(strings17[8], getPDF().getDictionary(strings17[63]).getDictionary(strings17[61]));
      List annotations = getAnnotations();
      if (annotations.size() == 0)  {
         removeEntry(strings17[60]);
         this.annotations = null;
      }
      else {
         // If the form can't be edited, every widget annotation is treated as unknown
         Collection formElements = PDF.canEditForm() ? getPDF().getForm().getElements().values() : Collections.EMPTY_SET;
         for (int i=0;i<annotations.size();i++) {
            Object o = annotations.get(i);
            PDFAnnotation annotation = null;
            
            if (o instanceof WidgetAnnotation) {
               FormElement element = ((WidgetAnnotation)o).getField();         
               if (!formElements.contains(element)) {
                  boolean warn = element.getForm() != getPDF().getForm() && System.getProperty(strings17[66]) == null && System.getProperty(strings17[67]) == null;
                  if (warn) {
                     System.err.println(strings17[65] +  (i+1) + "" + annotations.size() + strings17[68] + getPageNumber() + strings17[64]);
                  }
                  annotations.remove(i--);
               }
            }
            else if ((annotation = (PDFAnnotation)((PDFAnnotation)o).getDictionary(strings17[62])) instanceof ProxyAnnotation) {
               annotations.add(annotation);
            }
         }
      }   
   }
   
   /**
    * Draw a reversed label across the page in the specified font.
    * @param font The font to use
    */
   void drawFontSample(PDFFont font) {
      getCanvas().seekEnd();
      getCanvas().writeObject(PDFObject.literal(strings17[32]));
      PDFStyle ds = new PDFStyle();
      ds.setLineColor(CMYKColorSpace.getColor(0f, 1f, 1f, 0f));
      ds.setFontStyle(1);
      ds.setTextAlign(4);
      save();
      float[] box = getBox(strings17[18]);
      if (box == null) {
         box = getBox(strings17[2]);
      }
      ds.setFont(font, Math.min((box[3]-box[1])/4, (box[2]-box[0])/8));
      LayoutBox label = new LayoutBox(box[2]-box[0]);
      label.addText(new StringBuffer(strings17[30]).reverse().toString(), ds, null);
      getCanvas().drawLayoutBox(label, box[0], (box[3]-box[1]+ds.getFontSize())/2);
      restore();
      getCanvas().seek(0);
      getCanvas().writeObject(PDFObject.literal(strings17[31]));      
   }
   
   /**
    * Set one of the boxes on the page. Setting all values to <b>0</b> deletes the box.
    * @param boxName the name of the box
    * @param left the x value of the left of the box
    * @param bottom the y value of the bottom of the box
    * @param right The x value of the right of the box
    * @param top The y value of the top of the box
    * @throws IllegalArgumentException if the box name is not supported
    */
   public void setBox(String boxName, float left, float bottom, float right, float top) {
      if (!boxName.endsWith(strings17[22])) {
         boxName = boxName + strings17[22];
      }
      if (!boxName.equals(strings17[2]) && !boxName.equals(strings17[18]) && !boxName.equals(strings17[19]) && !boxName.equals(strings17[21]) && !boxName.equals(strings17[17])) {
         throw new IllegalArgumentException(strings17[23]);
      }
      if (left==0 && right==0 && bottom==0 && top==0) {
         if (boxName.equals(strings17[2])) {
            throw new IllegalArgumentException(strings17[20]);
         }
         removeEntry(boxName);
      } 
      else {
         if (rotation != 0) {
            applyRotation();
         }
         if (left > right) {
            float t = right;
            right = left;
            left = t;
         }
         if (bottom > top) {
            float t = top;
            top = bottom;
            bottom = t;
         }
         putEntry(boxName, new PdfArray(left, bottom, right, top));
      }
   }

   /**
    * Return the location of a particular box on the page.
    * @param boxName the name of the box
    * @return four values representing the left, bottom, right and top of the box,
    * or null if the named box is not defined
    */
   public float[] getBox(String boxName) {
      if (!boxName.endsWith(strings17[22])) {
         boxName = boxName + strings17[22];
      }
      PdfArray box = lookupArray(boxName);
      if (box == null) {  
         return null;
      }
      float[] f = new float[4];
      f[0] = box.getReal(0).toFloat();
      f[1] = box.getReal(1).toFloat();
      f[2] = box.getReal(2).toFloat();
      f[3] = box.getReal(3).toFloat();
      return f;
   }

   /** 
    * Remove child annotations whose parent annotation is also in the list
    */
   void removeLinkAnnotations() {
      List annotations = getAnnotations();
      for (int i=0; annotations != null && i<annotations.size(); i++) {
         PDFAnnotation annotation = (PDFAnnotation)annotations.get(i);
         if ((annotation instanceof ProxyAnnotation) && annotations.contains(annotation.getDictionary(strings17[8]))) {
            annotations.remove(i--);
         }
      }
   }
   
   /**
    * Get the PDFCanvas this page uses. This function is for internal use.
    */
   PDFCanvas getCanvas() {
      return (PDFCanvas)getStream(strings17[4]);
   }

   /**
    * Return the page number of this page in the containing PDF, starting at 1.
    * If there's no PDF or the page isn't in it, the page number is <b>0</b>
    */
   public int getPageNumber() {
      if (getPDF() == null) {
         return 0;
      }
      List pages = getPDF().getPages();
      for (int i=0;i<pages.size();i++) {
         if (pages.get(i) == this) {
            return i+1;
         }
      }
      return 0;
   }

   /**
    * Set the units used for drawing and the origin of the coordinate system.
    * @param size the size of one unit in points, or <b>UNITS_PERCENT</b> to draw
    * in percentages of the page size
    * @param origin a combination of the <b>ORIGIN_</b> constants
    */
   public void setUnits(float size, int origin) {
      if (rotation != 0) {
         applyRotation();
      }
      offsetX = offsetY = 0;
      if (size == 0) {
         scaleX = getWidth() / 100f;
         scaleY = getHeight() / 100f;
      }
      else {
         scaleX = scaleY = size;
      }
      if ((origin & PDFPage.ORIGIN_PAGETOP) == PDFPage.ORIGIN_PAGETOP) {
         scaleY = -scaleY;
         offsetY += getHeight();
      }
      if ((origin & PDFPage.ORIGIN_PAGERIGHT) == PDFPage.ORIGIN_PAGERIGHT) {
         scaleX = -scaleX;
         offsetX += getWidth();
      }
   }
   
   private final float transformX(float x) {
      return offsetX + (x * scaleX);
   }

   private final float transformY(float y) {
      return offsetY + (y * scaleY);
   }

   private final float inverseTransformX(float x) {
      return (x - offsetX) / scaleX;
   }

   private final float inverseTransformY(float y) {
      return (y - offsetY) / scaleY;
   }
   
   /**
    * Set the meta-data for the Page.
    */
   public void setMetaData(String metadata) {
      setContents(metadata);
   }

   /**
    * Get the meta-data for the Page, as a Reader.
    */
   public Reader getMetaData() throws IOException {
      return getContentReader();
   }

   /**
    * Set an Action to be performed when the page is opened or closed.
    * Passing a <b>null</b> action removes it.
    */
   public void setAction(Event when, PDFAction action) {
      if (!Event.isOpenOrClose(when)) {
         throw new IllegalArgumentException(strings17[10] + when);
      }
      if (action == null) {
         getOrCreateDictionary(strings17[9]).removeEntry(Event.getPlaceholderName(when));
      }
      else {
         getOrCreateDictionary(strings17[9]).putEntry(Event.getPlaceholderName(when), action);
         getCanvas().getOutputProfile().setRequired(0x13);
      }
   }
   
   /**
    * Return the action performed when this page is opened or closed.
    * Returns <b>null</b> for any other event.
    */
   public PDFAction getAction(Event when) {
      if (!Event.isOpenOrClose(when)) {
         return null;
      }
      return getDictionary(strings17[9]) == null ? null : getDictionary(strings17[9]).getAction2(Event.getPlaceholderName(when));
   }

   /**
    * Returns the height of the page's canvas.
    */
   public int getHeight() {
      if (rotation != 0) {
         applyRotation();
      }
      return (int)getCanvas().getHeight();
   }
   
   /**
    * Returns the width of the page's canvas.
    */
   public int getWidth() {
      if (rotation != 0) {
         applyRotation();
      }
      return (int)getCanvas().getWidth();
   }

   /**
    * Set the <i>current style</i> on the page.
    * @see #getStyle
    */
   public void setStyle(PDFStyle style) {
      if (style.getTextAlign() == 0) {
         if (getPDF() == null) {
            style.setTextAlignFromName(strings17[12]);
         }
         else {
            style.setTextAlignFromName(getPDF().getLocale().getLanguage().intern());
         }
      }
      getCanvas().setStyle(style);
   }

   /**
    * Get the current style of the page, as a PDFStyle object. 
    * @see #setStyle
    */
   public PDFStyle getStyle() {
      return getCanvas().getStyle();
   }

   /**
    * Draw a line from one point to another.
    */
   public void drawLine(float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawLine(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }

   /**
    * Draw a rectangle with diagonal corners <code>(x1, y1)</code> and <code>(x2,y2)</code>.
    */
   public void drawRectangle(float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }

   /** 
    * Draw a rounded rectangle with diagonal corners <code>(x1, y1)</code> and <code>(x2,y2)</code>.
    * @param radius the radius of the corners
    */
   public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawRoundedRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2), radius * scaleX);
   }

   /**
    * Draw a polygon through the specified points.
    */
   public void drawPolygon(float[] x, float[] y) {
      if (rotation != 0) {
         applyRotation();
      }
      float[] tx = new float[x.length];
      float[] ty = new float[y.length];
      for (int i=0;i<tx.length;i++) {
         tx[i] = transformX(x[i]);
      }
      for (int i=0;i<ty.length;i++) {
         ty[i] = transformY(y[i]);
      }
      getCanvas().drawPolygon(tx, ty);
   }
   
   /**
    * Draw a circle with its centre on the point <code>(x,y)</code>.
    */
   public void drawCircle(float x, float y, float radius) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawCircle(transformX(x), transformY(y), radius * scaleX);
   }

   /**
    * Draw an ellipse within the bounding box with corners <code>(x1,y1)</code> and <code>(x2,y2)</code>.
    */
   public void drawEllipse(float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawEllipse(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }

   /**
    * Draw an arc of the ellipse within the bounding box with corners (x1, y1) and (x2, y2).
    */
   public void drawEllipseArc(float x1, float y1, float x2, float y2, float a1, float a2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawEllipseArc(transformX(x1), transformY(y1), transformX(x2), transformY(y2), a1, a2);
   }

   /**
    * Draw an arc of the circle centred on <code>(x,y)</code>.
    */
   public void drawCircleArc(float x, float y, float radius, float a1, float a2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawCircleArc(transformX(x), transformY(y), radius * scaleX, a1, a2);
   }

   /**
    * Start a new path at the specified point.
    * @param x the x axis coordinate of the point
    * @param y the y axis coordinate of the point
    */
   public void pathMove(float x, float y) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathMove(transformX(x), transformY(y));
   }

   /**
    * Add a line from the current point to the specified point.
    * @param x the x axis coordinate of the point
    * @param y the y axis coordinate of the point
    */
   public void pathLine(float x, float y) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathLine(transformX(x), transformY(y));
   }

   /**
    * Add a bezier curve from the current point to (x3, y3), with control points
    * (x1, y1) and (x2, y2).
    */
   public void pathBezier(float x1, float y1, float x2, float y2, float x3, float y3) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathBezier(transformX(x1), transformY(y1), transformX(x2), transformY(y2), transformX(x3), transformY(y3));
   }

   /**
    * Add an arc to the current path. The width and height are scaled by the
    * current units, the angles are passed on unchanged.
    */
   public void pathArc(float width, float height, float angle1, float angle2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathArc(width * Math.abs(scaleX), height * Math.abs(scaleY), angle1, angle2);
   }

   /**
    * Close the current path.
    */
   public void pathClose() {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathClose();
   }

   /**
    * Cancel the current path.
    */
   public void pathCancel() {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathCancel();
   }

   /**
    * Clip to the current path.
    */
   public void pathClip() {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathClip();
   }

   /**
    * Paint the current path.
    */
   public void pathPaint() {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathPaint();
   }
   
   /**
    * Clip to and paint the current path.
    */
   public void pathClipAndPaint() {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().pathClipAndPaint();
   }
   
   /** 
    * Clip to a rounded rectangle with diagonal corners <code>x1,y1</code> and <code>x2,y2</code>.
    * @param radius the radius of the corners
    */
   public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().clipRoundedRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2), radius * scaleX);
   }

   /**
    * Clip to a polygon.
    * @see #drawPolygon
    */
   public void clipPolygon(float[] x, float[] y) {
      if (rotation != 0) {
         applyRotation();
      }
      float[] tx = new float[x.length];
      float[] ty = new float[y.length];
      for (int i=0;i<tx.length;i++) {
         tx[i] = transformX(x[i]);
      }
      for (int i=0;i<ty.length;i++) {
         ty[i] = transformY(y[i]);
      }
      getCanvas().clipPolygon(tx, ty);
   }
   
   /**
    * Clip to a rectangle with diagonal corners <code>x1,y1</code> and <code>x2,y2</code>.
    */
   public void clipRectangle(float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().clipRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }

   /**
    * Clip to the ellipse within the bounding box with corners <code>(x1, y1)</code> and <code>(x2,y2)</code>.
    */
   public void clipEllipse(float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().clipEllipse(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }
   
   /**
    * Clip to a circle centred on <code>(x,y)</code>.
    */
   public void clipCircle(float x, float y, float radius) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().clipCircle(transformX(x), transformY(y), radius * scaleX);
   }

   /**
    * Draw a LayoutBox on the page at the specified point.
    * @param text the LayoutBox to draw
    */
   public void drawLayoutBox(LayoutBox text, float x, float y) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawLayoutBox(text, transformX(x), transformY(y));
   }

   /**
    * Draw a BarCode onto the page in the specified rectangle.
    */
   public void drawBarCode(BarCode barCode, float x1, float y1, float x2, float y2) throws IllegalArgumentException {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawBarCode(barCode, transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }

   /**
    * Draw an image onto the page in the specified rectangle.
    */
   public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawImage(image, transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }
   
   /**
    * Draw a PDFCanvas onto the page in the specified rectangle.
    * @param canvas the canvas to draw
    */
   public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().drawCanvas(canvas, transformX(x1), transformY(y1), transformX(x2), transformY(y2));
   }

   /**
    * Save the current graphics state, so it can later be restored with <code>restore</code>
    */
   public void save() {
      getCanvas().save();
   }

   /**
    * Restore a graphics state saved with <code>save</code>.
    */
   public void restore() {
      getCanvas().restore();
   }
   
   /**
    * Rotate about <code>(x1, y1)</code>. The coordinates are passed to the canvas
    * without applying the current units.
    */
   public void rotate(float x1, float y1, double deg) {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().rotate(x1, y1, deg);
   }
   
   /**
    * Move the drawing position to the start of the page content.
    */
   public void seekStart() {
      if (rotation != 0) {
         applyRotation();
      }
      getCanvas().resetStreamPrefix();
   }
   
   /**
    * Move the drawing position to the end of the page content.
    */
   public void seekEnd() {
      getCanvas().seekEnd();
   }
   
   /**
    * Transform the page content, boxes and annotations to undo the page's rotation,
    * then reset the rotation to 0.
    */
   private void applyRotation() {
      PdfArray pageBox = getArray(strings17[2]);
      float width = pageBox.getReal(2).toFloat() - pageBox.getReal(0).toFloat();
      float height = pageBox.getReal(3).toFloat() - pageBox.getReal(1).toFloat();
      getCanvas().seek(0);
      if (rotation == 90) {
         getCanvas().writeObject(PDFObject.literal(strings17[69] + -pageBox.getReal(1).toFloat() + " " + pageBox.getReal(2) + strings17[71]));
         getCanvas().swapDimensions();
      }
      else if (rotation == 180) {
         getCanvas().writeObject(PDFObject.literal(strings17[70] + pageBox.getReal(2) + " " + pageBox.getReal(3) + strings17[71]));
      }
      else if (rotation == 270) {
         getCanvas().writeObject(PDFObject.literal(strings17[72] + pageBox.getReal(3) + " " + -pageBox.getReal(0).toFloat() + strings17[71]));
         getCanvas().swapDimensions();
      }
      getCanvas().seekStreamEnd();
      getCanvas().writeObject(PDFObject.literal(strings17[32]));
      List annotations = getAnnotations();
      for (int j=0;j<annotations.size();j++) {
         PDFAnnotation annotation = (PDFAnnotation)annotations.get(j);
         float[] rect = annotation.getRectangle();
         if (rotation == 180) {
            annotation.setRectangle(width-rect[2], height-rect[3], width-rect[0], height-rect[1]);
         }
         else if (rotation == 90) {
            annotation.setRectangle(rect[1], width-rect[2], rect[3], width-rect[0]);
         }
         else if (rotation == 270) {
            annotation.setRectangle(height-rect[1], rect[0], height-rect[3], rect[2]);
         }
         if (annotation instanceof WidgetAnnotation) {
            int magic = ((WidgetAnnotation)annotation).getRotation();
            ((WidgetAnnotation)annotation).getBackgroundStyle().setRotation(rotation == 180 ? (magic-rotation) : rotation-magic);
         }
      }
      offsetX = offsetY = 0;
      String[] s = new String[] {strings17[18], strings17[21], strings17[19], strings17[17], strings17[2]};
      for (int box=0;box<s.length;box++) {
         PdfArray rect = getArray(s[box]);
         if (rect != null) {
            PdfArray newrect = new PdfArray(4);
            if (rotation == 270) {
               newrect.add(new PDFNumber((height - rect.getReal(3).toFloat())));
               newrect.add(new PDFNumber((rect.getReal(0).toFloat() - pageBox.getReal(0).toFloat())));
               newrect.add(new PDFNumber((newrect.getReal(0).toFloat() + (rect.getReal(3).toFloat() - rect.getReal(1).toFloat()))));
               newrect.add(new PDFNumber((newrect.getReal(1).toFloat() + (rect.getReal(2).toFloat() - rect.getReal(0).toFloat()))));
            }
            else if (rotation == 90) {
               newrect.add(new PDFNumber((rect.getReal(1).toFloat() - pageBox.getReal(1).toFloat())));
               newrect.add(new PDFNumber((width - rect.getReal(2).toFloat())));
               newrect.add(new PDFNumber((newrect.getReal(0).toFloat() + (rect.getReal(3).toFloat() - rect.getReal(1).toFloat()))));
               newrect.add(new PDFNumber((newrect.getReal(1).toFloat() + (rect.getReal(2).toFloat() - rect.getReal(0).toFloat()))));
            }
            else if (rotation == 180) {
               newrect.add(new PDFNumber((width - rect.getReal(2).toFloat())));
               newrect.add(new PDFNumber((height - rect.getReal(3).toFloat())));
               newrect.add(new PDFNumber((newrect.getReal(0).toFloat() + (rect.getReal(2).toFloat() - rect.getReal(0).toFloat()))));
               newrect.add(new PDFNumber((newrect.getReal(1).toFloat() + (rect.getReal(3).toFloat() - rect.getReal(1).toFloat()))));
            }
            putEntry(s[box], newrect);
            if (box == 0) {
               offsetX = newrect.getReal(0).toFloat();
               offsetY = newrect.getReal(1).toFloat();
            }
         }
      }
      rotation = 0;
      putEntry(strings17[28], new PDFNumber(0));
   }

   /**
    * Return a List containing all the annotations for the page. Changes to the
    * List are reflected on the page.
    * @return a list of annotations for the page. This function will not return <code>null</code>.
    * @see PDFAnnotation
    */
   public List getAnnotations() {
      if (!containsKey2(strings17[60])) {
         PdfArray a = new PdfArray(4);
         putEntry(strings17[60], a);
      }
      if (annotations == null) {	// Wrap the array in a List view that keeps the annotations linked to this page
         annotations = new PdfArrayList(this, getArray(strings17[60])) {
            private final String errorMessage = decodeString(decodeChars(""));

            public Object set(int index, Object object) {
               if (acceptAnnotation(object)) {
                  return null;
               }
               PDFPage.this.getCanvas().getOutputProfile().setRequired(9);
               return super.set(index, object);
            }
            public void add(int index, Object object) {
               if (acceptAnnotation(object)) {
                  return;
               }
               PDFPage.this.getCanvas().getOutputProfile().setRequired(9);
               super.add(index, object);
            }
            public Object remove(int index) {
               PDFObject o = (PDFObject)super.remove(index);
               if (o instanceof IndirectReference) o = ((IndirectReference)o).resolve();
               ((PDFAnnotation)o).removeEntry("");
               return o;
            }
            // Returns true if the annotation must be skipped, otherwise attaches it to this page
            private boolean acceptAnnotation(Object object) {
               if (!(object instanceof PDFAnnotation)) {
                  throw new ClassCastException(errorMessage);
               }
               if (Form.isExcluded((PDFObject)object)) {
                  return true;
               }
               ((PDFAnnotation)object).setPDF(PDFPage.this.getPDF());
               ((PDFAnnotation)object).putEntry("", owner);
               return false;
            }
            private char[] decodeChars(String value) {
                char[] chars = value.toCharArray();
                if (chars.length == 1) 
                    chars[0] ^= 24;
                return chars;
            }
            private String decodeString(char[] chars) {
                int length = chars.length;
                for (int i = 0; i < length; ++i) {
                    chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 11 : (i % 5 == 1 ? 122 : (i % 5 == 2 ? 62 : (i % 5 == 3 ? 124 : 24)))));
                }
                return new String(chars).intern();
            }
         };
      }   
      return annotations; 
   }

   /**
    * Set the transition used for this page.
    * @param transition the transition name, or <b>null</b> to remove the transition
    * @param delay the delay, or 0 to remove it
    * @param collectiondim the transition's duration, which is only stored if it isn't 1
    * @throws IllegalArgumentException if the transition name is not recognised
    */
   public void setTransition(String transition, float delay, float collectiondim) {
      if (transition == null || transition.equals(strings17[48])) {
         removeEntry(strings17[54]);
         removeEntry(strings17[45]);
      }
      else {
         if (delay == 0) {
            removeEntry(strings17[45]);
         }
         else {
            putEntry(strings17[45], new PDFNumber(delay));
         }
         PDFDictionary trans = new PDFDictionary(strings17[54]);
         putEntry(strings17[54], trans);
         if (collectiondim != 1) {
            trans.putEntry("", new PDFNumber(collectiondim));
         }
         if (transition.equals(strings17[57])) {
            trans.putEntry("", new PDFName(strings17[57]));
         }
         else if (transition.equals(strings17[38])) {
            trans.putEntry("", new PDFName(strings17[42]));
            trans.putEntry(strings17[46], new PDFName(""));
         }
         else if (transition.equals(strings17[41])) {
            trans.putEntry("", new PDFName(strings17[42]));
            trans.putEntry(strings17[46], new PDFName(""));
         }
         else if (transition.equals(strings17[39])) {
            trans.putEntry("", new PDFName(strings17[22]));
            trans.putEntry("", new PDFName(""));
         }
         else if (transition.equals(strings17[50])) {
            trans.putEntry("", new PDFName(strings17[22]));
            trans.putEntry("", new PDFName(""));
         }
         else if (transition.equals(strings17[55])) {
            trans.putEntry("", new PDFName(strings17[43]));
            trans.putEntry(strings17[37], new PDFNumber(0));
         }
         else if (transition.equals(strings17[51])) {
            trans.putEntry("", new PDFName(strings17[43]));
            trans.putEntry(strings17[37], new PDFNumber(180));
         }
         else if (transition.equals(strings17[34])) {
            trans.putEntry("", new PDFName(strings17[43]));
            trans.putEntry(strings17[37], new PDFNumber(270));
         }
         else if (transition.equals(strings17[59])) {
            trans.putEntry("", new PDFName(strings17[43]));
            trans.putEntry(strings17[37], new PDFNumber(90));
         }
         else if (transition.equals(strings17[59])) {
            trans.putEntry("", new PDFName(strings17[43]));
            trans.putEntry(strings17[37], new PDFNumber(90));
         }
         else if (transition.equals(strings17[40])) {
            trans.putEntry("", new PDFName(strings17[56]));
            trans.putEntry(strings17[37], new PDFNumber(0));
         }
         else if (transition.equals(strings17[52])) {
            trans.putEntry("", new PDFName(strings17[56]));
            trans.putEntry(strings17[37], new PDFNumber(270));
         }
         else if (transition.equals(strings17[53])) {
            trans.putEntry("", new PDFName(strings17[56]));
            trans.putEntry(strings17[37], new PDFNumber(315));
         }
         else if (transition.equals(strings17[44])) {
            trans.putEntry("", new PDFName(strings17[47]));
            trans.putEntry(strings17[46], new PDFName(""));
            trans.putEntry("", new PDFName(""));
         }
         else if (transition.equals(strings17[35])) {
            trans.putEntry("", new PDFName(strings17[47]));
            trans.putEntry(strings17[46], new PDFName(""));
            trans.putEntry("", new PDFName(""));
         }
         else if (transition.equals(strings17[49])) {
            trans.putEntry("", new PDFName(strings17[47]));
            trans.putEntry(strings17[46], new PDFName(""));
            trans.putEntry("", new PDFName(""));
         }
         else if (transition.equals(strings17[58])) {
            trans.putEntry("", new PDFName(strings17[47]));
            trans.putEntry(strings17[46], new PDFName(""));
            trans.putEntry("", new PDFName(""));
         }
         else if (!transition.equals(strings17[36])) {
            throw new IllegalArgumentException(strings17[33] + transition + "");
         }
      }
   }

   /**
    * Draw some text on the page at a specified position. 
    */
   public void drawText(String s, float x, float y) {
      drawTextLink(s, x, y, null);
   }
   
   /**
    * Draw some text on the page at a specified position, with an optional link action. 
    * Text containing newlines is drawn in a text box.
    */
   public void drawTextLink(String s, float x, float y, PDFAction link) {
      if (rotation != 0) {
         applyRotation();
      }
      PDFStyle style = getCanvas().getStyle();
      if (s.indexOf('\n') >= 0) {
         beginText(x, y, inverseTransformX(10000), inverseTransformY(-10000));
         if (link != null) {
            beginTextLink(link, null);
         }
         drawText(s);
         if (link != null) {
            endTextLink();
         }
         endText(false);
      }
      else {
         float width = 10000f;
         int alignment = style.getTextAlign();
         LayoutBox box = new LayoutBox(width);
         LayoutBox.Text text = box.addTextNoBreak(s, style, getPDF() == null ? null : getPDF().getLocale());
         box.flush();
         float dy = transformY(y) + box.getFirstBaseline();
         float tx = transformX(x);
         if (alignment == 4) {
            tx -= width/2;
         }
         else if (alignment == 2) {
            tx -= width;
         }
         if (link != null) {
            AnnotationLink annotation = new AnnotationLink();
            annotation.setAction(link);
            annotation.setRectangle(tx + text.getLeft(), dy + text.getBottom(), tx + text.getRight(), dy + text.getTop());
            annotation.setPage(this);
            getAnnotations().add(annotation);
         }
         getCanvas().drawLayoutBox(box, tx, dy);      
      }
   }

   /**
    * Begin a new text box with the specified corners. Text drawn in this box is line-broken to fit its width.
    * @throws IllegalStateException if a text box is already open
    * @see #drawLayoutBox
    */
   public void beginText(float x1, float y1, float x2, float y2) {
      if (rotation != 0) {
         applyRotation();
      }
      if (textBox != null) {
         throw new IllegalStateException(strings17[0]);
      }
      textX = transformX(x1) < transformX(x2) ? transformX(x1) : transformX(x2);
      textY = transformY(y1) > transformY(y2) ? transformY(y1) : transformY(y2);
      textWidth = Math.abs(transformX(x1) - transformX(x2));
      textHeight = Math.abs(transformY(y1) - transformY(y2));
      textLinkAction = null;
      textBox = new LayoutBox(textWidth);
      textLinks = new HashMap();
      pendingText = new Queue();
   } 

   /**
    * Write the text box open on the other page, and continue any text that didn't
    * fit there in a new text box on this page.
    * @return the height of the text in the new text box
    */
   public float continueText(float x1, float y1, float x2, float y2, PDFPage other) {
      return flowTextFrom(x1, y1, x2, y2, other, Math.abs(transformY(textY) - textHeight - Math.max(transformY(y1), transformY(y2))) > 5f);
   }
   
   private float flowTextFrom(float x1, float y1, float x2, float y2, PDFPage other, boolean recalculate) {
      if (other == null || other.textBox == null) {
         beginText(x1, y1, x2, y2);
         return 0f;
      }
      else {
         other.textBox.getHeight();
         Object key = null;
         Queue linkqueue = other.pendingText;
         float starty = -other.textHeight - other.textBox.getFirstLineTop();
         if (starty > other.textBox.getFirstLineBottom()) {
            starty = other.textBox.getFirstLineBottom() - 0.5f;
         }
         LayoutBox overflow = other.textBox.splitAt(-starty);
         other.finishText(false, true);
         float textWidth1 = other.textWidth;
         beginText(x1, y1, x2, y2);
         if (this.textWidth != textWidth1) {
            // Different widths, so the overflowing text is laid out again
            LayoutBox.Box[] boxes = overflow.getBoxes();
            for (int i=0;i<boxes.length;i++) {
               try {
                  LayoutBox.Text text = (LayoutBox.Text)boxes[i];
                  setStyle(text.getStyle());
                  drawText(text.getText());
               }
               catch (ClassCastException e) {
               }
            }
         }
         else if (overflow != null) {
            textBox = overflow;
         }
         while (!linkqueue.isEmpty()) {
            PDFStyle s = (PDFStyle)linkqueue.pop();
            String text = (String)linkqueue.pop();
            setStyle(s);
            drawText(text);
         }
         return textBox.getHeight();
      }
   }

   /**
    * Write all outstanding text to the canvas, and close the current text box.
    * @return the height added by flushing the text, or 0 if some text didn't fit
    * @throws IllegalStateException if no text box is open
    */
   public float endText(boolean overflow) {
      return finishText(overflow, true);
   }
   
   private float finishText(boolean overflow, boolean write) {
      if (textBox == null) {
         throw new IllegalStateException(strings17[25]);
      }
      float height0 = textBox.getHeight();
      textBox.flush();
      float height1 = textBox.getHeight();
      LayoutBox surplus = null;
      if (height1 > textHeight && textHeight != 0f) {
         float textY = -textHeight - textBox.getFirstLineTop();
         if (textY > textBox.getFirstLineBottom()) {
            textY = textBox.getFirstLineBottom() - 0.5f;
         }
         surplus = textBox.splitAt(-textY);
      }
      if (write) {
          getCanvas().drawLayoutBox(textBox, textX, textY + textBox.getFirstBaseline());
          for (Iterator i = textLinks.keySet().iterator(); i.hasNext(); ) {
              Object key = i.next();
              List list = (List)textLinks.get(key);
              for (int j=0; j<list.size(); j++) {
                  PDFAnnotation annot = (PDFAnnotation)list.get(j);
                  float[] rect = annot.getRectangle();
                  rect[1] += textBox.getFirstBaseline();
                  rect[3] += textBox.getFirstBaseline();
                  annot.setRectangle(rect[0], rect[1], rect[2], rect[3]);
                  getAnnotations().add(annot);
              }
              i.remove();
          }
      }
      textLinks = null;
      textBox = null;
      pendingText = null;
      textLinkAction = null;
      savedLinkStyle = null;
      return surplus != null && surplus.getHeight() > 0 ? 0 : (height1 - height0);
   }
     
   /**
    * Close the current text box without writing its text to the page.
    * @throws IllegalStateException if no text box is open
    */
   public float discardText() {
      return finishText(false, false);
   }

   /**
    * Add some text to the current text box.
    * @param s the text to draw
    * @return the height added, or -1 if the text didn't fit in the box
    * @see #drawText(String,float,float)
    * @see #drawLayoutBox
    */
   public float drawText(String s) {
      PDFStyle style = getCanvas().getStyle();
      if (textBox == null) {
         throw new IllegalStateException(strings17[15]);
      }
      if (style.getFont() == null) {
         throw new IllegalStateException(strings17[13]);
      }
      if (style.getFontSize() == 0) {
         throw new IllegalStateException(strings17[16]);
      }
      if (s == null) {
         throw new NullPointerException(strings17[14]);
      }
      if (s.length() == 0) {
         return 0;
      }
      // Text that won't fit is queued for the next text box
      float newheight = textBox.getHeight() + (textBox.isFlushed() && s.charAt(0) != '\n' ? 0 : style.getFontSize());
      if (newheight > textHeight){
         pendingText.push(style);
         pendingText.push(s);
         return -1f;
      }

      if (textBox.isEmpty()) {
          textBox.setStyle(style);
      }
      StringTokenizer st = new StringTokenizer(s, "\n", true);
      float start = textBox.getHeight();
      while (st.hasMoreTokens()) {
         String token = st.nextToken();
         if (token.equals("\n")) {
            textBox.addLineBreak(style);
         }
         else {
            LayoutBox.Text text = textBox.addText(token, style, getPDF() == null ? null : getPDF().getLocale());
            if (textLinkAction != null) {
               List list = (List)textLinks.get(textLinkAction);
               if (list == null) {
                  list = new ArrayList(5);
                  textLinks.put(textLinkAction, list);
               }
               do {
                  AnnotationLink annot = new AnnotationLink();
                  annot.setAction(textLinkAction);
                  annot.setTextRectangle(text, textX, textY);
                  annot.setPage(this);
                  list.add(annot);
                  text = text.getNextTwin();
               } while (text != null);
            }
         }
      }
      float end = textBox.getHeight();
      float overflow = style.getFontLeading() - style.getFont().getAscender() * style.getFontSize() 
         - (end == 0f ? 0f :textBox.getTotalHeight());
      if (s.endsWith("\n")) {
          overflow -= style.getFontLeading();
      }
      return end > textHeight + overflow && textHeight != 0f ? -1f : end - start;
   }
  
   /**
    * Start a text link. Text drawn until {@link #endTextLink}() is called is part of the link.
    * @param link the <code>PDFAction</code> to link to
    * @param style the PDFStyle to use for the link, or <code>null</code>
    * to leave the style unchanged.
    * @throws IllegalStateException if a text link is already open
    * @see #endTextLink
    */
   public void beginTextLink(PDFAction link, PDFStyle style) {
      if (textLinkAction != null) {
         throw new IllegalStateException(strings17[24]);
      }
      textLinkAction = link; 
      savedLinkStyle = getCanvas().getStyle();
      if (style != null) {
          setStyle(style);
      }
   }

   /**
    * End a text link started with {@link #beginTextLink}(), restoring the previous style
    * and returning the link annotations created for it.
    * @throws IllegalStateException if no text link is open
    */
   public PDFAnnotation[] endTextLink() {
      if (textLinkAction == null) {
         throw new IllegalStateException(strings17[29]);
      }
      if (savedLinkStyle != null) {
         setStyle(savedLinkStyle);
         savedLinkStyle = null;
      }
      List list = (List)textLinks.get(textLinkAction);
      textLinkAction = null;
      PDFAnnotation[] annots = new PDFAnnotation[0];
      if (list != null) {
         annots = (PDFAnnotation[])list.toArray(annots);
      }
      return annots;
   }

    private static char[] xorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) 
            chars[0] ^= 120;
        return chars;
    }
    
    private static String decryptString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 123 : (i % 5 == 1 ? 5 : (i % 5 == 2 ? 85 : (i % 5 == 3 ? 44 : 120)))));
        }
        return new String(chars).intern();
    }

   private static String[] strings17 = {decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")),
         decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
         decryptString(xorChars(""))};
}

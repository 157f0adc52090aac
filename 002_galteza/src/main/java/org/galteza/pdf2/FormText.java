package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/**
 * A form element that contains text.
 * <p>
 * The element may either contain a single line (the default) or support
 * multiple lines. Types to mark it as a "password" field or as a file
 * select field are also available.
 * <p>
 * If {@link #setNumberOfCombs setNumberOfCombs()} has been called, the
 * text is drawn with one character in each of the <i>n</i> comb positions.
 */

public final class FormText extends FormElement {

   public static final int TYPE_NORMAL = 0;
   public static final int TYPE_MULTILINE = 1 << 12;
   public static final int TYPE_PASSWORD = 1 << 13;
   public static final int TYPE_FILESELECT = 1 << 14;

   public FormText() {
      putEntry(strings10[2],new PDFName(strings10[3]));
      setFlag(23,true);
   }
   public FormText(PDFPage page,float x1,float y1,float x2,float y2) {
      this();
      addAnnotation(page,x1,y1,x2,y2);
   }
   public WidgetAnnotation addAnnotation(PDFPage page,float x1,float y1,float x2,float y2) {
      WidgetAnnotation wa = new WidgetAnnotation();
      wa.setField(this);
      wa.setRectangle(x1,y1,x2,y2);
      wa.setPage(page);
      getAnnotations().add(wa);
      return wa;
   }
   public void setType(int type) {
      if (type!=TYPE_NORMAL && getNumberOfCombs()>0)
         throw new IllegalStateException(strings10[4]);
      putEntry(strings10[5],new PDFNumber(getNumber(strings10[5]).toInt() & ~0x7000 | type));
   }
   public int getType() { return getNumber(strings10[5]).toInt() & 0x7000; }


   private void storeValue(String key,String value) {
      if (value==null || value.length()==0) {
         removeEntry(key);
      }
      else {
         if (getType()==TYPE_PASSWORD)
            throw new IllegalStateException(strings10[9]);
         if (value.indexOf('\n')>=0 && getType()!=TYPE_MULTILINE)
            throw new IllegalArgumentException(strings10[8]);
         String value2 = value.replace('\n','\r');
         if (getMaxLength()!=0 && value2.length() > getMaxLength())
            throw new IllegalArgumentException(strings10[7]+getMaxLength()+strings10[6]+value2.length());
         putEntry(key,new PDFString(value2,getEncoding()));
      }
   }
   public void setValue(String value) { storeValue("",value); }
   public void setDefaultValue(String value) { storeValue(strings10[1],value); }
   public String getValue() { return containsKey2("") ? getString("").asText(getEncoding()).replace('\r','\n') : null; }
   public String getDefaultValue() { return containsKey2(strings10[1]) ? getString(strings10[1]).asText(getEncoding()).replace('\r','\n') : null; }
   public void setScrollable(boolean scrollable) { setFlag(24,!scrollable); }
   public boolean isScrollable() { return !getFlag(24); }

   /**
    * Set the number of "combs" to display when this text field is being used for "comb" mode.
    * When set, the maximum length of the value is set to this many characters and one character
    * will be placed in each "comb" of the display region. A setting of 0 means "comb" mode is disabled.
    * @throws IllegalArgumentException if <i>combs</i> is less than zero
    * @throws IllegalStateException if <i>combs</i> is greater than zero and no maximum length is set
    * or the type is not TYPE_NORMAL.
    */
   public void setNumberOfCombs(int combs) {
      if (combs < 0)
         throw new IllegalArgumentException(strings10[14]);
      if (combs > 0) {
         if (getMaxLength()==0 || getType()!=TYPE_NORMAL)
            throw new IllegalStateException(strings10[15]);
         setMaxLength(combs);
         setFlag(25,true);
      }
      else {
         setFlag(25,false);
         setMaxLength(0);
      }
   }
   public int getNumberOfCombs() {
      return getFlag(25) ? getNumber(strings10[0]).toInt() : 0;
   }
   /**
    * Set the maximum permitted length of the value
    */
   public void setMaxLength(int len) {
      if (getNumberOfCombs()>0)
         throw new IllegalStateException(strings10[10]);
      if (len>0)
         putEntry(strings10[0],new PDFNumber(len));
      else
         removeEntry(strings10[0]);
   }
   /**
    * Return the maximum permitted length of the value. If this value is zero, there is no maximum.
    */
   public int getMaxLength() {
      PDFNumber max = getNumber(strings10[0]);
      return (max!=null && !getFlag(25)) ? max.toInt() : 0;
   }

   void prepare() {
      super.prepare();
      List wa = getAnnotations();
      for (int i=0;i<wa.size();i++) {
         WidgetAnnotation w = (WidgetAnnotation)wa.get(i);
         float[] rect = w.getContentRectangle();
         PDFCanvas canvas = w.createAppearance("",null);
         PDFStyle style = new PDFStyle(w.getTextStyle());
         drawText(canvas,style,rect,getValue());
      }
      possibleMerge();
   }

   private void drawText(PDFCanvas canvas,PDFStyle style,float[] rect,String value) {
      float w = rect[2]-rect[0];
      float h = rect[3]-rect[1];

      if (value != null) {
         if (style.getFontSize()==0) {
            if (getType()==TYPE_MULTILINE) {
               style.setFont(style.getFont(),12);
               LayoutBox box = new LayoutBox(w);
               for (StringTokenizer st = new StringTokenizer(value,strings10[11],true);st.hasMoreTokens();) {
                  String token = st.nextToken();
                  if (token.equals("\r") || token.equals("\n"))
                     box.addLineBreak(style);
                  else
                     box.addText(token,style,null);
               }
               box.flush();
               float fontsize = (h/((float)box.getNumberOfLines()+0.6f));
               if (fontsize>12)
                  fontsize = 12;
               if (fontsize<4)
                  fontsize = 4;
               style.setFont(style.getFont(),fontsize);
            }
            else {
               style.setFont(style.getFont(),h*0.865f);
               float len = style.getTextLength(value);
               if (len>w)
                  style.setFont(style.getFont(),style.getFontSize()*(w/len));
            }
         }
         canvas.getResourceName(PDFObject.fromString(strings10[12]));
         canvas.save();
         canvas.clipRectangle(rect[0],rect[1],rect[2],rect[3]);
         canvas.setStyle(style);
         if (getNumberOfCombs()==0) {
            LayoutBox box = new LayoutBox(w);
            if (getType()==TYPE_MULTILINE) {
               for (StringTokenizer st = new StringTokenizer(value,strings10[11],true);st.hasMoreTokens();) {
                  String token = st.nextToken();
                  if (token.equals("\r") || token.equals("\n"))
                     box.addLineBreak(style);
                  else
                     box.addText(token,style,null);
               }
            }
            else {
               box.addTextNoBreak(value,style,null);
            }
            box.flush();
            float y = getType()==TYPE_MULTILINE ? (rect[3]-style.getFontSize()/3) : (rect[3] - (h-box.getHeight())/2);
            canvas.drawLayoutBox(box,rect[0],y-1);
         }
         else {
            for (int i=0;i<Math.min(getNumberOfCombs(),value.length());i++) {
               char ch[] = value.toCharArray();
               LayoutBox box = new LayoutBox(w / getNumberOfCombs());
               style.setTextAlign(4);
               box.addTextNoBreak(ch,i,1,style,null);
               box.flush();
               float y = rect[3] - (h - box.getHeight()) / 2;
               canvas.drawLayoutBox(box, rect[0] + i * (w / getNumberOfCombs()), y-2);
            }
         }
         canvas.restore();
         canvas.getResourceName(PDFObject.fromString(strings10[13]));
      }
   }
   private static String[] strings10 = {
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars(""))
   };
   private static char[] xorChars(String string) {
      char[] chars = string.toCharArray();
      if (chars.length == 1) chars[0] = (char)(chars[0] ^ 75);
      return chars;
   }
   private static String decryptString(char[] chars) {
      for (int i = 0; i<chars.length; i++) {
         chars[i] = (char)(chars[i] ^ (i%5==0 ? 127 : (i%5==1 ? 45 : (i%5==2 ? 89 : (i%5==3 ? 105 : 75)))));
      }
      return new String(chars).intern();
   }

 }

/*
 * Turns a textual action specifier from a report document into a PDFAction. The specifier is
 * matched against a fixed series of prefixes: form JavaScript, form submission with an optional
 * format mode, hiding or showing a form field, form reset, sound or named actions, internal
 * destinations, and finally a plain URL. Destinations resolve a node by ID on the Document, and
 * the resulting action is cached in the PDF's named-action map. Problems are reported through
 * doc.warning and may leave the result null.
 */
package org.galteza.report;

import java.util.List;

import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFSound;
import org.xml.sax.SAXException;

/**
  * Create a PDFAction from a String specifier.
  *
  */
class Action
{
   /**
    * Only the static parse method is used, so no instances are created.
    */
   private Action()
   {
   }

   /**
    * Returns null when action is null, when the named form field does not exist, when a sound
    * resource cannot be loaded, or when a destination ID matches no node.
    */
   public static PDFAction parse(String action, Document doc) throws SAXException {
      if (doc.debug) doc.debugLog(strings[20] + action + "");
      PDFAction pdfaction = null;
      PDF pdf = doc.getPDF();
      if (action != null) {
         if (action.startsWith(strings[1])) {
            // The fixed substring offsets here and below skip the matched prefix, so each offset
            // must stay equal to the length of its entry in strings.
            pdfaction = PDFAction.formJavaScript(action.substring(11));
         }
         else if (action.startsWith(strings[7]) && action.charAt(action.length()-1) == ')') {
            int colon;
            String url;
            String mode = strings[3];
            if ((colon = action.lastIndexOf("")) > 0) {
               url = action.substring(11, colon).trim();
               mode = action.substring(colon+1, action.length()-1).trim().toLowerCase();
            }
            else {
               url = action.substring(11, action.length()-1).trim();
            }
            // Submission flags for the requested format
            int flags = 4;
            if (mode.equals(strings[3])) {
               flags = 4;
            }
            else if (mode.equals(strings[11])) {
               flags = 20;
            }
            else if (mode.equals(strings[13])) {
               flags = 0;
            }
            else if (mode.equals(strings[17])) {
               flags = 1152;
            }
            else if (mode.equals(strings[4])) {
               flags = 128;
            }
            else if (mode.equals(strings[22])) {
               flags = 32;
            }
            else if (mode.equals(strings[12])) {
               flags = 256;
            }
            else {
               doc.warning(strings[15] + mode + "");
            }
            pdfaction = PDFAction.formSubmit(url, flags);
         }
         else if ((action.startsWith(strings[8]) || action.startsWith(strings[19])) && action.charAt(action.length()-1) == ')') {
            // Both prefixes compared here share one length, so a single offset strips either one
            // before the field name.
            String name = action.substring(9, action.length()-1).trim();
            boolean hide = action.startsWith(strings[8]);
            FormElement fe = pdf.getForm().getElement(name);
            if (fe == null) {
               doc.warning(strings[9] + name + strings[14]);
               pdfaction = null;
            }
            else {
               List annots = fe.getAnnotations();
               pdfaction = hide ? PDFAction.hideWidget(fe.getAnnotation(0)) : PDFAction.showWidget(fe.getAnnotation(0));
               // Each further widget action is inserted straight after the first, so for three
               // widgets the chain runs A0, A2, A1.
               for (int kid=1;kid<annots.size();kid++) {
                  PDFAction newaction = hide ? PDFAction.hideWidget(fe.getAnnotation(kid)) : PDFAction.showWidget(fe.getAnnotation(kid));
                  newaction.setNext(pdfaction.getNext());
                  pdfaction.setNext(newaction);
               }
            }
         }
         else if (action.equals(strings[0])) {
            pdfaction = PDFAction.formReset();
         }
         else if (action.startsWith(strings[23])) {
            if (action.startsWith(strings[5])) {
               // A sound that cannot be loaded leaves pdfaction null with no warning.
               PDFSound sound = doc.getSoundResource(doc.toURL(action.substring(14, action.length()-1)));
               if (sound != null) {
                  pdfaction = PDFAction.playSound(sound);
               }
            }
            else {
               pdfaction = PDFAction.named(action.substring(4));
            }
         }
         else if (action.startsWith("")) {
            String dest = action.substring(1);
            // A destination already resolved once is reused from the PDF's named actions, so
            // repeated links share one action.
            pdfaction = (PDFAction)pdf.getNamedActions().get(dest);
            if (pdfaction == null) {
               String view = "";
               if (dest.indexOf("") > 0) {
                  view = dest.substring(dest.indexOf("") + 1);
                  dest = dest.substring(0, dest.indexOf(""));
               }
               if (doc.debug) doc.debugLog(strings[10]+dest+strings[6]+view+strings[18]);
               AbstractBlock block = (AbstractBlock)doc.getNodeByID(dest);
               if (block != null) {
                  // The fit view frames the block with a margin; for example, on an 800-unit page
                  // a block at y 100 with height 50 gives a rectangle bottom of 800 - 160 = 640
                  // and height 70, since y is measured from the top while PDF coordinates run from
                  // the bottom.
                  if (view.equals(strings[21])) {
                     if (block instanceof Page) {
                        pdfaction = PDFAction.goToFit(block.page);
                     }
                     else {
                        pdfaction = PDFAction.goToFitRectangle(block.page, block.x - 10, block.page.getHeight() - (block.y + block.h + 10), block.w + 10, block.h + 20);
                     }
                  }
                  else {
                     if (block instanceof Page) {
                        pdfaction = PDFAction.goTo(block.page, 0, block.page.getHeight(), 0);
                     }
                     else {
                        // Jumps to the block's top flipped into PDF coordinates, plus 10 units of
                        // headroom.
                        pdfaction = PDFAction.goTo(block.page, 0, block.page.getHeight() - block.y + 10, 0);
                     }
                  }
                  pdf.getNamedActions().put(dest, pdfaction);
               }
               else {
                  doc.warning(strings[16] + action + "");
               }
            }
         }
         else {
            pdfaction = PDFAction.goToURL(doc.toURL(action));
         }
      }
      if (doc.debug) doc.debugLog(strings[2] + pdfaction + "");
      return pdfaction;
   }

   /**
    * Indexed text for the prefix tests, warnings and debug output used by parse, built once when
    * the class loads.
    */
   private static String[] strings = {
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
   };
   private static char[] toXorChars(String str) {
      char[] c = str.toCharArray();
      if (c.length == 1) c[0] ^= 0x34;
      return c;
 }
   private static String decode(char[] c) {
      for (int i=0,l=c.length;i<l;i++) {
         c[i] = (char)(c[i] ^ ((i%5)==0 ? 101 : (i%5)==1 ? 63 : (i%5)==2 ? 3 : (i%5)==3 ? 49 : 52));
      }
      return new String(c).intern();
 }}

/*
 * Declares the abstract base for font dictionaries: subclasses supply metrics, kerning, encoding
 * and rendering, while this class adds shared text preparation. Text usually goes through
 * normalizeChar and isIgnorable per character, then ligaturize, which picks language-specific
 * shaping passes from the Unicode blocks present. Width adjustment combines a base width with the
 * subclass's kerning for a character pair. The base name is read lazily from the "BaseFont" entry
 * and cached.
 */
package org.galteza.pdf;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The superclass of the various font classes that can be used.
 */
public abstract class PDFFont extends PdfDictionary {

   protected static final String NonSpacingMarks = "\u0300\u0301\u0302\u0303\u0304\u0305\u0306\u0307\u0308\u0309\u030A\u030B\u030C\u030D\u030E\u030F\u0310\u0311\u0312\u0313\u0314\u0315\u0316\u0317\u0318\u0319\u031A\u031B\u031C\u031D\u031E\u031F\u0320\u0321\u0322\u0323\u0324\u0325\u0326\u0327\u0328\u0329\u032A\u032B\u032C\u032D\u032E\u032F\u0330\u0331\u0332\u0333\u0334\u0335\u0336\u0337\u0338\u0339\u033A\u033B\u033C\u033D\u033E\u033F\u0340\u0341\u0342\u0343\u0344\u0345\u0346\u0347\u0348\u0349\u034A\u034B\u034C\u034D\u034E\u0360\u0361\u0362\u0483\u0484\u0485\u0486\u0591\u0592\u0593\u0594\u0595\u0596\u0597\u0598\u0599\u059A\u059B\u059C\u059D\u059E\u059F\u05A0\u05A1\u05A3\u05A4\u05A5\u05A6\u05A7\u05A8\u05A9\u05AA\u05AB\u05AC\u05AD\u05AE\u05AF\u05B0\u05B1\u05B2\u05B3\u05B4\u05B5\u05B6\u05B7\u05B8\u05B9\u05BB\u05BC\u05BD\u05BF\u05C1\u05C2\u05C4\u064B\u064C\u064D\u064E\u064F\u0650\u0651\u0652\u0653\u0654\u0655\u0670\u06D6\u06D7\u06D8\u06D9\u06DA\u06DB\u06DC\u06DF\u06E0\u06E1\u06E2\u06E3\u06E4\u06E7\u06E8\u06EA\u06EB\u06EC\u06ED\u0711\u0730\u0731\u0732\u0733\u0734\u0735\u0736\u0737\u0738\u0739\u073A\u073B\u073C\u073D\u073E\u073F\u0740\u0741\u0742\u0743\u0744\u0745\u0746\u0747\u0748\u0749\u074A\u07A6\u07A7\u07A8\u07A9\u07AA\u07AB\u07AC\u07AD\u07AE\u07AF\u07B0\u0901\u0902\u093C\u0941\u0942\u0943\u0944\u0945\u0946\u0947\u0948\u094D\u0951\u0952\u0953\u0954\u0962\u0963\u0981\u09BC\u09C1\u09C2\u09C3\u09C4\u09CD\u09E2\u09E3\u0A02\u0A3C\u0A41\u0A42\u0A47\u0A48\u0A4B\u0A4C\u0A4D\u0A70\u0A71\u0A81\u0A82\u0ABC\u0AC1\u0AC2\u0AC3\u0AC4\u0AC5\u0AC7\u0AC8\u0ACD\u0B01\u0B3C\u0B3F\u0B41\u0B42\u0B43\u0B4D\u0B56\u0B82\u0BC0\u0BCD\u0C3E\u0C3F\u0C40\u0C46\u0C47\u0C48\u0C4A\u0C4B\u0C4C\u0C4D\u0C55\u0C56\u0CBF\u0CC6\u0CCC\u0CCD\u0D41\u0D42\u0D43\u0D4D\u0DCA\u0DD2\u0DD3\u0DD4\u0DD6\u0E31\u0E34\u0E35\u0E36\u0E37\u0E38\u0E39\u0E3A\u0E47\u0E48\u0E49\u0E4A\u0E4B\u0E4C\u0E4D\u0E4E\u0EB1\u0EB4\u0EB5\u0EB6\u0EB7\u0EB8\u0EB9\u0EBB\u0EBC\u0EC8\u0EC9\u0ECA\u0ECB\u0ECC\u0ECD\u0F18\u0F19\u0F35\u0F37\u0F39\u0F71\u0F72\u0F73\u0F74\u0F75\u0F76\u0F77\u0F78\u0F79\u0F7A\u0F7B\u0F7C\u0F7D\u0F7E\u0F80\u0F81\u0F82\u0F83\u0F84\u0F86\u0F87\u0F90\u0F91\u0F92\u0F93\u0F94\u0F95\u0F96\u0F97\u0F99\u0F9A\u0F9B\u0F9C\u0F9D\u0F9E\u0F9F\u0FA0\u0FA1\u0FA2\u0FA3\u0FA4\u0FA5\u0FA6\u0FA7\u0FA8\u0FA9\u0FAA\u0FAB\u0FAC\u0FAD\u0FAE\u0FAF\u0FB0\u0FB1\u0FB2\u0FB3\u0FB4\u0FB5\u0FB6\u0FB7\u0FB8\u0FB9\u0FBA\u0FBB\u0FBC\u0FC6\u102D\u102E\u102F\u1030\u1032\u1036\u1037\u1039\u1058\u1059\u17B7\u17B8\u17B9\u17BA\u17BB\u17BC\u17BD\u17C6\u17C9\u17CA\u17CB\u17CC\u17CD\u17CE\u17CF\u17D0\u17D1\u17D2\u17D3\u18A9\u20D0\u20D1\u20D2\u20D3\u20D4\u20D5\u20D6\u20D7\u20D8\u20D9\u20DA\u20DB\u20DC\u20E1\u302A\u302B\u302C\u302D\u302E\u302F\u3099\u309A\uFB1E\uFE20\uFE21\uFE22\uFE23";

   /**
    * Filled on the first getBaseName call and not refreshed afterwards, so a later change to
    * "BaseFont" is not reflected.
    */
   private String basename;

   /**
    * Used for fonts created in code: the dictionary type is "Font" and the object is made
    * indirect.
    */
   PDFFont() {
      super("Font");
      setIndirect();
   }
   
   /**
    * Used for fonts attached to an existing document under a parent dictionary; no type is set and
    * the object is not made indirect here.
    */
   PDFFont(PDF document, PdfDictionary parent) {
      super(document, parent);
   }

   public abstract boolean isDefined(char ch);
   public abstract float getLeft(String s);
   public abstract float getRight(String s);
   public abstract float getTop(String s);
   public abstract float getBottom(String s);
   public abstract float getAscender();
   public abstract float getDescender();
   public abstract float getDefaultLeading();
   public abstract float getUnderlineThickness();
   public abstract float getUnderlinePosition();
   public abstract float getStrikeoutThickness();
   public abstract float getStrikeoutPosition();
   public abstract float getSubscriptSize();
   public abstract float getSuperscriptPosition();
   public abstract float getSubscriptPosition();
   public abstract boolean isHorizontal();
   public abstract boolean isMonospace();
   abstract byte[] render(String s, float interCharSpacing);
   abstract boolean canEncode(String s);
   abstract String decodeString(PDFString2 s);

   public Object clone() {
      // The copy drops any "Name" entry; all other entries come from the superclass clone.
      PDFFont d = (PDFFont)super.clone();
      d.removeEntry("Name"); // if any
      return d;
   }

   /**
    * Return the base name of this font, as given by its
    * "BaseFont" entry.
    */
   public final String getBaseName() {
      if (basename == null) {
         // Throws ClassCastException if "BaseFont" is not a name, or NullPointerException if it is
         // absent.
         basename = ((PDFName)getEntry("BaseFont")).getContent();
      }
      return basename;
   }

   static final char normalizeChar(char c) {
      // U+2010 and U+2011 become '-' and U+00A0 becomes a space; every other character is returned
      // unchanged.
      if (c == 0x2010 || c == 0x2011) {
         return '-'; // Normalize hyphens
      } else if (c == 0x00A0) {
         return ' '; // Normalize nbspace
      } else {
         return c;
      }
   }

   static final boolean isIgnorable(char c) {
      // Matches U+00AD, U+FEFF and the five characters U+200B through U+200F.
      return c == 0x00AD       // SOFT HYPHEN
          || c == 0xfeff       // BOM
          || (c >= 0x200b && c <= 0x200f);
   }

   /**
    * Replaces non-overlapping matches from left to right; for example "a-b-c" with "-" to "+"
    * gives off 0, 2, 4 and returns "a+b+c".
    */
   static String replaceAll(String in, String target, String replacement) {
      // Returns the same instance when there is nothing to replace.
      if (in.indexOf(target) < 0)
         return in;

      String out = "";
      int off = 0;
      int off2 = 0;
      while ((off2 = in.indexOf(target, off)) >= 0) {
         out += in.substring(off, off2);
         out += replacement;
         off = off2 + target.length();
      }
      out += in.substring(off);
      return out;
   }

   final float adjustWidth(char c1, char c2, float w) {
      // Adds the subclass kerning for the pair to the width; for example w=500 and kerning -30
      // gives 470.
      return getKerning(c1, c2) + w;
   }

   public abstract int getKerning(char c1, char c2);

   public String ligaturize(String in, Locale locale) {
      Set unicodeBlocks = new HashSet();
      for (int i=0;i<in.length();i++) {
         char c = in.charAt(i);
         // Each separator maps to a single character, so the string keeps its length and index i
         // stays valid after the replacement.
         if (c != '\u2028' && c != '\u2029') {
            // The current separator itself is not added to the block set.
            unicodeBlocks.add(Character.UnicodeBlock.of(c));
         } else { // line and paragraph separators become plain newlines
            in = replaceAll(in, "\u2028", "\n");
            in = replaceAll(in, "\u2029", "\n");
         }
      }
      // The passes run in a fixed order (Latin, Hebrew, Armenian, Arabic), each working on the
      // previous pass's output. The block set comes from the input, so a pass runs only if its
      // script appeared before shaping. Latin ligatures are skipped for monospace fonts.
      if (isMonospace() == false && unicodeBlocks.contains(Character.UnicodeBlock.BASIC_LATIN))
         in = new LatinLigatures().process(in, this, locale);
      if (unicodeBlocks.contains(Character.UnicodeBlock.HEBREW))
         in = new HebrewLigatures().process(in, this, locale);
      if (unicodeBlocks.contains(Character.UnicodeBlock.ARMENIAN))
         in = new ArmenianLigatures().process(in, this, locale);
      if (unicodeBlocks.contains(Character.UnicodeBlock.ARABIC))
         in = new ArabicShaper().process(in, this, locale);
      return in;
   }

   void rejectFormUse() {
      // Always throws an Error naming the font's subtype and base name. A missing or non-name
      // "BaseFont" fails while the message is being built.
      throw new Error("Can't use "+getEntry("Subtype")+" font \""+((PDFName)getEntry("BaseFont")).getContent()+"\" in Form");
   }
   
}

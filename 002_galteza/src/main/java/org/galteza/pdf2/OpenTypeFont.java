/*
 * Wraps a font file parsed by TrueTypeFont as a PDF font dictionary, built in one of two layouts:
 * type 1 with a glyph-name based GlyphEncoding, or type 2 with one descendant dictionary and a
 * CMapTextEncoder. The constructor fixes fontType, loads the parser, runs the matching init method
 * and only then enables subsetting and embedding, because both settings depend on the final type.
 * At prepare time the characters recorded by the metrics object choose the glyphs the parser
 * writes; for type 2 a width array from buildGlyphRanges is stored in the descendant dictionary
 * first. Most public metric getters forward directly to the parser.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SparseArray;

/**
 * A PDF Font object read from a TrueType or OpenType font file.
 * <p>
 * The font is embedded and subsetted by default. To disable subsetting, call
 * {@link #setSubset setSubset(boolean)}.
 */

public final class OpenTypeFont extends PDFFont {
   /**
    * Holds 1 or 2 once the constructor returns; a requested 1 can be turned into 2, and every
    * later branch reads this field rather than the argument.
    */
   private int fontType;
   /**
    * Shared by all methods and also stored as a dictionary entry under strings13[7], which copy
    * relies on to restore it.
    */
   private TrueTypeFont parser;

   /**
    * Instantiate a new font from a font file.
    * @param inputStream the font file
    * @param fontType the font type, either 1 or 2
    * @throws IllegalArgumentException if <i>fontType</i> is not 1 or 2
    */
   public OpenTypeFont(InputStream inputStream,int fontType) throws IOException, IllegalArgumentException {
      this.fontType = fontType;
      if (this.fontType != 1 && this.fontType != 2)
         throw new IllegalArgumentException(strings13[0]);
      // The whole input is loaded into a seekable stream before parsing, so the caller's stream is
      // not needed afterwards.
      this.parser = new TrueTypeFont(SeekableInputStream.loadStream(inputStream));
      // type 2 is also used when the font has no glyph names
      if (this.fontType == 2 || parser.getGlyphNames()==null) {
         // Overwriting the field makes isCff, setSubset, setEmbed and prepare all treat this font
         // as type 2.
         this.fontType = 2;
         initTrueTypeFont();
      }
      else {
         initCidFont();
      }
      setSubset(true);
      setEmbed(true);
   }

   boolean isCff() { return fontType==2; }
   PDFObject copy(IdentityMap map) {
      OpenTypeFont font = (OpenTypeFont)super.copy(map);
      // Re-reads the parser from the copied dictionary so the copy's field refers to the entry
      // held by the copy.
      font.parser = (TrueTypeFont)font.getObject(strings13[7]);
      return font;
   }

   private void initCidFont() {
      putEntry(strings13[16],new PDFName(strings13[18]));
      putEntry(strings13[7],parser);
      setMetrics(new GlyphEncoding(parser.getGlyphNames(),parser.getEncodingNames()));
   }
   // Builds the descendant font dictionary and uses a CMap based encoding
   private void initTrueTypeFont() {
      PDFDictionary df = new PDFDictionary();
      df.initialize();
      df.putEntry(strings13[9],new PDFName(strings13[11]));
      df.putEntry(strings13[16],new PDFName(strings13[12]));
      df.putEntry(strings13[14],new PDFNumber(0));
      PDFDictionary sys = new PDFDictionary();
      sys.putEntry(strings13[13],new PDFString(strings13[17],FontEncoding.STRING_ENCODING));
      sys.putEntry(strings13[6],new PDFString(strings13[1],FontEncoding.STRING_ENCODING));
      sys.putEntry(strings13[10],new PDFNumber(0));
      df.putEntry(strings13[15],sys);
      df.putEntry(strings13[7],parser);
      df.putEntry(strings13[5],new PDFName(parser.getFontName()));
      // Exactly one descendant dictionary; prepare later fetches it as index 0 of the strings13[4]
      // array.
      PdfArray darray = new PdfArray(1);
      darray.add(df); 
      putEntry(strings13[16],new PDFName(strings13[3]));
      putEntry(strings13[5],parser.getName(strings13[8]));
      putEntry(strings13[4],darray);
      setMetrics(new CMapTextEncoder(parser.getCmap(),parser.getCharToGlyph(),strings13[2]));
   }

   /**
    * Enable or disable subsetting of the font.
    * @param subset whether the font is subsetted
    */
   public void setSubset(boolean subset) {
      // Subsetting on gives level 2 for type 1 and level 1 for type 2; off gives level 0 for both.
      setSubsetMode(subset ? (fontType==1 ? 2 : 1) : 0);
   }
   void setSubsetMode(int level) {
      parser.setSubsetLevel(level);
   }
   boolean isSubsetEnabled() { 
      return parser.hasSubsetLevel(); 
   }

   /**
    * Enable or disable embedding of the font file.
    * Fonts of type 2 are always embedded.
    * @param embed set whether the font program is embedded
    */
   public void setEmbed(boolean embed) {
      // For type 2 the argument is ignored and true is always passed.
      parser.setSubset(embed || fontType==2);
   }
   boolean isSubset() { return parser.isSubset(); }

   public String getBaseName() {
      parser.getFontName();
      // Refreshes the name entry from the parser before the superclass reads it.
      putEntry(strings13[5],parser.getName(strings13[8]));
      return super.getBaseName();
   }
   void prepare() {
      if (fontType == 1) {
         getBaseName();
         LongMap chars = new SparseArray();
         // Metrics are a GlyphEncoding from initCidFont, or a FontEncoding after getUnderlying
         // swapped them on a copy.
         char[] use = (getMetrics() instanceof GlyphEncoding) ? ((GlyphEncoding)getMetrics()).getCharTable(isSubsetEnabled()) : ((FontEncoding)getMetrics()).getCharTable();
         for (int i=0;i<use.length;i++)
            chars.put(parser.getGlyphIndex(use[i]),PDFObject.MARKER);
         parser.writeFontStream(chars);
      }
      else {
         CMapTextEncoder cmap = ((CMapTextEncoder)getMetrics());
         // The reverse map is used when the parser has a subset level, otherwise the decode map.
         LongMap chars = parser.hasSubsetLevel() ? cmap.getReverseMap() : cmap.getDecodeMap();
         // Widths are stored with a default of 0, so zero-width runs are left out of the array.
         getArray(strings13[4]).getDictionary(0).putEntry("",buildGlyphRanges(chars,0));
         parser.writeFontStream(chars);
      }
      super.prepare();
   }
   /**
    * Produces runs of the form first last width, and lists of the form first followed by an array
    * of widths. Example with widths 5,5,5,7,8 at ids 0 to 4: ranges becomes 2,1,2,0,0, giving 0 2
    * 5 then 3 [7 8].
    */
   private PdfArray buildGlyphRanges(LongMap chars,int def) {
      PdfArray rangeArray = new PdfArray(20);
      long keys[];
      if (chars!=null) {
         keys = chars.keyArray();
         Arrays.sort(keys);
      }
      else {
         // With no map, every glyph id from 0 to the glyph count minus one is included.
         keys = new long[parser.getGlyphCount()];
         for (int i=0;i<keys.length;i++) {
            keys[i] = i;
         }
      }
      // Keys are sorted, so the last one is the largest id and fixes the array size.
      short[] widths = new short[1+(int)keys[keys.length-1]];
      short[] ranges = new short[widths.length]; 
      for (int i=0;i<keys.length;i++) {
         short width = (short)parser.getAdvanceWidth((int)keys[i]);
         // A zero advance width is replaced by the default.
         if (width==0) width = (short)def;
         // Also fills ids skipped between the previous key and this one with this key's width.
         for (int j = (int) (i==0 ? keys[i] : keys[i-1] + 1); j<=(int)keys[i]; j++) {
            widths[j] = width;
            if (j>0 && widths[j] == widths[j-1]) {
               ranges[j] = (short)(ranges[j-1]+1);
               // ranges[j] counts equal widths before j in the run, and the run's first slot is
               // raised each time, so ranges at a run start equals its length minus one.
               ranges[j-ranges[j]]++;
            }
         }
      }
      for (int i=0;i<ranges.length;) {
         if (ranges[i]>0) {
            if (widths[i] != def) {
               rangeArray.add(new PDFNumber(i));
               rangeArray.add(new PDFNumber(i+ranges[i]));
               rangeArray.add(new PDFNumber(widths[i]));
            }
            // Skips the whole run; slots inside a run are never read.
            i += ranges[i]+1;
         }
         else {
            PdfArray marray = new PdfArray(5);
            int i2 = i;
            while(i<ranges.length && ranges[i]==0) {
               marray.add(new PDFNumber(widths[i++]));
            }
            // Trailing default widths are dropped, and a list left empty is not written.
            while(marray.size()>0 && marray.getReal(marray.size()-1).toInt()==def) {
               marray.remove(marray.size()-1);
            }
            if (marray.size()>0) {
               rangeArray.add(new PDFNumber(i2));
               rangeArray.add(marray);
            }
         }
      }
      return rangeArray;
   }

   public boolean isDefined(char c) {
      return parser.hasChar(c);
   }
   protected int getLeft(char c) { return parser.getCharMargin(c); }
   protected int getRight(char c) { return parser.getCharWidth(c); }
   protected int getTop(char c) { return parser.getGlyphMaxX(c); }
   protected int getBottom(char c) { return parser.getGlyphMinX(c); }
   public float getDefaultLeading() {
      return parser.getLeading();
   }
   public float getDescender() {
      return parser.getDescent();
   }
   public float getAscender() {
      return parser.getAscent();
   }
   public float getUnderlinePosition() {
      return parser.getMinX();
   }
   public float getUnderlineThickness() {
      return parser.getMinY();
   }
   public float getStrikeoutPosition() {
      return parser.getMaxY();
   }
   public float getStrikeoutThickness() {
      return parser.getMaxX();
   }
   public float getSuperscriptPosition() {
      return parser.getStemV();
   }
   public float getSubscriptPosition() {
      return parser.getSlope();
   }
   public float getSubscriptSize() {
      return parser.getCapHeight();
   }
   public int getKerning(char c1,char c2) {
      return parser.getKerning(c1,c2);
   }
   public boolean isMonospace() {
      return parser.isFixedPitch();
   }

   PDFFont getUnderlying() {
      // A type 2 font, or one already using a FontEncoding, returns itself after turning
      // subsetting off and forcing embedding.
      if (fontType==2 || getMetrics() instanceof FontEncoding) {
         setSubset(false);
         setEmbed(true);
         return this;
      }
      else {
         String[] names = parser.getEncodingNames();
         OpenTypeFont f2 = (OpenTypeFont)copy(new IdentityMap());
         // Compares array identity, not contents, so only the shared name arrays of GlyphEncoding
         // select STANDARD or SYMBOL.
         if (names==GlyphEncoding.standardNames)
            f2.setMetrics(FontEncoding.STANDARD);
         else if (names==GlyphEncoding.symbolNames)
            f2.setMetrics(FontEncoding.SYMBOL);
         else
            f2.setMetrics(FontEncoding.DEFAULT);
         f2.setSubset(false);
         f2.setEmbed(true);
         return f2;
      }
   }
   /**
    * Built once when the class loads; entries serve as dictionary keys, names and messages.
    */
   private static String[] strings13 = {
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
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars("")),
      decryptString(xorChars(""))
   };
   private static char[] xorChars(String string) {
      char[] chars = string.toCharArray();
      // Only a one-character string gets this extra flip with a single key value.
      if (chars.length == 1) chars[0] = (char)(chars[0] ^ 81);
      return chars;
   }
   private static String decryptString(char[] chars) {
      for (int i = 0; i<chars.length; i++) {
         // Each character is XORed with one of five key values picked by its position modulo 5,
         // and the result is interned so equal entries share one instance.
         chars[i] = (char)(chars[i] ^ (i%5==0 ? 110 : (i%5==1 ? 32 : (i%5==2 ? 30 : (i%5==3 ? 18 : 81)))));
      }
      return new String(chars).intern();
   }

 }

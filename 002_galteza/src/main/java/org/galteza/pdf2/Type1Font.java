/*
 * Builds a PDF Type 1 font object from AFM metrics text and, when given, a font program stream.
 * The constructor first runs parseMetrics, which fills the descriptor dictionary and four LongMap
 * tables (right widths, top and bottom heights, and kerning keyed by a packed character pair),
 * sets the glyph encoding through setMetrics and then closes the tables. Only after that are the
 * font's own entries added and the parsed font stream attached to the descriptor. The getters read
 * those tables and fields, returning 0 for characters that have no entry. Dictionary keys, AFM
 * line prefixes and message texts come from the static strings table, which is filled when the
 * class loads.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * A Type 1 font, created from its AFM metrics and an optional font file
 */
public final class Type1Font extends PDFFont {

  /**
   * Kerning amounts keyed by (first char << 16) + second char. It starts as a ClosableBinaryHeap
   * and is replaced by its closed clone at the end of parseMetrics, so the cast there relies on no
   * earlier replacement.
   */
  private LongMap kerningTable = new ClosableBinaryHeap();
  /**
   * Per-character advance widths in AFM units (thousandths of the font size), filled while reading
   * per-character metric lines.
   */
  private LongMap rightWidths = new SparseArray();
  /**
   * Top and bottom values are stored alongside each width under the same character key; getTop and
   * getBottom fall back to 0.
   */
  private LongMap topHeights = new SparseArray();
  private LongMap bottomHeights = new SparseArray();
  /**
   * Ascent, descent, cap height and x-height are held as truncated integers in AFM units. Ascent
   * and descent are divided by 1000 in the getters, so an ascent of 718 gives 0.718.
   */
  private int ascent;
  private int descent;
  private int capHeight;
  private int xHeight;
  private float strokeThickness = 0.05f; // Used for strikeout and underline thickness
  private float underlinePosition = -0.1f; // Default, replaced by the AFM value if present
  /**
   * Set true when a per-character section starts, and cleared when two consecutive entries have
   * different widths; a file with no such section leaves it false.
   */
  private boolean fixedPitch;  

  /**
   * Create a new Type1Font from the specified AFM file and optional font file
   * @param afmStream the AFM file
   * @param fontStream the Type 1 font file (may be <code>null</code>)
   */
  public Type1Font(InputStream afmStream, InputStream fontStream) throws IOException {
    // Delegates with no meta data, so the glyph encoding receives a null map.
    this(afmStream, fontStream, null);
  }

  /**
   * Create a new Type1Font from the specified AFM file and optional font file
   * @param afmStream the AFM file
   * @param fontStream the Type 1 font file (may be <code>null</code>)
   * @param metaData additional data passed to the glyph encoding
   */
  public Type1Font(InputStream afmStream, InputStream fontStream, Map metaData) throws IOException {
    // The descriptor is created and marked indirect before parsing fills it. parseMetrics must run
    // before the entries below, because it throws unless the descriptor holds a strings[0] entry,
    // which is then read back for the font dictionary.
    PDFDictionary descriptor = new PDFDictionary(strings[3]);
    descriptor.markIndirect();
    parseMetrics(afmStream, descriptor, metaData);

    putEntry(strings[5], new PDFName(strings[1]));
    putEntry(strings[2], descriptor.getObject(strings[0]));
    putEntry(strings[3], descriptor);
    // Without a font stream the descriptor gets no strings[4] entry, which is the entry isSubset
    // tests for.
    if (fontStream != null) {
      descriptor.putEntry(strings[4], parseFontFile(fontStream));
    }
  }
  
  /**
   * Returns the top value stored for ch by parseMetrics, or 0 when the character had no metrics
   * line or its name was not mapped by GlyphEncoding.nameToChar.
   */
  protected int getTop(char ch) {
    Integer w = (Integer)topHeights.get(ch);
    return (w == null) ? 0 : w.intValue();
  }
  
  protected int getBottom(char ch) {
    Integer w = (Integer)bottomHeights.get(ch);
    return (w == null) ? 0 : w.intValue();
  }
  
  /**
   * The left side is always 0; horizontal extent comes only from getRight.
   */
  protected int getLeft(char ch) {
    return 0;
  }

  protected int getRight(char ch) {
    Integer w = (Integer)rightWidths.get(ch);
    return (w == null) ? 0 : w.intValue();
  }

  /**
   * Packs the pair into one int key the same way parseMetrics stores it: 'A' (65) then 'V' (86)
   * gives 65 << 16 plus 86, which is 4259926. Pairs that were never listed give 0.
   */
  public int getKerning(char ch1, char ch2) {
    Integer w = (Integer)kerningTable.get(((int)ch1 << 16) + ch2);
    return (w == null) ? 0 : w.intValue();
  }

  /**
   * {@inheritDoc}
   * @return <tt>1.2f</tt>
   */
  public float getDefaultLeading() {
    return 1.2f;
  }
  /**
   * {@inheritDoc}
   * @return <tt>-0.2f</tt>
   */
  public float getSubscriptPosition() {
    return -0.2f;
  }
  /**
   * {@inheritDoc}
   * @return <tt>0.6f</tt>
   */
  public float getSuperscriptPosition() {
    return 0.6f;
  }
  /**
   * {@inheritDoc}
   * @return <tt>0.6f</tt>
   */
  public float getSubscriptSize() {
    return 0.6f;
  }
  /**
   * {@inheritDoc}
   * @return the thickness specified in the AFM file
   */
  public float getStrikeoutThickness() {
    // Shares strokeThickness with the underline; it stays 0.05 unless the AFM line under
    // strings[44] sets it.
    return strokeThickness;
  }
  /**
   * {@inheritDoc}
   * @return <tt>0.25f</tt>
   */
  public float getStrikeoutPosition() {
    return 0.25f;
  }
  /**
   * {@inheritDoc}
   * @return the thickness specified in the AFM file
   */
  public float getUnderlineThickness() {
    return strokeThickness;
  }
  /**
   * {@inheritDoc}
   * @return the position specified in the AFM file
   */
  public float getUnderlinePosition() {
    return underlinePosition;
  }
  /**
   * {@inheritDoc}
   * @return the ascender specified in the AFM file, as a fraction of the font size
   */
  public float getAscender() {
    return ascent / 1000f;
  }
  /**
   * {@inheritDoc}
   * @return the descender specified in the AFM file, as a fraction of the font size
   */
  public float getDescender() {
    return descent / 1000f;
  }
  /**
   * Determine if this font is monospace, based on the values of the
   * widths specified in the AFM file
   * @return true if this font is monospace
   */
  public boolean isMonospace() {
    return fixedPitch;
  }
  /**
   * True only when the dictionary stored under strings[3] holds a strings[4] entry, which the
   * constructor adds only if a font stream was passed.
   */
  boolean isSubset() {
    return getDictionary(strings[3]).containsKey2(strings[4]);
  }


  /**
   * Reads the whole font program into memory, closes the input and returns a PDFStream holding the
   * bytes. Its dictionary gets three numbers: the offset just past the first marker match
   * (strings[9]), the length from there to a trailing run of at least 512 '0' or whitespace bytes
   * (strings[7]), and the byte count from that run to the end (strings[12]).
   */
  private PDFStream parseFontFile(InputStream in) throws IOException, IllegalArgumentException {
    // The font is read either as binary segments or as ASCII with a hex-encoded
    // section, and written out as binary for the PDF file.

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // A first byte of 128 selects the segmented binary layout. Any other first byte is taken as
    // the first character of text and is written out before the rest.
    int a = in.read();
    if (a == 128) {
      int b = in.read();
      // Each segment header is 128, a type byte and a four-byte length. Type 3 ends the loop,
      // types 1 and 2 copy their bodies unchanged, and anything else throws.
      while (b != 3) {
        if (a != 128 || (b != 1 && b != 2)) {
          throw new IllegalArgumentException(strings[6] + a + strings[10] + b + "");
        }
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        // Any of the four reads returning -1 makes the OR negative, so a truncated header is
        // reported as EOF.
        if ((b0 | b1 | b2 | b3) < 0) {
          throw new EOFException();
        }
        // Little-endian assembly: bytes 0x10 0x27 0x00 0x00 give 16 + (39 << 8) = 10000. A set
        // high bit in b3 makes the sum negative, and that is rejected.
        int len = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
        if (len < 0) {
          throw new IllegalArgumentException(strings[6] + a + strings[10] + b + "");
        }
        if (b == 1 || b == 2) {
          byte[] buf = new byte[4096];
          // Copies in chunks of at most 4096 bytes because read may return fewer than asked; -1
          // before len reaches zero means the stream ended early.
          while (len > 0) {
            int n = in.read(buf, 0, Math.min(len, buf.length));
            if (n < 0) {
              throw new EOFException();
            }
            bout.write(buf, 0, n);
            len -= n;
          }
        }
        // The next header's marker and type are read here so that the loop test sees the new type.
        // At end of stream both are -1, which fails the 128 check and throws.
        a = in.read();
        b = in.read();
      }
    }
    else {
      // ASCII, possibly followed by a hex-encoded section
      bout.write(a);
      // readLine drops line endings, so each text line is written through toBytes followed by a
      // single '\n'.
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      String line;
      boolean hex = false;
      while ((line = r.readLine()) != null) {
        // zero is true only for a non-empty line made entirely of '0' characters. Such a line
        // switches hex mode off, so the run of zeros after the hex section is kept as text.
        boolean zero = line.length()>0;
        for (int i = 0; i < line.length(); i++) {
          if (line.charAt(i) != '0') {
            zero = false;
          }
        }
        if (zero == true) {
          hex = false;
        }
        if (hex) {
          // Each pair of hex digits becomes one byte; '8f' gives 143, which is stored as byte
          // -113.
          for (int i = 0; i < line.length(); i += 2) {
            bout.write((byte)Integer.parseInt(line.substring(i, i+2), 16));
          }
        }
        else {
          bout.write(toBytes(line));
          bout.write('\n');
        }
        // When a line ends with the five characters of strings[11], the lines after it are read as
        // hex; the marker line itself is still written as text.
        if (line.length() > 5 && line.substring(line.length() - 5).equals(strings[11])) {
          hex = true; // Following lines are hex encoded
        }
      }
    }

    // The caller's stream is closed here, so fontStream is consumed by the constructor.
    bout.close();
    in.close();
    byte[] contents = bout.toByteArray();
    
    PDFStream stream = new PDFStream();
    stream.write3(contents);

    // Searches for the first place where the five bytes match strings[11] and the byte before is
    // below 33, a control or space character. pos then skips the marker and one more byte. With no
    // match, pos passes the end, the loop below finds nothing, and the IOException follows.
    int pos = 0;
    while (pos < contents.length && (
            !bytesToString(contents, pos, 5).equals(strings[11]) || contents[pos-1] >= 33
           )) {
      pos++;
    }
    pos += 6;
    // Looks for the first offset i, more than 512 bytes before the end, where the next 512 bytes
    // are all '0' or whitespace. The inner loop stops counting at 512, so start-i reaches 512 only
    // on a full run.
    for (int i=pos;i<contents.length-512;i++) {
      int start = i;
      while (start < contents.length && (contents[start] == '0' || Character.isWhitespace((char)contents[start])) && start-i < 512) {
        start++;
      }
      if (start-i >= 512) {
        // Example: a text section ending at pos 2000, a binary part of 30000 bytes and a 532-byte
        // tail give the entries 2000, 30000 and 532.
        stream.getDictionary().putEntry(strings[9], new PDFNumber(pos));
        stream.getDictionary().putEntry(strings[7], new PDFNumber(i-pos));
        stream.getDictionary().putEntry(strings[12], new PDFNumber(contents.length-i));
        return stream;
      }
    } 
    throw new IOException(strings[8]);
  }

  /**
   * Each recognized line prefix sets a descriptor entry or a field, and every test is a separate
   * if. Two prefixes open nested loops that consume lines up to their end marker. The
   * per-character section builds the GlyphEncoding passed to setMetrics, and the kerning section
   * looks names up through that encoding. At the end it checks the required entries, zeroes some
   * widths and closes the tables.
   */
  private void parseMetrics(InputStream in, PDFDictionary descriptor, Map map) throws IOException {

    BufferedReader r = new BufferedReader(new InputStreamReader(in));
    String line;

    // Defaults in case the file doesn't set them
    descriptor.putEntry(strings[35], new PDFNumber(96));
    // Together with the entry above, these defaults mean the later missing checks for strings[35],
    // strings[33] and strings[23] always pass; AFM lines may overwrite strings[33] and
    // strings[23].
    descriptor.putEntry(strings[33], new PDFNumber(80));
    descriptor.putEntry(strings[23], new PDFNumber(0));

    while ((line = r.readLine()) != null) {
      if (line.startsWith(strings[20])) {
        descriptor.putEntry(strings[0], new PDFName(line.substring(strings[20].length())));
      }
      if (line.startsWith(strings[15])) {
        descriptor.putEntry(strings[23], new PDFNumber(Float.parseFloat(line.substring(strings[15].length()))));
      }
      if (line.startsWith(strings[17])) {
        // Values are parsed as floats and truncated toward zero, so 718.6 is stored as 718 and
        // -207.9 as -207.
        capHeight = (int)Float.parseFloat(line.substring(strings[17].length()));
        descriptor.putEntry(strings[45], new PDFNumber(capHeight));
      }
      if (line.startsWith(strings[34])) {
        xHeight = (int)Float.parseFloat(line.substring(strings[34].length()));
        descriptor.putEntry(strings[30], new PDFNumber(xHeight));
      }
      if (line.startsWith(strings[14])) {
        ascent = (int)Float.parseFloat(line.substring(strings[14].length()));
        descriptor.putEntry(strings[28], new PDFNumber(ascent));
      }
      if (line.startsWith(strings[16])) {
        descent = (int)Float.parseFloat(line.substring(strings[16].length()));
        descriptor.putEntry(strings[31], new PDFNumber(descent));
      }
      if (line.startsWith(strings[46])) {
        descriptor.putEntry(strings[33], new PDFNumber(Float.parseFloat(line.substring(strings[46].length()))));
      }
      if (line.startsWith(strings[44])) {
        // Divided by 1000 to give a fraction of the font size: 50 gives 0.05, the same as the
        // default.
        strokeThickness = Float.parseFloat(line.substring(strings[44].length())) / 1000f;
      }
      if (line.startsWith(strings[18])) {
        underlinePosition = Float.parseFloat(line.substring(strings[18].length())) / 1000f;
      }
      if (line.startsWith(strings[27])) {
        // Expects the prefix followed by four space-separated numbers, taken in order as
        // lower-left x and y, then upper-right x and y.
        String[] b = split(line, " ");
        float llx = Float.parseFloat(b[1]);
        float lly = Float.parseFloat(b[2]);
        float urx = Float.parseFloat(b[3]);
        float ury = Float.parseFloat(b[4]);
        descriptor.putEntry(strings[37], new PdfArray(llx, lly, urx, ury));
      }
      if (line.startsWith(strings[42])) {
        String[] vals = new String[256];
        // -999 marks that no width has been seen yet, so the first entry cannot clear fixedPitch.
        int lastcw = -999;
        fixedPitch = true;
        
        line = r.readLine();
        while (line != null && !line.startsWith(strings[40])) {
          int chr = 0;
          int w = 0; 
          int top = 0; 
          int bottom = 0; 
          String name = null;
          String[] f = split(line, "");
          for (int i = 0; i < f.length; i++) {
            String[] g = split(f[i], " ");
            if (g[0].equals(strings[13])) {
              chr = Integer.parseInt(g[1], 16);
            }
            if (g[0].equals("")) {
              chr = Integer.parseInt(g[1]);
            }
            if (g[0].equals(strings[43])) {
              // Either of two keys sets the width; if both appear on one line, the later field
              // wins.
              w = (int)Float.parseFloat(g[1]);
            }
            if (g[0].equals(strings[26])) {
              w = (int)Float.parseFloat(g[1]);
            }
            if (g[0].equals("")) {
              name = g[1];
            }
            if (g[0].equals("")) {
              bottom = Integer.parseInt(g[2]);
              top = Integer.parseInt(g[4]);
            }
          }
          // Entries named strings[47] are left out of the tables and vals, but their width still
          // takes part in the fixedPitch test below. A code is placed in vals only when it is from
          // 1 to 255.
          if (name != null && !name.equals(strings[47])) {
            if (chr > 0 && chr < 256) {
              vals[chr] = name;
            }
            // Names that nameToChar maps to 0 are not stored; a warning is printed unless one of
            // two system properties is set.
            char c = GlyphEncoding.nameToChar(name);
            if (c != 0) {
              rightWidths.put(c, new Integer(w));
              topHeights.put(c, new Integer(top));
              bottomHeights.put(c, new Integer(bottom));
            }
            else if (System.getProperty(strings[48]) == null && System.getProperty(strings[41]) == null) {
              System.err.println(strings[25] + name + "");
            }
          }
          if (lastcw != -999 && w != lastcw) {
            fixedPitch = false;
          }
          lastcw = w;

          line = r.readLine();
        }
        // vals is indexed by character code and slot 0 is always null; together with the caller's
        // map it forms the encoding that later kerning lookups use.
        setMetrics(new GlyphEncoding(map, vals));
      }
      if (line.startsWith(strings[19])) {
        line = r.readLine();
        while (line != null && !line.startsWith(strings[29])) {
          String[] f = split(line, " ");
          // Only lines whose first token is strings[22] count. Both names must map to non-zero
          // characters, and the fourth token is parsed as an integer amount.
          if (f.length > 0 && f[0].equals(strings[22])) {
            char ch1 = ((GlyphEncoding)getMetrics()).lookupChar(f[1]);
            char ch2 = ((GlyphEncoding)getMetrics()).lookupChar(f[2]);
            if (ch1 != 0 && ch2 != 0) {
              kerningTable.put(((int)ch1 << 16) + ch2, new Integer(Integer.parseInt(f[3])));
            }
          }
          line = r.readLine();
        }
      }
    }
    // Falls back to the stored top of 'A', which is 0 if 'A' was never stored. The entry is set
    // either way, so the cap-height check below cannot fail.
    if (descriptor.containsKey2(strings[45]) == false) { // Fall back to the height of 'A'
      descriptor.putEntry(strings[45], new PDFNumber(getTop('A')));
    }

    // Collects a prefix for each absent required entry and throws one IOException that names them
    // all. Given the defaults and the fallback above, only strings[28], strings[37] and strings[0]
    // can still be missing here.
    String missing = "";
    if (!descriptor.containsKey2(strings[28])) {
      missing += strings[38];
    }
    if (!descriptor.containsKey2(strings[45])) {
      missing += strings[17];
    }
    if (!descriptor.containsKey2(strings[35])) {
      missing += strings[24];
    }
    if (!descriptor.containsKey2(strings[37])) {
      missing += strings[27];
    }
    if (!descriptor.containsKey2(strings[0])) {
      missing += strings[20];
    }
    if (!descriptor.containsKey2(strings[23])) {
      missing += strings[15];
    }
    if (!descriptor.containsKey2(strings[33])) {
      missing += strings[32];
    }
    if (missing.length() > 0) {
      throw new IOException(strings[36] + missing + strings[39]);
    }
    

    // Characters in strings[21] that already have a width get it reset to 0. Characters without a
    // width stay absent, so getRight returns 0 for them either way.
    for (int i = 0; i < strings[21].length(); i++) {
      if (rightWidths.get(strings[21].charAt(i)) != null) {
        rightWidths.put(strings[21].charAt(i), new Integer(0));
      }
    }
    // The tables are closed only after every put. The cast holds because kerningTable is still the
    // heap created with the field.
    kerningTable = ((ClosableBinaryHeap)kerningTable).getClosedClone();
    rightWidths.close();
    topHeights.close();
    bottomHeights.close();
  }

  // Splits the input into tokens separated by any of the given delimiter characters
  private static String[] split(String input, String token) {
    // Empty tokens are never produced, so leading or repeated delimiters add nothing. An empty
    // delimiter string yields the whole input as one element.
    Vector<String> v = new Vector<String>();
    StringTokenizer st = new StringTokenizer(input, token);
    while (st.hasMoreTokens()) {
      v.add(st.nextToken());
    }
    String[] a = new String[0];
    return v.toArray(a);
  }

  /**
   * Returns this font when its metrics are already a FontEncoding. Otherwise it copies the font
   * through copy with a fresh IdentityMap and gives the copy FontEncoding.INSTANCE.
   */
  PDFFont getUnderlying() {
    if (getMetrics() instanceof FontEncoding) {
      return this;
    }
    Type1Font font = (Type1Font)copy(new IdentityMap());
    font.setMetrics(FontEncoding.INSTANCE);
    return font;
  }


  // Decodes the string constants used in this file
  private static String[] strings = {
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
  };
  
  /**
   * Only a one-character input is altered, by XOR with 'C'; longer inputs pass through unchanged.
   */
  private static char[] xorChars(String str) {
    char[] c = str.toCharArray();
    if (c.length == 1) {
      c[0] ^= 'C';
    }
    return c;
  }
  
  /**
   * XORs each character in place with a key that repeats every five positions, then interns the
   * result so equal results share one String instance.
   */
  private static String decryptString(char[] chars) {
    for (int i = 0, len = chars.length; i < len ; i++) {
      chars[i] ^= (i % 5 == 0) ? 'l' : (i % 5 == 1) ? '`' : (i % 5 == 2) ? 'F' : (i % 5 == 3) ? '\f' : 'C';
    }
    return (new String(chars)).intern();
  }

}

/*
 * Turns a TrueType font held in a byte array into a PDF font dictionary and, on request, writes
 * the font program back out, either whole or cut down to the glyphs a document uses. The
 * constructor caches the offset of every table from the table directory; readHeader then reads
 * metrics, names, character maps, advance widths, glyph bounds and pair values into fields and
 * dictionary entries, scaling most of them to 1000 units per em. Every low-level read adds a
 * cached table offset to a relative position, so the directory must be read before anything else.
 * Characters reach glyphs through charToGlyph, which readCmap fills and buildCharMap prunes, and
 * all width, bound and pair lookups go through it. Table tags, dictionary keys and messages come
 * from the static strings array, which is built when the class loads, before names and
 * charsByName.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * Reads enough of a TrueType font file to process the glyphs used,
 * and write them back out into a subset font.
 */
final class TrueTypeFont extends PDFDictionary {

    /**
     * Set by readNames, which makes sure both are non-null afterwards; getFontName uses fullName
     * when the font is embedded and fontName otherwise.
     */
    private String fullName, fontName;
    /**
     * Filled by readHeader. ascent, descent, capHeight, capStem, capRatio, size and the four
     * extremes are in em units (font units divided by units per em), not thousandths; capHeight,
     * capRatio and size are replaced by fixed defaults when they come out as zero.
     */
    private float minX, minY, maxX, maxY, ascent, descent, capStem, capRatio, size, capHeight;
    /**
     * One row per glyph, allocated in readHeader before any cmap is read. readCmap uses its length
     * as the glyph count when it rejects out-of-range indices, even though readBBox only fills the
     * rows later.
     */
    private short[][] glyphBounds;
    /**
     * Advance width of each glyph in thousandths of an em, indexed by glyph number; its length is
     * the glyph count returned by getGlyphCount.
     */
    private short[] advanceWidths;
    /**
     * Set in readHeader from header fields. longLocaFormat must be known before getLocaOffset is
     * first called, and embeddingPermitted only decides whether writeFontStream prints a warning.
     */
    private boolean fixedPitch, allCapFont, italic, serif, longLocaFormat, embeddingPermitted;
    /**
     * Character to glyph name, as built by buildCharMap; null when the name table has a version
     * that buildCharMap does not handle.
     */
    private Map glyphNames;
    /**
     * One of the GlyphEncoding name arrays, picked by the kind of cmap subtable that readHeader
     * found.
     */
    private String[] encodingNames;
    /**
     * charToGlyph maps a character code to an Integer glyph index. kerningPairs is first a
     * ClosableBinaryHeap that readWidthMap adds to, and is then replaced by its closed clone; its
     * keys are (first glyph << 16) + second glyph and its values are Integers in thousandths of an
     * em.
     */
    private LongMap charToGlyph, kerningPairs;
    /**
     * Glyph index to a String holding every character that maps to that glyph, in the order
     * readCmap met them.
     */
    private LongMap glyphMap;
    /**
     * Table tag to Integer offset from the start of data, plus the header key at offset 0.
     */
    private Map offsetCache;
    /**
     * The whole font file. It is read in place and may be changed in place by buildCharMap when it
     * renames a glyph, so the bytes embedded later include those changes.
     */
    private byte[] data;
    /**
     * When false, writeFontStream embeds nothing and only the name entry is fixed.
     */
    private boolean subset;
    /**
     * Subset level: zero embeds the original bytes, any other value builds a subset, and exactly 2
     * also prefixes the font name with a random tag.
     */
    private int count;
    private boolean flagI;

    // Encoded string constants, decoded once when the class is loaded
    private static String[] strings = {decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")),
            decryptString(xorChars("")), decryptString(xorChars(""))};

    /**
     * Standard glyph names indexed by glyph name number. buildCharMap uses an entry directly for
     * version 1000 tables, for indices below 258 in version 2000 tables, and at a per-glyph offset
     * for version 2500. The first three entries are null, so a glyph given one of those indices
     * gets a null name.
     */
    private final static String[] names = new String[] {
                null, null, null, decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
                decryptString(xorChars("")), decryptString(xorChars(""))
    };

    // Maps each name to its Unicode character.
    private final static Map charsByName = new HashMap();
    static {
	// Filled once when the class loads; keys are glyph names and values are the characters those
	// names denote. buildCharMap consults it both to find the character a custom glyph name claims
	// and to reject random replacement names that collide with a known name. As with any HashMap,
	// a later put with a key equal to an earlier one replaces that key's value.
	charsByName.put("", new Character('A'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01fc'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0102'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c9'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7b4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c0'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0391'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0386'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0100'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0104'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01fa'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e5'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf761'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e3'));
	charsByName.put("", new Character('B'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0392'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf762'));
	charsByName.put("", new Character('C'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0106'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ca'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u010c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c7'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0108'));
	charsByName.put(decryptString(xorChars("")), new Character('\u010a'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7b8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a7'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f6'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf763'));
	charsByName.put("", new Character('D'));
	charsByName.put(decryptString(xorChars("")), new Character('\u010e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0110'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6cb'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6cc'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6cd'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7a8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f7'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf764'));
	charsByName.put("", new Character('E'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c9'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0114'));
	charsByName.put(decryptString(xorChars("")), new Character('\u011a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ca'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7ea'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00cb'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7eb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0116'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00c8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7e8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0112'));
	charsByName.put(decryptString(xorChars("")), new Character('\u014a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0118'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0395'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0388'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf765'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0397'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0389'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d0'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20ac'));
	charsByName.put("", new Character('F'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf766'));
	charsByName.put("", new Character('G'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0393'));
	charsByName.put(decryptString(xorChars("")), new Character('\u011e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01e6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u011c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0122'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0120'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ce'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf760'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf767'));
	charsByName.put("", new Character('H'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25cf'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25aa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25ab'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25a1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0126'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0124'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf768'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6cf'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f8'));
	charsByName.put("", new Character('I'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0132'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00cd'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7ed'));
	charsByName.put(decryptString(xorChars("")), new Character('\u012c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ce'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7ee'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00cf'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7ef'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0130'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2111'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00cc'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7ec'));
	charsByName.put(decryptString(xorChars("")), new Character('\u012a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u012e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0399'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03aa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u038a'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf769'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0128'));
	charsByName.put("", new Character('J'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0134'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf76a'));
	charsByName.put("", new Character('K'));
	charsByName.put(decryptString(xorChars("")), new Character('\u039a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0136'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf76b'));
	charsByName.put("", new Character('L'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6bf'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0139'));
	charsByName.put(decryptString(xorChars("")), new Character('\u039b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u013d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u013b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u013f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0141'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f9'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf76c'));
	charsByName.put("", new Character('M'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d0'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7af'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf76d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u039c'));
	charsByName.put("", new Character('N'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0143'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0147'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0145'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf76e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u039d'));
	charsByName.put("", new Character('O'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0152'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6fa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u014e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d6'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f6'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6fb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01a0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0150'));
	charsByName.put(decryptString(xorChars("")), new Character('\u014c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u038f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u039f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u038c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01fe'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf76f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d5'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f5'));
	charsByName.put("", new Character('P'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf770'));
	charsByName.put("", new Character('Q'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf771'));
	charsByName.put("", new Character('R'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0154'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0158'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0156'));
	charsByName.put(decryptString(xorChars("")), new Character('\u211c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6fc'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf772'));
	charsByName.put("", new Character('S'));
	charsByName.put(decryptString(xorChars("")), new Character('\u250c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2514'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2510'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2518'));
	charsByName.put(decryptString(xorChars("")), new Character('\u253c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u252c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2534'));
	charsByName.put(decryptString(xorChars("")), new Character('\u251c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2524'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2500'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2502'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2561'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2562'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2556'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2555'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2563'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2551'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2557'));
	charsByName.put(decryptString(xorChars("")), new Character('\u255d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u255c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u255b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u255e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u255f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u255a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2554'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2569'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2566'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2560'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2550'));
	charsByName.put(decryptString(xorChars("")), new Character('\u256c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2567'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2568'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2564'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2565'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2559'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2558'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2552'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2553'));
	charsByName.put(decryptString(xorChars("")), new Character('\u256b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u256a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u015a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0160'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6fd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u015c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0218'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf773'));
	charsByName.put("", new Character('T'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0166'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0164'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0398'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00de'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7fe'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6fe'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf774'));
	charsByName.put("", new Character('U'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00da'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7fa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u016c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00db'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7fb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00dc'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7fc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d9'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7f9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01af'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0170'));
	charsByName.put(decryptString(xorChars("")), new Character('\u016a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0172'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03a5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03d2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ab'));
	charsByName.put(decryptString(xorChars("")), new Character('\u038e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u016e'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf775'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0168'));
	charsByName.put("", new Character('V'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf776'));
	charsByName.put("", new Character('W'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1e82'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0174'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1e84'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1e80'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf777'));
	charsByName.put("", new Character('X'));
	charsByName.put(decryptString(xorChars("")), new Character('\u039e'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf778'));
	charsByName.put("", new Character('Y'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00dd'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7fd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0176'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0178'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7ff'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1ef2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf779'));
	charsByName.put("", new Character('Z'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0179'));
	charsByName.put(decryptString(xorChars("")), new Character('\u017d'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ff'));
	charsByName.put(decryptString(xorChars("")), new Character('\u017b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0396'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf77a'));
	charsByName.put("", new Character('a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0103'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0301'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01fd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2015'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0410'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0411'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0412'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0413'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0414'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0415'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0401'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0416'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0417'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0418'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0419'));
	charsByName.put(decryptString(xorChars("")), new Character('\u041a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u041b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u041c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u041d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u041e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u041f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0420'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0421'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0422'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0423'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0424'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0425'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0426'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0427'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0428'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0429'));
	charsByName.put(decryptString(xorChars("")), new Character('\u042a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u042b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u042c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u042d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u042e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u042f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0490'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0402'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0403'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0404'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0405'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0406'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0407'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0408'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0409'));
	charsByName.put(decryptString(xorChars("")), new Character('\u040a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u040b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u040c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u040e'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0430'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0431'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0432'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0433'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0434'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0435'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0451'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0436'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0437'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0438'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0439'));
	charsByName.put(decryptString(xorChars("")), new Character('\u043a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u043b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u043c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u043d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u043e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u043f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0440'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0441'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0442'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0443'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0444'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0445'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0446'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0447'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0448'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0449'));
	charsByName.put(decryptString(xorChars("")), new Character('\u044a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u044b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u044c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u044d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u044e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u044f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0491'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0452'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0453'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0454'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0455'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0456'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0457'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0458'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0459'));
	charsByName.put(decryptString(xorChars("")), new Character('\u045a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u045b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u045c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u045e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u040f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0462'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0472'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0474'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u045f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0463'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0473'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0475'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c7'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u04d9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u200e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u200f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u200d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u066a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u060c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0660'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0661'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0662'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0663'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0664'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0665'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0666'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0667'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0668'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0669'));
	charsByName.put(decryptString(xorChars("")), new Character('\u061b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u061f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0621'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0622'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0623'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0624'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0625'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0626'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0627'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0628'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0629'));
	charsByName.put(decryptString(xorChars("")), new Character('\u062a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u062b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u062c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u062d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u062e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u062f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0630'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0631'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0632'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0633'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0634'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0635'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0636'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0637'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0638'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0639'));
	charsByName.put(decryptString(xorChars("")), new Character('\u063a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0640'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0641'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0642'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0643'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0644'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0645'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0646'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0648'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0649'));
	charsByName.put(decryptString(xorChars("")), new Character('\u064a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u064b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u064c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u064d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u064e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u064f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0650'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0651'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0652'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0647'));
	charsByName.put(decryptString(xorChars("")), new Character('\u06a4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u067e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0686'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0698'));
	charsByName.put(decryptString(xorChars("")), new Character('\u06af'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0679'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0688'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0691'));
	charsByName.put(decryptString(xorChars("")), new Character('\u06ba'));
	charsByName.put(decryptString(xorChars("")), new Character('\u06d2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u06d5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20aa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05be'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05c3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05d9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05da'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05db'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05dc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05dd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05de'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05df'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05e9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05ea'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb2a'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb2b'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb4b'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb1f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05f0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05f1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05f2'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb35'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05bb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05c2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05c1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05b9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05bc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05bd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05bf'));
	charsByName.put(decryptString(xorChars("")), new Character('\u05c0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02bc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2105'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2113'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2116'));
	charsByName.put(decryptString(xorChars("")), new Character('\u202c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u202d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u202e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u200c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u066d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02bd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2135'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ac'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0101'));
	charsByName.put(decryptString(xorChars("")), new Character('&'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf726'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2220'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2329'));
	charsByName.put(decryptString(xorChars("")), new Character('\u232a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0387'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0105'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2248'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01fb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2194'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21d4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21d3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21d0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21d2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21d1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2193'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8e7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2190'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2192'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2191'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2195'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21a8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8e6'));
	charsByName.put(decryptString(xorChars("")), new Character('^'));
	charsByName.put(decryptString(xorChars("")), new Character('~'));
	charsByName.put(decryptString(xorChars("")), new Character('*'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2217'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e9'));
	charsByName.put(decryptString(xorChars("")), new Character('@'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e3'));
	charsByName.put("", new Character('b'));
	charsByName.put(decryptString(xorChars("")), new Character('\\'));
	charsByName.put(decryptString(xorChars("")), new Character('|'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2588'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f4'));
	charsByName.put(decryptString(xorChars("")), new Character('{'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f1'));
	charsByName.put(decryptString(xorChars("")), new Character('}'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8fe'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8fd'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8fc'));
	charsByName.put(decryptString(xorChars("")), new Character('['));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f0'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8ef'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8ee'));
	charsByName.put(decryptString(xorChars("")), new Character(']'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8fb'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8fa'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02d8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a6'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ea'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2022'));
	charsByName.put("", new Character('c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0107'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02c7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u21b5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u010d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0109'));
	charsByName.put(decryptString(xorChars("")), new Character('\u010b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6df'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7a2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25cb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2297'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2295'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02c6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2663'));
	charsByName.put(decryptString(xorChars("")), new Character(':'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20a1'));
	charsByName.put(decryptString(xorChars("")), new Character(','));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2245'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a9'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8e9'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d5'));
	charsByName.put("", new Character('d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2020'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2021'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u010f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0111'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2666'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d7'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6d8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0385'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2593'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2584'));
	charsByName.put(decryptString(xorChars("")), new Character('$'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e3'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf724'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20ab'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02d9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0323'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0131'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6be'));
	charsByName.put(decryptString(xorChars("")), new Character('\u22c5'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6eb'));
	charsByName.put("", new Character('e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0115'));
	charsByName.put(decryptString(xorChars("")), new Character('\u011b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ea'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00eb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0117'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00e8'));
	charsByName.put(decryptString(xorChars("")), new Character('8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2088'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf738'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2078'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2208'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2026'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0113'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2014'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2205'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2013'));
	charsByName.put(decryptString(xorChars("")), new Character('\u014b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0119'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ad'));
	charsByName.put(decryptString(xorChars("")), new Character('='));
	charsByName.put(decryptString(xorChars("")), new Character('\u2261'));
	charsByName.put(decryptString(xorChars("")), new Character('\u212e'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ec'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ae'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f0'));
	charsByName.put(decryptString(xorChars("")), new Character('!'));
	charsByName.put(decryptString(xorChars("")), new Character('\u203c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7a1'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf721'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2203'));
	charsByName.put("", new Character('f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2640'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb00'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb03'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb04'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb01'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2012'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25a0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25ac'));
	charsByName.put(decryptString(xorChars("")), new Character('5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u215d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2085'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf735'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2075'));
	charsByName.put(decryptString(xorChars("")), new Character('\ufb02'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0192'));
	charsByName.put(decryptString(xorChars("")), new Character('4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2084'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf734'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2074'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20a3'));
	charsByName.put("", new Character('g'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u011f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01e7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u011d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0123'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0121'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00df'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2207'));
	charsByName.put(decryptString(xorChars("")), new Character('`'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0300'));
	charsByName.put(decryptString(xorChars("")), new Character('>'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2265'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ab'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00bb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2039'));
	charsByName.put(decryptString(xorChars("")), new Character('\u203a'));
	charsByName.put("", new Character('h'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0127'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0125'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2665'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0309'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2302'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02dd'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e5'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e6'));
	charsByName.put("", new Character('i'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ed'));
	charsByName.put(decryptString(xorChars("")), new Character('\u012d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ee'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ef'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ec'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0133'));
	charsByName.put(decryptString(xorChars("")), new Character('\u012b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u221e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u222b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2321'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2320'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2229'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25d8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25d9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u263b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u012f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ca'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0390'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03af'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ed'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0129'));
	charsByName.put("", new Character('j'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0135'));
	charsByName.put("", new Character('k'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ba'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0137'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0138'));
	charsByName.put("", new Character('l'));
	charsByName.put(decryptString(xorChars("")), new Character('\u013a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03bb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u013e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u013c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0140'));
	charsByName.put(decryptString(xorChars("")), new Character('<'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2264'));
	charsByName.put(decryptString(xorChars("")), new Character('\u258c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20a4'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6c0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2227'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ac'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2228'));
	charsByName.put(decryptString(xorChars("")), new Character('\u017f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25ca'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0142'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ee'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2591'));
	charsByName.put("", new Character('m'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2642'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2212'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2032'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6ef'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00d7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u266a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u266b'));
	charsByName.put("", new Character('n'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0144'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0149'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0148'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0146'));
	charsByName.put(decryptString(xorChars("")), new Character('9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2089'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf739'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2079'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2209'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2260'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2284'));
	charsByName.put(decryptString(xorChars("")), new Character('\u207f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03bd'));
	charsByName.put(decryptString(xorChars("")), new Character('#'));
	charsByName.put("", new Character('o'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u014f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0153'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02db'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01a1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0151'));
	charsByName.put(decryptString(xorChars("")), new Character('\u014d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03d6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03ce'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03bf'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03cc'));
	charsByName.put(decryptString(xorChars("")), new Character('1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2024'));
	charsByName.put(decryptString(xorChars("")), new Character('\u215b'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6dc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00bd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2081'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf731'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00bc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2153'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25e6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00aa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ba'));
	charsByName.put(decryptString(xorChars("")), new Character('\u221f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01ff'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f5'));
	charsByName.put("", new Character('p'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b6'));
	charsByName.put(decryptString(xorChars("")), new Character('('));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8ed'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8ec'));
	charsByName.put(decryptString(xorChars("")), new Character('\u208d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u207d'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8eb'));
	charsByName.put(decryptString(xorChars("")), new Character(')'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u208e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u207e'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8f6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2202'));
	charsByName.put(decryptString(xorChars("")), new Character('%'));
	charsByName.put(decryptString(xorChars("")), new Character('.'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e7'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6e8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u22a5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2030'));
	charsByName.put(decryptString(xorChars("")), new Character('\u20a7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03d5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c0'));
	charsByName.put(decryptString(xorChars("")), new Character('+'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u211e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u220f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2282'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2283'));
	charsByName.put(decryptString(xorChars("")), new Character('\u221d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c8'));
	charsByName.put("", new Character('q'));
	charsByName.put(decryptString(xorChars("")), new Character('?'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00bf'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf7bf'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf73f'));
	charsByName.put(decryptString(xorChars("")), new Character('"'));
	charsByName.put(decryptString(xorChars("")), new Character('\u201e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u201c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u201d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2018'));
	charsByName.put(decryptString(xorChars("")), new Character('\u201b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2019'));
	charsByName.put(decryptString(xorChars("")), new Character('\u201a'));
	charsByName.put(decryptString(xorChars("")), new Character('\''));
	charsByName.put("", new Character('r'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0155'));
	charsByName.put(decryptString(xorChars("")), new Character('\u221a'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8e5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0159'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0157'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2286'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2287'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ae'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8e8'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6da'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2310'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02da'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2590'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6dd'));
	charsByName.put("", new Character('s'));
	charsByName.put(decryptString(xorChars("")), new Character('\u015b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0161'));
	charsByName.put(decryptString(xorChars("")), new Character('\u015d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0219'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2033'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a7'));
	charsByName.put(decryptString(xorChars("")), new Character(';'));
	charsByName.put(decryptString(xorChars("")), new Character('7'));
	charsByName.put(decryptString(xorChars("")), new Character('\u215e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2087'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf737'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2077'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2592'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u223c'));
	charsByName.put(decryptString(xorChars("")), new Character('6'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2086'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf736'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2076'));
	charsByName.put(decryptString(xorChars("")), new Character('/'));
	charsByName.put(decryptString(xorChars("")), new Character('\u263a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2660'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u220b'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2211'));
	charsByName.put(decryptString(xorChars("")), new Character('\u263c'));
	charsByName.put("", new Character('t'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0167'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0165'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2234'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b8'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03d1'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00fe'));
	charsByName.put(decryptString(xorChars("")), new Character('3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u215c'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2083'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf733'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00be'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6de'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b3'));
	charsByName.put(decryptString(xorChars("")), new Character('\u02dc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0303'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0384'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2122'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf8ea'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6db'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25bc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25c4'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25ba'));
	charsByName.put(decryptString(xorChars("")), new Character('\u25b2'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf6f3'));
	charsByName.put(decryptString(xorChars("")), new Character('2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2025'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2082'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf732'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00b2'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2154'));
	charsByName.put("", new Character('u'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00fa'));
	charsByName.put(decryptString(xorChars("")), new Character('\u016d'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00fb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00fc'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00f9'));
	charsByName.put(decryptString(xorChars("")), new Character('\u01b0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0171'));
	charsByName.put(decryptString(xorChars("")), new Character('\u016b'));
	charsByName.put(decryptString(xorChars("")), new Character('_'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2017'));
	charsByName.put(decryptString(xorChars("")), new Character('\u222a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2200'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0173'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2580'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03c5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03cb'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03cd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u016f'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0169'));
	charsByName.put("", new Character('v'));
	charsByName.put("", new Character('w'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1e83'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0175'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1e85'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2118'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1e81'));
	charsByName.put("", new Character('x'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03be'));
	charsByName.put("", new Character('y'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00fd'));
	charsByName.put(decryptString(xorChars("")), new Character('\u0177'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00ff'));
	charsByName.put(decryptString(xorChars("")), new Character('\u00a5'));
	charsByName.put(decryptString(xorChars("")), new Character('\u1ef3'));
	charsByName.put("", new Character('z'));
	charsByName.put(decryptString(xorChars("")), new Character('\u017a'));
	charsByName.put(decryptString(xorChars("")), new Character('\u017e'));
	charsByName.put(decryptString(xorChars("")), new Character('\u017c'));
	charsByName.put(decryptString(xorChars("")), new Character('0'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2080'));
	charsByName.put(decryptString(xorChars("")), new Character('\uf730'));
	charsByName.put(decryptString(xorChars("")), new Character('\u2070'));
	charsByName.put(decryptString(xorChars("")), new Character('\u03b6'));
    }

    /**
     * Pairs of characters whose glyphs buildSubset keeps together: when either glyph is in the
     * subset, the other is added too. The array is empty, so that loop adds nothing.
     */
    private final static char[][] charRanges = new char[][] {};


    /** 
     * Create a TrueTypeFont, reading it from the byte array specified.
     */
    TrueTypeFont(byte[] table) throws IllegalArgumentException {
        // The dictionary type passed to PDFDictionary comes from the decoded strings array, which
        // is already built because static initialisation finishes before any instance is created.
        super(strings[21]);
        init();
        // Both maps must exist before readHeader runs, since readCmap writes characters into
        // charToGlyph and readWidthMap writes pairs into kerningPairs.
        charToGlyph = new SparseArray();
        kerningPairs = new ClosableBinaryHeap();
        // data must be assigned before readTables, and readTables must run before readHeader,
        // because every read helper looks up a table offset in offsetCache and indexes data with
        // it.
        data = table;
        readTables();
        readHeader();
        // readHeader sets the strings[20] entry only when table strings[28] exists. Otherwise, if
        // the font maps 'x', the entry is taken from that character's glyph bounds through
        // getGlyphMaxX, which are already in thousandths of an em.
        if (!containsKey2(strings[20]) && hasChar('x')) {
            putEntry(strings[20],new PDFNumber(getGlyphMaxX('x')));
        }
        // The flag value packs 1 for fixed pitch, 2 for serif and 64 for italic, with 32 always
        // set. For a fixed-pitch italic sans font the sum is 1 + 0 + 64 + 32 = 97; for a plain
        // proportional serif face it is 0 + 2 + 0 + 32 = 34.
        int fflags = (isFixedPitch() ? 1 : 0) + 
            (isSerif() ? 2 : 0) + 
            (isItalic() ? 64 : 0) + 32;
        putEntry(strings[22],new PDFNumber(fflags));
    }
	
    /**
     * Specify whether the font program is written out with the document.
     * The subset level decides whether it is cut down first.
     */
    void setSubset(boolean b) {
        // Only records the choice; nothing is written until writeFontStream runs.
        subset = b;
    }
    
    /**
     * True only for a positive level, whereas writeFontStream treats any nonzero level as a
     * request for a subset.
     */
    boolean hasSubsetLevel() {
        return count > 0;
    }
    
    boolean isSubset() {
        return subset;
    }
    
    /**
     * Call this before getFontName is first used, because the name, with or without its random
     * prefix, is fixed in the dictionary on that first call.
     */
    void setSubsetLevel(int c) {
        count = c;
    }

    /** Writes the font program as a stream, subset first if a subset level is set */
    void writeFontStream(LongMap characterMap) {
        // The result is discarded. The call is made for its side effect of storing the name entry
        // in the dictionary, which happens only on the first call.
        getFontName();
        // The warning is printed only when embedding was requested, the embedding bits forbid it,
        // and neither of the two system properties is set; strings[1] also silences the warning in
        // buildCharMap. The font is embedded either way.
        if (!embeddingPermitted && subset && System.getProperty(strings[1])==null && System.getProperty(strings[4])==null) {
            System.err.println(strings[0]+getFontName()+strings[5]);
        }
        // Without this flag no stream is created, and the dictionary keeps only the entries set by
        // the constructor, readHeader and getFontName.
        if (subset) {
            PDFStream streamf = new PDFStream();
            // A level of 0 embeds data unchanged, including any glyph renamed in place by
            // buildCharMap. Any other level cuts the font down with buildSubset, which also adds
            // component glyphs to the characterMap passed in.
            byte[] bs = (count != 0) ? buildSubset(characterMap) : data;
            streamf.write3(bs);
            PDFDictionary dx = streamf.getDictionary();
            // The length entry is the byte count of the program actually written, so for a subset
            // it is the size of the rebuilt file, not of the original.
            dx.putEntry(strings[3], new PDFNumber(bs.length));
            // putEntry stores the stream under strings[2], and the value it returns is registered
            // together with the stream in the document's object table.
            getDocument().getObjectTable().register(putEntry(strings[2], streamf), streamf);
        }
    }

    /**
     * The glyph count read in readHeader, since advanceWidths was sized from it.
     */
    int getGlyphCount() {
        return advanceWidths.length;
    }

    /**
     * Element 3 of the bounds row of the glyph that c maps to, in thousandths of an em. An
     * unmapped character falls back to glyph 0, whose row readBBox leaves at zero.
     */
    int getGlyphMaxX(char c) {
        return glyphBounds[getGlyphIndex(c)][3];
    }

    /**
     * Element 1 of the same row; the same fallback to glyph 0 applies.
     */
    int getGlyphMinX(char c) {
        return glyphBounds[getGlyphIndex(c)][1];
    }
    /**
     * True only if the cmap mapped c to a nonzero glyph and buildCharMap then found a name for it;
     * characters dropped by that pruning answer false.
     */
    boolean hasChar(char c) {
        return charToGlyph.get(c) != null;
    }

    /**
     * Takes a glyph index, not a character. An index outside 0 to getGlyphCount() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    int getAdvanceWidth(int glyph) {
        return advanceWidths[glyph];
    }

    /**
     * A character with no glyph resolves to glyph 0, and readGlyphWidths forces that width to 0,
     * so unknown characters take no space.
     */
    int getCharWidth(char c) {
        return advanceWidths[getGlyphIndex(c)];
    }

    /**
     * Always 0; the character is ignored.
     */
    int getCharMargin(char c) {
        return 0;
    }

    /**
     * The key packs both glyph indices as (g1 << 16) + g2, the same shape that readWidthMap
     * stores. For glyphs 36 and 57 the key is 36 * 65536 + 57 = 2359353, and with no entry the
     * result is 0. Unmapped characters count as glyph 0, so they look up pairs with glyph 0.
     */
    int getKerning(char c1, char c2) {
        Integer kern = (Integer)kerningPairs.get((getGlyphIndex(c1) << 16) + getGlyphIndex(c2));
        return (kern == null ? 0 : kern.intValue());
    }

    /**
     * The name is worked out once and stored in the dictionary under strings[47]; later calls
     * return the stored name, even after setSubset or setSubsetLevel.
     */
    String getFontName() {
        if (!containsKey2(strings[47])) {
            String name = subset ? fullName : fontName;
            // Only level 2 with embedding on gets the prefix. Math.random() is below 1, so 26 *
            // random is below 26 and each letter falls in 65 to 90: a draw of 0.5 gives 65 + 13 =
            // 78, the letter N.
            if (subset && count == 2) {
                // Prefix the name with six random capitals and a '+'
                char[] rndm = new char[7];
                rndm[6] = '+';
                for (int i = 0; i < 6; i++) {
                    rndm[i] = (char)(65 + (int)(26 * Math.random()));
                }
                // Seven characters are prepended, so the stored name is seven characters longer
                // than the name read from the font.
                name = new String(rndm) + name;
            }
            putEntry(strings[47],new PDFName(name));
        }
        // Reads the name back from the dictionary rather than returning the local variable, so the
        // first call and later calls take the same path.
        return getName(strings[47]).getName();
    }
    
// General get methods

    float getLeading() { return capStem; }
    /**
     * These three return fields under other meanings: getLeading gives capStem, getSlope gives
     * size and getStemV gives capRatio, each as readHeader computed or defaulted it.
     */
    float getSlope() { return size; }
    float getStemV() { return capRatio; }
    float getCapHeight() { return capHeight; }
    /**
     * These bounds and metrics are in em units, so a value of 0.9 means 900 thousandths of an em;
     * multiply by 1000 to compare them with widths.
     */
    float getMaxY() { return maxY; }
    float getMaxX() { return maxX; }
    float getMinX() { return minX; }
    float getMinY() { return minY; }
    float getAscent() { return ascent; }
    float getDescent() { return descent; }

    /**
     * Each flag comes from a header field read once in readHeader; isItalic is true whenever the
     * 16-bit value it tests is nonzero.
     */
    boolean isFixedPitch() { return fixedPitch; }
    boolean isItalic() { return italic; }
    boolean isSerif() { return serif; }
	
	
    /**
     * May be null when buildCharMap met a name table version it does not handle.
     */
    Map getGlyphNames() {
        return glyphNames;
    }

    String[] getEncodingNames() {
        return encodingNames;
    }

    /**
     * Returns the live map, so any change a caller makes affects hasChar, getGlyphIndex and every
     * width lookup.
     */
    LongMap getCharToGlyph() {
        return charToGlyph;
    }

    /**
     * The glyph-to-characters map from the chosen cmap subtable, not the character-to-glyph map.
     */
    LongMap getCmap() {
        return glyphMap;
    }

    /**
     * Unmapped characters give 0, the glyph that every lookup falls back to, so callers never see
     * a missing index. If 'A' maps to 36 the result is 36, and a character removed by buildCharMap
     * gives 0.
     */
    int getGlyphIndex(char ch) {
        Integer index = (Integer)charToGlyph.get(ch);
        return (index == null ? 0 : index.intValue());
    }

// Reads the table directory: for each entry, the four character tag at 12+i*16
// and its offset at 20+i*16 are cached for every later read.
    private void readTables() {
        // Rebuilt on each call; every read helper depends on it.
        offsetCache = new HashMap();
        // The header key is registered at offset 0 first, so reads made with it, including the
        // directory reads below, address data from its start.
        offsetCache.put("", new Integer(0));
        // The 32-bit value at the start is read and discarded; the read fails with
        // ArrayIndexOutOfBoundsException if data has fewer than four bytes.
        readUInt32(data,"",0);
        // The table count is at byte 4 of the header.
        int nTables = readUInt16(data,"",4);
        for (int i=0; i<nTables; i++) {
            // Each directory entry is 16 bytes: tag, checksum, offset and length. For i = 2 the
            // tag is bytes 44 to 47 and the offset is read at byte 52.
            String tag = readString(data,12+(i*16),4);
            Integer offset = new Integer(readUInt32(data,"",20+(i*16)));
            // If two entries share a tag, the later entry's offset is kept.
            offsetCache.put(tag,offset);
        }
    }

    /**
     * Returns -1 for an absent table. The read helpers add the result without checking it, so code
     * that reads an optional table tests for its presence first, as readHeader does with
     * strings[28] and strings[6].
     */
    private int tableOffset(String key) {
        Integer i = (Integer)offsetCache.get(key);
        return (i == null ? -1 : i.intValue());
    }

// Internal helper methods for reading various data sizes, relative to the start of a table

    private int readUInt32(byte[] data,String key,int xof) {
        // Big-endian. Bytes 00 01 02 03 give 66051; a first byte of 0x80 or more gives a negative
        // int, because the value does not fit below 2^31.
        int offset = xof + tableOffset(key);
        int ret = ((data[offset] & 0xff) << 24) + ((data[offset+1] & 0xff) << 16) +
                                        ((data[offset+2] & 0xff) << 8) + (data[offset+3] & 0xff);
        return ret;
    }

    /**
     * Big-endian unsigned, 0 to 65535; bytes 0x12 0x34 give 4660.
     */
    private int readUInt16(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        int ret = ((data[offset] & 0xff) << 8) + (data[offset+1] & 0xff);
        return ret;
    }

    /**
     * One byte as a value from 0 to 255.
     */
    private int readUInt8(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        return (data[offset] & 0xff);
    }

    /**
     * Delegates to PDFObject.bytesToString at an absolute position in data.
     */
    private String readString(byte[] data,int offset,int length) {
        return PDFObject.bytesToString(data, offset, length);
    }

    /**
     * Same, but the position is relative to the table named by key.
     */
    private String readString(byte[] data,String key,int xof,int i) {
        int offset = xof + tableOffset(key);
        return readString(data,offset,i);
    }

    /**
     * Sign-extends from 16 bits: bytes 0xFF 0xFE give 0xFFFE, which has bit 15 set and becomes -2,
     * while 0x7F 0xFF stays 32767.
     */
    private int readInt16(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        int ret = (((data[offset] & 0xff) << 8) + (data[offset+1] & 0xff));
        if ((ret & 0x8000) != 0) ret |= 0xffff0000;
        return ret;
    }

    /**
     * Entries of table strings[26] are read as 4-byte offsets in the long format, or as 2-byte
     * values doubled in the short format; a short entry 0x0010 gives 32. The result is used as a
     * position within table strings[34].
     */
    private int getLocaOffset(int i) {
        return (longLocaFormat ?
                readUInt32(data,strings[26],i*4) : 
                readUInt16(data,strings[26],i*2)*2);
    }

    private void readHeader() throws IllegalArgumentException {
        // Without table strings[34] no glyph data can be read. The message differs depending on
        // whether table strings[46] is present.
        if (tableOffset(strings[34]) == -1) {
            if (tableOffset(strings[46]) > 0) {
                throw new IllegalArgumentException(strings[39]);
            } else {
                throw new IllegalArgumentException(strings[41]);
            }
        }
            
        // Units per em, from offset 18 of table strings[31]. Every scaled value below divides by
        // it, and a zero here makes the integer division on the next line throw
        // ArithmeticException.
        int upm = readUInt16(data,strings[31],18);

        // Integer arithmetic truncates toward zero: 1638 with 2048 units per em gives 1638000 /
        // 2048 = 799, and -434 gives -211.
        putEntry(strings[45], new PDFNumber(readInt16(data,strings[23],4)*1000/upm));
        putEntry(strings[38], new PDFNumber(readInt16(data,strings[23],6)*1000/upm));
        // This entry is the raw signed value at offset 4 of table strings[32], not scaled;
        // isItalic tests the same value.
        putEntry(strings[42], new PDFNumber(readInt16(data,strings[32],4)));
        // Always 0.
        putEntry(strings[37], new PDFNumber(0));

        // Float division, so the result is a fraction of an em: 1854 over 2048 gives about 0.905.
        // Ascent is read unsigned and descent signed.
        ascent = (float) readUInt16(data,strings[27],68) / upm;
        descent = (float) readInt16(data,strings[27],70) / upm;
	    
// Zero values fall back to defaults
        capStem = (float) readUInt16(data,strings[27],72) / upm + 1;
        // The signed value at offset 20 of table strings[27], as a fraction of an em. capStem, set
        // just above, adds 1 to its fraction, so a non-negative field never leaves it at zero.
        capHeight = (float) readInt16(data,strings[27],20) / upm;
        // A zero ascent or descent is replaced by the signed value at offset 4 of table
        // strings[23], the same field that was scaled into strings[45] above.
        if (ascent == 0) ascent = (float) readInt16(data,strings[23],4) / upm;
        if (descent == 0) descent = (float) readInt16(data,strings[23],4) / upm;
        // The default must be set before the two divisions by capHeight below; a zero divisor
        // would give Infinity or NaN instead of a usable ratio.
        if (capHeight == 0) capHeight = 0.5F;
        // Divided first by units per em and then by capHeight: 200 with 2048 units and capHeight
        // 0.7 gives about 0.0977 / 0.7, which is roughly 0.1395.
        capRatio = (float) readInt16(data,strings[27],24) / upm / capHeight;
        // Dividing by -upm flips the sign: -12 with 1000 units and capHeight 0.5 gives -12 / -1000
        // / 0.5 = 0.024.
        size = (float) readInt16(data,strings[27],16) / -upm / capHeight;

        // Zero results, whether from a zero field or from the division, fall back to fixed values;
        // these checks come after the divisions so that a computed zero is caught too.
        if (capRatio == 0) capRatio = 0.5F;
        if (size == 0) size = -0.1F;

        // The four extremes are fractions of an em, taken from two different tables, strings[32]
        // and strings[27].
        minX = (float) readInt16(data,strings[32],8) / upm;
        minY = (float) readInt16(data,strings[32],10) / upm; 
        maxX = (float) readInt16(data,strings[27],26) / upm;
        maxY = (float) readInt16(data,strings[27],28) / upm;
        allCapFont = (readInt16(data,strings[31],42) & 1) != 0;

        // Any nonzero 32-bit value counts as fixed pitch.
        fixedPitch = readUInt32(data,strings[32],12) != 0;
        // Nonzero means italic, so a negative value counts the same as a positive one.
        italic = readInt16(data,strings[32],4) != 0;
        // The byte at offset 33 of table strings[27]: values 0 and 1 count as sans, anything above
        // 1 as serif.
        serif = readUInt8(data,strings[27],33) > 1;

        // Only a value of exactly 1 selects 4-byte location entries; 0 and every other value use
        // the 2-byte form. This must be set before readBBox, the first caller of getLocaOffset.
        longLocaFormat = (readUInt16(data,strings[31],50) == 1);
        // The mask 14 keeps bits 1 to 3, and only the case where they equal exactly 2 forbids
        // embedding. 0x0002 gives false; 0x0000 and 0x0008 give true; 0x000A gives 10, which is
        // not 2, so it also gives true.
        embeddingPermitted = (readInt16(data,strings[27],8) & 14) != 2;

        // Table strings[28] is optional. With it, two entries are scaled from offsets 8 and 14;
        // without it, strings[40] takes whatever getArray returns for strings[45].
        if (tableOffset(strings[28]) > 0) {
            putEntry(strings[20], new PDFNumber(readUInt16(data,strings[28],8)*1000/upm));
            putEntry(strings[40], new PDFNumber(readUInt16(data,strings[28],14)*1000/upm));
        } else {
            putEntry(strings[40], getArray(strings[45]));
        }
        // Glyph count, from offset 4 of table strings[30]. glyphBounds gets its rows later in
        // readBBox, but readCmap needs its length now.
        int numGlyphs = readUInt16(data,strings[30],4);
        glyphBounds = new short[numGlyphs][];

// Glyph names
        readNames(data);

        // Subtables are tried in a fixed order, platform 3 encoding 1, then platform 1 encoding 0,
        // then platform 3 encoding 0, and the first one found decides encodingNames. readCmap
        // returns null only when no record matched, in which case it added nothing to charToGlyph,
        // so only one subtable's mappings end up there.
        glyphMap = readCmap(data,3,1);
        if (glyphMap != null) {
            encodingNames = GlyphEncoding.standardNames;
        } else {
            glyphMap = readCmap(data,1,0);
            if (glyphMap != null) {
                encodingNames = GlyphEncoding.symbolNames;
            } else {
                glyphMap = readCmap(data,3,0);
                // If none of the three kinds of subtable is present, construction stops.
                if (glyphMap == null) throw new IllegalArgumentException(strings[43]);
                encodingNames = GlyphEncoding.zapfNames;
            }
        }
        // buildCharMap must run after the cmap is read and before readGlyphWidths, because it
        // removes unnamed characters from charToGlyph and readGlyphWidths looks characters up
        // through getGlyphIndex.
        glyphNames = buildCharMap(data, glyphMap);

// Glyph advance widths (proportional spacing)
        advanceWidths = new short[numGlyphs];
        // Widths are scaled with the same units per em and truncated to short.
        readGlyphWidths(data,upm,advanceWidths);

// bounding box       
        putEntry(strings[44], readBBox(data,upm));

// kerning pairs, if present
        if (tableOffset(strings[6]) > 0) {
            // Pairs are read only when table strings[6] exists; otherwise the heap stays empty.
            readWidthMap(data,upm,kerningPairs);
        }
        
        // The heap is swapped for its closed clone whether or not anything was added, and
        // getKerning then reads only the clone.
        kerningPairs = ((ClosableBinaryHeap)kerningPairs).getClosedClone();
    }

    /**
     * Reads the subtable for the given platform and encoding, adding each character
     * to charToGlyph. Returns a map of glyph index to the characters using it, or
     * null if there is no such subtable.
     */
    private LongMap readCmap(byte[] data,int tplatform,int tencoding) throws IllegalArgumentException {
        // Number of encoding records, at offset 2 of table strings[16]; every offset below is
        // relative to that table.
        int ncmaps = readUInt16(data,strings[16],2);
        LongMap glyphMap = null; // Map glyph index to unicode
        // Each record is 8 bytes, starting at offset 4: platform, encoding and the 32-bit subtable
        // offset. For i = 1 these are read at 12, 14 and 16.
        for (int i=0; i<ncmaps; i++) {
            int platform = readUInt16(data,strings[16],4+i*8);
            int encoding = readUInt16(data,strings[16],6+i*8);
            int offset = readUInt32(data,strings[16],8+i*8);
            // Only the first record with the requested platform and encoding is used; the method
            // returns from inside the loop after decoding it.
            if (platform == tplatform && encoding == tencoding) {
                // A fresh map is made for each decode. This local shadows the field of the same
                // name, which readHeader assigns from the return value.
                glyphMap = new SparseArray();
                // The subtable format is the first 16-bit value at the subtable's offset.
                int format = readUInt16(data,strings[16],offset);
                if (format == 0) {
                    // Format 0 holds one byte per code from 0 to 255. Code 0 is skipped, so at
                    // most 255 characters are mapped.
                    for (int j=1; j<256; j++) {
                        // The 16-bit read at offset + 5 + j is masked to its low byte, which is
                        // the byte at offset + 6 + j, where the glyph array starts at offset + 6.
                        // For j = 65 the glyph byte is at offset + 71, and the result is always 0
                        // to 255.
                        int idx = readUInt16(data,strings[16],offset+5+j) & 0xff;
                        // A glyph index at or beyond the glyph count rejects the whole font rather
                        // than skipping one character.
                        if (idx >= glyphBounds.length) {
                            throw new IllegalArgumentException(strings[17]+Integer.toHexString(j)+strings[9]+idx);
                        }
                        // Glyph 0 means no glyph, so the code is left out of both maps.
                        if (idx != 0) {
                            charToGlyph.put(j,new Integer(idx));
                            // Several codes can share a glyph, and each is appended to that
                            // glyph's string. If 'A' and 0xC0 both map to glyph 36, glyph 36 ends
                            // up with a two-character string.
                            String glyphStr = (String)glyphMap.get(idx);
                            if (glyphStr == null) glyphStr = "";
                            glyphMap.put(idx,glyphStr+(char)j);
                        }
                    }
                } else if (format == 4) {
                    // The 16-bit value at offset + 6 is twice the segment count, so halving it
                    // gives the number of segments.
                    int twoSegCount = readUInt16(data,strings[16],offset+6);
                    int nOffsets = twoSegCount / 2;
                    // Subtable length in bytes, used only to size the glyph id array.
                    int tableLength = readUInt16(data,strings[16],offset+2);
                    int[] endCode = new int[nOffsets];
                    int[] startCode = new int[nOffsets];
                    int[] idDelta = new int[nOffsets];
                    int[] idRangeOffset = new int[nOffsets];
                    for (int j=0; j<nOffsets; j++) {
                        // The four arrays follow one another after a 14-byte header, with a 2-byte
                        // pad after endCode. For 3 segments, endCode is at 14, 16 and 18,
                        // startCode at 22, 24 and 26, idDelta at 28, 30 and 32, idRangeOffset at
                        // 34, 36 and 38, and the glyph id array starts at 40.
                        endCode[j] = readUInt16(data,strings[16],offset+14+j*2);
                        startCode[j] = readUInt16(data,strings[16],offset+16+(nOffsets*2)+j*2);
                        // idDelta is read unsigned, but because it is later added modulo 65536 the
                        // result matches a signed delta: 65533 stands for -3, and 70 + 65533 =
                        // 65603, which modulo 65536 is 67.
                        idDelta[j] = readUInt16(data,strings[16],offset+16+(nOffsets*4)+j*2);
                        idRangeOffset[j] = readUInt16(data,strings[16],offset+16+(nOffsets*6)+j*2);
                    }
                    // Whatever bytes remain after the 16 fixed bytes and the four arrays are taken
                    // as glyph ids: a length of 64 with 3 segments gives (64 - 24 - 16) / 2 = 12
                    // entries. A length too small to hold the arrays gives a negative size and
                    // NegativeArraySizeException.
                    int[] glyphIdArray = new int[(tableLength - (nOffsets*4*2) - 16) / 2];
                    for (int j=0; j<glyphIdArray.length; j++) {
                        glyphIdArray[j] = readUInt16(data,strings[16],offset+16+(nOffsets*8)+j*2);
                    }
                    for (int j=0; j<endCode.length; j++) {
                        // Codes run from start to end inclusive but never past 65534, so a segment
                        // ending at 0xFFFF does not map that code, and a segment whose start is
                        // above its end maps nothing.
                        for (int k=startCode[j]; k<=Math.min(65534,endCode[j]); k++) {
                            int idx;
                            if (idRangeOffset[j] != 0) {
// idRangeOffset is counted from its own position, and glyphIdArray starts
// after the last segment, so the index is shifted by the remaining segments.
                                try {
                                    // idRangeOffset is a byte distance from its own slot, which
                                    // lies nOffsets - j slots before the glyph id array. With 3
                                    // segments, j = 1, idRangeOffset 8 and k two past the start,
                                    // the index is 8/2 + 2 - 3 + 1 = 4, the fifth glyph id.
                                    idx = glyphIdArray[idRangeOffset[j]/2 + k-startCode[j] - nOffsets + j];
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    // An index outside the array is reported with the code, the
                                    // segment and its values instead of letting the array
                                    // exception escape.
                                    throw new IllegalArgumentException(strings[13]+
                                                                  Integer.toHexString(k)+strings[10]+j+
                                                                  strings[12]+startCode[j]+strings[11]+endCode[j]+
                                                                  strings[19]+idRangeOffset[j]+strings[15]+idDelta[j]);
                                }
                            } else {
                                // Without a range offset the code itself is the starting value,
                                // and the delta below turns it into a glyph index.
                                idx = k;
                            }
                            // The delta is applied only to a nonzero value, so a 0 read from the
                            // glyph id array still means no glyph. For code 0x41 with delta 65507,
                            // (65 + 65507) % 65536 = 36.
                            if (idx != 0) idx = (idx + idDelta[j]) % 65536;
                            // As in format 0, one out-of-range glyph rejects the font; this
                            // message also carries the segment values.
                            if (idx >= glyphBounds.length) {
                                throw new IllegalArgumentException(strings[17]+
                                                              Integer.toHexString(k)+strings[9]+idx+strings[8]+j+
                                                              strings[12]+startCode[j]+strings[11]+endCode[j]+
                                                              strings[19]+idRangeOffset[j]+strings[15]+idDelta[j]);
                            } else if (idx != 0) {
                                // Same bookkeeping as format 0: the code goes into charToGlyph and
                                // is appended to its glyph's string.
                                charToGlyph.put(k,new Integer(idx));
                                String glyphStr = (String)glyphMap.get(idx);
                                if (glyphStr == null) glyphStr = "";
                                glyphMap.put(idx,glyphStr+(char)k);
                            }
                        }
                    }
                } else if (format == 6) {
                    // Format 6 maps a run of consecutive codes starting at firstCode; entryCount
                    // glyph ids follow from offset + 10.
                    int tableLength = readUInt16(data,strings[16],offset+2);
                    int firstCode = readUInt16(data,strings[16],offset+6);
                    int entryCount = readUInt16(data,strings[16],offset+8);
                    for (int j=0; j<entryCount; j++) {
                        // Each entry must start inside the stated subtable length: with a length
                        // of 20, entries 0 to 4 sit at 10 to 18, and entry 5 at 20 is rejected.
                        if (10+j*2 >= tableLength) {
                            throw new IllegalArgumentException(strings[7]+firstCode+"+"+j+strings[18]+tableLength);
                        }
                        int idx = readUInt16(data,strings[16],offset+10+j*2);
                        // Glyph indices are checked against the glyph count, as in the other
                        // formats.
                        if (idx >= glyphBounds.length) {
                            throw new IllegalArgumentException(strings[17]+Integer.toHexString(j+firstCode)+strings[9]+idx);
                        }
                        if (idx != 0) {
                            // The code for entry j is firstCode + j, so with firstCode 32, entry 1
                            // maps code 33.
                            charToGlyph.put(j+firstCode,new Integer(idx));
                            String glyphStr = (String)glyphMap.get(idx);
                            if (glyphStr == null) glyphStr = "";
                            glyphMap.put(idx,glyphStr+(char)(j+firstCode));
                        }
                    }
                } else {
                    // Any other format rejects the font, even if a later record would have had a
                    // supported one.
                    throw new IllegalArgumentException(strings[14]+format);
                }
                return glyphMap;
            }
        }
        // No record matched, so charToGlyph is untouched and readHeader can try the next kind.
        return null;
    }

    /*
     * Map every used character to the name of its glyph, read from the
     * glyph name table. Returns null if the table version is not supported.
     */
    private Map buildCharMap(byte[] bytes, LongMap glyphNames) throws IllegalArgumentException {
        // The parameter maps a glyph index to its characters, as returned by readCmap; the result
        // maps each Character to a glyph name.
        Map glyphToName = new HashMap();

        /*
         * Check the version number of the table to determine
         * the type of table we have
         */
        int version = readInt16(data,strings[32],0)*1000 + readUInt16(data,strings[32],2);
        if(version==1000) {
            /*
             * Easy Macintosh name table. Glyph numbers
             * correspond directly with MacRoman IDs.
             */
            for(int i=0;i<names.length;i++) {
                // Glyph i takes standard name i directly; glyphs whose index is at or beyond the
                // length of names are never reached by this loop.
                String chars = (String)glyphNames.get(i);
                if(chars != null) {
                    for(int j=0;j<chars.length();j++) {
                        glyphToName.put(new Character(chars.charAt(j)),names[i]);
                    }
                }
            }
        } else if(version==2000) {
            /*
             * PostScript glyph name table.
             */
            int numGlyphs = readUInt16(data,strings[32],32);
            // The largest name index decides how many custom names are read; indices of 258 and
            // above refer to Pascal strings stored after the index array.
            int maxIdx = 0;
            for(int i=0;i<numGlyphs;i++) {
                int n = readUInt16(data,strings[32],34 + i*2);
                if(n > maxIdx)
                    maxIdx = n;
            }
            // Sized to maxIdx, more than the custom names need. Unused slots stay null, which the
            // clash check below tolerates because equals with null is false.
            String[] glyphNameIndexes = new String[maxIdx];
            int[] nameOffsets = new int[maxIdx];
            // Position of the first Pascal string, just past the 34-byte header and the 2-byte
            // indices.
            int sizeofTable = 34 + numGlyphs * 2;
            // Custom index j uses slot j - 258, so reaching the largest index takes maxIdx - 257
            // strings; when maxIdx is below 258, no strings are read.
            for(int i = 0; i < maxIdx-257; i++) {
                // Each string is a length byte followed by that many bytes: a length byte of 5 at
                // p yields bytes p+1 to p+5, and the next string starts at p+6.
                glyphNameIndexes[i] = readString(data,strings[32],sizeofTable + 1, readUInt8(data,strings[32],sizeofTable));
                // Stored as an absolute position in data, so the renaming step can overwrite those
                // bytes directly.
                nameOffsets[i] = sizeofTable + 1 + tableOffset(strings[32]);
                sizeofTable += readUInt8(data,strings[32],sizeofTable)+1;
            }
            for(int i=0; i < numGlyphs; i++) {
                int j = readUInt16(data,strings[32],34+i*2);
                // Indices below 258 name a standard glyph; the others pick the custom string read
                // above.
                String name = j<258 ? names[j] : glyphNameIndexes[j-258];
                String chars = (String)glyphNames.get(i);
                if(chars != null) {
                    Character ch = (Character)charsByName.get(name);
                    // Only custom names longer than one character that charsByName knows are
                    // checked.
                    if(j >= 258 && ch != null && name.length()>1) {
                        /*
                         * A non-standard glyph whose name is the name of a known
                         * character, but which is not mapped from that character,
                         * gets a meaningless name instead.
                         */
                        char c = ch.charValue();
                        boolean badname = false;
                        // The loop stops as soon as one of the glyph's own characters equals the
                        // character the name denotes; in that case the name fits the mapping and
                        // is kept.
                        for(int k=0; !badname && k<chars.length(); k++) {
                            badname = (chars.charAt(k)==c);
                        }
                        // The glyph carries a known character's name, but none of its characters
                        // is that character, so it is given a new name.
                        if(!badname) {
                            String newname;
                            boolean clashesWithExistingGlyph;
                            byte[] newnameb;
                            do {
                                /*
                                 * Generate a random name of upper-case letters
                                 * with the same length as the name to be replaced.
                                 */
                                newnameb = new byte[name.length()];
                                for(int k=0;k<newnameb.length;k++) {
                                    // Math.round of random * 25 gives 0 to 25, so every byte is a
                                    // capital letter, with A and Z about half as likely as the
                                    // others: a draw of 0.42 gives 10.5, which rounds to 11, the
                                    // letter L.
                                    newnameb[k] = (byte)(Math.round(Math.random()*25)+'A');
                                }
                                newname = bytesToString(newnameb);
                                /*
                                 * Make sure we don't clash with any known character
                                 * name or any name already in the font
                                 */
                                clashesWithExistingGlyph = charsByName.containsKey(newname);
                                // A candidate is retried while it equals a known character name or
                                // any custom name in the font.
                                for(int k=0;!clashesWithExistingGlyph && k<glyphNameIndexes.length;k++) {
                                    clashesWithExistingGlyph = newname.equals(glyphNameIndexes[k]);
                                }
                            } while(clashesWithExistingGlyph);
                            // The new name has exactly as many bytes as the old one, so the copy
                            // into data at nameOffsets overwrites it in place without moving later
                            // strings or changing the table length; both full and subset embedding
                            // emit the changed bytes.
                            name = newname;
                            /*
                             * Finally, overwrite the name in the current font data
                             */
                            System.arraycopy(newnameb,0,data,nameOffsets[j-258],newnameb.length);
                        }
                    }
                    // Every character of the glyph gets the final name, whether or not it was
                    // replaced.
                    for(int k=0;k<chars.length();k++) {
                        glyphToName.put(new Character(chars.charAt(k)),name);
                    }
                }
            }
        } else if(version==2500) {
            int numberOfGlyphs = readUInt16(data,strings[30],4);
            for(int i=0;i<names.length;i++) {
                // Version 2500 stores one signed byte per glyph from offset 34, and that byte is
                // added to the glyph number to pick a standard name: glyph 10 with byte -2 takes
                // names[8].
                byte n = data[tableOffset(strings[32])+34+i];
                String chars = (String)glyphNames.get(i);
                if(chars != null) {
                    for(int j=0;j<chars.length();j++) {
                        try {
                            glyphToName.put(new Character(chars.charAt(j)),names[i+n]);
                        } catch(ArrayIndexOutOfBoundsException e) {
                            // A sum outside names is reported with the offset and the glyph
                            // instead of letting the array exception escape.
                            throw new IllegalArgumentException(strings[51]+n+strings[53]+i);
                        }
                    }
                }
            }
            
        } else
            return null;

        /*
         * Post-collation. If some characters mapped to nonexistant glyphs, remove them
         */
        if(glyphToName.size() != charToGlyph.size()) {
            // Pruning runs only when the two maps differ in size. It removes from charToGlyph
            // every character that has no name, so later lookups for it give glyph 0 and hasChar
            // answers false.
            long[] chars = charToGlyph.keyArray();
            for(int i=0;i<chars.length;i++) {
                char c = (char)chars[i];
                charToGlyph.get(c);
                if(glyphToName.get(new Character(c)) == null) {
                    // The warning for each removed character is silenced by either of two system
                    // properties; strings[1] also silences the embedding warning in
                    // writeFontStream.
                    if(System.getProperty(strings[1])==null && System.getProperty(strings[49])==null) {
                        System.err.println(strings[52]+Integer.toHexString(c)+strings[50]);
                    }
                    charToGlyph.remove(c);
                }
            }
        }
        return glyphToName;
    }

    /*
     * Read the font names from the name table, using the Macintosh Roman
     * and the Microsoft Unicode English entries
     */
    private void readNames(byte[] bytes) {
        // The record count is at offset 2 and the start of string storage at offset 4 of table
        // strings[36].
        int numberNames = readUInt16(data,strings[36],2);
        int stringsOffset = readUInt16(data,strings[36],4);
        fontName = null;
        fullName = null;
        for(int i=0;i<numberNames;i++) {
            // Each record is 12 bytes, starting at offset 6: platform, encoding, language, name
            // id, length and offset. For i = 1 the platform is read at 18.
            int platformID = readUInt16(data,strings[36],6+i*12);
            int encodingID = readUInt16(data,strings[36],8+i*12);
            int languageID = readUInt16(data,strings[36],10+i*12);
            int nameID = readUInt16(data,strings[36],12+i*12);
            int length = readUInt16(data,strings[36],14+i*12);
            int offset = readUInt16(data,strings[36],16+i*12);
            // The string's offset is relative to the storage start, which is itself relative to
            // the table.
            String name = readString(data,strings[36],stringsOffset+offset,length);
            int requiredLanguage = (flagI ? 4 : 6);
            // Only Macintosh Roman records with language 0, and Windows Unicode records whose
            // language has low byte 9 (0x0409, 0x0809 and so on), are used.
            if((platformID==1 && encodingID==0 && languageID==0)
            || (platformID==3 && encodingID==1 && (languageID&0xFF)==9)) {
                // We'll get rid of non UNI-ASCII chars later
                if(platformID==3 && encodingID==1) {
                    // Windows strings use two bytes per character, big-endian. Each pair from
                    // readString is combined as high and low byte, so 0x00 0x41 becomes 'A', and
                    // an odd trailing byte is dropped.
                    StringBuffer sb = new StringBuffer(name.length()/2);
                    for(int j=0;j<name.length()-1;j+=2)
                        sb.append((char)((name.charAt(j)<<8)+ name.charAt(j+1)));
                    name=sb.toString();
                }
                // The first accepted record with name id 4 wins; later ones are ignored.
                if (nameID == 4 && fullName==null) {
                    fullName = name;
                }
                // Likewise, the first accepted record with name id 6 sets fontName.
                if (nameID == 6 && fontName==null) {
                    fontName = name;
                }
            }
        }
        // Only fullName is filtered; fontName is kept as read.
        if(fullName != null) // get to only printable US-ASCII chars
            for(int j=0;j<fullName.length();j++) {
                char c = fullName.charAt(j);
                // Drops spaces, control characters, non-ASCII characters and '#', '(', ')' and
                // '/'. The j-- re-examines the position the next character has moved into, so "My
                // Font(1)" becomes "MyFont1".
                if(c<0x21 || c>0x7E || c==0x23 || c==0x28 || c==0x29 || c==0x2f) {
                    fullName = fullName.substring(0,j)+fullName.substring(j+1);
                    j--;
                }
            }
        // Each missing name falls back to the other, and with neither present both take the
        // default from strings[54], so both are non-null afterwards. A fontName copied from
        // fullName is already filtered, while a fullName copied from fontName is not.
        if(fullName == null && fontName != null)
            fullName = fontName;
        if(fullName != null && fontName == null)
            fontName = fullName;
        if(fullName == null && fontName == null)
            fullName = fontName = strings[54];
    }

    /*
     * Read the glyph widths and store them in the given short[] array.
     * Any glyphs missing in this table are given the width of the last
     * entry in the table
     */
    private void readGlyphWidths(byte[] data, int unitsPerEm, short[] glyphWidths) {
        // Number of width entries, at offset 34 of table strings[23]. A count larger than the
        // array throws ArrayIndexOutOfBoundsException.
        int numGlyphs = readUInt16(data,strings[23],34);
        for(int i=0;i<numGlyphs;i++) {
            // Each entry in table strings[25] is 4 bytes, with the advance in the first two: 1229
            // with 2048 units per em gives 1229000 / 2048 = 600.
            glyphWidths[i] = (short)(readInt16(data,strings[25],i * 4)*1000/unitsPerEm);
        }
        // Glyphs past the last entry repeat the last width. With a count of 0 this reads index -1
        // and throws.
        for(int i=numGlyphs;i<glyphWidths.length;i++) {
            glyphWidths[i]=glyphWidths[numGlyphs-1];
        }
        /*
         * The glyphs of these characters, and glyph zero (.notdef), get no width
         */
        for(int i=0;i<strings[48].length();i++) {
            // Each character in strings[48] that maps to a real glyph gets width 0. This relies on
            // buildCharMap having already pruned charToGlyph.
            int glyph=getGlyphIndex(strings[48].charAt(i));
            if(glyph != 0)
                glyphWidths[glyph] = 0;
        }
        // Glyph 0 is zeroed last, so no value from the table survives for it.
        glyphWidths[0] = 0;
    }

    /*
     * Read the width of each range of glyphs into glyphWidths, keyed
     * on (first << 16) + last
     */
    private void readWidthMap(byte[] data,int unitsPerEm,LongMap glyphWidths) {
        // Subtable count at offset 2 of table strings[6]; the subtables start at offset 4.
        int nS = readUInt16(data,strings[6],2);
        int offset = 4;
        for(int i=0;i<nS;i++) {
            // The 16-bit value at offset + 2 is the subtable length, used to step to the next
            // subtable.
            int ngroup = readUInt16(data,strings[6],offset+2);
            int seqindx = readUInt16(data,strings[6],offset+4);
            // Only subtables whose 16-bit value at offset + 4 has a zero high byte are read; the
            // others are skipped by their length.
            if (seqindx>>8 == 0) {
                // Pair count at offset + 6, followed by 6-byte entries from offset + 8: two
                // unsigned glyph ids and a signed value.
                int ngroups = readUInt16(data,strings[6],offset+6);
                for(int j=0;j<ngroups;j++) {
                    int startc = readUInt16(data,strings[6],offset+8+j*6);
                    int endc = readUInt16(data,strings[6],offset+10+j*6);
                    int startg = readInt16(data,strings[6],offset+12+j*6);
                    // The key (first << 16) + second matches what getKerning looks up: glyphs 36
                    // and 57 give 2359353. The value -150 with 2048 units per em is stored as -73.
                    glyphWidths.put((startc<<16)+endc,new Integer(startg*1000/unitsPerEm));
                }
            }
            // A subtable length of 0 leaves offset unchanged, so the same subtable is read again
            // on the next pass.
            offset += ngroup;
        }
    }

    /*
     * Read the bounding box of every glyph from the glyf table into
     * glyphBounds, and return the bounding box of the whole font.
     */
    private PdfArray readBBox(byte[] data, int unitsPerEm) {
        // All four extremes start at 0, so the returned box always contains the origin.
        int xmin=0,xmax=0,ymin=0,ymax=0;
        // Holds the start of table strings[34] within data, used to spot a location that points at
        // the end of the file.
        int indexToLocFormat = tableOffset(strings[34]);
        for(int i=0;i<glyphBounds.length;i++) {
            int offset = getLocaOffset(i);
            // A glyph whose location, added to the table start, lands exactly at the end of data
            // ends the scan: an all-zero box is returned, and the rows for this glyph and all
            // later ones stay null.
            if(offset + indexToLocFormat == data.length) {
                return new PdfArray(0.0F,0.0F,0.0F,0.0F);
            }
            // The four signed values at offsets 2, 4, 6 and 8 of each glyph record, after its
            // 16-bit contour count.
            int xmi = readInt16(data,strings[34],offset + 2);
            int xma = readInt16(data,strings[34],offset + 4);
            int ymi = readInt16(data,strings[34],offset + 6);
            int yma = readInt16(data,strings[34],offset + 8);
            xmin = Math.min(xmin, xmi);
            ymin = Math.min(ymin, xma);
            xmax = Math.max(xmax, ymi);
            ymax = Math.max(ymax, yma);
            // Every row is allocated, but glyph 0 keeps zeros, so lookups for unmapped characters
            // report empty bounds.
            glyphBounds[i] = new short[4];
            if(i>0) {
                // Scaled to thousandths of an em with truncation: 1434 with 2048 units gives 700.
                glyphBounds[i][0] = (short)(xmi*1000/unitsPerEm);
                glyphBounds[i][1] = (short)(xma*1000/unitsPerEm);
                glyphBounds[i][2] = (short)(ymi*1000/unitsPerEm);
                glyphBounds[i][3] = (short)(yma*1000/unitsPerEm);
            }
        }
        // The extremes are scaled with the same integer division before being handed to PdfArray.
        return new PdfArray(xmin * 1000 / unitsPerEm, ymin*1000/unitsPerEm,
                                    xmax * 1000 / unitsPerEm, ymax * 1000/unitsPerEm);
    }

    /*
     * Produce a subset from this font including only the glyphs requested.
     */
    private byte[] buildSubset(LongMap glyphs) {
        // Tables kept in the subset; any directory entry whose tag is not in this list is dropped.
        String[] tagsToKeep = {strings[27],strings[16],
                                 strings[33],strings[24],strings[31],strings[23],
                                 strings[25],strings[26],strings[30],strings[36],
                                 strings[32],strings[35],strings[28],strings[34]};
        String[] tagName = new String[tagsToKeep.length];
        int[] tagOffset = new int[tagsToKeep.length];
        int[] tagLength = new int[tagsToKeep.length];
        int[] tagCheckSum = new int[tagsToKeep.length];
        int numTables = 0;
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        int ntag = readUInt16(data,"",4);
        // The first pass counts the kept directory entries; setting j past the end stops the inner
        // search once a tag matches.
        for(int i=0;i<ntag;i++) {
            String tag = PDFObject.bytesToString(data, i*16 + 12, 4);
            for(int j=0;j<tagsToKeep.length;j++)
                if(tagsToKeep[j].equals(tag)) {
                    numTables++;
                    j = tagsToKeep.length;
                }
        }
        // The first four header bytes are copied unchanged.
        out.write(data,0,4);
        // The count written is the number of kept tables, not the original count.
        writeShort(out,numTables); // number of tables
        // The next six header bytes are copied unchanged from the original.
        out.write(data, 6, 6); // searchRange,entrySelector, rangeShift
        // Fill the rest in later
        for(int i=0;i<numTables;i++)
            out.write(data,0,16);
        // Placeholder bytes for the directory have been written. The target length rounds the size
        // up to a multiple of four, so 157 bytes would need (4 - 1) % 4 = 3 more and 156 would
        // need none.
        out.setLength(out.size()+(4-out.size()%4)%4);
        int j=0;
        // The second pass copies each kept table in directory order, recording its checksum,
        // length and new position; j counts the tables written.
        for(int i=0;i<ntag;i++) {
            String tag = PDFObject.bytesToString(data, i*16 + 12, 4);
            for(int k=0;k<tagsToKeep.length;k++) {
                if(tagsToKeep[k].equals(tag)) {
                    tagName[j]=tag;
                    // Read relative to the header key: bytes 16, 20 and 24 from the start of entry
                    // i's 16-byte slot at 12 hold the checksum, offset and length.
                    tagCheckSum[j]=readUInt32(data,"",i*16 + 16);
                    tagLength[j]=readUInt32(data,"",i*16 + 24);
                    // The output position before the copy becomes the table's offset in the new
                    // directory.
                    tagOffset[j]=out.tell();
                    int offset=readUInt32(data,"",i*16+20);
                    out.write(data,offset,tagLength[j]);
                    // Each table is padded to a four-byte boundary before the next one begins.
                    out.setLength(out.size()+(4-out.size()%4)%4);
                    j++;
                    k=tagsToKeep.length;
                }
            }
        }
        // Glyph count from table strings[30]; it bounds the blanking loop.
        int nglyphs = readUInt16(data,strings[30],4);
        int locaOffset=0,locaLength=0,locaPos=0;
        // Back to the first directory slot, overwriting the placeholders rather than inserting new
        // bytes.
        out.seek(12);
        out.setOverwriteMode();
        // Write out the overview fields to the tag listing
        for(int i=0;i<j;i++) {
            // The output offset, directory slot and length of table strings[34] are kept for
            // blanking and for its checksum.
            if(tagName[i].equals(strings[34])) {
                locaOffset = tagOffset[i];
                locaPos = out.tell();
                locaLength = tagLength[i];
            }
            // Each entry is tag, checksum, offset and length, four bytes each and 16 bytes in all.
            // The checksums are the original ones until the one below is recomputed.
            out.write(PDFObject.toBytes(tagName[i]));
            writeInt(out,tagCheckSum[i]);
            writeInt(out,tagOffset[i]);
            writeInt(out,tagLength[i]);
        }
        // Without table strings[34] in the output there is nothing to blank, so the subset is
        // refused.
        if(locaOffset == 0)
            throw new IllegalArgumentException(strings[29]);

        // Both directions are checked, so a pair is kept together whichever of its glyphs was
        // requested.
        for(int i=0;i<charRanges.length;i++) { // Force all characters in a range
            if(glyphs.get(getGlyphIndex(charRanges[i][0]))!=null)
                        glyphs.put(getGlyphIndex(charRanges[i][1]), PDFObject.MARKER);
            else if(glyphs.get(getGlyphIndex(charRanges[i][1]))!=null)
                        glyphs.put(getGlyphIndex(charRanges[i][0]), PDFObject.MARKER);
        }
        // Each requested glyph is examined to find compound glyphs, whose components must also be
        // kept.
        long[] keys = glyphs.keyArray();
        for(int i=0;i<keys.length;i++) {
            int offset = getLocaOffset((int)keys[i]);
            // The contour count is the first signed 16-bit value of the glyph record; adding 10
            // skips it and the four bound values.
            int numContours = readInt16(data,strings[34],offset);
            offset += 10;
            // negative means compound
            if(numContours<0) {
                int flags;
                do {
                    flags = readUInt16(data,strings[34],offset);
                    int glyph = readUInt16(data,strings[34],offset+2);
                    // Each component glyph is added with the shared marker value; only its
                    // presence in the map matters.
                    glyphs.put(glyph,PDFObject.MARKER);
                    // Flags and glyph index take 4 bytes, plus 4 for the arguments when bit 0 is
                    // set or 2 otherwise, so flags 0x0021 advance 8 bytes. Then 2, 4 or 8 more are
                    // added for a scale, depending on which scale bit is found first.
                    offset += ((flags&1)!=0?4:2)+4; // ARGS_ARE_WORDS=1
                    if((flags&8)!=0)
                        offset+=2; // WE_HAVE_A_SCALE = 8
                    else if((flags&0x40)!=0)
                        offset+=4; // WE_HAVE_AN_X_AND_Y_SCALE = 0x40
                    else if((flags&0x80)!=0)
                        offset+=8; // WE_HAVE_A_TWO_BY_TWO = 0x80
                } while((flags&0x20)!=0); // MORE_COMPONENTS = 0x20
            }
        }
        // Blank out the data of every glyph that is not used
        for(int i=0;i<nglyphs;i++) {
            // A glyph not in the map has its data overwritten with zeros in the output, while the
            // location table keeps its offsets, so no other glyph moves.
            if(glyphs.get(i)==null) {
                int thisLoca = getLocaOffset(i);
                int nextLoca = getLocaOffset(i+1);
                // Locations come from the original table: with 100 and 140 the write covers 39
                // bytes from locaOffset + 100, and a negative size, as for an empty glyph sharing
                // its location, writes nothing.
                int size = nextLoca - thisLoca - 1;
                out.seek(locaOffset + thisLoca);
                byte[] blank = new byte[size<0?0:size];
                Arrays.fill(blank,(byte)0);
                out.write(blank);
            }
        }
        // The slot's checksum field is four bytes past its tag, and it is rewritten from the
        // blanked table in the output.
        out.seek(locaPos+4);
        writeInt(out, tableChecksum(out, locaOffset, locaLength));
        // The returned bytes are the whole rebuilt file.
        return out.toByteArray();
    }

    /**
     * Four bytes, most significant first.
     */
    private void writeInt(SeekableByteArrayOutputStream out, int c) {
        out.write((c>>24)&0xFF);
        out.write((c>>16)&0xFF);
        out.write((c>>8)&0xFF);
        out.write(c&0xFF);
    }
    /**
     * Two bytes, most significant first.
     */
    private void writeShort(SeekableByteArrayOutputStream out, int c) {
        out.write((c>>8)&0xFF);
        out.write(c&0xFF);
    }

    /**
     * Sums the table as big-endian 32-bit words, with each byte shifted by 24, 16, 8 or 0
     * according to its position within its word; when the length is not a multiple of four, the
     * missing bytes count as zero. Bytes 01 02 03 04 05 sum to 0x01020304 + 0x05000000 =
     * 0x06020304.
     */
    private int tableChecksum(SeekableByteArrayOutputStream out, int offset,int length) {
        long result = 0;
        byte[] x = out.getUnderlyingByteArray();
        for(int i=offset;i<offset+length;i++) {
            result += (long)(x[i]&0xFF)<<(24-8*((i-offset)&3));
        }
        // The long sum is cut to its low 32 bits, which gives the total modulo 2^32.
        return (int)result;
    }

    /*
     * Encrypt/decrypt a string of characters
     */
    private static char[] xorChars(String s) {
        // Only a one-character string is changed, by XOR with 61; longer strings pass through as
        // their chars.
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] = (char)(chars[0]^61);
        return chars;
    }
    /**
     * Each char is XORed with a key char chosen by its position modulo 5, and the result is
     * interned. It runs while the static fields are being built, so it must not depend on any of
     * them.
     */
    private static String decryptString(char[] chars) {
        for(int i = 0,j = chars.length;j > i;i++) {
            chars[i] = (char)(chars[i]^(i%5==0?'m':i%5==1?'(':i%5==2?'`':i%5==3?'~':'='));
        }
        return (new String(chars)).intern();
    }
}

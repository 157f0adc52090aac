/*
 * Maps characters to single-byte glyph codes for PDF text and back again, using code-indexed
 * tables of glyph names. The static block loads two character-to-glyph-name maps from resource
 * bundles and inverts one of them into glyphNames. Each instance starts from one name table
 * (baseNames) and one character map. encodeChar turns a character into a glyph name and then into
 * a code; when the name has no code, it allocates one in a private copy of the table. decodeBytes,
 * getCharTable and getMapping go the other way. After encoding, updateDifferences compares the
 * working table with the base table and sets the target to a base name, a dictionary holding a
 * differences array, or PDFObject.NULL.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * An encoding where each byte code stands for a glyph by name.
 */
final class GlyphEncoding extends TextEncoder {

    /**
     * When non-null, getMapping returns this map instead of building a new one.
     */
    private ToUnicodeCMap cachedEncoding;
    /**
     * Glyph name to code, stored as the shared Byte from byteCache. The constructor fills it for
     * each name that resolves to a nonzero character, and assignName keeps it in step with names
     * so that each name points at one code.
     */
    private final Map/*<String,Byte>*/ nameToCode;
    /**
     * Glyph name to character, used by lookupChar. It is the shared glyphNames map when the
     * character map is null or standardEncoding; otherwise it is the inverse of the character map
     * or the map passed in.
     */
    private final Map/*<String,Character>*/ charByName;
    /**
     * Character to glyph name, read by nameForChar. When it is null, nameForChar falls back to
     * standardEncoding and lookupChar also accepts the prefixed four-digit hex name form.
     */
    private final LongMap/*<Character,String>*/ charToName; // May be null for StandardEncoding
    /**
     * names starts as the same array as baseNames. assignName swaps in a copy on the first change,
     * so names != baseNames means some codes differ from the base. Several methods rely on this
     * reference test.
     */
    private String[] baseNames, names;
    /**
     * Bit per code that encodeChar has written, indexed 0 to 255 as unsigned values.
     * getCharTable(true) filters on it, and allocateCode's second pass only takes codes whose bit
     * is clear.
     */
    private BitSet usedCodes = new BitSet(256);
    /**
     * Built up over time: the constructor may store a base table name under labels[3], and
     * updateDifferences stores the differences array under labels[9] before passing the dictionary
     * to setTarget.
     */
    private PDFDictionary commands = new PDFDictionary(labels[2]);

    /**
     * Character-to-glyph-name maps built once in the static block from two resource bundles;
     * standardEncoding also serves as the fallback when an instance has no character map.
     */
    static final LongMap standardEncoding, symbolEncoding;
    /**
     * Inverse of standardEncoding (glyph name to Character), leaving out the characters listed in
     * the exclusion string in the static block; it is unmodifiable and shared by every instance
     * that uses the standard fallback.
     */
    private static final Map/*<String,Character>*/ glyphNames;
    /**
     * One Byte per value 0 to 255, filled in the static block, so that nameToCode reuses
     * instances; the index is the unsigned code.
     */
    private static final Byte[] byteCache = new Byte[256];

    /**
     * Constant strings addressed by index: some serve as PDF names and dictionary keys (0 to 4 and
     * 9), one is the prefix of the hex glyph-name form (5), some are message parts (6 to 8, 13,
     * 14), and some are system property names that silence warnings (10 to 12).
     */
    private static String[] labels = { xorDecode(xorChars("")), xorDecode(xorChars("")),
				 xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
				 xorDecode(xorChars("")), xorDecode(xorChars("")),
				 xorDecode(xorChars("")),
				 xorDecode(xorChars("")), xorDecode(xorChars("")),
				 xorDecode(xorChars("")),
				 xorDecode(xorChars("")),
				 xorDecode(xorChars("")),
				 xorDecode(xorChars("")),
				 xorDecode(xorChars("")) };

    /**
     * Code-indexed glyph names, where a null entry means the code has no glyph and an empty string
     * is skipped by the constructor's length check. The constructor reads indices 0 to 255, and
     * the array's identity (==) selects the labels[0] base entry.
     */
    static final String[] standardNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	null, xorDecode(xorChars("")), null, null, xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };
    
    /**
     * Same layout as standardNames; passing this exact array to the constructor stores labels[1]
     * as the base entry.
     */
    static final String[] symbolNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, xorDecode(xorChars("")), null, null, xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	null, null, null, null, xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, xorDecode(xorChars("")), null, null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars(""))
    };
    
    /**
     * Code-indexed name table like the others, but it is not one of the arrays the constructor
     * matches by identity, so it sets no base entry in commands.
     */
    static final String[] zapfNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null
    };

    /**
     * Passing this exact array to the constructor stores labels[4] as the base entry.
     */
    static final String[] winAnsiNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, null, null, xorDecode(xorChars("")), null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, null, xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")), null, null,
	xorDecode(xorChars("")), null, null, xorDecode(xorChars("")), xorDecode(xorChars("")),
	null, null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	null, null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };
    
    /**
     * The constructor copies this table before blanking an entry, but it selects no base entry for
     * it, so without differences updateDifferences sets PDFObject.NULL.
     */
    static final String[] macRomanNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, xorDecode(xorChars("")), null, xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, xorDecode(xorChars("")),
	null, xorDecode(xorChars("")), null, null, null, null, xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, null, null, null, null, xorDecode(xorChars("")), null, null,
	null, xorDecode(xorChars("")), null, null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null, null, null, null
    };

    /**
     * Code-indexed glyph names in the same layout, read through names[code & 0xff] like any other
     * base table.
     */
    static final String[] pdfDocNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), null
    };


    private static final String[] expertNames = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	"", xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	null, xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
	xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };

    static {
	/*
	 * Builds a character map from a ResourceBundle
	 */
	{
	    // Bundle keys are hex character codes and values are glyph names; a key such as "41"
	    // parses to 65. A key that is not hex throws NumberFormatException here, which fails class
	    // initialisation.
	    ResourceBundle rb = ResourceBundle.getBundle(xorDecode(xorChars("")));
	    Map m = new HashMap(255);
	    Enumeration keys = rb.getKeys();
	    while(keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		String val = rb.getString(key);
		int in = Integer.parseInt(key,16);
		// The cast keeps only the low 16 bits, so codes above 0xFFFF would collide with smaller
		// ones.
		m.put(new Character((char)in), val);
	    }
	    // buildLongMap converts the temporary HashMap into the LongMap form the lookups use.
	    symbolEncoding = buildLongMap(m);
	}

        {
	    // Same parsing as the block above, but this bundle supplies the standard character-to-name
	    // map that glyphNames and the standard fallback depend on.
	    ResourceBundle rb = ResourceBundle.getBundle(xorDecode(xorChars("")));
	    Map m = new HashMap(1500);
	    Enumeration keys = rb.getKeys();
	    while(keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		String val = rb.getString(key);
		int in = Integer.parseInt(key,16);
		m.put(new Character((char)in), val);
	    }
	    standardEncoding = buildLongMap(m);
	}

	{
	    // Inverts standardEncoding into name-to-character. If two characters share a name, the one
	    // that comes later in keyArray wins, because put overwrites the earlier entry.
	    Map m = new HashMap(1500);
	    long[] l = standardEncoding.keyArray();
	    for(int i=0;i<l.length;i++) {
		char c = (char)l[i];
		// Characters found in this string are left out, so their glyph names do not resolve back
		// to them through glyphNames.
		if (xorDecode(xorChars("")).indexOf(c) < 0)
		    m.put(standardEncoding.get(c), new Character(c));
	    }
            glyphNames = Collections.unmodifiableMap(m);
	}
	// (byte)i wraps for i of 128 and above, for example 200 becomes -56; readers recover the code
	// with & 0xff.
	for(int i=0;i<byteCache.length;i++)
	    byteCache[i] = new Byte((byte)i);
    }

    /**
     * Equality is identity of the base table array, not its contents. Two encodings over the same
     * static table are unequal if the constructor gave either one its own blanked copy.
     */
    public boolean equals(Object o) {
	if (o instanceof GlyphEncoding) {
	    GlyphEncoding g = (GlyphEncoding)o;
	    return baseNames == g.baseNames;
	}
	return false;
    }

    /**
     * Create a new GlyphEncoding using a copy of a Map.
     * @param charMap a map from Character objects to glyph names
     */
    GlyphEncoding(Map charMap, String[] baseNames) {
      // A null map gives a null charToName, which selects the standardEncoding fallback and
      // glyphNames.
      this(buildLongMap(charMap), null, baseNames);
    }

    /*
     * Create a new GlyphEncoding using a LongMap.
     *
     * @param charMap a map from characters to glyph names
     */
    GlyphEncoding(LongMap charMap, String[] baseNames) {
      // Passing null for the name map makes the private constructor derive it by inverting
      // charMap.
      this(charMap, null, baseNames);
    }

    /**
     * The order matters: the base entry is chosen while names is still the caller's array,
     * charByName is set before the loop because lookupChar needs it, and only then are codes
     * indexed.
     */
    private GlyphEncoding(LongMap charMap, Map charByName, String[] baseNames) {
	this.charToName = charMap;
	this.baseNames = baseNames;
	names = baseNames;
        // Tests array identity, so only the exact static arrays select a base name; a copied or
        // caller-built table leaves labels[3] unset.
        if (names == symbolNames)
            commands.putEntry(labels[3], new PDFName(labels[1]));
        else if (names == winAnsiNames)
            commands.putEntry(labels[3], new PDFName(labels[4]));
        else if (names == standardNames)
            commands.putEntry(labels[3], new PDFName(labels[0]));
	// Both the null map and the standard map resolve names through the shared glyphNames, which
	// getMapping also tests by identity.
	if (charMap == null || charMap == standardEncoding) {
	    this.charByName = glyphNames;
	} else if (charByName == null) {
	    // Inverts charMap; when two characters map to the same name, the one later in keyArray
	    // order is kept.
	    charByName = new HashMap();
	    long[] l = charMap.keyArray();
	    for(int i=0;i<l.length;i++) {
		char c = (char)l[i];
		String s = (String)charMap.get(c);
		charByName.put(s, new Character(c));
	    }
	    this.charByName = Collections.unmodifiableMap(charByName);
	} else
	    this.charByName = charByName;

	// Indexes each code's name. A name that lookupChar cannot turn into a character is cleared
	// from the table, which frees that code for allocateCode. For example, an unresolvable name at
	// code 65 leaves names[65] null.
	nameToCode = new HashMap(350);
	for(int i=0;i<256;i++) {
	    if (names[i] != null && names[i].length() != 0) {
		if (lookupChar(names[i]) != 0) {
		    nameToCode.put(names[i], byteCache[i]);
		} else {
		    // Before clearing an entry in one of these four shared static tables, the code makes a
		    // private copy so that other instances still see the full table. baseNames and names
		    // become the same new array, so no difference is recorded.
		    if (names == standardNames || names == symbolNames || 
				    names == macRomanNames || names == winAnsiNames) {
			String[] old = names;
			this.baseNames = names = new String[256];
			System.arraycopy(old, 0, names, 0, 256);
		    }
		    names[i] = null;
		}
	    }
	}
    }

    /**
     * Encode a single character, writing the results to an OutputStream.
     * @param c the character to encode
     * @throws CharConversionException if the encoding does not contain a suitable
     * mapping for the requested character
     */
    void encodeChar(char c, OutputStream out) throws CharConversionException, PdfException {
	// Path: character, then glyph name, then code (allocating one if needed). The code is recorded
	// in usedCodes and written as one byte.
	final String name = nameForChar(c);
        if (name != null) {
	    // codeForName returns 0 only when allocateCode finds no free code, and that case is
	    // reported here with the glyph name in the message.
	    final byte b = codeForName(name);
            if (b == 0)
                throw new PdfException(labels[6]+name+labels[8]);
            // & 0xff maps negative bytes back to their code, for example -56 to bit 200.
            usedCodes.set(b & 0xff);
            try {
	        out.write(b);
	    } catch(IOException e) {
	    }
	} else if (isWide()) {
            // A character with no glyph name, including character 0, fails here; the message
            // carries the hex value, so 0x263A gives "263a".
            throw new CharConversionException(labels[7]+Integer.toHexString(c));
	} else {
	    if (c > 32)
		c = 0;
            try {
	        out.write(c);
	    } catch(IOException e) {
	    }
	}
    }

    /**
     * Convert a range of single-byte codes to a String, using this encoding.
     */
    String decodeBytes(byte[] b, int offset, int len) {
	// Each byte is decoded on its own: byte to name through the current names table, then name to
	// character through lookupChar.
	char[] ch = new char[len];
	for(int i=0;i<len;i++) {
	    byte by = b[offset + i];
	    String name = nameForCode(by);
	    if (name == null) {
		// An unnamed code, including code 0, becomes '\0'. The warning is printed unless the
		// labels[10] or labels[12] system property is set.
		if (System.getProperty(labels[10]) == null && System.getProperty(labels[12]) == null)
		    System.err.println(labels[14]+Integer.toHexString(by & 0xff));
		ch[i] = '\0';
	    } else {
		char c = lookupChar(name);
		if (c == 0) {
		    // A known name with no character is warned about unless the labels[10] or labels[11]
		    // property is set. Because by is signed, codes 128 to 255 also pass by <= 32 (0xC8 is
		    // -56) and decode to their own value, 200.
		    if (System.getProperty(labels[10]) == null && System.getProperty(labels[11]) == null)
			System.err.println(labels[13]+name+"");
		    if (by <= 32)
			c = (char)(by & 0xff);
		}
		ch[i] = c;
	    }
	}
	return new String(ch, 0, len);
    }

    /**
     * Publishes the encoding's current state. Codes allocated after this call are not reflected
     * until it is called again.
     */
    void updateDifferences() {
        if (names != baseNames) {
	    // Writes runs in the differences form: a start code followed by consecutive names. If
	    // codes 65, 66 and 70 changed, the array is 65 /name65 /name66 70 /name70. The comparison
	    // is by reference, so only slots that assignName replaced count as changed.
	    PdfArray diffs = new PdfArray(20);
	    // Starting at -2 makes even code 0 start a new run, since 0 != -2 + 1.
	    int last=-2;
	    for(int i=0;i<256;i++) {
		if (baseNames[i] != names[i]) {
		    if (i != last + 1) 
			diffs.add(new PDFNumber(i));
		    diffs.add(new PDFName(names[i]));
		    last = i;
		}
	    }
            commands.putEntry(labels[9], diffs);
	    setTarget(commands);
        } else if (commands.containsKey2(labels[3])) {
	    setTarget(commands.getString(labels[3]));
	} else
	    setTarget(PDFObject.NULL);
    }

    ToUnicodeCMap getMapping() {
      if(cachedEncoding != null)
        return cachedEncoding;
      
      // Returns null for encodings that use the standard fallback.
      if(charByName == glyphNames) {
        return null;
      }
        
      LongMap map = new SparseArray();
      // Covers codes 0 to 254. Since nameForCode(0) is null, a named code 0 would map to '\0'.
      for(int i=0;i<255;++i) {
        if(names[i] == null )
          continue;
        else {
          int index = i;
          map.put(index, new Character(lookupChar(nameForCode(index))));
        }
      }

      return new ToUnicodeCMap(map);
    }


    /**
     * Because this returns true, codeForName allocates codes for unknown names and encodeChar
     * throws instead of writing the raw character.
     */
    boolean isWide() {
	return true;
    }

    /**
     * Resolves a glyph name without an instance: glyphNames first, then the 7-character form
     * starting with labels[5], whose last four characters are parsed as hex. A name ending in
     * "00E9" gives 0xE9. Null, unknown or non-hex names give '\0'.
     */
    static char nameToChar(String name) {
      if(name == null)
        return '\0';
             
      Character result = (Character)glyphNames.get(name);
      if ((result == null) && name.startsWith(labels[5]) && name.length() == 7) {
        try {
          result = new Character((char)Integer.parseInt(name.substring(3), 16));
        } catch (NumberFormatException e) {
          // Ignore
        }
      }
      return (result == null) ? '\0' : result.charValue();
    }
    
    /**
     * Builds a 256-entry code-to-character table. With used true, codes never written by
     * encodeChar stay '\0'; entry 0 is always '\0' because code 0 has no name.
     */
    char[] getCharTable(boolean used) {
	char[] table = new char[256];
	for(int i=0; i<table.length; i++)
	    if (!used || usedCodes.get(i))
		table[i] = lookupChar(nameForCode(i));
	return table;
    }

    /**
     * Same resolution as nameToChar but through this instance's charByName. The hex fallback only
     * applies in the standard-fallback case, where charToName is null.
     */
    char lookupChar(String name) {
      if (name == null)
        return '\0';
      
      Character result = (Character)charByName.get(name);
      if ((result == null) && (charToName == null) && name.startsWith(labels[5]) && name.length() == 7) {
        try { 
          result = new Character((char)Integer.parseInt(name.substring(3), 16));
        } catch (NumberFormatException e) {
          // Ignore
        }
      }
      return (result == null) ? '\0' : result.charValue();
    }

    /**
     * Character 0 never has a name, so encodeChar rejects it.
     */
    private String nameForChar(char c) {
      if (c == 0)
        return null;
      if (charToName == null)
        return (String)standardEncoding.get(c);
      return (String)charToName.get(c);
    }

    /**
     * Looks up an existing code first; a missing name gets a fresh code, and 0 signals that none
     * was available.
     */
    private byte codeForName(String name) {
      Byte b = (Byte)nameToCode.get(name);
      if (b == null) {
        if (isWide()) {
          return allocateCode(name);
        } else {
          return 0;
        }
      }
      return b.byteValue();
    }

    /**
     * Code 0 is never named, and & 0xff turns a signed byte such as -56 into index 200.
     */
    private String nameForCode(int code) {
      if (code == 0)
        return null;
      return names[code & 0xff];
    }

    /*
     * Picks a code for the name: first a free code, starting at 32 and wrapping
     * round to 1, then any code not yet written, counting down from 255.
     */
    private byte allocateCode(String name) {
      // x runs 32, 33, ... 255 (i = 223), then wraps to 1 (i = 224) and ends at 31 (i = 254),
      // visiting each code from 1 to 255 once and never 0.
      for(int i=0;i<255;i++) {
        int x = ((i+31) % 255) + 1;
	if (nameForCode(x) == null)
          return assignName(x, name);
      }
      // Second pass: reuses the highest code not yet written, even if it holds a name, and
      // assignName drops that name's mapping. It returns 0 when all 255 codes have been written.
      for(int i=255;i>0;i--) {
	if (!usedCodes.get(i))
          return assignName(i, name);
      }
      return 0;
    }

    /**
     * Copy-on-write: the first change copies baseNames into names, so the base table stays intact
     * for updateDifferences and equals.
     */
    private byte assignName(int x, String name) {
      if (names == baseNames) {
	names = new String[baseNames.length];
	System.arraycopy(baseNames, 0, names, 0, names.length);
      }
      // Evicts the name currently at code x so that nameToCode no longer points at a slot that now
      // holds another name.
      String old = names[x];
      if (old != null)
        nameToCode.remove(old);
      // If the name already had another code, that slot is cleared so that each name occupies one
      // code.
      Byte existingCode = (Byte)nameToCode.get(name);
      if (existingCode != null)
        names[existingCode.byteValue() & 0xff] = null;
      nameToCode.put(name, byteCache[x]);
      names[x] = name;
      // The cast wraps codes of 128 and above, for example 200 becomes -56; callers mask with &
      // 0xff.
      return (byte)x;
    }

    /**
     * Null in gives null out, which callers treat as the standard fallback. Keys must be Character
     * and values String, or the casts throw ClassCastException. The entries are collected into a
     * ClosableBinaryHeap, whose closed clone is returned as the LongMap.
     */
    private static final LongMap buildLongMap(Map m) {
	if (m == null)
	    return null;
        ClosableBinaryHeap s = new ClosableBinaryHeap();
        Iterator it = m.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
	    s.put(((Character)e.getKey()).charValue(), (String)e.getValue());
        }
        return s.getClosedClone();
    }

    // Simple code to xor all the strings above
    private static char[] xorChars(String input) {
	// A one-character input gets an extra XOR with 37 here. Combined with xorDecode's key 44 at
	// index 0, the net effect on that character is XOR with 9 (37 ^ 44).
	char [] charArray = input.toCharArray();
	if (charArray.length == 1) {
	    // Handle single character symbols.
	    charArray[0] ^= 37;
	} 
	return charArray;
    }

    /**
     * Works in place on the array. The key cycles with i % 5, so index 7 uses 55 and index 4 uses
     * 37.
     */
    private static String xorDecode(char[] data) {
	int length = data.length;
	for(int i = 0 ; i < length ; i++) {
	    char op = data[i];
	    int xor;
	    switch(i % 5) {
		case 0:
		    xor = 44;
		    break;
		case 1:
		    xor = 108;
		    break;
		case 2:
		    xor = 55;
		    break;
		case 3:
		    xor = 18;
		    break;
		default:
		    xor = 37;
		    break;
	    }
	    data[i] = (char)(op ^ xor);
	}
	// intern makes equal results share one String instance.
	return new String(data).intern();
    }
}

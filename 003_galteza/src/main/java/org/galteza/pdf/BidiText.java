/*
 * Holds one line of laid-out text as parallel per-character lists of code, bidi type, embedding
 * level, style and action, and turns its logical order into display order for mixed left-to-right
 * and right-to-left scripts. Text enters through append, which also records widths, spaces,
 * ignorable characters and which bidi types occur. bidi builds the order arrays, then runs
 * explicit-level resolution, weak and neutral type resolution, level increments and run reversal.
 * Callers then loop over nextBlock, reading each block's string, style, link and width, and call
 * clear before the next line. The order arrays are built once, from the length at that time, and
 * are only dropped by clear, so all appends must come before the first fix, nextBlock or bidi
 * call.
 */
package org.galteza.pdf;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.galteza.util.LongList;
import org.galteza.util.SparseArray;

final class BidiText {

    /**
     * Starts with room for 40 characters; the lists grow past that as text is appended.
     */
    public BidiText() {
	this(40);
    }

    /**
     * size is only the starting capacity of each parallel list, not a limit on line length.
     */
    public BidiText(final int size) {
	chars = new LongList(size);
	types = new LongList(size);
	levels = new LongList(size);
	styles = new ArrayList(size);
	runWidths = new SparseArray();
	actions = new ArrayList(size);
	typesPresent = new BitSet(20);
    }

    /**
     * Clear the BidiText and reset it for the next line
     */
    public void clear() {
	chars.clear();
	types.clear();
	levels.clear();
	styles.clear();
	actions.clear();
	runWidths.clear();
	typesPresent = new BitSet(20);
	// With no current style, the first append of the next line starts a new width run at index 0.
	currentStyle = null;
	blockStyle = null;
	currentAction = null;
	blockAction = null;
	blockString = null;
	// Dropping the order arrays makes the next fix, nextBlock or bidi call rebuild them as an
	// identity mapping for the new line.
	order = null;
	reverseOrder = null;
	lineWidth = 0;
	ignoredCount = 0;
	runStart = 0;
	spaceCount = 0;
	length = 0;
	blockEnd = 0;
	blockStart = 0;
    }

    /**
     * Adds one entry per character to every parallel list, so index i means the same character in
     * all of them; types and levels start at 0 and are only filled in by bidi. width is the
     * measured width of the whole string and is added to both the current run and the line total.
     */
    public void append(final String string, final float width, final PDFStyle style, PDFAction action) {
	final int l = string.length();
	if (l == 0) return;
	for (int i = 0; i < l; i++) {
	    types.add(0);
	    levels.add(0);
	    styles.add(style);
	    actions.add(action);
	    char c = string.charAt(i);
	    // Characters missing from the bidi table count as type 0 here and in bidi.
	    Byte b = (Byte)bidiTypes.get((long)c);
	    chars.add((int)c);
	    // Both the ordinary space and the no-break space count toward getLineNumSpaces.
	    if (c==' ' || c=='\240') spaceCount++;
	    if (PDFFont.isIgnorable(c)) ignoredCount++;
	    typesPresent.set((b == null) ? 0 : b.intValue());
	}
	// A run is a stretch of consecutive appends sharing the same style and action objects,
	// compared by identity; a change starts a new run at the current length with a zero running
	// width.
	if (style != currentStyle || action != currentAction) {
	    runStart = length;
	    currentStyle = style;
	    currentAction = action;
	    currentRunWidth = 0;
	}
	currentRunWidth += width;
	// The key packs the run start above 16 bits and the run end below them. Appending "ab" at
	// width 10 and then "cd" at width 6 with the same style stores 10 under key 2 and 16 under key
	// 4, so a block covering 0..4 can reuse 16 without measuring.
	runWidths.set(runStart * 0x10000 + length + l, new Float(currentRunWidth));
	length += l;
	lineWidth += width;
    }

    /**
     * Kerning only applies when the next string continues the current run, since a different style
     * or action means a different font or link. It reads the last appended character and the first
     * character of nextstring, so both must exist.
     */
    public float adjustTextForKerning(String nextstring, PDFStyle style, PDFAction action) {
	float adjust = 0;
	if (currentStyle == style && currentAction == action) {
	    char firstchar = (char)(int)chars.get(chars.size() - 1);
	    char secondchar = nextstring.charAt(0);
	    // The font's adjustment is taken as thousandths of the font size, so a value of 50 at size
	    // 12 gives 0.6.
	    adjust = style.getFont().adjustWidth(firstchar, secondchar, 0) * style.getFontSize() / 1000f;
	}
	return adjust;
    }

    /**
     * Removes the character from all five parallel lists together to keep them aligned. It leaves
     * the order arrays, run widths and space and ignored counts unchanged.
     */
    public void deleteChar(int index) {
	chars.remove(index);
	types.remove(index);
	levels.remove(index);
	styles.remove(index);
	actions.remove(index);
	length--;
    }

    public char getChar(int index) {
	return (char)(int)chars.get(index);
    }

    public void setChar(int index, char c) {
	chars.set(index, (int)c);
    }

    public int getLevel(int index) {
	return (int)levels.get(index);
    }

    public void setLevel(int index, int i) {
	levels.set(index, (int)i);
    }

    public int getType(int index) {
	return (int)types.get(index);
    }

    public void setType(int index, int i) {
	types.set(index, (int)i);
    }

    /**
     * If the last character on the line is a discretionary hyphen, turn it into a real
     * hyphen, and discount the width of any trailing spaces. Returns the change in width.
     */
    public float fix() {
	int i;
	int endOfLine;
	float width = 0;
	if (length == 0)
	    return 0;
	initOrder();
	// Before any reordering the order arrays are the identity, so this picks the last appended
	// character; a soft hyphen there is drawn as a real hyphen and its width added.
	endOfLine = reverseOrder[length - 1];
	if (getChar(endOfLine) == '\255') {
	    setChar(endOfLine, '-');
	    width += ((PDFStyle)styles.get(endOfLine)).measureWidth("-", true);
	    // The hyphen now counts toward getLineNumCharacters, which subtracts ignoredCount.
	    ignoredCount--;
	}
	// Walks backward in display order, subtracting each trailing space's width and dropping it
	// from spaceCount. Two trailing spaces of width 2.5 give -5 and lower spaceCount by 2.
	for (i = length - 1; i >= 0; i--) {
	    if (getChar(reverseOrder[i]) == ' ') {
		width -= ((PDFStyle)styles.get(reverseOrder[i])).measureWidth(" ", true);
		spaceCount--;
		continue;
	    }
	    else
		break;
	}
	return width;
    }

    /**
     * Return the index of the character displayed at the specified position. This is
     * the method you'd use to display the line of text.
     */
    public int getOrder(int index) {
	return order[index];
    }

    /**
     * Keeps the two arrays inverse to each other: order maps display position to character index,
     * reverseOrder maps character index back to display position.
     */
    public void setOrder(int index, int i) {
	order[index] = i;
	reverseOrder[i] = index;
    }

    /**
     * Advances to the next maximal stretch of display positions whose characters share the same
     * style and action objects. It returns false once blockEnd reaches length, so callers loop
     * while it returns true. Because blockEnd starts at 0 after clear, the first call yields the
     * block at display position 0.
     */
    public boolean nextBlock() {
	if (blockEnd == length)
	    return false;
	initOrder();
	blockStart = blockEnd;
	blockStyle = (PDFStyle)styles.get(order[blockStart]);
	blockAction = (PDFAction)actions.get(order[blockStart]);
	// The empty loop body only moves blockEnd forward to the first display position with a
	// different style or action.
	for (blockEnd = blockStart + 1; blockEnd < length && (styles.get(order[blockEnd]) == blockStyle && actions.get(order[blockEnd]) == blockAction); blockEnd++) ;
	blockReordered = false;
	StringBuffer s = new StringBuffer(blockEnd - blockStart + 1);
	for (int i = blockStart; i < blockEnd; i++) {
	    // Any position whose display index differs from its character index marks the block as
	    // reordered, which stops getBlockWidth from using the width cached at append time.
	    if (order[i] != i) blockReordered = true;
	    s.append(getChar(order[i]));
	}
	blockString = s.toString();
	return true;
    }

    public String getBlockString() {
	return blockString;
    }

    public PDFStyle getBlockStyle() {
	return blockStyle;
    }

    public PDFAction getBlockLink() {
	return blockAction;
    }

    /**
     * Uses the width cached by append when the block is in logical order and its start and end
     * match a run start and an append boundary exactly. Otherwise, for example when a block ends
     * partway through an appended string, it measures the block string with the block style.
     */
    public float getBlockWidth() {
	if (!blockReordered) {
	    Float f = (Float)runWidths.get(blockStart * 0x10000 + blockEnd);
	    if (f != null) return f.floatValue();
	}
	return blockStyle.measureWidth(getBlockString(), true);
    }

    /**
     * Return TRUE if the last character on the line is a character that is
     * explicitly intended to allow line flushing.
     */
    public boolean isFlushable() {
	if (length == 0)
	    return true;
	final char c = getChar(length - 1);
	// Character.isSpaceChar also accepts the no-break space; an empty line counts as flushable.
	return Character.isSpaceChar(c) || c == '\255' || c == '-';
    }

    /**
     * The total width of all the characters on the line
     */
    public float getLineWidth() {
	return lineWidth;
    }

    /**
     * The number of characters on the line, not counting ignored characters.
     */
    public int getLineNumCharacters() {
	return length - ignoredCount;
    }

    /**
     * The number of spaces on the line
     */
    public int getLineNumSpaces() {
	return spaceCount;
    }

    /**
     * Prints the order array, then each character (non-printable ASCII as hex) followed by its
     * type and level in parentheses.
     */
    void dumpOrder() { // used for debugging
	String s = "";
	System.out.print("REORD: ");
	for (int i = 0; i < length; i++)
	    System.out.print(order[i] + " ");
	System.out.println("");
	for (int i = 0; i < length; i++) {
	    char c = getChar(i);
	    if (c < 32 || c > 126)
		s = new StringBuffer(String.valueOf(s)).append("0x").append(Integer.toHexString(c)).toString();
	    else
		s = new StringBuffer(String.valueOf(s)).append(c).toString();
	    s = new StringBuffer(String.valueOf(s)).append(" (").append(types.get(i)).append("/").append(levels.get(i)).append(") ").toString();
	}
	System.out.println(s);
    }

    /**
     * Lazily creates identity order arrays sized to the current length; later calls leave existing
     * arrays unchanged, including any reordering already applied.
     */
    private void initOrder() {
	if (order != null)
	    return;
	order = new int[length];
	reverseOrder = new int[length];
	for (int i = 0; i < length; i++)
	    reverseOrder[i] = order[i] = i;

    }

    /**
     * Parse the string, determine if it has LTR or RTL characters and remap the
     * order of these characters as needed by the internationalization spec
     */

    public void bidi(Locale locale) {
	// The order arrays must exist before setOrder is used in the full-reversal path or in
	// reverseRuns.
	initOrder();
	// explicit embedding or override characters present
	boolean needsBidi = typesPresent.get(2) || typesPresent.get(1) || typesPresent.get(5) || typesPresent.get(6);
	// no right-to-left characters
	if (!needsBidi && !typesPresent.get(3) && !typesPresent.get(4)) return;
	// With only right-to-left and neutral types and no explicit codes, the line is simply
	// reversed. For three characters order becomes [2,1,0], and every character with a mirror
	// partner is swapped for it.
	if (!needsBidi && !typesPresent.get(0) && !typesPresent.get(8) && !typesPresent.get(11)) {
	    // no left-to-right characters or numbers: simply reverse the whole line
	    for (int i = 0; i < length; i++) {
		setOrder(i, length - i - 1);
		if (mirroredChars.get((long)getChar(i)) != null) setChar(i, ((Character)mirroredChars.get((long)getChar(i))).charValue());
	    }
	    return;
	}
	// The base level is 1 for these right-to-left language codes and 0 for all others, and it sets
	// the direction at both ends of the line.
	int basePDFLevel = (locale.getLanguage().equals("yi") || locale.getLanguage().equals("ar") || locale.getLanguage().equals("iw") || locale.getLanguage().equals("he") || locale.getLanguage().equals("ug") || locale.getLanguage().equals("ji") || locale.getLanguage().equals("ur")) ? 1 : 0;
	// Only the first length minus ignoredCount characters get types and levels; any later
	// characters keep the values set by append.
	int totalChars = getLineNumCharacters();
	for (int i = 0; i < totalChars; i++) {
	    Byte b = (Byte)bidiTypes.get((long)getChar(i));
	    setType(i, (b == null) ? 0 : b.intValue());
	    setLevel(i, basePDFLevel);
	}

	if (needsBidi) {
	    resolveLevels(basePDFLevel);
	    // remove the explicit embedding, override and pop characters
	    for (int i = 0; i < getLineNumCharacters(); i++) {
		Byte b = (Byte)bidiTypes.get((long)getChar(i));
		// Types 1, 2, 5, 6 and 7 are the push and pop codes handled in computeExplicitLevels. They
		// only shape levels, so they are removed here. Stepping i back lets the character that
		// slides into position i be checked too.
		if (b != null && (b.equals(new Byte((byte)5)) || b.equals(new Byte((byte)6)) || b.equals(new Byte((byte)2)) || b.equals(new Byte((byte)1)) || b.equals(new Byte((byte)7)))) deleteChar(i--);
	    }

	    totalChars = getLineNumCharacters();
	}
	int previousLevel = basePDFLevel;
	// Splits the characters into runs of equal level. For levels [0,0,1,1,0] at base 0, the first
	// run gets start direction 0 and end direction 3 (the next level is 1). The second gets 3 at
	// both ends, because each side takes the higher of its own level and the neighbour's.
	for (int start = 0; start < totalChars;) {
	    int level = getLevel(start);
	    // The start direction comes from the higher of this run's level and the previous run's
	    // level; the end direction below does the same with the next run, or the base level at
	    // line end.
	    int precedingLevel = previousLevel <= level ? level : previousLevel;
	    int sos = embeddingDirection(precedingLevel);
	    int end;
	    for (end = start + 1; end < totalChars && getLevel(end) == level; end++) ;
	    int successorLevel = end >= totalChars ? basePDFLevel : getLevel(end);
	    successorLevel = successorLevel <= level ? level : successorLevel;
	    int eos = embeddingDirection(successorLevel);
	    resolveWeakTypes(start, end, level, sos, eos);
	    resolveNeutralTypes(start, end, level, sos, eos);
	    applyLevelIncrement(start, end, level, sos, eos);
	    previousLevel = level;
	    start = end;
	}

	reverseRuns();
    }

    // +++ Private stuff

    private static final int TYPE_LEFT = 0;
    private static final int TYPE_EMBED_LEFT = 1;
    private static final int TYPE_EMBED_RIGHT = 2;
    private static final int TYPE_RIGHT = 3;
    private static final int TYPE_ARABIC_LETTER = 4;
    private static final int TYPE_EURO_NUMBER = 5;
    private static final int TYPE_EURO_SEPARATOR = 6;
    private static final int TYPE_EURO_TERMINATOR = 7;
    private static final int TYPE_ARABIC_NUMBER = 8;
    private static final int TYPE_COMMON_SEPARATOR = 9;
    private static final int TYPE_PARAGRAPH_SEPARATOR = 10;
    private static final int TYPE_SEGMENT_SEPARATOR = 11;
    private static final int TYPE_WHITESPACE = 12;
    private static final int TYPE_OTHER_NEUTRAL = 13;
    private static final int TYPE_NONSPACING_MARK = 14;
    private static final int TYPE_BOUNDARY_NEUTRAL = 15;
    private static final int TYPE_LRE_EMBED = 16;
    private static final int TYPE_RLE_EMBED = 17;
    private static final int TYPE_NEUTRAL = 18;

    /**
     * Maps a character to the partner drawn as its mirror image, such as the two parentheses or
     * the two square brackets; most entries come in pairs that point at each other.
     */
    private static final SparseArray mirroredChars;
    /**
     * Maps a character code to its small numeric bidi type, loaded once from a resource bundle
     * when the class is initialised.
     */
    private static final SparseArray bidiTypes;
    /**
     * Per-character style and action, parallel to chars; nextBlock groups characters by these two
     * values.
     */
    private final ArrayList styles;
    private final ArrayList actions;
    /**
     * Character codes stored as numbers, indexed by logical position.
     */
    private final LongList chars;
    /**
     * Per-character bidi type, 0 until bidi assigns and then rewrites it during resolution.
     */
    private final LongList types;
    /**
     * Per-character embedding level, 0 until bidi; odd levels are read right to left.
     */
    private final LongList levels;
    /**
     * Cumulative run widths keyed by run start times 0x10000 plus end index, written by append and
     * read by getBlockWidth.
     */
    private final SparseArray runWidths;
    private int length;
    private int spaceCount;
    private int ignoredCount;
    private float lineWidth;
    private float currentRunWidth;
    /**
     * Display position to character index; null until initOrder runs.
     */
    private int order[] = null;
    /**
     * Character index to display position, kept inverse to order by setOrder.
     */
    private int reverseOrder[] = null;
    /**
     * One bit per bidi type seen during append, letting bidi skip or shortcut work for lines with
     * no right-to-left text.
     */
    private BitSet typesPresent;

    /**
     * Bounds of the current block as display positions, start inclusive and end exclusive.
     */
    int blockStart;
    int blockEnd;
    /**
     * Index of the first character of the current width run.
     */
    int runStart;
    PDFStyle blockStyle;
    PDFStyle currentStyle;
    PDFAction blockAction;
    PDFAction currentAction;
    String blockString;
    boolean blockReordered;

    static {
	mirroredChars = new SparseArray();
	mirroredChars.set(40L, new Character(')'));
	mirroredChars.set(41L, new Character('('));
	mirroredChars.set(60L, new Character('>'));
	mirroredChars.set(62L, new Character('<'));
	mirroredChars.set(91L, new Character(']'));
	mirroredChars.set(93L, new Character('['));
	mirroredChars.set(123L, new Character('}'));
	mirroredChars.set(125L, new Character('{'));
	mirroredChars.set(171L, new Character('\273'));
	mirroredChars.set(187L, new Character('\253'));
	mirroredChars.set(8249L, new Character('\u203A'));
	mirroredChars.set(8250L, new Character('\u2039'));
	mirroredChars.set(8261L, new Character('\u2046'));
	mirroredChars.set(8262L, new Character('\u2045'));
	mirroredChars.set(8317L, new Character('\u207E'));
	mirroredChars.set(8318L, new Character('\u207D'));
	mirroredChars.set(8333L, new Character('\u208E'));
	mirroredChars.set(8334L, new Character('\u208D'));
	mirroredChars.set(8712L, new Character('\u220B'));
	mirroredChars.set(8713L, new Character('\u220C'));
	mirroredChars.set(8714L, new Character('\u220D'));
	mirroredChars.set(8715L, new Character('\u2208'));
	mirroredChars.set(8716L, new Character('\u2209'));
	mirroredChars.set(8717L, new Character('\u220A'));
	mirroredChars.set(8764L, new Character('\u223D'));
	mirroredChars.set(8765L, new Character('\u223C'));
	mirroredChars.set(8771L, new Character('\u22CD'));
	mirroredChars.set(8786L, new Character('\u2253'));
	mirroredChars.set(8787L, new Character('\u2252'));
	mirroredChars.set(8788L, new Character('\u2255'));
	mirroredChars.set(8789L, new Character('\u2254'));
	mirroredChars.set(8804L, new Character('\u2265'));
	mirroredChars.set(8805L, new Character('\u2264'));
	mirroredChars.set(8806L, new Character('\u2267'));
	mirroredChars.set(8807L, new Character('\u2266'));
	mirroredChars.set(8808L, new Character('\u2269'));
	mirroredChars.set(8809L, new Character('\u2268'));
	mirroredChars.set(8810L, new Character('\u226B'));
	mirroredChars.set(8811L, new Character('\u226A'));
	mirroredChars.set(8814L, new Character('\u226F'));
	mirroredChars.set(8815L, new Character('\u226E'));
	mirroredChars.set(8816L, new Character('\u2271'));
	mirroredChars.set(8817L, new Character('\u2270'));
	mirroredChars.set(8818L, new Character('\u2273'));
	mirroredChars.set(8819L, new Character('\u2272'));
	mirroredChars.set(8820L, new Character('\u2275'));
	mirroredChars.set(8821L, new Character('\u2274'));
	mirroredChars.set(8822L, new Character('\u2277'));
	mirroredChars.set(8823L, new Character('\u2276'));
	mirroredChars.set(8824L, new Character('\u2279'));
	mirroredChars.set(8825L, new Character('\u2278'));
	mirroredChars.set(8826L, new Character('\u227B'));
	mirroredChars.set(8827L, new Character('\u227A'));
	mirroredChars.set(8828L, new Character('\u227D'));
	mirroredChars.set(8829L, new Character('\u227C'));
	mirroredChars.set(8830L, new Character('\u227F'));
	mirroredChars.set(8831L, new Character('\u227E'));
	mirroredChars.set(8832L, new Character('\u2281'));
	mirroredChars.set(8833L, new Character('\u2280'));
	mirroredChars.set(8834L, new Character('\u2283'));
	mirroredChars.set(8835L, new Character('\u2282'));
	mirroredChars.set(8836L, new Character('\u2285'));
	mirroredChars.set(8837L, new Character('\u2284'));
	mirroredChars.set(8838L, new Character('\u2287'));
	mirroredChars.set(8839L, new Character('\u2286'));
	mirroredChars.set(8840L, new Character('\u2289'));
	mirroredChars.set(8841L, new Character('\u2288'));
	mirroredChars.set(8842L, new Character('\u228B'));
	mirroredChars.set(8843L, new Character('\u228A'));
	mirroredChars.set(8847L, new Character('\u2290'));
	mirroredChars.set(8848L, new Character('\u228F'));
	mirroredChars.set(8849L, new Character('\u2292'));
	mirroredChars.set(8850L, new Character('\u2291'));
	mirroredChars.set(8866L, new Character('\u22A3'));
	mirroredChars.set(8867L, new Character('\u22A2'));
	mirroredChars.set(8880L, new Character('\u22B1'));
	mirroredChars.set(8881L, new Character('\u22B0'));
	mirroredChars.set(8882L, new Character('\u22B3'));
	mirroredChars.set(8883L, new Character('\u22B2'));
	mirroredChars.set(8884L, new Character('\u22B5'));
	mirroredChars.set(8885L, new Character('\u22B4'));
	mirroredChars.set(8886L, new Character('\u22B7'));
	mirroredChars.set(8887L, new Character('\u22B6'));
	mirroredChars.set(8905L, new Character('\u22CA'));
	mirroredChars.set(8906L, new Character('\u22C9'));
	mirroredChars.set(8907L, new Character('\u22CC'));
	mirroredChars.set(8908L, new Character('\u22CB'));
	mirroredChars.set(8909L, new Character('\u2243'));
	mirroredChars.set(8912L, new Character('\u22D1'));
	mirroredChars.set(8913L, new Character('\u22D0'));
	mirroredChars.set(8918L, new Character('\u22D7'));
	mirroredChars.set(8919L, new Character('\u22D6'));
	mirroredChars.set(8920L, new Character('\u22D9'));
	mirroredChars.set(8921L, new Character('\u22D8'));
	mirroredChars.set(8922L, new Character('\u22DB'));
	mirroredChars.set(8923L, new Character('\u22DA'));
	mirroredChars.set(8924L, new Character('\u22DD'));
	mirroredChars.set(8925L, new Character('\u22DC'));
	mirroredChars.set(8926L, new Character('\u22DF'));
	mirroredChars.set(8927L, new Character('\u22DE'));
	mirroredChars.set(8928L, new Character('\u22E1'));
	mirroredChars.set(8929L, new Character('\u22E0'));
	mirroredChars.set(8930L, new Character('\u22E3'));
	mirroredChars.set(8931L, new Character('\u22E2'));
	mirroredChars.set(8932L, new Character('\u22E5'));
	mirroredChars.set(8933L, new Character('\u22E4'));
	mirroredChars.set(8934L, new Character('\u22E7'));
	mirroredChars.set(8935L, new Character('\u22E6'));
	mirroredChars.set(8936L, new Character('\u22E9'));
	mirroredChars.set(8937L, new Character('\u22E8'));
	mirroredChars.set(8938L, new Character('\u22EB'));
	mirroredChars.set(8939L, new Character('\u22EA'));
	mirroredChars.set(8940L, new Character('\u22ED'));
	mirroredChars.set(8941L, new Character('\u22EC'));
	mirroredChars.set(8944L, new Character('\u22F1'));
	mirroredChars.set(8945L, new Character('\u22F0'));
	mirroredChars.set(8968L, new Character('\u2309'));
	mirroredChars.set(8969L, new Character('\u2308'));
	mirroredChars.set(8970L, new Character('\u230B'));
	mirroredChars.set(8971L, new Character('\u230A'));
	mirroredChars.set(9001L, new Character('\u232A'));
	mirroredChars.set(9002L, new Character('\u2329'));
	mirroredChars.set(12296L, new Character('\u3009'));
	mirroredChars.set(12297L, new Character('\u3008'));
	mirroredChars.set(12298L, new Character('\u300B'));
	mirroredChars.set(12299L, new Character('\u300A'));
	mirroredChars.set(12300L, new Character('\u300D'));
	mirroredChars.set(12301L, new Character('\u300C'));
	mirroredChars.set(12302L, new Character('\u300F'));
	mirroredChars.set(12303L, new Character('\u300E'));
	mirroredChars.set(12304L, new Character('\u3011'));
	mirroredChars.set(12305L, new Character('\u3010'));
	mirroredChars.set(12308L, new Character('\u3015'));
	mirroredChars.set(12309L, new Character('\u3014'));
	mirroredChars.set(12310L, new Character('\u3017'));
	mirroredChars.set(12311L, new Character('\u3016'));
	mirroredChars.set(12312L, new Character('\u3019'));
	mirroredChars.set(12313L, new Character('\u3018'));
	mirroredChars.set(12314L, new Character('\u301B'));
	mirroredChars.set(12315L, new Character('\u301A'));

	bidiTypes = new SparseArray();
	loadBidiTypes();
    }

    private static void loadBidiTypes() {
	ResourceBundle resourcebundle = ResourceBundle.getBundle("org.galteza.pdf.resources.bidi");
	for (Enumeration enumeration = resourcebundle.getKeys(); enumeration.hasMoreElements();) {
	    String s = (String)enumeration.nextElement();
	    // Each key is a hexadecimal code point and each value a decimal type number.
	    bidiTypes.set((long)Integer.parseInt(s, 16), (new Byte(Byte.parseByte(resourcebundle.getString(s)))));
	}

    }

    /**
     * Sets the type for the half-open range start to end.
     */
    private void setTypeRange(final int start, final int end, final int type) {
	for (int i = start; i < end; i++)
	    setType(i, type);

    }

    /**
     * Odd levels map to type 3 and even levels to type 0, so level 1 gives 3 and level 4 gives 0.
     */
    private final int embeddingDirection(final int level) {
	return (level & 1) == 1 ? 3 : 0;
    }

    /**
     * Return the index of the first character in the range whose type is not
     * one of the given types, or end if there is none.
     */
    private int findTypeIndex(final int start, final int end, final int fromTypes[]) {
	int i;
	// Starting one before start and pre-incrementing tests start first, so the result is start
	// itself when that character's type is not listed.
	for (i = start - 1; ++i < end; ) {
	    final int bidiType = getType(i);
	    boolean found = false;
	    for (int j = 0; j < fromTypes.length; j++)
		if (bidiType == fromTypes[j]) {
		    found = true;
		    break;
		}
	    if (!found)
		return i;

	}
	return end;
    }

    /**
     * Copies the explicit levels onto each character. Under an override the character's type is
     * forced to the direction of its level.
     */
    private void resolveLevels(int basePDFLevel) {
	byte explicitLevels[] = computeExplicitLevels((byte)basePDFLevel);
	int length = this.length;
	for (int i = 0; i < length; i++) {
	    byte temp = explicitLevels[i];
	    if ((temp & 128) != 0) { // high bit marks a directional override
		temp &= 127;
		// After masking the flag off, the remaining bits are the level, below 62.
		setType(i, embeddingDirection(temp));
	    }
	    setLevel(i, temp);
	}

    }

    /**
     * Walks the characters keeping a stack of saved levels, each with its override flag in the
     * high bit. Push codes raise the level, type 7 pops and type 15 resets everything to the base
     * level. Each character receives the level in force when it is reached; a push code gets its
     * own new level.
     */
    private byte[] computeExplicitLevels(byte basePDFLevel) {
	int len = length;
	byte resolved[] = new byte[len];

	int overflowIsolate = 0;
	int overflowEmbedding = 0;
	byte currentLevel = basePDFLevel;
	byte flaggedLevel = basePDFLevel;	// current level, with the override flag in the high bit
	// Each accepted push raises the level by at least one and keeps it below 62, so at most 61
	// entries are ever stacked.
	byte stack[] = new byte[62];
	int stackIndex = 0;

	for (int i = 0; i < len; i++) {
	    resolved[i] = flaggedLevel;
	    byte newLevel;
	    int type = getType(i);
	    switch (type) {
	    case 1:
	    case 2:
	    case 5:
	    case 6:
		// 5 and 6 raise to the next odd level, 1 and 2 to the next even level; 2 and 6 also override
		if (overflowIsolate == 0) {
		    // From level 0, type 5 gives (0+1)|1 = 1 and type 1 gives (0+2)&~1 = 2. From level 2,
		    // type 2 gives 4 stored with the flag as 0x84.
		    if (type != 5 && type != 6)
			newLevel = (byte)((currentLevel + 2) & ~1);
		    else
			newLevel = (byte)((currentLevel + 1) | 1);
		    if (newLevel < 62) {
			stack[stackIndex++] = flaggedLevel;
			currentLevel = newLevel;
			if (type != 2 && type != 6)
			    flaggedLevel = newLevel;
			else
			    flaggedLevel = (byte)(newLevel | 0x80);
			resolved[i] = flaggedLevel;
			break;
		    }
		    // A push that would reach 62 or more is only counted, so the matching pop codes can be
		    // absorbed without popping the stack.
		    if (currentLevel == 60) {
			overflowEmbedding++;
			break;
		    }
		}
		overflowIsolate++;
		break;

	    // Pop codes first cancel counted overflow pushes, and only then restore the saved level
	    // and override flag from the stack; with an empty stack they do nothing.
	    case 7:
		if (overflowIsolate > 0)
		    overflowIsolate--;
		else if (overflowEmbedding > 0 && currentLevel != 61)
		    overflowEmbedding--;
		else if (stackIndex > 0) {
		    stackIndex--;
		    flaggedLevel = stack[stackIndex];
		    currentLevel = (byte)(flaggedLevel & 0x7F);
		}
		break;

	    // Type 15 clears the stack and both overflow counters and puts the character back at the
	    // base level.
	    case 15:
		stackIndex = overflowIsolate = overflowEmbedding = 0;
		currentLevel = basePDFLevel;
		flaggedLevel = basePDFLevel;
		resolved[i] = basePDFLevel;
		break;

	    default:
		break;
	    }
	}

	return resolved;
    }

    /**
     * Rewrites the types of one level run in a fixed sequence of passes, each depending on the
     * results of the ones before it; sos and eos stand in for the characters beyond the run's
     * ends.
     */
    private void resolveWeakTypes(int textStart, int textEnd, int level, int soslevel, int eoslevel) {
	int w1prevChar = soslevel;
	int i = textStart;
	while (i < textEnd) {
	    int type = getType(i);
	    // Type 13 copies the type of the character before it, or the start direction at the run
	    // start.
	    if (type == 13)
		setType(i, w1prevChar);
	    else
		w1prevChar = type;
	    i++;
	}

	// Type 8 becomes 11 when the nearest preceding type 0, 3 or 4 is a 4.
	for (i = textStart; i < textEnd; i++)
	    if (getType(i) == 8) {
		for (int j = i - 1; j >= textStart; j--) {
		    int type = getType(j);
		    if (type == 0 || type == 3 || type == 4) {
			if (type == 4)
			    setType(i, 11);
			break;
		    }
		}

	    }

	// Once the previous pass has used them, type 4 characters are treated as plain right-to-left
	// type 3.
	for (i = textStart; i < textEnd; i++)
	    if (getType(i) == 4)
		setType(i, 3);

	// A single 9 or 12 between two 8s becomes 8, and a single 12 between two 11s becomes 11; the
	// run's first and last characters are never changed here.
	for (i = textStart + 1; i < textEnd - 1; i++)
	    if (getType(i) == 9 || getType(i) == 12) {
		int before = getType(i - 1);
		int after = getType(i + 1);
		if (before == 8 && after == 8)
		    setType(i, 8);
		else if (getType(i) == 12 && before == 11 && after == 11)
		    setType(i, 11);
	    }

	// A stretch of 10s becomes 8 when the character before it, or else the one after it, is 8. i
	// jumps to the stretch end so each stretch is handled once.
	for (i = textStart; i < textEnd; i++)
	    if (getType(i) == 10) {
		int j = i;
		int k = findTypeIndex(j, textEnd, new int[] {
		    10
		});
		int prevType = j != textStart ? getType(j - 1) : soslevel;
		if (prevType != 8)
			prevType = k != textEnd ? getType(k) : eoslevel;
		if (prevType == 8)
		    setTypeRange(j, k, 8);
		i = k;
	    }

	// Any 9, 10 or 12 left over becomes the neutral type 18 for resolveNeutralTypes.
	for (i = textStart; i < textEnd; i++) {
	    int type = getType(i);
	    if (type == 9 || type == 10 || type == 12)
		setType(i, 18);
	}

	// An 8 whose nearest preceding 0 or 3 is a 0, or that follows the run start with start
	// direction 0, becomes 0.
	for (i = textStart; i < textEnd; i++)
	    if (getType(i) == 8) {
		int lastStrongType = soslevel;
		for (int j = i - 1; j >= textStart; j--) {
		    int type = getType(j);
		    if (type == 0 || type == 3) {
			lastStrongType = type;
			break;
		    }
		}

		if (lastStrongType == 0)
		    setType(i, 0);
	    }

    }

    /**
     * Gives each stretch of types 15 to 18 a strong type taken from its surroundings. Neighbouring
     * 8 and 11 count as 3, and the run's start or end direction is used at the edges.
     */
    private void resolveNeutralTypes(int textStart, int textEnd, int level, int soslevel, int eoslevel) {
	for (int i = textStart; i < textEnd; i++) {
	    int type = getType(i);
	    if (type == 17 || type == 18 || type == 15 || type == 16) {
		int idx = findTypeIndex(i, textEnd, new int[] {
		    15, 16, 17, 18
		});
		int prevType;
		if (i == textStart) {
		    prevType = soslevel;
		} else {
		    prevType = getType(i - 1);
		    if (prevType == 0 || prevType == 3);
		    else
			if (prevType == 11)
			    prevType = 3;
			else
			    if (prevType == 8)
				prevType = 3;
		}
		int j;
		if (idx == textEnd) {
		    j = eoslevel;
		} else {
		    j = getType(idx);
		    if (j == 0 || j == 3);
		    else
			if (j == 11)
			    j = 3;
			else
			    if (j == 8)
				j = 3;
		}
		int k;
		// When both sides agree the stretch takes that type, otherwise the run's own direction. At
		// level 0, "3 18 3" gives 3 and "0 18 3" gives 0.
		if (prevType == j)
		    k = prevType;
		else
		    k = embeddingDirection(level);
		setTypeRange(i, idx, k);
		// Jumping to idx skips the rest of the stretch; the loop increment then skips idx, whose
		// type is not one of the four.
		i = idx;
	    }
	}

    }

    /**
     * On an even level, type 3 goes up one level and any other non-0 type goes up two, so a type
     * 11 at level 0 ends at 2. On an odd level, everything except type 3 goes up one.
     */
    private void applyLevelIncrement(int i, int textEnd, int level, int soslevel, int eoslevel) {
	if ((level & 1) == 0) {
	    for (; i < textEnd; i++) {
		int type = getType(i);
		if (type != 0)
			if (type == 3)
				setLevel(i, getLevel(i) + 1);
			else
				setLevel(i, getLevel(i) + 2);
	    }

	} else {
	    for (; i < textEnd; i++)
		if (getType(i) != 3)
			setLevel(i, getLevel(i) + 1);

	}
    }

    /**
     * Finds the highest level and the lowest odd level, mirrors characters resolved as type 3,
     * then for each level from highest down to lowest odd reverses every maximal stretch of
     * display positions at that level or above.
     */
    private void reverseRuns() {
	int totalChars = getLineNumCharacters();
	int highestLevel = 0;
	// With no odd level this stays 63; levels stay below that, so no stretch is reversed.
	int lowestOddlevel = 63;
	for (int index = 0; index < totalChars; index++) {
	    int precedingLevel = getLevel(index);
	    if (precedingLevel > highestLevel)
		highestLevel = precedingLevel;
	    if ((precedingLevel & 1) != 0 && precedingLevel < lowestOddlevel)
		lowestOddlevel = precedingLevel;
	    if (getType(index) == 3 && mirroredChars.get((long)getChar(index)) != null)
			setChar(index, ((Character)mirroredChars.get((long)getChar(index))).charValue());
	}

	// For levels [0,1,1,2,2], level 2 reverses positions 3 to 4 giving order [0,1,2,4,3], and
	// level 1 reverses positions 1 to 4 giving [0,3,4,2,1].
	for (int level = highestLevel; level >= lowestOddlevel; level--) {
	    for (int start = 0; start < totalChars; start++) {
		if (getLevel(start) >= level) {
		    int end;
		    for (end = start + 1; end < totalChars && getLevel(end) >= level; end++);
		    int i = start;
		    for (int k = end - 1; i < k; k--) {
			int l = getOrder(i);
			setOrder(i, getOrder(k));
			setOrder(k, l);
			i++;
		    }

		    // Position end has a lower level than the one being reversed, so the loop increment
		    // may skip past it.
		    start = end;
		}
	    }

	}

    }
}

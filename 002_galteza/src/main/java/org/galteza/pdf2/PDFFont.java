/*
 * Base class for font dictionaries. Subclasses supply per-character metrics in thousandths of the
 * font size, and the measuring methods here add them up into multiples of the font size. Every
 * measuring and writing path drops ignorable characters and maps look-alike characters through
 * normalizeChar before asking a subclass for metrics. prepare fills in the dictionary entries
 * derived from the encoder returned by getMetrics, so that encoder must be set first. writeText
 * emits text as an array of encoded string segments split wherever kerning or spacing applies.
 * ligaturize and requote rewrite a char buffer in place before layout.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Common superclass for all Font objects.
 * Subclasses include {@link Type1Font} and {@link OpenTypeFont}.
 */
public abstract class PDFFont extends PDFDictionary {

    /**
     * Filled lazily by getBaseName and never reset afterwards.
     */
    private String baseName;
    // masked strings, unmasked when the class is loaded
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    PDFFont() {
        super(strings[8]);
        init();
    }

    /**
     * Return the left edge of <code>s</code>. Always 0.
     */
    public float getLeft(String s) {
        return 0;
    }

    /**
     * Adds each glyph's right edge plus kerning against the previous glyph, in thousandths. For
     * example, two chars with right edges 667 and 667 and a pair kerning of -80 give
     * (667+667-80)/1000 = 1.254. Ignorable chars are skipped and leave prev untouched, so kerning
     * spans them. The exception is U+200C, which becomes prev so the next pair is looked up
     * against it.
     */
    float measure(char[] chars, int off, int len) {
        int width = 0;
        char prev = '\0';
        for (int i = off; i < off + len; i++) {
            char c = chars[i];
            if (isIgnorable(c)) {
                if (c == '\u200C')
                    prev = c;
            } else {
                c = normalizeChar(c);
                width += getRight(c);
                // prev stays '\0' until the first measured glyph, so the first glyph gets no
                // kerning.
                if (prev != '\0')
                    width += getKerning(prev, c);
                prev = c;
            }
        }
        return width / 1000f;
    }     

    /**
     * Return the highest top of the letters in <code>s</code> above the baseline,
     * as a multiple of the font size
     */
    public float getTop(String s) {
        // Starting at 0 means an empty or all-ignorable string gives 0, and the result is never
        // negative. Since only the maximum is kept, the scan direction does not matter.
        int top = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (!isIgnorable(c)) {
                int t = getTop(normalizeChar(c));
                if (t > top)
                    top = t;
            }
        }
        return top / 1000f;
    }

    /**
     * Return the lowest bottom of the letters in <code>s</code> relative to the baseline,
     * as a multiple of the font size. Returns zero for an empty string
     */
    public float getBottom(String s) {
        // A non-empty string starts from the 10000 sentinel so that the first real glyph's bottom
        // replaces it.
        int bottom = s.length() == 0 ? 0 : 10000;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (!isIgnorable(c)) {
                int b = getBottom(normalizeChar(c));
                if (b < bottom)
                    bottom = b;
            }
        }
        return bottom / 1000f;
    }

    protected abstract int getLeft(char c);

    protected abstract int getRight(char c);

    protected abstract int getTop(char c);

    protected abstract int getBottom(char c);

    /**
     * Return true if the character has a non-zero advance in this font
     */
    public boolean isDefined(char c) {
        // Also reports false for a glyph that exists but has a zero right edge.
        return getRight(c) != 0;
    }

    /**
     * Returns the width of the character in thousandths of the font size
     */
    public final int getCharWidth(char c) {
        return getRight(c) - getLeft(c);
    }

    /**
     * Return the width of the passed string including kerning, as a multiple of the font size
     */
    public float getRight(String s) {
        // Delegates to measure, so the width includes kerning and skips ignorable characters.
        char[] chars = s.toCharArray();
        return measure(chars, 0, chars.length);
    }

    /**
     * Return the maximum height of any characters above the baseline.
     */
    public abstract float getAscender();

    /**
     * Return the maximum depth of any characters below the baseline.
     */
    public abstract float getDescender();

    /**
     * Return the default space allocated between one line of text and the next.
     */
    public abstract float getDefaultLeading();

    /**
     * Get the thickness of the underline.
     */
    public abstract float getUnderlineThickness();

    /**
     * Get the underline position, as the distance from the baseline.
     */
    public abstract float getUnderlinePosition();

    /**
     * Get the strikeout thickness, similar to underline thickness.
     */
    public abstract float getStrikeoutThickness();

    /**
     * Get the strikeout position, similar to underline position.
     */
    public abstract float getStrikeoutPosition();

    /**
     * Get the size to display subscripts and superscripts in, relative to the main text.
     */
    public abstract float getSubscriptSize();

    /**
     * Get the vertical position to display superscripts
     */
    public abstract float getSuperscriptPosition();

    /**
     * Get the vertical position to display subscripts
     */
    public abstract float getSubscriptPosition();

    private LoadedFont original;

    /** The font as it was read, which this one replaces. */
    void setOriginal(LoadedFont font) {
        original = font;
    }

    /** The font's subtype. */
    String getFontType() {
        // Returns null when the dictionary has no Subtype name.
        PDFName type = getName("Subtype");
        return type == null ? null : type.getName();
    }

    /**
     * Returns the same object as getMetrics.
     */
    TextEncoder getTextEncoding() {
        return getMetrics();
    }

    TextEncoder getMetrics() {
        return (TextEncoder)getObject(strings[26]);
    }

    void setMetrics(TextEncoder metrics) {
        // The object returned by putEntry is registered with metrics in the document's object
        // table, but only once the font has a document.
        PDFObject o = putEntry(strings[26], metrics);
        if (o != null && getDocument() != null) {
            getDocument().getObjectTable().register(o, metrics);
        }
    }

    /**
     * getMetrics is dereferenced unchecked, so metrics must be set before this runs. getDocument
     * must also be non-null whenever the encoder has a mapping.
     */
    void prepare() {
        TextEncoder metrics = getMetrics();
        ToUnicodeCMap map = metrics.getMapping();
        if (map != null) {
            PDFStream seq = map.buildStream(getDocument());
            getDocument().getObjectTable().register(putEntry(strings[5], seq), seq);
        }

        // The first/last code entries and the width array are written only for Type1 fonts and
        // non-CFF OpenType fonts.
        if ((this instanceof OpenTypeFont && !((OpenTypeFont)this).isCff()) || (this instanceof Type1Font)) {
            char[] chars;
            if (metrics instanceof GlyphEncoding) {
                // Subsetting is queried only for OpenType fonts. A Type1 font with a GlyphEncoding
                // always gets the full table.
                boolean subset = (this instanceof OpenTypeFont && ((OpenTypeFont)this).isSubsetEnabled());
                chars = ((GlyphEncoding)metrics).getCharTable(subset);
            } else {
                chars = ((FontEncoding)metrics).getCharTable();
            }

            int first = 0;
            int last = 0;

            // Finds the lowest code with a non-zero table entry. This reads indices up to 255, so
            // the table needs at least 256 entries. An all-zero table leaves first at 255.
            for (first = 0; first < 255 && chars[first] == 0; first++);
            // Scans down but never below first, so an all-zero table yields first = last = 255 and
            // a one-element width array. Entries set only at 32..126 give 32, 126 and 95 widths.
            for (last = 255; last > first && chars[last] == 0; last--);

            putEntry(strings[7], new PDFNumber(first));
            putEntry(strings[6], new PDFNumber(last));
            PdfArray array = new PdfArray(last - first + 1);
            // Gaps inside the range hold char 0, so they get the width getCharWidth returns for
            // '\0'.
            for (int i = first; i <= last; i++)
                array.add(new PDFNumber(getCharWidth(chars[i])));
            putEntry(strings[4], array);
        }
        super.prepare();
    }

    /**
     * Requires len >= 1, because chars[off] is read unconditionally. The first char is written
     * unless ignorable and is not checked with isDefined. Each later pair whose kerningAdvance is
     * non-zero closes the pending segment and writes the negated advance. The terminator bytes end
     * the final segment.
     */
    final void writeText(char[] chars, int off, int len, float tc, float tw, OutputStream out) throws IOException {
        FilterOutputStream fos = PDFString.literalEscapingStream(out);
        TextEncoder metrics = getMetrics();
        // Encoders other than CMapTextEncoder get no extra advance after spaces from this method.
        if (!(metrics instanceof CMapTextEncoder))
            tw = 0;

        char lastchar = normalizeChar(chars[off]);
        StringBuffer sb = new StringBuffer(len);
        if (!isIgnorable(lastchar))
            sb.append(lastchar);
        out.write('[');
        for (int cl = off + 1; cl < off + len; cl++) {
            char c = normalizeChar(chars[cl]);
            if (isIgnorable(c)) {
                if (c == '\u200C')
                    lastchar = c;
                continue;
            }
            if (!isDefined(c)) {
                // An undefined char is dropped and lastchar is not updated, so kerning then pairs
                // the chars on either side of it. The warning goes to standard error unless either
                // system property is set.
                if (System.getProperty(strings[2]) == null && System.getProperty(strings[3]) == null) {
                    System.err.println(strings[0] + c + strings[1] + Integer.toHexString(c) + "");
                }
                continue;
            }

            // Worked example: kerning -80 with tc 0 before a non-space gives size -80, so the
            // segment is flushed and 80 is written. The int cast truncates, so 12.7 is written as
            // -12.
            float size = kerningAdvance(lastchar, c, tw, tc);
            if (size != 0) { // new entry
                out.write('(');
                metrics.encodeBuffer(sb, fos);
                out.write(')');
                try {
                    PDFNumber.writeInt((int)-size, out);
                } catch (IOException e) { /* ignore */ }
                // Clears the buffer so the next segment starts with the current char.
                sb.setLength(0);
            }
            sb.append(c);
            lastchar = c;
        }
        out.write('(');
        metrics.encodeBuffer(sb, fos);
        out.write(terminator);
    }
    /**
     * Built once at class load and written after the last segment's encoded text.
     */
    private static final byte[] terminator = toBytes(decode(toChars("")));

    /**
     * Returns true if the text should be laid out horizontally,
     * which is always the case
     */
    public final boolean isHorizontal() {
        return true;
    }

    /**
     * Returns true if all the characters in the font are the same width
     */
    public abstract boolean isMonospace();

    abstract PDFFont getUnderlying();
    
    /**
     * Returns the base name of this font
     */
    public String getBaseName() {
        // The result of getName is dereferenced, so the entry must exist on the first call.
        if (baseName == null)
            baseName = getName(strings[25]).getName();
        return baseName;
    }

    /**
     * Hyphen U+2010 and non-breaking hyphen U+2011 become ASCII '-', and no-break space becomes '
     * '. Measuring and writing both call this, so they agree on the glyph used.
     */
    static final char normalizeChar(char c) {
        if (c == '\u2011' || c == '\u2010')
            return '-';
        else if (c == '\u00A0')
            return ' ';
        return c;
    }

    /**
     * Covers soft hyphen, U+FEFF and U+200B through U+200F, which includes zero-width space, ZWNJ,
     * ZWJ and the LRM/RLM marks.
     */
    static final boolean isIgnorable(char c) {
        return c == '\u00AD' || c == '\uFEFF' || (c >= '\u200B' && c <= '\u200F');
    }

    /**
     * tc is added for every pair, while tw is added only when the second char is a space.
     */
    final float kerningAdvance(char c1, char c2, float tw, float tc) {
        return getKerning(c1, c2) + tc + (c2 == ' ' ? tw : 0);
    }

    /**
     * Return any kerning that will occur if two characters are placed next to each other. 
     * @param c1 Character to come first
     * @param c2 Character to come second
     */
    public abstract int getKerning(char c1, char c2);

    abstract boolean isSubset();

    /**
     * A first pass turns line and paragraph separators into '\n' in place and records which
     * scripts occur. Then, in order, ligatures (only for proportional fonts whose text has an
     * ASCII char), Hebrew substitution, Armenian fallback and Arabic shaping each rewrite the
     * buffer and return its new length.
     */
    public int ligaturize(char[] chars, int off, int len, java.util.Locale locale) {
        // flags for Latin, Arabic, Hebrew and Armenian text
        int dir =0, ar = 0, he = 0, am = 0;
        for (int c = off; c < off + len; c++) {
            char ch = chars[c];
            if (ch == '\u2028' || ch == '\u2029') {
                chars[c] = '\n';
            } else if (ch < 0x080) {
                dir |= 0x8000;
            } else if (ch >= 0x0530 && ch < 0x0590) {
                am = 1;
            } else if (ch >= 0x0590 && ch < 0x0600) {
                he = 1;
            } else if (ch >= 0x0600 && ch < 0x0700) {
                ar = 1;
            }
        }

        if (!isMonospace() && (dir & 0x8000) != 0)
            len = Ligatures.applyLigatures(chars, off, len, this, locale);
        if (he != 0)
            len = SubstitutionTable.substitute(chars, off, len, this, locale);
        if (am != 0)
            len = FontFallback.applyFallbacks(chars, off, len, this, locale);
        if (ar != 0)
        {
            // The shaper's definedness test is routed to this font, so shaping considers only
            // glyphs this font has.
            String shaped = new org.galteza.pdf.ArabicShaper() {
                protected boolean isDefined(org.galteza.pdf.PDFFont font, char c) {
                    return PDFFont.this.isDefined(c);
                }
            }.process(new String(chars, off, len), null, locale);
            // The shaped text is copied back starting at off, so the array needs room if shaping
            // makes it longer.
            shaped.getChars(0, shaped.length(), chars, off);
            len = shaped.length();
        }

        return len;
    }

    /**
     * Picks opening and closing single and double quote chars by language, comparing the interned
     * language code to the interned table entries by identity. If either char of a pair is not
     * defined in the font, that pair falls back to ASCII. Returns true if any quote was rewritten,
     * even when the replacement is the same ASCII char.
     */
    public boolean requote(char[] chars, int off, int len, java.util.Locale locale) {
        int sl_char = (int)'\'';
        int sr_char = (int)'\'';
        int dl_char = (int)'"';
        int dr_char = (int)'"';
        boolean out = false;
        String lang = locale.getLanguage().intern();
        if (lang == strings[15] || lang == strings[22] || lang == strings[19] || lang == strings[18] || lang == strings[13] || lang == strings[10] || lang == strings[21]) {
            sl_char = 0x2018;
            sr_char = 0x2019;
            dl_char = 0x201C;
            dr_char = 0x201D;
        } else if (lang == strings[11] || lang == strings[24] || lang == strings[23]) {
            sl_char = 0x201A;
            dl_char = 0x201E;
            sr_char = 0x2018;
            dr_char = 0x201C;
        } else if (lang == strings[14] || lang == strings[12] || lang == strings[17] || lang == strings[9]) {
            sl_char = 0x201A;
            dl_char = 0x201D;
            sr_char = 0x2019;
            dr_char = 0x201D;
        } else if (lang == strings[16] || lang == strings[20]) {
            sl_char = 0x201A;
            dl_char = 0x201E;
            sr_char = 0x2019;
            dr_char = 0x201D;
        }
        if (!isDefined((char)dl_char) || !isDefined((char)dr_char)) {
            dl_char = dr_char = '"';
        }
        if (!isDefined((char)sl_char) || !isDefined((char)sr_char)) {
            sl_char = sr_char = (int)'\'';
        }

        for (int i = 0; i < len; i++) {
            if (chars[off+i] == '"') {
                // The start of the range counts as preceded by a space, so a leading quote opens.
                // With the first language group, the first quote of "hi", becomes U+201C and the
                // second becomes U+201D, because ',' is punctuation that is not a quote.
                char prev = i == 0 ? ' ' : chars[off + i - 1];
                if (Character.isWhitespace(prev) || Character.getType(prev) == Character.START_PUNCTUATION) {
                    chars[off + i] = (char)dl_char;
                    out = true;
                } else {
                    char next = (i == len - 1 ? ' ' : chars[off + i + 1]);
                    if (Character.isWhitespace(next)) {
                        chars[off + i] = (char)dr_char;
                        out = true;
                    } else {
                        int ntype = Character.getType(next);
                        // A quote followed directly by another quote char is left alone rather
                        // than closed.
                        if ((ntype == Character.END_PUNCTUATION || ntype == Character.OTHER_PUNCTUATION) && (next != dr_char && next != dl_char && next != '\"')) {
                            chars[off + i] = (char)dr_char;
                            out = true;
                        }
                    }
                }
            } else if (chars[off+i] == '\'') {
                // An apostrophe between two letters, as in don't, becomes U+2019 whatever the
                // locale.
                if (i > 0 && i < len - 1 && Character.isLetter(chars[off+i-1]) && Character.isLetter(chars[off+i+1])) {
                    chars[off + i] = (char)0x2019;
                    out = true;
                } else {
                    char prev = i == 0 ? ' ' : chars[off + i - 1];
                    if (Character.isWhitespace(prev) || Character.getType(prev) == Character.START_PUNCTUATION) {
                        chars[off + i] = (char)sl_char;
                        out = true;
                    } else {
                        char next = (i == len - 1 ? ' ' : chars[off + i + 1]);
                        if (Character.isWhitespace(next)) {
                            chars[off + i] = (char)sr_char;
                            out = true;
                        } else {
                            int ntype = Character.getType(next);
                            if ((ntype == Character.END_PUNCTUATION || ntype == Character.OTHER_PUNCTUATION) && (next != sr_char && next != sl_char && next != '\'')) {
                                chars[off + i] = (char)sr_char;
                                out = true;
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Returns the same String instance when nothing was rewritten.
     */
    public String requote(String s, java.util.Locale locale) {
        char[] chars = s.toCharArray();
        if (requote(chars, 0, chars.length, locale))
            s = new String(chars, 0, chars.length);
        return s;
    }
    public String ligaturize(String s, java.util.Locale locale) {
        char[] chars = s.toCharArray();
        // The new String is cut to the length ligaturize returns, which may differ from the input
        // length.
        return new String(chars, 0, ligaturize(chars, 0, chars.length, locale));
    }
    
    String getFontName() {
        return getBaseName();
    }

    /**
     * A single-char string gets one extra XOR before decode.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 0x36;
        return cs;
    }

    /**
     * Interning here is what lets requote compare language codes with ==.
     */
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 54;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}

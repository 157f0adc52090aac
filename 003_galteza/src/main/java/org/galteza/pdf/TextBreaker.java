/*
 * Splits text into phrases for line breaking and offers hyphenation splits for English words. The
 * constructor first makes sure the shared character-class table is loaded from a resource bundle,
 * then classifies every character once. nextPhrase walks these classes, extending the current
 * phrase while PAIR_TABLE gives anything but NO_BREAK for each adjacent pair, and keeps the result
 * for getPhraseString. splitPhrase and trimLeading work only on the strings passed to them and
 * leave the phrase position alone. getPhraseString returns null until nextPhrase has found a
 * phrase.
 */
package org.galteza.pdf;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.galteza.util.SparseArray;

final class TextBreaker {
	private Locale locale;
	private String text;
	private String phrase;
	/**
	 * Index where the phrase returned by getPhraseString starts.
	 */
	private int phraseStart;
	/**
	 * Index just past the current phrase, where the next call to nextPhrase begins.
	 */
	private int position;
	private int length;
	/**
	 * Class of each character of text, computed once so nextPhrase only does table lookups.
	 */
	private int[] charClasses;

	/**
	 * Zero-length result shared by every call that finds no split.
	 */
	private static final String[][] EMPTY_SPLIT = new String[0][0];

    /**
     * Maps character codes to class numbers; shared by all instances and filled once by
     * loadBreakTable.
     */
    private static SparseArray breakClasses;

	/**
	 * The 21 classes index both the rows and the columns of PAIR_TABLE, so values must stay within
	 * 0-20.
	 */
	private static final int CHAR_CLASS_0 = 0;
	private static final int CHAR_CLASS_1 = 1;
	private static final int CHAR_CLASS_2 = 2;
	private static final int CHAR_CLASS_3 = 3;
	private static final int CHAR_CLASS_4 = 4;
	private static final int CHAR_CLASS_5 = 5;
	private static final int CHAR_CLASS_6 = 6;
	private static final int CHAR_CLASS_7 = 7;
	private static final int CHAR_CLASS_8 = 8;
	private static final int CHAR_CLASS_9 = 9;
	private static final int CHAR_CLASS_10 = 10;
	private static final int CHAR_CLASS_11 = 11;
	private static final int CHAR_CLASS_12 = 12;
	private static final int CHAR_CLASS_13 = 13;
	private static final int CHAR_CLASS_14 = 14;
	private static final int CHAR_CLASS_15 = 15;
	private static final int CHAR_CLASS_16 = 16;
	private static final int CHAR_CLASS_17 = 17;
	private static final int CHAR_CLASS_18 = 18;
	private static final int CHAR_CLASS_19 = 19;
	private static final int CHAR_CLASS_20 = 20;

	/**
	 * nextPhrase only tests for NO_BREAK, so BREAK_ALLOWED and BREAK_OPTIONAL both keep a phrase
	 * going.
	 */
	private static final int BREAK_ALLOWED = 0;
	private static final int BREAK_OPTIONAL = 1;
	private static final int NO_BREAK = 2;

	// Table used by nextPhrase to split text into phrases. Rows give the
	// character class of the first character, columns that of the second;
	// a phrase ends between two characters whose entry is NO_BREAK.
	private static final int[][] PAIR_TABLE = {
		{ NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK },
		{ NO_BREAK, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
		{ NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_ALLOWED, BREAK_ALLOWED, BREAK_ALLOWED, NO_BREAK, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, BREAK_OPTIONAL, BREAK_OPTIONAL, BREAK_OPTIONAL, NO_BREAK, NO_BREAK, BREAK_ALLOWED, BREAK_OPTIONAL },
	};

    /**
     * Tried in this order, so "outer" is matched before "out": "outerwear" splits as "outer-" and
     * "wear".
     */
    private static final String[] HYPHEN_PREFIXES = { "anti", "inter", "intra", "outer", "out" };

    private static final String[] HYPHEN_SUFFIXES = { "ization", "isation", "tion" };

    /**
     * Synchronized so that the table is created by a single thread; each bundle key is a character
     * code in hex and each value a class number, e.g. key "41" is code 65.
     */
    private static synchronized void loadBreakTable() {
        if (breakClasses==null) {
            breakClasses = new SparseArray(4);
            ResourceBundle bundle = ResourceBundle.getBundle("org.galteza.pdf.resources.break");
            Enumeration keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String s = (String)keys.nextElement();
                breakClasses.set(Integer.parseInt(s,16), new Byte(Byte.parseByte(bundle.getString(s))));
            }
        }
    }

	public TextBreaker(String text, Locale locale) {
        // Must come before charClass runs, because charClass reads breakClasses.
        loadBreakTable();
		this.locale = locale;
		this.text = text;
		this.length = text.length();
		this.position = 0;
		this.phraseStart = 0;
        charClasses = new int[text.length()];
        for (int i = 0; i < charClasses.length; i++)
            charClasses[i] = charClass(text.charAt(i));
	}

	/**
	 * Returns false once the whole text has been consumed; an empty text yields no phrases.
	 */
	public boolean nextPhrase(int supportedTypes) {
		if (position>=length)
			return false;
			
		// Every phrase has at least one character, so the loop starts by comparing the first two.
		phraseStart = position;
		position = phraseStart+1;
		// Row 0 and column 0 of PAIR_TABLE are NO_BREAK throughout, so a space (class 0) always
		// forms a phrase of its own: "ab cd" with letters that may join gives "ab", " " and "cd".
		while (position < length && PAIR_TABLE[charClasses[position-1]][position==length ? 0 : charClasses[position]] != NO_BREAK) {
			position++;
		}
        phrase = text.substring(phraseStart, position);
        return true;
	}

	public String getPhraseString() {
		return phrase;
	}

	/**
	 * Removes leading space characters one at a time; a string of only spaces comes back empty.
	 */
	public String trimLeading(String s) {
        while (s.length()>0 && Character.isSpaceChar(s.charAt(0)))
            s = s.substring(1);
		return s;
	}

    /**
     * The checks run in order: a space, then fixed code ranges that the loaded table cannot
     * override, then the table, then digits, a further fixed range, and class 12 for everything
     * left.
     */
    private int charClass(final char c) {
        if (c==' ')
            return CHAR_CLASS_0;
        if (c >= '\u1160' && c <= '\u1169')
            return CHAR_CLASS_20;
        if (c >= '\u1100' && c <= '\u115F'
         || c >= '\u2E80' && c <= '\u2FFF'
         || c >= '\u3130' && c <= '\u318F'
         || c >= '\u3400' && c <= '\u4DBF'
         || c >= '\u4E00' && c <= '\u9FAF' 
         || c >= '\uF900' && c <= '\uFAFF'
         || c >= '\uAC00' && c <= '\uD78F'
         || c >= '\uA000' && c <= '\uA4CF'
         || c >= '\uFE00' && c <= '\uA4CF')
            return CHAR_CLASS_13;
        // Only reached for characters outside the fixed ranges above.
        Byte b = (Byte)breakClasses.get((int)c);
        if (b!=null)
            return b.intValue();
        // Only digits without a table entry fall back to class 11.
        if (Character.isDigit(c))
            return CHAR_CLASS_11;
        if (c >= '\u3000' && c <= '\u33FF') {
            return CHAR_CLASS_13;
        }
        return CHAR_CLASS_12;
    }

	/**
	 * Returns pairs of first part and remainder, or EMPTY_SPLIT when no split applies.
	 */
	public String[][] splitPhrase(String phrase, float width, float charWidth) {
		// A single character can never be split.
		if (phrase.length()==1)
			return EMPTY_SPLIT;
        // Hyphenation is only tried when charWidth exceeds 1 and the locale's language starts with
        // "en".
        if (charWidth>1 && locale.getLanguage().startsWith("en"))
    		return hyphenate(phrase, width, charWidth);
        return EMPTY_SPLIT;
	}

	// Split after a known English prefix or before a known suffix, adding a hyphen to the first part
	private String[][] hyphenate(final String phrase, final float width, final float charWidth) {
	    for (int i=0;i<HYPHEN_PREFIXES.length;i++) {
	        // Matching ignores case, the rest must be longer than three characters, and its first
	        // character must not be U+FEFF: "international" (13 chars) gives "inter-" and
	        // "national", while "antique" leaves only 3 characters after "anti" and is not split.
	        if (phrase.toLowerCase(Locale.ENGLISH).startsWith(HYPHEN_PREFIXES[i]) && phrase.length()-HYPHEN_PREFIXES[i].length()>3 && phrase.charAt(HYPHEN_PREFIXES[i].length())!='\uFEFF') {
	            String[][] result = new String[1][2];
	            result[0][0] = phrase.substring(0, HYPHEN_PREFIXES[i].length())+"-";
	            result[0][1] = phrase.substring(HYPHEN_PREFIXES[i].length());
	            return result;
	        }
	    }
	    // Suffixes are only tried when no prefix matched.
	    for (int i=0;i<HYPHEN_SUFFIXES.length;i++) {
	        // The check before U+FEFF applies to the last character of the first part:
	        // "organization" (12 chars) keeps 12-7 = 5 > 3 characters before "ization" and splits
	        // as "organ-" and "ization".
	        if (phrase.toLowerCase(Locale.ENGLISH).endsWith(HYPHEN_SUFFIXES[i]) && phrase.length()-HYPHEN_SUFFIXES[i].length()>3 && phrase.charAt(phrase.length()-HYPHEN_SUFFIXES[i].length()-1)!='\uFEFF') {
	            String[][] result = new String[1][2];
	            result[0][0] = phrase.substring(0, phrase.length()-HYPHEN_SUFFIXES[i].length())+"-";
	            // The second part is the suffix constant in lower case, not the phrase's own
	            // characters, so "ORGANIZATION" gives "ORGAN-" and "ization".
	            result[0][1] = HYPHEN_SUFFIXES[i];
	            return result;
	        }
	    }
	    return EMPTY_SPLIT;
	}
}

package org.galteza.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static utility class for various String utilities that aren't in {@link String} itself.
 */
public final class MetaString {
    
    /**
     * When used with functions that return a break status, means that a break
     * between these characters is not allowed
     */
    public static final int B_NO  = 0;
    /**
     * When used with functions that return a break status, means that
     * its possible to break between these characters, but it may not be best to do so
     */
    public static final int B_SP  = 1; 
    /**
     * When used with functions that return a break status, means that a break
     * between these characters is allowed
     */
    public static final int B_YS  = 2; 

    private static final byte[] charClasses;

    /*
     * Joins an array of Objects together into a String, separated by "glue",
     * similar to Perl's join method.
     */
    public static String join(String glue, Object[] in) {
        String out = in[0].toString();
        for (int i = 1; i < in.length; i++)
            out = out + glue + in[i];
        return out;
    }
    
    /*
     * Splits a string on a "glue" separator.
     */
    public static String[] split(String in, String glue) {
        Vector v = new Vector();
        StringTokenizer tk = new StringTokenizer(in, glue);
        while (tk.hasMoreTokens())
            v.add(tk.nextToken());
        return (String[]) v.toArray(new String[0]);
    }        
    
    /*
     * Replaces all instances of "from" in "str" with "to"
     */
    public static String replace(String str, String from, String to) {
        String out = "";
        int i;
        int p = 0;
        while ((i = str.indexOf(from,p)) >= 0) {
            out = out + str.substring(p, i) + to;
            p = i + from.length();
        }
        return out + str.substring(p);
    }
    
    /**
     * Substitute any values in "in" of the form "{1}" (indexing from 1) with "toString()" of an
     * element of "with"
     */
    public static String substitute(String in, Object[] with) {
        for (int i = 1; i <= with.length; i++)
            in = replace(in, "{" + i + "}", "" + with[i-1]);
        return in;
    }

    /* 
     * Wrap a string to a given length, breaking at the last space and prefixing
     * each continuation line with "wrapreplace"
     */
    public static String wrap(String str, int width, String wrapreplace) {
        String w = "";
        String buf = "";
        for (int cp = 0; cp < str.length(); cp++) {
            char c = str.charAt(cp);
            if (c == '\n') {
                w = w + buf + "\n";
                buf = "";
            }
            else {
                buf = buf + new String(""+c);
                if (buf.length() > width) {
                    // a word longer than the width is broken at the width
                    int space = buf.lastIndexOf(" ");
                    w = w + buf.substring(0,space < 0 ? width : space) + "\n";
                    buf = wrapreplace + buf.substring(space < 0 ? width : space + 1);
                }
            }
            
        }
        return w + buf;
    }
    
    /*
     * Pads strings to a length. Returned string has trailing "\n" if initial string
     * already had it.
     */
    public static String pad(String str, int width) {
        String out = "";
        boolean endnl = (str.charAt(str.length()-1) == '\n');
        StringTokenizer tk = new StringTokenizer(str, "\n");
        char[] buf = new char[width];
        Arrays.fill(buf, ' ');
        String pad = new String(buf);
        while (tk.hasMoreTokens()) {
            String l = tk.nextToken();
            l += pad;
            l = l.substring(0, width);
            out += l + "\n";
        }
        if (!endnl) {
            out = out.substring(0, out.length()-1);
        }
        return out;
    }

    /**
    * Change the quote marks in a string to match the marks used in preference in the locale.
    * This just looks at the language part of the locale, not the variant.
    */
    public static void requote(char[] text, int start, int length, Locale locale) {
        int cU = '\"';
        int cu = '\"';
        int oU = '\'';
        int ou = '\'';
        int i=0;
        String language = locale.getLanguage();
        if (language.startsWith(langPrefixes[7]) ||
            language.startsWith(langPrefixes[11]) ||
            language.startsWith(langPrefixes[6]) ||
            language.startsWith(langPrefixes[12]) ||
            language.startsWith(langPrefixes[0]) ||
            language.startsWith(langPrefixes[13]) ||
            language.startsWith(langPrefixes[9])) {
            cU=8220; cu=8221; oU=8216; ou=8217;
        }
        else if (language.startsWith(langPrefixes[1]) ||
                 language.startsWith(langPrefixes[8]) ||
                 language.startsWith(langPrefixes[15])) {
            cU=8222; cu=8220; oU=8218; ou=8216;
        }
        else if (language.startsWith(langPrefixes[5]) ||
                 language.startsWith(langPrefixes[10]) ||
                 language.startsWith(langPrefixes[14]) ||
                 language.startsWith(langPrefixes[4])) {
            cU=8221; cu=8221; oU=8218; ou=8217;
        }
        else if (language.startsWith(langPrefixes[2]) ||
                 language.startsWith(langPrefixes[3])) {
            cU=8222; cu=8221; oU=8218; ou=8217;
        }

        while (i<length) {
            if (text[start+i] == '\"') { // This is a genuine quote mark.
                char c = (i==0) ? ' ' : text[start+i-1];
                boolean open = Character.isWhitespace(c) ||
                               Character.getType(c) == Character.START_PUNCTUATION;
                if (open)
                    text[start+i] = (char)cU;
                else 
                {   // check next char to see if it indicates a closing quot mark
                    if (i==length-1 ||
                        Character.isWhitespace(text[start+i+1]) )
                        text[start+i] = (char)cu;
                    else if (
		             (Character.getType(text[start+i+1])==Character.END_PUNCTUATION ||
                              Character.getType(text[start+i+1])==Character.OTHER_PUNCTUATION)
                              && text[start+i+1]!=cu
                              && text[start+i+1]!=cU
                              && text[start+i+1]!='\"'
                            )
                        text[start+i] = (char)cu;
                }
            }
            else if (text[start+i] == '\'') { // this is a genuine apos
                if (i>0 && i<length-1 && Character.isLetter(text[start+i-1]) && Character.isLetter(text[start+i+1]))
                    text[start+i] = '\u2019';
                else {
                    char c = (i==0) ? ' ' : text[start+i-1];
                    boolean open = Character.isWhitespace(c) ||
                                   Character.getType(c) == Character.START_PUNCTUATION;
                    if (open)
                        text[start+i] = (char)oU;
                    else {
                        // check next char to see if it indicates a closing quot mark
                        if (i==length-1 ||
                            Character.isWhitespace(text[start+i+1]) )
                            text[start+i] = (char)ou;
                        else if (
		                 (Character.getType(text[start+i+1])==Character.END_PUNCTUATION ||
                                  Character.getType(text[start+i+1])==Character.OTHER_PUNCTUATION)
                                  && text[start+i+1]!=oU
                                  && text[start+i+1]!=ou
                                  && text[start+i+1]!='\''
                                )
                            text[start+i] = (char)ou;
                    }
                }
            }
            i++;
        }
    }

    /**
     * <p>Return an indication of if it is appropriate to break between two characters.<p>
     *
     * @param c1 the text on the left of the potential break
     * @param c2 the text on the right, we want to break between c1 and c2
     * @return the integer constant B_YS (meaning <i>yes ok to break</i>), B_NO (meaning <i>no don't break</i>)
     * or B_SP (meaning <i>possible to break, but may not be best</i>)
     */
    public static final int breakBetweenCode(char c1, char c2) {
        return breakTable [charClasses[c1]][ charClasses[c2] ] ;
    }
    
    /**
     * <p>Return true if breaking between two characters is allowed</p>
     * It just returns
     *
     * <pre>
     *   (breakBetweenCode(c1, c2) == B_YS)
     * </pre>
     *
     * @param c1 the text on the left of the potential break
     * @param c2 the text on the right, we want to break between c1 and c2
     * @return true if the break code for the two characters is B_YS
     */
    public static final boolean canBreakBetween(char c1, char c2) {
        return breakTable [charClasses[c1]] [charClasses[c2] ] == B_YS ;
    }

    /**
     * Break codes, indexed by the character class of the left and then the right character.
     */
    private static final int[] breakTable[] = {};

    private final static byte
       spaceClz       = 12,
       numClz         = 11,
       alphaClz       = 13,
       qstartClz      = 20;

    private static String[] langPrefixes = {
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars("")),
        charsToString(stringToChars("")), charsToString(stringToChars(""))
    };

    static {

        // pairs of character and the class to give it
        int[] cTable = {};
        // first characters of runs of ten digits
        int[] tenDigitStarts = {};
        // first characters of runs of nine digits
        int[] nineDigitStarts = { 3047, 4969 };

        charClasses = new byte[0xFFFF + 1];

        for (int i = 0; i < charClasses.length; i++) charClasses[i]=spaceClz;

        for (int i = 0x1160 ; i <= 0x1169; i++) charClasses[i] = qstartClz;
        for (int i = 0x1100 ; i <= 0x115f; i++) charClasses[i] = alphaClz;
        for (int i = 0x2e80 ; i <= 0x2fff; i++) charClasses[i] = alphaClz;
        for (int i = 0x3130 ; i <= 0x318f; i++) charClasses[i] = alphaClz;
        for (int i = 0x3400 ; i <= 0x4dbf; i++) charClasses[i] = alphaClz;
        for (int i = 0x4e00 ; i <= 0x9faf; i++) charClasses[i] = alphaClz;
        for (int i = 0xf900 ; i <= 0xfaff; i++) charClasses[i] = alphaClz;
        for (int i = 0xAC00 ; i <= 0xD78f; i++) charClasses[i] = alphaClz;
        for (int i = 0x3300 ; i <= 0x33ff; i++) charClasses[i] = alphaClz;

        for (int k=0;k<tenDigitStarts.length;k++)
            for (int i = tenDigitStarts[k] ; i < tenDigitStarts[k] + 10; i++) charClasses[i] =  numClz;

        for (int k=0;k<nineDigitStarts.length;k++)
            for (int i = nineDigitStarts[k] ; i < nineDigitStarts[k] + 9; i++) charClasses[i] =  numClz;

        for (int i=0;i<cTable.length;i++)
            {
                int c = cTable[i++];
                charClasses [c] = (byte) cTable[i];
            }
    }

    private static char[] stringToChars(String obfuscateme) {
        char[] charsAbbrs = obfuscateme.toCharArray();
        if (charsAbbrs.length == 1) charsAbbrs [ 0 ] ^= 10;
        return charsAbbrs;
    }

    private static String charsToString(char[] charsAbbrs) {
        for (int i = 0; i < charsAbbrs.length; i++) {
            charsAbbrs[i] ^= ( (i%5)==0?94:((i%5)==1?43:((i%5)==2?19:((i%5)==3?30:10) )));
        }
        return new String(charsAbbrs).intern();
    }
}

/*
 * Keeps a font's mapping from character codes to Unicode characters and converts it to and from a
 * PDF CMap stream. One constructor takes a ready map; the other parses an existing stream with
 * PdfLexer, filling both the forward and reverse maps. buildStream writes a new stream only when
 * none is held, grouping consecutive codes into ranges and writing the rest singly, then keeps the
 * result. Names for characters come from a resource bundle loaded lazily into a static map shared
 * by all instances.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.galteza.util.ByteBuffer;
import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;


final class ToUnicodeCMap {

    /**
     * Shared by all instances and filled once by getGlyphName.
     */
    static LongMap glyphNames;
    /**
     * unicodeMap maps a code to a Character (or to a String, whose first char is used); reverseMap
     * maps a Unicode value back to its code as an Integer.
     */
    LongMap unicodeMap, reverseMap;
    /**
     * When true, codes are written as four hex digits instead of two.
     */
    boolean twoByte;
    
    private PDFStream cmapStream;

    ToUnicodeCMap(LongMap unicode) {
        this.unicodeMap = unicode;
        long[] g = unicode.keyArray();
        Arrays.sort(g);
        twoByte = g[g.length-1] > 255;
        cmapStream = null;
    }
    
    /**
     * Walks significant tokens, remembering the previous one because each block keyword follows
     * its entry count.
     */
    ToUnicodeCMap(PDFStream stream) {
        PdfLexer l = new PdfLexer(stream.getBuffer());
        ByteBuffer lastsignificant = null;
        unicodeMap = new SparseArray();
        reverseMap = new SparseArray();
        try {

            ByteBuffer token = l.nextSignificantToken();
            while (token != null) {
                if (token.equals(decodedStrings[4])) {
                    parseHex(l.nextSignificantToken());
                    // Only the second value of this pair is kept; it decides twoByte.
                    twoByte = parseHex(l.nextSignificantToken()) > 255;
                } else if (token.equals(decodedStrings[3])) {
                    int n = Integer.parseInt(lastsignificant.toString());
                    for (int i=0;i<n;i++) {
                        int low = parseHex(l.nextSignificantToken());
                        int high = parseHex(l.nextSignificantToken());
                        unicodeMap.put(low, new Character((char)high));
                        reverseMap.put(high, new Integer(low));
                    }
                } else if (token.equals(decodedStrings[2])) {
                    int n = Integer.parseInt(lastsignificant.toString());
                    for (int i=0;i<n;i++) {
                        int low = parseHex(l.nextSignificantToken());
                        int high = parseHex(l.nextSignificantToken());
                        ByteBuffer t = l.nextSignificantToken();
                        if (t.equals("")) {
                            int d = low;
                            t = l.nextSignificantToken();
                            while (!t.equals("")) {
                                int v = parseHex(t);
                                unicodeMap.put(d, new Character((char)v));
                                reverseMap.put(v, new Integer(d));
                                t = l.nextSignificantToken();
                                d++;
                            }
                        } else {
                            int v = parseHex(t);
                            int last = Math.min(high, 0xFFFF);
                            for (int d=Math.max(low, 0);d<=last;d++,v++) {
                                unicodeMap.put(d, new Character((char)v));
                                reverseMap.put(v, new Integer(d));
                            }
                        }
                    }
                }
                // Updated after every token so the next block keyword finds its count.
                lastsignificant = token;
                token = l.nextSignificantToken();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(decodedStrings[1]+e.getMessage());
        }
        
        // The parsed stream is kept, so buildStream returns it instead of generating a new one.
        this.cmapStream = stream;
        cmapStream.close();
    }

    LongMap getUnicodeMap() {
        return unicodeMap;
    }

    LongMap getReverseMap() {
        // Built lazily for maps passed to the first constructor: each code is stored under its
        // Unicode character.
        if (reverseMap == null) {
            reverseMap = new SparseArray();
            long[] unicode = unicodeMap.keyArray();
            for (int i=0;i<unicode.length;i++) {
                reverseMap.put(getUnicode(unicode[i]), new Integer((int)unicode[i]));
            }
        }
        return reverseMap;
    }

    
    /**
     * The CMap text is generated only when no stream is held, and the resulting stream is kept for
     * later calls.
     */
    PDFStream buildStream(PDF pdf) {
        SeekableByteArrayOutputStream out;

        if (cmapStream == null) {
            out = new SeekableByteArrayOutputStream();
            out.write(PDFObject.toBytes(decodedStrings[9]));
            // The code space is declared as the full range 0 to 65535, in the chosen digit width.
            writeHex(out, 0, twoByte);
            out.write(' ');
            writeHex(out, 65535, twoByte);
            out.write(PDFObject.toBytes(decodedStrings[8]));
            // position of the range count, filled in once the ranges are written
            int offset = out.tell();


            out.write(PDFObject.toBytes(decodedStrings[11]));
            long[] g = unicodeMap.keyArray();
            Arrays.sort(g);

            // rangemap[i] is code i's position inside its run of joined codes, where 0 marks a run
            // start. Each join also increments the run's first slot, so that slot ends up holding
            // the run's extra length. Neighbours join only when both map to single-character names
            // that are consecutive and their codes share a high byte. For example, codes 0x41,
            // 0x42 and 0x43 mapping to A, B and C give [2,1,2].
            short[] rangemap = new short[g.length];
            for (int i=0;i<g.length;i++) {
                char c = (char)g[i];
                if (i > 0 && getGlyphName(getUnicode(g[i])).length() == 1 &&
                             getGlyphName(getUnicode(g[i-1])).length() == 1 &&
                             getGlyphName(getUnicode(g[i])).charAt(0) == (getGlyphName(getUnicode(g[i-1])).charAt(0) + 1) &&
                             (g[i] & 0xFF00L) == (g[i-1] & 0xFF00L)) {
                    rangemap[i] = (short)(rangemap[i-1] + 1);
                    rangemap[i-rangemap[i]]++;
                }
            }

            // Runs become range entries. Codes that joined no run and have a nonzero Unicode value
            // are collected for individual entries, and codes mapping to 0 are dropped.
            int range = 0;
            List eightbits = new ArrayList();
            for (int i=0;i<g.length;) {
                if (rangemap[i] > 0) {
                    writeHex(out, (int)g[i], twoByte);
                    out.write(' ');
                    writeHex(out, (int)g[i+rangemap[i]], twoByte);
                    out.write(' ');
                    writeHexString(out, getGlyphName(getUnicode(g[i])), true);
                    // Skips the whole run, since its first slot counts the codes after the first.
                    i += rangemap[i]+1;
                    range++;
                    out.write('\n');
                } else {
                    if (getUnicode(g[i]) > 0)
                        eightbits.add(new Integer((int)g[i]));
                    i ++;
                }
            }
            
            // The individual-entry header carries its count, which is known only after the ranges
            // are scanned.
            out.write(PDFObject.toBytes(new StringBuffer().append(decodedStrings[10]).append(eightbits.size()).append(decodedStrings[12]).toString()));
            for (Iterator i = eightbits.iterator(); i.hasNext(); ) {
                int c = ((Integer)i.next()).intValue();
                writeHex(out, (int)c, twoByte);
                out.write(' ');
                writeHexString(out, getGlyphName(getUnicode(c)), true);
                out.write('\n');
            }

            out.write(PDFObject.toBytes(decodedStrings[7]));
            // Seeks back to the reserved position and overwrites the range count in place.
            out.seek(offset);
            out.setOverwriteMode();
            out.write(PDFObject.toBytes(new StringBuffer().append("").append(range).toString()));

            cmapStream = new PDFStream();
            cmapStream.setDocument(pdf);
            cmapStream.write3(out.getUnderlyingByteArray());
        }
        
        return cmapStream;
    }

    /**
     * Writes c in angle brackets, keeping only the last 4 hex digits when twobyte, else 2, of
     * decodedStrings[0] followed by the lowercase hex from Integer.toHexString.
     */
    private final static void writeHex(SeekableByteArrayOutputStream out, int c, boolean twobyte) {
        out.write('<');
        String hex = new StringBuffer().append(decodedStrings[0]).append(Integer.toHexString(c)).toString();
        out.write(PDFObject.toBytes(hex.substring(hex.length()-(twobyte ? 4 : 2))));
        out.write('>');
    }

    /**
     * Encodes each char of hexes the same way as writeHex, with all of them inside one pair of
     * brackets.
     */
    private final static void writeHexString(SeekableByteArrayOutputStream out, String hexes, boolean twobyte) {
        out.write('<');
        for (int i=0;i<hexes.length();i++) {
            char c = hexes.charAt(i);
            String hex = new StringBuffer().append(decodedStrings[0]).append(Integer.toHexString(c)).toString();
            out.write(PDFObject.toBytes(hex.substring(hex.length()-(twobyte ? 4 : 2))));
        }
        out.write('>');
    }
    
    /**
     * Accumulates hex digits, skipping a leading '<' and stopping at '>'; any other character
     * throws IllegalArgumentException. For example, <1F> gives 31.
     */
    private final static int parseHex(ByteBuffer tok) {
        int val = 0;
        for (int i=tok.charAt(0) == '<' ? 1 : 0;i<tok.length();i++) {
            char c = tok.charAt(i);
            if (c == '>') {
                break;
            }
            if (c >= 'a' && c <= 'f') {
                c = (char)((c - 'a') + 10);
            } else if (c >= 'A' && c <= 'F') {
                c = (char)((c - 'A') + 10);
            } else if (c >= '0' && c <= '9') {
                c = (char)(c - 48);
            } else {
                throw new IllegalArgumentException(decodedStrings[13]+tok+"");
            }
            val = (val << 4) + c;
        }
        return val;
    }
    
    static Class resourceClass;
    
    /**
     * Returns 0 for an unmapped code; a String value contributes only its first char.
     */
    private char getUnicode(long val) {
        Object o = unicodeMap.get(val);
        return o == null ? 0 : o instanceof Character ? ((Character)o).charValue() : ((String)o).charAt(0);
    }
    
    /**
     * Double-checked lazy load with resourceClass as the lock. Each bundle key's first char maps
     * to its string in a heap, which is then replaced by its closed clone. A character with no
     * entry yields itself as a one-char string.
     */
    private String getGlyphName(char ch) {
        if (glyphNames == null) {
            if (resourceClass == null)
                resourceClass = (loadClass(decodedStrings[5]));
            synchronized (resourceClass) {
                if (glyphNames == null) {
                    ResourceBundle bundle = ResourceBundle.getBundle(decodedStrings[6]);
                    glyphNames = new ClosableBinaryHeap();
                    for (Enumeration i = bundle.getKeys(); i.hasMoreElements(); ) {
                        String name = (String)i.nextElement();
                        String num = bundle.getString(name);
                        glyphNames.put((int)name.charAt(0), num);
                    }
                    glyphNames = ((ClosableBinaryHeap)glyphNames).getClosedClone();
                }
            }
        }
        String name = (String)glyphNames.get((int)ch);
        return name == null ? new StringBuffer().append("").append(ch).toString() : name;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
     * handler.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Decoded once during class initialisation; the indices are used throughout the class.
     */
    private static String[] decodedStrings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    
    private static char[] decodeChars(String s) {
        char[] x = s.toCharArray();
        // The XOR with 21 applies only to single-character input.
        if (x.length == 1) x[0] ^= 21;
        return x;
    }
    
    /**
     * XORs each char with a five-char key repeated cyclically, then interns the result.
     */
    private static String decodeString(char[] x) {
        for (int i = 0, l = x.length; i < l; i++)
            x[i] ^= "&\u007fp~\u0015".charAt(i % 5);
        return new String(x).intern();
    }
    
}

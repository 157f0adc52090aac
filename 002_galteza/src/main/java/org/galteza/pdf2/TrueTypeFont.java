package org.galteza.pdf2;
import java.util.Map;
import org.galteza.util.LongMap;

final class TrueTypeFont extends PDFFont {

    private byte[] data;

    private boolean flagI;

    private int count;

    private Map cache;

    private short[] advanceWidths;

    private short[][] glyphBounds;

    private boolean flagN;

    private boolean flagO;

    private boolean flagP;

    private boolean fixedPitch;

    private boolean flagR;

    private boolean flagS;

    private LongMap glyphMapT;

    private LongMap charToGlyph;

    private LongMap cmap;

    private float minY;

    private float minX;

    private float ascent;

    private float descent;

    private float ascentA;

    private float descentB;

    private float capC;

    private float capHeight;

    private float sizeE;

    private float sizeF;

    private String fullName;

    private String fontName;

    private Map glyphNames;

    private String[] encodingNames;

    private static final String[] names;

    private static final Map charsByName;
    private static final char[][] charRanges;

    // Encoded string constants, decoded once when the class is loaded
    private static String[] stringTable = {decryptString(xorChars("")),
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

}

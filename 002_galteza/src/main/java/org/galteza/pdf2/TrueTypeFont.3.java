package org.galteza.pdf2;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

final class TrueTypeFont extends PDFDictionary {

    private String fullName, fontName;
    private float minX, minY, maxX, maxY, ascent, descent, capStem, capRatio, size, capHeight;
    private short[][] glyphBounds;
    private short[] advanceWidths;
    private boolean fixedPitch, allCapFont, italic, serif, longLocaFormat, embeddingPermitted;
    private Map glyphNames;
    private String[] encodingNames;
    private LongMap charToGlyph, kerningPairs;
    private LongMap glyphMap;
    private Map offsetCache;
    private byte[] data;
    private boolean subset;
    private int count;
    private static final String[] NAMES;
    private static final Map NAME_MAP;
    private static final char[][] CHAR_TABLES;

    /** 
     * Create a TrueTypeFont, reading it from the byte array specified.
     */
    TrueTypeFont(byte[] table) throws IllegalArgumentException {
        super(strings[21]);
        init();
        charToGlyph = new SparseArray();
        kerningPairs = new ClosableBinaryHeap();
        data = table;
        readTables();
        readHeader();
        if (!containsKey2(strings[20]) && hasChar('x')) {
            putEntry(strings[20],new PDFNumber(getGlyphMaxX('x')));
        }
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
        subset = b;
    }
    
    boolean hasSubsetLevel() {
        return count > 0;
    }
    
    boolean isSubset() {
        return subset;
    }
    
    void setSubsetLevel(int c) {
        count = c;
    }

    /** Writes the font program as a stream, subset first if a subset level is set */
    void writeFontStream(LongMap characterMap) {
        getFontName();
        if (!embeddingPermitted && subset && System.getProperty(strings[1])==null && System.getProperty(strings[4])==null) {
            System.err.println(strings[0]+getFontName()+strings[5]);
        }
        if (subset) {
            PDFStream streamf = new PDFStream();
            byte[] bs = (count != 0) ? buildSubset(characterMap) : data;
            streamf.write3(bs);
            PDFDictionary dx = streamf.getDictionary();
            dx.putEntry(strings[3], new PDFNumber(bs.length));
            getDocument().getWriter().addObject(addStream(strings[2], streamf), streamf);
        }
    }

    int getGlyphCount() {
        return advanceWidths.length;
    }

    int getGlyphMaxX(char c) {
        return glyphBounds[getGlyphIndex(c)][3];
    }

    int getGlyphMinX(char c) {
        return glyphBounds[getGlyphIndex(c)][1];
    }
    boolean hasChar(char c) {
        return charToGlyph.get(c) != null;
    }

    int getAdvanceWidth(int glyph) {
        return advanceWidths[glyph];
    }

    int getCharWidth(char c) {
        return advanceWidths[getGlyphIndex(c)];
    }

    int getCharMargin(char c) {
        return 0;
    }

    int getKerning(char c1, char c2) {
        Integer kern = (Integer)kerningPairs.get((getGlyphIndex(c1) << 16) + getGlyphIndex(c2));
        return (kern == null ? 0 : kern.intValue());
    }

    String getFontName() {
        if (!containsKey2(strings[47])) {
            String name = subset ? fullName : fontName;
            if (subset && count == 2) {
                // Prefix the name with six random capitals and a '+'
                char[] rndm = new char[7];
                rndm[6] = '+';
                for (int i = 0; i < 6; i++) {
                    rndm[i] = (char)(65 + (int)(26 * Math.random()));
                }
                name = new String(rndm) + name;
            }
            putEntry(strings[47],new PDFName(name));
        }
        return getString(strings[47]).getName();
    }
    
// General get methods

    float getLeading() { return capStem; }
    float getSlope() { return size; }
    float getStemV() { return capRatio; }
    float getCapHeight() { return capHeight; }
    float getMaxY() { return maxY; }
    float getMaxX() { return maxX; }
    float getMinX() { return minX; }
    float getMinY() { return minY; }
    float getAscent() { return ascent; }
    float getDescent() { return descent; }

    boolean isFixedPitch() { return fixedPitch; }
    boolean isItalic() { return italic; }
    boolean isSerif() { return serif; }
	
	
    Map getGlyphNames() {
        return glyphNames;
    }

    String[] getEncodingNames() {
        return encodingNames;
    }

    LongMap getCharToGlyph() {
        return charToGlyph;
    }

    LongMap getCmap() {
        return glyphMap;
    }

    int getGlyphIndex(char ch) {
        Integer index = (Integer)charToGlyph.get(ch);
        return (index == null ? 0 : index.intValue());
    }

// Reads the table directory: for each entry, the four character tag at 12+i*16
// and its offset at 20+i*16 are cached for every later read.
    private void readTables() {
        offsetCache = new HashMap();
        offsetCache.put("", new Integer(0));
        readUInt32(data,"",0);
        int nTables = readUInt16(data,"",4);
        for (int i=0; i<nTables; i++) {
            String tag = readString(data,12+(i*16),4);
            Integer offset = new Integer(readUInt32(data,"",20+(i*16)));
            offsetCache.put(tag,offset);
        }
    }

    private int tableOffset(String key) {
        Integer i = (Integer)offsetCache.get(key);
        return (i == null ? -1 : i.intValue());
    }

// Internal helper methods for reading various data sizes, relative to the start of a table

    private int readUInt32(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        int ret = ((data[offset] & 0xff) << 24) + ((data[offset+1] & 0xff) << 16) +
                                        ((data[offset+2] & 0xff) << 8) + (data[offset+3] & 0xff);
        return ret;
    }

    private int readUInt16(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        int ret = ((data[offset] & 0xff) << 8) + (data[offset+1] & 0xff);
        return ret;
    }

    private int readUInt8(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        return (data[offset] & 0xff);
    }

    private String readString(byte[] data,String key,int xof,int i) {
        int offset = xof + tableOffset(key);
        return readString(data,offset,i);
    }

    private int readInt16(byte[] data,String key,int xof) {
        int offset = xof + tableOffset(key);
        int ret = (((data[offset] & 0xff) << 8) + (data[offset+1] & 0xff));
        if ((ret & 0x8000) != 0) ret |= 0xffff0000;
        return ret;
    }

    private int getLocaOffset(int i) {
        return (longLocaFormat ?
                readUInt32(data,strings[26],i*4) : 
                readUInt16(data,strings[26],i*2)*2);
    }

    private void readHeader() throws IllegalArgumentException {
        if (tableOffset(strings[34]) == -1) {
            if (tableOffset(strings[46]) > 0) {
                throw new IllegalArgumentException(strings[39]);
            } else {
                throw new IllegalArgumentException(strings[41]);
            }
        }
            
        int upm = readUInt16(data,strings[31],18);

        putEntry(strings[45], new PDFNumber(readInt16(data,strings[23],4)*1000/upm));
        putEntry(strings[38], new PDFNumber(readInt16(data,strings[23],6)*1000/upm));
        putEntry(strings[42], new PDFNumber(readInt16(data,strings[32],4)));
        putEntry(strings[37], new PDFNumber(0));

        ascent = (float) readUInt16(data,strings[27],68) / upm;
        descent = (float) readInt16(data,strings[27],70) / upm;
	    
// Zero values fall back to defaults
        capStem = (float) readUInt16(data,strings[27],72) / upm + 1;
        capHeight = (float) readInt16(data,strings[27],20) / upm;
        if (ascent == 0) ascent = (float) readInt16(data,strings[23],4) / upm;
        if (descent == 0) descent = (float) readInt16(data,strings[23],4) / upm;
        if (capHeight == 0) capHeight = 0.5F;
        capRatio = (float) readInt16(data,strings[27],24) / upm / capHeight;
        size = (float) readInt16(data,strings[27],16) / -upm / capHeight;

        if (capRatio == 0) capRatio = 0.5F;
        if (size == 0) size = -0.1F;

        minX = (float) readInt16(data,strings[32],8) / upm;
        minY = (float) readInt16(data,strings[32],10) / upm; 
        maxX = (float) readInt16(data,strings[27],26) / upm;
        maxY = (float) readInt16(data,strings[27],28) / upm;
        allCapFont = (readInt16(data,strings[31],42) & 1) != 0;

        fixedPitch = readInt16(data,strings[32],12) != 0;
        serif = readUInt8(data,strings[27],33) > 1;

        longLocaFormat = (readUInt16(data,strings[31],50) == 1);
        embeddingPermitted = (readInt16(data,strings[27],8) & 14) != 2;

        if (tableOffset(strings[28]) > 0) {
            putEntry(strings[20], new PDFNumber(readUInt16(data,strings[28],8)*1000/upm));
            putEntry(strings[40], new PDFNumber(readUInt16(data,strings[28],14)*1000/upm));
        } else {
            putEntry(strings[40], getArray(strings[45]));
        }
        int numGlyphs = readUInt16(data,strings[30],4);
        glyphBounds = new short[numGlyphs][];

// Glyph names
        readNames(data);

        glyphMap = readCmap(data,3,1);
        if (glyphMap != null) {
            encodingNames = GlyphEncoding.standardNames;
        } else {
            glyphMap = readCmap(data,1,0);
            if (glyphMap != null) {
                encodingNames = GlyphEncoding.symbolNames;
            } else {
                glyphMap = readCmap(data,3,0);
                if (glyphMap == null) throw new IllegalArgumentException(strings[43]);
                encodingNames = GlyphEncoding.zapfNames;
            }
        }
        glyphNames = buildCharMap(data, glyphMap);

// Glyph advance widths (proportional spacing)
        advanceWidths = new short[numGlyphs];
        readGlyphWidths(data,upm,advanceWidths);

// bounding box       
        putEntry(strings[44], readBBox(data,upm));

// kerning pairs, if present
        if (tableOffset(strings[6]) > 0) {
            readWidthMap(data,upm,kerningPairs);
        }
        
        kerningPairs = ((ClosableBinaryHeap)kerningPairs).getClosedClone();
    }

    /**
     * Reads the subtable for the given platform and encoding, adding each character
     * to charToGlyph. Returns a map of glyph index to the characters using it, or
     * null if there is no such subtable.
     */
    private LongMap readCmap(byte[] data,int tplatform,int tencoding) throws IllegalArgumentException {
        int ncmaps = readUInt16(data,strings[16],2);
        LongMap glyphMap = null; // Map glyph index to unicode
        for (int i=0; i<ncmaps; i++) {
            int platform = readUInt16(data,strings[16],4+i*8);
            int encoding = readUInt16(data,strings[16],6+i*8);
            int offset = readUInt32(data,strings[16],8+i*8);
            if (platform == tplatform && encoding == tencoding) {
                glyphMap = new SparseArray();
                int format = readUInt16(data,strings[16],offset);
                if (format == 0) {
                    for (int j=1; j<256; j++) {
                        int idx = readUInt16(data,strings[16],offset+5+j) & 0xff;
                        if (idx >= glyphBounds.length) {
                            throw new IllegalArgumentException(strings[17]+Integer.toHexString(j)+strings[9]+idx);
                        }
                        if (idx != 0) {
                            charToGlyph.put(j,new Integer(idx));
                            String glyphStr = (String)glyphMap.get(idx);
                            if (glyphStr == null) glyphStr = "";
                            glyphMap.put(idx,glyphStr+(char)j);
                        }
                    }
                } else if (format == 4) {
                    int twoSegCount = readUInt16(data,strings[16],offset+6);
                    int nOffsets = twoSegCount / 2;
                    int tableLength = readUInt16(data,strings[16],offset+2);
                    int[] endCode = new int[nOffsets];
                    int[] startCode = new int[nOffsets];
                    int[] idDelta = new int[nOffsets];
                    int[] idRangeOffset = new int[nOffsets];
                    for (int j=0; j<nOffsets; j++) {
                        endCode[j] = readUInt16(data,strings[16],offset+14+j*2);
                        startCode[j] = readUInt16(data,strings[16],offset+16+(nOffsets*2)+j*2);
                        idDelta[j] = readUInt16(data,strings[16],offset+16+(nOffsets*4)+j*2);
                        idRangeOffset[j] = readUInt16(data,strings[16],offset+16+(nOffsets*6)+j*2);
                    }
                    int[] glyphIdArray = new int[(tableLength - (nOffsets*4*2) - 16) / 2];
                    for (int j=0; j<glyphIdArray.length; j++) {
                        glyphIdArray[j] = readUInt16(data,strings[16],offset+16+(nOffsets*8)+j*2);
                    }
                    for (int j=0; j<endCode.length; j++) {
                        for (int k=startCode[j]; k<=Math.min(65534,endCode[j]); k++) {
                            int idx;
                            if (idRangeOffset[j] != 0) {
// idRangeOffset is counted from its own position, and glyphIdArray starts
// after the last segment, so the index is shifted by the remaining segments.
                                try {
                                    idx = glyphIdArray[idRangeOffset[j]/2 + k-startCode[j] - nOffsets + j];
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    throw new IllegalArgumentException(strings[13]+
                                                                  Integer.toHexString(k)+strings[10]+j+
                                                                  strings[12]+startCode[j]+strings[11]+endCode[j]+
                                                                  strings[19]+idRangeOffset[j]+strings[15]+idDelta[j]);
                                }
                            } else {
                                idx = k;
                            }
                            if (idx != 0) idx = (idx + idDelta[j]) % 65536;
                            if (idx >= glyphBounds.length) {
                                throw new IllegalArgumentException(strings[17]+
                                                              Integer.toHexString(k)+strings[9]+idx+strings[8]+j+
                                                              strings[12]+startCode[j]+strings[11]+endCode[j]+
                                                              strings[19]+idRangeOffset[j]+strings[15]+idDelta[j]);
                            } else if (idx != 0) {
                                charToGlyph.put(k,new Integer(idx));
                                String glyphStr = (String)glyphMap.get(idx);
                                if (glyphStr == null) glyphStr = "";
                                glyphMap.put(idx,glyphStr+(char)k);
                            }
                        }
                    }
                } else if (format == 6) {
                    int tableLength = readUInt16(data,strings[16],offset+2);
                    int firstCode = readUInt16(data,strings[16],offset+6);
                    int entryCount = readUInt16(data,strings[16],offset+8);
                    for (int j=0; j<entryCount; j++) {
                        if (10+j*2 >= tableLength) {
                            throw new IllegalArgumentException(strings[7]+firstCode+"+"+j+strings[18]+tableLength);
                        }
                        int idx = readUInt16(data,strings[16],offset+10+j*2);
                        if (idx >= glyphBounds.length) {
                            throw new IllegalArgumentException(strings[17]+Integer.toHexString(j+firstCode)+strings[9]+idx);
                        }
                        if (idx != 0) {
                            charToGlyph.put(j+firstCode,new Integer(idx));
                            String glyphStr = (String)glyphMap.get(idx);
                            if (glyphStr == null) glyphStr = "";
                            glyphMap.put(idx,glyphStr+(char)(j+firstCode));
                        }
                    }
                } else {
                    throw new IllegalArgumentException(strings[14]+format);
                }
                return glyphMap;
            }
        }
        return null;
    }
}

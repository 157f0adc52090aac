package org.galteza.pdf2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Reads enough of a TrueType font file to process the glyphs used,
 * and write them back out into a subset font.
 */
final class TrueTypeFont extends PDFDictionary {

    private byte[] data;           // Contains the TTF file's structure
    private boolean flagI;
    private Map cache;
    private short[][] glyphBounds; // The bbox for each glyph

    private LongMap charToGlyph;     // The character -> glyph map
    private String fullName;         // The full name of the font (name ID 4)
    private String fontName;         // The font name from name ID 6

    private static final String[] names;
    private static final Map charsByName; // Character for each glyph name
    private static final char[][] charRanges; // Pairs of characters that are always kept together

    /*
     * Map every used character to the name of its glyph, read from the
     * glyph name table. Returns null if the table version is not supported.
     */
    private Map buildCharMap(byte[] bytes, LongMap glyphNames) throws IllegalArgumentException {
        Map glyphToName = new HashMap();

        /*
         * Check the version number of the table to determine
         * the type of table we have
         */
        int version = readInt16(data,glyphNames2[32],0)*1000 + readUInt16(data,glyphNames2[32],2);
        if(version==1000) {
            /*
             * Easy Macintosh name table. Glyph numbers
             * correspond directly with MacRoman IDs.
             */
            for(int i=0;i<names.length;i++) {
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
            int numGlyphs = readUInt16(data,glyphNames2[32],32);
            int maxIdx = 0;
            for(int i=0;i<numGlyphs;i++) {
                int n = readUInt16(data,glyphNames2[32],34 + i*2);
                if(n > maxIdx)
                    maxIdx = n;
            }
            String[] glyphNameIndexes = new String[maxIdx];
            int[] nameOffsets = new int[maxIdx];
            int sizeofTable = 34 + numGlyphs * 2;
            for(int i = 0; i < maxIdx-257; i++) {
                glyphNameIndexes[i] = readString(data,glyphNames2[32],sizeofTable + 1, readUInt8(data,glyphNames2[32],sizeofTable));
                nameOffsets[i] = sizeofTable + 1 + tableOffset(glyphNames2[32]);
                sizeofTable += readUInt8(data,glyphNames2[32],sizeofTable)+1;
            }
            for(int i=0; i < numGlyphs; i++) {
                int j = readUInt16(data,glyphNames2[32],34+i*2);
                String name = j<258 ? names[j] : glyphNameIndexes[j-258];
                String chars = (String)glyphNames.get(i);
                if(chars != null) {
                    Character ch = (Character)charsByName.get(name);
                    if(j >= 258 && ch != null && name.length()>1) {
                        /*
                         * A non-standard glyph whose name is the name of a known
                         * character, but which is not mapped from that character,
                         * gets a meaningless name instead.
                         */
                        char c = ch.charValue();
                        boolean badname = false;
                        for(int k=0; !badname && k<chars.length(); k++) {
                            badname = (chars.charAt(k)==c);
                        }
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
                                    newnameb[k] = (byte)(Math.round(Math.random()*25)+'A');
                                }
                                newname = bytesToString(newnameb);
                                /*
                                 * Make sure we don't clash with any known character
                                 * name or any name already in the font
                                 */
                                clashesWithExistingGlyph = charsByName.containsKey(newname);
                                for(int k=0;!clashesWithExistingGlyph && k<glyphNameIndexes.length;k++) {
                                    clashesWithExistingGlyph = newname.equals(glyphNameIndexes[k]);
                                }
                            } while(clashesWithExistingGlyph);
                            name = newname;
                            /*
                             * Finally, overwrite the name in the current font data
                             */
                            System.arraycopy(newnameb,0,data,nameOffsets[j-258],newnameb.length);
                        }
                    }
                    for(int k=0;k<chars.length();k++) {
                        glyphToName.put(new Character(chars.charAt(k)),name);
                    }
                }
            }
        } else if(version==2500) {
            int numberOfGlyphs = readUInt16(data,glyphNames2[30],4);
            for(int i=0;i<names.length;i++) {
                byte n = data[tableOffset(glyphNames2[32])+34+i];
                String chars = (String)glyphNames.get(i);
                if(chars != null) {
                    for(int j=0;j<chars.length();j++) {
                        try {
                            glyphToName.put(new Character(chars.charAt(j)),names[i+n]);
                        } catch(ArrayIndexOutOfBoundsException e) {
                            throw new IllegalArgumentException(glyphNames2[51]+n+glyphNames2[53]+i);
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
            long[] chars = charToGlyph.keyArray();
            for(int i=0;i<chars.length;i++) {
                char c = (char)chars[i];
                charToGlyph.get(c);
                if(glyphToName.get(new Character(c)) == null) {
                    if(System.getProperty(glyphNames2[1])==null && System.getProperty(glyphNames2[49])==null) {
                        System.err.println(glyphNames2[52]+Integer.toHexString(c)+glyphNames2[50]);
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
        int numberNames = readUInt16(data,glyphNames2[36],2);
        int stringsOffset = readUInt16(data,glyphNames2[36],4);
        fontName = null;
        fullName = null;
        for(int i=0;i<numberNames;i++) {
            int platformID = readUInt16(data,glyphNames2[36],6+i*12);
            int encodingID = readUInt16(data,glyphNames2[36],8+i*12);
            int languageID = readUInt16(data,glyphNames2[36],10+i*12);
            int nameID = readUInt16(data,glyphNames2[36],12+i*12);
            int length = readUInt16(data,glyphNames2[36],14+i*12);
            int offset = readUInt16(data,glyphNames2[36],16+i*12);
            String name = readString(data,glyphNames2[36],stringsOffset+offset,length);
            int requiredLanguage = (flagI ? 4 : 6);
            if((platformID==1 && encodingID==0 && languageID==0)
            || (platformID==3 && encodingID==1 && (languageID&0xFF)==9)) {
                // We'll get rid of non UNI-ASCII chars later
                if(platformID==3 && encodingID==1) {
                    StringBuffer sb = new StringBuffer(name.length()/2);
                    for(int j=0;j<name.length()-1;j+=2)
                        sb.append((char)((name.charAt(j)<<8)+ name.charAt(j+1)));
                    name=sb.toString();
                }
                if (nameID == 4 && fullName==null) {
                    fullName = name;
                }
                if (nameID == 6 && fontName==null) {
                    fontName = name;
                }
            }
        }
        if(fullName != null) // get to only printable US-ASCII chars
            for(int j=0;j<fullName.length();j++) {
                char c = fullName.charAt(j);
                if(c<0x21 || c>0x7E || c==0x23 || c==0x28 || c==0x29 || c==0x2f) {
                    fullName = fullName.substring(0,j)+fullName.substring(j+1);
                    j--;
                }
            }
        if(fullName == null && fontName != null)
            fullName = fontName;
        if(fullName != null && fontName == null)
            fontName = fullName;
        if(fullName == null && fontName == null)
            fullName = fontName = glyphNames2[54];
    }

    /*
     * Read the glyph widths and store them in the given short[] array.
     * Any glyphs missing in this table are given the width of the last
     * entry in the table
     */
    private void readGlyphWidths(byte[] data, int unitsPerEm, short[] glyphWidths) {
        int numGlyphs = readUInt16(data,glyphNames2[23],34);
        for(int i=0;i<numGlyphs;i++) {
            glyphWidths[i] = (short)(readInt16(data,glyphNames2[25],i * 4)*1000/unitsPerEm);
        }
        for(int i=numGlyphs;i<glyphWidths.length;i++) {
            glyphWidths[i]=glyphWidths[numGlyphs-1];
        }
        /*
         * The glyphs of these characters, and glyph zero (.notdef), get no width
         */
        for(int i=0;i<glyphNames2[48].length();i++) {
            int glyph=getGlyphIndex(glyphNames2[48].charAt(i));
            if(glyph != 0)
                glyphWidths[glyph] = 0;
        }
        glyphWidths[0] = 0;
    }

    /*
     * Read the width of each range of glyphs into glyphWidths, keyed
     * on (first << 16) + last
     */
    private void readWidthMap(byte[] data,int unitsPerEm,LongMap glyphWidths) {
        int nS = readUInt16(data,glyphNames2[6],2);
        int offset = 4;
        for(int i=0;i<nS;i++) {
            int ngroup = readUInt16(data,glyphNames2[6],offset+2);
            int seqindx = readUInt16(data,glyphNames2[6],offset+4);
            if (seqindx>>8 == 0) {
                int ngroups = readUInt16(data,glyphNames2[6],offset+6);
                for(int j=0;j<ngroups;j++) {
                    int startc = readUInt16(data,glyphNames2[6],offset+8+j*6);
                    int endc = readUInt16(data,glyphNames2[6],offset+10+j*6);
                    int startg = readInt16(data,glyphNames2[6],offset+12+j*6);
                    glyphWidths.put((startc<<16)+endc,new Integer(startg*1000/unitsPerEm));
                }
            }
            offset += ngroup;
        }
    }

    /*
     * Read the bounding box of every glyph from the glyf table into
     * glyphBounds, and return the bounding box of the whole font.
     */
    private PdfArray readBBox(byte[] data, int unitsPerEm) {
        int xmin=0,xmax=0,ymin=0,ymax=0;
        int indexToLocFormat = tableOffset(glyphNames2[34]);
        for(int i=0;i<glyphBounds.length;i++) {
            int offset = getLocaOffset(i);
            if(offset + indexToLocFormat == data.length) {
                return new PdfArray(0.0F,0.0F,0.0F,0.0F);
            }
            int xmi = readInt16(data,glyphNames2[34],offset + 2);
            int xma = readInt16(data,glyphNames2[34],offset + 4);
            int ymi = readInt16(data,glyphNames2[34],offset + 6);
            int yma = readInt16(data,glyphNames2[34],offset + 8);
            xmin = Math.min(xmin, xmi);
            ymin = Math.min(ymin, xma);
            xmax = Math.max(xmax, ymi);
            ymax = Math.max(ymax, yma);
            glyphBounds[i] = new short[4];
            if(i>0) {
                glyphBounds[i][0] = (short)(xmi*1000/unitsPerEm);
                glyphBounds[i][1] = (short)(xma*1000/unitsPerEm);
                glyphBounds[i][2] = (short)(ymi*1000/unitsPerEm);
                glyphBounds[i][3] = (short)(yma*1000/unitsPerEm);
            }
        }
        return new PdfArray(xmin * 1000 / unitsPerEm, ymin*1000/unitsPerEm,
                                    xmax * 1000 / unitsPerEm, ymax * 1000/unitsPerEm);
    }

    /*
     * Produce a subset from this font including only the glyphs requested.
     */
    private byte[] buildSubset(LongMap glyphs) {
        String[] tagsToKeep = {glyphNames2[27],glyphNames2[16],
                                 glyphNames2[33],glyphNames2[24],glyphNames2[31],glyphNames2[23],
                                 glyphNames2[25],glyphNames2[26],glyphNames2[30],glyphNames2[36],
                                 glyphNames2[32],glyphNames2[35],glyphNames2[28],glyphNames2[34]};
        String[] tagName = new String[tagsToKeep.length];
        int[] tagOffset = new int[tagsToKeep.length];
        int[] tagLength = new int[tagsToKeep.length];
        int[] tagCheckSum = new int[tagsToKeep.length];
        int numTables = 0;
        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        int ntag = readUInt16(data,"",4);
        for(int i=0;i<ntag;i++) {
            String tag = PDFString.asciiString(data, i*16 + 12, 4);
            for(int j=0;j<tagsToKeep.length;j++)
                if(tagsToKeep[j].equals(tag)) {
                    numTables++;
                    j = tagsToKeep.length;
                }
        }
        out.write(data,0,4);
        writeShort(out,numTables); // number of tables
        out.write(data, 6, 6); // searchRange,entrySelector, rangeShift
        // Fill the rest in later
        for(int i=0;i<numTables;i++)
            out.write(data,0,16);
        out.setLength(out.size()+(4-out.size()%4)%4);
        int j=0;
        for(int i=0;i<ntag;i++) {
            String tag = PDFObject.asciiString(data, i*16 + 12, 4);
            for(int k=0;k<tagsToKeep.length;k++) {
                if(tagsToKeep[k].equals(tag)) {
                    tagName[j]=tag;
                    tagCheckSum[j]=readUInt32(data,"",i*16 + 16);
                    tagLength[j]=readUInt32(data,"",i*16 + 24);
                    tagOffset[j]=out.tell();
                    int offset=readUInt32(data,"",i*16+20);
                    out.write(data,offset,tagLength[j]);
                    out.setLength(out.size()+(4-out.size()%4)%4);
                    j++;
                    k=tagsToKeep.length;
                }
            }
        }
        int nglyphs = readUInt16(data,glyphNames2[30],4);
        int locaOffset=0,locaLength=0,locaPos=0;
        out.seek(12);
        out.setOverwriteMode();
        // Write out the overview fields to the tag listing
        for(int i=0;i<j;i++) {
            if(tagName[i].equals(glyphNames2[34])) {
                locaOffset = tagOffset[i];
                locaPos = out.tell();
                locaLength = tagLength[i];
            }
            out.write(PDFObject.asciiBytes(tagName[i]));
            writeInt(out,tagCheckSum[i]);
            writeInt(out,tagOffset[i]);
            writeInt(out,tagLength[i]);
        }
        if(locaOffset == 0)
            throw new IllegalArgumentException(glyphNames2[29]);

        for(int i=0;i<charRanges.length;i++) { // Force all characters in a range
            if(glyphs.get(getGlyphIndex(charRanges[i][0]))!=null)
                        glyphs.put(getGlyphIndex(charRanges[i][1]), PDFObject.MARKER);
            else if(glyphs.get(getGlyphIndex(charRanges[i][1]))!=null)
                        glyphs.put(getGlyphIndex(charRanges[i][0]), PDFObject.MARKER);
        }
        long[] keys = glyphs.keyArray();
        for(int i=0;i<keys.length;i++) {
            int offset = getLocaOffset((int)keys[i]);
            int numContours = readInt16(data,glyphNames2[34],offset);
            offset += 10;
            // negative means compound
            if(numContours<0) {
                int flags;
                do {
                    flags = readUInt16(data,glyphNames2[34],offset);
                    int glyph = readUInt16(data,glyphNames2[34],offset+2);
                    glyphs.put(glyph,PDFObject.MARKER);
                    offset += ((flags&1)!=0?4:2)+4; // ARGS_ARE_WORDS=1
                    if((flags&8)!=0)
                        offset+=16; // WE_HAVE_A_SCALE = 8
                    else if((flags&0x40)!=0)
                        offset+=32; // WE_HAVE_AN_X_AND_Y_SCALE = 0x40
                    else if((flags&0x80)!=0)
                        offset+=64; // WE_HAVE_A_TWO_BY_TWO = 0x80
                } while((flags&0x20)!=0); // MORE_COMPONENTS = 0x20
            }
        }
        // Blank out the data of every glyph that is not used
        for(int i=0;i<nglyphs;i++) {
            if(glyphs.get(i)==null) {
                int thisLoca = getLocaOffset(i);
                int nextLoca = getLocaOffset(i+1);
                int size = nextLoca - thisLoca - 1;
                out.seek(locaOffset + thisLoca);
                byte[] blank = new byte[size<0?0:size];
                Arrays.fill(blank,(byte)0);
                out.write(blank);
            }
        }
        out.seek(locaPos+4);
        writeInt(out, tableChecksum(out, locaOffset, locaLength));
        return out.toByteArray();
    }

    private void writeInt(SeekableByteArrayOutputStream out, int c) {
        out.write((c>>24)&0xFF);
        out.write((c>>16)&0xFF);
        out.write((c>>8)&0xFF);
        out.write(c&0xFF);
    }
    private void writeShort(SeekableByteArrayOutputStream out, int c) {
        out.write((c>>8)&0xFF);
        out.write(c&0xFF);
    }

    private int tableChecksum(SeekableByteArrayOutputStream out, int offset,int length) {
        long result = 0;
        byte[] x = out.getUnderlyingByteArray();
        for(int i=offset;i<offset+(length+3&~3)/4;i++) {
            result += x[i];
        }
        return (int)result;
    }

    /*
     * Encrypt/decrypt a string of characters
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] = (char)(chars[0]^61);
        return chars;
    }
    private static String decryptString(char[] chars) {
        for(int i = 0,j = chars.length;j > i;i++) {
            chars[i] = (char)(chars[i]^(i%5==0?'m':i%5==1?'(':i%5==2?'`':i%5==3?'~':'='));
        }
        return (new String(chars)).intern();
    }

}

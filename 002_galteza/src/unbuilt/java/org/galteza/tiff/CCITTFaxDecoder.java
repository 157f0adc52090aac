/*
 * Decodes CCITT fax-coded strips into a packed one-bit-per-pixel buffer in which a set bit is a
 * black pixel and bit 7 of each byte is the leftmost pixel. decompressStrip may first reverse the
 * bit order of each input byte in place, then hands the strip to either the Group 4 decoder or the
 * Group 3 decoder. Both decoders pull codes through getNextToken, which walks a prefix tree held
 * in a short array via lookupToken and advances the bit cursor inoff. The static tables, built
 * once, map code bit patterns to token numbers and token numbers to pixel counts. inoff and outoff
 * are instance fields reset at the start of each strip, so decodes on one instance must not
 * overlap.
 */
package org.galteza.tiff;

import java.io.IOException;

/** Decodes Fax Images (Group3 or Group4) compressed within a Tiff */
class CCITTFaxDecoder extends ImageDecoder {

    /**
     * Set from the image lookup in the constructor; when true, each input byte has its bit order
     * mirrored before decoding.
     */
    protected boolean backwards;
    /**
     * Group 3 only: after each line the input bit cursor is rounded up to the next byte boundary.
     */
    protected boolean bytealign;
    /**
     * Group 3 only: after each EOL one extra bit is read to choose one- or two-dimensional coding
     * for the next line.
     */
    protected boolean twod;
    protected boolean group4;
    /**
     * Bit offset into the strip of the next unread code bit, shared by getNextToken and both
     * decode loops.
     */
    protected int inoff;
    /**
     * Bit offset into the output buffer for the Group 3 decoder.
     */
    protected int outoff;

    /**
     * Token numbers follow the runLengths layout: 0..63 white terminal runs, 64..127 black
     * terminal runs, 128..154 white makeup runs, 156..182 black makeup runs, 184..196 makeup runs
     * shared by both colours, then the mode tokens.
     */
    protected static final int WEOL=155, // EOL symbol while decoding white
                               BEOL=183, // EOL symbol while decoding black
                               PASS=197, 
                               HORIZ=198,
                               V0=199,
                               VR1=200, VR2=201, VR3=202, 
                               VL1=203, VL2=204, VL3=205,
                               T2WEOL=206, T2BEOL=207;

    /**
     * Prefix trees indexed by bitsToIndex; each entry holds token+1, and 0 means the bits read so
     * far are not yet a full code.
     */
    private static final short[] modeCodes,blackCodes,whiteCodes;
    /**
     * Pixel count for each run token; mode tokens beyond the run ranges hold 0.
     */
    private static final int[] runLengths;
    /**
     * Each byte value with its bit order mirrored, e.g. 0x01 maps to 0x80 and 0x03 to 0xC0.
     */
    private static final byte[] reversedBits;

    /**
     * Text used by index in error messages, in tokenString and in the constructor's image lookup.
     */
    private static String[] strings={fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};

    /* Each of these arrays maps a bit pattern, read bit by bit, to either a
     * terminal or a mode symbol (stored as symbol+1), without looking at
     * earlier or later bits. A zero entry means more bits are needed.
     *
     * ie. For each node in a tree the first 0 branch is left the first 1 is right,
     * following each branch we reach either an intermediate node, or a leaf
     * node which gives us the token itself.
     */
    static {
        // Each code holds its bit count in the upper 16 bits and the
        // left-aligned code in the lower 16 bits
        int[] runCodes = {};
        // Each entry here uses the same bit-count-and-code packing as runCodes.
        int[] modeBits = {};
        // 8320 slots hold the index of every code up to 12 bits, since bitsToIndex gives a 12-bit
        // code at most (1<<13)-3.
        short[] white = new short[8320], 
                 black = new short[8320], 
                 mode  = new short[8320];

        int maxbits=0;
        for (short i = 0; i<runCodes.length;i++) {
            int bitcount = (runCodes[i] >> 16);
            // The left-aligned code becomes a tree slot, and i itself is the token number.
            int token = bitsToIndex(runCodes[i] & 0xFFFF, bitcount);
            // The shared makeup codes from 184 on are entered into both the white and the black
            // tree.
            if (i<64 || (i>=128 && i<156) || i>=184) // White terminals
                white[token] = (short)(i + 1);
            if ((i>=64 && i<128) || i>=156)          // Black terminals
                black[token] = (short)(i + 1);
            if (token > maxbits)
                maxbits = token;
        }
        for (short i = 0;i<modeBits.length;i++) {
            int bitcount = (modeBits[i] >> 16);
            int token = bitsToIndex(modeBits[i] & 0xFFFF, bitcount);
            // Mode tokens are numbered after every run token.
            mode[token] = (short)(i+runCodes.length+1);
            if (token > maxbits)
                maxbits = token;
        }
        // End of line marker
        white[(1<<12)-1] = black[(1<<12)-1] = mode[(1<<12)-1] = (short)(WEOL+1);
        whiteCodes = white;
        blackCodes = black;
        modeCodes = mode;
            
        // 198 entries cover every run token, up to and including index 197.
        int[] runs = new int[198];
        for (int i=0;i<64;i++) {
            // A terminal's pixel count equals its offset in its colour's range, e.g. both token 5
            // and token 69 give 5.
            runs[i] = runs[i+64] = i;
        }
        for (int i=128;i<155;i++) {
            // Makeup runs are multiples of 64: token 128 gives 64, token 154 gives 1728, and
            // 156..182 repeat those values for black.
            runs[i] = runs[i+28] = (i-127)*64;
        }
        for (int i=184;i<197;i++) {
            // Shared makeups start at 1792: token 184 gives 1792 and token 196 gives 12*64+1792,
            // or 2560.
            runs[i] = (i-184)*64+1792;
        }
        runLengths = runs;

        byte[] reversed = new byte[256];
        for (int i=0;i<256;i++) {
            // Moves bit k to bit 7-k.
            reversed[i] = (byte)(((i&1)<<7)+((i&2)<<5)+((i&4)<<3)+((i&8)<<1)+((i&0x10)>>1)+((i&0x20)>>3)+((i&0x40)>>5)+((i&0x80)>>7));
        }
        reversedBits = reversed;
    }
 
    public CCITTFaxDecoder(TiffImage image, boolean bytealign, boolean twod, boolean group4) throws IOException {
        super(image);
        // backwards is set only when the looked-up value equals 2.
        this.backwards = image.getInt(strings[20])==2;
        this.bytealign = bytealign;
        this.twod = twod;
        this.group4 = group4;
    }

    /* Extract the next token from the image, and return it */
    protected final int getNextToken(byte[] strip, short[] children) throws IOException {
        // Loads up to three bytes starting at the byte that holds bit inoff; bytes past the end
        // count as zero.
        int srcoff = inoff>>3;
        int srclen = strip.length;
        int b = (strip[srcoff]&0xFF)<<16;
        if (srcoff < srclen-1) {
            b += (strip[srcoff+1]&0xFF)<<8;
            if (srcoff < srclen-2)
                b += strip[srcoff+2]&0xFF;
        }
        // The shift moves bit inoff to the top of a 16-bit window, e.g. inoff=13 gives srcoff=1
        // and a shift of 5.
        b = (b << (inoff-(srcoff<<3))) & 0xFFFF00;
        b = b >> 8;

        // lookupToken returns the bits consumed in its upper half and the token in its lower half,
        // or -1 when no code matches.
        int token = lookupToken(b, children);
        if (token>=0) {
            inoff += token >> 16;
            return (token & 0xFFFF);
        }

        // With no matching code, scans forward one bit at a time, up to 32 bits, for an EOL.
        for (int i=0;i<32;i++) {
            inoff++;
            srcoff = inoff>>3;
            b = ((byteAt(strip, srcoff)&0xFF)<<16) + ((byteAt(strip, srcoff+1)&0xFF)<<8) + (byteAt(strip, srcoff+2)&0xFF);
            b = (b << (inoff-(srcoff<<3))) & 0xFFFF00;
            b = b >> 8;
            // True when the window's top twelve bits are eleven zeros followed by a one; the 12
            // EOL bits are then skipped.
            if ((b&0xFFF0)==0x10) {
                inoff+=12;
                return WEOL;
            }
        }
        // The message reports the last window and the three raw bytes at that position.
        throw new IOException(strings[17]+Integer.toHexString(b)+strings[18]+Integer.toHexString(byteAt(strip, srcoff))+strings[19]+Integer.toHexString(byteAt(strip, srcoff+1))+strings[19]+Integer.toHexString(byteAt(strip, srcoff+2)));
    }

    private static byte byteAt(byte[] d, int i) {
        // Reading past the end yields zero, so the EOL scan can run off the strip's tail.
        return i < d.length ? d[i] : 0;
    }

    protected byte[] decompressStrip(
        byte[] strip, int off, int len, int retlen
    ) throws IOException {
        // Reverses the caller's array in place, so the strip stays altered after the call.
        if (backwards) {
            for (int i=off;i<off+len;i++) {
                strip[i]=reversedBits[strip[i]&0xFF];
            }
        }
        return (group4 ? decompressStripG4(strip, off, len, retlen) : decompressStripNormal(strip, off, len, retlen));
    }

    protected byte[] decompressStripNormal(
        byte[] strip, int off, int len, int retlen
    ) throws IOException {
        // Output rows are padded to whole bytes, with one bit per pixel.
        byte[] b = new byte[retlen];
        outoff = 0;
        int length=0; // the length to skip, or paint
        int runpix=0; // number of pixels in current line so far
        boolean white = true; // white or black?
        int inverse=0; // non-zero while decoding a two-dimensionally coded line
        boolean trick = false;
        // Rows are counted in bytes, e.g. width 1728 gives 216 bytes per row.
        int numlines = retlen/((width+7)>>3);
        // Row pitch in bits, e.g. width 10 gives 16; the two-dimensional code adds or subtracts it
        // to move between the coding row and the reference row.
        int stride = ((width+7)>>3)<<3; // bits per byte-aligned output row
        int line = 0;

        int refoff = 0; // position of current pixel within the output
        int undervert1r = 0;
        int undervert1b0 = 0;
        int undervert2b1 = 0;
        int undervert3 = 0;
        int undervert3b = 0;
        // Bit position where the current two-dimensional row begins, which is also the end of its
        // reference row.
        int undervert = 0; // start of the current two-dimensionally coded line

        // The cursor starts at the strip's byte offset off, counted in bits.
        inoff = off<<3;
        // Ends only once numlines rows are complete; input that ends sooner fails inside
        // getNextToken.
        while (line!=numlines) {
            // Two-dimensional rows read mode codes, and one-dimensional rows read the tree of the
            // current colour.
            int token = getNextToken(strip, (inverse!=0 ? modeCodes : (white ? whiteCodes : blackCodes) ));
            boolean eol = false;
            if (token == WEOL || token == BEOL) {
                // An EOL in the middle of a row is an error, but one at the start of a row is
                // accepted as a sync mark.
                if (runpix != width && runpix != 0)
                    throw new IOException(strings[25]+line);
                // A one-dimensional row already closes when its pixels reach width, so an EOL only
                // closes a row that has started or is two-dimensional.
                eol = runpix != 0 || inverse != 0;
                if (this.twod) {
                    // The tag bit after EOL picks the next row's coding: 0 selects two-dimensional
                    // and 1 selects one-dimensional.
                    inverse = ((strip[inoff>>3]&0xFF) & (1<<(7-(inoff%8)))) == 0 ? 1 : 0;
                    this.inoff++;
                }
                if (inverse != 0) {
                    white = true;
                    // Two-dimensional decoding starts from the current output position, which also
                    // marks the end of the reference row.
                    refoff = undervert = outoff;
                }
            } else if (inverse==0) {
                // Makeup runs only add to length, and the terminal that follows paints the total,
                // e.g. token 128 (64) then token 5 gives 69 pixels.
                length += runLengths[token];
                if (token<128) {
                    checkRun(b, outoff, length);
                    fillBits(b, white, outoff, length);
                    runpix += length;
                    outoff += length;
                    length=0;
                    white = !white;
                    // A one-dimensional row ends as soon as it reaches width, without waiting for
                    // an EOL.
                    eol = runpix == width;
                }
            } else {
                // Horizontal mode carries two explicit runs, from refoff to a1 and from a1 to a2,
                // and each may be preceded by makeup codes.
                if (token == HORIZ) {
                    int a1 = refoff;
                    do {
                        token = getNextToken(strip, (white ? whiteCodes : blackCodes) );
                        a1 += runLengths[token];
                    } while (isMakeupCode(token));
                    if (token == WEOL) {
                        throw new IOException(strings[21]);
                    }
                    white = !white;
                    int a2 = a1; 
                    do {
                        token = getNextToken(strip, (white ? whiteCodes : blackCodes) );
                        a2 += runLengths[token];
                    } while (isMakeupCode(token));
                    if (token == WEOL) {
                        throw new IOException(strings[21]);
                    }
                    // The whole span is bounds-checked before either run is painted.
                    checkRun(b, refoff, (long)a2-refoff);
                    fillBits(b, !white, refoff, a1-refoff);
                    fillBits(b, white, a1, a2-a1);
                    runpix += a2-refoff;
                    refoff = a2;
                } else if (token == PASS) {
                    // Find b1 then b2 on the reference line
                    boolean prevWhite = getBit(b, refoff - stride);
                    // b1 is the first pixel of the row above, after a colour change into the
                    // opposite colour; the scan stops at undervert, the end of that row.
                    int buvert = refoff - stride;
                    while (++buvert < undervert) {
                        boolean nextWhite = getBit(b, buvert);
                        if (nextWhite != white && prevWhite == white) {
                            break;
                        }
                        prevWhite = nextWhite;
                    }
                    prevWhite = getBit(b, buvert);
                    int buvert2 = buvert;
                    // b2 is the next change back to the current colour.
                    while (++buvert2 < undervert) {
                        boolean nextWhite = getBit(b, buvert2);
                        if (nextWhite == white && prevWhite != white) {
                            break;
                        }
                        prevWhite = nextWhite;
                    }
                    // Adding stride moves b2 from the reference row down to the coding row.
                    int newrefoff = buvert2 + stride;
                    checkRun(b, refoff, (long)newrefoff-refoff);
                    fillBits(b, white, refoff, newrefoff-refoff);
                    runpix += newrefoff - refoff;
                    refoff = newrefoff;
                    // This toggle is undone by the common toggle below, so the colour is unchanged
                    // after a pass.
                    white = !white;
                } else {
                    boolean prevWhite = getBit(b, refoff - stride);
                    int buvert = refoff - stride;
                    while (++buvert < undervert) {
                        boolean nextWhite = getBit(b, buvert);
                        if (nextWhite != white && prevWhite == white) {
                            break;
                        }
                        prevWhite = nextWhite;
                    }
                    // In vertical mode a1 is b1 shifted by -3..+3, e.g. VL2 with b1 at column 40
                    // gives a1 at column 38.
                    int newrefoff = buvert;
                    newrefoff += stride + (token == VL3 ? -3 : 
                          token == VL2 ? -2 : 
                           (token == VL1 ? -1 : 
                             token == VR1 ? 1 : (token == VR2 ? 2 : 
                               (token == VR3 ? 3 : 0))));
                    checkRun(b, refoff, (long)newrefoff-refoff);
                    fillBits(b, white, refoff, newrefoff-refoff);
                    runpix += newrefoff - refoff;
                    refoff = newrefoff;
                }
                white = !white;
                // Keeps outoff in step so the EOL rounding below starts from the end of the row.
                outoff = refoff;
            } 

            if (runpix > width)
                throw new IOException(strings[23]+line+""+numlines+strings[24]+runpix+strings[22]+width);

            if (eol) {
                // Rounds up to the next byte-aligned row start, e.g. 1730 becomes 1736.
                outoff = (int)(Math.ceil((outoff)/8.f)*8.);
                line++;
                runpix = 0;
                if (bytealign)
                    inoff = (int)(Math.ceil(inoff/8.f)*8.);
                white = true;
            }
        }
        return b;
    }

    protected byte[] decompressStripG4(
        byte[] strip, int off, int len, int retlen
    ) throws IOException {
        // Rows are rowlen bytes each; row n starts at bit n*rowlen*8.
        byte[] b = new byte[retlen];
        boolean white = true; // white or black?
        // -1 makes the reference search begin at column 0 and stands for an imaginary white pixel
        // before the row.
        int a0 = -1; // Current position in the coding line, -1 before the first pixel
        int a1 = 0;
        int a1c = 0;
        int a1b = 0;
        int a2 = 0;
        int wid = rowlen<<3;
        int numlines = retlen/width<<3;

        inoff = off<<3;
        int line = 0;
        // Ends only when line*rowlen equals retlen exactly, so retlen must be a whole number of
        // rows.
        while ((line*rowlen)!=retlen) {
            int token = getNextToken(strip, modeCodes);
            // An EOL token stops decoding and returns the buffer as filled so far, printing the
            // row number first.
            if (token == WEOL) {
                if (a0 != width) {
                    System.err.println(strings[26]+line);
                    return b;
                }
            } else if (token == HORIZ) {
                // A horizontal code at the start of a row paints from column 0.
                if (a0<0)
                    a0 = 0;
                a1 = a0;
                do {
                    token = getNextToken(strip, (white ? whiteCodes : blackCodes) );
                    a1 += runLengths[token];
                } while (isMakeupCode(token));
                if (token == WEOL) {
                    throw new IOException(strings[21]);
                }
                white = !white;
                a2 = a1;
                do {
                    token = getNextToken(strip, (white ? whiteCodes : blackCodes) );
                    a2 += runLengths[token];
                } while (isMakeupCode(token));
                if (token == WEOL) {
                    throw new IOException(strings[21]);
                }
                checkRange(b, line, a0, a2);
                fillRange(b, !white, line, a0, a1);
                fillRange(b, white, line, a1, a2);
                a0 = a2;
            } else if (token == PASS) {
                // Find b1 then b2 on the line above
                boolean nextWhite;
                // getPixel treats row -1 and column -1 as white, so the first row is coded against
                // an all-white row.
                boolean prevWhite = getPixel(b, line-1, a0);
                a1b = a0+1;
                while (a1b < width) {
                    nextWhite = getPixel(b, line-1, a1b);
                    if (prevWhite == white && nextWhite != white) {
                        break;
                    }
                    a1b++;
                    prevWhite = nextWhite;
                }
                prevWhite = getPixel(b, line-1, a1b);
                a1c=a1b+1;
                while (a1c < width) {
                    nextWhite = getPixel(b, line-1, a1c);
                    if (prevWhite != white && nextWhite == white) {
                        break;
                    }
                    a1c++;
                    prevWhite = nextWhite;
                }
                // The pass paints a0..b2 in the current colour, and the two toggles leave the
                // colour as it was.
                checkRange(b, line, a0, a1c);
                fillRange(b, white, line, a0, a1c);
                a0 = a1c;
                white = !white;
            } else {
                boolean nextWhite;
                boolean prevWhite = getPixel(b, line-1, a0);
                a1b = a0+1;
                while (a1b < width) {
                    nextWhite = getPixel(b, line-1, a1b);
                    if (prevWhite == white && nextWhite != white) {
                        break;
                    }
                    a1b++;
                    prevWhite = nextWhite;
                }
                // Vertical mode places a1 relative to b1, e.g. VR1 with b1 at 100 gives 101.
                int a1v = a1b + (token == VL3 ? -3 : 
                      token == VL2 ? -2 : 
                       (token == VL1 ? -1 : 
                         token == VR1 ? 1 : (token == VR2 ? 2 : 
                           (token == VR3 ? 3 : 0))));
                checkRange(b, line, a0, a1v);
                fillRange(b, white, line, a0, a1v);
                a0 = a1v;
            } 
            white = !white;
            // A row ends exactly when a0 reaches width, and the next row then starts white with a0
            // back at -1.
            if (a0 == width) {
                line++;
                white = true;
                a1 = a1c = a1b = 0;
                a0 = -1;
            }
        }
        return b;
    }

    private static void checkRun(byte[] d, long bitoff, long len) throws IOException {
        // Works in long bit offsets so large buffers cannot overflow; a negative len counts as
        // zero, e.g. a 216-byte buffer allows up to 1728 bits.
        if (bitoff < 0 || bitoff + Math.max(len, 0) > ((long)d.length << 3)) {
            throw new IOException("Run outside image bounds");
        }
    }

    private final void checkRange(byte[] b, int line, int a0, int a1) throws IOException {
        // Clamps a0 of -1 to 0 and skips empty or backward ranges, the same way fillRange does, so
        // both see the same span.
        int start = Math.max(a0, 0);
        if (a1 <= start) {
            return;
        }
        checkRun(b, (((long)line*rowlen)<<3)+start, (long)a1-start);
    }

    private final void fillRange(byte[] b, boolean white, int line, int a0, int a1) {
        if (a0 <0) {
            a0 = 0;
        }
        if (a1<=a0) {
            return;
        }
        // Turns a row and column into an absolute bit offset for fillBits.
        fillBits(b, white, (line*rowlen<<3)+a0, a1-a0);
    }

    private final void fillBits(byte[] d, boolean white, int bitoff, int len) {
        // The head fills the low bits of a partial first byte, e.g. bitoff=5 sets mask 0x07,
        // covering pixels 5..7.
        if (bitoff % 8 != 0) {
            int prevbits = 8-(bitoff % 8);
            int prevbitmask = (1<<prevbits)-1;
            if (white)
                d[bitoff>>3] &= ~prevbitmask;
            else
                d[bitoff>>3] |= prevbitmask;
            len -= prevbits;
            bitoff += prevbits;
        }
        // Black sets bits and white clears them.
        int bytes = white ? 0x0 : 0xFF;
        while (len >= 8) {
            d[bitoff>>3] = (byte)bytes;
            bitoff+=8;
            len-=8;
        }
        if (len > 0) {
            // The tail covers the top len bits of the last byte, e.g. len=7 gives mask 0xFE.
            int finbitmask = (1<<(8-len))-1;
            finbitmask = ~finbitmask;
            if (white)
                d[bitoff>>3] &= ~finbitmask;
            else
                d[bitoff>>3] |= finbitmask;
        }
    }

    private final boolean getPixel(byte[] d, int line, int offset) {
        // Positions above the first row or before the first column read as white.
        if (line < 0 || offset < 0) {
            return true; // a "past white" top line or line pixel
        }
        int byteno = line*rowlen+(offset>>3);
        // true means white, that is, the bit is clear.
        return (d[byteno] & (1<<(7-(offset&7)))) == 0;
    }

    protected final boolean getBit(byte[] d, int offset) {
        // A negative offset, before the start of the buffer, reads as white.
        if (offset < 0)
            return true;
        int byteno = offset>>3;
        return (d[byteno] & (1<<(7-(offset&7)))) == 0;
    }

    private final static boolean isMakeupCode(int token) {
        // True for 128..154 and for every token above 155 except 183, so the horizontal-mode loops
        // keep reading while they get makeup codes.
        return (token >= 128 && token < WEOL) || (token>WEOL && token != BEOL);
    }

    protected static final String tokenString(int token) {
        if (token < 64)
            return strings[2]+token;
        if (token < 128)
            return strings[14]+(token-64);
        // Makeup pixel count from its offset, e.g. 130 gives (130-127)*64 = 192.
        if (token < WEOL)
            return strings[13]+((token-127)*64);
        if (token == WEOL)
            return strings[3];
        if (token < BEOL)
            return strings[6]+(token-WEOL)*64;
        if (token == BEOL)
            return strings[10];
        // Shared makeups, e.g. 185 gives (185-183-1)*64+1792 = 1856, which matches
        // runLengths[185].
        if (token < PASS)
            return strings[0]+((token-BEOL-1)*64+1792);
        if (token == PASS)
            return strings[9];
        if (token == HORIZ)
            return strings[12];
        if (token == V0)
            return strings[8];
        if (token == VR1)
            return strings[1];
        if (token == VR2)
            return strings[4];
        if (token == VR3)
            return strings[5];
        if (token == VL1)
            return strings[7];
        if (token == VL2)
            return strings[11];
        if (token == VL3)
            return strings[16];
        return strings[15]+token;
    }

    /* Utility method used to convert a standard TIFF huffman bit pattern into a hash */
    private final static int bitsToIndex(int code, int bits) {
        String s="";
        // index starts at 1 and takes each code bit from the left, so an n-bit code ends as
        // (1<<n)+code-2, e.g. 0111 gives 16+7-2 = 21; codes of different lengths never collide.
        int index=1, mask=1<<15;
        for (int i = 0;i<bits;i++) {
            boolean bit = (code & mask)==0;
            s += (bit?'0':'1');
            index <<= 1;
            index += (bit?0:1);
            mask = mask >> 1;
        }
        return index-2;
    }

    /**
     * Uses bitsToIndex's numbering on the window's leading bits and stops at the first slot that
     * holds a token.
     */
    private final static int lookupToken(int b, short[] children) {
        int start=1; 
        int prebits = 0;
        int mask=1<<15;
        do {
            prebits++;
            start <<= 1;
            start += (b & mask) == 0 ? 0 : 1;
            mask = mask >> 1;
            // Passing the table end means no code of any length matched, and the caller then scans
            // for an EOL.
            if (start >= children.length) {
                return -1;
            }
        } while (children[start-2] <= 0);
        // Packs the number of bits consumed above the token, undoing the +1 stored in the tables.
        return ((prebits<<16) + (children[start-2]-1));
    }


    private static char[] toXorChars(String toXor) { 
        // Only a string of exactly one character is changed, by XOR with 117.
        char[] s = toXor.toCharArray();
        if (s.length == 1) {
            s[0] ^= 117;
        }            
        return s;
    }

    private static String fromXorChars(char[] to) { 
        // Each character is XORed with a key that repeats every five positions, and the result is
        // interned.
        for (int i=0,len=to.length;i<len;i++) {
            to[i] ^= i % 5 == 0 ? 39 : 
                (i % 5 == 1 ? 12 : 
                (i % 5 == 2 ? 104 : 
                (i % 5 == 3 ? 41 : 117)));
        }
        return new String(to).intern();
    }

}

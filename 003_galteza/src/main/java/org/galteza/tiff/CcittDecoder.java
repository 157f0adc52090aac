/*
 * Decodes CCITT fax-coded strips (1D Modified Huffman, mixed 1D/2D, and Group 4) into a packed
 * 1-bit bitmap in which a set bit is black. getNextToken matches one variable-length code at the
 * bit cursor inoff and returns its index into whiteCodes or blackCodes. The strip decoders turn
 * those indices into run lengths with toklen and paint pixels with fill, fillRun and setBit. The
 * 2D paths find b1 and b2 by reading the previous output row back through getPixel, so rows must
 * be decoded in order. inoff and outoff are instance fields, so one decoder handles one strip at a
 * time.
 */
package org.galteza.tiff;

import java.io.IOException;

class CcittDecoder extends ImageDecoder {

    public CcittDecoder(TiffImage img, boolean bytealign, boolean twod, boolean group4) throws IOException {
        super(img);
        backwards = img.getIntTag("FillOrder")==2;
        this.bytealign = bytealign;
        this.twod = twod;
        this.group4 = group4;
    }

    /**
     * Returns the byte as an unsigned 0–255 value in most-significant-first order, so callers can
     * always read from the top bit; with backwards set it mirrors the byte, e.g. 0x01 becomes 0x80
     * and 0x0b becomes 0xd0.
     */
    private final int reverseBits(int i) {
        if (backwards) {
            return ((i&0x01)<<7) + ((i&0x02)<<5) + ((i&0x04)<<3) + ((i&0x08)<<1)
                 + ((i&0x10)>>1) + ((i&0x20)>>3) + ((i&0x40)>>5) + ((i&0x80)>>7);
        } else {
            return i&0xff;
        }
    }
 
    /**
     * Returns the index of the first table entry whose code matches at inoff and advances inoff by
     * its length. Each entry packs the code length in bits above bit 16 and the code left-aligned
     * in the low 16 bits, so a 4-bit code is compared under mask 0xf000.
     */
    protected final int getNextToken(byte[] src, boolean white, int[] table) throws IOException {
        // Builds a 24-bit window from up to three bytes, starting at the byte that holds inoff;
        // any byte past the end of src counts as zero.
        int i = inoff/8;
        int c1 = reverseBits(src[i])<<16;
        int c2 = 0x00;
        if (i<src.length-1) {
            c1 = c1+(reverseBits(src[i+1])<<8);
            if (i<src.length-2) {
                c2 = reverseBits(src[i+2]);
                c1 = c1+c2;
            }
        }
        // Drops the bits before inoff and keeps 16: with inoff=13, i=1 and the shift is 5, so c1
        // ends up holding stream bits 13 to 28.
        c1 = ((c1)<<(inoff-i*8))&0xffff00;
        c1 = (c1 >> 8);
        int ret = -1;
        for (int j=0; j<table.length; j++) {
            // In whiteCodes, white-only indices (0–63, 128–155) are accepted only while white is
            // set, black-only ones (64–127, 156–183) only while it is clear, and 184 up for either
            // colour, so white and black codes with the same bits are not confused.
            if ((table == blackCodes || (white && ((j<64)||(j>=128&&j<156)))||(!white&&((j>=64&&j<128)||(j>=156&&j<184)))||(j>=184)) && ((c1&((0xffff <<(16-(short) (table[j]>>16)))&0xffff))==( table[j]&0xffff))) {
                ret = j;
                break;
            }
        }
        // With no match, the decoder slides forward one bit at a time, for up to 32 bits, looking
        // for eleven zeros then a one, which is the 0xfff0 mask equal to 0x0010; it skips that EOL
        // and reports WEOL. The scan stops once fewer than three bytes follow the cursor byte.
        if (ret<0) {
            for (int k=0;k<32;k++) {
                if ((inoff+1)/8 > src.length-3) break;
                inoff++;
                i=inoff/8;
                c1 = (reverseBits(src[i])<<16);
                c1 = c1+(reverseBits(src[i+1])<<8);
                c1 = c1+(reverseBits(src[i+2]));                    
                c1 = (c1<<(inoff-i*8))&0xffff00;
                c1 = (c1 >> 8);
                int mask = ((0xffff)&0xfff0);
                if ((c1&mask)==0x0010)  {
                    // skip the EOL code
                    inoff += 12;
                    return WEOL;
                }
            }
        }
        if (ret<0) {
            throw new IOException("TIFF: Corrupt CCITT stream: unrecognized token 0x"+Integer.toHexString(c1)+" (bytes=0x"+Integer.toHexString(src[i])+" 0x"+Integer.toHexString(i+1<src.length?src[i+1]:0)+" 0x"+Integer.toHexString(i+2<src.length?src[i+2]:0));
        }
        // The 0xc0010 entry is reported as WEOL whichever table matched it.
        inoff += table[ret]>>16;
        // the 12-bit EOL code
        if (table[ret]==0xc0010)
            ret = WEOL;
        return ret;
    }

    /**
     * offset is a byte index into src, and outhint is the size in bytes of the output buffer that
     * is allocated.
     */
    protected byte[] decompressStrip(byte[] src, int offset, int maxlen, int outhint) throws IOException {
        if (group4) {
            return decompressStripG4(src, offset, maxlen, outhint);
        } else {
            return decompressStripNormal(src, offset, maxlen, outhint);
        }
    }

    /**
     * Decodes until maxlines rows are done, each row padded to whole bytes; e.g. width 1728 gives
     * 216 bytes a row, so an outhint of 43200 yields 200 rows. 1D rows alternate white and black
     * runs starting with white. 2D rows track absolute bit positions with a0 and linestart.
     */
    protected byte[] decompressStripNormal(byte[] src, int offset, int maxlen, int outhint) throws IOException {
        byte[] dst = new byte[outhint];
        
        boolean white = true; // start with white
        boolean read2d = false;
        outoff = 0;
        
        int linenum = 0;
        int linelen = 0, firstbeol = 0;

        int linepos=0, rlelen=0;
        int a0 = 0, b1 = 0, b2 = 0, decoded = 0, linestart = 0;
        boolean first = false;
        int maxlines = outhint / ((width + 7) >> 3);

        inoff = offset*8;
        int orig_inoff = inoff;

        while (linenum != maxlines) {
            // In 2D, mode codes come from blackCodes; adding the 197 entries of whiteCodes lines
            // their indices up with PASS, HORIZ, V0 and the VR/VL constants. WEOL stays unshifted.
            int token = getNextToken(src, white, read2d?blackCodes:whiteCodes);
            if (token!=WEOL && read2d) {
                token += whiteCodes.length;
            }
            boolean lineDone;
            // An EOL is legal only at a row boundary. It ends a row that has pixels, and while
            // reading 2D it also ends an empty row, which keeps its zero, white bits.
            if (token==WEOL || token==BEOL) {
                if (linelen!=width && linelen!=0) {
                    throw new IOException("TIFF: Corrupt stream: Found EOL in middle of row "+linenum);
                }
                lineDone = linelen!=0 || read2d;
                // The tag bit goes through reverseBits, so it follows FillOrder; a zero bit
                // selects 2D for the next row.
                if (twod) {
                    // the bit after the EOL selects 1D or 2D coding for the next line
                    read2d = (reverseBits(src[inoff/8])&(1<<(7-inoff%8)))==0;
                    inoff++;
                }
                if (read2d) {
                    // a 2D line starts on the byte boundary where the line before it ended
                    white = true;
                    // Example: outoff 1730 rounds up to 1736.
                    linestart = a0 = b1 = b2 = (int) (Math.ceil(outoff/8f)*8);
                    first = true;
                }
            } else {
                lineDone = false;
                // b1 is the first pixel on the previous row that has the opposite colour and a
                // left neighbour of the current colour. The search starts one past a0 in
                // row-relative terms, or at 0 for the row's first code; getPixel returns true for
                // white, so it is compared with the white flag.
                if (read2d) {
                    // b1 and b2 are positions on the reference line, the line before this one
                    b1 = first ? 0 : a0 - linestart + 1; while (b1<width && (getPixel(dst,linenum-1,b1-1)!=white || getPixel(dst,linenum-1,b1)==white)) b1++;
                    first = false;
                    // Vertical mode places a1 at b1 shifted by -3..+3, made absolute by adding
                    // linestart; e.g. linestart 1736, b1 40 and VL2 give 1774, and the current
                    // colour is painted from a0 up to it.
                    if (token == VR1 || token == VR2 || token == VR3 || token == VL1 || token == VL2 || token == VL3 || token == V0) {
                        int nexta0 = linestart + b1 + (token==V0?0:token==VL1?-1:token==VR1?1:token==VL2?-2:token==VR2?2:token==VL3?-3:token==VR3?3:0);
                        fill(dst, white, a0, nexta0-a0);
                        linelen += nexta0-a0;
                        a0 = nexta0;
                    } else if (token == HORIZ) {
                        // Horizontal mode carries two explicit runs, the current colour then the
                        // opposite one. Each run is made of makeup codes, whose labels have M as
                        // their third character, followed by one terminating code; off0 and off1
                        // end up as the absolute ends of the two runs.
                        int off0 = a0;
                        do {
                            token = getNextToken(src, white, whiteCodes);
                            off0 += toklen(token);
                        } while (tokenString(token).charAt(2)=='M');
                        if (token==WEOL) throw new IOException("Unexpected EOL");
                        white = !white;
                        int off1 = off0;
                        do {
                            token = getNextToken(src, white, whiteCodes);
                            off1 += toklen(token);
                        } while (tokenString(token).charAt(2)=='M');
                        if (token==WEOL) throw new IOException("Unexpected EOL");
                        // The original colour is painted up to off0 and the toggled colour up to
                        // off1; the common toggle below restores white, since two runs leave the
                        // colour at a0 unchanged.
                        for (int c=a0;c<off0;c++) {
                            setBit(dst, c, !white);
                            linelen += 1;
                        }
                        for (int c=off0;c<off1;c++) {
                            setBit(dst, c, white);
                            linelen += 1;
                        }
                        a0 = off1;
                    } else if (token == PASS) {
                        // Pass mode finds b2, the next changing element after b1 on the reference
                        // row, paints the current colour up to it and moves a0 there with no
                        // colour change.
                        b2 = b1 + 1; while (b2<width && (getPixel(dst,linenum-1,b2-1)==white || getPixel(dst,linenum-1,b2)!=white)) b2++;
                        b2 += linestart;
                        fill(dst, white, a0, b2-a0);
                        linelen += b2-a0;
                        a0 = b2;
                        white = !white; // cancels the toggle below
                    }
                    white = !white;
                    // Keeping outoff at a0 lets the end-of-row rounding and the next linestart
                    // start from the real end of the row.
                    outoff = a0;
                } else {
                    toklen(token);
                    // Makeup codes (index 128 and up) only add to rlelen; e.g. white makeup 192
                    // followed by terminating 10 paints a single run of 202.
                    rlelen += toklen(token);
                    if (token<128) { // terminating code: the run is complete
                        fill(dst, white, outoff, rlelen);
                        linelen += rlelen;
                        outoff += rlelen;
                        rlelen = 0;
                        white = !white;
                        // A 1D row ends as soon as its painted length reaches width, without
                        // waiting for an EOL.
                        lineDone = linelen==width;
                    }
                }
            }

            // Checked after every code, so an overlong row fails on the code that caused it.
            if (linelen>width) {
                throw new IOException("TIFF: image corrupt, scanline "+linenum+"/"+maxlines+" is "+linelen+" long, not "+width);
            }
            // Each finished row is padded to a byte boundary in the output; with bytealign the
            // input cursor is also rounded up, so the next row's codes start on a fresh byte.
            if (lineDone) {
                outoff = (int) (Math.ceil(outoff/8f)*8);
                linenum++; linelen = 0;
                if (bytealign) {
                    inoff = (int) (Math.ceil(inoff/8f)*8);
                }
                white = true;
            }
        }
        return dst;
    }

    /**
     * Every row is coded in 2D against the row before it; the first row is coded against an
     * all-white row, because getPixel reports line -1 as white. a0 is row-relative and starts at
     * -1, before column 0, so the first b1 search begins at column 0. Rows are decoded until
     * linenum*rowlen equals outhint, so outhint must be a whole number of rows.
     */
    protected byte[] decompressStripG4(byte[] src, int offset, int maxlen, int outhint) throws IOException {
        byte[] dst = new byte[outhint];

        int maxlines = outhint / width * 8;
        int refhint = rowlen*8;
        int refhintoff = 0;

        int linenum = 0;
        boolean white = true; // start with white

        inoff = offset*8;
        int orig_inoff = inoff;

        int a0 = -1, b1 = 0, b2 = 0, decoded = 0;
        while (linenum*rowlen != outhint) {
            // Every code here is a mode code, shifted by whiteCodes.length onto the PASS..VL3
            // constants.
            int token = getNextToken(src, white, blackCodes);
            token += whiteCodes.length;
            if (token == VR1 || token == VR2 || token == VR3 || token == VL1 || token == VL2 || token == VL3 || token == V0) {
                // Vertical mode: a0 moves to b1 plus the offset, and the current colour is painted
                // from the old a0, which fillRun clamps to 0.
                b1 = a0 + 1; while (b1<width && (getPixel(dst,linenum-1,b1-1)!=white || getPixel(dst,linenum-1,b1)==white)) b1++;
                int nexta0 = b1 + (token==V0?0:token==VL1?-1:token==VR1?1:token==VL2?-2:token==VR2?2:token==VL3?-3:token==VR3?3:0);
                fillRun(dst, white, linenum, a0, nexta0);
                a0 = nexta0;
            } else if (token == HORIZ) {
                // At the start of a row the first horizontal run is measured from column 0, not
                // from -1.
                if (a0<0) {
                    a0 = 0;
                }
                int off0 = a0;
                do {
                    token = getNextToken(src, white, whiteCodes);
                    off0 += toklen(token);
                } while (tokenString(token).charAt(2)=='M');
                if (token==WEOL) throw new IOException("Unexpected EOL");
                white = !white;
                int off1 = off0;
                do {
                    token = getNextToken(src, white, whiteCodes);
                    off1 += toklen(token);
                } while (tokenString(token).charAt(2)=='M');
                if (token==WEOL) throw new IOException("Unexpected EOL");
                // The first run uses the original colour, which is !white after the toggle above,
                // and the second run uses the toggled one.
                fillRun(dst, !white, linenum, a0, off0);
                fillRun(dst, white, linenum, off0, off1);
                a0 = off1;
            } else if (token == PASS) {
                // Pass mode needs both b1 and b2; the b2 search uses the reverse colour test to
                // find the next changing element after b1.
                b1 = a0 + 1; while (b1<width && (getPixel(dst,linenum-1,b1-1)!=white || getPixel(dst,linenum-1,b1)==white)) b1++;
                b2 = b1 + 1; while (b2<width && (getPixel(dst,linenum-1,b2-1)==white || getPixel(dst,linenum-1,b2)!=white)) b2++;
                fillRun(dst, white, linenum, a0, b2);
                a0 = b2;
                white = !white; // cancels the toggle below
            }
            white = !white;

            // A row ends only when a0 lands exactly on width; the colour and all positions are
            // then reset for the next row.
            if (a0==width) {
                linenum++; white = true; b1 = b2 = 0; a0 = -1;
            }
        }
        return dst;
    }

    /**
     * Prints len bytes from off to standard output as unpadded lowercase hex separated by spaces,
     * then a newline.
     */
    private void dumpHex(byte[] buf, int off, int len) {
        char[] digits = new char[] {'0','1','2','3','4','5','6','8','9','a','b','c','d','e','f'};
        for (int i=0;i<len;i++) {
            int c = (0xff & buf[off+i]);
            System.out.print(Integer.toHexString(c)+" ");
        }
        System.out.println();

    }    
    
    private final void fillRun(byte[] dst, boolean white, int line, int a0, int a1) {
        if (a0<0) {
            a0 = 0;
        }
        if (a1<=a0) {
            return;
        }
        fill(dst, white, (line*rowlen*8)+a0, a1-a0);
    }

    /**
     * Paints in three steps: single bits up to the next byte boundary, then whole bytes of 0x00
     * for white or 0xff for black, then the leftover bits. E.g. pos 5 with len 20 sets bits 5–7,
     * writes bytes 1 and 2 whole, then sets bit 24.
     */
    private final void fill(byte[] dst, boolean white, int pos, int len) {
        while (pos%8!=0) {
            setBit(dst, pos, white); pos++; len -= 1;
        }
        while (len>=8) {
            dst[pos/8] = white?(byte)0x00:(byte)0xff;
            pos += 8; len -= 8;
        }
        while (len>0) {
            setBit(dst, pos, white); pos++; len -= 1;
        }
    }
    
    /**
     * Bit 0 of a row is the most significant bit of its byte; black sets the bit and white clears
     * it, e.g. pos 10 touches mask 0x20 of byte 1.
     */
    private void setBit(byte[] data, int pos, boolean white) {
        int by = pos / 8;
        int bi = 7 - (pos & 0x07);
        if (!white) {
            data[by] |= (1<<bi);
        } else {
            data[by] &= (~(1<<bi));
        }
    }
    
    /**
     * Returns true for a clear (white) bit. Negative rows and columns read as white, which gives
     * the first row an all-white reference and the left edge a white neighbour.
     */
    private final boolean getPixel(byte[] data, int line, int pos) {
        if (line<0) return true;
        if (pos<0) return true;
        int by = pos / 8;
        int bi = 7 - (pos & 0x07);
        return (data[line*rowlen+by] & (1<<bi))==0;
    }

    /**
     * The same white-is-true test over a flat bit position, with negative positions reading as
     * white.
     */
    protected final boolean getBit(byte[] data, int pos) {
        if (pos<0) {
            return true;
        } else {
            return (data[pos / 8 ] & (1<<(7-(pos&0x07))))==0;
        }
    }

    /**
     * Examples: token 70 is a black run of 6, 130 is a white makeup of 192 and 190 is a shared
     * makeup of 2176; EOL and mode tokens give 0.
     */
    protected final int toklen(int token) {
        if (token == WEOL || token == BEOL || token >= PASS) return 0;
        if (token < 64) return token;
        if (token < 128) return token - 64;
        if (token < 156) return (token - 127) * 64;
        if (token < 184) return (token - 155) * 64;
        if (token < 197) return ((token - 184) * 64) + 1792;
        return 0;
    }

    /**
     * The horizontal-mode loops rely on M being the third character only for makeup labels such as
     * [WM192] or [GM1792].
     */
    protected final String tokenString(int token) {
        if (token < 64) return "[W"+token+"]";
        if (token < 128) return "[B"+(token-64)+"]";
        if (token < WEOL) return "[WM"+((token - 127) * 64)+"]";
        if (token == WEOL) return "[WEOL]";
        if (token < BEOL) return "[BM"+((token - 155) * 64)+"]";
        if (token == BEOL) return "[BEOL]";
        if (token < PASS) return "[GM"+(((token - 184) * 64) + 1792)+"]";
        if (token == PASS) return "[PASS]";
        if (token == HORIZ) return "[HORIZ]";
        if (token == V0) return "[V0]";
        if (token == VR1) return "[VR1]";
        if (token == VR2) return "[VR2]";
        if (token == VR3) return "[VR3]";
        if (token == VL1) return "[VL1]";
        if (token == VL2) return "[VL2]";
        if (token == VL3) return "[VL3]";
        return "[UNKNOWN:"+token+"]";
    }

    /**
     * inoff is the source bit cursor, set from offset at the start of each strip and advanced by
     * getNextToken; outoff is the write position in bits for the 1D/2D path.
     */
    protected int inoff, outoff;
    protected boolean backwards, twod, group4, bytealign;
    
    /**
     * WEOL and BEOL sit inside the whiteCodes index space, between the makeup ranges; PASS and the
     * constants after it equal a blackCodes index plus 197.
     */
    protected final static int WEOL = 155, BEOL = 183, PASS = 197, HORIZ = 198,
        V0 = 199, VR1 = 200, VR2 = 201, VR3 = 202, VL1 = 203, VL2 = 204, VL3 = 205,  T2WEOL = 206, T2BEOL = 207;
        
    /**
     * Holds 197 run-length codes in getNextToken's packed format. Following toklen, indices 0–63
     * are white terminating codes, 64–127 black terminating, 128–154 white makeup, 156–182 black
     * makeup and 184–196 makeup for either colour.
     */
    static final int[] whiteCodes= new int[] {
        537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640, 342016,
        344064, 401408, 396288, 446464, 447488, 436224, 437248, 478720, 464896, 462848, 470528, 460288, 460800,
        479232, 480768, 468480, 477184, 471040, 524800, 525056, 530944, 531200, 528896, 529152, 529408, 529664,
        529920, 530176, 534528, 534784, 535040, 535296, 535552, 535808, 525312, 525568, 526848, 527104, 545280,
        545536, 545792, 546048, 533504, 533760, 546816, 547072, 547328, 547584, 543232, 543488, 537088, 537344,
        537600, 658880, 212992, 180224, 163840, 221184, 274432, 270336, 333824, 398336, 397312, 460800, 461312,
        462336, 525312, 526080, 592896, 656832, 656896, 655872, 724192, 724224, 724352, 722656, 722176, 721632,
        721664, 789664, 789680, 789696, 789712, 788096, 788112, 788128, 788144, 789792, 789808, 789824, 789840,
        789856, 789872, 788160, 788176, 789920, 789936, 787776, 787792, 787808, 787824, 788032, 788048, 787744,
        787760, 787008, 787312, 787328, 787056, 787072, 787840, 787856, 787120, 787136, 787872, 788064, 788080,
        382976, 364544, 416768, 486912, 538112, 538368, 549888, 550144, 550912, 550656, 615936, 616064, 616704,
        616832, 616960, 617088, 617216, 617344, 617472, 617600, 617728, 617856, 609280, 609408, 609536, 417792,
        609664, 786448, 656320, 789632, 789648, 787888, 787248, 787264, 787280, 852832, 852840, 852560, 852568,
        852576, 852584, 852880, 852888, 852896, 852904, 852912, 852920, 852624, 852632, 852640, 852648, 852688,
        852696, 852768, 852776, 786448, 721152, 721280, 721312, 786720, 786736, 786752, 786768, 786784, 786800,
        786880, 786896, 786912, 786928};

    /**
     * Holds the 2D mode codes in the same packed format; index 0 maps to PASS, followed by HORIZ,
     * V0, VR1–VR3 and VL1–VL3, and both 0xc0010 entries come back as WEOL.
     */
    static final int[] blackCodes= new int[] {
            0x41000, 0x32000, 0x18000, 0x36000, 0x60c00, 0x70600, 0x34000, 0x60800, 0x70400, 0xc0010, 0xc0010 };

}

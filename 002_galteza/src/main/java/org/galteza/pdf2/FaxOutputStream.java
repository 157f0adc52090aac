/*
 * Collects packed one-bit-per-pixel bytes into rows of `width` pixels, optionally inverting each
 * byte, and encodes every completed row against the previous row (the reference line) as a
 * sequence of mode codes and run lengths sent to a `BitStreamOutputStream`. `write` fills
 * `currentLine` and calls `encodeRow` when the row is full. `encodeRow` then swaps the two row
 * buffers, so each row is coded relative to the one before it. `flush` pads a partial row with set
 * bits, encodes it, and then flushes the bit stream.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.BitStreamOutputStream;

/**
 * An output stream that encodes Fax images
 */
final class FaxOutputStream extends FilterOutputStream {

    private int width;
    private int fill;
    private int limit;
    private int rowCount;
    private byte[] currentLine;
    private byte[] refLine;
    private BitStreamOutputStream bits;
    private boolean inverted;
    private static final int[] modeCodes;
    private static final int[] modeLengths;

    static {
        modeCodes=new int[] {};
        modeLengths=new int[] {};
    }

    FaxOutputStream(OutputStream out, int width, boolean inverted) {
        super(out);
        this.width=width;
        // `limit` is the last position from which a whole-byte skip of 8 pixels is still taken,
        // which keeps `(pos+8)>>3` inside the row array.
        this.limit=width-8;
        this.inverted=inverted;
        // A row takes `(width+7)/8` bytes; for example, width 10 gives 2 bytes, and the last 6
        // bits are padding. The reference line starts as all set bits, so the first row is
        // compared against a uniform line.
        currentLine=new byte[(width+7)/8];
        refLine=new byte[(width+7)/8];
        for (int i=0;i<refLine.length;i++)
            refLine[i]=-1;
        bits=new BitStreamOutputStream(out);
    }

    public void write(int b) throws IOException {
        // Inversion happens before storage, so the encoder always sees set bits as the starting
        // colour of a row.
        if (inverted)
            b=~b;
        currentLine[fill++]=(byte)b;
        if (fill==currentLine.length) {
            encodeRow();
            fill=0;
        }
    }

    public void flush() throws IOException {
        if (fill!=0) {
            do {
                // Padding uses set bits, the same colour as the initial reference line.
                currentLine[fill++]=-1;
            } while (fill<currentLine.length);
            encodeRow();
            fill=0;
        }
        bits.flush();
    }

    private void encodeRow() throws IOException {
        // `a0` is the current position, where -1 means before the first pixel. Each pass finds the
        // next colour change in the current line (`a2`), the next opposite-colour change in the
        // reference line (`a1`) and the change after that (`a1b`), then picks one of three
        // codings.
        int a0=-1;
        int w=width;
        int l=limit;
        byte[] cl=currentLine;
        byte[] rl=refLine;
        do {
            byte ac,bc;
            if (a0<0) {
                ac=-1; bc=-1;
            } else {
                // The pixel bit is expanded to a byte: 1 becomes -1 (0xFF) and 0 becomes 0, so it
                // can be compared with whole bytes. For example, `a0`=10 reads byte 1 shifted
                // right by 5.
                ac=(byte)-((cl[a0>>3]>>(7-(a0%8))) & 1);
                bc=(byte)-((rl[a0>>3]>>(7-(a0%8))) & 1);
            }
            int a1=a0+1;
            int a2=a1;
            if (a2<w) {
                byte b=cl[a2>>3];
                while (a2<w) {
                    if (a2%8==0) {
                        b=cl[a2>>3];
                        // At a byte boundary, whole bytes equal to the current colour are skipped
                        // 8 pixels at a time.
                        while (ac==b && a2<l)
                            b=cl[(a2+=8)>>3];
                    }
                    if ((byte)-((b>>(7-(a2%8))) & 1)!=ac)
                        break;
                    a2++;
                }
                b=rl[a1>>3];
                while (a1<w) {
                    if (a1%8==0) {
                        b=rl[a1>>3];
                        while (ac==b && a1<l) {
                            bc=b;
                            b=rl[(a1+=8)>>3];
                        }
                        // `bc` becomes the colour of the last pixel of the last byte examined,
                        // expanded to a byte.
                        bc=(byte)-((bc)&1);
                    }
                    byte t=(byte)-((b>>(7-(a1%8))) & 1);
                    if (t!=bc && t!=ac)
                        break;
                    bc=t;
                    a1++;
                }
            }
            int a1b=a1+1;
            if (a1b<w) {
                byte b=rl[a1b>>3];
                byte col=(byte)-((rl[a1>>3]>>(7-(a1%8))) & 1);
                while (a1b<w) {
                    if (a1b%8==0) {
                        b=rl[a1b>>3];
                        while (col==b && a1b<l)
                            b=rl[(a1b+=8)>>3];
                    }
                    if ((byte)-((b>>(7-(a1b%8))) & 1)!=col)
                        break;
                    a1b++;
                }
            }
            // The reference change pair ends before the current line changes, so only the pass
            // code is written and `a0` jumps to `a1b`.
            if (a1b<a2) {
                bits.write(1, 4); // Pass mode
                a0=a1b;
            } else if (a1-a2>3 || a1-a2<-3) {
                int b2=a2;
                byte b2c=b2==w?(byte)0xFF:(byte)-((cl[b2>>3]>>(7-(b2%8))) & 1);
            	// Horizontal mode. Code the runs we found.
                int b2b=b2+1;
                if (b2b<w) {
                    byte b=cl[b2b>>3];
                    while (b2b<w) {
                        if (b2b%8==0) {
                            b=cl[b2b>>3];
                            while (b2c==b && b2b<l)
                                b=cl[(b2b+=8)>>3];
                        }
                        if ((byte)-((b>>(7-(b2b%8))) & 1)!=b2c)
                            break;
                        b2b++;
                    }
                }
                // When `b2` equals `w`, `b2b` starts at `w+1`; this pulls it back to the row end.
                if (b2b>w)
                    b2b--;

                bits.write(1, 3); // Horizontal mode
                boolean white=a0<0?true:((cl[a0>>3]>>(7-(a0%8))) & 1) != 0;
                // At row start `a0` is -1, so the first run is `b2` pixels; for example, `b2`=5
                // gives a run of 5.
                writeRun(b2-a0-(a0<0 ? 1:0), a0, white, bits);
                writeRun(b2b-b2, b2, !white, bits);
                a0=b2b;
            } else {
                // Here `a2-a1` lies between -3 and 3, so the index stays between 0 and 6.
                bits.write(modeCodes[3+a2-a1], modeLengths[3+a2-a1]);
                a0=a2;
            }
        } while (a0<w);
        byte tmp[]=refLine;
        refLine=currentLine;
        currentLine=tmp;
        // `rowCount` is incremented once per encoded row.
        rowCount++;
    }

    private static final int[] codeTable = {};

    /**
     * Each `codeTable` entry packs the bit length in the upper 16 bits and a left-aligned code in
     * the lower 16 bits. For example, run 3000: `c`=202 is capped at 196, which subtracts 2560 and
     * leaves 440. Next, index 6 plus the colour offset is written, leaving 56. Finally the entry
     * for 56 (white) or 120 (black) is written.
     */
    private void writeRun(int run, int x, boolean white, BitStreamOutputStream bits) throws IOException {
        while (run>=1728+64) {
            int c=(run-1792)/64+184;
            if (c>196)
                c=196;
            int v=codeTable[c];
            int bitlen=v>>16;
            v&=0xffff;
            bits.write(v>>(16-bitlen), bitlen);
            run-=1792+(c-184)*64;
        }
        while (run>=64) {
            int c=run/64;
            int v=codeTable[c+(white?127:155)];
            int bitlen=v>>16;
            v&=0xffff;
            bits.write(v>>(16-bitlen), bitlen);
            run%=64;
        }
        int v=codeTable[run+(white?0:64)];
        int bitlen=v>>16;
        v&=0xffff;
        bits.write(v>>(16-bitlen), bitlen);
    }
}

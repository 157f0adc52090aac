/*
 * Computes an MD5 digest incrementally: update calls copy bytes into a 64-byte buffer and advance
 * a bit count, and each time the buffer fills, processBlock folds it into four int registers.
 * getValue appends a marker byte, zero padding and the 64-bit bit count, runs the final block or
 * blocks, and returns the 16-byte digest taken from the registers. The four round objects, each
 * built with a reference to this instance, supply the mixing function for the four groups of steps
 * in processBlock. getValue changes the buffer and registers, so reset must be called before the
 * same object hashes new data.
 */
package org.galteza.util;

import java.util.Arrays;

/**
  * Generates MD5 hashes of data. This is an implementation of
  * RFC 1321.
  */
public class MD5 {
   /**
    * The four 32-bit chaining registers; each processed block adds its step results into them, and
    * getValue writes them out low byte first.
    */
   private int[] state;
   /**
    * Total input length in bits; (bitCount >>> 3) & 63 gives the byte offset within the current
    * 64-byte block.
    */
   private long    bitCount;
   private byte[]  buffer;
   /**
    * Scratch space for the 16 little-endian words of the block being processed, refilled by every
    * processBlock call.
    */
   private int[]   words;
   private MD5Round roundF,roundG,roundH,roundI;

    /** Constructs an MD5 object. */
    public MD5() {
        roundF = new ChooseRound(this);
        roundG = new SelectRound(this);
        roundH = new ParityRound(this);
        roundI = new MixRound(this);
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        bitCount = 0;
        buffer = new byte[64];
        words = new int[16];
    }
  
    /** Update the hash with a single byte */
    public void update(int b) {
        // Only the low bits matter here, so truncating the long count to int still gives the right
        // position; e.g. after 70 bytes bitCount is 560, and (560 >>> 3) & 63 is 6.
        int bits = (int)this.bitCount;
        int loc = (bits>>>3) & 63;
        buffer[loc++] = (byte)b;
        this.bitCount += 8;
        // A full block is hashed at once, so the next byte lands at offset 0 again.
        if (loc==64) {
            processBlock();
        }
    }
    
    /** Update the hash with a block of bytes */
    public void update(byte[] b,int off,int len) {
        int len2 = len;
        int bits = (int)this.bitCount;
        // The count is advanced up front because loc is already derived from the old value, and
        // the copies below don't read bitCount.
        this.bitCount += (len2<<3);
        int loc = (bits>>>3) & 63;
        // A partly filled buffer is topped up first; e.g. with 60 bytes buffered and len 10, 4
        // bytes complete the block, it is processed, and the remaining 6 go to offsets 0 to 5.
        if (loc!=0) {
            int off2 = loc;
            loc = 64-loc;
            // Too few bytes to complete the block: they are appended after the buffered ones and
            // nothing is processed.
            if (len2<loc) {
                System.arraycopy(b,off,buffer,off2,len2);
                return;
            }
            System.arraycopy(b,off,buffer,off2,loc); 
            processBlock();
            off += loc;
            len2 -= loc;
        }       
        // Whole 64-byte chunks are hashed through the buffer one at a time, leaving fewer than 64
        // bytes.
        while (len2>=64) {
            System.arraycopy(b,off,buffer,0,64);
            processBlock();            
            off += 64;
            len2 -= 64;
        }
        // The tail, possibly empty, stays buffered at offset 0 until more data or getValue
        // arrives.
        System.arraycopy(b,off,buffer,0,len2); 
    }
    
    /** Update the hash with a block of bytes */
    public void update(byte[] b) {
        update(b,0,b.length);
    }
    
    /** Return the MD5 value of the data that has been added to this object */
    public byte[] getValue() {
        byte[] b = new byte[16];
        // Number of bytes in the last, incomplete block; e.g. for the 3-byte input "abc", loc is
        // 3, the marker goes to offset 3, left is 60, offsets 4 to 55 are zeroed, and the 24-bit
        // length fills offsets 56 to 63.
        int loc = (int)(bitCount>>>3) & 0x3F;
        int pos = loc;
        buffer[pos++] = (byte)0x80; // Append the padding bit after the data
        int left = 63-loc; // Bytes left in the block after the padding bit
        // The last 8 bytes of a block hold the length, so when fewer than 8 remain after the
        // marker (loc 56 or more), the rest is zeroed, that block is processed, and a second block
        // of 56 zeros plus the length follows; at loc 55, left is exactly 8 and one block
        // suffices.
        if (left<8) {
            Arrays.fill(buffer,pos,pos+left,(byte)0);
            processBlock();
            Arrays.fill(buffer,0,56,(byte)0);
        } else {
            Arrays.fill(buffer,pos,pos+left-8,(byte)0);
        }
        // The bit count is stored as two little-endian ints, low word first, which forms a 64-bit
        // little-endian length.
        int i1 = (int)bitCount;
        int i2 = (int)(bitCount>>>32);
        writeLittleEndianInt(buffer,56,i1);
        writeLittleEndianInt(buffer,60,i2);
        processBlock();
        // The digest is the four registers in order, each written low byte first.
        writeLittleEndianInt(b,0,state[0]);
        writeLittleEndianInt(b,4,state[1]);
        writeLittleEndianInt(b,8,state[2]);
        writeLittleEndianInt(b,12,state[3]);
        return b;
    }
    
    /** Reset this object for more data */
    public void reset() {
        // Restores the constructor's starting register values and clears the count, so the object
        // can hash a new message.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        Arrays.fill(buffer,(byte)0);
        Arrays.fill(words,0);
        this.bitCount = 0;        
    }
    
    /**
     * One step: t is a plus the round function of b, c and d plus the word, which callers have
     * already combined with a per-step constant; t is rotated left by s bits and b is added, all
     * with int wraparound. The shift pair forms a rotation for any s from 1 to 31, which covers
     * every s used.
     */
    private int applyRound(MD5Round round,int a,int b,int c,int d,int word,int s) {
        int t = a + (round.apply(b,c,d) + word);
        return ((t << s) | (t >>> (32-s))) + b;
    }    
        
    /**
     * Hashes the 64 bytes in buffer into state, so callers must have filled all 64 bytes first.
     */
    private void processBlock() {
        
        // Read the block as 16 32-bit words using Little Endian ordering
        for (int i=0; i<16; i++) {
            words[i] = readLittleEndianInt(buffer,i * 4);
        }

        // Take four temporary registers, and copy current state information into them
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        // Sixty-four steps in four groups of sixteen, one group per round object; each step
        // updates one register from the other three, cycling through a, d, c, b, with its own word
        // index, constant and rotation amount.
        a = applyRound(roundF,a,b,c,d,words[0] - 0x28955B88, 7);
        d = applyRound(roundF,d,a,b,c,words[1] - 0x173848AA, 12);
        c = applyRound(roundF,c,d,a,b,words[2] + 0x242070DB, 17);
        b = applyRound(roundF,b,c,d,a,words[3] - 0x3E423112, 22);
        a = applyRound(roundF,a,b,c,d,words[4] - 0x0A83F051, 7);
        d = applyRound(roundF,d,a,b,c,words[5] + 0x4787C62A, 12);
        c = applyRound(roundF,c,d,a,b,words[6] - 0x57CFB9ED, 17);
        b = applyRound(roundF,b,c,d,a,words[7] - 0x02B96AFF, 22);
        a = applyRound(roundF,a,b,c,d,words[8] + 0x698098D8, 7);
        d = applyRound(roundF,d,a,b,c,words[9] - 0x74BB0851, 12);
        c = applyRound(roundF,c,d,a,b,words[10] - 0x0000A44F, 17);
        b = applyRound(roundF,b,c,d,a,words[11] - 0x76A32842, 22);
        a = applyRound(roundF,a,b,c,d,words[12] + 0x6B901122, 7);
        d = applyRound(roundF,d,a,b,c,words[13] - 0x02678E6D, 12);
        c = applyRound(roundF,c,d,a,b,words[14] - 0x5986BC72, 17);
        b = applyRound(roundF,b,c,d,a,words[15] + 0x49B40821, 22);
        a = applyRound(roundG,a,b,c,d,words[1] - 0x09E1DA9E, 5);
        d = applyRound(roundG,d,a,b,c,words[6] - 0x3FBF4CC0, 9);
        c = applyRound(roundG,c,d,a,b,words[11] + 0x265E5A51, 14);
        b = applyRound(roundG,b,c,d,a,words[0] - 0x16493856, 20);
        a = applyRound(roundG,a,b,c,d,words[5] - 0x29D0EFA3, 5);
        d = applyRound(roundG,d,a,b,c,words[10] + 0x02441453, 9);
        c = applyRound(roundG,c,d,a,b,words[15] - 0x275E197F, 14);
        b = applyRound(roundG,b,c,d,a,words[4] - 0x182C0438, 20);
        a = applyRound(roundG,a,b,c,d,words[9] + 0x21E1CDE6, 5);
        d = applyRound(roundG,d,a,b,c,words[14] - 0x3CC8F82A, 9);
        c = applyRound(roundG,c,d,a,b,words[3] - 0x0B2AF279, 14);
        b = applyRound(roundG,b,c,d,a,words[8] + 0x455A14ED, 20);
        a = applyRound(roundG,a,b,c,d,words[13] - 0x561C16FB, 5);
        d = applyRound(roundG,d,a,b,c,words[2] - 0x03105C08, 9);
        c = applyRound(roundG,c,d,a,b,words[7] + 0x676F02D9, 14);
        b = applyRound(roundG,b,c,d,a,words[12] - 0x72D5B376, 20);
        a = applyRound(roundH,a,b,c,d,words[5] - 0x0005C6BE, 4);
        d = applyRound(roundH,d,a,b,c,words[8] - 0x788E097F, 11);
        c = applyRound(roundH,c,d,a,b,words[11] + 0x6D9D6122, 16);
        b = applyRound(roundH,b,c,d,a,words[14] - 0x021AC7F4, 23);
        a = applyRound(roundH,a,b,c,d,words[1] - 0x5B4115BC, 4);
        d = applyRound(roundH,d,a,b,c,words[4] + 0x4BDECFA9, 11);
        c = applyRound(roundH,c,d,a,b,words[7] - 0x0944B4A0, 16);
        b = applyRound(roundH,b,c,d,a,words[10] - 0x41404390, 23);
        a = applyRound(roundH,a,b,c,d,words[13] + 0x289B7EC6, 4);
        d = applyRound(roundH,d,a,b,c,words[0] - 0x155ED806, 11);
        c = applyRound(roundH,c,d,a,b,words[3] - 0x2B10CF7B, 16);
        b = applyRound(roundH,b,c,d,a,words[6] + 0x04881D05, 23);
        a = applyRound(roundH,a,b,c,d,words[9] - 0x262B2FC7, 4);
        d = applyRound(roundH,d,a,b,c,words[12] - 0x1924661B, 11);
        c = applyRound(roundH,c,d,a,b,words[15] + 0x1FA27CF8, 16);
        b = applyRound(roundH,b,c,d,a,words[2] - 0x3B53A99B, 23);
        a = applyRound(roundI,a,b,c,d,words[0] - 0x0BD6DDBC, 6);
        d = applyRound(roundI,d,a,b,c,words[7] + 0x432AFF97, 10);
        c = applyRound(roundI,c,d,a,b,words[14] - 0x546BDC59, 15);
        b = applyRound(roundI,b,c,d,a,words[5] - 0x036C5FC7, 21);
        a = applyRound(roundI,a,b,c,d,words[12] + 0x655B59C3, 6);
        d = applyRound(roundI,d,a,b,c,words[3] - 0x70F3336E, 10);
        c = applyRound(roundI,c,d,a,b,words[10] - 0x00100B83, 15);
        b = applyRound(roundI,b,c,d,a,words[1] - 0x7A7BA22F, 21);
        a = applyRound(roundI,a,b,c,d,words[8] + 0x6FA87E4F, 6);
        d = applyRound(roundI,d,a,b,c,words[15] - 0x01D31920, 10);
        c = applyRound(roundI,c,d,a,b,words[6] - 0x5CFEBCEC, 15);
        b = applyRound(roundI,b,c,d,a,words[13] + 0x4E0811A1, 21);
        a = applyRound(roundI,a,b,c,d,words[4] - 0x08AC817E, 6);
        d = applyRound(roundI,d,a,b,c,words[11] - 0x42C50DCB, 10);
        c = applyRound(roundI,c,d,a,b,words[2] + 0x2AD7D2BB, 15);
        b = applyRound(roundI,b,c,d,a,words[9] - 0x14792C6F, 21);

        // The working registers are added back into the chaining state, so each block's result
        // depends on all earlier blocks.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
  
    /** Read a 32-bit little-endian integer */
    private int readLittleEndianInt(byte[] b,int off) {
        // Masking with 255 undoes the sign extension of Java's signed bytes; e.g. bytes 01 02 03
        // 04 read as 0x04030201.
        return
            (b[off + 0] & 255)|
            (b[off + 1] & 255) << 8 |
            (b[off + 2] & 255) << 16 |
            (b[off + 3] & 255) << 24;
    }
  
    /** Store a 32-bit little-endian integer */
    private void writeLittleEndianInt(byte[] b,int offset,int value) {
        // The lowest byte goes first; e.g. 0x04030201 is stored as 01 02 03 04.
        b[offset + 0] = (byte)(value & 255);
        b[offset + 1] = (byte)((value >> 8) & 255);
        b[offset + 2] = (byte)((value >> 16) & 255);
        b[offset + 3] = (byte)((value >> 24) & 255);
    }

    /**
     * Renders bytes as two lowercase hex digits each, with a newline before every 32nd byte after
     * the first. Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only
     * the last two digits "ff" are kept, while 5 gives "5" and is padded to "05".
     */
    private static String toHexString(byte[] val) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<val.length;i++) {
            if (i % 32 == 0 && i != 0) {
                sb.append("\n");
            }
            String s = Integer.toHexString(val[i]);
            if (s.length() < 2) { s = "0"+s; }
            if (s.length() > 2) { s = s.substring(s.length()-2); }
            sb.append(s);
        }
        return sb.toString();
    }
}

package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple LZW decompression. Not the fastest thing in the world.
 */

public class LZW {





    private int codeSize;





    private final int clearCode;
    private final int endCode;
    private final int firstCode;
    private final int variant; // 1 or 2; variant 2 re-adds an entry after a clear code
    private final int initialBits;
    private boolean reverse;

    /**
     * Create a new variant 1 LZW decoder
     */
    public LZW(int bits) {
        this(bits, false);
    }

    /**
     * Create a new LZW decoder using the specified initialBits and
     * variant. <i>initialBits</i> is the number of bits of the input data, while <i>usevariant2</i>
     * selects variant 2 rather than variant 1.
     */
    public LZW(int bits, boolean usevariant2) {
        initialBits = bits;
        variant = usevariant2 ? 2 : 1;
        clearCode = 1 << (bits - 1);
        endCode = clearCode + 1;
        firstCode = clearCode + 1;
    }

    /**
     * Specify if a reverse datastream should be used.
     */
    public void setReverse(boolean bool) {
        reverse = bool;
    }

    /**
     * Process the entirety of an input stream into an existing output stream
     */
    public void decompress(InputStream in, OutputStream out) throws IOException {
        SparseArray dict = new SparseArray();

        byte[] data = null;         // the data for $code
        byte[] lastdata = null;     // the data for $prev

        BitStreamInputStream bsin = new BitStreamInputStream(in, !reverse);
        bsin.setBitFieldSize(initialBits);

        int code = bsin.readBitField();
        int prev = code;
        int prevbyte = code;
        codeSize = initialBits;
        int nextKey = reset(dict);

        while ((code = bsin.readBitField()) >= 0 && code != endCode ) {
            if (code == clearCode) {
                codeSize = initialBits;
                bsin.setBitFieldSize(codeSize);
                nextKey = reset(dict);
                if (variant == 2) {
                    dict.set(nextKey++, data); // variant 2 only
                    code = bsin.readBitField(); // code following the clear code
                    if (code == endCode || code < 0) {
                        break;
                    }
                    byte[] firstData = (byte[])dict.get(code);
                    if (firstData == null) {
                        break;
                    }
                    out.write(firstData);
                    prevbyte = firstData[0];
                    prev = code;
                }
            }
            else {
                data = (byte[])dict.get(code);
                if (dict.get(prev) != null) {
                    lastdata = (byte[])dict.get(prev);
                }

                if (data == null && lastdata == null) {
                    throw new IOException(message);
                }

                if (data == null) {
                    data = new byte[lastdata.length + 1];
                    System.arraycopy(lastdata, 0, data, 0, lastdata.length);
                    data[data.length - 1] = (byte)prevbyte;
                } 

                out.write(data, 0, data.length);
                prevbyte = data[0];
                if (lastdata != null) {
                    data = new byte[lastdata.length + 1];
                    System.arraycopy(lastdata, 0, data, 0, lastdata.length);
                    data[data.length - 1] = (byte)prevbyte;
                }
                dict.set(nextKey++, data);
                if (codeSize < 12 && dict.size() == (1<<codeSize) - variant) {
                    codeSize++;
                    bsin.setBitFieldSize(codeSize);
                }
                prev = code;
            }
        }
    }

    /**
     * This method is called every time a dictionary is cleared, e.g. when a Clear 
     * code is received. It repopulates the passed in dictionary to contain the
     * initial codes 0-<i>clearCode</i>, mapped to the value of the code, e.g.
     * A code value of 4 is mapped to the byte value 4. It returns the next
     * available code.
     */
    public int reset(SparseArray dict) {
        dict.clear();
        for (int i = 0; i < clearCode; i++) {
            dict.set(i, new byte[] { (byte)i });
        }
        return firstCode;
    }

    private static String message = decode(decodeChars(""));
    private static char[] decodeChars(String cc) {
        char[] chars = cc.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= (new int[] { 0x0d,0x29,0x28,0x34,0x44 })[i % 5];
        }
        return new String(chars).intern();
    }
}

package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} interface to the ARC4 encryption algorithm. ARC4
 * is a symmetric encryption method, this means that repeating the encryption
 * algorithm with the original data and the same key will restore the original
 * data. This is usually called "decrypting".
 * <p/>
 * ARC4 has keys that are between 1 and 32 bytes long. Here's how to encrypt
 * some text using ARC4:
 * <pre>
 * ByteArrayOutputStream baos = new ByteArrayOutputStream();
 * OutputStream aos = new ARC4OutputStream(baos, "ThisIsTheKey".getBytes());
 * aos.write("This is some text that will be encrypted".getBytes());
 * </pre>
 * and here's how to decrypt the text you just encrypted:
 * <pre>
 * ByteArrayOutputStream baosnew = new ByteArrayOutputStream();
 * OutputStream aosnew = new ARC4OutputStream(baosnew, "ThisIsTheKey".getBytes());
 * aosnew.write(baos.toByteArray());
 * byte[] expectedText = baosnew.toByteArray();
 * </pre>
 */
public class ARC4OutputStream extends FilterOutputStream {

    private int[] sbox = new int[256];
    private int i,j;
    
    /**
     * Construct a new ARC4OutputStream, writing data to the output stream <code>out</code>. If
     * <code>key</code> is not null, then {@link #reset(OutputStream, byte[])} will be called.
     */
    public ARC4OutputStream(OutputStream out, byte[] key) {
        super(out);
        if (key!=null) {
            reset(out,key);
        }
    }
    
    /**
     * Reset ARC4OutputStream using a new key, and optionally switch
     * the text this is writing to. The key must be between 1 and 32
     * bytes long. This call is effectively equivalent to creating a new
     * ARC4OutputStream, except it saves creating a new object.
     */
    public void reset(OutputStream out, byte[] key) {
        if (out!=null || this.out==null)
            this.out=out;
        if (key==null || key.length<1 || key.length>32)
            throw new IllegalArgumentException(invalidKeyMessage);
        i=j=0;
        for (int i=0;i<sbox.length;i++)
            sbox[i]=i;
        int keyPtr=0;
        int k2=0;
        for (int i=0;i<sbox.length;i++) {
            k2 = (k2+(key[keyPtr]&0xff)+sbox[i])%256;
            int tmp=sbox[i];
            sbox[i]=sbox[k2];
            sbox[k2]=tmp;
            keyPtr=(keyPtr+1)%key.length;
        }
    }

    public void write(int b) throws IOException {
        i = (i + 1) % 256;
        j = (j + sbox[i]) % 256;
        int tmp = sbox[i];
        sbox[i] = sbox[j];
        sbox[j] = tmp;
        out.write(b ^ sbox[(sbox[i] + sbox[j]) % 256]);
    }

    public void write(byte[] b) throws IOException {
        for (int i=0;i<b.length;i++)
            write(b[i]);
    }

    public void write(byte[] b, int offset, int len) throws IOException {
        for (int i=offset;i<offset+len;i++)
            write(b[i]);
    }

    private static String invalidKeyMessage = fromXorChars(toXorChars(""));
    private static char[] toXorChars(String chars) {
        char[] b = chars.toCharArray();
        if (b.length == 1)
            b[0]^=44;
        return b;
    }
    
    private static String fromXorChars(char[] b) {
        for (int i=0,j=b.length;i<j;i++) {
            switch (i%5) {
                case 0: b[i]^=4;break;
                case 1: b[i]^='+';break;
                case 2: b[i]^='*';break;
                case 3: b[i]^='4';break;
                default: b[i]^=',';
            }
        }
        return new String(b).intern();
    }
}

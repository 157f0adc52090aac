package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;

/**
 * An EncryptionHandler that encrypts a PDF using RC4, protected by a user
 * password and an optional owner password, and restricted by permission bitflags.
 */

public final class StandardEncryptionHandler extends EncryptionHandler {

    private String ownerPassword = null;
    private String userPassword = "";
    private byte[] objectKey;
    private byte[] encryptionKey;
    private byte[] userHash;
    private byte[] ownerHash;
    private int keyLength; // in bytes
    private int permissions; // permission bitflags
    private int version;
    private int revision;
    private boolean metadataUnencrypted;
    private ARC4OutputStream cipherStream = new ARC4OutputStream(null, null);

    private static final byte[] emptyPadding = {};

    // Permission bitflags

    /**
     * Bitflag - Set this to disallow printing altogether
     */
    public static final int PRINT_NONE     = 0;

    /**
     * Bitflag - Set this to allow low-resolution printing
     */
    public static final int PRINT_LOWRES   = 0x0004;

    /**
     * Bitflag - Set this to allow high-resolution printing
     */
    public static final int PRINT_HIGHRES  = 0x0800+PRINT_LOWRES;

    /**
     * Bitflag - Set this to prevent copying of text to the clipboard at all
     */
    public static final int EXTRACT_NONE   = 0;

    /**
     * Bitflag - Set this to prevent copying of text to the clipboard, but allow
     * accessibility tools such as text readers for the blind to work.
     */
    public static final int EXTRACT_ACCESSIBILITY = 0x0200;

    /**
     * Bitflag - Set this to allow copying of text to the clipboard
     */
    public static final int EXTRACT_ALL    = 0x0010+EXTRACT_ACCESSIBILITY;

    /**
     * Bitflag - Set this to prevent changes to the document.
     */
    public static final int CHANGE_NONE        = 0;

    /**
     * Bitflag - Set this to allow changes to the document's layout.
     */
    public static final int CHANGE_LAYOUT      = 0x0400;

    /**
     * Bitflag - Set this to allow form-filling but not other changes.
     */
    public static final int CHANGE_FORMS       = 0x0100;

    /**
     * Bitflag - Set this allow adding and editing annotations,
     * as well as form-filling.
     */
    public static final int CHANGE_ANNOTATIONS = 0x0020+CHANGE_FORMS;

    /**
     * Bitflag - Set this allow all types of changes
     */
    public static final int CHANGE_ALL         = 0x0008+CHANGE_ANNOTATIONS;

    /**
     * Create a StandardEncryptionHandler. It will use RC4 encryption
     * with 40-bit encryption keys, and grant all four Acrobat 3 permissions.
     */
    public StandardEncryptionHandler() {
        setAcrobat3Level(true,true,true,true);
    }

    /**
     * A convenience method that creates a StandardEncryptionHandler with
     * 40-bit encryption keys, Acrobat 3 compatibility, and permissions to
     * print, copy, annotate and modify, and sets the user password
     * (which is used to open the document)
     */
    StandardEncryptionHandler(String password) {
        this();
        setUserPassword(password);
    }

    /**
     * Set the owner password for the document. The default is
     * no owner password.
     */
    public void setOwnerPassword(String password) {
        ownerPassword = password;
    }

    /**
     * Set the user password for the document. The default is "".
     */
    public void setUserPassword(String password) {
        userPassword = password;
    }

    /**
     * Set the PDF Permissions for a PDF provided it is Acrobat 3 compatible.
     * Using this method will cause the document to be encoded using RC4 encryption
     * with 40-bit encryption keys.
     * @param print if true, allow printing of the document
     * @param modify if true, allow modification of the document
     * @param copy if true allow extraction of documents for copying
     * @param annotate if true, allow addition and editing of annotations, and filling in form fields
     */
    public void setAcrobat3Level(boolean print, boolean annotate, boolean copy, boolean modify) {
        version = 1;
        revision = 2;
        permissions = (print?PRINT_LOWRES:PRINT_NONE)
                    + ((modify)?0x08:0)
                    + ((copy)?0x10:0)
                    + ((annotate)?0x20:0);
    }

    /**
     * Set the PDF Permissions to the bitflags specified using <b>PRINT_*</b>,
     * <b>EXTRACT_*</b> and <b>CHANGE_*</b> constants as defined on this class.
     * Using this method will cause the document to be encoded
     * using RC4 encryption with 128-bit encryption keys.
     * @param print the <b>PRINT_*</b> bitflags
     * @param copy the <b>EXTRACT_*</b> bitflags
     * @param change the <b>CHANGE_*</b> bitflags
     */
    public void setAcrobat5Level(int print, int copy, int change) {
        version = 2;
        revision = 3;
        permissions = 0xF3C & print | 0xF3C & copy | 0xF3C & change;
    }

    /**
     * Set the PDF Permissions to the bitflags specified using <b>PRINT_*</b>,
     * <b>EXTRACT_*</b> and <b>CHANGE_*</b> constants, as for setAcrobat5Level.
     * If metadataSafe is false, version and revision 4 are used and the
     * metadata is left unencrypted.
     * @param print the <b>PRINT_*</b> bitflags
     * @param copy the <b>EXTRACT_*</b> bitflags
     * @param change the <b>CHANGE_*</b> bitflags
     * @param metadataSafe if false, leave the metadata unencrypted
     */
    public void setAcrobat6Level(int print, int copy, int change, boolean metadataSafe) {
        setAcrobat5Level(print, copy, change);
        if (!metadataSafe) {
            version = 4;
            revision = 4;
            metadataUnencrypted = true;
        }
    }

    /**
     * Return the version of this encryption handler.
     */
    public int getVersion() {
      return version;
    }

    boolean isMetadataEncrypted() {
        return !metadataUnencrypted;
    }

    /**
     * @see EncryptionHandler#getFilterName
     */
    public String getFilterName() {
        return strings[13];
    }

    /**
     * Always returns null
     * @see EncryptionHandler#getSubFilterName
     */
    public String getSubFilterName() {
        return null;
    }

    /**
     * Returns true if any permission bit of this handler's level is cleared, or
     * if there is an owner or user password
     */
    public boolean isRequired() {
        int all = version==1 ? 0x3C : 0xF3C;
        return ((permissions&all)!=all || (ownerPassword!=null && ownerPassword.length()!=0) || userPassword.length()!=0);
    }

    /**
     * Generate the key used to encrypt a given PDF object number,
     * from the encryption key created when this PDF was loaded
     * (or prepareToEncrypt() was called).
     */
    public void setObject(int objectnum, int generation) {
        byte[] data = new byte[5];
        data[0] = (byte)(objectnum & 0xff);
        data[1] = (byte)((objectnum >> 8) & 0xff);
        data[2] = (byte)((objectnum >> 16) & 0xff);
        data[3] = (byte)(generation & 0xff);
        data[4] = (byte)((generation >> 8) & 0xff);
        MD5 md5 = new MD5();
        md5.update(encryptionKey);
        md5.update(data);
        byte[] digest = md5.getValue();
        objectKey = new byte[Math.min(16, keyLength+5)];
        System.arraycopy(digest, 0, objectKey, 0, objectKey.length);
    }

    /**
     * Return an OutputStream that encrypts any data passed through it,
     * using the key most recently generated by setObject. The returned
     * OutputStream may only be used to encrypt the contents of a single
     * object, and must not be re-used.
     * @param base the OutputStream to which the encrypted data should be written
     */
    public OutputStream getEncryptionStream(OutputStream base) {
      cipherStream.reset(base, objectKey);
      return cipherStream;
    }

    /**
     * Return an OutputStream that decrypts any data passed through it,
     * using the key most recently generated by setObject. The returned
     * OutputStream may only be used to decrypt the contents of a single
     * object, and must not be re-used.
     * @param base the OutputStream to which the decrypted data should be written
     */
    public OutputStream getDecryptionStream(OutputStream base) {
      return getEncryptionStream(base); // RC4 handled identically
    }

    public void prepareToDecrypt() throws IOException {
        userHash = getStringValue("");
        ownerHash = getStringValue("");
        permissions = (int)getNumericValue("");
        version = (int)getNumericValue("");
        revision = (int)getNumericValue("");
        keyLength = (Float.isNaN(getNumericValue(strings[3])) ? 40 : (int)getNumericValue(strings[3])) / 8; // default to 5 if not set
        if (revision==4 && containsKey(strings[4]) && !getBooleanValue(strings[4])) {
            metadataUnencrypted = true;
        }
        byte[] hash;
        if (revision==2) {
            hash = computeUserHashRev2(userPassword);
        } else {
            hash = computeUserHashRev3(userPassword);
        }
        boolean success = true;
        for (int i=0;i<(revision==2?32:16);i++) {
            if (userHash[i]!=hash[i]) {
                success = false;
            }
        }
        if (success) { // User password matched
            encryptionKey = computeEncryptionKey(userPassword);
            return;
        }
        
        // Otherwise treat the password as the owner password and recover the user password from the owner hash
        ownerPassword = userPassword;
        userPassword = null;
        byte[] buf = deriveOwnerKey(ownerPassword);
        if (revision==2) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ARC4OutputStream arc4os = new ARC4OutputStream(bos, buf);
          try {
            arc4os.write(ownerHash);
            arc4os.close();
          } catch (Exception e) { }
          buf = bos.toByteArray();          

        } else {
          byte[] n = new byte[buf.length];
          byte[] data = ownerHash;
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          for (int i=19;i>=0;i--) {
            bos.reset();
            for (int j=0;j<n.length;j++) {
              n[j] = (byte)(buf[j]^(byte)i);
            }
            ARC4OutputStream arc4os = new ARC4OutputStream(bos, n);
            arc4os.write(data);
            arc4os.close();
            data = bos.toByteArray();
          }
          buf = data;
        }
        userPassword = PDFObject.bytesToString(buf);

        // Check the recovered user password
        if (revision==2) {
            hash = computeUserHashRev2(userPassword);
        } else {
            hash = computeUserHashRev3(userPassword);
        }
        success = true;
        for (int i=0;i<(revision==2?32:16);i++) {
            if (userHash[i]!=hash[i]) {
                success = false;
            }
        }
        if (success) {
            encryptionKey = computeEncryptionKey(userPassword);
            return;
        } else if (ownerPassword.length()!=0) {
            userPassword = "";
            if (revision==2) {
                hash = computeUserHashRev2(userPassword);
            } else {
                hash = computeUserHashRev3(userPassword);
            }
            success = true;
            for (int i=0;i<(revision==2?32:16);i++) {
                if (userHash[i]!=hash[i]) {
                    success = false;
                }
            }
            if (success) {
                encryptionKey = computeEncryptionKey(userPassword);
                return;
            }
        }
        throw new PasswordException(strings[14]);
    }

    public void prepareToEncrypt() throws IOException {
        permissions = (permissions & ((version==1)?0x3C:0xF3C)) | ((version==1)?0xFFFFFFC0:0xFFFFF0C0);
        keyLength = version==1 ? 5 : 16;
        ownerHash = computeOwnerHash(ownerPassword==null ? userPassword : ownerPassword, userPassword);
        if (revision==2) {
            userHash = computeUserHashRev2(userPassword);
        } else {
            userHash = computeUserHashRev3(userPassword);
        }
        encryptionKey = computeEncryptionKey(userPassword);

        putNameValue(strings[2], getFilterName());
        putNumericValue(strings[3], keyLength*8);
        putNumericValue("", version);
        putNumericValue("", revision);
        putStringValue("", userHash);
        putStringValue("", ownerHash);
        putNumericValue("", permissions);
        if (revision==4) {
            putNameValue(strings[11], strings[12]);
            putNameValue(strings[8], strings[12]);
            putDictionaryValue(strings[0]);
            putDictionaryValue(strings[6]);
            putNumericValue(strings[7], 16);
            putNameValue(strings[1], strings[10]);
            putNameValue(strings[5], strings[9]);
            if (metadataUnencrypted) {
                putBooleanValue(strings[4], false);
            }
        }
    }

    public void finishedEncrypt() {
    }

    public void finishedDecrypt() {
    }

    private byte[] computeEncryptionKey(String password) {
        byte[] buf = padPassword(password);
        MD5 md5 = new MD5();
        md5.update(buf);
        md5.update(ownerHash);
        for (int i=0;i<4;i++) {
            md5.update(new byte[]{ (byte)((permissions >> (i*8))&0xff) });
        }
        md5.update(getFileId());
        if (revision>3 && metadataUnencrypted) {
            md5.update(0xFF); md5.update(0xFF); md5.update(0xFF); md5.update(0xFF); // unencrypted metadata adds four 0xFF bytes
        }
        if (revision>2) {
            for (int i=0;i<50;i++) {
                byte[] val = md5.getValue();
                md5.reset();
                md5.update(val);
            }
        }
        byte[] hash = md5.getValue();
        byte[] b = new byte[keyLength];
        System.arraycopy(hash, 0, b, 0, b.length);
        return b;
    }

    private byte[] padPassword(String password) {
        byte[] buf = new byte[32];
        int i = 0;
        for (;i<password.length() && i<32;i++) { buf[i] = (byte)(password.charAt(i)); }
        for (;i<32;i++)                { buf[i] = emptyPadding[i-password.length()]; }
        return buf;
    }

    private byte[] computeOwnerHash(String owner, String user) throws IOException {
        byte[] k = deriveOwnerKey(owner);
        return encryptPadded(k, user);
    }

    private byte[] deriveOwnerKey(String owner) throws IOException {
        byte[] data = padPassword(owner);
        MD5 md5 = new MD5();
        md5.update(data);
        if (revision>2) {
            for (int i=0;i<50;i++) {
                byte[] val = md5.getValue();
                md5.reset();
                md5.update(val);
            }
        }
        byte[] hash = md5.getValue();
        byte[] k = new byte[keyLength];
        System.arraycopy(hash, 0, k, 0, k.length);
        return k;
    }

    private byte[] encryptPadded(byte[] key, String data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ARC4OutputStream arc4os = new ARC4OutputStream(bos, key);
        arc4os.write(padPassword(data));
        arc4os.close();
        if (revision>2) {
            byte[] n = new byte[key.length];
            for (int i=1;i<20;i++) {
                byte[] buf = bos.toByteArray();
                bos.reset();
                for (int j=0;j<n.length;j++) {
                    n[j] = (byte)(key[j]^(byte)i);
                }
                arc4os = new ARC4OutputStream(bos, n);
                arc4os.write(buf);
                arc4os.close();
            }
        }
        return bos.toByteArray();
    }

    private byte[] computeUserHashRev2(String password) throws IOException {
        byte[] key = computeEncryptionKey(password);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ARC4OutputStream arc4os = new ARC4OutputStream(bos, key);
        arc4os.write(emptyPadding);
        arc4os.close();
        return bos.toByteArray();
    }

    private byte[] computeUserHashRev3(String password) throws IOException {
        byte[] key = computeEncryptionKey(password);
        MD5 md5 = new MD5();
        md5.update(emptyPadding);
        md5.update(getFileId());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ARC4OutputStream arc4os = new ARC4OutputStream(bos, key);
        arc4os.write(md5.getValue());
        arc4os.close();
        byte[] n = new byte[key.length];
        for (int i=1;i<20;i++) {
            byte[] buf = bos.toByteArray();
            bos.reset();
            for (int j=0;j<n.length;j++) {
                n[j] = (byte)(key[j]^(byte)i);
            }
            arc4os = new ARC4OutputStream(bos, n);
            arc4os.write(buf);
            arc4os.close();
            
        }
        byte[] b = new byte[32];
        System.arraycopy(bos.toByteArray(), 0, b, 0, 16);
        return b;
    }

    private static char[] toXorChars(String in) {
      char[] chars = in.toCharArray();
      if (chars.length == 1) {
        chars[0] ^= 0x40;
      }
      return chars;
    }

    private static String decodeString(char[] in) {
      for (int i=0,len=in.length;i<len;i++) {
        in[i]^= switch (i%5) {case 0 -> 0x1c; case 1 -> 0x57; case 2 -> 0x13; case 3 -> 0x20; default -> 0x40;};
      }      
      return new String(in).intern();
    }
  
  private static String[] strings = {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars(""))
  };

}

package org.galteza.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;

/**
 * <p>Encryption dictionary for use in a PDF.</p>
 */
class PDFEncryption extends PdfDictionary {
	private static final byte[] padding = {
		(byte)0x28,(byte)0xbf,(byte)0x4e,(byte)0x5e,(byte)0x4e,(byte)0x75,
		(byte)0x8a,(byte)0x41,(byte)0x64,(byte)0x00,(byte)0x4e,(byte)0x56,
		(byte)0xff,(byte)0xfa,(byte)0x01,(byte)0x08,(byte)0x2e,(byte)0x2e,
		(byte)0x00,(byte)0xb6,(byte)0xd0,(byte)0x68,(byte)0x3e,(byte)0x80,
		(byte)0x2f,(byte)0x0c,(byte)0xa9,(byte)0xfe,(byte)0x64,(byte)0x53,
		(byte)0x69,(byte)0x7a
	};
	
	private String ownerPassword;
	private String userPassword;
	private int revision;
	private int keyLength;
	private int permissions;
	private int version;
	private byte[] encryptionKey;
	private byte[] ownerKey;
	private byte[] userKey;
	private byte[] fileId;
	
	PDFEncryption(PDFEncryption clone) {
		this();
		setBits(clone.keyLength * 8);
		setUserPassword(clone.userPassword);
		setOwnerPassword(clone.ownerPassword);
		setUserLevel(clone.permissions);
	}
	
	public PDFEncryption() {
		this.ownerPassword = null;
		this.userPassword = "";
		this.permissions = 0xFFFFFFFC;
		setBits(40);
		reset();
	}
	
	public boolean isRequired() {
		return permissions != 0xFFFFFFFC || (ownerPassword != null && ownerPassword.length() != 0) || userPassword.length() != 0;
	}
	
	public void setFileId(byte[] fileId) {
		this.fileId = fileId;
	}

	public void setOwnerPassword(String ownerPassword) {
    this.ownerPassword = ownerPassword;
  }

  public void setUserPassword(String userPassword) {
    this.userPassword = userPassword;
  }

	public void setUserLevel(int permissions) {
		this.permissions=permissions&0xFFFFFFFC | 0xFFFFF0C0;
	}

	public void setBits(int bits) {
		if(bits%8!=0)
			throw new IllegalArgumentException("Number of bits must be a multiple of 8");
		if(bits<40 || bits>128)
			throw new IllegalArgumentException("Number of bits must be between 40 and 128");
		this.keyLength=bits/8;
		if(bits==40) {
			this.version=1;
			this.revision=2;
		} else {
			this.version=2;
			this.revision=3;
		}						
	}

  private void computeKeys() {
		if(revision==2)		
			permissions=permissions&0xFFFFFFFC | 0XFFFFFFC0;
		try {
    reset();
    setEntry("Dummy", new PDFBoolean(true));
    if(ownerPassword==null)
      ownerPassword=userPassword;
    ownerKey=computeOwnerKey(ownerPassword,userPassword);

    if(revision==2)
      userKey=computeUserKeyR2(userPassword);
    else
      userKey=computeUserKeyR3(userPassword);
    encryptionKey=computeKey(userPassword);
		} catch(IOException e) {
	    throw new Error("IO/Error writing to Byte Array!");
		}
  }
  
  private byte[] computeKey(String userPassword) {
    byte[] userPadded=padPassword(userPassword);
    // 1) Pass the padded password string into the MD5 hash function
    MD5 calc=new MD5();
    calc.update(userPadded);

    calc.update(ownerKey);    

    // 5) Pass the value of the encryption dictionary’s O entry to the MD5 dictionary.
    // 6) Convert the integer value of the P entry to a 32-bit integer
    // and pass it low-order byte first to the MD5 hashing function. 
    // 7) Pass the first element of the file’s file identifier array (the value of the ID entry in
    //    the document’s trailer)
    for(int i=0;i<4;i++)
      calc.update(new byte[] {(byte)((permissions >> (8*i)) & 0xFF)});

    calc.update(fileId);    
    
    // 3) Finish the hash.
    // (Security handlers of revision 3 or greater) Do the following 50
    // times: Take the output from the previous MD5 hash and pass the
    // first n bytes of the output as input into a new MD5 hash, where n
    // is the number of bytes of the encryption key as defined by the
    // value of the encryption dictionary’s Length entry.
    
    for(int i=0;this.revision==3 && i<50;i++) {
      byte[] digest=calc.getValue();
      calc.reset();
      calc.update(java.util.Arrays.copyOf(digest,keyLength));
    }

    // 4) Create an RC4 encryption key using the first n bytes of the output
    // from the final MD5 hash, where n is always 5 for security handlers
    // of revision 2 but, for security handlers of revision 3 or greater,
    // depends on the value of the encryption dictionary’s Length entry.
    byte[] hash=calc.getValue();
    byte[] key=new byte[keyLength];
    System.arraycopy(hash,0,key,0,key.length);
    return key;
  }
  
  private byte[] padPassword(String password) { 
    byte[] padded=new byte[32];
    int i;
    for(i=0;i<password.length() && i<32;i++) {
      padded[i]=(byte)password.charAt(i);
    }   
    // 2) Pad or truncate the result to exactly 32 bytes.
    for(;i<32;i++) {
      padded[i]=(byte)padding[i-password.length()];
    }
    return padded;
  }
  
  private byte[] computeOwnerKey(String ownerPassword, String userPassword) throws IOException {
    // 6) Pass the padded user password to the RC4 encryption function using
    // the encryption key from the previous step.
    // 7) (Security handlers of revision 3 only) Do the following 19 times:
    // Take the output from the previous invocation of the RC4 function
    // and pass it as input to a new invocation of the function; use an
    // encryption key generated by taking each byte of the encryption
    // key (the output from step 4) and performing an XOR (exclusive
    // or) operation between that byte and the single-byte value of the
    // iteration counter (from 1 to 19).     
    return encryptWithKey(computeOwnerHash(ownerPassword),userPassword);
  }
  private byte[] computeOwnerHash(String ownerPassword) throws IOException {  
    byte[] ownerPadded=padPassword(ownerPassword);    
    // 2) (Security handlers of revision 3 only) Pass the result of the
    // previous MD5 hash to the hash function a further 50 times.
    MD5 calc=new MD5();
    calc.update(ownerPadded);
    if(revision==3) {
      for(int i=0;i<50;i++) {
        byte[] digest=calc.getValue();
        calc.reset();
        calc.update(digest);
      }
    }
    byte[] digest=calc.getValue();
    // 3) Create an RC4 encryption key using the first n bytes of the output from the final MD5
    // hash, where n shall always be 5 for security handlers of revision 2 or the value of the
    // encryption dictionary’s Length entry divided by 8 for security handlers of revision 3.
    byte[] key=new byte[keyLength];
    System.arraycopy(digest,0,key,0,key.length);
    return key;
  }
  
  private byte[] encryptWithKey(byte[] key, String plain) throws IOException {
    ByteArrayOutputStream os=new ByteArrayOutputStream();
    ARC4OutputStream out=new ARC4OutputStream(os,key);
    out.write(padPassword(plain));
    out.close();
    if(revision==3) {
      byte[] xor=new byte[key.length];
      for(int i=1;i<20;i++) {
        byte[] tmp=os.toByteArray();
        os.reset();
        for(int j=0;j<xor.length;j++)
          xor[j]=(byte)(key[j]^(byte)i);
        out=new ARC4OutputStream(os,xor);
        out.write(tmp);
        out.close();
      }
    }
    return os.toByteArray();
  }
  private byte[] computeUserKeyR2(String userPassword) throws IOException {  
    byte[] key=computeKey(userPassword);
    // 3) Encrypts the padding string using the RC4 encryption function with the
    // encryption key from the preceding step.
    ByteArrayOutputStream os=new ByteArrayOutputStream();
    ARC4OutputStream out=new ARC4OutputStream(os,key);
    out.write(padding);
    out.close();
    return os.toByteArray();
  }
  private byte[] computeUserKeyR3(String userPassword) throws IOException {  
    byte[] key=computeKey(userPassword);
    // 1) Create an encryption key based on the user password string, as des-
    // cribed above.

    // 2) Create an 16-byte quantity that is formed by appending the 32-
    // byte padding to the file identifier from the file’s trailer dictio-
    // nary and take its MD5 hash.
    MD5 calc=new MD5();
    calc.update(padding);
    calc.update(fileId);
    byte[] hash=calc.getValue();
    
    // 3) Encrypt the 16-byte string computed in the previous step using
    // the RC4 encryption function with the encryption key generated
    // in step 1.
    ByteArrayOutputStream os=new ByteArrayOutputStream();
    ARC4OutputStream out=new ARC4OutputStream(os,key);
    out.write(hash);
    out.close();

    //    4) (Optional) Do the following 19 times: Take the output from the
    // previous invocation of the RC4 function and pass it as input to a
    // new invocation of the function using an encryption key generated
    // by taking each byte of the original encryption key (the one gen-
    // erated in step 1) and performing an XOR operation between that
    // byte and the single-byte value of the iteration counter (from 1 to
    // 19).
    byte[] xor=new byte[key.length];
    for(int i=1;i<20;i++) {
      byte[] tmp=os.toByteArray();
      os.reset();
      for(int j=0;j<xor.length;j++)
        xor[j]=(byte)(key[j]^(byte)i);
      out=new ARC4OutputStream(os,xor);
      out.write(tmp);
      out.close();
    }

    // 5) Append 16 bytes of arbitrary padding to the output from the final
    // invocation of the RC4 function and store the 32-byte result as
    // the value of the U entry in the encryption dictionary. This final
    // step is needed because of errors in previous revisions of this spe-
    // cification, which resulted in file identifiers having differing num-
    // bers of bytes; with the extra 16 bytes guaranteed, it is less likely
    // that there will be fewer than 32 bytes.
    byte[] result=new byte[32];
    System.arraycopy(os.toByteArray(),0,result,0,16);
    for(int i=16;i<result.length;i++)
      result[i]=(byte)(int)(Math.random()*256.0);
    return result;
  }
  
  /**
   * perform encryption to the specified object in the specified output.
   */
  public byte[] encrypt(byte[] buf,int objnum, int gennum) {
    if(encryptionKey==null)
      computeKeys();

    byte[] objectKeyContent=new byte[5];
    objectKeyContent[0]=(byte)(objnum & 0xFF);
    objectKeyContent[1]=(byte)(objnum>>8 & 0xFF);
    objectKeyContent[2]=(byte)(objnum>>16 & 0xFF);
    objectKeyContent[3]=(byte)(gennum & 0xFF);
    objectKeyContent[4]=(byte)(gennum>>8 & 0xFF);
    MD5 calc=new MD5();
    calc.update(encryptionKey);
    calc.update(objectKeyContent);
    byte[] hash=calc.getValue();
    byte[] objectKey=new byte[Math.min(hash.length,keyLength+5)];
    System.arraycopy(hash,0,objectKey,0,objectKey.length);
    
    // 3) Use the first (n + 5) bytes, up to a maximum of 16, of the output from the MD5 hash as
    // the key for the RC4 encryption algorithm.

    ByteArrayOutputStream os=new ByteArrayOutputStream();
    ARC4OutputStream out=new ARC4OutputStream(os,objectKey);
    try {
      out.write(buf);
      out.close();
    } catch(IOException e) {
      throw new Error("IO Exception writing to ByteArrayOutputStream");
    }
    return os.toByteArray();
  }
 
  
  public byte[] toBytes(PDF pdf, int objnum, int gennum) {
    StringBuffer sb = new StringBuffer();
    sb.append("<<\n");
    sb.append("/Filter /Standard\n");
    sb.append("/V ").append(version).append("\n");
    sb.append("/R ").append(revision).append("\n");
    sb.append("/Length ").append(keyLength*8).append("\n");
    sb.append("/P ").append(permissions).append("\n");
    sb.append("/O <").append(toHex(ownerKey)).append(">\n");
    sb.append("/U <").append(toHex(userKey)).append(">\n");
    sb.append(">>");
    return stringToBytes(sb.toString());
  }
  
  private String toHex(byte[] b) {
    char c[]={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    String result="";
    for(int i=0;i<b.length;i++) {
      result+=c[(b[i] >> 4) & 0xF];
      result+=c[b[i] & 0xF];
    }
    return result;
  }
 
  public byte[] decrypt(byte[] buf,int objnum, int gennum) {
    return encrypt(buf,objnum,gennum);
  }
 
  public void makeDecryptDictionary() throws IOException {
    userKey=((PDFString2)getEntry("U")).getBytes();
    ownerKey=((PDFString2)getEntry("O")).getBytes();
    permissions=((PDFNumber)getEntry("P")).intValue();
    version=((PDFNumber)getEntry("V")).intValue();
    revision=((PDFNumber)getEntry("R")).intValue();
    keyLength=getEntry("Length")==null?5:((PDFNumber)getEntry("Length")).intValue()/8;
    byte[] hash;
    if(revision==2)
      hash=computeUserKeyR2(userPassword);
    else
      hash=computeUserKeyR3(userPassword);
    boolean valid=true;
    for(int i=0;i<Math.min(revision==3?16:padding.length,padding.length);i++) {
      if(userKey[i]!=hash[i])
        valid=false;
    }
    if(valid) {
      encryptionKey=computeKey(userPassword);
    } else {
      ownerPassword=userPassword;
      userPassword=null;
      // Try the owner password
      hash=computeOwnerHash(ownerPassword);
      byte[] unenc;
      if(revision==2) {
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        ARC4OutputStream  out=new ARC4OutputStream(os,hash);
        try {
          out.write(ownerKey);
          out.close();
        } catch(Exception e) {}
        unenc=os.toByteArray();
      } else {
        byte[] xor=new byte[hash.length];
        unenc=ownerKey;
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        for(int i=19;i>=0;i--) {
          os.reset();
          for(int j=0;j<xor.length;j++)
            xor[j]=(byte)(hash[j]^(byte)i);
          ARC4OutputStream  out=new ARC4OutputStream(os,xor);
          out.write(unenc);
          out.close();
          unenc=os.toByteArray();
        }
      }
      userPassword=bytesToString(unenc);

      if(revision==2)
        hash=computeUserKeyR2(userPassword);
      else
        hash=computeUserKeyR3(userPassword);
      boolean valid2=true;
      for(int i=0;i<Math.min(revision==3?16:padding.length,padding.length);i++) {
        if(userKey[i]!=hash[i])
          valid2=false;
      }
      if(valid2) {
        encryptionKey=computeKey(userPassword);  
      } else {
        if(ownerPassword.length()!=0) {
          // Try an empty password
          userPassword="";
          if(revision==2) {
            hash=computeUserKeyR2(userPassword);
          } else {
            hash=computeUserKeyR3(userPassword);
          }
          valid=true;
          for(int i=0;i<Math.min(revision==3?16:padding.length,padding.length);i++) {
            if(userKey[i]!=hash[i])
              valid=false;
          }
          if(valid) {
            encryptionKey=computeKey(userPassword);
            return;
          }
        }
        throw new IOException("Invalid password");
      }
    }
  }
}

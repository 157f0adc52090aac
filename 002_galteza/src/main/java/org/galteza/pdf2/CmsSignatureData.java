/*
 * Reads, builds, signs, verifies and writes a DER-encoded signed-data block with a single signer.
 * It uses the Bouncy Castle DER classes for parsing and encoding, and the JCA for keys,
 * certificates and signature engines. One of three constructors fills the fields: by parsing an
 * encoded block, by wrapping certificates and an existing signature value, or from a key-store
 * entry with its private key. A caller then runs initSignature, feeds the signed bytes through
 * update, and finishes with sign or verify. writeTo encodes the fields back into the layout the
 * parsing constructor reads. Algorithm identifiers are interned strings, compared by reference
 * against constants decoded from encodedStrings when the class loads.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERConstructedSequence;
import org.bouncycastle.asn1.DERConstructedSet;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Holds the data of a CMS signature block: it reads, creates, signs, verifies
 * and writes it.
 */
final class CmsSignatureData
{
    /**
     * Certificate named by the signer info's issuer and serial; its public key verifies, and
     * writeTo copies its issuer and serial.
     */
    private X509Certificate signerCertificate;
    /**
     * Dotted digest identifier, either interned during parsing or one of the constant fields,
     * because getDigestAlgorithm compares it with ==.
     */
    private String digestAlgorithmOid;
    private String signatureAlgorithmOid;
    /**
     * Digest kept in the content info when signed attributes are on; sign fills it, and verify
     * compares a freshly computed digest against it.
     */
    private byte[] signedAttributesDigest;
    private byte[] signature;
    /**
     * Every certificate the block carries, in collection order; the key-store constructor puts the
     * signer first.
     */
    private Collection certificates;
    private Collection crls;
    /**
     * Dotted digest identifiers written into the signed data's algorithm set.
     */
    private Set digestAlgorithms;
    private int signerInfoVersion;
    private int version;
    /**
     * Final, so each constructor assigns it exactly once; it decides whether update feeds a
     * MessageDigest or the signature engine directly.
     */
    private final boolean hasSignedAttributes;
    private Signature signatureEngine;
    private MessageDigest messageDigest;
    /**
     * Only the key-store constructor sets it; while it is null, initSignature prepares
     * verification instead of signing.
     */
    private transient PrivateKey privateKey;
    
    /**
     * Constants taken from the decoded table; the constructors assign these exact instances so
     * that the reference comparisons in the name getters hold.
     */
    private final String
        contentTypeOid = encodedStrings[14],
        rootContentTypeOid = encodedStrings[13],
        spareAlgorithm = encodedStrings[11],
        firstDigestOid = encodedStrings[12],
        secondDigestOid = encodedStrings[8],
        extraAlgorithm = encodedStrings[2],
        additionalAlgorithm = encodedStrings[9],
        defaultDigestOid = encodedStrings[5],
        defaultSignatureOid = encodedStrings[7],
        secondDigestAltOid = encodedStrings[6],
        firstDigestAltOid = encodedStrings[10],
        attributesDigestOid = encodedStrings[4],
        otherSignatureOid = encodedStrings[3];

    /**
     * Decoded once at class load by passing each literal through toXorChars and then fromXorChars;
     * the entries are used by index across the class as messages, names and identifiers.
     */
    private static String[] encodedStrings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };
    
    /**
     * Construct a new <tt>CmsSignatureData</tt> by reading the CMS data from the specified InputStream
     * @throws IOException if the structure can't be parsed 
     */
    CmsSignatureData(InputStream in) throws IOException, CertificateException, CRLException, NoSuchAlgorithmException, InvalidKeyException, SignatureException 
    {
        // Read the whole stream into memory, as it is parsed more than once
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        while ((len=in.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        baos.close();
        // The same bytes are read three times, by the DER parser and by two certificate-factory
        // passes, so each pass gets its own fresh stream.
        byte[] data = baos.toByteArray();
        DERInputStream det = new DERInputStream(new ByteArrayInputStream(data));

        try {
            // The top level must be a sequence of a content-type identifier and a tagged object
            // holding the signed data; any other shape fails a cast and ends in the catch below.
            DERConstructedSequence seq = (DERConstructedSequence)det.readObject();
            DERObjectIdentifier oid = (DERObjectIdentifier)seq.getObjectAt(0);
            if (!oid.getId().equals(rootContentTypeOid)) {
                throw new IOException(encodedStrings[27]+oid.getId());
            }
            // The factory gets the whole block rather than just the certificate field, and returns
            // every certificate and CRL it finds there.
            CertificateFactory certfact = CertificateFactory.getInstance(encodedStrings[25]);
            certificates = certfact.generateCertificates(new ByteArrayInputStream(data));
            crls = certfact.generateCRLs(new ByteArrayInputStream(data));

            // Signed data is read by index: version at 0, digest-algorithm set at 1, content info
            // at 2, and the signer infos last.
            DERTaggedObject dero = (DERTaggedObject)seq.getObjectAt(1);
            DERConstructedSequence signedData = (DERConstructedSequence)dero.getObject();
            DERInteger value = (DERInteger)signedData.getObjectAt(0);
            version = value.getValue().intValue();

            digestAlgorithms = new HashSet();
            DERConstructedSet dcs = (DERConstructedSet)signedData.getObjectAt(1);
            for (Enumeration e=dcs.getObjects(); e.hasMoreElements(); ) {
                // Only the identifier of each algorithm entry is kept, so parameters are dropped
                // and duplicates collapse in the set.
                DERConstructedSequence digalg = (DERConstructedSequence)e.nextElement();
                DERObjectIdentifier digestOid = (DERObjectIdentifier)digalg.getObjectAt(0);
                digestAlgorithms.add(digestOid.getId());
            }

            // Are we a SignedAttributes CMS?
            boolean hasDigest = false;
            // Signed attributes are detected by shape alone: content info element 1 must be a
            // tagged octet string, and any missing element or failed cast leaves the flag false.
            // The local variable is needed because the final field could not be assigned inside a
            // try whose catch also has to set it.
            try {
                DERConstructedSequence dcsExt = (DERConstructedSequence)signedData.getObjectAt(2);
                DERTaggedObject dcsDigest = (DERTaggedObject)dcsExt.getObjectAt(1);
                DEROctetString dos = (DEROctetString)dcsDigest.getObject();
                signedAttributesDigest = dos.getOctets();
                hasDigest = true;
            } catch (Exception e) {
            }
            hasSignedAttributes = hasDigest;

            // Taking the last element finds the signer infos whether or not optional certificate
            // and CRL fields come before them; writeTo also puts them last.
            DERConstructedSet dcsSignerInfos = (DERConstructedSet)signedData.getObjectAt(signedData.getSize()-1);
            // Only a single signer is accepted; zero or several signer infos fail.
            if (dcsSignerInfos.getSize() != 1) {
                throw new IOException(encodedStrings[29]);
            }
            DERConstructedSequence singleInfo = (DERConstructedSequence)dcsSignerInfos.getObjectAt(0);

            signerInfoVersion = ((DERInteger)singleInfo.getObjectAt(0)).getValue().intValue();
            BigInteger certIssuer = null;
            // Only the sequence (issuer and serial) form is matched; any other signer identifier
            // leaves signerCertificate null and fails just below.
            DERObject serialOrId = (DERObject)singleInfo.getObjectAt(1);
            if (serialOrId instanceof DERConstructedSequence) {
                DERConstructedSequence issuerAndSerial = (DERConstructedSequence)serialOrId;
                certIssuer = ((DERInteger)issuerAndSerial.getObjectAt(1)).getValue();
                // The issuer name is re-encoded to DER so that X500Principal can compare it with
                // each certificate's issuer.
                X500Principal issuerName = new X500Principal(toDer((DERObject)issuerAndSerial.getObjectAt(0)));

                // Work out which of the certificates is the signing certificate, based on
                // the issuer and serial number in the SignerInfo.
                for (Iterator i = certificates.iterator(); i.hasNext(); ) {
                    X509Certificate cert = (X509Certificate)i.next();
                    // A match needs both the serial and the issuer to agree, and the first match
                    // wins.
                    if (certIssuer.equals(cert.getSerialNumber()) && issuerName.equals(cert.getIssuerX500Principal())) {
                        signerCertificate = cert;
                        break;
                    }
                }
            }
            
            if (signerCertificate == null) {
                throw new IOException(encodedStrings[28]+certIssuer.toString(16));
            }
            // The digest algorithm sits at signer info element 2; interning lets
            // getDigestAlgorithm match it against constants by reference.
            digestAlgorithmOid = (((DERObjectIdentifier)((DERConstructedSequence)singleInfo.getObjectAt(2)).getObjectAt(0)).getId()).intern();

            // Each octet string found overwrites signature, so the last one counts, and element
            // i-1 must then be an algorithm sequence. For the layout version, sid, digest,
            // algorithm, value, the value sits at 4 and its algorithm at 3.
            for (int i=0; i<singleInfo.getSize(); i++) {
                if (singleInfo.getObjectAt(i) instanceof DEROctetString) {
                    signature = ((DEROctetString)singleInfo.getObjectAt(i)).getOctets();
                    // the item before the signature value holds the signature algorithm
                    signatureAlgorithmOid = (((DERObjectIdentifier)((DERConstructedSequence)singleInfo.getObjectAt(i-1)).getObjectAt(0)).getId()).intern();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure inside the try, including class-cast errors from an unexpected layout,
            // leaves as an IOException carrying the cause's text; only errors from reading the
            // stream above escape unwrapped.
            throw new IOException(encodedStrings[26]+t);
        }
    }
    
    /**
     * Create a CmsSignatureData that holds an existing CMS Signature Value
     */
    CmsSignatureData(X509Certificate certs[], byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException
    {
        // certs[0] is taken as the signer, and all certificates are kept in order for writeTo.
        this.signerCertificate = certs[0];
        this.digestAlgorithmOid = defaultDigestOid;
        this.signatureAlgorithmOid = defaultSignatureOid;
        this.certificates = new ArrayList();
        this.crls = new HashSet();
        this.signerInfoVersion = 1;
        this.version = 1;
        // With no private key and no signed attributes, initSignature sets up plain verification
        // of the content against the signature.
        this.hasSignedAttributes = false;
        this.digestAlgorithms = new HashSet();
        this.digestAlgorithms.add(digestAlgorithmOid);        
        for (int i=0;i<certs.length;i++) {
            this.certificates.add(certs[i]);
        }
        try {
            // The given bytes must be one DER OCTET STRING; only its contents are stored, and a
            // parse failure becomes an Error because IOException is not declared.
            this.signature = ((DEROctetString)new DERInputStream(new ByteArrayInputStream(signature)).readObject()).getOctets();
        } catch (IOException e) {
            throw new Error(encodedStrings[1]+e);
        }
    }

    /**
     * Construct a CmsSignatureData that holds the data necessary to sign something from
     * a KeyStore
     */
    CmsSignatureData(KeyStore keystore, String alias, char[] password, String digestAlgorithm, boolean signedAttributes) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, KeyStoreException, UnrecoverableKeyException, CertificateException
    {
        // Four accepted names map onto three constants, with the last two both choosing
        // defaultDigestOid; any other name throws.
        if (digestAlgorithm.equals(encodedStrings[22])) {
            this.digestAlgorithmOid = firstDigestOid;
        } else if (digestAlgorithm.equals(encodedStrings[23])) {
            this.digestAlgorithmOid = secondDigestOid;
        } else if (digestAlgorithm.equals(encodedStrings[42])) {                    
            this.digestAlgorithmOid = defaultDigestOid;
        } else if (digestAlgorithm.equals(encodedStrings[24])) {                    
            this.digestAlgorithmOid = defaultDigestOid;
        } else {
            throw new NoSuchAlgorithmException(encodedStrings[43]+digestAlgorithm);
        }
        // The == test works because the field was just assigned the constant itself; with signed
        // attributes the default digest becomes attributesDigestOid, which getDigestAlgorithm maps
        // back to the same name.
        if (this.digestAlgorithmOid == defaultDigestOid && signedAttributes) {
            this.digestAlgorithmOid = attributesDigestOid;
        }

        // KeyStore.getKey returns null when the alias is absent or does not name a key entry,
        // which is reported here as unrecoverable.
        this.privateKey = (PrivateKey)keystore.getKey(alias, password);
        if (this.privateKey == null) {
            throw new UnrecoverableKeyException(encodedStrings[48]+alias+encodedStrings[47]);
        }
        this.hasSignedAttributes = signedAttributes;
        this.signerInfoVersion = 1;
        this.version = 1;
        this.certificates = new ArrayList();
        this.crls = new HashSet();
        this.digestAlgorithms = new HashSet();
        this.digestAlgorithms.add(digestAlgorithmOid);
        // The entry's chain starts with the signer certificate and is copied whole into
        // certificates.
        Certificate chain[] = keystore.getCertificateChain(alias);
        this.signerCertificate = (X509Certificate)chain[0];
        for (int i=0;i<chain.length;i++) {
            this.certificates.add(chain[i]);
        }
        boolean[] keyUsage = signerCertificate.getKeyUsage();
        // If the key-usage extension is present, its bit 0 (digitalSignature in X.509) must be
        // set; a certificate without the extension passes.
        if (keyUsage != null && !keyUsage[0]) {
            throw new CertificateException(encodedStrings[46]);
        }
        // Add the keystore's certificates that issued a certificate already in the chain
        boolean added;
        // Repeats until a full pass adds nothing, so issuers of newly added certificates are found
        // on later passes; each addition is a certificate not yet listed, so the loop ends. The
        // alias parameter is reused as the loop variable, so the original alias is gone after this
        // point.
        do {
            added = false;
            for (Enumeration en=keystore.aliases(); en.hasMoreElements(); ) {
                alias = (String)en.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
                    // Despite its name, issuer holds the candidate's subject, which is matched
                    // against the issuer of every listed certificate.
                    Principal issuer = cert.getSubjectDN();
                    boolean isIssuer = false;
                    for (Iterator it=certificates.iterator();!isIssuer && it.hasNext(); ) {
                        X509Certificate chainCert = (X509Certificate)it.next();
                        if (issuer.equals(chainCert.getIssuerDN())) {
                            if (!this.certificates.contains(cert)) {
                                isIssuer = true;
                            }
                        }
                    }
                    if (isIssuer) {
                        certificates.add(cert);
                        added = true;
                    }
                }
            }
        } while (added);
        // The key's algorithm name selects the signature constant; only two names are accepted.
        signatureAlgorithmOid = privateKey.getAlgorithm();
        if (signatureAlgorithmOid.equals(encodedStrings[45])) {
            signatureAlgorithmOid = defaultSignatureOid;
        } else if (signatureAlgorithmOid.equals(encodedStrings[41])) {
            signatureAlgorithmOid = otherSignatureOid;
        } else {
            throw new NoSuchAlgorithmException(encodedStrings[44]+signatureAlgorithmOid);
        }
    }

    /**
     * Return the name of the digest algorithm for the signature.
     */
    String getDigestAlgorithm()
    {
        // Maps the identifier back to a name by reference: the first two names each cover two
        // identifiers, and the third covers both the default and the signed-attributes identifier.
        // Any other identifier is returned unchanged as the dotted string.
        String s = digestAlgorithmOid;
        if (digestAlgorithmOid == firstDigestOid || digestAlgorithmOid == firstDigestAltOid) {
            s = encodedStrings[22];
        } else if (digestAlgorithmOid == secondDigestOid || digestAlgorithmOid == secondDigestAltOid) {
            s = encodedStrings[23];
        } else if (digestAlgorithmOid == defaultDigestOid || digestAlgorithmOid == attributesDigestOid) {
            s = encodedStrings[24];
        }
        return s; 
    }

    String getSignatureAlgorithm()
    {
        // Same reverse lookup for the two signature constants; any other value passes through
        // unchanged.
        String s = signatureAlgorithmOid;
        if (signatureAlgorithmOid == defaultSignatureOid) {
            s = encodedStrings[45];
        } else if (signatureAlgorithmOid == otherSignatureOid) {
            s = encodedStrings[41];
        }
        return s; 
    }

    /**
     * Must run after construction and before update, sign or verify; calling it again replaces the
     * engine and digest and drops any bytes fed so far.
     */
    void initSignature() throws NoSuchAlgorithmException, InvalidKeyException
    {
        if (hasSignedAttributes) {
            // With signed attributes, a separate digest collects the content, and the signature
            // engine later processes only that digest.
            this.messageDigest = MessageDigest.getInstance(getDigestAlgorithm());
        }
        // The engine name joins the digest name, a separator entry and the signature name, so both
        // getters must return names a provider knows, or NoSuchAlgorithmException follows.
        this.signatureEngine = Signature.getInstance(getDigestAlgorithm()+encodedStrings[0]+getSignatureAlgorithm());
        if (privateKey == null) {
            this.signatureEngine.initVerify(signerCertificate.getPublicKey());
        } else {
            this.signatureEngine.initSign(privateKey);
        }
    }

    X509Certificate[] getCertificates()
    {
        // Copies the collection into a new array in iteration order.
        return (X509Certificate[])certificates.toArray(new X509Certificate[0]);
    }

    int getVersion()
    {
        return version;
    }

    /**
     * Routes the content bytes to whichever target initSignature created; both start null, so
     * initSignature must run first.
     */
    void update(byte[] bytes, int offset, int length) throws SignatureException
    {
        if (hasSignedAttributes) {
            messageDigest.update(bytes, offset, length);
        } else {
            signatureEngine.update(bytes, offset, length);
        }
    }

    boolean verify() throws SignatureException
    {
        if (hasSignedAttributes) {
            // digest() also resets the digest. On a mismatch this returns false without touching
            // the engine; on a match, the stored digest is what the engine verifies.
            byte[] digest = messageDigest.digest();
            if (!Arrays.equals(digest, signedAttributesDigest)) {
                return false;
            }
            signatureEngine.update(signedAttributesDigest);
        }
        return signatureEngine.verify(signature);
    }

    void sign() throws SignatureException 
    {
        // Keeps the computed digest so that writeTo can place it in the content info, then signs
        // only the digest bytes.
        if (hasSignedAttributes) {
            signedAttributesDigest = messageDigest.digest();
            signatureEngine.update(signedAttributesDigest);
        }
        // Without a private key the engine is in verify mode, and Signature.sign then throws
        // SignatureException.
        signature = signatureEngine.sign();
    }

    byte[] getSignature()
    {
        return signature;
    }

    private static byte[] toDer(DERObject obj) throws IOException
    {
        // Encodes one DER object to bytes, used to turn a parsed issuer back into bytes for
        // X500Principal.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DEROutputStream dout = new DEROutputStream(bout);
        dout.writeObject(obj);
        dout.close();
        return bout.toByteArray();
    }

    private static DERObject extractIssuer(byte[] data)
    {
        try {
            // The TBSCertificate fields are serial, signature algorithm, issuer, validity,
            // subject, after an optional tagged version. Without a version the issuer is at 2;
            // with a version it is at 3.
            DERConstructedSequence dcs = (DERConstructedSequence)new DERInputStream(new ByteArrayInputStream(data)).readObject();
            int i = 2;
            if (dcs.getObjectAt(0) instanceof DERTaggedObject) {
                i++; // skip version
            }
            return (DERObject)dcs.getObjectAt(i);
        } catch (IOException e) {
            throw new Error(encodedStrings[1]+e);
        }
    }
    
    private static DERObject extractSubject(byte[] data)
    {
        try {
            DERConstructedSequence dcs = (DERConstructedSequence)new DERInputStream(new ByteArrayInputStream(data)).readObject();
            // The subject sits two places after the issuer: index 4 without a version, 5 with one.
            int i = 4;
            if (dcs.getObjectAt(0) instanceof DERTaggedObject) {
                i++; // skip version
            }
            return (DERObject)dcs.getObjectAt(i);
        } catch (IOException e) {
            throw new Error(encodedStrings[1]+e);
        }
    }
    
    /**
     * Get an attribute from the certificate's Issuer dname
     * @param attr the name of the attribute to look up
     */
    static String getIssuerAttribute(X509Certificate cert, String attr) throws CertificateException
    {
        // The issuer is a sequence of RDN sets, which findAttribute searches.
        DERObject issuer = extractIssuer(cert.getTBSCertificate());
        return findAttribute((DERConstructedSequence)issuer, attr);
    }

    /**
     * Get an attribute from the certificate's Subject dname
     * @param attr the name of the attribute to look up
     */
    static String getSubjectAttribute(X509Certificate cert, String attr) throws CertificateException
    {
        DERObject subject = extractSubject(cert.getTBSCertificate());
        return findAttribute((DERConstructedSequence)subject, attr);
    }

    private static String findAttribute(DERConstructedSequence subject, String attr)
    {
        // Only the first entry of each RDN set is checked. Its type identifier is renamed through
        // the table pairs, or left dotted if unlisted, then compared with attr. Returns the first
        // matching value as text, or null if nothing matches.
        for (int i=0;i<subject.getSize();i++) {
            ASN1Set dcs = (ASN1Set)subject.getObjectAt(i);
            DERConstructedSequence dcs2 = (DERConstructedSequence)dcs.getObjectAt(0);
            String oid = ((DERObjectIdentifier)dcs2.getObjectAt(0)).getId();
            if (oid.equals(encodedStrings[34])) {
                oid = "";
            } else if (oid.equals(encodedStrings[38])) {
                oid = "";
            } else if (oid.equals(encodedStrings[36])) {
                oid = encodedStrings[33];
            } else if (oid.equals(encodedStrings[32])) {
                oid = encodedStrings[40];
            } else if (oid.equals(encodedStrings[35])) {
                oid = "";
            } else if (oid.equals(encodedStrings[30])) {
                oid = encodedStrings[31];
            } else if (oid.equals(encodedStrings[39])) {
                oid = encodedStrings[37];
            }
            if (attr.equals(oid)) {
                return ((DERString)dcs2.getObjectAt(1)).getString();
            }
        }
        return null;
    }
    
        
    void writeTo(OutputStream out) throws IOException, CertificateEncodingException, CRLException
    {
        // Each digest algorithm is written as an identifier followed by a null entry, in HashSet
        // iteration order.
        DERConstructedSet derDigestAlgorithms = new DERConstructedSet();
        for (Iterator i=digestAlgorithms.iterator(); i.hasNext(); ) {
            DERConstructedSequence dadid = new DERConstructedSequence();
            dadid.addObject(new DERObjectIdentifier((String)i.next()));
            dadid.addObject(null);
            derDigestAlgorithms.addObject(dadid);
        }
        DERConstructedSequence contentInfo = new DERConstructedSequence();
        contentInfo.addObject(new DERObjectIdentifier(contentTypeOid));
        // The digest goes at content info element 1 as a tagged octet string, the spot the parsing
        // constructor probes; it is set only by sign or by parsing.
        if (hasSignedAttributes) {
            contentInfo.addObject(new DERTaggedObject(0,new DEROctetString(signedAttributesDigest)));
        }

        DERConstructedSet derCerts = new DERConstructedSet();
        for (Iterator i=certificates.iterator(); i.hasNext(); ) {
            X509Certificate x509 = (X509Certificate)i.next();
            // Each certificate is re-parsed from its encoding into a DER object so that it nests
            // in the set, which is then added under a non-explicit [0] tag.
            DERObject obj = new DERInputStream(new ByteArrayInputStream(x509.getEncoded())).readObject();
            derCerts.addObject(obj);
        }

        // Signer info elements follow the order the parser expects: version, issuer and serial,
        // digest algorithm, signature algorithm, value. The value comes right after its algorithm,
        // as the parser's i-1 lookup needs.
        DERConstructedSequence singleInfo = new DERConstructedSequence();
        singleInfo.addObject(new DERInteger(signerInfoVersion));
        DERConstructedSequence si = new DERConstructedSequence();
        // The issuer is copied from the signer's own TBS encoding, so that parsing it back yields
        // a principal equal to the certificate's issuer.
        si.addObject(extractIssuer(signerCertificate.getTBSCertificate()));
        si.addObject(new DERInteger(signerCertificate.getSerialNumber()));
        singleInfo.addObject(si);
        si = new DERConstructedSequence();
        si.addObject(new DERObjectIdentifier(digestAlgorithmOid));
        si.addObject(null);
        singleInfo.addObject(si);
        si = new DERConstructedSequence();
        si.addObject(new DERObjectIdentifier(signatureAlgorithmOid));
        si.addObject(null);
        singleInfo.addObject(si);
        singleInfo.addObject(new DEROctetString(signature));
            
        DERConstructedSequence signedData = new DERConstructedSequence();
        signedData.addObject(new DERInteger(version));
        signedData.addObject(derDigestAlgorithms);
        signedData.addObject(contentInfo);
        signedData.addObject(new DERTaggedObject(false,0,derCerts));
        // The CRL field is written only when there are CRLs; the signer-info set stays last either
        // way.
        if (crls.size() > 0) {
            DERConstructedSet derCrlInfo = new DERConstructedSet();
            for (Iterator i=crls.iterator(); i.hasNext(); ) {
                X509CRL crl = (X509CRL)i.next();
                DERInputStream dis = new DERInputStream(new ByteArrayInputStream(crl.getEncoded()));
                derCrlInfo.addObject(dis.readObject());
            }
            signedData.addObject(new DERTaggedObject(false,1,derCrlInfo));
        }

        DERConstructedSet derSingleInfo = new DERConstructedSet();
        derSingleInfo.addObject(singleInfo);
        signedData.addObject(derSingleInfo);

        // The root pairs the content-type identifier with the signed data under [0], as the
        // parsing constructor checks.
        DERConstructedSequence root = new DERConstructedSequence();
        root.addObject(new DERObjectIdentifier(rootContentTypeOid));
        root.addObject(new DERTaggedObject(0,signedData));

        DEROutputStream det = new DEROutputStream(out);
        det.writeObject(root);
        det.close();
    }

    private static final String toHex(byte[] sig)
    {
        // A null array gives a fixed entry. Otherwise each byte adds two lowercase hex digits
        // after a prefix entry, e.g. -1 gives "0ff" and keeps "ff", and 10 gives "0a".
        if (sig == null) {
            return encodedStrings[16];
        }
        String ret = encodedStrings[15];
        for (int i=0;i<sig.length;i++) {
            String hex = "0"+Integer.toHexString(sig[i] & 0xff);
            ret += hex.substring(hex.length()-2);
        }
        return ret;
    }
    
    public String toString()
    {
        // Shows version, algorithm names, signer serial in hex, and the signature and
        // signed-attributes digest in hex.
        return encodedStrings[21]+getVersion()+encodedStrings[18]+getDigestAlgorithm()+encodedStrings[0]+getSignatureAlgorithm()+
                encodedStrings[20]+signerCertificate.getSerialNumber().toString(16)+encodedStrings[19]+toHex(signature)+encodedStrings[17]+toHex(signedAttributesDigest)+"\n";
    }

    private static char[] toXorChars(String s)
    {
        // Only a one-character string is changed, by XOR with 65; longer strings pass through
        // unchanged.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 65;
        }
        return c;
    }

    private static String fromXorChars(char[] c)
    {
        // XORs each char in place with a key chosen by its position mod 5; for example, positions
        // 0 and 5 use 96 and position 1 uses 15. Interning the result is what lets the decoded
        // constants be compared with ==.
        for (int i=0,m=c.length;i<m;i++) {
            char c2 = c[i];
            switch (i%5) {
                case 0: c2 ^= 96; break;
                case 1: c2 ^= 15; break;
                case 2: c2 ^= 101; break;
                case 3: c2 ^= 86; break;
                default: c2 ^= 65; break;
            }
            c[i] = c2;
        } 
        return new String(c).intern();
    }
}

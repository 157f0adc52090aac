package org.galteza.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * An RSA signature over the bytes passed to {@link #update}, kept with the certificates of
 * its signer. It is made with a key from a KeyStore, or read back from a PKCS#7 detached
 * signature or from a bare signature value, and written as a PKCS#7 SignedData object.
 */
class PkcsSignature {
    private static final String OID_MD5 = "1.2.840.113549.2.5";
    private static final String OID_SHA1 = "1.3.14.3.2.26";
    private static final String OID_RSA = "1.2.840.113549.1.1.1";
    private static final String OID_DATA = "1.2.840.113549.1.7.1";
    private static final String OID_SIGNEDDATA = "1.2.840.113549.1.7.2";

    private X509Certificate[] certificates;
    private PrivateKey key;
    private String digest;
    private byte[] value;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * Prepare to sign with the key and certificate chain stored under alias.
     * @param digest "MD5" or "SHA1"
     */
    PkcsSignature(KeyStore store, String alias, char[] password, String digest) throws GeneralSecurityException {
        key = (PrivateKey)store.getKey(alias, password);
        if (key == null)
            throw new GeneralSecurityException("No key \"" + alias + "\" in the KeyStore");
        java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
        certificates = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            certificates[i] = (X509Certificate)chain[i];
        this.digest = digest;
    }

    /**
     * Read a PKCS#7 SignedData object.
     */
    PkcsSignature(InputStream in) throws IOException, CertificateException {
        ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(in).readObject());
        SignedData signed = SignedData.getInstance(info.getContent());
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List list = new ArrayList();
        for (Enumeration e = signed.getCertificates().getObjects(); e.hasMoreElements();) {
            byte[] der = ((org.bouncycastle.asn1.DEREncodable)e.nextElement()).getDERObject().getEncoded();
            list.add(cf.generateCertificate(new java.io.ByteArrayInputStream(der)));
        }
        certificates = (X509Certificate[])list.toArray(new X509Certificate[list.size()]);
        SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
        digest = OID_MD5.equals(signer.getDigestAlgorithm().getObjectId().getId()) ? "MD5" : "SHA1";
        value = signer.getEncryptedDigest().getOctets();
    }

    /**
     * A bare SHA-1 RSA signature, given as a DER octet string, with the signer's certificates.
     */
    PkcsSignature(X509Certificate[] certificates, byte[] signature) throws IOException {
        this.certificates = certificates;
        digest = "SHA1";
        value = ((ASN1OctetString)new ASN1InputStream(signature).readObject()).getOctets();
    }

    X509Certificate[] getCertificates() {
        return certificates;
    }

    void update(byte b) {
        data.write(b);
    }

    void update(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    /**
     * Forget the bytes passed so far.
     */
    void reset() {
        data.reset();
    }

    private Signature algorithm() throws GeneralSecurityException {
        return Signature.getInstance(digest + "withRSA");
    }

    /**
     * Sign the bytes passed so far with the private key.
     */
    void sign() throws GeneralSecurityException {
        if (key == null)
            throw new GeneralSecurityException("No private key to sign with");
        Signature s = algorithm();
        s.initSign(key);
        s.update(data.toByteArray());
        value = s.sign();
    }

    /**
     * Whether the signature matches the bytes passed so far and the signer's public key.
     */
    boolean verify() throws GeneralSecurityException {
        Signature s = algorithm();
        s.initVerify(certificates[0].getPublicKey());
        s.update(data.toByteArray());
        return s.verify(value);
    }

    /**
     * The signature value: the digest of the bytes, encrypted with the private key.
     */
    byte[] getDigest() {
        return value;
    }

    /**
     * Write the signature as a detached PKCS#7 SignedData object.
     */
    void render(OutputStream out) throws IOException {
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier("MD5".equals(digest) ? OID_MD5 : OID_SHA1), new DERNull());
        ASN1EncodableVector certs = new ASN1EncodableVector();
        try {
            for (int i = 0; i < certificates.length; i++)
                certs.add(new ASN1InputStream(certificates[i].getEncoded()).readObject());
        } catch (CertificateException e) {
            throw new IOException("Can't encode certificate: " + e);
        }
        X509Certificate signer = certificates[0];
        X509Name issuer = new X509Name((ASN1Sequence)new ASN1InputStream(signer.getIssuerX500Principal().getEncoded()).readObject());
        SignerInfo info = new SignerInfo(new DERInteger(1), new IssuerAndSerialNumber(issuer, signer.getSerialNumber()), digestAlgorithm, null,
            new AlgorithmIdentifier(new DERObjectIdentifier(OID_RSA), new DERNull()), new DEROctetString(value), null);
        SignedData signed = new SignedData(new DERInteger(1), new DERSet(digestAlgorithm), new ContentInfo(new DERObjectIdentifier(OID_DATA), null),
            new DERSet(certs), null, new DERSet(info));
        ContentInfo content = new ContentInfo(new DERObjectIdentifier(OID_SIGNEDDATA), signed);
        new DEROutputStream(out).writeObject(content);
    }

    /**
     * Return a field, such as "CN" or "C", of the certificate's subject, or null.
     */
    static String getSubjectField(X509Certificate c, String field) throws CertificateException {
        return field(c.getSubjectX500Principal(), field);
    }

    /**
     * Return a field, such as "CN" or "C", of the certificate's issuer, or null.
     */
    static String getIssuerField(X509Certificate c, String field) throws CertificateException {
        return field(c.getIssuerX500Principal(), field);
    }

    private static String field(X500Principal p, String field) throws CertificateException {
        try {
            List rdns = new LdapName(p.getName(X500Principal.RFC2253)).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn)rdns.get(i);
                if (rdn.getType().equalsIgnoreCase(field))
                    return rdn.getValue().toString();
            }
            return null;
        } catch (InvalidNameException e) {
            throw new CertificateException("Bad name \"" + p + "\": " + e);
        }
    }
}

package org.galteza.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;

/**
 * A Signature field in a form. A new signature is created from a certificate held in a
 * Java KeyStore and is filled in when the PDF is written. Signatures read from an
 * existing PDF can be checked with {@link #verify verify()} and
 * {@link #verifyCertificates verifyCertificates()}.
 */
public final class FormSignature extends FormElement {

    /**
     * The signature handler for certificates issued by VeriSign (the "VeriSign.PPKVS" filter).
     */
    public static final int HANDLER_VERISIGN = 1;
    /**
     * The signature handler for self-signed certificates (the "Adobe.PPKLite" filter).
     */
    public static final int HANDLER_SELFSIGN = 0;

    /**
     * The signature represented by this object has been applied to the document.
     */
    public static final int STATE_SIGNED = 0;
    /**
     * The signature represented by this object is "pending", waiting to be filled in
     * when the PDF is written.
     */
    public static final int STATE_PENDING = 1;

    private PkcsSignature signature;
    private byte[] pdf;
    private int signatureLength;
    private boolean pending;

    int getSignatureLength() {
        return signatureLength;
    }

    FormSignature(PDF pdf, PdfDictionary dict) {
        super(pdf, dict);
        setEntry("FT", new PDFName("Sig"));
        pending = false;
    }

    /**
     * Recreates the signature object from the "V" dictionary of a signed field.
     */
    private void parseSignature() throws CertificateException {
        PdfDictionary v = getDictionary("V");
        PDFObject filter_o = v.getEntry("SubFilter");
        if (filter_o == null)
            throw new CertificateException("Unknown Signature Type \"" + v.getEntry("Filter") + "\"");
        String filter = filter_o.toString();
        if (filter.equals("/adbe.pkcs7.detached")) {
            try {
                byte[] s = ((PDFString2) v.getEntry("Contents")).getBytes();
                signature = new PkcsSignature(new ByteArrayInputStream(s));
            } catch (Exception e) {
                throw new CertificateException("Invalid PKCS7 object: " + e);
            }
        } else if (filter.equals("/adbe.x509.rsa_sha1")) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Collection ks = cf.generateCertificates(new ByteArrayInputStream(((PDFString2) v.getEntry("Cert")).getBytes()));
                byte[] s = ((PDFString2) v.getEntry("Contents")).getBytes();
                X509Certificate[] certs = (X509Certificate[])ks.toArray(new X509Certificate[0]);
                signature = new PkcsSignature(certs, s);
            } catch (Exception e) {
                throw new CertificateException("Unable to recreate PKCS7 object: " + e);
            }
        } else {
            throw new CertificateException("Unknown certificate algorithm \"" + v.getEntry("SubFilter").toString() + "\"");
        }
    }

    void setBuffer(byte[] pdf) {
        this.pdf = pdf;
    }

    /**
     * Create a new Signature. The <i>store</i> parameter is a keystore containing the
     * signing certificate.
     *
     * @throws IllegalArgumentException if the handler is unknown, or if the handler is
     * HANDLER_SELFSIGN and the certificate is not self-signed, does not use MD5withRSA or
     * has an issuer country code longer than 2 letters.
     * @param store The Java keystore to use.
     * @param alias The alias in the java keystore (typically a number)
     * @param password The password for the key. typically empty (<i>new char[0]</i>)
     * @param handler One of the following values: HANDLER_VERISIGN or HANDLER_SELFSIGN.
     */
    public FormSignature(KeyStore store, String alias, char[] password, int handler) throws GeneralSecurityException, IllegalArgumentException {
        PdfDictionary v;
        setEntry("FT", new PDFName("Sig"));
        pending = true;

        // Wrap the signature in a widget annotation
        setEntry("Kids", new PDFArray());
        setEntry("DA", new PDFString("(/Helv 0 Tf 0 g)"));
        setEntry("DR", new PDFString("<< /Font << >> >>"));

        // Create an empty widget annotation
        PdfDictionary a = new PdfDictionary("Annot");
        a.setIndirect();
        a.setEntry("Subtype", new PDFName("Widget"));
        a.setEntry("Rect", new PDFArray(0, 0, 0, 0));
        ((PDFArray)getEntry("Kids")).add(a);

        v = new PdfDictionary("Sig");
        v.setIndirect();
        setEntry("V", v);

        // Temporary back-reference to this field.
        v.setEntry("__", this);
        v.setEntry("M", new PDFString2(Calendar.getInstance()));
        v.setEntry("ADBE_Build", new PDFString2("PDFGEN $Revision: 1.13 $"));

        // Note the actual "signature" is done in a secondary pass when the PDF is written.
        if (handler == HANDLER_VERISIGN) {
            v.setEntry("Filter", new PDFName("VeriSign.PPKVS"));
            v.setEntry("SubFilter", new PDFName("adbe.pkcs7.detached"));
            v.setEntry("R", new PDFNumber(65537));
            signature = new PkcsSignature(store, alias, password, "MD5");

            X509Certificate err_cert = verifyCertificates(loadDefaultKeyStore(), null);
            if (err_cert != null) {
                System.err.println("WARNING: Certificate chain not signed by VeriSign CA - PDF may be considered invalid");
            }
        } else if (handler == HANDLER_SELFSIGN) {
            v.setEntry("Filter", new PDFName("Adobe.PPKLite"));
            v.setEntry("SubFilter", new PDFName("adbe.x509.rsa_sha1"));
            v.setEntry("R", new PDFNumber(65539));
            signature = new PkcsSignature(store, alias, password, "SHA1");
            X509Certificate ks_cert = signature.getCertificates()[0];
            if (!ks_cert.getIssuerDN().equals(ks_cert.getSubjectDN())) {
                throw new IllegalArgumentException("Must use self-signed certificate with Self-Sign handler");
            } else if (!ks_cert.getSigAlgName().equals("MD5withRSA")) {
                throw new IllegalArgumentException("Must use MD5withRSA certificate with Self-Sign handler, not " + ks_cert.getSigAlgName());
            }
            String country = getIssuerField(ks_cert, "C");
            if (country != null && country.length() > 2) {
                throw new IllegalArgumentException("Certificate Country is longer than 2 letters - not allowed with Self-Sign handler");
            }
        } else {
            throw new IllegalArgumentException("Unknown signature handler " + handler);
        }
        X509Certificate c[] = signature.getCertificates();
        if (c.length > 0) {
            setName(PkcsSignature.getSubjectField(c[0], "CN"));
        }
        signature.update((byte)0);
        signature.sign();
        try {
            ByteArrayOutputStream sig = new ByteArrayOutputStream();
            signature.render(sig);
            sig.close();
            PDFObject subfilter_o = v.getEntry("SubFilter");
            if (subfilter_o.toString().indexOf("pkcs7") < 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream derout = new DEROutputStream(baos);
                derout.writeObject(new DEROctetString(signature.getDigest()));
                derout.close();
                baos.close();

                signatureLength = baos.toByteArray().length + 3;
                baos = new ByteArrayOutputStream();
                for (int i = 0; i < c.length; i++) {
                    baos.write(c[i].getEncoded());
                }
                baos.close();
                v.setEntry("Cert", new PDFString2(baos.toByteArray()));
            } else {
                signatureLength = sig.toByteArray().length;
            }
            signature.reset();
        } catch (IOException e) {
            throw new Error("IOException writing to ByteArray: " + e);
        }
        // Reserve space for the hex-encoded signature and the ByteRange,
        // both filled in when the PDF is written
        char sig[] = new char[signatureLength];
        for (int i = 0; i < signatureLength; i++)
            sig[i] = '0';
        v.setEntry("Contents", new PDFString("<" + new String(sig) + new String(sig) + ">\n" + "/ByteRange [ ]" +
                                             "                                                                "));
    }


    /**
     * Return the current state of the Signature. Returns either
     * STATE_SIGNED or STATE_PENDING, depending on whether the FormSignature
     * has been "finished".
     *
     * @return Either STATE_SIGNED or STATE_PENDING
     */
    public int getState() {
        return pending ? STATE_PENDING : STATE_SIGNED;
    }


    /**
     * Set the "Name" field of the FormSignature, the name of the person signing it.
     * Done automatically on creation to the common name of the certificate's subject.
     *
     * @param name the User's name
     */
    public void setName(String name) {
        if (name == null) {
            getDictionary("V").removeEntry("Name");
        } else {
            getDictionary("V").setEntry("Name", new PDFString2(name, true));
        }
    }

    /**
     * Return the "Name" field of the FormSignature, the name of the person signing it.
     * 
     * @return the user's name
     */
    public String getName() {
        PDFString2 s = (PDFString2)getDictionary("V").getEntry("Name");
        return s == null ? null : s.getContent(true);
    }

    /**
     * Set the "Reason" field of the FormSignature. 
     * 
     * @param reason the reason the signature was signed
     */
    public void setReason(String reason) {
        if (reason == null) {
            getDictionary("V").removeEntry("Reason");
        } else {
            getDictionary("V").setEntry("Reason", new PDFString2(reason, true));
        }
    }

    /**
     * Return the signing reason
     *
     * @return the reason the signature was made
     */
    public String getReason() {
        PDFString2 s = (PDFString2)getDictionary("V").getEntry("Reason");
        return s == null ? null : s.getContent(true);
    }

    /**
     * Set the "Location" field of the FormSignature. 
     *
     * @param location the Signing location or Server name
     */
    public void setLocation(String location) {
        if (location == null) {
            getDictionary("V").removeEntry("Location");
        } else {
            getDictionary("V").setEntry("Location", new PDFString2(location, true));
        }
    }

    /**
     * Return the signing location
     *
     * @return the location from which the signature was made.
     */
    public String getLocation() {
        PDFString2 s = (PDFString2)getDictionary("V").getEntry("Location");
        return s == null ? null : s.getContent(true);
    }

    /**
     * Return the date and time the signature was made.
     *
     * @return the date the signature was made.
     */
    public Calendar getSignDate() {
        return ((PDFString2)getDictionary("V").getEntry("M")).getAsDate();
    }

    /**
     * Returns the type of FormSignature. This will generally be either "Adobe.PPKLite"
     * (for self-signed signatures), or "VeriSign.PPKVS".
     *
     * @return the Signature type
     */
    public String getType() {
        return ((PDFName)getDictionary("V").getEntry("Filter")).getContent();
    }

    /**
     * Get the certificate chain for this signature.
     *
     * @return An array of the certificate chain, with the one signing the document first
     */
    public X509Certificate[] getCertificates() throws CertificateException {
        if (signature == null)
            parseSignature();
        return signature.getCertificates();
    }

    /**
     * Tell whether this signature is still valid - that is, the signed byte ranges
     * of the buffer have not been modified since signing. Signatures must be in
     * STATE_SIGNED state and have a buffer set for verify to work. Verify does
     * <b>not</b> perform any CRL or other verification so may return true for a
     * signature from an invalid certificate.
     */
    public boolean verify() throws GeneralSecurityException {
        if (getState() != STATE_SIGNED)
            throw new IllegalStateException("Can't validate signature with a state of STATE_PENDING");
        if (pdf == null)
            throw new IllegalStateException("Can't validate - no buffer set!");
        if (signature == null)
            parseSignature();
        signature.reset();
        PDFArray br = (PDFArray)getDictionary("V").getEntry("ByteRange");
        for (int i = 0; i < br.size(); ) {
            int off = ((PDFNumber)br.get(i++)).intValue();
            int len = ((PDFNumber)br.get(i++)).intValue();
            signature.update(pdf, off, len);
        }
        return signature.verify();
    }

    /**
     * Tell whether the certificates for this signature are valid. Starting with the
     * signing certificate, each certificate is checked against the certificates in
     * <i>store</i>; if none of them verifies it, the next certificate up the chain is
     * tried. Certificates are checked for validity at the signing date.
     *
     * @param store a Java KeyStore object holding the trusted certificates
     * @param crl the CRL to use to check for revoked certificates, or null
     * @return null if the chain is verified, otherwise the certificate that could not be verified
     */
    public X509Certificate verifyCertificates(KeyStore store, CRL crl) throws GeneralSecurityException {

        Date now = getSignDate().getTime();
        X509Certificate certificates[] = getCertificates();
        X509Certificate currentcert = certificates[0];

        while (isValidCertificate(currentcert, crl, now)) {
            for (Enumeration en = store.aliases(); en.hasMoreElements(); ) {
                String sss = (String)en.nextElement();
                if (store.isCertificateEntry(sss)) {
                    Certificate cert = store.getCertificate(sss);
                    if (cert instanceof X509Certificate) {
                        X509Certificate storecert = (X509Certificate)cert;
                        if (isValidCertificate(storecert, crl, now)) {
                            try {
                                currentcert.verify(storecert.getPublicKey());
                                return null;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            // Move up the chain to the certificate that signed the current one
            int i;
            for (i = 0; i < certificates.length; i++) {
                if (certificates[i] != currentcert && isValidCertificate(certificates[i], crl, now) && isCertificateAuthority(certificates[i])) {
                    try {
                        currentcert.verify(certificates[i].getPublicKey());
                        currentcert = certificates[i];
                        i = certificates.length + 2;
                    } catch (SignatureException se) {
                    }
                }
            }
            if (i == certificates.length)
                return currentcert;
        }
        return currentcert;
    }

    private static boolean isCertificateAuthority(X509Certificate cert) {
        if (cert.getBasicConstraints() < 0) {
            return false;
        }
        boolean[] usage = cert.getKeyUsage();
        return usage == null || (usage.length > 5 && usage[5]);
    }

    void writeByteRange(List blanksignatures, byte pdf[]) {
        int current = 0;
        for (int i = 0; i < blanksignatures.size(); i++) {
            if (blanksignatures.get(i) == this) {
                int offset = ((Integer)blanksignatures.get(++i)).intValue() + signatureLength * 2 + 16;
                for (int j = i; j < blanksignatures.size(); j += 2) {
                    int offset1 = ((Integer)blanksignatures.get(j)).intValue();
                    byte[] bytes = PDFObject.stringToBytes(current + " " + offset1 + " ");
                    current = offset1 + signatureLength * 2 + 2;
                    System.arraycopy(bytes, 0, pdf, offset, bytes.length);
                    offset += bytes.length;
                }
                byte[] bytes = PDFObject.stringToBytes(current + " " + (pdf.length - current) + " ]");
                System.arraycopy(bytes, 0, pdf, offset, bytes.length);
                return;
            }
        }
    }

    void fillSignature(List blanksignatures, byte pdf[]) throws IOException {
        char hex[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

        try {
            int current = 0;
            for (int i = 0; i < blanksignatures.size(); i++) {
                if (blanksignatures.get(i) == this) {
                    int offset = ((Integer)blanksignatures.get(++i)).intValue();
                    for (int j = i; j < blanksignatures.size(); j += 2) {
                        int len = ((Integer)blanksignatures.get(j)).intValue() - current;
                        signature.update(pdf, current, len);
                        current = ((Integer)blanksignatures.get(j)).intValue() + signatureLength * 2 + 2;
                    }
                    signature.update(pdf, current, pdf.length - current);

                    signature.sign();
                    byte sig[];

                    PDFObject subfilter_o = getDictionary("V").getEntry("SubFilter");
                    if (subfilter_o.toString().indexOf("pkcs7") < 0) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DEROutputStream derout = new DEROutputStream(baos);
                        derout.writeObject(new DEROctetString(signature.getDigest()));
                        derout.close();
                        baos.close();
                        sig = baos.toByteArray();
                    } else {
                        ByteArrayOutputStream fos = new ByteArrayOutputStream();
                        signature.render(fos);
                        fos.close();

                        sig = fos.toByteArray();
                    }
                    for (int j = 0, k = offset + 1; j < sig.length; j++) {
                        pdf[k++] = (byte)hex[(sig[j] >> 4) & 0xf];
                        pdf[k++] = (byte)hex[sig[j] & 0xf];
                    }
                    pending = false;
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Returns true if <i>cert</i> is a "valid" certificate: ie, is valid at the
     * given date, has no unsupported critical extensions and does not appear on the CRL.
     */
    public static boolean isValidCertificate(X509Certificate cert, CRL crl, Date now) {
        try {
            cert.checkValidity(now);
        } catch (Exception e) {
            return false;
        }
        if (cert.hasUnsupportedCriticalExtension()) {
            return false;
        } else if (crl != null && crl.isRevoked(cert)) {
            return false;
        }
        return true;
    }

    /**
     * Return a Java KeyStore object loaded from the default location (which
     * should contain a selection of the root CAs trusted by java).
     *
     * @return a java keystore object
     */
    public static KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
        String filesep = File.separator;
        File f = new File(System.getProperty("java.home") + filesep + "lib" + filesep + "security" + filesep + "cacerts");
        if (!f.exists()) {
            throw new Error("Can't find " + f + " - please tell support@pdfgen.example which version of Java you're running");
        }
        if (f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f);
                KeyStore ks = KeyStore.getInstance("JKS", "SUN");
                ks.load(fis, null);
                fis.close();
                return ks;
            } catch (IOException e) {
                throw new GeneralSecurityException("Error reading keystore: " + e);
            }
        }
        return null;
    }
    
    /**
     * Returns a Java KeyStore object loaded from an AcroForm-style PPK file -
     * i.e. the root dictionary has a PPKCert dictionary whose Cert entry
     * contains the list of certificates.
     */
    public static KeyStore loadAKFKeyStore(InputStream is) throws IOException, GeneralSecurityException {
        PDFTokenizer pin = new PDFTokenizer(is);
        PDFReader reader = new PDFReader(pin, null, true);
        PDFObject root = reader.getRoot().resolve(reader.getObjects(), null, null, new Stack());
        root.resolveContents(reader.getObjects(), null, null, new Stack());
        byte certs[] = ( (PDFString2) ((PdfDictionary)root).getDictionary("PPKCert").getEntry("Cert")).getBytes();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection ks = cf.generateCertificates(new ByteArrayInputStream(certs));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null,null);
        for (Iterator i=ks.iterator(); i.hasNext(); ) {
            X509Certificate c = (X509Certificate)i.next();
            store.setCertificateEntry(c.getSerialNumber().toString(16), c);
        }
        return store;
    }

    /**
     * Return a keystore loaded from the certificates present in a PKCS7 file,
     * with the hex serial number of each certificate as its alias.
     *
     * @param is the InputStream to read from
     * @return a KeyStore object containing all the certificates in the file.
     */
    public static KeyStore loadPKCS7KeyStore(InputStream is) throws IOException, GeneralSecurityException {
        PkcsSignature sig = new PkcsSignature(is);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null,null);
        X509Certificate c[] = sig.getCertificates();
        for (int j = 0; j < c.length; j++) {
            store.setCertificateEntry(c[j].getSerialNumber().toString(16), c[j]);
        }
        return store;
    }

    /** 
     * Gets the right hand side of a "field=value" pair of the DN of the issuer of
     * the provided certificate.
     */
    public static String getIssuerField(java.security.cert.X509Certificate c, String field) throws CertificateException {
        return PkcsSignature.getIssuerField(c, field);
    }

    /** 
     * Gets the right hand side of a "field=value" pair of the DN of the subject of
     * the provided certificate.
     */
    public static String getSubjectField(java.security.cert.X509Certificate c, String field) throws CertificateException {
        return PkcsSignature.getSubjectField(c, field);
    }
}

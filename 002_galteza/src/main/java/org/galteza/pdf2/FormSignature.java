package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.galteza.util.CountingOutputStream;

/**
 * A signature field.
 *
 * <p>A signature field in a PDF is used to digitally sign a document. To use this class, call
 * {@link #sign sign()} with one of the handler factories <code>HANDLER_SELFSIGN</code>,
 * <code>HANDLER_VERISIGN</code> or <code>HANDLER_ACROBATSIX</code>.
 *
 * <p>A FormSignature read from an input PDF can be checked by calling {@link #verify()}, and
 * {@link #getNumberOfRevisionsCovered} tells which revision of the document the signature covers.
 */
public final class FormSignature extends FormElement {

    /**
	 * Selfsign HandlerFactory
	 */
    public static final SignatureHandlerFactory HANDLER_SELFSIGN = new SelfSignFactory();

    /**
	 * Verisign HandlerFactory
	 */
    public static final SignatureHandlerFactory HANDLER_VERISIGN = new VerisignFactory();

    /**
	 * Acrobat6 HandlerFactory
	 */
    public static final SignatureHandlerFactory HANDLER_ACROBATSIX = new AcrobatSixFactory();

    /**
	 * State indicating this field has been signed
	 */
    public static final int STATE_SIGNED = 0;

    /**
	 * State indicating this field is being signed and the signature is not yet written
	 */
    public static final int STATE_PENDING = 1;

    /**
	 * State indicating this field has yet to be signed
	 */
    public static final int STATE_BLANK = 2;

    private SignatureHandler signatureHandler;

    private byte[] signedBytes;

    private int[] byteRanges;

    private int signState;

    private int signatureOffset;

    private boolean verified;

    /**
	 * Create a new, unsigned, FormSignature with state <code>STATE_BLANK</code>.
	 */
    public FormSignature() {
        putEntry(strings9[7], new PDFName(strings9[6]));
        signState = STATE_BLANK;
    }

    /**
	 * Create a new, signed, FormSignature with state <code>STATE_PENDING</code>.
	 *
	 * @param keys the keystore to grab the key from
	 * @param alias the alias to grab (see {@link KeyStore#getKey KeyStore.getKey})
	 * @param pass the password for the key (see {@link KeyStore#getKey KeyStore.getKey})
	 * @param factory the HandlerFactory to use to create a SignatureHandler
	 * @throws GeneralSecurityException if there is a problem while preparing or signing with the SignatureHandler
	 */
    public FormSignature(KeyStore keys, String alias, char[] pass, SignatureHandlerFactory factory) throws GeneralSecurityException, IllegalArgumentException {
        this();
        sign(keys, alias, pass, factory);
    }

    /**
	 * Utility method to create a {@link WidgetAnnotation} for this field on the given page,
	 * set its rectangle and add it to this field's annotations.
	 *
	 * @see WidgetAnnotation#setRectangle
	 */
    public WidgetAnnotation addAnnotation(PDFPage page, float x, float y, float w, float h) {
        WidgetAnnotation wa = new WidgetAnnotation();
        wa.setField(this);
        wa.setRectangle(x, y, w, h);
        wa.setPage(page);
        getAnnotations().add(wa);
        return wa;
    }

    /**
	 * Sign this form field. The state must be <code>STATE_BLANK</code> when this method is called.
	 *
	 * @param keys the keystore to grab the key from
	 * @param alias the alias to grab (see {@link KeyStore#getKey KeyStore.getKey})
	 * @param pass the password for the key (see {@link KeyStore#getKey KeyStore.getKey})
	 * @param factory the HandlerFactory to use to create a SignatureHandler
	 * @throws GeneralSecurityException if there is a problem while preparing or signing with the SignatureHandler
	 * @throws IllegalStateException if the state is not <code>STATE_BLANK</code>
	 */
    public void sign(KeyStore keys, String alias, char[] pass, SignatureHandlerFactory factory) throws GeneralSecurityException, IllegalArgumentException {
        if (signState != STATE_BLANK) throw new IllegalStateException(strings9[42]);
        signState = STATE_PENDING;
        PDFDictionary vdict = new PDFDictionary(strings9[6]);
        vdict.initialize();
        putEntry("", vdict);
        vdict.putEntry(strings9[40], this);
        vdict.putEntry(strings9[39], new PDFString(strings9[41], FontEncoding.h));
        signatureHandler = factory.getHandler();
        signatureHandler.setRootDictionary(vdict);
        Calendar now = Calendar.getInstance();
        signatureHandler.setSigningTime(now);
        signatureHandler.prepareToSign(keys, alias, pass);
        try {
            byte[] sigbytes = signatureHandler.sign(new ByteArrayInputStream(new byte[0]));
            signatureHandler.setFlags(sigbytes.length);
            // placeholder of hex zeros, overwritten with the real signature when the document is written
            char[] arr = new char[sigbytes.length * 2];
            for (int i = 0; i < arr.length; i++) arr[i] = '0';
            vdict.putEntry(strings9[37], new SignatureContentWriter(PDFObject.toBytes("" + new String(arr) + strings9[38])));
        } catch (IOException e) {
            throw new Error(strings9[36]);
        }
    }

    /**
	 * Get the state of this form field - one of <code>STATE_BLANK</code>, <code>STATE_PENDING</code> or
	 * <code>STATE_SIGNED</code>.
	 */
    public int getState() {
        return signState;
    }

    /**
	 * Set the signer name.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 * @see #getName
	 */
    public void setName(String name) {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        getSignatureHandler().setSignerName(name);
    }

    /**
	 * Get the signer name from the signature handler.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 * @see #setName
	 */
    public String getName() {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        return getSignatureHandler().getSignerName();
    }

    /**
	 * Set the reason.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 * @see #getReason
	 */
    public void setReason(String reason) {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        getSignatureHandler().setReason2(reason);
    }

    /**
	 * Get the reason from the signature handler.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 * @see #setReason
	 */
    public String getReason() {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        return getSignatureHandler().getReason2();
    }

    /**
	 * Set the location.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 * @see #getLocation
	 */
    public void setLocation(String location) {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        getSignatureHandler().setLocation2(location);
    }

    /**
	 * Get the location from the signature handler.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 * @see #setLocation
	 */
    public String getLocation() {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        return getSignatureHandler().getLocation2();
    }

    /**
	 * The date/time the document was signed, as reported by the signature handler.
	 *
	 * @throws IllegalStateException if the state is not <code>STATE_SIGNED</code>
	 * @see #getState
	 */
    public Calendar getSignDate() {
        if (signState != STATE_SIGNED) throw new IllegalStateException(strings9[13]);
        return getSignatureHandler().getSigningTime();
    }

    /**
	 * Return the "filter" of the signature handler for this object.
	 *
	 * @throws IllegalStateException if the state is <code>STATE_BLANK</code>
	 * @see #getState
	 */
    public String getFilter() {
        if (signState == STATE_BLANK) throw new IllegalStateException(strings9[0]);
        return getSignatureHandler().getFilter();
    }

    /**
	 * Return the "handler" by which the field was signed - either that passed to the <code>sign</code> method,
	 * or the one created by the HandlerFactory registered for the field's filter if the document was read from a file.
	 *
	 * <p>May return null if the field has no signature dictionary.
	 */
    public SignatureHandler getSignatureHandler() {
        if (signatureHandler == null) {
            PDFDictionary dict = getDictionary("");
            if (dict != null) {
                if (dict.containsKey2(strings9[32])) {
                    String filter = dict.getName(strings9[32]).getName();
                    if (handlerFactories.containsKey(filter)) {
                        signatureHandler = ((SignatureHandlerFactory) handlerFactories.get(filter)).getHandler();
                    } else {
                        signatureHandler = new UnknownSignatureHandler(filter);
                    }
                } else {
                    signatureHandler = new UnknownSignatureHandler(strings9[31]);
                }
                signatureHandler.setRootDictionary(dict);
            }
        }
        return signatureHandler;
    }

    /**
	 * Verify the signature.
	 *
	 * @throws IllegalStateException if the state is not <code>STATE_SIGNED</code>
	 */
    public boolean verify() throws GeneralSecurityException {
        if (signState != STATE_SIGNED) throw new IllegalStateException(strings9[10] + (signState == STATE_PENDING ? strings9[12] : strings9[11]));
        if (signedBytes != null) {
            PdfArray byterange = getDictionary("").getArray(strings9[9]);
            Vector v = new Vector();
            int i = 0;
            while (i < byterange.size()) {
                int start = byterange.getReal(i++).toInt();
                int len = byterange.getReal(i++).toInt();
                v.add(new ByteArrayInputStream(signedBytes, start, len));
            }
            try {
                verified = getSignatureHandler().verify(new SequenceInputStream(v.elements()));
            } catch (IOException e) {
                throw new Error(strings9[8]);
            }
            signedBytes = null;
        }
        return verified;
    }

    /**
	 * Return the number of revisions of the document that this signature covers, or <code>0</code>
	 * if the signed range doesn't end at the end of a revision.
	 *
	 * @throws IllegalStateException if the state is not <code>STATE_SIGNED</code>
	 * @see #verify
	 * @see #getState
	 */
    public int getNumberOfRevisionsCovered() {
        if (signState != STATE_SIGNED) {
            throw new IllegalStateException(strings9[21] + (signState == STATE_PENDING ? strings9[12] : strings9[11]));
        }
        int covered = 0;
        PdfArray byterange = getDictionary("").getArray(strings9[9]);
        int i = 0;
        while (i < byterange.size()) {
            int start = byterange.getReal(i++).toInt();
            int len = byterange.getReal(i++).toInt();
            if (covered < start + len) covered = start + len;
        }
        for (int r = 0; r < byteRanges.length; r++) {
            if (covered == byteRanges[r]) return r + 1;
        }
        return 0;
    }

    void setSignedData(byte[] bytes, int[] byteRanges) {
        this.signedBytes = bytes;
        this.byteRanges = byteRanges;
    }

    void setSignatureOffset(int offset) {
        this.signatureOffset = offset;
    }

    void writeSignature(byte[] bytes) throws IOException {
        if (signState != STATE_PENDING) throw new Error(strings9[4]);
        int offset = signatureOffset;
        int len = getSignatureHandler().getFlags();
        int end = offset + len + len + 2;
        String str = strings9[5] + offset + " " + end + " " + (bytes.length - end) + strings9[3];
        byte[] brbytes = PDFObject.toBytes(str);
        System.arraycopy(brbytes, 0, bytes, offset + len * 2 + 3, brbytes.length);
        // sign everything except the hex placeholder of the signature contents
        ByteArrayInputStream b1 = new ByteArrayInputStream(bytes, 0, offset);
        ByteArrayInputStream b2 = new ByteArrayInputStream(bytes, end, bytes.length - end);
        SequenceInputStream data = new SequenceInputStream(b1, b2);
        byte[] sigbytes = null;
        try {
            sigbytes = getSignatureHandler().sign(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
        for (int i = 0; i < sigbytes.length; i++) {
            bytes[offset + (i * 2) + 1] = PDFObject.HEX_DIGITS[(sigbytes[i] & 0xf0) >> 4];
            bytes[offset + (i * 2) + 2] = PDFObject.HEX_DIGITS[(sigbytes[i] & 0x0f)];
        }
        setSignedData(bytes, new int[] { bytes.length });
        signState = STATE_SIGNED;
    }

    /**
	 * A utility method for signature handlers to verify a certificate chain.
	 *
	 * <p>Returns <code>null</code> if the chain starting at <code>certs[0]</code> leads to a certificate
	 * trusted by the keystore, otherwise the last certificate of the chain that could be reached.
	 *
	 * @param certs the certificate chain (element 0 is the signing entity)
	 * @param store the trust keystore
	 * @param crl the crl (or null)
	 * @param signDate the date at which the certificates must be valid
	 * @return the problem certificate if the certificate chain is invalid, or null otherwise
	 */
    public static X509Certificate verifyCertificates(X509Certificate[] certs, KeyStore store, CRL crl, Calendar signDate) throws GeneralSecurityException {
        Date date = signDate.getTime();
        X509Certificate currentCert = certs[0];
        while (isValidCertificate(currentCert, crl, date)) {
            for (Enumeration e = store.aliases(); e.hasMoreElements(); ) {
                String alias = (String) e.nextElement();
                if (store.isCertificateEntry(alias)) {
                    Certificate cert = store.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        if (isValidCertificate((X509Certificate) cert, crl, date)) {
                            try {
                                currentCert.verify(cert.getPublicKey());
                                return null;
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
            }
            int i = 0;
            for (i = 0; i < certs.length; i++) {
                if (certs[i] != currentCert && isValidCertificate(certs[i], crl, date)) {
                    try {
                        currentCert.verify(certs[i].getPublicKey());
                        currentCert = certs[i];
                        i = certs.length + 2;
                    } catch (SignatureException e3) {
                    }
                }
            }
            if (i == certs.length) return currentCert;
        }
        return currentCert;
    }

    /**
	 * Return true if the certificate is valid at the given date, has no unsupported critical
	 * extensions and isn't revoked by the CRL (if one is given).
	 */
    public static boolean isValidCertificate(X509Certificate certificate, CRL crl, Date date) {
        try {
            certificate.checkValidity(date);
        } catch (Exception e) {
            return false;
        }
        if (certificate.hasUnsupportedCriticalExtension()) return false;
        return !(crl != null && crl.isRevoked(certificate));
    }

    /**
	 * Load the default keystore from this system.
	 */
    public static KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
        String sep = File.separator;
        File file = new File(System.getProperty(strings9[25]) + sep + strings9[22] + sep + strings9[24] + sep + strings9[27]);
        if (!file.exists()) throw new GeneralSecurityException(strings9[30] + file + strings9[28]);
        if (file.exists()) {
            try {
                FileInputStream fin = new FileInputStream(file);
                KeyStore store = KeyStore.getInstance(strings9[23], strings9[29]);
                store.load(fin, null);
                fin.close();
                return store;
            } catch (IOException e) {
                throw new GeneralSecurityException(strings9[26] + e);
            }
        }
        return null;
    }

    /**
	 * Load an AKF keystore from the given InputStream.
	 */
    public static KeyStore loadAKFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        PdfLexer pdin = new PdfLexer(in);
        PDFReader reader = new PDFReader(pdin, null, strings9[33], false);
        PDFDictionary dict = reader.getXref().getTrailer().getDictionary(strings9[15]);
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, null);
        dict = dict.getDictionary(strings9[34]);
        byte[] b = dict.getString(strings9[35]).copyBytes();
        Iterator i = CertificateFactory.getInstance(strings9[19]).generateCertificates(new ByteArrayInputStream(b)).iterator();
        while (i.hasNext()) {
            final X509Certificate cert = (X509Certificate) i.next();
            keystore.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
        }
        return keystore;
    }

    /**
	 * Load the certificates of an FDF keystore from the given InputStream.
	 */
    public static KeyStore loadFDFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        PdfLexer pdin = new PdfLexer(in);
        PDFReader reader = new PDFReader(pdin, null, strings9[16], false);
        PDFDictionary dict = reader.getXref().getTrailer().getDictionary(strings9[15]);
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, null);
        PdfArray a = dict.getDictionary(strings9[14]).getDictionary(strings9[18]).getArray(strings9[20]);
        for (int j = 0; j < a.size(); j++) {
            dict = a.getDictionary(j);
            byte[] b = dict.getString(strings9[17]).copyBytes();
            Iterator i = CertificateFactory.getInstance(strings9[19]).generateCertificates(new ByteArrayInputStream(b)).iterator();
            while (i.hasNext()) {
                final X509Certificate cert = (X509Certificate) i.next();
                keystore.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
            }
        }
        return keystore;
    }

    /**
	 * Load a keystore of trusted certificates from the given InputStream, which should be in the PKCS#7
	 * format.
	 */
    public static KeyStore loadPKCS7KeyStore(InputStream out) throws IOException, GeneralSecurityException {
        CmsSignatureData data = new CmsSignatureData(out);
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, null);
        X509Certificate[] c = data.getCertificates();
        for (int i = 0; i < c.length; i++) keystore.setCertificateEntry(c[i].getSerialNumber().toString(16), c[i]);
        return keystore;
    }

    private class SignatureContentWriter extends PDFObject {

        private byte[] data;

        SignatureContentWriter(final byte data[]) {
            this.data = data;
        }

        void writeTo(PdfXref xref, OutputStream out, EncryptionHandler handler) throws IOException {
            setSignatureOffset(((CountingOutputStream) out).tell());
            out.write(data);
        }
    }

    /**
	 * Utility method for SignatureHandlers - get an attribute of the issuer of the certificate.
	 *
	 * @param cert the certificate
	 * @param field the field to get
	 * @see #getSubjectField
	 */
    public static String getIssuerField(X509Certificate cert, String field) throws CertificateException {
        return CmsSignatureData.getIssuerAttribute(cert, field);
    }

    /**
	 * Utility method for SignatureHandlers - get an attribute of the subject of the certificate.
	 *
	 * @param cert the certificate
	 * @param field the field to get
	 * @see #getIssuerField
	 */
    public static String getSubjectField(X509Certificate cert, String field) throws CertificateException {
        return CmsSignatureData.getSubjectAttribute(cert, field);
    }

    void initialize() {
        super.initialize();
        if (containsKey2("")) {
            signState = STATE_SIGNED;
        }
    }

    void removeOrphanAnnotations() {
        super.removeOrphanAnnotations();
        if (getAnnotations().isEmpty()) {
            WidgetAnnotation wa = new WidgetAnnotation();
            wa.setField(FormSignature.this);
            wa.setRectangle(0, 0, 0, 0);
            wa.setPage(getForm().getPDF().getPage(0));
            getAnnotations().add(wa);
        } else {
            SignatureHandler handler = getSignatureHandler();
            List anns = getAnnotations();
            for (int i = 0; i < anns.size(); i++) {
                WidgetAnnotation ann = getAnnotation(i);
                float[] rect = ann.getContentRectangle();
                float w = rect[2] - rect[0];
                float h = rect[3] - rect[1];
                PDFCanvas canvas = ann.createAppearance("", null);
                new PDFStyle(ann.getTextStyle());
                if (signState == STATE_PENDING) {
                    String[] layernames = handler.getLayerNames();
                    for (int j = 0; j < layernames.length; j++) {
                        PDFCanvas c = handler.getLayerAppearance(layernames[j], new PDFStyle(ann.getTextStyle()));
                        PDFDictionary r = canvas.getResources().getDictionary(strings9[2]).getOrCreateDictionary(strings9[1]);
                        r.putEntry(layernames[j], c);
                        // scale the layer to fit the annotation, keeping its aspect ratio, and center it
                        float cw = c.getWidth();
                        float ch = c.getHeight();
                        float s = Math.min(w / cw, h / ch);
                        float ew = cw * s;
                        float eh = ch * s;
                        float px = (w - ew) / 2;
                        float py = (h - eh) / 2;
                        canvas.drawCanvas(c, rect[0] + px, rect[1] + py, rect[2] - px, rect[3] - py);
                    }
                }
            }
        }
    }

    public String getValue() {
        return null;
    }

    private static final class SelfSignFactory implements SignatureHandlerFactory {

        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.SelfSignedPKCS7Handler();
        }
    }

    private static final class VerisignFactory implements SignatureHandlerFactory {

        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.ValidatedPKCS7Handler();
        }
    }

    private static final class AcrobatSixFactory implements SignatureHandlerFactory {

        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.BasicPKCS7Handler();
        }
    }

    private static final class UnknownSignatureHandler extends SignatureHandler {

        private final String filter;

        UnknownSignatureHandler(final String filter) {
            this.filter = filter;
        }

        public String[] getLayerNames() {
            return null;
        }

        public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
            return null;
        }

        public String getFilter() {
            return filter;
        }

        public byte[] sign(InputStream data) throws GeneralSecurityException {
            throw new GeneralSecurityException(strings[0]);
        }

        public boolean verify(InputStream data) throws GeneralSecurityException {
            throw new GeneralSecurityException(strings[2] + filter + strings[1]);
        }

        private static String decodeString(char[] string) {
            for (int i = 0, l = string.length; i < l; i++) {
                switch(i % 5) {
                    case 0:
                        string[i] = (char) (string[i] ^ 0x7f);
                        break;
                    case 1:
                        string[i] = (char) (string[i] ^ 'B');
                        break;
                    case 2:
                        string[i] = (char) (string[i] ^ 'J');
                        break;
                    case 3:
                        string[i] = (char) (string[i] ^ '<');
                        break;
                    default:
                        string[i] = (char) (string[i] ^ ',');
                        break;
                }
            }
            return new String(string).intern();
        }

        private static char[] decodeChars(String string) {
            char[] chars = string.toCharArray();
            if (chars.length == 1) {
                chars[0] = (char) (chars[0] ^ 44);
            }
            return chars;
        }

        private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    }

    private static final Map handlerFactories;

    static {
        handlerFactories = new HashMap();
        registerHandlerForVerification(HANDLER_VERISIGN);
        registerHandlerForVerification(HANDLER_SELFSIGN);
        registerHandlerForVerification(HANDLER_ACROBATSIX);
    }

    public static void registerHandlerForVerification(SignatureHandlerFactory factory) {
        handlerFactories.put(factory.getHandler().getFilter(), factory);
    }

    private static char[] xorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 70);
        }
        return chars;
    }

    private static String decryptString(char[] string) {
        for (int i = 0, l = string.length; i < l; i++) {
            switch(i % 5) {
                case 0:
                    string[i] = (char) (string[i] ^ 119);
                    break;
                case 1:
                    string[i] = (char) (string[i] ^ 82);
                    break;
                case 2:
                    string[i] = (char) (string[i] ^ 44);
                    break;
                case 3:
                    string[i] = (char) (string[i] ^ 113);
                    break;
                default:
                    string[i] = (char) (string[i] ^ 70);
                    break;
            }
        }
        return new String(string).intern();
    }

    private static String[] strings9 = { decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")) };
}

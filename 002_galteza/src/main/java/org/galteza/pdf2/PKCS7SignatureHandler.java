/*
 * Abstract signature handler that creates and checks PKCS#7 signatures through a CmsSignatureData
 * engine. Three nested subclasses fix the filter, sub-filter and hash algorithm. The engine is
 * built by prepareToSign when signing, or lazily by loadCertificates from stored dictionary values
 * when verifying or reading certificates. sign therefore needs prepareToSign to have run first.
 * The sub-filter chooses one of two encodings: the engine writes a complete CMS structure, or the
 * raw signature goes into a DER octet string with the certificate chain stored under a separate
 * key. It also supplies appearance layers, drawing the signer's subject name into a configurable
 * rectangle.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Locale;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;

/**
 * A <code>SignatureHandler</code> base class for PKCS7 signatures. 
 */

public abstract class PKCS7SignatureHandler extends SignatureHandler {

    private CmsSignatureData engine; // set by prepareToSign, or by loadCertificates if verify used
    private String subjectName; // set by prepareToSign, used by Appearance

    /**
     * Copied, never drawn on directly, by getLayerAppearance for the layer named strings[3].
     */
    private PDFCanvas appearanceCanvas;
    /**
     * Corners of the subject-text rectangle, or null when no text should be drawn.
     */
    private float[] appearanceRect;

    private final static String[] strings;
    static {
        String[] encoded = {
/* 0*/      "",
/* 1*/      "",
/* 2*/      "",
/* 3*/      "",
/* 4*/      "",
/* 5*/      "",
/* 6*/      "",
/* 7*/      "",
/* 8*/      "",
/* 9*/      "",
/* 10*/      "",
/* 11*/      "",
/* 12*/      "",
/* 13*/      "",
/* 14*/      "",
/* 15*/      "",
/* 16*/      "",
/* 17*/      "",
/* 18*/      "",
/* 19*/      "",
/* 20*/      "",
        };
        String[] decStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) decStrings[i] = decodeString(stringToChars(encoded[i]));
        strings = decStrings;
    }

    protected PKCS7SignatureHandler() {
        super();
        // Installs a default appearance so getLayerAppearance always has a canvas to copy.
        // ValidatedPKCS7Handler replaces it in its own constructor.
        setCustomAppearance(new PDFCanvas(strings[20], 1.0f), 0f, 35f, 100f, 65f);
    }

    /**
     * Return the signature engine, or <code>null</code> if the data hasn't been
     * signed and the certificates haven't been loaded.
     */
    CmsSignatureData getEngine() {
        return engine;
    }

    protected abstract String getHashAlgorithm();
    protected abstract String getSubFilter();
    
    
    /**
     * Rebuilds the engine from values stored in the dictionary, choosing the parse by the recorded
     * sub-filter. CertificateExceptions pass through unchanged, and any other failure is wrapped
     * in one with the cause's text.
     */
    final void loadCertificates() throws CertificateException {
        String subFilter = getNameValue(strings[8]);
        if (strings[15].equals(subFilter) || strings[10].equals(subFilter)) {
            try {
                byte[] contents = getStringValue(strings[14]);                
                engine = new CmsSignatureData(new ByteArrayInputStream(contents));
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException(strings[12] + e);
            }
        } else if (strings[6].equals(subFilter)) {
            try {
                // Parses the concatenated certificate encodings that prepareToSign stored under
                // the same key.
                Collection certs = CertificateFactory.getInstance(strings[13]).generateCertificates(new ByteArrayInputStream(getStringValue(strings[9])));
                byte[] contents = getStringValue(strings[14]);                
                X509Certificate[] certarray = (X509Certificate[])certs.toArray(new X509Certificate[0]);
                engine = new CmsSignatureData(certarray, contents);
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException(strings[16] + e);
            }
        } else {
            // Any sub-filter other than the three handled here is rejected.
            throw new CertificateException(strings[11] + subFilter + "");
        }
    }
    
    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
        super.prepareToSign(keystore, alias, password);
        // Records the sub-filter first, so a later loadCertificates on this dictionary takes the
        // matching branch.
        putNameValue(strings[8], getSubFilter());
        // The final flag is true only for the strings[10] sub-filter.
        engine = new CmsSignatureData(keystore, alias, password, getHashAlgorithm(), strings[10].equals(getSubFilter()));
        X509Certificate[] certs = engine.getCertificates();
        try {
            ByteArrayOutputStream certstream = new ByteArrayOutputStream();
            // Concatenates every certificate's encoding in chain order. The bytes are kept only
            // for the strings[6] sub-filter, the one whose verification reads certificates from
            // the dictionary.
            for (int i=0; i<certs.length; i++) {
                if(i == 0) {
                    // Use the first subject name in the array as the (visible) Name of the signer
                    // if one isn't already set.
                    if (getSignerName() == null)
                        setSignerName(CmsSignatureData.getSubjectAttribute(certs[0], strings[5]));
                    // The first certificate is taken as the signer; drawSubjectText prints its
                    // subject.
                    subjectName = certs[0].getSubjectDN().getName();
                }
                certstream.write(certs[i].getEncoded());
            }
            certstream.close();
            if (strings[6].equals(getSubFilter()))
                putStringValue(strings[9], certstream.toByteArray());
        } catch (IOException e) {
                // Writes to an in-memory stream are not expected to fail, so any IOException
                // becomes an Error.
                throw new Error(strings[7]);
        }
    }
    
    

    /**
     * Generate a signature for the data read from the specified input stream.
     */
    public final byte[] sign(InputStream in) throws GeneralSecurityException, IOException {
        // engine is null unless prepareToSign or loadCertificates ran, in which case this throws a
        // NullPointerException.
        engine.initSignature();
        byte[] buf = new byte[8192];
        int l;
        while((l=in.read(buf)) >= 0)
            engine.update(buf, 0, l);
        engine.sign();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This sub-filter stores only the signature value, since its certificates live under a
        // separate key.
        if (strings[6].equals(getSubFilter())) {
            // Signature is wrapped in a DER octet string, followed by three zero bytes
            DEROutputStream dout = new DEROutputStream(out);
            dout.writeObject(new DEROctetString(engine.getSignature()));
            dout.close();
            out.write(0);
            out.write(0);
            out.write(0);
        }else if (strings[15].equals(getSubFilter()) || strings[10].equals(getSubFilter())) {
            engine.writeTo(out);
        }else{
            // An unhandled sub-filter produces no output.
            throw new GeneralSecurityException(strings[19] + getSubFilter() + "");
        }
        out.close();
        return out.toByteArray();
    }

    /**
     * Verify the signature against the data read from the specified input stream, loading
     * the certificates first if they haven't been loaded.
     */
    public final boolean verify(InputStream in) throws GeneralSecurityException, IOException {
        // Verification may run on a loaded document, where only the stored values exist.
        if (engine == null)
            loadCertificates();
        engine.initSignature();
        byte[] buf = new byte[8192];
        int l;
        while((l=in.read(buf)) >= 0) engine.update(buf, 0, l);
        return engine.verify();
    }

    /**
     * Return the Certificate chain of the signature.
     */
    public final X509Certificate[] getCertificates() throws CertificateException {
        if (engine == null)
            loadCertificates();
        return engine.getCertificates();
    }

    /**
     * Return the names of the supported Appearance layers.
     */
    public String[] getLayerNames() {
        // Four layer names, each matched by getLayerAppearance.
        return new String[] { strings[1], strings[0], strings[3], strings[2] };
    }

    /**
     * Return a canvas that draws the specified layer.
     */
    public PDFCanvas getLayerAppearance(String state, PDFStyle style) {
        PDFCanvas canvas = null;
        // Two layers are blank 100×100 canvases, one is a fixed canvas, and one copies the custom
        // appearance. Any other state returns null.
        if (state.equals(strings[1]) || state.equals(strings[2])) {
            canvas = new PDFCanvas(100, 100);
        }else if (state.equals(strings[0])) {
            canvas = new PDFCanvas(strings[4], 1.0f);
        }else if (state.equals(strings[3])) {
            canvas = new PDFCanvas(appearanceCanvas);
            if (appearanceRect != null)
                drawSubjectText(canvas, appearanceRect[0], appearanceRect[1], appearanceRect[2], appearanceRect[3], style);
        }
        return canvas;
    }

    public void setCustomAppearance(PDFCanvas canvas, float x0, float y0, float x1, float y1) {
        if (canvas == null)
            throw new NullPointerException(strings[18]);
        appearanceCanvas = canvas;
        // Equal corners mark an empty rectangle, which disables the subject text.
        if (x0 == x1 && y0 == y1)
            appearanceRect = null;
        else
            appearanceRect = new float[] { x0, y0, x1, y1 };
    }


    // Draw the subjectName into the given rectangle
    private void drawSubjectText(PDFCanvas canvas, float x0, float y0, float x1, float y1, PDFStyle style) {
        // Swaps corners so that w and h are never negative.
        if (x0 > x1) { float f = x1; x1 = x0; x0 = f; }
        if (y0 > y1) { float f = y1; y1 = y0; y0 = f; }
        float w = x1-x0, h = y1-y0;
        style.setTextAlign(1);
        // Lay out the text at one eighth of the height and measure it
        float pt = h/8;
        style.setFont(style.getFont(), pt);
        LayoutBox box = new LayoutBox(w*0.9f);
        box.addText(strings[17]+subjectName, style, Locale.getDefault());
        box.flush();
        pt *= (h*0.9f)/box.getHeight();
        style.setFont(style.getFont(), pt);
        box = new LayoutBox(w*0.9f);
        box.addText(strings[17]+subjectName, style, Locale.getDefault());
        box.flush();
        // Anchored 5% in from the left and 5% down from the top edge y1, centring the 90% box.
        canvas.drawLayoutBox(box, x0+w*0.05f, y1-h*0.05f);
    }

    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 110;
        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        for(int i=0;i<length;i++) {
            chars[i] ^= (new char[] {91,90,68,100,110})[i%5];
        }
        return new String(chars).intern();
    }


    /**
     * Fixed filter, hash and sub-filter, each taken from its own decoded table, with the base
     * class's default appearance.
     */
    static class BasicPKCS7Handler extends PKCS7SignatureHandler {
        private final static String[] strings;
        static {
            String[] encoded = {
/* 0*/              "",
/* 1*/              "",
/* 2*/              "",
            };
            String[] decStrings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) decStrings[i] = decodeString(stringToChars(encoded[i]));
            strings = decStrings;
        }
    

        public String getFilter() { return strings[2]; }
        public String getHashAlgorithm() { return strings[1]; }
        public String getSubFilter() { return strings[0]; }

        private static char[] stringToChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length == 1) chars[0] ^= 42;
            return chars;
        }

        private static String decodeString(char[] chars) {
            int length = chars.length;
            for(int i=0;i<length;i++) {
                chars[i] ^= (new char[] {50,93,36,21,42})[i%5];
            }
            return new String(chars).intern();
        }
    }


    static class SelfSignedPKCS7Handler extends PKCS7SignatureHandler {
        private final static String[] strings;
        static {
            String[] encoded = {
/* 0*/              "",
/* 1*/              "",
/* 2*/              "",
/* 3*/              "",
/* 4*/              "",
/* 5*/              "",
/* 6*/              "",
            };
            String[] decStrings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) decStrings[i] = decodeString(stringToChars(encoded[i]));
            strings = decStrings;
        }
    

        public String getFilter() { return strings[1]; }

        public String getHashAlgorithm() { return strings[6]; }

        public String getSubFilter() { return strings[0]; }


        /*
         * The signing certificate must be self-signed, use the expected signature
         * algorithm and have at most two characters in the checked issuer field.
         */
        protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(keystore, alias, password);
            // Stores 65536 | 3 = 65539 under the empty key.
            putNumericValue("", (float)(1<<16|3));
            X509Certificate cert = getEngine().getCertificates()[0];
            // The signing certificate's issuer must equal its subject.
            if (!cert.getIssuerDN().equals(cert.getSubjectDN()))
                throw new CertificateException(strings[4]);
            if (!cert.getSigAlgName().equals(strings[3]))
                throw new CertificateException(strings[5] + cert.getSigAlgName());
            String issuer = FormSignature.getIssuerField(cert, "");
            // A null issuer field is accepted; three or more characters are rejected.
            if (issuer != null && issuer.length() > 2)
                throw new CertificateException(strings[2]);
        }

        private static char[] stringToChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length == 1) chars[0] ^= 118;
            return chars;
        }

        private static String decodeString(char[] chars) {
            int length = chars.length;
            for(int i=0;i<length;i++) {
                chars[i] ^= (new char[] {76,110,98,24,118})[i%5];
            }
            return new String(chars).intern();
        }


    }

    /**
     * Checks the signing chain against the default key store after the base preparation.
     */
    static class ValidatedPKCS7Handler extends PKCS7SignatureHandler {
        private final static String[] strings;
        static {
            String[] encoded = {
/* 0*/              "",
/* 1*/              "",
/* 2*/              "",
/* 3*/              "",
/* 4*/              "",
/* 5*/              "",
/* 6*/              "",
            };
            String[] decStrings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) decStrings[i] = decodeString(stringToChars(encoded[i]));
            strings = decStrings;
        }
    

        protected ValidatedPKCS7Handler() {
            super();
            // Replaces the base default with a larger rectangle on its own canvas.
            setCustomAppearance(new PDFCanvas(strings[6], 1.0f), 0f, 400f, 1000f, 700f);
        }
            
        public String getFilter() { return strings[5]; }

        public String getHashAlgorithm() { return strings[0]; }

        public String getSubFilter() { return strings[1]; }

        protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(keystore, alias, password);
            // Stores 65536 | 1 = 65537 under the empty key.
            putNumericValue("", (float)(1<<16|1));
            // The engine exists after super.prepareToSign, so getCertificates returns its chain
            // without loading. A non-null result means the chain did not verify at the signing
            // time.
            X509Certificate error = FormSignature.verifyCertificates(getCertificates(), FormSignature.loadDefaultKeyStore(), null, getSigningTime());
            // Warn if the chain can't be verified, unless either system property is set
            if (error != null && System.getProperty(strings[2]) == null && System.getProperty(strings[3]) == null) {
                // Only a warning is printed, and signing continues.
                System.err.println(strings[4]);
            }
        }

        private static char[] stringToChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length == 1) chars[0] ^= 26;
            return chars;
        }

        private static String decodeString(char[] chars) {
            int length = chars.length;
            for(int i=0;i<length;i++) {
                chars[i] ^= (new char[] {37,102,87,82,26})[i%5];
            }
            return new String(chars).intern();
        }


    }
}

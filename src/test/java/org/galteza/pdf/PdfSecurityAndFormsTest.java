package org.galteza.pdf;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class PdfSecurityAndFormsTest {

    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    static KeyStore keyStore(String signatureAlgorithm) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        X500Principal dn = new X500Principal("CN=Test Signer, O=Example, C=GB");
        g.setSerialNumber(BigInteger.ONE);
        g.setIssuerDN(dn);
        g.setSubjectDN(dn);
        g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        g.setPublicKey(kp.getPublic());
        g.setSignatureAlgorithm(signatureAlgorithm);
        X509Certificate cert = g.generate(kp.getPrivate());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { cert });
        return ks;
    }

    static PDFStyle style(PDFFont font) {
        PDFStyle s = new PDFStyle();
        s.setFont(font, 14);
        s.setFillColor(Color.black);
        return s;
    }

    @Test
    public void pageInAMachineTrueTypeFontIsEmbeddedAsASubset() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(400, 200);
        page.setStyle(style(new TrueTypeFont(new FileInputStream(FONT), true, true)));
        page.drawText("TrueType \u0141\u00f3d\u017a AV", 20, 100);
        try (PDDocument doc = Loader.loadPDF(PdfDocumentTest.render(pdf))) {
            assertTrue(PdfDocumentTest.text(doc, 1).contains("TrueType \u0141\u00f3d\u017a AV"));
            PDFont f = null;
            for (org.apache.pdfbox.cos.COSName n : doc.getPage(0).getResources().getFontNames()) {
                if (doc.getPage(0).getResources().getFont(n).getName().contains("DejaVuSans"))
                    f = doc.getPage(0).getResources().getFont(n);
            }
            assertTrue(f.isEmbedded());
            assertTrue(f.getName(), f.getName().matches("[A-Z]{6}\\+DejaVuSans"));
        }
    }

    @Test
    public void encryptedDocumentOpensOnlyWithItsPassword() throws Exception {
        for (int bits : new int[] { PDF.ENCRYPT_40BIT, PDF.ENCRYPT_128BIT }) {
            PDF pdf = new PDF();
            PDFPage page = pdf.newPage(300, 300);
            page.setStyle(style(new StandardFont(StandardFont.HELVETICA)));
            page.drawText("Secret text", 20, 200);
            pdf.setInfo("Title", "Hidden title");
            pdf.setEncryptionAlgorithm(bits);
            pdf.setPassword("open");
            byte[] file = PdfDocumentTest.render(pdf);
            try {
                new PDFReader(new ByteArrayInputStream(file), "wrong");
                fail("a wrong password opened the file");
            } catch (IOException e) {
                assertEquals("Invalid password", e.getMessage());
            }
            assertEquals("Hidden title", new PDF(new PDFReader(new ByteArrayInputStream(file), "open")).getInfo("Title"));
            try (PDDocument doc = Loader.loadPDF(file, "open")) {
                assertTrue(doc.isEncrypted());
                assertEquals(bits, doc.getEncryption().getLength());
                assertTrue(PdfDocumentTest.text(doc, 1).contains("Secret text"));
            }
        }
    }

    @Test
    public void signedDocumentVerifiesAndAChangedOneDoesNot() throws Exception {
        PDF pdf = new PDF();
        pdf.newPage(300, 300);
        pdf.getForm().addElement("sig", new FormSignature(keyStore("MD5withRSA"), "me", "pw".toCharArray(), FormSignature.HANDLER_SELFSIGN));
        byte[] file = PdfDocumentTest.render(pdf);
        FormSignature sig = (FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(file))).getForm().getElement("sig");
        assertTrue(sig.verify());
        assertEquals("Test Signer", sig.getName());

        // change a digit of the creation date, which the signature covers
        int i = new String(file, "ISO-8859-1").indexOf("(D:");
        file[i + 3] = (byte)(file[i + 3] == '1' ? '2' : '1');
        sig = (FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(file))).getForm().getElement("sig");
        assertFalse(sig.verify());
    }

    @Test
    public void selfSignHandlerRefusesOtherCertificates() throws Exception {
        try {
            new FormSignature(keyStore("SHA1withRSA"), "me", "pw".toCharArray(), FormSignature.HANDLER_SELFSIGN);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("MD5withRSA"));
        }
    }

    @Test
    public void formFieldValuesSurviveWritingAndReading() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(595, 842);
        Form form = pdf.getForm();
        FormText text = new FormText(page, 72, 700, 300, 720);
        text.setValue("typed text");
        form.addElement("name", text);
        FormCheckbox check = new FormCheckbox(page, 72, 660, 86, 674);
        check.setValue(true);
        form.addElement("agree", check);
        FormRadioButton radio = new FormRadioButton();
        radio.setButton("red", page, 72, 620, 86, 634);
        radio.setButton("blue", page, 100, 620, 114, 634);
        radio.setValue("blue");
        form.addElement("color", radio);
        FormChoice choice = new FormChoice(page, FormChoice.TYPE_DROPDOWN, 72, 580, 200, 600);
        choice.getOptions().put("One", null);
        choice.getOptions().put("Two", null);
        choice.setValue("Two");
        form.addElement("pick", choice);
        FormButton button = new FormButton(page, 72, 540, 150, 560);
        button.setValue("Press");
        form.addElement("press", button);
        byte[] file = PdfDocumentTest.render(pdf);

        Form read = new PDF(new PDFReader(new ByteArrayInputStream(file))).getForm();
        assertEquals("typed text", ((FormText)read.getElement("name")).getValue());
        assertTrue(((FormCheckbox)read.getElement("agree")).getValue());
        assertEquals("blue", ((FormRadioButton)read.getElement("color")).getValue());
        assertEquals("Two", ((FormChoice)read.getElement("pick")).getValue());
        assertEquals("Press", ((FormButton)read.getElement("press")).getValue());
        try (PDDocument doc = Loader.loadPDF(file)) {
            assertEquals("typed text", doc.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
            assertEquals("blue", doc.getDocumentCatalog().getAcroForm().getField("color").getValueAsString());
        }
    }
}

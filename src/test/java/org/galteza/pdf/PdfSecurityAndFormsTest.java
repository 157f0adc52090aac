/*
 * Covers embedding a system TrueType font, password encryption, digital signatures and form
 * fields. Each is rendered with PdfDocumentTest.render and read back with this package's
 * PDFReader, with PDFBox, or with both. keyStore makes a throwaway self-signed RSA key store, so
 * signing tests vary only the certificate's signature algorithm. The signature test also alters
 * one byte of the written file, to show that verification depends on the signed bytes. The form
 * test writes fields of several kinds, reads them back, changes a radio value and writes again.
 */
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

    /**
     * A font file on the machine's disk; the TrueType test fails if it is not there.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /**
     * One RSA key with a self-signed certificate under alias "me" and password "pw". It is valid
     * from one day ago for a year (86400000 ms is one day) and signed with the given algorithm.
     */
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
        // load(null, null) sets up an empty in-memory store; a KeyStore can't be used before it is
        // loaded.
        ks.load(null, null);
        ks.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { cert });
        return ks;
    }

    /**
     * Size 14 with black fill, the only colour text needs here.
     */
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
        // more letters than one copy of the font has codes for: the text goes on in further copies
        StringBuilder alphabet = new StringBuilder();
        // The 64 Cyrillic letters from U+0410 to U+044F.
        for (char c = '\u0410'; c <= '\u044f'; c++)
            alphabet.append(c);
        page.drawText(alphabet.toString(), 20, 150);
        // A Cyrillic and Greek sentence adds still more distinct glyphs.
        String pangram = "\u0421\u044a\u0435\u0448\u044c \u0436\u0435 \u0435\u0449\u0451 \u0444\u0440\u0430\u043d\u0446\u0443\u0437\u0441\u043a\u0438\u0445 "
            + "\u039e\u03b5\u03c3\u03ba\u03b5\u03c0\u03ac\u03b6\u03c9 \u03c8\u03c5\u03c7\u03bf\u03c6\u03b8\u03cc\u03c1\u03b1 \u03b2\u03b4\u03b5\u03bb\u03c5\u03b3\u03bc\u03af\u03b1";
        page.drawText(pangram, 20, 50);
        try (PDDocument doc = Loader.loadPDF(PdfDocumentTest.render(pdf))) {
            String text = PdfDocumentTest.text(doc, 1);
            assertTrue(text.contains("TrueType \u0141\u00f3d\u017a AV"));
            assertTrue(text, text.contains(alphabet) && text.contains(pangram));
            java.util.Set<String> names = new java.util.HashSet<String>();
            int copies = 0;
            for (org.apache.pdfbox.cos.COSName n : doc.getPage(0).getResources().getFontNames()) {
                PDFont f = doc.getPage(0).getResources().getFont(n);
                // Counts only the embedded TrueType copies, leaving out any other font on the
                // page.
                if (f.getName().contains("DejaVuSans")) {
                    copies++;
                    names.add(f.getName());
                    assertTrue(f.getName(), f.isEmbedded());
                    assertTrue(f.getName(), f.getName().matches("[A-Z]{6}\\+DejaVuSans"));
                }
            }
            // More than two copies shows the glyphs spilled past what one copy can code.
            assertTrue(copies > 2);
            assertEquals("each copy has its own subset tag", copies, names.size());
        }
    }

    @Test
    public void encryptedDocumentOpensOnlyWithItsPassword() throws Exception {
        // The same checks run for both key lengths; each constant must equal the bit length PDFBox
        // reports.
        for (int bits : new int[] { PDF.ENCRYPT_40BIT, PDF.ENCRYPT_128BIT }) {
            PDF pdf = new PDF();
            PDFPage page = pdf.newPage(300, 300);
            page.setStyle(style(new StandardFont(StandardFont.HELVETICA)));
            page.drawText("Secret text", 20, 200);
            pdf.setInfo("Title", "Hidden title");
            pdf.setEncryptionAlgorithm(bits);
            pdf.setPassword("open");
            pdf.setSecurityPassword("owner");
            pdf.setAccessLevel(PDF.ACCESS_PRINT);
            byte[] file = PdfDocumentTest.render(pdf);
            // A wrong password must fail while reading, with an IOException of exactly this
            // message.
            try {
                new PDFReader(new ByteArrayInputStream(file), "wrong");
                fail("a wrong password opened the file");
            } catch (IOException e) {
                assertEquals("Invalid password", e.getMessage());
            }
            // Both the open and the owner password decrypt the info dictionary, so the title reads
            // back in clear.
            assertEquals("Hidden title", new PDF(new PDFReader(new ByteArrayInputStream(file), "open")).getInfo("Title"));
            assertEquals("Hidden title", new PDF(new PDFReader(new ByteArrayInputStream(file), "owner")).getInfo("Title"));
            try (PDDocument doc = Loader.loadPDF(file, "open")) {
                assertTrue(doc.isEncrypted());
                assertEquals(bits, doc.getEncryption().getLength());
                assertTrue(PdfDocumentTest.text(doc, 1).contains("Secret text"));
                // With the user password, PDFBox grants the print permission from ACCESS_PRINT and
                // refuses changes and annotations.
                assertTrue(doc.getCurrentAccessPermission().canPrint());
                assertFalse(doc.getCurrentAccessPermission().canModifyAnnotations());
                assertFalse(doc.getCurrentAccessPermission().canModify());
            }
        }
    }

    @Test
    public void signedDocumentVerifiesAndAChangedOneDoesNot() throws Exception {
        PDF pdf = new PDF();
        pdf.newPage(300, 300);
        // The self-sign handler requires an MD5withRSA certificate, as the next test shows.
        pdf.getForm().addElement("sig", new FormSignature(keyStore("MD5withRSA"), "me", "pw".toCharArray(), FormSignature.HANDLER_SELFSIGN));
        byte[] file = PdfDocumentTest.render(pdf);
        // The signature field is read back from the written bytes and verified against them.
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
            // The refusal names the algorithm the handler requires.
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
        // Both buttons belong to one field, each known by its own name, which is also the value
        // that selects it.
        radio.setButton("red", page, 72, 620, 86, 634);
        radio.setButton("blue", page, 100, 620, 114, 634);
        radio.setValue("blue");
        form.addElement("color", radio);
        FormChoice choice = new FormChoice(page, FormChoice.TYPE_DROPDOWN, 72, 580, 200, 600);
        // Option labels are the map keys; they are what setValue picks from.
        choice.getOptions().put("One", null);
        choice.getOptions().put("Two", null);
        choice.setValue("Two");
        form.addElement("pick", choice);
        FormButton button = new FormButton(page, 72, 540, 150, 560);
        button.setValue("Press");
        form.addElement("press", button);
        // Dotted names make a hierarchy: "person" becomes a parent field with two kids.
        form.addElement("person.name", new FormText(page, 72, 500, 300, 520));
        form.addElement("person.city", new FormText(page, 72, 460, 300, 480));
        byte[] file = PdfDocumentTest.render(pdf);

        PDF readPdf = new PDF(new PDFReader(new ByteArrayInputStream(file)));
        Form read = readPdf.getForm();
        assertEquals("typed text", ((FormText)read.getElement("name")).getValue());
        assertTrue(((FormCheckbox)read.getElement("agree")).getValue());
        assertEquals("blue", ((FormRadioButton)read.getElement("color")).getValue());
        assertEquals("Two", ((FormChoice)read.getElement("pick")).getValue());
        assertEquals("Press", ((FormButton)read.getElement("press")).getValue());
        try (PDDocument doc = Loader.loadPDF(file)) {
            assertEquals("typed text", doc.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
            assertEquals("blue", doc.getDocumentCatalog().getAcroForm().getField("color").getValueAsString());
            org.apache.pdfbox.cos.COSArray kids = doc.getDocumentCatalog().getAcroForm().getField("person").getCOSObject().getCOSArray(org.apache.pdfbox.cos.COSName.KIDS);
            assertEquals(2, kids.size());
            for (int i = 0; i < 2; i++)
                assertNotNull(((org.apache.pdfbox.cos.COSDictionary)kids.getObject(i)).getCOSDictionary(org.apache.pdfbox.cos.COSName.PARENT));
        }

        // a button chosen in a form read from a file is the only one left on
        ((FormRadioButton)read.getElement("color")).setValue("red");
        try (PDDocument doc = Loader.loadPDF(PdfDocumentTest.render(readPdf))) {
            java.util.List<String> states = new java.util.ArrayList<String>();
            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget w : doc.getDocumentCatalog().getAcroForm().getField("color").getWidgets())
                states.add(w.getAppearanceState().getName());
            // Widgets follow setButton order, red then blue; blue, on before, must now be Off.
            assertEquals(java.util.Arrays.asList("red", "Off"), states);
        }
    }
}

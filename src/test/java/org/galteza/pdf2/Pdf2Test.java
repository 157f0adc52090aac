/*
 * Drives the pdf2 classes from their public entry points and checks where each job stops: most
 * tests expect a given exception thrown in a given method, found by searching the stack trace
 * text. The rest check parts that run through: license key handling, bidirectional reordering,
 * number and string writing, lexing, cross-reference tables with a parent table, ligature
 * replacement and text width measurement.
 */
package org.galteza.pdf2;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.Test;

/**
 * The pdf2 jobs, run from the public API to where the blanked strings stop them.
 */
public class Pdf2Test {

    /**
     * Joins the exception and its frames into one string, so a class and method name can be
     * searched anywhere and printed if the assertion fails; frames of a cause are not included.
     */
    private static String stack(Throwable t) {
        StringBuilder sb = new StringBuilder(t.toString());
        for (StackTraceElement e : t.getStackTrace()) sb.append('\n').append(e);
        return sb.toString();
    }

    @Test
    public void createAndRender() throws Exception {
        PDF pdf = new PDF();
        try {
            // This page is never added to pdf, which is why the page count is still 0 at the end.
            new PDFPage(595, 842);
            fail("a page was made with blank keys");
        } catch (NullPointerException e) {
            assertEquals("putEntry", e.getStackTrace()[0].getMethodName());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            pdf.render(out);
            fail("the trailer was written with blank keys");
        } catch (NullPointerException e) {
            assertTrue(stack(e), stack(e).contains("PdfXref.writeXref"));
        }
        String written = out.toString("ISO-8859-1");
        assertTrue(written, written.startsWith("%PDF-1.4\n"));
        // The catalog refers to object 2 as its page tree, written with no spaces between tokens.
        assertTrue(written, written.contains("<</Type/Catalog/Pages 2 0 R>>"));
        assertEquals(0, pdf.getNumberOfPages());
    }

    @Test
    public void pagesAnnotationsBookmarksAndFontsStopAtTheirTypeKey() throws Exception {
        // Each job builds one object whose dictionary is expected to fail in its constructor; the
        // font job wraps the checked IOException so it fits Runnable.
        Runnable[] jobs = {
            () -> new PDFPage(200, 200),
            () -> new AnnotationLink(),
            () -> new PDFBookmark("Chapter", null),
            () -> new StandardFont(4),
            () -> {
                try {
                    new OpenTypeFont(new java.io.FileInputStream("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), 1);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            },
        };
        for (Runnable job : jobs) {
            try {
                job.run();
                fail("a dictionary was made with a blank type key");
            } catch (NullPointerException e) {
                assertTrue(stack(e), stack(e).contains("PDFDictionary.<init>"));
            }
        }
    }

    @Test
    public void aKeyThatDoesNotCheckLeavesTheTrial() {
        // A key that does not check leaves licenseExpiry at 0, and form editing stays allowed
        // after both keys.
        PDF.setLicenseKey("12345");
        assertEquals(0, PDF.licenseExpiry);
        assertTrue(PDF.canEditForm());
        PDF.setLicenseKey("not a key");
        assertTrue(PDF.canEditForm());
    }

    @Test
    public void bidiReordersRightToLeftText() {
        // Two Latin letters and a space, then Hebrew letters with the last one in parentheses.
        char[] text = "ab \u05d0\u05d1(\u05d2)".toCharArray();
        assertEquals(0, org.galteza.util.BidiString.bidiStatus(text, 0, text.length));
        org.galteza.util.BidiString bidi = new org.galteza.util.BidiString(text, 0, text.length);
        bidi.bidi(java.util.Locale.ENGLISH);
        assertEquals(2, bidi.getStatus());
        bidi.changeInline();
        // The right-to-left run is reversed into visual order in place and its parentheses
        // mirrored, so "(gimel)" still opens with "(".
        assertEquals("ab (\u05d2)\u05d1\u05d0", new String(text));
    }

    @Test
    public void read() throws Exception {
        File file = File.createTempFile("min", ".pdf");
        file.deleteOnExit();
        // Object 1 starts at byte 9, right after the 9-byte header line, and object 2 at byte 58;
        // each xref line is 20 bytes, and startxref is the body length, where "xref" begins.
        String body = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\n";
        String xref = "xref\n0 3\n0000000000 65535 f \n0000000009 00000 n \n0000000058 00000 n \ntrailer\n<< /Size 3 /Root 1 0 R >>\nstartxref\n"
            + body.length() + "\n%%EOF\n";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((body + xref).getBytes("ISO-8859-1"));
        }
        try {
            new PDF(new PDFReader(file));
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            // The end-of-file marker it searches for is blank: an empty pattern is found at every
            // place, until the position runs past the largest int
            assertTrue(stack(e), stack(e).contains("PDFReader.readRevisions"));
        }
    }

    @Test
    public void encrypt() throws Exception {
        // Rendering with both passwords set is expected to fail in padPassword, the top stack
        // frame.
        StandardEncryptionHandler handler = new StandardEncryptionHandler();
        handler.setUserPassword("user");
        handler.setOwnerPassword("owner");
        PDF pdf = new PDF();
        pdf.setEncryptionHandler(handler);
        try {
            pdf.render(new ByteArrayOutputStream());
            fail("encrypted with a blank padding");
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("padPassword", e.getStackTrace()[0].getMethodName());
        }
        StandardEncryptionHandler open = new StandardEncryptionHandler();
        // With no password and every permission there is nothing to encrypt; taking one permission
        // away makes encryption required.
        assertFalse("every permission and no password", open.isRequired());
        open.setAcrobat3Level(false, true, true, true);
        assertTrue("printing taken away", open.isRequired());
    }

    @Test
    public void sign() throws Exception {
        // The store is left empty; the expected failure is a class initialiser error whose cause
        // passes through PDFCanvas.<init>.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        try {
            new FormSignature(keys, "me", "secret".toCharArray(), FormSignature.HANDLER_SELFSIGN);
            fail("signature handlers registered under blank names");
        } catch (ExceptionInInitializerError e) {
            assertTrue(stack(e.getCause()), stack(e.getCause()).contains("PDFCanvas.<init>"));
        }
    }

    @Test
    public void numbersStringsAndEmptyHexStringsKeepTheirValues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 16777217 is 2^24 + 1, the first integer a float can't hold exactly, so these digits show
        // it was written as an integer, after a leading space.
        new PDFNumber(16777217).writeTo(null, out, null);
        assertEquals(" 16777217", out.toString("ISO-8859-1"));
        // Strings from equal bytes must agree in equals, hashCode and compareTo, so they behave as
        // map and sorted-set keys.
        PDFString a = new PDFString("same".getBytes("ISO-8859-1"));
        PDFString b = new PDFString("same".getBytes("ISO-8859-1"));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(0, a.compareTo(b));
        // The empty hex string <> is its own token and does not swallow the next one.
        PdfLexer lexer = new PdfLexer("<> <41>".getBytes("ISO-8859-1"));
        assertEquals("<>", lexer.nextToken().toString());
        assertEquals("<41>", lexer.nextToken().toString());
    }

    @Test
    public void newObjectsNamesAndReferencesKeepToTheirOwn() throws Exception {
        PdfXref parent = new PdfXref();
        // The parent's entries 1 and 2 carry file offsets 10 and 20 but no objects.
        parent.setEntry(1, 0, 10);
        parent.setEntry(2, 0, 20);
        PdfXref table = new PdfXref();
        table.setParent(parent);
        PDFNumber added = new PDFNumber(7);
        // A child table numbers new objects after its parent's highest, so the added one gets 3.
        table.addObject(added);
        assertEquals(3, table.findEntry(added).getNumber());
        // TreeMap needs PDFName to be comparable; a separate instance with the same name finds the
        // same key.
        java.util.TreeMap<Object, String> names = new java.util.TreeMap<>();
        names.put(new PDFName("Font"), "f");
        names.put(new PDFName("Page"), "p");
        assertEquals("f", names.get(new PDFName("Font")));
        PdfArray array = new PdfArray(2);
        array.add(new PDFNumber(3));
        array.add(new IndirectReference(9, 0, table));   // nothing is numbered 9
        assertTrue(array.toString(), array.toString().contains("9"));
        assertEquals(2, array.size());
        PdfArray unloaded = new PdfArray(1);
        unloaded.add(new IndirectReference(1, 0, parent));   // 1 has an offset and no object yet
        PDFDictionary dictionary = new PDFDictionary();
        dictionary.putEntry("Ref", new IndirectReference(1, 0, parent));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // A reference whose object can't be loaded is written as null in an array, while a
        // dictionary leaves the entry out.
        unloaded.writeTo(table, written, null);
        dictionary.writeTo(table, written, null);
        assertFalse(written.toString("ISO-8859-1"), written.toString("ISO-8859-1").contains("Ref"));
        assertTrue(written.toString("ISO-8859-1"), written.toString("ISO-8859-1").startsWith("[ null]"));
        PDFNumber replacement = new PDFNumber(5);
        // Replacing through a reference puts the new object in the parent's entry for 2 0.
        parent.replaceObject(new IndirectReference(2, 0, parent), replacement);
        assertSame(replacement, parent.findEntry(2, 0).getObject());
        table.reset();   // the parent's entries become the table's own
        PDFNumber newer = new PDFNumber(6);
        // Replacing one object by another keeps the number 2 the old one held.
        table.replaceObject(replacement, newer);
        assertEquals(2, table.findEntry(newer).getNumber());
    }

    @Test
    public void replacedTextKeepsTheWholeReplacementUpToTheEnd() {
        char[] text = "abxab".toCharArray();
        // Both "ab" become "cd"; the returned end stays 5 since the two strings are the same
        // length.
        assertEquals(5, Ligatures.replaceAll(text, 0, 5, "ab", "cd"));
        assertEquals("cdxcd", new String(text));
    }

    @Test
    public void textMeasuredFurtherFromTheSameStartCountsEachSpacingOnce() {
        // Three zero-width spaces as text, with advances and spacings set directly to control the
        // sum.
        TextWrapper wrapper = new TextWrapper("\u200b\u200b\u200b".toCharArray(), 0, 3, new PDFStyle(), java.util.Locale.ROOT);
        wrapper.advances = new float[] { 1, 1, 1 };
        wrapper.spacings = new float[] { 10, 20, 30 };
        // Over one character only its advance counts; over all three the spacings add 30 to the 3
        // of advances, and a spacing counted twice would push the total past 33.
        assertEquals(1f, wrapper.measureWidth(null, 0, 1), 0f);
        assertEquals(33f, wrapper.measureWidth(null, 0, 3), 0f);
    }
}

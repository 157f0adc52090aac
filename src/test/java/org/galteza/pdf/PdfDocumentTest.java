/*
 * Builds documents with PDF, PDFPage and PDFImage, renders them into memory and loads the bytes
 * with PDFBox, so each check reads the written file rather than the in-memory model. The static
 * helpers render a document, pull one page's text and make small test images;
 * PdfSecurityAndFormsTest reuses render and text. Pixel checks rasterise a page with PDFRenderer
 * and sample colours at points turned into image rows. Other tests cover reading and rewriting
 * existing files, appended revisions, text-box heights, free encoding codes, string escaping, date
 * parsing, and bar codes read back with the ZXing decoder.
 */
package org.galteza.pdf;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

public class PdfDocumentTest {

    /**
     * Streams the whole document into a byte array so PDFBox or PDFReader can load it back.
     */
    static byte[] render(PDF pdf) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    /**
     * PDFTextStripper counts pages from 1, so text(doc, 1) is the first page; equal start and end
     * pages limit the text to that one page.
     */
    static String text(PDDocument doc, int page) throws Exception {
        PDFTextStripper s = new PDFTextStripper();
        s.setStartPage(page);
        s.setEndPage(page);
        return s.getText(doc);
    }

    /**
     * A 30 by 20 RGB picture, red in columns 0 to 14 and blue in 15 to 29, encoded in the given
     * ImageIO format so the drawn colours can be sampled after rendering.
     */
    static byte[] image(String format) throws Exception {
        BufferedImage bi = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 30; x++)
                bi.setRGB(x, y, x < 15 ? 0xff0000 : 0x0000ff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, format, out);
        return out.toByteArray();
    }

    // a 1-bit PNG whose palette lists the colour before white; its left half is the colour
    static byte[] paletteImage() throws Exception {
        // Palette entry 0 is (0, 160, 0) and entry 1 is white, so setRGB with 0x00a000 lands
        // exactly on index 0 and white on index 1.
        java.awt.image.IndexColorModel cm = new java.awt.image.IndexColorModel(1, 2, new byte[] { 0, (byte)255 },
            new byte[] { (byte)160, (byte)255 }, new byte[] { 0, (byte)255 });
        BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 40; x++)
                bi.setRGB(x, y, x < 20 ? 0x00a000 : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    /**
     * Each call returns a new style, so later setStyle calls never change a style already given to
     * a page.
     */
    static PDFStyle style(int font, float size) {
        PDFStyle s = new PDFStyle();
        s.setFont(new StandardFont(font), size);
        s.setFillColor(Color.black);
        s.setLineColor(Color.black);
        return s;
    }

    /**
     * One page checks text, a wrapped text box with a link, shapes and three image formats; the
     * other checks more standard fonts, a note annotation and bookmarks to both pages.
     */
    @Test
    public void twoPageDocumentWithTextShapesImagesBookmarksAndAnnotations() throws Exception {
        PDF pdf = new PDF();
        // 595 by 842 points is A4; the second page asks for the same size as a "595x842" string.
        PDFPage one = pdf.newPage(595, 842);
        one.setStyle(style(StandardFont.HELVETICA, 14));
        one.drawText("Quarterly figures", 72, 760);
        one.drawLine(72, 750, 520, 750);
        one.drawRectangle(72, 600, 200, 700);
        one.drawEllipse(250, 600, 400, 700);
        // Each image is fitted into the box between two corner points, so the 30 by 20 PNG is
        // stretched to 100 by 100 points from x 72 to 172.
        one.drawImage(new PDFImage(new ByteArrayInputStream(image("png"))), 72, 450, 172, 550);
        one.drawImage(new PDFImage(new ByteArrayInputStream(image("tiff"))), 200, 450, 300, 550);
        one.drawImage(new PDFImage(new ByteArrayInputStream(paletteImage())), 320, 450, 520, 550);
        one.setStyle(style(StandardFont.TIMES, 11));
        // Text drawn until endText flows into this box and wraps; the link run is collected
        // between beginTextLink and endTextLink.
        one.beginText(72, 400, 300, 100);
        one.drawText("Text in a box that is broken into lines, with a ");
        one.beginTextLink(PDFAction.goToURL(new URL("http://localhost/report")), PDFStyle.LINKSTYLE);
        one.drawText("link");
        // endTextLink returns the annotations made for the linked run; a single word on one line
        // gives exactly one.
        PDFAnnotation[] links = one.endTextLink();
        one.drawText(" at its end.");
        one.endText(false);
        assertEquals(1, links.length);

        PDFPage two = pdf.newPage("595x842");
        two.setStyle(style(StandardFont.COURIER, 12));
        // L-stroke and z-acute lie outside the standard Latin letters, and page 2's text is later
        // expected to hold them unchanged.
        two.drawText("Second page \u0141\u00f3d\u017a", 72, 760);
        two.setStyle(style(StandardFont.HELVETICABOLD, 12));
        two.drawText("Bold", 72, 740);
        two.setStyle(style(StandardFont.HELVETICABOLDOBLIQUE, 12));
        two.drawText("Bold oblique", 72, 720);
        // A text (note) annotation placed by its rectangle; PDFBox is expected to report its
        // subtype as "Text".
        PDFAnnotation note = PDFAnnotation.text("Title", "The note", false, 1);
        note.setRectangle(72, 700, 92, 720);
        two.addAnnotation(note);
        // Bookmarks keep the order they are added in, which the outline check below relies on.
        pdf.getBookmarks().add(new PDFBookmark("First", PDFAction.goTo(one)));
        pdf.getBookmarks().add(new PDFBookmark("Second", PDFAction.goTo(two)));

        try (PDDocument doc = Loader.loadPDF(render(pdf))) {
            assertEquals(2, doc.getNumberOfPages());
            String t1 = text(doc, 1);
            assertTrue(t1, t1.contains("Quarterly figures"));
            // Spaces are collapsed because the box breaks the sentence over lines, and the
            // extractor puts line breaks between them.
            assertTrue(t1, t1.replaceAll("\\s+", " ").contains("broken into lines, with a link at its end."));
            assertTrue("unlicensed output carries the watermark", t1.contains("DEMO"));
            assertTrue(text(doc, 2).contains("Second page \u0141\u00f3d\u017a"));
            List<String> faces = new java.util.ArrayList<String>();
            // PDFBox page indexes start at 0 here, so getPage(1) is the second page, whose three
            // standard fonts are listed by base name.
            for (org.apache.pdfbox.cos.COSName n : doc.getPage(1).getResources().getFontNames())
                faces.add(doc.getPage(1).getResources().getFont(n).getName());
            assertTrue(faces.toString(), faces.containsAll(java.util.Arrays.asList("Courier", "Helvetica-Bold", "Helvetica-BoldOblique")));
            List<PDAnnotation> a1 = doc.getPage(0).getAnnotations();
            assertEquals(1, a1.size());
            PDAnnotationLink link = (PDAnnotationLink)a1.get(0);
            assertEquals("http://localhost/report", ((PDActionURI)link.getAction()).getURI());
            assertEquals("Text", doc.getPage(1).getAnnotations().get(0).getSubtype());
            PDOutlineItem first = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals("First", first.getTitle());
            assertEquals("Second", first.getNextSibling().getTitle());
            // Three XObjects on the first page, one for each drawImage call.
            assertEquals(3, doc.getPage(0).getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
            // At 72 DPI one pixel is one point, and image rows count down from the top, so a PDF y
            // becomes row 842 - y.
            BufferedImage shown = new PDFRenderer(doc).renderImageWithDPI(0, 72);
            // Point (80, 500) falls in the left half of the PNG drawn from x 72 to 172, which is
            // red.
            assertEquals(0xff0000, shown.getRGB(80, 842 - 500) & 0xffffff);
            // The palette image spans x 320 to 520, so x 330 is in its green left half and x 510
            // in its white right half; sampling every 10 points from 455 to 545 catches a swapped
            // palette anywhere in its height.
            for (int y = 455; y < 550; y += 10) {
                assertEquals(0x00a000, shown.getRGB(330, 842 - y) & 0xffffff);
                assertEquals(0xffffff, shown.getRGB(510, 842 - y) & 0xffffff);
            }
        }
    }

    @Test
    public void greyPngWithChromaticitiesKeepsItsGreyColourSpace() throws Exception {
        // A binary image with the default colour model starts black; only columns 30 to 59 are set
        // white.
        BufferedImage bi = new BufferedImage(60, 30, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 30; y++)
            for (int x = 30; x < 60; x++)
                bi.setRGB(x, y, 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", png);
        byte[] b = png.toByteArray();
        // Offset 25 is the colour-type byte: 8 signature bytes, 4 length, 4 type, 4 width, 4
        // height, then bit depth at 24.
        assertEquals(0, b[25]); // IHDR: grey
        // a cHRM chunk (the sRGB chromaticities) after the 33 bytes of signature and IHDR
        java.nio.ByteBuffer chrm = java.nio.ByteBuffer.allocate(44).putInt(32).put("cHRM".getBytes("US-ASCII"));
        for (int v : new int[] { 31270, 32900, 64000, 33000, 30000, 60000, 15000, 6000 })
            chrm.putInt(v);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The PNG CRC covers the type and data, bytes 4 to 39, but not the length field.
        crc.update(chrm.array(), 4, 36);
        chrm.putInt((int)crc.getValue());
        ByteArrayOutputStream withChrm = new ByteArrayOutputStream();
        // 33 bytes is the 8-byte signature plus the 25-byte IHDR chunk, so cHRM goes right after
        // IHDR and before the image data.
        withChrm.write(b, 0, 33);
        withChrm.write(chrm.array());
        withChrm.write(b, 33, b.length - 33);

        PDF pdf = new PDF();
        pdf.newPage(240, 120).drawImage(new PDFImage(new ByteArrayInputStream(withChrm.toByteArray())), 0, 0, 240, 120);
        try (PDDocument doc = Loader.loadPDF(render(pdf))) {
            org.apache.pdfbox.pdmodel.PDResources r = doc.getPage(0).getResources();
            org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject im =
                (org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject)r.getXObject(r.getXObjectNames().iterator().next());
            // One component shows the image kept its grey colour space despite the chromaticities.
            assertEquals(1, im.getColorSpace().getNumberOfComponents());
            BufferedImage shown = new PDFRenderer(doc).renderImageWithDPI(0, 72);
            for (int y = 75; y < 120; y += 10) { // below the watermark
                // The 60-pixel-wide image fills 240 points, 4 points a pixel, so x 60 lies in the
                // black half and x 180 in the white half.
                assertEquals(0, shown.getRGB(60, y) & 0xffffff);
                assertEquals(0xffffff, shown.getRGB(180, y) & 0xffffff);
            }
        }
    }

    @Test
    public void greyTiffWithAlphaKeepsItsPixelsWhenTheAlphaIsDropped() throws Exception {
        // Grey plus alpha at 8 bits a sample; alpha is 255 everywhere, so dropping it must leave
        // the grey values as they were.
        java.awt.image.ComponentColorModel cm = new java.awt.image.ComponentColorModel(
            java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY), true, false,
            java.awt.Transparency.TRANSLUCENT, java.awt.image.DataBuffer.TYPE_BYTE);
        java.awt.image.WritableRaster raster = cm.createCompatibleWritableRaster(60, 30);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 60; x++)
                raster.setPixel(x, y, new int[] { x < 30 ? 0 : 255, 255 });
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts the image, so this asserts the TIFF
        // was really written.
        assertTrue(ImageIO.write(new BufferedImage(cm, raster, false, null), "tiff", tiff));

        PDF pdf = new PDF();
        pdf.newPage(240, 120).drawImage(new PDFImage(new ByteArrayInputStream(tiff.toByteArray())), 0, 0, 240, 120);
        try (PDDocument doc = Loader.loadPDF(render(pdf))) {
            BufferedImage shown = new PDFRenderer(doc).renderImageWithDPI(0, 72);
            for (int y = 75; y < 120; y += 10) { // below the watermark
                // Every 10 points across the width; page x below 120 maps to image columns below
                // 30 and must be black, the rest white.
                for (int x = 5; x < 240; x += 10)
                    assertEquals("at " + x + "," + y, x < 120 ? 0 : 0xffffff, shown.getRGB(x, y) & 0xffffff);
            }
        }
    }

    @Test
    public void existingDocumentIsReadChangedAndWrittenAgain() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(400, 400);
        page.setStyle(style(StandardFont.HELVETICA, 12));
        page.drawText("Original text", 50, 300);
        pdf.setInfo("Author", "Writer");

        // Parses the rendered bytes back into an editable PDF, edits the info, draws on the first
        // page, appends a page and renders again.
        PDF read = new PDF(new PDFReader(new ByteArrayInputStream(render(pdf))));
        assertEquals(1, read.getNumberOfPages());
        assertEquals("Writer", read.getInfo("Author"));
        read.setInfo("Title", "Changed");
        // The read page gets a style with a font before drawing, just as new pages do.
        read.getPage(0).setStyle(style(StandardFont.HELVETICA, 12));
        read.getPage(0).drawText("Added line", 50, 100);
        PDFPage added = read.newPage(400, 400);
        added.setStyle(style(StandardFont.TIMES, 12));
        added.drawText("New page", 50, 300);

        try (PDDocument doc = Loader.loadPDF(render(read))) {
            assertEquals(2, doc.getNumberOfPages());
            assertEquals("Changed", doc.getDocumentInformation().getTitle());
            String t1 = text(doc, 1);
            assertTrue(t1, t1.contains("Original text") && t1.contains("Added line"));
            assertTrue(text(doc, 2).contains("New page"));
        }

        // a file under 1024 bytes, with an empty string written as <>
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        // PDFBox writes this small file itself, so reading it tests files this package did not
        // produce.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            org.apache.pdfbox.cos.COSString empty = new org.apache.pdfbox.cos.COSString(new byte[0]);
            empty.setForceHexForm(true);
            doc.getDocumentInformation().getCOSObject().setItem(org.apache.pdfbox.cos.COSName.SUBJECT, empty);
            // NO_COMPRESSION keeps the objects out of compressed object streams.
            doc.save(small, org.apache.pdfbox.pdfwriter.compress.CompressParameters.NO_COMPRESSION);
        }
        // Guards the setup: a larger file would no longer be the short case this part is about.
        assertTrue(small.size() < 1024);
        assertEquals(1, new PDF(new PDFReader(new ByteArrayInputStream(small.toByteArray()))).getNumberOfPages());

        // a file updated by appending: the last revision is the one read
        PDF first = new PDF();
        first.newPage(100, 100);
        first.setInfo("Author", "Writer");
        ByteArrayOutputStream updated = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(render(first))) {
            doc.getDocumentInformation().setAuthor("Updater");
            // Marking the info dictionary as changed makes saveIncremental append it as a new
            // revision after the original bytes.
            doc.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(updated);
        }
        // "Updater" is only found if the reader follows the appended trailer rather than the first
        // one.
        assertEquals("Updater", new PDF(new PDFReader(new ByteArrayInputStream(updated.toByteArray()))).getInfo("Author"));
    }

    @Test
    public void textBoxReportsHeightsAndOverflow() throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(400, 400);
        PDFStyle s = style(StandardFont.HELVETICA, 10);
        page.setStyle(s);
        // Leading is the line height the box moves down for each new line.
        float leading = s.getFontLeading();
        page.beginText(0, 300, 100, 270);
        // drawText returns the height this call added; "one" stays on the first line, so 0.
        assertEquals(0, page.drawText("one"), 0.001);
        // A lone newline opens a second line, adding one leading.
        assertEquals(leading, page.drawText("\n"), 0.001);
        // "two" ends the second line and "three" starts a third, so one more leading.
        assertEquals(leading, page.drawText("two\nthree"), 0.001);
        // -1 means this text would not fit in the box.
        assertEquals(-1, page.drawText("\nfour and more words than fit"), 0.001);
        assertEquals(0, page.endText(false), 0.001);

        page.beginText(0, 300, 100, 0);
        page.drawText("a");
        // discardText drops the pending "a" and is expected to return one line's leading.
        assertEquals(leading, page.discardText(), 0.001);
    }

    @Test
    public void glyphsOutsideTheBaseEncodingGetFreeCodes() {
        // An encoding on the WinAnsi base with a wider glyph-name map to draw on.
        PDFEncoding e = new PDFEncoding(PDFEncoding.ADOBE_EXTENDEDMAP, PDFEncoding.WINANSI);
        // In this test the value acts as the count of codes still free for glyphs the base lacks.
        int free = e.getMinCheckLength();
        // Lslash is not in WinAnsi, so it takes a free code, which must be nonzero, and the count
        // drops by one.
        byte code = e.nameToByte(e.unicodeToName('\u0141'));
        assertTrue(code != 0);
        assertEquals("Lslash", e.byteToName(code));
        assertEquals(free - 1, e.getMinCheckLength());
        assertEquals('A', e.toPrintable("A").charAt(0));
        assertEquals(free, ((PDFEncoding)e.clone()).getMinCheckLength());
        // Uses the remaining free - 1 codes with distinct uni names; after that a new name gets 0,
        // meaning no code was left.
        for (int i = 0; i < free - 1; i++)
            e.nameToByte("uni" + Integer.toHexString(0x4e00 + i));
        assertEquals(0, e.nameToByte("uni9999"));
    }

    @Test
    public void textStringsKeepUnicodeAndDatesThroughWriting() {
        // The euro sign forces a Unicode string; its bytes must give back the same content,
        // parentheses and backslash included.
        PDFString2 s = new PDFString2("(a\\b)\u20ac");
        assertEquals("(a\\b)\u20ac", new PDFString2(s.getBytes()).getContent());
        PDFString2 latin = new PDFString2("x(y)");
        // Parentheses inside a literal string are escaped with backslashes.
        assertEquals("(x\\(y\\))", latin.toString());
        latin.forceASCII(true);
        // forceASCII writes hex instead: 78, 28, 79, 29 are the bytes of x, (, y, ).
        assertEquals("<78287929>", latin.toString());
        // The +02'00' offset belongs to the instant, so epoch milliseconds are compared rather
        // than local calendar fields.
        java.util.Calendar c = new PDFString2("D:20240102030405+02'00'").getAsDate();
        assertEquals(1704157445000L, c.getTimeInMillis());
    }

    @Test
    public void barCodesOfEachTypeAreDrawnAndCanBeScanned() throws Exception {
        // Values indexed by bar-code type 0 to 8; each type is drawn 100 points lower, starting at
        // y 950.
        String[] values = { "ABC-123", "ABC-123", "123456", "12345", "Abc-12", "Abc-12", "Code 128", "400638133393", "A1234B" };
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(300, 1000);
        page.setStyle(style(StandardFont.HELVETICA, 8));
        for (int type = 0; type < values.length; type++)
            assertTrue(page.drawBarCode(type, values[type], 20, 950 - type * 100, true, 1.5f, 40, 2.8f) > 0);
        try {
            // EAN-13 takes digits only, so letters raise IllegalArgumentException.
            page.drawBarCode(PDFPage.BARCODE_EAN13, "12ab", 20, 50, false, 1, 20, 2);
            fail();
        } catch (IllegalArgumentException e) {
        }
        try (PDDocument doc = Loader.loadPDF(render(pdf))) {
            // 144 DPI is two pixels per point, which gives the decoder wider bars.
            BufferedImage im = new PDFRenderer(doc).renderImageWithDPI(0, 144);
            // Only types 6, 7 and 0 are scanned: the Code 128, EAN-13 and Code 39 rows.
            int[][] expected = { { 6, 0 }, { 7, 0 }, { 0, 0 } };
            // EAN-13 reads back with its check digit added, 13 digits from the 12 given.
            String[] shown = { "Code 128", "4006381333931", "ABC-123" };
            com.google.zxing.BarcodeFormat[] formats = { com.google.zxing.BarcodeFormat.CODE_128, com.google.zxing.BarcodeFormat.EAN_13, com.google.zxing.BarcodeFormat.CODE_39 };
            for (int i = 0; i < expected.length; i++) {
                // The row's top pixel: page height minus the drawn y, less 20 points, doubled for
                // 144 DPI; for type 6, (1000 - 350 - 20) * 2 = 1260.
                int top = (int)((1000 - (950 - expected[i][0] * 100) - 20) * 2);
                // An 80-pixel (40-point) strip holds one row of codes, so the decoder sees a
                // single bar code.
                BufferedImage strip = im.getSubimage(0, top, im.getWidth(), 80);
                int[] px = strip.getRGB(0, 0, strip.getWidth(), strip.getHeight(), null, 0, strip.getWidth());
                com.google.zxing.BinaryBitmap bitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(strip.getWidth(), strip.getHeight(), px)));
                com.google.zxing.Result r = new com.google.zxing.MultiFormatReader().decode(bitmap);
                assertEquals(formats[i], r.getBarcodeFormat());
                assertEquals(shown[i], r.getText());
            }
        }
    }
}

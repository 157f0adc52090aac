/*
 * Checks the report pipeline end to end: XML is parsed by the ReportParser singleton into a PDF,
 * rendered into a byte array and reloaded with PDFBox, so pages, document info, outline,
 * annotations, image resources and extracted text can be asserted. One test covers most layout
 * tags in a report read from a file. Others feed XML strings through parse to test graphs and list
 * markers, and the last checks that bad input ends in a SAXException. The text helper flattens
 * whitespace, so each expectation is a phrase rather than a layout.
 */
package org.galteza.report;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.galteza.pdf.PDF;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportTest {
    /**
     * A fresh folder for each test, deleted afterwards; the report and its image are written into
     * it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renders into memory so PDFBox can load the result straight from bytes.
     */
    static byte[] render(PDF pdf) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    /**
     * Parses XML held in a string and returns the reloaded document, which the caller must close.
     */
    static PDDocument parse(String xml) throws Exception {
        PDF pdf = ReportParser.getInstance().parse(new InputSource(new StringReader(xml)));
        return Loader.loadPDF(render(pdf));
    }

    static String text(PDDocument doc) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        // Sorting by position gives reading order on the page rather than content-stream order, so
        // a line built from several runs, such as the one with the bold span, comes out whole.
        stripper.setSortByPosition(true);
        // Runs of whitespace, line breaks included, collapse to one space; the pre block's line1
        // and line2 therefore match as "line1 line2".
        return stripper.getText(doc).replaceAll("\\s+", " ");
    }

    @Test
    public void documentWithHeadAndBodyRendersEachPart() throws Exception {
        BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // The image is written next to report.xml, where the img tag's relative src names it.
        File png = tmp.newFile("pic.png");
        ImageIO.write(im, "png", png);
        File xml = tmp.newFile("report.xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<report>\n <head>\n"
            + "  <meta name=\"title\" value=\"Smoke\"/>\n"
            + "  <style>p.note { color: red; font-size: 10pt }  td { padding: 2 }</style>\n"
            + "  <macrolist><macro id=\"hdr\"><p>Header</p></macro></macrolist>\n"
            + "  <bookmarklist><bookmark name=\"Start\" href=\"#top\"/></bookmarklist>\n"
            + " </head>\n <body size=\"a4\" padding=\"36\" header=\"hdr\" header-height=\"20\">\n"
            + "  <p id=\"top\">Hello <span font-weight=\"bold\">bold</span> x<sup>2</sup>, page <pagenumber/> of <totalpages/><br/>next line</p>\n"
            + "  <p class=\"note\">styled by the inline sheet</p>\n"
            + "  <div border=\"1\" padding=\"4\"><p>in a div</p></div>\n"
            + "  <table width=\"100%\"><thead><tr><td>H1</td><td>H2</td></tr></thead><tr><td colspan=\"2\">a row</td></tr></table>\n"
            + "  <ol><li>one</li><li>two</li></ol>\n"
            + "  <pre>line1\nline2</pre>\n"
            + "  <ellipse width=\"60\" height=\"30\" background-color=\"yellow\"/>\n"
            + "  <shape width=\"100\" height=\"50\" border-color=\"blue\"><shapepath><moveto x=\"0\" y=\"0\"/><lineto x=\"100\" y=\"50\"/></shapepath></shape>\n"
            + "  <barcode codetype=\"code128\" value=\"12345\" width=\"150\" height=\"40\"/>\n"
            + "  <img src=\"pic.png\" width=\"20\" height=\"20\"/>\n"
            + "  <pagebreak/>\n  <p><a href=\"#top\">back</a></p>\n </body>\n</report>\n").getBytes("UTF-8"));

        PDF pdf = ReportParser.getInstance().parse(xml);
        try (PDDocument doc = Loader.loadPDF(render(pdf))) {
            // The pagebreak splits the body, so there are two pages and the numbering reads 1 of
            // 2.
            assertEquals(2, doc.getNumberOfPages());
            assertEquals("Smoke", doc.getDocumentInformation().getTitle());
            String t = text(doc);
            for (String s : new String[] { "Header", "Hello bold x2, page 1 of 2 next line", "styled by the inline sheet", "in a div",
                                           "H1 H2", "a row", "1. one 2. two", "line1 line2", "back", "DEMO" })
                assertTrue(s + " in " + t, t.contains(s));
            // The head's bookmark becomes the first outline entry.
            assertEquals("Start", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
            // The second page holds only the paragraph with the back link, so exactly one
            // annotation is expected there.
            List<PDAnnotation> links = doc.getPage(1).getAnnotations();
            assertEquals(1, links.size());
            assertEquals(1, doc.getPage(0).getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
        }
    }

    @Test
    public void graphTagsDrawTheirGraphs() throws Exception {
        // The second pie totals 105 with other-percentage 5: Small at about 2.9% and Tiny at about
        // 1.9% each fall under 5% and are grouped as Rest, while Big at about 95% keeps its label.
        // The area graph's curve comes from calling the named static method over x from 0 to 4.
        try (PDDocument doc = parse("<report><body size=\"a4\">"
                + "<piegraph width=\"300\" height=\"150\"><sample name=\"Apples\" value=\"10\"/><sample name=\"Pears\" value=\"20\"/></piegraph>"
                + "<piegraph width=\"300\" height=\"150\" other-percentage=\"5\" other-label=\"Rest\"><sample name=\"Big\" value=\"100\"/>"
                + "<sample name=\"Small\" value=\"3\"/><sample name=\"Tiny\" value=\"2\"/></piegraph>"
                + "<bargraph width=\"300\" height=\"150\"><sample name=\"North\" value=\"12\"/><sample name=\"South\" value=\"30\"/></bargraph>"
                + "<multibargraph width=\"300\" height=\"150\"><sample name=\"Q1\" value=\"1\"/></multibargraph>"
                + "<linegraph width=\"300\" height=\"150\" display-key=\"bottom-with-markers\"><datacurve name=\"Sales\"><sample x=\"0\" y=\"1\"/><sample x=\"1\" y=\"3\"/></datacurve></linegraph>"
                + "<areagraph width=\"300\" height=\"150\" min-x=\"0\" max-x=\"4\"><simplecurve name=\"Square\" method=\"java.lang.Math.sqrt\"/></areagraph>"
                + "<depthbargraph width=\"300\" height=\"150\" key-on-x=\"true\" display-key=\"bottom\"><sample name=\"Xa\" name2=\"Zp\" value=\"3\"/>"
                + "<sample name=\"Xb\" name2=\"Zq\" value=\"5\"/></depthbargraph>"
                + "</body></report>")) {
            String t = text(doc);
            // the depth graph's X names under its bars, then in its key
            for (String s : new String[] { "Apples", "Pears", "North", "South", "30", "Sales", "Square", "Xa Xb Xa Xb" })
                assertTrue(s + " in " + t, t.contains(s));
            // the two small slices are grouped under the other-label, which is not the title
            assertTrue(t, t.contains("Big Rest") && !t.contains("Other"));
        }
    }

    @Test
    public void listMarkersGoOnPastZAndAShapeWithoutPaintShowsItsContents() throws Exception {
        // 27 items push the lower-alpha markers one past z: item 26 is z and item 27 aa.
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 27; i++)
            items.append("<li>n").append(i).append("</li>");
        try (PDDocument doc = parse("<report><body size=\"a4\"><ol marker-type=\"lower-alpha\">" + items
                + "</ol><ol marker-type=\"lower-roman\" start=\"40\"><li>forty</li></ol>"
                + "<shape width=\"100\" height=\"50\"><shapepath><moveto x=\"0\" y=\"0\"/><lineto x=\"100\" y=\"50\"/></shapepath>"
                + "<p>inside the shape</p></shape></body></report>")) {
            // Spaces are removed so each marker joins its item text, as in z.n26; the roman list
            // starting at 40 gives xl.
            String t = text(doc).replace(" ", "");
            // The shape has neither border nor fill colour, yet its paragraph must still appear in
            // the text.
            assertTrue(t, t.contains("z.n26") && t.contains("aa") && t.contains("xl.forty") && t.contains("insidetheshape"));
        }
    }

    @Test
    public void unknownTagAndBadBarCodeTypeStopTheParse() throws Exception {
        // fail sits inside the try, so a parse that succeeds throws an AssertionError, which the
        // SAXException catch does not swallow.
        try {
            parse("<report><body size=\"a4\"><blink>x</blink></body></report>");
            fail();
        } catch (SAXException e) {
            // The message names the unknown tag.
            assertTrue(e.getMessage(), e.getMessage().contains("blink"));
        }
        try {
            parse("<report><body size=\"a4\"><barcode codetype=\"code99\" value=\"1\"/></body></report>");
            fail();
        } catch (SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Illegal <barcode> codetype attribute \"code99\""));
        }
    }
}

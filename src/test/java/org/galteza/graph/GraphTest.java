/*
 * Draws each graph kind on its own PDF page and reads the pages back with PDFBox, checking that
 * each page holds the expected text and that the title and labels use the expected fonts. A
 * gradient polygon is rendered to pixels to check its fill colour and that only the given number
 * of points is used. PNG output is checked by counting pixel colours, and a child JVM that never
 * starts the report generator must fail to make a graph.
 */
package org.galteza.graph;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.galteza.graph.math.DataCurve;
import org.galteza.graph.output.PDFOutput;
import org.galteza.graph.output.PNGOutput;
import org.galteza.pdf.PDF;
import org.galteza.pdf.StandardFont;
import org.galteza.report.ReportParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class GraphTest {

    /** Graphs are made the way the product makes them: once the report generator has started. */
    @BeforeClass
    public static void startReportGenerator() throws Exception {
        // Only the call matters, since its result is unused; main below runs in a JVM where this
        // never happens.
        ReportParser.getInstance();
    }

    static DataCurve curve(double... y) {
        DataCurve c = new DataCurve();
        // Points get x values 0 to n-1, so curve(1, 3, 2) puts 3 at x 1.
        for (int i = 0; i < y.length; i++)
            c.set(i, y[i]);
        return c;
    }

    /**
     * Each call builds new graphs, so callers can change one without affecting the next call; the
     * index is fixed, with 1 the bar graph and 4 the depth graph.
     */
    static Graph[] graphs() {
        PieGraph pie = new PieGraph();
        pie.set("Apples", 10);
        pie.set("Pears", 20);
        BarGraph bar = new BarGraph();
        bar.set("North", 12);
        bar.set("South", 30);
        bar.setColor("South", Color.red);
        bar.optionDisplayKey(Graph.KEY_BOXED_TOP);
        TowerBarGraph tower = new TowerBarGraph();
        tower.set("Q1", "Ta", 3);
        tower.set("Q1", "Tb", 4);
        MultiBarGraph multi = new MultiBarGraph();
        multi.set("Q2", "Ma", 5);
        multi.set("Q2", "Mb", 1);
        DepthBarGraph depth = new DepthBarGraph();
        depth.set("Q3", "Da", 3);
        depth.set("Q3", "Db", 2);
        depth.set("Q3", "Dc", 1);
        depth.optionXRotation(20);
        depth.optionYWallStyle(new Style(Color.yellow));
        FloatingBarGraph floating = new FloatingBarGraph();
        floating.set("Mon", 1, 3, 5);
        LineGraph line = new LineGraph();
        line.setCurve("Sales", curve(1, 3, 2), Color.blue);
        line.optionDisplayKey(Graph.KEY_BOXED_BOTTOM + LineGraph.KEY_SHOW_MARKERS);
        AreaGraph area = new AreaGraph();
        area.setCurve("Costs", curve(2, 1, 4), Color.orange);
        // Array order sets the page order, so graph i is on page i+1 and is checked against
        // expected[i].
        Graph[] all = { pie, bar, tower, multi, depth, floating, line, area };
        for (int i = 0; i < all.length; i++) {
            // The titles Graph0 to Graph7 are unique, so the text check and the font lookup can
            // find each page's title.
            all[i].optionTitle("Graph" + i);
            all[i].optionTitleStyle(new Style(Color.black, "Helvetica", java.awt.Font.BOLD, 16f));
        }
        return all;
    }

    @Test
    public void everyGraphTypeIsDrawnOnAPdfPage() throws Exception {
        PDF pdf = new PDF();
        Graph[] all = graphs();
        for (int i = 0; i < all.length; i++) {
            // Each graph goes on a new 400 by 300 page, drawn within the box 20, 20, 380, 280.
            PDFOutput output = new PDFOutput(pdf.newPage(400, 300), 20, 20, 380, 280);
            // the table that maps painter fonts to standard fonts is hidden: the fonts used are mapped
            output.setFontMap("Helvetica", java.awt.Font.PLAIN, new StandardFont(StandardFont.HELVETICA));
            // Both styles are mapped: bold for the titles and plain for the labels, which are the
            // two font names checked below.
            output.setFontMap("Helvetica", java.awt.Font.BOLD, new StandardFont(StandardFont.HELVETICABOLD));
            output.render(all[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // Maps the trimmed text of each written string to the font of its first glyph; a later
            // string with the same text replaces the earlier one.
            final java.util.Map<String, String> faces = new java.util.HashMap<String, String>();
            PDFTextStripper s = new PDFTextStripper() {
                protected void writeString(String text, List<TextPosition> positions) throws java.io.IOException {
                    faces.put(text.trim(), positions.get(0).getFont().getName());
                    super.writeString(text, positions);
                }
            };
            // Row i lists the words expected on page i+1. "30" is South's value, and "7" is set
            // nowhere, though Q1's tower parts are 3 and 4.
            String[][] expected = { { "Apples", "Pears" }, { "North", "South", "30" }, { "Q1", "7" }, { "Q2", "5" },
                                    { "Q3", "Da", "Db", "Dc" }, { "Mon" }, { "Sales", "3" }, { "Costs", "4" } };
            for (int i = 0; i < expected.length; i++) {
                // Limiting the pages lets each graph's text be checked on its own; faces keeps
                // entries from earlier pages, but the keys looked up are unique to each page.
                s.setStartPage(i + 1);
                s.setEndPage(i + 1);
                String t = s.getText(doc);
                assertTrue(t, t.contains("Graph" + i));
                for (String e : expected[i])
                    assertTrue(e + " on page " + (i + 1) + ": " + t, t.contains(e));
                assertEquals("Helvetica-Bold", faces.get("Graph" + i));
                // expected[i][0] is a label of that page's own graph, so it must come out in plain
                // Helvetica.
                assertEquals("Helvetica", faces.get(expected[i][0]));
            }
        }
    }

    @Test
    public void aGradientFillsAPolygonWithItsFirstColour() throws Exception {
        PDF pdf = new PDF();
        PDFOutput output = new PDFOutput(pdf.newPage(100, 100), 0, 0, 100, 100);
        // The gradient runs from red at x 0 to blue at x 100; the polygon is expected to be filled
        // with red only.
        output.setColor(new java.awt.GradientPaint(0, 0, Color.red, 100, 0, Color.blue));
        output.poly("triangle", new double[] { 10, 90, 50 }, new double[] { 10, 10, 90 }, 3);
        output.setColor(Color.blue);
        // Four points are given but np is 3, so only (5,95), (25,95) and (15,75) are expected to
        // be drawn.
        output.poly("corner", new double[] { 5, 25, 15, 99 }, new double[] { 95, 95, 75, 99 }, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // Rendered at scale 1, so the image is 100 by 100 with y downwards; pixel (50,70) is
            // page point (50,30), inside the triangle (10,10), (90,10), (50,90).
            BufferedImage im = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImage(0);
            assertEquals(0xff0000, im.getRGB(50, 70) & 0xffffff);
            // Pixel (15,10) is page point (15,90), inside the small blue triangle.
            assertEquals(0x0000ff, im.getRGB(15, 10) & 0xffffff);
            assertNotEquals("only the np points are drawn", 0x0000ff, im.getRGB(5, 60) & 0xffffff);
        }
    }

    /**
     * The PNG is written to memory and read back, so the checks see the encoded image.
     */
    static BufferedImage png(Graph graph) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PNGOutput(400, 300, out).render(graph);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void barAndDepthGraphsAreWrittenAsPngs() throws Exception {
        BufferedImage im = png(graphs()[1]);
        assertEquals(400, im.getWidth());
        assertEquals(300, im.getHeight());
        // keyTop stays -1 until a key pixel is found; if it is never found, the title loop below
        // does not run and the key assertion fails.
        int red = 0, keyTop = -1, titleAboveKey = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int rgb = im.getRGB(x, y) & 0xffffff;
                // Pure red can come only from South's bar.
                if (rgb == 0xff0000)
                    red++;
                // The first row holding a 0xffffe0 pixel is taken as the top of the key box.
                if (rgb == 0xffffe0 && keyTop < 0)
                    keyTop = y;
            }
        }
        // dark title pixels above the key box and its border
        for (int y = 0; y < keyTop - 2; y++)
            for (int x = 0; x < 400; x++)
                if ((im.getRGB(x, y) & 0xffffff) < 0x404040)
                    titleAboveKey++;
        // The dark count above compares the packed RGB value, so it counts pixels whose red part
        // is below 0x40.
        assertTrue("the red bar shows", red > 1000);
        assertTrue("the key on top sits under the title", titleAboveKey > 20);

        // graphs() builds new objects, so the loop checks a depth graph with its default Y
        // rotation and this one turned by 30.
        Graph depth = graphs()[4];
        depth.optionYRotation(30);
        for (Graph g : new Graph[] { graphs()[4], depth }) {
            im = png(g);
            int wall = 0;
            // Every second pixel in both directions, 200 by 150 = 30000 samples, of which over 200
            // must look yellow.
            for (int x = 0; x < 400; x += 2)
                for (int y = 0; y < 300; y += 2) {
                    Color c = new Color(im.getRGB(x, y));
                    // High red and green with low blue matches the yellow wall style set in
                    // graphs().
                    if (c.getRed() > 150 && c.getGreen() > 150 && c.getBlue() < 80)
                        wall++;
                }
            assertTrue("the back wall is painted: " + wall, wall > 200);
        }
    }

    /** Makes a graph in a JVM where nothing has licensed graphs. */
    public static void main(String[] args) {
        // Only an Error is caught, and its message is printed with no newline, so the parent can
        // match the start of the output.
        try {
            new PieGraph();
            System.out.print("made");
        } catch (Error e) {
            System.out.print(e.getMessage());
        }
    }

    @Test
    public void withoutALicenceNoGraphIsMade() throws Exception {
        // The child runs this class's main with the same classpath but without JUnit, so the
        // @BeforeClass setup never runs there.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                       GraphTest.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The exit code is not checked; because stderr is merged into the output, any other
        // output, such as a stack trace, would fail the prefix check.
        p.waitFor();
        assertTrue(out, out.startsWith("Your license expired on"));
    }
}

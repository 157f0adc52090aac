package org.galteza.graph;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.galteza.graph.math.DataCurve;
import org.galteza.graph.output.PDFOutput;
import org.galteza.graph.output.PNGOutput;
import org.galteza.pdf.PDF;
import org.galteza.report.ReportParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class GraphTest {

    /** Graphs are made the way the product makes them: once the report generator has started. */
    @BeforeClass
    public static void startReportGenerator() throws Exception {
        ReportParser.getInstance();
    }

    static DataCurve curve(double... y) {
        DataCurve c = new DataCurve();
        for (int i = 0; i < y.length; i++)
            c.set(i, y[i]);
        return c;
    }

    static Graph[] graphs() {
        PieGraph pie = new PieGraph();
        pie.set("Apples", 10);
        pie.set("Pears", 20);
        BarGraph bar = new BarGraph();
        bar.set("North", 12);
        bar.set("South", 30);
        bar.setColor("South", Color.red);
        TowerBarGraph tower = new TowerBarGraph();
        tower.set("Q1", "Ta", 3);
        tower.set("Q1", "Tb", 4);
        MultiBarGraph multi = new MultiBarGraph();
        multi.set("Q2", "Ma", 5);
        multi.set("Q2", "Mb", 1);
        DepthBarGraph depth = new DepthBarGraph();
        depth.set("Q3", "Da", 3);
        depth.optionXRotation(20);
        FloatingBarGraph floating = new FloatingBarGraph();
        floating.set("Mon", 1, 3, 5);
        LineGraph line = new LineGraph();
        line.setCurve("Sales", curve(1, 3, 2), Color.blue);
        line.optionDisplayKey(Graph.KEY_BOXED_BOTTOM + LineGraph.KEY_SHOW_MARKERS);
        AreaGraph area = new AreaGraph();
        area.setCurve("Costs", curve(2, 1, 4), Color.orange);
        Graph[] all = { pie, bar, tower, multi, depth, floating, line, area };
        for (int i = 0; i < all.length; i++)
            all[i].optionTitle("Graph" + i);
        return all;
    }

    @Test
    public void everyGraphTypeIsDrawnOnAPdfPage() throws Exception {
        PDF pdf = new PDF();
        Graph[] all = graphs();
        for (int i = 0; i < all.length; i++)
            new PDFOutput(pdf.newPage(400, 300), 20, 20, 380, 280).render(all[i]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDFTextStripper s = new PDFTextStripper();
            String[][] expected = { { "Apples", "Pears" }, { "North", "South", "30" }, { "Q1", "7" }, { "Q2", "5" },
                                    { "Q3" }, { "Mon" }, { "Sales", "3" }, { "Costs", "4" } };
            for (int i = 0; i < expected.length; i++) {
                s.setStartPage(i + 1);
                s.setEndPage(i + 1);
                String t = s.getText(doc);
                assertTrue(t, t.contains("Graph" + i));
                for (String e : expected[i])
                    assertTrue(e + " on page " + (i + 1) + ": " + t, t.contains(e));
            }
        }
    }

    @Test
    public void barGraphIsWrittenAsAPng() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PNGOutput(400, 300, out).render(graphs()[1]);
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(400, im.getWidth());
        assertEquals(300, im.getHeight());
        int red = 0;
        for (int x = 0; x < 400; x += 4)
            for (int y = 0; y < 300; y += 4)
                if ((im.getRGB(x, y) & 0xffffff) == 0xff0000)
                    red++;
        assertTrue("the red bar shows", red > 100);
    }

    /** Makes a graph in a JVM where nothing has licensed graphs. */
    public static void main(String[] args) {
        try {
            new PieGraph();
            System.out.print("made");
        } catch (Error e) {
            System.out.print(e.getMessage());
        }
    }

    @Test
    public void withoutALicenceNoGraphIsMade() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                       GraphTest.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        assertTrue(out, out.startsWith("Your license expired on"));
    }
}

package org.galteza.pdf2.viewer;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFParser;
import org.junit.Test;

/**
 * The viewer, started as a user starts it, under a (virtual) display.
 */
public class ViewerTest {

    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container)child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void helpPrintsTheUsage() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            PDFViewer.main(new String[] { "-help" });
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().startsWith("Usage: java org.galteza.pdf2.viewer.PDFViewer"));
    }

    @Test
    public void windowMenusAndScreensOnAnEmptyDocument() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        PDFViewer[] viewer = new PDFViewer[1];
        SwingUtilities.invokeAndWait(() -> {
            viewer[0] = PDFViewer.newPDFViewer();
            viewer[0].loadPDF(new PDF(), "Empty");
        });
        JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(viewer[0]);
        try {
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> {
                JMenuBar bar = frame.getJMenuBar();
                assertEquals("File", bar.getMenu(0).getText());
                assertEquals("Tools", bar.getMenu(1).getText());
                JInternalFrame document = find(viewer[0], JDesktopPane.class).getAllFrames()[0];
                assertEquals("Empty", document.getTitle());
                JTabbedPane tabs = find(document, JTabbedPane.class);
                assertEquals("Bookmarks", tabs.getTitleAt(0));
                tabs.setSelectedIndex(1);
                assertTrue(tabs.getSelectedComponent() instanceof ThumbsPanel);
                assertEquals(0, find(document, PDFViewport.class).getPageNumber());
            });
            // The dialogs are modal: open each, find it, close it
            PDFViewport viewport = find(viewer[0], PDFViewport.class);
            SwingUtilities.invokeLater(() -> new PasswordDialog(frame, new File("locked.pdf")));
            closeDialog("Password", JPasswordField.class);
            SwingUtilities.invokeLater(() -> new TiffDialog(frame, viewport, true));
            closeDialog(null, javax.swing.JComboBox.class);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private static void closeDialog(String title, Class<?> holding) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && (title == null || title.equals(((Dialog)w).getTitle()))) {
                    assertNotNull(find(w, holding));
                    SwingUtilities.invokeAndWait(w::dispose);
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog " + title);
    }

    @Test
    public void tiffOfTheDocumentTellsTheObservers() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        PDFViewport viewport = new PDFViewport();
        viewport.setDocument(new PDF());
        boolean[] complete = new boolean[1];
        viewport.addObserver(new PDFViewport.ViewportObserver() {
            public void viewportChanged(double x, double y) { }
            public void writeAsTIFFComplete() { complete[0] = true; }
        });
        viewport.writeAsTIFF(new ByteArrayOutputStream(), 72, PDFParser.BLACKANDWHITE);
        assertTrue(complete[0]);
    }

    /** Run in its own JVM by {@link #openingAFileStopsInTheReader}: starts the viewer on a file and reports the event thread. */
    public static void main(String[] args) throws Exception {
        PDFViewer.main(args);
        Thread.sleep(3000);
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getName().startsWith("AWT-EventQueue"))
                for (StackTraceElement s : e.getValue()) System.out.println(s);
        }
        System.exit(0);
    }

    @Test
    public void openingAFileStopsInTheReader() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("doc", ".pdf");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4\ntrailer\n<< /Size 1 >>\n%%EOF\n".getBytes("ISO-8859-1"));
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                       ViewerTest.class.getName(), file.getPath()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The reader runs on the event thread, and its search for the blank end-of-file marker never ends
        assertTrue(out, out.contains("PDFReader.readRevisions") && out.contains("org.galteza.pdf2.viewer.PDFViewer$"));
    }
}

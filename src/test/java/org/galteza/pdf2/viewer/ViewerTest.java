/*
 * Drives the Swing viewer end to end: PDFViewer.main with -help, a viewer window loaded with an
 * empty PDF whose menus, desktop frame, tabs and two modal dialogs are checked, the viewport's
 * TIFF export, and the error dialog for a malformed file. Every test but the first is skipped, not
 * failed, when there is no display. Swing objects are built and read inside invokeAndWait so the
 * event thread handles them. Meanwhile the test thread uses closeDialog to poll Window.getWindows,
 * then find, check and dispose each dialog that would otherwise stay open.
 */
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

    /**
     * Depth-first search below c for the first component of the given type, testing each child
     * before its own children; c itself is never tested, and null comes back when nothing matches.
     */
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
        // System.err is swapped for a buffer and put back in finally, so the usage text can be
        // read and later tests print normally even if main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            PDFViewer.main(new String[] { "-help" });
        } finally {
            System.setErr(err);
        }
        // The captured text is the failure message, so a mismatch shows what was actually printed.
        assertTrue(out.toString(), out.toString().startsWith("Usage: java org.galteza.pdf2.viewer.PDFViewer"));
    }

    @Test
    public void windowMenusAndScreensOnAnEmptyDocument() throws Exception {
        // assumeFalse turns a headless run into a skipped test rather than a failure.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // A one-element array lets the lambda below hand its result out, since a lambda may only
        // capture effectively final locals.
        PDFViewer[] viewer = new PDFViewer[1];
        SwingUtilities.invokeAndWait(() -> {
            viewer[0] = PDFViewer.newPDFViewer();
            viewer[0].loadPDF(new PDF(), "Empty");
        });
        JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(viewer[0]);
        try {
            // An empty task queued behind whatever building and loading posted waits for those to
            // run, so the checks below see the finished window.
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> {
                JMenuBar bar = frame.getJMenuBar();
                assertEquals("File", bar.getMenu(0).getText());
                assertEquals("Tools", bar.getMenu(1).getText());
                // The empty document is the desktop's first internal frame; its tab pane has
                // bookmarks at index 0 and thumbnails at index 1.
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
            // Posted with invokeLater because showing a modal dialog blocks the calling code until
            // the dialog closes; the test thread has to stay free to find and dispose it.
            SwingUtilities.invokeLater(() -> new PasswordDialog(frame, new File("locked.pdf")));
            closeDialog("Password", JPasswordField.class);
            SwingUtilities.invokeLater(() -> new TiffDialog(frame, viewport, true));
            // A null title matches whichever dialog is showing, so the TIFF dialog is recognised
            // by its combo box alone.
            closeDialog(null, javax.swing.JComboBox.class);
        } finally {
            // Disposing in finally, on the event thread, closes the frame even when an assertion
            // above failed.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 seconds), for a showing dialog with the given
     * title, or any dialog when title is null. The first match must hold a component of the given
     * type and be exactly its preferred size; it is then disposed on the event thread and that
     * component returned, still readable after disposal.
     */
    private static <T> T closeDialog(String title, Class<T> holding) throws Exception {
        for (int tries = 0; tries < 300; tries++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && (title == null || title.equals(((Dialog)w).getTitle()))) {
                    T found = find(w, holding);
                    assertNotNull(found);
                    assertEquals("packed while shown", w.getPreferredSize(), w.getSize());
                    SwingUtilities.invokeAndWait(w::dispose);
                    return found;
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only satisfies the compiler.
        fail("no dialog " + title);
        return null;
    }

    @Test
    public void tiffOfTheDocumentTellsTheObservers() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        PDFViewport viewport = new PDFViewport();
        viewport.setDocument(new PDF());
        // An array slot rather than a local, so the anonymous observer can set it.
        boolean[] complete = new boolean[1];
        viewport.addObserver(new PDFViewport.ViewportObserver() {
            public void viewportChanged(double x, double y) { }
            public void writeAsTIFFComplete() { complete[0] = true; }
        });
        // The flag is read straight after this call, so the test needs writeAsTIFF to notify its
        // observers before it returns.
        viewport.writeAsTIFF(new ByteArrayOutputStream(), 72, PDFParser.BLACKANDWHITE);
        assertTrue(complete[0]);
    }

    @Test
    public void openingAFileShowsTheReadersError() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // deleteOnExit removes the temporary file when the JVM ends, whether or not the test
        // passes.
        File file = File.createTempFile("doc", ".pdf");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 writes each character as exactly one byte, so the file holds this text
            // unchanged.
            out.write("%PDF-1.4\ntrailer\n<< /Size 1 >>\n%%EOF\n".getBytes("ISO-8859-1"));
        }
        PDFViewer[] viewer = new PDFViewer[1];
        SwingUtilities.invokeAndWait(() -> viewer[0] = PDFViewer.newPDFViewer());
        try {
            // Called from the test thread; closeDialog then waits up to 30 seconds for the error
            // dialog that follows.
            viewer[0].loadPDF(file);
            // The reader's search for the blank end-of-file marker ends in an error; the window
            // shows it and goes on answering (the dialog is found and closed on the event thread)
            javax.swing.JTextArea trace = closeDialog("Open Document Error", javax.swing.JTextArea.class);
            // The dialog's text area holds the exception trace, so the exception class name must
            // appear in it.
            assertTrue(trace.getText(), trace.getText().contains("ArrayIndexOutOfBoundsException"));
        } finally {
            SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(viewer[0])::dispose);
        }
    }
}

package org.galteza.report;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServletTest {
    static Server server;
    /**
     * Filled in by start once the real port is known.
     */
    static String base;

    /** A page that answers with report XML. */
    public static class ReportPage extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/xml");
            resp.getWriter().write("<report><head><meta name=\"HTTP-X-Report\" value=\"made\"/></head>"
                + "<body size=\"a4\"><p>Served report</p></body></report>");
        }
    }

    /** A proxy over the report page of this server. */
    public static class Proxy extends PDFProxyServlet {
        public String getProxyURL(HttpServletRequest request, HttpServletResponse response) {
            return base + "/xml";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ReportPage()), "/xml");
        context.addServlet(new ServletHolder(new ReportPage()), "/pdf/report");
        // Only REQUEST dispatches pass through the filter; forwards and includes bypass it.
        context.addFilter(new FilterHolder(new PDFFilter()), "/pdf/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Proxy()), "/proxy");
        server.setHandler(context);
        server.start();
        // The bound port is only known after start, so it is read back from the first connector
        // here.
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void filterTurnsTheXmlAnswerIntoAPdf() throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(base + "/pdf/report").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("application/pdf", c.getContentType());
        // The report's HTTP-X-Report meta entry comes back as an X-Report response header.
        assertEquals("made", c.getHeaderField("X-Report"));
        try (InputStream in = c.getInputStream(); PDDocument doc = Loader.loadPDF(in.readAllBytes())) {
            assertTrue(ReportTest.text(doc).contains("Served report"));
        }
    }

    @Test
    public void proxyStopsWhereItsRequestWriterHasNoProtocolText() throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(base + "/proxy").openConnection();
        // For an error status the body is read from getErrorStream, since getInputStream throws on
        // such a response.
        assertEquals(500, c.getResponseCode());
        String error = new String(c.getErrorStream().readAllBytes(), "UTF-8");
        assertTrue(error, error.contains("MalformedURLException"));
    }
}

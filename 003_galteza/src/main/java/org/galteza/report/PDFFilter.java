package org.galteza.report;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.pdf.PDF;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A servlet Filter that turns the report XML written by the servlet or page it wraps into
 * a PDF. Answers other than a 2xx with a body are passed on unchanged. Init parameters:
 * <code>license</code> (the licence key) and <code>org.xml.sax.driver</code> (the SAX parser).
 */
public class PDFFilter implements Filter {
    private FilterConfig config;

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        // The license key is optional and is set only when the init parameter exists.
        String key = config.getInitParameter("license");
        if (key != null) {
            ReportParser.setLicenseKey(key);
        }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)resp;
        CapturingResponseWrapper wrapper = new CapturingResponseWrapper(this, response);
        chain.doFilter(request, wrapper);
        String body = wrapper.getString();
        if (wrapper.getStatus() < 200 || wrapper.getStatus() > 299 || wrapper.getStatus() == 204) {
            response.getWriter().write(body);
            return;
        }
        InputSource input = new InputSource(new StringReader(body));
        input.setSystemId(request.getRequestURL().toString());
        PDF pdf;
        try {
            ReportParser parser = ReportParser.getInstance(config.getInitParameter("org.xml.sax.driver"));
            parser.setMetaHandler(new PDFFilterMetaTagHandler(this, request, response, this));
            pdf = parser.parse(input);
        } catch (SAXException ex) {
            // A wrapped cause is unwrapped so the servlet error shows the real failure.
            throw new ServletException(ex.getException() != null ? ex.getException() : ex);
        }
        response.setContentType("application/pdf");
        pdf.render(response.getOutputStream());
    }

    public void destroy() {
    }

    /**
     * Apply a meta tag of the report to the response: <code>HTTP-</code> names set headers,
     * <code>Servlet-FileName</code> the file name to save as, <code>Servlet-Cache</code> how
     * long the answer may be kept.
     */
    public void metaTag(HttpServletRequest request, HttpServletResponse response, String name, String value) throws ServletException, IOException {
        if (name.toUpperCase().startsWith("HTTP-")) {
            response.setHeader(name.substring(5), value);
        } else if (name.equalsIgnoreCase("Servlet-FileName")) {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + value + "\"");
        } else if (name.equalsIgnoreCase("Servlet-Cache")) {
            response.setHeader("Cache-Control", "max-age=" + PDFProxyServlet.cacheSeconds(value));
        }
    }
}

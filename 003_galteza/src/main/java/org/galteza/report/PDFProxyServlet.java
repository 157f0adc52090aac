package org.galteza.report;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.pdf.PDF;
import org.galteza.util.HttpProxyServlet;
import org.galteza.util.HttpRequestReader;
import org.galteza.util.HttpRequestWriter;
import org.galteza.util.HttpResponseReader;
import org.galteza.util.HttpResponseWriter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A Proxy superclass for serving PDFs.
 * Rather than overriding the function <code>getRequest()</code>,
 * you override <code>getProxyURL()</code>, and then every successful response
 * (other than 204) is parsed, rendered as a PDF and returned.
 */
public abstract class PDFProxyServlet
extends HttpProxyServlet implements ErrorHandler
{
	public void init() throws ServletException {
		super.init();		
		// The license key is optional and is set only when the init parameter exists.
		String key = ((GenericServlet)this).getServletConfig().getInitParameter("license");
		if(key != null) {
			ReportParser.setLicenseKey(key);
		}
	}

	/**
	 * Find an actual URL to process, given a servlet request, or return
	 * null if no request should be made
	 */
	public abstract String getProxyURL(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	public HttpRequestWriter getRequest(HttpRequestReader client, HttpServletResponse response) throws ServletException, IOException {
		HttpRequestWriter request = null;
		String url = getProxyURL(client.getUnderlyingRequest(), response);
		if(url!=null) {
			request = new HttpRequestWriter(client);
			request.setURL(url);
			// With no Accept-Encoding header, the upstream body is sent uncompressed to the XML
			// parser.
			request.clearHeader("Accept-Encoding");
		}
		return request;
	}

	public HttpResponseWriter getResponse(HttpResponseReader rsp) throws ServletException, IOException {
		HttpResponseWriter response = null;
        // Non-2xx responses and 204 (which has no body) are passed through unchanged; every other
        // response is parsed as a report.
        if(rsp.getStatus()<200||rsp.getStatus()>299||rsp.getStatus()==204) {
			response = new HttpResponseWriter(rsp);
		} else {
			response = new HttpResponseWriter();
			response.setStatus(rsp.getStatus(),rsp.getStatusMessage());
			response.setHeader("Content-Type","application/pdf");
			InputSource input = new InputSource();
			input.setByteStream(rsp.getInputStream());
			input.setSystemId(rsp.getURL());
			PDF pdf = null;
			try {
				ReportParser parser = ReportParser.getInstance(((GenericServlet)this).getServletConfig().getInitParameter("org.xml.sax.driver"));
				initParser(parser);
				parser.setMetaHandler(new PDFProxyMetaTagHandler(this,rsp,response,this));
				pdf = parser.parse(input);
			} catch(SAXException ex) {
				// A wrapped cause is unwrapped so the servlet error shows the real failure.
				if(ex.getException()!=null) {
					throw new ServletException(ex.getException());
				} else {
					throw new ServletException(ex);
				}
			}
			pdf.render(response.getOutputStream());
		}
		return response;
	}
					
	/**
	 * Pick up any meta tags that have a name that starts with <code>HTTP-</code>, and
	 * apply them as HTTP headers.
	 */
	public void metaTag(HttpResponseReader response, HttpResponseWriter responseout, String name, String value) throws ServletException, IOException { 
		// Prefix match ignores case; the prefix is removed, so "HTTP-Expires" sets "Expires".
		if(name.toUpperCase().startsWith("HTTP-")) {
			responseout.setHeader(name.substring(5),value);
		} else if(name.equalsIgnoreCase("Servlet-FileName")) {
			responseout.setHeader("Content-Disposition","attachment; filename=\""+value+"\"");
		} else if(name.equalsIgnoreCase("Servlet-Cache")) {
			int ttl = cacheSeconds(value);
			// The same max-age is written to both headers.
			responseout.setHeader("X-Proxy-Cache-Control","max-age="+ttl);
			responseout.setHeader("Cache-Control","max-age="+ttl);
		}
	}

	/**
	 * A duration made of number+unit parts, d/h/m/s: "1h30m" gives 3600+1800=5400. A trailing
	 * bare number counts as seconds, so "90" gives 90. Any part that fails to parse makes the
	 * whole value 0.
	 */
	static int cacheSeconds(String value) {
		int i=0, p=0, ttl=0;
		int[] td = new int[] { 86400, 3600, 60, 1 };
		if(value.length()>0 && Character.isDigit(value.charAt(value.length()-1)))
			value += "s";
		try {
			for(;p<value.length();p++) {
				int xp = "dhms".indexOf(value.charAt(p));
				if(xp>=0) {
					ttl += td[xp] * Integer.parseInt(value.substring(i,p)); i=p+1;
				}
			}
		} catch(NumberFormatException e) {
			ttl = 0;
		}
		return ttl;
	}

	/**
	 * Called before parsing starts, so any parser setup specific to a servlet can be done
	 */
	public void initParser(ReportParser parser) {}

	/**
	 * Warnings are rethrown too, so any warning stops the parse; the location is printed only when
	 * a line number is known.
	 */
	public void warning(SAXParseException exception) throws SAXException {
		System.err.println("PDF WARNING"+
			(exception.getLineNumber()<0 ? "" : " AT "+exception.getSystemId()+" line "+exception.getLineNumber())+
			": "+exception.getMessage());
		throw exception;
	}

	public void error(SAXParseException exception) throws SAXException {
		System.err.println("PDF ERROR"+
			(exception.getLineNumber()<0 ? "" : " AT "+exception.getSystemId()+" line "+exception.getLineNumber())+
			": "+exception.getMessage());
		throw exception; 
	}
	
	public void fatalError(SAXParseException exception) throws SAXException {
		System.err.println("PDF FATAL ERROR"+
			(exception.getLineNumber()<0 ? "" : " AT "+exception.getSystemId()+" line "+exception.getLineNumber())+
			": "+exception.getMessage());
		throw exception; 
	}
}

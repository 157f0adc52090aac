package org.galteza.report;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.pdf2.PDF;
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
  * A proxy Servlet that forwards the request to the URL chosen by {@link #getProxyURL},
  * parses the successful response with a {@link ReportParser} and returns it rendered as a PDF.
  * It also acts as a SAX ErrorHandler.
  */

public abstract class PDFProxyServlet extends HttpProxyServlet implements ErrorHandler {

    private static String[] encodedStrings = {
	decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	, decode(prepare(""))
	};

    /**
      * Invoked once, sets the {@link ReportParser#setLicenseKey} if one exists
      */
    public void init() throws ServletException {
	super.init();
        String key = (String) getServletConfig().getInitParameter(encodedStrings[0]);
	if (key != null)
            ReportParser.setLicenseKey(key);
    }

    /**
      * A callback that implementing classes override to decide the target of the
      * proxy request.
      * @param request the original request from the caller
      * @param response the response to the caller
      * @return the URL to fetch the data from, or null if no request should be made
      */
    public abstract String getProxyURL(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    /**
      * This method is invoked immediately before the document is parsed to
      * configure the ReportParser. The default implementation does nothing,
      * but subclasses can use this method to configure the parser.
      */
    public void initParser(ReportParser parser) {
    }

    /**
      * Builds the request to the URL returned by {@link #getProxyURL}, or returns
      * null if that URL is null. Overridden from HttpProxyServlet
      */
    public HttpRequestWriter getRequest(HttpRequestReader request, HttpServletResponse response) throws ServletException, IOException {
	HttpRequestWriter target = null;
	String url = getProxyURL((HttpServletRequest)request.getUnderlyingRequest(), response);
	if (url != null) {
	    target = new HttpRequestWriter(request);
	    target.setURL(url);
	    target.clearHeader(encodedStrings[5]);
	}
	return target;
    }

    private class MetaCallback implements MetaHandler {
	private HttpResponseReader reader;
	private HttpResponseWriter writer;
	private PDFProxyServlet servlet;
	public MetaCallback(HttpResponseReader reader, HttpResponseWriter writer, PDFProxyServlet servlet) {
	    this.reader = reader;
	    this.writer = writer;
	    this.servlet = servlet;
	}
	public void handleMetaTag(String name, String value) throws SAXException {
            try {
	        servlet.metaTag(reader, writer, name, value);
	    } catch (Exception e) {
		throw new SAXException(e);
	    }
        }
    }

    /**
      * Parses a successful response as a report, renders it as a PDF and returns
      * the output. Other responses are passed through unchanged. Overridden
      * from HttpProxyServlet
      */
    public HttpResponseWriter getResponse(HttpResponseReader reader) throws ServletException, IOException {
	HttpResponseWriter response = null;
	if (reader.getStatus() >= HttpURLConnection.HTTP_OK  && reader.getStatus() <= 299 && reader.getStatus() != HttpURLConnection.HTTP_NO_CONTENT) {
	    response = new HttpResponseWriter();
	    response.setStatus(reader.getStatus(), reader.getStatusMessage());
	    response.setHeader(encodedStrings[8], encodedStrings[7]); 
	    InputSource source = new InputSource();
	    source.setByteStream(reader.getInputStream());
	    source.setSystemId(reader.getURL());
	    PDF pdf = null;
	    try {
		ReportParser parser = ReportParser.getInstance(getServletConfig().getInitParameter(encodedStrings[6]));
		initParser(parser);
		parser.setMetaHandler(new MetaCallback(reader,response,this));
		pdf = parser.parse(source);
	    } catch (SAXException e) {
		if (e.getException() != null) {
		    throw new ServletException(e.getException());
		} else {
		    throw new ServletException(e);
		}
	    }
	    pdf.render(response.getOutputStream());
	} else {
	    response = new HttpResponseWriter(reader);
	}
	return response;
    }

    /**
      * This method is invoked each time a meta tag is encountered in the document,
      * and may set headers on the response accordingly.
      * @param request the HttpResponseReader that resulted in this report being generated
      * @param response the HttpResponseWriter to write the result to
      * @param name the tag name
      * @param value the value of the tag
      */
    public void metaTag(HttpResponseReader request, HttpResponseWriter response, String name, String value) throws ServletException, IOException {
        if (name.toUpperCase().startsWith(encodedStrings[10]))
            response.setHeader(name.substring(5), value);
        else if (name.equalsIgnoreCase(encodedStrings[9]))
	    response.setHeader(encodedStrings[13], encodedStrings[11] + value + "");
        else if (name.equalsIgnoreCase(encodedStrings[17])) {
	    int[] digits = {};
	    String input = value;
	    int score = 0, start = 0;
	    if (input.length() > 0 && Character.isDigit(input.charAt(input.length() - 1)))
		input += "";
	    try { /* In case of bad data */
	        for(int i=0;i<input.length();i++) {
		    int j = encodedStrings[16].indexOf(input.charAt(i));
		    if (j >= 0) {
			score += Integer.parseInt(input.substring(start,i)) * digits[j];
			start = i + 1;
		    }
		}
	    } catch (NumberFormatException e) {
		score = 0;
	    }
	    response.setHeader(encodedStrings[12], encodedStrings[14] + score);
	    response.setHeader(encodedStrings[15], encodedStrings[14] + score);
	}
    }


    /**
      * Prints the warning to standard error and rethrows it.
      */
    public void warning(SAXParseException e) throws SAXException {
	System.err.println(encodedStrings[18] + (e.getLineNumber() >= 0 ? encodedStrings[4]+e.getSystemId()+encodedStrings[1]+e.getLineNumber() : "") + encodedStrings[3] + e.getMessage());
	throw e;
    }
    /**
      * Prints the error to standard error and rethrows it.
      */
    public void error(SAXParseException e) throws SAXException {
	System.err.println(encodedStrings[19] + (e.getLineNumber() >= 0 ? encodedStrings[4]+e.getSystemId()+encodedStrings[1]+e.getLineNumber() : "") + encodedStrings[3] + e.getMessage());
	throw e;
    }
    /**
      * Prints the fatal error to standard error and rethrows it.
      */
    public void fatalError(SAXParseException e) throws SAXException {
	System.err.println(encodedStrings[2] + (e.getLineNumber() >= 0 ? encodedStrings[4]+e.getSystemId()+encodedStrings[1]+e.getLineNumber() : "") + encodedStrings[3] + e.getMessage());
	throw e;
    }

    /**
      * Converts the string to characters, xor'ing the first character with 6
      * when the string is shorter than two characters.
      */
    private static char[] prepare(String s) {
	char[] chars = s.toCharArray();
	if (chars.length == 1)
            chars[0] ^= 6;
	return chars;
    }
    /**
      * Xors each character with a key that repeats every five characters.
      */
    private static String decode(char[] s) {
        char[] chars = s;
	for(int i=0;i<chars.length;i++)
            chars[i] ^= ((i % 5) == 0 ? 0x0000003C : (i % 5) == 1 ? 0x0000001E : (i % 5) == 2 ? 0x00000056 : (i % 5) == 3 ? 0x0000006C : 0x00000006);
        return new String(chars).intern();
    }
}

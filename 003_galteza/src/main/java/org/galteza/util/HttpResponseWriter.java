package org.galteza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A basic HTTP response, composed in memory and then written
 * to an <code>HttpServletResponse</code> or an <code>OutputStream</code>.
 *
 */
public class HttpResponseWriter {

	/**
	 * Keys always pass through formatHeaderName, so lookups ignore case. Each value is a List, to
	 * allow headers that repeat.
	 */
	private Map headers = new HashMap();
	/**
	 * The pattern has no zone field, so formatted dates get " GMT" appended by the callers.
	 */
	private static final DateFormat RFC1123_DATE_FORMAT;

	/**
	 * The whole body is held in memory until writeTo, where its size becomes Content-Length.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer = null;
	/**
	 * 0 means no body accessor has been handed out yet. After that it is MODE_WRITER or
	 * MODE_STREAM, and resetBuffer returns it to 0.
	 */
	private int outputState;
	private int status;
	private static final int MODE_WRITER = 1;
	private static final int MODE_STREAM = 2;
	private Locale locale;
	private String charset;
	private String statusMessage;
	/**
	 * While true, setLocale chooses the charset. It becomes false once a Content-Type with
	 * charset= is set, or a writer is created.
	 */
	private boolean autoCharset = true;
	/**
	 * Keyed by Locale.toString() (e.g. "zh_TW") or by language alone (e.g. "zh").
	 */
	private static final Map localeCharsets = new HashMap();
	/**
	 * Keyed by the status code as a decimal string, e.g. "404".
	 */
	private static final Map statusMessages = new HashMap();

	static {
		RFC1123_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",Locale.US);
		RFC1123_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		localeCharsets.put("ar","ISO-8859-6");
		localeCharsets.put("be","ISO-8859-5");
		localeCharsets.put("bg","ISO-8859-5");
		localeCharsets.put("ca","ISO-8859-1");
		localeCharsets.put("cs","ISO-8859-2");
		localeCharsets.put("da","ISO-8859-1");
		localeCharsets.put("de","ISO-8859-1");
		localeCharsets.put("el","ISO-8859-7");
		localeCharsets.put("en","ISO-8859-1");
		localeCharsets.put("es","ISO-8859-1");
		localeCharsets.put("et","ISO-8859-1");
		localeCharsets.put("fi","ISO-8859-1");
		localeCharsets.put("fr","ISO-8859-1");
		localeCharsets.put("hr","ISO-8859-2");
		localeCharsets.put("hu","ISO-8859-2");
		localeCharsets.put("is","ISO-8859-1");
		localeCharsets.put("it","ISO-8859-1");
		localeCharsets.put("iw","ISO-8859-8");
		localeCharsets.put("ja","Shift_JIS");
		localeCharsets.put("ko","EUC-KR");
		localeCharsets.put("lt","ISO-8859-2");
		localeCharsets.put("lv","ISO-8859-2");
		localeCharsets.put("mk","ISO-8859-5");
		localeCharsets.put("nl","ISO-8859-1");
		localeCharsets.put("no","ISO-8859-1");
		localeCharsets.put("pl","ISO-8859-2");
		localeCharsets.put("pt","ISO-8859-1");
		localeCharsets.put("ro","ISO-8859-2");
		localeCharsets.put("ru","ISO-8859-5");
		localeCharsets.put("sh","ISO-8859-5");
		localeCharsets.put("sk","ISO-8859-2");
		localeCharsets.put("sl","ISO-8859-2");
		localeCharsets.put("sq","ISO-8859-2");
		localeCharsets.put("sr","ISO-8859-5");
		localeCharsets.put("sv","ISO-8859-1");
		localeCharsets.put("tr","ISO-8859-9");
		localeCharsets.put("uk","ISO-8859-5");
		localeCharsets.put("zh","GB2312");
		localeCharsets.put("zh_TW","Big5");

		statusMessages.put("100","Continue");
		statusMessages.put("101","Switching Protocols");
		statusMessages.put("102","Processing");

		statusMessages.put("200","OK");
		statusMessages.put("201","Created");
		statusMessages.put("202","Accepted");
		statusMessages.put("203","Non-Authoritative Information");
		statusMessages.put("204","No Content");
	    statusMessages.put("205","Reset Content");
		statusMessages.put("206","Partial Content");
		statusMessages.put("207","Multi-Status");

		statusMessages.put("300","Multiple Choices");
		statusMessages.put("301","Moved Permanently");
		statusMessages.put("302","Found");
		statusMessages.put("303","See Other");
		statusMessages.put("304","Not Modified");
		statusMessages.put("305","Use Proxy");
		statusMessages.put("307","Temporary Redirect");

		statusMessages.put("400","Bad Request");
		statusMessages.put("401","Unauthorized");
		statusMessages.put("402","Payment Required");
		statusMessages.put("403","Forbidden");
		statusMessages.put("404","Not Found");
		statusMessages.put("405","Method Not Allowed");
		statusMessages.put("406","Not Acceptable");
		statusMessages.put("407","Proxy Authentication Required");
		statusMessages.put("408","Request Timeout");
		statusMessages.put("409","Conflict");
		statusMessages.put("410","Gone");
		statusMessages.put("411","Length Required");
		statusMessages.put("412","Precondition Failed");
		statusMessages.put("413","Request Entity Too Large");
		statusMessages.put("414","Request-URI Too Long");
		statusMessages.put("415","Unsupported Media Type");
		statusMessages.put("416","Requested Range Not Satisfiable");
		statusMessages.put("417","Expectation Failed");
		statusMessages.put("422","Unprocessable Entity");
		statusMessages.put("423","Locked");
		statusMessages.put("424","Failed Dependency");

		statusMessages.put("500","Internal Server Error");
		statusMessages.put("501","Not Implemented");
		statusMessages.put("502","Bad Gateway");
		statusMessages.put("503","Service Unavailable");
		statusMessages.put("504","Gateway Timeout");
		statusMessages.put("505","HTTP Version Not Supported");
		statusMessages.put("507","Insufficient Storage");
	}

	/**
	 * Create a new empty response using the default locale
	 */
	public HttpResponseWriter() {
		// setLocale runs first so that charset is never null. The status starts as 200 "OK".
		setLocale(Locale.getDefault());
		setStatus(200);
	}

	/**
	 * Create a new response copying the status, headers and
	 * body of a response received by an HttpRequestWriter.
	 */
	public HttpResponseWriter(HttpResponseReader in) throws IOException {
		// Headers are copied through addHeader, so names are normalised. addHeader does not read
		// charset= from Content-Type, so for a text body the copied Content-Type is set again to
		// adopt its charset.
		this();
		setStatus(in.getStatus(), in.getStatusMessage());
		for (Iterator i = in.getHeaderNames(); i.hasNext(); ) {
			String name = (String)i.next();
			for (Iterator j = in.getHeaders(name); j.hasNext(); ) {
				addHeader(name, (String)j.next());
			}
		}
		// Text bodies are copied line by line through the writer. println uses the platform line
		// separator, so line endings can change. Anything else is copied byte for byte.
		if (in.getContentType().startsWith("text/")) {
			if (containsHeader("Content-Type")) setHeader("Content-Type", getHeader("Content-Type"));
			BufferedReader brdr = in.getReader();
			PrintWriter pwtr = getWriter();
			String line; 
			while ((line = brdr.readLine())!=null) {
				pwtr.println(line);
			}
		}
		else {
			InputStream istr = in.getInputStream();
			OutputStream ostr = getOutputStream();
			// The buffer is at least 8192 bytes, or larger if more is already available.
			byte[] b = new byte[Math.max(istr.available(), 8192)];
			int c;
			while ((c=istr.read(b))>0) {
				ostr.write(b,0,c);
			}
		}
	}
    
	/**
	 * Headers are case-insensitive, so we coerce them  
	 * into standard format
	 */
	private String formatHeaderName(String key) {
		// Example: "x-FORWARDED-for" becomes "X-Forwarded-For". An empty name throws
		// StringIndexOutOfBoundsException. The loop stops before the last character, so a trailing
		// '-' never indexes past the end.
		StringBuffer sb = new StringBuffer(key.toLowerCase());
		sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
		for (int i=1;i<sb.length()-1;) {
			if (sb.charAt(i++)=='-') {
				sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
			}
		}
		return sb.toString();
	}

	// =============================================================
	// Methods modelled on HttpServletResponse
	// =============================================================
	
	/**
	 * Set the specified header name. If the header name already
	 * exists, overrides the previous value.
	 */
	public void setHeader(String key, String val) {
		// This replaces every earlier value of the header. A charset in a text/ Content-Type is
		// only adopted while no writer exists, because the writer's encoding is already fixed.
		// Once adopted, setLocale no longer changes it.
		key = formatHeaderName(key);
		List tmp = new LinkedList();
		tmp.add(val);
		headers.put(key, tmp);
		if (key.equalsIgnoreCase("Content-Type")) {
			if (val.startsWith("text/") && val.indexOf("charset=")>0) {
				if (outputState!=MODE_WRITER) {
					autoCharset = false;
					charset = val.substring(val.indexOf("charset=")+8);
				}
			}
		}
	}

	/**
	 * Return the value of the specified header. For
	 * multivalued headers, returns the first value
	 */
	public String getHeader(String key) {
		key = formatHeaderName(key);
		if (containsHeader(key)) {
			return (String)((List)headers.get(key)).get(0);
		}
		return null;
	}

	/**
	 * Add the specified header name.
	 */
	public void addHeader(String key, String val) {
		// Unlike setHeader, this does not read a charset from Content-Type.
		key = formatHeaderName(key);
		if (containsHeader(key)) {
			((List)headers.get(key)).add(val);
		}
		else {
			List tmp = new LinkedList();
			tmp.add(val);
			headers.put(key, tmp);
		}
	}

	public void clearHeader(String key) {
		headers.remove(formatHeaderName(key));
	}

	/**
	 * Return true if the specified header is present
	 */
	public boolean containsHeader(String key) {
		return headers.containsKey(formatHeaderName(key));
	}

	/**
	 * Set the specified date header
	 */
	public void setDateHeader(String key, long val) {
		// Produces e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
		setHeader(key, formatDate(new Date(val)) + " GMT");
	}

	/**
	 * Add the specified date header
	 */
	public void addDateHeader(String key, long val) {
		addHeader(key, formatDate(new Date(val)) + " GMT");
	}

	/**
	 * Add the specified int header, by coercing it to a String
	 */
	public void addIntHeader(String key, int val) {
		addHeader(key, "" + val);
	}

	/**
	 * Set the specified int header, by coercing it to a String
	 */
	public void setIntHeader(String key, int val) {
		setHeader(key, "" + val);
	}

	/**
	 * Set the locale for this response. Will then tweak
	 * output charset appopriately, if such a charset can 
	 * be guessed
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		if (autoCharset) {
			// The full locale is tried first, then the language, then ISO-8859-1. Example: zh_TW
			// gives Big5, zh_CN falls back to "zh" and gives GB2312. Nothing changes once
			// autoCharset is false.
			charset = (String)localeCharsets.get(this.locale.toString());
			if (charset==null) {
				charset = (String)localeCharsets.get(this.locale.getLanguage());
			}
			if (charset==null) {
				charset = "ISO-8859-1";
			}
		}
	}

	/**
	 * Return the current locale, either the system default or
	 * the one most recently set
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Add the specified cookie as both a <code>Set-Cookie</code> and
	 * a <code>Set-Cookie2</code> header
	 */
	public void addCookie(Cookie cookie) {
		// Version 0 goes in Set-Cookie and version 1 in Set-Cookie2, built from the same cookie.
		addHeader("Set-Cookie", cookieHeader(cookie, 0));
		addHeader("Set-Cookie2", cookieHeader(cookie, 1));
	}

    /**
     * Add a cookie with the given parameters. Pass a <code>null</code>
     * expiry date for session cookies.
     */
	public void addCookie(String name, String value, String domain, String path, java.util.Date expires, boolean secure) {
		// The expiry becomes a max age in whole seconds from now. A null expiry gives -1, a
		// session cookie. A date already past gives an age of 0, so the cookie is removed.
		long maxAge = expires==null ? -1 : Math.max(0, (expires.getTime()-System.currentTimeMillis())/1000);
		addHeader("Set-Cookie", formatCookie(name,value,domain,path,maxAge,secure,null,0));
		addHeader("Set-Cookie2", formatCookie(name,value,domain,path,maxAge,secure,null,1));
	}

	private static String formatDate(Date date) {
		synchronized (RFC1123_DATE_FORMAT) {
			return RFC1123_DATE_FORMAT.format(date);
		}
	}

	private String cookieHeader(Cookie cookie, int version) {
		return formatCookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(),
							cookie.getMaxAge(), cookie.getSecure(), cookie.getComment(), version);
	}
	
	/**
	 * Version 0 writes an absolute Expires date, and maxAge 0 becomes a date 10 seconds after the
	 * epoch, in the past. Version 1 writes Max-Age, and a negative age becomes Discard. Example:
	 * version 0 with maxAge 3600 gives Expires one hour from now.
	 */
	private String formatCookie(String name, String value, String domain, String path, long maxAge, boolean secure, String comment, int version) {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		sb.append("=");
		sb.append(value);
		if (version==1) {
			sb.append(";Version=1");
			if (comment!=null) sb.append(";Comment=\"" + comment + "\"");
		}
		if (domain!=null) sb.append(";Domain=" + domain);
		if (maxAge>=0) {
			if (version==0) {
				sb.append(";Expires=");
				if (maxAge==0) {
					sb.append(formatDate(new Date(10000)) + " GMT");
				}
				else {
					sb.append(formatDate(new Date(System.currentTimeMillis()+(maxAge*1000L))) + " GMT");
				}
			}
			else {
				sb.append(";Max-Age=" + maxAge);
			}
		}
		else if (version==1) {
			sb.append(";Discard");
		}
		if (path!=null) sb.append(";Path=\"" + path + "\"");
		if (secure!=false) sb.append(";Secure");
		return sb.toString();
	}

	/**
	 * Return the character encoding of the output stream
	 */
	public String getCharacterEncoding() {
		return charset;
	}

	/**
	 * Set the content type for the response
	 */
	public void setContentType(String val) {
		setHeader("Content-Type", val);
	}

	/**
	 * Set the status for this response
	 */
	public void setStatus(int val) {
		// A code missing from the table gets a null message.
		setStatus(val, (String)statusMessages.get("" + val));
	}
	
	/**
	 * Set the status for this response, and the message to
	 * go with it
	 */
	public void setStatus(int status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	/**
	 * Return a Writer for the response, creating one if necessary.
	 * Once a Writer has been requested the character encoding 
	 * of the response cannot be changed, and attempts to do so
	 * will be ignored
	 */
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		// Once this has run, setHeader ignores charset changes and setLocale skips the charset.
		if (outputState==MODE_STREAM) {
			throw new IllegalStateException("Can't call getWriter() after getOutputStream()");
		}
		outputState = MODE_WRITER;
		if (writer==null) {
			autoCharset = false; // Can't change character set at this point
			// Characters are encoded into the in-memory buffer with the charset current at
			// creation.
			writer = new PrintWriter(new OutputStreamWriter(buffer, charset));
		}
		return writer;
	}

	/**
	 * Return the OutputStream for the response body.
	 */
	public OutputStream getOutputStream() {
		if (outputState==MODE_WRITER) {
			throw new IllegalStateException("Can't call getOutputStream() after getWriter()");
		}
		outputState = MODE_STREAM;
		return buffer;
	}

	// =============================================================
	// Other useful methods
	// =============================================================
	
	/**
	 * Clear the entire response, and return it to its initial state.
	 */
	public void reset() {
		// Headers and status are cleared, but the locale and charset are kept.
		resetBuffer();
		setStatus(200);
		headers.clear();
	}

	/**
	 * Clear the body of the response, and return it to its initial state.
	 * Headers are left untouched.
	 */
	public void resetBuffer() {
		// The old writer is dropped, so a later getWriter builds a new one over the new buffer.
		// autoCharset stays false.
		outputState = 0;
		buffer = new ByteArrayOutputStream();
		writer = null;
	}

	/** 
	 * Called internally to make sure the body, length and type
	 * header all match up just as the client expects
	 */
	private void prepareBody() throws IOException {
		// The writer is flushed before measuring, so buffered characters are counted.
		// Content-Length is always overwritten with the buffer size. Example: "text/plain" becomes
		// "text/plain;charset=ISO-8859-1".
		String ctype;
		if (!containsHeader("Content-Type")) {
			setHeader("Content-Type", "text/html");
		}
		ctype = getHeader("Content-Type");
		if (ctype.startsWith("text/") && ctype.indexOf("charset=")<0) {
				setHeader("Content-Type", ctype+";charset="+charset);
		}
		if (writer!=null) writer.flush();
		buffer.flush();
		setIntHeader("Content-Length", buffer.size());
	}
	
	/**
	 * Write the response to a <code>HttpServletResponse</code>
	 */
	public void writeTo(HttpServletResponse response) throws IOException {
		prepareBody();
		// Error statuses are not set here, because sendError below sets the status itself.
		if (status<400) {
			response.setStatus(status);
		}
		response.setContentType(getHeader("Content-Type"));
		if (getHeader("Content-Type").startsWith("text/")) {
			response.setLocale(locale);
		}
		// Each cookie header is sent separately, because values such as Expires dates contain
		// commas. Other repeated headers are joined into one with ", ".
		for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			if (key.equals("Set-Cookie") || key.equals("Set-Cookie2")) {
				for (Iterator j = ((List)headers.get(key)).iterator(); j.hasNext(); ) {
					response.addHeader(key, (String)j.next());
				}
			}
			else {
				String val = "";
				for (Iterator j = ((List)headers.get(key)).iterator(); j.hasNext(); ) {
					val += (String)j.next();
					if (j.hasNext()) val += ", ";
				}
				response.setHeader(key, val);
			}
		}
		// For errors the buffered body, decoded as ISO-8859-1, becomes the sendError message
		// instead of the body bytes.
		if (status>=400) {
			String errbody = new String(buffer.toByteArray(), "ISO-8859-1");
			response.sendError(status, errbody);
		}
		else {
			buffer.writeTo(response.getOutputStream());
		}
	}

	/**
	 * Write the response to an <code>OutputStream</code>
	 */
	public void writeTo(OutputStream ostr) throws IOException {
		prepareBody();
		try {
			// Always an HTTP/1.0 status line. Content-Type and Content-Length go first;
			// prepareBody has ensured both exist. The other headers follow in HashMap order.
			String fstLine = "HTTP/1.0 " + status + " " + statusMessage + "\r\n";
			ostr.write(fstLine.getBytes("ISO-8859-1"));
			ostr.write(("Content-Type: " + getHeader("Content-Type") + "\r\n").getBytes("ISO-8859-1"));
			ostr.write(("Content-Length: " + getHeader("Content-Length") + "\r\n").getBytes("ISO-8859-1"));
			for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				if (key.equals("Content-Type") || key.equals("Content-Length")) {
					// already written above
				}
				else if (key.equals("Set-Cookie") || key.equals("Set-Cookie2")) {
					for (Iterator j = ((List)headers.get(key)).iterator(); j.hasNext(); ) {
						ostr.write((key + ": " + j.next() + "\r\n").getBytes("ISO-8859-1"));
					}
				}
				else {
					String val = "";
					for (Iterator j = ((List)headers.get(key)).iterator(); j.hasNext(); ) {
						val += (String)j.next();
						if (j.hasNext()) val += ", ";
					}
					ostr.write((key + ": " + val + "\r\n").getBytes("ISO-8859-1"));
				}
			}
			ostr.write("\r\n".getBytes("ISO-8859-1"));
			ostr.write(buffer.toByteArray());
		}
		catch (UnsupportedEncodingException e) {
			// ISO-8859-1 is a charset every Java platform must support.
			throw new InternalError("No ISO-8859-1 Encoding!");
		}
	}

}

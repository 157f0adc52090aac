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
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP Response builder.
 * <p>
 * This class buffers the status, headers and body of an HTTP response, and
 * writes them out to a servlet response or to an output stream.
 *
 */
public class HttpResponseWriter {

	private Map headers = new HashMap();
	private static final DateFormat dateFormat = new SimpleDateFormat(decodeChars(encodeChars("")), Locale.US);
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer = null;
	private int outputState;
	private int status;
	private Locale locale;
	private String characterEncoding;
	private String statusMessage;
	private boolean encodingFromLocale = true;

	private static final Map localeEncodings = new HashMap();
	private static final Map statusMessages = new HashMap();
	private static String[] strings = new String[] {
		decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars(""))
	};

	static {
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), strings[16]);
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		localeEncodings.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));

		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
		statusMessages.put(decodeChars(encodeChars("")), decodeChars(encodeChars("")));

		dateFormat.setTimeZone(TimeZone.getTimeZone(decodeChars(encodeChars(""))));
	}

	// Lifecycle

	/**
	 * Construct a new HttpResponseWriter, with no headers and an empty body.
	 */
	public HttpResponseWriter() {
		setLocale(Locale.getDefault());
		setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Construct a new HttpResponseWriter from an existing Reader
	 */
	public HttpResponseWriter(HttpResponseReader r) throws IOException {
		this();
		setStatus(r.getStatus(), r.getStatusMessage());
		for (Iterator i = r.getHeaderNames(); i.hasNext();){
			String nextName = (String)i.next();
			for (Iterator j=r.getHeaders(nextName);j.hasNext();){
				String nextValue = (String)j.next();
				addHeader(nextName, nextValue);
			}
		}
		// Some content types are copied line by line through the writer,
		// all others byte by byte through the output stream
		if (r.getContentType().startsWith(strings[3])){
			setContentType(r.getContentType());
			BufferedReader reader = r.getReader();
			PrintWriter writer = getWriter();
			String line;
			while((line=reader.readLine()) != null){
				writer.println(line);
			}
		} else {
			InputStream in = r.getInputStream();
			OutputStream out = getOutputStream();
			byte[] bytes = new byte[in.available()];
			int count;
			while ((count=in.read(bytes)) > 0){
				out.write(bytes, 0, count);
			}
		}
	}

	// Headers

	/**
	 *	Takes a header name in any case and returns it capitalized in the way
	 *	conventional for http (capitalize all letters at the start or after a dash).
	 *	This method is intended for internal use only.
	 * 
	 *  @param key The header name as passed to the API.
	 *  @return The name in standard capitalization.
	 */
	private String capitalizeHeaderName( String key) {
		StringBuffer buffer = new StringBuffer( key.toLowerCase() );

		// Capitalize the first letter
		buffer.setCharAt( 0, Character.toUpperCase( buffer.charAt(0) ) );

		// Search for - and capitalize the next letter
		for (int i=1; i < buffer.length()-1;) {
			if (buffer.charAt(i++) == '-') {
				buffer.setCharAt(i, Character.toUpperCase( buffer.charAt(i) ) );
			}
		}

		return buffer.toString();
	}

	/**
	 * Set the value of a specific header.
	 */
	public void setHeader(String key, String value){
		String okey = capitalizeHeaderName(key);
		List l = new LinkedList();
		l.add(value);
		headers.put(okey, l);
		// A content type naming its own encoding overrides the
		// locale's encoding, unless a writer is already in use
		if (okey.equalsIgnoreCase(strings[2]) && value.startsWith(strings[3])){
			if (value.indexOf(strings[1]) > 0 && outputState !=1){
				encodingFromLocale = false; // the locale no longer decides the encoding
				characterEncoding = value.substring(value.indexOf(strings[1])+8);
			}
		}
	}

	/**
	 * Get the value of a specific header.
	 */
	public String getHeader(String key){
		key = capitalizeHeaderName(key);
		if (containsHeader(key)){
			return (String)((List)headers.get(key)).get(0);
		} else {
			return null;
		}
	}

	/**
	 * Add a header. If it already exists, it is not replaced (so multiple headers
	 * with the same name are allowed) but the list of values are added to.
	 * In writeTo(), the list entries (if there is more than one) are joined
	 * into a single value, except for the cookie headers.
	 */
	public void addHeader(String key, String value){
		String okey = capitalizeHeaderName(key);
		if (containsHeader(okey)){
			((List)headers.get(okey)).add(value);
		} else {
			List l = new LinkedList();
			l.add(value);
			headers.put(okey, l);
		}
	}

	/**
	 * Clear a header. Removes it from the header block.
	 */
	public void clearHeader(String key){
		headers.remove(capitalizeHeaderName(key));
	}

	/**                               
	 * Returns a boolean indicating whether the named response header has already
	 * been set.
	 */
	public boolean containsHeader(String key){
		return headers.containsKey(capitalizeHeaderName(key));
	}

	private static String formatDate(Date date) {
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}

	/**
	 * Sets a response header with the given name and date-value.
	 */
	public void setDateHeader(String key, long value){
		String temp = formatDate(new Date(value))+strings[0];
		setHeader(key, temp);
	}

	/**
	 * Adds a response header with the given name and date-value.
	 */
	public void addDateHeader(String key, long value){
		String temp = formatDate(new Date(value))+strings[0];
		addHeader(key, temp);
	}

	/**
	 * Adds a response header with the given name and int-value.
	 */
	public void addIntHeader(String key, int value) {
		addHeader(key, value+"");
	}

	/**
	 * Sets a response header with the given name and int-value.
	 */
	public void setIntHeader(String key, int value){
		setHeader(key, value+"");
	}

	// Locale / charset

	/**
	 * Set the locale for the response. Unless the character 
	 * encoding has been explicitly set via setContentType, this
	 * also affects the character encoding on this response.
	 */
	public void setLocale(Locale loc) {
		this.locale = loc;
		// Derive the encoding from the locale unless it is fixed already
		if (encodingFromLocale){
			characterEncoding = (String)localeEncodings.get(locale.toString());
			if (characterEncoding == null){
				characterEncoding = (String)localeEncodings.get(locale.getLanguage());
			}
			if (characterEncoding == null){
				characterEncoding = strings[16];
			}
		}
	}

	/**
	 * Get the locale for the response. Unless the character 
	 * encoding has been explicitly set via setContentType, this
	 * also affects the character encoding on this response.
	 */
	public Locale getLocale(){
		return locale;
	}

	// Cookies

	/**
	 * Add a Cookie to the response, as two headers built in the two
	 * supported cookie formats.
	 */
	public void addCookie(Cookie cookie) {
		addHeader(strings[8], formatCookie(cookie, 0));
		addHeader(strings[7], formatCookie(cookie, 1));
	}

	/**
	 * Create and add a Cookie to the response, as two headers built in the two
	 * supported cookie formats.
	 *
	 * @param name the name of the cookie.
	 * @param value the value of the Cookie. No attempt is made to URL-Encode or quote this string,
	 * so don't use any unusual characters.
	 * @param domain the domain the cookie applies to, or <tt>null</tt> to restrict it to the
	 * current domain only (the default).
	 * @param path the path the cookie applies to within the domain, or <tt>null</tt> to restrict it to the
	 * current path only.
	 * @param expires the date the cookie expires, or <tt>null</tt> to restrict it to the current session only
	 * @param secure if the cookie will only be sent over SSL secured channels.
	 */
	public void addCookie(String name, String value, String domain, String path, Date expires, boolean secure){
		addHeader(HttpResponseWriter.strings[8], buildCookieHeader(name, value, domain, path, (expires == null ? -1 : (expires.getTime() - System.currentTimeMillis()) / 1000), secure, null, 0));
		addHeader(HttpResponseWriter.strings[7], buildCookieHeader(name, value, domain, path, (expires == null ? -1 : (expires.getTime() - System.currentTimeMillis()) / 1000), secure, null, 1));
	}

	private String formatCookie(Cookie cookie, int version) {
		return buildCookieHeader(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(), cookie.getMaxAge(), cookie.getSecure(), cookie.getComment(), version);
	}

	// maxAge is in seconds; a negative value means a session cookie
	private String buildCookieHeader(String name, String value, String domain, String path, long maxAge, boolean secure, String comment, int version) {
		StringBuffer cookie = new StringBuffer();
		cookie.append(name);
		cookie.append("");
		cookie.append(value);
		if (version == 1){
			cookie.append(HttpResponseWriter.strings[21]);
			if (comment != null){
				cookie.append(new StringBuffer().append(HttpResponseWriter.strings[18]).append(comment).append("").toString());
			}
		}
		if (domain != null){
			cookie.append(new StringBuffer().append(HttpResponseWriter.strings[24]).append(domain).toString());
		}
		if (maxAge >= 0){
			if (version == 0){
				cookie.append(HttpResponseWriter.strings[22]);
				if (maxAge == 0){
					cookie.append(formatDate(new Date(10000)));
				} else {
					cookie.append(formatDate(new Date(System.currentTimeMillis() + (maxAge * 1000))));
				}
			} else {
				cookie.append(new StringBuffer().append(HttpResponseWriter.strings[19]).append(maxAge).toString());
			}
		} else {
			if (version == 1){
				cookie.append(HttpResponseWriter.strings[23]);
			}
		}
		if (path != null){
			cookie.append(new StringBuffer().append(HttpResponseWriter.strings[20]).append(path).append("").toString());
		}
		if (secure){
			cookie.append(HttpResponseWriter.strings[17]);
		}
		return cookie.toString();
	}

	/**
	 * Get the character encoding for the response.
	 */
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * Sets the content type header.
	 */
	public void setContentType(String str){
		setHeader(strings[2], str);
	}

	/**
	 * Set the status code for this response, with its standard message.
	 */
	public void setStatus(int code){
		setStatus(code, (String)statusMessages.get(new StringBuffer().append("").append(code).toString()));
	}

	/**
	 * Set the status code and message for this response.
	 */
	public void setStatus(int code, String statusMessage){
		status = code;
		this.statusMessage = statusMessage;
	}

	// Content

	/**
	 * Get a Writer for the response body, using the response's character encoding.
	 * The {@link #writeTo(HttpServletResponse)} method writes this data back to the
	 * requesting client in the body of HTTP response.
	 * The entity is buffered and its length set appropriately.
	 * If necessary, call the resetBuffer method to clear the buffer.<br>
	 * NOTE: You must not call both getWriter and getOutputStream in the same response
	 */
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (outputState == 2){ // getOutputStream
			throw new IllegalStateException(strings[26]);
		} 
		outputState = 1; // getWriter
		if (writer == null){
			encodingFromLocale = false; // has used writer
			writer = new PrintWriter(new OutputStreamWriter(buffer, characterEncoding));
		}
		return writer;
	}

	/**
	 * Get an OutputStream for the response body, for writing raw bytes
	 * without the need for a PrintWriter.
	 * The entity is buffered and its length set appropriately.
	 * If necessary, call the resetBuffer method to clear the buffer.<p>
	 * NOTE: You must not call both getWriter and getOutputStream in the same response
	 */
	public OutputStream getOutputStream() {
		if (outputState == 1){ // getWriter
			throw new IllegalStateException(strings[25]);
		} 
		outputState = 2; // getOutputStream
		return buffer;
	}

	/**
	 * Reset the response, including the buffered body and any headers.
	 */
	public void reset(){
		resetBuffer();
		setStatus(200);
		headers.clear();
	}

	/**
	 * Reset the buffer, but don't change the headers
	 */
	public void resetBuffer(){
		outputState = 0;
		buffer = new ByteArrayOutputStream();
		writer = null;
	}

	//
	// Close the contents
	//

	private void finishContent() throws IOException {
		if (!containsHeader(strings[2])){
			setHeader(strings[2], strings[6]);
		}
		String contentType = getHeader(strings[2]);
		if (contentType.startsWith(strings[3]) && contentType.indexOf(strings[1]) < 0){
			setHeader(strings[2], new StringBuffer().append(contentType).append(strings[4]).append(characterEncoding).toString());
		}
		if (writer != null){
			writer.flush();
		}
		buffer.flush();
		setIntHeader(strings[5], buffer.size());
	}

	/**
	 * Write the status, headers and accumulated body to a servlet response. The
	 * Response body can have a maximum size of Integer.MAX_VALUE bytes.
	 */
	public void writeTo(HttpServletResponse response) throws IOException {
		finishContent();
		if (status < 400){
			response.setStatus(status);
		}
		response.setContentType(getHeader(strings[2]));
		// The locale is only passed on for some content types
		if (getHeader(strings[2]).startsWith(strings[3])){
			response.setLocale(locale);
		}
		// Set up all the standard headers
		Iterator i = headers.keySet().iterator();
		while (i.hasNext()){
			String nextKey = (String)i.next();
			if (nextKey.equals(strings[8])||nextKey.equals(strings[7])){
				// Cookie headers are sent one value per header, not joined
				Iterator j = ((List)headers.get(nextKey)).iterator();
				while (j.hasNext()){
					String cookie = (String)j.next();
					response.addHeader(nextKey, cookie);
				}
			} else {
				String tempVal = "";
				Iterator j = ((List)headers.get(nextKey)).iterator();
				while (j.hasNext()){
					tempVal += j.next();
					if (j.hasNext()){
						tempVal += strings[9];
					}
				}
				response.setHeader(nextKey, tempVal);
			}
		}
		// And output the response body
		if (status >= 400){
			String body = new String(buffer.toByteArray(), strings[16]);
			response.sendError(status, statusMessage);
		} else {
			buffer.writeTo(response.getOutputStream());
		}
	}

	/**
	 * Write a copy of the HTTP Response object to an output stream. The
	 * Response body can have a maximum size of Integer.MAX_VALUE bytes.
	 */
	public void writeTo(OutputStream out) throws IOException {
		finishContent();
		try {
			out.write(new StringBuffer().append(strings[14]).append(status).append(" ").append(statusMessage).append(strings[13]).toString().getBytes(strings[16]));
			out.write(new StringBuffer().append(strings[11]).append(getHeader(strings[2])).append(strings[13]).toString().getBytes(strings[16]));
			out.write(new StringBuffer().append(strings[15]).append(getHeader(strings[5])).append(strings[13]).toString().getBytes(strings[16]));
			// Set up all the standard headers
			Iterator i = headers.keySet().iterator();
			while (i.hasNext()){
				String nextKey = (String)i.next();
				if (nextKey.equals(strings[2])||nextKey.equals(strings[5])){
					// already written above
				} else if (nextKey.equals(strings[8])||nextKey.equals(strings[7])){
					Iterator j = ((List)headers.get(nextKey)).iterator();
					while (j.hasNext()){
						String cookie = (String)j.next();
						out.write(new StringBuffer().append(nextKey).append(strings[12]).append(cookie).append(strings[13]).toString().getBytes(strings[16]));
					}
				} else {
					String tempVal = "";
					Iterator j = ((List)headers.get(nextKey)).iterator();
					while (j.hasNext()){
						tempVal += j.next();
						if (j.hasNext()){
							tempVal += strings[9];
						}
					}
					out.write(new StringBuffer().append(nextKey).append(strings[12]).append(tempVal).append(strings[13]).toString().getBytes(strings[16]));
				}
			}
			// And output the response body
			out.write(strings[13].getBytes(strings[16]));
			out.write(buffer.toByteArray());
		} catch (java.io.UnsupportedEncodingException e){
			throw new java.lang.InternalError(strings[10]);
		}
	}

	private static char[] encodeChars(String st) {
		char[] ar = st.toCharArray();
		if (ar.length == 1) ar[0] ^= '*';
		return ar;
	}

	private static String decodeChars(char[] ar) {
		int len = ar.length;
		for (int i=0;i<len;i++) {
			int r = i % 5;
			char x = ar[i];
			switch(r) {
				case 0: x ^= 125; break;
				case 1: x ^= 35; break;
				case 2: x ^= 54; break;
				case 3: x ^= 121; break;
				default: x ^= 42; break;
			}
			ar[i] = x;
		}
		return new String(ar).intern();
	}


}

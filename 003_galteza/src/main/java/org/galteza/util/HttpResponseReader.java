package org.galteza.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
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

/**
 * A response received for an HttpRequestWriter. Note this
 * does NOT extend HttpServletResponse, as it is used to parse
 * incoming HTTP responses, rather than compose them.
 */
public class HttpResponseReader {

    /**
     * Header name to a List of its values in arrival order. Names are stored exactly as given, so
     * lookups here are case-sensitive.
     */
    private Map headers = new HashMap();
    private int status;
    private int accessMode;
    private String statusMessage;
    /**
     * Used to decode the body in getReader(). addHeader replaces it when a text/ Content-Type
     * carries a charset= parameter.
     */
    private String charset = "ISO-8859-1";
    private String protocol;
    private boolean ready;
    private InputStream body;
    private BufferedReader reader;
    private static final int MODE_READER = 1;
    private static final int MODE_STREAM = 2;
    /**
     * SimpleDateFormat is not thread-safe and these formats are shared by every instance, so
     * getDateHeader parses under a lock on each one. The pattern has no zone field, and
     * parse(String) does not need to consume the whole text, so a trailing " GMT" is ignored. The
     * GMT time zone set below supplies the zone instead.
     */
    private static final DateFormat RFC1123_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",Locale.US);
    /**
     * Second form tried, e.g. "Sunday, 06-Nov-94 08:49:37 GMT". The two-digit year is placed by
     * SimpleDateFormat within 80 years before and 20 after the current time.
     */
    private static final DateFormat RFC850_DATE_FORMAT;

    static {
        RFC1123_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        RFC850_DATE_FORMAT = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss",Locale.US);
        RFC850_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private HttpRequestWriter request;
    private URL url;
    
    /**
     * Package protected constructor, as you should never need
     * to create one of these yourself.
     */
    HttpResponseReader() {
    }

    /**
     * Returns the status for this response
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the message for this response
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the protocol of this response
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Return the URL of this response
     */
    public String getURL() {
        return url.toString();
    }

    /**
     * Return all of the headers that match the specified name. 
     * @param name The name of the HTTP header
     */
    public Iterator getHeaders(String name) {
        // An absent header gives an empty iterator rather than null.
        List values = (List)headers.get(name);
        if (values==null) values = new LinkedList();
        return values.iterator();
    }
    
    /**
     * Returns an Iterator of the header names
     */
    public Iterator getHeaderNames() {
        return headers.keySet().iterator();
    }
    
    /**
     * Return the first value of the header with the specified name, 
     * or <code>null</code> if there isn't one.
     * @param name The name of the HTTP header
     */
    public String getHeader(String name) {
        List values = (List)headers.get(name);
        // Null for an absent header, or one with no values.
        if (values==null || values.size()<1) return null;
        return (String)values.get(0);
    }
   
    /**
     * Like <code>getHeader</code>, returns the first value of the
     * header with the specified name, but parses the value as an
     * <code>int</code> or throws <code>NumberFormatException</code>
     * otherwise. If the specified header cannot be found, returns -1.
     * @param name The name of the HTTP header
     */
    public int getIntHeader(String name) throws NumberFormatException {
        String value = getHeader(name);
        return value==null ? -1 : Integer.parseInt(value);
    }
  
    /**
     * Like <code>getHeader</code>, returns the first value of the
     * header with the specified name, but parses the value as a
     * <code>long</code> since 1970 or throws <code>IllegalArgumentException</code>
     * otherwise. If the specified header cannot be found, returns -1.
     * @param name The name of the HTTP header
     */
    public long getDateHeader(String name) {
        // RFC 1123 is tried first, then RFC 850. If both fail the result is
        // IllegalArgumentException, never null. An absent header gives -1. Otherwise the result is
        // milliseconds since 1970 GMT.
        Date date = null;
        String dateStr = getHeader(name);
        if (dateStr==null) return -1;
        try { 
            synchronized(RFC1123_DATE_FORMAT) {
                date = (Date)RFC1123_DATE_FORMAT.parse(dateStr);
            }
        }
        catch (Exception e) { 
            try {
                synchronized(RFC850_DATE_FORMAT) {
                    date = (Date)RFC850_DATE_FORMAT.parse(dateStr); 
                }
            }
            catch (Exception e1) { 
                throw new IllegalArgumentException("Invalid date header \"" + dateStr + "\"");
            }
        }
        return date.getTime();
    }
   
    /**
     * Returns the content-type header for this response.
     */
    public String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * Returns the InputStream representing this response.
     */
    public InputStream getInputStream() {
        // The body can be read either as bytes or as characters, not both. This method may be
        // called repeatedly until getReader() is used.
        if (accessMode==MODE_READER) {
            throw new IllegalStateException("Can't call getInputStream() after getReader()");
        }
        accessMode = MODE_STREAM;
        return body;
    }

    /**
     * Returns the body of this response as a BufferedReader.
     */
    public BufferedReader getReader() throws UnsupportedEncodingException {
        if (accessMode==MODE_STREAM) {
            throw new IllegalStateException("Can't call getReader() after getInputStream()");
        }
        // The reader is built once, with the charset known at that moment. Later header changes do
        // not affect it.
        if (reader==null) {
            accessMode = MODE_READER;
            reader = new BufferedReader(new InputStreamReader(body, charset));
        }
        return reader;
    }

    /**
     * Close this response. This can be used to free resources used by the connection
     * to the server.
     */
    public void close() {
        // Any exception is swallowed. After the first call body is null, so repeated calls still
        // throw nothing.
        try {
            if (reader!=null) {
                reader.close();
            }
            body.close();
            body = null;
            reader = null;
        }
        catch (Exception e) {}
    }
    
    /**
     * Close the response when it is garbage collected
     */
    public void finalize() {
        close();
    }
    
    /**
     * Return the HttpRequestWriter that generated this response. This 
     * method is handy for following redirections or retrying a 
     * request with more authentication information
     */
    public HttpRequestWriter getRequestWriter() {
        return request;
    }
    
    // =============================================================
    // Package protected setters
    // =============================================================

    void setRequestInfo(HttpRequestWriter request, URL url, String protocol) {
        this.request = request;
        this.protocol = protocol;
        this.url = url;
    }
    
    /**
     * Each call appends, so a repeated header keeps every value. Only the Content-Type test
     * ignores case. Example: "text/html; charset=UTF-8" sets charset to "UTF-8", the value after
     * "charset=" up to any ';', trimmed and without surrounding quotes.
     */
    void addHeader(String name, String value) { 
        if (headers.get(name)==null) {
            headers.put(name, new LinkedList());
        }
        ((List)headers.get(name)).add(value);
        if (name.equalsIgnoreCase("Content-Type")) {
            if (value.startsWith("text/") && value.indexOf("charset=")>0) {
                String cs = value.substring(value.indexOf("charset=")+8);
                if (cs.indexOf(';')>=0) cs = cs.substring(0, cs.indexOf(';'));
                cs = cs.trim();
                if (cs.length()>1 && cs.startsWith("\"") && cs.endsWith("\"")) cs = cs.substring(1, cs.length()-1);
                charset = cs;
            }
        }
    }

    void setStatus(int status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    void setInputStream(InputStream body) {
        this.body = body;
    }
}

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
 * <p>Class used to read responses from an HTTP server. This class is never constructed
 * directly but is returned from <code>getResponse()</code> in the
 * HttpRequestWriter class.</p>
 * @see org.galteza.util.HttpRequestWriter
 */
public class HttpResponseReader {

    private Map headers = new HashMap();
    private int status;
    private int readMode;
    private String statusMessage;
    private String charset = HttpResponseReader.strings[5];
    private String protocol;
    private InputStream body;
    private BufferedReader reader;
    private final static DateFormat primaryDateFormat;
    private final static DateFormat secondaryDateFormat;
    private HttpRequestWriter requestWriter;
    private URL url;
    private static String[] strings = {decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask(""))};

    static {
        primaryDateFormat = new SimpleDateFormat(decode(unmask("")), Locale.US);
        primaryDateFormat.setTimeZone(TimeZone.getTimeZone(decode(unmask(""))));
        secondaryDateFormat = new SimpleDateFormat(decode(unmask("")), Locale.US);
        secondaryDateFormat.setTimeZone(TimeZone.getTimeZone(decode(unmask(""))));
    }
    
    HttpResponseReader() {
    }
    
    /**
     * Get the HTTP return status of this request
     */
    public int getStatus() {
        return status;
    }

    /**
     * Get the human-readable message as returned by the server.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Get the HTTP version of the protocol given in the response
     */
    public String getProtocol() {
        return this.protocol;
    }
    
    /**
     * Get the URL of this request
     */
    public String getURL() {
        return url.toString();
    }

    /**
     * Get a list of the values of an HTTP header, as Strings
     */
    public Iterator getHeaders(String h) {
        List hv = (List)headers.get(h);
        if (hv == null) {
            hv = new LinkedList();
        }
        return hv.iterator();
    }
        
    /**
     * Get a list of all the HTTP headers in this request
     */
    public Iterator getHeaderNames() {
        return headers.keySet().iterator();
    }

    /**
     * Get the first value of an HTTP header as a string.
     */
    public String getHeader(String h) {
        List hv = (List)headers.get(h);
        return hv == null || hv.size() < 1 ? null : (String)hv.get(0);
    }

    /**
     * Get the first value of an HTTP header as an integer.
     * @throws NumberFormatException if the header does not contain a number
     */
    public int getIntHeader(String h) throws NumberFormatException {
        try {
            String s = getHeader(h);
            if (s == null) {
                return -1;
            }
            return Integer.parseInt(s);
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Get the first value of an HTTP header as a date, returns it as the 
     * number of milliseconds since January 1, 1970 on the Gregorian calendar.
     * @throws IllegalArgumentException if the header does not contain a date in either
     *     of the two supported formats.
     */
    public long getDateHeader(String h) {
        Date d = null;
        String s = getHeader(h);
        if (s==null) {
            return -1;
        }
        try {
            synchronized (primaryDateFormat) {
                d = primaryDateFormat.parse(s);
            }
        } catch (Exception e) {
            try {
                synchronized (secondaryDateFormat) {
                    d = secondaryDateFormat.parse(s);
                }
            } catch (Exception e2) {
                throw new IllegalArgumentException(strings[3] + s + "");
            }
        }
        return d.getTime();
    }

    /**
     * Get the content-type of this request
     */
    public String getContentType() {
        return getHeader(strings[0]);
    }

    /**
     * Returns the body of this request as an input stream.
     * @throws IllegalStateException if <code>getReader</code> has been called.
     */
    public InputStream getInputStream() {
        if (readMode==1) {
            throw new IllegalStateException(strings[6]);
        }
        readMode = 2;
        return body;
    }

    /**
     * Returns the body of this request as a reader.
     * @throws IllegalStateException if <code>getInputStream</code> has been called.
     */
    public BufferedReader getReader() throws UnsupportedEncodingException {
        if (readMode==2) {
            throw new IllegalStateException(strings[4]);
        }
        if (reader==null) {
            readMode = 1;
            reader = new BufferedReader(new InputStreamReader(body, charset));
        }
        return reader;
    }
    
    /**
     * Close this reader.
     */
    public void close() {
        try {
            if (reader!=null) {
                reader.close();
            }
            body.close();
            body = null;
            reader = null;
        } catch (Exception e) {
        }
    }
    
    public void finalize() {
        close();
    }
    
    /**
     * Returns the HttpRequestWriter that generated this response object. 
     */
    public HttpRequestWriter getRequestWriter() {
        return requestWriter;
    }
    
    /**
     * Package protected method to set the encompassing
     * object for this response.
     */
    void setOrigin(HttpRequestWriter requestWriter, URL url, String protocol) {
        this.requestWriter = requestWriter;
        this.protocol = protocol;
        this.url = url;
    }

    /**
     * Package protected method to add an arbitrary HTTP header
     * to this object.
     */
    void addHeader(String h, String v) {
        if (headers.get(h)==null) {
            headers.put(h, new LinkedList());
        }
        ((List)headers.get(h)).add(v);
        if (h.equalsIgnoreCase(strings[0]) && v.startsWith(strings[1]) && v.indexOf(strings[2])>0) {
            charset = v.substring(v.indexOf(strings[2])+8);
        }
    }
    
    /**
     * Package protected method to set the HTTP response
     * code and message from this request
     */
    void setStatus(int status, String message) {
        this.status = status;
        this.statusMessage = message;
    }
    
    /**
     * Package protected method to set the InputStream
     * that returns the data from this request.
     */
    void setBody(InputStream body) {
        this.body = body;
    }

    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x1f;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        int length = cs.length;
        for (int i = 0; length > i; i++) {
            char c = cs[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 31;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }

}

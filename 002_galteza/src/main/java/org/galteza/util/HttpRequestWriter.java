package org.galteza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * <p>Class used to make HTTP requests.</p>
 * @see org.galteza.util.HttpResponseReader
 */
public class HttpRequestWriter {

    private String method = HttpRequestWriter.strings[14];
    private String protocol = HttpRequestWriter.strings[13];

    private URL currentUrl;
    private URL originalUrl;
    private Map headers = new HashMap();
    private Socket socket;
    private boolean followRedirects;
    private final static DateFormat dateFormat;
    private static String[] strings = {decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask(""))};
    
    static {
        dateFormat = new SimpleDateFormat(decode(unmask("")), Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(decode(unmask(""))));
    }
    
    /**
     * Create a request to the specified URL
     */    
    public HttpRequestWriter(String s) throws IOException {
        this();
        setURL(s);
    }

    private HttpRequestWriter() {
        setFollowRedirects(true);
    }
    
    /**
     * Create a request similar to a previous request. The new request
     * contains the same headers, with the same values, as the previous one -
     * it is basically a new request to the same URL.
     */
    public HttpRequestWriter(HttpRequestReader reader) throws IOException {
        this();
        Iterator names = reader.getHeaderNames();
        while (names.hasNext()) {
            String h = (String)names.next();            
            Iterator values = reader.getHeaders(h);
            while (values.hasNext()) {
                addHeader(h, (String)values.next());
            }
        }
        try {
            setURL(reader.getURL());
        } catch (MalformedURLException e) {
        }
    }
    
    /**
     * Modify the URL to talk to. A MalformedURLException is thrown
     * if the protocol of the URL is not supported.
     */
    public void setURL(String s) throws IOException {
        URL url = new URL(s);
        if (!(strings[15].equals(url.getProtocol()) || strings[16].equals(url.getProtocol()))) {
            throw new MalformedURLException(strings[18] + url.getProtocol() + "");
        }
        this.originalUrl = url;
        this.currentUrl = url;
        setHeader(strings[17],url.getHost() + (url.getPort()>0 ? ""+url.getPort() : ""));
    }
    
    /**
     * Set true (the default) or false depending on whether this class should automatically
     * follow redirects.
     */
    public void setFollowRedirects(boolean b) {
        this.followRedirects = b;
    }
    
    /**
     * Dispatch the request to the server, and return an HttpResponseReader to
     * read the response. The timeout used for this request is 30000 (30 seconds)
     */
    public HttpResponseReader getResponse() throws IOException {
        return getResponse(30000);
    }
    
    /**
     * Dispatch the request to the server, and return an HttpResponseReader to
     * read the response. If there is no response from the server within
     * the specified time (in milliseconds), an IOException will be thrown.
     * If the server responds with a redirect (301,302, etc), this method
     * will follow the redirect unless that has been turned off with
     * <code>setFollowRedirects</code>; more than 20 redirects in a row end in an IOException.
     */
    public HttpResponseReader getResponse(int timeout) throws IOException {
        HttpResponseReader response = sendRequest(timeout);
        int redirects = 0;
        while (followRedirects && isRedirectStatus(response.getStatus())) {
            currentUrl = new URL(currentUrl,response.getHeader(strings[27]));
            socket.close();
            socket = null;
            if (++redirects > 20)
                throw new IOException("Too many redirects: " + currentUrl);
            response = sendRequest(timeout);
        }
        return response;
    }
    
    private boolean isRedirectStatus(int status) {
        return ( status==301 || status==302 || 
                 status==303 || status==305 || status==307);
    }
    
    /**
     * Send the request on the socket and read the response headers
     */
    private HttpResponseReader sendRequest(int timeout) throws IOException {
        IOException lastException = null;
        int port = currentUrl.getPort();
        if (port < 0) {
            port = 80;
        }
        InetAddress addr;
        try {
            addr = InetAddress.getByName(currentUrl.getHost());
        } catch (UnknownHostException e) {
            throw new MalformedURLException(strings[9] + currentUrl.getHost());
        }
        
        if (socket==null || socket.getInetAddress() != addr || socket.getPort() != port) {
            if (socket != null) {
                socket.close();
            }
            try {
                socket = TimedSocket.getSocket(addr, port, timeout);
                socket.setSoTimeout(timeout);
                socket.setTcpNoDelay(true);
            } catch (SecurityException e) {
                throw new MalformedURLException(strings[12] + currentUrl.getHost());
            } catch (IOException e) {
                System.err.println(strings[4] + currentUrl + "");
                throw (IOException)e.fillInStackTrace();
            }
        }
        OutputStream output = socket.getOutputStream();
        try {
            String str = method + " " + (currentUrl.getFile().equals("") ? "" : currentUrl.getFile()) + " " + protocol + strings[6];
            output.write(str.getBytes(strings[3]));
            Iterator i = headers.keySet().iterator();
            while (i.hasNext()) {
                String h = (String)i.next();
                if (h.equals(strings[5]) || h.equals(strings[8])) {
                    // these headers are sent once per value
                    Iterator j = ((List)headers.get(h)).iterator();
                    while (j.hasNext()) {
                        output.write((h + strings[2] + j.next() + strings[6]).getBytes(strings[3]));
                    }
                } else {
                    String v = "";
                    Iterator j = ((List)headers.get(h)).iterator();
                    while (j.hasNext()) {
                        v += j.next();
                        if (j.hasNext()) {
                            v += strings[10];
                        }
                    }
                    output.write((h + strings[2] + v + strings[6]).getBytes(strings[3]));
                }
            }
            output.write(strings[6].getBytes(strings[3]));
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(strings[7]);
        }
        output.flush();
        
        InputStream input = socket.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch,prev=-1;
        while ((ch=input.read()) >= 0) {
            if (ch == '\r') {
                continue;
            }
            baos.write(ch);
            if (ch=='\n' && prev=='\n') {
                break;
            }
            prev = ch;
        }
        HttpResponseReader response = new HttpResponseReader();
        BufferedReader br = new BufferedReader(new StringReader(new String(baos.toByteArray(), strings[3])));
        String line = br.readLine();
        if (line == null || !line.startsWith(strings[1])) {
            throw new IOException(strings[11]);
        }
        response.setRequestInfo(this, currentUrl, line.substring(0,line.indexOf(' ')));
        line = line.substring(line.indexOf(' ')+1);
        response.setStatus(Integer.parseInt(line.substring(0,line.indexOf(' '))),line.substring(line.indexOf(' ')+1));
        while ((line = br.readLine()) != null && line.length() > 0) {
            int i = line.indexOf(':');
            if (i < 0) {
                continue;
            }
            String h = line.substring(0,i++);
            while (i < line.length() && (line.charAt(i)==' ' || line.charAt(i)=='\t')) {
                i++;
            }
            String value = line.substring(i);
            List values = splitHeaderValues(value,isCommaListHeader(h, value));
            for (int j=0;j<values.size();j++) {
                response.addHeader(h, (String)values.get(j));
            }
        }
        response.setInputStream(input);
        return response;
    }
    
    private boolean isCommaListHeader(String h, String v) {
        if ( h.equalsIgnoreCase(strings[5]) || 
             h.equalsIgnoreCase(strings[21])) {
            return false;
        }
        if ( v.indexOf(',')==3 && (v.startsWith(strings[19]) || v.startsWith(strings[24]) ||
                                   v.startsWith(strings[26]) || v.startsWith(strings[20]) ||
                                   v.startsWith(strings[23]) || v.startsWith(strings[25]) ||
                                   v.startsWith(strings[22]) )) {
            return false;
        }
        return true;
    }
    
    /**
     * Return a List of String objects, containing the values of the header.
     * Unless splitting is disabled, the value is split at every comma that is
     * not inside a quoted string, and the whitespace after each comma is skipped.
     */
    private List splitHeaderValues(String value, boolean splittable) {
        List al = new ArrayList();
        int i=0, start=0;
        if (!splittable) {
            al.add(value);
            start=-1;
        } else for (;i<value.length();i++) {
            if (value.charAt(i)=='"') {
                int j;
                for (j=i+1 ;j<value.length() && value.charAt(j)!='"';j++) {
                    if (value.charAt(j)=='\\') {
                        j++;
                    }
                }
                // jump to the closing quote, if there is one
                if (j<value.length() && value.charAt(j)=='"') {
                    i=j;
                }
            } else if (value.charAt(i)==',') {
                al.add(value.substring(start,i));
                for (i++;i<value.length() && (value.charAt(i)==' ' || value.charAt(i)=='\t');i++) {                    
                }
                start=i;
            }
        }
        if (start!=-1) {
            al.add(value.substring(start,value.length()));
        }
        return al;
    }
    
    /**
     * Get the URL of this request
     */
    public String getURL() {
        return originalUrl.toString();
    }
    
    /**
     * Close the HTTP Session
     */
    public void close() {
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
        }
    }
    
    public void finalize() {
        close();
    }
    
    /**
     * Convert a header like <code>CONTENT-LENGTH</code> to
     * <code>Content-Length</code>
     */
    private String normalizeHeaderName(String h) {
        StringBuffer sb = new StringBuffer(h.toLowerCase());
        sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
        int i = 1;
        while (i<sb.length()-1) {
            if (sb.charAt(i++) == '-') {
                sb.setCharAt(i,Character.toUpperCase(sb.charAt(i)));
            }    
        }
        return sb.toString();
    }
    
    /**
     * Set the value of a HTTP header. Similar to the
     * HttpServletResponse.setHeader method, this call
     * will remove all other values for that header. This
     * method is case independent, so setting "content-length"
     * and "CONTENT-LENGTH" would be the same.
     */
    public void setHeader(String h, String s) {
        h = normalizeHeaderName(h);
        List al = new LinkedList();
        al.add(s);
        headers.put(h,al);
    }

    /**
     * Get the value of a HTTP header. If there are multiple
     * values for the same header, the first one will be returned
     */
    public String getHeader(String h) {
        h = normalizeHeaderName(h);
        return containsHeader(h) ? (String)((List)headers.get(h)).get(0) : null;
    }
    
    /**
     * Add a value for a HTTP Header, keeping any values it already has.
     */
    public void addHeader(String h, String s) {
        h = normalizeHeaderName(h);
        if (!containsHeader(h)) {
            List al = new LinkedList();
            al.add(s);
            headers.put(h,al);
        } else {
            ((List)headers.get(h)).add(s);
        }
    }
    
    /**
     * Clear the values for the specified HTTP header, so a subsequent
     * call to <code>containsHeader</code> will return false.
     */
    public void clearHeader(String h) {
        headers.remove(normalizeHeaderName(h));
    }

    /**
     * Return true if the request contains a HTTP header with
     * the current name.
     */
    public boolean containsHeader(String h) {
        return headers.containsKey(normalizeHeaderName(h));
    }

    /**
     * Add a date HTTP header from a unix time (the number of milliseconds
     * since midnight 1 January 1970 GMT). In most cases, <code>setDateHeader</code>
     * is more appropriate.
     */
    public void addDateHeader(String h, long l) {
        addHeader(h, new StringBuffer().append(dateFormat.format(new Date(l))).append(strings[0]).toString());
    }
    
    /**
     * Set a date HTTP header to the specified unix time (the number of milliseconds
     * since midnight 1 January 1970 GMT).
     */
    public void setDateHeader(String h, long l) {
        setHeader(h, new StringBuffer().append(dateFormat.format(new Date(l))).append(strings[0]).toString());
    }

    /**
     * Set an integer HTTP header to the specified value.
     */
    public void setIntHeader(String h, int i) {
        setHeader(h, "" + i);
    }
    
    /**
     * Add an integer HTTP header to the specified value.
     */
    public void addIntHeader(String h, int i) {
        addHeader(h, "" + i);
    }

    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0xe;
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
                    key = 79;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 14;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }

}

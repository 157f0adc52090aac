/*
 * Wraps one servlet request and forwards each query to it, giving the proxy servlet read access to
 * the method, URL parts, cookies, headers and body. Header enumerations are copied into lists so
 * callers get ordinary iterators.
 */
package org.galteza.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * A wrapper around the {@link javax.servlet.http.HttpServletRequest} class,
 * used by {@link org.galteza.util.HttpProxyServlet}.
 */
public class HttpRequestReader {
    private HttpServletRequest request;

    public HttpRequestReader(HttpServletRequest request) {
        this.request=request;
    }
    public String getMethod() {
        return request.getMethod();
    }
    public String getURL() {
        // Rebuilds the full address the client used, adding the query string after a question mark
        // only when one was sent.
        return HttpUtils.getRequestURL(request).toString() + (request.getQueryString()==null ? "" : "?"+request.getQueryString());
    }
    public String getURI() {
        return request.getRequestURI();
    }
    public String getQueryString() {
        return request.getQueryString();
    }
    public String getPathInfo() {
        return request.getPathInfo();
    }
    public javax.servlet.http.Cookie[] getCookies() { 
        return request.getCookies();
    }
    /**
     * Returns the first cookie whose name matches exactly, or null when the request carries no
     * cookies or none matches.
     */
    public javax.servlet.http.Cookie getCookie(String name) { 
        javax.servlet.http.Cookie[] cookies=request.getCookies();
        if (cookies==null) return null;
        for (int i=0;i<cookies.length;i++) {
            if (cookies[i].getName().equals(name)) {
                return cookies[i];
            }
        }
        return null;
    }
    public String getRemoteUser() { 
        return request.getRemoteUser();
    }
    /**
     * Copies the enumeration into a fresh list, so the returned iterator reflects the headers at
     * call time.
     */
    public Iterator getHeaders(String name) {
        List list=new ArrayList();
        Enumeration headers=request.getHeaders(name);
        while (headers.hasMoreElements()) list.add(headers.nextElement());
        return list.iterator();
    }
    public Iterator getHeaderNames() {
        List list=new ArrayList();
        Enumeration headerNames=request.getHeaderNames();
        while (headerNames.hasMoreElements()) list.add(headerNames.nextElement());
        return list.iterator();
    }
    public String getHeader(String key) {
        return request.getHeader(key);
    }
    /**
     * Under the servlet API this gives -1 when the header is absent and throws
     * NumberFormatException when its value is not an integer.
     */
    public int getIntHeader(String key) throws NumberFormatException {
        return request.getIntHeader(key);
    }
    public long getDateHeader(String key) {
        return request.getDateHeader(key);
    }
    public String getContentType() {
        return request.getContentType();
    }
    /**
     * The servlet API lets only one of getInputStream and getReader be used per request; calling
     * the other afterwards throws IllegalStateException.
     */
    public InputStream getInputStream() throws IOException {
        return request.getInputStream();
    }
    public BufferedReader getReader() throws IOException {
        return request.getReader();
    }
    public HttpServletRequest getUnderlyingRequest() {
        return request;
    }
}

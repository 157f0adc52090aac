package org.galteza.util;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * A general class to proxy an HTTP GET connection.
 * This class must be subclassed - the {@link #getRequest} method should take the client's request
 * and use the given {@link HttpRequestReader} to build a new {@link HttpRequestWriter} 
 * instance which is to be proxied. Any changes to be made to the
 * {@link HttpServletResponse} can be made directly.<p>
 * Similarly, {@link #getResponse} should take the remote server's response and use the given 
 * {@link HttpResponseReader} to return a new {@link HttpResponseWriter} to be sent on to 
 * the client.<p>
 * The timeout defaults to 30000 and can be set with a servlet init-parameter.
 */
public abstract class HttpProxyServlet extends HttpServlet {
    private int timeout;
    private CacheMap cache;

    public void init() throws ServletException {
        try {
            this.timeout=Integer.parseInt(getServletConfig().getInitParameter(servletStrings[1]));
        } catch (Exception e) {
            this.timeout=30*1000;
        }
        this.cache=new CacheMap(new HashMap());
    }

    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
        response.sendError(405,servletStrings[0]);
    }

    private String buildRequestKey(HttpServletRequest request) {
        return HttpUtils.getRequestURL(request).toString() + (request.getQueryString()==null ? "" : ""+request.getQueryString());
    }

    public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
        HttpRequestWriter writer=null;
        HttpResponseWriter result;
        synchronized(cache) {
            String key=buildRequestKey(request);
            result=(HttpResponseWriter)cache.get(key);
        }
        if (result==null) {
            writer=getRequest(new HttpRequestReader(request),response);
            if (writer!=null) { 
                writer.addHeader(servletStrings[3],buildRequestKey(request));
                writer.addHeader(servletStrings[5],request.getRemoteAddr());
                writer.setHeader(servletStrings[4],servletStrings[2]);
                HttpResponseReader reader=writer.getResponse(timeout);
                result=getResponse(reader);
            }
        }
        if (result!=null) {
            result.writeTo(response);
        }
    }

    /**
     * Turn the incoming request into the outgoing request to be proxied.
     * @param request the request to the Servlet bundled into a Reader
     * @param response the Servlet's response, if access to this is required 
     * @return the writer for the proxied request, or null if the request cannot be proxied
     */
    public abstract HttpRequestWriter getRequest(HttpRequestReader request,HttpServletResponse response) throws ServletException,IOException;

    /**
     * Turn the remote server's response into the response sent to the client.
     * @param request the reader that has received the data sent from the remote server
     * @return the writer that sends the response to the client, or null to send nothing
     */
    public abstract HttpResponseWriter getResponse(HttpResponseReader request) throws ServletException,IOException;

    private static String[] servletStrings={
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        };
    // restore the stored message strings
    private static char[] prepare(String s) { 
        char[] cs=s.toCharArray(); 
        if (cs.length == 1) cs[0]=(char)(cs[0] ^ 0x2b); 
        return cs;
    }
    private static String decode(char[] cs) {
        for (int i=0,j=cs.length;i<j;i++) { 
            int key;
            switch (i%5) {
                case 0: key=51; break;
                case 1: key=37; break;
                case 2: key=42; break;
                case 3: key=29; break;
                default: key=43; break;
            }
            cs[i]=(char)(cs[i] ^ key); 
        }
        return new String(cs).intern();
    }
}

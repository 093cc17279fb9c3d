package IxriRo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Adapters that take requests and responses as Object and cast them to the Jakarta servlet types.
 * An argument of the wrong type throws ClassCastException.
 */
class ServletIo {
  public static InputStream requestInputStream(Object paramObject) throws IOException {
    HttpServletRequest httpservletrequest = (HttpServletRequest)paramObject;
    return httpservletrequest.getInputStream();
  }
  
  public static Enumeration requestHeaderNames(Object paramObject) {
    HttpServletRequest httpservletrequest = (HttpServletRequest)paramObject;
    return httpservletrequest.getHeaderNames();
  }
  
  public static String requestHeader(Object paramObject, String paramString) {
    HttpServletRequest httpservletrequest = (HttpServletRequest)paramObject;
    return httpservletrequest.getHeader(paramString);
  }
  
  public static Enumeration requestHeaders(Object paramObject, String paramString) {
    HttpServletRequest httpservletrequest = (HttpServletRequest)paramObject;
    return httpservletrequest.getHeaders(paramString);
  }
  
  /**
   * The servlet API returns null when there is no extra path info or it cannot be translated.
   */
  public static String requestPathTranslated(Object paramObject) {
    HttpServletRequest httpservletrequest = (HttpServletRequest)paramObject;
    return httpservletrequest.getPathTranslated();
  }
  
  public static OutputStream responseOutputStream(Object paramObject) throws IOException {
    HttpServletResponse httpservletresponse = (HttpServletResponse)paramObject;
    return httpservletresponse.getOutputStream();
  }
  
  public static void addResponseHeader(Object paramObject, String paramString1, String paramString2) {
    HttpServletResponse httpservletresponse = (HttpServletResponse)paramObject;
    httpservletresponse.addHeader(paramString1, paramString2);
  }
  
  /**
   * The length is an int, so a body longer than Integer.MAX_VALUE bytes cannot be declared here.
   */
  public static void setResponseContentLength(Object paramObject, int paramInt) {
    HttpServletResponse httpservletresponse = (HttpServletResponse)paramObject;
    httpservletresponse.setContentLength(paramInt);
  }
  
  public static void setResponseStatus(Object paramObject, int paramInt) {
    HttpServletResponse httpservletresponse = (HttpServletResponse)paramObject;
    httpservletresponse.setStatus(paramInt);
  }
  
  /**
   * Unlike the other adapters, any failure here, including a wrong argument type, returns null
   * instead of throwing.
   */
  public static PrintWriter responseWriter(Object paramObject) {
    try {
      HttpServletResponse httpservletresponse = (HttpServletResponse)paramObject;
      return httpservletresponse.getWriter();
    } catch (Exception exception) {
      return null;
    } 
  }
}

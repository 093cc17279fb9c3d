/*
 * Static adapters that take request and response objects typed as Object, cast them to the Jakarta
 * servlet interfaces and forward each to one servlet call, letting callers hold them without
 * servlet types. Passing anything other than an HttpServletRequest or HttpServletResponse makes
 * the cast throw ClassCastException, except in responseWriter.
 */
package IxriRo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

class ServletIo {
  public static InputStream requestInputStream(Object requestObject) throws IOException {
    HttpServletRequest request = (HttpServletRequest)requestObject;
    return request.getInputStream();
  }
  
  public static Enumeration requestHeaderNames(Object requestObject) {
    HttpServletRequest request = (HttpServletRequest)requestObject;
    return request.getHeaderNames();
  }
  
  public static String requestHeader(Object requestObject, String name) {
    HttpServletRequest request = (HttpServletRequest)requestObject;
    return request.getHeader(name);
  }
  
  public static Enumeration requestHeaders(Object requestObject, String name) {
    HttpServletRequest request = (HttpServletRequest)requestObject;
    return request.getHeaders(name);
  }
  
  public static String requestPathTranslated(Object requestObject) {
    HttpServletRequest request = (HttpServletRequest)requestObject;
    return request.getPathTranslated();
  }
  
  public static OutputStream responseOutputStream(Object responseObject) throws IOException {
    HttpServletResponse response = (HttpServletResponse)responseObject;
    return response.getOutputStream();
  }
  
  public static void addResponseHeader(Object responseObject, String name, String value) {
    HttpServletResponse response = (HttpServletResponse)responseObject;
    response.addHeader(name, value);
  }
  
  /**
   * setContentLength takes an int, so a length above Integer.MAX_VALUE cannot be declared through
   * this method.
   */
  public static void setResponseContentLength(Object responseObject, int length) {
    HttpServletResponse response = (HttpServletResponse)responseObject;
    response.setContentLength(length);
  }
  
  public static void setResponseStatus(Object responseObject, int status) {
    HttpServletResponse response = (HttpServletResponse)responseObject;
    response.setStatus(status);
  }
  
  /**
   * Returns null on any failure, including a failed cast and the IllegalStateException the servlet
   * API throws when getOutputStream was already called on the same response, so callers must check
   * for null.
   */
  public static PrintWriter responseWriter(Object responseObject) {
    try {
      HttpServletResponse response = (HttpServletResponse)responseObject;
      return response.getWriter();
    } catch (Exception exception) {
      return null;
    } 
  }
}

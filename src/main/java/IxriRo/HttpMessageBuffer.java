package IxriRo;

import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/**
 * The HTTP request a component received: its header lines and its body, read from a servlet
 * request or set directly.
 */
public class HttpMessageBuffer
{
  private Vector headers = new Vector();
  private byte[] body;

  public boolean isRead()
  {
    return body != null;
  }

  public void setRawBytes(byte[] bytes)
  {
    body = bytes;
  }

  public byte[] getRawBytes()
  {
    return body;
  }

  public byte[] getPayload()
  {
    return body == null ? new byte[0] : body;
  }

  public int getContentLength()
  {
    return getPayload().length;
  }

  public void setHeaders(Vector lines)
  {
    headers = lines == null ? new Vector() : lines;
  }

  public Vector getHeaders()
  {
    return headers;
  }

  public HttpHeaderSet getHeaderObject()
  {
    return new HttpHeaderSet(headers);
  }

  /** Reads headers and body of a jakarta.servlet HttpServletRequest; normalizeCrlf turns bare LF in the body into CRLF. */
  public void readFromRequest(Object context, boolean normalizeCrlf)
  {
    if(!(context instanceof jakarta.servlet.http.HttpServletRequest))
      throw new ProtocolException(4001, "The HTTP context is not a servlet request.");
    jakarta.servlet.http.HttpServletRequest request = (jakarta.servlet.http.HttpServletRequest)context;
    Vector lines = new Vector();
    for(String name : Collections.list(request.getHeaderNames()))
      for(String value : Collections.list(request.getHeaders(name)))
        lines.add(name + ": " + value);
    try
    {
      byte[] data = request.getInputStream().readAllBytes();
      if(normalizeCrlf)
        data = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("(?<!\r)\n", "\r\n")
            .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      headers = lines;
      body = data;
    }
    catch(IOException e)
    {
      throw new ProtocolException(751, ProtocolException.formatCause(e));
    }
  }
}

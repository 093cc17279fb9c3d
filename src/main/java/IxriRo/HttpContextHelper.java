package IxriRo;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a response through the HTTP context a component runs in: a jakarta.servlet HttpServletResponse. */
public final class HttpContextHelper
{
  private HttpContextHelper()
  {
  }

  private static jakarta.servlet.http.HttpServletResponse response(Object context)
  {
    if(!(context instanceof jakarta.servlet.http.HttpServletResponse))
      throw new ProtocolException(4002, "The HTTP context is not a servlet response.");
    return (jakarta.servlet.http.HttpServletResponse)context;
  }

  public static void setStatusCode(Object context, int status)
  {
    response(context).setStatus(status);
  }

  public static void setHeader(Object context, String name, String value)
  {
    response(context).setHeader(name, value);
  }

  public static void setContentLength(Object context, int length)
  {
    response(context).setContentLength(length);
  }

  public static OutputStream getOutputStream(Object context) throws IOException
  {
    return response(context).getOutputStream();
  }
}

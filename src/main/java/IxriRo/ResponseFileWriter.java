package IxriRo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Writes an HTTP response (header lines, a blank line, the body) to a file instead of the network. */
public final class ResponseFileWriter
{
  private ResponseFileWriter()
  {
  }

  public static void writeResponseFile(Vector headerLines, byte[] body, String path)
  {
    try(OutputStream out = new FileOutputStream(path))
    {
      out.write((HeaderList.formatHeaders(headerLines) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(body);
    }
    catch(IOException e)
    {
      throw new ProtocolException(304, ProtocolException.formatCause(e));
    }
  }
}

package IxriRo;

import java.util.Vector;

/** The header fields of an HTTP message, looked up by name without regard to case. */
public class HttpHeaderSet
{
  private final Vector lines;

  public HttpHeaderSet(Vector lines)
  {
    this.lines = lines;
  }

  /** The value of the first field of that name, or "". */
  public String getHeader(String name)
  {
    for(Object o : lines)
    {
      String line = (String)o;
      int colon = line.indexOf(':');
      if(colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
        return line.substring(colon + 1).trim();
    }
    return "";
  }

  @Override
  public String toString()
  {
    return HeaderList.formatHeaders(lines);
  }
}

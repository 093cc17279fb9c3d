package IxriRo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** HTTP header fields kept as "Name: value" lines, and split into names and values. */
public class HeaderList
{
  private Vector lines = new Vector();
  private final List<String> names = new ArrayList<String>();
  private final List<String> values = new ArrayList<String>();

  /** Adds each field of a block of header text (CRLF or LF lines; folded lines joined). */
  public static void addHeaderLine(Vector v, String text)
  {
    if(text == null)
      return;
    for(String line : text.split("\r?\n"))
    {
      if(line.isEmpty())
        continue;
      if((line.startsWith(" ") || line.startsWith("\t")) && !v.isEmpty())
        v.set(v.size() - 1, v.lastElement() + " " + line.trim());
      else
        v.add(line);
    }
  }

  /** The lines joined, each ended by CRLF. */
  public static String formatHeaders(Vector v)
  {
    StringBuilder sb = new StringBuilder();
    for(Object line : v)
      sb.append(line).append("\r\n");
    return sb.toString();
  }

  public void load(Vector entries)
  {
    lines = entries;
  }

  /** Splits the loaded lines into names and values. */
  public void prepare()
  {
    names.clear();
    values.clear();
    for(Object o : lines)
    {
      String line = (String)o;
      int colon = line.indexOf(':');
      if(colon <= 0)
        continue;
      names.add(line.substring(0, colon).trim());
      values.add(line.substring(colon + 1).trim());
    }
  }

  public int size() { return names.size(); }
  public String getName(int i) { return names.get(i); }
  public String getValue(int i) { return values.get(i); }
}

package IxriRo;

import java.util.Vector;

/**
 * One "name=value" part of a header value whose parts are separated by ';' (cookies, MIME
 * parameters). A part without '=' has the whole text as name and an empty value; quoted values
 * are unquoted.
 */
public class CookieParser
{
  private final String name;
  private final String value;

  public CookieParser(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public boolean nameEquals(String other)
  {
    return name.equalsIgnoreCase(other);
  }

  /** All parts of text, in order. */
  public static Vector parse(String text)
  {
    Vector parts = new Vector();
    if(text == null)
      return parts;
    StringBuilder part = new StringBuilder();
    boolean quoted = false;
    for(int i = 0; i <= text.length(); i++)
    {
      char c = i < text.length() ? text.charAt(i) : ';';
      if(c == '"')
        quoted = !quoted;
      if(c == ';' && !quoted)
      {
        String p = part.toString().trim();
        part.setLength(0);
        if(p.isEmpty())
          continue;
        int eq = p.indexOf('=');
        String v = eq < 0 ? "" : p.substring(eq + 1).trim();
        if(v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
          v = v.substring(1, v.length() - 1);
        parts.add(new CookieParser(eq < 0 ? p : p.substring(0, eq).trim(), v));
      }
      else
        part.append(c);
    }
    return parts;
  }

  public static Vector parseAll(String text)
  {
    return parse(text);
  }

  /** The value of the first part named name (any case), or null. */
  public static String findValue(Vector parts, String name)
  {
    for(Object p : parts)
      if(((CookieParser)p).nameEquals(name))
        return ((CookieParser)p).value;
    return null;
  }

  public static boolean hasAttribute(Vector parts, String name)
  {
    return findValue(parts, name) != null;
  }
}

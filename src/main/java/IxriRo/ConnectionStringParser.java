package IxriRo;

/**
 * Reads a connection string, "key=value;key2='a;b';key3=\"say \"\"hi\"\"\"", entry by entry. Keys
 * and unquoted values are trimmed; a value in single or double quotes keeps its text, with the
 * quote doubled inside it; empty entries are skipped. An entry without '=' or an unclosed quote
 * is an error.
 */
public class ConnectionStringParser
{
  private final String text;
  private int pos;

  public ConnectionStringParser(String text)
  {
    this.text = text == null ? "" : text;
  }

  /** The next entry, or null at the end. */
  public ConnectionStringEntry next() throws CodedException
  {
    while (pos < text.length() && (text.charAt(pos) == ';' || Character.isWhitespace(text.charAt(pos)))) pos++;
    if (pos >= text.length()) return null;
    int eq = text.indexOf('=', pos);
    int semi = text.indexOf(';', pos);
    if (eq < 0 || (semi >= 0 && semi < eq))
      throw new CodedException("rsb:format", "Invalid connection string entry: " + text.substring(pos, semi < 0 ? text.length() : semi));
    String key = text.substring(pos, eq).trim();
    pos = eq + 1;
    while (pos < text.length() && text.charAt(pos) == ' ') pos++;
    String value;
    if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\''))
    {
      char quote = text.charAt(pos++);
      StringBuilder sb = new StringBuilder();
      while (true)
      {
        if (pos >= text.length()) throw new CodedException("rsb:format", "Unclosed quote in the connection string value of " + key + ".");
        char c = text.charAt(pos++);
        if (c == quote)
        {
          if (pos < text.length() && text.charAt(pos) == quote) pos++;
          else break;
        }
        sb.append(c);
      }
      value = sb.toString();
      while (pos < text.length() && text.charAt(pos) != ';') pos++;
    }
    else
    {
      int end = text.indexOf(';', pos);
      if (end < 0) end = text.length();
      value = text.substring(pos, end).trim();
      pos = end;
    }
    return new ConnectionStringEntry(key, value);
  }
}

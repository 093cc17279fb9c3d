package IxriRo;

/**
 * Writes key=value pairs as a connection string that ConnectionStringParser reads back: a value
 * with ';', '=', a quote or outer blanks goes in double quotes, its quotes doubled.
 */
public class ConnectionStringWriter
{
  private final StringBuilder text = new StringBuilder();

  public void append(String key, String value)
  {
    if (text.length() > 0) text.append(';');
    text.append(key).append('=');
    String v = value == null ? "" : value;
    boolean quote = v.indexOf(';') >= 0 || v.indexOf('=') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\'') >= 0
        || !v.equals(v.trim());
    if (quote) text.append('"').append(v.replace("\"", "\"\"")).append('"');
    else text.append(v);
  }

  public String toConnectionString()
  {
    return text.toString();
  }
}

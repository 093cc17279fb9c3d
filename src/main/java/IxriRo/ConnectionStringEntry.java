package IxriRo;

/** One key=value pair of a connection string. */
public class ConnectionStringEntry
{
  public final String key;
  public final String value;

  public ConnectionStringEntry(String key, String value)
  {
    this.key = key;
    this.value = value;
  }
}

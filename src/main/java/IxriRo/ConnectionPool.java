package IxriRo;

import cdata.sql.IDataConnection;
import cdata.sql.IRealDbDataAccess;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The cache-database data accesses of one connection: JdbcDataAccess over the JDBC driver class
 * (providername) and URL (connectionstring) of the properties. A shared access is kept per driver
 * and URL and handed out again; close() disconnects every access the pool made.
 */
public class ConnectionPool
{
  private final IDataConnection connection;
  private final Map<String, IRealDbDataAccess> shared = new HashMap<String, IRealDbDataAccess>();
  private final List<IRealDbDataAccess> made = new ArrayList<IRealDbDataAccess>();

  public ConnectionPool(IDataConnection connection)
  {
    this.connection = connection;
  }

  /** The pool's access for this driver and connection string, made on first use. */
  public synchronized IRealDbDataAccess getSharedAccess(String driver, Hashtable properties)
  {
    String key = driver + "|" + properties.get("connectionstring");
    IRealDbDataAccess access = shared.get(key);
    if (access == null)
    {
      access = createAccess(driver, properties);
      shared.put(key, access);
    }
    return access;
  }

  /** A new access of its own for this driver and properties. */
  public synchronized IRealDbDataAccess createAccess(String driver, Hashtable properties)
  {
    Hashtable props = new Hashtable(properties);
    if (driver != null) props.put("providername", driver);
    IRealDbDataAccess access = new JdbcDataAccess(connection, props);
    made.add(access);
    return access;
  }

  /** Disconnects every access the pool made; the first error is passed on after all are closed. */
  public synchronized void close() throws Exception
  {
    Exception first = null;
    for (IRealDbDataAccess access : made)
    {
      try
      {
        access.disconnect();
      }
      catch (Exception e)
      {
        if (first == null) first = e;
      }
    }
    made.clear();
    shared.clear();
    if (first != null) throw first;
  }
}

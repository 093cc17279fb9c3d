package IxriRo;

import cdata.sql.ILogger;
import cdata.sql.ISupportClose;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The services a connection registers by name for its lifetime (such as "fileutil"). dispose()
 * closes those that hold resources, in the order they were registered, and forgets them all.
 */
public class ConnectionServices
{
  protected final ILogger logger;
  private final Map<String, Object> services = new LinkedHashMap<String, Object>();

  public ConnectionServices(ILogger logger)
  {
    this.logger = logger;
  }

  /** Registers service under name, replacing (without closing) one registered before. */
  public synchronized void register(String name, Object service)
  {
    services.put(name, service);
  }

  public synchronized void dispose()
  {
    for (Object service : services.values())
    {
      try
      {
        if (service instanceof ISupportClose) ((ISupportClose) service).close();
        else if (service instanceof AutoCloseable) ((AutoCloseable) service).close();
      }
      catch (Exception e)
      {
        if (logger != null) logger.log(2, LogTag.GENERAL, e);
      }
    }
    services.clear();
  }
}

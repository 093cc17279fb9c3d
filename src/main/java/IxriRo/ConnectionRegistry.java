package IxriRo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** The connections of this process that are open; a connection leaves it when it releases its resources. */
public final class ConnectionRegistry
{
  private static final Set<Object> open = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

  private ConnectionRegistry()
  {
  }

  public static void unregister(Object connection)
  {
    open.remove(connection);
  }
}

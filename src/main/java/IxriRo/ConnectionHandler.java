package IxriRo;

import java.util.Hashtable;
import java.util.List;

/**
 * An outside handler that the host application sets on the connection (setConnectionHandler); the
 * connection asks it for table names, table types and the connection string when one is set.
 */
public interface ConnectionHandler {
  Hashtable<String, String> getTableNames() throws Exception;

  List<String> getTableTypes() throws Exception;

  String getConnectionString(boolean includePassword) throws Exception;
}

package IxriRo;

import cdata.sql.IDataAccess;

/**
 * A provider's cluster manager (the DbOptions.ClusterManager option: a class, an instance whose
 * class is used, or a ClusterManagerFactory). The connection hands it itself and its data access.
 */
public interface ClusterManager
{
  void setConnection(ConnectionBase connection);

  void setOwner(ConnectionEventListener owner);

  void setDataAccess(IDataAccess access);
}

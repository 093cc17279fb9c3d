package IxriRo;

/** Makes a provider's ClusterManager for a connection (see DbOptions.ClusterManager). */
public interface ClusterManagerFactory
{
  Object create(ConnectionBase connection);
}

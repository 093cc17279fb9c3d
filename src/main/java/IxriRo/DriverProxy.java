package IxriRo;

/**
 * A JDBC object that stands in front of the driver's implementation object.
 */
public interface DriverProxy {
  <T> T getImpl();

  boolean isProxyFor(Class<?> iface);
}

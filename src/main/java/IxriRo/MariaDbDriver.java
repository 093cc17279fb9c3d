/*
 * Names the MariaDB JDBC driver class for DriverInstance; copy returns a new instance.
 */
package IxriRo;

class MariaDbDriver
    extends DriverInstance {
  public static final String DRIVER_CLASS_NAME =
      "org.mariadb.jdbc.Driver";

  @Override
  public String getDriverClassName() {
    return DRIVER_CLASS_NAME;
  }

  @Override
  public DriverInstance copy() {
    return new MariaDbDriver();
  }
}

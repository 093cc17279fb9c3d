package IxriRo;

/**
 * The property tables of the drivers this product holds. Its one driver, "jdbc", has the
 * connection property table of ConnectionPropertyList; the product's package and driver class
 * names resolve to it too.
 */
public final class ConnectorRegistry {
  public static final String DEFAULT_DRIVER = "jdbc";

  private ConnectorRegistry() {
  }

  public static String getDefaultDriver() {
    return DEFAULT_DRIVER;
  }

  /** A fresh cursor over the driver's property table, or null for a driver this product lacks. */
  public static PropertyTableCursor resolve(String name) {
    if (StringUtils.isNullOrEmpty(name) || DEFAULT_DRIVER.equalsIgnoreCase(name)
        || name.startsWith(DriverConfig.productPackage)) {
      return new PropertyTableCursor(ConnectionPropertyList.INSTANCE.getNames(), PropertyTableCursor.CONNECTION_PROPERTY_STRIDE);
    }
    return null;
  }
}

package IxriRo;

/**
 * Names under which the driver's telemetry spans are opened: the product package, then the
 * operation (for example "cdata.jdbc.jdbcodbc.statement").
 */
final class TelemetryNames {
  public static final String prefix = DriverConfig.productPackage;

  private TelemetryNames() {
  }
}

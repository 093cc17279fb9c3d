package IxriRo;

/*
 * Stand-in for the product's licence service (licence lookup, serial numbers, the vendor's
 * telemetry endpoint). It is not rebuilt: this stand-in finds no licence, always refuses to give
 * a serial number, and hands out no telemetry.
 */
public final class LicenseService {
  private LicenseService() {
  }

  public static String getLicenseDesc() {
    return "No license installed.";
  }

  public static String getSerialNumber(String product, String node, String key) throws CodedException {
    throw new CodedException("license", "No valid license was found.");
  }

  public static Telemetry getTelemetryInstance() {
    return null;
  }
}

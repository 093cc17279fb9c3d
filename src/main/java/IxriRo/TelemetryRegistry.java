package IxriRo;

/**
 * Hands out the telemetry spans that statements and metadata calls open around their work.
 */
final class TelemetryRegistry {
  public static final TelemetryRegistry instance = new TelemetryRegistry();

  public TelemetrySpan startSpan(String name) {
    return new TelemetrySpan(name);
  }
}

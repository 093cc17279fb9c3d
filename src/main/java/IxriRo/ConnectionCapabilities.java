package IxriRo;

/**
 * What a connection's settings allow a statement to do: how much it logs, whether queries go to
 * the source untouched (QueryPassthrough), whether usage is reported, its locale.
 */
public class ConnectionCapabilities {
  private final JdbcConnection connection;

  public ConnectionCapabilities(JdbcConnection connection) {
    this.connection = connection;
  }

  /** The connection's verbosity, 1 when unset. */
  public int getLogLevel() {
    return connection.getVerbosity();
  }

  public boolean isPassthrough() {
    return connection.isLoggingEnabled();
  }

  /** A passthrough query goes to the source as written, so its catalog and schema go unchecked. */
  public boolean isQualifierCheckDisabled() {
    return isPassthrough();
  }

  /** The locale of the connection's culture (the culture property, else CultureName). */
  public java.util.Locale getLocale() throws CodedException {
    return connection.getLocale();
  }

  /** Whether telemetry is off (DisableTelemetry). */
  public boolean isTelemetryDisabled() {
    return connection.getBooleanSetting("DisableTelemetry", false);
  }
}

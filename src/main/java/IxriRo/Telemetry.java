package IxriRo;

/**
 * Usage reporting of the driver: counts of statements and fetched rows per connection, with tags.
 * DriverConfig.getTelemetry() hands out none (null), and callers then report nothing.
 */
public interface Telemetry {
  void record(Object connection, int category, int count);

  void report(Object connection, int category);

  void setTag(int tag, String value);
}

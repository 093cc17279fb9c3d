package IxriRo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One timed operation: its name, the attributes set on it, when it started and ended, and the
 * error it failed with, if any.
 */
final class TelemetrySpan implements AutoCloseable {
  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();
  private long startTime;
  private long endTime;
  private Exception error;

  TelemetrySpan(String name) {
    this.name = name;
  }

  public void setAttribute(String key, String value) {
    attributes.put(key, value);
  }

  public void start() {
    startTime = System.currentTimeMillis();
  }

  public void recordException(Exception e) {
    error = e;
  }

  @Override
  public void close() {
    if (endTime == 0) {
      endTime = System.currentTimeMillis();
    }
  }
}

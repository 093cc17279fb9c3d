package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;

/**
 * A stored procedure's result that reports usage as its rows are fetched.
 */
public class SpResultSet extends TelemetryResultSet implements ISPResultSet {
  public SpResultSet(ConnectionBase base, IResultSet set, Telemetry telemetry) {
    super(base, set, telemetry);
  }
}

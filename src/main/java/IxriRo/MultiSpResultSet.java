package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;

/**
 * A stored procedure's result of several result sets that reports usage as its rows are fetched.
 */
public class MultiSpResultSet extends MultiResultSet implements ISPResultSet {
  public MultiSpResultSet(ConnectionBase base, IResultSet set, Telemetry telemetry) {
    super(base, set, telemetry);
  }
}

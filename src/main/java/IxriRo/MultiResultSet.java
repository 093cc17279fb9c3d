package IxriRo;

import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;

/**
 * A result of several result sets that reports usage as its rows are fetched.
 */
public class MultiResultSet extends TelemetryResultSet implements IMultipleResultSet {
  public MultiResultSet(ConnectionBase base, IResultSet set, Telemetry telemetry) {
    super(base, set, telemetry);
  }

  @Override
  public boolean nextResult() throws Exception {
    return ((IMultipleResultSet) a).nextResult();
  }

  @Override
  public boolean isSPResult() {
    return ((IMultipleResultSet) a).isSPResult();
  }
}

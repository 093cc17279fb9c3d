package IxriRo;

import cdata.sql.SqlValueExpression;

/**
 * A relative date range (THIS_YEAR, NEXT_90_DAYS, NEXT_N_QUARTERS ...): its bounds as DATETIME
 * literals written by the connection's type converter; count is the N of the N-period ranges.
 */
abstract class QuarterFunction {
  protected final ConnectionContext2 connection;
  protected int count = 1;

  protected QuarterFunction(ConnectionContext2 connection) {
    this.connection = connection;
  }

  public abstract String getName();

  public abstract SqlValueExpression getStart();

  public abstract SqlValueExpression getEnd();

  public void setCount(int count) {
    this.count = count;
  }
}

package IxriRo;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.SqlValueExpression;

import java.sql.Types;

/**
 * A relative date range (THIS_YEAR, NEXT_90_DAYS, NEXT_N_QUARTERS ...): its bounds as DATETIME
 * literals written by the connection's type converter; count is the N of the N-period ranges.
 * Called as a function it gives the range's start, as LAST_YEAR gives its date; an argument sets N.
 */
abstract class RelativeDateRangeFunction extends BaseFunction {
  protected final EngineConnectionContext connection;
  protected int count = 1;

  protected RelativeDateRangeFunction(EngineConnectionContext connection) {
    super(null, Types.TIMESTAMP, 0, 1);
    this.connection = connection;
  }

  @Override
  public abstract String getName();

  public abstract SqlValueExpression getStart();

  public abstract SqlValueExpression getEnd();

  public void setCount(int count) {
    this.count = count;
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    if (args != null && args.length == 1) setCount(ValueConverter.getValueAsInt(args[0], 1));
    return getStart().getValue().getValueAsDate(null);
  }
}

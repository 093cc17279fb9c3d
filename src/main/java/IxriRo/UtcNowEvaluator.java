package IxriRo;

import cdata.sql.FunctionEvaluationContext;

/**
 * GETUTCDATE() without an argument: the current date and time in UTC.
 */
class UtcNowEvaluator {
  public Object evaluate(FunctionEvaluationContext context, Object[] args) {
    return DateTimeValue.utcNow();
  }
}

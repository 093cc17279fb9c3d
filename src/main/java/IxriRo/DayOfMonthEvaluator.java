package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * DAYOFMONTH(date): the day of the month, 1 to 31; null for a null argument.
 */
class DayOfMonthEvaluator extends BaseFunction {
  DayOfMonthEvaluator() {
    super("DAYOFMONTH", Types.INTEGER, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    if (isNull(args[0])) return null;
    DateTimeValue date = args[0] instanceof DateTimeValue ? (DateTimeValue) args[0] : ValueConverter.getValueAsRSBDateTime(args[0], null);
    return date.getDay();
  }
}

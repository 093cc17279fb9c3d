package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FunctionEvaluationContext;

/**
 * NULLIF(a, b): NULL when a equals b, else a.
 */
class NullIfFunction extends BaseFunction {
  NullIfFunction() {
    super("NULLIF", -99, 2, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    if (isNull(args[0])) return null;
    return Boolean.TRUE.equals(context.getComparer().compare(args[0], args[1], ComparisonType.EQUAL)) ? null : args[0];
  }
}

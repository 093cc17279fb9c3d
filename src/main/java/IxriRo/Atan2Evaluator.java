package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * ATAN2(y, x): the angle in radians of the point (x, y); null when either argument is null.
 */
class Atan2Evaluator extends BaseFunction {
  Atan2Evaluator() {
    super("ATAN2", Types.DOUBLE, 2, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    if (isNull(args[0]) || isNull(args[1])) return null;
    return Math.atan2(ValueConverter.getValueAsDouble(args[0], 0.0), ValueConverter.getValueAsDouble(args[1], 0.0));
  }
}

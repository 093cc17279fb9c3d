package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * POWER(base, exponent): base raised to the exponent, as DOUBLE; NULL when either is NULL.
 */
class PowerEvaluator extends BaseFunction {
  PowerEvaluator() {
    super("POWER", Types.DOUBLE, 2, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    if (isNull(args[0]) || isNull(args[1])) return null;
    return Math.pow(ValueConverter.getValueAsDouble(args[0], 0.0), ValueConverter.getValueAsDouble(args[1], 0.0));
  }
}

package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;

/**
 * NEGATE(number): the number with its sign changed, in its own type; NULL stays NULL. Other values
 * than numbers are an error.
 */
class NegateEvaluator extends BaseFunction {
  NegateEvaluator() {
    super("NEGATE", -99, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    Object v = args[0];
    if (isNull(v)) return null;
    if (v instanceof Integer) return -(Integer) v;
    if (v instanceof Long) return -(Long) v;
    if (v instanceof Short) return (short) -(Short) v;
    if (v instanceof Byte) return (byte) -(Byte) v;
    if (v instanceof Double) return -(Double) v;
    if (v instanceof Float) return -(Float) v;
    if (v instanceof BigDecimal) return ((BigDecimal) v).negate();
    throw SqlErrors.formatError("Function", SqlErrors.format("Invalid dataTypes for Function NEGATE."));
  }
}

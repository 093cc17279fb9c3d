package IxriRo;

import cdata.sql.FunctionEvaluationContext;

/**
 * IIF(condition, iftrue, iffalse): iftrue when the condition is true, else iffalse (also for a
 * NULL condition).
 */
class IifFunction extends BaseFunction {
  IifFunction() {
    super("IIF", -99, 3, 3);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    Object c = args[0];
    boolean yes = c instanceof Boolean ? (Boolean) c : c instanceof Number ? ((Number) c).doubleValue() != 0 : c != null && StringUtils.toBoolean(c.toString(), false);
    return yes ? args[1] : args[2];
  }
}

package IxriRo;

import cdata.sql.FunctionEvaluationContext;

/**
 * COALESCE(v1, v2, ...): the first argument that is not NULL; NULL when all are.
 */
class CoalesceFunction extends BaseFunction {
  CoalesceFunction() {
    super("COALESCE", -99, 1, 255);
  }

  protected CoalesceFunction(String name, int minArgs, int maxArgs) {
    super(name, -99, minArgs, maxArgs);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    for (Object arg : args) {
      if (!isNull(arg)) return arg;
    }
    return null;
  }
}

/*
 * Registers MIN as an aggregate; evaluate only returns its first argument, or null when no
 * arguments are given.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

class MinFunction extends BaseAggregateFunction {
  public MinFunction(boolean distinct) {
    super("MIN", -99, distinct);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws
      Exception {
    if (args != null && args.length > 0) {
      return args[0];
    }
    return null;
  }
}

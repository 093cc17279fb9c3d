package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FunctionEvaluationContext;

/**
 * DECODE(expr, search1, result1[, search2, result2 ...][, default]): the result of the first search
 * equal to expr (NULL matches NULL), else the default or NULL.
 */
class DecodeFunction extends BaseFunction {
  DecodeFunction() {
    super("DECODE", -99, 3, 255);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    int i = 1;
    for (; i + 1 < args.length; i += 2) {
      if (Boolean.TRUE.equals(context.getComparer().compare(args[0], args[i], ComparisonType.NOT_DISTINCT_FROM))) return args[i + 1];
    }
    return i < args.length ? args[i] : null;
  }
}

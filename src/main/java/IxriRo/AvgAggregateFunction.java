/*
 * Converts the first argument of an AVG call to a Double, with 0.0 given to getValueAsDouble as
 * the fallback. With null or no arguments it returns Integer 0 instead.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

public class AvgAggregateFunction extends BaseAggregateFunction
{
  public static final String NAME = "AVG";
  
  public AvgAggregateFunction(boolean distinct) {
    super("AVG", -99, distinct);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    if ((args != null) && (args.length > 0)) {
      return Double.valueOf(ValueConverter.getValueAsDouble(args[0], 0.0D));
    }
    return Integer.valueOf(0);
  }
}

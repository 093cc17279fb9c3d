package IxriRo;

import cdata.sql.FunctionEvaluationContext;

public class AvgAggregateFunction extends BaseAggregateFunction
{
  public static final String NAME = "AVG";
  
  public AvgAggregateFunction(boolean paramBoolean) {
    super("AVG", -99, paramBoolean);
  }
  
  /**
   * Returns the first argument as a Double. With no arguments, it returns Integer 0.
   */
  @Override
  public Object evaluate(FunctionEvaluationContext paramFunctionEvaluationContext, Object[] paramArrayOfObject) throws Exception {
    if ((paramArrayOfObject != null) && (paramArrayOfObject.length > 0)) {
      return Double.valueOf(ValueConverter.getValueAsDouble(paramArrayOfObject[0], 0.0D));
    }
    return Integer.valueOf(0);
  }
}

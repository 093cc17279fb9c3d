/*
 * Defines DAYOFMONTH as an INTEGER-typed SQL function and hands each evaluation, with its context
 * and parameters, to this instance's DayOfMonthEvaluator.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class DayOfMonthFunction extends BaseFunction {

  private DayOfMonthEvaluator evaluator = new DayOfMonthEvaluator();

  public DayOfMonthFunction() {
    super("DAYOFMONTH", Types.INTEGER, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] params) throws Exception {
    return evaluator.evaluate(context, params);
  }

}

package IxriRo;

import cdata.sql.FunctionEvaluationContext;

/**
 * EXPR(operator, left, right): the formula column SelectResolver makes of an arithmetic or
 * concatenation operation, evaluated like the formula tree's ArithmeticExpression in the type that
 * ExpressionFormulaColumn settles (the context's function result type); NULL when an operand is NULL.
 */
class ExprEvaluator extends BaseFunction {
  ExprEvaluator() {
    super("EXPR", -99, 3, 3);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    if (isNull(args[1]) || isNull(args[2])) return null;
    return ArithmeticExpression.compute(context.getConverter(), SqlOperationParser.parse(String.valueOf(args[0])), context.getFunctionResultDataType(), args[1], args[2]);
  }
}

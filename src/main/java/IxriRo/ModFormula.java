package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationType;

import java.util.List;

/**
 * MOD(a, b): the remainder of a / b, as the arithmetic a % b of the formula tree.
 */
public class ModFormula extends FunctionFormulaColumn {
  private ArithmeticExpression remainder;

  public ModFormula(SqlFormulaColumn column, List<Expression> params) {
    super(column, "MOD", params);
  }

  private ArithmeticExpression remainder() throws Exception {
    if (getArgCount() != 2) throw FunctionErrors.create("MOD", "Two parameters are required.");
    if (remainder == null) remainder = new ArithmeticExpression(getArg(0), SqlOperationType.MODULUS, getArg(1));
    return remainder;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    return remainder().evaluate(context, rs);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return remainder().getResultDataType(context);
  }
}

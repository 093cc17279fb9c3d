package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * SUM(x) in the formula tree: the engine aggregates it; its type is DECIMAL for decimals, BIGINT
 * for integers and DOUBLE otherwise.
 */
public class SumFormula extends FunctionFormulaColumn {
  public SumFormula(SqlFormulaColumn column, List<Expression> params) {
    super(column, "SUM", params);
  }

  @Override
  public boolean isAggregate() throws Exception {
    return true;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    ResultDataType t = getArg(0).getResultDataType(context);
    int type = t.DataType == 2 || t.DataType == 3 ? t.DataType : (t.DataType == -6 || t.DataType == 5 || t.DataType == 4 || t.DataType == -5) ? -5 : 8;
    if (type == t.DataType) return t;
    int[] sizes = TypeSizeResolver.resolve(context.getConnection(), type, null, null, null, false);
    return new ResultDataType(type, sizes[0], sizes[1], sizes[2]);
  }
}

package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * CAST(value AS type[(precision[, scale])]): evaluated by the CAST function; the result type is
 * the target type with its precision and scale, or the type's defaults.
 */
public class CastFormula extends FunctionFormulaColumn {
  private ResultDataType type;

  public CastFormula(SqlFormulaColumn column, List<Expression> params) {
    super(column, "CAST", params);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    if (type == null) {
      int[] t = CastFunction.resolveTypes(column);
      int size = t[1] < 0 ? TypeInfo.getDefaultSize(t[0]) : t[1];
      int scale = t[2] < 0 ? TypeInfo.getDefaultScale(t[0]) : t[2];
      type = new ResultDataType(t[0], size, size, scale);
    }
    return type;
  }
}

/*
 * Evaluates POWER through FunctionFormulaColumn and converts any non-null result to the data type
 * and scale of the first argument.
 */
package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

public final class PowerFormula extends FunctionFormulaColumn
{
  /**
   * Resolved on the first getResultDataType call and reused afterwards, even when a later call
   * passes a different context.
   */
  private ResultDataType cachedType;

  public PowerFormula(SqlFormulaColumn source, List<Expression> arguments)
  {
    super(source, "POWER", arguments);
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet row) throws Exception
  {
    Object result = super.evaluate(context, row);
    // A null result is returned as null without conversion.
    if (result == null) return null;
    ResultDataType resultType = getResultDataType(context);
    return context.getConverter().getValueAsObject(result, resultType.DataType, resultType.Scale, null);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception
  {
    // With no arguments, or a first argument that has no type, the invalid-POWER error is thrown
    // and nothing is cached, so the next call tries again.
    if (this.cachedType == null) {
      if (getArgCount() > 0) {
        this.cachedType = getArg(0).getResultDataType(context);
      }
      if (this.cachedType == null) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "Invalid {0} expression.", new Object[] { "POWER" });
      }
    }
    return this.cachedType;
  }
}

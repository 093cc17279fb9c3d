/*
 * Formula column for the ISNULL function: the base function class computes the value, and a
 * non-null result is converted to the data type and scale of the first argument, which is looked
 * up once and cached.
 */
package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

public final class IsNullFormula
  extends FunctionFormulaColumn
{
  private ResultDataType cachedType;
  
  public IsNullFormula(SqlFormulaColumn column, List<Expression> args)
  {
    super(column, "ISNULL", args);
  }
  
  
  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs)
    throws Exception
  {
    Object result = super.evaluate(context, rs);
    
    // A null result is returned as is, so no type lookup or conversion happens for it.
    if (result == null) {
      return null;
    }
    ResultDataType type = getResultDataType(context);
    
    return context.getConverter().getValueAsObject(result, type.DataType, type.Scale, null);
  }
  
  
  // The result takes the type of the first argument.
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context)
    throws Exception
  {
    // A null field means the type is not resolved yet; the first call asks argument 0 and later
    // calls reuse that answer.
    if (this.cachedType == null) {
      this.cachedType = getArg(0).getResultDataType(context);
    }
    return this.cachedType;
  }
}

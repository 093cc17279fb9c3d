package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

public final class IsNullFormula
  extends FunctionFormulaColumn
{
  private ResultDataType resultType2;
  
  public IsNullFormula(SqlFormulaColumn paramSqlFormulaColumn, List<Expression> paramList)
  {
    super(paramSqlFormulaColumn, "ISNULL", paramList);
  }
  
  
  @Override
  public Object evaluate(FormulaEvaluationContext paramFormulaEvaluationContext, IResultSet paramIResultSet)
    throws Exception
  {
    // A null result is returned as is. Any other value is converted to the first argument's type
    // and scale.
    Object localObject = super.evaluate(paramFormulaEvaluationContext, paramIResultSet);
    
    if (localObject == null) {
      return null;
    }
    ResultDataType localResultDataType = getResultDataType(paramFormulaEvaluationContext);
    
    return paramFormulaEvaluationContext.getConverter().getValueAsObject(localObject, localResultDataType.DataType, localResultDataType.Scale, null);
  }
  
  
  // The result takes the type of the first argument.
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext paramFormulaEvaluationContext)
    throws Exception
  {
    // The type is computed once and cached, so later calls ignore the context passed in.
    if (this.resultType2 == null) {
      this.resultType2 = getArg(0).getResultDataType(paramFormulaEvaluationContext);
    }
    return this.resultType2;
  }
}

/*
 * Evaluates a SQL function call inside a formula column, row by row. evaluate either reads a value
 * the server already computed from the result set, or evaluates each parameter expression into the
 * reused args array and passes it to the resolved IFunction. The function, the result data type
 * and the FunctionEvaluationContext are each resolved once and cached, so an instance keeps what
 * it derived from the first context it saw.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

public class FunctionFormulaColumn extends AbstractFormula
{  
  protected final SqlFormulaColumn column;
  protected final Object[] args; // this is here to avoid having to instantiate a new args array for each row
  private final String name;
  private final List<Expression> params;
  private IFunction function;
  /**
   * Cached by getResultDataType; once set it is never recomputed.
   */
  private ResultDataType resultType;
  private FunctionEvaluationContext evalContext;

  public FunctionFormulaColumn(SqlFormulaColumn column, String name, List<Expression> params)
  {
    this.column = column;
    this.name = name;
    this.params = params;
    this.function = null;
    args = new Object[this.params == null ? 0 : this.params.size()];
    evalContext = null;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception
  {
    IFunction function = getFunction(context);
    // Server-side functions were computed by the source, so the value is read from this column's
    // ordinal in the row rather than evaluated locally.
    if(function.isServerSideFunction())
    {
      ColumnInfo metadata = context.getMetadata(column);
      if(metadata == null)
        throw DriverExceptionFactory.createErrorWithSource(ErrorSource.SQL, "Unable to find the '{0}' column in the ResultSet.", new Object[]{column.getAlias()});
      return rs.getValue(metadata.getOrdinal());
    }

    int[] jdbcTypes = null;
    if(function instanceof BaseFunction)
      jdbcTypes = ((BaseFunction)function).getArgumentTypes();
    // args has one slot per parameter, so a null params list leaves it empty and the function
    // receives no arguments.
    for(int i = 0; i < args.length; i++)
    {
      Expression p = this.params.get(i);
      Object value;
      value = p == null ? null : p.evaluate(context, rs);
      // A string argument becomes a date-time only when all of these hold: the source accepts
      // date-time strings, the parameter is a VARCHAR ColumnReferenceFormula, and the function declares
      // TIMESTAMP at that position. The length check covers functions that declare fewer types
      // than they receive arguments.
      if(jdbcTypes != null && i < jdbcTypes.length && context.getAcceptSourceDateTimeString() && p instanceof ColumnReferenceFormula && p.getResultDataType(context).DataType == java.sql.Types.VARCHAR && jdbcTypes[i] == java.sql.Types.TIMESTAMP && value instanceof String)
        value = context.getConverter().getValueAsRSBDateTime(value, null);  // Convert the string to an RSBDateTime.
      args[i] = value;
    }
    FunctionEvaluationContext c = getEvaluationContext(context);
    // The result type is set only for the duration of the call and cleared in finally, so the
    // shared context never carries it into the next row, even when the function throws.
    c.setFunctionResultDataType(getResultDataType(context));
    try
    {
      return function.evaluate(c, args);
    }
    finally
    {
      c.setFunctionResultDataType(null);
    }
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception
  {
    if(resultType == null)
    {
      IDataConnection dc = context.getConnection();
      IFunction function = getFunction(context);
      // Computed from whatever args holds at the first call, which is all nulls if evaluate has
      // not run yet.
      int dataType = function.getReturnDataType(args);
      if(-99 == dataType)
      {
        if(function.isServerSideFunction())
        {
          ColumnInfo metadata = context.getMetadata(column);
          if(metadata != null)
            resultType = new ResultDataType(metadata.getDataType(), metadata.getColumnSize(), metadata.getPrecision(), metadata.getScale());
        }
        // For aggregates the first parameter whose type is not -99 supplies the result type; with
        // parameters typed -99 and INTEGER, for example, the INTEGER type is used.
        if(resultType == null && function.isAggregateFunction() && params != null)
        {
          for(int i = 0; i < params.size(); i++)
          {
            ResultDataType p = params.get(i) == null ? null : params.get(i).getResultDataType(context);
            if(p != null && -99 != p.DataType)
            {
              resultType = p;
              break;
            }
          }
        }
      }
      if(resultType == null)
      {
        // Reached with the function's own dataType, which can still be -99 when neither fallback
        // produced a type.
        int[] sizes = TypeSizeResolver.resolve(dc, dataType, null, null, null, false);
        resultType = new ResultDataType(dataType, sizes[0], sizes[1], sizes[2]);
      }
    }
    return resultType;
  }

  @Override
  public IFunction getFunction(FormulaEvaluationContext context)
    throws Exception
  {
    if(function == null)
    {
      function = context.getFunction(column);
      if(function == null)
        throw DriverExceptionFactory.createErrorWithSource(ErrorSource.SQL, "The function '{0}' is not supported.", new Object[]{name});
    }
    return function;
  }

  @Override
  public boolean isConstant() throws Exception
  {
    // A resolved function that cannot be pre-evaluated makes the call non-constant; otherwise
    // every parameter must be non-null and constant, and a call with no parameters counts as
    // constant.
    if(this.function != null && !function.isPreEvaluatable())
      return false;
    boolean isConstant = true;
    if(this.params != null)
    for(Expression n : this.params)
    {
      if(n == null || !n.isConstant())
      {
        isConstant = false;
        break;
      }
    }
    return isConstant;
  }

  protected int getArgCount()
  {
    if(this.params != null)
      return this.params.size();
    return 0;
  }

  /**
   * No bounds or null check here: i must be below getArgCount().
   */
  protected Expression getArg(int i)
  {
    return this.params.get(i);
  }

  protected FunctionEvaluationContext getEvaluationContext(FormulaEvaluationContext context)
  {
    // Created on first use and shared by every row.
    if(evalContext == null)
      evalContext = new DefaultEvaluationContext(context.getConnection());
    return evalContext;
  }

}

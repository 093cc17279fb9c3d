package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;

/**
 * Formula node for a column reference: reads the column's value from the current row, at the
 * ordinal the context's metadata gives it.
 */
public class ColumnReferenceFormula extends AbstractFormula {
  protected final SqlColumn column;

  public ColumnReferenceFormula(SqlColumn column) {
    this.column = column;
  }

  private ColumnInfo metadata(FormulaEvaluationContext context) throws Exception {
    ColumnInfo info = context.getMetadata(column);
    if (info == null) {
      throw DriverExceptionFactory.createErrorWithSource(ErrorSource.SQL, "Unable to find the '{0}' column in the ResultSet.", new Object[] {column.getColumnName()});
    }
    return info;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    return rs.getValue(metadata(context).getOrdinal());
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    ColumnInfo info = metadata(context);
    return new ResultDataType(info.getDataType(), info.getColumnSize(), info.getPrecision(), info.getScale());
  }

  @Override
  public boolean isConstant() throws Exception {
    return false;
  }
}

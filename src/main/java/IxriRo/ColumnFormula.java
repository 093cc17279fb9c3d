package IxriRo;

import cdata.sql.ResultDataType;
import cdata.sql.SqlSubQueryColumn;

/**
 * Formula node for a subquery column: its value is read from the row like any column; the
 * subclass works out its result type once (result).
 */
public abstract class ColumnFormula extends ColumnReferenceFormula {
  protected final SqlSubQueryColumn subQueryColumn;
  protected ResultDataType result;

  protected ColumnFormula(SqlSubQueryColumn column) {
    super(column);
    this.subQueryColumn = column;
  }
}

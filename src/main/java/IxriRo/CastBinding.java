package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IFunctionArg;
import cdata.sql.SqlValue;

/**
 * What a function argument is known to be before evaluation: the column it reads (its metadata)
 * and/or its constant value.
 */
class CastBinding implements IFunctionArg {
  private final ColumnInfo column;
  private final SqlValue value;

  CastBinding(ColumnInfo column, SqlValue value) {
    this.column = column;
    this.value = value;
  }

  @Override
  public ColumnInfo getDynamicBinding() {
    return column;
  }

  @Override
  public SqlValue getStaticBinding() {
    return value;
  }
}

/*
 * Presents a literal VALUES table as a forward-only result set. The constructor evaluates every
 * row expression up front into one Object array per row and builds column metadata from the first
 * row. Column names come from the supplied column list and fall back to Column0, Column1 and so
 * on. next advances a cursor that starts at -1, getValue reads the current row, and absolute only
 * supports rewinding to -1.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTableValues;

import java.util.ArrayList;
import java.util.List;

public class TableValuesResultSet implements IResultSet {
  public static final String DERIVED_TABLE_NAME = "VALUES_DERIVED_TABLE";
  private List<Object[]> rows;
  private final SqlCollection<SqlExpression> columns;
  /**
   * Starts before the first row, so next must be called before getValue.
   */
  private int rowIndex = -1;
  private ColumnInfo[] metadata;
  private final NumberValueConverter valueConverter = new NumberValueConverter();

  private TableValuesResultSet(SqlCollection<SqlExpression> columnList, SqlCollection<SqlExpression> valueList) {
    // A missing column list becomes an empty one, so every name falls back to ColumnN.
    this.columns = (SqlCollection)(columnList != null ? columnList : new SqlCollection());
    this.buildRows(valueList);
  }

  private void buildRows(SqlCollection<SqlExpression> tableValues) {
    int rowCount = tableValues.size();
    this.rows = new ArrayList(rowCount);

    for(int row = 0; row < rowCount; ++row) {
      SqlExpression rowExpr = tableValues.get(row);
      // A null row expression leaves a null entry in rows.
      Object[] values = null;
      if (rowExpr instanceof SqlExpressionList) {
        SqlExpressionList exprList = (SqlExpressionList)rowExpr;
        SqlExpression[] items = exprList.getExprList();
        values = new Object[items.length];
        // Metadata comes from the first row only. Later rows are converted using the first row's
        // types; each value keeps its own scale (-1), so 2.5 stays 2.5.
        if (row == 0) {
          this.metadata = new ColumnInfo[items.length];
        }

        for(int col = 0; col < items.length; ++col) {
          if (row == 0) {
            int dataType = items[col].evaluate().getDataType();
            String columnName = "Column" + col;
            // Names beyond the column list fall back, e.g. three values with columns (a, b) give
            // a, b, Column2.
            if (col < this.columns.size()) {
              columnName = ((SqlGeneralColumn)this.columns.get(col)).getColumnName();
            }

            this.metadata[col] = MetaInfo.createFrom(col, null, null, columnName, columnName, new ColumnInfo(columnName, dataType, col));
          }

          Object originalValue = items[col].evaluate().getOriginalValue();

          // A value that fails to convert to its column's type is left null rather than failing
          // the whole set.
          try {
            values[col] = this.valueConverter.getValueAsObject(originalValue, this.metadata[col].getDataType(), -1, "");
          } catch (Exception ignored) {
          }
        }
      } else if (rowExpr != null) {
        // A row that is a single expression is treated as a one-column row.
        if (row == 0) {
          String columnName = "Column0";
          if (this.columns.size() > 0) {
            columnName = ((SqlGeneralColumn)this.columns.get(0)).getColumnName();
          }

          int dataType = rowExpr.evaluate().getDataType();
          this.metadata = new ColumnInfo[]{MetaInfo.createFrom(0, null, null, columnName, columnName, new ColumnInfo(columnName, dataType, 0))};
        }

        values = new Object[1];
        Object originalValue = rowExpr.evaluate().getOriginalValue();

        try {
          values[0] = this.valueConverter.getValueAsObject(originalValue, this.metadata[0].getDataType(), -1, "");
        } catch (Exception ignored) {
        }
      }

      this.rows.add(values);
    }

  }

  public static IResultSet fromTableValues(SqlTableValues tableValues) {
    return new TableValuesResultSet(tableValues.getColumns(), tableValues.getValues());
  }

  @Override
  public boolean previous() throws Exception {
    return false;
  }

  @Override
  public boolean next() throws Exception {
    ++this.rowIndex;
    return this.rowIndex < this.rows.size();
  }

  @Override
  public boolean absolute(int position) throws Exception {
    // Only -1 is accepted, which rewinds so that next starts from the first row again.
    if (position == -1) {
      this.rowIndex = -1;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {
  }

  @Override
  public void close() throws Exception {
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    return this.metadata;
  }

  @Override
  public Object getValue(int index) throws Exception {
    // An index outside the first row's width returns null.
    return index >= 0 && index < this.getColumnCount() ? this.rows.get(this.rowIndex)[index] : null;
  }

  @Override
  public Object getValue(int index, int type) throws Exception {
    // The type argument is ignored; the stored object is returned as is.
    return index >= 0 && index < this.getColumnCount() ? this.rows.get(this.rowIndex)[index] : null;
  }

  @Override
  public int getColumnCount() {
    // The width is set while reading the first row, so metadata exists only when there was at
    // least one row.
    return this.metadata.length;
  }

  @Override
  public int getRowsAffected() throws Exception {
    return -1;
  }
}

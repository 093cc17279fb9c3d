package IxriRo;

import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * The known bounds of a table's rows for one query (a date-time column's lower and upper value):
 * the resolver adds them to the WHERE condition so the source returns only rows inside them.
 */
public class TableRowBounds {
  private final SqlTable table;
  private final String lowerBoundColumn;
  private final DateTimeValue lowerBound;
  private final String upperBoundColumn;
  private final DateTimeValue upperBound;
  private final List<SqlValueExpression> boundExpressions = new ArrayList<SqlValueExpression>();
  private BoundRangeColumn lowerColumn;
  private BoundRangeColumn upperColumn;

  public TableRowBounds(SqlTable table, String lowerBoundColumn, DateTimeValue lowerBound, String upperBoundColumn, DateTimeValue upperBound) {
    this.table = table;
    this.lowerBoundColumn = lowerBoundColumn;
    this.lowerBound = lowerBound;
    this.upperBoundColumn = upperBoundColumn;
    this.upperBound = upperBound;
  }

  public SqlTable getTable() {
    return table;
  }

  public DateTimeValue getLowerBound() {
    return lowerBound;
  }

  public DateTimeValue getUpperBound() {
    return upperBound;
  }

  public String getLowerBoundColumn() {
    return lowerBoundColumn;
  }

  public String getUpperBoundColumn() {
    return upperBoundColumn;
  }

  public boolean hasLowerBound() {
    return lowerBound != null;
  }

  public boolean hasUpperBound() {
    return upperBound != null;
  }

  /** Whether the named column carries one of the bounds. */
  public boolean hasColumn(String column) {
    return StringUtil.equalsIgnoreCase(column, lowerBoundColumn) || StringUtil.equalsIgnoreCase(column, upperBoundColumn);
  }

  /** The value expressions that stand for the bounds in the rewritten condition. */
  public void addBoundExpression(SqlValueExpression expression) {
    boundExpressions.add(expression);
  }

  public List<SqlValueExpression> getBoundExpressions() {
    return boundExpressions;
  }

  /** Binds a range column of a comparison on a bound column: lower for > and >=, else upper. */
  public void attach(BoundRangeColumn column, boolean lower) {
    if (lower) {
      lowerColumn = column;
    } else {
      upperColumn = column;
    }
  }
}

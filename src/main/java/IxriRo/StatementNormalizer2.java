package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

/**
 * Column lookups of the statement rewriters.
 */
final class StatementNormalizer2 {
  private StatementNormalizer2() {
  }

  /**
   * The select item that an unqualified column reference names by its alias; the column itself
   * when there is none.
   */
  static SqlExpression resolveColumn(SqlColumn column, SqlCollection<SqlColumn> columns) {
    if (column == null || columns == null || column.getTable() != null) return column;
    for (SqlColumn item : columns) {
      if (item.hasAlias() && StringUtils.equalsIgnoreCase(item.getAlias(), column.getColumnName())) {
        return item;
      }
    }
    return column;
  }
}

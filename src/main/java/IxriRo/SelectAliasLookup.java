package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

/**
 * Looks up the select items that column references of the statement rewriters name by alias.
 */
final class SelectAliasLookup {
  private SelectAliasLookup() {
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

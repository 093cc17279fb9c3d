package IxriRo;

import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

/**
 * A column reference that can stand without a FROM table of its own (constants, sub-queries):
 * such a node is put under DEFAULT_ALIAS.
 */
public abstract class TableColumnReference extends ColumnReference {
  public static final String DEFAULT_ALIAS = "#default";

  protected TableColumnReference(SqlExpression expression, String columnName, ConditionHolder parent, SqlTable table) {
    super(expression, columnName, parent, table);
  }

  /** The table a node that reads no FROM table stands under. */
  static SqlTable defaultTable() {
    return SqlTable.createBuilder(DEFAULT_ALIAS).setAlias(DEFAULT_ALIAS).build();
  }

  @Override
  protected abstract TableColumnReference copyNode() throws Exception;
}

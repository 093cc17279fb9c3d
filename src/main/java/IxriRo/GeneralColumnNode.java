package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

/**
 * A column of a FROM table named in the statement (or the star over a table's columns).
 */
public class GeneralColumnNode extends TableColumnReference {
  private final SqlColumn column;

  public GeneralColumnNode(SqlColumn column, ConditionHolder parent, SqlTable table) {
    super(column, column.getColumnName(), parent, table);
    this.column = column;
  }

  @Override
  public String getAlias() {
    return column.getAlias() != null ? column.getAlias() : column.getColumnName();
  }

  @Override
  protected TableColumnReference copyNode() throws Exception {
    GeneralColumnNode copy = new GeneralColumnNode(column, getParent(), getTable());
    copy.setAuxiliary(isIgnored());
    return copy;
  }
}

package IxriRo;

import cdata.sql.MetaInfo;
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

  /** The result column that the item gives is named by the item's alias. */
  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    MetaInfo m = super.getMetaInfo(index, flags);
    return index < 0 || !column.hasAlias() ? m : MetaInfo.createFrom(index, m.getTableName(), m.getTableAlias(), column.getAlias(), column.getAlias(), m);
  }

  @Override
  protected TableColumnReference copyNode() throws Exception {
    GeneralColumnNode copy = new GeneralColumnNode(column, getParent(), getTable());
    copy.setAuxiliary(isIgnored());
    return copy;
  }
}

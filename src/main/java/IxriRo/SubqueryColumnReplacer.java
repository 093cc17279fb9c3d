package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ISqlCloneable;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlSubQueryColumn;

/**
 * A reference in WHERE, GROUP BY, HAVING or ORDER BY to the alias of a select item that is a
 * sub-query ((SELECT ...) AS n ... ORDER BY n) is replaced by a copy of that sub-query, which a
 * source can evaluate where it cannot resolve the alias.
 */
public class SubqueryColumnReplacer extends SqlModifier {
  private final SqlCollection<SqlColumn> selectColumns;
  private boolean replaced;

  public SubqueryColumnReplacer(SqlCollection<SqlColumn> selectColumns) {
    this.selectColumns = selectColumns;
  }

  @Override
  public boolean modify(SqlParser parser) throws Exception {
    replaced = false;
    super.modify(parser);
    return replaced;
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
    boolean otherClause = clause == CLAUSE_TYPE.CRITERIA || clause == CLAUSE_TYPE.GROUPBY
        || clause == CLAUSE_TYPE.HAVING || clause == CLAUSE_TYPE.ORDERBY;
    if (otherClause && selectColumns != null
        && column instanceof SqlGeneralColumn && column.getTable() == null && column.getValueExpr() == null) {
      for (SqlColumn item : selectColumns) {
        if (item instanceof SqlSubQueryColumn && item.hasAlias()
            && StringUtil.equalsIgnoreCase(item.getAlias(), column.getColumnName())) {
          SqlColumn copy = (SqlColumn) ((ISqlCloneable) item).clone();
          copy.setAlias(null);
          replaced = true;
          return copy;
        }
      }
    }
    return super.modifyColumn(column);
  }
}

package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;

/**
 * Splits select-list formulas that the source cannot run whole: the source runs an inner query
 * (the FROM, WHERE, GROUP BY and HAVING of the query) that selects the columns each such formula
 * is built from (getFormulaColumns), and the formula is evaluated over that inner query's rows.
 * For example SELECT ROUND(SUM(x), 1) AS r FROM t becomes
 * SELECT ROUND(C1000, 1) AS r FROM (SELECT SUM(x) AS C1000 FROM t) AS HPC0123456789... Null when
 * no select item needs it.
 */
public abstract class AbstractFormulaRewriter extends PushdownStrategy {
  protected AbstractFormulaRewriter(QueryPushdownAnalyzer analyzer) {
    super(analyzer);
  }

  protected abstract boolean shouldRewrite(QueryPushdownAnalyzer analyzer, SqlFormulaColumn fc) throws Exception;

  protected abstract SqlCollection<SqlColumn> getFormulaColumns(QueryPushdownAnalyzer analyzer, SqlTable table, SqlFormulaColumn formula) throws Exception;

  @Override
  protected SqlQueryStatement buildStatement(QueryPushdownAnalyzer analyzer, DataStore dataStore) throws Exception {
    if (!(analyzer.getStatement() instanceof SqlSelectStatement)) return null;
    SqlSelectStatement query = (SqlSelectStatement) analyzer.getStatement();
    SqlCollection<SqlColumn> inner = new SqlCollection<SqlColumn>();
    SqlCollection<SqlColumn> outer = new SqlCollection<SqlColumn>();
    Hashtable<SqlColumn, SqlColumn> moved = new Hashtable<SqlColumn, SqlColumn>();
    boolean split = false;
    for (SqlColumn column : query.getColumns()) {
      if (column instanceof SqlFormulaColumn && shouldRewrite(analyzer, (SqlFormulaColumn) column)) {
        split = true;
        for (SqlColumn part : getFormulaColumns(analyzer, query.getTable(), (SqlFormulaColumn) column)) {
          if (!moved.containsKey(part)) moved.put(part, innerColumn(inner, part));
        }
        outer.add(new ColumnReplacer(moved).replace(column));
      } else {
        SqlColumn c = innerColumn(inner, column);
        outer.add(new SqlGeneralColumn(null, c.getColumnName(), column.getAlias()));
      }
    }
    if (!split) return null;
    SqlSelectStatement innerQuery = (SqlSelectStatement) query.clone();
    innerQuery.setColumns(inner);
    innerQuery.setOrderBy(new SqlCollection<SqlOrderSpec>());
    innerQuery.setLimitExpr(null);
    innerQuery.setOffsetExpr(null);
    innerQuery.setDistinct(false);
    SqlSelectStatement outerQuery = new SqlSelectStatement(null);
    outerQuery.setColumns(outer);
    outerQuery.setTable(SqlTable.createNestedQueryBuilder(innerQuery).setAlias(nextAlias(mockPrefix)).build());
    outerQuery.setDistinct(query.isDistinct());
    outerQuery.setOrderBy(query.getOrderBy());
    outerQuery.setLimitExpr(query.getLimitExpr());
    outerQuery.setOffsetExpr(query.getOffsetExpr());
    return outerQuery;
  }

  /** Adds the column to the inner select list under a new alias; the outer query's reference to it. */
  private static SqlColumn innerColumn(SqlCollection<SqlColumn> inner, SqlColumn column) {
    String alias = nextAlias("C");
    SqlColumn copy = (SqlColumn) column.clone();
    copy.setAlias(alias);
    inner.add(copy);
    return new SqlGeneralColumn(alias);
  }

  /** Rebuilds a formula with the moved columns replaced by their references. */
  private static class ColumnReplacer extends SqlModifier {
    private final Hashtable<SqlColumn, SqlColumn> moved;

    ColumnReplacer(Hashtable<SqlColumn, SqlColumn> moved) {
      this.moved = moved;
    }

    SqlColumn replace(SqlColumn column) throws Exception {
      return modifyColumn(column);
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn c) throws Exception {
      return moved.containsKey(c) ? moved.get(c) : super.modifyColumn(c);
    }
  }
}

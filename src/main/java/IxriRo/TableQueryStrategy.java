package IxriRo;

import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * The statement the source runs for one table of a query whose unsupported select items the
 * engine evaluates: the query's select list with each unsupported formula replaced by the columns
 * of that table it reads, which the statement also keeps as its referenced columns.
 */
class TableQueryStrategy extends PushdownStrategy {
  private final String tableAlias;

  public TableQueryStrategy(QueryPushdownAnalyzer analyzer, String tableAlias) {
    super(analyzer);
    this.tableAlias = tableAlias;
  }

  @Override
  protected SqlQueryStatement buildStatement(QueryPushdownAnalyzer analyzer, DataStore dataStore) throws Exception {
    if (!(analyzer.getStatement() instanceof SqlSelectStatement)) return null;
    SqlSelectStatement query = (SqlSelectStatement) analyzer.getStatement();
    List<Object> unsupported = analyzer.getOperations(OperationRank.SelectListItem);
    RecursiveSelect result = new RecursiveSelect(query);
    SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
    for (SqlColumn column : query.getColumns()) {
      if (column instanceof SqlFormulaColumn && unsupported != null && unsupported.contains(column)) {
        for (SqlColumn read : new ColumnCollector().collect(column)) {
          columns.add(read);
          result.getReferencedColumns().add(read);
        }
      } else {
        columns.add(column);
      }
    }
    result.setColumns(columns);
    return result;
  }

  /** The plain columns of this strategy's table that a formula reads. */
  private class ColumnCollector extends SqlModifier {
    private final SqlCollection<SqlColumn> found = new SqlCollection<SqlColumn>();

    SqlCollection<SqlColumn> collect(SqlColumn formula) throws Exception {
      modifyColumn(formula);
      return found;
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
      if (column instanceof SqlGeneralColumn && !(column instanceof SqlFormulaColumn)) {
        String alias = column.getTable() == null ? null : column.getTable().getAlias();
        if (alias == null || tableAlias == null || alias.equalsIgnoreCase(tableAlias)) found.add(column);
        return column;
      }
      return super.modifyColumn(column);
    }
  }
}

package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * Cache table of lookup statuses (sys_metadata_status): per scope (catalog, schema, table, each
 * possibly null) and category, whether the lookup of a type was cached with rows ("F") or empty
 * ("E"). A null scope part matches only a null. With an expiry set, older statuses are not read.
 */
class StatusTable extends CachedTable {
  private static final String[] KEY = {"CatalogName", "SchemaName", "TableName", "Category", "Type"};

  public StatusTable(SqlTable table) {
    initTable(table, 9);
    for (String name : KEY) columnDefinitions.add(defineColumn(name, "VARCHAR", "512"));
    columnDefinitions.add(defineColumn("Status", "VARCHAR", "10"));
    columnDefinitions.add(defineColumn("CreateTime", "TIMESTAMP", null));
    columnDefinitions.add(defineColumn("Version", "VARCHAR", "50"));
    columnDefinitions.add(defineColumn("Edition", "VARCHAR", "50"));
    selectStatement = buildSelect(new String[] {"Status", "CreateTime"}, null, null, null);
    insertStatement = buildInsert(new String[] {"CatalogName", "SchemaName", "TableName", "Category", "Type", "Status", "CreateTime", "Version", "Edition"},
        new Object[] {new SqlValueExpression("@p0"), new SqlValueExpression("@p1"), new SqlValueExpression("@p2"), new SqlValueExpression("@p3"),
            new SqlValueExpression("@p4"), new SqlValueExpression("@p5"), new SqlValueExpression("@p6"), versionValue, editionValue});
  }

  public StatementExecutor selectStatus(String catalog, String schema, String table, String category, String type) {
    SqlSelectStatement stmt = new SqlSelectStatement(null);
    stmt.setTable(getTable());
    stmt.setColumns(selectStatement.getColumns());
    QueryParameterCollection parameters = new QueryParameterCollection();
    SqlConditionNode criteria = where(KEY, new Object[] {catalog, schema, table, category, type}, true, parameters);
    if (getExpireMillis() > 0) {
      parameters.add(new QueryParameter("cutoff", new Timestamp(System.currentTimeMillis() - getExpireMillis())));
      criteria = SqlUtilities.joinConditions(Arrays.asList(criteria,
          new SqlCriteria(new SqlGeneralColumn("CreateTime"), ComparisonType.BIGGER_EQUAL, new SqlValueExpression("@cutoff"))), SqlLogicalOperator.And);
    }
    stmt.setCriteria(criteria);
    return new StatementExecutor(new SqlParser(stmt), parameters);
  }

  /** Deletes the statuses of the scope and category for each of the types. */
  public StatementExecutor deleteStatus(String catalog, String schema, String table, String category, List types) {
    return delete(KEY, new Object[] {catalog, schema, table, category, types}, true);
  }

  public StatementExecutor deleteStatus(String catalog, String schema, String table, String category, String[] types) {
    return deleteStatus(catalog, schema, table, category, Arrays.asList(types));
  }

  public StatementExecutor insertStatus(String catalog, String schema, String table, String category, String type, String status) {
    QueryParameterCollection parameters = new QueryParameterCollection();
    Object[] values = {catalog, schema, table, category, type, status, new Timestamp(System.currentTimeMillis())};
    for (int i = 0; i < values.length; i++) parameters.add(new QueryParameter("p" + i, values[i]));
    return new StatementExecutor(insertParser(), parameters);
  }
}

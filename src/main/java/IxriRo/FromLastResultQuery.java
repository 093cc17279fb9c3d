/*
 * Runs a SELECT that reads from the last result stored in the connection's query context. When the
 * SupportLastResultQuery option is on, execute does nothing and createResultSet passes the parser
 * and last results to a LiveStatement. Otherwise execute checks the first last-result row: if a
 * selected column has no value there, it rewrites the query into an ordinary select filtered by
 * that row's key values. createResultSet then runs the rewritten query through the base class, or
 * else builds a cursor over the last-result rows. The needsRewrite field carries this decision
 * between the two calls, so execute must run first.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IResultSet;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

class FromLastResultQuery extends SelectQueryExecutor {
  /**
   * Set only in execute; it is never cleared.
   */
  private boolean needsRewrite = false;

  @Override
  public void execute() throws Exception {
    if (connection.getBooleanOption(DbOptions.SupportLastResultQuery, false)) {
      return;
    }

    super.execute();
    prepare();

    ColumnInfoList meta = null;
    String name = (this.table == null) ? null : this.table.getName();
    if (this.metadataByTable != null && name != null) {
      // Metadata is looked up by the lowercased table name, so metadataByTable must use lowercase
      // keys.
      String key = name.toLowerCase();
      if (this.metadataByTable.containsKey(key)) {
        meta = this.metadataByTable.get(key);
      }
    }

    SqlQueryStatement select = parser.getSelect();
    if (select != null && select.getFromLast()) {
      List<ResultRow> lastResults = fetchMetadataRows();

      if (lastResults != null && lastResults.size() > 0) {
        ResultRow last = lastResults.get(0);

        // Only the first last-result row is checked. The not-found error below is raised when no
        // metadata exists or when the select lists no columns.
        if (meta != null && parser.getSelect().getColumns().size() > 0) {
          SqlParser keysQuery;

          // Rewrite the query when a selected column has no value in the last result.
          for (SqlColumn column : parser.getSelect().getColumns()) {
            if (last.getValue(column.getColumnName()) == null) {
              needsRewrite = true;
              break;
            }
          }

          // Clears FROM LAST, replaces the statement's criteria with key equality conditions, and
          // reparses the built SQL so the base class runs the new query.
          if (needsRewrite) {
            keysQuery = buildKeyLookupQuery(name, meta, last);
            select.setFromLast(false);
            SqlBuilder builder = SqlBuilder.createBuilder();
            builder.setStatement(select);
            builder.setCriteria(keysQuery.getSelect().getCriteria());

            String sql = builder.build();
            setParser(SqlParser.Parse(sql));
          }
        } else {
          throw ErrorFactory.createErrorWithSource(ErrorSource.STMT,
              "The table '{0}' was not found in the metadata database.", name);
        }
      }
    }
  }

  @Override
  public IResultSet createResultSet() throws Exception {
    if (connection.getBooleanOption(DbOptions.SupportLastResultQuery, false)) {
      LiveStatement liveStatement = new LiveStatement();
      liveStatement.setParser(parser);
      liveStatement.setConnection(connection);
      liveStatement.setLastResults(fetchMetadataRows());
      liveStatement.open();
      return liveStatement.getResultSet();
    }

    if (needsRewrite) {
      return super.createResultSet();
    }

    // Without a query context the cursor works over an empty row list.
    List<ResultRow> lastResults = null;
    if (connection.getQueryContext() != null) {
      lastResults = fetchMetadataRows();
    } else {
      lastResults = new ArrayList<ResultRow>();
    }

    SqlParser selectParser = parser;
    // A * select is expanded into explicit columns before the cursor is built.
    if (parser.getSelect() != null && parser.getSelect().isAsteriskQuery()) {
      selectParser = AsteriskExpander.expand(parser, this);
    }

    ResultSetCursor resultSet = 
      new ResultSetCursor(connection, selectParser.getStatement(), lastResults);
    resultSet.setMetadataByTable(metadataByTable);

    return resultSet;
  }

  /**
   * For a named table the context logs and returns that table's last results; otherwise it returns
   * the general ones. A null from either call falls back to loadLastResults. With no context, null
   * is returned.
   */
  private List<ResultRow> fetchMetadataRows() throws Exception {
    List<ResultRow> lastResults = null;
    String tableName = (table == null) ? null : table.getName();
    QueryContext context = connection.getQueryContext();

    if (context != null) {
      if (table == null || StringUtils.isEmpty(tableName)) {
        lastResults = context.getLastResults();
      } else {
        lastResults = context.logLastResults(tableName);
      }
    }

    if (lastResults == null && context != null) {
      lastResults = context.loadLastResults();
    }
    return lastResults;
  }

  /**
   * Builds one equality condition per key column, joined by AND. For example, key columns Id (type
   * code 4) and Code, with row values 7 and O'K, give: SELECT * FROM [T] WHERE [Id] = 7 AND [Code]
   * = 'O''K'. An empty key value throws.
   */
  private static SqlParser buildKeyLookupQuery(String tableName, ColumnInfoList meta, ResultRow last) throws Exception {
    SqlParser keysQuery;

    // Build a query for the key columns.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM [").append(tableName).append("] WHERE ");

    boolean first = true;
    for (int index = 0; index < meta.getCount(); index++) {
      if (!meta.isKey(index)) {
        continue;
      }

      if (!first) {
        sql.append(" AND ");
      }

      String col = meta.getColumnName(index);

      sql.append("[").append(col).append("] = ");

      // Does it need quotes?
      boolean quoteValue;
      // The listed type codes are written unquoted; every other type is wrapped in single quotes,
      // with embedded quotes doubled.
      switch (meta.getDataType(index)) {
      case -6:
      case -5:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 16:
        quoteValue = false;
        break;

      default:
        quoteValue = true;
        break;
      }

      String value = last.getValue(col);
      if (StringUtils.isEmpty(value)) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.STMT,
            "Unable to retrieve the inserted key '{0}', the data source does not support this functionality.", col);
      }

      if (!quoteValue) {
        sql.append(value);
      } else {
        sql.append("'").append(value.replace("'", "''")).append("'");
      }

      first = false;
    }

    keysQuery = SqlParser.Parse(sql.toString());
    return keysQuery;
  }
}

package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.sql.Statement;

/**
 * The batch manager of a source that takes bulk inserts: the rows of a batch of INSERTs into one
 * table are staged in the table's temp table (name#TEMP) and sent as one INSERT ... SELECT from it,
 * so each entry counts Statement.SUCCESS_NO_INFO. Any other batch runs statement by statement.
 */
public class BulkBatchManager extends DefaultBatchManager {
  public BulkBatchManager(JdbcConnection connection) {
    super(connection);
  }

  @Override
  public int[] executeBatch() throws Exception {
    SqlInsertStatement first = parsers.isEmpty() ? null : parsers.get(0).getInsert();
    for (SqlParser parser : parsers) {
      SqlInsertStatement insert = parser.getInsert();
      if (first == null || insert == null || insert.getSelect() != null
          || !StringUtils.equalsIgnoreCase(insert.getTableName(), first.getTableName())
          || !sameColumns(insert.getColumns(), first.getColumns())) {
        return super.executeBatch();
      }
    }
    errors = new Exception[parsers.size()];
    SqlTable table = first.getTable();
    SqlCollection<SqlColumn> columns = first.getColumns();
    ColumnInfo[] infos = new ColumnInfo[columns.size()];
    for (int i = 0; i < infos.length; i++) {
      infos[i] = new ColumnInfo(columns.get(i).getColumnName(), java.sql.Types.VARCHAR, 0);
    }
    BatchContext context = connection.getBatchContext();
    context.createTable(table, infos);
    try {
      SqlRowWriter writer = new SqlRowWriter(connection, connection.getQueryCacheConfig().getTempTableStore().getTable(SqlUtilities.buildTempTable(table), false));
      writer.prepareConverters(columns, null);
      for (int i = 0; i < parsers.size(); i++) {
        writer.insertValues(columns, parsers.get(i).getInsert().getValues(), withNullHandling(parsers.get(i), parameters.get(i)));
      }
      SqlBuilder builder = SqlBuilder.createBuilder();
      String list = builder.buildColumns(columns);
      String sql = "INSERT INTO " + builder.buildTable(table) + " (" + list + ") SELECT " + list + " FROM " + builder.buildTable(SqlUtilities.buildTempTable(table));
      BaseStatement statement = new StatementFactory().create(connection, 1, sql);
      try {
        IResultSet rs = statement.execute(new QueryParameterCollection());
        rs.close();
      } finally {
        statement.close();
      }
    } finally {
      context.dropTable(table);
    }
    int[] counts = new int[parsers.size()];
    java.util.Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
    return counts;
  }

  private static boolean sameColumns(SqlCollection<SqlColumn> a, SqlCollection<SqlColumn> b) {
    if (a.size() != b.size()) {
      return false;
    }
    for (int i = 0; i < a.size(); i++) {
      if (!StringUtils.equalsIgnoreCase(a.get(i).getColumnName(), b.get(i).getColumnName())) {
        return false;
      }
    }
    return true;
  }
}

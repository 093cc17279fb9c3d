package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.IResultSet;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gives a copy of a query in which * and t.* stand replaced by the columns they select
 * (QualifiedAsteriskVisitor), the columns looked up in a statement's metadata or taken from a
 * result set. A wildcard whose columns can't be found stays.
 */
final class AsteriskExpander {
  private AsteriskExpander() {
  }

  public static SqlParser expand(SqlParser parser, BaseStatement statement) throws Exception {
    return expand(parser, statement.getMetadata());
  }

  /**
   * Each table of the query has the columns of the result set that name it; all of them when none does.
   * The items before the first wildcard and after the last one have the first and last columns.
   */
  public static SqlParser expand(SqlParser parser, final IResultSet resultSet) throws Exception {
    List<SqlColumn> items = parser.getStatement().getColumns();
    int first = 0, last = items.size();
    while (first < last && !(items.get(first) instanceof SqlWildcardColumn)) first++;
    while (last > first && !(items.get(last - 1) instanceof SqlWildcardColumn)) last--;
    final ColumnInfo[] all = resultSet.getMetadata();
    final ColumnInfo[] columns = Arrays.copyOfRange(all, first, all.length - items.size() + last);
    return expand(parser, new ColumnsOnly() {
      public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) {
        ArrayList<ColumnInfo> own = new ArrayList<ColumnInfo>();
        for (ColumnInfo c : columns) {
          if (table != null && table.equalsIgnoreCase(c.getTableName())) own.add(c);
        }
        return own.isEmpty() ? columns : own.toArray(new ColumnInfo[0]);
      }
    });
  }

  /** Metadata that gives columns only: the wildcards' expansion asks for nothing else. */
  private abstract static class ColumnsOnly implements IDataMetadata {
    public TableInfo[] getTableMetadata(String catalog, String schema, String table) {
      return null;
    }

    public TableInfo[] getViewMetadata(String catalog, String schema, String view) {
      return null;
    }

    public SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String procedure) {
      return null;
    }
  }

  public static SqlParser expand(SqlParser parser, IDataMetadata metadata) throws Exception {
    SqlParser copy = (SqlParser) parser.clone();
    new QualifiedAsteriskVisitor(null, new ArrayList<Exception>()).rewrite(copy.getStatement(), metadata, null);
    return copy;
  }

  /**
   * A copy of a query on the driver's metadata tables (sys_tables ...) with * replaced by the
   * columns of their providers (MetaQueryExecutor).
   */
  public static SqlParser prepareMetaQuery(SqlParser parser, JdbcConnection connection) throws Exception {
    final MetaQueryExecutor access = new MetaQueryExecutor(connection);
    return expand(parser, new ColumnsOnly() {
      public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
        AbstractTableInfo provider = MetaQueryExecutor.providerFor(table);
        return provider == null ? null : provider.getColumns(access);
      }
    });
  }
}

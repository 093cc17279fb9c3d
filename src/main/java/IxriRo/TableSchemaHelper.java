package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.sql.JDBCType;

/**
 * Table work of the cache transfers on a target data access, in the engine's SQL (names in [ ]),
 * which the target's builder writes in its database's form.
 */
public final class TableSchemaHelper {
  private TableSchemaHelper() {
  }

  /** Whether the target lists the table. */
  public static boolean tableExists(IDataAccess dataAccess, SqlTable table) throws Exception {
    TableInfo[] tables = dataAccess.getTables(table.getCatalog(), table.getSchema(), table.getName(), null);
    if (tables != null) {
      for (TableInfo t : tables) {
        if (table.getName().equalsIgnoreCase(t.getTableName())) {
          return true;
        }
      }
    }
    return false;
  }

  public static void dropTable(IDataAccess dataAccess, SqlTable table) throws Exception {
    execute(dataAccess, "DROP TABLE " + table.getFullName('[', ']'));
  }

  /** Makes way for a new table: an existing one is dropped. */
  public static void prepareTable(IDataAccess dataAccess, SqlTable table) throws Exception {
    if (tableExists(dataAccess, table)) {
      dropTable(dataAccess, table);
    }
  }

  /**
   * Creates the table with a column for each result column (its type, size, precision and
   * scale); the key columns named are NOT NULL; tableOptions, when given, follow the column list.
   */
  public static void createTable(IDataAccess dataAccess, SqlTable table, ColumnInfo[] columns, String tableOptions,
      String[] keyColumns, ExecutionOptions options) throws Exception {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getFullName('[', ']')).append(" (");
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo c = columns[i];
      String name = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
      sql.append(i == 0 ? "" : ", ").append('[').append(name.replace("]", "]]")).append("] ").append(typeOf(c));
      if (keyColumns != null && java.util.Arrays.stream(keyColumns).anyMatch(name::equalsIgnoreCase)) {
        sql.append(" NOT NULL");
      }
    }
    sql.append(')');
    if (!StringUtils.isNullOrEmpty(tableOptions)) {
      sql.append(' ').append(tableOptions);
    }
    execute(dataAccess, sql.toString());
  }

  private static String typeOf(ColumnInfo c) {
    int type = c.getDataType();
    String name;
    try {
      name = JDBCType.valueOf(type).getName();
    } catch (IllegalArgumentException e) {
      name = "VARCHAR";
      type = java.sql.Types.VARCHAR;
    }
    switch (type) {
      case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR:
      case java.sql.Types.BINARY: case java.sql.Types.VARBINARY:
        return name + "(" + (c.getColumnSize() > 0 ? c.getColumnSize() : 2000) + ")";
      case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
        return name + "(" + (c.getPrecision() > 0 ? c.getPrecision() : 18) + ", " + Math.max(c.getScale(), 0) + ")";
      case java.sql.Types.LONGVARCHAR: case java.sql.Types.LONGNVARCHAR: case java.sql.Types.OTHER:
        return "VARCHAR(2000)";
      default:
        return name;
    }
  }

  private static void execute(IDataAccess dataAccess, String sql) throws Exception {
    IDataStatement statement = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
    try {
      IResultSet rs = dataAccess.executeQuery(statement, null, 0);
      if (rs != null) {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }
}

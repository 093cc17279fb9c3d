package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The batch side of a connection's own tables (its TempTableStore): the staging table of a target
 * table (its name#TEMP twin) that bulk inserts and updates fill row by row, and LastResultInfo,
 * one row per row that the last insert, update or delete wrote: Success, ErrorStatusCode,
 * ErrorMessage, Id, AffectedRows, then the written row's own columns.
 */
public class BatchContext {
  public static final String LAST_RESULT_INFO = "LastResultInfo";
  public static final String RESULT_INFO = LAST_RESULT_INFO;
  private static final String[] RESULT_INFO_COLUMNS = { "Success", "ErrorStatusCode", "ErrorMessage", "Id", "AffectedRows" };

  private final JdbcConnection connection;

  public BatchContext(JdbcConnection connection) {
    this.connection = connection;
  }

  private TempTableStore cache() {
    return connection.getQueryCacheConfig().getTempTableStore();
  }

  /** A table's staging table; a temp table is its own. */
  private static String stagingName(SqlTable table) {
    return SqlUtilities.isTempTable(table.getName()) ? table.getName() : SqlUtilities.buildTempTable(table).getName();
  }

  /** The store of the temp tables, as a data access (their columns, queries on them). */
  public TempTableStore forTempTable(String name) {
    return cache();
  }

  public boolean hasTable(String name) throws Exception {
    return cache().hasTable(name);
  }

  public boolean hasTable(SqlTable table) throws Exception {
    return hasTable(stagingName(table));
  }

  public boolean contains(String name) throws Exception {
    return hasTable(name);
  }

  public boolean hasEntry(String name) throws Exception {
    return hasTable(name);
  }

  public void dropTable(String name) throws Exception {
    cache().dropTable(name);
  }

  public void dropTable(SqlTable table) throws Exception {
    dropTable(stagingName(table));
  }

  public void release(SqlTable table) throws Exception {
    dropTable(table);
  }

  /** Nothing is held open between calls, so there is nothing to give back. */
  public void release() {
  }

  public void endBatch() {
  }

  /**
   * A new staging table for the target, with the given columns, made in one statement: SQLite adds
   * no column named like its rowid (oid, rowid) to a table that exists.
   */
  public void createTable(SqlTable table, ColumnInfo[] columns) throws Exception {
    String name = stagingName(table);
    dropTable(name);
    cdata.sql.SqlBuilder builder = cdata.sql.SqlBuilder.createBuilder("Sqlite");
    StringBuilder sql = new StringBuilder();
    for (ColumnInfo column : columns) {
      sql.append(sql.length() == 0 ? "" : ", ").append(builder.quoteIdentifier(column.getColumnName()));
    }
    if (sql.length() > 0) {
      try (Statement st = cache().open().createStatement()) {
        st.execute("CREATE TABLE " + builder.quoteIdentifier(name) + " (" + sql + ")");
      }
    }
  }

  public void registerColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
    createTable(table, columns);
  }

  /** An empty LastResultInfo. */
  public void createResultInfoTable() throws Exception {
    dropTable(LAST_RESULT_INFO);
    for (String column : RESULT_INFO_COLUMNS) {
      cache().addColumn(LAST_RESULT_INFO, column);
    }
  }

  public void reset() throws Exception {
    createResultInfoTable();
  }

  public List<ColumnInfo> getResultInfoColumns() throws Exception {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    for (String name : cache().getColumnNames(LAST_RESULT_INFO)) {
      columns.add(new ColumnInfo(name, java.sql.Types.VARCHAR, 0));
    }
    return columns;
  }

  public List<ColumnInfo> getColumns() throws Exception {
    return getResultInfoColumns();
  }

  /** A row of values in the order of the table's columns. */
  public void addRow(String name, Vector<?> values) throws Exception {
    List<String> columns = cache().getColumnNames(name);
    List<Object> row = new ArrayList<Object>(values);
    cache().insert(name, columns.subList(0, Math.min(columns.size(), row.size())), row.subList(0, Math.min(columns.size(), row.size())));
  }

  public void addResult(String name, Vector<?> values) throws Exception {
    addRow(name, values);
  }

  /** A row into the target's staging table: its vector read through its column ordinals. */
  @SuppressWarnings("unchecked")
  public void addRow(SqlTable table, ResultRow row) throws Exception {
    String name = stagingName(table);
    Map<String, Integer> ordinals = row.getMap();
    Vector<?> vector = row.getVector();
    List<String> columns = new ArrayList<String>();
    List<Object> values = new ArrayList<Object>();
    for (Map.Entry<String, Integer> e : ordinals.entrySet()) {
      if (e.getValue() < vector.size()) {
        cache().addColumn(name, e.getKey());
        columns.add(e.getKey());
        values.add(vector.get(e.getValue()));
      }
    }
    cache().insert(name, columns, values);
  }

  public BulkResultReader openReader(String name) throws Exception {
    cdata.sql.IDataStatement statement = cache().createStatement(new cdata.sql.SQLQuery(cdata.sql.SqlParser.Parse("SELECT * FROM [" + name + "]"), 1));
    return new ResultSetReader(statement, cache().executeQuery(statement, null, 0));
  }

  /** The rows of a table, each as named values. */
  public ResultRow[] getEntries(String name) throws Exception {
    List<Map<String, String>> rows = readRows(name);
    ResultRow[] entries = new ResultRow[rows.size()];
    for (int i = 0; i < entries.length; i++) {
      entries[i] = RowFactory.createRow();
      for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
        if (e.getValue() != null) {
          entries[i].setValue(e.getKey(), e.getValue());
        }
      }
    }
    return entries;
  }

  private List<Map<String, String>> readRows(String name) throws Exception {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    try (Statement st = cache().open().createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM " + cdata.sql.SqlBuilder.createBuilder("Sqlite").quoteIdentifier(name))) {
      int count = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        Map<String, String> row = new java.util.LinkedHashMap<String, String>();
        for (int i = 1; i <= count; i++) {
          row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }
}

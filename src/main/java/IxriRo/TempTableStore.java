package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection's own tables: temp tables (name#TEMP) that statements stage rows in, and the
 * LastResultInfo of the last insert, update or delete. They live in an in-memory SQLite database
 * that is opened on first use and dropped on close; SQL on them is written in SQLite's form. As a
 * data access it has no next layer, runs each statement on its own (no transactions) and knows its
 * tables and their columns (all text), nothing else.
 */
public class TempTableStore implements IDataAccess {
  private final JdbcConnection connection;
  private Connection db;

  public TempTableStore(JdbcConnection connection, String location) {
    this.connection = connection;
  }

  synchronized Connection open() throws Exception {
    if (db == null) {
      db = DriverManager.getConnection("jdbc:sqlite::memory:");
    }
    return db;
  }

  public void close() throws Exception {
    if (db != null) {
      db.close();
      db = null;
    }
  }

  /** The table of that name; with create, one that does not exist yet is made on its first column. */
  public TempTable getTable(SqlTable table, boolean create) throws Exception {
    if (!create && !hasTable(table.getName())) {
      throw ErrorFactory.create(cdata.sql.ErrorSource.STMT, "The table '{0}' was not found.", table.getName());
    }
    return new TempTable(this, table.getName());
  }

  public boolean hasTable(String name) throws Exception {
    DatabaseMetaData meta = open().getMetaData();
    try (ResultSet rs = meta.getTables(null, null, name, null)) {
      return rs.next();
    }
  }

  /** The column names of a table, in order; empty when it does not exist. */
  public List<String> getColumnNames(String name) throws Exception {
    List<String> names = new ArrayList<String>();
    try (ResultSet rs = open().getMetaData().getColumns(null, null, name, null)) {
      while (rs.next()) {
        names.add(rs.getString("COLUMN_NAME"));
      }
    }
    return names;
  }

  /** Adds a column, creating the table when it has none yet; an existing column is kept. */
  void addColumn(String table, String column) throws Exception {
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    List<String> columns = getColumnNames(table);
    for (String existing : columns) {
      if (existing.equalsIgnoreCase(column)) {
        return;
      }
    }
    String sql = columns.isEmpty()
        ? "CREATE TABLE " + builder.quoteIdentifier(table) + " (" + builder.quoteIdentifier(column) + ")"
        : "ALTER TABLE " + builder.quoteIdentifier(table) + " ADD COLUMN " + builder.quoteIdentifier(column);
    execute(sql);
  }

  /** Inserts one row, the values given in the order of the columns. */
  int insert(String table, List<String> columns, List<Object> values) throws Exception {
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    StringBuilder names = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    for (String column : columns) {
      names.append(names.length() == 0 ? "" : ", ").append(builder.quoteIdentifier(column));
      marks.append(marks.length() == 0 ? "?" : ", ?");
    }
    String sql = "INSERT INTO " + builder.quoteIdentifier(table) + " (" + names + ") VALUES (" + marks + ")";
    try (PreparedStatement ps = open().prepareStatement(sql)) {
      for (int i = 0; i < values.size(); i++) {
        ps.setObject(i + 1, values.get(i) == DbNull.NULL_VALUE ? null : values.get(i));
      }
      return ps.executeUpdate();
    }
  }

  void dropTable(String table) throws Exception {
    execute("DROP TABLE IF EXISTS " + SqlBuilder.createBuilder("Sqlite").quoteIdentifier(table));
  }

  public void createTable(SqlCreateTableStatement statement) throws Exception {
    execute(statement);
  }

  public void deleteRows(SqlDeleteStatement statement) throws Exception {
    execute(statement);
  }

  public void dropTable(SqlDropStatement statement) throws Exception {
    execute(statement);
  }

  private void execute(SqlStatement statement) throws Exception {
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    builder.getBuildOptions().setResolveParameterValues(true);
    execute(builder.build(statement));
  }

  private void execute(String sql) throws Exception {
    try (Statement st = open().createStatement()) {
      st.execute(sql);
    }
  }

  public IDataStatement createStatement(SQLQuery query) {
    return new StatementWrapper(connection, query);
  }

  /** Runs the statement's query (its parameters already bound) on the tables here. */
  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int mode) throws Exception {
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    builder.getBuildOptions().setResolveParameterValues(true);
    String sql = builder.build(statement.getQuery().getQuery().getStatement());
    Statement st = open().createStatement();
    int count;
    try {
      if (st.execute(sql)) {
        ResultSetWrapper rs = new ResultSetWrapper(st.getResultSet());
        rs.attach(st, null);
        return rs;
      }
      count = st.getUpdateCount();
    } catch (Exception e) {
      st.close();
      throw e;
    }
    st.close();
    return new EmptyResultFactory(connection, null).setRowsAffected(count).build();
  }

  public void connect() throws Exception {
    open();
  }

  public void disconnect() throws Exception {
    close();
  }

  public void testConnection() throws Exception {
    open();
  }

  public IDataAccess getNext() {
    return null;
  }

  public void reset() {
  }

  public void cancelQuery(IDataStatement statement) {
  }

  public PreparedResult prepareQuery(IDataStatement statement) {
    return null;
  }

  public boolean getAutoCommit() {
    return true;
  }

  public void setAutoCommit(boolean autoCommit) {
  }

  public void beginTransaction() {
  }

  public void commitTransaction() {
  }

  public void rollbackTransaction() {
  }

  public int getIsolationLevel() {
    return Connection.TRANSACTION_SERIALIZABLE;
  }

  public void setIsolationLevel(int level) {
  }

  public CatalogInfo[] getCatalogs() {
    return new CatalogInfo[0];
  }

  public SchemaInfo[] getSchemas(String catalog) {
    return new SchemaInfo[0];
  }

  public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
    List<TableInfo> tables = new ArrayList<TableInfo>();
    try (ResultSet rs = open().getMetaData().getTables(null, null, tableNamePattern, null)) {
      while (rs.next()) {
        tables.add(new TableInfo(null, null, rs.getString("TABLE_NAME"), "TABLE", null, null, false, null));
      }
    }
    return tables.toArray(new TableInfo[0]);
  }

  public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    try (ResultSet rs = open().getMetaData().getColumns(null, null, tableNamePattern, columnNamePattern)) {
      while (rs.next()) {
        columns.add(new ColumnInfo(columns.size(), rs.getString("TABLE_NAME"), rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), rs.getString("COLUMN_NAME"), java.sql.Types.VARCHAR, 0));
      }
    }
    return columns.toArray(new ColumnInfo[0]);
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) {
    return new PrimaryKeyInfo[0];
  }

  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) {
    return new ForeignKeyInfo[0];
  }

  public IndexInfo[] getIndexes(String catalog, String schema, String table) {
    return new IndexInfo[0];
  }

  public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) {
    return new SpInfo[0];
  }

  public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) {
    return new SpParameterInfo[0];
  }

  public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) {
    return new SpInfo[0];
  }

  public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String functionNamePattern) {
    return new SpParameterInfo[0];
  }
}

package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedParameterInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RealDbOption;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.TableInfo;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A data access over a real database reached through JDBC (the metadata cache and cache
 * databases): the driver properties name the JDBC driver class (providername) and URL
 * (connectionstring). It runs the engine's statements as SQL of the database, with each
 * parameter bound to a '?', runs batches of inserts, and answers metadata from
 * DatabaseMetaData.
 */
public class JdbcDataAccess implements IRealDbDataAccess, IBatchOperationMgr, BulkTransfer, TransformEventsProvider {
  protected final IDataConnection connection;
  private final Hashtable driverProperties;
  private final Map<IDataStatement, Statement> running = new WeakHashMap<IDataStatement, Statement>();
  private final List<Object[]> batch = new ArrayList<Object[]>();
  private Exception[] batchErrors = new Exception[0];
  private Connection jdbc;

  public JdbcDataAccess(IDataConnection con) {
    this(con, new Hashtable());
  }

  public JdbcDataAccess(IDataConnection con, Hashtable driverProperties) {
    this.connection = con;
    this.driverProperties = driverProperties;
  }

  private String property(String name) {
    Object v = driverProperties.get(name);
    return v == null ? null : v.toString();
  }

  private synchronized Connection open() throws Exception {
    if (jdbc == null || jdbc.isClosed()) {
      // A JDBC 4 driver also registers itself (Derby's embedded driver class is no longer in
      // derby.jar), so a driver class that is not there is left to DriverManager.
      try {
        if (!StringUtils.isNullOrEmpty(property("providername"))) Class.forName(property("providername"));
      } catch (ClassNotFoundException e) {
        // DriverManager reports a URL that no driver accepts.
      }
      jdbc = DriverManager.getConnection(property("connectionstring"));
    }
    return jdbc;
  }

  public void connect() throws Exception {
    open();
  }

  public synchronized void disconnect() throws Exception {
    if (jdbc != null) {
      // Work not committed is discarded (some databases refuse to close inside a transaction).
      if (!jdbc.isClosed() && !jdbc.getAutoCommit()) jdbc.rollback();
      jdbc.close();
      jdbc = null;
    }
  }

  public void testConnection() throws Exception {
    if (!open().isValid(0)) {
      throw ErrorFactory.createErrorWithSource(cdata.sql.ErrorSource.CORE, "The connection to the database is not valid.");
    }
  }

  public void reset() throws Exception {
    clearBatch();
  }

  public IDataAccess getNext() throws Exception {
    return null;
  }

  public boolean getAutoCommit() throws Exception {
    return open().getAutoCommit();
  }

  public void setAutoCommit(boolean autoCommit) throws Exception {
    open().setAutoCommit(autoCommit);
  }

  public void beginTransaction() throws Exception {
    open().setAutoCommit(false);
  }

  public void commitTransaction() throws Exception {
    open().commit();
  }

  public void rollbackTransaction() throws Exception {
    open().rollback();
  }

  public int getIsolationLevel() throws Exception {
    return open().getTransactionIsolation();
  }

  public void setIsolationLevel(int level) throws Exception {
    open().setTransactionIsolation(level);
  }

  /** A real database; transactions as the JDBC driver reports them. */
  public RealDbOption getRealDbOptions() {
    RealDbOption option = new RealDbOption();
    option.IsRealDb = true;
    try {
      option.SupportTransaction = open().getMetaData().supportsTransactions();
    } catch (Exception e) {
      option.SupportTransaction = false;
    }
    return option;
  }

  public Hashtable getDriverProperties() {
    return driverProperties;
  }

  /** DatabaseMetaData has no column-retrieval options: the columns always come whole. */
  public void setRetrieveColumnsOptions(int options) {
  }

  /** Locks the tables until the transaction ends: mode 2 exclusive, else shared; a database without LOCK TABLE is left alone. */
  public void lockTables(List tables, int mode) throws Exception {
    if (!"Apache Derby".equals(open().getMetaData().getDatabaseProductName())) return;
    try (Statement st = open().createStatement()) {
      for (Object t : tables) {
        st.execute("LOCK TABLE " + builder().buildTable((SqlTable) t) + (mode == 2 ? " IN EXCLUSIVE MODE" : " IN SHARE MODE"));
      }
    }
  }

  /** Table locks end with the transaction's commit or rollback. */
  public void unlockTables() {
  }

  /** The transform events of the connection this cache database serves (JdbcConnection.setTransformEvents). */
  public cdata.sql.ITransformEvents getTransformEvents() {
    return connection instanceof JdbcConnection ? ((JdbcConnection) connection).getTransformEvents() : null;
  }

  /** The CACHE statement's transfer into this database: row by row (BulkInsertExecutor). */
  public RowStatusBuffer transfer(IResultSet rows, SqlTable table, ExecutionOptions options) throws Exception {
    return new BulkInsertExecutor(this).transfer(rows, table, options);
  }

  public IDataStatement createStatement(SQLQuery query) throws Exception {
    return new StatementWrapper(connection, query);
  }

  public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
    List<PreparedParameterInfo> parameters = new ArrayList<PreparedParameterInfo>();
    SqlParser parser = statement.getQuery().getQuery();
    if (parser.getStatement() != null && parser.getStatement().getParameterList() != null) {
      for (SqlValueExpression p : parser.getStatement().getParameterList()) {
        if (p.isParameter()) parameters.add(new PreparedParameterInfo(p.getParameterName(), 1, p.getParameterDataType(), 0, 0, 0, true));
      }
    }
    return new PreparedResult(parameters);
  }

  public void cancelQuery(IDataStatement statement) throws Exception {
    Statement st;
    synchronized (running) {
      st = running.get(statement);
    }
    if (st != null && !st.isClosed()) st.cancel();
  }

  /** SQL text in the database's form: SQLite's, else identifiers quoted as the driver says. */
  private SqlBuilder builder() throws Exception {
    DatabaseMetaData md = open().getMetaData();
    if ("SQLite".equalsIgnoreCase(md.getDatabaseProductName())) return SqlBuilder.createBuilder("Sqlite");
    SqlBuilder builder = SqlBuilder.createBuilder();
    String quote = md.getIdentifierQuoteString().trim();
    builder.setBuildOptions(new RebuildOptions(quote + "%s" + quote));
    return builder;
  }

  /** A column type that the database does not name is written as the database's type for it: BIT as BOOLEAN, TEXT as CLOB. */
  private void mapColumnTypes(SqlCreateTableStatement create) throws Exception {
    List<String> known = new ArrayList<String>();
    for (String[] row : rows(open().getMetaData().getTypeInfo())) known.add(row[1].toUpperCase());
    for (SqlColumnDefinition d : create.getColumnDefinitions()) {
      String type = d.DataType == null ? null : d.DataType.toUpperCase();
      if (type == null || known.contains(type)) continue;
      if (type.equals("BIT") && known.contains("BOOLEAN")) d.DataType = "BOOLEAN";
      if (type.equals("TEXT") && known.contains("CLOB")) d.DataType = "CLOB";
    }
  }

  private String buildSql(SqlParser parser, QueryParameterCollection parameters, List<Object> values) throws Exception {
    if (parser.getStatement() == null) return parser.getOriginal();
    if (parser.getStatement() instanceof SqlCreateTableStatement) mapColumnTypes((SqlCreateTableStatement) parser.getStatement());
    return OdbcDataAccess.bindParameters(builder().build(parser.getStatement()), parser, parameters, values);
  }

  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception {
    SqlParser parser = statement.getQuery().getQuery();
    List<Object> values = new ArrayList<Object>();
    String sql = statement.getQueryPassThrough() ? parser.getOriginal()
        : buildSql(parser, parameters != null ? parameters : statement.getQueryParameters(), values);
    PreparedStatement st = open().prepareStatement(sql);
    synchronized (running) {
      running.put(statement, st);
    }
    try {
      if (statement.getTimeout() > 0) st.setQueryTimeout(statement.getTimeout());
      for (int i = 0; i < values.size(); i++) st.setObject(i + 1, values.get(i));
      ResultSetWrapper result = st.execute() ? new ResultSetWrapper(st.getResultSet()) : new ResultSetWrapper(null, st.getUpdateCount());
      result.attach(st, null);
      return result;
    } catch (Exception e) {
      st.close();
      throw e;
    }
  }

  /** Keeps the statement with the parameters' values as they are now. */
  public void addBatch(String sql, SqlParser parser, QueryParameterCollection parameters) throws Exception {
    List<Object> values = new ArrayList<Object>();
    String text = parser == null ? sql : buildSql(parser, parameters, values);
    batch.add(new Object[] {text, values});
  }

  /** Runs the kept statements in order, each run of the same SQL as one JDBC batch; the update count of each. */
  @SuppressWarnings("unchecked")
  public int[] executeBatch() throws Exception {
    int[] counts = new int[batch.size()];
    batchErrors = new Exception[batch.size()];
    int start = 0;
    while (start < batch.size()) {
      String sql = (String) batch.get(start)[0];
      int end = start;
      try (PreparedStatement st = open().prepareStatement(sql)) {
        for (; end < batch.size() && sql.equals(batch.get(end)[0]); end++) {
          List<Object> values = (List<Object>) batch.get(end)[1];
          for (int i = 0; i < values.size(); i++) st.setObject(i + 1, values.get(i));
          st.addBatch();
        }
        System.arraycopy(st.executeBatch(), 0, counts, start, end - start);
      } catch (BatchUpdateException e) {
        for (int i = start; i < end; i++) batchErrors[i] = e;
        throw e;
      }
      start = end;
    }
    return counts;
  }

  public Exception getBatchError(int index) {
    return index >= 0 && index < batchErrors.length ? batchErrors[index] : null;
  }

  public void clearBatch() {
    batch.clear();
  }

  /** Every row of a DatabaseMetaData result, each column as text. */
  private static List<String[]> rows(ResultSet rs) throws Exception {
    List<String[]> rows = new ArrayList<String[]>();
    try {
      int count = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        String[] row = new String[count + 1];
        for (int i = 1; i <= count; i++) row[i] = rs.getString(i);
        rows.add(row);
      }
    } finally {
      rs.close();
    }
    return rows;
  }

  private static int number(String[] row, int column) {
    return column >= row.length || StringUtils.isNullOrEmpty(row[column]) ? 0 : (int) Double.parseDouble(row[column]);
  }

  public CatalogInfo[] getCatalogs() throws Exception {
    List<CatalogInfo> list = new ArrayList<CatalogInfo>();
    for (String[] row : rows(open().getMetaData().getCatalogs())) list.add(new CatalogInfo(row[1], null));
    return list.toArray(new CatalogInfo[0]);
  }

  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    List<SchemaInfo> list = new ArrayList<SchemaInfo>();
    for (String[] row : rows(open().getMetaData().getSchemas(catalog, null))) list.add(new SchemaInfo(row.length > 2 ? row[2] : null, row[1], null));
    return list.toArray(new SchemaInfo[0]);
  }

  public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
    List<TableInfo> list = new ArrayList<TableInfo>();
    for (String[] row : rows(open().getMetaData().getTables(catalog, schemaPattern, tableNamePattern == null ? "%" : tableNamePattern, types))) {
      list.add(new TableInfo(row[1], row[2], row[3], row[4], null, row[5], false, null));
    }
    return list.toArray(new TableInfo[0]);
  }

  public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
    List<ColumnInfo> list = new ArrayList<ColumnInfo>();
    for (String[] row : rows(open().getMetaData().getColumns(catalog, schemaPattern, tableNamePattern == null ? "%" : tableNamePattern,
        columnNamePattern == null ? "%" : columnNamePattern))) {
      list.add(new ColumnInfo(number(row, 17), row[1], row[2], row[3], row[4], number(row, 5), 0, number(row, 7), number(row, 7),
          number(row, 9), false, false, false, number(row, 11) != 0, false, false, row.length > 23 && "YES".equals(row[23]), row[12], null, null));
    }
    return list.toArray(new ColumnInfo[0]);
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    List<PrimaryKeyInfo> list = new ArrayList<PrimaryKeyInfo>();
    for (String[] row : rows(open().getMetaData().getPrimaryKeys(catalog, schema, table))) {
      list.add(new PrimaryKeyInfo(number(row, 5), row[6], row[1], row[2], row[3], row[4], null));
    }
    return list.toArray(new PrimaryKeyInfo[0]);
  }

  /** scope 2: the keys of other tables that point at this table; else this table's own foreign keys. */
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) throws Exception {
    DatabaseMetaData md = open().getMetaData();
    List<ForeignKeyInfo> list = new ArrayList<ForeignKeyInfo>();
    for (String[] row : rows(scope == 2 ? md.getExportedKeys(catalog, schema, table) : md.getImportedKeys(catalog, schema, table))) {
      list.add(new ForeignKeyInfo(row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], number(row, 9), row[12], row[13], null));
    }
    return list.toArray(new ForeignKeyInfo[0]);
  }

  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    List<String> primary = new ArrayList<String>();
    for (PrimaryKeyInfo key : getPrimaryKeys(catalog, schema, table)) primary.add(key.getColumnName());
    List<IndexInfo> list = new ArrayList<IndexInfo>();
    for (String[] row : rows(open().getMetaData().getIndexInfo(catalog, schema, table, false, true))) {
      if (number(row, 7) != 0) {
        list.add(new IndexInfo(row[1], row[2], row[3], row[6], row[9], "false".equalsIgnoreCase(row[4]) || "0".equals(row[4]),
            primary.contains(row[9]), number(row, 7), row[10], number(row, 8), null));
      }
    }
    return list.toArray(new IndexInfo[0]);
  }

  public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    List<SpInfo> list = new ArrayList<SpInfo>();
    for (String[] row : rows(open().getMetaData().getProcedures(catalog, schemaPattern, procedureNamePattern == null ? "%" : procedureNamePattern))) {
      list.add(new SpInfo(row[1], row[2], row[3], row[8], row[7], null));
    }
    return list.toArray(new SpInfo[0]);
  }

  public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    List<SpParameterInfo> list = new ArrayList<SpParameterInfo>();
    for (String[] row : rows(open().getMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern == null ? "%" : procedureNamePattern, "%"))) {
      list.add(new SpParameterInfo(number(row, 18), row[4], row[1], row[2], row[3], row[4], number(row, 5), number(row, 6), number(row, 8),
          number(row, 8), number(row, 10), number(row, 12) != 0, false, row[7], row[13], null));
    }
    return list.toArray(new SpParameterInfo[0]);
  }

  public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
    List<SpInfo> list = new ArrayList<SpInfo>();
    for (String[] row : rows(open().getMetaData().getFunctions(catalog, schemaPattern, functionNamePattern == null ? "%" : functionNamePattern))) {
      list.add(new SpInfo(row[1], row[2], row[3], row[5], row[4], null));
    }
    return list.toArray(new SpInfo[0]);
  }

  public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
    List<SpParameterInfo> list = new ArrayList<SpParameterInfo>();
    for (String[] row : rows(open().getMetaData().getFunctionColumns(catalog, schemaPattern, functionNamePattern == null ? "%" : functionNamePattern, "%"))) {
      list.add(new SpParameterInfo(number(row, 15), row[4], row[1], row[2], row[3], row[4], number(row, 5), number(row, 6), number(row, 8),
          number(row, 8), number(row, 10), number(row, 12) != 0, false, row[7], row[13], null));
    }
    return list.toArray(new SpParameterInfo[0]);
  }
}

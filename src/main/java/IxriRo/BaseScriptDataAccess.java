package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.PreparedResult;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the data accesses that answer from schema scripts (ScriptDataAccess): the connection
 * (context), the optional remote data access the calls fall back to (dataAccess), the script store
 * (getQueryContext) and the schema reads the subclasses share. Running a script's operations needs
 * the script interpreter, which this build does not hold (executeScript).
 */
public abstract class BaseScriptDataAccess implements IDataAccess {
  /** The lock that serializes schema-file generation (GenerateSchemaFiles) across accesses. */
  public static class SyncRoot {
    private final ReentrantLock lock = new ReentrantLock();

    public Object getLock() {
      return lock;
    }

    public void lock() {
      lock.lock();
    }

    public void unlock() {
      lock.unlock();
    }
  }

  /** The tables a product builds in (type, then name/value pairs); none here. */
  public interface StandardTableProvider {
    List<String[]> getTables();
  }

  private static final SyncRoot SYNC_ROOT = new SyncRoot();

  protected JdbcConnection context;
  /** The script layer's own options (getScriptOptions). */
  protected BaseScriptDataAccess connectionContext = this;
  protected IDataAccess dataAccess;
  /** The next data access, as ScriptedMetadataConnection names it (= dataAccess). */
  protected IDataAccess delegate;
  /** The column size given to longvarchar script columns. */
  protected int maxLongVarCharSize = Integer.MAX_VALUE;
  private ScriptStore queryContext;

  protected BaseScriptDataAccess(EngineConnectionContext context, IDataAccess dataAccess) {
    this.context = (JdbcConnection) context;
    this.dataAccess = dataAccess;
    this.delegate = dataAccess;
  }

  public void setConnection(IDataConnection connection) {
    this.context = (JdbcConnection) connection;
    this.queryContext = null;
  }

  public IDataConnection getConnection() {
    return context;
  }

  public BaseScriptDataAccess getScriptOptions() {
    return this;
  }

  /** Whether script procedures stay out of procedure listings; an access that has none overrides this. */
  public boolean isProcedureListingDisabled() {
    return false;
  }

  public ScriptStore getQueryContext() {
    if (queryContext == null) {
      queryContext = new ScriptStore(context, null);
    }
    return queryContext;
  }

  public SyncRoot getSyncRoot() {
    return SYNC_ROOT;
  }

  /**
   * The schema rows of a script (SUMMARY first), as Rows. With ignoreMissing a missing script
   * gives null; else it throws.
   */
  public List<Row> readRows(String scriptName, boolean ignoreMissing) throws CodedException {
    ScriptResource script = getQueryContext().findScript(scriptName, 7);
    if (script == null) {
      if (ignoreMissing) {
        return null;
      }
      throw new ScriptException("rsb:notfound", "The script " + scriptName + " was not found.");
    }
    List<Row> rows = new ArrayList<Row>();
    for (ResultRow row : getQueryContext().getSchemaRows(script)) {
      rows.add((Row) row);
    }
    return rows;
  }

  /** Appends a name/value pair to a flat property list. */
  protected static void addProperty(List<String> properties, String name, String value) {
    properties.add(name);
    properties.add(value);
  }

  /** The operations a script's methods allow: 1 GET (select), 2 POST (insert), 4 MERGE (update), 8 DELETE. */
  protected static int getCapabilities(String methods) {
    int caps = 0;
    if (StringUtils.isNullOrEmpty(methods)) {
      return caps;
    }
    for (String m : methods.split("[, ]+")) {
      if (m.equalsIgnoreCase("GET")) caps |= 1;
      else if (m.equalsIgnoreCase("POST")) caps |= 2;
      else if (m.equalsIgnoreCase("MERGE")) caps |= 4;
      else if (m.equalsIgnoreCase("DELETE")) caps |= 8;
    }
    return caps;
  }

  /**
   * Rejects a statement whose operation the script's methods do not allow (INSERT needs POST,
   * UPDATE/UPSERT MERGE, DELETE DELETE). A script that lists no methods (0) restricts nothing.
   */
  protected void applyCapabilities(SqlParser parser, int capabilities) throws Exception {
    if (capabilities == 0 || parser == null) {
      return;
    }
    StatementType type = parser.getStatementType();
    int needed = type == StatementType.INSERT ? 2
        : (type == StatementType.UPDATE || type == StatementType.UPSERT) ? 4
        : type == StatementType.DELETE ? 8 : 0;
    if ((capabilities & needed) != needed) {
      throw new ScriptException("rsb:capability", "The " + type + " operation is not supported by the script of this table.");
    }
  }

  /**
   * The engine type a script data type names ("int", "datetime", "varchar(20)" ...), or null for a
   * type the engine does not know, which the caller reports as a string column.
   */
  protected String getMappedType(String dataType) {
    return DataTypes.toSqlType(dataType) == java.sql.Types.OTHER ? null : dataType.trim().toLowerCase();
  }

  protected StandardTableProvider getStandardTableProvider() {
    return ArrayList::new;
  }

  /** The name of the table or procedure a query targets, or null. */
  protected String getTargetName(SQLQuery query, int commandType) throws Exception {
    SqlParser parser = query.getQuery();
    if (parser == null || parser.getStatement() == null) {
      return null;
    }
    SqlTable table = parser.getStatement().getTable();
    return table == null ? null : table.getName();
  }

  /** The procedure's arguments by parameter name (lower-cased), values as given. */
  protected Hashtable<String, Object> getProcedureArguments(SQLQuery query, QueryParameterCollection parameters,
      ProcedureParameterList procedureParameters) throws Exception {
    Hashtable<String, Object> args = new Hashtable<String, Object>();
    if (parameters != null) {
      for (int i = 0; i < parameters.size(); i++) {
        QueryParameter p = parameters.get(i);
        if (p.getName() != null && p.getOriginalValue() != null) {
          args.put(p.getName().toLowerCase(), p.getOriginalValue());
        }
      }
    }
    return args;
  }

  /**
   * Runs the script's operation for the query. Stand-in: this build holds no script interpreter,
   * so it raises a ScriptException naming the script.
   */
  protected IResultSet executeScript(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters,
      int queryMode, String scriptName, Hashtable<String, Object> arguments) throws Exception {
    throw new ScriptException("rsb:engine", "The script " + scriptName + " cannot run: this build holds no script interpreter.");
  }

  @Override
  public IDataAccess getNext() throws Exception {
    return dataAccess;
  }

  @Override
  public void cancelQuery(IDataStatement statement) throws Exception {
    if (dataAccess != null) {
      dataAccess.cancelQuery(statement);
    }
  }

  @Override
  public IDataStatement createStatement(SQLQuery query) throws Exception {
    return dataAccess != null ? dataAccess.createStatement(query) : new StatementWrapper(context, query);
  }

  @Override
  public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
    return dataAccess != null ? dataAccess.prepareQuery(statement) : null;
  }

  /** The script store (getQueryContext). */
  public ScriptStore getScriptStore() {
    return getQueryContext();
  }

  /**
   * Runs a script, given by its text or by its file name (a path is looked up by its file name),
   * with the arguments, and gives the rows it emits. Stand-in: this build holds no script
   * interpreter, so a script without api:script operation blocks gives no rows and one with
   * operations raises a ScriptException (ScriptStore.execute).
   */
  protected List<ResultRow> queryMeta(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters,
      int fetchPolicy, String script, Hashtable arguments, int method, CallType callType) throws CodedException {
    ScriptResource found;
    if (script != null && script.trim().startsWith("<")) {
      found = new ScriptResource();
      found.name = "script";
      found.column = script;
    } else {
      String name = script == null ? null : new java.io.File(script).getName();
      found = getQueryContext().findScript(name, 7);
      if (found == null) {
        throw new ScriptException("rsb:notfound", "The script " + script + " was not found.");
      }
    }
    getQueryContext().execute(getQueryContext().prepareQuery(found.column, null), found);
    return new ArrayList<ResultRow>();
  }

  /** The schema rows (SUMMARY first) of a script given by its text. */
  protected List<ResultRow> queryRows(String script, boolean includeSummary) throws CodedException {
    List<ResultRow> rows = new ArrayList<ResultRow>(ScriptFile.parse("script", script).getSchemaRows());
    if (!includeSummary && !rows.isEmpty()) {
      rows.remove(0);
    }
    return rows;
  }

  /** A catalog name as metadata reports it: an empty one is none (null). */
  protected String toCatalogName(String catalog) {
    return StringUtils.isNullOrEmpty(catalog) ? null : catalog;
  }

  /** A schema name as metadata reports it: an empty one is none (null). */
  protected String toSchemaName(String schema) {
    return StringUtils.isNullOrEmpty(schema) ? null : schema;
  }

  /** The JDBC type name of a script data type (lower case), or null when the type is not known. */
  protected static String toJdbcTypeName(String dataType) {
    return StringUtils.isNullOrEmpty(dataType) || DataTypes.toSqlType(dataType) == java.sql.Types.OTHER ? null : dataType.trim().toLowerCase();
  }
}

package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DriverException;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.ILogger;
import cdata.sql.SqlParser;
import cdata.sql.StatementType;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Static helpers that statements use to describe and log the queries they run.
 */
final class StatementSupport {
  private StatementSupport() {
  }

  /** The query as the user wrote it; a parser built from a tree has its SQL rebuilt. */
  public static String buildQueryText(SqlParser parser) throws Exception {
    if (parser.getOriginal() != null || parser.getStatement() == null) {
      return parser.getOriginal();
    }
    return BaseStatement.createBuilder().build(parser.getStatement());
  }

  public static void logQuery(ConnectionBase settings, String query, int mode) {
    settings.logMessage(2, LogCategory.QUERY, "Executing query: [{0}]", query);
  }

  public static boolean isNumeric(Object value) {
    return value instanceof Number;
  }

  /** The SQL keyword of a statement kind, e.g. "INSERT" or "UPSERT". */
  public static String getStatementKeyword(StatementType type) {
    return type == null ? StatementType.UNKNOWN.name() : type.name();
  }

  /** Logs the end of a query with its time; a negative row count is left out. */
  public static void logCompletion(ConnectionBase settings, SqlParser parser, int mode, long rows, long startTime, SensitiveValueFilter filter) {
    long elapsed = System.currentTimeMillis() - startTime;
    String query = filter.mask(parser.getOriginal(), "parameter");
    if (rows >= 0) {
      settings.logMessage(2, LogCategory.QUERY, "Query [{0}] completed in {1} ms, {2} rows.", query, elapsed, rows);
    } else {
      settings.logMessage(2, LogCategory.QUERY, "Query [{0}] completed in {1} ms.", query, elapsed);
    }
  }

  /** Whether the connection's source supports the named operation (for example "Catalogs"). */
  public static boolean supports(ConnectionBase connection, String operation) {
    return connection.isSupported(operation);
  }

  /** The "name=value;..." entries of a settings string (runtime settings, profile settings), in order. */
  public static List<Setting> parseSettings(String settings) throws CodedException {
    List<Setting> list = new ArrayList<Setting>();
    ConnectionStringParser parser = new ConnectionStringParser(settings);
    for (ConnectionStringEntry e = parser.next(); e != null; e = parser.next()) {
      list.add(new Setting(e.key, e.value));
    }
    return list;
  }

  /** The environment variable name, else the system property name, else def. */
  public static String getVariable(String name, String def, ILogger logger) {
    String value = System.getenv(name);
    if (StringUtils.isNullOrEmpty(value)) value = System.getProperty(name);
    return StringUtils.isNullOrEmpty(value) ? def : value;
  }

  /** Whether every bit of operation is in the connection's permission mask (ProviderPermissions, readonly). */
  public static boolean isOperationAllowed(JdbcConnection connection, int operation) {
    return (connection.getConnectionMode() & operation) == operation;
  }

  /** Refuses an operation the connection's permission mask does not allow. */
  public static void logEvent(JdbcConnection connection, int operation, String name) throws DriverException {
    if (!isOperationAllowed(connection, operation)) {
      throw ErrorFactory.create(ErrorSource.CORE, "The operation is not permitted: {0}.", new Object[] {name});
    }
  }

  /** Refuses a connection property that the permission mask does not allow to be set. */
  public static void checkPermission(ConnectionBase connection, String key, String value) throws CodedException {
    throw ErrorFactory.create(ErrorSource.CORE, "Setting the {0} property is not permitted.", new Object[] {key});
  }

  /**
   * The permission bits a ProviderPermissions token names (INSERT, UPDATE, UPSERT, DELETE,
   * EXECUTE, CACHE, PASSTHROUGH, LOGFILE, DISK, LOCALVIEWS, HTTPTESTFILE, ALL), or def for any
   * other token.
   */
  public static int permissionFlag(String token, int def) {
    String t = token == null ? "" : token.trim().toUpperCase();
    switch (t) {
      case "INSERT": return 0x2;
      case "UPDATE": return 0x4;
      case "UPSERT": return 0x8;
      case "DELETE": return 0x10;
      case "EXECUTE": return 0x20;
      case "CACHE": return 0x80;
      case "PASSTHROUGH": return 0x2ff;
      case "LOGFILE": return 0x400;
      case "LOCALVIEWS": return 0x1000;
      case "DISK": return 0x2000;
      case "HTTPTESTFILE": return 0x4000;
      case "ALL": return -1;
      default: return def;
    }
  }

  /** Which metadata errors stop a listing: the ReportMetadataExceptions property, Fatal when unset. */
  public static ErrorReportLevel getErrorLevel(EngineConnectionContext context) {
    String value = context.getConnectionProperty("ReportMetadataExceptions");
    for (ErrorReportLevel level : ErrorReportLevel.values()) {
      if (level.name().equalsIgnoreCase(value == null ? "" : value.trim())) return level;
    }
    return ErrorReportLevel.Fatal;
  }

  /**
   * The foreign key of a column whose Reference names the key it points at ("Table.Column",
   * "Schema.Table.Column" or "Catalog.Schema.Table.Column"). Keys are named FK_table_referencedtable
   * and numbered per name in the order of the columns; cache holds the numbers of one listing.
   */
  public static ForeignKeyInfo toForeignKey(ColumnInfo column, Hashtable cache) throws CodedException {
    String[] parts = StringUtils.split(column.getReference(), '.');
    if (parts.length < 2) {
      throw ErrorFactory.create(ErrorSource.METADATA, "Reference [{0}] does not contain table name and column name.", new Object[] {column.getReference()});
    }
    int n = parts.length;
    String pkCatalog = n > 3 ? parts[n - 4] : column.getCatalogName();
    String pkSchema = n > 2 ? parts[n - 3] : column.getSchemaName();
    String name = "FK_" + column.getTableName() + "_" + parts[n - 2];
    Integer sequence = (Integer) cache.get(name);
    sequence = sequence == null ? 1 : sequence + 1;
    cache.put(name, sequence);
    return new ForeignKeyInfo(pkCatalog, pkSchema, parts[n - 2], parts[n - 1], column.getCatalogName(), column.getSchemaName(),
        column.getTableName(), column.getColumnName(), sequence, name, null, null);
  }

  /** The file options a connection reads its own files with (runtime settings): public mode, plain files. */
  public static FileProtectionOptions getContext(JdbcConnection connection) {
    return new FileProtectionOptions();
  }

  /**
   * The columns of a table as the connection lists them, for probing lookup columns
   * (PushdownEvaluator).
   */
  public static ColumnMetadata getTableMetadata(cdata.sql.IDataConnection connection, String catalog, String schema, String table) throws Exception {
    return new ColumnMetadata(connection.getColumns(catalog, schema, table));
  }

  /**
   * The query to evaluate when the connection shows API call columns: those columns are filled in
   * by the driver, not read from the source, so the select items naming one are left out. Without
   * API call columns the query is returned as it is.
   */
  public static cdata.sql.SQLQuery applyApiCallColumn(cdata.sql.SQLQuery query, ColumnInfoList apiCallColumns) throws Exception {
    if (apiCallColumns == null || apiCallColumns.size() == 0 || query.getQuery() == null || query.getQuery().getSelect() == null) {
      return query;
    }
    SqlParser copy = (SqlParser) query.getQuery().clone();
    cdata.sql.SqlCollection<cdata.sql.SqlColumn> kept = new cdata.sql.SqlCollection<cdata.sql.SqlColumn>();
    for (cdata.sql.SqlColumn column : copy.getSelect().getColumns()) {
      boolean apiCall = false;
      for (int i = 0; i < apiCallColumns.size() && column instanceof cdata.sql.SqlGeneralColumn; i++) {
        apiCall |= StringUtils.equalsIgnoreCase(apiCallColumns.getColumnInfo(i).getColumnName(), column.getColumnName());
      }
      if (!apiCall) {
        kept.add(column);
      }
    }
    if (kept.size() == copy.getSelect().getColumns().size() || kept.size() == 0) {
      return query;
    }
    copy.getSelect().setColumns(kept);
    return new cdata.sql.SQLQuery(copy, query.getCommandType());
  }

  /** A procedure call: command type 4 (a CALL/EXEC command) or a statement parsed as one. */
  public static boolean isProcedureCall(cdata.sql.SQLQuery query, cdata.sql.IDataConnection connection) {
    return query.getCommandType() == 4 || (query.getQuery() != null && query.getQuery().IsStoredProcedure());
  }

  /**
   * Checks that every parameter of the statement has a value in the call (a user variable with
   * none is rejected) and binds the values, read with the source's time formats.
   */
  public static void validate(cdata.sql.SqlParser parser, cdata.sql.QueryParameterCollection parameters,
      cdata.sql.SourceDataTimeFormats timeFormats) throws Exception {
    if (parser == null || parser.getStatement() == null || parser.getStatement().getParameterList() == null) {
      return;
    }
    for (cdata.sql.SqlValueExpression param : parser.getStatement().getParameterList()) {
      if (param.isParameter() && TableSupport.findParameter(parameters, param.getParameterName()) == null) {
        throw ErrorFactory.createErrorWithSource(cdata.sql.ErrorSource.RSB,
            "No value was given for the parameter {0}.", new Object[] {param.getParameterName()});
      }
    }
    TableSupport.bindParameters(parser, parameters, timeFormats);
  }

  /** An unparsed statement that the connection passes to the source as written (no values to collect). */
  public static boolean isSupported(JdbcConnection connection, cdata.sql.SQLQuery query) {
    return query.getQuery() != null && query.getQuery().getStatementType() == cdata.sql.StatementType.UNPARSED
        && TableSupport.supportsUnparsedQuery(connection, query);
  }

  /** The file protection of the connection a script request runs on (its "connection" object). */
  public static FileProtectionOptions getProtectionOptions(ExecutionContext3 request) {
    Object connection = request == null ? null : request.getObject("connection");
    return connection instanceof JdbcConnection ? getContext((JdbcConnection) connection) : new FileProtectionOptions();
  }
}

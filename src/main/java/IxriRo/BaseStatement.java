/*
 * Abstract base for running one parsed SQL statement. execute opens a telemetry span and, at log
 * level 2 or higher, logs the query and its parameter values with sensitive values masked. When no
 * data statement exists yet, it runs validate, beforePrepare and prepare, then records usage,
 * calls the subclass's executeQuery and wraps the result for telemetry. prepare binds parameter
 * values into the parser and applies the query rewrites, including the MaxRows limit. The parser,
 * parameters, data statement and sensitive filter are shared across these steps, and setConnection
 * must run before execute because settings, capabilities and connection are used throughout.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.DriverException;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataMetadata;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IMultipleResultSet;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.PreparedResult;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BaseStatement
{
  /**
   * Mode values; modifyQuery adds the MaxRows limit only when mode equals MODE_NONE (0).
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_READ = 1;
  public static final int MODE_WRITE = 2;
  public static final int MODE_EXEC = 4;
  protected int mode;
  protected ConnectionBase settings;
  protected ConnectionCapabilities capabilities;
  protected JdbcConnection connection;
  protected ILogger logger;
  protected SqlParser parser;
  protected int options;
  /**
   * Starts as an empty collection; execute and setParameters replace it, and the parameter logging
   * in execute checks for a null replacement.
   */
  protected QueryParameterCollection parameters = new QueryParameterCollection();
  protected SqlTable table;
  /**
   * A non-null data statement means preparation already ran, so execute skips validate and
   * prepare; close sets it back to null so the next execute prepares again.
   */
  protected IDataStatement statement;
  protected PreparedResult preparedResult;
  private String catalog;
  protected boolean keepOpen;
  protected Hashtable<String, ColumnInfoList> tableColumns;
  protected boolean cacheable;
  private Hashtable<String, String> contextVariables;
  protected boolean filtered = true;
  protected boolean checked = true;
  protected boolean passthroughAllowed;
  /**
   * Written by cancel, possibly from another thread, and read through isCancelled; execute clears
   * it at the start of every run.
   */
  volatile boolean cancelled;
  private SensitiveValueFilter sensitiveFilter;
  /**
   * Set in milliseconds by recordUsage just before the subclass query runs.
   */
  public long lastExecutionTime;
  /**
   * True only while prepareStatement runs; rebindParameters skips binding while it is set.
   */
  protected boolean preparing;
  protected int retryLimit = 6;
  private MetaQueryRewriter metaQuery;
  private BinaryDataHandler binaryHandler;
  protected int timeout;
  protected IDataMetadata metadata;
  /**
   * Created on first setProperty; keys are stored lowercased so lookups ignore case.
   */
  private Hashtable<String, Object> properties;
  
  protected BaseStatement()
  {
    this.cacheable = true;
    this.mode = 0;
    this.passthroughAllowed = true;
    this.timeout = 0;
  }
  
  /**
   * Steps run in a fixed order: log (optional), beforeExecute, lazy preparation, recordUsage,
   * executeQuery, wrapResult. Any exception, including the "not supported" error for a null
   * result, is logged with the query masked and rethrown. CodedException passes through unchanged;
   * anything else is wrapped with ErrorSource.STMT.
   */
  public IResultSet execute(QueryParameterCollection parameters)
    throws Exception
  {
    IResultSet resultSet;
    try (TelemetrySpan span = TelemetryRegistry.instance.startSpan(TelemetryNames.prefix + ".statement")) {

      span.setAttribute("db.operation.name", this.parser.getStatementType().toString());
      span.setAttribute("db.query.text", this.parser.getOriginal());


      // The logger is read from settings on every call; recordUsage, wrapResult and checkSemantics
      // log through it.
      this.logger = this.settings.getLogger();
      this.parameters = parameters;
      this.cancelled = false;
      long startTime = System.currentTimeMillis();
      if (this.capabilities.getLogLevel() >= 2)
      {
        // The sensitive filter is created lazily and must exist before mask is called below.
        initSensitive();
        // The masked query text replaces the span attribute set above, and only the masked form is
        // written to the log.
        String fullqry = this.logger != null ? StatementSupport.buildQueryText(this.parser) : this.parser.getOriginal();
        String shortqry = this.sensitiveFilter.mask(fullqry, "parameter");
        span.setAttribute("db.query.text", shortqry);
        StatementSupport.logQuery(this.settings, shortqry, this.mode);
        if ((this.parameters != null) && (this.parameters.size() > 0))
        {
          // Produces one line such as "a = 1, pwd = ******" for two parameters, with names
          // resolved and masked below.
          StringBuffer data = new StringBuffer();
          for (int i = 0; i < this.parameters.size(); i++)
          {
            QueryParameter para = this.parameters.get(i);
            if (para != null)
            {
              if (i != 0) {
                data.append(", ");
              }
              // An unnamed parameter gets the default name for its index.
              String name = para.getName() == null ? StringUtils.defaultParameterName(i) : para.getName();

              data.append(name);
              data.append(" = ");
              Object value = para.getOriginalValue();
              String parameterName = name;
              // For SP and CALL statements, a default-named parameter takes its real name from the
              // procedure's parameter list at the same position. This relies on the statement
              // being a ProcedureQuery. For EXEC, the name comes from the EXEC column at the same
              // index when there is one.
              if (((this.parser.getStatementType() == StatementType.SP) || (this.parser.getStatementType() == StatementType.CALL)) && (StringUtils.isDefaultParameterName(name)))
              {
                ProcedureQuery procQuery = (ProcedureQuery)this;
                ProcedureParameterList pcoll = procQuery.getAllParameters();
                parameterName = pcoll.getParameterName(i);
              }
              else if ((this.parser.getStatementType() == StatementType.EXEC) && (i < this.parser.getExec().getColumns().size())) {
                parameterName = this.parser.getExec().getColumns().get(i).getColumnName();
              }

              // The leading "@" is stripped so the sensitive-name lookup matches bare parameter
              // names.
              if (parameterName.startsWith("@")) {
                parameterName = parameterName.substring(1);
              }

              // Mask values of sensitive parameters before logging
              if (this.sensitiveFilter.isSensitive("parameter", parameterName)) {
                value = "******";
              }
              if (value == null) {
                data.append("null");
              }
              else if ((value instanceof DateTimeValue))
              {
                DateTimeValue dv = (DateTimeValue)value;
                data.append(dv.format(dv.getKind() == 1 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
              }
              else
              {
                data.append(value);
              }
            }
          }
          this.settings.logMessage(2, LogCategory.PARAMETER, MessageFormatter.format("Parameter: {0}", new Object[] { data.toString() }));
        }
      }
      try
      {
        span.start();

        // beforeExecute runs on every call, but preparation only runs when no data statement was
        // created beforehand, for example by prepareStatement.
        beforeExecute();
        if (this.statement == null)
        {
          validate();
          beforePrepare();
          prepare();
        }
        // Usage is recorded before the query runs, so statistics and lastExecutionTime update even
        // when executeQuery then fails.
        recordUsage();

        resultSet = executeQuery();
        // A null result from the subclass means the statement type is unsupported; the message
        // names the statement's keyword.
        if (resultSet == null) {
          throw ErrorFactory.create(ErrorSource.STMT, "The query cannot be executed: {0} is not supported.", new Object[] { StatementSupport.getStatementKeyword(this.parser.getStatementType()) });
        }

        // If wrapping fails, the unwrapped result is closed so it is not left open. Errors from
        // close are suppressed so the wrapping error is the one rethrown.
        try
        {
          resultSet = wrapResult(resultSet);
        }
        catch (Exception e)
        {
          if (resultSet != null) {
            try
            {
              resultSet.close();
            }
            catch (Exception e2) {}
          }
          throw e;
        }
        if (this.capabilities.getLogLevel() >= 2)
        {
          // -1 is passed as the row count to the completion log.
          StatementSupport.logCompletion(this.settings, this.parser, this.mode, -1L, startTime, this.sensitiveFilter);
        }
      }
      catch (Exception e)
      {
        span.recordException(e);
        // Called again because the level-2 logging branch, which normally creates the filter, may
        // not have run.
        initSensitive();
        String query = this.parser == null ? "<NULL>" : this.sensitiveFilter.mask(this.parser.getOriginal(), "parameter");
        String msg = NumericCodeException.getMessage(e);
        String maskedMsg = this.sensitiveFilter.mask(msg, "parameter");
        this.settings.logMessage(1, LogCategory.QUERY, "Query Failed: [{0}]. Error: {1}", query, maskedMsg);
        // Up to six call-stack lines are logged at level 5 after the level-1 failure message.
        for (String line : StringUtils.getCallStack(6)) {
          this.settings.logMessage(5, LogCategory.QUERY, line);
        }
        this.connection.getLogger().log(2, LogCategory.EXCEPTION, e);
        if ((e instanceof CodedException)) {
          throw e;
        }
        throw ErrorFactory.create(ErrorSource.STMT, e, msg, new Object[0]);
      }
    }
    return resultSet;
  }
  
  /**
   * Prepares only when the AllowPreparedStatement connection property is true (default false).
   * Otherwise it returns the current data statement, possibly null, without preparing anything.
   * While preparing is set, parameter values are not bound into the parser. The collection is
   * attached to the data statement instead, and the prepared result is kept for getPreparedResult.
   */
  public IDataStatement prepareStatement()
    throws Exception
  {
    this.preparing = true;
    try
    {
      IDataAccess dataAccess = getDataAccess();
      if (StringUtils.toBoolean(this.settings.getConnectionProperty("AllowPreparedStatement"), false))
      {
        validate();
        beforePrepare();
        prepare();
        this.statement = dataAccess.createStatement(new SQLQuery(this.parser, this.options, null, null));
        this.statement.setQueryParameters(getParameters());
        this.preparedResult = dataAccess.prepareQuery(this.statement);
      }
      return this.statement;
    }
    finally
    {
      this.preparing = false;
    }
  }
  
  public IDataStatement getStatement()
  {
    return this.statement;
  }
  
  public PreparedResult getPreparedResult()
  {
    return this.preparedResult;
  }
  
  public JdbcConnection getConnection()
  {
    return this.connection;
  }
  
  /**
   * The connection serves as both the JDBC connection and the settings source, and its
   * capabilities are cached.
   */
  public void setConnection(JdbcConnection connection)
  {
    this.connection = connection;
    this.settings = connection;
    this.capabilities = connection.getCapabilities();
  }
  
  /**
   * Replaces only settings and capabilities; methods that use connection, such as validate,
   * recordUsage and createStatement, still need setConnection.
   */
  public void setSettings(ConnectionBase settings)
  {
    this.settings = settings;
    this.capabilities = settings.getCapabilities();
  }
  
  public SqlParser getParser()
  {
    return this.parser;
  }
  
  public void setParser(SqlParser parser)
  {
    this.parser = parser;
  }
  
  public int getOptions()
  {
    return this.options;
  }
  
  public void setOptions(int options)
  {
    this.options = options;
  }
  
  public int getTimeout()
  {
    return this.timeout;
  }
  
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
    // The timeout is pushed to a statement that already exists; createStatement applies it to new
    // ones.
    if (this.statement != null) {
      this.statement.setTimeout(timeout);
    }
  }
  
  public int getMode()
  {
    return this.mode;
  }
  
  public void setMode(int mode)
  {
    this.mode = mode;
  }
  
  public void setKeepOpen(boolean keepOpen)
  {
    this.keepOpen = keepOpen;
  }
  
  public QueryParameterCollection getParameters()
  {
    return this.parameters;
  }
  
  public void setParameters(QueryParameterCollection parameters)
  {
    this.parameters = parameters;
  }
  
  public void setCacheable(boolean cacheable)
  {
    this.cacheable = cacheable;
  }
  
  public void setFiltered(boolean filtered)
  {
    this.filtered = filtered;
  }
  
  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }
  
  /**
   * The flag is set before the data access is asked to cancel, so isCancelled reports true even if
   * cancelQuery throws. The data statement may still be null here.
   */
  public void cancel()
    throws Exception
  {
    this.cancelled = true;
    IDataAccess dataAccess = getDataAccess();
    dataAccess.cancelQuery(this.statement);
  }
  
  /**
   * Closing the data statement and clearing it makes the next execute run validate and prepare
   * again; stored properties are dropped as well.
   */
  public void close()
    throws Exception
  {
    if (this.statement != null)
    {
      this.statement.close();
      this.statement = null;
    }
    if (this.properties != null) {
      this.properties = null;
    }
  }
  
  public void refreshTable()
  {
    this.table = buildTable();
  }
  
  /**
   * Empty or null names are ignored and names are lowercased. A null value removes an existing
   * entry.
   */
  public void setProperty(String name, Object value)
  {
    if (StringUtils.isNullOrEmpty(name)) {
      return;
    }
    if (this.properties == null) {
      this.properties = new Hashtable<>();
    }
    name = name.toLowerCase();
    if (this.properties.containsKey(name))
    {
      if (value == null) {
        this.properties.remove(name);
      } else {
        this.properties.put(name, value);
      }
    }
    else {
      this.properties.put(name, value);
    }
  }
  
  /**
   * Returns null for an empty name, when no property was ever set, or when the lowercased name is
   * absent.
   */
  public Object getProperty(String name)
  {
    if ((StringUtils.isNullOrEmpty(name)) || (this.properties == null)) {
      return null;
    }
    name = name.toLowerCase();
    if (this.properties.containsKey(name)) {
      return this.properties.get(name);
    }
    return null;
  }
  
  /**
   * Subclasses run the prepared query here; returning null makes execute report the statement type
   * as not supported.
   */
  public abstract IResultSet executeQuery()
    throws Exception;
  
  public int getRetryLimit()
  {
    return this.retryLimit;
  }
  
  /**
   * When true, normalize uses the configured NormalizationOptions; subclasses returning false get
   * the default normalizations.
   */
  public boolean isFetchable()
  {
    return true;
  }
  
  public void setRetryLimit(int retryLimit)
  {
    this.retryLimit = retryLimit;
  }
  
  /**
   * Null until a data statement has been created.
   */
  public SQLQuery getQuery()
  {
    return this.statement != null ? this.statement.getQuery() : null;
  }
  
  public void setCatalog(String catalog)
  {
    this.catalog = catalog;
  }
  
  public String getCatalog()
  {
    return this.catalog;
  }
  
  public boolean isCancelled()
  {
    return this.cancelled;
  }
  
  /**
   * cancel and prepareStatement get the data access through this method; it returns the secondary
   * data access from settings.
   */
  public IDataAccess getDataAccess()
    throws Exception
  {
    return this.settings.getSecondaryDataAccess();
  }
  
  /**
   * The variables are stored for statements made later by createStatement, and are also pushed at
   * once to a data statement that already exists.
   */
  public void setContextVariables(Hashtable<String, String> variables)
  {
    this.contextVariables = variables;
    if ((this.statement != null) && (variables != null))
    {
      Enumeration<String> keys = variables.keys();
      while (keys.hasMoreElements())
      {
        String key = keys.nextElement();
        String value = variables.get(key);
        this.statement.setContextVariable(key, value);
      }
    }
  }
  
  /**
   * The BinaryDataOperation option holds a Class that is instantiated once through its no-argument
   * constructor and cached. The result is null when the option is unset.
   */
  BinaryDataHandler getBinaryHandler()
    throws Exception
  {
    if (this.binaryHandler == null)
    {
      Object handlerClass = this.settings.getOptionValue(DbOptions.BinaryDataOperation);
      if (handlerClass != null) {
        this.binaryHandler = (BinaryDataHandler)((Class)handlerClass).newInstance();
      }
    }
    return this.binaryHandler;
  }
  
  public IDataMetadata getMetadata()
  {
    if (this.metadata == null) {
      this.metadata = new DriverMetadata(this.connection);
    }
    return this.metadata;
  }
  
  /**
   * Creates the filter on first use, with default names plus any sensitive procedure parameters.
   */
  public SensitiveValueFilter getSensitiveFilter()
  {
    if (this.sensitiveFilter == null) {
      initSensitive();
    }
    return this.sensitiveFilter;
  }
  
  /**
   * Updates connection statistics first. Coded error "262148" is rethrown, which stops execute
   * before the query runs; other coded errors are only logged at level 2. Then telemetry, if
   * enabled, counts one SELECT under category 1 or one INSERT, UPDATE or DELETE under category 2.
   * Other statement types are not counted.
   */
  protected void recordUsage()
    throws Exception
  {
    try
    {
      if (getConnection().getStatistics() != null) {
        getConnection().getStatistics().update();
      }
    }
    catch (CodedException e)
    {
      if (e.getCode().equals("262148")) {
        throw e;
      }
      this.logger.log(2, LogCategory.STATEMENT.withConnId(this.connection.getUserConnectionId()), "Update API Limit file failed. Message: {0}.", StringUtils.getMessage(e));
    }
    this.lastExecutionTime = System.currentTimeMillis();
    if (!this.capabilities.isTelemetryDisabled())
    {
      Telemetry reporter = DriverConfig.getTelemetry();
      if ((reporter != null) && (this.parser != null))
      {
        StatementType type = this.parser.getStatementType();
        if (StatementType.SELECT == type) {
          reporter.record(this.settings, 1, 1);
        } else if (StatementType.INSERT == type || StatementType.UPDATE == type || StatementType.DELETE == type) {
          reporter.record(this.settings, 2, 1);
        }
      }
    }
  }
  
  /**
   * Updates statistics again with the same error handling as recordUsage. Positive affected-row
   * counts are reported under category 4, and the result is wrapped so later row use is reported.
   * With telemetry disabled or no reporter, the result is returned unwrapped.
   */
  protected IResultSet wrapResult(IResultSet resultSet)
    throws Exception
  {
    try
    {
      if (getConnection().getStatistics() != null) {
        getConnection().getStatistics().update();
      }
    }
    catch (CodedException e)
    {
      if (e.getCode().equals("262148")) {
        throw e;
      }
      this.logger.log(2, LogCategory.STATEMENT.withConnId(this.connection.getUserConnectionId()), "Update API Limit file failed. Message: {0}.", StringUtils.getMessage(e));
    }
    if (!this.capabilities.isTelemetryDisabled())
    {
      Telemetry reporter = DriverConfig.getTelemetry();
      if (reporter != null)
      {
        int affectedRows = 0;
        if (resultSet != null) {
          try
          {
            // A failure reading the row count is treated as zero rows, so nothing is reported.
            affectedRows = resultSet.getRowsAffected();
          }
          catch (Exception ex) {}
        }
        if (affectedRows > 0) {
          reporter.record(this.settings, 4, affectedRows);
        }
        // Wrap the result so that further row usage is reported
        if (((resultSet instanceof IMultipleResultSet)) && ((resultSet instanceof ISPResultSet)))
        {
          resultSet = new MultiSpResultSet(this.settings, resultSet, reporter);
        }
        else if ((resultSet instanceof IMultipleResultSet))
        {
          resultSet = new MultiResultSet(this.settings, resultSet, reporter);
        }
        else if ((resultSet instanceof ISPResultSet))
        {
          resultSet = new SpResultSet(this.settings, resultSet, reporter);
        }
        else if (resultSet != null)
        {
          resultSet = new TelemetryResultSet(this.settings, resultSet, reporter);
        }
      }
    }
    return resultSet;
  }
  
  /**
   * Parameters are bound before the rewrites run. The table is rebuilt only when modifyQuery
   * reports a change; otherwise the previous table, or null if none was ever built, is kept.
   */
  public void prepare()
    throws Exception
  {
    rebindParameters();
    if (modifyQuery()) {
      this.table = buildTable();
    }
  }
  
  protected void beforePrepare()
    throws Exception
  {}
  
  /**
   * The passthrough permission check runs only when connection logging is enabled and passthrough
   * is allowed. The semantic check always runs, though checkSemantics may only log its failure.
   */
  public void validate()
    throws Exception
  {
    if ((this.connection.isLoggingEnabled()) && (this.passthroughAllowed)) {
      checkPermission(767, "PASSTHROUGH");
    }
    checkSemantics();
  }
  
  protected void beforeExecute()
    throws Exception
  {}
  
  /**
   * Returns true when any step changed the query. In non-passthrough mode with a parsed statement,
   * it applies the provider function filter (the configured one or a new default), then the
   * optional criteria date filter and SQL normalization, then constant folding.
   */
  public boolean modifyQuery()
    throws Exception
  {
    boolean result = false;
    if ((!this.capabilities.isPassthrough()) && (this.parser.getStatement() != null))
    {
      ProviderFunctionFilter filter = ProviderFunctionFilter.copyOf((ProviderFunctionFilter)this.settings.getOptionValue(DbOptions.CustomizedProviderFunctionFilter));
      if (filter == null) {
        filter = new ProviderFunctionFilter();
      }
      filter.setConnection(this.settings);
      result |= filter.modify(this.parser);
      if (this.settings.getBooleanOption(DbOptions.CriteriaDateFilter, false)) {
        result |= new CriteriaDateFilter(this.settings).modify(this.parser);
      }
      if (this.settings.getBooleanOption(DbOptions.AllowNormalizeSQL, false))
      {
        // Normalization rebuilds the SQL text with the dialect builder and swaps in a parser over
        // a clone of the statement. replaceParser rebinds parameters for the new parser, and the
        // query always counts as changed.
        String sql = createBuilder().build(this.parser.getStatement());
        replaceParser(new SqlParser(sql, (SqlStatement)this.parser.getStatement().clone(), this.parser.getStatementType()));
        result = true;
      }
      if (this.parser.getStatement() != null) {
        result |= applyFilters();
      }
    }
    int maxRows = StringUtils.toInt(this.settings.getConnectionProperty("MaxRows"), -1);
    // MaxRows (default -1, which disables this step) applies only to plain, non-procedure,
    // non-passthrough SELECTs in mode 0. For example, with MaxRows 100 and no LIMIT in the query,
    // LimitChecker permitting, the SELECT gets a limit expression of 100. MaxRows 0 sets a limit
    // of 0.
    if ((this.mode == 0) && (!this.parser.IsStoredProcedure()) && (!this.capabilities.isPassthrough()) && (this.parser.getStatementType() == StatementType.SELECT) && (maxRows >= 0))
    {
      // An existing positive limit in the query is left as written.
      if (this.parser.getSelect().getLimit() > 0) {
        return result;
      }
      LimitChecker limitChecker = new LimitChecker();
      limitChecker.modify(this.parser);
      if (!limitChecker.canApplyLimit()) {
        return result;
      }
      this.parser.getSelect().setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER, maxRows + ""));
      result = true;
    }
    return result;
  }
  
  /**
   * The configured option array is used only when isFetchable is true; otherwise the built-in
   * defaults apply.
   */
  public void normalize(SqlParser parser)
    throws Exception
  {
    String[] normalizations = isFetchable() ? (String[])this.settings.getOptionValue(DbOptions.NormalizationOptions) : NormalizationOption.DEFAULT_NORMALIZATIONS;
    NormalizationOption options = NormalizationOption.buildNormalizationOption(normalizations);
    SqlParser.normalize(parser, this.settings, options);
  }
  
  protected void normalizeWith(SqlParser parser, NormalizationOption options)
    throws Exception
  {
    SqlParser.normalize(parser, this.settings, options);
  }
  
  /**
   * Binding is skipped during prepareStatement and for modes that FetchPolicy treats as
   * metadata-only.
   */
  public void rebindParameters()
    throws Exception
  {
    if (!this.preparing) {
      if (!FetchPolicy.isMetadataOnly(this.mode)) {
        bindParameters(this.parser, this.parameters, this.settings.getTimeFormats());
      }
    }
  }
  
  public SqlTable buildTable()
  {
    return findTable(this.settings, this.parser, this.options);
  }
  
  /**
   * Loaded once, and only after a table has been built; later table changes do not refresh the
   * cached map.
   */
  public Hashtable<String, ColumnInfoList> getTableColumns()
    throws Exception
  {
    if ((this.tableColumns == null) && (this.table != null)) {
      this.tableColumns = this.settings.getTableMap(this.parser.getStatement());
    }
    return this.tableColumns;
  }
  
  /**
   * Rebinding is needed so the new parser's parameter placeholders receive the current values.
   */
  protected void replaceParser(SqlParser newParser)
    throws Exception
  {
    this.parser = newParser;
    rebindParameters();
  }
  
  /**
   * Runs constant folding over the parser; any failure is rethrown as a STMT coded error.
   */
  protected boolean applyFilters()
    throws CodedException
  {
    ConstantFoldingModifier modifier = new ConstantFoldingModifier(getConnection());
    try
    {
      return modifier.modify(this.parser);
    }
    catch (Exception e)
    {
      throw ErrorFactory.create(e, ErrorSource.STMT);
    }
  }
  
  /**
   * Qualifiers default to catalog and schema. The check is skipped when the capability disables
   * it, the list is empty, there is no statement, or both multiple catalogs and multiple schemas
   * are supported. For example, with single-catalog and multi-schema support and the default list,
   * only catalog names are checked.
   */
  protected void verifyQualifiers()
    throws Exception
  {
    String[] qualifiers = this.settings.getStringArrayOption(DbOptions.VerifyQueryTableQualifier, new String[] { "catalog", "schema" });
    if ((this.capabilities.isQualifierCheckDisabled()) || (qualifiers.length <= 0)) {
      return;
    }
    boolean supportMultiCatalog = this.settings.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    boolean supportMultiSchema = this.settings.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
    if ((this.parser == null) || (this.parser.getStatement() == null) || ((supportMultiCatalog) && (supportMultiSchema))) {
      return;
    }
    NameValidator nameValidator = new NameValidator(this.settings);
    if ((!supportMultiCatalog) && (StringUtils.contains(qualifiers, "catalog"))) {
      nameValidator.setCheckCatalog(true);
    } else {
      nameValidator.setCheckCatalog(false);
    }
    if ((!supportMultiSchema) && (StringUtils.contains(qualifiers, "schema"))) {
      nameValidator.setCheckSchema(true);
    } else {
      nameValidator.setCheckSchema(false);
    }
    MetaQueryRewriter metaQueryRewriter = new MetaQueryRewriter(this.settings, null);
    metaQueryRewriter.visitTables(this.parser.getStatement(), nameValidator);
  }
  
  /**
   * Each placeholder is matched by name to a supplied parameter and gets a value built from its
   * data type, original value and the time formats. An unmatched placeholder throws unless the
   * AllowUserVariables setting is true, in which case it stays unbound.
   */
  protected void bindParameters(SqlParser parser, QueryParameterCollection parameters, SourceDataTimeFormats timeFormats)
    throws Exception
  {
    if ((parser == null) || (parser.getStatement() == null)) {
      return;
    }
    SqlCollection<SqlValueExpression> paramList = parser.getStatement().getParameterList();
    if (paramList == null) {
      return;
    }
    for (SqlValueExpression param : paramList)
    {
      if (param.isParameter())
      {
        QueryParameter para = findParameter(parameters, param.getParameterName());
        if (para == null)
        {
          boolean allow = this.settings.getBooleanSetting("AllowUserVariables", false);
          if (!allow) {
            throw ErrorFactory.create(ErrorSource.STMT, "Unable to bind the parameter: {0}.", new Object[] { param.getParameterName() });
          }
        }
        else
        {
          SqlValue value = new SqlValue(para.getDataType(), para.getOriginalValue(), timeFormats);
          param.updateValue(value);
        }
      }
    }
  }
  
  /**
   * Returns null for a null collection or an index at or past its size.
   */
  private QueryParameter getParameterAt(QueryParameterCollection parameters, int index)
  {
    if ((parameters != null) && (index < parameters.size())) {
      return parameters.get(index);
    }
    return null;
  }
  
  protected QueryParameter findParameter(QueryParameterCollection parameters, String name)
  {
    for (int i = 0; i < parameters.size(); i++)
    {
      QueryParameter para = parameters.get(i);
      if (para != null)
      {
        int sourceIndex = name.startsWith("@") ? 1 : 0;
        String paramName = para.getName() == null ? StringUtils.defaultParameterName(i) : para.getName();
        int paramIndex = paramName.startsWith("@") ? 1 : 0;
        if (StringUtils.namesEqual(name, sourceIndex, paramName, paramIndex)) {
          return para;
        }
      }
    }
    return null;
  }
  
  /**
   * With no statement, it returns a table with an empty name. Passthrough returns the statement's
   * table as is. When options is not 1 and there is no EXEC, it returns the statement's table only
   * if a callable is present, otherwise an empty-named table. Every other case returns the
   * resolved table, or null if the statement has none.
   */
  public static SqlTable findTable(ConnectionBase connection, SqlParser parser, int options)
  {
    if (parser.getStatement() == null) {
      return SqlTable.createBuilder("").build();
    }
    if (connection.getCapabilities().isPassthrough()) {
      return parser.getStatement() != null ? parser.getStatement().getTable() : SqlTable.createBuilder("").build();
    }
    if ((options != 1) && (parser.getExec() == null)) {
      return parser.getCallable() != null ? parser.getStatement().getTable() : SqlTable.createBuilder("").build();
    }
    SqlTable table = parser.getStatement().getTable();
    if (table != null) {
      table = table.resolve();
    }
    return table;
  }
  
  /**
   * Applies this statement's timeout and stored context variables to the new data statement. It
   * also names the connection after the statement's user id. A null data statement is returned as
   * is.
   */
  protected IDataStatement createStatement(IDataAccess dataAccess, SQLQuery query)
    throws Exception
  {
    IDataStatement statement = dataAccess.createStatement(query);
    if (statement != null)
    {
      statement.setTimeout(this.timeout);
      if (this.contextVariables != null)
      {
        Enumeration<String> keys = this.contextVariables.keys();
        while (keys.hasMoreElements())
        {
          String key = keys.nextElement();
          String value = this.contextVariables.get(key);
          statement.setContextVariable(key, value);
        }
      }
      this.connection.setName(statement.getUserStatementId());
    }
    return statement;
  }
  
  /**
   * Runs "RESET SCHEMA CACHE" through a separate SchemaCacheReset statement with options 1 and no
   * parameters. That statement goes through the full execute path, and its result is closed in
   * every case.
   */
  protected void resetSchemaCache()
    throws Exception
  {
    IResultSet rs = null;
    try
    {
      SchemaCacheReset reset = new SchemaCacheReset();
      reset.setConnection(this.connection);
      SqlParser parser = SqlParser.Parse("RESET SCHEMA CACHE");
      reset.setParser(parser);
      reset.setOptions(1);
      QueryParameterCollection collection = new QueryParameterCollection();
      rs = reset.execute(collection);
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
    }
  }
  
  /**
   * The dialect comes from the current configuration. A missing value selects "Sqlite", a Dialect
   * object is used directly, and anything else is cast to a dialect name. Any failure is wrapped
   * as a STMT coded error.
   */
  protected static SqlBuilder createBuilder()
    throws CodedException
  {
    try
    {
      Object obj = ConfigHolder.current.getConfigAsObject(DbOptions.Dialect);
      if (null == obj) {
        return SqlBuilder.createBuilder("Sqlite");
      }
      if ((obj instanceof Dialect)) {
        return SqlBuilder.createBuilder((Dialect)obj);
      }
      return SqlBuilder.createBuilder((String)obj);
    }
    catch (Exception ex)
    {
      throw ErrorFactory.create(ex, ErrorSource.STMT);
    }
  }
  
  /**
   * The template rewriter is built once, adding flag 4 when SupportMetaQueryFilter is on; settings
   * given on later calls are not used. Each call returns a copy bound to the given statement.
   */
  protected MetaQueryRewriter getMetaQuery(ConnectionBase settings, SqlStatement stmt)
  {
    if (this.metaQuery == null)
    {
      this.metaQuery = new MetaQueryRewriter(settings, null);
      if (this.connection.getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
        this.metaQuery.addFlag(4);
      }
    }
    MetaQueryRewriter retVal = this.metaQuery.copy();
    retVal.setStatement(stmt);
    return retVal;
  }
  
  /**
   * Requires table to be set, normally by prepare or refreshTable.
   */
  protected ColumnInfo[] getColumnInfo(IDataMetadata metadata)
    throws Exception
  {
    return metadata.getColumnMetadata(this.table.getCatalog(), this.table.getSchema(), this.table.getName());
  }
  
  /**
   * When connection logging is enabled, a semantic error is only logged, if a logger is present,
   * and the query proceeds; otherwise it is rethrown.
   */
  protected void checkSemantics()
    throws Exception
  {
    try
    {
      SqlUtilities.checkQuerySemantic(this.parser.getStatement());
    }
    catch (Exception e)
    {
      if (!this.connection.isLoggingEnabled()) {
        throw e;
      }
      if (this.logger != null) {
        this.logger.log(2, LogCategory.STATEMENT.withConnId(this.connection.getUserConnectionId()), "The query's syntax is invalid, Query: {0}.", this.parser.getOriginal());
      }
    }
  }
  
  /**
   * Returns silently when the operation is allowed. A read-only connection throws. Otherwise the
   * event is logged through the connection and the operation continues.
   */
  public void checkPermission(int mask, String operation)
    throws DriverException
  {
    if (this.connection.isOperationAllowed(mask)) {
      return;
    }
    if (this.connection.getBooleanSetting("readonly", false)) {
      throw ErrorFactory.create(ErrorSource.STMT, "The read-only data source supports only SELECT queries.");
    }
    this.connection.logEvent(mask, operation);
  }
  
  /**
   * Unwraps only one TelemetryResultSet layer before checking for paging support.
   */
  private static boolean isPagingSupported(IResultSet rs)
  {
    IResultSet innerRS;
    if ((rs instanceof TelemetryResultSet)) {
      innerRS = ((TelemetryResultSet)rs).getInnerRS();
    } else {
      innerRS = rs;
    }
    if (((innerRS instanceof IPageResult)) && (((IPageResult)innerRS).IsPagingSupport())) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds the filter once from the default sensitive names plus, for procedures, every parameter
   * flagged sensitive. A failure reading procedure parameters is ignored, leaving only the
   * defaults.
   */
  private void initSensitive()
  {
    if (this.sensitiveFilter != null) {
      return;
    }
    this.sensitiveFilter = new SensitiveValueFilter();
    this.sensitiveFilter.add(StringUtils.split(SensitiveValueFilter.DEFAULT_NAMES, true, ","));
    if ((this instanceof ProcedureQuery)) {
      try
      {
        ProcedureQuery procQuery = (ProcedureQuery)this;
        ProcedureParameterList pcoll = procQuery.getAllParameters();
        for (SpParameterInfo info : pcoll.getParameters()) {
          if (info.getIsSensitive()) {
            this.sensitiveFilter.add(info.getParameterName());
          }
        }
      }
      catch (Exception ce) {}
    }
  }
  
  /**
   * Checks the catalog and schema of each source table against the connection's. A schema that
   * fails that test is still accepted if it equals the user views schema. Connection names are
   * resolved once and cached. Comparison ignores case unless setCaseSensitive(true) is called,
   * which verifyQualifiers does not do.
   */
  class NameValidator
    implements TableValidator
  {
    private ConnectionBase settings;
    private boolean checkCatalog;
    private boolean checkSchema;
    private boolean caseSensitive;
    private String catalogName;
    private String schemaName;
    private String userViewsSchema;
    
    public NameValidator(ConnectionBase settings)
    {
      this.settings = settings;
      this.checkCatalog = true;
      this.checkSchema = true;
    }
    
    public void setCaseSensitive(boolean caseSensitive)
    {
      this.caseSensitive = caseSensitive;
    }
    
    public void setCheckCatalog(boolean checkCatalog)
    {
      this.checkCatalog = checkCatalog;
    }
    
    public void setCheckSchema(boolean checkSchema)
    {
      this.checkSchema = checkSchema;
    }
    
    @Override
    public void validate(TableVisitContext context, SqlTable table)
      throws Exception
    {
      if (table.isSourceTable())
      {
        if ((this.checkCatalog) && (table.getCatalog() != null))
        {
          String sql = resolveCatalog();
          if (!namesMatch(sql, table.getCatalog())) {
            throw ErrorFactory.create(ErrorSource.STMT, "The catalog name '{0}' is invalid.", new Object[] { table.getCatalog() });
          }
        }
        if ((this.checkSchema) && (table.getSchema() != null))
        {
          String sql = resolveSchema();
          if (!namesMatch(sql, table.getSchema()))
          {
            sql = resolveUserViewsSchema();
            if (!namesMatch(sql, table.getSchema())) {
              throw ErrorFactory.create(ErrorSource.STMT, "The schema name '{0}' is invalid.", new Object[] { table.getSchema() });
            }
          }
        }
      }
    }
    
    /**
     * Two nulls match, and a single null never does; for example, a table catalog "X" against a
     * null connection catalog fails validation.
     */
    private boolean namesMatch(String name1, String name2)
      throws Exception
    {
      if ((name1 == null) || (name2 == null)) {
        return (name1 == null) && (name2 == null);
      }
      if (this.caseSensitive) {
        return (name1 != null) && (name1.equals(name2));
      }
      return StringUtils.equalsIgnoreCase(name1, name2);
    }
    
    private String resolveCatalog()
    {
      if (this.catalogName == null) {
        this.catalogName = this.settings.getCatalogName();
      }
      return this.catalogName;
    }
    
    private String resolveSchema()
    {
      if (this.schemaName == null) {
        this.schemaName = this.settings.getSchemaName();
      }
      return this.schemaName;
    }
    
    /**
     * An unset or empty UserViewsSchemaName property falls back to "UserViews".
     */
    private String resolveUserViewsSchema()
    {
      if (this.userViewsSchema == null)
      {
        this.userViewsSchema = this.settings.getConnectionProperty("UserViewsSchemaName");
        if (StringUtils.isNullOrEmpty(this.userViewsSchema)) {
          this.userViewsSchema = "UserViews";
        }
      }
      return this.userViewsSchema;
    }
  }
}

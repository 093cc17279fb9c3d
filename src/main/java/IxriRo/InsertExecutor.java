/*
 * Runs SQL INSERT and upsert statements on the connection using one of four strategies. prepare()
 * rewrites the parsed statement by normalizing values, expanding SELECT * and filling an omitted
 * column list. It then checks table capabilities and column options and stores executionMode,
 * which executeQuery() dispatches on. Single mode sends the statement once through the data access
 * layer. Bulk mode loads the rows into a temporary table and issues INSERT ... SELECT; multiple
 * mode runs one parameterized statement per VALUES row; batch-manager mode queues those per-row
 * statements in a batch manager. Each path reduces its outcome to a row count, and the
 * UpdateLastResultInfo setting records per-row outcomes in the batch context's last-result-info
 * table.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataMetadata;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlXsertStatement;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.List;
import java.util.Vector;

public class InsertExecutor extends BaseStatement {
   // Execution modes returned by resolveExecutionMode()
   public static final int MODE_SINGLE = 0;
   public static final int MODE_BULK = 1;
   public static final int MODE_MULTIPLE = 2;
   public static final int MODE_BATCH_MANAGER = 3;
   /**
    * Starts as MODE_SINGLE and is reassigned only by prepare() when logging is disabled.
    * executeQuery() reads it, so a statement prepared with logging on keeps its earlier mode.
    */
   protected int executionMode;
   /**
    * Holds the option key, not its value; resolveExecutionMode() reads the string stored under
    * this key to override the mode it computed.
    */
   protected DbOptions insertOptimizationBehavior;
   /**
    * Filled by the first getColumnInfo() call and returned unchanged afterwards, whatever metadata
    * object later calls pass in.
    */
   protected ColumnInfo[] cachedColumns;
   /**
    * Set by refreshTable() when OptimizationEtc lists PreBuildBatchParameters; nothing in this
    * class sets it back to false.
    */
   protected boolean preBuildBatchParameters = false;
   /**
    * Zero means the limit has not been computed yet; see getBatchLimit().
    */
   protected int batchLimit = 0;
   /**
    * When true, a failed column-metadata lookup in the bulk, multiple and batch-manager paths
    * falls back to column infos built from the statement's own columns.
    */
   protected boolean supportInsertWithoutCreate = false;
   /**
    * Context result set kept open when mode bit 32 is set; it is closed when the next one replaces
    * it and in close().
    */
   protected IResultSet lastResultSet;

   public InsertExecutor() {
      // Single execution is the default until prepare() resolves a mode from the statement and
      // options.
      this.executionMode = MODE_SINGLE;
      this.insertOptimizationBehavior = DbOptions.InsertOptimizationBehavior;
   }

   @Override
   public void refreshTable() {
      // The base refresh runs first, then the two option-derived flags are reread from the
      // connection.
      super.refreshTable();
      this.supportInsertWithoutCreate = this.connection.getBooleanOption(DbOptions.SupportInsertWithoutCreateTable, false);
      // Only the presence of the PreBuildBatchParameters entry in the OptimizationEtc list
      // matters; the flag is never cleared here.
      if (StringUtils.contains(this.connection.getStringArrayOption(DbOptions.OptimizationEtc, (String[])null), "PreBuildBatchParameters")) {
         this.preBuildBatchParameters = true;
      }

   }

   @Override
   public void close() throws Exception {
      // The temp-table cleanup needs both the cacheable flag and a temp or cached table; with the
      // defaults in this class, initSensitive() and hasCachedTable() return false, so it is
      // skipped.
      if ((this.initSensitive() || this.hasCachedTable()) && this.cacheable) {
         BatchContext _action = this.connection.getBatchContext();
         SqlTable tempTable = this.getTempTable();
         // Dropping happens only when the batch context still holds the table, so a table already
         // dropped by executeSingle() is not dropped twice.
         if (tempTable != null && _action.hasTable(tempTable)) {
            _action.dropTable(tempTable);
         }
      }

      if (this.lastResultSet != null) {
         // Close errors are swallowed so the field is still cleared and super.close() still runs.
         try {
            this.lastResultSet.close();
         } catch (Exception e) {
         }

         this.lastResultSet = null;
      }

      super.close();
   }

   public int getExecutionMode() {
      return this.executionMode;
   }

   @Override
   public IResultSet executeQuery() throws Exception {
      // Dispatch: 0 runs executeSingle, 1 the temp-table path, 3 the batch manager. Every other
      // value, including MODE_MULTIPLE, goes to executeParameterized.
      if (this.executionMode == MODE_SINGLE) {
         return this.executeSingle();
      } else if (this.executionMode == MODE_BULK) {
         return this.executeTempTable();
      } else {
         return this.executionMode == MODE_BATCH_MANAGER ? this.executeBatchManager() : this.executeParameterized();
      }
   }

   protected IResultSet executeSingle() throws Exception {
      // On success the local cache entry for the table is invalidated. On failure the error is
      // optionally recorded in the result-info table and rethrown; any temp table is dropped
      // either way.
      IDataAccess _dataAccess = this.getDataAccess();

      IResultSet result;
      try {
         // Reuses the statement built by an earlier run only when a prepared result also exists;
         // otherwise the table, query and statement are rebuilt, and the new statement is kept for
         // the next call.
         if (this.statement != null && this.preparedResult != null) {
            result = _dataAccess.executeQuery(this.statement, this.parameters, this.mode);
         } else {
            this.table = this.buildTable();
            SQLQuery _query = new SQLQuery(this.parser, this.options, null, this.getCatalog());
            this.statement = this.createStatement(_dataAccess, _query);
            result = _dataAccess.executeQuery(this.statement, this.parameters, this.mode);
         }
      } catch (Exception e) {
         // Records the failure as a single result-info row before rethrowing. The first five
         // positions mirror the success row built in wrapResult: "false" in the first, the
         // exception message in the third and "0" affected rows in the fifth.
         if (this.connection.getBooleanSetting("UpdateLastResultInfo", false) && !this.initSensitive() && !this.hasCachedTable()) {
            BatchContext bc = this.connection.getBatchContext();
            this.clearResultInfo();
            int columnCount = bc.getResultInfoColumns().size();
            Vector row = new Vector();
            row.add("false");
            row.add((Object)null);
            row.add(StringUtils.getExceptionMessage(e));
            row.add((Object)null);
            row.add("0");

            // Pads with nulls so the row has as many values as the result-info table has columns.
            // If that table had fewer than five columns, the row would keep its five values.
            while(row.size() < columnCount) {
               row.add((Object)null);
            }

            bc.addRow(BatchContext.LAST_RESULT_INFO, row);
         }

         // The original exception is rethrown unchanged after the failure row is written.
         throw e;
      } finally {
         // Runs on both success and failure, so a temp table never outlives the execution that
         // created it.
         if (this.cacheable && (this.initSensitive() || this.hasCachedTable())) {
            BatchContext tbc = this.connection.getBatchContext();
            SqlTable atb = this.getTempTable();
            if (atb != null && tbc.hasTable(atb)) {
               tbc.dropTable(atb);
            }
         }

      }

      try {
         // If cache invalidation throws, the result is closed before rethrowing because no caller
         // will receive it.
         this.updateCache();
         return result;
      } catch (Exception e) {
         if (result != null) {
            try {
               result.close();
            } catch (Exception closeError) {
            }
         }

         throw e;
      }
   }

   @Override
   protected void recordUsage() throws Exception {
      // The result-info table is emptied only for filtered statements that use a temp or cached
      // table, before the base bookkeeping runs.
      if (this.filtered && (this.initSensitive() || this.hasCachedTable())) {
         this.clearResultInfo();
      }

      super.recordUsage();
   }

   @Override
   protected void beforeExecute() throws Exception {
      // Parameters are rebound before each execution unless logging is enabled.
      if (!this.connection.isLoggingEnabled()) {
         this.rebindParameters();
      }

   }

   @Override
   public void prepare() throws Exception {
      // Order matters. Parameters are bound first, then the query is rewritten, and the table is
      // rebuilt only if the rewrite changed something. The mode is resolved last because
      // selectMode() inspects the rewritten statement's VALUES rows.
      if (!this.connection.isLoggingEnabled()) {
         this.rebindParameters();
         if (this.modifyQuery()) {
            this.table = this.buildTable();
         }

         // A flexible schema skips the capability check, and so does an unchecked statement.
         if (!this.connection.getBooleanOption(DbOptions.FlexibleSchema, false) && this.checked) {
            this.checkTableCapabilities();
         }

         // The option lists the checks to run, for example {"ReadOnly", "Nullable"}; null or empty
         // means no column validation.
         String[] _options = this.connection.getStringArrayOption(DbOptions.ValidateInsertColumns, (String[])null);
         if (!this.connection.getBooleanOption(DbOptions.FlexibleSchema, false) && _options != null && _options.length > 0) {
            validateColumnOptions(this.parser.getInsert(), this.getColumnInfo(this.getMetadata()), _options);
         }

         this.executionMode = this.resolveExecutionMode();
      }
   }

   @Override
   public void validate() throws Exception {
      super.validate();
      // Passthrough INSERTs need permission level 2 for INSERT before anything else is verified.
      if (this.passthroughAllowed && this.parser.getInsert() != null) {
         this.checkPermission(2, "INSERT");
      }

      if (!this.connection.isLoggingEnabled()) {
         this.verifyQualifiers();
         // A temp-table-sensitive statement can only run when bulk insert applies; with
         // initSensitive() returning false in this class, this error is not raised here.
         if (this.initSensitive() && !this.isBulkInsert()) {
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Batch operations are not supported.");
         }
      }

   }

   @Override
   protected IResultSet wrapResult(IResultSet rs) throws Exception {
      IResultSet _rs = super.wrapResult(rs);
      QueryContext _qc = this.connection.getQueryContext();
      // The query context keeps the table, parser and result, and its result rows feed the success
      // entries below.
      _qc.setSource(this.table, this.parser, _rs);
      // Writes one success row per context result row. For three result rows there are three
      // entries, each starting with "true", three nulls and the context's total affected rows as
      // text.
      if (this.connection.getBooleanSetting("UpdateLastResultInfo", false) && !this.initSensitive() && !this.hasCachedTable()) {
         this.clearResultInfo();
         BatchContext tbc = this.connection.getBatchContext();
         List rows = _qc.getResultRows();

         for(int r = 0; r < rows.size(); ++r) {
            ResultRow row = (ResultRow)rows.get(r);
            Vector values = new Vector();
            values.add("true");
            values.add((Object)null);
            values.add((Object)null);
            values.add((Object)null);
            values.add(_qc.getRowsAffected() + "");
            List cols = tbc.getResultInfoColumns();

            // Positions after the first five are filled by looking up each remaining result-info
            // column by name in the context row.
            for(int i = 5; i < cols.size(); ++i) {
               values.add(row.getString(((ColumnInfo)cols.get(i)).getColumnName()));
            }

            tbc.addRow(BatchContext.LAST_RESULT_INFO, values);
         }
      }

      // The count is read before the result is closed or replaced, because the caller only gets
      // this number.
      int _cnt = _rs.getRowsAffected();
      // With mode bit 32 the context's result set stays open until the next execution or close();
      // otherwise the wrapped result is closed here. Either way the caller only gets the row count.
      if ((this.mode & 32) > 0) {
         // The previous held result set is closed before the new one takes its place, so at most
         // one is open at a time.
         if (this.lastResultSet != null) {
            this.lastResultSet.close();
         }

         this.lastResultSet = _qc.getResultSet();
      } else {
         _rs.close();
      }

      // The caller receives an empty result that carries only the affected-row count.
      return (new EmptyResultFactory(this.connection, null)).setRowsAffected(_cnt).build();
   }

   @Override
   public boolean modifyQuery() throws Exception {
      if (!this.connection.isLoggingEnabled()) {
         SqlValueNormalizer nparser = new SqlValueNormalizer(this.connection);
         // Column metadata is supplied to the normalizer only when bit values may be normalized as
         // booleans.
         if (this.connection.getBooleanSetting("AllowNormalizeBitAsBool", false)) {
            nparser.setColumnInfos(this.getColumnInfo(this.getMetadata()));
         }

         if (nparser.modify(this.parser)) {
            this.replaceParser(this.parser);
         }
      }

      boolean _result = this.expandAsterisk();
      // Fetchable statements use the connection's NormalizationOptions setting; others use the
      // default normalizations.
      NormalizationOption _normalizeOption = NormalizationOption.buildNormalizationOption(this.isFetchable() ? (String[])this.settings.getOptionValue(DbOptions.NormalizationOptions) : NormalizationOption.DEFAULT_NORMALIZATIONS);
      this.normalizeWith(this.parser, _normalizeOption);
      // Non-short-circuit | guarantees super.modifyQuery() still runs even when an earlier step
      // already returned true.
      _result = _result | _normalizeOption.normalizeResolveObjectNames() | super.modifyQuery();
      if (this.parser.getStatementType() == StatementType.INSERT) {
         SqlInsertStatement valuesStmt = this.parser.getInsert();
         // Only an INSERT with neither a column list nor a SELECT source, such as INSERT INTO t
         // VALUES (1, 2), gets its columns filled from table metadata.
         if (!this.connection.getBooleanOption(DbOptions.FlexibleSchema, false) && valuesStmt.getColumns().size() == 0 && valuesStmt.getSelect() == null) {
            _result |= this.fillInsertColumns(valuesStmt);
         }
      }

      return _result;
   }

   protected boolean initSensitive() {
      // Hook returning false here, which disables every temp-table branch in close(),
      // executeSingle() and recordUsage().
      return false;
   }

   protected SqlTable getTempTable() {
      // Hook with no temp table in this class; the null result skips the drop in close() and
      // executeSingle().
      return null;
   }

   protected boolean isBulkInsert() {
      // True when BatchOperationMode is "General" in any case, or when the connection's bulk
      // operation types for this statement include BULK_INSERT.
      return StringUtils.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode)) || StringUtils.contains(this.connection.getBulkOperationTypes(this.parser.getStatement()), "BULK_INSERT");
   }

   protected boolean hasCachedTable() {
      // Hook returning false here, like initSensitive().
      return false;
   }

   protected String buildInsertSql(SqlCollection<SqlColumn> cols, ColumnInfo[] columns) throws Exception {
      // Builds an INSERT ... SELECT that copies the listed columns from the temp table derived
      // from the target. For columns a, b on table T the shape is INSERT INTO T (a, b) SELECT a, b
      // FROM <temp table of T>.
      SqlBuilder _bld = SqlBuilder.createBuilder();
      String _selectColumnSql = _bld.buildColumns(cols);
      StringBuilder sb = new StringBuilder();
      sb.append("INSERT INTO ").append(_bld.buildTable(this.table)).append(" (").append(_selectColumnSql).append(") ").append("SELECT ").append(_selectColumnSql).append(" FROM " + _bld.buildTable(SqlUtilities.buildTempTable(this.table)));
      return sb.toString();
   }

   protected int resolveExecutionMode() throws Exception {
      // A temp-table-sensitive statement always runs singly, ignoring the override option.
      if (this.initSensitive()) {
         return MODE_SINGLE;
      } else {
         int _mode = this.selectMode(this.getMetadata(), this.parser.getStatement());
         String _insertOptimizedMethod = this.connection.getStringOption(this.insertOptimizationBehavior);
         // An override of NONE, BULK, MULTIPLE or BATCH_MANAGER, in any case, replaces the
         // computed mode even for a one-row insert. Any other non-empty value leaves the computed
         // mode in place.
         if (!StringUtils.isNullOrEmpty(_insertOptimizedMethod)) {
            if (StringUtils.equalsIgnoreCase(_insertOptimizedMethod, "NONE")) {
               _mode = MODE_SINGLE;
            } else if (StringUtils.equalsIgnoreCase(_insertOptimizedMethod, "BULK")) {
               _mode = MODE_BULK;
            } else if (StringUtils.equalsIgnoreCase(_insertOptimizedMethod, "MULTIPLE")) {
               _mode = MODE_MULTIPLE;
            } else if (StringUtils.equalsIgnoreCase(_insertOptimizedMethod, "BATCH_MANAGER")) {
               _mode = MODE_BATCH_MANAGER;
            }
         }

         return _mode;
      }
   }

   protected int selectMode(IDataMetadata metaData, SqlStatement statement) throws Exception {
      // Statements that are not SqlInsertStatement instances always run singly.
      if (statement instanceof SqlInsertStatement) {
         SqlInsertStatement istat = (SqlInsertStatement)statement;
         // Zero or one VALUES row runs singly. With three rows, General mode picks the batch
         // manager; otherwise BULK_INSERT support picks bulk and its absence picks multiple.
         if (istat.getValues().size() <= 1) {
            return MODE_SINGLE;
         } else if (StringUtils.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode))) {
            return MODE_BATCH_MANAGER;
         } else {
            return this.isBulkInsert() ? MODE_BULK : MODE_MULTIPLE;
         }
      } else {
         return MODE_SINGLE;
      }
   }

   protected void checkTableCapabilities() throws Exception {
      if (this.table != null) {
         // An optional customizer can supply text that is appended to both capability error
         // messages.
         CapabilityErrorCustomizer customizer = (CapabilityErrorCustomizer)this.connection.getOptionValue(DbOptions.TableCapabilityErrorCustomizer);
         String _customizableMessage = customizer == null ? null : customizer.customizeMessage(this.connection, this.parser, this.parser.getStatementType());
         boolean _proGradeDriver = this.connection.getBooleanOption(DbOptions.AllowUpdateView, false);
         TableInfo[] _info;
         // Unless AllowUpdateView is set, any matching view metadata rejects the statement.
         if (!_proGradeDriver) {
            _info = this.getTableInfos(this.getMetadata(), "VIEW");
            if (_info != null && _info.length > 0) {
               throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, this.appendMessage("Views cannot be inserted, updated or deleted.", _customizableMessage));
            }
         }

         _info = this.getTableInfos(this.getMetadata(), "TABLE");
         // The feature flag is checked only when exactly one table matches; zero or several
         // matches skip the check.
         if (_info != null && _info.length == 1) {
            String _featureName = null;
            String _featureValue = null;
            if (this.parser.getStatementType() == StatementType.INSERT) {
               _featureName = "IsInsertable";
               _featureValue = "INSERT";
            } else if (this.parser.getStatementType() == StatementType.UPDATE) {
               _featureName = "IsUpdateable";
               _featureValue = "UPDATE";
            } else if (this.parser.getStatementType() == StatementType.DELETE) {
               _featureName = "IsDeletable";
               _featureValue = "DELETE";
            } else if (this.parser.getStatementType() == StatementType.UPSERT) {
               _featureName = "IsUpsertable";
               _featureValue = "UPSERT";
            }

            if (_featureName != null) {
               String _value = _info[0].getExtraInfo(_featureName);
               // A missing or unparsable flag counts as true because of the fallback passed to
               // parseBoolean, so only an explicit false value rejects the operation.
               if (!StringUtils.parseBoolean(_value, true)) {
                  String _msg = StringUtils.format("Unable to perform '{0}' operation on '{1}' table.", new String[]{_featureValue, this.table.getName()});
                  throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, this.appendMessage(_msg, _customizableMessage));
               }
            }
         }

      }
   }

   private String appendMessage(String base, String add) {
      // An empty base becomes a generic message; both parts are trimmed and joined with one space.
      // For example, ("Views cannot be inserted, updated or deleted.", " See admin ") gives "Views
      // cannot be inserted, updated or deleted. See admin".
      if (StringUtils.isNullOrEmpty(base)) {
         base = "An unknown exception occurred.";
      }

      base = base.trim();
      if (StringUtils.isNullOrEmpty(add)) {
         return base;
      } else {
         add = add.trim();
         return base + " " + add;
      }
   }

   protected int getBatchLimit() {
      // Computed on first use with zero as the not-yet-computed marker, so a computed value of
      // zero is recomputed on every call.
      if (this.batchLimit == 0) {
         this.batchLimit = BatchUpdateGuard.getNullHandlingFlags(this.connection, 1);
      }

      return this.batchLimit;
   }

   @Override
   protected ColumnInfo[] getColumnInfo(IDataMetadata meta) throws Exception {
      // Needs a non-null table on the first call; the metadata argument is ignored once the cache
      // is filled.
      if (this.cachedColumns == null) {
         this.cachedColumns = meta.getColumnMetadata(this.table.getCatalog(), this.table.getSchema(), this.table.getName());
      }

      return this.cachedColumns;
   }

   protected IResultSet executeParsed(SqlParser parser, QueryParameterCollection parameters) throws Exception {
      SqlStatement statement = parser.getStatement();
      // Regenerates SQL text from the statement and parses it again, so normalization and binding
      // act on a new parser rather than the caller's one.
      String sql = SqlBuilder.createBuilder().build(statement);
      parser = SqlParser.Parse(sql);
      this.normalize(parser);
      // Parameters are bound only when there is at least one.
      if (parameters != null && parameters.size() > 0) {
         this.bindParameters(parser, parameters, this.settings.getTimeFormats());
      }

      IDataAccess dataAccess = this.getDataAccess();
      SQLQuery query = new SQLQuery(parser, this.getOptions(), null, null);
      // Overwrites this.statement, which executeSingle() checks when deciding whether to reuse a
      // built statement.
      this.statement = this.createStatement(dataAccess, query);
      return dataAccess.executeQuery(this.statement, parameters, this.getMode());
   }

   protected void clearResultInfo() throws Exception {
      BatchContext bc = this.connection.getBatchContext();
      // Dropping and recreating the table leaves it empty, so only rows from the next execution
      // are read back.
      if (bc.hasTable(BatchContext.LAST_RESULT_INFO)) {
         bc.dropTable(BatchContext.LAST_RESULT_INFO);
      }

      bc.createResultInfoTable();
   }

   protected IResultSet executeAndSumResults(SqlParser parser, QueryParameterCollection parameters) throws Exception {
      // The result-info table is reset before execution, so the sum covers only this run's rows.
      this.clearResultInfo();
      IResultSet executed = this.executeParsed(parser, parameters);
      if (executed != null) {
         executed.close();
      }

      BatchContext bc = this.connection.getBatchContext();
      BulkResultReader reader = bc.openReader(BatchContext.LAST_RESULT_INFO);
      int total = 0;
      int successIndex = reader.getColumnIndex("Success");
      int affectedRowsIndex = reader.getColumnIndex("AffectedRows");
      int errorMessageIndex = reader.getColumnIndex("ErrorMessage");
      int errorStatusCodeIndex = reader.getColumnIndex("ErrorStatusCode");

      while(reader.next()) {
         // Affected rows default to 1 when unparsable, and negative counts also add 1. Rows "2",
         // "" and "-1" give a total of 4.
         int affectedRows = StringUtils.parseInt(reader.getString(affectedRowsIndex), 1);
         // The first unsuccessful row throws with its message, or a generic one, and its status
         // code, defaulting to "BatchException"; rows after it are not read.
         if (!StringUtils.parseBoolean(reader.getString(successIndex), false)) {
            String statusCode = StringUtils.ifEmpty(reader.getString(errorStatusCodeIndex), "BatchException");
            String message = reader.getString(errorMessageIndex);
            throw DriverExceptionFactory.createError((new ErrorRecord.Builder()).withSource(ErrorSource.BULK).withMessage(StringUtils.isNullOrEmpty(message) ? "An unknown exception occurred." : message).withPropertyIfNonEmpty("exception.code", statusCode).build());
         }

         total += affectedRows >= 0 ? affectedRows : 1;
      }

      return (new EmptyResultFactory(this.connection, null)).setRowsAffected(total).build();
   }

   protected TableInfo[] getTableInfos(IDataMetadata meta, String type) throws Exception {
      if (this.table == null) {
         return null;
      } else {
         String catalog;
         // Qualifiers come from the table first and from the connection settings second; an empty
         // setting becomes null.
         if (!StringUtils.isNullOrEmpty(this.table.getCatalog())) {
            catalog = this.table.getCatalog();
         } else {
            catalog = this.settings.getCatalogName();
            if (catalog != null && catalog.length() == 0) {
               catalog = null;
            }
         }

         String schema;
         if (!StringUtils.isNullOrEmpty(this.table.getSchema())) {
            schema = this.table.getSchema();
         } else {
            schema = this.settings.getSchemaName();
            if (schema != null && schema.length() == 0) {
               schema = null;
            }
         }

         // A type of "TABLE", in any case, reads table metadata; any other value reads view
         // metadata.
         return StringUtils.equalsIgnoreCase(type, "TABLE") ? meta.getTableMetadata(catalog, schema, this.table.getName()) : meta.getViewMetadata(catalog, schema, this.table.getName());
      }
   }

   protected boolean expandAsterisk() throws Exception {
      boolean modified = false;
      SqlStatement statement = this.parser.getStatement();
      // Only an INSERT fed by SELECT * is expanded; the expansion is kept only if it actually
      // removed the asterisk, and that is what the method returns.
      if (statement instanceof SqlInsertStatement && ((SqlInsertStatement)statement).getSelect() != null && ((SqlInsertStatement)statement).getSelect().isAsteriskQuery()) {
         SqlParser rewritten = AsteriskExpander.expand(new SqlParser(((SqlInsertStatement)statement).getSelect()), this);
         modified = !rewritten.getSelect().isAsteriskQuery();
         if (modified) {
            ((SqlInsertStatement)this.parser.getStatement()).setSelect(rewritten.getSelect());
         }
      }

      return modified;
   }

   private IResultSet executeBatchManager() throws Exception {
      // Every VALUES row becomes one queued parameterized statement. Errors are checked per entry
      // after the batch runs, and the summed counts are returned.
      IBatchOperationMgr opMgr = this.connection.createBatchManager(this.parser.getStatement());
      SqlXsertStatement xstmt = this.parser.getStatementType() == StatementType.INSERT ? this.parser.getInsert() : this.parser.getUpsert();
      SqlCollection cols = xstmt.getColumns();
      ColumnInfo[] columnInfos = null;

      try {
         columnInfos = this.getColumnInfo(this.getMetadata());
      } catch (Exception e) {
         // Without supportInsertWithoutCreate the lookup error propagates. With it, column infos
         // are built from the statement, and if that also fails the original lookup error is
         // rethrown.
         if (!this.supportInsertWithoutCreate) {
            throw e;
         }

         try {
            columnInfos = this.buildColumnInfos(xstmt.getColumns());
         } catch (Exception inner) {
            throw e;
         }
      }

      // Aligns metadata with the statement's column order, so parameter j below takes the type of
      // statement column j.
      columnInfos = this.matchColumns(cols, columnInfos);
      SqlCollection vals = xstmt.getValues();
      StringBuilder sql = new StringBuilder();
      SqlBuilder bld = SqlBuilder.createBuilder();
      // The template uses one named parameter per column. For three columns it ends with VALUES
      // (@p0, @p1, @p2), and it is parsed once for every row.
      sql.append(StatementSupport.getStatementKeyword(this.parser.getStatementType())).append(" INTO ").append(this.table.getFullName()).append(" (").append(bld.buildColumns(cols)).append(") VALUES (");

      int stmt;
      for(stmt = 0; stmt < cols.size(); ++stmt) {
         if (stmt != 0) {
            sql.append(", ");
         }

         sql.append("@p" + stmt);
      }

      sql.append(")");
      SqlParser parser = SqlParser.Parse(sql.toString());
      int totalEffects = 0;
      stmt = vals.size();

      for(int i = 0; i < vals.size(); ++i) {
         QueryParameterCollection qpc = new QueryParameterCollection(stmt);
         SqlExpression[] item = (SqlExpression[])vals.get(i);

         for(int j = 0; j < item.length; ++j) {
            // Each expression is evaluated to its literal value; the row's positions map to @p0,
            // @p1 and so on.
            Object value = item[j].evaluate().getOriginalValue();
            qpc.add(new QueryParameter("@p" + j, columnInfos[j].getDataType(), value));
         }

         opMgr.addBatch((String)null, parser, qpc);
         // Queued rows are nulled out as they go, and the values collection obtained from the
         // statement is emptied after the loop.
         vals.set(i, (Object)null);
         if (this.preBuildBatchParameters) {
            qpc.clear();
         }
      }

      vals.clear();

      try {
         int[] _vals = opMgr.executeBatch();
         int i;
         if (_vals != null) {
            // The first entry reporting an error is thrown; counts of entries before it have
            // already been added to the total.
            for(i = 0; i < _vals.length; ++i) {
               Exception _ex = opMgr.getBatchError(i);
               if (_ex != null) {
                  throw _ex;
               }

               totalEffects += _vals[i];
            }
         }
      } finally {
         // The batch is cleared even when execution or an entry error throws.
         opMgr.clearBatch();
      }

      return (new EmptyResultFactory(this.connection, null)).setRowsAffected(totalEffects).build();
   }

   private IResultSet executeTempTable() throws Exception {
      // Rows are written into a temporary table and copied to the target with one INSERT ...
      // SELECT whose outcome is summed by executeAndSumResults().
      SqlXsertStatement xstmt = this.parser.getStatementType() == StatementType.INSERT ? this.parser.getInsert() : this.parser.getUpsert();
      SqlTable tb = this.table;
      SqlCollection cols = xstmt.getColumns();
      BatchContext bc = this.connection.getBatchContext();
      ColumnInfo[] columnInfos = null;

      try {
         columnInfos = this.getColumnInfo(this.getMetadata());
      } catch (Exception e) {
         if (!this.supportInsertWithoutCreate) {
            throw e;
         }

         try {
            columnInfos = this.buildColumnInfos(cols);
         } catch (Exception inner) {
            throw e;
         }
      }

      try {
         TempTable tbr = null;
         // The temp table is created from the target with matched column metadata, then looked up
         // in the temp-table store under the name derived from the target.
         bc.createTable(tb, this.matchColumns(cols, columnInfos));
         tbr = this.connection.getQueryCacheConfig().getTempTableStore().getTable(SqlUtilities.buildTempTable(tb), false);
         SqlRowWriter w = new SqlRowWriter(this.connection, tbr);
         // Converters are prepared from the metadata before the statement's rows and bound
         // parameters are written.
         w.prepareConverters(cols, columnInfos);
         w.insertValues(cols, xstmt.getValues(), this.parameters);
         return this.executeAndSumResults(SqlParser.Parse(this.buildInsertSql(cols, null)), (QueryParameterCollection)null);
      } finally {
         // The temp table is dropped and the batch context released even when loading or copying
         // fails.
         bc.dropTable(tb);
         bc.release();
      }
   }

   private IResultSet executeParameterized() throws Exception {
      // Runs one statement per VALUES row and sums the row counts; each per-row result is closed
      // right after its count is read.
      SqlXsertStatement xstmt = this.parser.getStatementType() == StatementType.INSERT ? this.parser.getInsert() : this.parser.getUpsert();
      SqlCollection cols = xstmt.getColumns();
      ColumnInfo[] columnInfos = null;

      try {
         // Matching happens inside the try here, so a matching failure also triggers the fallback;
         // fallback infos are used in statement order without matching.
         columnInfos = this.matchColumns(cols, this.getColumnInfo(this.getMetadata()));
      } catch (Exception e) {
         if (!this.supportInsertWithoutCreate) {
            throw e;
         }

         try {
            columnInfos = this.buildColumnInfos(xstmt.getColumns());
         } catch (Exception inner) {
            throw e;
         }
      }

      SqlCollection vals = xstmt.getValues();
      StringBuilder sql = new StringBuilder();
      SqlBuilder bld = SqlBuilder.createBuilder();
      sql.append(StatementSupport.getStatementKeyword(this.parser.getStatementType())).append(" INTO ").append(this.table.getFullName()).append(" (").append(bld.buildColumns(cols)).append(") VALUES (");

      int stmt;
      for(stmt = 0; stmt < cols.size(); ++stmt) {
         if (stmt != 0) {
            sql.append(", ");
         }

         sql.append("@p" + stmt);
      }

      sql.append(")");
      // The loop counter is reused as the running total of affected rows.
      stmt = 0;

      for(int i = 0; i < vals.size(); ++i) {
         SqlExpression[] item = (SqlExpression[])vals.get(i);
         QueryParameterCollection qpc = new QueryParameterCollection();

         for(int j = 0; j < item.length; ++j) {
            Object value = item[j].evaluate().getOriginalValue();
            qpc.add(new QueryParameter("@p" + j, columnInfos[j].getDataType(), value));
         }

         IResultSet rs = null;

         try {
            // The template text is reparsed for every row, and executeParsed() binds this row's
            // parameters to it.
            rs = this.executeParsed(SqlParser.Parse(sql.toString()), qpc);
            stmt += rs.getRowsAffected();
         } finally {
            if (rs != null) {
               rs.close();
            }

         }
      }

      return (new EmptyResultFactory(this.connection, null)).setRowsAffected(stmt).build();
   }

   // Picks the metadata of the referenced columns; with a flexible schema the columns are taken as written
   private ColumnInfo[] matchColumns(SqlCollection<SqlColumn> cols, ColumnInfo[] columnInfos) {
      // Without a flexible schema, each statement column appends every metadata entry whose name
      // matches ignoring case, in statement order: columns (b, a) against metadata (a, b, c) give
      // [b, a]. A column with no match adds nothing. With a flexible schema, infos are built from
      // each column's name and alias.
      boolean flexibleSchema = this.connection.getBooleanOption(DbOptions.FlexibleSchema, false);
      ColumnInfoList list = new ColumnInfoList();

      for (SqlColumn col : cols) {
         if (!flexibleSchema) {
            for (ColumnInfo info : columnInfos) {
               if (StringUtils.equalsIgnoreCase(col.getColumnName(), info.getColumnName())) {
                  list.add(info);
               }
            }
            continue;
         }

         list.add(new ColumnInfo(col.getColumnName(), col.getAlias()));
      }

      return list.toArray();
   }

   private ColumnInfo[] buildColumnInfos(SqlCollection<SqlColumn> columns) throws Exception {
      // Each column's value expression is evaluated to get a data type, which the connection's
      // mapper converts; the table name fills both table fields and the column name both name
      // fields.
      ColumnInfoList list = new ColumnInfoList();
      DataTypeMapper _mapper = this.connection.getDataTypeMapper();

      for(int i = 0; i < columns.size(); ++i) {
         SqlColumn col = columns.get(i);
         SqlValue value = col.getValueExpr().evaluate();
         String tableName = col.getTableName();
         String columnName = col.getColumnName();
         list.add(new ColumnInfo(tableName, tableName, columnName, columnName, value.getDataType(), _mapper.mapType(value.getDataType())));
      }

      return list.toArray();
   }

   private void updateCache() throws EngineException {
      try {
         // Invalidates the local cache entry keyed by the target table's name. Failures are logged
         // at level 4 and swallowed, so a completed insert is not reported as failed.
         LocalCache lc = this.connection.getQueryCacheConfig().getLocalCache(false);
         if (lc != null) {
            lc.invalidate(StringUtils.toCacheKey(this.table.getName()));
         }

      } catch (Exception e) {
         this.connection.logMessage(4, LogCategory.metaCache, MessageFormatter.format("Cache failed: {0}", new Object[]{StringUtils.getExceptionMessage(e)}));
      }
   }

   private String extractErrorMessage(ResultRow _row) throws Exception {
      String _errorMessage = "";
      String _flag = _row.getString("Success");
      String _errorMessage0 = _row.getString("ErrorMessage");
      String _errorMessage1 = _row.getString("ErrorStatusCode");
      // Returns "" for a successful row with no message, "FAILED" for a failed row without a
      // status code, and otherwise code:message. For example, Success "false", code "408" and
      // message "timeout" give "408:timeout".
      if (StringUtils.equalsIgnoreCase("false", _flag) || !StringUtils.isNullOrEmpty(_errorMessage0)) {
         if (StringUtils.isNullOrEmpty(_errorMessage1)) {
            _errorMessage = "FAILED";
         } else {
            _errorMessage = _errorMessage1 + ":" + _errorMessage0;
         }
      }

      return _errorMessage;
   }

   protected static void validateColumnOptions(SqlInsertStatement stmt, ColumnInfo[] columnInfos, String[] options) throws Exception {
      // A null statement or null metadata skips all checks. Option names are matched exactly:
      // ReadOnly, Nullable and NotExists.
      if (stmt != null && columnInfos != null) {
         boolean checkReadOnly = StringUtils.indexOf(options, "ReadOnly") > -1;
         boolean checkNullable = StringUtils.indexOf(options, "Nullable") > -1;
         boolean checkColumnExist = StringUtils.indexOf(options, "NotExists") > -1;

         for (SqlColumn col : stmt.getColumns()) {
            boolean exists = false;

            for (ColumnInfo info : columnInfos) {
               if (StringUtils.equalsIgnoreCase(col.getColumnName(), info.getColumnName())) {
                  exists = true;
                  if (checkReadOnly && info.getIsReadonly()) {
                     throw DriverExceptionFactory.createFormattedError(ErrorSource.STMT, "Column [{0}] could not be inserted. This column is read-only.", new Object[]{col.getColumnName()});
                  }

                  // The null check fires only for values that can be evaluated now and evaluate to
                  // the shared null instance; bound parameters and other non-evaluatable
                  // expressions pass.
                  if (checkNullable && !info.getIsNullable() && col.getValueExpr() != null && col.getValueExpr().isEvaluatable() && col.getValueExpr().evaluate() == SqlValue.getNullValueInstance()) {
                     throw DriverExceptionFactory.createFormattedError(ErrorSource.STMT, "Column [{0}] could not be inserted. This column can`t be null.", new Object[]{col.getColumnName()});
                  }
               }
            }

            if (checkColumnExist && !exists) {
               throw DriverExceptionFactory.createFormattedError(ErrorSource.STMT, "Column [{0}] could not be inserted. This column doesn't exist.", new Object[]{col.getColumnName()});
            }
         }
      }
   }

   protected static boolean isInsertable(ColumnInfo columnInfo) {
      // Auto-increment and read-only columns are excluded when an omitted column list is filled.
      return !columnInfo.getIsAutoIncrement() && !columnInfo.getIsReadonly();
   }

   protected boolean fillInsertColumns(SqlInsertStatement stmt) throws Exception {
      // For a single row, each insertable column is paired with the next value; for several rows,
      // columns are added without values after every row is checked for equal length.
      SqlCollection resultCols = new SqlCollection();
      boolean withValue = true;
      SqlCollection values = stmt.getValues();
      if (values.size() > 1) {
         int count0 = ((SqlExpression[])values.get(0)).length;

         for(int i = 0; i < values.size(); ++i) {
            if (((SqlExpression[])values.get(i)).length != count0) {
               throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "The number of columns for each row in a table value constructor must be the same.");
            }
         }

         withValue = false;
      }

      // An empty first row leaves the statement unchanged and returns false.
      if (((SqlExpression[])values.get(0)).length > 0) {
         ColumnInfo[] infos = this.getColumnInfo(this.getMetadata());
         SqlExpression[] exprs = (SqlExpression[])values.get(0);
         int i = 0;

         int j;
         // j advances only when a value is paired, so with several rows the loop walks every
         // metadata column. For columns (id auto-increment, name, age) and rows ('x', 3), ('y',
         // 4), the result is [name, age], i ends at 3 and the counts match.
         for(j = 0; i < infos.length && j < exprs.length; ++i) {
            ColumnInfo info = infos[i];
            if (isInsertable(info)) {
               String name = info.getColumnName();
               if (withValue) {
                  resultCols.add(new SqlGeneralColumn(name, exprs[j++]));
               } else {
                  resultCols.add(new SqlGeneralColumn(name));
               }
            }
         }

         // Trailing non-insertable columns are skipped so they do not count as unfilled.
         while(i < infos.length && !isInsertable(infos[i])) {
            ++i;
         }

         // Requires one value per insertable column. With the same table and VALUES ('x'), the
         // loop stops at i = 2 with only name filled; age is insertable, so i stays 2 and the
         // mismatch error is thrown.
         if (exprs.length == resultCols.size() && i == infos.length) {
            stmt.setColumns(resultCols);
            return true;
         } else {
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Column name or number of supplied values does not match table definition.");
         }
      } else {
         return false;
      }
   }
}

/*
 * Runs CACHE statements that copy rows into a cache store through a bulk transfer. The rows come
 * from a live query, from pass-through SQL text or from a deleted-rows query. The same statements
 * also open, commit and roll back named cache transactions and rename cached tables. Setting the
 * parser clears the execution options and refreshTable rebuilds them from the statement's options,
 * and validate reads them, so refreshTable has to run before validate. prepare picks where rows
 * go: a shared transaction from the static OPEN_TRANSACTIONS map when one is named, or else a bulk
 * transfer this statement creates and close disconnects. executeQuery dispatches on the statement
 * kind; a copy wraps the live rows in a chain of result sets before the transfer and returns a
 * one-row summary.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameTableAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheOption;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlGetDeletedStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps per-statement state between prepare, executeQuery and close: the access that receives
 * rows, the options built from the cache statement, and a column index per table.
 * OPEN_TRANSACTIONS is the only field shared across instances.
 */
public class CachedStatement extends BaseStatement {
    public static final String ACTIVE_FLAG_COLUMN = "_cdatasync_active";
    public static final String START_TIME_COLUMN = "_cdatasync_start";
    public static final String END_TIME_COLUMN = "_cdatasync_end";
    public static final String OPERATION_COLUMN = "_cdatasync_operation";
    public static final String VERSION_COLUMN = "_cdatasync_version";
    public static final String DELETED_FLAG_COLUMN = "_cdatasync_deleted";
    public static final String TEMP_ROW_INDEX_COLUMN = "_cdc_temp_table_row_index";
    public static final String LAST_PRIMARY_KEY_COLUMN = "LAST_PRIMARY_KEY";
    public static final String LAST_RECORD_MAX_TIME_COLUMN = "LAST_RECORD_MAX_TIME";
    public static final String AFFECTED_ROWS_COLUMN = "AFFECTED_ROWS";
    public static final String LAST_ERROR_CODE_COLUMN = "LAST_ERROR_CODE";
    public static final String LAST_ERROR_MESSAGE_COLUMN = "LAST_ERROR_MESSAGE";
    public static final String KEY_SEPARATOR = ",,";
    public static final String IS_SPECIFIED_COLUMN_DATA_TYPE = "IsSpecifiedColumnDataType";
    /**
     * Fallback temp table name; loadCacheOptions writes the same literal when the parsed config
     * leaves tempTableName empty.
     */
    private static final String TEMP_TABLE_NAME = "cdata_c_temp";
    /**
     * Shared by every instance and keyed by StringUtils.normalizeKey of the transaction id, so ids
     * that normalize alike name one transaction. Each access stored here was connected with
     * auto-commit off by openTransaction and stays open until a commit or rollback removes it.
     * Every check and update in this class holds the map's lock, so a check and the put or remove
     * after it act as one step.
     */
    public static final Hashtable<String, IDataAccess> OPEN_TRANSACTIONS = new Hashtable<String, IDataAccess>();
    /**
     * Null until loadCacheOptions runs, and reset to null by setParser. validate, executeSql and
     * both copy paths read its fields, while acquireTransactionName, executeCachedQuery and
     * executeGetDeleted write to it.
     */
    public ExecutionOptions cacheOptions;
    private boolean preserveStatements;
    /**
     * Set by prepareStatement. When true, the transaction name taken in executeQuery stays
     * registered until close; when false, executeQuery releases it in its own finally block.
     */
    private boolean prepared;
    /**
     * Receives the rows when set, either through setPrimaryAccess or by prepare from an open
     * transaction. getBulkTransfer and getCacheAccess prefer it over bulkTransfer.
     */
    private IDataAccess primaryAccess;
    /**
     * When set, executeSql runs the source query on it instead of on this connection, and cancel
     * acts on the statement kept in this.statement.
     */
    private IDataAccess secondaryAccess;
    /**
     * Created by prepare only when no transaction id is given and no primary access exists. This
     * statement owns it, and close disconnects it.
     */
    private BulkTransfer bulkTransfer;
    private ITransformEvents transformEvents;
    private SqlCollection<SqlColumnDefinition> columnDefinitions;
    /**
     * Maps a formatted table name to that table's column index. executeCachedQuery fills it at
     * most once per table, and later executions of this instance reuse the entry.
     */
    private Hashtable<String, ColumnInfoIndex> columnIndexCache = new Hashtable<String, ColumnInfoIndex>();

    /**
     * Defaults to allowing pass-through, which makes validate run the CACHE permission check.
     */
    public CachedStatement() {
        this(true);
    }

    /**
     * allowed is stored in the inherited passthroughAllowed flag; validate checks the CACHE
     * permission only when it is true.
     */
    public CachedStatement(boolean allowed) {
        this.preserveStatements = false;
        this.prepared = false;
        this.passthroughAllowed = allowed;
    }

    public void setPrimaryAccess(IDataAccess access) {
        this.primaryAccess = access;
    }

    public void setSecondaryAccess(IDataAccess access) {
        this.secondaryAccess = access;
    }

    public void setTransformEvents(ITransformEvents events) {
        this.transformEvents = events;
    }

    public void setColumnDefinitions(SqlCollection<SqlColumnDefinition> definitions) {
        this.columnDefinitions = definitions;
    }

    public void setPreserveStatements(boolean preserve) {
        this.preserveStatements = preserve;
    }

    public boolean isPreserveStatements() {
        return this.preserveStatements;
    }

    @Override
    public void setParser(SqlParser parser) {
        super.setParser(parser);
        // Clearing the options makes the next refreshTable rebuild them from the new parser, since
        // loadCacheOptions does nothing while cacheOptions is set.
        this.cacheOptions = null;
    }

    @Override
    public void refreshTable() {
        super.refreshTable();
        // Runs after the base refresh; because of the null check in loadCacheOptions, the options
        // load only once per parser.
        this.loadCacheOptions();
    }

    @Override
    public void close() throws Exception {
        // Only the bulk transfer created by prepare is disconnected here. primaryAccess may be a
        // shared transaction, so it is left open.
        if (this.bulkTransfer instanceof IDataAccess) {
            ((IDataAccess)this.bulkTransfer).disconnect();
        }
        this.bulkTransfer = null;
        if (this.prepared) {
            // A prepared statement kept the name from acquireTransactionName in
            // cacheOptions.transactionId, and it is released here. Unprepared runs have already
            // released theirs in executeQuery.
            this.releaseTransactionName(this.cacheOptions.transactionId);
        }
        super.close();
    }

    @Override
    public IDataStatement prepareStatement() throws Exception {
        // Marks the statement so executeQuery keeps its transaction name across later runs instead
        // of releasing it after each one.
        this.prepared = true;
        return super.prepareStatement();
    }

    /**
     * Requires cacheOptions to be loaded, because the batch and transaction size checks read it.
     */
    @Override
    public void validate() throws Exception {
        super.validate();
        if (this.passthroughAllowed) {
            // The permission check runs only for statements constructed with pass-through allowed.
            this.checkPermission(128, "CACHE");
        }
        if (this.parser == null) {
            throw ErrorFactory.create(ErrorSource.STMT, "Invalid query [{0}].", new Object[] { "<NULL>" });
        }
        if (this.parser.getCache() == null) {
            throw ErrorFactory.create(ErrorSource.STMT, "Invalid query [{0}].", new Object[] { this.parser.getOriginal() });
        }
        final SqlCacheStatement cache = this.parser.getCache();
        final SqlStatement cacheStatement = cache.getCacheStatement();
        // A cache statement with no inner statement is accepted only when it is a rename or
        // transaction command.
        if (cacheStatement == null) {
            if (!cache.isRenameStatement() && !cache.isTransactionStatement()) {
                throw ErrorFactory.create(ErrorSource.STMT, "Invalid query [{0}].", new Object[] { this.parser.getOriginal() });
            }
        }
        else if (cacheStatement instanceof SqlGetDeletedStatement || cacheStatement instanceof SqlQueryStatement) {
            // Query and deleted-rows copies need a batch size of at least 1, so 0 is rejected. The
            // transaction size must be -1 or more, and it is checked only when inTransaction is
            // set.
            if (this.cacheOptions.batchSize < 1) {
                throw ErrorFactory.create(ErrorSource.STMT, "Invalid batch size: [{0}]", this.cacheOptions.batchSize);
            }
            if (this.cacheOptions.inTransaction && this.cacheOptions.transactionSize < -1) {
                throw ErrorFactory.create(ErrorSource.STMT, "Invalid transaction size: [{0}]", this.cacheOptions.transactionSize);
            }
        }
        else if (!(cache.getCacheStatement() instanceof SqlPassThroughStatement)) {
            throw ErrorFactory.create(ErrorSource.STMT, "Unsupported cache query: {0}", new Object[] { this.createBuilder().build(cacheStatement) });
        }
    }

    @Override
    public void prepare() throws Exception {
        final SqlCacheStatement cache = this.parser.getCache();
        final String transactionId = cache.getTransactionId();
        // Transaction commands manage their own accesses in executeQuery, so nothing is prepared
        // for them.
        if (!cache.isTransactionStatement()) {
            if (StringUtils.isNullOrEmpty(transactionId)) {
                // Without a transaction id, rows go to a fresh real data access that is created
                // only once. A primary access set from outside takes precedence. The cast throws
                // ClassCastException if the access is not a BulkTransfer.
                if (this.primaryAccess == null && this.bulkTransfer == null) {
                    final IDataAccess realDataAccess = this.connection.getRealDataAccess(true);
                    this.bulkTransfer = (BulkTransfer)realDataAccess;
                    realDataAccess.connect();
                }
            }
            else {
                // With an id, rows are written through the access of a transaction opened earlier
                // by openTransaction; an unknown id is an error.
                this.primaryAccess = this.findTransaction(transactionId);
                if (this.primaryAccess == null) {
                    throw ErrorFactory.create(ErrorSource.STMT, "The transaction [{0}] does not exist.", new Object[] { transactionId });
                }
            }
        }
    }

    /**
     * Sends one CACHE statement to its handler. Handlers are tried in a fixed order: open, commit
     * and rollback of a transaction, then rename, then copies from a query or pass-through SQL,
     * then the deleted-rows copy.
     */
    @Override
    public IResultSet executeQuery() throws Exception {
        SqlCacheStatement modifyCacheStatement = this.parser.getCache();
        // The cache connection's catalog and schema are applied to the statement in place before
        // any branch reads it.
        modifyCacheStatement = this.modifyCacheStatement(modifyCacheStatement);
        final SqlStatement cacheStatement = modifyCacheStatement.getCacheStatement();
        final String transactionId = modifyCacheStatement.getTransactionId();
        // Registers a name only when cacheOptions has no transaction id yet. On later runs of a
        // prepared statement it returns null, so the finally block releases nothing.
        final String transactionName = this.acquireTransactionName();
        TraceLog.trace("Execute Cache", new Object[] { this.parser.getOriginal() });
        try {
            // Transaction and rename commands are tested before the inner statement kind, because
            // they may have no inner statement at all.
            if (modifyCacheStatement.isOpenTransaction()) {
                return this.openTransaction(transactionId);
            }
            if (modifyCacheStatement.isCommitTransaction()) {
                return this.commitTransactionById(transactionId);
            }
            if (modifyCacheStatement.isRollbackTransaction()) {
                return this.rollbackTransactionById(transactionId);
            }
            if (modifyCacheStatement.isRenameStatement()) {
                return this.renameTable(modifyCacheStatement.getTable(), modifyCacheStatement.getNewTableName());
            }
            if (cacheStatement instanceof SqlQueryStatement || modifyCacheStatement.getCacheStatement() instanceof SqlPassThroughStatement) {
                return this.executeCachedQuery();
            }
            if (cacheStatement instanceof SqlGetDeletedStatement) {
                return this.executeGetDeleted();
            }
            throw ErrorFactory.create(ErrorSource.STMT, "Unsupported cache query: {0}", new Object[] { this.createBuilder().build(modifyCacheStatement.getCacheStatement()) });
        }
        finally {
            // Only unprepared runs release the name here; prepared ones keep it until close.
            if (!this.prepared) {
                this.releaseTransactionName(transactionName);
            }
        }
    }

    @Override
    protected IResultSet wrapResult(final IResultSet set) throws Exception {
        final long rowsAffected = set.getRowsAffected();
        // The message is logged only for cache statements. The wrapped result is then registered
        // as the query context's source for the table from buildTable.
        if (this.parser.getCache() != null) {
            this.connection.logMessage(1, LogTag.sqlCache, MessageFormatter.format("Cache: {0} rows inserted or updated.", Long.valueOf(rowsAffected)));
        }
        final IResultSet wrapResult = super.wrapResult(set);
        this.connection.getQueryContext().setSource(this.buildTable(), this.parser, wrapResult);
        return wrapResult;
    }

    @Override
    public void cancel() throws Exception {
        if (this.logger != null) {
            this.logger.log(4, LogTag.execOrigin.withConnId(this.connection.getUserConnectionId()), "Cancel SQL: '{0}'.", this.parser.getOriginal());
        }
        // With a secondary access, the running statement is the one executeSql stored, so it is
        // cancelled there. If no statement has started yet, nothing is cancelled and the cancelled
        // flag stays unchanged.
        if (this.secondaryAccess == null) {
            super.cancel();
        }
        else if (this.statement != null) {
            this.cancelled = true;
            this.secondaryAccess.cancelQuery(this.statement);
        }
    }

    /**
     * Builds cacheOptions once, from the parsed CACHE options and the connection's version string.
     * It does nothing when options already exist or there is no connection. The drop and truncate
     * values are bit sets, so later steps OR bits onto earlier ones.
     */
    private void loadCacheOptions() {
        if (this.cacheOptions == null && this.connection != null) {
            CacheConfig config;
            try {
                // toOptionMap lower-cases the option names before parsing. A parse failure is
                // rethrown unchecked, because neither this method nor refreshTable declares
                // checked exceptions.
                config = CacheConfig.parse(this.connection.getVersionString(), toOptionMap(this.parser.getCache().getOptions()), null);
            }
            catch (Exception ex) {
                throw ErrorFactory.unchecked(ErrorFactory.wrap(ex, ErrorSource.STMT));
            }
            if (StringUtils.isNullOrEmpty(config.tempTableName)) {
                config.tempTableName = "cdata_c_temp";
            }
            SqlCacheStatement cache = this.parser.getCache();
            if (cache == null) {
                cache = new SqlCacheStatement(null);
            }
            final SqlStatement cacheStatement = cache.getCacheStatement();
            this.cacheOptions = new ExecutionOptions();
            // Schema-only requests take mode 1 whatever the inner statement is. Otherwise a query
            // or pass-through statement gives 3, a deleted-rows statement 4 and anything else 0.
            if (!cache.isSchemaOnly()) {
                if (cacheStatement instanceof SqlQueryStatement || cacheStatement instanceof SqlPassThroughStatement) {
                    this.cacheOptions.cacheMode = 3;
                }
                else if (cacheStatement instanceof SqlGetDeletedStatement) {
                    this.cacheOptions.cacheMode = 4;
                }
                else {
                    this.cacheOptions.cacheMode = 0;
                }
            }
            else {
                this.cacheOptions.cacheMode = 1;
            }
            // 58 is used only when schema recreation is configured and the statement does not ask
            // to keep the schema. A drop request then adds bit 1, so 58 becomes 59, or 0 becomes
            // 1.
            if (!cache.isKeepSchema() && config.recreateSchema) {
                this.cacheOptions.dropFlags = 58;
            }
            else {
                this.cacheOptions.dropFlags = 0;
            }
            if (cache.isDropExisting() || config.dropExisting) {
                this.cacheOptions.dropFlags |= 0x1;
            }
            this.cacheOptions.truncateFlags = 0;
            // Each source adds its own bit, so a truncate request together with checkUpdates gives
            // 1 | 4 = 5.
            if (cache.isTruncate() || config.truncateOnSync) {
                this.cacheOptions.truncateFlags |= 0x1;
            }
            if (config.checkDeletes) {
                this.cacheOptions.truncateFlags |= 0x2;
            }
            if (config.checkUpdates) {
                this.cacheOptions.truncateFlags |= 0x4;
            }
            if (config.checkInserts) {
                this.cacheOptions.truncateFlags |= 0x8;
            }
            // mergeByKey wins when both merge options are set; with neither set the mode is 0.
            if (config.mergeByKey) {
                this.cacheOptions.mergeMode = 1;
            }
            else if (config.mergeByRow) {
                this.cacheOptions.mergeMode = 2;
            }
            else {
                this.cacheOptions.mergeMode = 0;
            }
            this.cacheOptions.useBatches = false;
            this.cacheOptions.batchSize = config.batchSize;
            this.cacheOptions.transactionSize = config.transactionSize;
            this.cacheOptions.timeout = config.timeout;
            this.cacheOptions.transactionId = null;
            this.cacheOptions.cacheEnabled = !config.noCache;
            this.cacheOptions.transformLimit = config.transformLimit;
            // True exactly when the statement names no transaction id.
            this.cacheOptions.inTransaction = StringUtils.isNullOrEmpty(cache.getTransactionId());
            // sortAscending maps to 0 and anything else to 1.
            this.cacheOptions.sortMode = (config.sortAscending ? 0 : 1);
            this.cacheOptions.partitionMode = config.partitionByKey;
            this.cacheOptions.tableTypeFilter = config.tableTypeFilter;
            this.cacheOptions.retainTables = config.retainTables;
            this.cacheOptions.autoClose = true;
            this.cacheOptions.tempTableName = config.tempTableName;
            this.cacheOptions.cacheSchema = config.cacheSchema;
            this.cacheOptions.cacheCatalog = config.cacheCatalog;
            this.cacheOptions.resultKey = config.resultKey;
            this.cacheOptions.keyFormat = config.keyFormat;
            this.cacheOptions.cacheType = config.cacheType;
            this.cacheOptions.connectionName = config.connectionName;
            this.cacheOptions.columnAliasFlag = config.columnAliasFlag;
            this.cacheOptions.storageMode = config.storageMode;
            this.cacheOptions.cacheLocation = config.cacheLocation;
            try {
                // Each mode is 0 when the option is empty, 1 when it parses as true and 2
                // otherwise. If conversion throws, the exception is swallowed, so a mode not yet
                // assigned here keeps whatever ExecutionOptions starts with.
                this.cacheOptions.aliasMode = (StringUtils.isNullOrEmpty(config.aliasOption) ? 0 : (StringUtils.toBoolean(config.aliasOption, false) ? 1 : 2));
                this.cacheOptions.encryptMode = (StringUtils.isNullOrEmpty(config.encryptOption) ? 0 : (StringUtils.toBoolean(config.encryptOption, false) ? 1 : 2));
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Replaces, in place, each requested name with the alias of the first column whose name
     * matches it ignoring case. Names with no match are kept. For example, {"NAME", "x"} against a
     * column name→n gives {"n", "x"}. When names has entries, columns must have at least one
     * element, because columns[0] is read before any bounds check.
     */
    private static String[] mapColumnAliases(final ColumnInfo[] columns, final String[] names) {
        if (names == null) {
            return null;
        }
        for (int i = 0; i < names.length; ++i) {
            int n = 0;
            while (!StringUtils.equalsIgnoreCase(names[i], columns[n].getColumnName())) {
                if (++n >= columns.length) {
                    break;
                }
            }
            if (n < columns.length) {
                names[i] = columns[n].getColumnAlias();
            }
        }
        return names;
    }

    /**
     * Applies the connection's cache catalog and schema to the statement through a temporary
     * parser wrapper. The modifier changes the statement in place, so the same object is returned.
     */
    private SqlCacheStatement modifyCacheStatement(final SqlCacheStatement sqlCacheStatement) throws Exception {
        final SqlStatementModifier sqlStatementModifier = new SqlStatementModifier();
        sqlStatementModifier.setCatalog(this.connection.getCacheCatalog());
        sqlStatementModifier.setSchema(this.connection.getCacheSchema());
        sqlStatementModifier.setFlags(7);
        sqlStatementModifier.modify(new SqlParser(null, sqlCacheStatement, StatementType.CACHE));
        return sqlCacheStatement;
    }

    private IResultSet openTransaction(final String transactionId) throws Exception {
        if (StringUtils.isNullOrEmpty(transactionId)) {
            throw ErrorFactory.create(ErrorSource.STMT, "Transaction Id was missing.");
        }
        // The existence check, connect and put all run under the lock, so two opens of the same id
        // cannot both succeed.
        synchronized (CachedStatement.OPEN_TRANSACTIONS) {
            final String key = StringUtils.normalizeKey(transactionId);
            if (CachedStatement.OPEN_TRANSACTIONS.containsKey(key)) {
                throw ErrorFactory.create(ErrorSource.STMT, "Transaction [{0}] is already open.", new Object[] { transactionId });
            }
            final IDataAccess realDataAccess = this.connection.getRealDataAccess(true);
            realDataAccess.connect();
            // With auto-commit off, every write through this access stays pending until
            // commitTransactionById or rollbackTransactionById.
            realDataAccess.setAutoCommit(false);
            CachedStatement.OPEN_TRANSACTIONS.put(key, realDataAccess);
        }
        if (this.logger != null) {
            this.logger.log(3, LogTag.sqlTransaction.withConnId(this.connection.getUserConnectionId()), "The transaction '{0}' is opened.", transactionId);
        }
        // Opening changes no rows, so the result reports 0 affected rows.
        return new EmptyResultFactory(this.connection, null).setRowsAffected(0).build();
    }

    private IResultSet commitTransactionById(final String transactionId) throws Exception {
        if (StringUtils.isNullOrEmpty(transactionId)) {
            throw ErrorFactory.create(ErrorSource.STMT, "Transaction Id was missing.");
        }
        synchronized (CachedStatement.OPEN_TRANSACTIONS) {
            final String key = StringUtils.normalizeKey(transactionId);
            if (!CachedStatement.OPEN_TRANSACTIONS.containsKey(key)) {
                throw ErrorFactory.create(ErrorSource.STMT, "The transaction [{0}] does not exist.", new Object[] { transactionId });
            }
            final IDataAccess dataAccess = CachedStatement.OPEN_TRANSACTIONS.get(key);
            // Commit, disconnect and removal run in that order under the lock. If commit or
            // disconnect throws, the entry stays in the map.
            dataAccess.commitTransaction();
            dataAccess.disconnect();
            CachedStatement.OPEN_TRANSACTIONS.remove(key);
        }
        if (this.logger != null) {
            this.logger.log(3, LogTag.sqlTransaction.withConnId(this.connection.getUserConnectionId()), "The transaction '{0}' is committed.", transactionId);
        }
        return new EmptyResultFactory(this.connection, null).setRowsAffected(0).build();
    }

    private IResultSet rollbackTransactionById(final String transactionId) throws Exception {
        if (StringUtils.isNullOrEmpty(transactionId)) {
            throw ErrorFactory.create(ErrorSource.STMT, "Transaction Id was missing.");
        }
        synchronized (CachedStatement.OPEN_TRANSACTIONS) {
            final String key = StringUtils.normalizeKey(transactionId);
            if (!CachedStatement.OPEN_TRANSACTIONS.containsKey(key)) {
                throw ErrorFactory.create(ErrorSource.STMT, "The transaction [{0}] does not exist.", new Object[] { transactionId });
            }
            final IDataAccess dataAccess = CachedStatement.OPEN_TRANSACTIONS.get(key);
            // Mirrors the commit path with a rollback, and the entry is removed only after the
            // access has disconnected.
            dataAccess.rollbackTransaction();
            dataAccess.disconnect();
            CachedStatement.OPEN_TRANSACTIONS.remove(key);
        }
        if (this.logger != null) {
            this.logger.log(3, LogTag.sqlTransaction.withConnId(this.connection.getUserConnectionId()), "The transaction '{0}' is rollbacked.", transactionId);
        }
        return new EmptyResultFactory(this.connection, null).setRowsAffected(0).build();
    }

    private IResultSet renameTable(final SqlTable sqlTable, final String newName) throws Exception {
        if (sqlTable == null || StringUtils.isNullOrEmpty(sqlTable.getName()) || StringUtils.isNullOrEmpty(newName)) {
            throw ErrorFactory.create(ErrorSource.STMT, "Cannot rename table without original name and new name");
        }
        // The rename is written as an ALTER TABLE statement, built to text and parsed again, so it
        // can run as an ordinary query on the cache access.
        final ReNameTableAction action = new ReNameTableAction(SqlTable.createBuilder(newName).build());
        final SqlAlterTableStatement sqlAlterTableStatement = new SqlAlterTableStatement(null);
        sqlAlterTableStatement.setAlterTableAction(action);
        sqlAlterTableStatement.setTable(sqlTable);
        final SqlBuilder instance = SqlBuilder.createBuilder();
        instance.setStatement(sqlAlterTableStatement);
        final SQLQuery query = new SQLQuery(SqlParser.Parse(instance.build()), 1, null, null);
        if (this.logger != null) {
            this.logger.log(4, LogTag.execOrigin.withConnId(this.connection.getUserConnectionId()), "Executing SQL: '{0}'.", query.getQuery().getOriginal());
        }
        try {
            this.statement = this.getCacheAccess().createStatement(query);
            final IResultSet executeQuery = this.getCacheAccess().executeQuery(this.statement, new QueryParameterCollection(), 0);
            if (this.logger != null) {
                this.logger.log(3, LogTag.execOrigin.withConnId(this.connection.getUserConnectionId()), "Executed SQL: '{0}'.", query.getQuery().getOriginal());
            }
            return executeQuery;
        }
        catch (Exception t) {
            // Failures are logged under the transaction tag and rethrown unchanged.
            if (this.logger != null) {
                this.logger.log(1, LogTag.sqlTransaction.withConnId(this.connection.getUserConnectionId()), "Error: " + StringUtils.getErrorMessage(t));
            }
            throw t;
        }
    }

    /**
     * passThrough marks pass-through SQL. That text is handed on as UNPARSED, so it is never parsed into an
     * AST. Without a secondary access the SQL runs through a new statement on this connection.
     * With one, the statement is stored in this.statement so cancel() can reach it.
     */
    private IResultSet executeSql(final String sql, final QueryParameterCollection queryParameterCollection, final int mode, final boolean passThrough) throws Exception {
        if (this.secondaryAccess == null) {
            Object stmt;
            if (passThrough) {
                // Pass-through text runs on a LiveStatement that carries an UNPARSED parser.
                // refreshTable is called only after the connection, parser and options are set.
                stmt = new LiveStatement();
                ((BaseStatement)stmt).setConnection(this.connection);
                ((BaseStatement)stmt).setParser(new SqlParser(sql, null, StatementType.UNPARSED));
                ((BaseStatement)stmt).setOptions(1);
                ((BaseStatement)stmt).refreshTable();
            }
            else {
                // Parsed SQL gets whatever statement the factory creates for it, and a paged
                // statement is switched to page mode 1.
                stmt = new StatementFactory().create(this.connection, 1, sql);
                if (stmt instanceof PagedStatement) {
                    ((PagedStatement)stmt).setPageMode(1);
                }
            }
            ((BaseStatement)stmt).setTimeout(this.cacheOptions.timeout);
            ((BaseStatement)stmt).setMode(mode);
            // Both kinds get the cache timeout and the caller's mode just before they execute.
            return ((BaseStatement)stmt).execute(queryParameterCollection);
        }
        if (passThrough) {
            this.statement = this.secondaryAccess.createStatement(new SQLQuery(new SqlParser(sql, null, StatementType.UNPARSED), 1));
        }
        else {
            this.statement = this.secondaryAccess.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
        }
        this.statement.setTimeout(this.cacheOptions.timeout);
        return this.secondaryAccess.executeQuery(this.statement, queryParameterCollection, mode);
    }

    /**
     * Runs the source query and streams its rows into the bulk transfer through a chain of
     * wrappers. The order is LiveResultSet, OverrideResultSet, an optional EventResultSet, an
     * optional deleted-rows or soft-delete wrapper, an optional ColumnAliasResultSet, an optional
     * RowLimitResultSet and finally CacheRowSetWrapper. Each stage wraps the one before it, so the
     * finally block closes only the outermost one.
     */
    private IResultSet executeCachedQuery() throws Exception {
        final long startTime = System.currentTimeMillis();
        final BulkTransfer bulkTransfer = this.getBulkTransfer();
        final SqlCacheStatement cache = this.parser.getCache();
        int mode = this.mode;
        ColumnInfoIndex columnInfoIndex = null;
        boolean passThrough = false;
        final SqlStatement cacheStatement = cache.getCacheStatement();
        boolean withoutColumnIndex = true;
        final SqlTable table = cacheStatement.getTable();
        final String formatObjectName = (table == null) ? null : StringUtils.formatObjectName(table.getFullName());
        String sql;
        if (cacheStatement instanceof SqlQueryStatement) {
            // A cacheMode of 0 or 1 runs the source with mode 2 instead of the statement's own
            // mode.
            if (this.cacheOptions.cacheMode <= 1) {
                mode = 2;
            }
            // Only a plain single-table SELECT gets the column index passed to OverrideResultSet.
            // Joins, SELECT INTO and other queries keep withoutColumnIndex true.
            if (cacheStatement instanceof SqlSelectStatement && ((SqlSelectStatement)cacheStatement).getTables().size() == 1 && !(cacheStatement instanceof SqlSelectIntoStatement)) {
                withoutColumnIndex = false;
            }
            // Column metadata is fetched once per table, from this connection or from the
            // secondary access when one is set, and reused on later executions.
            if (formatObjectName != null && !this.columnIndexCache.containsKey(formatObjectName)) {
                if (this.secondaryAccess == null) {
                    this.columnIndexCache.put(formatObjectName, new ColumnInfoIndex(this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName())));
                }
                else {
                    this.columnIndexCache.put(formatObjectName, new ColumnInfoIndex(this.secondaryAccess.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null)));
                }
            }
            if (!withoutColumnIndex && formatObjectName != null) {
                columnInfoIndex = this.columnIndexCache.get(formatObjectName);
            }
            final SqlBuilder instance = SqlBuilder.createBuilder();
            instance.setBuildOptions(this.connection.getRebuildOptions());
            instance.setStatement(cacheStatement);
            sql = instance.build();
        }
        else {
            // Pass-through text is sent as written, with no rebuild.
            sql = ((SqlPassThroughStatement)cacheStatement).getSqlText();
            passThrough = true;
        }
        final IResultSet executeSql = this.executeSql(sql, this.parameters, mode, passThrough);
        final long retrievedTime = System.currentTimeMillis();
        if (this.logger != null) {
            this.logger.log(2, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), "Retrieving the live ResultSet is finished. Elapsed time: {0}ms", retrievedTime - startTime);
        }
        final LiveResultSet set = new LiveResultSet(executeSql);
        ColumnInfoIndex index = columnInfoIndex;
        // When both preferLocal and localOnly are set, the column index is dropped, so
        // OverrideResultSet receives null.
        if (this.cacheOptions.preferLocal && this.cacheOptions.localOnly) {
            index = null;
        }
        IResultSet wrapped = new OverrideResultSet(set, index, this.columnDefinitions, this.cacheOptions, withoutColumnIndex);
        final ITransformEvents events = this.createTransformEvents(bulkTransfer);
        if (events != null) {
            wrapped = new EventResultSet(events, new SqlParser(sql, cacheStatement, StatementType.SELECT), wrapped);
            // Aliases are remapped against the metadata of the event-wrapped set and written back
            // into the options. This happens only when transform events exist.
            this.cacheOptions.columnAliases = mapColumnAliases(wrapped.getMetadata(), this.cacheOptions.columnAliases);
        }
        // Deleted-row tracking takes precedence. Soft delete applies only without it, matched on
        // cacheType ignoring case.
        if (this.cacheOptions.deletedRows) {
            wrapped = new DeletedRowsResultSet(wrapped, this.cacheOptions.deleteColumn, this.cacheOptions.deleteFlags, this.cacheOptions.useBatches, true, this.cacheOptions.deleteStrategy);
        }
        else if (StringUtils.equalsIgnoreCase(this.cacheOptions.cacheType, "SoftDelete")) {
            wrapped = new SoftDeleteResultSet(wrapped);
        }
        final long transformedTime = System.currentTimeMillis();
        if (this.logger != null) {
            this.logger.log(2, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), "Transforming ResultSet is finished. Elapsed time: {0}ms", transformedTime - retrievedTime);
        }
        // This uses the cached index for the table even when the plain-SELECT test left
        // columnInfoIndex null.
        if (formatObjectName != null && this.columnIndexCache.get(formatObjectName) != null) {
            wrapped = new ColumnAliasResultSet(wrapped, this.columnIndexCache.get(formatObjectName), this.cacheOptions.columnAliases, this.logger);
        }
        try {
            // A positive currentIndex adds a RowLimitResultSet built with that value; zero or less
            // adds none.
            if (this.connection.currentIndex > 0) {
                wrapped = new RowLimitResultSet(wrapped, this.connection.currentIndex);
            }
            // CacheRowSetWrapper has to be outermost, because its last record max time is read
            // after the transfer for the summary row.
            wrapped = new CacheRowSetWrapper(wrapped, this.cacheOptions);
            // The summary carries no last primary key, so null is passed for it.
            return buildResultSet(bulkTransfer.transfer(wrapped, cache.getTable(), this.cacheOptions), this.connection, ((CacheRowSetWrapper)wrapped).getLastRecordMaxTime(), null);
        }
        catch (Exception t) {
            if (this.logger != null) {
                this.logger.log(0, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), "Cache failed: " + StringUtils.getErrorMessage(t));
            }
            throw t;
        }
        finally {
            // Close errors are swallowed so they cannot hide the transfer result or its exception.
            // The elapsed-time log still runs after a failure.
            try {
                if (wrapped != null) {
                    wrapped.close();
                }
            }
            catch (Exception ex) {}
            final long finishedTime = System.currentTimeMillis();
            if (this.logger != null) {
                this.logger.log(2, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), "Caching is finished. Elapsed time: {0}ms", finishedTime - startTime);
            }
        }
    }

    /**
     * Copies the rows of a deleted-rows query into the cache, but only when the destination table
     * has columns on the cache access. A failure reading those columns counts as a missing table,
     * and the method then returns a summary built from a fresh RowStatusBuffer.
     */
    public IResultSet executeGetDeleted() throws Exception {
        final SqlCacheStatement cache = this.parser.getCache();
        ColumnInfo[] columns;
        try {
            final SqlTable table = cache.getTable();
            columns = this.getCacheAccess().getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
        }
        catch (Exception ex) {
            columns = null;
        }
        if (columns != null && columns.length != 0) {
            final BulkTransfer bulkTransfer = this.getBulkTransfer();
            final SqlGetDeletedStatement sqlGetDeletedStatement = (SqlGetDeletedStatement)cache.getCacheStatement();
            final SqlBuilder instance = SqlBuilder.createBuilder();
            instance.setBuildOptions(this.connection.getRebuildOptions());
            instance.setStatement(sqlGetDeletedStatement);
            // Runs with the statement's own mode. Unlike executeCachedQuery, it applies no column
            // index, transform events or alias wrappers.
            IResultSet set = this.executeSql(instance.build(), this.parameters, this.mode, false);
            // flip the lowest flag only while the deleted rows are transferred
            final int toggleFlags = this.cacheOptions.toggleFlags;
            try {
                set = new CacheRowSetWrapper(set, this.cacheOptions);
                final ExecutionOptions cacheOptions = this.cacheOptions;
                // The finally block restores the saved value even when the transfer fails. For
                // example, toggleFlags 2 becomes 3 for the transfer and is 2 again afterwards.
                cacheOptions.toggleFlags ^= 0x1;
                final RowStatusBuffer buffer = bulkTransfer.transfer(set, cache.getTable(), this.cacheOptions);
                return buildResultSet(buffer, this.connection, ((CacheRowSetWrapper)set).getLastRecordMaxTime(), null);
            }
            catch (Exception t) {
                if (this.logger != null) {
                    this.logger.log(0, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), "Delete from Cache failed: " + StringUtils.getErrorMessage(t));
                }
                throw t;
            }
            finally {
                this.cacheOptions.toggleFlags = toggleFlags;
                try {
                    if (set != null) {
                        set.close();
                    }
                }
                catch (Exception ex) {}
            }
        }
        if (this.logger != null) {
            this.logger.log(2, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), "Skipping GetDeleted: The Destination table does not exist.");
        }
        return buildResultSet(new RowStatusBuffer(), this.connection, null, null);
    }

    /**
     * Registers a name built from this statement and the current time in EntryRegistry, enables it
     * and stores it as cacheOptions.transactionId. It returns that name, or null when an id is
     * already set, so only the call that registered a name releases it.
     */
    private String acquireTransactionName() {
        if (StringUtils.isNullOrEmpty(this.cacheOptions.transactionId)) {
            final String acquireName = EntryRegistry.acquireName(this, DateTimeValue.now());
            EntryRegistry.setEnabled(acquireName, true);
            this.cacheOptions.transactionId = acquireName;
            return acquireName;
        }
        return null;
    }

    /**
     * Null or empty names, as returned when nothing was acquired, are ignored.
     */
    private void releaseTransactionName(final String transactionName) {
        if (!StringUtils.isNullOrEmpty(transactionName)) {
            EntryRegistry.remove(transactionName);
        }
    }

    /**
     * A primary access that is not a BulkTransfer is an error; the owned transfer is not used in
     * its place.
     */
    private BulkTransfer getBulkTransfer() throws Exception {
        if (this.primaryAccess != null) {
            if (this.primaryAccess instanceof BulkTransfer) {
                return (BulkTransfer)this.primaryAccess;
            }
            throw ErrorFactory.create(ErrorSource.STMT, "Unable to cast the DataContext to IBulkTransfer");
        }
        else {
            if (this.bulkTransfer == null) {
                throw ErrorFactory.create(ErrorSource.STMT, "Unable to cast the DataContext to IBulkTransfer");
            }
            return this.bulkTransfer;
        }
    }

    /**
     * Serves the metadata reads and the rename. It uses the same preference as getBulkTransfer,
     * but the owned transfer must also be an IDataAccess.
     */
    private IDataAccess getCacheAccess() throws Exception {
        if (this.primaryAccess != null) {
            return this.primaryAccess;
        }
        if (this.bulkTransfer instanceof IDataAccess) {
            return (IDataAccess)this.bulkTransfer;
        }
        throw ErrorFactory.create(ErrorSource.STMT, "Unable to cast the Transfer to IDataAccess");
    }

    /**
     * Read-only lookup under the map's lock. Null or empty ids and unknown ids both give null,
     * which prepare turns into an error.
     */
    private IDataAccess findTransaction(final String transactionId) {
        if (!StringUtils.isNullOrEmpty(transactionId)) {
            final String key = StringUtils.normalizeKey(transactionId);
            synchronized (CachedStatement.OPEN_TRANSACTIONS) {
                if (!CachedStatement.OPEN_TRANSACTIONS.containsKey(key)) {
                    return null;
                }
                return CachedStatement.OPEN_TRANSACTIONS.get(key);
            }
        }
        return null;
    }

    /**
     * Combines the events set from outside with a builder that carries the transform limit, the
     * cache flag and, for a BaseDataAccess target, the identifier pattern, then appends the
     * transfer's own events. When none of these conditions hold, the outside events are returned
     * unchanged and may be null.
     */
    private ITransformEvents createTransformEvents(final BulkTransfer transfer) throws Exception {
        ITransformEvents events = this.transformEvents;
        final boolean limitOrCache = this.cacheOptions.transformLimit > 0 || this.cacheOptions.cacheEnabled;
        final boolean fromDataAccess = transfer instanceof BaseDataAccess;
        if (limitOrCache || fromDataAccess) {
            final TransformEventsBuilder transformEventsBuilder = new TransformEventsBuilder();
            if (limitOrCache) {
                transformEventsBuilder.setTransformLimit(this.cacheOptions.transformLimit);
                transformEventsBuilder.setCacheEnabled(this.cacheOptions.cacheEnabled);
            }
            if (fromDataAccess) {
                String identifierPattern = null;
                // The pattern is read from the target's SYS_SQLINFO table. A failure is logged at
                // level 3, and the builder is left without a pattern.
                final SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = 'IDENTIFIER_PATTERN'"), 1, null, null);
                IDataStatement statement = null;
                IResultSet set = null;
                try {
                    statement = ((BaseDataAccess)transfer).createStatement(sqlQuery);
                    set = ((BaseDataAccess)transfer).executeQuery(statement, null, 0);
                    if (set.next()) {
                        // Only the first row is read, taking its first column as a String.
                        identifierPattern = (String)set.getValue(0, 12);
                    }
                }
                catch (Exception t) {
                    if (this.logger != null) {
                        this.logger.log(3, LogTag.sqlCache.withConnId(this.connection.getUserConnectionId()), " Unable to get the identifier pattern to normalize the column name, error: {0}", StringUtils.getErrorMessage(t));
                    }
                }
                finally {
                    try {
                        if (set != null) {
                            set.close();
                        }
                    }
                    catch (Exception ex) {}
                    try {
                        if (statement != null) {
                            statement.close();
                        }
                    }
                    catch (Exception ex2) {}
                }
                if (!StringUtils.isNullOrEmpty(identifierPattern)) {
                    transformEventsBuilder.setIdentifierPattern(identifierPattern);
                }
            }
            // The chain order is outside events first, then the builder, then the transfer's own
            // events.
            events = ((events == null) ? transformEventsBuilder : new ChainedTransformEvents(events, transformEventsBuilder));
            // Every transfer that reaches this point is cast to TransformEventsProvider without a
            // check, so it must implement that type.
            if (((TransformEventsProvider)transfer).getTransformEvents() != null) {
                events = new ChainedTransformEvents(events, ((TransformEventsProvider)transfer).getTransformEvents());
            }
        }
        return events;
    }

    /**
     * Builds a one-row result whose five values line up with the five columns declared below: max
     * time, affected count, last primary key, error code and error message. The error code is an
     * empty string when the buffer holds an error and null otherwise.
     */
    private static IResultSet buildResultSet(final RowStatusBuffer rowStatusBuffer, final JdbcConnection jdbcOdbcConnection, final Object lastRecordMaxTime, final String lastPrimaryKey) throws Exception {
        final Vector<Object> row = new Vector<Object>();
        row.add(lastRecordMaxTime);
        row.add(rowStatusBuffer.count);
        row.add(lastPrimaryKey);
        if (rowStatusBuffer.error != null) {
            row.add("");
            row.add(StringUtils.getErrorMessage(rowStatusBuffer.error));
        }
        else {
            row.add(null);
            row.add(null);
        }
        final ColumnInfo[] array = new ColumnInfo[5];
        int n = 0;
        // The index n++ is evaluated before the argument n - 1, so each column's ordinal equals
        // its slot. The first call stores at index 0 with ordinal 0, and the last at index 4 with
        // ordinal 4.
        array[n++] = createColumnInfo(n - 1, "LAST_RECORD_MAX_TIME", 93, 0);
        array[n++] = createColumnInfo(n - 1, "AFFECTED_ROWS", 4, 0);
        array[n++] = createColumnInfo(n - 1, "LAST_PRIMARY_KEY", 12, 2000);
        array[n++] = createColumnInfo(n - 1, "LAST_ERROR_CODE", 12, 50);
        array[n++] = createColumnInfo(n - 1, "LAST_ERROR_MESSAGE", 12, 2000);
        final Vector<Vector> rows = new Vector<Vector>();
        rows.add(row);
        final MetadataResultSet set = new MetadataResultSet(jdbcOdbcConnection, array, rows);
        // The returned set's rows-affected count equals the AFFECTED_ROWS value in its single row.
        set.setRowsAffected(rowStatusBuffer.count);
        set.open();
        return set;
    }

    /**
     * Catalog, schema and table parts are empty strings, and name fills both name slots; only the
     * ordinal, type code and size vary between columns.
     */
    private static MetaInfo createColumnInfo(final int ordinal, final String name, final int sqlType, final int columnSize) {
        return new MetaInfo(ordinal, "", "", "", "", name, name, sqlType, 0, columnSize, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    /**
     * Lower-cases each option name so later lookups ignore case, and a repeated name keeps its
     * last value. Values are evaluated to strings with an empty default. Null or empty input gives
     * null rather than an empty map.
     */
    private static Hashtable<String, String> toOptionMap(final SqlCollection<SqlCacheOption> options) {
        if (options != null && options.size() > 0) {
            final Hashtable<String, String> optionMap = new Hashtable<String, String>();
            for (SqlCacheOption option : options) {
                optionMap.put(option.getOpName().toLowerCase(), option.getOpValue().evaluate().getValueAsString(""));
            }
            return optionMap;
        }
        return null;
    }
}

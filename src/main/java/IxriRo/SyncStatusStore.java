/*
 * Records and reads back the outcome of replicate runs in a status table, one row per replicate
 * statement. Each row is keyed either by an `_id` (an explicit option or a hash of the replicate
 * key plus source and destination) or by a `ReplicateId`, according to `keyColumn`. `create`
 * decides where the table lives: the source's own data access, a configured cache provider, or an
 * embedded Derby database. `load` copies matching rows into a list that `next` and the getters
 * walk through. `upsert` looks for an existing row and then runs UPDATE or INSERT, and `delete`
 * removes a row by key. All three hold a static lock, get an access from `connect` and release it
 * with `closeAccess`, and call `ensureTable`, which caches the table's columns on the instance.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RealDbOption;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheOption;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stores a single status row per replicate relationship. New rows are inserted
 * and existing rows are updated via upsert logic.
 */
public class SyncStatusStore {
    /**
     * Static, so status-table work is serialized across every store instance in the process, not
     * just within one connection.
     */
    private static final Object LOCK = new Object();

    public static final String STATUS_TABLE_NAME = "CDATA_SYNC_STATUS";

    /**
     * One limit for three purposes: it caps Info text, and it is the length above which Query text
     * is replaced by a hash and a connection key by a hash code. It also equals the width of the
     * wider text columns in the created table.
     */
    private static final int MAX_TEXT_LENGTH = 4000;
    /**
     * Prepended by `shortenKey` to a hashed query, so a replaced Query value can be told apart
     * from literal SQL text.
     */
    private static final String HASH_PREFIX = "MD5:";

    private static final String ID_COLUMN = "_id";
    private static final String REPLICATE_ID_COLUMN = "ReplicateId";
    private static final String SOURCE_COLUMN = "Source";
    private static final String DESTINATION_COLUMN = "Destination";
    private static final String QUERY_COLUMN = "Query";
    private static final String OTHER_COLUMN = "Other";
    private static final String LAST_MOD_TIME_COLUMN = "LastModTime";
    private static final String LAST_RUN_TIME_COLUMN = "LastRunTime";
    private static final String STATUS_COLUMN = "Status";
    private static final String INFO_COLUMN = "Info";
    private static final String AFFECTED_ROWS_COLUMN = "AffectedRows";

    /**
     * In-memory copy of one row read by `load`. A field stays null, or 0 for `affectedRows`, when
     * the table lacks that column or the stored value is null.
     */
    class SyncStatusRow {
        public String source;
        public String destination;
        public String query;
        public String other;
        public String replicateId;
        public DateTimeValue lastModTime;
        public DateTimeValue lastRunTime;
        public String status;
        public String info;
        public int affectedRows;
    }

    /**
     * Cached column list of the status table. While it is null or empty, `ensureTable` queries
     * metadata again. Once it is filled, the table is taken to exist for the rest of this store's
     * life.
     */
    private ColumnInfoList columns = null;
    /**
     * When set, this access is reused for every operation and is never disconnected by
     * `closeAccess`. When null, `connect` opens a fresh access from `providerName` and
     * `connectionString` on each call.
     */
    private IDataAccess dataAccess;
    private String providerName;
    private String connectionString;
    private JdbcConnection connection;
    /**
     * Filled only by `load`; null until the first load, which `next` treats as no rows.
     */
    private List<SyncStatusRow>rows;
    /**
     * Cursor into `rows`. -1 means before the first row, so the first successful `next` moves it
     * to 0.
     */
    private int position;
    /**
     * Connection-property key computed once in `create`. It is mixed into the hashed id and used
     * as a filter when `load` gets a null statement.
     */
    private String source;
    private String destination;
    /**
     * Selects the identifying column, `ID_COLUMN` or `REPLICATE_ID_COLUMN`. `create` overwrites
     * this default with `cacheConfig.keyColumn`.
     */
    private String keyColumn = ID_COLUMN;
    private SqlTable table;
    /**
     * Statement behind the result set returned by the select helpers. It is kept so the caller can
     * close it through `closeOpenStatement` after the result set is closed.
     */
    private IDataStatement openStatement;

    private SyncStatusStore() {
        position = -1;
    }

    /**
     * Builds a store and fixes its storage target once. Exactly one of `dataAccess` or the
     * `providerName` and `connectionString` pair ends up set.
     */
    public static SyncStatusStore create(JdbcConnection connection, CacheConfig cacheConfig) throws Exception {
        SyncStatusStore store = new SyncStatusStore();
        store.connection = connection;

        IRealDbDataAccess realDataAccess = connection.getRealDataAccess(false);
        // Nothing configured: use the source itself when it advertises INSERT, UPDATE, DELETE and
        // CREATE. Otherwise fall back to an embedded Derby database at the connection's location.
        if (StringUtils.isNullOrEmpty(cacheConfig.providerName) && StringUtils.isNullOrEmpty(cacheConfig.connectionString)) {
            if (SyncStatusStore.supportsDml(realDataAccess)) {
                store.dataAccess = realDataAccess;
            } else {
                store.providerName = "org.apache.derby.jdbc.EmbeddedDriver";
                store.connectionString = SyncStatusStore.derbyUrl(connection);
            }
        } else if (StringUtils.equalStrings(cacheConfig.providerName, cacheConfig.fallbackProviderName)
                && StringUtils.equalStrings(cacheConfig.connectionString, cacheConfig.fallbackConnectionString)) {
            // The configured values equal the fallback values. A separate connection is opened
            // only when the source allows multiple connections; otherwise the source's own access
            // is shared.
            if (realDataAccess.getRealDbOptions().AllowMultipleConnections) {
                store.providerName = cacheConfig.providerName;
                store.connectionString = cacheConfig.connectionString;
            } else {
                store.dataAccess = realDataAccess;
            }
        } else {
            // Provider and connection string each fall back on their own. For example, a
            // configured provider with an empty connection string yields that provider with the
            // fallback connection string.
            if (StringUtils.isNullOrEmpty(cacheConfig.providerName)) {
                store.providerName = cacheConfig.fallbackProviderName;
            } else {
                store.providerName = cacheConfig.providerName;
            }

            if (StringUtils.isNullOrEmpty(cacheConfig.connectionString)) {
                store.connectionString = cacheConfig.fallbackConnectionString;
            } else {
                store.connectionString = cacheConfig.connectionString;
            }
        }

        String catalog = connection.getCacheCatalog();
        String schema = connection.getCacheSchema();
        store.source = SyncStatusStore.connectionPropertiesKey(connection);
        // When this check fails, `destination` stays null, which `hashKey` treats the same as an
        // empty string.
        if (realDataAccess instanceof IRealDbDataAccess) {
            store.destination = SyncStatusStore.realDbConnectionKey(connection);
        }
        store.table = SqlTable.createBuilder(catalog, schema, STATUS_TABLE_NAME).build();
        // Replaces the `ID_COLUMN` default set on the field, so the config decides which column
        // every lookup, update and delete matches on.
        store.keyColumn = cacheConfig.keyColumn;
        return store;
    }

    /* loading */
    public void load(SqlReplicateStatement q) throws Exception {
        // Reset first, so that when the table is missing or the query fails, `next` sees an empty
        // list rather than rows from an earlier load.
        rows = new ArrayList<>();
        position = -1;

        IResultSet rs = null;
        synchronized (LOCK) {
            IDataAccess dataAccess = null;
            try {
                dataAccess = connect();
                // Only checks for the table and never creates it. A missing table simply leaves
                // `rows` empty.
                boolean exists = ensureTable(dataAccess, false);
                if (!exists) {
                    return;
                }

                String replicateKey;
                String id;
                // With a statement, one relationship is selected by whichever key column is
                // configured. With null, every row for this store's source and destination is
                // selected, or every row when both are empty.
                if (q != null) {
                    replicateKey = buildReplicateKey(q);
                    id = computeId(q, replicateKey, source, destination);
                    if (StringUtils.equalStrings(keyColumn, REPLICATE_ID_COLUMN)) {
                        rs = selectByKey(dataAccess, replicateKey);
                    } else {
                        rs = selectByKey(dataAccess, id);
                    }
                } else {
                    rs = selectBySourceAndDestination(dataAccess, source, destination);
                }
                // Columns are located by name in the result metadata, so the read tolerates a
                // table missing some columns. An index of -1 means absent, and that field keeps
                // its default.
                ColumnInfoList columns = new ColumnInfoList(rs.getMetadata());
                int idIdx = columns.findColumnIndex(REPLICATE_ID_COLUMN, null);
                int srcIdx = columns.findColumnIndex(SOURCE_COLUMN, null);
                int destIdx = columns.findColumnIndex(DESTINATION_COLUMN, null);
                int qIdx = columns.findColumnIndex(QUERY_COLUMN, null);
                int lastModTimeIdx = columns.findColumnIndex(LAST_MOD_TIME_COLUMN, null);
                int lastRunTimeIdx = columns.findColumnIndex(LAST_RUN_TIME_COLUMN, null);
                int infoIdx = columns.findColumnIndex(INFO_COLUMN, null);
                int statusIdx = columns.findColumnIndex(STATUS_COLUMN, null);
                int affectedRowsIdx = columns.findColumnIndex(AFFECTED_ROWS_COLUMN, null);
                int otherIdx = columns.findColumnIndex(OTHER_COLUMN, null);
                while (rs.next()) {
                    SyncStatusRow r = new SyncStatusRow();
                    if(lastModTimeIdx > -1) {
                        // The driver may hand back either a `java.sql.Timestamp` or a
                        // `DateTimeValue`. Any other type leaves the field null.
                        Object val = rs.getValue(lastModTimeIdx, Types.TIMESTAMP);
                        if(val != null) {
                            if (val instanceof Timestamp) {
                                r.lastModTime = new DateTimeValue((Timestamp) val);
                            } else if (val instanceof DateTimeValue) {
                                r.lastModTime = ((DateTimeValue) val);
                            }
                        }
                    }

                    if(lastRunTimeIdx > -1) {
                        Object val = rs.getValue(lastRunTimeIdx, Types.TIMESTAMP);
                        if(val != null) {
                            if (val instanceof Timestamp) {
                                r.lastRunTime = new DateTimeValue((Timestamp) val);
                            } else if (val instanceof DateTimeValue) {
                                r.lastRunTime = ((DateTimeValue) val);
                            }
                        }
                    }

                    if(affectedRowsIdx > -1) {
                        Object val = rs.getValue(affectedRowsIdx, Types.INTEGER);
                        if(val != null) {
                            // The cast unboxes the returned object, so it must be an `Integer`; a
                            // null value leaves `affectedRows` at 0.
                            r.affectedRows = (int) val;
                        }
                    }

                    if(infoIdx > -1) { r.info = (String) rs.getValue(infoIdx, Types.VARCHAR); }

                    if(statusIdx > -1) { r.status = (String) rs.getValue(statusIdx, Types.VARCHAR); }

                    if(idIdx > -1) { r.replicateId = (String) rs.getValue(idIdx, Types.VARCHAR); }

                    if(qIdx > -1) { r.query = (String) rs.getValue(qIdx, Types.VARCHAR); }

                    if(srcIdx > -1) {r.source = (String) rs.getValue(srcIdx, Types.VARCHAR); }

                    if(destIdx > -1) {r.destination = (String) rs.getValue(destIdx, Types.VARCHAR); }

                    if(otherIdx > -1) {r.other = (String) rs.getValue(otherIdx, Types.VARCHAR); }
                    rows.add(r);
                }
            } catch (Exception ex) {
                // Load failures are logged and swallowed. The method returns normally, and any
                // rows already read stay in the list.
                if(connection != null && connection.getLogger() != null)
                    connection.getLogger().log(2, LogCategory.sqlTransaction.withConnId(connection.getUserConnectionId()), "Loading Sync status DataContext for '{0}' query has failed. Error:{1}", buildSql(q), StringUtils.errorMessage(ex));
                return;
            } finally {
                // The result set is closed before its statement and the statement before the
                // access. Close errors here are ignored so the later steps still run.
                if (rs != null) {
                    try { rs.close(); } catch (Exception ex) { }
                }
                closeOpenStatement();
                closeAccess(dataAccess);
            }
        }
    }

    /**
     * Advances the cursor. It returns false before any load, and past the last row, where
     * `position` is left on the last row.
     */
    public boolean next() {
        if (rows == null) {
            return false;
        }

        if (position + 1 < rows.size()) {
            position++;
            return true;
        }

        return false;
    }

    /**
     * Every getter reads the row at the cursor. Before `load`, `rows` is null and the call throws;
     * after load but before a successful `next`, `position` is -1 and `rows.get` throws
     * `IndexOutOfBoundsException`.
     */
    public DateTimeValue getLastModTime() throws Exception { return rows.get(position).lastModTime; }
    public DateTimeValue getLastRunTime() throws Exception { return rows.get(position).lastRunTime; }
    public String getStatus() throws Exception { return rows.get(position).status; }
    public String getInfo() throws Exception { return rows.get(position).info; }
    public int getAffectedRows() throws Exception { return rows.get(position).affectedRows; }
    public String getQuery() throws Exception { return rows.get(position).query; }
    public String getSource() throws Exception { return rows.get(position).source; }
    public String getDestination() throws Exception { return rows.get(position).destination; }
    public String getOther() throws Exception { return rows.get(position).other; }
    public String getReplicateId() throws Exception { return rows.get(position).replicateId; }

    /* upsert */
    public void upsert(SqlReplicateStatement replicate, DateTimeValue lastModTime, DateTimeValue lastRunTime, String status, String info, int affectedRows, String other) throws Exception {
        // Writes the status for one replicate statement. The table is created if missing, then a
        // keyed select decides between UPDATE and INSERT, all under the same lock as `load` and
        // `delete`.
        synchronized (LOCK) {
            IDataAccess dataAccess = null;
            try {
                dataAccess = connect();
                // Unlike `load` and `delete`, this creates the table when it is missing. A failed
                // creation is rethrown and ends the upsert.
                ensureTable(dataAccess, true);
                SqlStatement stmt;
                SqlCollection<SqlColumn> columns = new SqlCollection<>();
                QueryParameterCollection params = new QueryParameterCollection();
                SqlConditionNode criteria = null;

                // Options are stripped from a copy so the stored Query text is the statement
                // without cache options, the same form `buildReplicateKey` hashes.
                SqlReplicateStatement clean = (SqlReplicateStatement)replicate.clone();
                clean.setOptions(new SqlCollection<SqlCacheOption>());
                String id = null;
                String replicateKey = null;
                if(replicate != null) {
                    replicateKey = SyncStatusStore.buildReplicateKey(replicate);
                    id = SyncStatusStore.computeId(replicate, replicateKey, source, destination);
                }
                // The same key choice as in `load`, so an upsert finds the row that a later load
                // of the same statement reads.
                String key = StringUtils.equalStrings(keyColumn, REPLICATE_ID_COLUMN) ? replicateKey : id;
                // `rowExists` reports false on any select error, so a failed lookup leads to the
                // INSERT branch.
                if (rowExists(dataAccess, key)) {
                    stmt = new SqlUpdateStatement(null);
                    stmt.setTable(table);
                    // `lastModTime` is written only when non-null, so an UPDATE with null keeps
                    // the stored value. The other columns are written even when their value is
                    // null.
                    if (lastModTime != null) {
                        addColumnParam(columns, params, LAST_MOD_TIME_COLUMN, Types.TIMESTAMP, lastModTime);
                    }
                    addColumnParam(columns, params, LAST_RUN_TIME_COLUMN, Types.TIMESTAMP, lastRunTime);
                    addColumnParam(columns, params, STATUS_COLUMN, Types.VARCHAR, status);
                    // Info is cut to 4000 characters to fit its column; a 4500-character message
                    // keeps its first 4000.
                    if(info.length() > MAX_TEXT_LENGTH) {
                        info = info.substring(0, MAX_TEXT_LENGTH);
                    }
                    addColumnParam(columns, params, INFO_COLUMN, Types.VARCHAR, info);
                    addColumnParam(columns, params, AFFECTED_ROWS_COLUMN, Types.INTEGER, affectedRows);
                    addColumnParam(columns, params, OTHER_COLUMN, Types.VARCHAR, other);
                    // The Query column holds the option-free SQL, replaced by a prefixed hash when
                    // longer than 4000 characters.
                    addColumnParam(columns, params, QUERY_COLUMN, Types.VARCHAR, shortenKey(SyncStatusStore.buildSql(clean)));
                    addColumnParam(columns, params, SOURCE_COLUMN, Types.VARCHAR, source);
                    addColumnParam(columns, params, DESTINATION_COLUMN, Types.VARCHAR, destination);
                    // The configured key column goes into the WHERE clause, and the other
                    // identifier is rewritten in the SET list, so both stay in step with the
                    // current statement and options.
                    if(StringUtils.equalStrings(keyColumn, REPLICATE_ID_COLUMN)) {
                        addColumnParam(columns, params, ID_COLUMN, Types.VARCHAR, id);
                        criteria = addCriteria(criteria, params, REPLICATE_ID_COLUMN, Types.VARCHAR, key);
                    } else {
                        addColumnParam(columns, params, REPLICATE_ID_COLUMN, Types.VARCHAR, replicateKey);
                        criteria = addCriteria(criteria, params, ID_COLUMN, Types.VARCHAR, key);
                    }
                } else {
                    // A new row writes both identifiers, so it can later be found under either
                    // key-column setting.
                    stmt = new SqlInsertStatement(null);
                    stmt.setTable(table);
                    addColumnParam(columns, params, ID_COLUMN, Types.VARCHAR, id);
                    addColumnParam(columns, params, REPLICATE_ID_COLUMN, Types.VARCHAR, replicateKey);
                    if (lastModTime != null) {
                        addColumnParam(columns, params, LAST_MOD_TIME_COLUMN, Types.TIMESTAMP, lastModTime);
                    }
                    addColumnParam(columns, params, LAST_RUN_TIME_COLUMN, Types.TIMESTAMP, lastRunTime);
                    addColumnParam(columns, params, STATUS_COLUMN, Types.VARCHAR, status);
                    if(info.length() > MAX_TEXT_LENGTH) {
                        info = info.substring(0, MAX_TEXT_LENGTH);
                    }
                    addColumnParam(columns, params, INFO_COLUMN, Types.VARCHAR, info);
                    addColumnParam(columns, params, SOURCE_COLUMN, Types.VARCHAR, source);
                    addColumnParam(columns, params, DESTINATION_COLUMN, Types.VARCHAR, destination);
                    addColumnParam(columns, params, QUERY_COLUMN, Types.VARCHAR, shortenKey(SyncStatusStore.buildSql(clean)));
                    addColumnParam(columns, params, AFFECTED_ROWS_COLUMN, Types.INTEGER, affectedRows);
                    addColumnParam(columns, params, OTHER_COLUMN, Types.VARCHAR, other);
                }

                // `criteria` is still null on the insert path, so only the update gets a WHERE
                // clause.
                stmt.setColumns(columns);
                stmt.setCriteria(criteria);

                SqlBuilder sb = SqlBuilder.createBuilder();
                sb.setStatement(stmt);

                IDataStatement ds = null;
                IResultSet rs = null;
                try {
                    // The built SQL is parsed again before execution, and parameters are bound by
                    // name. For example, an update with `lastModTime` binds `p_0` to `p_9` for its
                    // ten SET columns and `cp_10` for the key.
                    ds = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sb.build()), (byte)1));
                    rs = dataAccess.executeQuery(ds, params, 0);
                    // The write is committed explicitly only when the access is not in auto-commit
                    // mode.
                    if (!dataAccess.getAutoCommit()) {
                        dataAccess.commitTransaction();
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                }
            } catch (Exception ex) {
                // Unlike `load`, a failed upsert is logged and then rethrown to the caller.
                if(connection != null && connection.getLogger() != null)
                    connection.getLogger().log(2, LogCategory.sqlTransaction.withConnId(connection.getUserConnectionId()), "Upserting Sync status DataContext for '{0}' query has failed. Error:{1}", buildSql(replicate), StringUtils.errorMessage(ex));
                throw ex;
            } finally {
                closeAccess(dataAccess);
            }
        }
    }

    /**
     * Removes the row for one replicate statement. A null statement, or an empty computed id,
     * returns without touching the database.
     */
    public void delete(SqlReplicateStatement replicate) throws Exception {
        synchronized (LOCK) {
            IDataAccess dataAccess = null;
            IDataStatement ds = null;
            IResultSet rs = null;
            try {
                String effectiveId = null;
                String replicateKey = null;
                if(replicate != null) {
                    replicateKey = SyncStatusStore.buildReplicateKey(replicate);
                    effectiveId = SyncStatusStore.computeId(replicate, replicateKey, source, destination);
                }
                if (StringUtils.isNullOrEmpty(effectiveId)) {
                    return;
                }

                dataAccess = connect();
                // The table is not created here; a missing table means there is nothing to delete.
                boolean exists = ensureTable(dataAccess, false);
                if (!exists) {
                    return;
                }

                QueryParameterCollection params = new QueryParameterCollection();
                SqlDeleteStatement del = new SqlDeleteStatement(null);
                SqlConditionNode criteria = null;
                del.setTable(table);
                // The criterion is chosen the same way as in `selectByKey`: `_id` matches the
                // computed id and `ReplicateId` matches the replicate key.
                if (StringUtils.equalStrings(keyColumn, ID_COLUMN)) {
                    criteria = addCriteria(null, params, ID_COLUMN, Types.VARCHAR, effectiveId);
                } else if(StringUtils.equalStrings(keyColumn, REPLICATE_ID_COLUMN)){
                    criteria = addCriteria(null, params, REPLICATE_ID_COLUMN, Types.VARCHAR, replicateKey);
                }
                del.setCriteria(criteria);

                SqlBuilder sb = SqlBuilder.createBuilder();
                sb.setStatement(del);

                ds = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sb.build()), (byte)1));
                rs = dataAccess.executeQuery(ds, params, 0);
            } catch (Exception ex) {
                if(connection != null && connection.getLogger() != null)
                    connection.getLogger().log(2, LogCategory.sqlTransaction.withConnId(connection.getUserConnectionId()), "Deleting Sync status DataContext for '{0}' query has failed. Error:{1}", buildSql(replicate), StringUtils.errorMessage(ex));
                throw ex;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ds != null) {
                    ds.close();
                }
                closeAccess(dataAccess);
            }
        }
    }

    /**
     * Returns the shared access when one was chosen in `create`. Otherwise each call builds a
     * `ConnectionPool` and opens and connects a new access, which the caller must release through
     * `closeAccess`.
     */
    public IDataAccess connect() throws Exception {
        if (dataAccess == null) {
            Hashtable props = new Hashtable();
            props.put("providername", providerName);
            props.put("connectionstring", connectionString);
            props.put("userconnectionid", connection.getUserConnectionId());

            ConnectionPool pool = new ConnectionPool(connection);
            IDataAccess da = pool.createAccess(providerName, props);
            da.connect();
            return da;
        } else {
            return dataAccess;
        }
    }

    public void closeAccess(IDataAccess access) {
        // Only accesses opened by `connect` are disconnected; the shared `dataAccess` and null are
        // ignored. A disconnect failure is logged, not thrown.
        if (dataAccess != access && access != null) {
            try {
                access.disconnect();
            } catch (Exception ex) {
                if(connection != null && connection.getLogger() != null)
                    connection.getLogger().log(2, LogCategory.sqlTransaction.withConnId(connection.getUserConnectionId()), "Closing Sync status DataContext has failed. Error: {0}", StringUtils.errorMessage(ex));
            }
        }
    }

    /**
     * Exposes the source key computed in `create`, which may be null when no key properties are
     * configured.
     */
    public String getConfiguredSource() {
        return source;
    }

    public String getConfiguredDestination() {
        return destination;
    }

    /**
     * Reports whether the status table exists and caches its columns. Once `columns` is non-empty,
     * later calls return true without querying.
     */
    private boolean ensureTable(IDataAccess dataAccess, boolean createIfMissing) throws Exception {
        if (columns == null || columns.getCount() == 0) {
            boolean exists = false;
            try {
                // A metadata error and a result with zero columns are both treated as a missing
                // table.
                ColumnInfo[] cols = dataAccess.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
                columns = new ColumnInfoList(cols);
                exists = columns.getCount() > 0;
            } catch (Exception ex) {
                if(connection != null && connection.getLogger() != null)
                    connection.getLogger().log(2, LogCategory.sqlTransaction.withConnId(connection.getUserConnectionId()), "Reading from CDATA_STATUS_TABLE failed. Error:{0}", StringUtils.errorMessage(ex));
                exists = false;
            }

            if (createIfMissing && !exists) {
                // The DDL uses bracket-quoted identifiers and goes through `SqlParser` before
                // running on the target access. Only the table name is rendered by a builder
                // created with "Sqlite".
                SqlBuilder sb = SqlBuilder.createBuilder("Sqlite");
                String createTableQuery = "CREATE TABLE " + sb.buildTable(table) + " ("
                        + "[" + ID_COLUMN + "] " + "VARCHAR" + "(255), "
                        + "[" + REPLICATE_ID_COLUMN + "] " + "VARCHAR" + "(255), "
                        + "[" + SOURCE_COLUMN + "] " + "VARCHAR" + "(4000), "
                        + "[" + DESTINATION_COLUMN + "] " + "VARCHAR" + "(4000), "
                        + "[" + QUERY_COLUMN + "] " + "VARCHAR" + "(4000), "
                        + "[" + LAST_MOD_TIME_COLUMN + "] " + "TIMESTAMP" + ","
                        + "[" + LAST_RUN_TIME_COLUMN + "] " + "TIMESTAMP" + ", "
                        + "[" + STATUS_COLUMN + "] " + "VARCHAR" + "(1), "
                        + "[" + INFO_COLUMN + "] " + "VARCHAR" + "(" + MAX_TEXT_LENGTH + "), "
                        + "[" + AFFECTED_ROWS_COLUMN +"] " + "INTEGER" + ","
                        + "[" + OTHER_COLUMN + "] " + "VARCHAR" + "(" + MAX_TEXT_LENGTH + "))";

                IDataStatement ds = null;
                IResultSet rs = null;
                try {
                    ds = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(createTableQuery), (byte)1));
                    rs = dataAccess.executeQuery(ds, null, 0);
                    // The cache is filled by hand to mirror the DDL, so later calls skip the
                    // metadata lookup after a successful create.
                    columns = new ColumnInfoList();
                    columns.addColumn(new ColumnInfo(ID_COLUMN, Types.VARCHAR, 255));
                    columns.addColumn(new ColumnInfo(REPLICATE_ID_COLUMN, Types.VARCHAR, 255));
                    columns.addColumn(new ColumnInfo(SOURCE_COLUMN, Types.VARCHAR, 4000));
                    columns.addColumn(new ColumnInfo(DESTINATION_COLUMN, Types.VARCHAR, 4000));
                    columns.addColumn(new ColumnInfo(QUERY_COLUMN, Types.VARCHAR, 4000));
                    columns.addColumn(new ColumnInfo(LAST_MOD_TIME_COLUMN, Types.TIMESTAMP, 19));
                    columns.addColumn(new ColumnInfo(LAST_RUN_TIME_COLUMN, Types.TIMESTAMP, 19));
                    columns.addColumn(new ColumnInfo(STATUS_COLUMN, Types.VARCHAR, 1));
                    columns.addColumn(new ColumnInfo(INFO_COLUMN, Types.VARCHAR, 4000));
                    columns.addColumn(new ColumnInfo(AFFECTED_ROWS_COLUMN, Types.INTEGER, 10));
                    columns.addColumn(new ColumnInfo(OTHER_COLUMN, Types.VARCHAR, 4000));
                    exists = true;
                } catch (Exception ex) {
                    if(connection != null && connection.getLogger() != null)
                        connection.getLogger().log(2, LogCategory.sqlTransaction.withConnId(connection.getUserConnectionId()), "Creating CDATA_STATUS_TABLE failed. Error:{0}", StringUtils.errorMessage(ex));
                    // Creation failures are rethrown, unlike metadata failures above, so `upsert`
                    // fails instead of inserting into a missing table.
                    throw ex;
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                }
            }

            return exists;
        }
        return true;
    }

    /**
     * True when a keyed select returns at least one row. Any error, such as a missing table or a
     * failed query, yields false instead of an exception.
     */
    private boolean rowExists(IDataAccess dataAccess, String id) throws Exception {
        IResultSet rs = null;
        try {
            rs = selectByKey(dataAccess, id);
            return rs.next();
        } catch (Exception ex) {
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            // Closes the statement that `selectByKey` stored, after its result set has been closed
            // just above.
            closeOpenStatement();
        }
    }

    /**
     * Close errors are ignored, and the field is cleared so a second call does nothing.
     */
    private void closeOpenStatement() {
        if (openStatement != null) {
            try { openStatement.close(); } catch (Exception ex) { }
            openStatement = null;
        }
    }

    /**
     * Builds `SELECT *` on the status table. With an empty key there is no WHERE clause, so every
     * row is returned. Otherwise the key is compared with the column named by `keyColumn`.
     */
    private IResultSet selectByKey(IDataAccess dataAccess, String key) throws Exception {
        QueryParameterCollection params = new QueryParameterCollection();
        SqlCollection<SqlColumn> cols = new SqlCollection<>();
        cols.add(new SqlWildcardColumn());
        SqlSelectStatement stmt = new SqlSelectStatement(null);
        stmt.setTable(table);
        stmt.setColumns(cols);
        if (!StringUtils.isNullOrEmpty(key)) {
            SqlConditionNode criteria = null;
            if(StringUtils.equalStrings(keyColumn, ID_COLUMN)) {
                criteria = addCriteria(null, params, ID_COLUMN, Types.VARCHAR, key);
            } else if(StringUtils.equalStrings(keyColumn, REPLICATE_ID_COLUMN)){
                criteria = addCriteria(null, params, REPLICATE_ID_COLUMN, Types.VARCHAR, key);
            }
            stmt.setCriteria(criteria);
        }

        SqlBuilder sb = SqlBuilder.createBuilder();
        sb.setStatement(stmt);

        IDataStatement ds = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sb.build()), (byte)1));
        // The statement must stay open while the result is read, so it is parked here for
        // `closeOpenStatement`. Only one is tracked; a second select replaces the reference.
        openStatement = ds;
        return dataAccess.executeQuery(ds, params, 0);
    }

    /**
     * Each non-empty value adds an equality condition. With both empty, the select has no
     * condition and returns every row.
     */
    private IResultSet selectBySourceAndDestination(IDataAccess dataAccess, String source, String destination) throws Exception {
        QueryParameterCollection params = new QueryParameterCollection();
        SqlCollection<SqlColumn> cols = new SqlCollection<>();
        cols.add(new SqlWildcardColumn());
        SqlSelectStatement stmt = new SqlSelectStatement(null);
        stmt.setTable(table);
        stmt.setColumns(cols);
        if (!StringUtils.isNullOrEmpty(source)) {
            stmt.addCondition(SyncStatusStore.addCriteria(null, params, SOURCE_COLUMN, Types.VARCHAR, source));
        }
        if (!StringUtils.isNullOrEmpty(destination)) {
            stmt.addCondition(SyncStatusStore.addCriteria(null, params, DESTINATION_COLUMN, Types.VARCHAR, destination));
        }

        SqlBuilder sb = SqlBuilder.createBuilder();
        sb.setStatement(stmt);

        IDataStatement ds = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sb.build()), (byte)1));
        // Kept for `closeOpenStatement`, on the same terms as in `selectByKey`.
        openStatement = ds;
        return dataAccess.executeQuery(ds, params, 0);
    }

    /**
     * Renders a statement with SQLite rebuild options. It is used for log messages and, with
     * options stripped, for the stored Query. A null statement gives null.
     */
    public static String buildSql(SqlReplicateStatement replicate) throws Exception {
        if (replicate != null) {

            SqlBuilder builder = SqlBuilder.createBuilder();
            builder.setBuildOptions(RebuildOptions.SQLite);
            return builder.build(replicate);
        } else {
            return null;
        }
    }

    /**
     * Returns the evaluated string value of the first cache option named `_id`, or null when there
     * is none or `options` is null.
     */
    public static String findIdOption(SqlCollection<SqlCacheOption> options) throws Exception {
        if (options != null) {
            for (SqlCacheOption opt : options) {
                if (StringUtils.equalStrings(opt.getOpName(), ID_COLUMN)) {
                    return opt.getOpValue().evaluate().getValueAsString(null);
                }
            }
        }
        return null;
    }

    /**
     * An explicit `_id` option wins. Otherwise the id is a hash of the replicate key, source and
     * destination. Passing a precomputed `replicateKey` avoids rebuilding it, and null makes it be
     * rebuilt here.
     */
    public static String computeId(SqlReplicateStatement replicate, String replicateKey, String source, String destination) throws Exception {
        String id = findIdOption(replicate.getOptions());
        if (id == null) {
            if (replicateKey == null) {
                replicateKey = buildReplicateKey(replicate);
            }
            id = hashKey(replicateKey, source, destination);
        }
        return id;
    }

    /**
     * The three parts are concatenated with no separator; a null source or destination adds
     * nothing. For example, key "K", source "S" and destination null hash the text "KS", the same
     * as with an empty destination.
     */
    public static String hashKey(String key, String source, String destination) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append(source == null ? "" : source);
        sb.append(destination == null ? "" : destination);
        byte[] hash = TableSupport.hash(StringUtils.toBytes(sb.toString()));
        return StringUtils.bytesToString(hash);
    }

    /**
     * Like `findIdOption`, but it looks for an option named `ReplicateId`.
     */
    public static String findReplicateIdOption(SqlCollection<SqlCacheOption> options) {
        if (options != null) {
            for (SqlCacheOption opt : options) {
                if (StringUtils.equalStrings(opt.getOpName(), REPLICATE_ID_COLUMN)) {
                    return opt.getOpValue().evaluate().getValueAsString(null);
                }
            }
        }
        return null;
    }

    /**
     * An explicit `ReplicateId` option wins. Otherwise the key is a hash of the statement rendered
     * without options, so two statements that differ only in cache options share a key. A null
     * statement gives null.
     */
    public static String buildReplicateKey(SqlReplicateStatement replicate) throws Exception {
        String key = null;
        if (replicate != null) {
            key = findReplicateIdOption(replicate.getOptions());
            if (key == null) {
                SqlReplicateStatement clean = (SqlReplicateStatement)replicate.clone();
                clean.setOptions(new SqlCollection<SqlCacheOption>());

                SqlBuilder builder = SqlBuilder.createBuilder();
                builder.setBuildOptions(RebuildOptions.SQLite);
                String canonical = builder.build(clean);
                byte[] hash = TableSupport.hash(StringUtils.toBytes(canonical));
                key = StringUtils.bytesToString(hash);
            }
        }
        return key;
    }

    /**
     * Null, empty and values of 4000 characters or fewer are returned unchanged. A 5000-character
     * query becomes the prefix followed by the hash string of the full text.
     */
    public static String shortenKey(String value) throws Exception {
        if (!StringUtils.isNullOrEmpty(value) && value.length() > MAX_TEXT_LENGTH) {
            // Don't use entire query as a key, might be too long
            byte[] hash = TableSupport.hash(StringUtils.toBytes(value));
            value = HASH_PREFIX + StringUtils.bytesToString(hash);
        }
        return value;
    }

    /**
     * Key property names come from global settings, and each is read from the context with missing
     * values stored as empty strings. Names are lowercased so the lowercase lookups in `buildKey`
     * find them.
     */
    public static String connectionPropertiesKey(EngineConnectionContext context) throws Exception {
        String[] keyProps = ConfigHolder.settings.getConfigAsStringArray(DbOptions.KeyProperties);
        Hashtable table = new Hashtable();
        if (keyProps != null) {
            for (String key : keyProps) {
                table.put(key.toLowerCase(), StringUtils.valueOrDefault(context.getConnectionProperty(key), ""));
            }
        }
        return SyncStatusStore.buildKey(keyProps, table);
    }

    /**
     * Uses the source's own key properties and driver properties. It returns null when the source
     * lists no key properties.
     */
    public static String realDbConnectionKey(EngineConnectionContext context) throws Exception {
        IRealDbDataAccess realDA = context.getRealDataAccess(false);
        String[] keyProps = realDA.getRealDbOptions().KeyProperties;
        if (keyProps == null) {
            return null;
        }

        return SyncStatusStore.buildKey(keyProps, realDA.getDriverProperties());
    }

    /**
     * Appends each listed property found in `table`, lowercasing the name before the lookup, so
     * entries stored under other case are skipped. Null or empty `keyProps` gives null.
     */
    private static String buildKey(String[] keyProps, Hashtable table) {
        if (keyProps == null || keyProps.length == 0) {
            return null;
        }

        keyProps = StringUtils.sortArray(keyProps);

        ConnectionStringWriter builder = new ConnectionStringWriter();
        for (String key : keyProps) {
            key = key.toLowerCase();
            if (table.containsKey(key)) {
                builder.append(key, (String)table.get(key));
            }
        }

        String res = builder.toConnectionString();
        // A key longer than 4000 characters is replaced by its `String.hashCode` in decimal, which
        // can be negative and can collide between different keys.
        if (res.length() > MAX_TEXT_LENGTH) {
            res = res.hashCode() + "";
        }
        return res;
    }

    /**
     * Builds the embedded Derby JDBC URL for the connection's data location.
     */
    private static String derbyUrl(JdbcConnection connection) throws CodedException {
        // `File.getPath` gives the location in the platform's path form; `create=true` makes Derby
        // create the database on first connect.
        String catalog = new java.io.File(connection.getLocation()).getPath();
        return "jdbc:derby:" + catalog + ";create=true";
    }

    /**
     * Returns {@code true} when the backing data access supports table creation and DML.
     */
    private static boolean supportsDml(IRealDbDataAccess realDataAccess) {
        RealDbOption real = realDataAccess.getRealDbOptions();
        // A null `SqlCap` counts as full capability. Otherwise INSERT, UPDATE and DELETE must all
        // appear in it as substrings.
        boolean supportsDml = !(real.SqlCap != null && (StringUtils.indexOf(real.SqlCap, "INSERT") <= -1 || StringUtils.indexOf(real.SqlCap, "UPDATE") <= -1 || StringUtils.indexOf(real.SqlCap, "DELETE") <= -1));
        // CREATE is checked the same way. For example, `SqlCap` "SELECT,INSERT,UPDATE" lacks
        // DELETE and CREATE, so `create` picks Derby.
        boolean supportsCreate = !(real.SqlCap != null && StringUtils.indexOf(real.SqlCap, "CREATE") <= -1);
        return supportsDml && supportsCreate;
    }


    /**
     * Returns {@code true} if the backing data access can create and alter tables.
     */
    private static boolean canCreateTable(IRealDbDataAccess realDataAccess) {
        RealDbOption real = realDataAccess.getRealDbOptions();
        return real.SqlCap == null || (StringUtils.indexOf(real.SqlCap, "CREATE") > -1 && StringUtils.indexOf(real.SqlCap, "ALTER") > -1);
    }

    private static void addColumnParam(SqlCollection<SqlColumn> columns, QueryParameterCollection parameters, String columnName, int columnType, Object value) {
        // The name is taken from the current parameter count, so names stay unique when SET
        // columns and criteria share one collection. For example, the third column added gets
        // `p_2`.
        String paramName = "p_" + parameters.size();
        columns.add(new SqlGeneralColumn(columnName, new SqlValueExpression("@" + paramName)));
        parameters.add(new QueryParameter(paramName, columnType, value));
    }

    private static SqlConditionNode addCriteria(SqlConditionNode expression, QueryParameterCollection parameters, String columnName, int columnType, Object value) {
        // Uses the `cp_` prefix and the same count-based numbering. An existing expression is
        // joined to the new equality with AND; otherwise the bare equality is returned.
        String paramName = "cp_" + parameters.size();
        parameters.add(new QueryParameter(paramName, columnType, value));
        if(expression == null)
            return new SqlCriteria(new SqlGeneralColumn(columnName), ComparisonType.EQUAL, new SqlValueExpression("@" + paramName));
        else
            return new SqlCondition(expression, SqlLogicalOperator.And, new SqlCriteria(new SqlGeneralColumn(columnName), ComparisonType.EQUAL, new SqlValueExpression("@" + paramName)));
    }
}

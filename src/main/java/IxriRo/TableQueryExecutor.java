/*
 * Runs parsed SQL statements against the connection's temp table store. prepareStatement validates
 * and prepares in a fixed order. prepare rewrites the parsed statement to a normalized table name
 * and, for inserts, builds the row writer that executeQuery later uses. executeQuery sends inserts
 * to that writer, create, delete and drop statements to the store's table operations, and every
 * other statement to a statement that the store builds and runs.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

class TableQueryExecutor extends BaseStatement {
    private SqlRowWriter insertHandler;

    @Override
    public IDataStatement prepareStatement() throws Exception {
        this.validate();
        this.beforePrepare();
        this.prepare();
        // prepare runs first so that the wrapper gets the parser carrying the normalized table.
        this.statement = new StatementWrapper(this.connection, new SQLQuery(this.parser, 1));
        return null;
    }

    @Override
    public void prepare() throws Exception {
        if (this.parser.getStatement() != null) {
            String inputTable = this.parser.getStatement().getTableName();
            if (inputTable != null) {
                String modifiedTableName = DataTypes.normalizeIdentifier(inputTable);
                // Catalog and schema come from the existing table; only the name is replaced by
                // its normalized form.
                this.table = SqlTable.createBuilder(this.table.getCatalog(), this.table.getSchema(), modifiedTableName).build();

                if (StringUtils.equalsIgnoreCase("LastResultInfo", modifiedTableName)) {
                    BatchContext batchContext = this.connection.getBatchContext();
                    // Naming LastResultInfo resets the batch context unless the context already
                    // holds that entry.
                    if (!batchContext.contains("LastResultInfo")) {
                        batchContext.reset();
                    }
                }

                // The table is set on a clone, and the clone then becomes the parser field, rather
                // than changing the parser object held before.
                SqlParser parserCopy = (SqlParser) this.parser.clone();
                parserCopy.getStatement().setTable(this.table);
                this.parser = parserCopy;
                if (this.parser.getInsert() != null) {
                    ColumnInfo[] sensitiveColumns = this.initSensitive();
                    SqlCollection columnCollection = this.parser.getInsert().getColumns();
                    TempTable tableResult = this.connection.getQueryCacheConfig().getTempTableStore().getTable(this.table, true);

                    // Each column named in the insert is added to the temp table, which is then
                    // handed to the row writer.
                    for (SqlColumn column : (SqlCollection<SqlColumn>) columnCollection) {
                        tableResult.addColumn(column);
                    }

                    this.insertHandler = new SqlRowWriter(this.connection, tableResult);
                    this.insertHandler.prepareConverters(columnCollection, sensitiveColumns);
                }
            }
        }

    }

    @Override
    public IResultSet executeQuery() throws Exception {
        TempTableStore cache = this.connection.getQueryCacheConfig().getTempTableStore();
        SqlStatement stmt = this.parser.getStatement();
        if (stmt instanceof SqlInsertStatement) {
            SqlInsertStatement insertStatement = (SqlInsertStatement) stmt;
            // Only prepare sets insertHandler, and only for an insert that names a table; without
            // it the insert yields an empty result with no rows.
            if (this.insertHandler == null) {
                return (new EmptyResultFactory(this.connection, null)).noRows().build();
            } else {
                int rowsAffected;
                // INSERT with a SELECT copies the query's rows; otherwise the literal values are
                // written. Either way, the writer's count is reported as rows affected.
                if (insertStatement.getSelect() != null) {
                    rowsAffected = this.insertHandler.insertFromQuery(insertStatement.getSelect(), this.parameters);
                    return (new EmptyResultFactory(this.connection, null)).setRowsAffected(rowsAffected).build();
                } else {
                    rowsAffected = this.insertHandler.insertValues(insertStatement.getColumns(), insertStatement.getValues(), this.parameters);
                    return (new EmptyResultFactory(this.connection, null)).setRowsAffected(rowsAffected).build();
                }
            }
        } else if (stmt instanceof SqlCreateTableStatement) {
            // Create, delete and drop all report zero rows affected, whatever the store changed.
            cache.createTable((SqlCreateTableStatement) stmt);
            return (new EmptyResultFactory(this.connection, null)).setRowsAffected(0).build();
        } else if (stmt instanceof SqlDeleteStatement) {
            cache.deleteRows((SqlDeleteStatement) stmt);
            return (new EmptyResultFactory(this.connection, null)).setRowsAffected(0).build();
        } else if (stmt instanceof SqlDropStatement) {
            cache.dropTable((SqlDropStatement) stmt);
            return (new EmptyResultFactory(this.connection, null)).setRowsAffected(0).build();
        } else {
            // The new statement is built with the current options, replaces the one made in
            // prepareStatement, and runs with this statement's mode.
            this.statement = cache.createStatement(new SQLQuery(this.parser, this.options, null, null));
            return cache.executeQuery(this.statement, this.parameters, this.mode);
        }
    }

    /**
     * Looks up the table's column info using the cache, without hidden columns and without a
     * refresh. On failure it logs the message and returns null, which prepare passes on to
     * prepareConverters.
     */
    private ColumnInfo[] initSensitive() {
        String tableName = this.table.getName();
        String normalizedName = tableName == null ? tableName : DataTypes.normalizeIdentifier(tableName);
        ColumnListOptions options = new ColumnListOptions();
        options.useCache = true;
        options.includeHiddenColumns = false;
        options.forceRefresh = false;

        try {
            return this.connection.getColumnInfos(this.table.getCatalog(), this.table.getSchema(), normalizedName, options);
        } catch (Exception ex) {
            this.connection.logMessage(1, LogTag.D, StringUtils.getErrorMessage(ex));
            return null;
        }
    }
}

/*
 * Executes an INSERT whose rows come from a SELECT. prepare rewrites and checks the parsed
 * statement, then sets executionMode, whose codes are the ones selectMode returns. executeQuery
 * runs mode 0 natively through executeSingle; every other mode first executes only the SELECT and
 * then moves its rows in one of three ways. Mode 1 stages them in the connection's batch context
 * and copies them with a generated INSERT ... SELECT from a temp table, mode 3 queues them in a
 * batch operation manager, and mode 2 sends one parameterized INSERT per row. refreshTable loads
 * batchSize, which sets how many rows each flush takes in modes 1 and 3.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataMetadata;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BatchInsertStatement
extends InsertExecutor {
    /**
     * Rows per flush in the staged and batch-manager paths; zero or less (the default is -1) means
     * nothing is flushed until all rows have been read.
     */
    private int batchSize;

    @Override
    public void refreshTable() {
        super.refreshTable();
        this.batchSize = this.connection.getIntProperty("BatchSize", -1);
    }

    @Override
    public IResultSet executeQuery() throws Exception {
        // Mode 0 hands the whole statement to executeSingle; every other mode needs the SELECT
        // rows first.
        if (this.executionMode == 0) {
            return this.executeSingle();
        }
        IResultSet iResultSet = null;
        // The SELECT result is closed in finally whichever path consumes it, including when an
        // insert throws.
        try {
            iResultSet = this.executeTempTable();
            if (this.executionMode == 1) {
                return this.executeThroughBatchContext(iResultSet);
            }
            if (this.executionMode == 3) {
                return this.executeBatchInsert(iResultSet);
            }
            // Mode 2 and any other code not handled above end up here, with one insert per row.
            return this.executeRowInserts(iResultSet, null);
        }
        finally {
            if (iResultSet != null) {
                iResultSet.close();
            }
        }
    }

    @Override
    public void prepare() throws Exception {
        SqlInsertStatement sqlInsertStatement;
        // Passthrough connections skip all rewriting and validation, so executionMode is not
        // reassigned.
        if (this.connection.isPassthrough()) {
            return;
        }
        this.rebindParameters();
        // The table is rebuilt from the rewritten statement only when modifyQuery reports a
        // change.
        if (this.modifyQuery()) {
            this.table = this.buildTable();
        }
        if (!this.connection.getValidator().isDisabled() && this.checked) {
            this.checkTableCapabilities();
        }
        String[] stringArray = this.connection.getStringArrayOption(DbOptions.ValidateInsertColumns, (String[])null);
        if (!this.connection.getValidator().isDisabled() && stringArray != null && stringArray.length > 0) {
            this.validateInsertColumns(this.parser.getInsert(), this.getColumnInfos(this.getMetadata()), stringArray);
        }
        // With an explicit column list the counts must agree: INSERT INTO t (a, b) SELECT x FROM s
        // gives 2 against 1 and fails. With no column list the check is skipped.
        if ((sqlInsertStatement = this.parser.getInsert()).getColumns().size() > 0 && sqlInsertStatement.getColumns().size() != sqlInsertStatement.getSelect().getColumns().size()) {
            throw ErrorFactory.createErrorWithSource(ErrorSource.STMT, "Column count does not match value count.");
        }
        // Determined last, after rewriting and validation, so it sees the final statement.
        this.executionMode = this.determineExecutionMode();
    }

    @Override
    public boolean modifyQuery() throws Exception {
        // The value normalizer receives column metadata only when AllowNormalizeBitAsBool is on,
        // and the parser is reparsed only if the normalizer changed something.
        if (!this.connection.isPassthrough()) {
            SqlValueNormalizer sqlValueNormalizer = new SqlValueNormalizer(this.connection);
            if (this.connection.getBooleanProperty("AllowNormalizeBitAsBool", false)) {
                sqlValueNormalizer.setColumnInfos(this.getColumnInfos(this.getMetadata()));
            }
            if (sqlValueNormalizer.modify(this.parser)) {
                this.reparse(this.parser);
            }
        }
        boolean modified = this.expandAsterisk();
        // Fetchable statements use the configured NormalizationOptions; all others use the default
        // set.
        String[] normalizations = this.isFetchable() ? (String[])this.settings.getValue(DbOptions.NormalizationOptions) : NormalizationOption.DEFAULT_NORMALIZATIONS;
        NormalizationOption normalizationOption = NormalizationOption.buildNormalizationOption(normalizations);
        this.normalize(this.parser, normalizationOption);
        modified |= normalizationOption.normalizeResolveObjectNames();
        modified |= super.modifyQuery();
        if (this.parser.getStatementType() == StatementType.INSERT) {
            SqlInsertStatement sqlInsertStatement = this.parser.getInsert();
            // The column list is filled from metadata only when native INSERT ... SELECT is off,
            // the SELECT does not read from a temp table, and no columns were named. Filling
            // always reports a change, which makes prepare rebuild the table.
            if (!this.executeParameterized() && !this.initSensitive() && sqlInsertStatement.getColumns().size() == 0) {
                modified |= this.fillInsertColumns(sqlInsertStatement);
            }
        }
        return modified;
    }

    @Override
    protected boolean initSensitive() {
        return this.executeBatchManager();
    }

    @Override
    protected SqlTable getTempTable() {
        // Returns the SELECT's table only when its name is a temp table name, and null for any
        // other statement shape.
        if (this.parser != null && this.parser.getInsert() != null && this.parser.getInsert().getSelect() != null) {
            SqlQueryStatement sqlQueryStatement = this.parser.getInsert().getSelect();
            String tableName = sqlQueryStatement.getTableName();
            if (tableName != null && SqlUtilities.isTempTable(tableName)) {
                return sqlQueryStatement.getTable();
            }
        }
        return null;
    }

    @Override
    protected boolean hasCachedTable() {
        // True when native INSERT ... SELECT is supported and the source is not a temp table.
        return !this.executeBatchManager() && this.executeParameterized();
    }

    @Override
    protected int selectMode(IDataMetadata iDataMetadata, SqlStatement sqlStatement) throws Exception {
        // Native support takes precedence over every other setting. Next comes BatchOperationMode
        // equal to General in any letter case, giving 3, then bulk insert support, giving 1; all
        // else gives 2. Neither argument is used.
        if (this.executeParameterized()) {
            return 0;
        }
        if (StringUtils.equalsIgnoreCase("General", this.connection.getOption(DbOptions.BatchOperationMode))) {
            return 3;
        }
        if (this.isBulkInsert()) {
            return 1;
        }
        return 2;
    }

    @Override
    protected String buildInsertSql(SqlCollection<SqlColumn> sqlCollection, ColumnInfo[] columnInfoArray) throws Exception {
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        String columnList = sqlBuilder.buildColumns(sqlCollection);
        StringBuilder stringBuilder = new StringBuilder();
        // The SELECT list names the staged columns in brackets, preferring a non-empty alias over
        // the column name.
        for (int i = 0; i < columnInfoArray.length; ++i) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            ColumnInfo columnInfo = columnInfoArray[i];
            stringBuilder.append("[").append(!StringUtils.isNullOrEmpty(columnInfo.getColumnAlias()) ? columnInfo.getColumnAlias() : columnInfo.getColumnName()).append("]");
        }
        String selectList = stringBuilder.toString();
        stringBuilder.setLength(0);
        // For target T, insert columns a and b and source columns x and y the text is roughly
        // INSERT INTO T (a, b) SELECT [x], [y] FROM the temp table built from T. With no insert
        // columns the parenthesised list is left out.
        stringBuilder.append("INSERT INTO ").append(sqlBuilder.buildTable(this.table)).append(StringUtils.isNullOrEmpty(columnList) ? "" : " (" + columnList + ") ").append("SELECT ").append(selectList).append(" FROM " + sqlBuilder.buildTable(SqlUtilities.buildTempTable(this.table)));
        return stringBuilder.toString();
    }

    @Override
    protected boolean fillInsertColumns(SqlInsertStatement sqlInsertStatement) throws Exception {
        String columnName;
        SqlCollection sqlCollection = new SqlCollection<SqlGeneralColumn>();
        ColumnInfo[] columnInfoArray = this.getColumnInfos(this.getMetadata());
        // Only insertable columns are kept, in metadata order; the method still returns true if
        // none qualify and the list ends up empty.
        for (int i = 0; i < columnInfoArray.length; ++i) {
            ColumnInfo columnInfo = columnInfoArray[i];
            if (!this.isInsertable(columnInfo)) continue;
            columnName = columnInfo.getColumnName();
            sqlCollection.add(new SqlGeneralColumn(columnName));
        }
        sqlInsertStatement.setColumns(sqlCollection);
        return true;
    }

    /**
     * True when the INSERT's SELECT reads from a table whose name is a temp table name;
     * executeTempTable refuses exactly these statements.
     */
    private boolean executeBatchManager() {
        if (this.parser != null && this.parser.getInsert() != null && this.parser.getInsert().getSelect() != null) {
            String tableName = this.parser.getInsert().getSelect().getTableName();
            return tableName != null && SqlUtilities.isTempTable(tableName);
        }
        return false;
    }

    private IResultSet executeTempTable() throws Exception {
        if (this.executeBatchManager()) {
            throw new CodedException("Insert", "The bulk operation should be executed directly!");
        }
        SqlQueryStatement sqlQueryStatement = this.parser.getInsert().getSelect();
        // Only the SELECT part is parsed and executed, with this statement's parameters, so that
        // its rows can be inserted separately.
        SqlParser sqlParser = new SqlParser(sqlQueryStatement);
        return this.executeParsed(sqlParser, this.parameters);
    }

    private IResultSet executeThroughBatchContext(IResultSet iResultSet) throws Exception {
        SqlCollection<SqlColumn> sqlCollection = this.parser.getInsert().getColumns();
        BatchContext batchContext = this.connection.getBatchContext();
        try {
            // The staging table takes the SELECT's column layout, and each staged row is tied to
            // it through the lowercase name-to-position map.
            ColumnInfo[] columnInfoArray = iResultSet.getMetadata();
            batchContext.defineTable(this.table, columnInfoArray);
            LocaleTypeConverter stringConverter = this.connection.getStringConverter();
            HashMap columnIndexes = this.buildColumnIndexMap(columnInfoArray);
            ArrayList<Object> lastRow = new ArrayList<Object>();
            SqlParser sqlParser = null;
            int affected = 0;
            int pending = 0;
            // Each row is kept twice: as converted strings in the batch context, and as raw values
            // in lastRow so that a lone final row can be inserted directly.
            while (iResultSet.next()) {
                lastRow.clear();
                ResultRow resultRow = RowFactory.create();
                resultRow.setNew(true);
                Vector<String> values = new Vector<String>();
                for (int i = 0; i < iResultSet.getColumnCount(); ++i) {
                    Object obj = iResultSet.getValue(i);
                    lastRow.add(obj);
                    values.add(stringConverter.convertToString(obj));
                }
                resultRow.setColumnIndexes(columnIndexes);
                resultRow.setValues(values);
                batchContext.addRow(this.table, resultRow);
                // pending is at least 1 after the increment, so only a positive batchSize equal to
                // the count triggers a flush. For example, batchSize 100 with 250 rows flushes at
                // 100 and 200 and leaves 50 for the tail.
                if (++pending <= 0 || this.batchSize <= 0 || this.batchSize != pending) continue;
                pending = 0;
                // The INSERT ... SELECT text is built and parsed on the first flush only, then
                // reused by every later flush.
                if (sqlParser == null) {
                    sqlParser = SqlParser.Parse(this.buildInsertSql(sqlCollection, columnInfoArray));
                }
                affected += this.executeBulkBatch(sqlParser, batchContext);
            }
            if (pending > 0) {
                boolean requireBulk = StringUtils.equalsIgnoreCase(this.connection.getOption(this.insertOptimizationBehavior), "BULK");
                // A single leftover row is discarded from staging and inserted on its own from the
                // values saved in lastRow, unless the option requires BULK. The source is
                // already exhausted, so only that saved row is inserted. It counts as 1 affected
                // row.
                if (pending == 1 && !requireBulk) {
                    batchContext.clearTable(this.table);
                    this.executeRowInserts(iResultSet, lastRow);
                    ++affected;
                } else {
                    if (sqlParser == null) {
                        sqlParser = SqlParser.Parse(this.buildInsertSql(sqlCollection, columnInfoArray));
                    }
                    affected += this.executeBulkBatch(sqlParser, batchContext);
                }
            }
            return new EmptyResultFactory(this.connection, null).withRowsAffected(affected).build();
        }
        finally {
            // Staged rows are cleared and the context is closed even when a flush throws.
            batchContext.clearTable(this.table);
            batchContext.close();
        }
    }

    private int executeBulkBatch(SqlParser sqlParser, BatchContext batchContext) throws Exception {
        this.clearResultInfo();
        try {
            // The staging table is released in finally, even if the INSERT ... SELECT fails.
            this.executeParsed(sqlParser, (QueryParameterCollection)null);
        }
        finally {
            batchContext.release(this.table);
        }
        // Per-row outcomes are read back from the results table, locating each field by column
        // name.
        BulkResultReader bulkResultReader = batchContext.readResults(BatchContext.RESULTS_TABLE);
        int affected = 0;
        int successColumn = bulkResultReader.getColumnIndex("Success");
        int affectedRowsColumn = bulkResultReader.getColumnIndex("AffectedRows");
        int errorMessageColumn = bulkResultReader.getColumnIndex("ErrorMessage");
        int errorCodeColumn = bulkResultReader.getColumnIndex("ErrorStatusCode");
        while (bulkResultReader.next()) {
            boolean success;
            int rows = StringUtils.toInt(bulkResultReader.getString(affectedRowsColumn), 1);
            // The first failed row stops reading and throws a BULK-sourced error, with a generic
            // message when none is given and BatchException as the fallback code.
            if (!(success = StringUtils.toBoolean(bulkResultReader.getString(successColumn), false))) {
                String errorCode = StringUtils.defaultIfEmpty(bulkResultReader.getString(errorCodeColumn), "BatchException");
                String errorMessage = bulkResultReader.getString(errorMessageColumn);
                ErrorRecord errorRecord = new ErrorRecord.Builder().withSource(ErrorSource.BULK).withMessage(StringUtils.isNullOrEmpty(errorMessage) ? "An unknown exception occurred." : errorMessage).withPropertyIfNonEmpty("exception.code", errorCode).build();
                throw ErrorFactory.createError(errorRecord);
            }
            // A negative count adds 1, so -1 adds 1 while 3 adds 3.
            affected += rows >= 0 ? rows : 1;
        }
        // Reached, and the results table released, only after every result row has been read
        // without a failure.
        batchContext.release(BatchContext.RESULTS_TABLE);
        return affected;
    }

    private IResultSet executeBatchInsert(IResultSet iResultSet) throws Exception {
        IBatchOperationMgr iBatchOperationMgr = this.connection.getBatchOperationMgr(this.parser.getStatement());
        SqlCollection<SqlColumn> sqlCollection = this.parser.getInsert().getColumns();
        int pending = 0;
        ColumnInfo[] columnInfoArray = iResultSet.getMetadata();
        int columnCount = columnInfoArray.length;
        StringBuilder stringBuilder = new StringBuilder();
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        // The keyword comes from the parsed statement type, and one @p placeholder is added per
        // SELECT column, so three columns give VALUES (@p0, @p1, @p2).
        stringBuilder.append(StatementSupport.getStatementKeyword(this.parser.getStatementType())).append(" INTO ").append(this.table.getFullName()).append(sqlCollection.size() == 0 ? "" : " (" + sqlBuilder.buildColumns(sqlCollection) + ")").append(" VALUES (");
        for (int i = 0; i < columnCount; ++i) {
            if (i != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("@p" + i);
        }
        stringBuilder.append(")");
        // Parsed once and shared by every queued row.
        SqlParser sqlParser = SqlParser.Parse(stringBuilder.toString());
        int affected = 0;
        LocaleTypeConverter valueConverter = this.connection.getValueConverter();
        while (iResultSet.next()) {
            QueryParameterCollection queryParameterCollection = new QueryParameterCollection(columnCount);
            for (int i = 0; i < columnCount; ++i) {
                Object obj = iResultSet.getValue(i);
                int dataType = columnInfoArray[i].getDataType();
                // Each value is converted to its source column's data type and scale before
                // binding.
                queryParameterCollection.add(new QueryParameter("@p" + i, dataType, valueConverter.convertToObject(obj, dataType, columnInfoArray[i].getScale())));
            }
            iBatchOperationMgr.addBatch(null, sqlParser, queryParameterCollection);
            ++pending;
            if (this.preBuildBatchParameters) {
                queryParameterCollection.clear();
            }
            // Same flush rule as the staged path; a non-positive batchSize leaves all rows for the
            // single flush after the loop.
            if (!(pending > 0) || this.batchSize <= 0 || this.batchSize != pending) continue;
            pending = 0;
            affected += this.executeBatchAndCount(iBatchOperationMgr);
        }
        if (pending > 0) {
            affected += this.executeBatchAndCount(iBatchOperationMgr);
        }
        return new EmptyResultFactory(this.connection, null).withRowsAffected(affected).build();
    }

    private int executeBatchAndCount(IBatchOperationMgr iBatchOperationMgr) throws Exception {
        int affected = 0;
        try {
            // Counts are summed in order, but the first position with a recorded error rethrows
            // that error; a null array counts as 0. The batch is cleared in finally either way.
            int[] counts = iBatchOperationMgr.executeBatch();
            if (counts != null) {
                for (int i = 0; i < counts.length; ++i) {
                    Exception exception = iBatchOperationMgr.getBatchError(i);
                    if (exception != null) {
                        throw exception;
                    }
                    affected += counts[i];
                }
            }
        }
        finally {
            iBatchOperationMgr.clearBatch();
        }
        return affected;
    }

    private IResultSet executeRowInserts(IResultSet iResultSet, List<Object> leftoverRow) throws Exception {
        SqlCollection<SqlColumn> sqlCollection = this.parser.getInsert().getColumns();
        ColumnInfo[] columnInfoArray = iResultSet.getMetadata();
        int columnCount = columnInfoArray.length;
        StringBuilder stringBuilder = new StringBuilder();
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        // Builds the same VALUES text as executeBatchInsert, but parses and executes it once per
        // row and adds up each result's affected rows.
        stringBuilder.append(StatementSupport.getStatementKeyword(this.parser.getStatementType())).append(" INTO ").append(this.table.getFullName()).append(sqlCollection.size() == 0 ? "" : " (" + sqlBuilder.buildColumns(sqlCollection) + ")").append(" VALUES (");
        for (int i = 0; i < columnCount; ++i) {
            if (i != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("@p" + i);
        }
        stringBuilder.append(")");
        int affected = 0;
        LocaleTypeConverter valueConverter = this.connection.getValueConverter();
        while (iResultSet.next()) {
            QueryParameterCollection queryParameterCollection = new QueryParameterCollection(columnCount);
            for (int i = 0; i < columnCount; ++i) {
                Object obj = iResultSet.getValue(i);
                int dataType = columnInfoArray[i].getDataType();
                queryParameterCollection.add(new QueryParameter("@p" + i, dataType, valueConverter.convertToObject(obj, dataType, columnInfoArray[i].getScale())));
            }
            IResultSet result = null;
            try {
                result = this.executeParsed(SqlParser.Parse(stringBuilder.toString()), queryParameterCollection);
                affected += result.getRowsAffected();
            }
            finally {
                if (result != null) {
                    result.close();
                }
            }
        }
        // The extra leftoverRow is bound with its raw values, without the type conversion
        // applied to result set rows.
        if (leftoverRow != null) {
            QueryParameterCollection queryParameterCollection = new QueryParameterCollection(columnCount);
            for (int i = 0; i < columnCount; ++i) {
                Object obj = leftoverRow.get(i);
                queryParameterCollection.add(new QueryParameter("@p" + i, columnInfoArray[i].getDataType(), obj));
            }
            IResultSet result = null;
            try {
                result = this.executeParsed(SqlParser.Parse(stringBuilder.toString()), queryParameterCollection);
                affected += result.getRowsAffected();
            }
            finally {
                if (result != null) {
                    result.close();
                }
            }
        }
        return new EmptyResultFactory(this.connection, null).withRowsAffected(affected).build();
    }

    /**
     * Keys are lowercased column names mapped to their positions; a later duplicate name
     * overwrites an earlier one, and a null array gives an empty map.
     */
    private HashMap buildColumnIndexMap(ColumnInfo[] columnInfoArray) throws CodedException {
        HashMap hashMap = new HashMap();
        if (columnInfoArray != null) {
            for (int i = 0; i < columnInfoArray.length; ++i) {
                hashMap.put(columnInfoArray[i].getColumnName().toLowerCase(), i);
            }
        }
        return hashMap;
    }

    private boolean executeParameterized() {
        // Reads the SupportInsertSelect option, false when unset; true makes selectMode choose
        // native execution.
        return this.connection.getBooleanOption(DbOptions.SupportInsertSelect, false);
    }
}

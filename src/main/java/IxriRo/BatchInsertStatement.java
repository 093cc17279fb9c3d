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

/**
 * Runs INSERT statements in one of four execution modes chosen during prepare.
 */
public class BatchInsertStatement
extends InsertExecutor {
    private int batchSize;

    @Override
    public void refreshTable() {
        super.refreshTable();
        // A value of 0 or less (the default is -1) means no intermediate flushes: all rows are
        // sent in a single batch at the end.
        this.batchSize = this.connection.getIntProperty("BatchSize", -1);
    }

    @Override
    public IResultSet executeQuery() throws Exception {
        // Mode values match selectMode: 0 runs directly, 1 stages rows in a temp table, 3 uses the
        // batch manager, and any other value inserts row by row.
        if (this.executionMode == 0) {
            return this.executeSingle();
        }
        IResultSet iResultSet = null;
        try {
            iResultSet = this.executeTempTable();
            if (this.executionMode == 1) {
                return this.executeThroughBatchContext(iResultSet);
            }
            if (this.executionMode == 3) {
                return this.executeBatchInsert(iResultSet);
            }
            return this.executeRowInserts(iResultSet, null);
        }
        finally {
            // The source result set is closed on every path except mode 0.
            if (iResultSet != null) {
                iResultSet.close();
            }
        }
    }

    @Override
    public void prepare() throws Exception {
        SqlInsertStatement sqlInsertStatement;
        // Passthrough skips all rewriting and validation, and executionMode keeps its previous
        // value.
        if (this.connection.isPassthrough()) {
            return;
        }
        this.rebindParameters();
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
        // An explicit column list must have as many entries as the select list. An empty column
        // list skips this check.
        if ((sqlInsertStatement = this.parser.getInsert()).getColumns().size() > 0 && sqlInsertStatement.getColumns().size() != sqlInsertStatement.getSelect().getColumns().size()) {
            throw ErrorFactory.createErrorWithSource(ErrorSource.STMT, "Column count does not match value count.");
        }
        this.executionMode = this.determineExecutionMode();
    }

    @Override
    public boolean modifyQuery() throws Exception {
        if (!this.connection.isPassthrough()) {
            SqlValueNormalizer sqlValueNormalizer = new SqlValueNormalizer(this.connection);
            if (this.connection.getBooleanProperty("AllowNormalizeBitAsBool", false)) {
                sqlValueNormalizer.setColumnInfos(this.getColumnInfos(this.getMetadata()));
            }
            if (sqlValueNormalizer.modify(this.parser)) {
                this.reparse(this.parser);
            }
        }
        boolean bl = this.expandAsterisk();
        // Configured normalization options are used only when the statement is fetchable;
        // otherwise the defaults apply.
        String[] stringArray = this.isFetchable() ? (String[])this.settings.getValue(DbOptions.NormalizationOptions) : NormalizationOption.DEFAULT_NORMALIZATIONS;
        NormalizationOption normalizationOption = NormalizationOption.buildNormalizationOption(stringArray);
        this.normalize(this.parser, normalizationOption);
        bl |= normalizationOption.normalizeResolveObjectNames();
        bl |= super.modifyQuery();
        if (this.parser.getStatementType() == StatementType.INSERT) {
            SqlInsertStatement sqlInsertStatement = this.parser.getInsert();
            // Columns are filled in only when insert-select is not pushed down, the source is not
            // a temp table, and no columns were listed.
            if (!this.executeParameterized() && !this.initSensitive() && sqlInsertStatement.getColumns().size() == 0) {
                bl |= this.fillInsertColumns(sqlInsertStatement);
            }
        }
        return bl;
    }

    @Override
    protected boolean initSensitive() {
        return this.executeBatchManager();
    }

    @Override
    protected SqlTable getTempTable() {
        if (this.parser != null && this.parser.getInsert() != null && this.parser.getInsert().getSelect() != null) {
            SqlQueryStatement sqlQueryStatement = this.parser.getInsert().getSelect();
            String string = sqlQueryStatement.getTableName();
            if (string != null && SqlUtilities.isTempTable(string)) {
                return sqlQueryStatement.getTable();
            }
        }
        return null;
    }

    @Override
    protected boolean hasCachedTable() {
        return !this.executeBatchManager() && this.executeParameterized();
    }

    @Override
    protected int selectMode(IDataMetadata iDataMetadata, SqlStatement sqlStatement) throws Exception {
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
        String string = sqlBuilder.buildColumns(sqlCollection);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < columnInfoArray.length; ++i) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            ColumnInfo columnInfo = columnInfoArray[i];
            stringBuilder.append("[").append(!StringUtils.isNullOrEmpty(columnInfo.getColumnAlias()) ? columnInfo.getColumnAlias() : columnInfo.getColumnName()).append("]");
        }
        String string2 = stringBuilder.toString();
        stringBuilder.setLength(0);
        // Example: INSERT INTO t ([a], [b]) SELECT [x], [y] FROM the temp table of t. The select
        // list uses each column's alias when it has one, and the column list is omitted when
        // empty.
        stringBuilder.append("INSERT INTO ").append(sqlBuilder.buildTable(this.table)).append(StringUtils.isNullOrEmpty(string) ? "" : " (" + string + ") ").append("SELECT ").append(string2).append(" FROM " + sqlBuilder.buildTable(SqlUtilities.buildTempTable(this.table)));
        return stringBuilder.toString();
    }

    @Override
    protected boolean fillInsertColumns(SqlInsertStatement sqlInsertStatement) throws Exception {
        String string;
        SqlCollection sqlCollection = new SqlCollection<SqlGeneralColumn>();
        ColumnInfo[] columnInfoArray = this.getColumnInfos(this.getMetadata());
        for (int i = 0; i < columnInfoArray.length; ++i) {
            ColumnInfo columnInfo = columnInfoArray[i];
            // Non-insertable columns are skipped. The method always returns true, so the query is
            // treated as modified.
            if (!this.isInsertable(columnInfo)) continue;
            string = columnInfo.getColumnName();
            sqlCollection.add(new SqlGeneralColumn(string));
        }
        sqlInsertStatement.setColumns(sqlCollection);
        return true;
    }

    private boolean executeBatchManager() {
        if (this.parser != null && this.parser.getInsert() != null && this.parser.getInsert().getSelect() != null) {
            String string = this.parser.getInsert().getSelect().getTableName();
            return string != null && SqlUtilities.isTempTable(string);
        }
        return false;
    }

    private IResultSet executeTempTable() throws Exception {
        if (this.executeBatchManager()) {
            // An INSERT that already reads from a temp table must not be routed through this path.
            throw new CodedException("Insert", "The bulk operation should be executed directly!");
        }
        SqlQueryStatement sqlQueryStatement = this.parser.getInsert().getSelect();
        SqlParser sqlParser = new SqlParser(sqlQueryStatement);
        return this.executeParsed(sqlParser, this.parameters);
    }

    /**
     * Stages each source row as strings in the batch context and flushes every batchSize rows as
     * INSERT ... SELECT from the temp table. For example, with batchSize 100, 250 rows flush at
     * rows 100 and 200, then the last 50 in bulk.
     */
    private IResultSet executeThroughBatchContext(IResultSet iResultSet) throws Exception {
        SqlCollection<SqlColumn> sqlCollection = this.parser.getInsert().getColumns();
        BatchContext batchContext = this.connection.getBatchContext();
        try {
            ColumnInfo[] columnInfoArray = iResultSet.getMetadata();
            batchContext.defineTable(this.table, columnInfoArray);
            LocaleTypeConverter valueConverter2 = this.connection.getStringConverter();
            HashMap hashMap = this.buildColumnIndexMap(columnInfoArray);
            ArrayList<Object> arrayList = new ArrayList<Object>();
            SqlParser sqlParser = null;
            int n = 0;
            int n2 = 0;
            while (iResultSet.next()) {
                arrayList.clear();
                ResultRow resultRow = RowFactory.create();
                resultRow.setNew(true);
                Vector<String> vector = new Vector<String>();
                for (int i = 0; i < iResultSet.getColumnCount(); ++i) {
                    Object obj = iResultSet.getValue(i);
                    arrayList.add(obj);
                    vector.add(valueConverter2.convertToString(obj));
                }
                resultRow.setColumnIndexes(hashMap);
                resultRow.setValues(vector);
                batchContext.addRow(this.table, resultRow);
                // Flushes only when batchSize is positive and exactly reached; the counter then
                // restarts at 0.
                if (++n2 <= 0 || this.batchSize <= 0 || this.batchSize != n2) continue;
                n2 = 0;
                if (sqlParser == null) {
                    sqlParser = SqlParser.Parse(this.buildInsertSql(sqlCollection, columnInfoArray));
                }
                n += this.executeBulkBatch(sqlParser, batchContext);
            }
            if (n2 > 0) {
                boolean bl = StringUtils.equalsIgnoreCase(this.connection.getOption(this.insertOptimizationBehavior), "BULK");
                // A single leftover row is discarded from staging and inserted on its own from the
                // values saved in arrayList, unless the option requires BULK. The source is
                // already exhausted, so only that saved row is inserted. It counts as 1 affected
                // row.
                if (n2 == 1 && !bl) {
                    batchContext.clearTable(this.table);
                    this.executeRowInserts(iResultSet, arrayList);
                    ++n;
                } else {
                    if (sqlParser == null) {
                        sqlParser = SqlParser.Parse(this.buildInsertSql(sqlCollection, columnInfoArray));
                    }
                    n += this.executeBulkBatch(sqlParser, batchContext);
                }
            }
            return new EmptyResultFactory(this.connection, null).withRowsAffected(n).build();
        }
        finally {
            // Runs on every path, so staged rows never carry over to a later statement.
            batchContext.clearTable(this.table);
            batchContext.close();
        }
    }

    private int executeBulkBatch(SqlParser sqlParser, BatchContext batchContext) throws Exception {
        this.clearResultInfo();
        try {
            this.executeParsed(sqlParser, (QueryParameterCollection)null);
        }
        finally {
            // The staged table is released even if the insert throws.
            batchContext.release(this.table);
        }
        BulkResultReader bulkResultReader = batchContext.readResults(BatchContext.RESULTS_TABLE);
        int n = 0;
        int n2 = bulkResultReader.getColumnIndex("Success");
        int n3 = bulkResultReader.getColumnIndex("AffectedRows");
        int n4 = bulkResultReader.getColumnIndex("ErrorMessage");
        int n5 = bulkResultReader.getColumnIndex("ErrorStatusCode");
        while (bulkResultReader.next()) {
            boolean bl;
            // A missing or unparseable AffectedRows counts as 1, and so does a negative value.
            int n6 = StringUtils.toInt(bulkResultReader.getString(n3), 1);
            // The first failed result row throws with its status code (default "BatchException")
            // and message. Rows already counted are then not returned.
            if (!(bl = StringUtils.toBoolean(bulkResultReader.getString(n2), false))) {
                String string = StringUtils.defaultIfEmpty(bulkResultReader.getString(n5), "BatchException");
                String string2 = bulkResultReader.getString(n4);
                ErrorRecord errorRecord = new ErrorRecord.Builder().withSource(ErrorSource.BULK).withMessage(StringUtils.isNullOrEmpty(string2) ? "An unknown exception occurred." : string2).withPropertyIfNonEmpty("exception.code", string).build();
                throw ErrorFactory.createError(errorRecord);
            }
            n += n6 >= 0 ? n6 : 1;
        }
        batchContext.release(BatchContext.RESULTS_TABLE);
        return n;
    }

    private IResultSet executeBatchInsert(IResultSet iResultSet) throws Exception {
        IBatchOperationMgr iBatchOperationMgr = this.connection.getBatchOperationMgr(this.parser.getStatement());
        SqlCollection<SqlColumn> sqlCollection = this.parser.getInsert().getColumns();
        int n = 0;
        ColumnInfo[] columnInfoArray = iResultSet.getMetadata();
        int n2 = columnInfoArray.length;
        StringBuilder stringBuilder = new StringBuilder();
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        stringBuilder.append(StatementSupport.getStatementKeyword(this.parser.getStatementType())).append(" INTO ").append(this.table.getFullName()).append(sqlCollection.size() == 0 ? "" : " (" + sqlBuilder.buildColumns(sqlCollection) + ")").append(" VALUES (");
        for (int i = 0; i < n2; ++i) {
            if (i != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("@p" + i);
        }
        stringBuilder.append(")");
        SqlParser sqlParser = SqlParser.Parse(stringBuilder.toString());
        int n3 = 0;
        LocaleTypeConverter valueConverter2 = this.connection.getValueConverter();
        while (iResultSet.next()) {
            QueryParameterCollection queryParameterCollection = new QueryParameterCollection(n2);
            for (int i = 0; i < n2; ++i) {
                Object obj = iResultSet.getValue(i);
                int n4 = columnInfoArray[i].getDataType();
                // Each value is converted to its column's data type and scale before binding.
                queryParameterCollection.add(new QueryParameter("@p" + i, n4, valueConverter2.convertToObject(obj, n4, columnInfoArray[i].getScale())));
            }
            iBatchOperationMgr.addBatch(null, sqlParser, queryParameterCollection);
            ++n;
            if (this.preBuildBatchParameters) {
                queryParameterCollection.clear();
            }
            if (!(n > 0) || this.batchSize <= 0 || this.batchSize != n) continue;
            n = 0;
            n3 += this.executeBatchAndCount(iBatchOperationMgr);
        }
        if (n > 0) {
            n3 += this.executeBatchAndCount(iBatchOperationMgr);
        }
        return new EmptyResultFactory(this.connection, null).withRowsAffected(n3).build();
    }

    private int executeBatchAndCount(IBatchOperationMgr iBatchOperationMgr) throws Exception {
        int n = 0;
        try {
            // The first item error is thrown. A null result counts 0. The batch is always cleared,
            // so a failure never leaks items into the next batch.
            int[] nArray = iBatchOperationMgr.executeBatch();
            if (nArray != null) {
                for (int i = 0; i < nArray.length; ++i) {
                    Exception exception = iBatchOperationMgr.getBatchError(i);
                    if (exception != null) {
                        throw exception;
                    }
                    n += nArray[i];
                }
            }
        }
        finally {
            iBatchOperationMgr.clearBatch();
        }
        return n;
    }

    /**
     * Runs one statement per row and sums the affected counts.
     */
    private IResultSet executeRowInserts(IResultSet iResultSet, List<Object> list) throws Exception {
        SqlCollection<SqlColumn> sqlCollection = this.parser.getInsert().getColumns();
        ColumnInfo[] columnInfoArray = iResultSet.getMetadata();
        int n = columnInfoArray.length;
        StringBuilder stringBuilder = new StringBuilder();
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        stringBuilder.append(StatementSupport.getStatementKeyword(this.parser.getStatementType())).append(" INTO ").append(this.table.getFullName()).append(sqlCollection.size() == 0 ? "" : " (" + sqlBuilder.buildColumns(sqlCollection) + ")").append(" VALUES (");
        for (int i = 0; i < n; ++i) {
            if (i != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("@p" + i);
        }
        stringBuilder.append(")");
        int n2 = 0;
        LocaleTypeConverter valueConverter2 = this.connection.getValueConverter();
        while (iResultSet.next()) {
            QueryParameterCollection queryParameterCollection = new QueryParameterCollection(n);
            for (int i = 0; i < n; ++i) {
                Object obj = iResultSet.getValue(i);
                int n3 = columnInfoArray[i].getDataType();
                queryParameterCollection.add(new QueryParameter("@p" + i, n3, valueConverter2.convertToObject(obj, n3, columnInfoArray[i].getScale())));
            }
            IResultSet iResultSet2 = null;
            try {
                iResultSet2 = this.executeParsed(SqlParser.Parse(stringBuilder.toString()), queryParameterCollection);
                n2 += iResultSet2.getRowsAffected();
            }
            finally {
                if (iResultSet2 != null) {
                    iResultSet2.close();
                }
            }
        }
        // The extra row from list is bound with its raw values, without the type conversion
        // applied to result set rows.
        if (list != null) {
            QueryParameterCollection queryParameterCollection = new QueryParameterCollection(n);
            for (int i = 0; i < n; ++i) {
                Object obj = list.get(i);
                queryParameterCollection.add(new QueryParameter("@p" + i, columnInfoArray[i].getDataType(), obj));
            }
            IResultSet iResultSet3 = null;
            try {
                iResultSet3 = this.executeParsed(SqlParser.Parse(stringBuilder.toString()), queryParameterCollection);
                n2 += iResultSet3.getRowsAffected();
            }
            finally {
                if (iResultSet3 != null) {
                    iResultSet3.close();
                }
            }
        }
        return new EmptyResultFactory(this.connection, null).withRowsAffected(n2).build();
    }

    /**
     * Keys are lower-cased column names. With duplicate names, the last index wins.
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

    /**
     * When set, mode 0 is chosen and the INSERT is run as one statement.
     */
    private boolean executeParameterized() {
        return this.connection.getBooleanOption(DbOptions.SupportInsertSelect, false);
    }
}

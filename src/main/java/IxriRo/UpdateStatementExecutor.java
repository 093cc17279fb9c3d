/*
 * Runs UPDATE and DELETE statements that the data source cannot take as written. It first fetches
 * the key values of the rows matching the WHERE clause, plus the SET values when those refer to
 * columns. It then applies the change row by row or as one batched statement. prepare validates
 * SET columns and resolves executionMode, and selectMode decides whether a fetch is needed at all.
 * executeQuery pairs a fetch (executeTempTable or executeParameterized) with an apply step: the
 * per-row steps build UPDATE ... WHERE key = @n text, while the batch steps fill a BatchContext
 * and run the text from buildInsertSql. Resolved keys are cached in keyColumns and the batch limit
 * in the inherited batchLimit.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.IDataMetadata;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Extends InsertExecutor and reuses its fields (connection, parser, table, parameters, settings,
 * executionMode, batchLimit) and its execution helpers, overriding the hooks that choose the mode,
 * build the batched statement and run the fetch-then-apply paths.
 */
public class UpdateStatementExecutor extends InsertExecutor {
    /**
     * Extra-info key read from each metadata ColumnInfo in selectMode; a column whose value parses
     * as true (default false) may appear in a WHERE clause beside the keys without forcing the
     * fetch-then-apply path.
     */
    public static String IS_VALID_IN_WHERE_KEY = "IsValidInWhere";
    /**
     * This is set by selectMode when a SET value is a column or a formula, and it chooses the
     * fetch path in executeQuery.
     */
    private boolean hasColumnReferences;
    /**
     * Filled on the first getKeyColumns call and reused afterwards, so a later change to the
     * parser does not refresh it.
     */
    private SqlCollection<SqlColumn> keyColumns;

    /**
     * Pointing insertOptimizationBehavior at the update option makes the "BULK" check in
     * executeThroughBatchContext, and any inherited code that reads this field, use the update
     * setting instead of the insert one.
     */
    public UpdateStatementExecutor() {
        this.insertOptimizationBehavior = DbOptions.UpdateOptimizationBehavior;
    }

    @Override
    public IResultSet executeQuery() throws Exception {
        // Single mode skips the fetch entirely and hands the statement to the inherited
        // single-statement path.
        if (this.executionMode == MODE_SINGLE) {
            return super.executeSingle();
        }
        // Whichever fetch ran, its result set is closed in the finally block, also after an apply
        // step has read it to the end or thrown.
        IResultSet result = null;
        try {
            // With column references the fetch returns the SET expressions followed by the keys,
            // and only executeBatchIndexed and executeBatchUpdate know that layout; otherwise the
            // fetch returns keys only.
            if (this.hasColumnReferences) {
                result = this.executeParameterized();
                if (this.executionMode == MODE_BULK) {
                    return this.executeBatchIndexed(result);
                }
                // Passing null for the cached row means every row is read from result itself.
                return this.executeBatchUpdate(result, null);
            }
            result = this.executeTempTable();
            if (this.executionMode == MODE_BULK) {
                return this.executeThroughBatchContext(result);
            }
            return this.executeRowByRow(result, null);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        // The permission check runs only for an UPDATE when passthrough is allowed; a DELETE
        // reaching this executor is not checked here.
        if (this.passthroughAllowed && this.parser.getUpdate() != null) {
            this.checkPermission(4, "UPDATE");
        }
    }

    @Override
    public void prepare() throws Exception {
        // When isLoggingEnabled returns true the whole preparation is skipped, including the
        // resolution of executionMode.
        if (!this.connection.isLoggingEnabled()) {
            this.rebindParameters();
            // A true return means the statement was rewritten, so the table is rebuilt from it
            // before the checks below read this.table.
            if (this.modifyQuery()) {
                this.table = this.buildTable();
            }
            // Capability checks apply only with a fixed schema and only after the checked flag has
            // been set.
            if (!this.connection.getBooleanOption(DbOptions.FlexibleSchema, false) && this.checked) {
                this.checkTableCapabilities();
            }
            // The default option list holds just "ReadOnly", so by default only read-only columns
            // are rejected; validateColumns also recognises "Nullable" and "NotExists".
            String[] validationOptions = this.connection.getStringArrayOption(DbOptions.ValidateUpdateColumns, new String[]{"ReadOnly"});
            if (!this.connection.getBooleanOption(DbOptions.FlexibleSchema, false) && validationOptions != null && validationOptions.length > 0) {
                this.getTableColumns();
                validateColumns(this.connection, this.parser.getUpdate(), this.tableColumns, validationOptions);
            }
            // When non-key WHERE columns are disallowed, the column access modifier may rewrite
            // the parser, and prepare returns right after without calling resolveExecutionMode.
            if (!this.connection.getBooleanSetting("AllowNonKeyColumnInWhereClause", true)) {
                this.getTableColumns();
                boolean triggerPlaceholders = true;
                // The modifier gets the loaded table columns and a table freshly built from the
                // current parser; triggerPlaceholders is passed as true.
                ColumnAccessModifier columnAccessModifier = new ColumnAccessModifier(this.tableColumns, this.buildTable(), triggerPlaceholders);
                if (columnAccessModifier.modify(this.parser)) {
                    this.replaceParser(this.parser);
                }
                return;
            }
            this.executionMode = this.resolveExecutionMode();
        }
    }

    @Override
    public boolean modifyQuery() throws Exception {
        return super.modifyQuery();
    }

    @Override
    public void normalize(SqlParser parser) throws Exception {
        super.normalize(parser);
    }

    @Override
    protected boolean initSensitive() {
        // True only for the UPDATE ... SELECT form, where the update carries its own select.
        return this.parser != null && this.parser.getUpdate() != null && this.parser.getUpdate().getSelect() != null;
    }

    @Override
    protected SqlTable getTempTable() {
        // For UPDATE ... SELECT the select's table serves as the temp table; a plain UPDATE or a
        // DELETE yields null.
        if (this.parser != null && this.parser.getUpdate() != null && this.parser.getUpdate().getSelect() != null) {
            return this.parser.getUpdate().getSelect().getTable();
        }
        return null;
    }

    /** A SET value read from each row (a column, a function or an operation such as E + 1), not a constant. */
    private static boolean isRowValue(SqlExpression expr) {
        return expr instanceof SqlGeneralColumn || expr instanceof SqlFormulaColumn || expr instanceof SqlOperationExpression;
    }

    @Override
    protected boolean isBulkInsert() {
        // This is true for batch mode "General" or when the bulk operation types for this
        // statement hold its own one, "BULK_UPDATE" or "BULK_DELETE".
        return StringUtils.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode)) || StringUtils.contains(this.connection.getBulkOperationTypes(this.parser.getStatement()), this.parser.getDelete() != null ? "BULK_DELETE" : "BULK_UPDATE");
    }

    @Override
    protected String buildInsertSql(SqlCollection<SqlColumn> columns, ColumnInfo[] keys) throws Exception {
        SqlBuilder builder = SqlBuilder.createBuilder();
        StringBuilder keySb = new StringBuilder();
        // SET columns by name (buildColumns would write their values); a DELETE has none.
        for (int i = 0; columns != null && i < columns.size(); i++) {
            keySb.append(", ").append(builder.quoteIdentifier(columns.get(i).getColumnName()));
        }
        ColumnInfo[] columnInfoArray = keys;
        // keys must not be null, since its length is read unguarded; each key is bracketed by hand
        // instead of through quoteIdentifier.
        int n = keys.length;
        int i = 0;
        while (i < n) {
            ColumnInfo col = columnInfoArray[i];
            keySb.append(", [").append(!StringUtils.isEmpty(col.getColumnAlias()) ? col.getColumnAlias() : col.getColumnName()).append("]");
            ++i;
        }
        // substring(2) drops the leading ", ". At least one SET column or key is required: with
        // none the builder is empty and substring throws StringIndexOutOfBoundsException.
        String collection = keySb.substring(2);
        // The builder is cleared so it can be reused for the final UPDATE text.
        keySb.setLength(0);
        // tmpName holds the target table as built, while the inner SELECT reads from the temp
        // table that SqlUtilities derives from it.
        String tmpName = builder.buildTable(this.table);
        String select = "SELECT " + collection + " FROM " + builder.buildTable(SqlUtilities.buildTempTable(this.table));
        // This has the form UPDATE T (X, [Id]) (SELECT X, [Id] FROM temp) for SET columns X and
        // key Id, or DELETE FROM T WHERE EXISTS (SELECT [Id] FROM temp). The key is written by
        // alias when it has one, matching the name under which fillRowValues registers it.
        if (this.parser.getDelete() != null) {
            return "DELETE FROM " + tmpName + " WHERE EXISTS (" + select + ")";
        }
        keySb.append("UPDATE ").append(tmpName).append(" (").append(collection).append(") (").append(select).append(")");
        return keySb.toString();
    }

    @Override
    protected int selectMode(IDataMetadata metaData, SqlStatement stmt) throws Exception {
        // Without a named target table there is nothing to look keys up on.
        if (this.table == null || StringUtils.isEmpty(this.table.getName())) {
            return 0;
        }
        // With AllowUpdatesWithoutKey on, the statement is passed through unless the "in" feature
        // is off and the WHERE clause contains an IN comparison; only that combination goes on to
        // the checks below.
        if (this.connection.getBooleanOption(DbOptions.AllowUpdatesWithoutKey, false)) {
            if (this.connection.isFeatureEnabled("in")) {
                return 0;
            }
            if (!this.containsInCriteria(stmt.getCriteria())) {
                return 0;
            }
        }
        // If the query evaluator reports that the data source can run this statement completely,
        // no fetch is needed.
        IQueryEvaluationResult queryEvaluationResult = this.connection.getQueryEvaluation().canExecuteCUD(new SQLQuery(this.parser, this.options, null, null));
        if (ResultInfo.Complete == queryEvaluationResult.getResultInfo()) {
            return 0;
        }
        SqlUpdateStatement updStmt = this.parser.getUpdate();
        if (updStmt != null) {
            SqlCollection<SqlColumn> setColumns = updStmt.getColumns();
            if (setColumns != null) {
                SqlColumn col;
                int i = 0;
                // The scan stops at the first column reference or formula. This both sets
                // hasColumnReferences, which executeQuery relies on, and means only SET values
                // before that point are checked for subqueries.
                while (i < setColumns.size()) {
                    col = setColumns.get(i);
                    SqlExpression expr = col.getValueExpr();
                    if (isRowValue(expr)) {
                        this.hasColumnReferences = true;
                        break;
                    }
                    // A subquery SET value before any column reference leads to 0, so such
                    // statements are not rewritten.
                    if (expr instanceof SqlSubQueryExpression) {
                        return 0;
                    }
                    ++i;
                }
            }
        }
        // Two key sets are compared below: the resolved keys, and the metadata columns flagged
        // IsValidInWhere. A WHERE clause using only these may run directly.
        SqlCollection<SqlColumn> keys = this.getKeyColumns();
        SqlCollection<SqlColumn> whereKeys = new SqlCollection<SqlColumn>();
        SqlStatement whereClause = stmt;
        ColumnInfo[] columnInfoArray = this.getColumnInfo(metaData);
        int n = columnInfoArray.length;
        int col = 0;
        while (col < n) {
            ColumnInfo info = columnInfoArray[col];
            SqlColumn column = new SqlGeneralColumn(info.getColumnName(), info.getColumnName());
            boolean isKey = StringUtils.parseBoolean(info.getExtraInfo(IS_VALID_IN_WHERE_KEY), false);
            if (isKey) {
                whereKeys.add(column);
            }
            ++col;
        }
        SqlConditionNode whereCriteria = whereClause.getCriteria();
        // A column reference in SET always needs a fetch. Otherwise a pure AND-of-equalities on
        // keys runs directly after checkPermissions, which throws instead of returning when the
        // table has no usable key or there is no WHERE clause.
        if (!this.hasColumnReferences && this.isKeyOnlyCondition(whereCriteria, keys, whereKeys)) {
            this.getTableColumns();
            SqlStatement statement = this.parser.getUpdate();
            UpdateStatementExecutor.checkPermissions(statement, this.tableColumns);
            return 0;
        }
        // isBulkInsert is also true for "General", so this test must come first. In effect 1 is
        // returned only when the bulk operation types name this statement's kind and the mode is
        // not "General".
        if (StringUtils.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode))) {
            return 2;
        }
        if (this.isBulkInsert()) {
            return 1;
        }
        return 2;
    }

    @Override
    protected int getBatchLimit() {
        // Zero means not yet computed, so the value is computed on first use and reused by the
        // null handling in fillRowValues, fillRowValuesIndexed and executeBatchIndexed.
        if (this.batchLimit == 0) {
            this.batchLimit = BatchUpdateGuard.getNullHandlingFlags(this.connection, 2);
        }
        return this.batchLimit;
    }

    protected SqlCollection<SqlColumn> getKeyColumns() throws Exception {
        if (this.keyColumns == null) {
            // The ColumnResolver service is looked up and called without a null check, so it must
            // be registered in settings.
            ColumnResolver keyProvider = (ColumnResolver) this.settings.getService(ColumnResolver.class);
            this.keyColumns = keyProvider.resolveColumns(this.settings, this.getMetadata(), this.getParser().getStatement());
        }
        return this.keyColumns;
    }

    /**
     * Builds the UPDATE ... SET text for the current statement with the given SET columns and no
     * criteria, so that executeRowByRow can append its own per-row WHERE clause.
     */
    protected String buildColumnInfos(SqlCollection<SqlColumn> columns) throws Exception {
        SqlBuilder sb = SqlBuilder.createBuilder();
        sb.setStatement(this.getParser().getStatement());
        sb.setUpdateColumns(columns);
        sb.setCriteria(null);
        return sb.build();
    }

    protected String buildSelectSql(SqlCollection<SqlColumn> cols) throws Exception {
        // No keys means the matching rows cannot be identified, so the statement is rejected
        // before any SQL is built.
        if (cols.size() == 0) {
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "This update, delete or upsert operation requires a primary key.");
        }
        SqlParser sqlParser = this.getParser();
        SqlStatement stmt = sqlParser.getStatement();
        SqlConditionNode criteria = stmt.getCriteria();
        SqlSelectStatement selectStatement = new SqlSelectStatement(null);
        selectStatement.setColumns(cols);
        SqlUpdateStatement updateStatement = this.parser.getUpdate();
        // A FROM clause on the UPDATE is kept as the select's tables so joins still restrict the
        // rows; otherwise the target table alone is read. For UPDATE T SET X = 1 WHERE Y = 2 with
        // key Id, this gives a SELECT of Id from T with WHERE Y = 2.
        if (updateStatement != null && updateStatement.getFromClause() != null && updateStatement.getFromClause().size() > 0) {
            selectStatement.setTables(updateStatement.getFromClause());
        } else {
            selectStatement.setTable(this.table);
        }
        if (criteria != null) {
            selectStatement.setCriteria(criteria);
        }
        SqlBuilder sb = SqlBuilder.createBuilder();
        sb.setStatement(selectStatement);
        return sb.build();
    }

    public boolean executeBatchManager() {
        // Exposes hasColumnReferences to callers outside the class.
        return this.hasColumnReferences;
    }

    /**
     * Walks SqlCondition nodes through both sides; a leaf counts only if it is a SqlCriteria with
     * IN. For A = 1 AND (B IN (1, 2)), the right side returns true.
     */
    private boolean containsInCriteria(SqlExpression expr) {
        if (expr instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition) expr;
            if (this.containsInCriteria(condition.getLeft())) {
                return true;
            }
            if (this.containsInCriteria(condition.getRight())) {
                return true;
            }
        } else if (expr instanceof SqlCriteria && ((SqlCriteria) expr).getOperator() == ComparisonType.IN) {
            return true;
        }
        return false;
    }

    private IResultSet executeTempTable() throws Exception {
        // The parameter collection comes from updateCache, because the subquery form carries only
        // the parameters its subquery uses.
        ParsedQuery parsedQuery = this.updateCache();
        return this.executeParsed(parsedQuery.getParser(), parsedQuery.getParameters());
    }

    /**
     * The select list is the non-constant SET values in SET order, followed by the metadata key
     * columns. Constants are skipped, so for SET A = B + 1, C = 5 with key Id the list is B + 1
     * and then Id. executeBatchUpdate and executeBatchIndexed depend on this order.
     */
    private IResultSet executeParameterized() throws Exception {
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        SqlParser sqlParser = this.parser;
        SqlStatement stmt = sqlParser.getStatement();
        SqlCollection<SqlColumn> columns = stmt.getColumns();
        SqlGeneralColumn column = null;
        SqlFormulaColumn formulaColumn = null;
        for (int i = 0; i < columns.size(); ++i) {
            SqlExpression expr = columns.get(i).getValueExpr();
            if (expr instanceof SqlGeneralColumn) {
                column = (SqlGeneralColumn) expr;
                cols.add(column);
                continue;
            }
            if (expr instanceof SqlOperationExpression) {
                // An operation such as B + 1 is not a column, so it is wrapped in
                // SqlOperationColumn to sit in a select list.
                cols.add(new SqlOperationColumn((SqlOperationExpression) expr));
                continue;
            }
            if (!(expr instanceof SqlFormulaColumn)) continue;
            formulaColumn = (SqlFormulaColumn) expr;
            cols.add(formulaColumn);
        }
        ColumnInfo[] columnInfoArray = this.getColumnInfo(this.getMetadata());
        int n = columnInfoArray.length;
        int col = 0;
        while (col < n) {
            ColumnInfo info = columnInfoArray[col];
            String columnName = info.getColumnName();
            if (info.getIsKey()) {
                // Each key is qualified by the table it belongs to among the FROM tables or joins,
                // so keys stay unambiguous when the UPDATE joins other tables.
                SqlTable keyTable = this.findTableForColumn(info);
                if (keyTable == null) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "The table [{0}] does not exist.", new Object[]{info.getTableName()});
                }
                cols.add(new SqlGeneralColumn(keyTable, columnName, columnName));
            }
            ++col;
        }
        // buildSelectSql throws when cols is empty; the SQL is built as text and parsed again
        // before execution.
        String sql = this.buildSelectSql(cols);
        SqlParser parser = SqlParser.Parse(sql);
        return this.executeParsed(parser, this.parameters);
    }

    private SqlTable findTableForColumn(ColumnInfo col) {
        // When the UPDATE has a FROM clause, only those tables and their joins are searched, in
        // order, and the first match wins; with no match there, null is returned without falling
        // back to this.table.
        SqlCollection<SqlTable> tableCollection = this.parser.getUpdate().getFromClause();
        if (tableCollection != null && tableCollection.size() > 0) {
            for (int i = 0; i < tableCollection.size(); ++i) {
                SqlTable tmpTable = tableCollection.get(i);
                SqlTable inner = this.findTableRecursive(tmpTable, col);
                if (inner == null) continue;
                return inner;
            }
            return null;
        }
        return this.findTableRecursive(this.table, col);
    }

    /**
     * Depth-first search matching the table name against the ColumnInfo table name, ignoring case:
     * the table itself, then its join target, then its nested join.
     */
    private SqlTable findTableRecursive(SqlTable tmpTable, ColumnInfo col) {
        if (tmpTable == null) {
            return null;
        }
        if (StringUtils.equalsIgnoreCase(tmpTable.getName(), col.getTableName())) {
            return tmpTable;
        }
        SqlTable res = null;
        SqlJoin fromJoin = tmpTable.getJoin();
        if (fromJoin != null && fromJoin.getTable() != null && (res = this.findTableRecursive(fromJoin.getTable(), col)) != null) {
            return res;
        }
        if (tmpTable.getNestedJoin() != null && (res = this.findTableRecursive(tmpTable.getNestedJoin(), col)) != null) {
            return res;
        }
        return res;
    }

    /**
     * Three shapes are handled. An IN on the single key becomes a VALUES or subquery select. An
     * equality or compound WHERE that extractValueRows can split into key rows becomes a VALUES
     * select. Anything else falls back to selecting the keys with the original criteria.
     */
    private ParsedQuery updateCache() throws Exception {
        SqlCollection<SqlColumn> key = this.getKeyColumns();
        SqlParser sqlParser = this.parser;
        SqlStatement stmt = sqlParser.getStatement();
        SqlConditionNode criteria = stmt.getCriteria();
        String selectSql = null;
        if (criteria != null) {
            // This branch requires the column on the left side; an IN on a non-key column, or with
            // a composite key, does not try the else-if below and drops through to the fallback
            // select.
            if (criteria instanceof SqlCriteria && ((SqlCriteria) criteria).getLeft() instanceof SqlGeneralColumn && ((SqlCriteria) criteria).getOperator() == ComparisonType.IN) {
                SqlCriteria tmpCriteria = (SqlCriteria) criteria;
                SqlGeneralColumn column = (SqlGeneralColumn) tmpCriteria.getLeft();
                if (key.size() == 1 && StringUtils.equalsIgnoreCase(column.getColumnName(), key.get(0).getColumnName())) {
                    String realColumnName = key.get(0).getColumnName();
                    SqlExpression expr = tmpCriteria.getRight();
                    // For WHERE Id IN (1, 2, 3) with key Id, the three values become the rows of
                    // the derived table, so no query against the table itself is needed.
                    if (expr instanceof SqlExpressionList) {
                        SqlCollection<SqlExpression> values = new SqlCollection<SqlExpression>();
                        SqlExpressionList exprList = (SqlExpressionList) expr;
                        SqlExpression[] exprArray = exprList.getExprList();
                        for (SqlExpression sqlExpression : exprArray) {
                            values.add(sqlExpression);
                        }
                        return this.buildValuesQuery(key, values);
                    }
                    if (expr instanceof SqlSubQueryExpression) {
                        return this.buildSubQueryQuery((SqlSubQueryExpression) expr, realColumnName);
                    }
                }
            } else if (criteria instanceof SqlCriteria && ((SqlCriteria) criteria).getOperator() == ComparisonType.EQUAL || criteria instanceof SqlCondition) {
                SqlCollection<SqlExpression> signs = UpdateStatementExecutor.extractValueRows(criteria, key);
                if (signs != null) {
                    return this.buildValuesQuery(key, signs);
                }
            }
        }
        // The fallback reads the key columns from the real table with the statement's own criteria
        // and parameters.
        selectSql = this.buildSelectSql(key);
        SqlParser parser = SqlParser.Parse(selectSql);
        return new ParsedQuery(parser, this.parameters);
    }

    /**
     * The rows in signs become an inline VALUES table named VALUES_DERIVED_TABLE, with columns
     * named after the keys and carrying the target table's alias, catalog and schema, so
     * alias-qualified references still resolve.
     */
    private ParsedQuery buildValuesQuery(SqlCollection<SqlColumn> keyColumns, SqlCollection<SqlExpression> signs) throws Exception {
        SqlSelectStatement select = new SqlSelectStatement(null);
        SqlCollection<SqlExpression> columns = new SqlCollection<SqlExpression>();
        for (SqlColumn col : keyColumns) {
            SqlGeneralColumn column = new SqlGeneralColumn(col.getColumnName());
            columns.add(column);
        }
        SqlTableValues tableValues = new SqlTableValues("VALUES_DERIVED_TABLE", this.table.getAlias(), signs, columns);
        // Join, nested join and query are cleared so the built table renders only as the
        // table-valued VALUES expression.
        select.setTable(SqlTable.createBuilder(this.table.getCatalog(), this.table.getSchema(), "VALUES_DERIVED_TABLE").setAlias(this.table.getAlias()).setJoin(null).setNestedJoin(null).setQuery(null).setTableValueFunction(tableValues).build());
        select.setColumns(keyColumns);
        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.setStatement(select);
        // The statement is rendered to text and parsed again so the executor receives an ordinary
        // parsed SELECT; values that are parameter references bind to this.parameters.
        String sql = builder.build();
        SqlParser parser = SqlParser.Parse(sql);
        return new ParsedQuery(parser, this.parameters);
    }

    /**
     * Wraps the IN subquery as a nested table aliased with the target table's name and selects its
     * first column paired with the key name. Only the parameters the subquery uses are bound.
     */
    private ParsedQuery buildSubQueryQuery(SqlSubQueryExpression expr, String realColumnName) throws Exception {
        SqlQueryStatement subQuery = expr.getQuery();
        SqlCollection<SqlColumn> subQueryCols = expr.getQuery().getColumns();
        if (subQueryCols == null || subQueryCols.size() == 0) {
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "There should be at least one column for the IN criteria.");
        }
        SqlSelectStatement newSelect = new SqlSelectStatement(null);
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        // Only the subquery's first column is used, taken by its alias and paired with the key
        // column name.
        cols.add(new SqlGeneralColumn(subQueryCols.get(0).getAlias(), realColumnName));
        newSelect.setColumns(cols);
        SqlTable selectTable = SqlTable.createNestedQueryBuilder(subQuery).setAlias(this.table.getName()).build();
        newSelect.setTable(selectTable);
        QueryParameterCollection parametersCol = new QueryParameterCollection();
        SqlCollection<SqlValueExpression> parameterList = subQuery.getParameterList();
        if (parameterList != null) {
            for (SqlValueExpression expression : parameterList) {
                // Literal values need no binding; a parameter not in this.parameters is skipped
                // when AllowUserVariables is on and is an error otherwise.
                if (!expression.isParameter()) continue;
                QueryParameter parameter = this.findParameter(this.parameters, expression.getParameterName());
                if (parameter == null) {
                    boolean allowUserVariables = this.settings.getBooleanSetting("AllowUserVariables", false);
                    if (allowUserVariables) continue;
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Unable to bind the parameter: {0}.", new Object[]{expression.getParameterName()});
                }
                parametersCol.add(parameter);
            }
        }
        SqlBuilder builder = SqlBuilder.createBuilder();
        String sql = builder.build(newSelect);
        SqlParser parser = SqlParser.Parse(sql);
        return new ParsedQuery(parser, parametersCol);
    }

    /**
     * Reached only for a key-only WHERE clause; UPDATE ... SELECT, DELETE ... SELECT, other
     * statement kinds and null input return without checks.
     */
    private static void checkPermissions(SqlStatement sqlStmt, Hashtable<String, ColumnInfoList> infos) throws Exception {
        String objName;
        if (sqlStmt == null || infos == null) {
            return;
        }
        boolean isUpdSelect = false;
        boolean isDelSelect = false;
        if (sqlStmt instanceof SqlUpdateStatement) {
            SqlUpdateStatement updStmt = (SqlUpdateStatement) sqlStmt;
            isUpdSelect = updStmt.getSelect() != null;
        }
        if (sqlStmt instanceof SqlDeleteStatement) {
            SqlDeleteStatement delStmt = (SqlDeleteStatement) sqlStmt;
            isDelSelect = delStmt.getSelect() != null;
        }
        if (isUpdSelect || isDelSelect) {
            return;
        }
        if (!(sqlStmt instanceof SqlUpdateStatement || sqlStmt instanceof SqlDeleteStatement)) {
            return;
        }
        // The column list is looked up by the lowercased table name.
        ColumnInfoList updateCI = infos.get((objName = sqlStmt.getTableName()).toLowerCase());
        SqlConditionNode whereStmt = sqlStmt.getCriteria();
        // A direct update or delete without a WHERE clause is refused with the same error used for
        // missing keys.
        if (whereStmt == null) {
            throw ProtocolErrors.create(405);
        }
        // every key column of the table must be known for a direct update
        int kCnt = 0;
        boolean allExists = true;
        int i = 0;
        while (i < updateCI.size()) {
            if (updateCI.isKey(i)) {
                ++kCnt;
                String fName = updateCI.getColumnName(i);
                if (!updateCI.hasColumn(null, fName)) {
                    allExists = false;
                    break;
                }
            }
            ++i;
        }
        // A table without any key column is refused just like a statement without a WHERE clause.
        if (kCnt == 0 || !allExists) {
            throw ProtocolErrors.create(405);
        }
    }

    /**
     * Applies the checks named in validationOptions to each SET column of a plain UPDATE; an
     * UPDATE ... SELECT or a table absent from infos is not checked.
     */
    private static void validateColumns(JdbcConnection connection, SqlUpdateStatement updateStatement, Hashtable<String, ColumnInfoList> infos, String[] validationOptions) throws Exception {
        if (updateStatement == null || infos == null) {
            return;
        }
        if (updateStatement.getSelect() != null) {
            return;
        }
        ColumnInfoList updateCI = infos.get(updateStatement.getTableName().toLowerCase());
        if (updateCI == null) {
            return;
        }
        // Each option is matched as a whole entry, so {"ReadOnly", "NotExists"} turns on the
        // read-only and existence checks but not the nullable one.
        boolean checkReadOnly = StringUtils.indexOfValue(validationOptions, "ReadOnly") > -1;
        boolean checkNullable = StringUtils.indexOfValue(validationOptions, "Nullable") > -1;
        boolean ifNotExists = StringUtils.indexOfValue(validationOptions, "NotExists") > -1;
        SqlCollection<SqlColumn> columns = updateStatement.getColumns();
        for (SqlColumn col : columns) {
            SqlExpression valueExpr;
            boolean exists = updateCI.hasColumn(null, col.getColumnName());
            // A read-only column is refused unless the allowreadonlycolumnsinupdate setting is on;
            // columns missing from the metadata skip this and the nullable check.
            if (checkReadOnly && exists && updateCI.isReadonly(col.getColumnName()) && !connection.getBooleanSetting("allowreadonlycolumnsinupdate", false)) {
                throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Column [{0}] could not be updated. This column is read-only.", new Object[]{col.getColumnName()});
            }
            if (checkNullable && exists && !updateCI.isNullable(col.getColumnName())) {
                // A SET value counts as NULL only when it is a constant, or an evaluatable formula
                // or value expression, whose result is the shared NULL instance; row-dependent
                // values are not checked.
                if ((valueExpr = col.getValueExpr()) instanceof SqlConstantColumn && col.getValueExpr().evaluate() == SqlValue.getNullValueInstance()) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Column [{0}] could not be updated. This column can`t be null.", new Object[]{col.getColumnName()});
                }
                if (valueExpr instanceof SqlFormulaColumn && col.getValueExpr().isEvaluatable() && col.getValueExpr().evaluate() == SqlValue.getNullValueInstance()) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Column [{0}] could not be updated. This column can`t be null.", new Object[]{col.getColumnName()});
                }
                if (valueExpr instanceof SqlValueExpression && col.getValueExpr().isEvaluatable() && col.getValueExpr().evaluate() == SqlValue.getNullValueInstance()) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Column [{0}] could not be updated. This column can`t be null.", new Object[]{col.getColumnName()});
                }
            }
            // Existence is enforced only with "NotExists"; otherwise unknown columns pass through.
            if (!ifNotExists || exists) continue;
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Column [{0}] could not be updated. This column doesn't exist.", new Object[]{col.getColumnName()});
        }
    }

    /**
     * True when every SqlCondition node in the tree uses the given operator; leaves and null count
     * as true, so a single criterion passes.
     */
    private static boolean allUseLogicalOperator(SqlExpression expr, SqlLogicalOperator operator) {
        if (expr instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) expr;
            if (cond.getLogicOp() != operator) {
                return false;
            }
            if (!UpdateStatementExecutor.allUseLogicalOperator(cond.getLeft(), operator)) {
                return false;
            }
            if (!UpdateStatementExecutor.allUseLogicalOperator(cond.getRight(), operator)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every SqlCriteria leaf uses the given comparison; conditions are walked through,
     * and other leaf kinds and null pass.
     */
    private static boolean allUseComparison(SqlExpression expr, ComparisonType type) {
        if (expr instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) expr;
            if (!UpdateStatementExecutor.allUseComparison(cond.getLeft(), type)) {
                return false;
            }
            if (!UpdateStatementExecutor.allUseComparison(cond.getRight(), type)) {
                return false;
            }
        } else if (expr instanceof SqlCriteria && ((SqlCriteria) expr).getOperator() != type) {
            return false;
        }
        return true;
    }

    /**
     * Returns one SqlExpressionList per OR branch, holding the key values in key order. For (Id =
     * 1 AND Part = 2) OR (Id = 3 AND Part = 4) with keys Id and Part, the rows are [1, 2] and [3,
     * 4]; for Id = 1 alone, the row [1, null] is incomplete and null is returned.
     */
    private static SqlCollection<SqlExpression> extractValueRows(SqlConditionNode criteria, SqlCollection<SqlColumn> key) {
        SqlCollection<SqlExpression> rows = new SqlCollection<SqlExpression>();
        boolean isOk = UpdateStatementExecutor.collectValueRows(criteria, key, rows);
        if (isOk) {
            // every row must supply a value for each key column
            boolean notNull = true;
            Iterator<SqlExpression> iter = rows.iterator();
            while (iter.hasNext()) {
                SqlExpression expression = iter.next();
                SqlExpression[] exprList = ((SqlExpressionList) expression).getExprList();
                if (exprList.length != key.size()) {
                    notNull = false;
                    break;
                }
                for (SqlExpression sqlExpression : exprList) {
                    if (sqlExpression != null) continue;
                    notNull = false;
                    break;
                }
                if (notNull) continue;
                break;
            }
            if (notNull) {
                return rows;
            }
            return null;
        }
        return null;
    }

    // Collects key = value comparisons into rows of values; AND fills one row, OR starts new rows.
    private static boolean collectValueRows(SqlConditionNode criteria, SqlCollection<SqlColumn> key, SqlCollection<SqlExpression> rows) {
        if (criteria == null || rows == null) {
            return false;
        }
        // A leaf must be an EQUAL between a plain column and a value, in either order; a column
        // that is not a key reaches the final return false.
        if (criteria instanceof SqlCriteria) {
            SqlCriteria cond = (SqlCriteria) criteria;
            if (cond.getOperator() != ComparisonType.EQUAL) {
                return false;
            }
            SqlColumn column = null;
            SqlExpression valueExpr = null;
            if (cond.getLeft() instanceof SqlGeneralColumn && cond.getRight() instanceof SqlValueExpression) {
                column = (SqlColumn) cond.getLeft();
                valueExpr = cond.getRight();
            } else if (cond.getRight() instanceof SqlGeneralColumn && cond.getLeft() instanceof SqlValueExpression) {
                column = (SqlColumn) cond.getRight();
                valueExpr = cond.getLeft();
            } else {
                return false;
            }
            int i = 0;
            while (i < key.size()) {
                if (StringUtils.equalsIgnoreCase(key.get(i).getColumnName(), column.getColumnName())) {
                    // The first row is created lazily for a WHERE clause without OR; under OR the
                    // caller has already appended a fresh row.
                    if (rows.size() == 0) {
                        rows.add(new SqlExpressionList(new SqlExpression[key.size()]));
                    }
                    SqlExpression[] exprList = ((SqlExpressionList) rows.get(rows.size() - 1)).getExprList();
                    // A key given twice in one row, as in Id = 1 AND Id = 2, cannot map to a
                    // single value, so the tree is rejected.
                    if (exprList[i] != null) {
                        return false;
                    }
                    exprList[i] = valueExpr;
                    return true;
                }
                ++i;
            }
        } else if (criteria instanceof SqlCondition) {
            SqlExpression left;
            boolean rightOk;
            boolean leftOk;
            // Both sides of an AND must be ANDs or leaves, so an OR nested under an AND makes the
            // whole call fail.
            if (((SqlCondition) criteria).getLogicOp() == SqlLogicalOperator.And) {
                leftOk = false;
                left = ((SqlCondition) criteria).getLeft();
                if (left instanceof SqlCondition && ((SqlCondition) left).getLogicOp() == SqlLogicalOperator.And) {
                    leftOk = true;
                } else if (left instanceof SqlCriteria) {
                    leftOk = true;
                }
                rightOk = false;
                SqlExpression rightExpr = ((SqlCondition) criteria).getRight();
                if (rightExpr instanceof SqlCondition && ((SqlCondition) rightExpr).getLogicOp() == SqlLogicalOperator.And) {
                    rightOk = true;
                } else if (rightExpr instanceof SqlCriteria) {
                    rightOk = true;
                }
                if (!leftOk || !rightOk) {
                    return false;
                }
                return UpdateStatementExecutor.collectValueRows((SqlConditionNode) left, key, rows) && UpdateStatementExecutor.collectValueRows((SqlConditionNode) rightExpr, key, rows);
            }
            // Each side of an OR gets a new row before recursing, so its values do not mix with
            // the other side; a side that is itself an OR leaves its flag false and fails the
            // call.
            if (((SqlCondition) criteria).getLogicOp() == SqlLogicalOperator.Or) {
                boolean isOk;
                left = ((SqlCondition) criteria).getLeft();
                isOk = false;
                if (left instanceof SqlCondition && ((SqlCondition) left).getLogicOp() == SqlLogicalOperator.And) {
                    rows.add(new SqlExpressionList(new SqlExpression[key.size()]));
                    isOk = UpdateStatementExecutor.collectValueRows((SqlConditionNode) left, key, rows);
                } else if (left instanceof SqlCriteria) {
                    rows.add(new SqlExpressionList(new SqlExpression[key.size()]));
                    isOk = UpdateStatementExecutor.collectValueRows((SqlConditionNode) left, key, rows);
                }
                rightOk = false;
                SqlExpression rightExpr = ((SqlCondition) criteria).getRight();
                if (rightExpr instanceof SqlCondition && ((SqlCondition) rightExpr).getLogicOp() == SqlLogicalOperator.And) {
                    rows.add(new SqlExpressionList(new SqlExpression[key.size()]));
                    rightOk = UpdateStatementExecutor.collectValueRows((SqlConditionNode) rightExpr, key, rows);
                } else if (rightExpr instanceof SqlCriteria) {
                    rows.add(new SqlExpressionList(new SqlExpression[key.size()]));
                    rightOk = UpdateStatementExecutor.collectValueRows((SqlConditionNode) rightExpr, key, rows);
                }
                if (!isOk || !rightOk) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * key holds the resolved keys and keys holds the IsValidInWhere columns. For keys {Id} and
     * {Region}, Id = 1 AND Region = 'x' passes, Id = 1 AND Name = 'x' fails on Name, and Region =
     * 'x' fails because Id is absent.
     */
    private boolean isKeyOnlyCondition(SqlConditionNode whereClause, SqlCollection<SqlColumn> key, SqlCollection<SqlColumn> keys) {
        if (!UpdateStatementExecutor.allUseLogicalOperator(whereClause, SqlLogicalOperator.And)) {
            return false;
        }
        if (!UpdateStatementExecutor.allUseComparison(whereClause, ComparisonType.EQUAL)) {
            return false;
        }
        // With no resolved keys, any AND-of-equalities passes, including a missing WHERE clause,
        // since both tree checks accept null.
        if (key.size() == 0) {
            return true;
        }
        // Column names are compared lowercased, so matching ignores case.
        Hashtable<String, SqlColumn> colsTbl = new Hashtable<String, SqlColumn>();
        for (SqlColumn col : key) {
            colsTbl.put(col.getColumnName().toLowerCase(), col);
        }
        for (SqlColumn col : keys) {
            colsTbl.put(col.getColumnName().toLowerCase(), col);
        }
        List<SqlColumn> names = KeyColumnCollector.collect(whereClause);
        if (names == null || names.size() == 0) {
            return false;
        }
        Hashtable<String, SqlColumn> namesTbl = new Hashtable<String, SqlColumn>();
        for (SqlColumn sqlColumn : names) {
            namesTbl.put(sqlColumn.getColumnName().toLowerCase(), sqlColumn);
        }
        for (SqlColumn col : key) {
            if (namesTbl.containsKey(col.getColumnName().toLowerCase())) continue;
            return false;
        }
        Enumeration<String> eSet = namesTbl.keys();
        String colName = null;
        while (eSet.hasMoreElements()) {
            colName = eSet.nextElement();
            if (colsTbl.containsKey(colName)) continue;
            return false;
        }
        return true;
    }

    /**
     * Builds the column order registered with the batch context: non-key SET columns in metadata
     * order, then the key columns. Keys come from the statement's key provider when it yields any,
     * else from the metadata flags. With metadata [Id (key), Name, Age] and SET Age, Name, the
     * result is [Name, Age, Id].
     */
    private ColumnInfo[] matchColumns(SqlCollection<SqlColumn> updateColumns, ColumnInfo[] columnInfosWithKey) throws Exception {
        ArrayList<Object> keysList = new ArrayList();
        ArrayList<Object> foundKeys = new ArrayList();
        HashSet<String> foundKeyNames = new HashSet();
        SqlCollection<SqlColumn> preferredKeys = new SqlCollection<SqlColumn>();
        if (this.getParser().getStatementType() == StatementType.UPDATE) {
            ColumnResolver keyResolver = (ColumnResolver) this.settings.getService(ColumnResolver.class);
            if (keyResolver != null) {
                SqlCollection<SqlColumn> resolvedKeys = keyResolver.resolveColumns(this.settings, this.getMetadata(), this.getParser().getStatement());
                if (resolvedKeys != null) {
                    preferredKeys = resolvedKeys;
                }
            }
        } else if (this.getParser().getStatementType() == StatementType.DELETE) {
            DeleteKeyProvider deleteKeyProvider = (DeleteKeyProvider) this.settings.getService(DeleteKeyProvider.class);
            if (deleteKeyProvider != null) {
                SqlCollection<SqlColumn> resolvedKeys = deleteKeyProvider.resolveColumns(this.settings, this.getMetadata(), this.getParser().getStatement());
                if (resolvedKeys != null) {
                    preferredKeys = resolvedKeys;
                }
            }
        }
        if (preferredKeys.size() > 0) {
            // Names are normalised before the lookup below, so provider keys and metadata names
            // match despite differences in form.
            preferredKeys.forEach(column -> foundKeyNames.add(StringUtils.normalizeName(column.getColumnName())));
        }
        for (ColumnInfo col : columnInfosWithKey) {
            boolean isKeyColumn = foundKeyNames.size() == 0 ? col.getIsKey() : foundKeyNames.contains(StringUtils.normalizeName(col.getColumnName()));
            if (isKeyColumn) {
                foundKeys.add(col);
                continue;
            }
            if (updateColumns == null) continue;
            for (SqlColumn check : updateColumns) {
                if (!check.getColumnName().equalsIgnoreCase(col.getColumnName())) continue;
                keysList.add(col);
                break;
            }
        }
        keysList.addAll(foundKeys);
        return keysList.toArray(new ColumnInfo[keysList.size()]);
    }

    /**
     * Fills values with the string form of each SET value and records ordinals: lowercased SET
     * names first, then key names by alias when set. For SET A = 5 with key Id, values is ["5"]
     * and ordinals {a: 0, Id: 1}; the fetched Id is appended per row at index 1.
     */
    private void fillRowValues(SqlCollection<SqlColumn> columns, ColumnInfo[] globalColumns, HashMap<String, Integer> ordinals, Vector<Object> values) throws CodedException {
        int ordinal = 0;
        if (columns != null) {
            LocaleTypeConverter converter = this.connection.getTypeConverter();
            for (SqlColumn column : columns) {
                if (column.getValueExpr() instanceof SqlSubQueryExpression) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.BULK, "SubQuery is not supported in a Update statement.");
                }
                SqlValue value = column.evaluateValue();
                // A SqlValue of null becomes the literal "NULL"; a NULL-typed value goes through
                // applyNullHandling with the batch limit.
                Object rawValue = "NULL";
                if (value != null) {
                    if (SqlValueType.NULL == value.getValueType()) {
                        rawValue = BatchUpdateGuard.applyNullHandling((Object) null, this.getBatchLimit());
                    } else {
                        Object object = value.getOriginalValue();
                        rawValue = converter.convertToString(object);
                    }
                }
                values.add(rawValue);
                ordinals.put(column.getColumnName().toLowerCase(), ordinal++);
            }
        }
        if (globalColumns != null) {
            for (ColumnInfo column : globalColumns) {
                String registeredColumnName = !StringUtils.isEmpty(column.getColumnAlias()) ? column.getColumnAlias() : column.getColumnName();
                ordinals.put(registeredColumnName, ordinal++);
            }
        }
    }

    /**
     * Like fillRowValues, but values is pre-sized and row-dependent SET slots are left null for
     * each fetched row to fill. For SET A = B, C = 7 with key Id, values becomes [null, "7", null]
     * with ordinals {a: 0, c: 1, Id: 2}.
     */
    private void fillRowValuesIndexed(SqlCollection<SqlColumn> updateColumns, ColumnInfo[] globalColumns, HashMap<String, Integer> ordinals, Vector<Object> values) {
        if (updateColumns != null) {
            int ordinal = 0;
            LocaleTypeConverter converter = this.connection.getTypeConverter();
            for (int i = 0; i < updateColumns.size(); ++i) {
                SqlColumn column = updateColumns.get(i);
                ordinals.put(column.getColumnName().toLowerCase(), ordinal++);
                // column references are filled per row later
                if (isRowValue(column.getValueExpr())) continue;
                SqlValue value = column.evaluateValue();
                Object rawValue = "NULL";
                if (value != null) {
                    if (SqlValueType.NULL == value.getValueType()) {
                        rawValue = BatchUpdateGuard.applyNullHandling((Object) null, this.getBatchLimit());
                    } else {
                        rawValue = converter.convertToString(value.getOriginalValue());
                    }
                }
                values.set(i, rawValue);
            }
        }
        if (globalColumns != null) {
            // Key ordinals continue after the SET slots and are registered by column name, not
            // alias, matching the metadata keys passed in.
            int ordinal = updateColumns != null ? updateColumns.size() : 0;
            for (ColumnInfo column : globalColumns) {
                String registeredColumnName = column.getColumnName();
                ordinals.put(registeredColumnName, ordinal++);
            }
        }
    }

    /**
     * Drops SET columns whose name matches, ignoring case, the alias of a key column, and returns
     * null when none are left. Callers compare sizes, so for an UPDATE any dropped column is an
     * error.
     */
    private SqlCollection<SqlColumn> excludeKeyColumns(SqlCollection<SqlColumn> updateColumns, ColumnInfo[] keyColumns) {
        if (updateColumns == null) {
            return null;
        }
        SqlCollection<SqlColumn> checkedCollection = new SqlCollection<SqlColumn>();
        for (SqlColumn column : updateColumns) {
            String columnName = column.getColumnName();
            boolean isKey = false;
            for (ColumnInfo key : keyColumns) {
                isKey = key.getIsKey() && columnName.equalsIgnoreCase(key.getColumnAlias());
                if (isKey) break;
            }
            if (isKey) continue;
            checkedCollection.add(column);
        }
        return checkedCollection.size() == 0 ? null : checkedCollection;
    }

    /**
     * Fetched rows carry keys only. Each row is the SET constants from fillRowValues plus the
     * fetched values, and one row is kept in the batch context under the shared ordinals map. The
     * batch context is released and ended in the finally block on every path.
     */
    private IResultSet executeThroughBatchContext(IResultSet result) throws Exception {
        BatchContext context = this.connection.getBatchContext();
        try {
            ColumnInfo[] columnInfo = result.getMetadata();
            SqlCollection<SqlColumn> columns = this.getParser().getStatement().getColumns();
            // Unless AllowUpdateKeys is on, SET Id = 5 with key Id is refused, because the key
            // cannot both be set and identify the row.
            if (!this.connection.getBooleanOption(DbOptions.AllowUpdateKeys, false)) {
                int size = columns.size();
                columns = this.excludeKeyColumns(columns, columnInfo);
                if (this.getParser().getStatementType() == StatementType.UPDATE && (columns == null || size != columns.size())) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.BULK, "Unable to update the key column, the data source does not allow it to be updated.");
                }
            }
            ColumnInfo[] columnInfosWithoutKey = this.matchColumns(columns, this.connection.getColumns(this.table.getCatalog(), this.table.getSchema(), this.table.getName()));
            context.registerColumns(this.table, columnInfosWithoutKey);
            HashMap<String, Integer> ordinals = new HashMap<String, Integer>();
            Vector<Object> rawValues = new Vector<Object>();
            LocaleTypeConverter converter = this.connection.getTypeConverter();
            this.fillRowValues(columns, columnInfo, ordinals, rawValues);
            ArrayList values = new ArrayList();
            int rowsCount = 0;
            while (result.next()) {
                values.clear();
                ResultRow rowItem = RowFactory.createRow();
                rowItem.setFlag(true);
                // The base vector is cloned per row so appended values never leak into the next
                // row; the ordinals map is shared, since every row has the same layout.
                Vector<Object> cached = (Vector<Object>)rawValues.clone();
                for (int i = 0; i < result.getColumnCount(); ++i) {
                    Object value = result.getValue(i);
                    values.add(value);
                    String strValue = converter.convertToString(value);
                    cached.add(strValue);
                }
                rowItem.setMap(ordinals);
                rowItem.setVector(cached);
                context.addRow(this.table, rowItem);
                ++rowsCount;
            }
            // No matching rows means nothing to update, so an empty result with zero affected rows
            // is returned without running any statement.
            if (rowsCount == 0) {
                return new EmptyResultFactory(this.connection, null).setRowsAffected(0).build();
            }
            boolean useClone = StringUtils.equalsIgnoreCase(this.connection.getStringOption(this.insertOptimizationBehavior), "BULK");
            // A single row runs row by row unless the update optimization option is "BULK". The
            // result set is already exhausted here, so that row reaches executeRowByRow only
            // through values.
            if (rowsCount == 1 && !useClone) {
                context.release(this.table);
                return this.executeRowByRow(result, values);
            }
            // Two or more rows, or "BULK", run one statement from buildInsertSql over the temp
            // table filled from the batch context, and the results are summed.
            return this.executeAndSumResults(SqlParser.Parse(this.buildInsertSql(columns, columnInfo)), null);
        }
        finally {
            context.release(this.table);
            context.endBatch();
        }
    }

    /**
     * Fetched rows hold the row-dependent SET values followed by the metadata keys. Each row fills
     * the null slots left by fillRowValuesIndexed, in order, before being added to the batch
     * context.
     */
    private IResultSet executeBatchIndexed(IResultSet result) throws Exception {
        BatchContext context = this.connection.getBatchContext();
        try {
            ColumnInfo[] infos = this.connection.getColumns(this.table.getCatalog(), this.table.getSchema(), this.table.getName());
            ColumnInfo[] key = this.extractKeys(infos);
            SqlCollection<SqlColumn> updateColumns = this.getParser().getStatement().getColumns();
            if (!this.connection.getBooleanOption(DbOptions.AllowUpdateKeys, false)) {
                int size = updateColumns.size();
                updateColumns = this.excludeKeyColumns(updateColumns, key);
                if (this.getParser().getStatementType() == StatementType.UPDATE && (updateColumns == null || size != updateColumns.size())) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.BULK, "Unable to update the key column, the data source does not allow it to be updated.");
                }
            }
            ColumnInfo[] globalColumns = this.matchColumns(updateColumns, infos);
            context.registerColumns(this.table, globalColumns);
            HashMap<String, Integer> ordinals = new HashMap<String, Integer>();
            Vector<Object> values = new Vector<Object>();
            LocaleTypeConverter converter = this.connection.getTypeConverter();
            // One slot per remaining SET column and per key, so the clone per row can be filled in
            // place with set().
            values.setSize(updateColumns.size() + key.length);
            this.fillRowValuesIndexed(updateColumns, key, ordinals, values);
            ArrayList cached = new ArrayList();
            int rowsCount = 0;
            while (result.next()) {
                cached.clear();
                ResultRow rowItem = RowFactory.createRow();
                rowItem.setFlag(true);
                Vector<Object> clonedValues = (Vector<Object>) values.clone();
                int ordinal = 0;
                for (int i = 0; i < result.getColumnCount(); ++i) {
                    Object value = result.getValue(i);
                    cached.add(value);
                    String strValue = converter.convertToString(value);
                    // skip slots already holding constant SET values
                    Object v = clonedValues.get(ordinal);
                    while (v != null) {
                        v = clonedValues.get(++ordinal);
                    }
                    Object rawValue = BatchUpdateGuard.applyNullHandling(strValue, this.getBatchLimit());
                    clonedValues.set(ordinal, rawValue);
                    ++ordinal;
                }
                rowItem.setMap(ordinals);
                rowItem.setVector(clonedValues);
                context.addRow(this.table, rowItem);
                ++rowsCount;
            }
            if (rowsCount == 0) {
                return new EmptyResultFactory(this.connection, null).setRowsAffected(0).build();
            }
            // A single row goes to executeBatchUpdate with the values read from it, since the
            // result set has no rows left. Unlike executeThroughBatchContext, the "BULK" option is
            // not checked here.
            if (rowsCount == 1) {
                context.release(this.table);
                return this.executeBatchUpdate(result, cached);
            }
            String insertStatement = this.buildInsertSql(updateColumns, key);
            SqlParser parser = SqlParser.Parse(insertStatement);
            return this.executeAndSumResults(parser, null);
        }
        finally {
            context.release(this.table);
            context.endBatch();
        }
    }

    /**
     * Keeps the metadata key columns in their metadata order; extractKeys is used by the
     * column-reference paths, which do not read key info from the fetch metadata.
     */
    private ColumnInfo[] extractKeys(ColumnInfo[] infos) {
        ColumnInfoList list = new ColumnInfoList();
        int n = infos.length;
        int i = 0;
        while (i < n) {
            ColumnInfo info = infos[i];
            if (info.getIsKey()) {
                list.add(info);
            }
            ++i;
        }
        return list.getColumnInfos();
    }

    /**
     * Issues one UPDATE per fetched key row, with the key values as the WHERE clause. Rows are
     * first copied out, cachedRow first, so the result set can be read to the end beforehand.
     * Every row runs even if earlier ones fail, and the first failure is thrown afterwards.
     */
    private IResultSet executeRowByRow(IResultSet resultSet, List<Object> cachedRow) throws Exception {
        Object[] values;
        int i;
        IResultSet result;
        ColumnInfo[] columnInfo = resultSet.getMetadata();
        SqlCollection<SqlColumn> columns = this.getParser().getStatement().getColumns();
        if (!this.connection.getBooleanOption(DbOptions.AllowUpdateKeys, false)) {
            int size = columns.size();
            columns = this.excludeKeyColumns(columns, columnInfo);
            if (this.getParser().getStatementType() == StatementType.UPDATE && (columns == null || size != columns.size())) {
                throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Unable to update the key column, the data source does not allow it to be updated.");
            }
        }
        String updateSql = this.buildColumnInfos(columns);
        int rowsAffected = 0;
        ArrayList<Object[]> dataValues = new ArrayList<Object[]>();
        // The cached row comes from a batch path that has already consumed the result set, so it
        // has to go ahead of any remaining rows.
        if (cachedRow != null && cachedRow.size() > 0) {
            dataValues.add(cachedRow.toArray());
        }
        while (resultSet.next()) {
            values = new Object[columnInfo.length];
            for (i = 0; i < columnInfo.length; ++i) {
                values[i] = resultSet.getValue(i);
            }
            dataValues.add(values);
        }
        // Result info is cleared once before the loop so the rows below append a fresh set of
        // per-row results.
        this.clearResultInfo();
        Exception ex = null;
        for (int j = 0; j < dataValues.size(); ++j) {
            int updatedRows = 0;
            StringBuilder sbSql = new StringBuilder(updateSql).append(" WHERE ");
            String qualifier = "";
            QueryParameterCollection execParameters = new QueryParameterCollection();
            // Row parameters are numbered after the statement's own parameters and restart for
            // every row. With two statement parameters and the row (Id = 7, Part = null), the text
            // ends WHERE [T].[Id]=@3 AND [T].[Part] IS NULL.
            int num = this.parameters.size() + 1;
            for (QueryParameter queryParam : this.parameters) {
                execParameters.add(queryParam);
            }
            // Key columns are qualified by the table alias when there is one, else by the table
            // name, so they resolve like the statement's own references.
            if (!StringUtils.isEmpty(this.table.getAlias())) {
                qualifier = "[" + QuoteHelper.quote(this.table.getAlias(), "[", "]") + "].";
            } else if (!StringUtils.isEmpty(this.table.getName())) {
                qualifier = "[" + QuoteHelper.quote(this.table.getName(), "[", "]") + "].";
            }
            values = dataValues.get(j);
            for (i = 0; i < resultSet.getColumnCount(); ++i) {
                Object obj = values[i];
                if (i > 0) {
                    sbSql.append(" AND ");
                }
                sbSql.append(qualifier);
                sbSql.append("[").append(QuoteHelper.quote(columnInfo[i].getColumnAlias(), "[", "]")).append("]");
                // A null key cannot match with =, so IS NULL is written and no parameter is
                // consumed.
                if (obj == null) {
                    sbSql.append(" IS NULL");
                    continue;
                }
                String paramName = Integer.valueOf(num++).toString();
                QueryParameter parameter = new QueryParameter(paramName, columnInfo[i].getDataType(), obj);
                execParameters.add(parameter);
                sbSql.append("=").append("@" + paramName);
            }
            String rowSql = sbSql.toString();
            result = null;
            Exception rowEx = null;
            try {
                result = this.executeParsed(SqlParser.Parse(rowSql), execParameters);
                updatedRows = result.getRowsAffected();
                // A negative affected count from the data source adds nothing to the total.
                rowsAffected += updatedRows < 0 ? 0 : updatedRows;
            }
            catch (Exception e) {
                rowEx = e;
                if (ex == null) {
                    ex = rowEx;
                }
            }
            finally {
                if (result != null) {
                    result.close();
                }
            }
            BatchContext context = this.connection.getBatchContext();
            Vector<String> resultValues = new Vector<String>();
            // Each row adds a result entry: a success flag, an error code and message on failure,
            // an empty slot and the affected count, then one value per further batch context
            // column.
            if (rowEx == null) {
                resultValues.add("true");
                resultValues.add(null);
                resultValues.add(null);
                resultValues.add(null);
                resultValues.add(StringUtils.toText(updatedRows));
            } else {
                resultValues.add("false");
                resultValues.add(rowEx instanceof CodedException ? ErrorFactory.getErrorCode((CodedException)rowEx) : null);
                resultValues.add(ErrorFactory.errorMessage((ErrorRecord)null, rowEx));
                resultValues.add(null);
                resultValues.add(StringUtils.toText(updatedRows));
            }
            List<ColumnInfo> contextCols = context.getColumns();
            int k = resultValues.size();
            while (k < contextCols.size()) {
                String actualValue = null;
                // Further columns are filled only after a successful update, from the first row of
                // the last query results, matched to fetch columns by name; otherwise they stay
                // null.
                if (updatedRows > 0 && columnInfo != null && columnInfo.length > 0) {
                    List<ResultRow> resultRows = this.connection.getQueryContext().getLastResults();
                    if (resultRows != null && resultRows.size() > 0) {
                        ResultRow resultRow = resultRows.get(0);
                        for (int ordinal = 0; ordinal < columnInfo.length; ++ordinal) {
                            if (!StringUtils.equalsIgnoreCase(columnInfo[ordinal].getColumnName(), contextCols.get(k).getColumnName())) continue;
                            actualValue = resultRow.getValue(columnInfo[ordinal].getColumnName());
                            break;
                        }
                    }
                }
                resultValues.add(actualValue);
                ++k;
            }
            context.addResult(BatchContext.RESULT_INFO, resultValues);
        }
        // The query context is closed after all rows and before any stored failure is thrown, so
        // it is closed on either outcome.
        this.connection.getQueryContext().close();
        if (ex != null) {
            throw ex;
        }
        return new EmptyResultFactory(this.connection, null).setRowsAffected(rowsAffected).build();
    }

    /**
     * Rewrites each row-dependent SET value as a numbered parameter and runs one UPDATE per
     * fetched row. The first fetched values bind the SET parameters and the rest form the key
     * WHERE clause. Unlike executeRowByRow, the first failure stops the loop and propagates.
     */
    private IResultSet executeBatchUpdate(IResultSet result, List<Object> cachedRow) throws Exception {
        Object matchedInfo;
        ColumnInfo[] infos = this.connection.getColumns(this.table.getCatalog(), this.table.getSchema(), this.table.getName());
        ColumnInfo[] key = this.extractKeys(infos);
        SqlCollection<SqlColumn> updateColumns = this.getParser().getStatement().getColumns();
        if (!this.connection.getBooleanOption(DbOptions.AllowUpdateKeys, false)) {
            int size = updateColumns.size();
            updateColumns = this.excludeKeyColumns(updateColumns, key);
            if (this.getParser().getStatementType() == StatementType.UPDATE && (updateColumns == null || size != updateColumns.size())) {
                throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "Unable to update the key column, the data source does not allow it to be updated.");
            }
        }
        ColumnInfoList infoList = new ColumnInfoList(infos);
        ColumnInfoList columnInfos = new ColumnInfoList();
        int num = this.parameters.size() + 1;
        SqlCollection<SqlColumn> newColumns = new SqlCollection<SqlColumn>();
        // column references in SET become parameters bound from each fetched row
        for (int i = 0; i < updateColumns.size(); ++i) {
            SqlColumn col = updateColumns.get(i);
            if (isRowValue(col.getValueExpr())) {
                SqlValueExpression expr = new SqlValueExpression("@" + num, null);
                ++num;
                SqlGeneralColumn column = new SqlGeneralColumn(col.getTable(), col.getColumnName(), col.getAlias(), expr, col.hasAlias());
                newColumns.add(column);
                // The target column must exist in the table metadata, since its data type is
                // needed to bind the parameter.
                int iCol = infoList.findColumnIndex(col.getColumnName(), col.getColumnName());
                if (iCol == -1) {
                    throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "The column [{0}] does not exist.", new Object[]{col.getColumnName()});
                }
                matchedInfo = infoList.get(iCol);
                columnInfos.add((ColumnInfo)matchedInfo);
                continue;
            }
            newColumns.add(col);
        }
        SqlBuilder builder = SqlBuilder.createBuilder();
        // A fresh UPDATE without criteria is built, so only the per-row key clause appended below
        // restricts it.
        SqlUpdateStatement stmt = new SqlUpdateStatement(null);
        stmt.setTable(this.table);
        stmt.setColumns(newColumns);
        String updateSql = builder.build(stmt);
        // columnInfos now lists the parameterised SET columns and then the keys, which mirrors the
        // column order of the fetch built by executeParameterized.
        for (int i = 0; i < key.length; ++i) {
            columnInfos.add(key[i]);
        }
        int rowsAffected = 0;
        ArrayList<Object[]> dataValues = new ArrayList<Object[]>();
        if (cachedRow != null && cachedRow.size() > 0) {
            dataValues.add(cachedRow.toArray());
        }
        while (result.next()) {
            Object[] values = new Object[result.getMetadata().length];
            for (int i = 0; i < result.getMetadata().length; ++i) {
                values[i] = result.getValue(i);
            }
            dataValues.add(values);
        }
        for (int row = 0; row < dataValues.size(); ++row) {
            StringBuilder sbSql = new StringBuilder(updateSql).append(" WHERE ");
            QueryParameterCollection execParameters = new QueryParameterCollection();
            int paramNum = this.parameters.size() + 1;
            // keyCount is the number of SET parameters made above, that is, how many leading
            // fetched values bind SET parameters rather than keys.
            int keyCount = num - this.parameters.size() - 1;
            for (QueryParameter queryParam : this.parameters) {
                execParameters.add(queryParam);
            }
            Object[] rowValues = dataValues.get(row);
            int setIndex = 0;
            // SET parameters are numbered from the same start as above, so the Nth fetched value
            // binds @N after the statement's parameters; a null value is bound as a parameter, not
            // written as IS NULL.
            while (setIndex < keyCount) {
                Object obj = rowValues[setIndex];
                String paramName = Integer.valueOf(paramNum++).toString();
                QueryParameter parameter = new QueryParameter(paramName, columnInfos.get(setIndex).getDataType(), obj);
                execParameters.add(parameter);
                ++setIndex;
            }
            int keyIndex = setIndex;
            // The remaining fetched columns are keys, qualified by their metadata table name when
            // present. Continuing the example with fetched (10, 42), the text ends WHERE
            // [T].[Id]=@3, with @2 = 10 and @3 = 42.
            while (keyIndex < result.getColumnCount()) {
                Object obj = rowValues[keyIndex];
                if (keyIndex > setIndex) {
                    sbSql.append(" AND ");
                }
                if (!StringUtils.isEmpty(columnInfos.get(keyIndex).getTableName())) {
                    sbSql.append("[").append(QuoteHelper.quote(columnInfos.get(keyIndex).getTableName(), "[", "]")).append("].");
                }
                sbSql.append("[").append(QuoteHelper.quote(columnInfos.get(keyIndex).getColumnName(), "[", "]")).append("]");
                if (obj == null) {
                    sbSql.append(" IS NULL");
                } else {
                    String paramName = Integer.valueOf(paramNum++).toString();
                    QueryParameter parameter = new QueryParameter(paramName, columnInfos.get(keyIndex).getDataType(), obj);
                    execParameters.add(parameter);
                    sbSql.append("=").append("@" + paramName);
                }
                ++keyIndex;
            }
            String rowSql = sbSql.toString();
            IResultSet rowRs = null;
            try {
                rowRs = this.executeParsed(SqlParser.Parse(rowSql), execParameters);
                rowsAffected += rowRs.getRowsAffected();
            }
            finally {
                if (rowRs != null) {
                    rowRs.close();
                }
            }
        }
        return new EmptyResultFactory(this.connection, null).setRowsAffected(rowsAffected).build();
    }

    /**
     * Pairs a parsed fetch statement with the parameter collection to execute it with, so
     * updateCache can return the subquery form with its own reduced parameters.
     */
    class ParsedQuery {
        private SqlParser parser;
        private QueryParameterCollection parameters;

        public ParsedQuery(SqlParser parser, QueryParameterCollection parameters) {
            this.parser = parser;
            this.parameters = parameters;
        }

        public SqlParser getParser() {
            return this.parser;
        }

        public QueryParameterCollection getParameters() {
            return this.parameters;
        }
    }
}

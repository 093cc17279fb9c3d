/*
 * Evaluates an IN or IS [NOT] DISTINCT FROM condition whose right side is a subquery. It reads the
 * subquery's single result column into a DistinctValueSet, then renders those values as SQL text
 * or as rows of string literals for the outer query. Reading can be split into pages: when a read
 * stops before the result set ends, the open result set is kept in pageResult, and the next read
 * continues from it instead of running the subquery again. resultsFetched and pageExhausted decide
 * through needsFetch whether a new fetch is needed, and resetPage, closePage and release clear
 * that state. The nested LimitPushdown copies the outer LIMIT into a same-table IN sub-select.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

public class InSubQueryFilter extends SubQueryFilter {
    /**
     * Rows read per call once fetching is disabled; -2 means take it from the first page, and zero
     * or less means no cap.
     */
    private int rowLimit;
    private boolean fetchEnabled;
    private IResultSet pageResult;
    private boolean resultsFetched;
    private boolean pageExhausted;
    /**
     * Values that addValue accepted, kept in the order they were read, filled only when
     * tableNativeOrder is set.
     */
    private List<EvaluatorValue>  collectedKeys = new ArrayList<EvaluatorValue>();
    private boolean tableNativeOrder;
    /**
     * True for the DISTINCT FROM comparisons, where NULL is a value that can match, so NULL rows
     * are kept as values.
     */
    private boolean nullMatchable;
    /**
     * Batch size from the session's execution tip for this condition, or -1 when there is none.
     */
    private int fixedLimit;
    private final LimitPushdown pushdown;

    InSubQueryFilter(List<SubQueryParameter> path, SqlSubQueryExpression subQuery, String str, ComparisonCriteria condition,
                     boolean isNegative, ExtendedDataAccess parentSource, EvaluatorContext bootstrap, LimitPushdown pushdown)
    {
        super(path, subQuery, str, condition, isNegative, parentSource, bootstrap);
        this.fixedLimit = -1;
        this.pushdown = pushdown;
        // The filter is registered under an alias only when every counted column of the condition
        // shares that one alias.
        String alias = this.commonAlias(condition);
        if (alias != null) {
            bootstrap.addSubQuery(alias, subQuery, this);
        }
        // If this is -2, updateRowLimit replaces it on the first read.
        this.rowLimit = parentSource.getExecOptions().getPageSize();
        this.fixedLimit = this.extractFixedLimit(condition);
        this.fetchEnabled = true;
        final ComparisonType comparisonType = condition.getComparisonType();
        this.nullMatchable = (comparisonType.equals(ComparisonType.DISTINCT_FROM) || comparisonType.equals(ComparisonType.NOT_DISTINCT_FROM));
    }

    // Returns the alias shared by all relevant columns of the condition, or null if they differ.
    private String commonAlias(final ConditionHolder holder) {
        if (holder == null) {
            return null;
        }
        final List<ColumnReference> subQueryColumns = QueryPlanBuilder.collectColumnItems(holder);
        if (subQueryColumns.size() == 0) {
            return null;
        }
        String s = null;
        for (final ColumnReference columnReference : subQueryColumns) {
            if (columnReference.isIgnored()) {
                continue;
            }
            if (s == null) {
                s = columnReference.getColumn().getAlias();
                continue;
            }
            // Aliases compare without case, so "a" and "A" give "a" while "a" and "b" give null;
            // if every column is ignored the result is null too.
            if (!StringUtil.equalsIgnoreCase(s, columnReference.getColumn().getAlias())) {
                return null;
            }
        }
        return s;
    }

    private int extractFixedLimit(final ConditionHolder holder) {
        Object value = null;
        if (holder instanceof ComparisonCriteria) {
            // Only a comparison condition can carry an execution tip; any other holder leaves the
            // result at -1.
            value = getEvaluatorContext().getSession().getExecutionTip(((ComparisonCriteria)holder).getCondition());
        }
        int n = -1;
        // A tip counts only when it is a LookupResult with a positive batch size.
        if (value instanceof LookupResult && ((LookupResult)value).getBatchSize() > 0) {
            n = ((LookupResult)value).getBatchSize();
        }
        return n;
    }

    private boolean updateRowLimit(final IResultSet ins) throws Exception {
        // -2 means the limit is taken from the size of the first page
        if (this.rowLimit == -2) {
            final int countPageRows = countPageRows(ins);
            if (countPageRows <= 0) {
                this.rowLimit = -1;
            }
            else {
                // The limit is the larger of the first page's row count and fixedLimit: a 50-row
                // page with fixedLimit 100 gives 100, a 200-row page gives 200, and an empty page
                // gives -1, meaning no cap.
                this.rowLimit = ((countPageRows < this.fixedLimit) ? this.fixedLimit : countPageRows);
            }
        }
        // Always true, so whether beginRead succeeds depends only on the first row existing.
        return true;
    }

    protected boolean isNullMatchable() {
        return this.nullMatchable;
    }

    protected LimitPushdown getPushdown() {
        return this.pushdown;
    }

    @Override
    public void prepare(final EvaluatorContext options) throws Exception {
        super.prepare(options);
    }

    @Override
    protected TableColumnReference createSubQuery(final SqlSubQueryExpression subQuery, final String str, final ConditionHolder cm, final boolean invert, final ExtendedDataAccess source, final EvaluatorContext bootstrap) {
        return new InSubQueryFilter(getPath(), subQuery, str, (ComparisonCriteria)cm, invert, source, bootstrap, this.pushdown);
    }

    @Override
    protected boolean hasExpectedColumns(final IResultSet ins) throws Exception {
        return ins.getColumnCount() == 1;
    }

    @Override
    protected boolean needsFetch(final boolean fValue) {
        // A fetch is requested only when the caller asks for one and this filter has neither
        // fetched since the last reset nor drained its last result.
        return fValue && !this.resultsFetched && !this.pageExhausted;
    }

    @Override
    protected DataStore buildQuery(SqlQueryStatement stmt, final SubQueryBinding resultCallback) throws Exception {
        final DataStore ds = super.buildQuery(stmt, resultCallback);
        // Pushdown is tried on every subquery built here; LimitPushdown itself decides whether it
        // applies.
        this.pushdown.pushLimit(ds);
        final String contextVariableValue = this.getEvaluatorContext().getStatement().getContextVariableValue("TableWithNativeOrderForSlicingKeys");
        if (StringUtil.isNullOrEmpty(contextVariableValue)) {
            return ds;
        }
        final SqlTable table = ds.getQuery().getQuery().getStatement().getTable();
        if (table == null) {
            return ds;
        }
        // When the context variable names this subquery's table by full name, ignoring case, keys
        // are later emitted in read order instead of set order.
        this.tableNativeOrder = StringUtil.equalsIgnoreCase(contextVariableValue, table.getFullName());
        return ds;
    }

    @Override
    protected IResultSet openResultSet(final boolean b, final int n) throws Exception {
        // A pending page is returned as is, so reading continues on the open cursor instead of
        // running the subquery again.
        if (this.pageResult != null) {
            return this.pageResult;
        }
        return super.openResultSet(b, n);
    }

    protected boolean beginRead(final IResultSet set) throws Exception {
        try {
            // A continued page already sits on an unread row left by the previous read, so next()
            // is called only on a fresh result set, and only then is a -2 limit resolved.
            return this.pageResult != null || (set.next() && this.updateRowLimit(set));
        }
        finally {
            // The context adjusts the limit every time a read starts, even when next() throws.
            this.rowLimit = this.getEvaluatorContext().adjustRowLimit(this.rowLimit);
        }
    }

    protected boolean hasMoreRows(final int rowsRead) {
        // While fetching is enabled the count never stops the loop; otherwise a limit of 100 reads
        // at most 100 rows per call, and a limit of zero or less reads to the end.
        return this.fetchEnabled || this.rowLimit <= 0 || rowsRead < this.rowLimit;
    }

    protected void setPage(final boolean b, final IResultSet pageResult) {
        // This is computed from the previous pageResult, so it is true only when a read that did
        // not continue a page reached the end.
        this.pageExhausted = (this.pageResult == null && !b);
        // A true b means a row is still unread, so the result set is kept for the next call;
        // otherwise it is dropped.
        this.pageResult = (b ? pageResult : null);
        this.resultsFetched = true;
    }

    @Override
    protected EvaluatorValue readValues(final IResultSet ins) throws Exception {

        if (ins == null) {
            return null;
        }
        // The first column's type is used for every value; hasExpectedColumns requires exactly one
        // column.
        final int dataType = ins.getMetadata()[0].getDataType();
        final DistinctValueSet values = new DistinctValueSet(dataType, getSource());
        int n = 0;
        boolean b = this.beginRead(ins);
        while (b && this.hasMoreRows(n)) {
            ++n;
            final Object value = ins.getValue(0);
            // Null rows become values only for the DISTINCT FROM comparisons; under IN they are
            // only recorded through addNull.
            if (value != null || this.isNullMatchable()) {
                final PlainEvaluatorValue entity = new PlainEvaluatorValue(value, dataType);
                // Only values for which addValue returns true are queued in collectedKeys.
                if (values.addValue(entity) && this.tableNativeOrder) {
                    this.collectedKeys.add(entity);
                }
            } else {
                values.addNull();
            }
            b = ins.next();
        }
        // The result of the last next() tells setPage whether rows remain.
        this.setPage(b, ins);
        return values;
    }

    @Override
    public boolean hasPendingResult() {
        return this.pageResult != null;
    }

    public boolean resetPage(final boolean closePageResult) {
        // Clearing resultsFetched lets needsFetch request a fetch again.
        this.resultsFetched = false;
        // True drops the pending page and reports true; otherwise the result tells whether a page
        // is still pending.
        if (closePageResult) {
            this.pageResult = null;
            return true;
        }
        return this.hasPendingResult();
    }

    public String toInClause(final boolean onlyMap) throws Exception {
        return this.buildInClause(onlyMap);
    }

    public List<List<SqlExpression>> takeKeyValues(final boolean o) throws Exception {
        try {
            final DistinctValueSet keyValues = (DistinctValueSet) this.getValues(o);
            if (keyValues != null && keyValues.size() != 0) {
                return this.buildQueryValues(keyValues);
            }
            return null;
        }
        finally {
            // The ordered keys are cleared whether or not values were produced, so the next batch
            // starts empty.
            this.collectedKeys.clear();
        }
    }

    protected List<List<SqlExpression>> buildQueryValues(final EvaluatorValue values) throws Exception {
        final List<List<SqlExpression>> list = new ArrayList<List<SqlExpression>>();
        final DistinctValueSet keyValues = (DistinctValueSet)values;
        // With native order the read-order list replaces the set's keys, so the emitted rows
        // follow the table's own order.
        for (final EvaluatorValue obj : this.tableNativeOrder ? this.collectedKeys : keyValues.keySet()) {
            if (!obj.isNull() || this.isNullMatchable()) {
                final String convertToString = this.getEvaluatorContext().getCache(false).convertToString(obj.getValue());
                final List<SqlExpression> list2 = new ArrayList<SqlExpression>();
                // Each value becomes a one-element row holding a string literal, whatever the
                // column's type.
                list2.add(new SqlValueExpression(new SqlValue(SqlValueType.STRING, convertToString)));
                list.add(list2);
            }
        }
        return list;
    }

    protected String buildInClause(final boolean saveKeyValues) throws Exception {
        final DistinctValueSet keyValues = (DistinctValueSet)this.getValues(saveKeyValues);
        if (keyValues == null || keyValues.size() == 0) {
            return null;
        }
        final ComparisonType comparisonType = ((ComparisonCriteria)this.getCondition()).getComparisonType();
        // IN stays IN, NOT_DISTINCT_FROM gives IS NOT DISTINCT FROM, and any other type falls back
        // to IS DISTINCT FROM.
        String s = comparisonType.equals(ComparisonType.IN) ? "IN (" : (comparisonType.equals(ComparisonType.NOT_DISTINCT_FROM) ? "IS NOT DISTINCT FROM (" : "IS DISTINCT FROM (");
        final StringBuilder sb = new StringBuilder();
        sb.append(s);
        boolean b = false;
        for (final EvaluatorValue obj : keyValues.keySet()) {
            if (b) {
                sb.append(", ");
            }
            if (!obj.isNull()) {
                final String convertToString = this.getEvaluatorContext().getCache(false).convertToString(obj.getValue());
                if (convertToString != null) {
                    // Embedded quotes are doubled, so the values x and it's produce IN ('x',
                    // 'it''s').
                    sb.append("'").append(convertToString.replace("'", "''")).append("'");
                }
                b = true;
            }
            else {
                if (this.isNullMatchable()) {
                    sb.append("NULL");
                    b = true;
                }
            }
        }
        final boolean appendParenthesis = b;
        // When no value was written, as with a set of only NULLs under IN, null is returned
        // instead of empty parentheses.
        if (!appendParenthesis) {
            return null;
        }
        sb.append(")");
        s = sb.toString();
        return s;
    }

    @Override
    public boolean references(final Object o) {
        // Matches by identity either the expression itself or the query inside a subquery
        // expression.
        return this.getExpression() == o || (this.getExpression() instanceof SqlSubQueryExpression && ((SqlSubQueryExpression)this.getExpression()).getQuery() == o);
    }

    public void enableFetch() {
        this.fetchEnabled = true;
    }

    public void disableFetch() {
        // With fetching off, hasMoreRows applies rowLimit, so each read stops after one page.
        this.fetchEnabled = false;
    }

    @Override
    public void release() throws Exception {
        // While a page is pending nothing is reset, so the next read can resume from it.
        if (this.pageResult != null) {
            return;
        }
        // the next use runs the query again (a correlated one does for each outer row)
        this.resultsFetched = false;
        this.pageExhausted = false;
        super.release();
    }

    public void closePage() throws Exception {
        if (this.pageResult != null) {
            // Errors from closing are ignored so the filter state is still reset.
            try {
                this.pageResult.close();
            }
            catch (Exception ex) {}
            // pageResult is cleared first so release does not return early and the fetch flags
            // reset.
            this.pageResult = null;
        }
        this.release();
    }

    public static int countPageRows(final IResultSet set) throws Exception {
        // A PagedResultSet reports its own page size and a ResultSetBase wrapping one is
        // unwrapped; other IPageResult sets report their rows in page, and anything else counts as
        // 0.
        if (set instanceof PagedResultSet) {
            return ((PagedResultSet)set).getPageRowCount();
        }
        if (!(set instanceof IPageResult)) {
            return 0;
        }
        if (set instanceof ResultSetBase) {
            if (((ResultSetBase)set).getInnerRS() instanceof PagedResultSet) {
                return countPageRows(((ResultSetBase)set).getInnerRS());
            }
        }
        return ((IPageResult)set).getRowsInPage();
    }

    // Pushes the outer query's LIMIT into an IN sub-select over the same table when that is safe.
    public static class LimitPushdown
    {
        /**
         * The outer query's select, whose limit, ordering and table are compared against each
         * subquery.
         */
        private SqlQueryStatement select;
        private IDataConnection connection;
        private List<SqlTable> tables;
        /**
         * Column metadata fetched on first need and reused for later checks.
         */
        private ColumnInfo[] columnInfos;

        public LimitPushdown(final IDataStatement statement, final List<SqlTable> tables) {
            this.select = statement.getQuery().getQuery().getSelect();
            this.connection = statement.getConnection();
            this.tables = tables;
        }

        private boolean hasNonKeyColumn(final SqlExpression sqlExpression, final boolean fromSubQueryStmt) throws Exception {
            // Column references are checked for key status only when fromSubQueryStmt is set;
            // otherwise a bare column passes by falling through to false.
            if (sqlExpression instanceof SqlGeneralColumn && fromSubQueryStmt) {
                SqlTable table = ((SqlGeneralColumn)sqlExpression).getTable();
                if (table == null) {
                    // An unqualified column resolves to the only table; with several tables it
                    // cannot be resolved and counts as non-key.
                    if (this.tables.size() != 1) {
                        return true;
                    }
                    table = this.tables.get(0);
                }
                if (this.columnInfos == null) {
                    this.columnInfos = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
                    // Missing column metadata counts as non-key.
                    if (this.columnInfos == null) {
                        return true;
                    }
                }
                for (final ColumnInfo columnInfo : this.columnInfos) {
                    // A match needs the key flag plus the same table and column name, compared
                    // without case.
                    if (columnInfo.getIsKey() && StringUtil.equalsIgnoreCase(columnInfo.getTableName(), table.getName()) && StringUtil.equalsIgnoreCase(columnInfo.getColumnName(), ((SqlGeneralColumn)sqlExpression).getColumnName())) {
                        return false;
                    }
                }
                return true;
            }
            else {
                if (sqlExpression instanceof SqlExpressionList) {
                    final SqlExpression[] exprList = ((SqlExpressionList)sqlExpression).getExprList();
                    for (int length = exprList.length, i = 0; i < length; ++i) {
                        if (this.hasNonKeyColumn(exprList[i], fromSubQueryStmt)) {
                            return true;
                        }
                    }
                }
                else if (sqlExpression instanceof SqlOperationExpression) {
                    return this.hasNonKeyColumn(((SqlOperationExpression)sqlExpression).getLeft(), fromSubQueryStmt) || this.hasNonKeyColumn(((SqlOperationExpression)sqlExpression).getRight(), fromSubQueryStmt);
                }
                else if (sqlExpression instanceof SqlFormulaColumn) {
                    // Reserved function names fail at once; other functions are checked through
                    // their arguments.
                    if (SelectResolver.isReservedName(((SqlFormulaColumn)sqlExpression).getColumnName())) {
                        return true;
                    }
                    for (final SqlExpression expression : ((SqlFormulaColumn)sqlExpression).getParameters()) {
                        if (this.hasNonKeyColumn(expression, fromSubQueryStmt)) {
                            return true;
                        }
                    }
                }
                else if (sqlExpression instanceof SqlCondition) {
                    return this.hasNonKeyColumn(((SqlCondition)sqlExpression).getLeft(), fromSubQueryStmt) || this.hasNonKeyColumn(((SqlCondition)sqlExpression).getRight(), fromSubQueryStmt);
                }
                else if (sqlExpression instanceof SqlCriteria) {
                    return this.hasNonKeyColumn(((SqlCriteria)sqlExpression).getLeft(), fromSubQueryStmt) || this.hasNonKeyColumn(((SqlCriteria)sqlExpression).getRight(), fromSubQueryStmt);
                }
                // Any other expression, such as a literal, references no column and passes.
                return false;
            }
        }

        private boolean isPushable(final SqlQueryStatement select, final boolean fromSubQueryStmt) throws Exception {
            if (select != null && select instanceof SqlSelectStatement) {
                // Pushdown needs a plain select on exactly one table with no join, cross apply,
                // GROUP BY or HAVING, whose selected columns pass hasNonKeyColumn.
                if (select.isJoinQuery() || select.isCrossApply()) {
                    return false;
                }
                if (select.getGroupBy() != null && !select.getGroupBy().isEmpty()) {
                    return false;
                }
                if (((SqlSelectStatement)select).getHavingClause() != null) {
                    return false;
                }
                for (final SqlColumn sqlColumn : select.getColumns()) {
                    if (this.hasNonKeyColumn(sqlColumn, fromSubQueryStmt)) {
                        return false;
                    }
                }
                for (final SqlOrderSpec sqlOrderSpec : select.getOrderBy()) {
                    // ORDER BY expressions are checked with false, so only reserved functions
                    // there block pushdown.
                    if (this.hasNonKeyColumn(sqlOrderSpec.getExpr(), false)) {
                        return false;
                    }
                }
                final SqlCollection tables = ((SqlSelectStatement)select).getTables();
                return tables != null && tables.size() == 1;
            }
            return false;
        }

        public void pushLimit(final DataStore dataStore) throws Exception {
            final SqlQueryStatement select = dataStore.getQuery().getQuery().getSelect();
            // Nothing is pushed when the subquery already has a limit or offset, or the outer
            // query has none.
            if (select == null || select.getLimitExpr() != null || select.getOffsetExpr() != null || this.select.getLimitExpr() == null) {
                return;
            }
            // An outer query with ORDER BY is left alone.
            if (!this.select.getOrderBy().isEmpty()) {
                return;
            }
            if (!this.isPushable(this.select, false) || !this.isPushable(select, true)) {
                return;
            }
            // Both statements must read the same table, matched by name and schema without case.
            if (!StringUtil.equalsIgnoreCase(this.select.getTable().getName(), select.getTable().getName()) || !StringUtil.equalsIgnoreCase(this.select.getTable().getSchema(), select.getTable().getSchema())) {
                return;
            }
            SqlConditionNode condition = this.select.getCriteria();
            if (condition == null) {
                return;
            }
            // Only a WHERE that is itself an IN whose right side is this very subquery qualifies;
            // a compound condition does not.
            if (condition instanceof SqlConditionInSelect && ((SqlConditionInSelect)condition).getRightQuery() == select) {
                if (this.hasNonKeyColumn(((SqlConditionInSelect)condition).getLeft(), true)) {
                    return;
                }
                int limit = this.select.getLimit();
                // A negative limit is left alone.
                if (limit < 0) {
                    return;
                }
                final int offset = this.select.getOffset();
                if (offset > 0) {
                    // The offset is added so the subquery returns enough keys: an outer LIMIT 10
                    // OFFSET 5 gives LIMIT 15 inside.
                    limit += offset;
                }
                select.setLimitExpr(new SqlValueExpression(new SqlValue(SqlValueType.NUMBER, String.valueOf(limit))));
            }
        }
    }
}

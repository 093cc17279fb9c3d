/*
 * Base for strategies that build a substitute SQL statement for the part of a query that a
 * QueryPushdownAnalyzer examined. forNode picks the subclass from the analyzer's lowest rank.
 * getStatement builds the statement once through the subclass's buildStatement and caches it. The
 * static helpers resolve functions, wrap a select as a nested query and collect columns that may
 * be pushed down. Generated aliases come from one counter shared by all instances.
 */
package IxriRo;

import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.Hashtable;
import java.util.List;

public abstract class PushdownStrategy {
    private final QueryPushdownAnalyzer planHost;
    /**
     * Set by the first non-null build. A null result is not cached, so buildStatement runs again
     * on the next call.
     */
    private SqlQueryStatement cachedStatement;
    /**
     * Shared by every strategy; it starts at 1000 and is incremented without locking.
     */
    private static int aliasCounter = 1000;
    public static final String mockPrefix = "HPC0123456789";

    public PushdownStrategy(QueryPushdownAnalyzer planHost) {
        this.planHost = planHost;
    }

    public SqlQueryStatement getStatement(DataStore dataStore) throws Exception {
        if (this.cachedStatement == null)
            this.cachedStatement = createStatement(dataStore);
        return this.cachedStatement;
    }

    private SqlQueryStatement createStatement(DataStore dataStore) throws Exception {
        SqlQueryStatement statement = buildStatement(this.planHost, dataStore);
        if (statement != null) {
            ExecModel.tracerFor(dataStore).log("Mocking statement created by " + this + " : " + statement, LogLevel.COMMENTS);
        }
        return statement;
    }

    protected abstract SqlQueryStatement buildStatement(QueryPushdownAnalyzer analyzer, DataStore dataStore)
            throws Exception;

    public boolean isSupported() {
        return false;
    }

    protected static IFunction resolveFunction(SqlFormulaColumn c, QueryPushdownAnalyzer analyzer)
            throws Exception {
        IFunctionResolver functionResolver = getFunctionResolver(analyzer);
        return functionResolver.resolveFunction(c, false);
    }

    protected static IFunctionResolver getFunctionResolver(QueryPushdownAnalyzer analyzer) {
        SqlStatement statement = analyzer.getStatement();
        // The resolver is the one the analyzer's settings give for the analyzer's own statement.
        IFunctionResolver functionResolver = analyzer.getSettings().getFunctionResolver(statement);
        return functionResolver;
    }

    static SqlSelectStatement wrapAsNestedQuery(SqlSelectStatement tran, String alias, SqlExpression sqlExpression) {
        return wrapAsNestedQuery(tran, alias, sqlExpression, new SqlCollection<SqlColumn>());
    }

    static SqlSelectStatement wrapAsNestedQuery(SqlSelectStatement tran, String alias, SqlExpression sqlExpression, SqlCollection<SqlColumn> sel) {
        // Builds a select of the alias wildcard plus the columns in sel, over tran aliased as
        // alias, with sqlExpression as the limit. The wildcard is inserted at index 0 of sel, so
        // the caller's collection is changed before it is passed to setColumns.
        SqlTable table = SqlTable.createNestedQueryBuilder(tran).setAlias(alias).build();
        // The wildcard gets a clone of the table, so it does not share that object with the FROM
        // clause.
        sel.add(0, new SqlWildcardColumn((SqlTable) table.clone()));

        // The outer select reuses the inner statement's dialect processor.
        SqlSelectStatement statement1 = new SqlSelectStatement(tran.getDialectProcessor());
        statement1.setColumns(sel);
        statement1.setTable(table);
        statement1.setLimitExpr(sqlExpression);
        return statement1;
    }

    protected static boolean collectPushableColumns(SqlExpression sqlExpr, List<Object> pushdownNodes, SqlCollection<SqlColumn> pushdownColumns, QueryPushdownAnalyzer analyzer, boolean nested)
            throws Exception {
        // Literals and subqueries never yield columns and are reported as not pushable.
        if (((sqlExpr instanceof SqlValueExpression)) || ((sqlExpr instanceof SqlSubQueryExpression))) {
            return false;
        }
        boolean pushable = true;
        // With nested set, the expression fails if it sits at any nesting level inside one of the
        // pushdown nodes. A null list skips this check.
        if ((nested) && (pushdownNodes != null)) {
            for (Object pushdownNode : pushdownNodes) {
                QueryPushdownAnalyzer.NestingLevel level = QueryPushdownAnalyzer.findNesting(sqlExpr, pushdownNode);
                if (level != QueryPushdownAnalyzer.NestingLevel.NotNested) {
                    pushable = false;
                    break;
                }
            }
        }
        // A formula is pushable only when its function resolves to a server-side one.
        if ((pushable) && ((sqlExpr instanceof SqlFormulaColumn))) {
            IFunction oFunction = resolveFunction((SqlFormulaColumn) sqlExpr, analyzer);
            if (!oFunction.isServerSideFunction()) {
                pushable = false;
            }
        }
        // A pushable column is collected as it is. Anything else has its children visited with
        // nested equal to !pushable, so after a non-pushable parent every child is checked against
        // pushdownNodes. Example: FLOOR(a) with a function that is not server-side is rejected,
        // and then a is visited with nested true and collected unless it sits inside a pushdown
        // node.
        if ((pushable) && ((sqlExpr instanceof SqlColumn))) {
            pushdownColumns.add((SqlColumn) sqlExpr);
        } else if ((sqlExpr instanceof SqlFormulaColumn)) {
            SqlFormulaColumn formulaColumn = (SqlFormulaColumn) sqlExpr;
            for (SqlExpression param : formulaColumn.getParameters()) {
                collectPushableColumns(param, pushdownNodes, pushdownColumns, analyzer, !pushable);
            }
        } else if ((sqlExpr instanceof SqlCondition)) {
            SqlCondition sqlCond = (SqlCondition) sqlExpr;
            collectPushableColumns(sqlCond.getLeft(), pushdownNodes, pushdownColumns, analyzer, !pushable);
            collectPushableColumns(sqlCond.getRight(), pushdownNodes, pushdownColumns, analyzer, !pushable);
        } else if ((sqlExpr instanceof SqlCriteria)) {
            SqlCriteria sqlCond = (SqlCriteria) sqlExpr;
            collectPushableColumns(sqlCond.getLeft(), pushdownNodes, pushdownColumns, analyzer, !pushable);
            collectPushableColumns(sqlCond.getRight(), pushdownNodes, pushdownColumns, analyzer, !pushable);
        } else if ((sqlExpr instanceof SqlConditionNot)) {
            SqlConditionNot sqlCond = (SqlConditionNot) sqlExpr;
            SqlExpression oCond = sqlCond.getCondition();
            collectPushableColumns(oCond, pushdownNodes, pushdownColumns, analyzer, !pushable);
        } else if ((sqlExpr instanceof SqlOperationExpression)) {
            SqlOperationExpression operation = (SqlOperationExpression) sqlExpr;
            collectPushableColumns(operation.getLeft(), pushdownNodes, pushdownColumns, analyzer, !pushable);
            collectPushableColumns(operation.getRight(), pushdownNodes, pushdownColumns, analyzer, !pushable);
        } else if ((sqlExpr instanceof SqlExpressionList)) {
            SqlExpressionList oList = (SqlExpressionList) sqlExpr;
            for (SqlExpression e : oList.getExprList()) {
                collectPushableColumns(e, pushdownNodes, pushdownColumns, analyzer, !pushable);
            }
        }
        // Only this node's result is returned; the children's results are dropped.
        return pushable;
    }

    public static PushdownStrategy forNode(QueryPushdownAnalyzer analyzer) {
        // Ranks without a case here fall through to a plain SelectRewriter.
        switch (analyzer.getMinRank()) {
            case NoTableSelectListItem:
                return new NestedQueryMocker(analyzer);
            case Where:
                return new WhereRewriter(analyzer);
            case Join:
                return new JoinRewriter(analyzer);
            case Grouping:
                return new GroupingRewriter(analyzer);
            case Having:
                return new BaseQueryRewriter(analyzer);
            case OrderBy:
                return new PartialOrderByPushdown(analyzer);
            case Offset:
                return new LimitOffsetRewriter(analyzer);
            case Limit:
                return new BaseSelectRewriter(analyzer);
            case SubSelect:
                return new SubSelectRewriter(analyzer);
            case Union:
                return new UnionRewriter(analyzer);
            case SelectListItem:
                return new SelectListItemRewriter(analyzer);
            case Full:
                return new FullQueryRewriter(analyzer);
        }
        return new SelectRewriter(analyzer);
    }

    public static String nextAlias(String prefix) {
        // Appends the shared counter, e.g. nextAlias("T") gives T1000 and then T1001.
        return prefix + aliasCounter++;
    }

    /**
     * An inner class, so each map belongs to an enclosing strategy instance. It is backed by a
     * Hashtable, which rejects null keys and values.
     */
    public class ExpressionColumnMap {
        private Hashtable<SqlExpression, SqlCollection<SqlColumn>> map;

        public ExpressionColumnMap() {
            this.map = new Hashtable<>();
        }

        public void put(SqlExpression expr, SqlCollection<SqlColumn> column) {
            this.map.put(expr, column);
        }

        public SqlCollection<SqlColumn> get(SqlColumn column) {
            // Looks up by the column itself, so only an expression put with that same key is
            // found. An absent key gives null.
            return this.map.containsKey(column) ? this.map.get(column) : null;
        }
    }
}

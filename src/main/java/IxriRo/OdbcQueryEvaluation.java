/*
 * Judges how much of a SELECT the ODBC side can run. canExecute resets the shared tracking state
 * under a lock, then walks the parsed statement's select list, DISTINCT columns, tables, joins,
 * WHERE, GROUP BY, ORDER BY and HAVING, recursing through checkStatement into unions, derived
 * tables and subqueries. A text-typed column (CHAR, VARCHAR, LONGVARCHAR, CLOB) in a DISTINCT
 * list, a join or WHERE condition, a grouping, an ordering or a HAVING clause turns the result
 * Partial, and the element is recorded under its OperationRank. Column types come from a table map
 * loaded through the connection once per statement level and kept on tableStack, and the verdict
 * is finally merged with an optional delegate's.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

public class OdbcQueryEvaluation implements IQueryEvaluation
{

    /**
     * Formula names matched case-insensitively by isAggregateColumn; only formulas with these
     * names get their parameters checked for text types, and all other formulas pass.
     */
    private static final String[] AGGREGATE_NAMES = {"COUNT", "COUNT_BIG", "COUNT_DISTINCT", "CASE"};

    /**
     * Optional second evaluator; when non-null it is consulted after this class's own walk, and a
     * Partial or None verdict from it is merged in.
     */
    private final IQueryEvaluation delegate;
    /**
     * Set only when setConnection receives a JdbcConnection; getTableInfo and getColumnInfo load
     * table maps through it.
     */
    private JdbcConnection connection;
    /**
     * Flat list of every flagged element, rebuilt by each canExecute call; unsupportedOperations
     * holds the same elements grouped by rank.
     */
    private List<Object> unsupportedElements;
    private Hashtable<OperationRank, List<Object>> unsupportedOperations;
    /**
     * Statement currently being walked; checkStatement swaps it in and restores the outer one, so
     * a column with no table falls back to the innermost statement's table.
     */
    private SqlQueryStatement statement;
    /**
     * Verdict for one canExecute call: it starts Complete, is set to Partial by any failed check,
     * and is then merged with the delegate's.
     */
    private EvaluationResult result;
    /**
     * Held for the whole of canExecute because all the fields above are per-call state that the
     * walk reads and writes.
     */
    private final Object lock = new Object();

    /**
     * One entry per open checkStatement level: null until that level's first type lookup, then the
     * table map loaded for that statement, looked up by lowercased table name.
     */
    private Stack<Hashtable<String, ColumnInfoList>> tableStack;

    public OdbcQueryEvaluation(IQueryEvaluation evaluation)
    {
        this.delegate = evaluation;
        tableStack = new Stack<>();
    }

    /**
     * The delegate receives the connection as well; a connection that is not a JdbcConnection
     * leaves the connection field unchanged.
     */
    public void setConnection(IDataConnection conn)
    {
        if (delegate != null)
        {
            delegate.setConnection(conn);
        }

        if (conn instanceof JdbcConnection)
        {
            this.connection = (JdbcConnection) conn;
        }
    }

    public IQueryEvaluationResult canExecute(SQLQuery command) throws Exception
    {
        // Wraps the query with the current connection so both overloads share the locked path
        // below.
        return canExecute(new StatementWrapper(connection, command));
    }

    public IQueryEvaluationResult canExecute(IDataStatement command) throws Exception
    {
        synchronized(lock)
        {
            SQLQuery query = command.getQuery();
            IQueryEvaluationResult result = null;

            // Fresh lists and a Complete verdict on every call, so findings from an earlier query
            // never carry into this one.
            unsupportedElements = new ArrayList<Object>();
            unsupportedOperations = new Hashtable<OperationRank, List<Object>>();

            this.result = new EvaluationResult(ResultInfo.Complete);

            // Only command type 1 is walked here; any other type goes straight to the delegate, or
            // is Complete when there is none.
            if (query.getCommandType() == 1)
            {
                SqlParser parser = query.getQuery();

                //check for overriding any select/join/where/etc. elements

                if (parser.getSelect() != null)
                    checkStatement(parser.getSelect());

                // The delegate is asked after the walk, so mergeResult can combine its findings
                // with the ones just recorded.
                if (delegate != null)
                {
                    result = delegate.canExecute(command);
                }

                // Runs even with no delegate (result null); that is how a Partial found by the
                // walk alone gets its lists attached.
                result = mergeResult(result);
            }
            else
            {
                result = delegate != null ? delegate.canExecute(command) : this.result;
            }

            return result;
        }
    }

    /**
     * Create/update/delete queries are not walked; without a delegate every such query is reported
     * Complete.
     */
    public IQueryEvaluationResult canExecuteCUD(SQLQuery query) throws Exception
    {
        if (delegate != null)
        {
            return delegate.canExecuteCUD(query);
        }
        else
        {
            return new EvaluationResult(ResultInfo.Complete);
        }
    }

    public IDataConnection getConnection()
    {
        return delegate.getConnection();
    }

    /**
     * If the delegate reports Partial or None, its elements and per-rank lists are added to ours
     * and its verdict is taken. A rank not seen yet takes the delegate's list object itself. The
     * lists are attached only when the result is Partial or None, so a Complete result carries none.
     */
    private IQueryEvaluationResult mergeResult(IQueryEvaluationResult result)
    {
        if (result != null && (result.getResultInfo() == ResultInfo.Partial || result.getResultInfo() == ResultInfo.None))
        {
            List elements = result.getUnsupportedElements();

            if (elements != null && elements.size() > 0)
            {
                unsupportedElements.addAll(elements);
            }

            Hashtable operations = result.getUnsupportedOperations();

            if (operations != null && operations.size() > 0)
            {
                for (Enumeration keys = operations.keys(); keys.hasMoreElements(); )
                {
                    OperationRank rank = (OperationRank) keys.nextElement();

                    if (unsupportedOperations.containsKey(rank))
                    {
                        unsupportedOperations.get(rank).addAll((Collection) operations.get(rank));
                    }
                    else
                    {
                        ((Hashtable) unsupportedOperations).put(rank, operations.get(rank));
                    }
                }
            }

            if (this.result.getResultInfo() != result.getResultInfo())
            {
                this.result.setResultInfo(result.getResultInfo());
            }
        }

        // A walk that flagged something also reaches Partial here when there is no delegate or the
        // delegate said Complete, so the lists are attached in those cases too.
        if (this.result.getResultInfo() == ResultInfo.Partial || this.result.getResultInfo() == ResultInfo.None)
        {
            this.result.setUnsupportedElements(unsupportedElements);
            this.result.setUnsupportedOperations(unsupportedOperations);
        }


        return this.result;
    }

    /**
     * Walks a nested statement in its own context. The statement is swapped in and a null
     * placeholder is pushed, so type lookups inside load the nested statement's table map. The
     * finally block pops and restores even when the walk throws, which keeps tableStack and
     * statement matched to the caller's level.
     */
    private void checkStatement(SqlQueryStatement select) throws Exception
    {
        SqlQueryStatement previous = this.statement;
        this.statement = select;

        tableStack.push(null);

        try
        {
            checkSelect(this.statement);
        }
        finally
        {
            tableStack.pop();
            this.statement = previous;
        }
    }

    private void checkSelect(SqlQueryStatement statement) throws Exception
    {
        // For a union, both sides are walked as separate levels first; then the union statement's
        // own columns, tables, joins and clauses are walked at this level as well.
        if (statement instanceof SqlSelectUnionStatement)
        {
            checkStatement(((SqlSelectUnionStatement) statement).getLeft());
            checkStatement(((SqlSelectUnionStatement) statement).getRight());
        }

        for (SqlColumn column : statement.getColumns())
        {
            if (!checkColumn(column))
            {
                result.setResultInfo(ResultInfo.Partial);

                addUnsupported(column, OperationRank.SelectListItem);
            }
        }
        if (statement.isDistinct())
        {
            //if a distinct is specified then each column has to be checked against its data type

            for (SqlColumn column : statement.getColumns())
            {
                // Under DISTINCT every select column must avoid text types; for example, SELECT
                // DISTINCT Notes with Notes a VARCHAR fails isColumnSupported and is recorded
                // under SelectListItem.
                if (!isColumnSupported(column))
                {
                    result.setResultInfo(ResultInfo.Partial);

                    addUnsupported(column, OperationRank.SelectListItem);
                }
            }
        }
        // A plain SELECT has a list of FROM tables; other statement kinds are checked through
        // their single table.
        if (statement instanceof SqlSelectStatement)
        {
            for (SqlTable table : ((SqlSelectStatement) statement).getTables())
            {
                if (!isTableSupported(table))
                {
                    result.setResultInfo(ResultInfo.Partial);

                    addUnsupported(table, OperationRank.SubSelect);
                }
            }
        }
        else
        {
            if (!isTableSupported(statement.getTable()))
            {
                result.setResultInfo(ResultInfo.Partial);

                addUnsupported(statement.getTable(), OperationRank.SubSelect);
            }
        }

        // Each join is judged by its condition alone, and a failing join is recorded under Join.
        SqlCollection joins = statement.getJoins();

        if (joins != null)
        {
            for (Object join : joins)
            {
                if (!isJoinSupported((SqlJoin) join))
                {
                    result.setResultInfo(ResultInfo.Partial);

                    addUnsupported(join, OperationRank.Join);
                }
            }
        }

        SqlConditionNode criteria = statement.getCriteria();

        // The whole WHERE tree is judged at once, so one text column anywhere in it records the
        // entire criteria under Where.
        if (criteria != null && !isExpressionSupported((SqlExpression) criteria))
        {
            result.setResultInfo(ResultInfo.Partial);

            addUnsupported(criteria, OperationRank.Where);
        }

        // Groupings and orderings are checked item by item, and only column items can fail.
        SqlCollection groupings = statement.getGroupBy();

        if (groupings != null)
        {
            for (Object group : groupings)
            {
                if (!isGroupingSupported((SqlExpression) group))
                {
                    result.setResultInfo(ResultInfo.Partial);

                    addUnsupported(group, OperationRank.Grouping);
                }
            }
        }

        SqlCollection order = statement.getOrderBy();

        if (order != null)
        {
            for (Object spec : order)
            {
                if (!isOrderSupported((SqlOrderSpec) spec))
                {
                    result.setResultInfo(ResultInfo.Partial);

                    addUnsupported(spec, OperationRank.OrderBy);
                }
            }
        }

		if (statement instanceof SqlSelectStatement)
		{
            if (((SqlSelectStatement) statement).getHavingClause() != null)
            {
                if (!isConditionSupported(((SqlSelectStatement) statement).getHavingClause()))
                {
                    result.setResultInfo(ResultInfo.Partial);

                    // With a null element the Having rank gets an entry, but nothing is added to
                    // either list.
                    addUnsupported(null, OperationRank.Having);
                }
            }
		}
	}


    /**
     * Returns false when a column brings in a text type: a general column whose looked-up type is
     * text, or an aggregate over such a column or over a wildcard whose table has any text column.
     * Columns with no known table or type, non-aggregate formulas and subquery columns return
     * true; a subquery column has its query walked instead, and that walk records its own
     * findings.
     */
    private boolean isColumnSupported(SqlColumn column) throws Exception
    {
        boolean retVal = true;

        if (column instanceof SqlFormulaColumn)
        {
            SqlFormulaColumn formula = (SqlFormulaColumn) column;

            if (isAggregateColumn(formula))
            {
                //grab the expression parameter as a wildcard or column and work with it accordingly
                for (SqlExpression expr : formula.getParameters())
                {
                    if (expr instanceof SqlWildcardColumn)
                    {
                        // COUNT(*) example: the table comes from the column or else the current
                        // statement, and if any of its columns is CHAR, VARCHAR, LONGVARCHAR or
                        // CLOB the answer is false at once.
                        SqlTable table = column.getTable();

                        if (table == null)
                        {
                            table = statement.getTable();
                        }

                        ColumnInfoList tableInfo = getTableInfo(table);

                        if (tableInfo != null)
                        {
                            for (int a = 0; a < tableInfo.getCount(); a++)
                            {
                                int dataType = tableInfo.getDataType(a);

                                if (isTextType(dataType))
                                {
                                    return false;
                                }
                            }
                        }
                    }
                    else if (expr instanceof SqlColumn)
                    {
                        // The first column parameter decides the result and ends the parameter
                        // scan; for example, COUNT(Notes) with Notes a VARCHAR gives false.
                        retVal = isColumnSupported((SqlColumn) expr);
                        break;
                    }
                }
            }
        }
        else if (column instanceof SqlSubQueryColumn)
        {
            SqlExpression expression = column.getExpr();

            //recursively check for more unsupported columns
            if (expression instanceof SqlSubQueryExpression)
                checkStatement(((SqlSubQueryExpression) expression).getQuery());

        }
        else if (column instanceof SqlGeneralColumn)
        {
            // A column whose table is missing from the map yields null and is treated as
            // supported.
            ColumnInfo info = getColumnInfo(column);

            if (info != null)
            {
                retVal = !isTextType(info.getDataType());
            }
        }

        return retVal;
    }


    private boolean checkColumn(SqlColumn column) throws Exception
    {
        if (column instanceof SqlGeneralColumn)
        {
            //general columns need no further check
        }
        else
        {
            // The boolean is not used; the call is made for the subquery walking that
            // isColumnSupported does, and true is returned for every column.
            isColumnSupported(column);
        }

        return true;
    }


    /**
     * A derived table's query is walked at its own level and records its findings there; the table
     * itself can then fail only through a nested join's condition, and any other table passes.
     */
    private boolean isTableSupported(SqlTable table) throws Exception
    {
        if (table != null)
        {
            if (table.getQuery() != null)
            {
                SqlQueryStatement tableStatement = table.getQuery();

                checkStatement(tableStatement);
            }

            // The join that attaches a nested-join table decides; one that no join attaches is
            // decided by its nested join's condition.
            if (table.getNestedJoin() != null)
            {
                return isJoinSupported(table.getJoin() != null ? table.getJoin() : table.getNestedJoin().getJoin());
            }
        }

        return true;
    }

    private boolean isJoinSupported(SqlJoin join) throws Exception
    {
        // A null join passes, and so does a join whose condition is null, because null matches no
        // branch of isExpressionSupported.
        if (join != null)
        {
            return isExpressionSupported((SqlExpression) join.getCondition());
        }

        return true;
    }

    private boolean isExpressionSupported(SqlExpression expression) throws Exception
    {
        if (expression instanceof SqlCondition)
        {
            // Both sides are evaluated before they are combined, so subqueries on the right are
            // still walked when the left side has already failed; a short-circuit && would skip
            // them.
            boolean left = isExpressionSupported(((SqlCondition) expression).getLeft());
            boolean right = isExpressionSupported(((SqlCondition) expression).getRight());

            return left && right;
        }
        else if (expression instanceof SqlConditionNot)
        {
            return isExpressionSupported(((SqlConditionNot) expression).getCondition());
        }
        else if (expression instanceof SqlConditionExists)
        {
            // EXISTS and IN (SELECT ...) subqueries are walked as nested statements that record
            // their own findings, and the condition itself then counts as supported.
            SqlQueryStatement query = ((SqlConditionExists) expression).getSubQuery();

            checkStatement(query);
        }
        else if (expression instanceof SqlConditionInSelect)
        {
            checkStatement(((SqlConditionInSelect) expression).getRightQuery());
        }
        else if (expression instanceof SqlCriteria)
        {
            // A criteria such as Notes = 'x' fails when either operand is a text column; literals
            // and other expressions pass.
            boolean left = isOperandSupported(((SqlCriteria) expression).getLeft());
            boolean right = isOperandSupported(((SqlCriteria) expression).getRight());

            return left && right;
        }

        return true;
    }

    private boolean isOperandSupported(SqlExpression operand) throws Exception
    {
        if (operand instanceof SqlColumn)
        {
            return isColumnSupported((SqlColumn) operand);
        }
        else if (operand instanceof SqlSubQueryExpression)
        {
            checkStatement(((SqlSubQueryExpression) operand).getQuery());
        }

        return true;
    }

    private boolean isConditionSupported(SqlConditionNode condition) throws Exception
    {
        // An absent HAVING clause counts as supported.
        return condition == null || isExpressionSupported((SqlExpression) condition);
    }

    private boolean isOrderSupported(SqlOrderSpec order) throws Exception
    {
        if (order != null)
        {
            SqlExpression orderExpr = order.getExpr();

            // Only column order items are checked; for example, ORDER BY Notes with Notes a CLOB
            // fails, while other expressions pass.
            if (orderExpr instanceof SqlColumn)
            {
                return isColumnSupported((SqlColumn) orderExpr);
            }
        }

        return true;
    }

    private boolean isGroupingSupported(SqlExpression grouping) throws Exception
    {
        if (grouping != null)
        {
            if (grouping instanceof SqlColumn)
            {
                return isColumnSupported((SqlColumn) grouping);
            }
        }

        return true;
    }

    /**
     * Returns the column list for a table, or null when the loaded map has no such name. The
     * current level's map is loaded from the connection on first use and replaces the null
     * placeholder, so later lookups at the same level reuse it.
     */
    private ColumnInfoList getTableInfo(SqlTable table) throws Exception
    {
        Hashtable<String, ColumnInfoList> map = tableStack.peek();

        if (map == null)
        {
            map = connection.getTableMap(this.statement);

            // Popping and then pushing swaps the placeholder on top for the loaded map without
            // touching outer levels.
            tableStack.pop();
            tableStack.push(map);
        }

        if (table == null)
            table = statement.getTable();

        // The name is lowercased before lookup, so Orders and ORDERS use the same key.
        if (map.containsKey(table.getValidName().toLowerCase()))
        {
            return map.get(table.getValidName().toLowerCase());
        }
        else
            return null;
    }

    /**
     * Uses the same lazy map loading as getTableInfo, then looks the column up by name in its
     * table's list; the result is null when the table is not in the map.
     */
    private ColumnInfo getColumnInfo(SqlColumn column) throws Exception
    {
        Hashtable<String, ColumnInfoList> map = tableStack.peek();

        if (map == null)
        {
            map = connection.getTableMap(this.statement);

            tableStack.pop();
            tableStack.push(map);
        }

        ColumnInfo retVal = null;
        SqlTable table = column.getTable();

        if (table == null)
            table = statement.getTable();

        if (map.containsKey(table.getValidName().toLowerCase()))
        {
            retVal = map.get(table.getValidName().toLowerCase()).getColumnInfo(column.getColumnName());
        }

        return retVal;
    }

    private boolean isAggregateColumn(SqlColumn column)
    {
        boolean retVal = false;

        if (column != null)
        {
            String label = column.getColumnName();

            for (int a = 0; a < AGGREGATE_NAMES.length; a++)
            {
                if (StringUtils.equalsIgnoreCase(label, AGGREGATE_NAMES[a]))
                {
                    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }

    private boolean isTextType(int dataType)
    {
        // Exactly these four java.sql.Types codes count as text.
        return dataType == Types.LONGVARCHAR || dataType == Types.CHAR || dataType == Types.VARCHAR || dataType == Types.CLOB;
    }

    /**
     * The rank's list is created even for a null element, so a rank can be present with no
     * entries. A non-null element goes into both the rank list and the flat list, so an element
     * flagged by two checks appears twice.
     */
    private void addUnsupported(Object element, OperationRank operationRank)
    {
        List<Object> elements;

        if (!unsupportedOperations.containsKey(operationRank))
        {
            elements = new ArrayList<Object>();
            unsupportedOperations.put(operationRank, elements);
        }
        else
        {
            elements = unsupportedOperations.get(operationRank);
        }

        if (element != null)
        {
            elements.add(element);

            addUnsupportedElement(element);
        }
    }

    private void addUnsupportedElement(Object element)
    {
        if (unsupportedElements == null)
        {
            unsupportedElements = new ArrayList<Object>();
        }

        unsupportedElements.add(element);
    }
}

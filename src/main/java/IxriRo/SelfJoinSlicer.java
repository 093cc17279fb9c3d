/*
 * Rewrites a single-select query into a chain of nested subqueries, one per column slice produced
 * by a subclass, joined together on the primary key columns of the tables the query touches.
 * rewriteQuery first lets the subclass prepare the statement and split the select, and returns
 * null when only one slice comes back. It then collects key columns and builds the slice
 * subqueries from the last slice back to the first, each joined to those built before it. The
 * result is an outer SELECT * RecursiveSelect over that chain, and postProcess hands each joined
 * table back to that RecursiveSelect.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.ErrorRecord;
import cdata.sql.IFunctionResolver;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base for rewriters that split a select into column slices, run each slice as a nested query
 * and join the slices back together on the primary key columns of the original tables.
 */
abstract class SelfJoinSlicer extends ResolverFactory
{
    /**
     * Source of the table column metadata used to find key columns, and of the option that decides
     * limit pushdown.
     */
    private QueryPushdownAnalyzer conn;

    /**
     * Prefix for the generated aliases given to key columns that later slices add.
     */
    private static final String KEY_ALIAS = "VSPK";

    /**
     * Prefix passed to PushdownStrategy.nextAlias in tableAlias; the index is appended to the
     * alias it returns.
     */
    private static final String TABLE_ALIAS_PREFIX = "VST_";

    protected String tableAlias(int index)
    {
        return PushdownStrategy.nextAlias(TABLE_ALIAS_PREFIX) + index;
    }

    public SelfJoinSlicer(DataStore storage, IFunctionResolver functionResolver, QueryPushdownAnalyzer conn)
    {
        super(storage, functionResolver);
        this.conn = conn;
    }


    /*
		Adds key fields to the key list.
		Adds the key fields for the passed table and any traversed self join tables.
	 */
    private void addPrimaryKeyColumns(SqlTable table, SqlCollection<SqlColumn> keys) throws Exception
    {
        // A table that needs no key adds no columns but is still walked for joins below; a table
        // that needs one but has none aborts the whole rewrite.
        if (StringUtil.requiresPrimaryKey(table))
        {
            boolean foundKey = false;
            // Every column flagged as key is added, so a composite key adds several columns in the
            // order getColumns returns them.
            ColumnInfo[] columns = conn.getSettings().getColumns(table.getCatalog(), table.getSchema(), table.getName());

            for (ColumnInfo colInfo : columns)
            {
                if (colInfo.getIsKey())
                {
                    keys.add(new SqlGeneralColumn(table, colInfo.getColumnName()));
                    foundKey = true;
                }
            }
            if (!foundKey)
            {
                throw ErrorFactory
                        .toDriverException(new ErrorRecord("Primary key not found in '" + table.getName() + "' in order to calculate a self-join query."));
            }
        }
        // traverse key thru all self joins in the table
        if (table.hasJoin())
        {
            // Recursion follows the join chain and nested joins, so the keys of joined tables are
            // added after the keys of the table that owns the join.
            addPrimaryKeyColumns(table.getJoin().getTable(), keys);
        }
        if (table.isNestedJoinTable())
        {
            addPrimaryKeyColumns(table.getNestedJoin(), keys);
        }
    }

    /*
        Create statement keys
        Adds key fields to the key list.
        Adds the key fields for the tables.
     */
    private SqlCollection<SqlColumn> collectPrimaryKeys(SqlCollection<SqlTable> tables, SqlCollection<SqlColumn> keys) throws Exception
    {
        // For each table, add it's primary key to the key list.
        for (SqlTable table : tables)
        {
            addPrimaryKeyColumns(table, keys);
        }
        return keys;
    }

    /*
        Copy column from statement keys
     */
    private SqlCollection<SqlColumn> buildSlicedColumns(SqlCollection<SqlColumn> statementKeys, String subQueryAlias, SqlCollection<SqlColumn> slicedColumns, SqlCollection<SqlColumn> sortColumns,
                                                        boolean copyColumns)
    {
        // Maps each original key table to one new table named after the subquery alias, so the
        // returned references point at the slice subquery instead of the base table.
        Hashtable<SqlTable, SqlTable> tables = new Hashtable<>();
        SqlCollection<SqlColumn> sortedColumn = new SqlCollection<>();
        for (SqlColumn sqlColumn : statementKeys)
        {
            SqlTable table = sqlColumn.getTable();
            SqlTable newTable = tables.get(table);
            if (newTable == null)
            {
                newTable = SqlTable.createBuilder(subQueryAlias).build();
                tables.put(table, newTable);
            }
            SqlColumn exists = null;
            // A key the slice already selects is reused when its column name matches and both
            // tables share an alias, or when neither column has a table.
            for (SqlColumn slicedColumn : slicedColumns)
            {
                if (slicedColumn instanceof SqlGeneralColumn)
                {
                    SqlGeneralColumn generalColumn = (SqlGeneralColumn) slicedColumn;
                    if (StringUtil.isSameValue(generalColumn.getColumnName(), sqlColumn.getColumnName()))
                    {
                        SqlTable t1 = generalColumn.getTable();
                        SqlTable t2 = sqlColumn.getTable();
                        if (t1 != null && t2 != null)
                        {
                            if (StringUtil.isSameValue(t1.getAlias(), t2.getAlias()))
                            {
                                exists = generalColumn;
                                break;
                            }
                        }
                        else if (t1 == null && t2 == null)
                        {
                            exists = generalColumn;
                            break;
                        }
                    }
                }
            }
            if (exists == null)
            {
                // The first slice (copyColumns true) keeps each key's own name as its alias. Later
                // slices get a generated VSPK alias, which is also added to sortColumns, here the
                // outer select's extra columns.
                exists = new SqlGeneralColumn(table, sqlColumn.getColumnName(), copyColumns ? sqlColumn.getColumnName() : PushdownStrategy.nextAlias(KEY_ALIAS));
                slicedColumns.add(exists);
                if (!copyColumns)
                    sortColumns.add(exists);
            }
            // Exactly one entry per key, in statementKeys order; rewriteQuery relies on this to
            // pair the keys of two slices by index.
            sortedColumn.add(new SqlGeneralColumn(newTable, exists.getAlias()));
        }
        return sortedColumn;
    }

    /**
     * Called once on the marker before the select is split, and only when the marker holds exactly
     * one SqlSelectStatement.
     */
    protected abstract void prepareStatement(SelectStatementMarker c) throws Exception;

    /**
     * break query into chunks
     */
    protected abstract void splitSelect(SqlSelectStatement originalQuery, List<SqlCollection<SqlColumn>> columns, List<String> aliases) throws Exception;

    /**
     * slice and filter query
     */
    @Override
    protected SqlQueryStatement rewriteQuery(DataStore storage) throws Exception
    {
        SqlStatement statement = storage.getQuery().getQuery().getStatement();
        if (statement instanceof SelectStatementMarker)
        {
            SelectStatementMarker co = (SelectStatementMarker) statement;
            List<SqlQueryStatement> statements = co.getStatements();
            // Only a marker holding exactly one plain select is rewritten; anything else returns
            // null below, as does a split that yields a single slice.
            if (statements != null && statements.size() == 1 && (statements.get(0) instanceof SqlSelectStatement))
            {
                prepareStatement(co);
                SqlSelectStatement originalQuery = (SqlSelectStatement) statements.get(0);
                // With limit pushdown, each slice drops the original limit and no filter is
                // fetched. Without it, the filter stored for the main table wraps every kept slice
                // through wrapAsNestedQuery.
                boolean limitPushdown = conn.getExecOptions().supportsLimitPushdown();
                SqlExpression restrictedFilter = limitPushdown ? null : storage.getFilter(originalQuery.getTable());
                SqlExpression originalLimit = originalQuery.getLimitExpr();
                List<SqlCollection<SqlColumn>> slicedUnit = new ArrayList<>();
                List<String> aliases = new ArrayList<>();
                // splitSelect must add one alias for each column collection at the same index,
                // because the loop below reads aliases.get(i) for slice i.
                splitSelect(originalQuery, slicedUnit, aliases);
                if (slicedUnit.size() == 1)
                {
                    ExecModel.tracerFor(storage).log("Slicing is not required", LogLevel.WARNING);
                    return null;
                }

                // nested query must reference the primary key columns
                SqlCollection<SqlColumn> statementKeys = collectPrimaryKeys(originalQuery.getTables(), new SqlCollection<SqlColumn>());
                // table holds the join chain built so far and sortColumns the previous slice's key
                // references; both stay null until the first slice that is kept.
                SqlTable table = null;

                SqlCollection<SqlColumn> sortColumns = null;
                // The outer query selects * from the chain and is wrapped as a RecursiveSelect
                // whose extra columns collect the generated key aliases.
                SqlSelectStatement selectStatement = new SqlSelectStatement(originalQuery.getDialectProcessor());
                SqlCollection<SqlColumn> columns = new SqlCollection<>();
                columns.add(new SqlWildcardColumn());
                selectStatement.setColumns(columns);
                RecursiveSelect newSelectStatement = new RecursiveSelect(selectStatement, false, RecursiveSelect.Mode.None);
                boolean start = true;
                // Slices are visited from last to first, so slice 0 ends up as the outermost
                // table, and its join reaches back through the earlier-built slices.
                for (int i = slicedUnit.size() - 1; i >= 0; i--)
                {
                    SqlCollection<SqlColumn> slicedColumns = slicedUnit.get(i);

                    // A slice is kept unless it is empty, there are no key columns, or every one
                    // of its columns matches every key by table and column name. For example, a
                    // slice holding only the single key column of a one-key query is skipped.
                    boolean isNestedSlice = false;
                    // if a column in a unit different than statementKeys, create a new slice for it.
                    for (int ii = 0; ii < statementKeys.size() && !isNestedSlice; ii++)
                    {
                        SqlColumn keyColumn = statementKeys.get(ii);
                        for (SqlColumn column : slicedColumns)
                        {
                            if (!StringUtil.isSameValue(column.getTableName(), keyColumn.getTableName()) ||
                                    !StringUtil.isSameValue(column.getColumnName(), keyColumn.getColumnName()))
                            {
                                isNestedSlice = true;
                                break;
                            }
                        }
                    }
                    if (isNestedSlice)
                    {
                        String subQueryAlias = aliases.get(i);
                        SqlSelectStatement clone = (SqlSelectStatement) originalQuery.clone();
                        // The subquery starts as a clone of the original query and then gets the
                        // slice's columns; its limit is removed only when limit pushdown is on.
                        if (limitPushdown)
                            clone.setLimitExpr(null);

                        SqlSelectStatement subStatement = new RecursiveSelect(clone, false, RecursiveSelect.Mode.None);
                        subStatement.setColumns(slicedColumns);
                        if (restrictedFilter != null)
                        {
                            subStatement = PushdownStrategy.wrapAsNestedQuery(subStatement, "NESTED_QUERY", restrictedFilter);
                        }
                        // Each later slice is joined INNER to the chain so far, pairing each new
                        // key reference with the previous slice's reference at the same index. For
                        // keys k0, k1 and k2 the condition nests as And(k2, And(k1, k0)).
                        if (!start)
                        {
                            // join this slice to the previous ones on the key columns
                            SqlCollection<SqlColumn> tmp = buildSlicedColumns(statementKeys, subQueryAlias, slicedColumns, newSelectStatement.getExtraColumns(), false);
                            SqlConditionNode sqlConditionNode = null;
                            for (int j = 0; j < sortColumns.size(); j++)
                            {
                                SqlColumn previousKey = sortColumns.get(j);
                                SqlColumn currentKey = tmp.get(j);
                                SqlCriteria criteria = new SqlCriteria(currentKey, ComparisonType.EQUAL, previousKey);

                                if (j == 0)
                                {
                                    sqlConditionNode = criteria;
                                    // With a single key, the lone equality is the whole condition;
                                    // with no keys, the condition stays null.
                                    if (sortColumns.size() == 1)
                                        break;
                                }
                                else
                                {
                                    sqlConditionNode = new SqlCondition(criteria, SqlLogicalOperator.And, sqlConditionNode);
                                }
                            }

                            SqlJoin join = new SqlJoin(JoinType.INNER, table, sqlConditionNode);

                            table = SqlTable.createBuilder(null, null, "NESTED_QUERY").setAlias(subQueryAlias).setJoin(join).setNestedJoin(null)
                                    .setQuery(subStatement).setTableValueFunction(null).setCrossApply(null).setPivot(null).build();

                            // The new slice's key references become the ones the next slice is
                            // joined against.
                            sortColumns = tmp;
                        }
                        else
                        {
                            // The first kept slice becomes the base of the chain and keeps the
                            // keys' own column names.
                            sortColumns = buildSlicedColumns(statementKeys, subQueryAlias, slicedColumns, newSelectStatement.getExtraColumns(), true);
                            table = SqlTable.createNestedQueryBuilder(subStatement).setAlias(subQueryAlias).build();
                            start = false;
                        }

                    }
                }
                newSelectStatement.setTable(table);
                if (restrictedFilter != null)
                    newSelectStatement.setLimitExpr((SqlExpression) restrictedFilter.clone());
                else if (originalLimit != null)
                    newSelectStatement.setLimitExpr((SqlExpression) originalLimit.clone());
                return newSelectStatement;
            }
        }
        return null;
    }

    @Override
    protected MockQueryExecutor processQuery(ExtendedDataAccess extendedAccess, DataStore storage, boolean fallback) throws Exception
    {
        // The caller's fallback argument is ignored; the superclass always runs with fallback
        // false.
        return super.processQuery(extendedAccess, storage, false);
    }


    /**
     * Unless execution was skipped, lets the resulting RecursiveSelect process the table of each of
     * its joins.
     */
    @Override
    protected void postProcess(DataStore storage, ExecOptions options)
    {
        // Nothing is processed for a skipped execution, or when the stored query or its inner
        // query is missing.
        if (!options.isSkipped() && storage.getQuery() != null && storage.getQuery().getQuery() != null)
        {
            SqlQueryStatement selectQuery = storage.getQuery().getQuery().getSelect();
            if (selectQuery instanceof RecursiveSelect)
            {
                for (SqlJoin join : selectQuery.getJoins())
                {
                    ((RecursiveSelect) selectQuery).processJoinTable(join.getTable());
                }
            }
        }
    }
}

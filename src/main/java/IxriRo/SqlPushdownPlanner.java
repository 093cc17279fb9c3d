/*
 * Decides which parts of a query can be sent to a data source and builds the SQL text for them:
 * per-table WHERE filters, a leading prefix of ORDER BY items, and LIMIT/OFFSET. analyze runs once
 * per instance. It turns join conditions into column ranges and builds the JoinAnalysis whose
 * equivalence sets later calls read; findJoinColumns, planLimitPushdown and checkJoinSubquery use
 * that analysis without a null check. buildSql calls buildTableFilters, which runs
 * pushDownConditions to fill joinFilters and reset activeLimit/activeOffset. buildSql then
 * cross-multiplies each table's where clauses into one statement per combination and appends ORDER
 * BY, LIMIT and OFFSET. planLimitPushdown stores limitTable and joinLimit, which isLimitTable
 * (together with pendingSuffixes) and getLimitFor read later.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.JoinType;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Instances keep state: analyze works only on its first call, while buildTableFilters and buildSql
 * may be called again and again, and each call rebuilds joinFilters and the active limit and
 * offset from the initial values.
 */
public class SqlPushdownPlanner {
    /**
     * Column ranges per table, added by addJoinRange during analyze. They are passed to
     * JoinAnalysis and read back through getRangeSet.
     */
    private RangeCombiner ranges;
    /**
     * Set at the end of analyze; any later analyze call returns at once, even when it is given
     * different conditions or tables.
     */
    private boolean analyzed;
    /**
     * Per-table filters from the latest buildTableFilters call. That call clears them first;
     * buildSql and isFullyPushed read them afterwards.
     */
    private HashMap<SqlTable, PushdownFilter> joinFilters;
    /**
     * Either -1, when paging cannot go to the source, or a copy of initialLimit.
     * pushDownConditions sets it at the end of every run.
     */
    private int activeLimit;
    private int initialLimit;
    private int activeOffset;
    private int initialOffset;
    /**
     * The session object. It answers whether WHERE, ORDER BY, LIMIT and OFFSET may be pushed and
     * lists the operations ranked under Where, Join and OrderBy.
     */
    private QueryPushdownAnalyzer options;
    private EvaluatorContext context;
    private JoinAnalysis joinAnalysis;
    /**
     * Built lazily by the first collectJoinConditions call that finds a join. It maps each join
     * column to the join conditions it appears in.
     */
    private JoinColumnTracker joinIndex;
    /**
     * Tables whose WHERE comparisons buildJoinFilter may still mark pushable; null until
     * collectJoinConditions runs. For A LEFT JOIN B it holds {A}; for A RIGHT JOIN B it holds {B}.
     */
    private HashSet<SqlTable> nullSideTables;
    /**
     * Table chosen by createLimitPlan to be fetched with joinLimit rows; null when no plan
     * applies. While set, planLimitPushdown returns at once.
     */
    private SqlTable limitTable;
    private int joinLimit;
    /**
     * Suffix text per table, stored by callers through putPendingSuffix. isLimitTable requires an
     * entry here as well as a match with limitTable.
     */
    private Hashtable<SqlTable, String> pendingSuffixes;
    /**
     * Cached order-item positions read from a statement context variable. It stays null while that
     * variable yields no positions.
     */
    private HashSet<String> partialOrderItems;
    /**
     * The table list given to analyze. pushDownOrderBy compares its size with the tables being
     * planned.
     */
    private List<SqlTable> queryTables;

    /**
     * The limit and offset are kept as initial values so each planning run can
     * restore them.
     */
    public SqlPushdownPlanner(int limit, int offset, EvaluatorContext context) throws Exception {
        // Created empty; analyze fills it through addJoinRange.
        this.ranges = new RangeCombiner();
        this.analyzed = false;
        this.joinFilters = new HashMap();
        this.pendingSuffixes = new Hashtable();
        this.initialLimit = limit;
        this.activeLimit = limit;
        this.initialOffset = offset;
        this.activeOffset = offset;
        this.context = context;
        // A session is read once here for capability checks; planLimitPushdown calls
        // context.getSession() again on its own.
        this.options = context.getSession();
    }

    private boolean isEqual(ComparisonType comparisonType) {
        return comparisonType.equals((Object)ComparisonType.EQUAL);
    }

    private boolean isAnd(SqlLogicalOperator sqlLogicalOperator) {
        return sqlLogicalOperator.equals((Object)SqlLogicalOperator.And);
    }

    private boolean allInnerJoins(List<SqlTable> tables) {
        // With zero or one table there is no join to inspect. In longer lists, a table that has no
        // join counts as inner.
        if (tables.size() <= 1) {
            return true;
        }
        for (SqlTable sqlTable : tables) {
            if (!sqlTable.hasJoin() || sqlTable.getJoin().getJoinType() == JoinType.INNER) continue;
            return false;
        }
        return true;
    }

    /**
     * Fills filters with per-table filters and orderBySuffixes with ORDER BY suffixes. It removes wholly
     * pushed ORDER BY items from items and decides whether LIMIT/OFFSET stay pushable. splitOrderItems receives
     * split ORDER BY items, and a non-empty splitOrderItems stops further ORDER BY pushdown.
     */
    private void pushDownConditions(List<ExpressionNode> items, List<SqlTable> tables, SqlTable masterTable, HashMap<SqlTable, PushdownFilter> filters, HashMap<SqlTable, String> orderBySuffixes, List<ExpressionNode> splitOrderItems, boolean bl2) throws Exception {
        // One builder is shared by the ORDER BY and IS NOT NULL text built during this run.
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        // In a partial-result session, ORDER BY and paging are considered even when no partial
        // order items are set.
        boolean partialResult = this.options != null && this.options.getResultInfo() == ResultInfo.Partial;
        // LIMIT/OFFSET stay pushable only while every condition on the single table can be pushed
        boolean pagingPushable = tables.size() == 1 && (partialResult || this.isLimitTable(tables.get(0)));
        // Set by a filter whose blocksOrderBy is true. Items are handled in list order, so only
        // ORDER BY items after that filter are affected.
        boolean orderByBlocked = false;
        // Must run before the loop. Besides returning the join conditions, the first call builds
        // nullSideTables and joinIndex, which buildJoinFilter and addNotNullFilters read.
        List<JoinCondition> joinConditions = this.collectJoinConditions(items);
        for (int i = 0; i < items.size(); ++i) {
            int innerJoinsOnly;
            ExpressionNode expressionNode = items.get(i);
            if (expressionNode.isJoinCondition()) {
                // A join condition keeps paging pushable only when the single table is the planned
                // limit table; a partial-result session alone is no longer enough here.
                pagingPushable = pagingPushable && this.isLimitTable(tables.get(0));
                continue;
            }
            if (expressionNode.isAggregate()) {
                // Aggregates are computed by the engine over all rows, so the source must return
                // every row and cannot page.
                pagingPushable = false;
                continue;
            }
            if (expressionNode.isDistinct()) {
                // DISTINCT removes rows after the fetch, so a pushed LIMIT could return too few
                // distinct rows.
                pagingPushable = false;
                continue;
            }
            if (expressionNode.isHaving()) {
                // HAVING filters groups the engine forms, so paging must wait until after it.
                pagingPushable = false;
                continue;
            }
            if (expressionNode.isOrderBy()) {
                String orderBySuffix = null;
                // loadPartialOrderItems may consume its context variable on this first read. Later
                // reads use the cached set.
                if (partialResult || this.loadPartialOrderItems() != null) {
                    orderBySuffix = orderByBlocked ? null : this.pushDownOrderBy(expressionNode, tables, splitOrderItems, sqlBuilder);
                    if (orderBySuffix != null) {
                        // In partial mode the returned marker has no "ORDER BY", so no suffix is
                        // stored, but the item can still be removed below.
                        if (orderBySuffix.contains("ORDER BY")) {
                            orderBySuffixes.put(masterTable, orderBySuffix);
                        }
                        // Removing a pushed item shifts the list, so the index steps back to visit
                        // the next item. With items left over, the engine sorts by the whole list.
                        if (splitOrderItems.isEmpty()) items.remove(i--);
                    }
                }
                // The marker counts as pushed. A blocked or refused ORDER BY keeps paging local,
                // because a page fetched without the sort would hold the wrong rows.
                pagingPushable = pagingPushable && orderBySuffix != null;
                continue;
            }
            // Other item kinds are skipped without changing whether paging is pushable.
            if (!expressionNode.isFilter()) continue;
            boolean whereAllowed = this.options.canPushWhere();
            if (!whereAllowed) {
                pagingPushable = false;
            }
            // Stored as 1 or 0 and only tested against zero.
            innerJoinsOnly = this.allInnerJoins(tables) ? 1 : 0;
            // Equivalence sets are used only when every join is inner. That lets a filter on one
            // table's column be mapped onto an equivalent column of the table being planned.
            EquivalenceSetList equivalenceSetList = this.joinAnalysis != null && innerJoinsOnly != 0 ? this.joinAnalysis.getEquivalenceSets() : null;
            for (SqlTable table : tables) {
                // Each table gets its own empty ValueSet, so uncorrelated subqueries found for one
                // table do not carry over to the next.
                PushdownFilter pushdownFilter = this.buildJoinFilter(expressionNode, table, equivalenceSetList, new ValueSet(), bl2, false);
                if (pushdownFilter == null) {
                    pagingPushable = false;
                    continue;
                }
                // Must come before the flag checks below, which read the resolved state.
                pushdownFilter.resolve();
                if (pushdownFilter.blocksOrderBy()) {
                    orderByBlocked = true;
                }
                if (pushdownFilter.isPushable()) {
                    // Without WHERE pushdown a pushable filter is dropped, while a definite one is
                    // still kept. pagingPushable was already cleared above.
                    if (!whereAllowed) continue;
                    filters.put(table, pushdownFilter);
                    continue;
                }
                if (pushdownFilter.isDefinite()) {
                    // A definite filter is kept even when WHERE pushdown is disabled.
                    filters.put(table, pushdownFilter);
                    continue;
                }
                // Neither pushable nor definite: the table keeps no filter from this item and
                // paging stays local.
                pagingPushable = false;
            }
        }
        // Both values are recomputed from the initial ones on every run, so a -1 from an earlier
        // run does not carry over.
        if (!pagingPushable) {
            this.activeLimit = -1;
            this.activeOffset = -1;
        } else {
            this.activeLimit = this.initialLimit;
            this.activeOffset = this.initialOffset;
        }
        // Runs after the loop so the IS NOT NULL and join-condition filters are ANDed onto the
        // filters chosen above.
        this.addNotNullFilters(joinConditions, tables, filters, sqlBuilder);
    }

    /**
     * Returns the join conditions in list order, or null when there are none and the query has no
     * join. The first call also builds joinIndex and nullSideTables from the query's join chain
     * (ON conditions the engine evaluates are not in the list), and later calls reuse them.
     */
    private List<JoinCondition> collectJoinConditions(List<ExpressionNode> items) {
        ArrayList<JoinCondition> joinConditions = new ArrayList<JoinCondition>();
        for (int i = 0; i < items.size(); ++i) {
            ExpressionNode expressionNode = items.get(i);
            if (!expressionNode.isJoinCondition()) continue;
            joinConditions.add((JoinCondition)expressionNode);
        }
        // The chain walk starts at the statement's top table and follows getJoin().getTable()
        // until a table has no join.
        SqlTable sqlTable = this.context.getSession().getStatement().getTable();
        if (joinConditions.isEmpty() && (sqlTable == null || !sqlTable.hasJoin())) {
            return null;
        }
        // Later calls return a fresh list but keep the index from the first call, even when items
        // differ.
        if (this.joinIndex != null) {
            return joinConditions;
        }
        this.joinIndex = new JoinColumnTracker();
        this.nullSideTables = new HashSet();
        this.nullSideTables.add(sqlTable);
        ArrayList<SqlTable> chainTables = new ArrayList<SqlTable>();
        boolean afterLeftJoin = false;
        boolean afterFullJoin = false;
        // Walk the join chain, recording each join's columns and which side may be null-extended
        while (sqlTable.hasJoin()) {
            chainTables.add(sqlTable);
            SqlJoin sqlJoin = sqlTable.getJoin();
            JoinType joinType = sqlJoin.getJoinType();
            // A RIGHT join drops every table gathered so far. The right-hand table is still added
            // just below, so A RIGHT JOIN B leaves {B}.
            if (joinType == JoinType.RIGHT) {
                this.nullSideTables.clear();
            } else if (joinType == JoinType.FULL) {
                // After a FULL join the set is cleared and no later table is added.
                afterFullJoin = true;
                this.nullSideTables.clear();
            } else if (joinType == JoinType.LEFT) {
                // After a LEFT join no later table is added, so A LEFT JOIN B leaves {A}.
                afterLeftJoin = true;
            }
            sqlTable = sqlJoin.getTable();
            if (!afterLeftJoin && !afterFullJoin) {
                this.nullSideTables.add(sqlTable);
            }
            JoinCondition joinCondition = null;
            // Matches by object identity with the join. A join with no listed condition adds no
            // columns to joinIndex.
            for (JoinCondition joinCondition2 : joinConditions) {
                if (sqlJoin != joinCondition2.getJoin()) continue;
                joinCondition = joinCondition2;
                break;
            }
            if (joinCondition == null) continue;
            ArrayList<ColumnReference> earlierColumns = new ArrayList<ColumnReference>();
            ArrayList<ColumnReference> joinedColumns = new ArrayList<ColumnReference>();
            // Columns of the newly joined table go to joinedColumns and columns of earlier tables in
            // the chain go to earlierColumns. Other columns are ignored.
            this.collectJoinColumns((ExpressionNode)joinCondition, earlierColumns, chainTables, joinedColumns, sqlTable);
            for (ColumnReference columnReference : earlierColumns) {
                // The flag is true for every join type other than INNER and RIGHT, such as LEFT
                // and FULL. Those types keep the earlier side's unmatched rows.
                this.joinIndex.track(columnReference, !joinType.equals((Object)JoinType.INNER) && !joinType.equals((Object)JoinType.RIGHT), joinCondition);
            }
            for (ColumnReference columnReference : joinedColumns) {
                // Here the flag is true for types other than INNER and LEFT, such as RIGHT and
                // FULL, which keep the joined table's unmatched rows.
                this.joinIndex.track(columnReference, !joinType.equals((Object)JoinType.INNER) && !joinType.equals((Object)JoinType.LEFT), joinCondition);
            }
        }
        return joinConditions;
    }

    private void addNotNullFilters(List<JoinCondition> joinConditions, List<SqlTable> tables, HashMap<SqlTable, PushdownFilter> filters, SqlBuilder sqlBuilder) throws Exception {
        // A null list means there is no join at all.
        if (joinConditions == null || joinConditions.size() == 0) {
            return;
        }
        // With conditions present, collectJoinConditions has already built joinIndex, so the index
        // is non-null here; it may still have no entries.
        if (this.joinIndex.size() == 0) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (SqlTable sqlTable : tables) {
            PushdownFilter pushdownFilter = null;
            for (JoinCondition joinCondition : joinConditions) {
                ArrayList<ColumnReference> columns = new ArrayList<ColumnReference>();
                // A condition with OR, an unsupported comparison type, or a leaf without children
                // makes collectColumns fail, and that condition adds nothing.
                if (!this.collectColumns((ExpressionNode)joinCondition, columns)) continue;
                for (ColumnReference columnReference : columns) {
                    // Only columns used by at least one join that drops that side's unmatched rows
                    // qualify. For a.id in A INNER JOIN B ON a.id = b.id, track passed false, so
                    // isNullable is true.
                    if (!this.joinIndex.isNullable(columnReference)) continue;
                    SqlTable sqlTable2 = columnReference.getTable();
                    // Only columns of the table being planned, compared by alias without case.
                    if (!TextUtil.equalsIgnoreCase(sqlTable.getAlias(), sqlTable2.getAlias())) continue;
                    // With a single table, the join condition itself may be pushed as a filter,
                    // built for the Join list without equivalence sets. Only the first pushable
                    // one is kept.
                    if (tables.size() == 1 && this.joinIndex.isFromJoin(columnReference, joinCondition)) {
                        PushdownFilter pushdownFilter2;
                        // Once a condition filter is held for this table, later matching columns
                        // get neither that filter nor an IS NOT NULL filter.
                        if (pushdownFilter != null) continue;
                        pushdownFilter2 = this.buildJoinFilter((ExpressionNode)joinCondition, sqlTable, null, new ValueSet(), false, true);
                        if (pushdownFilter2 != null) {
                            pushdownFilter2.resolve();
                            // When the condition cannot be used, execution falls through to the IS
                            // NOT NULL filter for the same column.
                            if (pushdownFilter2.isPushable() || pushdownFilter2.isDefinite()) {
                                pushdownFilter = pushdownFilter == null ? pushdownFilter2 : pushdownFilter.and(pushdownFilter2, this.context);
                                continue;
                            }
                        }
                    }
                    // IS NOT NULL filters are added only when the session option enables them.
                    if (!this.context.getSessionOptions().isNotNullFilterEnabled()) continue;
                    // A null literal operand with no table, bound to the context, so the
                    // propagation criterion reads as column IS NOT NULL.
                    ColumnReference nullValue = new ValueColumnReference(new SqlValueExpression(SqlValue.getNullValueInstance()), null, null);
                    nullValue.bind(this.context);
                    // The builder is reused across columns, so it is emptied before each new
                    // filter text.
                    stringBuilder.setLength(0);
                    stringBuilder.append(sqlBuilder.buildExpr(columnReference.getExpression()));
                    stringBuilder.append(" IS NOT NULL");
                    // The text is the column expression as SqlBuilder renders it, followed by IS
                    // NOT NULL.
                    PushdownFilter notNullFilter = new PushdownFilter(true, stringBuilder.toString(), null, ComparisonCriteria.createPropagation(columnReference.toOperand(), nullValue, null, this.context, ComparisonType.IS_NOT, null), true);
                    this.mergeFilter(sqlTable, notNullFilter, filters);
                }
            }
            // The condition filter is merged after the IS NOT NULL filters; mergeFilter ignores
            // null.
            this.mergeFilter(sqlTable, pushdownFilter, filters);
        }
    }

    private void mergeFilter(SqlTable sqlTable, PushdownFilter pushdownFilter, HashMap<SqlTable, PushdownFilter> filters) throws Exception {
        if (pushdownFilter == null) {
            return;
        }
        // ANDs with any filter already held for the table. The result is resolved before its flags
        // are read.
        PushdownFilter merged = filters.containsKey((Object)sqlTable) ? filters.get((Object)sqlTable).and(pushdownFilter, this.context) : pushdownFilter;
        merged.resolve();
        if (merged.isPushable() || merged.isDefinite()) {
            filters.put(sqlTable, merged);
        } else {
            // If the combined filter is neither pushable nor definite, the table's entry is
            // removed entirely, along with the filter it held before.
            filters.remove((Object)sqlTable);
        }
    }

    private void collectJoinColumns(ExpressionNode expressionNode, List<ColumnReference> earlierColumns, List<SqlTable> earlierTables, List<ColumnReference> joinedColumns, SqlTable joinedTable) {
        List<ConditionNode> children = expressionNode.getChildren();
        if (children == null) {
            return;
        }
        for (ConditionNode conditionNode : children) {
            // Non-column children are searched recursively, so columns nested inside expressions
            // are found too.
            if (!(conditionNode instanceof ColumnReference)) {
                this.collectJoinColumns((ExpressionNode)conditionNode, earlierColumns, earlierTables, joinedColumns, joinedTable);
                continue;
            }
            if (conditionNode.isConstant()) continue;
            SqlTable columnTable = ((ColumnReference)conditionNode).getTable();
            // A column whose alias matches the joined table goes only to joinedColumns, even if an
            // earlier table shares the alias.
            if (TextUtil.equalsIgnoreCase(joinedTable.getAlias(), columnTable.getAlias())) {
                joinedColumns.add((ColumnReference)conditionNode);
                continue;
            }
            for (SqlTable earlierTable : earlierTables) {
                if (!TextUtil.equalsIgnoreCase(earlierTable.getAlias(), columnTable.getAlias())) continue;
                earlierColumns.add((ColumnReference)conditionNode);
                break;
            }
        }
    }

    private HashSet<String> loadPartialOrderItems() {
        if (this.partialOrderItems != null) {
            return this.partialOrderItems;
        }
        // Holds comma-separated item positions. For "0,2", items 0 and 2 are listed, and
        // pushDownOrderBy compares them with String.valueOf of each index.
        String variableValue = this.context.getStatement().getContextVariableValue("__partially_pushed_order_by_items__");
        String[] positions = TextUtil.split(variableValue, true, ",");
        HashSet items = null;
        if (positions != null && positions.length > 0) {
            items = new HashSet();
            for (int i = 0; i < positions.length; ++i) {
                items.add(positions[i]);
            }
            // Cleared to an empty string after reading, so the positions are used by one planner
            // only. This instance keeps them in partialOrderItems.
            this.context.getStatement().setContextVariable("__partially_pushed_order_by_items__", "");
        }
        // When no positions were found this stays null, and the next call reads the variable
        // again.
        this.partialOrderItems = items;
        return this.partialOrderItems;
    }

    private SqlCollection<SqlOrderSpec> appendOrderSpec(boolean partialMode, SqlCollection<SqlOrderSpec> specs, SqlOrderSpec sqlOrderSpec) {
        if (specs == null) {
            specs = new SqlCollection();
        }
        // In partial mode, a formula with exactly one parameter is sorted by that parameter
        // instead, keeping the direction and null placement.
        if (partialMode && sqlOrderSpec.getExpr() instanceof SqlFormulaColumn && ((SqlFormulaColumn)sqlOrderSpec.getExpr()).getParameters().size() == 1) {
            sqlOrderSpec = new SqlOrderSpec(((SqlFormulaColumn)sqlOrderSpec.getExpr()).getParameters().get(0), sqlOrderSpec.getOrder(), sqlOrderSpec.isNullsFirst(), sqlOrderSpec.hasNulls());
        }
        specs.add(sqlOrderSpec);
        return specs;
    }

    /**
     * Returns an " ORDER BY ..." suffix for the pushed leading items, or the marker string in
     * partial mode, or null when nothing is pushed. When only a prefix is pushed, two
     * GroupOrderNode nodes are appended to splitOrderItems: first the pushed expressions, then the
     * remaining items.
     */
    private String pushDownOrderBy(ExpressionNode expressionNode, List<SqlTable> tables, List<ExpressionNode> splitOrderItems, SqlBuilder sqlBuilder) throws Exception {
        if (!(expressionNode instanceof GroupOrderNode)) {
            return null;
        }
        // Only one split per run; once splitOrderItems has entries, no later ORDER BY item is
        // pushed.
        if (splitOrderItems.size() > 0) {
            return null;
        }
        // A table that the engine joins to others loses its order in the join.
        if (this.queryTables != null && tables.size() < this.queryTables.size()) {
            return null;
        }
        HashSet<String> partialItems = this.loadPartialOrderItems();
        boolean partialMode = partialItems != null;
        // Partial mode overrides the session's refusal to push ORDER BY.
        if (!this.options.canPushOrderBy(true) && !partialMode) {
            return null;
        }
        // Compared by reference below. An order spec the session lists under OrderBy ends the
        // pushed prefix.
        List<Object> rankedOperations = this.getRankedOperations(OperationRank.OrderBy);
        List<ConditionNode> items = ((GroupOrderNode)expressionNode).getItems();
        if (items == null || items.size() == 0) {
            return null;
        }
        boolean pushable = true;
        SqlCollection<SqlOrderSpec> pushedSpecs = null;
        SqlCollection<SqlOrderSpec> remainingSpecs = null;
        int pushedCount = 0;
        // Only a leading run of order items can be pushed; the rest are applied afterwards
        for (int i = 0; i < items.size(); ++i) {
            ConditionNode conditionNode = items.get(i);
            SqlOrderSpec sqlOrderSpec = ((GroupOrderNode)expressionNode).getOrderSpec((ExpressionNode)conditionNode);
            // An item without an order spec keeps the whole ORDER BY local; nothing is pushed.
            if (sqlOrderSpec == null) {
                return null;
            }
            if (partialMode) {
                // Once an item's position is missing, pushable stays false for the rest. With
                // positions {"0","2"} and three items, only item 0 is pushed and items 1 and 2 go
                // to the remainder.
                pushable = pushable && partialItems.contains(String.valueOf(i));
            } else {
                // If the first item references a table outside this list, nothing is pushed. A
                // later such item starts the remainder.
                pushable = pushable && this.referencesOnly(conditionNode, tables);
                if (!pushable) {
                    if (pushedSpecs == null) {
                        return null;
                    }
                    remainingSpecs = this.appendOrderSpec(partialMode, remainingSpecs, sqlOrderSpec);
                    continue;
                }
                if (rankedOperations != null) {
                    for (Object object : rankedOperations) {
                        if (object != sqlOrderSpec) continue;
                        pushable = false;
                        break;
                    }
                }
            }
            if (pushable) {
                // An item naming a select-list alias goes to the source as the column it stands for.
                if (!partialMode && conditionNode instanceof ColumnReference) {
                    sqlOrderSpec = new SqlOrderSpec(((ColumnReference)conditionNode).getColumn(), sqlOrderSpec.getOrder(), sqlOrderSpec.isNullsFirst(), sqlOrderSpec.hasNulls());
                }
                pushedSpecs = this.appendOrderSpec(partialMode, pushedSpecs, sqlOrderSpec);
                // pushedCount counts the pushed prefix. For items a, b, c with only a and b pushable, pushedCount = 2
                // and c goes to the remainder.
                ++pushedCount;
                continue;
            }
            remainingSpecs = this.appendOrderSpec(partialMode, remainingSpecs, sqlOrderSpec);
        }
        // Nothing pushed, so the caller leaves the whole ORDER BY to the engine.
        if (pushedSpecs == null) {
            return null;
        }
        SqlCollection pushedExprs = null;
        // No remainder means the whole ORDER BY was pushed and no split nodes are added. The
        // caller then drops the item.
        if (remainingSpecs != null) {
            pushedExprs = new SqlCollection();
            for (SqlOrderSpec sqlOrderSpec : pushedSpecs) {
                pushedExprs.add(sqlOrderSpec.getExpr());
            }
            GroupOrderNode orderByCondition = new GroupOrderNode(pushedExprs, null, null);
            for (int i = 0; i < pushedCount; ++i) {
                // Children 0..pushedCount-1 go to the pushed node and pushedCount..end to the remainder, matching the
                // two spec lists.
                orderByCondition.addChild(null, items.get(i));
            }
            ExpressionNode orderByCondition2 = new GroupOrderNode(null, remainingSpecs, null);
            for (int i = pushedCount; i < items.size(); ++i) {
                orderByCondition2.addChild(null, items.get(i));
            }
            // The log shows only the pushed part of the split ORDER BY.
            ExecModel.tracerFor(this.context.getStatement()).log("ORDER BY will be pushed with partial list : " + SqlBuilder.createBuilder().buildOrderBy(pushedSpecs), LogLevel.COMMENTS);
            splitOrderItems.add(orderByCondition);
            splitOrderItems.add(orderByCondition2);
        }
        // In partial mode the caller receives this marker instead of SQL. It has no "ORDER BY", so
        // no suffix is stored.
        if (partialMode) {
            return "__partially_pushed_order_by_items__";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // For example, pushing a ascending and b descending gives " ORDER BY " followed by
        // SqlBuilder's rendering of those two specs.
        stringBuilder.append(" ORDER BY ").append(sqlBuilder.buildOrderBy(pushedSpecs));
        return stringBuilder.toString();
    }

    /**
     * Builds a filter for one table from comparisons combined by AND, OR and NOT. Any other node,
     * or any branch that fails, yields null. forJoin selects the Join operation list instead of the
     * Where list.
     */
    private PushdownFilter buildJoinFilter(ExpressionNode expressionNode, SqlTable sqlTable, EquivalenceSetList equivalenceSetList, ValueSet valueSet, boolean bl2, boolean forJoin) throws Exception {
        if (expressionNode instanceof ComparisonCriteria) {
            // A mapping is created only when equivalence sets are given. canPushToTable fills it
            // with columns of other tables that match this table.
            ColumnMapping columnMapping = equivalenceSetList != null ? new ColumnMapping() : null;
            List<Object> rankedOperations = forJoin ? this.getRankedOperations(OperationRank.Join) : this.getRankedOperations(OperationRank.Where);
            // A WHERE comparison on a table an outer join pads with NULLs may hold for those NULLs
            // (IS NULL, IS DISTINCT FROM, under NOT): the engine checks it after the join
            boolean pushable = this.canPushToTable(expressionNode, sqlTable, rankedOperations, equivalenceSetList, columnMapping, valueSet) && (forJoin || this.nullSideTables == null || this.nullSideTables.contains(sqlTable));
            // buildCondition gets the pushable flag together with the mapping and subqueries
            // gathered above, and it decides what filter to return.
            return ((ComparisonCriteria)expressionNode).buildCondition(this.options, pushable, sqlTable, columnMapping, valueSet, this.context, bl2, this.nullSideTables);
        }
        if (expressionNode instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition)expressionNode;
            PushdownFilter pushdownFilter = this.buildJoinFilter(logicalCondition.getLeft(), sqlTable, equivalenceSetList, valueSet, bl2, forJoin);
            if (pushdownFilter == null) {
                return null;
            }
            PushdownFilter pushdownFilter2 = this.buildJoinFilter(logicalCondition.getRight(), sqlTable, equivalenceSetList, valueSet, bl2, forJoin);
            if (pushdownFilter2 == null) {
                return null;
            }
            // Only And is treated as AND; every other logical operator is combined with or.
            return logicalCondition.getLogicOperator() == SqlLogicalOperator.And ? pushdownFilter.and(pushdownFilter2, this.context) : pushdownFilter.or(pushdownFilter2);
        }
        if (expressionNode instanceof NegatedCondition) {
            // Only the first child of the negation is used.
            PushdownFilter pushdownFilter = this.buildJoinFilter((ExpressionNode)((NegatedCondition)expressionNode).getChildren().get(0), sqlTable, equivalenceSetList, valueSet, bl2, forJoin);
            if (pushdownFilter == null) {
                return null;
            }
            // Negating happens after the child is built, so NOT (a = 1) flips the filter built for
            // a = 1.
            return pushdownFilter.negate(this.context);
        }
        return null;
    }

    private List<Object> getRankedOperations(OperationRank operationRank) {
        return this.options.getOperations(operationRank);
    }

    private boolean referencesOnly(ConditionNode conditionNode, List<SqlTable> tables) {
        // Children are checked first. After they pass, the node itself must still be a constant or
        // a column of one of the tables.
        List<ConditionNode> children = conditionNode.getChildren();
        if (children != null) {
            for (ConditionNode child : children) {
                if (this.referencesOnly(child, tables)) continue;
                return false;
            }
        }
        if (conditionNode.isConstant()) {
            return true;
        }
        if (!(conditionNode instanceof ColumnReference)) {
            return false;
        }
        ColumnReference columnReference = (ColumnReference)conditionNode;
        for (SqlTable sqlTable : tables) {
            // Aliases are compared without case.
            if (!TextUtil.equalsIgnoreCase(columnReference.getTable().getAlias(), sqlTable.getAlias())) continue;
            return true;
        }
        return false;
    }

    private boolean canPushToTable(ExpressionNode expressionNode, SqlTable sqlTable, List<Object> rankedOperations, EquivalenceSetList equivalenceSetList, ColumnMapping columnMapping, ValueSet valueSet) {
        // Any operation the session ranks for this clause keeps the expression local.
        if (expressionNode.containsAny(rankedOperations)) {
            // An uncorrelated subquery is recorded in valueSet; otherwise any equivalence mapping
            // gathered so far is cleared.
            if (expressionNode instanceof UncorrelatedSubQuery && valueSet != null) {
                valueSet.add((UncorrelatedSubQuery) expressionNode);
            } else if (columnMapping != null) {
                columnMapping.clear();
            }
            return false;
        }
        // A function evaluated locally cannot be sent to the source.
        if (expressionNode instanceof FormulaColumnEvaluator && ((FormulaColumnEvaluator) expressionNode).isLocalFunction()) {
            if (columnMapping != null) {
                columnMapping.clear();
            }
            return false;
        }
        List<ConditionNode> children = expressionNode.getChildren();
        if (children != null) {
            boolean allPushable = true;
            for (ConditionNode conditionNode : children) {
                if (this.canPushToTable((ExpressionNode)conditionNode, sqlTable, rankedOperations, equivalenceSetList, columnMapping, valueSet)) continue;
                // Without a mapping or value set, the first failing child ends the check.
                // Otherwise every child is visited so later mappings and subqueries are still
                // recorded, and the result is false if any child failed.
                if (columnMapping == null && valueSet == null) {
                    return false;
                }
                allPushable = false;
            }
            return allPushable;
        }
        if (expressionNode.isConstant()) {
            return true;
        }
        // Any other leaf that is neither a constant nor a column cannot be pushed, and it clears
        // the mapping.
        if (!(expressionNode instanceof ColumnReference)) {
            if (columnMapping != null) {
                columnMapping.clear();
            }
            return false;
        }
        ColumnReference columnReference = (ColumnReference)expressionNode;
        if (TextUtil.equalsIgnoreCase(columnReference.getTable().getAlias(), sqlTable.getAlias())) {
            return true;
        }
        if (equivalenceSetList == null) {
            return false;
        }
        // A column of another table may still be mapped to an equivalent column of this table
        ColumnReference equivalent = equivalenceSetList.findMatchingReference(columnReference, sqlTable);
        // The equivalent column is recorded for buildCondition, yet the method still returns false
        // for this operand.
        if (equivalent != null) {
            columnMapping.put(columnReference, equivalent);
        }
        return false;
    }

    private ColumnRange buildRangeSet(ExpressionNode expressionNode, SqlTable sqlTable, List<SqlTable> previousTables, boolean hasJoin, boolean innerJoin, RangeMode rangeMode, PushdownPlannerContext dataHelper) throws Exception {
        if (expressionNode instanceof ComparisonCriteria) {
            return this.buildComparisonRange((ComparisonCriteria)expressionNode, sqlTable, previousTables, hasJoin, innerJoin, rangeMode);
        }
        if (expressionNode instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition)expressionNode;
            RangeMode effectiveMode = rangeMode;
            // Under a non-AND operator the mode becomes whichever of ValuePropagation and
            // rangeMode comes first in RangeMode's declaration order, since enum compareTo uses
            // declaration order.
            if (!this.isAnd(((LogicalCondition)expressionNode).getLogicOperator())) {
                effectiveMode = RangeMode.ValuePropagation;
                if (effectiveMode.compareTo(rangeMode) > 0) {
                    effectiveMode = rangeMode;
                }
            }
            ColumnRange columnRange = this.buildRangeSet(logicalCondition.getLeft(), sqlTable, previousTables, hasJoin, innerJoin, effectiveMode, dataHelper);
            ColumnRange columnRange2 = this.buildRangeSet(logicalCondition.getRight(), sqlTable, previousTables, hasJoin, innerJoin, effectiveMode, dataHelper);
            // AND intersects the two ranges; any other operator unions them.
            return logicalCondition.getLogicOperator() == SqlLogicalOperator.And ? RangeCombiner.intersect(columnRange, columnRange2, effectiveMode, dataHelper) : RangeCombiner.union(columnRange, columnRange2, effectiveMode, dataHelper);
        }
        // Node types other than comparisons and logical conditions yield no range.
        return null;
    }

    /**
     * Builds a range for sqlTable's column in the comparison, bounded by the other operands.
     * Returns null if an operand is not a column reference, is computed, or references a table
     * outside previousTables. It also returns null if sqlTable's column or every other operand is missing.
     */
    private ColumnRange buildComparisonRange(ComparisonCriteria comparisonCriteria, SqlTable sqlTable, List<SqlTable> previousTables, boolean hasJoin, boolean innerJoin, RangeMode rangeMode) {
        RangeList rangeList = null;
        ColumnReference columnReference = null;
        RangeMode effectiveMode;
        // An IN subquery produces an inactive bound.
        if (comparisonCriteria.isSubqueryIn()) {
            effectiveMode = RangeMode.Inactive;
        } else if (this.isEqual(comparisonCriteria.getComparisonType())) {
            effectiveMode = rangeMode;
        } else {
            effectiveMode = RangeMode.ValuePropagation;
            if (effectiveMode.compareTo(rangeMode) > 0) {
                effectiveMode = rangeMode;
            }
        }
        for (ConditionNode conditionNode : comparisonCriteria.getChildren()) {
            if (!(conditionNode instanceof ColumnReference)) {
                return null;
            }
            if (conditionNode.isComputed()) {
                return null;
            }
            // For t.a = s.b with sqlTable t and previousTables [s], t.a becomes the ranged column
            // and s.b is added below as an EQUAL bound.
            if (TextUtil.equalsIgnoreCase(((TableColumnReference)conditionNode).getTable().getAlias(), sqlTable.getAlias())) {
                columnReference = (ColumnReference)conditionNode;
                continue;
            }
            // For that example with previousTables empty, s.b fails this check and no range is
            // built.
            if (!this.allReferenceTables(conditionNode, previousTables)) {
                return null;
            }
            // For an outer join (hasJoin set, innerJoin not), propagation is turned off unless the operand
            // is a constant and the comparison allows it. The downgrade also holds for later
            // operands.
            if (effectiveMode == RangeMode.ValuePropagation && hasJoin && !innerJoin && (!conditionNode.isConstant() || !comparisonCriteria.isSimpleEvaluator())) {
                effectiveMode = RangeMode.Inactive;
            }
            if (rangeList == null) {
                rangeList = new RangeList();
            }
            rangeList.add(new RangeBound(new RangeColumn((ColumnReference)conditionNode, this.context.getRangeOptions()), comparisonCriteria.getComparisonType(), effectiveMode));
        }
        if (columnReference == null || rangeList == null) {
            return null;
        }
        RangeColumn rangeColumn = new RangeColumn(columnReference, this.context.getRangeOptions());
        RangeExpression rangeExpression = new RangeExpression(rangeColumn, rangeList);
        return new ColumnRange(rangeColumn, rangeExpression, this.context);
    }

    private boolean allReferenceTables(ConditionNode conditionNode, List<SqlTable> tables) {
        // Unlike referencesOnly, a node with children is decided by its children alone, and leaves
        // must be TableColumnReference rather than any ColumnReference.
        List<ConditionNode> children = conditionNode.getChildren();
        if (children != null && children.size() != 0) {
            for (ConditionNode conditionNode2 : children) {
                if (this.allReferenceTables(conditionNode2, tables)) continue;
                return false;
            }
            return true;
        }
        if (conditionNode.isConstant()) {
            return true;
        }
        if (!(conditionNode instanceof TableColumnReference)) {
            return false;
        }
        SqlTable sqlTable = ((TableColumnReference)conditionNode).getTable();
        for (SqlTable sqlTable2 : tables) {
            if (!TextUtil.equalsIgnoreCase(sqlTable.getAlias(), sqlTable2.getAlias())) continue;
            return true;
        }
        return false;
    }

    /**
     * For a nested join, the inner join is processed first and the range is then built for the
     * table it joins. Each table is appended to previousTables after its range, so a range can only use
     * tables processed before it.
     */
    private void addJoinRange(JoinCondition joinCondition, SqlTable sqlTable, List<SqlTable> previousTables, boolean hasJoin, boolean innerJoin, PushdownPlannerContext dataHelper) throws Exception {
        if (sqlTable.isNestedJoinTable()) {
            SqlTable sqlTable2 = sqlTable.getNestedJoin();
            this.addJoinRange(joinCondition, sqlTable2, previousTables, hasJoin, innerJoin, dataHelper);
            // After the nested join's own tables, the range is built for the table that the nested
            // join's join points to.
            sqlTable = sqlTable2.getJoin().getTable();
        }
        ColumnRange columnRange = this.buildRangeSet((ExpressionNode)joinCondition, sqlTable, previousTables, hasJoin, innerJoin, RangeMode.Optimized, dataHelper);
        // The range is stored under the table whatever buildRangeSet returned, including null.
        this.ranges.add(sqlTable, columnRange, dataHelper);
        previousTables.add(sqlTable);
    }

    public void analyze(List<ExpressionNode> conditions, List<SqlTable> tables, PushdownPlannerContext dataHelper) throws Exception {
        if (this.analyzed) {
            return;
        }
        this.queryTables = tables;
        for (ExpressionNode expressionNode : conditions) {
            // Only plain filters that are join conditions are used; DISTINCT, ORDER BY and HAVING
            // items are skipped.
            if (expressionNode.isDistinct() || expressionNode.isOrderBy() || !expressionNode.isFilter() || expressionNode.isHaving()) continue;
            if (!(expressionNode instanceof JoinCondition)) {
                continue;
            }
            JoinCondition joinCondition = (JoinCondition)expressionNode;
            SqlJoin sqlJoin = joinCondition.getJoin();
            boolean hasJoin = sqlJoin != null;
            // Only INNER counts as inner. A condition without a join is handled as non-join, so
            // propagation is never downgraded for it.
            boolean innerJoin = hasJoin && sqlJoin.getJoinType().equals((Object)JoinType.INNER);
            // A fresh list per condition. For tables [t0, t1] and t0.a = t1.b, t0 gets no range
            // because t1 is not yet listed, and t1.b gets a range bounded by t0.a.
            ArrayList arrayList = new ArrayList();
            for (SqlTable sqlTable2 : tables) {
                this.addJoinRange(joinCondition, sqlTable2, arrayList, hasJoin, innerJoin, dataHelper);
            }
        }
        // Runs after all ranges are built, because JoinAnalysis is created from them. It is
        // created only once.
        this.initAnalysis(tables, dataHelper);
        this.analyzed = true;
    }

    private void initAnalysis(List<SqlTable> tables, PushdownPlannerContext dataHelper) throws Exception {
        if (this.joinAnalysis == null) {
            this.joinAnalysis = new JoinAnalysis(tables, this.ranges, dataHelper, ExecModel.tracerFor(this.context.getStatement()));
        }
    }

    public List<ColumnReference> findJoinColumns(List<SqlTable> tables) {
        // Needs analyze to have run; otherwise joinAnalysis is null.
        return this.joinAnalysis.getEquivalenceSets().findReferences(tables);
    }

    public ColumnRange getRangeSet(SqlTable sqlTable, int depth, PushdownPlannerContext dataHelper) throws Exception {
        // Always queries in Optimized mode, passing depth through.
        return this.ranges.getRange(sqlTable, depth, RangeMode.Optimized, dataHelper);
    }

    /**
     * Pairs every clause of left with every clause of right, e.g. 2 and 3 clauses give 6 pairs,
     * and combine decides what each pair adds. An empty side gives an empty result.
     */
    private List<WhereClause> crossProduct(List<WhereClause> left, List<WhereClause> right) throws Exception {
        ArrayList<WhereClause> combined = new ArrayList<WhereClause>();
        for (WhereClause whereClause : left) {
            for (WhereClause rightClause : right) {
                whereClause.combine(rightClause, combined, this.context);
            }
        }
        return combined;
    }

    public HashMap<SqlTable, String> buildTableFilters(List<ExpressionNode> items, List<SqlTable> tables, SqlTable masterTable, List<ExpressionNode> splitOrderItems, boolean bl2) throws Exception {
        // Filters from any earlier run are discarded. items loses any wholly pushed ORDER BY item,
        // and splitOrderItems may gain two nodes.
        this.joinFilters.clear();
        HashMap<SqlTable, String> orderBySuffixes = new HashMap<SqlTable, String>();
        this.pushDownConditions(items, tables, masterTable, this.joinFilters, orderBySuffixes, splitOrderItems, bl2);
        return orderBySuffixes;
    }

    public PushdownResult buildSql(List<ExpressionNode> items, List<SqlTable> tables, SqlTable masterTable, List<ExpressionNode> splitOrderItems, String baseCondition, boolean bl2) throws Exception {
        HashMap<SqlTable, String> orderBySuffixes = this.buildTableFilters(items, tables, masterTable, splitOrderItems, bl2);
        List<WhereClause> clauses = new ArrayList<WhereClause>();
        boolean partial = false;
        for (SqlTable table : tables) {
            // Tables without a filter add no clauses and leave the statement count unchanged.
            PushdownFilter pushdownFilter = this.joinFilters.containsKey((Object)table) ? this.joinFilters.get((Object)table) : null;
            if (pushdownFilter == null) continue;
            if (pushdownFilter.isPartial()) {
                partial = true;
            }
            if (bl2 && pushdownFilter.isDefinite()) {
                // With bl2 set, a definite filter ends planning with no statements and offset -1.
                // partial reflects only the tables seen so far.
                return new PushdownResult(new String[0], partial, -1);
            }
            List<WhereClause> whereClauses = pushdownFilter.getWhereClauses();
            // Clauses multiply across tables: one table with 2 clauses and another with 3 give 6
            // statements.
            clauses = clauses.size() > 0 ? this.crossProduct(clauses, whereClauses) : whereClauses;
        }
        // At least one statement is built, even with no clauses, so a base condition, ORDER BY or
        // paging can still be sent.
        String[] statements = new String[clauses.size() > 0 ? clauses.size() : 1];
        boolean limitPushable = this.options.canPushLimit(this.activeOffset);
        // OFFSET is pushed only for a single statement, since applying it to each of several
        // statements would skip rows in every one.
        boolean offsetPushable = statements.length == 1 && this.options.canPushOffset();
        // Without OFFSET support the offset rows are fetched as part of the LIMIT
        int limit = -1;
        // For activeLimit 10 and activeOffset 5: with OFFSET pushable the result is LIMIT 10
        // OFFSET 5; without it, LIMIT 15 and no OFFSET.
        if (this.activeLimit >= 0 && limitPushable) {
            limit = this.activeLimit;
            if (this.activeOffset > 0 && !offsetPushable) {
                limit += this.activeOffset;
            }
        }
        int offset = -1;
        if (this.activeOffset > 0 && offsetPushable) {
            offset = this.activeOffset;
        }
        String orderBySuffix = null;
        // With several statements no ORDER BY suffix is added, because each statement would be
        // sorted only within itself.
        if (statements.length == 1) {
            orderBySuffix = orderBySuffixes.containsKey((Object)masterTable) ? orderBySuffixes.get((Object)masterTable) : "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < statements.length; ++i) {
            String whereClause = i < clauses.size() ? clauses.get(i).toSql() : null;
            stringBuilder.setLength(0);
            // The pushed clause comes first and is ANDed with baseCondition, giving "WHERE
            // <clause> AND <base>".
            if (!TextUtil.isNullOrEmpty(baseCondition) && !TextUtil.isNullOrEmpty(whereClause)) {
                stringBuilder.append("WHERE ").append(whereClause).append(" AND ").append(baseCondition);
            } else if (!TextUtil.isNullOrEmpty(whereClause)) {
                stringBuilder.append("WHERE ").append(whereClause);
            } else if (!TextUtil.isNullOrEmpty(baseCondition)) {
                stringBuilder.append("WHERE ").append(baseCondition);
            }
            if (!TextUtil.isNullOrEmpty(orderBySuffix)) {
                stringBuilder.append(orderBySuffix);
            }
            if (limit >= 0) {
                stringBuilder.append(" LIMIT ").append(limit);
            }
            if (offset > 0) {
                stringBuilder.append(" OFFSET ").append(offset);
            }
            statements[i] = stringBuilder.toString();
        }
        // The returned offset is the one written into the statements, or -1 when none was.
        return new PushdownResult(statements, partial, offset);
    }

    public boolean isFullyPushed(SqlTable sqlTable) {
        PushdownFilter pushdownFilter = this.joinFilters.containsKey((Object)sqlTable) ? this.joinFilters.get((Object)sqlTable) : null;
        // Reads the latest run's filters, so it is false for a table with no filter or only a
        // pushable one.
        return pushdownFilter != null && pushdownFilter.isDefinite();
    }

    private boolean hasKeyColumn(ColumnInfo[] columnInfoArray, List<ColumnReference> columns) {
        // The result is the key flag last assigned. With references [id, name], where id is a key
        // and name is not, it returns false; with [name, id] it returns true. References with no
        // matching column info change nothing.
        boolean isKey = false;
        for (ColumnReference columnReference : columns) {
            ColumnInfo[] columnInfoArray2 = columnInfoArray;
            int n = columnInfoArray2.length;
            for (int i = 0; i < n; ++i) {
                ColumnInfo columnInfo = columnInfoArray2[i];
                if (!TextUtil.equalsIgnoreCase(columnReference.getColumnName(), columnInfo.getColumnName())) continue;
                isKey = columnInfo.getIsKey();
                // A non-key match ends the scan for this reference only; the outer loop goes on.
                if (!isKey) break;
            }
        }
        return isKey;
    }

    private boolean containsJoinType(JoinType joinType, List<JoinType> joinTypes) {
        // A null list contains nothing.
        if (joinTypes != null) {
            for (JoinType listed : joinTypes) {
                if (joinType != listed) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Always records limitTable and joinLimit, even when no LimitPlan is returned. limit <= 0 clears
     * both.
     */
    private LimitPlan createLimitPlan(SqlTable masterTable, SqlTable limitedTable, int limit, boolean keylessTableSeen) {
        this.limitTable = limit <= 0 ? null : limitedTable;
        this.joinLimit = this.limitTable == null ? 0 : limit;
        // A LimitPlan is built only when the table examined first had no key among its equivalent
        // columns.
        if (this.joinLimit <= 0 || !keylessTableSeen) {
            return null;
        }
        return new LimitPlan(masterTable, limitedTable);
    }

    private LimitPlan createNoLimitPlan() {
        // Clears limitTable and joinLimit and returns null.
        return this.createLimitPlan(null, null, 0, false);
    }

    private boolean isLimitTable(SqlTable sqlTable) {
        // Both the identity match and a stored suffix are needed, so a planned limit table without
        // a pending suffix does not count.
        return this.limitTable == sqlTable && this.pendingSuffixes.containsKey(sqlTable);
    }

    public void putPendingSuffix(SqlTable sqlTable, String suffix) {
        // Hashtable rejects null values, so a null suffix is ignored and any earlier suffix for
        // the table stays.
        if (suffix != null) {
            this.pendingSuffixes.put(sqlTable, suffix);
        }
    }

    public boolean removePendingSuffix(SqlTable sqlTable) {
        // Returns whether a suffix was stored, so callers know if anything was removed.
        if (!this.pendingSuffixes.containsKey(sqlTable)) {
            return false;
        }
        this.pendingSuffixes.remove(sqlTable);
        return true;
    }

    public String getPendingSuffix(SqlTable sqlTable) {
        return this.pendingSuffixes.containsKey(sqlTable) ? this.pendingSuffixes.get(sqlTable) : null;
    }

    public int getLimitFor(JoinType joinType) {
        JoinLimitOptions joinOptions = this.options.getJoinOptions();
        // The configured join limit applies only when it is enabled, lists this join type, and is
        // positive.
        boolean limitApplies = joinOptions.isLimitEnabled() && this.containsJoinType(joinType, joinOptions.getJoinTypes()) && joinOptions.getLimit() > 0;
        if (limitApplies) {
            int configuredLimit = joinOptions.getLimit();
            // Returns the smaller of the two when joinLimit is set. Configured 100 with joinLimit
            // 20 gives 20; with joinLimit 200 it gives 100; with joinLimit 0 it gives 100.
            return this.joinLimit > 0 && configuredLimit >= this.joinLimit ? this.joinLimit : configuredLimit;
        }
        // Otherwise the planned joinLimit, which is 0 after a no-limit plan.
        return this.joinLimit;
    }

    LimitPlan planLimitPushdown(List<SqlTable> tables, List<ExpressionNode> items) throws Exception {
        if (this.limitTable != null) {
            // A plan already made is kept; state is not touched and null is returned.
            return null;
        }
        JoinLimitOptions joinOptions = this.options.getJoinOptions();
        boolean joinPlanningEnabled = joinOptions.isOptimizationEnabled() || joinOptions.isLimitEnabled();
        if (!joinPlanningEnabled) {
            return this.createNoLimitPlan();
        }
        // Only a single two-table join condition qualifies
        ExpressionNode joinCondition = null;
        for (ExpressionNode expressionNode : items) {
            if (!expressionNode.isJoinCondition()) continue;
            // A second join condition rules out the plan.
            if (joinCondition != null) {
                return this.createNoLimitPlan();
            }
            joinCondition = expressionNode;
        }
        // The instanceof test also covers the case where no join condition was found.
        if (!(joinCondition instanceof JoinCondition)) {
            return this.createNoLimitPlan();
        }
        JoinType joinType = ((JoinCondition)joinCondition).getJoin().getJoinType();
        // Only INNER, LEFT and RIGHT joins qualify.
        if (joinType != JoinType.INNER && joinType != JoinType.LEFT && joinType != JoinType.RIGHT) {
            return this.createNoLimitPlan();
        }
        if (tables.size() != 2) {
            return this.createNoLimitPlan();
        }
        // joinAnalysis must exist, so analyze must have run.
        EquivalenceSetList equivalenceSetList = this.joinAnalysis.getEquivalenceSets();
        if (equivalenceSetList == null) {
            return this.createNoLimitPlan();
        }
        int limit;
        // Uses the query's own limit when it can be pushed; without OFFSET support the offset is
        // added, so limit 10 and offset 5 give 15.
        if (this.initialLimit >= 0 && this.context.getSession().canPushLimit(this.activeOffset)) {
            limit = this.initialLimit;
            if (this.initialOffset > 0 && !this.context.getSession().canPushOffset()) {
                limit += this.initialOffset;
            }
        } else {
            // Otherwise a positive configured join limit is needed.
            int configuredLimit = joinOptions.isLimitEnabled() ? joinOptions.getLimit() : 0;
            if (configuredLimit <= 0) {
                return this.createNoLimitPlan();
            }
            limit = configuredLimit;
        }
        ArrayList<ColumnReference> firstTableColumns = new ArrayList<ColumnReference>();
        ArrayList<ColumnReference> secondTableColumns = new ArrayList<ColumnReference>();
        ArrayList<SqlTable> firstTables = new ArrayList<SqlTable>();
        firstTables.add(tables.get(0));
        // Columns of the first table go to firstTableColumns and columns of the second table to
        // secondTableColumns; others are ignored.
        this.collectJoinColumns(joinCondition, firstTableColumns, firstTables, secondTableColumns, tables.get(1));
        boolean keylessTableSeen = false;
        // The second table is checked first. A table with no key among its equivalent columns sets
        // keylessTableSeen and moves on, and the first table with a key decides. A LimitPlan is returned only
        // when keylessTableSeen was set and that table's join columns include a key.
        for (int i = 1; i >= 0; --i) {
            SqlTable sqlTable = tables.get(i);
            // Nested queries, function-valued tables and dummy tables end planning with no limit.
            if (sqlTable.isNestedQueryTable() || sqlTable.isFunctionValueTable() || SqlUtilities.isDummyTable(sqlTable.getName())) {
                return this.createNoLimitPlan();
            }
            List<ColumnReference> equivalentColumns = equivalenceSetList.findTableReferences(sqlTable);
            if (equivalentColumns == null) {
                return this.createNoLimitPlan();
            }
            // Key information comes from the connection's column metadata; an empty result ends
            // planning.
            ColumnInfo[] columnInfoArray = this.context.getConnection().getColumns(sqlTable.getCatalog(), sqlTable.getSchema(), sqlTable.getName());
            if (columnInfoArray.length == 0) {
                return this.createNoLimitPlan();
            }
            if (!this.hasKeyColumn(columnInfoArray, equivalentColumns)) {
                keylessTableSeen = true;
                continue;
            }
            // The key must also be among this table's own columns in the join condition.
            boolean keyedJoin = this.hasKeyColumn(columnInfoArray, i == 0 ? firstTableColumns : secondTableColumns);
            SqlTable masterTable = null;
            SqlTable limitedTable = null;
            if (keyedJoin) {
                // With i of 0 or 1, i % 2 is i, so table i is the master and the other table is
                // limited. For i = 0, tables[0] is the master and tables[1] is limited.
                masterTable = tables.get(i % 2);
                limitedTable = tables.get((i + 1) % 2);
            }
            // When keyedJoin is false, limitedTable is null, so createLimitPlan clears limitTable
            // and joinLimit and returns null. When the second table alone decides,
            // keylessTableSeen is false: state is recorded but null is returned.
            return this.createLimitPlan(masterTable, limitedTable, limit, keylessTableSeen);
        }
        // Reached when both tables lack a key among their equivalent columns.
        return this.createNoLimitPlan();
    }

    public void checkJoinSubquery(List<SqlTable> tables, List<ExpressionNode> items) throws PushdownException {
        // A single table has no join whose filter could be affected.
        if (tables.size() < 2) {
            return;
        }
        EquivalenceSetList equivalenceSetList = this.joinAnalysis.getEquivalenceSets();
        if (equivalenceSetList == null) {
            return;
        }
        ComparisonCriteria comparisonCriteria = null;
        // Only the first plain filter that is not a join condition is examined; the loop stops
        // after it whatever it finds.
        for (ExpressionNode expressionNode : items) {
            if (expressionNode.isJoinCondition() || !expressionNode.isFilter()) continue;
            comparisonCriteria = this.findComparisonConjunct(expressionNode);
            break;
        }
        if (comparisonCriteria == null) {
            return;
        }
        if (!(comparisonCriteria.getCondition() instanceof SqlConditionInSelect)) {
            return;
        }
        SqlConditionInSelect sqlConditionInSelect = (SqlConditionInSelect)comparisonCriteria.getCondition();
        List<Object> whereOperations = this.options.getOperations(OperationRank.Where);
        // True when the comparison contains no operation ranked under Where.
        boolean pushable = !comparisonCriteria.containsAny(whereOperations);
        // Nothing is thrown if the subquery has an execution tip or the comparison is pushable.
        if (this.options.getExecutionTip(sqlConditionInSelect) != null || pushable) {
            return;
        }
        for (int i = 0; i < tables.size(); ++i) {
            SqlTable sqlTable = tables.get(i);
            ConditionNode conditionNode = comparisonCriteria.getLeft();
            // The left operand must be a column that has an equivalent in one of the tables; that
            // table may be the column's own.
            if (!(conditionNode instanceof ColumnReference) || equivalenceSetList.findMatchingReference((ColumnReference)conditionNode, sqlTable) == null) continue;
            // The exception carries the IN subquery wrapped with the context cache so the caller
            // can run it.
            throw new PushdownException(PushdownException.ErrorCode.JOIN_SUBQUERY_FILTER_EXECUTION, new InSelectCondition(this.context.getCache(false), sqlConditionInSelect));
        }
    }

    private ComparisonCriteria findComparisonConjunct(ExpressionNode expressionNode) {
        // Only an IN subquery comparison is returned; other comparisons give null.
        if (expressionNode instanceof ComparisonCriteria) {
            if (((ComparisonCriteria)expressionNode).isSubqueryIn()) {
                return (ComparisonCriteria)expressionNode;
            }
        } else if (expressionNode instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition)expressionNode;
            // Only AND branches are searched, left first. OR and other operators give null.
            if (logicalCondition.getLogicOperator() == SqlLogicalOperator.And) {
                ComparisonCriteria comparisonCriteria = this.findComparisonConjunct(logicalCondition.getLeft());
                if (comparisonCriteria != null) {
                    return comparisonCriteria;
                }
                return this.findComparisonConjunct(logicalCondition.getRight());
            }
        }
        return null;
    }

    private boolean collectColumns(ExpressionNode expressionNode, List<ColumnReference> columns) {
        if (expressionNode instanceof LogicalCondition) {
            // Only AND logical nodes are allowed; any other operator fails the whole condition.
            if (!((LogicalCondition)expressionNode).getLogicOperator().equals(SqlLogicalOperator.And)) {
                return false;
            }
        } else if (expressionNode instanceof ComparisonCriteria) {
            ComparisonType comparisonType = ((ComparisonCriteria)expressionNode).getComparisonType();
            // Allowed comparisons: =, <>, >, >=, <, <= and LIKE. Anything else fails.
            if (!comparisonType.equals(ComparisonType.EQUAL) && !comparisonType.equals(ComparisonType.NOT_EQUAL) && !comparisonType.equals(ComparisonType.BIGGER) && !comparisonType.equals(ComparisonType.BIGGER_EQUAL) && !comparisonType.equals(ComparisonType.SMALLER) && !comparisonType.equals(ComparisonType.SMALLER_EQUAL) && !comparisonType.equals(ComparisonType.LIKE)) {
                return false;
            }
        }
        List<ConditionNode> children = expressionNode.getChildren();
        // A node without children fails. That includes a non-column leaf reached through the
        // recursion below.
        if (children == null) {
            return false;
        }
        for (ConditionNode conditionNode : children) {
            if (conditionNode instanceof ColumnReference) {
                // Constant column references are skipped, so a.x = b.y collects [a.x, b.y].
                if (conditionNode.isConstant()) continue;
                columns.add((ColumnReference)conditionNode);
                continue;
            }
            if (this.collectColumns((ExpressionNode)conditionNode, columns)) continue;
            return false;
        }
        return true;
    }

    // Tracks, per column (keyed by qualifier and name), the join conditions it takes part in
    class JoinColumnTracker
    extends Hashtable<String, JoinColumnTracker.JoinState> {
        JoinColumnTracker() {
        }

        private String key(ColumnReference columnReference) {
            // Qualifier and name joined by a colon and lowercased, so "A:Id" and "a:ID" share one
            // entry.
            return (columnReference.getQualifier() + ":" + columnReference.getName()).toLowerCase();
        }

        public void track(ColumnReference columnReference, boolean keepsUnmatched, JoinCondition joinCondition) {
            String key = this.key(columnReference);
            // A column used in several joins keeps one state, which is updated with each join.
            if (this.containsKey(key)) {
                this.get(key).update(keepsUnmatched, joinCondition);
            } else {
                this.put(key, new JoinState(keepsUnmatched, joinCondition));
            }
        }

        public boolean isNullable(ColumnReference columnReference) {
            String key = this.key(columnReference);
            // True when at least one join recorded for the column drops that side's unmatched
            // rows.
            return this.containsKey(key) && !this.get(key).isAllMatch();
        }

        public boolean isFromJoin(ColumnReference columnReference, JoinCondition joinCondition) {
            String key = this.key(columnReference);
            // True only when this condition is the last one recorded with a false flag.
            return this.containsKey(key) && this.get(key).matchesJoin(joinCondition);
        }

        class JoinState {
            /**
             * Starts as the first flag and is ANDed with each later one, so it stays true only if
             * every join keeps this side's unmatched rows.
             */
            private boolean allMatch;
            /**
             * The last join condition whose flag was false; null if every flag was true.
             */
            private JoinCondition join;

            public JoinState(boolean keepsUnmatched, JoinCondition joinCondition) {
                this.allMatch = keepsUnmatched;
                this.recordJoin(keepsUnmatched, joinCondition);
            }

            private void recordJoin(boolean keepsUnmatched, JoinCondition joinCondition) {
                // A join that keeps unmatched rows is not recorded, so the earlier recorded
                // condition stays.
                if (!keepsUnmatched) {
                    this.join = joinCondition;
                }
            }

            public void update(boolean keepsUnmatched, JoinCondition joinCondition) {
                this.allMatch = this.allMatch && keepsUnmatched;
                this.recordJoin(keepsUnmatched, joinCondition);
            }

            public boolean isAllMatch() {
                return this.allMatch;
            }

            public boolean matchesJoin(JoinCondition joinCondition) {
                return this.join == joinCondition;
            }
        }
    }

    /**
     * Result of buildSql: one statement suffix per clause combination, whether any filter was
     * partial, and the offset written into the statements, or -1.
     */
    public class PushdownResult {
        private String[] statements;
        private boolean partial;
        private int offset;

        public PushdownResult(String[] statements, boolean partial, int offset) {
            this.statements = statements;
            this.partial = partial;
            this.offset = offset;
        }

        public String[] getStatements() {
            // Returns the array held by the result itself; with bl2 and a definite filter it has
            // no entries.
            return this.statements;
        }

        public boolean isPartial() {
            return this.partial;
        }

        public int getOffset() {
            return this.offset;
        }
    }
}

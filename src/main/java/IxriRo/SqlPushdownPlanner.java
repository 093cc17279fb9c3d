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

public class SqlPushdownPlanner {
    private RangeCombiner ranges;
    private boolean analyzed;
    private HashMap<SqlTable, PushdownFilter> joinFilters;
    private int activeLimit;
    private int initialLimit;
    private int activeOffset;
    private int initialOffset;
    private QueryPushdownAnalyzer options;
    private EvaluatorContext context;
    private JoinAnalysis joinAnalysis;
    private JoinColumnTracker joinIndex;
    private HashSet<SqlTable> nullSideTables;
    private SqlTable limitTable;
    private int joinLimit;
    private Hashtable<SqlTable, String> pendingSuffixes;
    private HashSet<String> partialOrderItems;
    private List<SqlTable> queryTables;

    /**
     * n is the limit and n2 the offset. Both are kept as initial values so each planning run can
     * restore them.
     */
    public SqlPushdownPlanner(int n, int n2, EvaluatorContext columnDefinition) throws Exception {
        this.ranges = new RangeCombiner();
        this.analyzed = false;
        this.joinFilters = new HashMap();
        this.pendingSuffixes = new Hashtable();
        this.initialLimit = n;
        this.activeLimit = n;
        this.initialOffset = n2;
        this.activeOffset = n2;
        this.context = columnDefinition;
        this.options = columnDefinition.getSession();
    }

    private boolean isEqual(ComparisonType comparisonType) {
        return comparisonType.equals((Object)ComparisonType.EQUAL);
    }

    private boolean isAnd(SqlLogicalOperator sqlLogicalOperator) {
        return sqlLogicalOperator.equals((Object)SqlLogicalOperator.And);
    }

    private boolean allInnerJoins(List<SqlTable> list) {
        if (list.size() <= 1) {
            return true;
        }
        for (SqlTable sqlTable : list) {
            if (!sqlTable.hasJoin() || sqlTable.getJoin().getJoinType() == JoinType.INNER) continue;
            return false;
        }
        return true;
    }

    /**
     * Fills hashMap with per-table filters and hashMap2 with ORDER BY suffixes. It removes wholly
     * pushed ORDER BY items from list and decides whether LIMIT/OFFSET stay pushable. list3 receives
     * split ORDER BY items, and a non-empty list3 stops further ORDER BY pushdown.
     */
    private void pushDownConditions(List<ExpressionNode> list, List<SqlTable> list2, SqlTable sqlTable, HashMap<SqlTable, PushdownFilter> hashMap, HashMap<SqlTable, String> hashMap2, List<ExpressionNode> list3, boolean bl2) throws Exception {
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        boolean bl3 = this.options != null && this.options.getResultInfo() == ResultInfo.Partial;
        // LIMIT/OFFSET stay pushable only while every condition on the single table can be pushed
        boolean bl4 = list2.size() == 1 && (bl3 || this.isLimitTable(list2.get(0)));
        boolean bl5 = false;
        List<JoinCondition> list4 = this.collectJoinConditions(list);
        for (int i = 0; i < list.size(); ++i) {
            int n;
            ExpressionNode expressionNode = list.get(i);
            if (expressionNode.isJoinCondition()) {
                // A join condition keeps LIMIT pushable only when the single table is the one the
                // limit plan chose and has a pending suffix.
                bl4 = bl4 && this.isLimitTable(list2.get(0));
                continue;
            }
            if (expressionNode.isAggregate()) {
                bl4 = false;
                continue;
            }
            if (expressionNode.isDistinct()) {
                bl4 = false;
                continue;
            }
            if (expressionNode.isHaving()) {
                bl4 = false;
                continue;
            }
            if (expressionNode.isOrderBy()) {
                String string = null;
                if (bl3 || this.loadPartialOrderItems() != null) {
                    // Once a filter has blocked ORDER BY, later ORDER BY items in the list stay
                    // local. Items earlier in the list were already decided.
                    string = bl5 ? null : this.pushDownOrderBy(expressionNode, list2, list3, sqlBuilder);
                    if (string != null) {
                        if (string.contains("ORDER BY")) {
                            // The partial-items marker contains no "ORDER BY", so the item is
                            // removed without storing a suffix.
                            hashMap2.put(sqlTable, string);
                        }
                        // Removing a pushed item shifts the list, so the index steps back to visit
                        // the next item. With items left over, the engine sorts by the whole list.
                        if (list3.isEmpty()) list.remove(i--);
                    }
                }
                bl4 = bl4 && string != null;
                continue;
            }
            if (!expressionNode.isFilter()) continue;
            boolean bl6 = this.options.canPushWhere();
            if (!bl6) {
                bl4 = false;
            }
            n = this.allInnerJoins(list2) ? 1 : 0;
            EquivalenceSetList equivalenceSetList = this.joinAnalysis != null && n != 0 ? this.joinAnalysis.getEquivalenceSets() : null;
            for (SqlTable sqlTable2 : list2) {
                PushdownFilter pushdownFilter = this.buildJoinFilter(expressionNode, sqlTable2, equivalenceSetList, new ValueSet(), bl2, false);
                if (pushdownFilter == null) {
                    bl4 = false;
                    continue;
                }
                pushdownFilter.resolve();
                if (pushdownFilter.blocksOrderBy()) {
                    bl5 = true;
                }
                if (pushdownFilter.isPushable()) {
                    // Without WHERE pushdown a pushable filter is dropped, while a definite one is
                    // still kept. bl4 was already cleared above.
                    if (!bl6) continue;
                    hashMap.put(sqlTable2, pushdownFilter);
                    continue;
                }
                if (pushdownFilter.isDefinite()) {
                    hashMap.put(sqlTable2, pushdownFilter);
                    continue;
                }
                // A filter that is neither pushable nor definite leaves rows to check locally, so
                // paging can't be pushed.
                bl4 = false;
            }
        }
        // Active values are reset from the initial ones on every run, so a run that disabled
        // paging doesn't carry over to the next.
        if (!bl4) {
            this.activeLimit = -1;
            this.activeOffset = -1;
        } else {
            this.activeLimit = this.initialLimit;
            this.activeOffset = this.initialOffset;
        }
        // Runs after the loop so join-derived and IS NOT NULL filters are ANDed onto the filters
        // built above.
        this.addNotNullFilters(list4, list2, hashMap, sqlBuilder);
    }

    /**
     * Returns the join conditions in list order, or null when there are none and the query has no
     * join. The first call also builds joinIndex and nullSideTables from the query's join chain
     * (ON conditions the engine evaluates are not in the list), and later calls reuse them.
     */
    private List<JoinCondition> collectJoinConditions(List<ExpressionNode> list) {
        ArrayList<JoinCondition> arrayList = new ArrayList<JoinCondition>();
        for (int i = 0; i < list.size(); ++i) {
            ExpressionNode expressionNode = list.get(i);
            if (!expressionNode.isJoinCondition()) continue;
            arrayList.add((JoinCondition)expressionNode);
        }
        SqlTable sqlTable = this.context.getSession().getStatement().getTable();
        if (arrayList.isEmpty() && (sqlTable == null || !sqlTable.hasJoin())) {
            return null;
        }
        if (this.joinIndex != null) {
            return arrayList;
        }
        this.joinIndex = new JoinColumnTracker();
        this.nullSideTables = new HashSet();
        this.nullSideTables.add(sqlTable);
        ArrayList<SqlTable> arrayList2 = new ArrayList<SqlTable>();
        boolean bl2 = false;
        boolean bl3 = false;
        // Walk the join chain, recording each join's columns and which side may be null-extended
        while (sqlTable.hasJoin()) {
            arrayList2.add(sqlTable);
            SqlJoin sqlJoin = sqlTable.getJoin();
            JoinType joinType = sqlJoin.getJoinType();
            if (joinType == JoinType.RIGHT) {
                // A RIGHT or FULL join drops every table recorded so far. After a LEFT or FULL
                // join no later table is added.
                this.nullSideTables.clear();
            } else if (joinType == JoinType.FULL) {
                bl3 = true;
                this.nullSideTables.clear();
            } else if (joinType == JoinType.LEFT) {
                bl2 = true;
            }
            sqlTable = sqlJoin.getTable();
            if (!bl2 && !bl3) {
                this.nullSideTables.add(sqlTable);
            }
            JoinCondition joinCondition = null;
            for (JoinCondition joinCondition2 : arrayList) {
                if (sqlJoin != joinCondition2.getJoin()) continue;
                joinCondition = joinCondition2;
                break;
            }
            if (joinCondition == null) continue;
            ArrayList<ColumnReference> arrayList3 = new ArrayList<ColumnReference>();
            ArrayList<ColumnReference> arrayList4 = new ArrayList<ColumnReference>();
            // Columns of the newly joined table go to arrayList4 and columns of earlier tables in
            // the chain go to arrayList3. Other columns are ignored.
            this.collectJoinColumns((ExpressionNode)joinCondition, arrayList3, arrayList2, arrayList4, sqlTable);
            for (ColumnReference columnReference : arrayList3) {
                // The flag is false when the column's side must find a match: INNER on both sides,
                // RIGHT for columns of earlier tables, LEFT for columns of the joined table.
                // isNullable is true for a column that got false at least once.
                this.joinIndex.track(columnReference, !joinType.equals((Object)JoinType.INNER) && !joinType.equals((Object)JoinType.RIGHT), joinCondition);
            }
            for (ColumnReference columnReference : arrayList4) {
                this.joinIndex.track(columnReference, !joinType.equals((Object)JoinType.INNER) && !joinType.equals((Object)JoinType.LEFT), joinCondition);
            }
        }
        return arrayList;
    }

    /**
     * For each table, derives extra filters from join conditions on columns joinIndex marks as
     * nullable. With a single table the join condition itself is tried first. Otherwise, or if
     * that fails, an IS NOT NULL filter is added when settings enable it.
     */
    private void addNotNullFilters(List<JoinCondition> list, List<SqlTable> list2, HashMap<SqlTable, PushdownFilter> hashMap, SqlBuilder sqlBuilder) throws Exception {
        if (list == null || list.size() == 0) {
            return;
        }
        if (this.joinIndex.size() == 0) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (SqlTable sqlTable : list2) {
            PushdownFilter pushdownFilter = null;
            for (JoinCondition joinCondition : list) {
                ArrayList<ColumnReference> arrayList = new ArrayList<ColumnReference>();
                // Only AND chains of plain comparisons are used. Any other shape skips the whole
                // condition.
                if (!this.collectColumns((ExpressionNode)joinCondition, arrayList)) continue;
                for (ColumnReference columnReference : arrayList) {
                    if (!this.joinIndex.isNullable(columnReference)) continue;
                    SqlTable sqlTable2 = columnReference.getTable();
                    if (!TextUtil.equalsIgnoreCase(sqlTable.getAlias(), sqlTable2.getAlias())) continue;
                    if (list2.size() == 1 && this.joinIndex.isFromJoin(columnReference, joinCondition)) {
                        PushdownFilter pushdownFilter2;
                        // The join condition is pushed at most once per table. Later columns then
                        // add nothing, not even IS NOT NULL.
                        if (pushdownFilter != null) continue;
                        pushdownFilter2 = this.buildJoinFilter((ExpressionNode)joinCondition, sqlTable, null, new ValueSet(), false, true);
                        if (pushdownFilter2 != null) {
                            pushdownFilter2.resolve();
                            if (pushdownFilter2.isPushable() || pushdownFilter2.isDefinite()) {
                                pushdownFilter = pushdownFilter == null ? pushdownFilter2 : pushdownFilter.and(pushdownFilter2, this.context);
                                // A pushed join condition makes IS NOT NULL for this column
                                // unnecessary.
                                continue;
                            }
                        }
                    }
                    if (!this.context.getSessionOptions().isNotNullFilterEnabled()) continue;
                    ColumnReference columnReference2 = new ValueColumnReference(new SqlValueExpression(SqlValue.getNullValueInstance()), null, null);
                    columnReference2.bind(this.context);
                    stringBuilder.setLength(0);
                    stringBuilder.append(sqlBuilder.buildExpr(columnReference.getExpression()));
                    stringBuilder.append(" IS NOT NULL");
                    PushdownFilter pushdownFilter3 = new PushdownFilter(true, stringBuilder.toString(), null, ComparisonCriteria.createPropagation(columnReference.toOperand(), columnReference2, null, this.context, ComparisonType.IS_NOT, null), true);
                    this.mergeFilter(sqlTable, pushdownFilter3, hashMap);
                }
            }
            this.mergeFilter(sqlTable, pushdownFilter, hashMap);
        }
    }

    /**
     * ANDs the new filter onto the table's existing one. If the result is neither pushable nor
     * definite, the table's entry is removed entirely, including a filter that was pushable on its
     * own. A null filter changes nothing.
     */
    private void mergeFilter(SqlTable sqlTable, PushdownFilter pushdownFilter, HashMap<SqlTable, PushdownFilter> hashMap) throws Exception {
        if (pushdownFilter == null) {
            return;
        }
        PushdownFilter pushdownFilter2 = hashMap.containsKey((Object)sqlTable) ? hashMap.get((Object)sqlTable).and(pushdownFilter, this.context) : pushdownFilter;
        pushdownFilter2.resolve();
        if (pushdownFilter2.isPushable() || pushdownFilter2.isDefinite()) {
            hashMap.put(sqlTable, pushdownFilter2);
        } else {
            hashMap.remove((Object)sqlTable);
        }
    }

    private void collectJoinColumns(ExpressionNode expressionNode, List<ColumnReference> list, List<SqlTable> list2, List<ColumnReference> list3, SqlTable sqlTable) {
        List<ConditionNode> list4 = expressionNode.getChildren();
        if (list4 == null) {
            return;
        }
        for (ConditionNode conditionNode : list4) {
            if (!(conditionNode instanceof ColumnReference)) {
                this.collectJoinColumns((ExpressionNode)conditionNode, list, list2, list3, sqlTable);
                continue;
            }
            if (conditionNode.isConstant()) continue;
            SqlTable sqlTable2 = ((ColumnReference)conditionNode).getTable();
            if (TextUtil.equalsIgnoreCase(sqlTable.getAlias(), sqlTable2.getAlias())) {
                list3.add((ColumnReference)conditionNode);
                continue;
            }
            for (SqlTable sqlTable3 : list2) {
                if (!TextUtil.equalsIgnoreCase(sqlTable3.getAlias(), sqlTable2.getAlias())) continue;
                list.add((ColumnReference)conditionNode);
                break;
            }
        }
    }

    /**
     * Reads the comma-separated item positions from the connection variable and clears the
     * variable, so they apply to one query only. An absent or empty value leaves the cache null,
     * so the variable is read again on the next call.
     */
    private HashSet<String> loadPartialOrderItems() {
        if (this.partialOrderItems != null) {
            return this.partialOrderItems;
        }
        String string = this.context.getStatement().getContextVariableValue("__partially_pushed_order_by_items__");
        String[] stringArray = TextUtil.split(string, true, ",");
        HashSet hashSet = null;
        if (stringArray != null && stringArray.length > 0) {
            hashSet = new HashSet();
            for (int i = 0; i < stringArray.length; ++i) {
                hashSet.add(stringArray[i]);
            }
            this.context.getStatement().setContextVariable("__partially_pushed_order_by_items__", "");
        }
        this.partialOrderItems = hashSet;
        return this.partialOrderItems;
    }

    /**
     * In partial mode a single-argument formula is replaced by its argument, so ordering by F(x)
     * pushes x.
     */
    private SqlCollection<SqlOrderSpec> appendOrderSpec(boolean bl2, SqlCollection<SqlOrderSpec> sqlCollection, SqlOrderSpec sqlOrderSpec) {
        if (sqlCollection == null) {
            sqlCollection = new SqlCollection();
        }
        if (bl2 && sqlOrderSpec.getExpr() instanceof SqlFormulaColumn && ((SqlFormulaColumn)sqlOrderSpec.getExpr()).getParameters().size() == 1) {
            sqlOrderSpec = new SqlOrderSpec(((SqlFormulaColumn)sqlOrderSpec.getExpr()).getParameters().get(0), sqlOrderSpec.getOrder(), sqlOrderSpec.isNullsFirst(), sqlOrderSpec.hasNulls());
        }
        sqlCollection.add(sqlOrderSpec);
        return sqlCollection;
    }

    /**
     * Returns an " ORDER BY ..." suffix for the pushed leading items, or the marker string in
     * partial mode, or null when nothing is pushed. When only a prefix is pushed, two
     * GroupOrderNode nodes are appended to list2: first the pushed expressions, then the
     * remaining items.
     */
    private String pushDownOrderBy(ExpressionNode expressionNode, List<SqlTable> list, List<ExpressionNode> list2, SqlBuilder sqlBuilder) throws Exception {
        if (!(expressionNode instanceof GroupOrderNode)) {
            return null;
        }
        if (list2.size() > 0) {
            return null;
        }
        // A table that the engine joins to others loses its order in the join.
        if (this.queryTables != null && list.size() < this.queryTables.size()) {
            return null;
        }
        HashSet<String> hashSet = this.loadPartialOrderItems();
        boolean bl2 = hashSet != null;
        if (!this.options.canPushOrderBy(true) && !bl2) {
            return null;
        }
        List<Object> list3 = this.getRankedOperations(OperationRank.OrderBy);
        List<ConditionNode> list4 = ((GroupOrderNode)expressionNode).getItems();
        if (list4 == null || list4.size() == 0) {
            return null;
        }
        boolean bl3 = true;
        SqlCollection<SqlOrderSpec> sqlCollection = null;
        SqlCollection<SqlOrderSpec> sqlCollection2 = null;
        int n = 0;
        // Only a leading run of order items can be pushed; the rest are applied afterwards
        for (int i = 0; i < list4.size(); ++i) {
            ConditionNode conditionNode = list4.get(i);
            SqlOrderSpec sqlOrderSpec = ((GroupOrderNode)expressionNode).getOrderSpec((ExpressionNode)conditionNode);
            // An item without an order spec keeps the whole ORDER BY local; nothing is pushed.
            if (sqlOrderSpec == null) {
                return null;
            }
            if (bl2) {
                // In partial mode an item is pushed only if its zero-based position, e.g. "0" or
                // "1", is listed and every earlier item was pushed.
                bl3 = bl3 && hashSet.contains(String.valueOf(i));
            } else {
                bl3 = bl3 && this.referencesOnly(conditionNode, list);
                if (!bl3) {
                    if (sqlCollection == null) {
                        // If the first item can't be pushed, nothing is.
                        return null;
                    }
                    sqlCollection2 = this.appendOrderSpec(bl2, sqlCollection2, sqlOrderSpec);
                    continue;
                }
                if (list3 != null) {
                    for (Object object : list3) {
                        // This is an identity comparison. A spec listed as a ranked ORDER BY
                        // operation is not pushed.
                        if (object != sqlOrderSpec) continue;
                        bl3 = false;
                        break;
                    }
                }
            }
            if (bl3) {
                // An item naming a select-list alias goes to the source as the column it stands for.
                if (!bl2 && conditionNode instanceof ColumnReference) {
                    sqlOrderSpec = new SqlOrderSpec(((ColumnReference)conditionNode).getColumn(), sqlOrderSpec.getOrder(), sqlOrderSpec.isNullsFirst(), sqlOrderSpec.hasNulls());
                }
                sqlCollection = this.appendOrderSpec(bl2, sqlCollection, sqlOrderSpec);
                // n counts the pushed prefix. For items a, b, c with only a and b pushable, n = 2
                // and c goes to the remainder.
                ++n;
                continue;
            }
            sqlCollection2 = this.appendOrderSpec(bl2, sqlCollection2, sqlOrderSpec);
        }
        if (sqlCollection == null) {
            return null;
        }
        SqlCollection sqlCollection3 = null;
        if (sqlCollection2 != null) {
            sqlCollection3 = new SqlCollection();
            for (SqlOrderSpec sqlOrderSpec : sqlCollection) {
                sqlCollection3.add(sqlOrderSpec.getExpr());
            }
            GroupOrderNode orderByCondition = new GroupOrderNode(sqlCollection3, null, null);
            for (int i = 0; i < n; ++i) {
                // Children 0..n-1 go to the pushed node and n..end to the remainder, matching the
                // two spec lists.
                orderByCondition.addChild(null, list4.get(i));
            }
            ExpressionNode orderByCondition2 = new GroupOrderNode(null, sqlCollection2, null);
            for (int i = n; i < list4.size(); ++i) {
                orderByCondition2.addChild(null, list4.get(i));
            }
            ExecModel.tracerFor(this.context.getStatement()).log("ORDER BY will be pushed with partial list : " + SqlBuilder.createBuilder().buildOrderBy(sqlCollection), LogLevel.COMMENTS);
            list2.add(orderByCondition);
            list2.add(orderByCondition2);
        }
        if (bl2) {
            return "__partially_pushed_order_by_items__";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" ORDER BY ").append(sqlBuilder.buildOrderBy(sqlCollection));
        return stringBuilder.toString();
    }

    /**
     * Builds a filter for one table from comparisons combined by AND, OR and NOT. Any other node,
     * or any branch that fails, yields null. bl3 selects the Join operation list instead of the
     * Where list.
     */
    private PushdownFilter buildJoinFilter(ExpressionNode expressionNode, SqlTable sqlTable, EquivalenceSetList equivalenceSetList, ValueSet valueSet, boolean bl2, boolean bl3) throws Exception {
        if (expressionNode instanceof ComparisonCriteria) {
            ColumnMapping columnMapping = equivalenceSetList != null ? new ColumnMapping() : null;
            List<Object> list = bl3 ? this.getRankedOperations(OperationRank.Join) : this.getRankedOperations(OperationRank.Where);
            // A WHERE comparison on a table an outer join pads with NULLs may hold for those NULLs
            // (IS NULL, IS DISTINCT FROM, under NOT): the engine checks it after the join
            boolean bl4 = this.canPushToTable(expressionNode, sqlTable, list, equivalenceSetList, columnMapping, valueSet) && (bl3 || this.nullSideTables == null || this.nullSideTables.contains(sqlTable));
            return ((ComparisonCriteria)expressionNode).buildCondition(this.options, bl4, sqlTable, columnMapping, valueSet, this.context, bl2, this.nullSideTables);
        }
        if (expressionNode instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition)expressionNode;
            PushdownFilter pushdownFilter = this.buildJoinFilter(logicalCondition.getLeft(), sqlTable, equivalenceSetList, valueSet, bl2, bl3);
            if (pushdownFilter == null) {
                return null;
            }
            PushdownFilter pushdownFilter2 = this.buildJoinFilter(logicalCondition.getRight(), sqlTable, equivalenceSetList, valueSet, bl2, bl3);
            if (pushdownFilter2 == null) {
                return null;
            }
            return logicalCondition.getLogicOperator() == SqlLogicalOperator.And ? pushdownFilter.and(pushdownFilter2, this.context) : pushdownFilter.or(pushdownFilter2);
        }
        if (expressionNode instanceof NegatedCondition) {
            PushdownFilter pushdownFilter = this.buildJoinFilter((ExpressionNode)((NegatedCondition)expressionNode).getChildren().get(0), sqlTable, equivalenceSetList, valueSet, bl2, bl3);
            if (pushdownFilter == null) {
                return null;
            }
            return pushdownFilter.negate(this.context);
        }
        return null;
    }

    private List<Object> getRankedOperations(OperationRank operationRank) {
        return this.options.getOperations(operationRank);
    }

    private boolean referencesOnly(ConditionNode conditionNode, List<SqlTable> list) {
        List<ConditionNode> list2 = conditionNode.getChildren();
        if (list2 != null) {
            for (ConditionNode conditionNode2 : list2) {
                if (this.referencesOnly(conditionNode2, list)) continue;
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
        for (SqlTable sqlTable : list) {
            if (!TextUtil.equalsIgnoreCase(columnReference.getTable().getAlias(), sqlTable.getAlias())) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns true only if every column belongs to sqlTable and no listed operation appears. Along
     * the way, blocking subqueries are added to valueSet, and columns of other tables with an
     * equivalent in sqlTable are added to columnMapping. A blocking non-subquery clears the
     * mapping.
     */
    private boolean canPushToTable(ExpressionNode expressionNode, SqlTable sqlTable, List<Object> list, EquivalenceSetList equivalenceSetList, ColumnMapping columnMapping, ValueSet valueSet) {
        if (expressionNode.containsAny(list)) {
            if (expressionNode instanceof UncorrelatedSubQuery && valueSet != null) {
                valueSet.add((UncorrelatedSubQuery) expressionNode);
            } else if (columnMapping != null) {
                columnMapping.clear();
            }
            return false;
        }
        if (expressionNode instanceof FormulaColumnEvaluator && ((FormulaColumnEvaluator) expressionNode).isLocalFunction()) {
            if (columnMapping != null) {
                columnMapping.clear();
            }
            return false;
        }
        List<ConditionNode> list2 = expressionNode.getChildren();
        if (list2 != null) {
            boolean bl2 = true;
            for (ConditionNode conditionNode : list2) {
                if (this.canPushToTable((ExpressionNode)conditionNode, sqlTable, list, equivalenceSetList, columnMapping, valueSet)) continue;
                // With a mapping or value set to fill, all children are still visited after a
                // failure.
                if (columnMapping == null && valueSet == null) {
                    return false;
                }
                bl2 = false;
            }
            return bl2;
        }
        if (expressionNode.isConstant()) {
            return true;
        }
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
        ColumnReference columnReference2 = equivalenceSetList.findMatchingReference(columnReference, sqlTable);
        if (columnReference2 != null) {
            columnMapping.put(columnReference, columnReference2);
        }
        // This still returns false. The mapping lets the caller rewrite the column, but this path
        // alone doesn't push it.
        return false;
    }

    /**
     * OR lowers the mode to ValuePropagation, or keeps the current mode if it is already lower.
     * AND passes the mode on unchanged. Nodes other than comparisons and logical conditions give
     * null.
     */
    private ColumnRange buildRangeSet(ExpressionNode expressionNode, SqlTable sqlTable, List<SqlTable> list, boolean bl2, boolean bl3, RangeMode rangeMode, PushdownPlannerContext dataHelper) throws Exception {
        if (expressionNode instanceof ComparisonCriteria) {
            return this.buildComparisonRange((ComparisonCriteria)expressionNode, sqlTable, list, bl2, bl3, rangeMode);
        }
        if (expressionNode instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition)expressionNode;
            RangeMode rangeMode2 = rangeMode;
            if (!this.isAnd(((LogicalCondition)expressionNode).getLogicOperator())) {
                rangeMode2 = RangeMode.ValuePropagation;
                if (rangeMode2.compareTo(rangeMode) > 0) {
                    rangeMode2 = rangeMode;
                }
            }
            ColumnRange columnRange = this.buildRangeSet(logicalCondition.getLeft(), sqlTable, list, bl2, bl3, rangeMode2, dataHelper);
            ColumnRange columnRange2 = this.buildRangeSet(logicalCondition.getRight(), sqlTable, list, bl2, bl3, rangeMode2, dataHelper);
            return logicalCondition.getLogicOperator() == SqlLogicalOperator.And ? RangeCombiner.intersect(columnRange, columnRange2, rangeMode2, dataHelper) : RangeCombiner.union(columnRange, columnRange2, rangeMode2, dataHelper);
        }
        return null;
    }

    /**
     * Builds a range for sqlTable's column in the comparison, bounded by the other operands.
     * Returns null if an operand is not a column reference, is computed, or references a table
     * outside list. It also returns null if sqlTable's column or every other operand is missing.
     */
    private ColumnRange buildComparisonRange(ComparisonCriteria comparisonCriteria, SqlTable sqlTable, List<SqlTable> list, boolean bl2, boolean bl3, RangeMode rangeMode) {
        RangeList rangeList = null;
        ColumnReference columnReference = null;
        RangeMode rangeMode2;
        if (comparisonCriteria.isSubqueryIn()) {
            rangeMode2 = RangeMode.Inactive;
        } else if (this.isEqual(comparisonCriteria.getComparisonType())) {
            rangeMode2 = rangeMode;
        } else {
            rangeMode2 = RangeMode.ValuePropagation;
            if (rangeMode2.compareTo(rangeMode) > 0) {
                rangeMode2 = rangeMode;
            }
        }
        for (ConditionNode conditionNode : comparisonCriteria.getChildren()) {
            if (!(conditionNode instanceof ColumnReference)) {
                return null;
            }
            if (conditionNode.isComputed()) {
                return null;
            }
            if (TextUtil.equalsIgnoreCase(((TableColumnReference)conditionNode).getTable().getAlias(), sqlTable.getAlias())) {
                columnReference = (ColumnReference)conditionNode;
                continue;
            }
            if (!this.allReferenceTables(conditionNode, list)) {
                return null;
            }
            // For an outer join (bl2 set, bl3 not), propagation is turned off unless the operand
            // is a constant and the comparison allows it. The downgrade also holds for later
            // operands.
            if (rangeMode2 == RangeMode.ValuePropagation && bl2 && !bl3 && (!conditionNode.isConstant() || !comparisonCriteria.isSimpleEvaluator())) {
                rangeMode2 = RangeMode.Inactive;
            }
            if (rangeList == null) {
                rangeList = new RangeList();
            }
            rangeList.add(new RangeBound(new RangeColumn((ColumnReference)conditionNode, this.context.getRangeOptions()), comparisonCriteria.getComparisonType(), rangeMode2));
        }
        if (columnReference == null || rangeList == null) {
            return null;
        }
        RangeColumn rangeColumn = new RangeColumn(columnReference, this.context.getRangeOptions());
        RangeExpression rangeExpression = new RangeExpression(rangeColumn, rangeList);
        return new ColumnRange(rangeColumn, rangeExpression, this.context);
    }

    private boolean allReferenceTables(ConditionNode conditionNode, List<SqlTable> list) {
        List<ConditionNode> list2 = conditionNode.getChildren();
        if (list2 != null && list2.size() != 0) {
            for (ConditionNode conditionNode2 : list2) {
                if (this.allReferenceTables(conditionNode2, list)) continue;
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
        for (SqlTable sqlTable2 : list) {
            if (!TextUtil.equalsIgnoreCase(sqlTable.getAlias(), sqlTable2.getAlias())) continue;
            return true;
        }
        return false;
    }

    /**
     * For a nested join, the inner join is processed first and the range is then built for the
     * table it joins. Each table is appended to list after its range, so a range can only use
     * tables processed before it.
     */
    private void addJoinRange(JoinCondition joinCondition, SqlTable sqlTable, List<SqlTable> list, boolean bl2, boolean bl3, PushdownPlannerContext dataHelper) throws Exception {
        if (sqlTable.isNestedJoinTable()) {
            SqlTable sqlTable2 = sqlTable.getNestedJoin();
            this.addJoinRange(joinCondition, sqlTable2, list, bl2, bl3, dataHelper);
            sqlTable = sqlTable2.getJoin().getTable();
        }
        ColumnRange columnRange = this.buildRangeSet((ExpressionNode)joinCondition, sqlTable, list, bl2, bl3, RangeMode.Optimized, dataHelper);
        this.ranges.add(sqlTable, columnRange, dataHelper);
        list.add(sqlTable);
    }

    /**
     * Runs once per planner, and only join conditions contribute ranges. joinAnalysis is then
     * created from those ranges, so findJoinColumns, planLimitPushdown and checkJoinSubquery need
     * analyze to have run first.
     */
    public void analyze(List<ExpressionNode> conditions, List<SqlTable> tables, PushdownPlannerContext dataHelper) throws Exception {
        if (this.analyzed) {
            return;
        }
        this.queryTables = tables;
        for (ExpressionNode expressionNode : conditions) {
            if (expressionNode.isDistinct() || expressionNode.isOrderBy() || !expressionNode.isFilter() || expressionNode.isHaving()) continue;
            if (!(expressionNode instanceof JoinCondition)) {
                continue;
            }
            JoinCondition joinCondition = (JoinCondition)expressionNode;
            SqlJoin sqlJoin = joinCondition.getJoin();
            boolean hasJoin = sqlJoin != null;
            boolean innerJoin = hasJoin && sqlJoin.getJoinType().equals((Object)JoinType.INNER);
            // A fresh list per condition, so each condition starts with no previous tables.
            ArrayList arrayList = new ArrayList();
            for (SqlTable sqlTable2 : tables) {
                this.addJoinRange(joinCondition, sqlTable2, arrayList, hasJoin, innerJoin, dataHelper);
            }
        }
        this.initAnalysis(tables, dataHelper);
        this.analyzed = true;
    }

    private void initAnalysis(List<SqlTable> list, PushdownPlannerContext dataHelper) throws Exception {
        if (this.joinAnalysis == null) {
            this.joinAnalysis = new JoinAnalysis(list, this.ranges, dataHelper, ExecModel.tracerFor(this.context.getStatement()));
        }
    }

    public List<ColumnReference> findJoinColumns(List<SqlTable> list) {
        return this.joinAnalysis.getEquivalenceSets().findReferences(list);
    }

    public ColumnRange getRangeSet(SqlTable sqlTable, int n, PushdownPlannerContext dataHelper) throws Exception {
        return this.ranges.getRange(sqlTable, n, RangeMode.Optimized, dataHelper);
    }

    /**
     * Pairs every clause of list with every clause of list2, e.g. 2 and 3 clauses give 6 pairs,
     * and combine decides what each pair adds. An empty side gives an empty result.
     */
    private List<WhereClause> crossProduct(List<WhereClause> list, List<WhereClause> list2) throws Exception {
        ArrayList<WhereClause> arrayList = new ArrayList<WhereClause>();
        for (WhereClause whereClause : list) {
            for (WhereClause whereClause2 : list2) {
                whereClause.combine(whereClause2, arrayList, this.context);
            }
        }
        return arrayList;
    }

    /**
     * Clears filters from any earlier call. Returns the ORDER BY suffix per table.
     */
    public HashMap<SqlTable, String> buildTableFilters(List<ExpressionNode> list, List<SqlTable> list2, SqlTable sqlTable, List<ExpressionNode> list3, boolean bl2) throws Exception {
        this.joinFilters.clear();
        HashMap<SqlTable, String> hashMap = new HashMap<SqlTable, String>();
        this.pushDownConditions(list, list2, sqlTable, this.joinFilters, hashMap, list3, bl2);
        return hashMap;
    }

    public PushdownResult buildSql(List<ExpressionNode> list, List<SqlTable> list2, SqlTable sqlTable, List<ExpressionNode> list3, String string, boolean bl2) throws Exception {
        HashMap<SqlTable, String> hashMap = this.buildTableFilters(list, list2, sqlTable, list3, bl2);
        List<WhereClause> arrayList = new ArrayList<WhereClause>();
        boolean bl3 = false;
        for (SqlTable sqlTable2 : list2) {
            PushdownFilter pushdownFilter = this.joinFilters.containsKey((Object)sqlTable2) ? this.joinFilters.get((Object)sqlTable2) : null;
            if (pushdownFilter == null) continue;
            if (pushdownFilter.isPartial()) {
                bl3 = true;
            }
            // When bl2 is set, a definite filter on any table ends planning with no statements and
            // no pushed offset.
            if (bl2 && pushdownFilter.isDefinite()) {
                return new PushdownResult(new String[0], bl3, -1);
            }
            List<WhereClause> list4 = pushdownFilter.getWhereClauses();
            arrayList = arrayList.size() > 0 ? this.crossProduct(arrayList, list4) : list4;
        }
        // One statement per combined WHERE clause. With no clauses, a single statement carries
        // only the extra condition, suffix and paging.
        String[] stringArray = new String[arrayList.size() > 0 ? arrayList.size() : 1];
        boolean bl4 = this.options.canPushLimit(this.activeOffset);
        // OFFSET is written only for a single statement. Otherwise the offset is folded into LIMIT
        // below.
        boolean bl5 = stringArray.length == 1 && this.options.canPushOffset();
        // Without OFFSET support the offset rows are fetched as part of the LIMIT
        int n = -1;
        if (this.activeLimit >= 0 && bl4) {
            n = this.activeLimit;
            // For LIMIT 10 OFFSET 5 without OFFSET support this gives LIMIT 15 and no OFFSET
            // clause.
            if (this.activeOffset > 0 && !bl5) {
                n += this.activeOffset;
            }
        }
        int n2 = -1;
        if (this.activeOffset > 0 && bl5) {
            n2 = this.activeOffset;
        }
        String string2 = null;
        // The ORDER BY suffix is attached only when there is a single statement.
        if (stringArray.length == 1) {
            string2 = hashMap.containsKey((Object)sqlTable) ? hashMap.get((Object)sqlTable) : "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringArray.length; ++i) {
            String string3 = i < arrayList.size() ? arrayList.get(i).toSql() : null;
            stringBuilder.setLength(0);
            // The suffix starts with a space, so it follows the WHERE text directly. A statement
            // may be empty or start with the suffix.
            if (!TextUtil.isNullOrEmpty(string) && !TextUtil.isNullOrEmpty(string3)) {
                stringBuilder.append("WHERE ").append(string3).append(" AND ").append(string);
            } else if (!TextUtil.isNullOrEmpty(string3)) {
                stringBuilder.append("WHERE ").append(string3);
            } else if (!TextUtil.isNullOrEmpty(string)) {
                stringBuilder.append("WHERE ").append(string);
            }
            if (!TextUtil.isNullOrEmpty(string2)) {
                stringBuilder.append(string2);
            }
            // A limit of 0 is still written as LIMIT 0, while -1 means no LIMIT.
            if (n >= 0) {
                stringBuilder.append(" LIMIT ").append(n);
            }
            if (n2 > 0) {
                stringBuilder.append(" OFFSET ").append(n2);
            }
            stringArray[i] = stringBuilder.toString();
        }
        return new PushdownResult(stringArray, bl3, n2);
    }

    public boolean isFullyPushed(SqlTable sqlTable) {
        PushdownFilter pushdownFilter = this.joinFilters.containsKey((Object)sqlTable) ? this.joinFilters.get((Object)sqlTable) : null;
        return pushdownFilter != null && pushdownFilter.isDefinite();
    }

    /**
     * Returns false for an empty list or when no column name matches.
     */
    private boolean hasKeyColumn(ColumnInfo[] columnInfoArray, List<ColumnReference> list) {
        boolean bl2 = false;
        for (ColumnReference columnReference : list) {
            ColumnInfo[] columnInfoArray2 = columnInfoArray;
            int n = columnInfoArray2.length;
            for (int i = 0; i < n; ++i) {
                ColumnInfo columnInfo = columnInfoArray2[i];
                if (!TextUtil.equalsIgnoreCase(columnReference.getColumnName(), columnInfo.getColumnName())) continue;
                bl2 = columnInfo.getIsKey();
                if (!bl2) break;
            }
        }
        return bl2;
    }

    private boolean containsJoinType(JoinType joinType, List<JoinType> list) {
        if (list != null) {
            for (JoinType joinType2 : list) {
                if (joinType != joinType2) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Always records limitTable and joinLimit, even when no LimitPlan is returned. n <= 0 clears
     * both.
     */
    private LimitPlan createLimitPlan(SqlTable sqlTable, SqlTable sqlTable2, int n, boolean bl2) {
        this.limitTable = n <= 0 ? null : sqlTable2;
        this.joinLimit = this.limitTable == null ? 0 : n;
        if (this.joinLimit <= 0 || !bl2) {
            return null;
        }
        return new LimitPlan(sqlTable, sqlTable2);
    }

    private LimitPlan createNoLimitPlan() {
        return this.createLimitPlan(null, null, 0, false);
    }

    /**
     * Requires both the table chosen by the limit plan and a pending suffix for it.
     */
    private boolean isLimitTable(SqlTable sqlTable) {
        return this.limitTable == sqlTable && this.pendingSuffixes.containsKey(sqlTable);
    }

    public void putPendingSuffix(SqlTable sqlTable, String string) {
        if (string != null) {
            this.pendingSuffixes.put(sqlTable, string);
        }
    }

    public boolean removePendingSuffix(SqlTable sqlTable) {
        if (!this.pendingSuffixes.containsKey(sqlTable)) {
            return false;
        }
        this.pendingSuffixes.remove(sqlTable);
        return true;
    }

    public String getPendingSuffix(SqlTable sqlTable) {
        return this.pendingSuffixes.containsKey(sqlTable) ? this.pendingSuffixes.get(sqlTable) : null;
    }

    /**
     * When join limiting covers this join type, returns the configured limit capped by joinLimit
     * if one is set. A configured 1000 with joinLimit 50 gives 50, and with joinLimit 0 gives
     * 1000. Otherwise returns joinLimit, which is 0 when no plan set one.
     */
    public int getLimitFor(JoinType joinType) {
        JoinLimitOptions joinOptions = this.options.getJoinOptions();
        boolean bl2 = joinOptions.isLimitEnabled() && this.containsJoinType(joinType, joinOptions.getJoinTypes()) && joinOptions.getLimit() > 0;
        if (bl2) {
            int n = joinOptions.getLimit();
            return this.joinLimit > 0 && n >= this.joinLimit ? this.joinLimit : n;
        }
        return this.joinLimit;
    }

    /**
     * Returns null once a limit table has been chosen. Otherwise only a single INNER, LEFT or
     * RIGHT join between exactly two plain tables qualifies.
     */
    LimitPlan planLimitPushdown(List<SqlTable> list, List<ExpressionNode> list2) throws Exception {
        if (this.limitTable != null) {
            return null;
        }
        JoinLimitOptions joinOptions = this.options.getJoinOptions();
        boolean bl2 = joinOptions.isOptimizationEnabled() || joinOptions.isLimitEnabled();
        if (!bl2) {
            return this.createNoLimitPlan();
        }
        // Only a single two-table join condition qualifies
        ExpressionNode joinCondition = null;
        for (ExpressionNode expressionNode : list2) {
            if (!expressionNode.isJoinCondition()) continue;
            if (joinCondition != null) {
                return this.createNoLimitPlan();
            }
            joinCondition = expressionNode;
        }
        if (!(joinCondition instanceof JoinCondition)) {
            return this.createNoLimitPlan();
        }
        JoinType joinType = ((JoinCondition)joinCondition).getJoin().getJoinType();
        if (joinType != JoinType.INNER && joinType != JoinType.LEFT && joinType != JoinType.RIGHT) {
            return this.createNoLimitPlan();
        }
        if (list.size() != 2) {
            return this.createNoLimitPlan();
        }
        EquivalenceSetList equivalenceSetList = this.joinAnalysis.getEquivalenceSets();
        if (equivalenceSetList == null) {
            return this.createNoLimitPlan();
        }
        int n;
        // Uses the query's limit, widened by the offset when OFFSET can't be pushed (LIMIT 10
        // OFFSET 5 gives 15). Otherwise it uses the configured join limit.
        if (this.initialLimit >= 0 && this.context.getSession().canPushLimit(this.activeOffset)) {
            n = this.initialLimit;
            if (this.initialOffset > 0 && !this.context.getSession().canPushOffset()) {
                n += this.initialOffset;
            }
        } else {
            int n2 = joinOptions.isLimitEnabled() ? joinOptions.getLimit() : 0;
            if (n2 <= 0) {
                return this.createNoLimitPlan();
            }
            n = n2;
        }
        ArrayList<ColumnReference> arrayList = new ArrayList<ColumnReference>();
        ArrayList<ColumnReference> arrayList2 = new ArrayList<ColumnReference>();
        ArrayList<SqlTable> arrayList3 = new ArrayList<SqlTable>();
        arrayList3.add(list.get(0));
        this.collectJoinColumns(joinCondition, arrayList, arrayList3, arrayList2, list.get(1));
        boolean bl3 = false;
        // The second table is checked first. A table with no key among its equivalent columns sets
        // bl3 and moves on, and the first table with a key decides. A LimitPlan is returned only
        // when bl3 was set and that table's join columns include a key.
        for (int i = 1; i >= 0; --i) {
            SqlTable sqlTable = list.get(i);
            if (sqlTable.isNestedQueryTable() || sqlTable.isFunctionValueTable() || SqlUtilities.isDummyTable(sqlTable.getName())) {
                return this.createNoLimitPlan();
            }
            List<ColumnReference> list3 = equivalenceSetList.findTableReferences(sqlTable);
            if (list3 == null) {
                return this.createNoLimitPlan();
            }
            ColumnInfo[] columnInfoArray = this.context.getConnection().getColumns(sqlTable.getCatalog(), sqlTable.getSchema(), sqlTable.getName());
            if (columnInfoArray.length == 0) {
                return this.createNoLimitPlan();
            }
            if (!this.hasKeyColumn(columnInfoArray, list3)) {
                bl3 = true;
                continue;
            }
            boolean bl4 = this.hasKeyColumn(columnInfoArray, i == 0 ? arrayList : arrayList2);
            SqlTable sqlTable2 = null;
            SqlTable sqlTable3 = null;
            if (bl4) {
                // i % 2 is i itself. The table keyed in its join columns comes first, and the
                // other becomes the limit table.
                sqlTable2 = list.get(i % 2);
                sqlTable3 = list.get((i + 1) % 2);
            }
            return this.createLimitPlan(sqlTable2, sqlTable3, n, bl3);
        }
        return this.createNoLimitPlan();
    }

    /**
     * Throws when the first non-join filter has an AND-ed IN (SELECT ...) comparison that can't be
     * pushed as WHERE and has no execution tip, and its left column has an equivalent in one of
     * the tables. Only the first filter is examined.
     */
    public void checkJoinSubquery(List<SqlTable> list, List<ExpressionNode> list2) throws PushdownException {
        if (list.size() < 2) {
            return;
        }
        EquivalenceSetList equivalenceSetList = this.joinAnalysis.getEquivalenceSets();
        if (equivalenceSetList == null) {
            return;
        }
        ComparisonCriteria comparisonCriteria = null;
        for (ExpressionNode expressionNode : list2) {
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
        List<Object> list3 = this.options.getOperations(OperationRank.Where);
        boolean bl2 = !comparisonCriteria.containsAny(list3);
        if (this.options.getExecutionTip(sqlConditionInSelect) != null || bl2) {
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            SqlTable sqlTable = list.get(i);
            ConditionNode conditionNode = comparisonCriteria.getLeft();
            if (!(conditionNode instanceof ColumnReference) || equivalenceSetList.findMatchingReference((ColumnReference)conditionNode, sqlTable) == null) continue;
            throw new PushdownException(PushdownException.ErrorCode.JOIN_SUBQUERY_FILTER_EXECUTION, new InSelectCondition(this.context.getCache(false), sqlConditionInSelect));
        }
    }

    /**
     * Searches AND branches only, left first. An OR hides any subquery below it.
     */
    private ComparisonCriteria findComparisonConjunct(ExpressionNode expressionNode) {
        if (expressionNode instanceof ComparisonCriteria) {
            if (((ComparisonCriteria)expressionNode).isSubqueryIn()) {
                return (ComparisonCriteria)expressionNode;
            }
        } else if (expressionNode instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition)expressionNode;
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

    /**
     * Succeeds only for AND trees of =, <>, >, >=, <, <= and LIKE comparisons. Constant columns
     * are skipped, and a node without children fails.
     */
    private boolean collectColumns(ExpressionNode expressionNode, List<ColumnReference> list) {
        if (expressionNode instanceof LogicalCondition) {
            if (!((LogicalCondition)expressionNode).getLogicOperator().equals(SqlLogicalOperator.And)) {
                return false;
            }
        } else if (expressionNode instanceof ComparisonCriteria) {
            ComparisonType comparisonType = ((ComparisonCriteria)expressionNode).getComparisonType();
            if (!comparisonType.equals(ComparisonType.EQUAL) && !comparisonType.equals(ComparisonType.NOT_EQUAL) && !comparisonType.equals(ComparisonType.BIGGER) && !comparisonType.equals(ComparisonType.BIGGER_EQUAL) && !comparisonType.equals(ComparisonType.SMALLER) && !comparisonType.equals(ComparisonType.SMALLER_EQUAL) && !comparisonType.equals(ComparisonType.LIKE)) {
                return false;
            }
        }
        List<ConditionNode> list2 = expressionNode.getChildren();
        if (list2 == null) {
            return false;
        }
        for (ConditionNode conditionNode : list2) {
            if (conditionNode instanceof ColumnReference) {
                if (conditionNode.isConstant()) continue;
                list.add((ColumnReference)conditionNode);
                continue;
            }
            if (this.collectColumns((ExpressionNode)conditionNode, list)) continue;
            return false;
        }
        return true;
    }

    // Tracks, per column (keyed by qualifier and name), the join conditions it takes part in
    class JoinColumnTracker
    extends Hashtable<String, JoinColumnTracker.JoinState> {
        JoinColumnTracker() {
        }

        /**
         * The key is lower-cased, so lookups ignore case.
         */
        private String key(ColumnReference columnReference) {
            return (columnReference.getQualifier() + ":" + columnReference.getName()).toLowerCase();
        }

        public void track(ColumnReference columnReference, boolean bl2, JoinCondition joinCondition) {
            String string = this.key(columnReference);
            if (this.containsKey(string)) {
                this.get(string).update(bl2, joinCondition);
            } else {
                this.put(string, new JoinState(bl2, joinCondition));
            }
        }

        public boolean isNullable(ColumnReference columnReference) {
            String string = this.key(columnReference);
            return this.containsKey(string) && !this.get(string).isAllMatch();
        }

        public boolean isFromJoin(ColumnReference columnReference, JoinCondition joinCondition) {
            String string = this.key(columnReference);
            return this.containsKey(string) && this.get(string).matchesJoin(joinCondition);
        }

        /**
         * allMatch stays true only while every tracked join passed true. join keeps the last
         * condition that passed false.
         */
        class JoinState {
            private boolean allMatch;
            private JoinCondition join;

            public JoinState(boolean bl2, JoinCondition joinCondition) {
                this.allMatch = bl2;
                this.recordJoin(bl2, joinCondition);
            }

            private void recordJoin(boolean bl2, JoinCondition joinCondition) {
                if (!bl2) {
                    this.join = joinCondition;
                }
            }

            public void update(boolean bl2, JoinCondition joinCondition) {
                this.allMatch = this.allMatch && bl2;
                this.recordJoin(bl2, joinCondition);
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
     * offset is the pushed OFFSET, or -1 when none was pushed.
     */
    public class PushdownResult {
        private String[] statements;
        private boolean partial;
        private int offset;

        public PushdownResult(String[] stringArray, boolean bl2, int n) {
            this.statements = stringArray;
            this.partial = bl2;
            this.offset = n;
        }

        public String[] getStatements() {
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

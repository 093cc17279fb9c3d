/*
 * Collects a SELECT's condition trees, binds their column references to source schemas, and builds
 * the per-table SQL that is pushed down to each source. computeItems runs first and caches its
 * result: it walks every table group to its root conditions, keeps the join and outer-join trees
 * apart, sorts the other roots and the grouped nodes, and gathers their column references into
 * columnList. Several methods call computeItems first, so its result is computed once. initPlanner
 * then creates the SqlPushdownPlanner from those items; canMerge, planTable, getJoinOrder,
 * registerTableAlias and buildTableParsers use that planner, so initPlanner has to run before any
 * of them. prepareTable binds the references to ordinals in a source's result schema.
 * buildTableParsers turns the referenced columns and the planner's fragments into parsed
 * statements, while pivotStatement rewrites PIVOT and UNPIVOT selects and createJoiner picks how
 * joined rows are combined.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlPIVOTExtension;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public class QueryPlanBuilder implements PlanState {
    /**
     * Connection property name that createJoiner reads when no other strategy was chosen.
     */
    public static final String TEST_MERGE_JOINING = "emTestMergeJoining";
    /**
     * Setting name that createJoiner reads through getBooleanSetting on the connection, in both of
     * its branches.
     */
    public static final String DISABLE_MERGE_OPTIMIZATION = "DisableMergeOptimization";
    /**
     * Name of the statement context variable that createJoiner sets to the master table's full
     * name when it sets up a merge join.
     */
    public static final String NATIVE_ORDER_SLICING_TABLE = "TableWithNativeOrderForSlicingKeys";
    /**
     * Metadata key that withMetadata sets to "yes" on each column expandColumns picks from the
     * schema by itself.
     */
    public static final String IMPLICIT_ITEM_KEY = "implicit_item";

    /**
     * Orders expression nodes ascending by getOrder. computeItems uses it on root and grouped
     * nodes, which come out of HashSets in no fixed order.
     */
    public class ItemOrderComparator implements Comparator {
        public int compareOrder(ExpressionNode n1, ExpressionNode n2) {
            return n1.getOrder() - n2.getOrder();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareOrder((ExpressionNode) o1, (ExpressionNode) o2);
        }
    }

    /**
     * Holds the result of buildTableParsers: the parsed statements, a merged flag and a count. The
     * native-query path passes merged false and count -1, while buildParsers passes the planner's
     * offset as the count.
     */
    class ParserPlan implements ParserPlanSource {
        private SqlParser[] parsers;
        private boolean merged;
        private int count;

        public ParserPlan(SqlParser[] parsers, boolean merged, int count) {
            this.parsers = parsers;
            this.merged = merged;
            this.count = count;
        }

        @Override
        public SqlParser[] getParsers() {
            return this.parsers;
        }

        @Override
        public boolean isMerged() {
            return merged;
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    private boolean enabled = false;
    /**
     * Table groups keyed by name, set by setTables. computeItems walks the condition items of
     * every group, so the groups have to be set before it first runs.
     */
    private TreeMap<String, ColumnRefList> tablesByName;
    /**
     * Sorted roots that are neither join nor kept outer-join roots. It stays null until
     * computeItems first runs, and that null test is also computeItems' cache check.
     */
    private List<ExpressionNode> rootItems;
    /**
     * computeItems resets it to an empty list. bindItems reads positions 0 and 1 as GroupOrderNode
     * once the list has been filled.
     */
    private List<ExpressionNode> outputItems;
    /**
     * Count of the leading sorted roots that are plain conditions. bindItems changes it by the
     * extra entries that an asterisk expansion adds.
     */
    private int leadingCount = 0;
    /**
     * The last join root found by computeItems, followed by its flattened leaves.
     */
    private List<ExpressionNode> joinItems = new ArrayList<ExpressionNode>();
    /**
     * The outer-join root, kept only when useOuterJoins is set, followed by its flattened leaves.
     */
    private List<ExpressionNode> outerJoinItems = new ArrayList<ExpressionNode>();
    /** Every join root; joinItems holds the last one only. */
    private List<ExpressionNode> joinRoots = new ArrayList<ExpressionNode>();
    /**
     * One list per grouped node, in node order, each built by GroupOrderNode.groupItems from the
     * node's flattened leaves.
     */
    private List<List<ExpressionNode>> groupedItems = new ArrayList<List<ExpressionNode>>();
    private boolean useOuterJoins = false;
    private EvaluatorContext context;
    /**
     * Table lists by index. initPlanner and checkJoinInversion hand list 0 to the planner.
     */
    private HashMap<Integer, List<SqlTable>> tablesByIndex = new HashMap<Integer, List<SqlTable>>();
    /**
     * Created on the first initPlanner call. Before that it is null, so each planner-backed method
     * depends on initPlanner having run.
     */
    private SqlPushdownPlanner planner;
    /**
     * Every column reference of the root items, the join roots and the head outer-join item.
     * buildColumnList rebuilds it.
     */
    private List<ColumnReference> columnList;
    /**
     * Maps a column reference to the alias the normalizer gave its select column. syncAliases
     * fills it and bindColumns prefers it over the column name.
     */
    private Hashtable<ColumnReference, String> aliasByColumn = new Hashtable<ColumnReference, String>();
    /**
     * SELECT columns of the statement. Asterisk expansion skips any schema column whose alias is
     * already one of these.
     */
    private SqlCollection<SqlColumn> selectedColumns;
    /**
     * Sub-query bindings by statement. bindItems binds their items together with the main items
     * for each table.
     */
    private Hashtable<SqlQueryStatement, SubQueryBinding> statementInfo =
        new Hashtable<SqlQueryStatement, SubQueryBinding>();
    private int rowLimit = 0;
    private int offset = 0;
    /**
     * Extra join conditions added to the items the planner analyzes, but never added to rootItems.
     */
    private List<JoinCondition> extraItems;
    /**
     * Copied from the session options by loadOptions. When true, buildParsers reports every plan
     * as merged.
     */
    private boolean useNativeFlag;

    public QueryPlanBuilder(EvaluatorContext context) {
        this.context = context;
    }

    /**
     * Gathers every column reference into columnList and, when mergable, marks some as auxiliary.
     * A plain column whose table name and column name already occur in one of the first
     * leadingCount roots stays unmarked, and any other plain column in a later root is marked.
     * With leadingCount 1, T.a in root 0 and again in root 1 stays unmarked, while T.b found only
     * in root 1 becomes auxiliary. Join and outer-join references are added after the roots and
     * are never marked.
     */
    private void buildColumnList(boolean mergable) throws Exception {
        ArrayList<ColumnReference> columns = new ArrayList<>();

        // Only the mergable pass uses the name set, so the set stays null otherwise.
        HashSet<String> skipFlags = null;
        if (mergable) {
            skipFlags = new HashSet<String>();
        }

        int i = 0;
        for (ExpressionNode n : rootItems) {
            List<ColumnReference> cells = collectColumnItems(n);
            columns.addAll(cells);
            if (mergable) {
                for (ColumnReference cell : cells) {
                    SqlExpression col = cell.getExpression();
                    if (col instanceof SqlColumn) {
                        // The key joins table name and column name with no separator and is
                        // lowercased, so table T with column Id gives "tid".
                        String name = (cell.getTable().getName() + cell.getColumnName()).toLowerCase();
                        if (i < leadingCount) {
                            skipFlags.add(name);
                        } else {
                            // Only plain column kinds are marked. Other SqlColumn kinds are left
                            // as they are.
                            if (ExpressionKind.of(col) == ExpressionKind.COLUMN_KIND) {
                                if (!skipFlags.contains(name)) {
                                    cell.setAuxiliary(true);
                                }
                            }
                        }
                    }
                }
            }
            i++;
        }

        ArrayList<ColumnReference> extraColumns = new ArrayList<>();
        // Each join root is walked, not its flattened items, which would collect the same
        // references twice: each table reads the columns of every ON condition.
        for (ExpressionNode n : joinRoots) {
            extraColumns.addAll(collectColumnItems(n));
        }
        // Only the head of outerJoinItems is walked, because its subtree already holds the
        // flattened items that follow it in the list.
        for (ExpressionNode n : outerJoinItems) {
            extraColumns.addAll(collectColumnItems(n));
            break;
        }
        for (ColumnReference cell : extraColumns) {
            columns.add(cell);
        }

        // The context is attached once, after all lists are merged. Derived references are left
        // out.
        for (ColumnReference cell : columns) {
            if (cell.needsContext() && !(cell instanceof DerivedColumnReference)) {
                cell.attachContext(context);
            }
        }
        columnList = columns;
    }

    /**
     * Replaces each node by its leaves, depth first, keeping their order. A StatefulTarget is kept
     * whole even when it has children, and a node with a null or empty child list counts as a
     * leaf.
     */
    private List<ExpressionNode> flattenItems(List<ConditionNode> items) {
        ArrayList<ExpressionNode> flatList = new ArrayList<>();
        for (ConditionNode n : items) {
            if (n instanceof StatefulTarget) {
                flatList.add(n);
                continue;
            }
            List<ConditionNode> subItems = n.getChildren();
            if (subItems == null || subItems.size() == 0) {
                flatList.add(n);
            } else {
                flatList.addAll(flattenItems(subItems));
            }
        }
        return flatList;
    }

    /**
     * Climbs the parent chain to the top node. Returns true only when that top node is a
     * ScalarSubQuery.
     */
    private boolean isScalarSubQueryRoot(ExpressionNode item) {
        while (item.getParent() != null) {
            item = item.getParent();
        }
        if (item instanceof ScalarSubQuery) {
            return true;
        }
        return false;
    }

    /**
     * True when any selected column's alias equals alias. Returns false when no selected columns
     * were set.
     */
    private boolean hasSelectedAlias(String alias) {

        if (selectedColumns != null) {
            for (SqlColumn col : selectedColumns) {
                if (StringUtil.isEqual(alias, col.getAlias())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Binds the column references in item's subtree that belong to table, children first. Each
     * child that expands is replaced in its parent through expandChild, once per new reference.
     * For the item itself, an asterisk returns the copies it expands into, and a named column is
     * bound in place with a null result. indexOffset is added to each schema ordinal, so with
     * offset 5 a column of ordinal 2 is bound to 7.
     */
    private List<ColumnReference> bindColumns(
            boolean nativeQueryFlag, boolean nativeJoinFlag, Hashtable<String, List<ColumnInfo>> aliasMap, ColumnInfo[] schema,
            ExpressionNode item, SqlTable table, int indexOffset) throws Exception {

        List<ColumnReference> newNodes = null;

        List<ConditionNode> subItems = item.getChildren();
        if (subItems != null) {
            for (ConditionNode subItem : subItems) {
                newNodes = bindColumns(nativeQueryFlag, nativeJoinFlag, aliasMap, schema, subItem, table, indexOffset);
                if (newNodes != null) {
                    for (ColumnReference newNode : newNodes) {
                        item.expandChild(subItem, newNode);
                    }
                    // Reset, so that a child's expansion is not returned as this item's own
                    // result.
                    newNodes = null;
                }
            }
        }

        if (item instanceof ColumnReference) {

            ColumnReference cell = (ColumnReference) item;

            boolean scalarFlag;
            String column;
            String name;

            // Inside a scalar sub-query a reference is matched by table name; everywhere else it
            // is matched by table alias.
            scalarFlag = isScalarSubQueryRoot(item);

            column = scalarFlag ? cell.getTable().getName() : cell.getTable().getAlias();
            name = scalarFlag ? table.getName() : table.getAlias();

            // A reference to another table is left alone, and null tells the caller nothing
            // changed.
            if (!StringUtil.isEqual(column, name)) {
                return null;
            }

            boolean resolved = false;
            // An asterisk is expanded rather than bound: the original reference stays unbound and
            // its copies are returned.
            if (StringUtil.isEqual(cell.getColumnName(), "*")) {

                newNodes = new ArrayList<ColumnReference>();

                resolved = true;

                boolean dedupResultColumns = getContext().getSessionOptions().isDeduplicateColumns();

                //
                // Track expanded columns to skip duplicates when result
                // columns are deduplicated
                //
                HashSet<String> mappedName = null;
                if (dedupResultColumns) {
                    mappedName = new HashSet<String>();
                }

                // Each schema column that passes the filters below becomes one copy of the
                // asterisk reference, bound to the offset ordinal.
                for (ColumnInfo info : schema) {

                    //
                    // In a nested join only expand the columns of this table
                    //
                    if (nativeJoinFlag &&
                        !StringUtil.isEqual(info.getTableAlias(), table.getAlias())) {
                        continue;
                    }

                    // A schema column whose alias is already an explicit SELECT column is not
                    // produced a second time by the asterisk.
                    if (hasSelectedAlias(info.getColumnAlias())) {
                        continue;
                    }

                    if (dedupResultColumns) {
                        // The key is column alias plus table alias, lowercased, so column x of
                        // table T and column X of table t both give "xt" and only the first is
                        // kept.
                        String alias = info.getColumnAlias() + info.getTableAlias();
                        alias = alias.toLowerCase();
                        if (mappedName.contains(alias)) {
                            continue;
                        }
                        mappedName.add(alias);

                    }

                    // Each column gets a fresh copy, so every expansion carries its own ordinal
                    // and metadata.
                    ColumnReference asterisk = cell.copy();
                    newNodes.add(asterisk);
                    asterisk.bind(
                        indexOffset + info.getOrdinal(), rebuildColumnInfo(nativeQueryFlag, info, table.getAlias()));
                }
            } else {

                ColumnInfo bestInfo = null;
                // An explicit source name takes precedence: the first schema column whose alias
                // equals it is used.
                if (cell.hasSourceName()) {

                    for (ColumnInfo info : schema) {
                        if (StringUtil.isEqual(info.getColumnAlias(), cell.getSourceName())) {
                            bestInfo = info;
                            break;
                        }
                    }
                }

                if (bestInfo == null) {
                    // Otherwise the key is the alias recorded by syncAliases, or else the column
                    // name. In a nested join "::" and the reference's table alias are appended,
                    // and the result is lowercased, so Name in table c gives "name::c".
                    String cellName = aliasByColumn.containsKey(cell) ?
                        aliasByColumn.get(cell) : cell.getColumnName();
                    if (nativeJoinFlag) {
                        cellName += "::" + cell.getTable().getAlias();
                    }
                    String mappedName = cellName.toLowerCase();

                    // A missing key leaves bestInfo null, and the reference is reported below
                    // unless it is context-based.
                    if (aliasMap.containsKey(mappedName)) {
                        List<ColumnInfo> columns = aliasMap.get(mappedName);
                        //If there is more than one column from different tables map with the same alias we have ambiguous column
                        if (columns.size() > 1) {
                            SelectResolver.throwAmbiguousColumn(columns.get(0).getColumnAlias(), null);
                        }
                        // Exactly one match is used. More than one match raises the ambiguity
                        // error before this point.
                        bestInfo = columns.get(0);
                    }
                }

                if (bestInfo != null) {
                    resolved = true;
                    ColumnInfo newInfo = rebuildColumnInfo(nativeQueryFlag, bestInfo, table.getAlias());
                    cell.bind(indexOffset + bestInfo.getOrdinal(), newInfo);
                }
            }

            // An unresolved reference throws unless it is context-based. The message names the
            // table alias when the reference has one.
            if (resolved == false) {
                if (!cell.isContextBased()) {
                    String parentName = item.getTableAlias();
                    String itemName;
                    if (StringUtil.isNullOrEmpty(parentName)) {
                        itemName = item.getDisplayName();
                    } else {
                        itemName = parentName + "." + item.getDisplayName();
                    }
                    throw ErrorFactory.create(new ErrorRecord(393217, "Column or function '" + itemName + "' is not recognized"));
                }
            }

        }

        return newNodes;
    }

    /**
     * Returns the metadata unchanged outside nested queries, or for a table whose alias starts
     * with the prefix tested below. Otherwise it builds a new MetaInfo that also carries
     * replaceTableName. When the InternalTableName extra info is non-empty, all extra-info pairs
     * are copied as alternating name and value strings, and InternalTableName is appended with an
     * empty value. Without that entry, null is passed as the extra info.
     */
    private ColumnInfo rebuildColumnInfo(boolean nestedQueryFlag, ColumnInfo oldInfo, String replaceTableName) {

        if (!nestedQueryFlag) {
            return oldInfo;
        }

        if (replaceTableName != null) {
            // A table whose alias starts with this fixed prefix keeps the metadata it came with.
            if (replaceTableName.startsWith("NESTED_QUERY_mq1234567890")) {
                return oldInfo;
            }
        }

        List<String> newExtraInfo = null;
        String tableName = oldInfo.getExtraInfo("InternalTableName");
        if (tableName != null && tableName.length() > 0) {
            newExtraInfo = new ArrayList<String>();
            for (String key : oldInfo.listExtraInfoNames()) {
                newExtraInfo.add(key);
                newExtraInfo.add(oldInfo.getExtraInfo(key));
            }
            newExtraInfo.add("InternalTableName");
            newExtraInfo.add("");
        }

        return new MetaInfo(oldInfo.getOrdinal(), oldInfo.getCatalogName(),
            oldInfo.getSchemaName(), oldInfo.getTableName(), replaceTableName,
            oldInfo.getColumnName(), oldInfo.getColumnAlias(), oldInfo.getDataType(),
            oldInfo.getBinaryDataType(), oldInfo.getColumnSize(), oldInfo.getPrecision(),
            oldInfo.getScale(), oldInfo.getIsDbGenerated(), oldInfo.getIsOwnedByDB(),
            oldInfo.getIsHidden(), oldInfo.getIsNullable(), oldInfo.getIsReadonly(),
            oldInfo.getIsKey(), oldInfo.getIsAutoIncrement(), oldInfo.getDescription(),
            oldInfo.getReference(), newExtraInfo);
    }

    /**
     * Groups the referenced columns by table and appends those tables to tables. A plain table
     * gets every reference with its alias. A nested join is expanded into its inner tables, and
     * references are handed out by case-insensitive alias match, with ValueColumnReferences left
     * out through the null-alias query. Each reference leaves the pool once it is taken, so it
     * lands in at most one table, and references that match no table are dropped.
     */
    private Hashtable<SqlTable, List<ColumnReference>>
        mapTableColumns(SqlTable table, List<SqlTable> tables) throws Exception {

        Hashtable<SqlTable, List<ColumnReference>> result = new Hashtable<SqlTable, List<ColumnReference>>();

        // A plain table needs no splitting, because the alias filter already selects its
        // references.
        if (!table.isNestedJoinTable()) {
            result.put(table, getColumnsForAlias(table.getAlias()));
            tables.add(table);
            return result;
        }

        List<ColumnReference> available = getColumnsForAlias(null);

        List<SqlTable> innerTables = SelectResolver.expandTables(table);
        for (SqlTable inner : innerTables) {
            String alias = inner.getAlias();
            List<ColumnReference> columns = new ArrayList<ColumnReference>();
            result.put(inner, columns);
            tables.add(inner);
            // i advances only when nothing is removed, because a removal shifts the next reference
            // into slot i.
            for (int i = 0; i < available.size();) {
                ColumnReference r = available.get(i);
                if (alias.equalsIgnoreCase(r.getTableAlias())) {
                    available.remove(i);
                    columns.add(r);
                } else {
                    i++;
                }
            }
        }

        return result;
    }

    @Override
    public void setEnabled(boolean b) {
        enabled = b;
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * computeItems reads these groups, and useOuterJoins decides there whether outer-join roots
     * are kept apart.
     */
    @Override
    public void setTables(TreeMap<String, ColumnRefList> tableGroups, boolean useOuterJoins) {
        tablesByName = tableGroups;
        this.useOuterJoins = useOuterJoins;
    }

    /**
     * Binds the items, join roots, head outer-join item, sub-query items and both order lists to
     * each table in tables, then rebuilds columnList. An item that expands into n references is
     * replaced in place, index skips past the new entries, and leadingCount grows by n-1. An
     * asterisk at index 0 over a three-column schema leaves three items at 0 to 2 and raises
     * leadingCount by 2. An expansion that yields nothing removes the item and lowers leadingCount
     * by one.
     */
    private void bindItems(List<ExpressionNode> items, List<ExpressionNode> outputItems,
        SqlTable table, List<SqlTable> tables, Hashtable<String, List<ColumnInfo>> aliasMap,
        ColumnInfo[] schema, int baseNumber) throws Exception {
        
        // Both flags come from the outer table and apply to every inner table bound below.
        boolean nativeQueryFlag = table.isNestedQueryTable();
        boolean nativeJoinFlag = table.isNestedJoinTable();

        for (int index = 0; index < items.size(); index++) {
            ExpressionNode item = items.get(index);

            for (SqlTable inner : tables) {
                List<ColumnReference> newNodes = bindColumns(
                    nativeQueryFlag, nativeJoinFlag, aliasMap, schema, item, inner, baseNumber);
                // Here the list is modified in place while it is being walked, which is why index
                // is moved by hand.
                if (newNodes != null && newNodes.size() >= 0) {
                    items.remove(index);
                    int newIndex = index;
                    for (ColumnReference newNode : newNodes) {
                        items.add(newIndex++, newNode);
                    }
                    int delta = newNodes.size() - 1;
                    index = index + delta;
                    leadingCount += delta;
                }
            }
        }

        // Each join root, and the outer-join tree through its head node, is bound, for the same
        // reason as in buildColumnList: a root reaches every flattened item below it.
        for (SqlTable inner : tables) {
            for (ExpressionNode item : joinRoots) {
                bindColumns(nativeQueryFlag, nativeJoinFlag, aliasMap, schema,
                    item, inner, baseNumber);
            }

            for (ExpressionNode item : outerJoinItems) {
                bindColumns(nativeQueryFlag, nativeJoinFlag, aliasMap, schema,
                    item, inner, baseNumber);
                break;
            }

            // Sub-query items registered through putStatementInfo are bound to the same table as
            // the main items.
            for (SubQueryBinding callback : statementInfo.values()) {
                List<ConditionNode> itemList = callback.getItems();
                for (ConditionNode item : itemList) {
                    bindColumns(nativeQueryFlag, nativeJoinFlag, aliasMap, schema,
                        item, inner, baseNumber);
                }
            }

            GroupOrderNode orderBy = null;
            // When outputItems is not empty, positions 0 and 1 must both hold an GroupOrderNode.
            // Both are read and cast here, and the cast fails for anything else.
            if (outputItems.size() > 0) {
                orderBy = (GroupOrderNode) outputItems.get(0);
            }
            if (orderBy != null) {
                for (ExpressionNode item : orderBy.getItems()) {
                    bindColumns(nativeQueryFlag, nativeJoinFlag, aliasMap, schema,
                        item, inner, baseNumber);
                }

                orderBy = (GroupOrderNode) outputItems.get(1);
                for (ExpressionNode item : orderBy.getItems()) {
                    bindColumns(nativeQueryFlag, nativeJoinFlag, aliasMap, schema,
                        item, inner, baseNumber);
                }
            }
        }

        // Rebuilt with mergable false, so no new auxiliary marks are made, and the list now holds
        // the expanded copies rather than the asterisks.
        buildColumnList(false);
    }

    /**
     * Calls reset on each root, join and outer-join item. Before computeItems has run, only the
     * join lists, which start empty, are walked.
     */
    @Override
    public void resetItems() throws Exception {
        if (rootItems != null) {
            for (ExpressionNode item : rootItems) {
                item.reset();
            }
        }
        if (joinItems != null) {
            for (ExpressionNode item : joinItems) {
                item.reset();
            }
        }
        if (outerJoinItems != null) {
            for (ExpressionNode item : outerJoinItems) {
                item.reset();
            }
        }
    }

    /**
     * Hands the sorted roots to the context's current sub-query binding, when there is one.
     */
    private void applyItems(List<ExpressionNode> items) throws Exception {
        SubQueryBinding callback = context.getTableInfo();
        if (callback != null) {
            callback.setItems(items);
        }
    }

    /**
     * Asks the planner whether the row limit can be pushed past the joins of table list 0. A
     * returned LimitPlan is thrown inside a JOIN_INVERSION PushdownException for the caller to act
     * on.
     */
    private void checkJoinInversion() throws Exception {
        LimitPlan compensation =
            planner.planLimitPushdown(getTablesByIndex(0), computeItems());
        if (compensation != null) {
            throw new PushdownException(PushdownException.ErrorCode.JOIN_INVERSION, compensation);
        }
    }

    /**
     * Binds the computed items against one source's schema. aliasMap keys have to be lowercased
     * column aliases, with "::" and the table alias in a nested join, because that is how
     * bindColumns looks them up.
     */
    @Override
    public void prepareTable(SqlTable table, List<SqlTable> tables, Hashtable<String, List<ColumnInfo>> aliasMap,
        ColumnInfo[] schema, int baseNumber) throws Exception {
        List<ExpressionNode> items = computeItems();
        bindItems(items, outputItems, table, tables, aliasMap, schema, baseNumber);
    }

    @Override
    public EvaluatorContext getContext() {
        return context;
    }

    /**
     * Must run before buildTableParsers for useNativeFlag to affect the merged flag.
     */
    @Override
    public void loadOptions() {

        useNativeFlag = getContext().getSessionOptions().useNativeFlag();
    }

    /**
     * Collects column references in post order: the children's references first, then the node
     * itself when it is one.
     */
    public static List<ColumnReference> collectColumnItems(ExpressionNode node) {

        ArrayList<ColumnReference> result = new ArrayList<ColumnReference>();
        List<ConditionNode> subItems = node.getChildren();
        if (subItems != null) {
            for (ConditionNode i : subItems) {
                result.addAll(collectColumnItems(i));
            }
        }
        if (node instanceof ColumnReference) {
            ColumnReference cell = (ColumnReference) node;
            result.add(cell);
        }
        return result;
    }

    /**
     * Writes catalog, schema and name, each quoted, with dots only between the parts that are
     * present, then " AS " and the quoted alias, then any cross apply. Schema s, name T and alias
     * t give s.T AS t, with quoting as the builder applies it.
     */
    private StringBuilder appendTableName(StringBuilder sb, SqlTable table) throws Exception {
        boolean hasToken = false;

        if (table.getCatalog() != null) {
            sb.append(SqlBuilder.createBuilder().quoteIdentifier(table.getCatalog()));
            hasToken = true;
        }

        if (table.getSchema() != null) {
            if (hasToken) {
                sb.append(".");
            }
            sb.append(SqlBuilder.createBuilder().quoteIdentifier(table.getSchema()));
            hasToken = true;
        }

        if (table.getName() != null) {
            if (hasToken) {
                sb.append(".");
            }
            sb.append(SqlBuilder.createBuilder().quoteIdentifier(table.getName()));
        }

        String alias = table.getAlias();
        if (!StringUtil.isNullOrEmpty(alias)) {
            sb.append(" AS ");
            sb.append(SqlBuilder.createBuilder().quoteIdentifier(alias));
        }

        SqlCrossApply request = table.getCrossApply();
        if (request != null) {
            String tail = SqlBuilder.createBuilder().buildCrossApply(request);
            sb.append(tail);
        }

        return sb;
    }

    /**
     * Each statement fragment from the planner is appended after the SELECT ... FROM text and
     * parsed on its own, so one source may yield several parsers. Parameters are bound when any
     * exist, and a statement with a table has its aliases synced and is prepared against driver
     * metadata. The plan is merged when the planner's result is partial or the native flag is set,
     * and the count carries the planner's offset.
     */
    private ParserPlan buildParsers(StringBuilder plan, List<SqlTable> tables, SqlTable masterTable,
        String baseCondition, boolean distinctFlag, ConnectionBase connection) throws Exception {

        SqlPushdownPlanner.PushdownResult result;
        result = planner.buildSql(computeItems(), tables, masterTable, outputItems, baseCondition, distinctFlag);

        String[] fragments = result.getStatements();
        SqlParser[] parsers = new SqlParser[fragments.length];

        int index = 0;
        for (String f : fragments) {
            // A fresh builder per fragment leaves plan unchanged for the next fragment.
            StringBuilder sb = new StringBuilder(plan);
            sb.append(" ").append(f);
            SqlParser parser = SqlParser.Parse(sb.toString());

            QueryParameterCollection params = context.getParameters();
            if (params != null && params.size() > 0) {
                TableSupport.bindParameters(parser, context.getParameters(),
                    connection.getTimeFormats());
            }

            if (parser.getStatement().getTable() != null) {
                // Normalizes the statement and records any alias changes before it is prepared.
                syncAliases(connection, parser);
                TableSupport.prepare(
                    new DriverMetadata(context.getConnection()), parser);
            }

            parsers[index] = parser;
            index++;
        }

        return new ParserPlan(parsers, result.isPartial() || useNativeFlag, result.getOffset());
    }

    /**
     * Clears and refills aliasByColumn. The select columns are cloned before and after
     * normalization and compared by position, so normalization has to keep the column count. For
     * each changed alias, every column reference named by the old alias whose table alias matches
     * that column's table alias is mapped to the new alias.
     */
    private void syncAliases(ConnectionBase connection, SqlParser parser) throws Exception {

        aliasByColumn.clear();

        SqlCollection<SqlColumn> before;
        before = (SqlCollection<SqlColumn>) parser.getSelect().getColumns().clone();

        SqlParser.normalize(parser, connection, connection.getNormalizationOption());
        SqlCollection<SqlColumn> after;
        after = (SqlCollection<SqlColumn>) parser.getSelect().getColumns().clone();

        //
        // Normalizer can potentially change aliases. We capture these changes for
        // later
        //
        for (int index = 0; index < before.size(); index++) {

            SqlColumn original = before.get(index);
            SqlColumn normalized = after.get(index);

            if (StringUtil.isEqual(original.getAlias(), normalized.getAlias())) {
                continue;
            }

            for (ColumnReference cell : columnList) {
                if (!StringUtil.isEqual(cell.getColumnName(), original.getAlias())) {
                    continue;
                }
                // Select columns without a table are never matched to a reference.
                if (original.getTable() == null) {
                    continue;
                }
                // A reference without a table compares as the empty alias.
                String tAlias = (cell.getTable() == null) ? "" : cell.getTable().getAlias();
                if (!StringUtil.isEqual(tAlias, original.getTable().getAlias())) {
                    continue;
                }
                aliasByColumn.put(cell, normalized.getAlias());
            }
        }
    }

    /**
     * Builds "SELECT [DISTINCT] ... FROM ..." for the tables of one source. A table with no
     * referenced columns, or with an asterisk reference, is projected with a wildcard. Referenced
     * columns follow, and a pivot projection is added where present. needsSeparator records
     * whether a separator is needed before the next item.
     */
    private StringBuilder buildSelectClause(SqlTable masterTable, List<SqlTable> tables,
            Hashtable<SqlTable, List<ColumnReference>> availColumns, boolean distinct,
            ConnectionBase connection) throws Exception {

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        }

        // wildcardOK stays true only when no table of this source has a referenced column. Then
        // the first table with no columns may project a wildcard or expanded columns, and later
        // such tables add nothing.
        boolean wildcardOK = true;
        for (SqlTable inner : tables) {
            List<ColumnReference> available = availColumns.get(inner);
            if (available.size() > 0) {
                wildcardOK = false;
                break;
            }
        }

        boolean needsSeparator = false;
        for (SqlTable inner : tables) {

            List<ColumnReference> available = availColumns.get(inner);

            boolean noColumns = (available.size() == 0);
            boolean hasAsterisk = false;
            boolean hasContextBasedItems = false;

            for (ColumnReference c : available) {
                hasAsterisk = hasAsterisk || StringUtil.isEqual(c.getSourceName(), "*");
                // Context-based or source-named references have to be emitted even when the table
                // also has an asterisk.
                hasContextBasedItems = hasContextBasedItems || c.isContextBased() || c.hasSourceName();
            }

            //
            // If we are about to deduplicate result set asterisk should be
            // expanded anyway
            //
            if (getContext().getSessionOptions().isDeduplicateColumns()) {
                if (available.size() > 0) {
                    hasAsterisk = false;
                }
            }

            if (noColumns || hasAsterisk) {
                SqlBuilder columnBuilder = SqlBuilder.createBuilder();
                SqlCollection<SqlColumn> sqlColumns = new SqlCollection<SqlColumn>();
                if (available.size() > 0 || wildcardOK) {
                    // The wildcard is qualified with the table whenever the column map has any
                    // entry.
                    sqlColumns.add(new SqlWildcardColumn(
                        (availColumns.size() > 0) ? inner : null));
                }

                // When the planner does not fully push the master table, the lone wildcard is
                // replaced by the columns from expandColumns, if it returns any.
                if (wildcardOK && available.size() == 0 && !canMerge(masterTable)) {
                    SqlCollection<SqlColumn> expanded = expandColumns(connection, inner);
                    if (expanded != null) {
                        sqlColumns.clear();
                        sqlColumns.addAll(expanded);
                    }
                }
                if (sqlColumns.size() > 0) {
                    if (needsSeparator) {
                        sb.append(", ");
                    }
                    sb.append(columnBuilder.buildColumns(sqlColumns));
                    needsSeparator = true;
                }
                wildcardOK = false;
            }

            // With an asterisk, only context-based or source-named references are added, because
            // the wildcard covers the rest. Without an asterisk every reference is added.
            if (!hasAsterisk || hasContextBasedItems) {
                for (ColumnReference cell : available) {
                    if (!(hasAsterisk) || cell.isContextBased() ||
                        cell.hasSourceName()) {
                        if (needsSeparator) {
                            sb.append(", ");
                        }
                        sb = cell.appendTo(sb);
                        needsSeparator = true;
                    }
                }
            }

            //
            // Append the pivot/unpivot projection of this table
            //
            if (inner.getPivot() != null) {

                SqlPIVOT pivot = inner.getPivot();
                // The projection is a formula column over the value column, plus the pivot column
                // for UNPIVOT, plus the list columns qualified with this table. Its marker name
                // depends on the pivot type, and it carries the table alias when there is one.
                SqlCollection<SqlExpression> rc = new SqlCollection<SqlExpression>();
                rc.add(pivot.getValueColumn());
                if (pivot.getType() == PIVOTType.UNPIVOT) {
                    rc.add(pivot.getPivotColumn());
                }
                for (SqlExpression x : pivot.getColumnList()) {
                    if (x instanceof SqlColumn) {
                        rc.add(qualifyColumn((SqlColumn) x, inner));
                    }
                }
                String functionName = pivot.getType() == PIVOTType.PIVOT ?
                    "_@@@PIVOT@@@_" :
                    "_@@@UNPIVOT@@@_";
                String alias = inner.getAlias();
                SqlFormulaColumn pc = StringUtil.isNullOrEmpty(alias) ?
                    new SqlFormulaColumn(functionName, rc) :
                    new SqlFormulaColumn(functionName, alias, rc);
                SqlCollection<SqlColumn> fc = new SqlCollection<SqlColumn>();
                fc.add(pc);
                String statement = SqlBuilder.createBuilder().buildColumns(fc);
                sb.append(", ").append(statement);
            }
        }

        // No FROM clause is written for the dummy table.
        if (!SqlUtilities.isDummyTable(masterTable.getName())) {
            sb.append(" FROM ");
            if (masterTable.isNestedJoinTable()) {
                String tail = SqlBuilder.createBuilder().buildTable(masterTable.getNestedJoin());
                sb.append(tail);
            } else if (masterTable.isFunctionValueTable()) {
                String tail = SqlBuilder.createBuilder().buildTableValueFunction(masterTable.getTableValueFunction());
                sb.append(tail);
            } else {
                sb = appendTableName(sb, masterTable);
            }
        }

        return sb;
    }

    /**
     * Picks the columns that stand in for an asterisk over table. With asterisk preservation on,
     * and not for the dummy table, it returns a table-qualified wildcard, or the columns of an
     * expanded SELECT * over the table when ExpandAsteriskColumn is set. Otherwise it reads the
     * schema and returns all key columns, else the first non-pseudo column, else the first column,
     * each marked as implicit. An empty schema gives null.
     */
    public static SqlCollection<SqlColumn> expandColumns(ConnectionBase connection, SqlTable table) throws Exception {
        SqlCollection<SqlColumn> sqlColumns;

        //
        // Dummy table is special exception
        //
        boolean isDummyTable = SqlUtilities.isDummyTable(table.getName());

        boolean doNotExpandAll = connection.getBooleanOption(DbOptions.PreserveAsteriskProjection, false);
        if (!isDummyTable && doNotExpandAll) {
            boolean doExpandColumns = connection.getBooleanOption(DbOptions.ExpandAsteriskColumn, false);
            if (!doExpandColumns) {
                // Create special wildcard column expression
                sqlColumns = new SqlCollection<SqlColumn>();
                SqlWildcardColumn wildcardColumn = new SqlWildcardColumn(table);
                sqlColumns.add(wildcardColumn);
                return sqlColumns;
            } else {
                // Expand the asterisk of a parsed SELECT over the table
                String selectExpandedTable = "SELECT * FROM " + table.getFullName();
                SqlParser parser = SqlParser.Parse(selectExpandedTable);
                sqlColumns = AsteriskExpander.expand(parser, new DriverMetadata(connection)).getSelect().getColumns();
                return sqlColumns;
            }
        }

        //
        // We need connection here to resolve incomplete table (with schema and
        // catalog)
        //

        ColumnInfo schema[] =
            isDummyTable ? LocalDummyTable.getDummyResult().getMetadata() :
            connection.getColumns(
                table.getCatalog(), table.getSchema(), table.getName());
        // A null result makes buildSelectClause keep its wildcard.
        if (schema.length == 0) {
            return null;
        }

        //
        // Two passes algorithm. We scan columns for key first then
        // for other column.
        //
        sqlColumns = null;
        // First pass: every key column, in schema order.
        for (ColumnInfo info : schema) {
            if (info.getIsKey()) {
                if (sqlColumns == null) {
                    sqlColumns = new SqlCollection<SqlColumn>();
                }
                SqlGeneralColumn column = new SqlGeneralColumn(table, info.getColumnName());
                column = (SqlGeneralColumn) withMetadata(column, info);
                sqlColumns.add(column);
            }
        }

        if (sqlColumns != null) {
            return sqlColumns;
        }

        // Second pass: only the first column that is not flagged IsPseudoColumn, because the break
        // stops after it.
        for (ColumnInfo info : schema) {
            String pseudoFlag = info.getExtraInfo("IsPseudoColumn");
            if (StringUtil.isEqual(pseudoFlag, "true")) {
                continue;
            }
            sqlColumns = new SqlCollection<SqlColumn>();
            SqlGeneralColumn column = new SqlGeneralColumn(table, info.getColumnName());
            column = (SqlGeneralColumn) withMetadata(column, info);
            sqlColumns.add(column);
            break;
        }

        if (sqlColumns != null) {
            return sqlColumns;
        }

        //
        // We have no choice except of using pseudo - column
        //
        sqlColumns = new SqlCollection<SqlColumn>();
        // Every column is pseudo at this point, so the first one is used. The schema has at least
        // one entry, because an empty schema returned earlier.
        SqlGeneralColumn column = new SqlGeneralColumn(table, schema[0].getColumnName());
        column = (SqlGeneralColumn) withMetadata(column, schema[0]);
        sqlColumns.add(column);

        return sqlColumns;
    }

    /**
     * Attaches metadata built from info together with the implicit mark, and returns the same
     * column object.
     */
    private static SqlColumn withMetadata(SqlGeneralColumn column, ColumnInfo info) {
        Hashtable<String, String> mark = new Hashtable<String, String>();
        mark.put(QueryPlanBuilder.IMPLICIT_ITEM_KEY, "yes");
        column.setMetadata(new SqlColumnMeta(ColumnInfo.createFrom(info, mark)));
        return column;
    }

    /**
     * Builds the pushdown filters for a single table that is its own master. This needs
     * initPlanner to have run.
     */
    @Override
    public void prepareTable(SqlTable table) throws Exception {
        List<SqlTable> tables = new ArrayList<SqlTable>();
        tables.add(table);
        planner.buildTableFilters(computeItems(), tables, table, outputItems, false);
    }

    /**
     * Runs once, and later calls return the cached rootItems. Each item of every group is climbed
     * to its root. A join root becomes the join item and is kept in joinRoots. An outer-join root
     * is kept only when useOuterJoins is set and it is not deferred. Any other root is collected
     * once in a set. Grouped nodes are the grouped nodes met below an ungrouped parent during the
     * climb, plus grouped plain roots.
     */
    @Override
    public List<ExpressionNode> computeItems() throws Exception {
        if (rootItems != null) {
            return rootItems;
        }

        ExpressionNode joinItem = null;
        ExpressionNode outerJoinItem = null;
        HashSet<ExpressionNode> groupedNodes = null;
        HashSet<ExpressionNode> rootNodes = new HashSet<ExpressionNode>();

        for (ColumnRefList group : tablesByName.values()) {
            for (ConditionNode item : group.getItems()) {
                ExpressionNode root = item;
                while (root.getParent() != null) {
                    // A grouped node under an ungrouped parent is the top of its group.
                    if (root.isGrouped() && !root.getParent().isGrouped()) {
                        if (groupedNodes == null) {
                            groupedNodes = new HashSet<ExpressionNode>();
                        }
                        groupedNodes.add(root);
                    }
                    root = root.getParent();
                }
                // Only one join root and one outer-join root are kept in joinItems and
                // outerJoinItems; a later one replaces an earlier one. joinRoots keeps each.
                if (root.isJoinNode()) {
                    joinItem = root;
                    if (!joinRoots.contains(root)) {
                        joinRoots.add(root);
                    }
                } else if (useOuterJoins && root.isOuterJoinNode() && !root.isDeferred()) {
                    outerJoinItem = root;
                } else {
                    if (root.isGrouped()) {
                        if (groupedNodes == null) {
                            groupedNodes = new HashSet<ExpressionNode>();
                        }
                        groupedNodes.add(root);
                    }
                    ExpressionNode newRoot = root;
                    if (rootNodes.contains(newRoot)) {
                        continue;
                    }
                    rootNodes.add(newRoot);
                }
            }
        }

        // The join lists hold the root followed by its flattened leaves, so index 0 is always the
        // root itself.
        if (joinItem != null) {
            joinItems = flattenItems(joinItem.getChildren());
            joinItems.add(0, joinItem);
        }
        if (outerJoinItem != null) {
            outerJoinItems = flattenItems(outerJoinItem.getChildren());
            outerJoinItems.add(0, outerJoinItem);
        }

        if (groupedNodes != null) {
            List<ExpressionNode> list = new ArrayList<ExpressionNode>();
            for (ExpressionNode node : groupedNodes) {
                list.add(node);
            }
            // Groups are handled in node order, and each grouped node has to be a GroupOrderNode
            // for the cast below.
            Collections.sort(list, new ItemOrderComparator());
            for (ExpressionNode node : list) {
                List<ExpressionNode> flatList = flattenItems(node.getChildren());
                List<ExpressionNode> items = ((GroupOrderNode) node).groupItems(flatList);
                groupedItems.add(items);
            }
        }

        ArrayList<ExpressionNode> list = new ArrayList<ExpressionNode>();
        for (ExpressionNode root : rootNodes) {
            list.add(root);
        }

        // Sorting makes the root order independent of HashSet iteration, which the leading count
        // and later binding rely on.
        Collections.sort(list, new ItemOrderComparator());

        // Counts the leading roots that are not deferred, not outer joins and not optional.
        // buildColumnList treats the first leadingCount entries of the sorted list as the leading
        // ones.
        leadingCount = 0;

        for (ExpressionNode node : list) {
            boolean isFlatCondition = !node.isDeferred() && !node.isOuterJoinNode() &&
                !node.isOptional();
            if (!isFlatCondition) {
                break;
            }
            leadingCount++;
        }

        rootItems = list;
        outputItems = new ArrayList<ExpressionNode>();

        // The auxiliary marking uses leadingCount, which is why the count is computed before this
        // call.
        buildColumnList(true);
        // The sorted roots also go to the current sub-query binding.
        applyItems(list);
        return rootItems;
    }

    @Override
    public List<ExpressionNode> getOutputItems() {
        return outputItems;
    }

    @Override
    public int getLeadingCount() {
        return leadingCount;
    }

    @Override
    public int getRowLimit() {
        return rowLimit;
    }

    @Override
    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<ExpressionNode> getJoinRoots() {
        return joinRoots;
    }

    @Override
    public List<ExpressionNode> getJoinItems() {
        return joinItems;
    }

    @Override
    public List<ExpressionNode> getOuterJoinItems() {
        return outerJoinItems;
    }

    @Override
    public List<List<ExpressionNode>> getGroupedItems() {
        return groupedItems;
    }

    /**
     * Returns null when nothing was stored for i.
     */
    @Override
    public List<SqlTable> getTablesByIndex(int i) {
        return tablesByIndex.get(i);
    }

    @Override
    public void putTablesByIndex(int i, List<SqlTable> value) {
        if (tablesByIndex == null) {
            tablesByIndex = new HashMap<Integer, List<SqlTable>>();
        }
        tablesByIndex.put(i, value);
    }

    /**
     * Creates the planner on the first call only; later calls do nothing, whatever limit and
     * offset they pass. The planner analyzes the computed roots plus any extraItems against table
     * list 0, then the join sub-query and join inversion checks run on the roots alone. The field
     * is already assigned when those checks run, so a check that throws is not repeated by a later
     * call.
     */
    @Override
    public void initPlanner(int limit, int offset) throws Exception {
        if (planner == null) {
            planner = new SqlPushdownPlanner(limit, offset, context);
            List<ExpressionNode> items;
            if (extraItems != null) {
                // A separate list keeps the extra items out of the cached rootItems.
                items = new ArrayList<ExpressionNode>();
                for (ExpressionNode node : computeItems()) {
                    items.add(node);
                }
                for (ExpressionNode node : extraItems) {
                    items.add(node);
                }
            } else {
                items = computeItems();
            }

            planner.analyze(items, tablesByIndex.get(0), null);
            planner.checkJoinSubquery(getTablesByIndex(0), computeItems());
            checkJoinInversion();
        }
    }

    @Override
    public boolean canMerge(SqlTable table) {
        return planner.isFullyPushed(table);
    }

    /**
     * Stores alias as the planner's pending suffix for table. buildTableParsers later reads it
     * back as the base condition.
     */
    @Override
    public void registerTableAlias(SqlTable table, String alias) {
        planner.putPendingSuffix(table, alias);
    }

    @Override
    public boolean isPlannedTable(SqlTable table) {
        return planner.removePendingSuffix(table);
    }

    @Override
    public ColumnRange planTable(SqlTable table, int depth) throws Exception {
        ColumnRange range = planner.getRangeSet(table, depth, null);
        return range;
    }

    /**
     * Takes one of two paths. For a native-query table function with native queries enabled, the
     * single argument has to evaluate to a string, which is wrapped unparsed as a pass-through
     * statement; any other argument count or value type raises an error. Otherwise the referenced
     * columns are grouped per table, a SELECT ... FROM is built, and buildParsers appends the
     * planner's fragments with the table's pending suffix as the base condition.
     */
    @Override
    public ParserPlanSource buildTableParsers(boolean distinct, boolean masterFlag, SqlTable masterTable) throws Exception {

        if (SelectResolver.isNativeQueryTable(masterTable) && getContext().getSessionOptions().isNativeQueryEnabled()) {
            SqlCollection<SqlExpression> values = masterTable.getTableValueFunction().getValues();
            if (values != null && values.size() == 1) {
                StringBuilder query = new StringBuilder();
                SqlValue value = values.get(0).evaluate();
                if (value != null && value.getValueType() == SqlValueType.STRING) {
                    query.append(value.getValueAsString("Unknown native query"));
                    String queryPlan = query.toString();
                    SqlTokenizer tokenizer = new SqlTokenizer(queryPlan);
                    SqlPassThroughStatement statement = new SqlPassThroughStatement(tokenizer, null);
                    SqlParser[] parsers = {new SqlParser(queryPlan, statement, StatementType.UNPARSED)};
                    // No planner fragments are involved here, so merged is false and the count is
                    // -1.
                    return new ParserPlan(parsers, false, -1);
                }
                throw ErrorFactory.create(new ErrorRecord(393217, "Cannot extract the native query"));
            }
            throw ErrorFactory.create(new ErrorRecord(393217,
                "The native query cannot be spotted from the SELECT statement with table-valued function"));
        } else {
            ArrayList<SqlTable> tables = new ArrayList<SqlTable>();
            Hashtable<SqlTable, List<ColumnReference>> columnMap = mapTableColumns(masterTable, tables);
            ConnectionBase connection = getContext().getConnection();
            StringBuilder plan = buildSelectClause(masterTable, tables, columnMap, distinct, connection);
            String baseCondition = planner.getPendingSuffix(masterTable);
            return buildParsers(plan, tables, masterTable, baseCondition, masterFlag, connection);
        }
    }

    /**
     * Rebinds a general or wildcard column to table, keeping its name, alias and value. Other
     * column kinds are returned unchanged.
     */
    private SqlExpression qualifyColumn(SqlColumn column, SqlTable table) {

        if (column instanceof SqlGeneralColumn) {
            if (column instanceof SqlWildcardColumn) {
                column = new SqlWildcardColumn(table);
            } else {

                column = new SqlGeneralColumn(
                    table, column.getColumnName(), column.getAlias(),
                    column.getValueExpr(), column.hasAlias());
            }
        }

        return column;
    }

    /**
     * Forces computeItems first. A null alias selects every reference except a
     * ValueColumnReference; otherwise only references whose table alias equals alias are selected.
     * Optional context-based references are skipped unless they are join nodes. Other
     * context-based server functions, pseudo columns, join, outer-join or deferred nodes raise an
     * error.
     */
    @Override
    public List<ColumnReference> getColumnsForAlias(String alias) throws Exception {

        computeItems();

        HashSet<String> columnNames = new HashSet<String>();
        List<ColumnReference> filtered = new ArrayList<ColumnReference>();

        for (ColumnReference c : columnList) {
            Check.assertTrue(c.getTable() != null);

            if (!(alias == null && !(c instanceof ValueColumnReference) || StringUtil.isEqual(c.getTable().getAlias(),
                    alias))) {
                continue;
            }

            if (c.isContextBased()) {
                if (c.isOptional() && !c.isJoinNode()) {
                    continue;
                }
                if (c.isServerFunction() || c.isPseudoColumn() || c.isOuterJoinNode() || c.isDeferred() || c.isJoinNode()) {
                    throw ErrorFactory.create(new ErrorRecord("Query cannot be executed since there are no results for server function or pseudo" +
                        "-column value: " + c.getDisplayName()));
                }
            }
            
            // Duplicates are dropped by an uppercased key: the column name, plus "->" and the
            // table alias when alias is null, plus "->" and the uppercased source name when there
            // is one. Column id of table t with a null alias gives "ID->T", and with source name x
            // it gives "ID->T->X".
            String name = c.getColumnName();
            if (name != null) {
                String tableAlias = c.getTable().getAlias();
                if (alias == null && tableAlias != null) {
                    name = name + "->" + tableAlias;
                }
                name = name.toUpperCase();
            }
            if (c.hasSourceName()) {
                final String keyName = c.getSourceName();
                if (keyName != null) {
                    final String derivedColumnName = keyName.toUpperCase();
                    if (name != null) {
                        name = name + "->" + derivedColumnName;
                    } else {
                        name = derivedColumnName;
                    }
                }
            }

            // The first reference with a given key wins, so columnList order decides which one is
            // kept.
            if (!columnNames.contains(name)) {
                columnNames.add(name);
                filtered.add(c);
            }
        }

        return filtered;
    }

    /**
     * Rewrites a SELECT over a PIVOT or UNPIVOT table into nested selects and returns it wrapped
     * in a RecursiveSelect. It returns null for a table without a pivot, a null statement or a
     * statement that is not a SELECT. For PIVOT the value column has to be a formula with a
     * reserved name. Each name in columnValues that is neither the PIVOT column nor a value column
     * becomes a column of a pseudo table under the table's alias, and these columns are placed
     * first.
     */
    @Override
    public SqlQueryStatement pivotStatement(SqlQueryStatement statement, SqlTable table, String[] columnValues) throws Exception {
        if (table.getPivot() == null) {
            return null;
        }
        if (statement == null) {
            return null;
        }
        if (!(statement instanceof SqlSelectStatement)) {
            return null;
        }
        SqlPIVOT pivot = table.getPivot();
        // An empty string stands for a table with no alias.
        String rootAlias = StringUtil.isNullOrEmpty(table.getAlias()) ? "" : table.getAlias();
        if (pivot.getType() == PIVOTType.PIVOT &&
            (!(pivot.getValueColumn() instanceof SqlFormulaColumn) ||
            !SelectResolver.isReservedName(pivot.getValueColumn().getColumnName()))) {
            String errorMsg = "Wrong pivot column specified.";
            throw ErrorFactory.create(new ErrorRecord(393217, errorMsg));
        }
        SqlCollection<SqlColumn> pivotNames = new SqlCollection<SqlColumn>();
        if (columnValues != null) {
            // The values to skip are the IN list columns for UNPIVOT, and the general columns
            // inside the aggregate for PIVOT.
            SqlCollection<SqlColumn> valueNames = (pivot.getType() == PIVOTType.UNPIVOT) ?
                columnsOf(pivot.getColumnList()) :
                collectAggregateColumns(pivot.getValueColumn(), null);
            for (String name : columnValues) {
                if (pivot.getType() == PIVOTType.PIVOT) {
                    if (StringUtil.isEqual(name, pivot.getPivotColumn().getColumnName())) {
                        continue;
                    }
                }
                boolean skipColumn = false;
                for (SqlColumn c : valueNames) {
                    if (StringUtil.isEqual(name, c.getColumnName())) {
                        skipColumn = true;
                        break;
                    }
                }
                if (!skipColumn) {
                    SqlTable fakeTable = SqlTable.createPseudoTable(rootAlias);
                    SqlColumn column = new SqlGeneralColumn(fakeTable, name, name);
                    pivotNames.add(column);
                }
            }
        }
        // A PIVOT's IN values are named by their aliases.
        SqlCollection<SqlColumn> unpivotNames = (pivot.getType() == PIVOTType.PIVOT) ?
            new SqlCollection<SqlColumn>() :
            null;
        // The loop relies on the pivot being a PivotClause with one IN alias per pivot list
        // element.
        for (int i = 0; unpivotNames != null && i < pivot.getColumnList().length; i++) {
            unpivotNames.add(new SqlGeneralColumn(((SqlPIVOTExtension.PivotClause) pivot).getInAliases().get(i)));
        }
        SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
        // Wildcards are dropped. PIVOT drops columns named like the pivot list or the new pivot
        // columns. UNPIVOT drops the pivot, value and IN columns.
        for (SqlColumn c : statement.getColumns()) {
            if (!(c instanceof SqlWildcardColumn) && !StringUtil.isEqual(c.getColumnName(), "*")) {
                if (unpivotNames != null) {
                    boolean skipColumn = false;
                    for (SqlColumn unpivotName : unpivotNames) {
                        if (sameColumnName(c, unpivotName)) {
                            skipColumn = true;
                            break;
                        }
                    }
                    for (SqlColumn pivotName : pivotNames) {
                        if (sameColumnName(c, pivotName)) {
                            skipColumn = true;
                            break;
                        }
                    }
                    if (!skipColumn) {
                        columns.add(c);
                    }
                } else if (!sameColumnName(c, pivot.getPivotColumn()) && !sameColumnName(c, pivot.getValueColumn())) {
                    boolean skipColumn = false;
                    for (SqlColumn inColumn : columnsOf(pivot.getColumnList())) {
                        skipColumn = skipColumn || sameColumnName(c, inColumn);
                    }
                    if (!skipColumn) {
                        columns.add(c);
                    }
                }
            }
        }
        // Inserting at 0 from the end keeps pivotNames in their own order ahead of the kept
        // columns.
        for (int i = pivotNames.size() - 1; i >= 0; i--) {
            columns.add(0, pivotNames.get(i));
        }
        statement.setColumns(columns);
        // A copy of the table with the pivot removed, so that the query built on it reads the
        // plain source.
        SqlTable newTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(rootAlias).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(null).build();
        // PIVOT is built in three levels. The inner query selects the kept columns, the pivot
        // column and the value column, grouped by all but the value. The outer query groups those
        // and applies the aggregation marker. The statement itself gets its last column replaced
        // by one formula column per IN value.
        if (pivot.getType() == PIVOTType.PIVOT) {
            SqlCollection<SqlColumn> innerColumns = new SqlCollection<SqlColumn>();
            SqlCollection<SqlColumn> groupBy = new SqlCollection<SqlColumn>();
            // Starts at size minus 2, so every column except the last is taken. innerColumns keeps
            // their order, while groupBy receives them reversed.
            for (int index = columns.size() - 1 - 1; index >= 0; index--) {
                SqlColumn col = columns.get(index);
                innerColumns.add(0, col);
                groupBy.add(col);
            }


            groupBy.add(pivot.getPivotColumn());
            innerColumns.add(pivot.getPivotColumn());
            // An unnamed value column receives the PIVOT_VALUE alias on the pivot itself, and the
            // outer query refers to the value by that alias.
            if (StringUtil.isNullOrEmpty(pivot.getValueColumn().getAlias())) {
                pivot.getValueColumn().setAlias(FunctionNames.PIVOT_VALUE);
            }
            innerColumns.add(pivot.getValueColumn());
            SqlSelectStatement innerQuery = new SqlSelectStatement(statement.getDialectProcessor());
            innerQuery.setColumns(innerColumns);
            innerQuery.setTable(newTable);
            innerQuery.setGroupByClause(groupBy, false);
            newTable = SqlTable.createNestedQueryBuilder(innerQuery).setAlias(rootAlias).build();
            SqlCollection<SqlColumn> columnsGroup = new SqlCollection<SqlColumn>();
            groupBy = new SqlCollection<SqlColumn>();
            for (int index = 0; index < columns.size() - 1; index++) {
                SqlColumn copy = (SqlColumn) columns.get(index).clone();
                columnsGroup.add(copy);
                groupBy.add(copy);
            }
            String aggregateName = "_@@@PIVOT_AGGREGATION@@@_";
            // A COUNT value column switches to the count variant of the aggregation marker; any
            // other aggregate keeps the default marker.
            if (StringUtil.isEqual(pivot.getValueColumn().getColumnName(), LocalAggregateFunction.COUNT)) {
                aggregateName = "_@@@PIVOT_COUNT_AGGREGATION@@@_";
            }

            SqlCollection<SqlExpression> aggregateParameters = new SqlCollection<SqlExpression>();
            String alias = pivot.getValueColumn().getAlias();

            aggregateParameters.add(pivot.getPivotColumn());
            aggregateParameters.add(new SqlGeneralColumn(alias));
            SqlFormulaColumn valueColumn = new SqlFormulaColumn(FunctionNames.PIVOT_VALUE, aggregateParameters);
            SqlCollection<SqlExpression> outerAggregateArgs = new SqlCollection<SqlExpression>();
            outerAggregateArgs.add(valueColumn);
            // This formula column carries aggregateName as its alias, and the statement's last
            // column is then pointed at that name.
            columnsGroup.add(new SqlFormulaColumn("_@@@PIVOT_AGGREGATION@@@_", aggregateName, outerAggregateArgs));
            SqlSelectStatement outerQuery = new SqlSelectStatement(statement.getDialectProcessor());
            outerQuery.setColumns(columnsGroup);
            outerQuery.setTable(newTable);
            outerQuery.setGroupByClause(groupBy, false);
            RecursiveSelect selectQuery = new RecursiveSelect(outerQuery, false, RecursiveSelect.Mode.Immediate);
            newTable = SqlTable.createNestedQueryBuilder(selectQuery).setAlias(rootAlias).build();
            // The last kept column has to be a formula column. Its first parameter is swapped for
            // a reference to the aggregated column.
            SqlFormulaColumn formulaMaxColumn = (SqlFormulaColumn) columns.get(columns.size() - 1);
            formulaMaxColumn.getParameters().set(0, new SqlGeneralColumn(aggregateName));
            // The marker gives one column per IN value, named by its alias: PIVOT(aggregate, value).
            columns.remove(columns.size() - 1);
            // Each new column reuses the formula's name with two parameters, the aggregated column
            // and the i-th IN value, and is aliased by the i-th IN alias. IN values 1 and 2
            // aliased a and b add two columns, a and b.
            for (int i = 0; i < pivot.getColumnList().length; i++) {
                SqlCollection<SqlExpression> cellParameters = new SqlCollection<SqlExpression>(formulaMaxColumn.getParameters().subList(0, 1));
                cellParameters.add(pivot.getColumnList()[i]);
                columns.add(new SqlFormulaColumn(formulaMaxColumn.getColumnName(), ((SqlPIVOTExtension.PivotClause) pivot).getInAliases().get(i), cellParameters));
            }
        }
        statement.setTable(newTable);
        // For UNPIVOT only the column list and the table change before the statement is wrapped.
        RecursiveSelect result = new RecursiveSelect((SqlSelectStatement) statement, false, RecursiveSelect.Mode.Immediate);
        return result;
    }

    /**
     * Keeps only the SqlColumn entries, in their order.
     */
    private SqlCollection<SqlColumn> columnsOf(SqlExpression[] list) {
        SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
        for (SqlExpression e : list) {
            if (e instanceof SqlColumn) {
                columns.add((SqlColumn) e);
            }
        }
        return columns;
    }

    /**
     * Collects, depth first, the general columns inside an aggregate formula, descending into
     * nested formula parameters. Every formula visited, nested ones included, has to have a
     * reserved name or an error is thrown. Other parameter kinds are ignored.
     */
    private SqlCollection<SqlColumn> collectAggregateColumns(SqlColumn pivotValue, SqlCollection<SqlColumn> result) throws Exception {
        String functionName = pivotValue.getColumnName();
        if (!(pivotValue instanceof SqlFormulaColumn) ||
            !SelectResolver.isReservedName(functionName)) {
            throw ErrorFactory.create(new ErrorRecord(393217, "Incorrect column " + functionName + ". Aggregate function expected."));
        }

        if (result == null) {
            result = new SqlCollection<SqlColumn>();
        }

        SqlCollection<SqlExpression> parameters = ((SqlFormulaColumn) pivotValue).getParameters();
        for (SqlExpression p : parameters) {
            if (p instanceof SqlGeneralColumn) {
                result.add((SqlGeneralColumn) p);
            } else {
                //
                // We are searching for deeply nested aggregates
                //
                if (p instanceof SqlFormulaColumn) {
                    result = collectAggregateColumns((SqlFormulaColumn) p, result);
                }
            }
        }

        return result;
    }

    /**
     * Compares column names only, through StringUtil.isEqual; tables are not considered.
     */
    private boolean sameColumnName(SqlColumn left, SqlColumn right) {
        return StringUtil.isEqual(left.getColumnName(), right.getColumnName());
    }

    @Override
    public void setSelectedColumns(SqlCollection<SqlColumn> columns) {
        selectedColumns = columns;
    }

    @Override
    public void setExtraItems(List<JoinCondition> items) {
        this.extraItems = items;
    }

    @Override
    public void putStatementInfo(SqlQueryStatement statement, SubQueryBinding callback) {
        statementInfo.put(statement, callback);
    }

    @Override
    public SubQueryBinding getStatementInfo(SqlQueryStatement statement) {
        return statementInfo.get(statement);
    }

    @Override
    public int getJoinOrder(JoinType joinType) {
        return planner.getLimitFor(joinType);
    }

    /**
     * Picks the join strategy. A RecursiveSelect that references the table gets SimpleJoinStrategy
     * unless DisableMergeOptimization is set. Otherwise, for NESTED_QUERY tables, a
     * MergeJoinStrategy is used when every master key column matches a slave column. The fallback is
     * JoinStrategy, or SimpleJoinStrategy when TEST_MERGE_JOINING is non-empty.
     */
    @Override
    public RowJoiner createJoiner(SqlTable table, JoinHandler handler) throws Exception {

        JoinStrategy joiner = null;

        // This is the select of the statement's query, or null when either level is missing. With
        // null, the fallback joiner is used.
        SqlQueryStatement statement =
            context.getStatement().getQuery() != null &&
            context.getStatement().getQuery().getQuery() != null ?
            context.getStatement().getQuery().getQuery().getSelect() :
            null;

        boolean disableMerge = false;

        if (statement != null) {

            // For a RecursiveSelect only the connection setting can turn merging off; the session
            // option is read in the other branch only.
            if (statement instanceof RecursiveSelect && ((RecursiveSelect) statement).referencesTable(table)) {
                disableMerge =
                    context.getConnection().getBooleanSetting(QueryPlanBuilder.DISABLE_MERGE_OPTIMIZATION, false);
                if (!disableMerge) {
                    joiner = new SimpleJoinStrategy(handler);
                }
            } else {
                disableMerge = context.getSessionOptions().isMergeOptimizationDisabled() ||
                    context.getConnection().getBooleanSetting(QueryPlanBuilder.DISABLE_MERGE_OPTIMIZATION, false);
                if (!disableMerge) {
                    DataStore ex = context.getStatement();
                    List<SqlTable> tables = ex.getTables();
                    // Only tables whose name starts with NESTED_QUERY are considered for a merge
                    // join.
                    if (tables != null && table.getName().startsWith("NESTED_QUERY")) {
                        SqlTable master = null;
                        int skipTables = -1;
                        List<SqlTable> innerTables = new ArrayList<SqlTable>();
                        for (int index = 0; index < tables.size(); index++) {
                            SqlTable inner = tables.get(index);
                            innerTables.add(inner);
                            if (table == inner) {
                                // The master is looked for two positions after this table, so a
                                // table at index 1 checks index 3. The search ends when that
                                // position is past the end of the list.
                                int keyIndex = index + 2;
                                if (keyIndex >= tables.size()) {
                                    break;
                                }
                                SqlTable keyTable = tables.get(keyIndex);
                                if (keyTable.getMetadata() != null) {
                                    if (keyTable.getMetadata().isMaster) {
                                        master = keyTable;
                                        skipTables = index;
                                    }
                                }
                                break;
                            }
                        }
                        if (master != null) {
                            // Only tables before this one are scanned for a name equal to the
                            // master's. The first such match ends the search, whether or not a
                            // merge join was set up.
                            for (int index = 0; index < skipTables; index++) {
                                SqlTable inner = tables.get(index);
                                if (StringUtil.isEqual(master.getName(), inner.getName())) {
                                    List<SqlTable> slaveTables;
                                    // innerTables holds every table up to and including this one,
                                    // and it serves as the slave side.
                                    slaveTables = innerTables;
                                    List<ColumnReference> slaveColumns;
                                    slaveColumns = planner.findJoinColumns(slaveTables);
                                    List<SqlColumn> masterColumns;
                                    masterColumns = ex.getColumns(master.getName());
                                    if (slaveColumns != null && masterColumns != null) {
                                        boolean matched = true;
                                        List<ColumnReference> mergeColumns = new ArrayList<ColumnReference>();
                                        // Every master column has to match at least one slave
                                        // column, by table name and by alias against column name.
                                        // A single miss discards all matches, and one master
                                        // column may add several slave columns.
                                        for (SqlColumn masterColumn : masterColumns) {
                                            boolean columnMatched = false;
                                            for (ColumnReference slaveColumn : slaveColumns) {
                                                boolean sameTable = StringUtil.isEqual(masterColumn.getTableName(), slaveColumn.getTable().getName());
                                                boolean sameAlias = StringUtil.isEqual(masterColumn.getAlias(), slaveColumn.getColumnName());
                                                if (sameTable && sameAlias) {
                                                    columnMatched = true;
                                                    mergeColumns.add(slaveColumn);
                                                }
                                            }
                                            if (!columnMatched) {
                                                matched = false;
                                                break;
                                            }
                                        }
                                        if (!matched) {
                                            mergeColumns.clear();
                                        }
                                        if (mergeColumns.size() > 0) {
                                            joiner = new MergeJoinStrategy(mergeColumns, handler);
                                            // When the merge joiner is chosen, the master's full
                                            // name is also recorded in the statement context.
                                            context.getStatement().setContextVariable(
                                                QueryPlanBuilder.NATIVE_ORDER_SLICING_TABLE,
                                                master.getFullName());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (joiner == null) {
            String back = context.getConnection().getConnectionProperty(TEST_MERGE_JOINING);
            if (back == null || back.length() == 0) {
                joiner = new JoinStrategy(handler);
            } else {
                joiner = new SimpleJoinStrategy(handler);
            }
        }

        return joiner;
    }
}

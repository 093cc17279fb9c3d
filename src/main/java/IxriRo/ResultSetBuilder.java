package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.IDataMetadata;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.JoinType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The result of a SELECT that the engine evaluates itself (ExecModel's local path): the statement
 * is resolved into a plan, each FROM table is read through the data access chain (with what the
 * plan pushes to it), and the rows are joined, filtered, grouped, windowed, sorted, made distinct
 * and cut to LIMIT/OFFSET here. The rows are kept in memory; the cursor walks them.
 */
public class ResultSetBuilder implements IResultSet {
  /** The cursor position before the first row (IResultSet.absolute). */
  public static final int BEFORE_FIRST = -1;
  /** The fetch policy that asks for the columns only. */
  private static final int SCHEMA_ONLY = 2;

  private final ExtendedDataAccess access;
  private ColumnInfo[] metadata = new ColumnInfo[0];
  private final List<Object[]> rows = new ArrayList<Object[]>();
  private int position = BEFORE_FIRST;

  public ResultSetBuilder(ExtendedDataAccess access) {
    this.access = access;
  }

  public void execute(DataStore store, int maxLength, QueryPushdownAnalyzer analyzer) throws Exception {
    EvaluatorContext options = new QueryEngineContext(store, maxLength, analyzer);
    SqlStatement statement = store.getQuery().getQuery().getStatement();
    if (!(statement instanceof SqlSelectStatement)) {
      readOperator(statement, options, maxLength);
      return;
    }
    SqlSelectStatement select = (SqlSelectStatement) statement;
    defaultAliases(select);
    QueryPlanBuilder plan = new QueryPlanBuilder(options);
    new SelectResolver(options, access, select, null).resolve(plan);
    plan.loadOptions();
    List<SqlTable> tables = fromTables(select);
    plan.putTablesByIndex(0, tables);
    plan.initPlanner(plan.getRowLimit(), plan.getOffset());

    // Each table's rows, read once; the plan binds the column references to their cells.
    List<List<EvaluatorRow>> tableRows = new ArrayList<List<EvaluatorRow>>();
    List<Integer> widths = new ArrayList<Integer>();
    Map<String, Object[]> bindings = new LinkedHashMap<String, Object[]>();
    int base = 0;
    for (SqlTable table : tables) {
      JoinResult source = access.createJoin(select, options, table, joinTypeOf(tables, table));
      try {
        ColumnInfo[] schema = source.open(plan, null, maxLength);
        List<SqlTable> single = new ArrayList<SqlTable>();
        single.add(table);
        Hashtable<String, List<ColumnInfo>> columns = aliasMap(schema);
        plan.prepareTable(table, single, columns, schema, base);
        bindings.put(keyOf(table), new Object[] {base, columns});
        List<EvaluatorRow> read = new ArrayList<EvaluatorRow>();
        if (maxLength != SCHEMA_ONLY) {
          for (EvaluatorRow row = source.next(new EvaluatorRow()); row != null; row = source.next(new EvaluatorRow())) {
            read.add(row);
          }
        }
        tableRows.add(read);
        widths.add(schema.length);
        base += schema.length;
      } finally {
        source.close();
      }
    }

    List<ExpressionNode> roots = plan.computeItems();
    // Aggregates and windows are found before initialize takes a window's PARTITION BY and ORDER
    // BY out of its arguments (an aggregate may sit in them).
    List<AggregateContext> aggregates = new ArrayList<AggregateContext>();
    List<WindowAggregateNode> windows = new ArrayList<WindowAggregateNode>();
    for (ExpressionNode root : roots) {
      collect((ConditionNode) root, aggregates, windows);
    }
    for (ExpressionNode root : roots) {
      bindOuter((ConditionNode) root, bindings, options.getTableInfo());
      ((ConditionNode) root).initialize(options);
    }
    List<ExpressionNode> outputs = new ArrayList<ExpressionNode>();
    List<ConditionNode> where = new ArrayList<ConditionNode>();
    List<ConditionNode> having = new ArrayList<ConditionNode>();
    GroupOrderNode groupBy = null;
    GroupOrderNode orderBy = null;
    for (ExpressionNode root : roots) {
      if (root instanceof JoinCondition) {
        if (root.isHaving()) {
          having.add((ConditionNode) root);
        } else if (((JoinCondition) root).getJoin() == null) {
          where.add((ConditionNode) root);
        }
      } else if (root instanceof ExistsCondition) {
        (root.isHaving() ? having : where).add((ConditionNode) root);
      } else if (root instanceof GroupOrderNode) {
        if (((GroupOrderNode) root).isInGroupBy()) {
          groupBy = (GroupOrderNode) root;
        } else {
          orderBy = (GroupOrderNode) root;
        }
      } else {
        outputs.add(root);
      }
    }
    for (ExpressionNode item : plan.getOuterJoinItems()) {
      if (item.getParent() == null && !having.contains(item)) {
        ((ConditionNode) item).initialize(options);
        having.add((ConditionNode) item);
      }
      break;
    }
    metadata = new ColumnInfo[outputs.size()];
    for (int i = 0; i < outputs.size(); i++) {
      metadata[i] = ((ConditionNode) outputs.get(i)).getMetaInfo(i, 0);
    }
    metadata = UnpivotNode.columns(outputs, metadata);
    if (maxLength == SCHEMA_ONLY) {
      return;
    }

    Map<String, ConditionNode> joinConditions = joinConditions(plan, options);
    for (ConditionNode on : joinConditions.values()) {
      bindUnbound(on, bindings);
      bindOuter(on, bindings, options.getTableInfo());
    }
    for (ConditionNode h : having) {
      bindUnbound(h, bindings);
      bindOuter(h, bindings, options.getTableInfo());
    }
    List<EvaluatorRow> current = join(tables, tableRows, widths, joinConditions);
    current = filter(current, where);

    // Aggregates get cells past the tables' cells; windows a result cell and an argument cell.
    for (ConditionNode h : having) {
      collect(h, aggregates, windows);
    }
    int cell = base;
    for (AggregateContext a : aggregates) {
      a.setPosition(cell++);
    }
    if (!aggregates.isEmpty() || groupBy != null) {
      current = group(current, groupBy, aggregates, cell);
      current = filter(current, having);
      if (groupBy != null && groupBy.hasOrderedItems()) {
        sort(current, groupBy, options);
      }
    }
    cell += aggregates.size();
    current = window(current, windows, cell, options);

    if (orderBy != null) {
      sort(current, orderBy, options);
    }
    List<Object[]> projected = new ArrayList<Object[]>();
    for (EvaluatorRow row : current) {
      Object[] values = new Object[outputs.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = ((ConditionNode) outputs.get(i)).getValue(row).getValue();
      }
      projected.addAll(UnpivotNode.rows(outputs, values));
    }
    if (select.isDistinct()) {
      projected = distinct(projected);
    }
    boolean pushedOffset = tables.size() == 1 && aggregates.isEmpty() && windows.isEmpty() && !select.isDistinct()
        && where.isEmpty() && analyzer != null && analyzer.canPushOffset();
    int from = pushedOffset || plan.getOffset() <= 0 ? 0 : Math.min(plan.getOffset(), projected.size());
    int to = plan.getRowLimit() >= 0 ? Math.min(projected.size(), from + plan.getRowLimit()) : projected.size();
    rows.addAll(projected.subList(from, to));
  }

  /**
   * A UNION, INTERSECT or EXCEPT: the data access hands a local operator over both sides; the
   * statement's ORDER BY, OFFSET and LIMIT apply to the combined rows.
   */
  private void readOperator(SqlStatement statement, EvaluatorContext options, int maxLength) throws Exception {
    JoinResult source = access.createJoin(statement, options, statement.getTable(), JoinType.NONE);
    SqlQueryStatement query = (SqlQueryStatement) statement;
    List<EvaluatorRow> read = new ArrayList<EvaluatorRow>();
    try {
      metadata = source.open(null, null, maxLength);
      if (maxLength == SCHEMA_ONLY) return;
      for (EvaluatorRow row = source.next(new EvaluatorRow()); row != null; row = source.next(new EvaluatorRow())) {
        read.add(row);
      }
    } finally {
      source.close();
    }
    sort(read, orderKeys(read, query.getOrderBy()), options);
    int from = Math.min(query.getOffset(), read.size());
    int to = query.getLimit() >= 0 ? Math.min(read.size(), from + query.getLimit()) : read.size();
    for (EvaluatorRow row : read.subList(from, to)) {
      Object[] values = new Object[row.size()];
      for (int i = 0; i < values.length; i++) values[i] = row.valueAt(i).getValue();
      rows.add(values);
    }
  }

  /** Each row's key in a set operation's ORDER BY, whose items name result columns by position or by name. */
  private List<SortKey> orderKeys(List<EvaluatorRow> rows, SqlCollection<SqlOrderSpec> orderBy) throws Exception {
    int n = orderBy.size();
    int[] cells = new int[n];
    boolean[] descending = new boolean[n];
    boolean[] nullsFirst = new boolean[n];
    for (int k = 0; k < n; k++) {
      SqlExpression e = orderBy.get(k).getExpr();
      cells[k] = e.isEvaluatable() ? e.evaluate().getValueAsInt(0) - 1 : -1;
      for (int i = 0; cells[k] < 0 && e instanceof SqlColumn && i < metadata.length; i++) {
        String name = metadata[i].getColumnAlias() != null ? metadata[i].getColumnAlias() : metadata[i].getColumnName();
        if (StringUtil.equalsIgnoreCase(name, ((SqlColumn) e).getColumnName())) cells[k] = i;
      }
      if (cells[k] < 0 || cells[k] >= metadata.length) {
        throw DriverErrors.toDriverException(new ErrorRecord(393217, e.isEvaluatable()
            ? "The ORDER BY position number " + (cells[k] + 1) + " is out of range of the number of items in the select list."
            : "Column or function '" + SqlBuilder.createBuilder().buildExpr(e) + "' is not recognized"));
      }
      descending[k] = orderBy.get(k).isDescending();
      nullsFirst[k] = orderBy.get(k).hasNulls() ? orderBy.get(k).isNullsFirst() : !descending[k];
    }
    List<SortKey> keys = new ArrayList<SortKey>();
    for (EvaluatorRow row : rows) {
      List<EvaluatorValue> values = new ArrayList<EvaluatorValue>();
      for (int cell : cells) values.add(row.valueAt(cell));
      keys.add(new SortKey(values, descending, nullsFirst));
    }
    return keys;
  }

  /**
   * Gives each FROM table without an alias its name as alias: the resolver and the plan match a
   * column to its table by alias, and the parser qualifies t.c with alias t.
   */
  private static void defaultAliases(SqlSelectStatement select) throws Exception {
    final SqlCollection<SqlCommonTableExpression> ctes = select.getWithClause();
    // A query nested in the statement runs as a statement of its own: it takes the WITH clause,
    // a CTE's own query the CTEs before it; its own CTEs follow, so they hide those of their name.
    if (ctes != null) new ScopeTracker(new BaseStatementRewriter(null, null) {
      @Override
      public void rewrite(SqlStatement nested, IDataMetadata metadata, CteScope scope) {
        int i = 0;
        while (i < ctes.size() && ctes.get(i).getQuery() != nested) i++;
        if (i == 0 || nested.getWithClause() != null && nested.getWithClause().containsAll(ctes.subList(0, i))) return;
        SqlCollection<SqlCommonTableExpression> with = new SqlCollection<SqlCommonTableExpression>(ctes.subList(0, i));
        if (nested.getWithClause() != null) with.addAll(nested.getWithClause());
        nested.setWithClause(with);
      }
    }, null, null, null).process(select);
    List<SqlTable> tables = select.getTables();
    for (int i = 0; i < tables.size(); i++) {
      tables.set(i, aliased(tables.get(i), select.getWithClause()));
    }
    if (!tables.isEmpty()) {
      select.setTable(tables.get(0));
    }
  }

  /** The table with its name as its alias when it has none, and the query of the WITH clause's CTE that it names. */
  private static SqlTable aliased(SqlTable table, SqlCollection<SqlCommonTableExpression> ctes) {
    SqlJoin join = table.getJoin();
    SqlJoin aliasedJoin = join == null || join.getTable() == null ? join : new SqlJoin(join.getJoinType(), aliased(join.getTable(), ctes), join.getCondition());
    SqlCommonTableExpression cte = null;
    for (int i = 0; ctes != null && table.getQuery() == null && i < ctes.size(); i++) {
      if (StringUtils.namesMatch(table.getName(), ctes.get(i).getName())) cte = ctes.get(i);
    }
    if (table.getAlias() != null && aliasedJoin == join && cte == null || table.getName() == null) return table;
    SqlTable.Builder b = SqlTable.createBuilder(table).setAlias(table.getAlias() != null ? table.getAlias() : table.getName()).setJoin(aliasedJoin);
    if (cte == null) return b.build();
    SqlQueryStatement query = cte.getQuery();
    if (cte.getColumns() != null && !query.isAsteriskQuery()) {
      // The CTE's column list renames the query's result columns by position.
      query = (SqlQueryStatement) query.clone();
      for (int i = 0; i < query.getColumns().size() && i < cte.getColumns().size(); i++) {
        query.getColumns().set(i, new SqlColumnBuilder().setColumn(query.getColumns().get(i)).setAlias(cte.getColumns().get(i).getColumnName()).build());
      }
    }
    return b.setQuery(query).build();
  }

  /** The FROM tables in join order (FROM a, b becomes a join chain, as the resolver sees it). */
  static List<SqlTable> fromTables(SqlSelectStatement select) {
    List<SqlTable> tables = new ArrayList<SqlTable>();
    if (select.getTable() == null) return tables;
    for (SqlTable t = SelectResolver.joinFromTables(select.getTable(), select); t != null; t = t.getJoin() == null ? null : t.getJoin().getTable()) {
      tables.add(t);
    }
    return tables;
  }

  private static String keyOf(SqlTable table) {
    return (table.getAlias() != null ? table.getAlias() : table.getName()).toLowerCase();
  }

  private static JoinType joinTypeOf(List<SqlTable> tables, SqlTable table) {
    int i = tables.indexOf(table);
    return i <= 0 || tables.get(i - 1).getJoin() == null ? JoinType.INNER : tables.get(i - 1).getJoin().getJoinType();
  }

  /** Lower-cased column alias (or name) to the table's columns of that name. */
  private static Hashtable<String, List<ColumnInfo>> aliasMap(ColumnInfo[] schema) {
    Hashtable<String, List<ColumnInfo>> map = new Hashtable<String, List<ColumnInfo>>();
    for (ColumnInfo info : schema) {
      String name = info.getColumnAlias() != null ? info.getColumnAlias() : info.getColumnName();
      if (name == null) continue;
      List<ColumnInfo> list = map.get(name.toLowerCase());
      if (list == null) {
        list = new ArrayList<ColumnInfo>();
        map.put(name.toLowerCase(), list);
      }
      list.add(info);
    }
    return map;
  }

  /** The ON condition roots, by the joined table. */
  private static Map<String, ConditionNode> joinConditions(QueryPlanBuilder plan, EvaluatorContext options) throws Exception {
    Map<String, ConditionNode> conditions = new LinkedHashMap<String, ConditionNode>();
    for (ExpressionNode root : plan.getJoinRoots()) {
      if (root instanceof JoinCondition && ((JoinCondition) root).getJoin() != null && !root.isHaving()) {
        SqlJoin join = ((JoinCondition) root).getJoin();
        if (join.getTable() != null && !conditions.containsKey(keyOf(join.getTable()))) {
          ((ConditionNode) root).initialize(options);
          conditions.put(keyOf(join.getTable()), (ConditionNode) root);
        }
      }
    }
    return conditions;
  }

  /**
   * Binds the column references of a tree that the plan left unbound (it keeps one ON tree only)
   * to their table's cells, by table alias and column name.
   */
  @SuppressWarnings("unchecked")
  private static void bindUnbound(ConditionNode node, Map<String, Object[]> bindings) {
    if (node instanceof ColumnReference && !(node instanceof TableColumnReference && ((ColumnReference) node).getTable() != null
        && TableColumnReference.DEFAULT_ALIAS.equals(((ColumnReference) node).getTable().getAlias()))) {
      ColumnReference ref = (ColumnReference) node;
      Object[] binding = ref.getColumnIndex() >= 0 || ref.getTable() == null ? null : bindings.get(keyOf(ref.getTable()));
      List<ColumnInfo> infos = binding == null || ref.getColumnName() == null ? null
          : ((Hashtable<String, List<ColumnInfo>>) binding[1]).get(ref.getColumnName().toLowerCase());
      if (infos != null && infos.size() == 1) {
        ref.bind((Integer) binding[0] + infos.get(0).getOrdinal(), infos.get(0));
      }
    }
    if (node.getChildren() != null) {
      for (Object child : node.getChildren()) {
        if (child instanceof ConditionNode) bindUnbound((ConditionNode) child, bindings);
      }
    }
  }

  /**
   * A correlated sub-query's references to the enclosing query's tables take the enclosing row's
   * values, which its SubQueryBinding hands in with the parameters they match (by table alias and
   * column name).
   */
  private static void bindOuter(ConditionNode node, Map<String, Object[]> bindings, SubQueryBinding callback) throws Exception {
    if (callback == null || callback.getValues() == null) return;
    if (node instanceof ColumnReference && !(node instanceof SubQueryFilter)) {
      ColumnReference ref = (ColumnReference) node;
      if (ref.getColumnIndex() < 0 && ref.getTable() != null && !bindings.containsKey(keyOf(ref.getTable()))) {
        for (SubQueryParameter parameter : callback.getParameters()) {
          ColumnReference outer = parameter.getColumn();
          if (outer.getTable() != null && keyOf(outer.getTable()).equals(keyOf(ref.getTable()))
              && StringUtil.equalsIgnoreCase(outer.getColumnName(), ref.getColumnName())) {
            ref.setConstantValue(outer.getValue(callback.getValues()));
            break;
          }
        }
      }
    }
    if (node.getChildren() != null && !(node instanceof SubQueryFilter)) {
      for (Object child : node.getChildren()) {
        if (child instanceof ConditionNode) bindOuter((ConditionNode) child, bindings, callback);
      }
    }
  }

  private static boolean holds(ConditionNode condition, EvaluatorRow row) throws Exception {
    return condition == null || TriState.of(condition.getValue(row)) == TriState.TRUE;
  }

  /** Joins the tables left to right; LEFT, RIGHT and FULL joins keep unmatched rows with NULLs. */
  private static List<EvaluatorRow> join(List<SqlTable> tables, List<List<EvaluatorRow>> tableRows, List<Integer> widths,
      Map<String, ConditionNode> conditions) throws Exception {
    List<EvaluatorRow> current = new ArrayList<EvaluatorRow>();
    current.add(new EvaluatorRow());
    int leftWidth = 0;
    for (int t = 0; t < tables.size(); t++) {
      JoinType type = joinTypeOf(tables, tables.get(t));
      ConditionNode on = conditions.get(keyOf(tables.get(t)));
      boolean keepLeft = type == JoinType.LEFT || type == JoinType.FULL;
      boolean keepRight = type == JoinType.RIGHT || type == JoinType.FULL;
      List<EvaluatorRow> right = tableRows.get(t);
      boolean[] rightMatched = new boolean[right.size()];
      List<EvaluatorRow> next = new ArrayList<EvaluatorRow>();
      for (EvaluatorRow left : current) {
        boolean matched = false;
        for (int r = 0; r < right.size(); r++) {
          EvaluatorRow joined = concat(left, right.get(r));
          if (t == 0 || holds(on, joined)) {
            next.add(joined);
            matched = true;
            rightMatched[r] = true;
          }
        }
        if (!matched && keepLeft) next.add(concat(left, nulls(widths.get(t))));
      }
      if (keepRight) {
        for (int r = 0; r < right.size(); r++) {
          if (!rightMatched[r]) next.add(concat(nulls(leftWidth), right.get(r)));
        }
      }
      current = next;
      leftWidth += widths.get(t);
    }
    return current;
  }

  private static EvaluatorRow concat(EvaluatorRow left, EvaluatorRow right) {
    PartitionRow row = new PartitionRow(left.size() + right.size());
    for (int i = 0; i < left.size(); i++) row.add(left.valueAt(i));
    for (int i = 0; i < right.size(); i++) row.add(right.valueAt(i));
    return row;
  }

  private static EvaluatorRow nulls(int width) {
    EvaluatorRow row = new EvaluatorRow(width);
    for (int i = 0; i < width; i++) row.add(ConstantValues.NULL_VALUE);
    return row;
  }

  private static List<EvaluatorRow> filter(List<EvaluatorRow> rows, List<ConditionNode> conditions) throws Exception {
    if (conditions.isEmpty()) return rows;
    List<EvaluatorRow> kept = new ArrayList<EvaluatorRow>();
    for (EvaluatorRow row : rows) {
      boolean ok = true;
      for (ConditionNode c : conditions) ok &= holds(c, row);
      if (ok) kept.add(row);
    }
    return kept;
  }

  /** The aggregate and window nodes of a tree (not those nested in a sub-query). */
  private static void collect(ConditionNode node, List<AggregateContext> aggregates, List<WindowAggregateNode> windows) {
    if (node instanceof WindowAggregateNode) {
      if (!windows.contains(node)) windows.add((WindowAggregateNode) node);
    } else if (node instanceof AggregateContext) {
      if (!aggregates.contains(node)) aggregates.add((AggregateContext) node);
    }
    if (node.getChildren() != null) {
      for (Object child : node.getChildren()) {
        if (child instanceof ConditionNode) collect((ConditionNode) child, aggregates, windows);
      }
    }
  }

  /**
   * One row per group (per GROUP BY key; one group in all when there is none): the group's first
   * row, with each aggregate's running value in its cell.
   */
  private static List<EvaluatorRow> group(List<EvaluatorRow> rows, GroupOrderNode groupBy, List<AggregateContext> aggregates,
      int width) throws Exception {
    LinkedHashMap<Object, EvaluatorRow> groups = new LinkedHashMap<Object, EvaluatorRow>();
    for (EvaluatorRow row : rows) {
      Object key = groupBy == null ? Boolean.TRUE : groupBy.evaluate(row);
      EvaluatorRow group = groups.get(key);
      if (group == null) {
        group = new PartitionRow(width);
        for (int i = 0; i < row.size(); i++) group.add(row.valueAt(i));
        groups.put(key, group);
      }
      for (AggregateContext a : aggregates) {
        a.evaluateAt(group, row, a.getPosition());
      }
    }
    if (groups.isEmpty() && groupBy == null) {
      groups.put(Boolean.TRUE, new PartitionRow(width));
    }
    return new ArrayList<EvaluatorRow>(groups.values());
  }

  /** Each window column: its rows gathered and walked in its order, its value in its cell. */
  private static List<EvaluatorRow> window(List<EvaluatorRow> rows, List<WindowAggregateNode> windows, int firstCell, EvaluatorContext options)
      throws Exception {
    if (windows.isEmpty()) return rows;
    int cell = firstCell;
    List<EvaluatorRow> out = new ArrayList<EvaluatorRow>();
    for (EvaluatorRow row : rows) {
      PartitionRow copy = new PartitionRow(row.size() + 2 * windows.size());
      for (int i = 0; i < row.size(); i++) copy.add(row.valueAt(i));
      out.add(copy);
    }
    Hashtable<String, PartitionStore> partitionMap = new Hashtable<String, PartitionStore>();
    Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderMap = new Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>>();
    for (WindowAggregateNode w : windows) {
      int result = cell++;
      int argument = cell++;
      w.setPosition(result);
      w.setRowOffset(argument);
      List<ConditionNode> args = w.getArguments();
      for (EvaluatorRow row : out) {
        row.set(result, w.getAdapter().getAccumulator(row, Integer.MAX_VALUE, true));
        row.set(argument, args == null || args.isEmpty() ? TriState.TRUE : args.get(0).getValue(row));
        w.accumulate(row, Integer.MAX_VALUE, partitionMap, orderMap);
      }
      w.produceRows(options, Integer.MAX_VALUE, partitionMap, orderMap);
    }
    return out;
  }

  private static void sort(List<EvaluatorRow> rows, GroupOrderNode orderBy, EvaluatorContext options) throws Exception {
    List<SortKey> keys = new ArrayList<SortKey>();
    for (EvaluatorRow row : rows) keys.add(orderBy.isInGroupBy() ? orderBy.orderKey(row) : (SortKey) orderBy.evaluate(row));
    sort(rows, keys, options);
  }

  private static void sort(List<EvaluatorRow> rows, List<SortKey> keys, EvaluatorContext options) {
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < rows.size(); i++) order.add(i);
    order.sort((a, b) -> keys.get(a).compareWith(keys.get(b), options));
    List<EvaluatorRow> sorted = new ArrayList<EvaluatorRow>();
    for (int i : order) sorted.add(rows.get(i));
    rows.clear();
    rows.addAll(sorted);
  }

  private static List<Object[]> distinct(List<Object[]> rows) {
    LinkedHashSet<List<EvaluatorValue>> seen = new LinkedHashSet<List<EvaluatorValue>>();
    List<Object[]> out = new ArrayList<Object[]>();
    for (Object[] row : rows) {
      List<EvaluatorValue> key = new ArrayList<EvaluatorValue>();
      for (Object v : row) key.add(new PlainEvaluatorValue(v));
      if (seen.add(key)) out.add(row);
    }
    return out;
  }

  // ---- IResultSet ----

  @Override
  public boolean previous() {
    if (position <= 0) {
      position = BEFORE_FIRST;
      return false;
    }
    position--;
    return true;
  }

  @Override
  public boolean next() {
    if (position + 1 >= rows.size()) {
      position = rows.size();
      return false;
    }
    position++;
    return true;
  }

  @Override
  public boolean absolute(int row) {
    if (row < 0) {
      position = BEFORE_FIRST;
      return false;
    }
    position = Math.min(row, rows.size());
    return position < rows.size();
  }

  @Override
  public void close() {
    rows.clear();
    position = BEFORE_FIRST;
  }

  @Override
  public ColumnInfo[] getMetadata() {
    return metadata;
  }

  @Override
  public Object getValue(int column) {
    return rows.get(position)[column];
  }

  @Override
  public Object getValue(int column, int expectedType) throws Exception {
    Object value = getValue(column);
    return value == null ? null : LocaleTypeConverter.DEFAULT.convertToObject(value, expectedType, metadata[column].getScale());
  }

  @Override
  public int getColumnCount() {
    return metadata.length;
  }

  @Override
  public int getRowsAffected() {
    return -1;
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {
  }
}

package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.ISqlCloneable;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Per-statement pushdown analysis. Unsupported operations are grouped by OperationRank, and the
 * lowest rank present sets pushdownRank, which decides what may still be pushed down.
 */
public class QueryPushdownAnalyzer
{
  private final QueryTracer        tracer;
  private EngineConnectionContext         settings;
  private PushdownPlannerContext                 helper;
  private ExecOptions                options;
  private SqlStatement               statement;
  private Hashtable<Object, Object>      executionTips;
  private Hashtable<OperationRank, List<Object>> unsupportedOperations;
  private boolean                    hasUnsupported;
  private OperationRank              pushdownRank = OperationRank.Full;
  private Hashtable<String, LinkedAliases> linkedAliases;
  private ResultInfo                 resultInfo   = ResultInfo.None;
  private boolean                    orderByPartial;
  private HashSet<String>            aliasTables;
  private Hashtable<String, String>  aliasPairs;
  private JoinLimitOptions           joinOptions;

  private static final String        TABLE_MARKER = "&&&";

  /**
   * Starts with an empty unsupported map and pushdownRank Full until applyResult runs.
   */
  public QueryPushdownAnalyzer(SqlStatement statement, EngineConnectionContext settings, ExecOptions options, QueryTracer tracer)
  {
    unsupportedOperations = new Hashtable<>();
    this.statement = statement;
    this.helper = new PushdownPlannerContext(settings, tracer);
    this.options = options;
    this.settings = settings;
    this.tracer = tracer;
  }

  /**
   * The steps run in a fixed order. Ranks are assigned first, then reclassified, then constants
   * are moved and ORDER BY is checked. updateMinRank must come after every addUnsupported so that
   * pushdownRank sees the final set of keys.
   */
  void applyResult(IQueryEvaluationResult result, boolean whereLocked) throws Exception
  {
    unsupportedOperations = result.getUnsupportedOperations();
    List expressions = result.getUnsupportedElements();
    resultInfo = result.getResultInfo();
    executionTips = result.getExecutionTips();
    hasUnsupported = unsupportedOperations != null;
    // No unsupported map was given. With None, or with Partial and no elements, WHERE is locked.
    // Otherwise an empty Offset list is registered, which keeps Offset as a key.
    if (!hasUnsupported)
    {
      unsupportedOperations = new Hashtable<>();
      if (resultInfo == ResultInfo.None || (resultInfo == ResultInfo.Partial && expressions == null))
        whereLocked = true;
      else
        unsupportedOperations.put(OperationRank.Offset, new ArrayList<>());
    }

    // The placeholder makes Where a key, so pushdownRank can be no higher than Where.
    if (whereLocked)
      if (!unsupportedOperations.containsKey(OperationRank.Where))
      {
        List list = new ArrayList();
        list.add(PushdownEvaluator.placeholder);
        unsupportedOperations.put(OperationRank.Where, list);
      }
    assignRanks(expressions);
    // An item is added to a lower rank but stays in its original list.
    if (hasUnsupported)
    {
      reclassify(OperationRank.SelectListItem);
      reclassify(OperationRank.Having);
    }
    // Constant select items go to NoTableSelectListItem. Every other item stays under
    // SelectListItem.
    moveConstantSelectItems(statement.getColumns());
    checkOrderBy();
    updateMinRank();
    registerTables();
  }

  /**
   * A null list adds nothing.
   */
  private void assignRanks(List expressions)
  {
    if (expressions == null)
      return;
    for (Object op : expressions)
    {
      OperationRank rank = rankOf(op);
      addUnsupported(op, rank);
    }
  }

  private void moveConstantSelectItems(SqlCollection<SqlColumn> columns)
  {
    List items = unsupportedOperations.get(OperationRank.SelectListItem);
    if (items != null)
    {
      List unsupported = new ArrayList();
      for (Object computed : items)
        if ((computed instanceof SqlConstantColumn))
          addUnsupported(computed, OperationRank.NoTableSelectListItem);
        else
          unsupported.add(computed);
      unsupportedOperations.put(OperationRank.SelectListItem, unsupported);
    }
  }

  /**
   * Walks ORDER BY in order. The first item that is, or contains, an unsupported entry ends the
   * pushable prefix, and it and every later item are added to the OrderBy rank. Example: ORDER BY
   * a, f(b), c with f(b) unsupported gives forPushdown 1 and orderByPartial true.
   */
  private void checkOrderBy()
  {
    if (!(this.statement instanceof SqlSelectStatement))
      return;
    SqlSelectStatement select = (SqlSelectStatement)this.statement;
    SqlCollection orderBy = select.getOrderBy();
    if (orderBy == null || orderBy.size() == 0)
      return;
    List unsupported = getOperations(OperationRank.OrderBy);
    if (unsupported == null || unsupported.size() == 0)
      return;
    int forPushdown = 0;
    int ok = 1;

    for (Iterator orderIterator = orderBy.iterator(); orderIterator.hasNext(); )
    {
      Object item = orderIterator.next();
      SqlOrderSpec spec = (SqlOrderSpec)item;
      if (ok != 0)
      {
        forPushdown++;
        SqlExpression expr = spec.getExpr();

        for (Iterator unsupportedIterator = unsupported.iterator(); unsupportedIterator.hasNext(); ) { Object computed = unsupportedIterator.next();

          if (spec != computed && expr != computed && findNesting(expr, computed) == NestingLevel.NotNested)
            continue;
          ok = 0;
          // If the spec itself is already listed, it is not added twice.
          if (spec != computed)
            addUnsupported(spec, OperationRank.OrderBy);
          forPushdown--;

          // The break is required. addUnsupported appends to the same list this loop iterates.
          break; }
      }
      else
        addUnsupported(spec, OperationRank.OrderBy);
    }
    this.orderByPartial = forPushdown > 0;
  }

  /**
   * Creates the list the first time a rank is used. Duplicates are kept.
   */
  public void addUnsupported(Object item, OperationRank rank)
  {
    List list = getOperations(rank);
    if (list == null)
    {
      list = new ArrayList();
      unsupportedOperations.put(rank, list);
    }
    list.add(item);
  }

  /**
   * Keeps the lowest rank among the keys, despite the name max. pushdownRank only ever decreases,
   * and an empty map leaves it at Full.
   */
  private void updateMinRank()
  {
    OperationRank max = OperationRank.Full;
    for (OperationRank rank : unsupportedOperations.keySet())
      if (max.compareTo(rank) > 0)
        max = rank;
    if (pushdownRank.compareTo(max) > 0)
      pushdownRank = max;
  }

  /**
   * Null counts as empty and case is ignored. Example: ("A", null) gives "a#".
   */
  private static String pairKey(String a, String b)
  {
    if (a == null)
      a = "";
    if (b == null)
      b = "";
    return a.toLowerCase() + "#" + b.toLowerCase();
  }

  /**
   * Only SqlTable tips holding a LinkedAliases with both aliases non-empty are registered. Each one
   * gets its alias link, a result entry under key "", and a marker entry under "&&&".
   */
  private void registerTables()
  {
    if (this.executionTips == null)
      return;
    for (Object key : this.executionTips.keySet())
      if ((key instanceof SqlTable))
      {
        SqlTable table = (SqlTable)key;
        Object info = this.executionTips.get(table);
        if ((info instanceof LinkedAliases))
        {
          LinkedAliases result = (LinkedAliases)info;
          if ((StringUtil.isEmpty(result.getLeftAlias())) || (StringUtil.isEmpty(result.getRightAlias())))
            continue;
          linkAliases(table, result.getLeftAlias(), result.getRightAlias());
          result.setTable(table);
          if (this.linkedAliases == null)
            this.linkedAliases = new Hashtable();
          this.linkedAliases.put(tableKey(table, ""), result);
          if (this.aliasTables == null)
            this.aliasTables = new HashSet();
          this.aliasTables.add(tableKey(table, TABLE_MARKER));
        }
      }
  }

  /**
   * Checks run in a fixed order and the first match wins. An item found in WHERE ranks Where even
   * if it also appears in the select list. An Aggregated nesting maps to Grouping, and an item
   * that matches nothing ranks None.
   */
  private OperationRank rankOf(Object item)
  {
    if (item == PushdownEvaluator.placeholder)
      return OperationRank.Where;
    if (item == PushdownEvaluator.lock)
      return OperationRank.Grouping;
    NestingLevel state = findNesting(this.statement.getCriteria(), item);
    if (state != NestingLevel.NotNested)
      return OperationRank.Where;
    if ((this.statement instanceof SqlSelectStatement))
    {
      state = findNesting(((SqlSelectStatement)this.statement).getHavingClause(), item);
      if (state != NestingLevel.NotNested)
      {
        return state == NestingLevel.Nested ? OperationRank.Having : OperationRank.Grouping;
      }
    }

    if (((item instanceof SqlSubQueryExpression)) || ((item instanceof SqlConditionExists)) || ((item instanceof SqlConditionInSelect)))
    {
      return OperationRank.SubSelect;
    }
    if ((item instanceof SqlJoin))
      return OperationRank.Join;

    SqlTable table;
    // Follows the join chain. Each step moves to the next join of the table just joined.
    for (SqlJoin join = this.statement.getTable() == null ? null : this.statement.getTable().getJoin(); join != null; join = table.getJoin())
    {
      table = join.getTable();
      if (findNesting(join.getCondition(), item) != NestingLevel.NotNested)
        return OperationRank.Join;
    }
    // Operation expressions not found in WHERE, HAVING or a join condition rank None before the
    // select list is searched.
    if ((item instanceof SqlOperationExpression))
    {
      return OperationRank.None;
    }
    if ((item instanceof SqlExpression))
      for (SqlExpression column : this.statement.getColumns())
      {
        state = findNesting(column, item);
        if (state != NestingLevel.NotNested)
        {
          return state == NestingLevel.Nested ? OperationRank.SelectListItem : OperationRank.Grouping;
        }
      }

    if ((item instanceof SqlOrderSpec))
      return OperationRank.OrderBy;
    if ((this.statement instanceof SqlSelectStatement))
    {
      if (((SqlSelectStatement)this.statement).getLimitExpr() == item)
        return OperationRank.Limit;
      if (((SqlSelectStatement)this.statement).getOffsetExpr() == item)
      {
        return OperationRank.Offset;
      }
      state = findInOrderBy(((SqlSelectStatement)this.statement).getOrderBy(), item);
      if (state != NestingLevel.NotNested)
        return state == NestingLevel.Nested ? OperationRank.OrderBy : OperationRank.Grouping;
      SqlCollection grouping = ((SqlSelectStatement)this.statement).getGroupBy();
      if (grouping != null)
        for (SqlExpression resultNested : (SqlCollection<SqlExpression>)grouping)
          if (findNesting(resultNested, item) != NestingLevel.NotNested) {
            return OperationRank.Grouping;
          }
    }
    if ((this.statement instanceof SqlSelectUnionStatement))
    {
      if (((SqlSelectUnionStatement)this.statement).getLimitExpr() == item)
        return OperationRank.Limit;
      if (((SqlSelectUnionStatement)this.statement).getOffsetExpr() == item)
      {
        return OperationRank.Offset;
      }
      state = findInOrderBy(((SqlSelectUnionStatement)this.statement).getOrderBy(), item);
      if (state != NestingLevel.NotNested)
        return state == NestingLevel.Nested ? OperationRank.OrderBy : OperationRank.Grouping;
    }
    return OperationRank.None;
  }

  /**
   * Items are re-ranked and added only where the new rank is lower than from.
   */
  private void reclassify(OperationRank from)
  {
    List list = unsupportedOperations.get(from);
    if (list == null)
      return;
    for (Object item : list)
    {
      OperationRank rank = rankOf(item);
      if (from.compareTo(rank) > 0)
        addUnsupported(item, rank);
    }
  }

  private NestingLevel findInOrderBy(SqlCollection orderBy, Object element)
  {
    if (orderBy != null)
      for (Iterator orderIterator = orderBy.iterator(); orderIterator.hasNext(); ) { Object column = orderIterator.next();
        SqlOrderSpec spec = (SqlOrderSpec)column;
        NestingLevel state = findNesting(spec.getExpr(), element);
        if (state != NestingLevel.NotNested) {
          return state;
        }
      }
    return NestingLevel.NotNested;
  }

  private MockQueryExecutor runResolver(ResolverFactory resolver, ExtendedDataAccess resultSource) throws Exception
  {
    MockQueryExecutor rs = resolver.create(resultSource);
    return rs;
  }

  private void release(MockQueryExecutor result)
  {
  }

  /**
   * A rank lower than pushdownRank is Allowed and a higher one is Forbidden. An equal rank is
   * AllowedPartially only when its list is non-empty and it is neither Limit nor Offset.
   */
  private PushdownStatus getRankStatus(OperationRank rank)
  {
    if (this.pushdownRank.compareTo(rank) == 0)
    {
      List list = getOperations(rank);
      if (list == null)
        return PushdownStatus.Forbidden;
      if ((list.size() > 0) && (rank != OperationRank.Limit) && (rank != OperationRank.Offset))
        return PushdownStatus.AllowedPartially;
      return PushdownStatus.Forbidden;
    }if (this.pushdownRank.compareTo(rank) > 0)
      return PushdownStatus.Allowed;
    return PushdownStatus.Forbidden;
  }

  /**
   * Applies only to Limit and Offset. Past the rank test, the rank needs no entries of its own and
   * pushdownRank must be exactly Where. Every Where entry must then be a subquery expression, or
   * an expression list that is the right side of a criteria tip holding a SubquerySource. The
   * placeholder alone yields false.
   */
  private boolean isLimitPushable(OperationRank rank)
  {
    if ((rank != OperationRank.Offset) && (rank != OperationRank.Limit))
      return false;
    if (this.pushdownRank.compareTo(rank) > 0)
      return true;
    List list = getOperations(rank);
    if ((list != null) && (list.size() > 0))
      return false;
    if (this.pushdownRank.compareTo(OperationRank.Where) != 0)
      return false;
    list = getOperations(OperationRank.Where);
    if ((list == null) || (list.size() == 0))
      return false;
    for (Iterator whereIterator = list.iterator(); whereIterator.hasNext(); ) { Object item = whereIterator.next();
      if ((item instanceof SqlSubQueryExpression))
        continue;
      if (!(item instanceof SqlExpressionList))
        return false;
      if (this.executionTips == null)
        return false;
      boolean found = false;
      for (Object key : this.executionTips.keySet())
        if (((key instanceof SqlCriteria)) && ((this.executionTips.get(key) instanceof SubquerySource)) && (((SqlCriteria)key).getRight() == item))
        {
          found = true;
          break;
        }
      if (!found)
        return false;
    }
    return true;
  }

  /**
   * The key is lowercased. Example: a table aliased "T1" with "&&&" gives "&&&##t1".
   */
  private String tableKey(SqlTable table, String alias)
  {
    return (alias + "##" + table.getAlias()).toLowerCase();
  }

  /**
   * Stored in both directions. Equal aliases are not stored.
   */
  private void linkAliases(SqlTable table, String left, String right)
  {
    if (StringUtil.isEqual(left, right))
      return;
    String lKey = tableKey(table, left);
    String rKey = tableKey(table, right);
    if (this.aliasPairs == null)
      this.aliasPairs = new Hashtable();
    this.aliasPairs.put(lKey, rKey);
    this.aliasPairs.put(rKey, lKey);
  }

  public boolean hasTableAlias(SqlTable table)
  {
    if ((this.aliasTables != null) && (this.aliasTables.contains(tableKey(table, TABLE_MARKER))))
      return true;
    return this.options.isAllTablesAllowed();
  }

  /**
   * Equal aliases count as linked only once some pair has been stored. Other pairs also need the
   * table's marker entry.
   */
  public boolean isAliasLinked(SqlTable table, String left, String right)
  {
    if (this.aliasPairs == null)
      return false;
    if (StringUtil.isEqual(left, right))
      return true;

    if (this.aliasTables == null)
      return false;
    if (!this.aliasTables.contains(tableKey(table, TABLE_MARKER)))
      return false;

    String lKey = tableKey(table, left);
    String rKey = tableKey(table, right);
    return ((this.aliasPairs.containsKey(lKey)) && (StringUtil.isEqual(this.aliasPairs.get(lKey), rKey))) || ((this.aliasPairs.containsKey(rKey)) && (StringUtil.isEqual(this.aliasPairs.get(rKey), lKey)));
  }

  /**
   * Matches by identity, not equals(). The result is Aggregated when the item is, or sits under, a
   * formula column with a reserved name. Only conditions, criteria, NOT, subqueries (their query
   * directly), formula parameters and operation operands are descended. A null expression gives
   * NotNested.
   */
  public static NestingLevel findNesting(SqlExpression expression, Object item)
  {
    if (expression == null)
      return NestingLevel.NotNested;
    if (item == expression)
      if (((expression instanceof SqlFormulaColumn)) && (SelectResolver.isReservedName(((SqlFormulaColumn)expression).getColumnName())))
        return NestingLevel.Aggregated;
      else
        return NestingLevel.Nested;
    if ((expression instanceof SqlCondition))
    {
      SqlCondition condition = (SqlCondition)expression;
      NestingLevel state = findNesting(condition.getLeft(), item);
      if (state != NestingLevel.NotNested)
        return state;
      return findNesting(condition.getRight(), item);
    }if ((expression instanceof SqlCriteria))
    {
      SqlCriteria criteria = (SqlCriteria)expression;
      NestingLevel state = findNesting(criteria.getLeft(), item);
      if (state != NestingLevel.NotNested)
        return state;
      return findNesting(criteria.getRight(), item);
    }if ((expression instanceof SqlConditionNot))
    {
      SqlConditionNot not = (SqlConditionNot)expression;
      return findNesting(not.getCondition(), item);
    }if (((expression instanceof SqlSubQueryExpression)) && (((SqlSubQueryExpression)expression).getQuery() == item))
      return NestingLevel.Nested;
    if ((expression instanceof SqlFormulaColumn))
    {
      SqlFormulaColumn column = (SqlFormulaColumn)expression;
      boolean aggregated = SelectResolver.isReservedName(column.getColumnName());
      for (SqlExpression arg : column.getParameters())
      {
        NestingLevel state = findNesting(arg, item);
        if (state != NestingLevel.NotNested)
          return aggregated ? NestingLevel.Aggregated : state;
      }
    }
    else if ((expression instanceof SqlOperationExpression))
    {
      SqlOperationExpression operation = (SqlOperationExpression)expression;
      NestingLevel state = findNesting(operation.getLeft(), item);
      if (state != NestingLevel.NotNested)
        return state;
      state = findNesting(operation.getRight(), item);
      if (state != NestingLevel.NotNested)
        return state;
    }
    return NestingLevel.NotNested;
  }

  public boolean hasUnsupportedOperations()
  {
    return this.hasUnsupported;
  }

  /**
   * Without an unsupported map, LIMIT is pushed only for Partial result info, with no Limit
   * entries and an offset of 0 or less.
   */
  public boolean canPushLimit(int offset)
  {
    if (!this.hasUnsupported)
    {
      List list = getOperations(OperationRank.Limit);
      return ((list == null) || (list.size() == 0)) && ((this.resultInfo == ResultInfo.Partial) && (offset <= 0));
    }
    return isLimitPushable(OperationRank.Limit);
  }

  public boolean canPushOffset() {
    if (!this.hasUnsupported)
    {
      return false;
    }

    return isLimitPushable(OperationRank.Offset);
  }

  /**
   * The checks go in order: the setting, then rank status, then result info, WHERE status and the
   * blocking ranks. A partial ORDER BY is allowed only on the initial run.
   */
  public boolean canPushOrderBy(boolean initialRun)
  {
    if (this.settings.getBooleanSetting("DisablePushingOrderBy", false))
      return false;
    if (getRankStatus(OperationRank.OrderBy) == PushdownStatus.Allowed)
      return true;
    if (this.resultInfo == ResultInfo.None)
      return false;
    if (getRankStatus(OperationRank.Where) == PushdownStatus.Forbidden)
      return false;
    List list = getOperations(OperationRank.OrderBy);
    if ((list != null) && (list.size() > 0) && ((!initialRun) || (!this.orderByPartial)))
      return false;
    list = getOperations(OperationRank.Grouping);
    if ((list != null) && (list.size() > 0))
      return false;
    list = getOperations(OperationRank.Having);
    if ((list != null) && (list.size() > 0))
      return false;
    list = getOperations(OperationRank.Join);
    if ((list != null) && (list.size() > 0))
      return false;
    if ((initialRun) && (this.orderByPartial) && 
      (this.statement.isJoinQuery()) && 
      ((!this.statement.getTable().isNestedJoinTable()) || (this.statement.getTable().hasJoin()) || (!this.statement.getTable().getAlias().startsWith("mj1234567890"))))
    {
      return false;
    }

    // With an unsupported map, reaching here means pushable. Without one, only a single-table
    // select with ORDER BY and a pending Limit or Offset entry qualifies.
    if (this.hasUnsupported)
      return true;
    if (!(this.statement instanceof SqlSelectStatement))
      return false;
    SqlSelectStatement select = (SqlSelectStatement)this.statement;
    if (select.isJoinQuery())
      return false;
    if (select.getHavingClause() != null)
      return false;
    SqlCollection gby = select.getGroupBy();
    if ((gby != null) && (gby.size() > 0))
      return false;
    SqlCollection orderBy = select.getOrderBy();
    if ((orderBy == null) || (orderBy.size() == 0))
      return false;
    if (select.getLimitExpr() != null)
    {
      list = getOperations(OperationRank.Limit);
      if ((list != null) && (list.size() > 0))
        return true;
    }
    if (select.getOffsetExpr() != null)
    {
      list = getOperations(OperationRank.Offset);
      if ((list != null) && (list.size() > 0))
        return true;
    }
    return false;
  }

  public boolean canPushWhere()
  {
    return getRankStatus(OperationRank.Where) != PushdownStatus.Forbidden;
  }

  /**
   * Returns null when the rank is absent, which differs from an empty list. Callers test both.
   */
  public List<Object> getOperations(OperationRank kind)
  {
    if (this.unsupportedOperations.containsKey(kind))
      return this.unsupportedOperations.get(kind);
    return null;
  }

  public ResultInfo getResultInfo()
  {
    return this.resultInfo;
  }

  public SqlStatement getStatement()
  {
    return this.statement;
  }

  public OperationRank getMinRank()
  {
    return this.pushdownRank;
  }

  /**
   * Resolvers are tried in a fixed order and the first non-null executor answers. release runs on
   * every exit.
   */
  public IResultSet fetchResult(DataStore store, int columnCount, ExtendedDataAccess source, EngineConnectionContext settings)
    throws Exception
  {
    MockQueryExecutor rs = null;
    try
    {
      IFunctionResolver resolver = settings.getFunctionResolver(store.getQuery().getQuery().getSelect());
      rs = runResolver(new FunctionResolverStep(new NestedAggregateRewriter(this), store, resolver), source);
      if (rs != null)
        return rs.execute(columnCount);
      rs = runResolver(new InSubqueryResolver(store, resolver), source);
      if (rs != null)
        return rs.execute(columnCount);
      rs = runResolver(new JoinResolver(store, resolver), source);
      if (rs != null)
        return rs.execute(columnCount);
      rs = runResolver(new GroupingResolver(store, resolver), source);
      if (rs != null)
        return rs.execute(columnCount);
      rs = runResolver(new SubQueryResolver(store, resolver), source);
      if (rs != null)
        return rs.execute(columnCount);
      if (this.hasUnsupported)
      {
        SqlStatement statement = store.getQuery().getQuery().getStatement();
        if ((statement instanceof SelectStatementMarker))
        {
          ResolverFactory selectResolver;
          if ((statement instanceof TableRowsStatement))
          {
            selectResolver = new TableRowsSliceResolver(store, resolver, 
              this);
          }
          else
          {
            selectResolver = new SelectSliceResolver(store, resolver, this);
          }
          rs = runResolver(selectResolver, source);
          if (rs != null)
            return rs.execute(columnCount);
        }
      }
      // The fallback also runs when only constant select items remain.
      if ((this.hasUnsupported) || (this.pushdownRank == OperationRank.NoTableSelectListItem))
      {
        PushdownStrategy strategy = PushdownStrategy.forNode(this);
        rs = runResolver(new FunctionResolverStep(strategy, store, resolver), source);
        if (rs == null)
          return null;
        return rs.execute(columnCount);
      }
      return null;
    }
    finally
    {
      release(rs);
    }
  }

  public Object getExecutionTip(ISqlCloneable execution) {
    if ((this.executionTips != null) && (this.executionTips.containsKey(execution)))
      return this.executionTips.get(execution);
    return null;
  }

  public LinkedAliases getLinkedAliases(SqlTable table) {
    if (this.linkedAliases == null)
      return null;
    String key = tableKey(table, "");
    if (this.linkedAliases.containsKey(key))
      return this.linkedAliases.get(key);
    return null;
  }

  /**
   * Returns a new list on each call, or null if nothing was registered.
   */
  public List<LinkedAliases> getAllLinkedAliases() {
    return this.linkedAliases == null ? null : new ArrayList(this.linkedAliases.values());
  }

  public PushdownPlannerContext getHelper()
  {
    return this.helper;
  }

  /**
   * The join row limiting the planner applies; off until a setting turns it on.
   */
  public JoinLimitOptions getJoinOptions()
  {
    if (this.joinOptions == null)
      this.joinOptions = new JoinLimitOptions();
    return this.joinOptions;
  }

  public ExecOptions getExecOptions()
  {
    return this.options;
  }

  public EngineConnectionContext getSettings()
  {
    return this.settings;
  }

  public QueryTracer getTracer()
  {
    return this.tracer;
  }

  public static enum PushdownStatus
  {
    Forbidden, 

    AllowedPartially, 

    Allowed
  }

  public static enum NestingLevel {
    NotNested, 

    Nested, 

    Aggregated
  }
}

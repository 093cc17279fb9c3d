/*
 * Evaluates one binary SQL comparison inside a condition tree and, for query pushdown, turns it
 * into SQL filter text. The constructor picks a ComparisonEvaluator from the operator, bind hands
 * the operands and context to that evaluator, and combine then sends every pair of operand values
 * to it. buildCondition is the pushdown path: an uncorrelated IN sub-query or a literal IN list
 * becomes batched IN or equality clauses; any other comparison is rendered as SQL, possibly with
 * sub-query values inlined and columns remapped. When table stats exist, it also attaches a
 * ColumnRange that propagates a constant bound to the column. The evaluators share a base that
 * gives UNKNOWN when a side is NULL, unless a subclass overrides isNullEither, and otherwise
 * delegates to compare.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.OperationRank;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A comparison node whose evaluator is fixed at construction; the join and outer flag only affect
 * join detection and whether bind may preset the result.
 */
public class ComparisonCriteria extends JoinConditionNode
  implements ConditionHolder
{
  /**
   * Single backslash, passed to LikeEvaluator for every LIKE; it is also the character escapeRegex
   * inserts, so toRegex's escape handling acts on both.
   */
  private static final String DEFAULT_ESCAPE = "\\";
  /**
   * Regex metacharacters that escapeRegex prefixes with a backslash so they match literally; % and
   * _ are not in the set, so they survive for the wildcard step.
   */
  private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");
  private final ComparisonType comparisonType;
  private final ComparisonEvaluator evaluator;
  private final SqlJoin join;
  private final boolean outer;
  /**
   * True for operators whose criteria buildCondition may rewrite through substituteConstants and
   * remapColumns; IS, IS NOT, sub-query IN and the NullEvaluator fallback leave it false.
   */
  private boolean simpleEvaluator = false;

  public ComparisonCriteria(SqlCriteria criteria, ConditionHolder parent, SqlJoin join, boolean outer)
  {
    // super stores the criteria first, which isSubqueryIn reads through getCondition.
    super(criteria.getOperatorAsString(), parent, criteria);
    this.comparisonType = criteria.getOperator();
    this.join = join;
    this.outer = outer;
    ComparisonType type;
    // Needs comparisonType assigned just above; the sub-query case wins over the operator mapping
    // below.
    if (isSubqueryIn())
    {
      this.evaluator = new DistinctSubqueryEvaluator(getComparisonType());
    }
    else
    {
      type = this.comparisonType;
      if (type.equals(ComparisonType.EQUAL))
      {
        this.evaluator = new EqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.CONTAINS))
      {
        this.evaluator = new ContainsEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.BIGGER))
      {
        this.evaluator = new GreaterThanEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.BIGGER_EQUAL))
      {
        this.evaluator = new GreaterEqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.SMALLER))
      {
        this.evaluator = new LessThanEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.SMALLER_EQUAL))
      {
        this.evaluator = new LessEqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.NOT_EQUAL))
      {
        this.evaluator = new NotEqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.IS))
      {
        this.evaluator = new IsEvaluator();
      }
      else if (type.equals(ComparisonType.IS_NOT))
      {
        this.evaluator = new IsNotEvaluator();
      }
      else if (type.equals(ComparisonType.LIKE))
      {
        this.evaluator = new LikeEvaluator(DEFAULT_ESCAPE);
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.IN))
      {
        this.evaluator = new InEvaluator(false);
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.NOT_IN))
      {
        this.evaluator = new NotInEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.FALSE))
      {
        this.evaluator = new FalseEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.DISTINCT_FROM))
      {
        this.evaluator = new DistinctFromEvaluator();
        this.simpleEvaluator = true;
      }
      else if (type.equals(ComparisonType.NOT_DISTINCT_FROM))
      {
        this.evaluator = new NotDistinctEvaluator();
        this.simpleEvaluator = true;
      }
      else
      {
        // Any other operator gets an evaluator whose compare always yields UNKNOWN.
        this.evaluator = new NullEvaluator();
      }
    }
  }

  public boolean isSimpleEvaluator()
  {
    return this.simpleEvaluator;
  }

  @Override
  public SqlJoin getJoin()
  {
    return this.join;
  }

  public ComparisonType getComparisonType()
  {
    return this.comparisonType;
  }

  /**
   * Only IN, NOT DISTINCT FROM and DISTINCT FROM with a sub-query on the right count; NOT IN with
   * a sub-query keeps NotInEvaluator.
   */
  public boolean isSubqueryIn()
  {
    return ((this.comparisonType.equals(ComparisonType.IN)) || (this.comparisonType.equals(ComparisonType.NOT_DISTINCT_FROM)) || (this.comparisonType.equals(ComparisonType.DISTINCT_FROM))) && (((getCondition() instanceof SqlCriteria)) && (((SqlCriteria)getCondition()).getRight() instanceof SqlSubQueryExpression));
  }

  public boolean isIn()
  {
    return this.comparisonType == ComparisonType.IN;
  }

  public boolean isIs()
  {
    return this.comparisonType == ComparisonType.IS;
  }

  public boolean isFalse()
  {
    return this.comparisonType == ComparisonType.FALSE;
  }

  @Override
  public void bind(EvaluatorContext context)
    throws Exception
  {
    super.bind(context);
    // init stores the context, runs the evaluator's prepare and records which operands are
    // constant, so it must run before any combine call.
    this.evaluator.init(context, leftOperand(), rightOperand());
    // A deferred operand without a join or outer-join need makes the comparison pass as TRUE for
    // now, so it does not filter rows at this stage.
    boolean deferred = ((leftOperand().isDeferred()) || (rightOperand().isDeferred())) && (!hasJoin()) && (!needsOuterJoin());
    if (deferred)
      setResult(TriState.TRUE);
  }

  @Override
  public boolean isBoolean()
  {
    return true;
  }

  @Override
  public void reset()
    throws Exception
  {
    // Every operand is reset before the node's own state so the next evaluation starts from fresh
    // operand values.
    Iterator iterator = getOperands().iterator();
    while (iterator.hasNext())
    {
      ConditionNode operand = (ConditionNode)iterator.next();
      operand.reset();
    }
    super.reset();
  }

  @Override
  public boolean needsOuterJoin()
  {
    // The outer flag from the constructor forces an outer join even when the parent reports none.
    return (super.needsOuterJoin()) || (this.outer);
  }

  @Override
  public boolean hasJoin()
  {
    return (this.join != null) || (super.hasJoin());
  }

  @Override
  public String getJoinAlias()
  {
    // Null when there is no join or the join has no table.
    return this.join == null ? null : this.join.getTable() == null ? null : this.join.getTable().getAlias();
  }

  /**
   * Returns the filter for one table: sub-query and IN-list lookups come first and may return
   * early; every other case falls through to the generic criteria render at the end. keepValues is
   * passed to takeKeyValues and toInClause.
   */
  PushdownFilter buildCondition(QueryPushdownAnalyzer analyzer, boolean pushable, SqlTable table, ColumnMapping mapping, ValueSet values, EvaluatorContext context, boolean keepValues, HashSet<SqlTable> nullSideTables)
    throws Exception
  {
    // For IS, when a table set is supplied and does not contain this table, pushable is
    // cleared and the rest of the method takes the not-pushable paths.
    if ((pushable) && (isIs()) && (nullSideTables != null) && (!nullSideTables.contains(table)))
      pushable = false;
    // A non-null value here is returned unchanged by resolveResult. It starts as TRUE whenever
    // pushable is false.
    Boolean resultHint = pushable ? null : Boolean.valueOf(true);
    // A correlated sub-query has no one set of values: the engine runs it for each row
    if (isSubqueryIn() && !((SubQueryFilter)rightOperand()).isCorrelated())
    {
      ConditionNode left = leftOperand();
      ConditionNode right = rightOperand();
      if (((right instanceof InSubQueryFilter)) && ((left instanceof ColumnReference)))
      {
        // Only a column of this same table, matched by alias, can carry the sub-query keys.
        if (StringUtil.isEqual(((ColumnReference)left).getTable().getAlias(), table.getAlias()))
        {
          // Unsupported operations on a pushable filter make the node pass as TRUE and drop to the
          // generic path.
          if ((pushable) && (analyzer.hasUnsupportedOperations()))
          {
            setResult(TriState.TRUE);
          }
          else
          {
            // A range comparison anywhere in the WHERE operations skips the IN pushdown; the
            // generic path at the end is used instead.
            if (!isRangeOperator(analyzer.getOperations(OperationRank.Where)))
            {
              boolean pushed = true;
              Boolean inResult = null;
              SqlExpression leftExpression = ((SqlCriteria)getCondition()).getLeft();
              SqlExpression[] keyExpressions = { leftExpression };
              String inClause = null;
              // A supported LookupResult tip gives batched clauses; without one, the sub-query's
              // values are rendered as a single IN clause.
              Object tip = analyzer.getExecutionTip(getCondition());
              if (((tip instanceof LookupResult)) && (((LookupResult)tip).isSupported()))
              {
                ((InSubQueryFilter)right).disableFetch();
                // Fetching stays disabled only while key values are taken; the finally block
                // re-enables it even when batching throws.
                try
                {
                  List keyValues = ((InSubQueryFilter)right).takeKeyValues(keepValues);
                  PushdownFilter filter = buildBatchCondition((LookupResult)tip, keyExpressions, keyValues, pushed, inResult);
                  // A null filter here means no key values, and inClause is still null, so the IN
                  // (NULL) branch below handles it.
                  if (filter != null)
                    return filter;
                }
                finally
                {
                  ((InSubQueryFilter)right).enableFetch();
                }
              }
              else
              {
                inClause = ((InSubQueryFilter)right).toInClause(keepValues);
              }
              if (inClause == null)
              {
                // With no values the filter becomes col IN (NULL), which matches no row, and the
                // result is already known to be false.
                inResult = Boolean.valueOf(false);
                inClause = "IN (NULL)";
              }
              StringBuilder builder = new StringBuilder();
              builder.append(SqlBuilder.createBuilder().buildExpr(leftExpression));
              builder.append(" ").append(inClause);
              // pushed is true on every path here.
              return new PushdownFilter(pushed, builder.toString(), inResult, null);
            }
          }
        }
      }
      else if (((right instanceof MultiColumnInSubQueryFilter)) && ((left instanceof ExpressionOperand)) && readsOnly((BaseNode)left, table))
      {
        if ((pushable) && (analyzer.hasUnsupportedOperations()))
        {
          setResult(TriState.TRUE);
        }
        else
        {
          if (!isRangeOperator(analyzer.getOperations(OperationRank.Where)))
          {
            // Forced true so the batched clauses are marked as pushed even if the caller passed
            // false.
            pushable = true;
            Boolean inResult = null;
            SqlExpression[] keyExpressions = ((ExpressionOperand)left).toExpressions(ExecModel.tracerFor(context.getStatement()));
            if (keyExpressions != null)
            {
              ((InSubQueryFilter)right).disableFetch();
              try
              {
                List keyValues = ((InSubQueryFilter)right).takeKeyValues(keepValues);
                // A batch size of -1 never equals a batch's size, so if this lookup uses IN
                // clauses, all keys go into one clause.
                LookupResult lookup = new LookupResult(LookupResult.LookupMode.Ultimate, -1);
                PushdownFilter filter = buildBatchCondition(lookup, keyExpressions, keyValues, pushable, inResult);
                if (filter != null)
                  return filter;
              }
              finally
              {
                ((InSubQueryFilter)right).enableFetch();
              }
            }
            // Reached when no batched filter was built; resolveResult passes this false through
            // unchanged.
            resultHint = Boolean.valueOf(false);
          }
        }
      }
    }
    else if (isIn())
    {
      ConditionNode left = leftOperand();
      if (((left instanceof ColumnReference)) && (StringUtil.isEqual(((ColumnReference)left).getTable().getAlias(), table.getAlias())))
      {
        Object tip = analyzer.getExecutionTip(getCondition());
        if (((tip instanceof LookupResult)) && (((LookupResult)tip).isSupported()))
        {
          SqlExpression rightExpression = ((SqlCriteria)getCondition()).getRight();
          if ((rightExpression instanceof SqlExpressionList))
          {
            SqlExpression leftExpression = ((SqlCriteria)getCondition()).getLeft();
            SqlExpression[] keyExpressions = { leftExpression };
            // For col IN (1, 2, 3) the keys become [[1], [2], [3]], one single-column key per
            // item.
            SqlExpression[] items = ((SqlExpressionList)rightExpression).getExprList();
            List keyValues = new ArrayList();
            for (SqlExpression item : items)
            {
              List key = new ArrayList();
              key.add(item);
              keyValues.add(key);
            }
            PushdownFilter filter = buildBatchCondition((LookupResult)tip, keyExpressions, keyValues, pushable, resultHint);
            if (filter != null)
              return filter;
          }
        }
      }
    }
    // Generic path, also reached when an earlier branch returned nothing.
    SqlCriteria criteria = (SqlCriteria)getCondition();
    boolean inList = false;
    // A comparison that cannot be pushed as is may still be pushed after its sub-query values are
    // inlined and its columns remapped; an unchanged object means no rewrite happened.
    if ((!pushable) && (isSimpleEvaluator()))
    {
      criteria = remapColumns(substituteConstants(criteria, values), mapping);
      if (criteria != getCondition())
      {
        pushable = true;
        // Marks the rewritten filter as an IN list only when the rewritten operator is IN.
        inList = (criteria != null) && (criteria.getOperator() != null) && (criteria.getOperator() == ComparisonType.IN);
        // Null criteria comes from a NULL sub-query value, so the comparison cannot be true and
        // the hint is false.
        resultHint = criteria == null ? Boolean.valueOf(false) : null;
      }
    }
    Boolean result = resolveResult(resultHint, table, context);
    // No range is built when the result is already known to be TRUE.
    ColumnRange range = (result == null) || (!result.equals(Boolean.valueOf(true))) ? buildPropagation(table, mapping, context) : null;
    String sql = SqlBuilder.createBuilder().buildCriteria(criteria);
    return new PushdownFilter(pushable, sql, result, range, inList);
  }

  /** Whether each item of the row value is a column of the table. */
  private static boolean readsOnly(BaseNode rowValue, SqlTable table)
  {
    // An empty row value has no items, so it counts as reading only this table.
    for (ConditionNode item : rowValue.getChildren())
      if (!(item instanceof ColumnReference) || !StringUtil.isEqual(((ColumnReference)item).getTable().getAlias(), table.getAlias()))
        return false;
    return true;
  }

  /**
   * Returns a given hint unchanged. Otherwise it evaluates a comparison of two non-parameter
   * constants, or checks table stats for a constant column: >= with a known lower bound or <= with
   * a known upper bound gives TRUE. Null means the result is undecided.
   */
  private Boolean resolveResult(Boolean result, SqlTable table, EvaluatorContext context)
  {
    if (result != null)
      return result;
    ConditionNode left = leftOperand();
    ConditionNode right = rightOperand();
    ConditionNode constantColumn = null;
    if ((right.isConstant()) && (left.isConstant()) && (!(right instanceof ParameterColumn)) && (!(left instanceof ParameterColumn)))
    {
      try
      {
        // FALSE and UNKNOWN both give false here; only TRUE gives true.
        result = getValue(null) == TriState.TRUE;
      }
      catch (Exception e)
      {
        // the result stays undecided when the constant comparison cannot be evaluated
      }
      // Constant-to-constant comparisons never reach the stats check below.
      constantColumn = null;
    }
    else if ((right.isConstant()) && ((right instanceof ColumnReference)))
    {
      constantColumn = right;
    }
    else if ((left.isConstant()) && ((left instanceof ColumnReference)))
    {
      constantColumn = left;
    }
    if (constantColumn != null)
    {
      TableRowBounds stats = context.getTableStats().getStats(table);
      if ((stats != null) && (stats.hasColumn(((ColumnReference)constantColumn).getColumnKey())) && (((getComparisonType() == ComparisonType.BIGGER_EQUAL) && (stats.hasLowerBound())) || ((getComparisonType() == ComparisonType.SMALLER_EQUAL) && (stats.hasUpperBound()))))
      {
        // Sets the node's own result too, so later evaluation sees TRUE.
        result = Boolean.valueOf(true);
        setResult(TriState.TRUE);
      }
    }
    return result;
  }

  /**
   * Each operand that is in the value set and is a UncorrelatedSubQuery gets its current value
   * inlined as a literal. A NULL value makes the whole result null. The original object comes back
   * when nothing was replaced.
   */
  private SqlCriteria substituteConstants(SqlCriteria criteria, ValueSet values)
    throws Exception
  {
    // criteria is set to null below when a side is replaced; that tells the return statement to
    // build a new object.
    SqlExpression leftExpression = criteria.getLeft();
    SqlExpression rightExpression = criteria.getRight();
    ComparisonType operator = criteria.getOperator();
    ConditionNode left = leftOperand();
    // An operand in the value set that is not an UncorrelatedSubQuery keeps its original
    // expression.
    if (values.contains(left))
      if ((left instanceof UncorrelatedSubQuery))
      {
        EvaluatorValue leftValue = left.getValue(null);
        if (leftValue.isNull())
          return null;
        // The literal keeps the value's SQL type, so the rendered SQL types it the same way.
        leftExpression = new SqlValueExpression(new SqlValue(leftValue.getSqlType(), leftValue.getValue(), null));
        criteria = null;
      }
    ConditionNode right = rightOperand();
    if (values.contains(right)) {
      if ((right instanceof UncorrelatedSubQuery))
      {
        EvaluatorValue rightValue = right.getValue(null);
        if (rightValue.isNull())
          return null;
        rightExpression = new SqlValueExpression(new SqlValue(rightValue.getSqlType(), rightValue.getValue(), null));
        criteria = null;
      }
    }
    // For x = (SELECT max(y) ...) with a current value of 5, the result is a new criteria x = 5.
    return criteria != null ? criteria : new SqlCriteria(leftExpression, operator, rightExpression);
  }

  /**
   * Null input stays null and an empty mapping changes nothing. If either side cannot be remapped,
   * the input comes back unchanged, so the caller sees no rewrite from this step.
   */
  private SqlCriteria remapColumns(SqlCriteria criteria, ColumnMapping mapping)
  {
    if (criteria == null)
      return null;
    if ((mapping == null) || (mapping.size() == 0))
      return criteria;
    SqlExpression leftExpression = remapExpression(leftOperand(), criteria.getLeft(), mapping);
    if (leftExpression == null)
      return criteria;
    SqlExpression rightExpression = remapExpression(rightOperand(), criteria.getRight(), mapping);
    if (rightExpression == null)
      return criteria;
    return new SqlCriteria(leftExpression, criteria.getOperator(), rightExpression);
  }

  /**
   * A constant column or constant expression keeps its SQL. A non-constant column must have a
   * mapping entry and becomes the mapped table and column. Anything else gives null, which makes
   * remapColumns abandon the rewrite.
   */
  private SqlExpression remapExpression(ConditionNode operand, SqlExpression expression, ColumnMapping mapping)
  {
    if ((operand instanceof ColumnReference))
    {
      if (operand.isConstant())
        return expression;
      ColumnReference column = (ColumnReference)operand;
      if (!mapping.containsKey(column))
        return null;
      ColumnReference mapped = mapping.get(column);
      return new SqlGeneralColumn(mapped.getTable(), mapped.getColumnName());
    }
    if ((operand instanceof ExpressionOperand))
      if (operand.isConstant())
        return expression;
    return null;
  }

  /**
   * Each call adds one pushed WhereClause covering one batch of keys.
   */
  private void addInCondition(List<WhereClause> clauses, List<List<SqlExpression>> keyValues, SqlExpression[] keyExpressions, boolean pushable, Boolean result)
    throws Exception
  {
    SqlCriteria criteria = buildInCriteria(keyExpressions, keyValues);
    String sql = SqlBuilder.createBuilder().buildCriteria(criteria);
    clauses.add(new WhereClause(pushable, sql, result, true, null));
  }

  /**
   * i acts as a flag for multi-column keys. With keys (a, b) and values [[1,2],[3,4]], the result
   * is (a, b) IN ((1,2),(3,4)); with key a and [[1],[2]], it is a IN (1, 2).
   */
  private static SqlCriteria buildInCriteria(SqlExpression[] keyExpressions, List<List<SqlExpression>> keyValues)
  {
    int i = keyExpressions.length > 1 ? 1 : 0;
    SqlExpression left = null;
    SqlExpression[] tuples = new SqlExpression[keyValues.size()];
    for (int j = 0; j < keyValues.size(); j++)
    {
      List key = (List)keyValues.get(j);
      if (i != 0)
      {
        SqlExpression[] values = (SqlExpression[])key.toArray(new SqlExpression[key.size()]);
        tuples[j] = new SqlExpressionList(values);
      }
      else
      {
        tuples[j] = ((SqlExpression)key.get(0));
      }
    }
    if (i != 0)
      left = new SqlExpressionList(keyExpressions);
    else
      left = keyExpressions[0];
    SqlExpression right = new SqlExpressionList(tuples);
    return new SqlCriteria(left, ComparisonType.IN, right);
  }

  /**
   * Returns null for null or empty keys, and callers treat that as no filter. Otherwise it builds
   * one clause per batch when the lookup uses IN clauses, or one AND-ed equality clause per key.
   */
  private PushdownFilter buildBatchCondition(LookupResult lookup, SqlExpression[] keyExpressions, List<List<SqlExpression>> keyValues, boolean pushable, Boolean result)
    throws Exception
  {
    if ((keyValues == null) || (keyValues.isEmpty()))
      return null;
    List<WhereClause> clauses = new ArrayList<WhereClause>();
    boolean multiple = lookup.isMultiple();
    if (lookup.useInClause())
    {
      ArrayList batch = new ArrayList();
      Iterator iterator = keyValues.iterator();
      while (iterator.hasNext())
      {
        List key = (List)iterator.next();
        batch.add(key);
        // With a batch size of 2 and 5 keys, the clauses hold 2, 2 and 1 keys. A batch size of 0
        // or less never matches, so the tail check emits all keys as one clause.
        if (batch.size() == lookup.getBatchSize())
        {
          addInCondition(clauses, batch, keyExpressions, pushable, result);
          batch.clear();
        }
      }
      if (!batch.isEmpty())
        addInCondition(clauses, batch, keyExpressions, pushable, result);
    }
    else
    {
      // one equality condition (joined with AND per column) for every key tuple
      Iterator iterator = keyValues.iterator();
      while (iterator.hasNext())
      {
        List key = (List)iterator.next();
        SqlExpression value = (SqlExpression)key.get(0);
        SqlExpression keyExpression = keyExpressions[0];
        SqlConditionNode tupleCondition = new SqlCriteria(keyExpression, ComparisonType.EQUAL, value);
        // The first column seeds tupleCondition, so the loop starts at 1. For key expressions (a,
        // b) and key [1, 2], the condition is a = 1 AND b = 2.
        for (int i = 1; i < key.size(); i++)
        {
          value = (SqlExpression)key.get(i);
          keyExpression = keyExpressions[i];
          SqlCriteria equality = new SqlCriteria(keyExpression, ComparisonType.EQUAL, value);
          tupleCondition = new SqlCondition(tupleCondition, SqlLogicalOperator.And, equality);
        }
        String sql = SqlBuilder.createBuilder().buildCriteria(tupleCondition);
        clauses.add(new WhereClause(pushable, sql, result, true, null));
      }
    }
    // Several batches are reported only for a lookup marked multiple whose batch size is unlimited
    // (-1) or above 1.
    boolean multipleBatches = (multiple) && ((lookup.getBatchSize() == -1) || (lookup.getBatchSize() > 1));
    return new PushdownFilter(clauses, multipleBatches);
  }

  /**
   * Builds a range only when the table has stats and both operands are column references, one of
   * them a non-parameter constant; a constant right side is preferred as the value.
   */
  private ColumnRange buildPropagation(SqlTable table, ColumnMapping mapping, EvaluatorContext context)
  {
    if (!context.getTableStats().hasStats(table))
      return null;
    ColumnReference column = null;
    ColumnReference value = null;
    if ((leftOperand() instanceof ColumnReference)) {
      if ((rightOperand() instanceof ColumnReference))
      {
        ColumnReference left = (ColumnReference)leftOperand();
        ColumnReference right = (ColumnReference)rightOperand();
        if ((right.isConstant()) && (!(right instanceof ParameterColumn)))
        {
          column = left;
          value = right;
        }
        else if ((left.isConstant()) && (!(left instanceof ParameterColumn)))
        {
          column = right;
          value = left;
        }
      }
    }
    if (column == null)
      return null;
    TableRowBounds stats = null;
    if (isRangeOperator(getComparisonType()))
      stats = findRangeIndex(getComparisonType(), table, column, value, context);
    return createPropagation(column, value, mapping, context, getComparisonType(), stats);
  }

  @Override
  protected EvaluatorValue combine(EvaluatorValue left, EvaluatorValue right)
  {
    // Operand values reach the evaluator here, after bind has called init.
    return this.evaluator.evaluate(left, right);
  }

  @Override
  protected EvaluatorValue combineAlternate(EvaluatorValue left, EvaluatorValue right)
  {
    // The alternate combine gives the same result as combine.
    return combine(left, right);
  }

  /**
   * Returns the stats only when the column belongs to this table and the operator's direction
   * matches a bound column. > or >= must name the lower-bound column; < or <= must name the
   * upper-bound column.
   */
  private TableRowBounds findRangeIndex(ComparisonType operator, SqlTable table, ColumnReference column, ColumnReference value, EvaluatorContext context)
  {
    if ((column == null) || (value == null))
      return null;
    if (!StringUtil.isEqual(column.getTable().getAlias(), table.getAlias()))
      return null;
    TableRowBounds stats = context.getTableStats().getStats(table);
    if (stats == null)
      return null;
    boolean matches = ((operator == ComparisonType.BIGGER) || (operator == ComparisonType.BIGGER_EQUAL)) && (StringUtil.isEqual(stats.getLowerBoundColumn(), column.getColumnName()));
    if (matches)
      return stats;
    matches = ((operator == ComparisonType.SMALLER) || (operator == ComparisonType.SMALLER_EQUAL)) && (StringUtil.isEqual(stats.getUpperBoundColumn(), column.getColumnName()));
    if (matches)
      return stats;
    return null;
  }

  /** Whether one of the operations is a criteria with a range operator. */
  private boolean isRangeOperator(List<Object> operations)
  {
    if (operations != null)
      for (Object operation : operations)
        if ((operation instanceof SqlCriteria) && (isRangeOperator(((SqlCriteria)operation).getOperator())))
          return true;
    return false;
  }

  private boolean isRangeOperator(ComparisonType operator)
  {
    // Exactly these four operators count as range operators; = and BETWEEN-like forms do not.
    return (operator == ComparisonType.BIGGER_EQUAL) || (operator == ComparisonType.BIGGER) || (operator == ComparisonType.SMALLER_EQUAL) || (operator == ComparisonType.SMALLER);
  }

  /**
   * The value side becomes one ValuePropagation bound. The target column goes through the mapping
   * when it has an entry. With stats, the target is a BoundRangeColumn attached with a flag that is
   * true for > and >=.
   */
  static ColumnRange createPropagation(ColumnReference column, ColumnReference value, ColumnMapping mapping, EvaluatorContext context, ComparisonType operator, TableRowBounds stats)
  {
    RangeColumn valueColumn = new RangeColumn(value, context.getRangeOptions());
    RangeBound bound = new RangeBound(valueColumn, operator, RangeMode.ValuePropagation);
    RangeList bounds = new RangeList();
    bounds.add(bound);
    // The mapping is applied after the bound is built, so the bound keeps the unmapped value
    // column.
    if ((mapping != null) && (mapping.containsKey(column)))
      column = mapping.get(column);
    RangeColumn rangeColumn;
    if (stats != null)
    {
      rangeColumn = new BoundRangeColumn(column, context.getRangeOptions());
      boolean lower = (operator == ComparisonType.BIGGER_EQUAL) || (operator == ComparisonType.BIGGER);
      // The flag tells the stats that the bound is a lower bound; it is false for < and <=.
      stats.attach((BoundRangeColumn)rangeColumn, lower);
    }
    else
    {
      rangeColumn = new RangeColumn(column, context.getRangeOptions());
    }
    RangeExpression expression = new RangeExpression(rangeColumn, bounds);
    return new ColumnRange(rangeColumn, expression, context);
  }

  /**
   * Gives FALSE for every pair, including NULL operands, because the NULL short-circuit is
   * disabled.
   */
  static class FalseEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private FalseEvaluator()
    {
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      return false;
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return TriState.FALSE;
    }
  }

  /**
   * Flips the NOT DISTINCT result; the inherited NULL handling never short-circuits, so NULL
   * operands reach compare.
   */
  static class DistinctFromEvaluator extends ComparisonCriteria.NotDistinctEvaluator
  {
    private DistinctFromEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return super.compare(left, right, context) == TriState.TRUE ? TriState.FALSE : TriState.TRUE;
    }
  }

  /**
   * Built with the inverted flag, and isNullEither is overridden as well, so NULL sides never give
   * UNKNOWN.
   */
  static class NotDistinctEvaluator extends ComparisonCriteria.InEvaluator
  {
    public NotDistinctEvaluator()
    {
      super(true);
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      return false;
    }

    @Override
    protected boolean contains(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      // A scalar right side is compared directly; a value list falls back to list membership.
      return !(right instanceof ValueListResult) ? left.compareTo(right, context) == 0 : super.contains(left, right, context);
    }
  }

  /**
   * The parent gets true only for the two DISTINCT types, so subquery IN keeps the NULL check. The
   * right value must be a DistinctValueSet.
   */
  static class DistinctSubqueryEvaluator extends ComparisonCriteria.InEvaluator
  {
    /**
     * True only for DISTINCT FROM; it negates membership in contains.
     */
    private final boolean distinct;

    public DistinctSubqueryEvaluator(ComparisonType comparisonType)
    {
      // IN passes false, so NULL operands still give UNKNOWN except in the empty-set case below;
      // both DISTINCT types pass true.
      super(comparisonType.equals(ComparisonType.NOT_DISTINCT_FROM) || comparisonType.equals(ComparisonType.DISTINCT_FROM));
      this.distinct = comparisonType.equals(ComparisonType.DISTINCT_FROM);
    }

    @Override
    protected boolean contains(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      // Acts as an exclusive-or: for DISTINCT FROM it is true when the value is absent, and for
      // the other types when it is present.
      return this.distinct != ((DistinctValueSet)right).contains(left);
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      // NULL IN a sub-query that returned no row is FALSE, not UNKNOWN.
      return super.isNullEither(left, right) && !(right instanceof DistinctValueSet && ((DistinctValueSet)right).size() == 0 && !((DistinctValueSet)right).hasNull());
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      // A row value is TRUE when it matches a row, else UNKNOWN when a row may match through a NULL.
      if (left instanceof ValueListResult)
      {
        TriState result = TriState.FALSE;
        // For (1, NULL) against rows (1, 2) and (3, 4), the first row may give UNKNOWN; if no row
        // gives TRUE, the answer stays UNKNOWN.
        for (EvaluatorValue row : ((DistinctValueSet)right).keySet())
        {
          TriState match = ((ValueListResult)left).matches((ValueListResult)row, context);
          if (match == TriState.TRUE)
            return match;
          if (match == TriState.UNKNOWN)
            result = match;
        }
        return result;
      }
      // A value not found in a set whose sub-query returned a NULL is UNKNOWN, as SQL has it.
      return contains(left, right, context) ? TriState.TRUE : ((DistinctValueSet)right).hasNull() ? TriState.UNKNOWN : TriState.FALSE;
    }
  }

  /**
   * Evaluates CONTAINS through the ContainsFunction and maps its result to TRUE or FALSE; a
   * failing function call is rethrown unchecked.
   */
  static class ContainsEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private BaseFunction function;
    private FunctionEvaluationContext evalContext;

    private ContainsEvaluator()
    {
    }

    @Override
    public void prepare(ConditionNode left, ConditionNode right)
      throws Exception
    {
      super.prepare(left, right);
      this.function = new ContainsFunction();
      // Reads the context stored by init, which calls prepare only after setting it.
      this.evalContext = new DefaultEvaluationContext(this.context.getEnvironment());
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      try
      {
        Object result = this.function.evaluate(this.evalContext, new Object[] { left.getValue(), right.getValue() });
        EvaluatorValue resultValue = new PlainEvaluatorValue(result);
        // Any result that does not compare equal to TRUE counts as FALSE, never UNKNOWN.
        return resultValue.compareTo(TriState.TRUE, context) == 0 ? TriState.TRUE : TriState.FALSE;
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  static class LikeEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    /**
     * Compiled once in prepare for a constant pattern; otherwise rebuilt on every compare.
     */
    private Pattern pattern;
    private final String escape;
    private boolean compiled;

    public LikeEvaluator(String escape)
    {
      this.escape = escape;
    }

    private String escapeRegex(String text)
    {
      Matcher matcher = ComparisonCriteria.SPECIAL_CHARS.matcher(text);
      return matcher.replaceAll("\\\\$0");
    }

    // Replaces target with replacement except where it is preceded by an odd number of escape characters.
    private String replaceUnescaped(String text, String target, String replacement)
    {
      // Finds the first escape followed by the target and counts consecutive escapes back from it.
      // For a\%b% the count is 1 (odd), so a stays, % stays literal with its escape dropped, and
      // the rest b% becomes b.*, giving a%b.*. With no match, k is -1 and every target is
      // replaced.
      int j = 0;
      int k = text.indexOf(this.escape + target);
      for (int i = k; (i >= 0) && (text.substring(i, i + 1).equals(this.escape)); i--)
        j++;
      if (j % 2 > 0)
      {
        String str1 = text.substring(0, k);
        String str2 = replaceUnescaped(text.substring(k + 2), target, replacement);
        return str1.replace(target, replacement) + target + str2;
      }
      return text.replace(target, replacement);
    }

    // Translates a LIKE pattern into an anchored regular expression.
    private String toRegex(String likePattern)
    {
      // Regex escaping runs first, so the . and * added for wildcards are not escaped afterwards.
      String str = escapeRegex(likePattern);
      str = replaceUnescaped(str, "%", ".*");
      str = replaceUnescaped(str, "_", ".");
      // These undo the regex escaping for [ ] and ^, so bracket classes in the pattern act as
      // regex classes. [ab]% becomes ^[ab].*$ and a_c% becomes ^a.c.*$.
      str = str.replace(this.escape + "[", "[");
      str = str.replace(this.escape + "]", "]");
      str = str.replace(this.escape + "^", "^");
      return "^" + str + "$";
    }

    @Override
    public void prepare(ConditionNode left, ConditionNode right)
      throws Exception
    {
      // A non-constant pattern is left for compare to compile on each call.
      if (right.isConstant())
      {
        compilePattern(right.getValue(null));
        this.compiled = true;
      }
    }

    private void compilePattern(EvaluatorValue value)
    {
      // A NULL pattern leaves pattern null, which compare reports as UNKNOWN.
      if ((value == null) || (value.isNull()))
      {
        this.pattern = null;
        return;
      }
      String str = toRegex(value.getValue().toString());
      // DOTALL lets % and _ match line terminators too; case folding follows the context setting.
      int flags = Pattern.DOTALL;
      if (getContext().isCaseInsensitive())
        flags |= Pattern.CASE_INSENSITIVE;
      this.pattern = Pattern.compile(str, flags);
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      // Only a NULL left side short-circuits; a NULL pattern is handled in compare instead.
      return left.isNull();
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      if (!this.compiled)
        compilePattern(right);
      if (this.pattern == null)
        return TriState.UNKNOWN;
      String str = left.getValue().toString();
      Matcher matcher = this.pattern.matcher(str);
      return matcher.matches() ? TriState.TRUE : TriState.FALSE;
    }
  }

  /**
   * Not inverted, so a NULL on either side gives UNKNOWN; otherwise it negates membership, so a
   * right side that is not a list always gives TRUE.
   */
  static class NotInEvaluator extends ComparisonCriteria.InEvaluator
  {
    public NotInEvaluator()
    {
      super(false);
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return contains(left, right, context) ? TriState.FALSE : TriState.TRUE;
    }
  }

  /**
   * The inverted flag here only disables the NULL short-circuit; it does not negate the result.
   */
  static class InEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private final boolean inverted;

    public InEvaluator(boolean inverted)
    {
      this.inverted = inverted;
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      return (!this.inverted) && (super.isNullEither(left, right));
    }

    protected boolean contains(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      // A right side that is not a value list never contains the left value.
      if (!(right instanceof ValueListResult))
        return false;
      return ((ValueListResult)right).contains(left, context);
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return contains(left, right, context) ? TriState.TRUE : TriState.FALSE;
    }
  }

  /**
   * Keeps the base NULL short-circuit, so it returns UNKNOWN for every pair.
   */
  static class NullEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private NullEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return TriState.UNKNOWN;
    }
  }

  /**
   * A not-equal comparison in which NULL values go to compareTo instead of giving UNKNOWN.
   */
  static class IsNotEvaluator extends ComparisonCriteria.NotEqualEvaluator
  {
    private IsNotEvaluator()
    {
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      return false;
    }
  }

  /**
   * An equality comparison in which NULL values go to compareTo instead of giving UNKNOWN.
   */
  static class IsEvaluator extends ComparisonCriteria.EqualEvaluator
  {
    private IsEvaluator()
    {
    }

    @Override
    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      return false;
    }
  }

  static class LessEqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private LessEqualEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      // Each ordering evaluator maps the sign of compareTo under the shared context to TRUE or
      // FALSE.
      return left.compareTo(right, context) <= 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class LessThanEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private LessThanEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return left.compareTo(right, context) < 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class NotEqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private NotEqualEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      // Any nonzero compareTo result counts as not equal.
      return left.compareTo(right, context) == 0 ? TriState.FALSE : TriState.TRUE;
    }
  }

  static class EqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private EqualEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return left.compareTo(right, context) == 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class GreaterEqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private GreaterEqualEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return left.compareTo(right, context) >= 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class GreaterThanEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private GreaterThanEvaluator()
    {
    }

    @Override
    protected TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context)
    {
      return left.compareTo(right, context) > 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  /**
   * Evaluators are stateful: init must run before evaluate, and the first non-NULL evaluate fixes
   * the nullSafe decision for the rest of the evaluator's life.
   */
  abstract static class ComparisonEvaluator
  {
    /**
     * Shared with the condition node; evaluate changes its date-comparison flag temporarily.
     */
    protected EvaluatorContext context;
    /**
     * Index 0 records whether the left operand is constant and index 1 the right; init sets them
     * after prepare.
     */
    private final boolean[] nullFlags = { false, false };
    private boolean firstCall = true;
    /**
     * Computed once from the first pair of non-NULL values that reaches evaluate.
     */
    private boolean nullSafe;

    private ComparisonEvaluator()
    {
    }

    protected EvaluatorContext getContext()
    {
      return this.context;
    }

    protected boolean isNullEither(EvaluatorValue left, EvaluatorValue right)
    {
      return (left.isNull()) || (right.isNull());
    }

    public TriState evaluate(EvaluatorValue left, EvaluatorValue right)
    {
      if (isNullEither(left, right))
        return TriState.UNKNOWN;
      if (this.firstCall)
      {
        // True when one value has SQL type code 91 and the operand on the other side is constant;
        // later pairs reuse this decision even if their types differ.
        this.nullSafe = (((left.getSqlType() == 91) && (this.nullFlags[1])) || ((right.getSqlType() == 91) && (this.nullFlags[0])));
        this.firstCall = false;
      }
      if (this.nullSafe)
      {
        // The previous flag is restored in finally, so the shared context is not left changed
        // after compare, even when compare throws.
        boolean wasDateComparison = this.context.isDateComparison();
        this.context.setDateComparison(this.nullSafe);
        try
        {
          return compare(left, right, this.context);
        }
        finally
        {
          this.context.setDateComparison(wasDateComparison);
        }
      }
      return compare(left, right, this.context);
    }

    protected abstract TriState compare(EvaluatorValue left, EvaluatorValue right, EvaluatorContext context);

    public void init(EvaluatorContext context, ConditionNode left, ConditionNode right)
      throws Exception
    {
      // The context must be set before prepare, because ContainsEvaluator and LikeEvaluator read
      // it there.
      this.context = context;
      prepare(left, right);
      this.nullFlags[0] = left.isConstant();
      this.nullFlags[1] = right.isConstant();
    }

    /**
     * No-op by default; subclasses override it to build state they need before any evaluation.
     */
    public void prepare(ConditionNode left, ConditionNode right)
      throws Exception
    {
    }
  }
}

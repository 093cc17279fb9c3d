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
 * One binary comparison in a condition tree. It picks an evaluator by operator, evaluates rows
 * through it, and builds pushdown filters for a table.
 */
public class ComparisonCriteria extends JoinConditionNode
  implements ConditionHolder
{
  private static final String DEFAULT_ESCAPE = "\\";
  private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");
  private final ComparisonType comparisonType;
  private final ComparisonEvaluator evaluator;
  private final SqlJoin join;
  private final boolean outer;
  /**
   * Only simple evaluators get constant substitution and column remapping in buildCondition.
   */
  private boolean simpleEvaluator = false;

  public ComparisonCriteria(SqlCriteria paramSqlCriteria, ConditionHolder paramConditionHolder, SqlJoin paramSqlJoin, boolean paramBoolean)
  {
    super(paramSqlCriteria.getOperatorAsString(), paramConditionHolder, paramSqlCriteria);
    this.comparisonType = paramSqlCriteria.getOperator();
    this.join = paramSqlJoin;
    this.outer = paramBoolean;
    ComparisonType localComparisonType;
    // This is tested first, so subquery IN and DISTINCT FROM always get set membership whatever
    // the branches below would pick. It relies on the operator and condition, which are already
    // set above.
    if (isSubqueryIn())
    {
      this.evaluator = new DistinctSubqueryEvaluator(getComparisonType());
    }
    else
    {
      localComparisonType = this.comparisonType;
      if (localComparisonType.equals(ComparisonType.EQUAL))
      {
        this.evaluator = new EqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.CONTAINS))
      {
        this.evaluator = new ContainsEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.BIGGER))
      {
        this.evaluator = new GreaterThanEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.BIGGER_EQUAL))
      {
        this.evaluator = new GreaterEqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.SMALLER))
      {
        this.evaluator = new LessThanEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.SMALLER_EQUAL))
      {
        this.evaluator = new LessEqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.NOT_EQUAL))
      {
        this.evaluator = new NotEqualEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.IS))
      {
        this.evaluator = new IsEvaluator();
      }
      else if (localComparisonType.equals(ComparisonType.IS_NOT))
      {
        this.evaluator = new IsNotEvaluator();
      }
      else if (localComparisonType.equals(ComparisonType.LIKE))
      {
        this.evaluator = new LikeEvaluator(DEFAULT_ESCAPE);
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.IN))
      {
        this.evaluator = new InEvaluator(false);
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.NOT_IN))
      {
        this.evaluator = new NotInEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.FALSE))
      {
        this.evaluator = new FalseEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.DISTINCT_FROM))
      {
        this.evaluator = new DistinctFromEvaluator();
        this.simpleEvaluator = true;
      }
      else if (localComparisonType.equals(ComparisonType.NOT_DISTINCT_FROM))
      {
        this.evaluator = new NotDistinctEvaluator();
        this.simpleEvaluator = true;
      }
      else
      {
        // Any other operator yields UNKNOWN and is not treated as simple.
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

  public boolean isSubqueryIn()
  {
    // True only for IN, DISTINCT FROM or NOT DISTINCT FROM whose condition has a subquery on the
    // right.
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
  public void bind(AggregateOptions paramAggregateOptions)
    throws Exception
  {
    super.bind(paramAggregateOptions);
    // The evaluator is initialised after the base bind, with the operands as they stand at that
    // point.
    this.evaluator.init(paramAggregateOptions, leftOperand(), rightOperand());
    // When either operand is deferred and there is no join and no outer join, the comparison is
    // fixed to TRUE and filters nothing here.
    boolean bool = ((leftOperand().isDeferred()) || (rightOperand().isDeferred())) && (!hasJoin()) && (!needsOuterJoin());
    if (bool)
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
    // The operands are reset before the base state.
    Iterator localIterator = getOperands().iterator();
    while (localIterator.hasNext())
    {
      ConditionNode localOperandNode = (ConditionNode)localIterator.next();
      localOperandNode.reset();
    }
    super.reset();
  }

  @Override
  public boolean needsOuterJoin()
  {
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

  PushdownFilter buildCondition(QueryPushdownAnalyzer paramQueryPushdownAnalyzer, boolean paramBoolean1, SqlTable paramSqlTable, ColumnMapping paramColumnMapping, ValueSet paramValueSet, AggregateOptions paramAggregateOptions, boolean paramBoolean2, HashSet<SqlTable> paramHashSet)
    throws Exception
  {
    // For IS, when a table set is supplied and does not contain this table, paramBoolean1 is
    // cleared and the rest of the method takes the not-paramBoolean1 paths.
    if ((paramBoolean1) && (isIs()) && (paramHashSet != null) && (!paramHashSet.contains(paramSqlTable)))
      paramBoolean1 = false;
    // A non-null value here is returned unchanged by resolveResult. It starts as TRUE whenever
    // paramBoolean1 is false.
    Boolean localBoolean1 = paramBoolean1 ? null : Boolean.valueOf(true);
    // A correlated sub-query has no one set of values: the engine runs it for each row
    if (isSubqueryIn() && !((SubQueryFilter)rightOperand()).isCorrelated())
    {
      ConditionNode localOperandNode1 = leftOperand();
      ConditionNode localOperandNode2 = rightOperand();
      if (((localOperandNode2 instanceof InSubQueryFilter)) && ((localOperandNode1 instanceof ColumnReference)))
      {
        if (StringUtil.isEqual(((ColumnReference)localOperandNode1).getTable().getAlias(), paramSqlTable.getAlias()))
        {
          // The comparison is fixed to TRUE here, and the generic filter is still built below.
          if ((paramBoolean1) && (paramQueryPushdownAnalyzer.hasUnsupportedOperations()))
          {
            setResult(TriState.TRUE);
          }
          else
          {
            // If the Where operations include a range operator, the IN rewrite is not used and the
            // generic filter below is built instead.
            if (!isRangeOperator(paramQueryPushdownAnalyzer.getOperations(OperationRank.Where)))
            {
              boolean bool = true;
              Boolean localBoolean2 = null;
              SqlExpression localSqlExpression = ((SqlCriteria)getCondition()).getLeft();
              SqlExpression[] arrayOfSqlExpression = { localSqlExpression };
              String str = null;
              Object localObject = paramQueryPushdownAnalyzer.getExecutionTip(getCondition());
              if (((localObject instanceof LookupResult)) && (((LookupResult)localObject).isSupported()))
              {
                ((InSubQueryFilter)localOperandNode2).disableFetch();
                try
                {
                  List localList = ((InSubQueryFilter)localOperandNode2).takeKeyValues(paramBoolean2);
                  PushdownFilter localPushdownFilter = buildBatchCondition((LookupResult)localObject, arrayOfSqlExpression, localList, bool, localBoolean2);
                  if (localPushdownFilter != null)
                    return localPushdownFilter;
                }
                finally
                {
                  ((InSubQueryFilter)localOperandNode2).enableFetch();
                }
              }
              else
              {
                str = ((InSubQueryFilter)localOperandNode2).toInClause(paramBoolean2);
              }
              // This is also reached when a supported lookup got no keys, because
              // buildBatchCondition returns null for an empty list. "IN (NULL)" matches no row,
              // and the result hint becomes false.
              if (str == null)
              {
                localBoolean2 = Boolean.valueOf(false);
                str = "IN (NULL)";
              }
              StringBuilder localStringBuilder = new StringBuilder();
              localStringBuilder.append(SqlBuilder.createBuilder().buildExpr(localSqlExpression));
              localStringBuilder.append(" ").append(str);
              return new PushdownFilter(bool, localStringBuilder.toString(), localBoolean2, null);
            }
          }
        }
      }
      else if (((localOperandNode2 instanceof MultiColumnInSubQueryFilter)) && ((localOperandNode1 instanceof ExpressionOperand)) && readsOnly((BaseNode)localOperandNode1, paramSqlTable))
      {
        if ((paramBoolean1) && (paramQueryPushdownAnalyzer.hasUnsupportedOperations()))
        {
          setResult(TriState.TRUE);
        }
        else
        {
          if (!isRangeOperator(paramQueryPushdownAnalyzer.getOperations(OperationRank.Where)))
          {
            paramBoolean1 = true;
            Boolean localBoolean2 = null;
            SqlExpression[] arrayOfSqlExpression = ((ExpressionOperand)localOperandNode1).toExpressions(ExecModel.tracerFor(paramAggregateOptions.getStatement()));
            if (arrayOfSqlExpression != null)
            {
              ((InSubQueryFilter)localOperandNode2).disableFetch();
              try
              {
                List localList = ((InSubQueryFilter)localOperandNode2).takeKeyValues(paramBoolean2);
                // buildBatchCondition treats a batch size of -1 like one above 1 when it sets its
                // flag.
                LookupResult localLookupResult = new LookupResult(LookupResult.LookupMode.Ultimate, -1);
                PushdownFilter localPushdownFilter = buildBatchCondition(localLookupResult, arrayOfSqlExpression, localList, paramBoolean1, localBoolean2);
                if (localPushdownFilter != null)
                  return localPushdownFilter;
              }
              finally
              {
                ((InSubQueryFilter)localOperandNode2).enableFetch();
              }
            }
            // When no batch filter is returned, the result is settled as false, but the generic
            // filter is still built.
            localBoolean1 = Boolean.valueOf(false);
          }
        }
      }
    }
    else if (isIn())
    {
      ConditionNode localOperandNode3 = leftOperand();
      if (((localOperandNode3 instanceof ColumnReference)) && (StringUtil.isEqual(((ColumnReference)localOperandNode3).getTable().getAlias(), paramSqlTable.getAlias())))
      {
        Object localObject = paramQueryPushdownAnalyzer.getExecutionTip(getCondition());
        if (((localObject instanceof LookupResult)) && (((LookupResult)localObject).isSupported()))
        {
          SqlExpression localSqlExpression1 = ((SqlCriteria)getCondition()).getRight();
          if ((localSqlExpression1 instanceof SqlExpressionList))
          {
            SqlExpression localSqlExpression2 = ((SqlCriteria)getCondition()).getLeft();
            SqlExpression[] arrayOfSqlExpression1 = { localSqlExpression2 };
            SqlExpression[] arrayOfSqlExpression2 = ((SqlExpressionList)localSqlExpression1).getExprList();
            List localList1 = new ArrayList();
            // Each list item becomes a one-value key tuple so buildBatchCondition can split the
            // list. Example: "a IN (1, 2, 3)" gives [[1], [2], [3]].
            for (SqlExpression localSqlExpression3 : arrayOfSqlExpression2)
            {
              List localList2 = new ArrayList();
              localList2.add(localSqlExpression3);
              localList1.add(localList2);
            }
            PushdownFilter localPushdownFilter = buildBatchCondition((LookupResult)localObject, arrayOfSqlExpression1, localList1, paramBoolean1, localBoolean1);
            if (localPushdownFilter != null)
              return localPushdownFilter;
          }
        }
      }
    }
    SqlCriteria localSqlCriteria = (SqlCriteria)getCondition();
    boolean bool = false;
    if ((!paramBoolean1) && (isSimpleEvaluator()))
    {
      localSqlCriteria = remapColumns(substituteConstants(localSqlCriteria, paramValueSet), paramColumnMapping);
      // This is an identity check. substituteConstants returns the same object when nothing was
      // replaced, and remapColumns does too when the mapping is empty or either side cannot be
      // mapped. So only a real rewrite, or a null, gets here.
      if (localSqlCriteria != getCondition())
      {
        paramBoolean1 = true;
        // Set only when the rewritten comparison is an IN.
        bool = (localSqlCriteria != null) && (localSqlCriteria.getOperator() != null) && (localSqlCriteria.getOperator() == ComparisonType.IN);
        // A null criteria means a substituted subquery value was NULL, so the result is settled as
        // false.
        localBoolean1 = localSqlCriteria == null ? Boolean.valueOf(false) : null;
      }
    }
    Boolean localBoolean3 = resolveResult(localBoolean1, paramSqlTable, paramAggregateOptions);
    // Range propagation is built unless the result is already known to be TRUE.
    ColumnRange localColumnRange = (localBoolean3 == null) || (!localBoolean3.equals(Boolean.valueOf(true))) ? buildPropagation(paramSqlTable, paramColumnMapping, paramAggregateOptions) : null;
    String str = SqlBuilder.createBuilder().buildCriteria(localSqlCriteria);
    PushdownFilter localPushdownFilter = new PushdownFilter(paramBoolean1, str, localBoolean3, localColumnRange, bool);
    return localPushdownFilter;
  }

  /** Whether each item of the row value is a column of the table. */
  private static boolean readsOnly(BaseNode paramRowValue, SqlTable paramSqlTable)
  {
    for (ConditionNode localConditionNode : paramRowValue.getChildren())
      if (!(localConditionNode instanceof ColumnReference) || !StringUtil.isEqual(((ColumnReference)localConditionNode).getTable().getAlias(), paramSqlTable.getAlias()))
        return false;
    return true;
  }

  /**
   * A non-null hint is returned as is. Two constant, non-parameter operands are evaluated now:
   * TRUE gives true, UNKNOWN or FALSE gives false, and an exception leaves the result null.
   */
  private Boolean resolveResult(Boolean paramBoolean, SqlTable paramSqlTable, AggregateOptions paramAggregateOptions)
  {
    if (paramBoolean != null)
      return paramBoolean;
    ConditionNode localOperandNode1 = leftOperand();
    ConditionNode localOperandNode2 = rightOperand();
    ConditionNode localOperandNode3 = null;
    if ((localOperandNode2.isConstant()) && (localOperandNode1.isConstant()) && (!(localOperandNode2 instanceof ParameterColumn)) && (!(localOperandNode1 instanceof ParameterColumn)))
    {
      try
      {
        paramBoolean = getValue(null) == TriState.TRUE;
      }
      catch (Exception localException)
      {
        // the result stays undecided when the constant comparison cannot be evaluated
      }
      localOperandNode3 = null;
    }
    else if ((localOperandNode2.isConstant()) && ((localOperandNode2 instanceof ColumnReference)))
    {
      localOperandNode3 = localOperandNode2;
    }
    else if ((localOperandNode1.isConstant()) && ((localOperandNode1 instanceof ColumnReference)))
    {
      localOperandNode3 = localOperandNode1;
    }
    if (localOperandNode3 != null)
    {
      TableRowBounds localTableResult = paramAggregateOptions.getTableStats().getStats(paramSqlTable);
      // Only >= with a known lower bound or <= with a known upper bound settle the result. Strict
      // operators never do.
      if ((localTableResult != null) && (localTableResult.hasColumn(((ColumnReference)localOperandNode3).getColumnKey())) && (((getComparisonType() == ComparisonType.BIGGER_EQUAL) && (localTableResult.hasLowerBound())) || ((getComparisonType() == ComparisonType.SMALLER_EQUAL) && (localTableResult.hasUpperBound()))))
      {
        paramBoolean = Boolean.valueOf(true);
        setResult(TriState.TRUE);
      }
    }
    return paramBoolean;
  }

  /**
   * Each operand that is in the value set and is a UncorrelatedSubQuery gets its current value
   * inlined as a literal. A NULL value makes the whole result null. The original object comes back
   * when nothing was replaced.
   */
  private SqlCriteria substituteConstants(SqlCriteria paramSqlCriteria, ValueSet paramValueSet)
    throws Exception
  {
    SqlExpression localSqlExpression1 = paramSqlCriteria.getLeft();
    SqlExpression localSqlExpression2 = paramSqlCriteria.getRight();
    ComparisonType localComparisonType = paramSqlCriteria.getOperator();
    ConditionNode localOperandNode1 = leftOperand();
    if (paramValueSet.contains(localOperandNode1))
      if ((localOperandNode1 instanceof UncorrelatedSubQuery))
      {
        NumericValue localNumericValue1 = localOperandNode1.getValue(null);
        if (localNumericValue1.isNull())
          return null;
        localSqlExpression1 = new SqlValueExpression(new SqlValue(localNumericValue1.getSqlType(), localNumericValue1.getObject(), null));
        paramSqlCriteria = null;
      }
    ConditionNode localOperandNode2 = rightOperand();
    if (paramValueSet.contains(localOperandNode2)) {
      if ((localOperandNode2 instanceof UncorrelatedSubQuery))
      {
        NumericValue localNumericValue2 = localOperandNode2.getValue(null);
        if (localNumericValue2.isNull())
          return null;
        localSqlExpression2 = new SqlValueExpression(new SqlValue(localNumericValue2.getSqlType(), localNumericValue2.getObject(), null));
        paramSqlCriteria = null;
      }
    }
    return paramSqlCriteria != null ? paramSqlCriteria : new SqlCriteria(localSqlExpression1, localComparisonType, localSqlExpression2);
  }

  /**
   * All-or-nothing: if either side cannot be remapped, the criteria is returned unchanged. Null in
   * gives null out.
   */
  private SqlCriteria remapColumns(SqlCriteria paramSqlCriteria, ColumnMapping paramColumnMapping)
  {
    if (paramSqlCriteria == null)
      return null;
    if ((paramColumnMapping == null) || (paramColumnMapping.size() == 0))
      return paramSqlCriteria;
    SqlExpression localSqlExpression1 = remapExpression(leftOperand(), paramSqlCriteria.getLeft(), paramColumnMapping);
    if (localSqlExpression1 == null)
      return paramSqlCriteria;
    SqlExpression localSqlExpression2 = remapExpression(rightOperand(), paramSqlCriteria.getRight(), paramColumnMapping);
    if (localSqlExpression2 == null)
      return paramSqlCriteria;
    return new SqlCriteria(localSqlExpression1, paramSqlCriteria.getOperator(), localSqlExpression2);
  }

  /**
   * Constant column references and constant expressions keep their expression. A non-constant
   * column needs an entry in the mapping. Any other case returns null.
   */
  private SqlExpression remapExpression(ConditionNode paramOperandNode, SqlExpression paramSqlExpression, ColumnMapping paramColumnMapping)
  {
    if ((paramOperandNode instanceof ColumnReference))
    {
      if (paramOperandNode.isConstant())
        return paramSqlExpression;
      ColumnReference localColumnReference1 = (ColumnReference)paramOperandNode;
      if (!paramColumnMapping.containsKey(localColumnReference1))
        return null;
      ColumnReference localColumnReference2 = paramColumnMapping.get(localColumnReference1);
      return new SqlGeneralColumn(localColumnReference2.getTable(), localColumnReference2.getColumnName());
    }
    if ((paramOperandNode instanceof ExpressionOperand))
      if (paramOperandNode.isConstant())
        return paramSqlExpression;
    return null;
  }

  private void addInCondition(List<WhereClause> paramList, List<List<SqlExpression>> paramList1, SqlExpression[] paramArrayOfSqlExpression, boolean paramBoolean, Boolean paramBoolean1)
    throws Exception
  {
    SqlCriteria localSqlCriteria = buildInCriteria(paramArrayOfSqlExpression, paramList1);
    String str = SqlBuilder.createBuilder().buildCriteria(localSqlCriteria);
    paramList.add(new WhereClause(paramBoolean, str, paramBoolean1, true, null));
  }

  /**
   * One key expression gives "k IN (v1, v2)". Several give the tuple form "(k1, k2) IN ((a1, a2),
   * (b1, b2))". Each inner list must hold one value per key, and the key array must not be empty.
   */
  private static SqlCriteria buildInCriteria(SqlExpression[] paramArrayOfSqlExpression, List<List<SqlExpression>> paramList)
  {
    int i = paramArrayOfSqlExpression.length > 1 ? 1 : 0;
    SqlExpression localSqlExpression = null;
    SqlExpression[] arrayOfSqlExpression = new SqlExpression[paramList.size()];
    for (int j = 0; j < paramList.size(); j++)
    {
      List localList = (List)paramList.get(j);
      if (i != 0)
      {
        SqlExpression[] arrayOfSqlExpression1 = (SqlExpression[])localList.toArray(new SqlExpression[localList.size()]);
        arrayOfSqlExpression[j] = new SqlExpressionList(arrayOfSqlExpression1);
      }
      else
      {
        arrayOfSqlExpression[j] = ((SqlExpression)localList.get(0));
      }
    }
    if (i != 0)
      localSqlExpression = new SqlExpressionList(paramArrayOfSqlExpression);
    else
      localSqlExpression = paramArrayOfSqlExpression[0];
    SqlExpression localSqlExpression1 = new SqlExpressionList(arrayOfSqlExpression);
    return new SqlCriteria(localSqlExpression, ComparisonType.IN, localSqlExpression1);
  }

  /**
   * Returns null for a null or empty key list so that callers fall back to their other path.
   * Otherwise it builds either batched IN clauses or one AND-ed equality clause per key tuple.
   */
  private PushdownFilter buildBatchCondition(LookupResult paramLookupResult, SqlExpression[] paramArrayOfSqlExpression, List<List<SqlExpression>> paramList, boolean paramBoolean, Boolean paramBoolean1)
    throws Exception
  {
    if ((paramList == null) || (paramList.isEmpty()))
      return null;
    Object localObject1 = new ArrayList();
    boolean bool = paramLookupResult.isMultiple();
    if (paramLookupResult.useInClause())
    {
      ArrayList localArrayList = new ArrayList();
      Iterator localIterator1 = paramList.iterator();
      while (localIterator1.hasNext())
      {
        List localList = (List)localIterator1.next();
        localArrayList.add(localList);
        // A batch size of 0 or below never equals the buffer size, which is at least 1 here, so
        // all keys go into the single trailing clause. With batch size 2 and 5 keys, there are 3
        // clauses of 2, 2 and 1 keys.
        if (localArrayList.size() == paramLookupResult.getBatchSize())
        {
          addInCondition((List)localObject1, localArrayList, paramArrayOfSqlExpression, paramBoolean, paramBoolean1);
          // addInCondition turns the buffer into SQL text right away, so the same buffer can be
          // cleared and reused.
          localArrayList.clear();
        }
      }
      if (!localArrayList.isEmpty())
        addInCondition((List)localObject1, localArrayList, paramArrayOfSqlExpression, paramBoolean, paramBoolean1);
    }
    else
    {
      // one equality condition (joined with AND per column) for every key tuple
      Iterator localIterator2 = paramList.iterator();
      while (localIterator2.hasNext())
      {
        List localList = (List)localIterator2.next();
        SqlExpression localSqlExpression1 = (SqlExpression)localList.get(0);
        SqlExpression localSqlExpression3 = paramArrayOfSqlExpression[0];
        // Example: key expressions (k1, k2) with tuple (1, 2) give "k1 = 1 AND k2 = 2". Each tuple
        // may not have more values than there are key expressions.
        SqlConditionNode localSqlConditionNode = new SqlCriteria(localSqlExpression3, ComparisonType.EQUAL, localSqlExpression1);
        for (int i = 1; i < localList.size(); i++)
        {
          localSqlExpression1 = (SqlExpression)localList.get(i);
          localSqlExpression3 = paramArrayOfSqlExpression[i];
          SqlCriteria localSqlCriteria = new SqlCriteria(localSqlExpression3, ComparisonType.EQUAL, localSqlExpression1);
          localSqlConditionNode = new SqlCondition(localSqlConditionNode, SqlLogicalOperator.And, localSqlCriteria);
        }
        String str = SqlBuilder.createBuilder().buildCriteria(localSqlConditionNode);
        ((List)localObject1).add(new WhereClause(paramBoolean, str, paramBoolean1, true, null));
      }
    }
    // True only for multiple lookups whose batch size is -1 or above 1.
    boolean bool1 = (bool) && ((paramLookupResult.getBatchSize() == -1) || (paramLookupResult.getBatchSize() > 1));
    PushdownFilter localPushdownFilter = new PushdownFilter((List)localObject1, bool1);
    return localPushdownFilter;
  }

  /**
   * Needs table stats and two column-reference operands, one of them constant and not a parameter.
   * When both qualify, the right one is taken as the value side.
   */
  private ColumnRange buildPropagation(SqlTable paramSqlTable, ColumnMapping paramColumnMapping, AggregateOptions paramAggregateOptions)
  {
    if (!paramAggregateOptions.getTableStats().hasStats(paramSqlTable))
      return null;
    ColumnReference localObject1 = null;
    ColumnReference localObject2 = null;
    if ((leftOperand() instanceof ColumnReference)) {
      if ((rightOperand() instanceof ColumnReference))
      {
        ColumnReference localObject3 = (ColumnReference)leftOperand();
        ColumnReference localObject4 = (ColumnReference)rightOperand();
        if ((localObject4.isConstant()) && (!(localObject4 instanceof ParameterColumn)))
        {
          localObject1 = localObject3;
          localObject2 = localObject4;
        }
        else if ((localObject3.isConstant()) && (!(localObject3 instanceof ParameterColumn)))
        {
          localObject1 = localObject4;
          localObject2 = localObject3;
        }
      }
    }
    if (localObject1 == null)
      return null;
    TableRowBounds localTableResult = null;
    if (isRangeOperator(getComparisonType()))
      localTableResult = findRangeIndex(getComparisonType(), paramSqlTable, localObject1, localObject2, paramAggregateOptions);
    ColumnRange localColumnRange = createPropagation(localObject1, localObject2, paramColumnMapping, paramAggregateOptions, getComparisonType(), localTableResult);
    return localColumnRange;
  }

  @Override
  protected NumericValue combine(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
  {
    return this.evaluator.evaluate(paramNumericValue1, paramNumericValue2);
  }

  @Override
  protected NumericValue combineAlternate(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
  {
    // The operands are passed in the same order as in evaluate, not swapped.
    return combine(paramNumericValue1, paramNumericValue2);
  }

  /**
   * Returns the stats only when the column belongs to this table and is the lower-bound column for
   * > or >=, or the upper-bound column for < or <=.
   */
  private TableRowBounds findRangeIndex(ComparisonType paramComparisonType, SqlTable paramSqlTable, ColumnReference paramColumnReference1, ColumnReference paramColumnReference2, AggregateOptions paramAggregateOptions)
  {
    if ((paramColumnReference1 == null) || (paramColumnReference2 == null))
      return null;
    if (!StringUtil.isEqual(paramColumnReference1.getTable().getAlias(), paramSqlTable.getAlias()))
      return null;
    TableRowBounds localTableResult = paramAggregateOptions.getTableStats().getStats(paramSqlTable);
    if (localTableResult == null)
      return null;
    boolean bool = ((paramComparisonType == ComparisonType.BIGGER) || (paramComparisonType == ComparisonType.BIGGER_EQUAL)) && (StringUtil.isEqual(localTableResult.getLowerBoundColumn(), paramColumnReference1.getColumnName()));
    if (bool)
      return localTableResult;
    bool = ((paramComparisonType == ComparisonType.SMALLER) || (paramComparisonType == ComparisonType.SMALLER_EQUAL)) && (StringUtil.isEqual(localTableResult.getUpperBoundColumn(), paramColumnReference1.getColumnName()));
    if (bool)
      return localTableResult;
    return null;
  }

  /** Whether one of the operations is a criteria with a range operator. */
  private boolean isRangeOperator(List<Object> paramList)
  {
    if (paramList != null)
      for (Object localObject : paramList)
        if ((localObject instanceof SqlCriteria) && (isRangeOperator(((SqlCriteria)localObject).getOperator())))
          return true;
    return false;
  }

  private boolean isRangeOperator(ComparisonType paramComparisonType)
  {
    return (paramComparisonType == ComparisonType.BIGGER_EQUAL) || (paramComparisonType == ComparisonType.BIGGER) || (paramComparisonType == ComparisonType.SMALLER_EQUAL) || (paramComparisonType == ComparisonType.SMALLER);
  }

  /**
   * The value side becomes one ValuePropagation row. The target column goes through the mapping
   * when it has an entry. With stats, the target is a CountedColumn attached with a flag that is
   * true for > and >=.
   */
  static ColumnRange createPropagation(ColumnReference paramColumnReference1, ColumnReference paramColumnReference2, ColumnMapping paramColumnMapping, AggregateOptions paramAggregateOptions, ComparisonType paramComparisonType, TableRowBounds paramTableResult)
  {
    RangeColumn localRangeColumn1 = new RangeColumn(paramColumnReference2, paramAggregateOptions.getRowSource());
    DataRow localDataRow = new DataRow(localRangeColumn1, paramComparisonType, RangeMode.ValuePropagation);
    RangeList localRangeList = new RangeList();
    localRangeList.add(localDataRow);
    if ((paramColumnMapping != null) && (paramColumnMapping.containsKey(paramColumnReference1)))
      paramColumnReference1 = paramColumnMapping.get(paramColumnReference1);
    RangeColumn localRangeColumn2;
    if (paramTableResult != null)
    {
      localRangeColumn2 = new CountedColumn(paramColumnReference1, paramAggregateOptions.getRowSource());
      boolean bool = (paramComparisonType == ComparisonType.BIGGER_EQUAL) || (paramComparisonType == ComparisonType.BIGGER);
      paramTableResult.attach((CountedColumn)localRangeColumn2, bool);
    }
    else
    {
      localRangeColumn2 = new RangeColumn(paramColumnReference1, paramAggregateOptions.getRowSource());
    }
    RangeExpression localRangeExpression = new RangeExpression(localRangeColumn2, localRangeList);
    ColumnRange localColumnRange = new ColumnRange(localRangeColumn2, localRangeExpression, paramAggregateOptions);
    return localColumnRange;
  }

  /**
   * Always FALSE, even for NULL operands, because the NULL check is turned off.
   */
  static class FalseEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private FalseEvaluator()
    {
    }

    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      return false;
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return TriState.FALSE;
    }
  }

  static class DistinctFromEvaluator extends ComparisonCriteria.NotDistinctEvaluator
  {
    private DistinctFromEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      // Anything the parent does not report as TRUE becomes TRUE.
      return super.compare(paramNumericValue1, paramNumericValue2, paramAggregateOptions) == TriState.TRUE ? TriState.FALSE : TriState.TRUE;
    }
  }

  /**
   * NULLs reach compare. A non-subquery right side is checked for equality with compareTo.
   */
  static class NotDistinctEvaluator extends ComparisonCriteria.InEvaluator
  {
    public NotDistinctEvaluator()
    {
      super(true);
    }

    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      return false;
    }

    @Override
    protected boolean contains(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return !(paramNumericValue2 instanceof SubqueryValue) ? paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) == 0 : super.contains(paramNumericValue1, paramNumericValue2, paramAggregateOptions);
    }
  }

  /**
   * The parent gets true only for the two DISTINCT types, so subquery IN keeps the NULL check. The
   * right value must be a SetValue.
   */
  static class DistinctSubqueryEvaluator extends ComparisonCriteria.InEvaluator
  {
    private final boolean distinct;

    public DistinctSubqueryEvaluator(ComparisonType paramComparisonType)
    {
      super(paramComparisonType.equals(ComparisonType.NOT_DISTINCT_FROM) || paramComparisonType.equals(ComparisonType.DISTINCT_FROM));
      boolean bool = paramComparisonType.equals(ComparisonType.DISTINCT_FROM);
      this.distinct = bool;
    }

    @Override
    protected boolean contains(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      // Membership flipped for DISTINCT FROM.
      return this.distinct != ((DistinctValueSet)paramNumericValue2).contains(paramNumericValue1);
    }

    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      // NULL IN a sub-query that returned no row is FALSE, not UNKNOWN.
      return super.isNullEither(paramNumericValue1, paramNumericValue2) && !(paramNumericValue2 instanceof DistinctValueSet && ((DistinctValueSet)paramNumericValue2).size() == 0 && !((DistinctValueSet)paramNumericValue2).hasNull());
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      // A row value is TRUE when it matches a row, else UNKNOWN when a row may match through a NULL.
      if (paramNumericValue1 instanceof SubqueryValue)
      {
        TriState localTriState = TriState.FALSE;
        for (NumericValue localNumericValue : ((DistinctValueSet)paramNumericValue2).keySet())
        {
          TriState localTriState1 = ((SubqueryValue)paramNumericValue1).matches((SubqueryValue)localNumericValue, paramAggregateOptions);
          if (localTriState1 == TriState.TRUE)
            return localTriState1;
          if (localTriState1 == TriState.UNKNOWN)
            localTriState = localTriState1;
        }
        return localTriState;
      }
      // A value not found in a set whose sub-query returned a NULL is UNKNOWN, as SQL has it.
      return contains(paramNumericValue1, paramNumericValue2, paramAggregateOptions) ? TriState.TRUE : ((DistinctValueSet)paramNumericValue2).hasNull() ? TriState.UNKNOWN : TriState.FALSE;
    }
  }

  static class ContainsEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private BaseFunction function;
    private FunctionEvaluationContext evalContext;

    private ContainsEvaluator()
    {
    }

    @Override
    public void prepare(ConditionNode paramOperandNode1, ConditionNode paramOperandNode2)
      throws Exception
    {
      super.prepare(paramOperandNode1, paramOperandNode2);
      // The function is created here, so prepare has to run before compare.
      this.function = new ContainsFunction();
      this.evalContext = new DefaultEvaluationContext(this.context.getEnvironment());
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      try
      {
        Object localObject = this.function.evaluate(this.evalContext, new Object[] { paramNumericValue1.getObject(), paramNumericValue2.getObject() });
        NumericValue localNumericValue = new NumericResult(localObject);
        return localNumericValue.compareTo(TriState.TRUE, paramAggregateOptions) == 0 ? TriState.TRUE : TriState.FALSE;
      }
      catch (Exception localException)
      {
        throw new RuntimeException(localException);
      }
    }
  }

  static class LikeEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private Pattern pattern;
    private final String escape;
    private boolean compiled;

    public LikeEvaluator(String paramString)
    {
      this.escape = paramString;
    }

    private String escapeRegex(String paramString)
    {
      Matcher localMatcher = ComparisonCriteria.SPECIAL_CHARS.matcher(paramString);
      return localMatcher.replaceAll("\\\\$0");
    }

    // Replaces paramString2 with paramString3 except where it is preceded by an odd number of escape characters.
    private String replaceUnescaped(String paramString1, String paramString2, String paramString3)
    {
      int j = 0;
      int k = paramString1.indexOf(this.escape + paramString2);
      for (int i = k; (i >= 0) && (paramString1.substring(i, i + 1).equals(this.escape)); i--)
        j++;
      if (j % 2 > 0)
      {
        String str1 = paramString1.substring(0, k);
        String str2 = replaceUnescaped(paramString1.substring(k + 2), paramString2, paramString3);
        return str1.replace(paramString2, paramString3) + paramString2 + str2;
      }
      return paramString1.replace(paramString2, paramString3);
    }

    // Translates a LIKE pattern into an anchored regular expression.
    private String toRegex(String paramString)
    {
      // Regex specials are escaped first so they match literally, while "%" and "_" are not
      // special and survive for the two replacements below.
      String str = escapeRegex(paramString);
      str = replaceUnescaped(str, "%", ".*");
      str = replaceUnescaped(str, "_", ".");
      // escapeRegex put a backslash before "[", "]" and "^", and the escape is also a backslash,
      // so these three lines remove it again and let bracket classes pass through as regex syntax.
      // Example: "[ab]%" becomes "^[ab].*$".
      str = str.replace(this.escape + "[", "[");
      str = str.replace(this.escape + "]", "]");
      str = str.replace(this.escape + "^", "^");
      // Anchored at both ends so the whole value has to match, not just a part of it.
      return "^" + str + "$";
    }

    @Override
    public void prepare(ConditionNode paramOperandNode1, ConditionNode paramOperandNode2)
      throws Exception
    {
      // A constant pattern is compiled once. Otherwise compiled stays false and the pattern is
      // rebuilt for every row.
      if (paramOperandNode2.isConstant())
      {
        compilePattern(paramOperandNode2.getValue(null));
        this.compiled = true;
      }
    }

    private void compilePattern(NumericValue paramNumericValue)
    {
      if ((paramNumericValue == null) || (paramNumericValue.isNull()))
      {
        this.pattern = null;
        return;
      }
      String str = toRegex(paramNumericValue.getObject().toString());
      // 32 = Pattern.DOTALL, 2 = Pattern.CASE_INSENSITIVE
      int i = 32;
      if (getContext().isCaseInsensitive())
        i |= 2;
      this.pattern = Pattern.compile(str, i);
    }

    /**
     * Only a NULL left value short-circuits. A NULL pattern gives UNKNOWN in compare.
     */
    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      return paramNumericValue1.isNull();
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      if (!this.compiled)
        compilePattern(paramNumericValue2);
      if (this.pattern == null)
        return TriState.UNKNOWN;
      String str = paramNumericValue1.getObject().toString();
      Matcher localMatcher = this.pattern.matcher(str);
      return localMatcher.matches() ? TriState.TRUE : TriState.FALSE;
    }
  }

  /**
   * NULL operands still give UNKNOWN, because the inherited check stays active.
   */
  static class NotInEvaluator extends ComparisonCriteria.InEvaluator
  {
    public NotInEvaluator()
    {
      super(false);
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return contains(paramNumericValue1, paramNumericValue2, paramAggregateOptions) ? TriState.FALSE : TriState.TRUE;
    }
  }

  /**
   * When inverted is true, the NULL short-circuit is turned off.
   */
  static class InEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private final boolean inverted;

    public InEvaluator(boolean paramBoolean)
    {
      this.inverted = paramBoolean;
    }

    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      return (!this.inverted) && (super.isNullEither(paramNumericValue1, paramNumericValue2));
    }

    protected boolean contains(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      // If the right side is not a subquery value, IN gives FALSE and NOT IN gives TRUE.
      if (!(paramNumericValue2 instanceof SubqueryValue))
        return false;
      return ((SubqueryValue)paramNumericValue2).contains(paramNumericValue1, paramAggregateOptions);
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return contains(paramNumericValue1, paramNumericValue2, paramAggregateOptions) ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class NullEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private NullEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return TriState.UNKNOWN;
    }
  }

  /**
   * The NULL check is turned off so NULL operands reach compareTo.
   */
  static class IsNotEvaluator extends ComparisonCriteria.NotEqualEvaluator
  {
    private IsNotEvaluator()
    {
    }

    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      return false;
    }
  }

  /**
   * The NULL check is turned off so NULL operands reach compareTo.
   */
  static class IsEvaluator extends ComparisonCriteria.EqualEvaluator
  {
    private IsEvaluator()
    {
    }

    @Override
    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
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
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) <= 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class LessThanEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private LessThanEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) < 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class NotEqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private NotEqualEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) == 0 ? TriState.FALSE : TriState.TRUE;
    }
  }

  static class EqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private EqualEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) == 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class GreaterEqualEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private GreaterEqualEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) >= 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  static class GreaterThanEvaluator extends ComparisonCriteria.ComparisonEvaluator
  {
    private GreaterThanEvaluator()
    {
    }

    @Override
    protected TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions)
    {
      return paramNumericValue1.compareTo(paramNumericValue2, paramAggregateOptions) > 0 ? TriState.TRUE : TriState.FALSE;
    }
  }

  abstract static class ComparisonEvaluator
  {
    protected AggregateOptions context;
    private final boolean[] nullFlags = { false, false };
    private boolean firstCall = true;
    private boolean nullSafe;

    private ComparisonEvaluator()
    {
    }

    protected AggregateOptions getContext()
    {
      return this.context;
    }

    protected boolean isNullEither(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      return (paramNumericValue1.isNull()) || (paramNumericValue2.isNull());
    }

    public TriState evaluate(NumericValue paramNumericValue1, NumericValue paramNumericValue2)
    {
      // A NULL on either side, as each subclass defines it, gives UNKNOWN before compare is
      // called.
      if (isNullEither(paramNumericValue1, paramNumericValue2))
        return TriState.UNKNOWN;
      if (this.firstCall)
      {
        // Decided once, from the first pair of non-NULL values only. It is true when the first
        // left value has type code 91 and the right operand was constant at init, or the reverse.
        // Later rows with other types do not change it.
        this.nullSafe = (((paramNumericValue1.getSqlType() == 91) && (this.nullFlags[1])) || ((paramNumericValue2.getSqlType() == 91) && (this.nullFlags[0])));
        this.firstCall = false;
      }
      if (this.nullSafe)
      {
        boolean bool = this.context.isDateComparison();
        // The context flag is switched on just for this call and put back in the finally block,
        // even when compare throws.
        this.context.setDateComparison(this.nullSafe);
        try
        {
          return compare(paramNumericValue1, paramNumericValue2, this.context);
        }
        finally
        {
          this.context.setDateComparison(bool);
        }
      }
      return compare(paramNumericValue1, paramNumericValue2, this.context);
    }

    protected abstract TriState compare(NumericValue paramNumericValue1, NumericValue paramNumericValue2, AggregateOptions paramAggregateOptions);

    public void init(AggregateOptions paramAggregateOptions, ConditionNode paramOperandNode1, ConditionNode paramOperandNode2)
      throws Exception
    {
      // The context is set before prepare because ContainsEvaluator and LikeEvaluator read it
      // during prepare.
      this.context = paramAggregateOptions;
      prepare(paramOperandNode1, paramOperandNode2);
      // The constant flags are stored after prepare runs, so a subclass's prepare cannot rely on
      // them.
      this.nullFlags[0] = paramOperandNode1.isConstant();
      this.nullFlags[1] = paramOperandNode2.isConstant();
    }

    public void prepare(ConditionNode paramOperandNode1, ConditionNode paramOperandNode2)
      throws Exception
    {
    }
  }
}

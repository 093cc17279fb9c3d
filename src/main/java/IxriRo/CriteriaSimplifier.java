/*
 * Replaces a WHERE, HAVING or join condition with FALSE_CRITERIA when it can never hold. After the
 * base SqlModifier rewrites a node, a compound condition is walked by isAlwaysFalse. It follows
 * AND chains and records each column's comparisons with values or lists in one map. It then asks
 * CriteriaContradictionChecker whether a new comparison conflicts with one already recorded for
 * that column.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.HashMap;

public class CriteriaSimplifier extends SqlModifier
{
  private final CriteriaContradictionChecker comparer = new CriteriaContradictionChecker();

  @Override
  protected SqlConditionNode modifyCondition(SqlConditionNode criteria)
      throws Exception
  {
    CLAUSE_TYPE savedClause = clause;
    // Join conditions are checked like WHERE criteria, and the saved clause is restored before
    // either return.
    if ((getCurrentCloneable() instanceof SqlJoin)) clause = CLAUSE_TYPE.CRITERIA;
    SqlConditionNode term = super.modifyCondition(criteria);
    // Nodes removed by the base modifier (null) and conditions in other clauses pass through
    // unchanged.
    if ((term != null) && ((clause == CLAUSE_TYPE.CRITERIA) || (clause == CLAUSE_TYPE.HAVING)))
    {
      boolean isContradiction;
      // A lone criteria goes to isDistinctFromItself. A compound condition gets a fresh column map,
      // so separate conditions never share entries.
      if ((term instanceof SqlCriteria))
        isContradiction = comparer.isDistinctFromItself((SqlCriteria)term);
      else {
        isContradiction = isAlwaysFalse(term, new HashMap<String, Object>());
      }
      if (isContradiction)
      {
        clause = savedClause;
        return SqlCriteria.FALSE_CRITERIA;
      }
    }
    clause = savedClause;
    return term;
  }

  // colAccumulator maps a normalized column name to a criteria or a list of criteria seen for it
  private boolean isAlwaysFalse(SqlExpression exp, HashMap<String, Object> colAccumulator)
      throws Exception
  {
    if ((exp instanceof SqlValueExpression))
    {
      SqlValueExpression valueExp = (SqlValueExpression)exp;
      if (valueExp.isEvaluatable())
      {
        SqlValue value = valueExp.evaluate();
        // A non-boolean constant, or a value expression that cannot be evaluated, does not count
        // as false.
        return (value.getValueType() == SqlValueType.BOOLEAN) && (!value.getValueAsBool(true));
      }
    } else if ((exp instanceof SqlCriteria))
    {
      SqlCriteria criteria = (SqlCriteria)exp;
      if (criteria.getOperator() == ComparisonType.FALSE)
      {
        return true;
      }
      SqlExpression left = criteria.getLeft();
      if ((left instanceof SqlGeneralColumn))
      {
        SqlExpression right = criteria.getRight();
        // Other comparisons are not recorded and count as possibly true.
        if (((right instanceof SqlValueExpression)) || ((right instanceof SqlExpressionList)))
        {
          // The entry stays a single criteria until a second comparison with a non-null right side
          // arrives, and then becomes an ArrayList.
          String colName = StringUtils.normalize(((SqlGeneralColumn)left).getFullName());
          Object seen = colAccumulator.get(colName);
          if (seen == null)
          {
            colAccumulator.put(colName, criteria);
          } else if ((seen instanceof SqlCriteria))
          {
            SqlCriteria stored = (SqlCriteria)seen;
            // A stored criteria whose right side is null is overwritten. A new null-right criteria
            // never displaces or joins a stored non-null one.
            if (!comparer.isNonNullRight(stored))
            {
              colAccumulator.put(colName, criteria);
            } else if (comparer.isNonNullRight(criteria))
            {
              if (comparer.matchesAll(criteria, stored))
              {
                return true;
              }
              ArrayList expressions = new ArrayList(2);
              expressions.add(stored);
              expressions.add(criteria);
              colAccumulator.put(colName, expressions);
            }
          } else if (comparer.isNonNullRight(criteria))
          {
            ArrayList expressions = (ArrayList)seen;
            // Each new comparison is checked against every earlier one before it is appended. For
            // example, the third comparison for a column is checked against both stored ones.
            for (SqlCriteria earlier : (ArrayList<SqlCriteria>)expressions)
            {
              if (comparer.matchesAll(criteria, earlier))
              {
                return true;
              }
            }
            expressions.add(criteria);
          }
        }
      }
    } else if ((exp instanceof SqlCondition))
    {
      SqlCondition cond = (SqlCondition)exp;
      if (cond.getLogicOp() == SqlLogicalOperator.And)
      {
        // Both AND sides share one map, so comparisons in different branches meet. The right side
        // is skipped once the left proves false, and OR or any other operator yields false.
        return (isAlwaysFalse(cond.getLeft(), colAccumulator)) || (isAlwaysFalse(cond.getRight(), colAccumulator));
      }
    }
    return false;
  }
}

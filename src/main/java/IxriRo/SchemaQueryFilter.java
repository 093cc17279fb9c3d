/*
 * Decides which parts of a SELECT can be pushed down for schema-listing queries. Only equality
 * comparisons on a fixed set of schema and name columns are accepted. OR conditions, other
 * comparisons, grouping, HAVING, ordering and joins are refused, and refused predicates are
 * recorded with addPending. evaluateSelect turns a None result into Partial, so the query is
 * reported as partly supported rather than unsupported.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;

public final class SchemaQueryFilter extends PushdownEvaluator {
  /**
   * Column names whose equality criteria are accepted, matched through StringUtils.contains.
   */
  private static final String[] SCHEMA_COLUMNS = new String[]{
      "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_SCHEMA",
      "REFERENCED_TABLE_SCHEMA", "ROUTINE_SCHEMA", "SPECIFIC_SCHEMA",
      "SPECIFIC_NAME", "db"};

  @Override
  protected IQueryEvaluationResult evaluateSelect(SqlQueryStatement statement) {
    EvaluationResult result = (EvaluationResult)super.evaluateSelect(statement);
    // The Partial result carries over the unsupported elements, unsupported operations and
    // execution tips of the original result.
    if (result.getResultInfo() == ResultInfo.None) {
      EvaluationResult partialResult = new EvaluationResult(ResultInfo.Partial);
      partialResult.addUnsupported(result.getUnsupportedElements());
      partialResult.addUnsupported(result.getUnsupportedOperations());
      partialResult.addExecutionTips(result.getExecutionTips());
      result = partialResult;
    }
    return result;
  }

  @Override
  protected boolean isExpressionSupported(SqlExpression expression,
                                          IFunctionResolver functionResolver) {
    if (expression instanceof SqlCondition) {
      // An OR node is refused as a whole, even if each branch would be accepted on its own; other
      // logical nodes defer to the base check.
      if (((SqlCondition)expression).getLogicOp() == SqlLogicalOperator.Or) {
        addPending(expression);
        return false;
      }

      return super.isExpressionSupported(expression, functionResolver);
    } else if (!(expression instanceof SqlCriteria)) {
      return super.isExpressionSupported(expression, functionResolver);
    } else {
      SqlCriteria criteria = (SqlCriteria)expression;
      // For example, TABLE_NAME = 'x' is accepted. A non-equal operator, an unlisted column, or a
      // column on the right side only is marked pending.
      if (criteria.getLeft() instanceof SqlColumn) {
        String name = ((SqlColumn)criteria.getLeft()).getColumnName();
        if (criteria.getOperator() == ComparisonType.EQUAL &&
            StringUtils.contains(SCHEMA_COLUMNS, name, true)) {
          return true;
        }
      }

      addPending(expression);
      return false;
    }
  }

  @Override
  protected boolean isGroupingSupported(SqlExpression expression, IFunctionResolver functionResolver) {
    return false;
  }

  @Override
  protected boolean isHavingSupported(SqlConditionNode conditionNode, IFunctionResolver functionResolver) {
    // A missing HAVING clause is accepted; a present one is recorded with the Having rank and
    // refused.
    if (null == conditionNode) {
      return true;
    } else {
      this.recordRank(conditionNode, OperationRank.Having);
      return false;
    }
  }

  @Override
  protected boolean isOrderSpecSupported(SqlOrderSpec orderSpec, IFunctionResolver functionResolver) {
    return false;
  }

  @Override
  protected boolean isJoinSupported(SqlJoin join, IFunctionResolver functionResolver) {
    return false;
  }
}

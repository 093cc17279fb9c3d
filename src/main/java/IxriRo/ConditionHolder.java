package IxriRo;

import cdata.sql.MetaInfo;

import java.util.List;

/**
 * A node of the SELECT evaluator's expression tree (ExpressionNode) as the resolver walks it: its
 * parent and children, its text and alias, and the clause it stands in.
 */
public interface ConditionHolder extends ExpressionNode {
  ConditionHolder getParent();

  @SuppressWarnings("rawtypes")
  List getChildren();

  String getText();

  String getAlias();

  String getTableAlias();

  MetaInfo getMetaInfo(int index, int flags) throws Exception;

  boolean isAggregate();

  boolean isHidden();

  boolean isStandalone();

  boolean isInGroupBy();

  boolean isInHaving();

  boolean isInOrderBy();

  boolean isOrderClause();

  boolean isPartitionClause();

  /** The node's value in the given row (a partition or sort key for a window clause). */
  EvaluatorValue evaluate(EvaluatorRow row) throws Exception;

  boolean isEquivalent(ConditionNode other, EvaluatorContext options) throws Exception;

  void replaceChild(ConditionNode child, ConditionNode replacement) throws Exception;

  void setPosition(int position);
}

package IxriRo;

import java.util.List;

/**
 * A node of the SELECT evaluator's tree as the planners see it: its place in the tree and the
 * clause flags that decide where it is evaluated.
 */
public interface ExpressionNode {
  ExpressionNode getParent();

  @SuppressWarnings("rawtypes")
  List getChildren();

  void addChild(String name, ConditionNode child) throws Exception;

  /** Replaces child by the nodes of replacement's group (a star's expansion). */
  void expandChild(ConditionNode child, ColumnReference replacement) throws Exception;

  /** Whether this node or a node under it is one of the given objects. */
  boolean containsAny(List<Object> nodes);

  int getOrder();

  String getDisplayName();

  String getTableAlias();

  boolean isAggregate();

  boolean isConstant();

  boolean isDistinct();

  boolean isFilter();

  boolean isGrouped();

  boolean isHaving();

  boolean isOrderBy();

  boolean isJoinCondition();

  boolean isJoinNode();

  boolean isOuterJoinNode();

  boolean isOptional();

  boolean isDeferred();

  void reset() throws Exception;
}

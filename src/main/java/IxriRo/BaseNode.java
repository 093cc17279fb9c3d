package IxriRo;

import cdata.sql.MetaInfo;
import cdata.sql.SqlConditionNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SELECT evaluator's nodes: the text it was built from, its parent, its children (null
 * for a leaf), the SQL conditions it stands for, a constant value once one is known, and its
 * position in the evaluated row.
 */
public abstract class BaseNode implements ConditionNode {
  private final String text;
  private ExpressionNode parent;
  private List<ConditionNode> children;
  private final List<SqlConditionNode> conditions = new ArrayList<SqlConditionNode>();
  private EvaluatorValue constantValue;
  private int position = -1;
  private int order = -1;
  private boolean hidden;
  private EvaluatorContext options;
  private ConditionNode lastExpansion;

  public BaseNode(String text, ExpressionNode parent) {
    this.text = text;
    this.parent = parent;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public ConditionHolder getParent() {
    return parent instanceof ConditionHolder ? (ConditionHolder) parent : null;
  }

  public void setParent(ExpressionNode parent) {
    this.parent = parent;
  }

  /** The children (null for a leaf), as a copy: callers may change the node while they walk it. */
  @Override
  public List<ConditionNode> getChildren() {
    return children == null ? null : new ArrayList<ConditionNode>(children);
  }

  @Override
  public void addChild(String name, ConditionNode child) throws Exception {
    if (children == null) {
      children = new ArrayList<ConditionNode>();
    }
    if (child instanceof BaseNode) {
      ((BaseNode) child).setParent(this);
    }
    children.add(child);
  }

  public void removeChild(ConditionNode child) {
    if (children != null) {
      children.remove(child);
    }
  }

  @Override
  public void replaceChild(ConditionNode child, ConditionNode replacement) throws Exception {
    int i = children == null ? -1 : children.indexOf(child);
    if (i < 0) {
      addChild(null, replacement);
      return;
    }
    if (replacement instanceof BaseNode) {
      ((BaseNode) replacement).setParent(this);
    }
    children.set(i, replacement);
  }

  /**
   * One column of a star's expansion: the first takes the star's place, each next one goes after
   * the one before.
   */
  @Override
  public void expandChild(ConditionNode child, ColumnReference replacement) throws Exception {
    int at = children == null ? -1 : children.indexOf(child);
    if (at >= 0) {
      replaceChild(child, replacement);
    } else {
      at = lastExpansion == null || children == null ? -1 : children.indexOf(lastExpansion);
      if (at < 0) {
        addChild(null, replacement);
      } else {
        replacement.setParent(this);
        children.add(at + 1, replacement);
      }
    }
    lastExpansion = replacement;
  }

  @Override
  public boolean containsAny(List<Object> nodes) {
    if (nodes == null) return false;
    if (nodes.contains(this)) return true;
    if (children != null) {
      for (ConditionNode c : children) {
        if (c.containsAny(nodes)) return true;
      }
    }
    return false;
  }

  @Override
  public List<ConditionHolder> getSources() {
    List<ConditionHolder> sources = new ArrayList<ConditionHolder>();
    if (children == null) {
      sources.add(this);
    } else {
      sources.addAll(children);
    }
    return sources;
  }

  public void addCondition(SqlConditionNode condition) {
    if (condition != null) conditions.add(condition);
  }

  public List<SqlConditionNode> getConditions() {
    return conditions;
  }

  public ConditionNode getLeft() {
    return children == null || children.size() < 1 ? null : children.get(0);
  }

  public ConditionNode getRight() {
    return children == null || children.size() < 2 ? null : children.get(1);
  }

  public ConditionNode leftOperand() {
    return getLeft();
  }

  public ConditionNode rightOperand() {
    return getRight();
  }

  public List<ConditionNode> getOperands() {
    return children == null ? new ArrayList<ConditionNode>() : children;
  }

  private void setChild(int index, ConditionNode node) throws Exception {
    if (children == null) children = new ArrayList<ConditionNode>();
    while (children.size() <= index) children.add(null);
    if (node instanceof BaseNode) ((BaseNode) node).setParent(this);
    children.set(index, node);
  }

  public void setLeft(ConditionNode node) throws Exception {
    setChild(0, node);
  }

  public void setRight(ConditionNode node) throws Exception {
    setChild(1, node);
  }

  // ---- preparation ----

  /** Prepares the node for evaluation under the given options: children first. */
  @Override
  public void initialize(EvaluatorContext options) throws Exception {
    bind(options);
  }

  public void bind(EvaluatorContext options) throws Exception {
    this.options = options;
    if (children != null) {
      for (ConditionNode c : children) {
        if (c != null) c.initialize(options);
      }
    }
    evaluate(options);
  }

  /** Folds the node to a constant where its children allow it; nothing by default. */
  public void evaluate(EvaluatorContext options) throws Exception {
  }

  public EvaluatorContext getEvaluatorContext() {
    return options;
  }

  // ---- values ----

  public EvaluatorValue getConstantValue() {
    return constantValue;
  }

  public void setConstantValue(EvaluatorValue value) {
    this.constantValue = value;
  }

  public void setResult(TriState value) {
    setConstantValue(value);
  }

  @Override
  public boolean isConstant() {
    return constantValue != null;
  }

  /**
   * The node's own value in a row: the cell at its position once the plan gave it one, else its
   * operands' values combined (a single operand's value passes through).
   */
  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    if (position >= 0) {
      return row != null && position < row.size() ? row.valueAt(position) : ConstantValues.NULL_VALUE;
    }
    if (children != null && children.size() == 2) {
      return combine(children.get(0).getValue(row), children.get(1).getValue(row));
    }
    if (children != null && children.size() == 1) {
      return children.get(0).getValue(row);
    }
    return ConstantValues.NULL_VALUE;
  }

  /** The value of a binary node from its operands' values. */
  protected EvaluatorValue combine(EvaluatorValue left, EvaluatorValue right) {
    return ConstantValues.NULL_VALUE;
  }

  /** combine for the operands' raw values. */
  protected EvaluatorValue combineAlternate(EvaluatorValue left, EvaluatorValue right) {
    return combine(left, right);
  }

  @Override
  public EvaluatorValue getValue(EvaluatorRow row) throws Exception {
    return constantValue != null ? constantValue : evaluate(row);
  }

  @Override
  public EvaluatorValue getRawValue(EvaluatorRow row) throws Exception {
    return getValue(row);
  }

  @Override
  public EvaluatorValue evaluateValue(EvaluatorRow row) throws Exception {
    return getValue(row);
  }

  public EvaluatorValue evaluateWithin(EvaluatorRow row) throws Exception {
    return getValue(row);
  }

  // ---- metadata ----

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    String name = text == null ? "" : text;
    return new MetaInfo(index, "", "", name, name, getTableName(), getSchemaName(), java.sql.Types.VARCHAR, 0, 2000, 0, 0,
        false, false, false, true, true, false, false, null, null, null);
  }

  public String getTableName() {
    return "";
  }

  public String getSchemaName() {
    return "";
  }

  @Override
  public String getAlias() {
    return text;
  }

  @Override
  public String getDisplayName() {
    String alias = getAlias();
    return alias == null ? text : alias;
  }

  @Override
  public String getTableAlias() {
    return null;
  }

  public int getPosition() {
    return position;
  }

  @Override
  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * The node's place in the select list: a column reference's is given by the resolver's node
   * map; a node above references takes the first of theirs.
   */
  @Override
  public int getOrder() {
    if (order >= 0 || children == null) return order;
    int first = Integer.MAX_VALUE;
    for (ConditionNode c : children) {
      if (c != null && c.getOrder() >= 0) first = Math.min(first, c.getOrder());
    }
    return first == Integer.MAX_VALUE ? order : first;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public boolean isEquivalent(ConditionNode other, EvaluatorContext options) throws Exception {
    if (other == this) return true;
    if (other == null || other.getClass() != getClass() || !StringUtil.equalsIgnoreCase(getText(), other.getText())) return false;
    if (!StringUtil.equalsIgnoreCase(getTableAlias(), other.getTableAlias())) return false;
    List<?> mine = getChildren(), theirs = other.getChildren();
    if (mine == null || theirs == null) return mine == theirs;
    if (mine.size() != theirs.size()) return false;
    for (int i = 0; i < mine.size(); i++) {
      ConditionNode a = (ConditionNode) mine.get(i), b = (ConditionNode) theirs.get(i);
      if (a == null ? b != null : !a.isEquivalent(b, options)) return false;
    }
    return true;
  }

  // ---- clause flags: a node stands where its parent stands ----

  private ConditionHolder up() {
    return getParent();
  }

  @Override
  public boolean isAggregate() {
    return false;
  }

  @Override
  public boolean isInsideAggregate() {
    for (ConditionHolder p = up(); p != null; p = p.getParent()) {
      if (p.isAggregate()) return true;
    }
    return false;
  }

  @Override
  public boolean isInCondition() {
    for (ExpressionNode p = up(); p != null; p = p.getParent()) {
      if (p.isAggregate()) return false;
      if (p instanceof JoinCondition) return true;
    }
    return false;
  }

  @Override
  public boolean isInGroupBy() {
    return up() != null && up().isInGroupBy();
  }

  /** Under a HAVING condition (a comparison built for HAVING needs the groups first). */
  @Override
  public boolean isInHaving() {
    ConditionHolder p = up();
    return p != null && (p.isInHaving() || p instanceof BaseNode && ((BaseNode) p).needsOuterJoin());
  }

  @Override
  public boolean isInOrderBy() {
    return up() != null && up().isInOrderBy();
  }

  @Override
  public boolean isOrderClause() {
    return false;
  }

  @Override
  public boolean isPartitionClause() {
    return false;
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * A value written in the statement (a literal or parameter), which needs no table and no GROUP
   * BY key: an ORDER BY item that is one may be a select-list position.
   */
  @Override
  public boolean isVisible() {
    return false;
  }

  @Override
  public boolean isStandalone() {
    if (children != null) {
      for (ConditionNode c : children) {
        if (c != null && !c.isStandalone()) return false;
      }
    }
    return true;
  }

  @Override
  public boolean isComputed() {
    return children != null;
  }

  @Override
  public boolean isDistinct() {
    return false;
  }

  /** A WHERE or ON condition, or a part of one (not HAVING). */
  @Override
  public boolean isFilter() {
    return (this instanceof JoinCondition || isInCondition()) && !isHaving();
  }

  @Override
  public boolean isGrouped() {
    return isInGroupBy();
  }

  @Override
  public boolean isHaving() {
    return isInHaving() || needsOuterJoin();
  }

  @Override
  public boolean isOrderBy() {
    return isInOrderBy();
  }

  @Override
  public boolean isJoinCondition() {
    return this instanceof JoinCondition && ((JoinCondition) this).getJoin() != null;
  }

  @Override
  public boolean isJoinNode() {
    return hasJoin();
  }

  @Override
  public boolean isOuterJoinNode() {
    return needsOuterJoin();
  }

  /** The alias of the table joined by the join this node's condition belongs to. */
  public String getJoinAlias() {
    return up() instanceof BaseNode ? ((BaseNode) up()).getJoinAlias() : null;
  }

  public boolean hasJoin() {
    return up() instanceof BaseNode && ((BaseNode) up()).hasJoin();
  }

  /**
   * The condition is evaluated on the rows after grouping (HAVING): a comparison says so for
   * itself, a node above comparisons when one of them does.
   */
  public boolean needsOuterJoin() {
    if (children != null) {
      for (ConditionNode c : children) {
        if (c instanceof BaseNode && ((BaseNode) c).needsOuterJoin()) return true;
      }
    }
    return false;
  }

  public boolean isNegated() {
    return false;
  }

  public boolean isLogical() {
    return false;
  }

  public boolean isBoolean() {
    return false;
  }

  @Override
  public boolean isOptional() {
    return false;
  }

  @Override
  public boolean isDeferred() {
    return false;
  }

  @Override
  public void reset() throws Exception {
    if (children != null) {
      for (ConditionNode c : children) {
        if (c != null) c.reset();
      }
    }
  }

  @Override
  public String toString() {
    return getDisplayName();
  }
}

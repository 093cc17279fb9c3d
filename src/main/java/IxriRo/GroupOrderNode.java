package IxriRo;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The GROUP BY or ORDER BY of a statement, or the PARTITION BY or ORDER BY of a window column's
 * OVER clause: its children are the clause's expressions. Evaluated on a row it gives the row's
 * PartitionKey (GROUP BY / PARTITION BY) or SortKey (ORDER BY).
 */
public class GroupOrderNode extends BaseNode {
  private final SqlCollection<SqlExpression> groupBy;
  private final SqlCollection<SqlOrderSpec> orderBy;
  private final AggregateContext aggregate;
  private Hashtable<ConditionNode, SqlOrderSpec> orderSpecs;
  private final List<ConditionNode> ordered = new ArrayList<ConditionNode>();

  public GroupOrderNode(SqlCollection<SqlExpression> groupBy, SqlCollection<SqlOrderSpec> orderBy, AggregateContext aggregate) {
    super(groupBy != null ? "GROUP BY" : "ORDER BY", aggregate);
    this.groupBy = groupBy;
    this.orderBy = orderBy;
    this.aggregate = aggregate;
  }

  public void setOrderSpecs(Hashtable<ConditionNode, SqlOrderSpec> specs) {
    this.orderSpecs = specs;
  }

  /**
   * The GROUP BY item also gives the statement's order (a folded ORDER BY item). The resolver folds
   * ORDER BY from its last item back, so the k-th item marked stands for ORDER BY item size - 1 - k.
   */
  public void markOrdered(ConditionNode item) {
    ordered.add(item);
  }

  /** Whether an ORDER BY item was folded into this GROUP BY (markOrdered). */
  public boolean hasOrderedItems() {
    return !ordered.isEmpty();
  }

  public boolean isOrdered(ConditionNode item) {
    return ordered.contains(item);
  }

  @Override
  public boolean isPartitionClause() {
    return aggregate != null && groupBy != null;
  }

  @Override
  public boolean isOrderClause() {
    return aggregate != null && groupBy == null;
  }

  @Override
  public boolean isInGroupBy() {
    return groupBy != null;
  }

  @Override
  public boolean isInOrderBy() {
    return groupBy == null;
  }

  @Override
  public boolean isInHaving() {
    return false;
  }

  /**
   * The leaf items of this GROUP BY in evaluation order: the items an ORDER BY was folded into
   * (markOrdered) first, so the groups come out in that order.
   */
  public List<ExpressionNode> groupItems(List<ExpressionNode> items) {
    List<ExpressionNode> ordered = new ArrayList<ExpressionNode>();
    List<ExpressionNode> rest = new ArrayList<ExpressionNode>();
    for (ExpressionNode item : items) {
      ExpressionNode top = item;
      while (top.getParent() != null && top.getParent() != this) top = top.getParent();
      (this.ordered.contains(top) ? ordered : rest).add(item);
    }
    ordered.addAll(rest);
    return ordered;
  }

  /** A group row's values of the folded ORDER BY items (markOrdered), in ORDER BY order, with their directions. */
  public SortKey orderKey(EvaluatorRow row) throws Exception {
    int n = ordered.size();
    List<EvaluatorValue> values = new ArrayList<EvaluatorValue>();
    boolean[] descending = new boolean[n];
    boolean[] nullsFirst = new boolean[n];
    for (int k = 0; k < n; k++) {
      SqlOrderSpec spec = orderBy.get(orderBy.size() - n + k);
      values.add(ordered.get(n - 1 - k).getValue(row));
      descending[k] = spec.isDescending();
      nullsFirst[k] = spec.hasNulls() ? spec.isNullsFirst() : !descending[k];
    }
    return new SortKey(values, descending, nullsFirst);
  }

  /** The clause's expressions. */
  public List<ConditionNode> getItems() {
    return getChildren() == null ? new ArrayList<ConditionNode>() : getChildren();
  }

  /** The ORDER BY spec of one of the clause's expressions, or null. */
  public SqlOrderSpec getOrderSpec(ExpressionNode item) {
    int i = getItems().indexOf(item);
    return i < 0 ? null : specOf(i, (ConditionNode) item);
  }

  private SqlOrderSpec specOf(int index, ConditionNode child) {
    if (orderSpecs != null && orderSpecs.containsKey(child)) return orderSpecs.get(child);
    return orderBy != null && groupBy == null && index < orderBy.size() ? orderBy.get(index) : null;
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    List<ConditionNode> items = getChildren() == null ? new ArrayList<ConditionNode>() : getChildren();
    List<EvaluatorValue> values = new ArrayList<EvaluatorValue>();
    for (ConditionNode item : items) {
      values.add(item.getValue(row));
    }
    if (groupBy != null) {
      return new PartitionKey(values, getEvaluatorContext());
    }
    boolean[] descending = new boolean[items.size()];
    boolean[] nullsFirst = new boolean[items.size()];
    for (int i = 0; i < items.size(); i++) {
      SqlOrderSpec spec = specOf(i, items.get(i));
      descending[i] = spec != null && spec.isDescending();
      nullsFirst[i] = spec != null && spec.hasNulls() ? spec.isNullsFirst() : !descending[i];
    }
    return new SortKey(values, descending, nullsFirst);
  }

  private String clauseText() throws Exception {
    StringBuilder sb = new StringBuilder();
    SqlBuilder builder = SqlBuilder.createBuilder();
    if (groupBy != null) {
      for (SqlExpression e : groupBy) sb.append(builder.buildExpr(e)).append(',');
    } else if (orderBy != null) {
      for (SqlOrderSpec s : orderBy) sb.append(builder.buildExpr(s.getExpr())).append(s.isDescending() ? " DESC," : " ASC,");
    }
    return sb.toString().toUpperCase();
  }

  /** Window columns whose PARTITION BY reads the same share one partition store. */
  public String getPartitionName() throws Exception {
    return "PARTITION BY " + clauseText();
  }

  /** Window columns whose ORDER BY reads the same share one sorted row store. */
  public String getOrderName() throws Exception {
    return "ORDER BY " + clauseText();
  }
}

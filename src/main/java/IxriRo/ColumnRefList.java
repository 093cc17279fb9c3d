package IxriRo;

import java.util.List;

/**
 * The column references of one FROM table, as the resolver hands them to the plan.
 */
public interface ColumnRefList {
  int getOrdinal();

  void setOrdinal(int ordinal);

  List<ColumnReference> nodes();

  void addNode(ColumnReference node);

  /** The references as evaluator nodes. */
  default List<? extends ConditionNode> getItems() {
    return nodes();
  }
}

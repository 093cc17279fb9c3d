package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * The references of a statement that name one column of one table (the resolver's node map
 * entry), in select-list order.
 */
public class ColumnRefGroup {
  private final List<ColumnReference> nodes = new ArrayList<ColumnReference>();

  /** Adds a reference under the statement's group key, at its select-list order. */
  public void add(int groupKey, int order, ColumnReference node) {
    node.setGroup(this, groupKey);
    node.setOrder(order);
    int i = 0;
    while (i < nodes.size() && nodes.get(i).getOrder() <= order) {
      i++;
    }
    nodes.add(i, node);
  }

  public List<ColumnReference> getNodes() {
    return nodes;
  }

  /** Two select-list items give the column: a star over it can't tell them apart. */
  public boolean isAmbiguous() {
    int visible = -1;
    for (ColumnReference node : nodes) {
      if (node.isInCondition()) continue;
      if (visible >= 0 && node.getOrder() != visible) return true;
      visible = node.getOrder();
    }
    return false;
  }
}

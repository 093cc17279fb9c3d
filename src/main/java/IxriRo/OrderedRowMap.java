package IxriRo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An OrderedRowStore that sorts on demand (a stable sort, so peers keep their input order).
 */
public class OrderedRowMap<K extends SortKey, V> implements OrderedRowStore<K, V> {
  private final EvaluatorContext options;
  private final List<K> keys = new ArrayList<K>();
  private final List<V> rows = new ArrayList<V>();
  private boolean sorted = true;

  public OrderedRowMap(EvaluatorContext options) {
    this.options = options;
  }

  @Override
  public void put(K key, V row) {
    keys.add(key);
    rows.add(row);
    sorted = false;
  }

  private void sort() {
    if (sorted) return;
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < keys.size(); i++) order.add(i);
    order.sort((a, b) -> keys.get(a).compareWith(keys.get(b), options));
    List<K> k = new ArrayList<K>();
    List<V> r = new ArrayList<V>();
    for (int i : order) {
      k.add(keys.get(i));
      r.add(rows.get(i));
    }
    keys.clear();
    keys.addAll(k);
    rows.clear();
    rows.addAll(r);
    sorted = true;
  }

  @Override
  public Collection<K> sortedKeys() {
    sort();
    return keys;
  }

  @Override
  public Collection<V> values() {
    sort();
    return rows;
  }

  @Override
  public void clear() {
    keys.clear();
    rows.clear();
    sorted = true;
  }
}

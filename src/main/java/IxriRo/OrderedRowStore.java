package IxriRo;

import java.util.Collection;

/**
 * Rows of a window column kept with their sort keys; sortedKeys() and values() list them in the
 * same order, sorted by key (rows with equal keys keep their input order).
 */
public interface OrderedRowStore<K, V> {
  void put(K key, V row);

  Collection<K> sortedKeys();

  Collection<V> values();

  void clear();
}

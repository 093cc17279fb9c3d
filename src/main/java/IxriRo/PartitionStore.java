package IxriRo;

import java.util.Collection;

/**
 * The partitions of a window column: each partition's key and its representative row (the
 * partition's first row, which counts the partition's rows).
 */
public interface PartitionStore {
  EvaluatorRow find(PartitionKey key);

  void put(PartitionKey key, PartitionRow row);

  Collection<PartitionRow> values();

  void clear();
}

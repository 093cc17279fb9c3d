package IxriRo;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A PartitionStore over a hash map, keeping the partitions in the order they were first seen.
 */
public class HashPartitionStore implements PartitionStore {
  private final LinkedHashMap<PartitionKey, PartitionRow> partitions = new LinkedHashMap<PartitionKey, PartitionRow>();
  private final EvaluatorContext options;

  public HashPartitionStore(EvaluatorContext options) {
    this.options = options;
  }

  public EvaluatorContext getOptions() {
    return options;
  }

  @Override
  public EvaluatorRow find(PartitionKey key) {
    return partitions.get(key);
  }

  @Override
  public void put(PartitionKey key, PartitionRow row) {
    partitions.put(key, row);
  }

  @Override
  public Collection<PartitionRow> values() {
    return partitions.values();
  }

  @Override
  public void clear() {
    partitions.clear();
  }
}

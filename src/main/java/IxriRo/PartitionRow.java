package IxriRo;

/**
 * A row of the evaluated result as the engine builds it; the first row of a window partition
 * also stands for the partition in its PartitionStore and counts its rows.
 */
public class PartitionRow extends EvaluatorRow {
  public PartitionRow(int capacity) {
    super(capacity);
  }
}

package IxriRo;

/**
 * The accumulator of NTILE(n) (NtileAdapter): the number of the bucket that a row falls in when
 * the partition's rows are dealt into n buckets whose sizes differ by at most one, larger first.
 */
public class NtileAccumulator extends AggregateAccumulator {
  private long buckets;

  public NtileAccumulator(long buckets) {
    this.buckets = buckets;
  }

  /** rowNumber counts from 1 within a partition of partitionRows rows. */
  public void initialize(long buckets, long partitionRows, long rowNumber) {
    this.buckets = buckets;
    long size = partitionRows / buckets;
    long larger = partitionRows % buckets;
    long inLarger = larger * (size + 1);
    long bucket = rowNumber <= inLarger ? (rowNumber - 1) / (size + 1) + 1 : larger + (rowNumber - 1 - inLarger) / size + 1;
    setValue(bucket);
    update();
  }

  public long getBuckets() {
    return buckets;
  }
}

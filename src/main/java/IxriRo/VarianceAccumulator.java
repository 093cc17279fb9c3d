package IxriRo;

/**
 * The accumulator of the variance family (VarianceAdapter): beside the running sum of squared
 * deviations it keeps the running mean, which starts at 0, and gives the variance.
 */
public class VarianceAccumulator extends AggregateAccumulator {
  private NumericValue mean = new NumericResult(0.0d);

  public NumericValue getMean() {
    return mean;
  }

  public void setMean(NumericValue mean) {
    this.mean = mean;
  }

  /** The variance: the sum of squared deviations over n (population) or n - 1 (sample); NULL without enough values. */
  public NumericValue getVariance(boolean population) {
    long n = population ? getCount() : getCount() - 1;
    return n <= 0 || isNull() ? ConstantValues.NULL_VALUE : NumericOps.divide(this, n);
  }

  @Override
  public void reset() {
    super.reset();
    mean = new NumericResult(0.0d);
  }
}

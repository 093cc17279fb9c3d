package IxriRo;

/**
 * The accumulator of the variance family (VarianceAdapter): beside the running sum of squared
 * deviations it keeps the running mean, which starts at 0, and gives the variance.
 */
public class VarianceAccumulator extends AggregateAccumulator {
  private EvaluatorValue mean = new PlainEvaluatorValue(0.0d);

  public EvaluatorValue getMean() {
    return mean;
  }

  public void setMean(EvaluatorValue mean) {
    this.mean = mean;
  }

  /** The variance: the sum of squared deviations over n (population) or n - 1 (sample); NULL without enough values. */
  public EvaluatorValue getVariance(boolean population) {
    long n = population ? getCount() : getCount() - 1;
    return n <= 0 || isNull() ? ConstantValues.NULL_VALUE : NumericOps.divide(this, n);
  }

  @Override
  public void reset() {
    super.reset();
    mean = new PlainEvaluatorValue(0.0d);
  }
}

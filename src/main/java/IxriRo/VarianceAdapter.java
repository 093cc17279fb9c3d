/*
 * Computes a variance-style aggregate with a one-pass running update for each value. Each row's
 * accumulator tracks a count, the current mean and a running sum of delta products. accumulate
 * advances the mean and adds to that sum, and getResult hands the sum back as it is. squareRoot
 * takes the square root of such a value.
 */
package IxriRo;

import cdata.sql.ColumnInfo;

import java.math.BigDecimal;

public class VarianceAdapter
  extends ColumnValueAdapter
{
  public VarianceAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options)
  {
    super(context, info, options);
  }
  
  @Override
  protected AggregateAccumulator getAccumulator(EvaluatorRow state, int index, boolean create)
  {
    // An index past the stored state starts a fresh accumulator; otherwise the accumulator stored
    // at that index is reused.
    return state.size() <= index ? new VarianceAccumulator() : (AggregateAccumulator)state.valueAt(index);
  }
  
  // Running update of the mean, adding the product of the deltas before and after it to the accumulated sum
  @Override
  protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value)
    throws Exception
  {
    // Example: after one value 2 (mean 2), adding x = 4 gives count 2, delta 2, new mean 3, new
    // delta 1, and a product of 2 added to the sum.
    VarianceAccumulator counting = (VarianceAccumulator)accumulator;
    long count = counting.getCount() + 1L;
    EvaluatorValue mean = counting.getMean();
    EvaluatorValue delta = NumericOps.subtract(value, mean, getContext());
    EvaluatorValue newMean = NumericOps.add(mean, NumericOps.divide(delta, count), getContext());
    
    counting.setMean(newMean);
    EvaluatorValue newDelta = NumericOps.subtract(value, newMean, getContext());
    Object deltaValue = delta.getValue();
    Object newDeltaValue = newDelta.getValue();
    
    PlainEvaluatorValue product;
    // BigDecimal arithmetic is kept when both deltas are BigDecimal; otherwise both are multiplied
    // as doubles.
    if (((deltaValue instanceof BigDecimal)) && ((newDeltaValue instanceof BigDecimal))) {
      product = new PlainEvaluatorValue(((BigDecimal)deltaValue).multiply((BigDecimal)newDeltaValue));
    } else {
      product = new PlainEvaluatorValue(Double.valueOf((deltaValue instanceof BigDecimal ? ((BigDecimal)deltaValue).doubleValue() : ((Double)deltaValue).doubleValue()) * (newDeltaValue instanceof BigDecimal ? 
        ((BigDecimal)newDeltaValue).doubleValue() : ((Double)newDeltaValue).doubleValue())));
    }
    Object sum;
    
    // The first product starts the sum, and each later product is added to the accumulator's
    // current value.
    if (accumulator.isNull())
    {
      sum = product;
    }
    else
    {
      EvaluatorValue added = NumericOps.add(accumulator, product, getContext());
      
      sum = added;
    }
    accumulator.setValue(((EvaluatorValue)sum).getValue());
    accumulator.update();
    return accumulator;
  }
  
  @Override
  protected Object getResult(EvaluatorValue value)
  {
    // Returns the accumulated sum of products as is, without dividing by a count.
    return value.getValue();
  }
  
  protected Object squareRoot(EvaluatorValue value)
  {
    // A null value stays null. A BigDecimal goes through double, so any precision beyond a
    // double's is lost.
    if (value.isNull()) {
      return null;
    }
    Object raw = value.getValue();
    if ((raw instanceof BigDecimal)) {
      return new BigDecimal(Math.sqrt(((BigDecimal)raw).doubleValue()));
    }
    return Math.sqrt((Double)raw);
  }
}

package IxriRo;

import cdata.sql.ColumnInfo;

public class PassthroughColumn extends ColumnValueAdapter {

  public PassthroughColumn(AggregateContext c, ColumnInfo i, AggregateOptions o) {
    super(c, i, o);

  }

  @Override
  protected NumericValue accumulate(AggregateAccumulator aAccumulator, NumericValue aValue) throws Exception {
    // Always returns the accumulator itself; the incoming value is ignored.
    return aAccumulator;
  }
}

package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * LEAD over the frame from the current row to the next (ROWS BETWEEN CURRENT ROW AND 1
 * FOLLOWING): each frame slot is fed its own row first, then the next one, so the running value
 * is the second value fed, NULL while there is none (the partition's last row).
 */
public class FrameFunctionAdapter extends ColumnValueAdapter {
  public FrameFunctionAdapter(AggregateContext context, ColumnInfo info, AggregateOptions options) {
    super(context, info, options);
  }

  @Override
  protected NumericValue accumulate(AggregateAccumulator accumulator, NumericValue value) {
    if (accumulator.getCount() == 1) {
      accumulator.setValue(value.getValue());
    }
    accumulator.update();
    return accumulator;
  }
}

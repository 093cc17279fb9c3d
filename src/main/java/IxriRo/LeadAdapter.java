package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * LEAD over the frame from the current row to the row the offset ahead (ROWS BETWEEN CURRENT ROW
 * AND offset FOLLOWING): each frame slot is fed its own row first, then the following ones, so the
 * running value is the value fed offset rows after the first, the default (the third argument,
 * NULL by default) while there is none (the partition's last rows).
 */
public class LeadAdapter extends ColumnValueAdapter {
  public LeadAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
    super(context, info, options);
  }

  @Override
  protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception {
    if (accumulator.isEmpty()) {
      accumulator.setValue(((WindowAggregateNode) getContext()).argumentAt(2));
    }
    if (accumulator.getCount() == LagAdapter.offset((WindowAggregateNode) getContext())) {
      accumulator.setValue(value.getValue());
    }
    accumulator.update();
    return accumulator;
  }
}

package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * LAG: fed the rows of a partition in order, the running value is the previous row's value of the
 * argument (NULL for the first row).
 */
public class FrameValueAdapter extends ColumnValueAdapter {
  public FrameValueAdapter(AggregateContext context, ColumnInfo info, AggregateOptions options) {
    super(context, info, options);
  }

  @Override
  protected AggregateAccumulator getAccumulator(AggregateState state, int index, boolean create) {
    return state.size() <= index || !(state.getAt(index) instanceof PreviousValue) ? new PreviousValue() : (AggregateAccumulator) state.getAt(index);
  }

  @Override
  protected NumericValue accumulate(AggregateAccumulator accumulator, NumericValue value) {
    PreviousValue previous = (PreviousValue) accumulator;
    previous.setValue(previous.isEmpty() ? null : previous.current);
    previous.current = value.getValue();
    previous.update();
    return previous;
  }

  static class PreviousValue extends AggregateAccumulator {
    Object current;

    @Override
    public void reset() {
      super.reset();
      current = null;
    }
  }
}

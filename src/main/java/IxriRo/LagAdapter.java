package IxriRo;

import cdata.sql.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * LAG: fed the rows of a partition in order, the running value is the value of the argument the
 * offset (the second argument, 1 by default) rows back, or the default (the third argument, NULL
 * by default) while there is no such row.
 */
public class LagAdapter extends ColumnValueAdapter {
  public LagAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
    super(context, info, options);
  }

  @Override
  protected AggregateAccumulator getAccumulator(EvaluatorRow state, int index, boolean create) {
    return state.size() <= index || !(state.valueAt(index) instanceof PreviousValue) ? new PreviousValue() : (AggregateAccumulator) state.valueAt(index);
  }

  @Override
  protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception {
    PreviousValue previous = (PreviousValue) accumulator;
    previous.values.add(value.getValue());
    int back = previous.values.size() - 1 - offset((WindowAggregateNode) getContext());
    previous.setValue(back >= 0 && back < previous.values.size() ? previous.values.get(back) : ((WindowAggregateNode) getContext()).argumentAt(2));
    previous.update();
    return previous;
  }

  /** LAG's and LEAD's offset in the row being fed: the second argument, 1 without one. */
  static int offset(WindowAggregateNode context) throws Exception {
    return ValueConverter.getValueAsInt(context.argumentAt(1), 1);
  }

  static class PreviousValue extends AggregateAccumulator {
    List<Object> values = new ArrayList<Object>();

    @Override
    public void reset() {
      super.reset();
      values = new ArrayList<Object>();
    }
  }
}

/*
 * Aggregates a column by appending each non-null value to a text accumulator, formatted with the
 * context's format settings and the column info.
 */
package IxriRo;

import cdata.sql.ColumnInfo;

public class GroupConcatAdapter extends ColumnValueAdapter {
  public GroupConcatAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
    super(context, info, options);
  }

  @Override
  protected AggregateAccumulator getAccumulator(EvaluatorRow state, int index, boolean create) {
    // When state has no entry at index, a new accumulator is returned without being stored in
    // state.
    return state.size() <= index ? new TextAccumulator() : (AggregateAccumulator) state.valueAt(index);
  }

  @Override
  protected EvaluatorValue accumulate(AggregateAccumulator acc, EvaluatorValue value) throws Exception {
    // A null value is skipped and leaves the accumulator as it was; the same accumulator is
    // returned in both branches.
    if (value.isNull()) {
      return acc;
    } else {
      ((TextAccumulator) acc).append(value, this.getContext().getFormatSettings(), this.getColumnInfo());
      return acc;
    }
  }

  @Override
  public int getDataType() {
    return 12;
  }
}

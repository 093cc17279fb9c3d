/*
 * An aggregate column adapter whose accumulate step ignores each incoming value and returns the
 * accumulator unchanged.
 */
package IxriRo;

import cdata.sql.ColumnInfo;

public class PassthroughColumn extends ColumnValueAdapter {

  public PassthroughColumn(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
    super(context, info, options);

  }

  @Override
  protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception {
    return accumulator;
  }
}

package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * The adapter of ROW_NUMBER: the accumulator at a given index.
 */
public class RowNumberAdapter extends RankAdapter {
    public RowNumberAdapter(AggregateContext context, ColumnInfo info,
            EvaluatorContext options) {
        super (context, info, options, true);
    }

    /**
     * create is not used. Each out-of-range call creates a fresh RowNumberAccumulator.
     */
    @Override
    protected AggregateAccumulator getAccumulator(EvaluatorRow state,
            int index, boolean create) {
        // an index past the end yields a new accumulator
        if (state.size() <= index) {
            return new RowNumberAccumulator();
        }
        return (AggregateAccumulator)state.valueAt(index);
    }
}

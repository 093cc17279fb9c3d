package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * Column proxy that returns the accumulator at a given index.
 */
public class RowNumberAdapter extends RankAdapter {
    public RowNumberAdapter(AggregateContext context, ColumnInfo proxyInfo,
            AggregateOptions options) {
        super (context, proxyInfo, options, true);
    }

    /**
     * isOuterAggregate is not used. Each out-of-range call creates a fresh RowNumberAccumulator.
     */
    @Override
    protected AggregateAccumulator getAccumulator(AggregateState allAccumulators,
            int index, boolean isOuterAggregate) {
        // an index past the end yields an empty accumulator
        if (allAccumulators.size() <= index) {
            return new RowNumberAccumulator();
        }
        return (AggregateAccumulator)allAccumulators.getAt(index);
    }
}

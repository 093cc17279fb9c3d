/*
 * Evaluates rank-style window columns with BIGINT results. Each index holds a rank or dense-rank
 * accumulator, and each accumulation step passes the window's frame size, ordering flag and
 * partition row count to that accumulator, ignoring the incoming value.
 */
package IxriRo;

import cdata.sql.ColumnInfo;

import java.sql.Types;

public class RankAdapter extends ColumnValueAdapter 
{
	/**
	 * Selects DenseRankAccumulator rather than RankAccumulator when no accumulator exists yet at an
	 * index.
	 */
	private boolean dense;

	public RankAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options, boolean dense) 
	{
		super(context, info, options);
		
		this.dense = dense;
	}

	@Override
	public void validateArguments(String name, ConditionHolder argument, ConditionHolder filter, ConditionHolder orderBy, boolean distinct) throws Exception 
	{
		// Requires ORDER BY and rejects DISTINCT and an explicit window frame.
		if (orderBy == null)
			reportMissingOrderBy(name);
		
		if (distinct)
			reportDistinctNotAllowed(name);
		
		if (getContext().hasWindowFrame())
			reportWindowFrameNotAllowed(name);
	}

	@Override
	protected AggregateAccumulator getAccumulator(EvaluatorRow state, int index, boolean create) 
	{
		// A missing slot yields a new accumulator, which this method does not store in state.
		if (state.size() <= index)
            return dense ? new DenseRankAccumulator() : new RankAccumulator();
		
		return (AggregateAccumulator)state.valueAt(index);
	}

	@Override
	protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception 
	{
		WindowAggregateNode column = (WindowAggregateNode)getContext();
		((RankAccumulator)accumulator).setWindow(column.getFrameSize(), column.isOrdered(), getPartitionRowCount());
		
		return accumulator;
	}

	@Override
	public int getDataType() 
	{
		return Types.BIGINT;
	}
}

package IxriRo;

import cdata.sql.ColumnInfo;

import java.sql.Types;

public class SubQueryColumnProxy extends ColumnValueAdapter 
{
	/**
	 * Selects DefaultScalarValue rather than ScalarValue when no accumulator exists yet at an
	 * index.
	 */
	private boolean useDefault;

	public SubQueryColumnProxy(AggregateContext context, ColumnInfo info, AggregateOptions options, boolean useDefault) 
	{
		super(context, info, options);
		
		this.useDefault = useDefault;
	}

	@Override
	public void validateArguments(String rowKey, ConditionHolder filterGroups, ConditionHolder groupByGroups, ConditionHolder havingGroups, boolean hasGrouping) throws Exception 
	{
		// The primary value is applied only when there are no HAVING groups. Grouping and nesting
		// each add their own application.
		if (havingGroups == null)
			reportMissingOrderBy(rowKey);
		
		if (hasGrouping)
			reportDistinctNotAllowed(rowKey);
		
		if (getContext().hasWindowFrame())
			reportWindowFrameNotAllowed(rowKey);
	}

	@Override
	protected AggregateAccumulator getAccumulator(AggregateState values, int index, boolean hasGrouping) 
	{
		// Reuses the accumulator already stored at index and creates a new one only past the end
		// of the list.
		if (values.size() <= index)
            return useDefault ? new DefaultScalarValue() : new ScalarValue();
		
		return (AggregateAccumulator)values.get(index);
	}

	@Override
	protected NumericValue accumulate(AggregateAccumulator accumulator, NumericValue value) throws Exception 
	{
		// The incoming value is not used. The accumulator gets its window settings from the owning
		// column and is itself returned.
		WindowAggregateNode column = (WindowAggregateNode)getContext();
		((ScalarValue)accumulator).setWindow(column.getFrameSize(), column.isOrdered(), getStatus());
		
		return accumulator;
	}

	@Override
	public int getDataType() 
	{
		return Types.BIGINT;
	}
}

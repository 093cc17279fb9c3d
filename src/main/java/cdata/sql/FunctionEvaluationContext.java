package cdata.sql;

/**
 * What a function sees while it runs: the connection, the converters and comparer, the
 * connection's properties, and the result type it is to give.
 */
public abstract class FunctionEvaluationContext {
	private ResultDataType functionResultDataType;

	public abstract IDataConnection getConnection();

	public abstract IValueComparer getComparer();

	public abstract IValueConverter getConverter();

	public abstract IValueConverter getClientConverter();

	public abstract ICoreTypeConverter getInvariantTypeConverter();

	public abstract Object getProperty(String name);

	public abstract boolean isCaseSensitive();

	public ResultDataType getFunctionResultDataType() {
		return functionResultDataType;
	}

	public void setFunctionResultDataType(ResultDataType type) {
		this.functionResultDataType = type;
	}
}

package cdata.sql;

/**
 * A SQL function that the engine evaluates itself. A return data type of -99 means the function
 * can't name it before it runs.
 */
public interface IFunction {
	String getName();

	int getMinArgs();

	int getMaxArgs();

	int getReturnDataType(Object[] args);

	boolean isAggregateFunction();

	boolean isPreEvaluatable();

	boolean isServerSideFunction();

	boolean isPushdownSafe();

	/**
	 * Settles the function's result before it runs, from what is known of its arguments.
	 */
	IFunctionArg prepare(IFunctionArg[] args) throws Exception;

	Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception;
}

package cdata.sql;

/**
 * Finds the function that a formula column calls, and tells whether the data source runs it.
 */
public interface IFunctionResolver {
	IFunction lookup(String name, int kind, Object[] args) throws Exception;

	IFunction resolveFunction(SqlFormulaColumn column, boolean strict) throws Exception;

	boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column, boolean strict);
}

/*
 * Declares four abstract steps a handler subclass supplies: building a result from a table
 * definition, binding a column's data type, opening, and registering an extension function.
 */
package IxriRo;

import cdata.sql.IFunction;

abstract class DataAccessHandler {
	public abstract DataAccessResult createHandler(TableDefinition tableDefinition) throws Exception;

	public abstract void bindColumn(String dataType, SqlColumnSpec columnSpec);

	public abstract void open() throws Exception;

	public abstract void registerFunction(IFunction extFunc);
}

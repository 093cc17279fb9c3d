/*
 * Resolves a database name through the parent function context and returns the matched database's
 * own name, or null.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

class DatabaseFunction extends SystemVariableFunctionBase {

	public static final String NAME = "DATABASE";

	public DatabaseFunction(FunctionContext parent) {
		super(parent, NAME, Types.VARCHAR, 1, 1);
	}

	/**
	 * Arguments are not checked by checkArguments. A non-String argument throws ClassCastException.
	 */
	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
		if (args != null && args.length > 0) {
			String database = (String) args[0];
			if (database != null) {
				// The result comes from the found DatabaseInfo, not the argument; a missing
				// argument, a null argument or an unknown database yields null.
				DatabaseInfo rv = this.parent.findDatabase(database);
				if (rv != null) {
					return rv.getName();
				}
			}
		}
		return null;
	}

}

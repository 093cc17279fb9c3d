/*
 * Implements the SQL LEFT function, returning the first count characters of a string, or NULL when
 * either argument is NULL.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class LeftFunction extends BaseFunction {

	public LeftFunction() {
		super("LEFT", Types.VARCHAR, 2, 2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext functionevaluationcontext, Object[] args) throws Exception {
		checkArguments(args);
		if (isNull(args[0]) || isNull(args[1]))
			return null;
		String s = ValueConverter.getValueAsString(args[0], null);
		int count = ValueConverter.getValueAsInt(args[1], 0);
		if (count < 0)
			throw SqlErrors.formatError("Function", SqlErrors.format("The count value requires a positive number."), new Object[0]);
		// Math.min keeps the end index within the string, so LEFT('abc', 5) gives 'abc' and a
		// count of 0 gives the empty string.
		return s.substring(0, Math.min(s.length(), count));
	}
}

/*
 * The SQL RIGHT(string, n) function returns the last n characters as VARCHAR, or null when either
 * argument is null.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class RightFunction extends BaseFunction{

	public RightFunction() {
		super("RIGHT", Types.VARCHAR,2,2);
	}
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] params)
			throws Exception {
		checkArguments(params);
		if(isNull(params[0])||isNull(params[1]))
			return null;
		String val = ValueConverter.getValueAsString(params[0],null);
		int n = ValueConverter.getValueAsInt(params[1],0);
		if(n<0)
			throw SqlErrors.formatError("Function", SqlErrors.format("You must provide a positive number for the characters to count."), new Object[0]);
		// For "abcdef" and n 2 the start index is 4, giving "ef"; an n of 10 clamps the start to 0
		// and returns the whole string.
		return val.substring(Math.max(0, val.length()-n), val.length());
	}

}

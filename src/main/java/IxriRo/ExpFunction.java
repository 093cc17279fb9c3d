/*
 * Defines the SQL function EXP with a DOUBLE result. Evaluating it returns e raised to the
 * argument, or null when the argument is null.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class ExpFunction extends BaseFunction {

	public ExpFunction() {
		super("EXP", Types.DOUBLE, 1, 1);
	}
	
	/* (non-Javadoc)
	 * @see cdata.sql.IFunction#evaluate(cdata.sql.FunctionEvaluationContext, java.lang.Object[])
	 */
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object args[]) throws Exception {
		checkArguments(args);
		
		if (isNull(args[0]))
			return null;

		// The argument is converted to a float and then widened to double: for example, 2 gives
		// about 7.389.
		double n0 = ValueConverter.getValueAsFloat(args[0], 1.0f);
		
		
		return java.lang.Math.pow(java.lang.Math.E, n0);
	}
}

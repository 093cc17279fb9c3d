/*
 * Evaluates an expression given as the first argument against the remaining arguments, compiling
 * each distinct expression text once and reusing the compiled form from a per-instance table.
 */
package IxriRo;

import java.util.Hashtable;

public class ExprFunction extends FunctionBase implements Formatter {

	private Hashtable<String, CalcExpression> compiledExpressions = new Hashtable<String, CalcExpression>();
	
	@Override
	public String getInfo() {
		return 	"<rsb:info title='EXPR ( expression )' desc='Evaluates the expression.'>" +
					"<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
					"<input name='expression' desc='The expression. Operators allowed are +, -, *, /, ==, !=, >, <, >=, and <=.' required='true' />" +
					"<output desc='The value of the expression.' xs:type='string'/>" +
				"</rsb:info>";
	}
	
	@Override
	public String evaluate(String[] args) throws CodedException {
		
		if (args.length < 1)
			throw ErrorFactory.create("EXPR", "You must set one parameter.", new Object[0]);

		String key = args[0];
		CalcExpression expr = null;
		
		// Compiled expressions are cached so as to not have to compile
		// later on:
		if (this.compiledExpressions.containsKey(key)) {
			expr = this.compiledExpressions.get(key);
		} else {
			try {
				expr = CalcExpression.parse(key);
			} catch (Exception ex) {
				throw new CodedException("EXPR", StringUtils.errorMessage(ex));
			}
			// Entries are never removed; a text that fails to parse is not stored, so it is parsed
			// again on the next call.
			this.compiledExpressions.put(key, expr);
		}
		
		// Drops the expression itself, so args {"a+b", "1", "2"} give {"1", "2"}; with a single
		// argument the array is empty.
		String[] argValues = new String[args.length - 1];
		System.arraycopy(args, 1, argValues, 0, argValues.length);
		
		// Evaluate the expression:
		try {
			return expr.evaluate(argValues);
		} catch (ParseException ex) {
			throw new CodedException("EXPR", StringUtils.errorMessage(ex));
		}
	}
}

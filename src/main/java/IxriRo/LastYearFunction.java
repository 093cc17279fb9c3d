/*
 * SQL function LAST_YEAR: a TIMESTAMP-typed value for today's date moved back one year.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class LastYearFunction extends BaseFunction {

	public LastYearFunction() {
		super("LAST_YEAR", Types.TIMESTAMP, 0, 0);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext c, Object[] v) throws Exception {
		checkArguments(v);
		DateTimeValue now = DateTimeValue.now();
		// Rebuilding the value from year, month and day drops the current time of day before the
		// year is subtracted.
		DateTimeValue value = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay());
		value.addYears(-1);
		return value;
	}
}

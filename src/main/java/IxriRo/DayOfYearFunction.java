/*
 * SQL DAYOFYEAR converts its single argument to a DateTimeValue and returns that value's day of
 * the year, or null when the argument is null.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class DayOfYearFunction extends BaseFunction {

	public DayOfYearFunction() {
		super("DAYOFYEAR", Types.INTEGER, 1, 1);
	}


	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] arr) throws Exception{
		checkArguments(arr);

		if(isNull(arr[0])) return null;

		DateTimeValue dtv = ValueConverter.getValueAsRSBDateTime(arr[0], new DateTimeValue());
		return dtv.getDayOfYear();
	}

}

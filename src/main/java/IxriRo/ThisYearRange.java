/*
 * Supplies the THIS_YEAR range: the start is midnight on 1 January of the current year and the end
 * is midnight on 1 January of the next year, both formatted by the connection's type converter as
 * DATETIME literals.
 */
package IxriRo;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class ThisYearRange extends RelativeDateRangeFunction {
	
	public ThisYearRange(EngineConnectionContext parent) {
		super(parent);
	}

	@Override
	public String getName() {
		return "THIS_YEAR";
	}

	@Override
	public SqlValueExpression getStart() {
		DateTimeValue now = new DateTimeValue();
		DateTimeValue tm = new DateTimeValue(now.getYear(), 1, 1, 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, connection.getTypeConverter().convertToString(tm));
	}

	@Override
	public SqlValueExpression getEnd() {
		DateTimeValue now = new DateTimeValue();
		// Only the year of the shifted time is kept, so the month and day are reset to 1 January.
		now.addYears(1);
		DateTimeValue tm = new DateTimeValue(now.getYear(), 1, 1, 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, connection.getTypeConverter().convertToString(tm));
	}

}

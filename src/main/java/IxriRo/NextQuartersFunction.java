/*
 * Computes the NEXT_N_QUARTERS range. It runs from the first day of the next calendar quarter to
 * the first day of the quarter after count quarters, and each end is turned into a DATETIME
 * expression by the connection's type converter.
 */
package IxriRo;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextQuartersFunction extends RelativeDateRangeFunction
{
    public NextQuartersFunction(final ConnectionBase connection) {
        super(connection);
    }
    
    @Override
    public String getName() {
        return "NEXT_N_QUARTERS";
    }
    
    @Override
    public SqlValueExpression getStart() {
        final DateTimeValue date = new DateTimeValue();
        // With months 1 to 12, this adds 1 to 3 months to reach the next quarter's first month.
        // May gives (5-1)%3 = 1 and adds 2, giving July; June adds 1, also giving July. Only year
        // and month are kept, with day 1 at midnight.
        date.addMonths(3 - (date.getMonth() - 1) % 3);
        final DateTimeValue start = new DateTimeValue(date.getYear(), date.getMonth(), 1, 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, this.connection.getTypeConverter().convertToString(start));
    }
    
    @Override
    public SqlValueExpression getEnd() {
        final DateTimeValue date = new DateTimeValue();
        // Uses the same step plus 3 months for each counted quarter. May with count 2 adds 2+6 = 8
        // months, which gives January 1 of the next year.
        date.addMonths(3 - (date.getMonth() - 1) % 3 + 3 * this.count);
        final DateTimeValue start = new DateTimeValue(date.getYear(), date.getMonth(), 1, 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, this.connection.getTypeConverter().convertToString(start));
    }
}

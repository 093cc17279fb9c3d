/*
 * Supplies NEXT_90_DAYS as a relative date range. The start is the date of a newly created
 * DateTimeValue with the time set to 00:00:00, and the end is that date plus 90 days at 00:00:00.
 * Each bound is turned into text by the connection's type converter and wrapped as a DATETIME SQL
 * value.
 */
package IxriRo;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextNinetyDaysFunction extends RelativeDateRangeFunction
{
    public NextNinetyDaysFunction(ConnectionBase conn)
    {
        super(conn);
    }

    @Override
    public String getName()
    {
        return "NEXT_90_DAYS";
    }

    @Override
    public SqlValueExpression getStart()
    {
        DateTimeValue dob = new DateTimeValue();
        DateTimeValue maxDate = new DateTimeValue(dob.getYear(), dob.getMonth(), dob.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, ((JdbcConnection) connection).getTypeConverter().convertToString(maxDate));
    }

    @Override
    public SqlValueExpression getEnd()
    {
        DateTimeValue dob = new DateTimeValue();
        dob.addDays(90);
        DateTimeValue maxDate = new DateTimeValue(dob.getYear(), dob.getMonth(), dob.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, connection.getTypeConverter().convertToString(maxDate));
    }
}

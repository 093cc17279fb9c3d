/*
 * Evaluates DATEDIFF(part, start, end) as a BIGINT. The part name is lowercased and mapped to a
 * DatePart through a static alias table. Both dates are truncated to that part's precision, and
 * the end date's diff against the start is taken in a numeric unit chosen by getUnitCode. The
 * alias table is built once in the static initializer and afterwards only read, by evaluate and by
 * parseDatePart. Unknown names become DatePart.NONE and are rejected only when getUnitCode finds
 * no case for them.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.Hashtable;

public class DateDiffFunction extends BaseFunction {

	public DateDiffFunction() {
		super("DATEDIFF", Types.BIGINT, 3, 3);
	}

    /**
     * Keys are lower-case aliases and callers lowercase their input first, so 'YYYY' and 'yyyy'
     * both resolve to YEAR.
     */
    private static final Hashtable<String, DatePart> datePartMap = new Hashtable<>();

    static {
        datePartMap.put("year", DatePart.YEAR);
        datePartMap.put("yy", DatePart.YEAR);
        datePartMap.put("yyyy", DatePart.YEAR);
        datePartMap.put("quarter", DatePart.QUARTER);
        datePartMap.put("qq", DatePart.QUARTER);
        datePartMap.put("q", DatePart.QUARTER);
        datePartMap.put("month", DatePart.MONTH);
        datePartMap.put("mm", DatePart.MONTH);
        datePartMap.put("m", DatePart.MONTH);
        datePartMap.put("dayofyear", DatePart.DAY_OF_YEAR);
        datePartMap.put("dy", DatePart.DAY_OF_YEAR);
        datePartMap.put("y", DatePart.DAY_OF_YEAR);
        datePartMap.put("day", DatePart.DAY);
        datePartMap.put("dd", DatePart.DAY);
        datePartMap.put("d", DatePart.DAY);
        datePartMap.put("week", DatePart.WEEK);
        datePartMap.put("wk", DatePart.WEEK);
        datePartMap.put("ww", DatePart.WEEK);
        datePartMap.put("weekday", DatePart.WEEKDAY);
        datePartMap.put("dw", DatePart.WEEKDAY);
        datePartMap.put("hour", DatePart.HOUR);
        datePartMap.put("hh", DatePart.HOUR);
        datePartMap.put("minute", DatePart.MINUTE);
        datePartMap.put("mi", DatePart.MINUTE);
        datePartMap.put("n", DatePart.MINUTE);
        datePartMap.put("second", DatePart.SECOND);
        datePartMap.put("ss", DatePart.SECOND);
        datePartMap.put("s", DatePart.SECOND);
        datePartMap.put("millisecond", DatePart.MILLISECOND);
        datePartMap.put("ms", DatePart.MILLISECOND);
        datePartMap.put("microsecond", DatePart.MICROSECOND);
        datePartMap.put("mcs", DatePart.MICROSECOND);
        datePartMap.put("nanosecond", DatePart.NANOSECOND);
        datePartMap.put("ns", DatePart.NANOSECOND);
    }

	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
		super.checkArguments(args);

        Object startDate = args[1];
        Object endDate = args[2];
        // A null start or end returns null before the date part is checked, even when the part
        // argument is itself null or unknown.
        if (isNull(startDate) || isNull(endDate)) {
            return null;
        }

        DateTimeValue d1 = toDateTime(ctx, startDate, new DateTimeValue(0L));
        DateTimeValue d2 = toDateTime(ctx, endDate, new DateTimeValue(0L));
        if (isNull(args[0])) {
            throw ErrorMessages.formatError("Function", ErrorMessages.message("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[]{getName()});
        }
        // Lowercased so the lookup matches the table's lower-case keys; an unrecognised string
        // leaves datePart as NONE.
        String strDatePart = ValueConverter.getValueAsString(args[0], "").toLowerCase();

        DatePart datePart = DatePart.NONE;
        if (datePartMap.containsKey(strDatePart)) {
            datePart = datePartMap.get(strDatePart);
        }

        // day of year and weekday are compared at day precision
        DatePart datePartCompare = datePart;
        if (datePart == DatePart.DAY_OF_YEAR || datePart == DatePart.WEEKDAY) {
            datePartCompare = DatePart.DAY;
        }

        // getUnitCode runs before truncation, so an unsupported part throws before any truncating.
        // For example, 'dy' becomes DAY_OF_YEAR, truncates at DAY and uses unit 0, exactly like
        // 'dd'.
        int unit = getUnitCode(datePart, strDatePart);

        d1 = DateArithmetic.truncate(d1, datePartCompare);
        d2 = DateArithmetic.truncate(d2, datePartCompare);

        return d2.diff(d1, unit);
	}

    /**
     * Maps a DatePart to the numeric unit code passed to DateTimeValue.diff. NONE has no case, so
     * it falls through to the invalid-part error, which carries the original string. Microsecond
     * and nanosecond throw their own errors.
     */
    static private int getUnitCode(DatePart datePart, String strDatePart) throws CodedException {
        switch (datePart) {
            case YEAR:
                return 8;
            case QUARTER:
                return 7;
            case MONTH:
                return 6;
            case DAY:
            case DAY_OF_YEAR:
            case WEEKDAY:
                return 0;
            case HOUR:
                return 1;
            case MINUTE:
                return 2;
            case SECOND:
                return 3;
            case MILLISECOND:
                return 4;
            case MICROSECOND:
                throw ErrorMessages.formatError("Function", ErrorMessages.message("Microsecond is not yet supported."), new Object[0]);
            case NANOSECOND:
                throw ErrorMessages.formatError("Function", ErrorMessages.message("Nanosecond is not yet supported."), new Object[0]);
            case WEEK:
                return 5;
        }

        throw ErrorMessages.formatError("Function", ErrorMessages.format("Invalid date part string [{0}],", new Object[]{strDatePart}), new Object[0]);
    }

    /**
     * Public lookup sharing the alias table; it returns NONE for unknown names instead of
     * throwing.
     */
    static public DatePart parseDatePart(String datePart) {
        String strDatePart = datePart.toLowerCase();
        if (datePartMap.containsKey(strDatePart)) {
            return datePartMap.get(strDatePart);
        }
        return DatePart.NONE;
    }

}

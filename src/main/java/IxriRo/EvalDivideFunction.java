/*
 * Divides a numeric value by a parameter that defaults to 2, rounding to ten decimal places, and
 * returns the result as formatted decimal text.
 */
package IxriRo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EvalDivideFunction extends BaseFormatter implements Formatter {
	@Override
	public String getInfo() {
		return "<rsb:info title=\'[rss:attr | "
				+ StringUtils.getFormatterName(this) + "([value])]\' desc=\'Returns the result of dividing the numeric attribute value by the specified value of the parameter.\'>"
				+ "<ns prefix=Math             name=http://www.vendor.example/formatters/math />"
				+ "<input name=\'value\' desc=\'The optional numeric value to divide the numeric attribute value by. Default is 2.\' default=\'2\'/>"
				+ "<output desc=\'The results of dividing the numeric attribute value with the specified parameter value.\'/></rsb:info>";
	}

	@Override
	public String format(String srcValue, String[] params) throws CodedException {
		// The source value is parsed with BigDecimal.ZERO as parseDecimal's second argument, and
		// the divisor below is parsed with 2 in the same way.
		BigDecimal value = NumberUtils.parseDecimal(srcValue, BigDecimal.ZERO);
		BigDecimal divBy = BigDecimal.valueOf(2L);
		if (params != null && params.length > 0) {
			// Only params[0] is read. A null or empty params array keeps the divisor at 2.
			divBy = NumberUtils.parseDecimal(params[0], divBy);
		}

		// Scale 10 with HALF_UP makes 2/3 come out as 0.6666666667 and 7/2 as 3.5000000000, before
		// formatDecimal. BigDecimal.divide throws ArithmeticException when the divisor is zero.
		return NumberUtils.formatDecimal(value.divide(divBy, 10, RoundingMode.HALF_UP));
	}
}

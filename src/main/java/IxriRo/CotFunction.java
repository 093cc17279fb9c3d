/*
 * Implements the SQL COT function by parsing its first argument as an angle in radians and
 * returning the cosine divided by the sine as text.
 */
package IxriRo;

public class CotFunction extends FunctionBase implements Formatter {
	@Override
	public String getInfo() {
		return "<rsb:info title='COT ( float_expression )' desc='Returns the trigonometric cotangent of the angle in radians specified by float_expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression of the angle in radians.' required='true' /><output desc='Returns the trigonometric cotangent of the angle in radians.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] text) throws CodedException {
		// Only text[0] is read, so extra arguments are ignored; an empty array raises the
		// parameter error.
		if (text.length < 1) {
			throw FunctionErrors.create("COT", "You must set one parameter.", new Object[0]);
		} else {
			double[] result = new double[1];
			if (!NumberUtils.tryParseDouble(text[0], result)) {
				NumberUtils.throwCastNumber("COT", text[0]);
			}

			// Double division never throws, so an input of 0 yields Infinity. An input of "1"
			// gives cos(1)/sin(1), about 0.5403/0.8415, which is roughly 0.642.
			return "" + Math.cos(result[0]) / Math.sin(result[0]);
		}
	}
}

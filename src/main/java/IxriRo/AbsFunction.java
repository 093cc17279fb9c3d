/*
 * Implements the ABS formatter. It requires exactly one operand, parses it as a double, and
 * returns the absolute value as text.
 */
package IxriRo;

public class AbsFunction extends FunctionBase implements Formatter
{

	public AbsFunction()
	{
		super();
	}

	@Override
	public String getInfo()
	{
		return "<rsb:info title='ABS ( numeric_expression )' desc='Returns the absolute (positive) value of the specified numeric expression.'><ns prefix=SqlMath        name=http://www.flowline.example/formatters/string /><input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' /><output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(final String[] operands)
		throws EngineException
	{
		if (operands.length != 1)
			throw FunctionErrors.create("ABS", "You must set one parameter.");

		// The one-element array is an out parameter that tryParseDouble fills on success.
		double[] outval = new double[1];
		if (!NumberUtils.tryParseDouble(operands[0], outval))
		{
			NumberUtils.throwCastNumber("ABS", operands[0]);
		}

		// The value is concatenated with an empty string, so "-2" becomes "2.0".
		return "" + Math.abs(outval[0]);
	}
}

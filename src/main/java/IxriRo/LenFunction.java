/*
 * Implements the SQL LEN function: it checks for exactly one argument and hands the length
 * computation to a shared LengthFormatter.
 */
package IxriRo;

public class LenFunction extends FunctionBase implements Formatter
{
	/**
	 * One static LengthFormatter instance is reused across every call and every LenFunction
	 * instance.
	 */
	private static final LengthFormatter stringHelper = new LengthFormatter();

	@Override
	public String getInfo()
	{
		return "<rsb:info title='LEN(string_expression)' desc='Returns the number of characters of the specified string expression.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='string_expression' desc='The string expression.' req='true'/><output desc='The number of characters of the specified string expression.' xs:type='int'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws CodedException {
		// Any other argument count, zero included, raises the coded error that FunctionErrors
		// builds under this function's name.
		if (args.length != 1) {
			throw FunctionErrors.create(StringUtils.nameOf(this),
					"You must set one parameter.", new Object[0]);
		}

		return stringHelper.format(args[0], new String[0]);

	}
}

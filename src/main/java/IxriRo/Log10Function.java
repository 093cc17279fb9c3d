/*
 * Implements the LOG10 formatter function. getInfo describes one float input and a double output,
 * and evaluate parses the first argument as a double and returns its base-10 logarithm as a
 * string.
 */
package IxriRo;

public class Log10Function extends FunctionBase implements Formatter
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='LOG10 ( float_expression )' desc='Returns the base-10 logarithm of the specified float expression.'>" +
	    	"<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />" + 
		    "<input name='float_expression' desc='The expression of type float.' required='true' />" +
		    "<output desc='The base 10 logarithm of the specified float expression.' xs:type='double'/>" +
		    "</rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws CodedException
	{
		// Only an empty array is rejected, and arguments after the first are ignored.
		if (args.length < 1)
			throw FunctionErrors.create("LOG10", "You must set one parameter.", new Object[0]);
	    double[] value = new double[1];
	    if (!NumberUtils.tryParseDouble(args[0], value))
	    	NumberUtils.throwCastNumber("LOG10", args[0]);
        // Concatenating with "" gives Java's double text form: 100 gives "2.0", 0 gives
        // "-Infinity" and a negative value gives "NaN".
        return "" + Math.log10(value[0]);
	}

}

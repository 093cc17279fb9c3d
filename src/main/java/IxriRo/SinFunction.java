/*
 * Implements SIN for exactly one textual argument. The argument is parsed as a double, and its
 * sine is returned as a string. getInfo supplies the function's description.
 */
package IxriRo;

public class SinFunction extends FunctionBase implements Formatter {
	@Override
	public String getInfo() {
    	return "<rsb:info title='SIN ( float_expression )' desc='Returns the trigonometric sine of the angle in radians.'>" +
    		"<ns prefix=SqlMath        name=http://www.scriptformat.example/formatters/string />" +
    		"<input name='float_expression' desc='The float expression specifying the angle in radians.' required='true' />" +
    		"<output desc='The trigonometric sine.' xs:type='double'/>" +
    		"</rsb:info>";
    }
    
    @Override
    public String evaluate(String[] args) throws CodedException {
        if(args.length != 1) {
            throw FunctionErrors.create("SIN", "You must set one parameter.", new Object[0]);
        } else {
            // A one-element array receives the parsed value from tryParseDouble.
            double[] parsed = new double[1];
            if(!NumberUtils.tryParseDouble(args[0], parsed)) {
                NumberUtils.throwCastNumber("SIN", args[0]);
            }

            // String concatenation uses Java's double formatting, so sin(0) gives "0.0".
            return "" + Math.sin(parsed[0]);
        }
    }
}

/*
 * SQL ROUND over a value, an optional position and an optional truncate flag, returning a double.
 * A null value yields null. The value is first rounded to the number of decimals visible in its
 * string form, then rounded half away from zero or truncated toward zero at the requested
 * position.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class RoundFunction
extends BaseFunction
{
  public RoundFunction()
  {
    super("ROUND", Types.DOUBLE, 1, 3);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext ctx, Object[] args)
    throws Exception
  {
    checkArguments(args);
    if(isNull(args[0]))
      return null;
    
    String stringValue = ValueConverter.getValueAsString(args[0], null);
    // Counts the digits after the decimal point in the value's string form, allowing for an
    // exponent. The value is rounded to that many digits before the requested rounding.
    int exponentPos = Math.max(stringValue.lastIndexOf('E'), stringValue.lastIndexOf('e'));
    int exponent = 0;
    if(exponentPos > -1)
    {
      try
      {
        exponent = Integer.parseInt(stringValue.substring(exponentPos + 1));
      }
      catch(NumberFormatException e)
      {
        // An unparseable exponent makes the whole string count as the mantissa, with exponent 0.
        exponentPos = -1;
      }
    }
    int mantissaEnd = exponentPos > -1 ? exponentPos : stringValue.length();
    int precision = stringValue.indexOf('.');
    
    if(precision > -1 && precision < mantissaEnd)
      precision = stringValue.substring(precision + 1, mantissaEnd).length();
    else
      precision = 0;
    // Example: "1.25E-3" has 2 mantissa decimals and exponent -3, giving precision 5. "1.5E2"
    // gives 1-2=-1, which is clamped to 0.
    precision = Math.max(0, precision - exponent);
    
    double result = ValueConverter.getValueAsDouble(args[0], 0.0);
    int roundPosition = 0;
    boolean truncate = false;
    
    if(args.length > 1)
      roundPosition = ValueConverter.getValueAsInt(args[1], 0);
    
    if(args.length > 2 && ValueConverter.getValueAsInt(args[2], 0) != 0)
      truncate = true;
    
    // Example: ROUND(2.5) gives precision 1, so the pre-round keeps 2.5. Position 0 then gives
    // floor(3.0)=3.
    result = roundToPrecision(precision, result);
    
    if(truncate)
      result = truncateToPrecision(roundPosition, result);
    else
      result = roundToPrecision(roundPosition, result);
    
    return Double.valueOf(result);
  }

  private double roundToPrecision(int position, double value)
    throws Exception
  {
    // A negative position scales down: position -2 turns 1234 into 12.34, which rounds to 12 and
    // scales back to 1200. A positive scaled value in [0.5, 1), such as 75 at position -2, throws
    // instead.
    if(position == 0) 
      return roundHalfUp(value);
    else if(position > 0)
    {
      value *= Math.pow(10.0D, position);
      return roundHalfUp(value) / Math.pow(10.0D, position);
    }
    else
    {
      double scale = Math.pow(10.0D, position);
      value *= scale;
      if(value < 1.0D && value >= 0.5D)
        throw SqlErrors.formatError("Function", SqlErrors.format("Precision parameter is not valid."), new Object[0]);
      return roundHalfUp(value) / scale;
    }
  }

  /**
   * Rounds halves away from zero: 2.5 becomes 3 and -2.5 becomes -3.
   */
  private double roundHalfUp(double value)
  {
    double sign = value >= 0.0D ? 1.0D : -1D;
    return sign * Math.floor(Math.abs(value) + 0.5D);
  }

  /**
   * Truncates toward zero by flooring the absolute value and then restoring the sign. Example:
   * 12.34 at position 1 gives 123.4, floored to 123, so 12.3. -1234.56 at position -2 gives -1200.
   */
  private double truncateToPrecision(int position, double value)
  {
    double sign;
    
    sign = value >= 0.0D ? 1.0D : -1D;
    value = Math.abs(value);
    if(position == 0)
      value = sign * Math.floor(value);
    else if(position > 0)
    {
      value *= Math.pow(10D, position);
      value = sign * Math.floor(value) / Math.pow(10D, position);
    }
    else
    {
      double scale = Math.pow(10D, Math.abs(position));
      value = sign * Math.floor(value / scale) * scale;
    }
    
    return value;
  }
}

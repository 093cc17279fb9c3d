/*
 * Implements the SQL CAST function. resolveTargetType turns the type name in the second argument
 * into a numeric type code, and evaluate converts the first argument to that code, one branch per
 * target: dates and times, decimals with precision and scale checks, range-checked integers,
 * infinities, text, dashed identifiers, binary and boolean. prepare computes the result metadata
 * (type, length, scale, display size) from statically bound arguments and returns it in a
 * CastBinding. The static helpers share one argument layout: index 1 is the type name, index 2 the
 * precision (the fractional-second scale for time and timestamp codes), and index 3 the scale.
 * Each value is -1 when it is missing.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;

public class CastFunction extends BaseFunction
{
	   public static final String FUNCTION_NAME = "CAST";

	   /**
	    * Set only by the constructor and reported unchanged by isServerSideFunction.
	    */
	   private boolean serverSide;
	   /**
	    * Strict time parser, created on first use by getFormatter and then reused by this
	    * instance.
	    */
	   private TimeValue.FormatOptions formatter;

	   public CastFunction()
	   {
	      // The no-argument form builds a function that is not server side.
	      this(false);
	   }

	   public CastFunction(boolean serverSide)
	   {
	      super(FUNCTION_NAME, -99, 2, 255);
	      this.serverSide = serverSide;
	   }

	   @Override
	   public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception
	   {
	      // Most branches use the invariant converter; only the time, timestamp and binary
	      // branches use the client converter.
	      ICoreTypeConverter converter = ctx.getInvariantTypeConverter();

	      // Without a second argument there is no target type, so the call yields null instead of
	      // an error.
	      if (args == null || args.length <= 1)
	      {
	         return null;
	      }

	      // The type name is resolved before the null check below, so an unknown type name raises
	      // an error even when the value is null.
	      int targetDatatype = resolveTargetType(args);
	      // Scale comes from args[3], or from args[2] for codes 92 and 93; it is -1 when the
	      // argument is absent.
	      int scale             = getScale(args);
	      Object value        = args[0];

	      // A null value casts to null for every target type.
	      if(value == null)
	         return null;

	      // The date branch reparses non-DateTimeValue input as text under code 93, the code the
	      // timestamp branch handles, and then keeps only year, month and day, so any time of day
	      // is dropped.
	      if(targetDatatype == 91)
	      {
	         if (!(value instanceof DateTimeValue))
	         {
	            String textValue = converter.convertToString(value);
	            value = converter.convertToObject(textValue, 93, 0);
	         }

	         DateTimeValue dtValue = (DateTimeValue)value;
	         value = LocaleTypeConverter.createDate(dtValue.getYear(), dtValue.getMonth(), dtValue.getDay());
	      }
	      else if(targetDatatype == 92)
	      {
	         // UseRSBTime decides whether convertTemporal builds a TimeValue or a time made by
	         // LocaleTypeConverter.
	         boolean rsbTimeValue = getBooleanOption(ctx.getConnection(), DbOptions.UseRSBTime, false);

	         // Values that are already temporal skip text parsing and go straight to truncation in
	         // convertTemporal.
	         if ((value instanceof TimeValue) || (value instanceof DateTimeValue))
	         {
	            return convertTemporal(value, scale, rsbTimeValue);
	         }
	         else
	         {
	            String strValue = converter.convertToString(value);

	            try
	            {
	               // Text is first parsed as a time. If that throws, including a throw from
	               // convertTemporal, the catch reparses it as a full code 93 value and
	               // convertTemporal keeps only its time of day.
	               value = ctx.getClientConverter().getValueAsObject(strValue, 92, scale, null);
	               value = convertTemporal(value, scale, rsbTimeValue);
	            }
	            catch(Exception ex)
	            {
	               // fall back to parsing the text as a timestamp
	           		DateTimeValue dtValue = (DateTimeValue)converter.convertToObject(strValue, 93, scale);
	           		value = convertTemporal(dtValue, scale, rsbTimeValue);
	            }
	            return value;
	         }
	      }
	      else if(targetDatatype == 93)
	      {
	         if(value instanceof DateTimeValue)
	         {
	            DateTimeValue dtValue = (DateTimeValue)value;
	            if(dtValue.getKind() == DateTimeValue.KIND_TIME)
	            {
	               // A time-only DateTimeValue gets the fixed date 1900-01-01, so the result is
	               // always a complete timestamp.
	               value = new DateTimeValue(1900, 1, 1, dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), dtValue.getMillisecond());
	            }
	         }
	         else if(value instanceof TimeValue)
	         {
	            TimeValue tvalue = (TimeValue)value;
	            value = new DateTimeValue(1900, 1, 1, tvalue.getHour(), tvalue.getMinute(), tvalue.getSecond(), tvalue.getMillisecond());
	         }
	         else
	         {
	            // A string that the strict formatter accepts as a bare time is flagged so its date
	            // can be reset after the general conversion.
	            boolean onlyTime = false;
	            if(value instanceof String)
	            {
	               try
	               {
	                  TimeValue.parse((String)value, getFormatter());
	                  onlyTime = true;
	               }
	               catch(Exception E)
	               {
	                  // not a time-only value
	               }
	            }

	            value = ctx.getClientConverter().getValueAsRSBDateTime(value, null);

	            // Whatever date getValueAsRSBDateTime supplied, a time-only string such as
	            // "10:15:00" ends up as 1900-01-01 10:15:00.
	            if(onlyTime)
	            {
	               DateTimeValue dtValue = (DateTimeValue)value;
	               value = new DateTimeValue(1900, 1, 1, dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), dtValue.getMillisecond());
	            }
	         }

	         int precision        = -1;
	         if (args.length >= 3)
	         {
	            // This is the same args[2] value that getScale returns for this code.
	            precision = ValueConverter.getValueAsInt(args[2], -1);
	         }

	         // A precision above 9 leaves the value as it is. From 4 to 9 the nanoseconds are
	         // truncated, not rounded. From 0 to 3 the value is rebuilt from epoch milliseconds.
	         if (precision > 9)
	         {
	            // keep the full precision
	         }
	         else if(precision > 3)
	         {
	            DateTimeValue dtValue = (DateTimeValue)value;
	            int ns = dtValue.getNanos();
	            // Example: precision 6 gives a multiplier of 1000, so 123456789 ns becomes
	            // 123456000. setNanos changes the object held in value.
	            int scaleMultiplier = (int)Math.pow(10, 9 - precision);
	            ns = (ns / scaleMultiplier) * scaleMultiplier;

	            dtValue.setNanos(ns);
	            value = dtValue;
	         }
	         else if (precision > -1)
	         {
	            DateTimeValue dt = (DateTimeValue)value;
	            // Rebuilding from toDate() milliseconds drops any nanoseconds below one
	            // millisecond, even at precision 3. floorDiv rounds pre-1970 instants downwards as
	            // well.
	            long ms = dt.toDate().getTime();

	            // Example: precision 1 gives a multiplier of 100, and ...1234567 ms becomes
	            // ...1234500 ms, the milliseconds the DateTimeValue(long) constructor takes.
	            int scaleMultiplier = (int)Math.pow(10, 3 - precision);
	            ms = Math.floorDiv(ms, (long)scaleMultiplier) * scaleMultiplier;
	            value = new DateTimeValue(ms);
	         }
	         else if (precision == -1)
	         {
	            // no precision given
	         }
	         else
	         {
	            // Only precisions below -1 reach this error.
	            throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The scale value '{0}' is invalid in CAST function.", precision);
	         }

	         return value;
	      }
	      else if (targetDatatype == 3)
	      {
	         // The decimal branch takes its precision from args[2] and its scale from args[3]. If
	         // a scale is given without a precision, the scale exceeds -1 and the check below
	         // throws.
	         int precision = getPrecision(args);

	         if(scale > precision)
	         {
	            throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The scale should be less than or equal to the precision.");
	         }
	         else if (precision > -1)
	         {
	            String strValue = converter.convertToString(value);
	            if (strValue == null || strValue.equals(""))
	            {
	               // Empty text casts to zero rather than failing.
	               return BigDecimal.ZERO;
	            }


	            // Counts the characters before the first point, skipping a leading minus. Example:
	            // "-12.345" gives actualPrecision 2, and "0.5" gives 0 because of the leading-zero
	            // rule.
	            int stringlength = strValue.length();

	            boolean signExists = false;
	            int actualPrecision = 0;
	            boolean isPointExists = true;

	            if (strValue.charAt(0) == '-')
	            {
	               signExists = true;
	            }

	            int begin = (signExists) ? 1 : 0;
	            for (int i = begin; i < stringlength; i++)
	            {
	               if(strValue.charAt(i) == '.')
	               {
	                  // a single leading zero ("0.x") does not count towards the precision
	                  if (actualPrecision == 1 && i - 1 >= 0 && strValue.charAt(i - 1) == '0')
	                     actualPrecision = 0;

	                  isPointExists = false;
	                  continue;
	               }

	               if(isPointExists)
	                  actualPrecision++;
	            }

	              // The precision must cover the integer digits. Example: '123.4' with precision 2
	              // throws.
	              if(precision >= actualPrecision)
	              {
	                  value = ctx.getConverter().getValueAsObject(strValue, targetDatatype, scale, null);
	                  // An absent scale is treated as 0 for the fit check and the rounding.
	                  if(scale == -1)
	                  {
	                      scale = 0;
	                  }

	                  BigDecimal bd = (BigDecimal)value;
	                  // The scale must fit in the digits left after the integer part. Example:
	                  // precision 5 and "12.345" allow a scale of up to 3, and scale 2 with
	                  // HALF_UP gives 12.35.
	                  if (scale <= precision - actualPrecision)
	                  {
	                     // The rounding applies only when the connection property resolves to
	                     // true, with true passed as the fallback; otherwise bd keeps the scale
	                     // the converter produced.
	                     if (StringUtils.toBoolean(ctx.getConnection().getConnectionProperty("AppendZeroSuffixToDecimal"), true))
	                     {
	                        bd = bd.setScale(scale, RoundingMode.HALF_UP);
	                     }
	                  }
	                  else
	                  {
	                        throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The scale '{0}' specified in the CAST function is invalid.",scale);
	                  }
	                  value = bd;
	              }
	              else
	              {
	                 throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The precision '{0}' specified in the CAST function is invalid.",precision);
	              }

	         }
	         else
	         {
	            // With no precision given, the value is a plain text conversion to the decimal
	            // code.
	            value = converter.convertToObject(converter.convertToString(value), targetDatatype, scale);
	         }
	      }
	      else if(targetDatatype == -5)
	      {
	    	  // The branch whose error mentions LONG maps Booleans to 1 or 0 and truncates toward
	    	  // zero.
	    	  if(value instanceof Boolean)
	    		  return ((Boolean)value).booleanValue() ? 1l : 0l; 

	         String strValue = converter.convertToString(value);
	         BigDecimal bd = new BigDecimal(strValue);
	         BigDecimal rounded = BigDecimal.ZERO;

	         // Magnitudes below 1 become zero. Otherwise the value is rounded to its integer-digit
	         // count: FLOOR for positives and CEILING for negatives. Example: 12.7 has precision 3
	         // and scale 1, so MathContext(2, FLOOR) gives 12, and -12.7 gives -12.
	         if(bd.abs().compareTo(BigDecimal.ONE) < 0)
	            rounded = BigDecimal.ZERO;
	         else
	         {
	            if(bd.compareTo(BigDecimal.ZERO) < 0)
	            {
	               rounded = bd.round(new MathContext(bd.precision() - bd.scale(), RoundingMode.CEILING));
	            }
	            else
	            {
	               rounded = bd.round(new MathContext(bd.precision() - bd.scale() , RoundingMode.FLOOR));
	            }
	         }

	         try
	         {
	            // longValueExact throws for values outside the long range, and that throw is
	            // reported as a cast error.
	            value = rounded.longValueExact();
	         }
	         catch(Exception e)
	         {
	            throw ConversionErrors.create("The value '{0}' can't be cast to LONG.", strValue);
	         }
	      }
	      else if(targetDatatype == 4)
	      {
	    	  // The INTEGER branch parses as a double and checks the int bounds first. intValue
	    	  // then truncates toward zero, so "3.9" becomes 3 and "-3.9" becomes -3.
	    	  if(value instanceof Boolean)
	    		  return ((Boolean)value).booleanValue() ? 1 : 0; 
	    	  
	    	  String strValue = converter.convertToString(value);
	    	  double dz;
	    	  
	    	  try
	    	  {
	    		  dz = Double.parseDouble(strValue);
	    	  } 
	    	  catch(Exception e)
	    	  {
	    		  throw ConversionErrors.create("The value '{0}' can't be cast to INTEGER.", strValue);
	    	  }
	    	  
	    	  if(dz < Integer.MIN_VALUE || dz > Integer.MAX_VALUE)
	    		  throw ConversionErrors.create("The value '{0}' can't be cast to INTEGER.", strValue);
	    	  
	         value = Double.valueOf(dz).intValue();
	      }
	      else if(targetDatatype == 5)
	      {
	    	  // The SHORT branch works like the INTEGER branch but parses as a float. Here a parse
	    	  // failure is wrapped as a driver SQL error instead of a conversion error.
	    	  if(value instanceof Boolean)
	    		  return (short)(((Boolean)value).booleanValue() ? 1 : 0); 
	    	  
	    	  String strValue = converter.convertToString(value);
	    	  float dz;
	    	  
	    	  try
	    	  {
	    		  dz = Float.parseFloat(strValue);
	    	  } 
	    	  catch(Exception e)
	    	  {
	    		  throw DriverErrors.wrap(e, ErrorSource.SQL);
	    	  }
	    	  
	    	  if(dz < Short.MIN_VALUE || dz > Short.MAX_VALUE)
	    		  throw ConversionErrors.create("The value '{0}' can't be cast to SHORT", strValue);
	    	  
	         value = Float.valueOf(dz).shortValue();
	      }
	      else if(targetDatatype == 8)
	      {
	    	  // Only the exact lowercase texts "inf" and "-inf" map to infinities; all other text
	    	  // goes to the converter.
	    	  String clobVal = converter.convertToString(value);
	    	  if("inf".equals(clobVal))
	    		  return Double.POSITIVE_INFINITY;
	    	  else if("-inf".equals(clobVal))
	    		  return Double.NEGATIVE_INFINITY;
	    	  
	         value = converter.convertToObject(clobVal, targetDatatype, scale);
	      }
	      else if(targetDatatype == 6)
	      {
	    	  // Same infinity handling as the branch above, producing Float values.
	    	  String clobVal = converter.convertToString(value);
	    	  if("inf".equals(clobVal))
	    		  return Float.POSITIVE_INFINITY;
	    	  else if("-inf".equals(clobVal))
	    		  return Float.NEGATIVE_INFINITY;
	    	  
	         value = converter.convertToObject(clobVal, targetDatatype, scale);
	      }
	      else if(targetDatatype == 12)
	      {
	         // For text output, a DateTimeValue of kind 1 is formatted as a date and one of kind 2
	         // as a time. Other kinds use the converter's string form.
	         if(value instanceof DateTimeValue)
	         {
	            DateTimeValue dtValue = (DateTimeValue)value;

	            if(1 == dtValue.getKind())
	            {
	               value = dtValue.format("yyyy-MM-dd");
	            }
	            else if(2 == dtValue.getKind())
	            {
	               // Fractional seconds are printed only when the millisecond part is nonzero, so
	               // 10:15:30.000 prints as 10:15:30.
	               if(dtValue.getMillisecond() != 0)
	               {
	                  value = dtValue.format("HH:mm:ss.fff");
	               }
	               else
	               {
	                  value = dtValue.format("HH:mm:ss");
	               }
	            }
	            else
	            {
	               value = converter.convertToString(value);
	            }
	         }
	         else
	         {
	        	 if(value instanceof byte[])
	        	 {
	        		// Byte arrays are decoded as windows-1252, which turns each byte into one
	        		// character.
	        		return new String((byte[])value, Charset.forName("windows-1252"));
	        	 }
	        	 else
	        	 {
	        		 value = converter.convertToString(value);
	        	 }
	         }
	      }
	      else if(targetDatatype == 66647)
	      {
	    	  // Trims the text. Exactly 32 characters are split 8-4-4-4-12 and joined with dashes.
	    	  // Any other length is returned trimmed and otherwise unchanged, and the characters
	    	  // are not checked.
	    	  String strVal = converter.convertToString(value).trim();
	    	  if(strVal.length() == 32) // Without dashes
	    	  {
	    		  String part1 = strVal.substring(0, 8);
	    		  String part2 = strVal.substring(8, 12);
	    		  String part3 = strVal.substring(12, 16);
	    		  String part4 = strVal.substring(16, 20);
	    		  String part5 = strVal.substring(20);
	    		  strVal = part1 + "-" + part2 + "-" + part3 + "-" + part4 + "-" + part5;	  
	    	  }
	    	  return strVal;
	      }
	      else if (targetDatatype == -3 || targetDatatype == -2)
	      {
	    	  // Both binary codes go through the client converter.
	    	  return ctx.getClientConverter().getValueAsBinary(value, null, null);
	      }
	      else if(targetDatatype == -4)
	      {
	    	  // Rejected here as well as in resolveTargetType, which throws on the name
	    	  // "longvarbinary".
	    	  throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "{0} is not supported as a target type for CAST.", targetDatatype);
	      }
	      else if(targetDatatype == 16) {
	    	  String strVal = converter.convertToString(value);
	    	  
	    	  try
	    	  {
	    		  // If the direct boolean conversion fails, the text is reparsed as a decimal:
	    		  // zero gives false and any other number gives true, so "2.5" becomes true. If
	    		  // the decimal parse also fails, the original exception is rethrown.
	    		  return converter.convertToObject(strVal, targetDatatype, scale);
	    	  }
	    	  catch(Exception e)
	    	  {
	    		  BigDecimal bd;
	    		  
	    		  try
	    		  {   
	    			  bd = (BigDecimal)converter.convertToObject(strVal, 3, scale);
	    		  }
	    		  catch(Exception ex)
	    		  {
	    			  throw e;
	    		  }
	    		  
	    		  if(BigDecimal.ZERO.compareTo(bd) == 0)
	    		  {
	    			  return false;
	    		  }  
	    		  else
	    		  {
	    			  return true;
	    		  }  
	    	  }
	    	  
	      }
	      else
	      {
	         // Any other resolved code, tinyint for example, is converted from the value's text
	         // form.
	         value = converter.convertToObject(converter.convertToString(value), targetDatatype, scale);
	      }
	      return value;
	   }

	   /**
	    * Builds result metadata before execution. Only static bindings of arguments 1 to 3 are
	    * read, so the type name, precision and scale must be bound statically.
	    */
	   @Override
	   public IFunctionArg prepare(IFunctionArg[] args) throws Exception
	   {

	      int argCount = args.length;
	      Object[] argValues = new Object[args.length];
	      boolean isKey = false;

	      if (argCount >= 1)
	      {
	         if (args[0].getDynamicBinding() != null)
	         {
	            // The result column is marked as a key when the cast operand's dynamic binding is
	            // a key.
	            isKey = args[0].getDynamicBinding().getIsKey();
	         }
	      }

	      if (argCount >= 2)
	      {
	         if (args[1].getStaticBinding() != null)
	         {
	            argValues[1] = args[1].getStaticBinding().getOriginalValue();
	         }
	      }

	      if (argCount >= 3)
	      {
	         if (args[2].getStaticBinding() != null)
	         {
	            argValues[2] = args[2].getStaticBinding().getOriginalValue();
	         }
	      }

	      if (argCount >= 4)
	      {
	         if (args[3].getStaticBinding() != null)
	         {
	            argValues[3] = args[3].getStaticBinding().getOriginalValue();
	         }
	      }

	      int resType = resolveTargetType(argValues);

	      // For codes 92 and 93 this length is the same args[2] value that getScale treats as the
	      // scale.
	      int resLength = getPrecision(argValues);
	      if (resLength < 0)
	      {
	         // Missing length or scale falls back to the type's defaults from TypeInfo.
	         resLength = TypeInfo.getDefaultSize(resType);
	      }

	      int resScale = getScale(argValues);
	      if (resScale < 0)
	      {
	         resScale = TypeInfo.getDefaultScale(resType);
	      }

	      int resDisplaySize     = TypeInfo.getDisplaySize(resType, resLength);

	      // The column is reported as nullable and writable but not signed, with the function name
	      // as both the SQL name and the column name.
	      MetaInfo mi = new MetaInfo(
	              -1,
	              "",
	              "",
	              "",
	              "",
	              FUNCTION_NAME,           // SqlName
	              FUNCTION_NAME,           // ColumnName
	              resType,                 // SqlType
	              0,
	              resLength     ,          // Precision
	              resDisplaySize,          // DisplaySize
	              resScale      ,          // Scale
	              false,  //calculator doesnt auto increment
	              false,                   // case sensitive
	              false,                   // IsCurrency
	              true,                    // Is Writable
	              true,                    // Nullability
	              isKey,                      // Is the Key
	              false,                   // Signed
	              null,
	              null,
	              null);                   // Char Set

	      return new CastBinding(mi, null);
	   }

	   @Override
	   public boolean isServerSideFunction()
	   {
	      return serverSide;
	   }


	   @Override
	   public boolean isPushdownSafe()
	   {
	      return true;
	   }

	   /**
	    * Evaluates a formula column's parameters and returns type code, length and scale. A
	    * missing or non-integer length or scale stays -1, with no default substitution as in
	    * prepare.
	    */
	   public static int[] resolveTypes(SqlFormulaColumn col) throws Exception
	   {
	      SqlCollection args = col.getParameters();

	      Object[] argValues = new Object[args.size()];
	      if (args.size() >= 2)
	      {
	         argValues[1] = ((SqlExpression)args.get(1)).evaluate().getValueAsString(null);
	      }

	      if (args.size() >= 3)
	      {
	         argValues[2] = ((SqlExpression)args.get(2)).evaluate().getValueAsInt(-1);
	      }

	      if (args.size() >= 4)
	      {
	         argValues[3] = ((SqlExpression)args.get(3)).evaluate().getValueAsInt(-1);
	      }

	      int resType = resolveTargetType(argValues);
	      int resLength = getPrecision(argValues);
	      int resScale  = getScale(argValues);

	      return new int[] { resType, resLength, resScale };
	   }

	   /**
	    * The match ignores case. Aliases map to a base name that DataTypes.fromTypeName turns into
	    * a code, so "NVARCHAR" and "text" both resolve to string. "float" resolves to double and
	    * "real" to float.
	    */
	   public static int resolveTargetType(Object[] argValues) throws Exception
	   {
	      String strTarget = (String)argValues[1];

	      strTarget = StringUtils.toLower(strTarget);

	      String base;
	      if (strTarget.equals("varchar") || strTarget.equals("string") || strTarget.equals("nvarchar") || strTarget.equals("nchar") || strTarget.equals("char") || strTarget.equals("text") || strTarget.equals("ntext"))
	      {
	         base = "string";
	      }
	      else if (strTarget.equals("tinyint"))
	      {
	         base = "tinyint";
	      }
	      else if (strTarget.equals("short") || strTarget.equals("smallint") || strTarget.equals("int16"))
	      {
	         base = "short";
	      }
	      else if (strTarget.equals("int") || strTarget.equals("integer") || strTarget.equals("int32"))
	      {
	         base = "int";
	      }
	      else if (strTarget.equals("long") || strTarget.equals("bigint") || strTarget.equals("int64"))
	      {
	         base = "long";
	      }
	      else if (strTarget.equals("real"))
	      {
	         base = "float";
	      }
	      else if (strTarget.equals("double") || strTarget.equals("float"))
	      {
	         base = "double";
	      }
	      else if (strTarget.equals("decimal") || strTarget.equals("numeric") || strTarget.equals("number"))
	      {
	         base = "decimal";
	      }
	      else if (strTarget.equals("bool") || strTarget.equals("boolean") || strTarget.equals("bit"))
	      {
	         base = "boolean";
	      }
	      else if (strTarget.startsWith("datetime") || strTarget.equals("timestamp"))
	      {
	         base = "datetime";
	      }
	      else if (strTarget.startsWith("date"))
	      {
	         base = "date";
	      }
	      else if (strTarget.equals("time"))
	      {
	         base = "time";
	      }
	      else if (strTarget.equals("guid") || strTarget.equals("uuid"))
	      {
	         base = "uuid";
	      }
	      else if (strTarget.equals("binary"))
	      {
	         base = "binary";
	      }
	      else if (strTarget.equals("varbinary"))
	      {
	         base = "varbinary";
	      }
	      else if (strTarget.equals("longvarbinary"))
	      {
	         throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "{0} is not supported as a target type for CAST.", new Object[] {strTarget});
	      }
	      else
	      {
	         // Unknown names fail here, and so does every caller that resolves the type first.
	         throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "Unknown datatype: {0}.", new Object[] {strTarget});
	      }


	      return DataTypes.fromTypeName(base);
	   }

	   /**
	    * Returns args[2] as an int, or -1 when there are fewer than three arguments or the value
	    * has no int form. Conversion failures are wrapped as SQL errors.
	    */
	   public static int getPrecision(Object[] argValues) throws Exception
	   {
	      try
	      {
	         if (argValues.length < 3)
	         {
	            return -1;
	         }
	         int precision = ValueConverter.getValueAsInt(argValues[2], -1);
	         return precision;
	      }
	      catch(Exception ex)
	      {
	         throw DriverErrors.wrap(ex, ErrorSource.SQL);
	      }
	   }

	   /**
	    * Resolves the type again to choose the index: args[2] for codes 92 and 93, args[3]
	    * otherwise. Errors from an unknown type name are rewrapped as SQL errors.
	    */
	   public static int getScale(Object[] argValues) throws Exception
	   {
	      try
	      {
	         int targetDatatype = resolveTargetType(argValues);
	         if (targetDatatype == 93 || targetDatatype == 92)
	         {
	            // for TIME and TIMESTAMP the second argument is the fractional seconds scale
	            if (argValues.length >= 3)
	            {
	               int dtprecision = ValueConverter.getValueAsInt(argValues[2], -1);
	               return dtprecision;
	            }
	            else
	            {
	               return -1;
	            }
	         }
	         else
	         {
	            if (argValues.length < 4)
	            {
	               return -1;
	            }
	            int scale = ValueConverter.getValueAsInt(argValues[3], -1);
	            return scale;
	         }
	      }
	      catch(Exception ex)
	      {
	         throw DriverErrors.wrap(ex, ErrorSource.SQL);
	      }
	   }


	   /**
	    * Reduces a temporal value to a time of day and truncates the fractional seconds to scale
	    * digits. With rsbTimeValue a DateTimeValue becomes a TimeValue; otherwise it becomes a
	    * time from LocaleTypeConverter. Any other input is treated as a TimeValue.
	    */
	   private Object convertTemporal(Object value, int scale, boolean rsbTimeValue) throws Exception
	   {
	      if (value instanceof DateTimeValue)
	      {
	         DateTimeValue dtValue = (DateTimeValue)value;

	         if (rsbTimeValue)
	         {
	            if (scale == -1)
	            {
	               value = TimeValue.create(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), dtValue.getNanos());
	            }
	            else if (scale > -1)
	            {
	               // Sub-second ticks are the ticks modulo 10,000,000, and multiplying by 100
	               // gives nanoseconds. Example: a remainder of 1234567 gives 123456700 ns, which
	               // scale 3 truncates to 123000000.
	               int ns = (int)(dtValue.getTicks() % 10000000) * 100;

	               if (scale <= 9)
	               {
	                  int scaleMultiplier = (int)Math.pow(10, 9 - scale);
	                  ns = (ns / scaleMultiplier) * scaleMultiplier;
	               }

	               TimeValue tv = TimeValue.create(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), ns);

	               value = tv;
	            }
	            else
	            {
	               throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The scale value '{0}' is invalid in CAST function.", scale);
	            }

	         }
	         else if (scale == -1)
	         {
	            // createTime takes only milliseconds, so any nonzero nanoseconds are set back on
	            // the result, which the code casts to DateTimeValue.
	            value = LocaleTypeConverter.createTime(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), dtValue.getMillisecond());
	            int ns = dtValue.getNanos();
	            if (ns != 0)
	            {
	            	DateTimeValue dtv = (DateTimeValue)value;
	            	dtv.setNanos(ns);
	            	value = dtv;
	            }
	         }
	         else if (scale > -1)
	         {
	            int ns = dtValue.getNanos();

	            // Example: scale 7 turns 987654321 ns into 987654300. createTime gets 987 ms, and
	            // the remainder 654300 is greater than zero, so the nanoseconds are set back.
	            if (scale < 9)
	            {
	               int scaleMultiplier = (int)Math.pow(10, 9 - scale);
	               ns = (ns / scaleMultiplier) * scaleMultiplier;
	            }

	            value = LocaleTypeConverter.createTime(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), ns / 1000000);
	            if(ns % 1000000 > 0)
	            {
	            	DateTimeValue dtv = (DateTimeValue)value;
	            	dtv.setNanos(ns);
	            	value = dtv;
	            }
	         }
	         else
	         {
	            throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The scale value '{0}' is invalid in CAST function.", scale);
	         }
	      }
	      else
	      {
	         // A non-DateTimeValue with no scale is returned as it is. With a scale it must be a
	         // TimeValue, or the cast below throws.
	         if (scale == -1)
	         {
	            // Do nothing.
	         }
	         else if (scale > -1)
	         {
	            TimeValue dtValue = (TimeValue)value;
	            int ns = (int)dtValue.getNanos();

	            // A scale above 9 skips truncation, which keeps all the nanoseconds.
	            if (scale <= 9)
	            {
	               int scaleMultiplier = (int)Math.pow(10, 9 - scale);
	               ns = (ns / scaleMultiplier) * scaleMultiplier;
	            }

	            value = TimeValue.create(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), ns);
	         }
	         else
	         {
	            throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "The scale value '{0}' is invalid in CAST function.", scale);
	         }
	      }
	      return value;
	   }

	   private TimeValue.FormatOptions getFormatter()
	   {
	      // Lenient parsing is turned off, so only strictly formatted time strings count as
	      // time-only in the timestamp branch.
	      if (this.formatter == null)
	      {
	         this.formatter = TimeValue.createFormatOptions();
	         this.formatter.lenient = false;
	      }

	      return this.formatter;
	   }

}

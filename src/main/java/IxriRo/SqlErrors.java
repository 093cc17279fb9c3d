/*
 * Turns exceptions from the driver stack into java.sql exceptions, appends driver warnings to a
 * JDBC warning chain, builds a connection URL from a configured pattern and looks through
 * DriverProxy wrappers. toSqlException walks the cause chain once. A DriverException whose records
 * convert wins, then an SqlErrorBase's own conversion; otherwise a generic HY000 exception is
 * built from the last code found. The static message and error helpers all translate through
 * INSTANCE, whose constructor fills the Japanese table. The wrapper and INSTANCE fields are
 * static, so every caller shares them.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.DriverException;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Maps driver errors to java.sql exceptions and handles warning chains, URL patterns and proxies.
 * It is also the catalogue of SQL error texts. Each English constant is both the default message
 * and the key into the translation table, so callers pass these constants rather than equal
 * strings of their own.
 */
public class SqlErrors extends ErrorFactory implements MessageTranslator
{
  /**
   * Null until setWrapper is called. toSqlException consults it only when it met a DriverException
   * and the top exception has no next exception of its own.
   */
  private static DriverExceptionWrapper wrapper;

  /**
   * Replaces the hook for every later conversion; passing null turns it off.
   */
  public static void setWrapper(DriverExceptionWrapper exWrapper)
  {
    wrapper = exWrapper;
  }

  /**
   * Appends a java.sql.SQLWarning copy of each driver warning to the end of start's chain and
   * returns the head. Examples: start W1 -> W2 with warnings [a, b] gives W1 -> W2 -> a -> b and
   * returns W1. A null start with [a, b] returns a -> b. A null or empty list returns start
   * unchanged, which may itself be null.
   */
  public static SQLWarning chainWarnings(SQLWarning start, List<cdata.sql.SQLWarning> warnings)
  {
    SQLWarning result = start;
    SQLWarning next;
    // Moves start to the last warning of the existing chain so the copies go after it.
    while (start != null)
    {
      next = start.getNextWarning();
      if (next == null) break;  start = next;
    }

    if (warnings != null) {
      for (int i = 0; i < warnings.size(); i++) {
        cdata.sql.SQLWarning w = warnings.get(i);
        // Message, SQLState, vendor code and cause are carried over; any warning chained on the
        // driver warning itself is not followed.
        SQLWarning warning = new SQLWarning(w.getMessage(), w.getSQLState(), w
          .getErrorCode(), w.getCause());
        // start is null only when no chain existed and no copy has been made yet; the first copy
        // then becomes the returned head.
        if (start != null) {
          start.setNextWarning(warning);
        }
        else
          result = warning;
        // start always points at the tail, so the next copy is appended after this one.
        start = warning;
      }
    }

    return result;
  }

  /**
   * The pattern comes from the shared configuration, with ${Server}:${Port}/${Database} as the
   * default, and is lower-cased before it goes to StringUtils.substitute. Placeholder names
   * therefore arrive in lower case, for example ${server}.
   */
  public static String buildConnectionUrl(String url) throws SQLException
  {
    String pattern = ConfigHolder.config.getConfigAsString(DbOptions.JdbcDbUrlPattern, "${Server}:${Port}/${Database}");

    return StringUtils.substitute(url, pattern.toLowerCase());
  }

  /**
   * Converts one error record through DriverErrors.toSqlException and picks the class from its
   * kind. Kinds 9 and 10 give SQLException, 2 and 7 SQLNonTransientException, 8 SQLDataException,
   * and 1 SQLClientInfoException with an empty failed-properties map. A null info or any other
   * kind returns null, so the caller tries the next record. e becomes the cause of every exception
   * built here.
   */
  private static SQLException toSqlExceptionFromRecord(DriverException e, ErrorRecord r)
  {
    SqlErrorInfo errorInfo = DriverErrors.toSqlException(r, e);
    if (errorInfo == null)
      return null;
    switch (errorInfo.kind)
    {
    case 9:
    case 10:
      return new SQLException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, e);
    case 2:
    case 7:
      return new SQLNonTransientException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, e);
    case 8:
      return new SQLDataException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, e);
    case 1:
      return new SQLClientInfoException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, new HashMap(), e);
    }
  
    return null;
  }

  /**
   * Returns null for null input. Along the walk, code is overwritten by each DriverException and
   * CodedException met, so the last one before the walk stops wins. Example: a RuntimeException
   * caused by a CodedException, with nothing convertible below it, yields an SQLException with
   * e.toString() as message, state HY000 and the parsed code.
   */
  public static SQLException toSqlException(Exception e)
  {
    if (e == null) return null;

    SQLException result = null;
    int code = 0;
    Throwable ex = e;
    // Keeps the last DriverException met; it decides whether the wrapper is consulted.
    DriverException de = null;
    SQLException sqlNext = null;
    do {
      if ((ex instanceof DriverException)) {
        de = (DriverException)ex;
        code = de.code();
        // Records are tried top to bottom, and the first one that maps to an exception class ends
        // both this loop and the walk.
        for (ErrorRecord r : de.recordsTopToBottom()) {
          result = toSqlExceptionFromRecord(de, r);
          if (result != null)
            break;
        }
        if (result != null)
          break;
      }
      else {
        if ((ex instanceof SqlErrorBase)) {
          result = ((SqlErrorBase)ex).toSqlException();
          break;
        }
        if ((ex instanceof CodedException))
          try {
            // The default 0 is passed to parseIntOrDefault. A CodedException thrown while reading
            // the code is ignored and leaves code as it was.
            code = StringUtils.parseIntOrDefault(((CodedException)ex).getCode(), 0);
          }
          catch (CodedException ee)
          {
          }
      }
      ex = ex.getCause();
    }while (ex != null);

    // Fallback: the message and any next exception come from e itself, not from its causes. A
    // non-SQLException contributes toString(), which includes its class name.
    if (result == null) {
      String msg;
      if ((e instanceof SQLException)) {
        SQLException sqlEx = (SQLException)e;
        msg = sqlEx.getMessage();
        if (sqlEx.getNextException() != null) sqlNext = sqlEx.getNextException();
      }
      else {
        msg = e.toString();
      }
      // The fallback always carries SQLState HY000 and the last code found, or 0 if there was
      // none.
      result = createSqlExceptionWithCode(msg, code);
    }
    if (wrapper != null) {
      // A next exception taken from an SQLException input takes precedence over the wrapper's
      // result.
      if (de != null) {
        if (sqlNext == null)
          sqlNext = wrapper.wrapDriverException(de);
      }
    }
    // The next exception is attached to whichever result was chosen, including one converted from
    // a record.
    if (sqlNext != null) {
      result.setNextException(sqlNext);
    }

    return result;
  }

  /**
   * Same as createSqlExceptionWithCode with vendor code 0.
   */
  public static SQLException createSqlException(String message) {
    return createSqlExceptionWithCode(message, 0);
  }

  /**
   * HY000 is the general-error SQLState; message and code are used as given.
   */
  public static SQLException createSqlExceptionWithCode(String message, int code)
  {
    return new SQLException(message, "HY000", code);
  }

  /**
   * Returns the implementation behind a DriverProxy, or obj itself. The cast to T is unchecked, so
   * a type mismatch shows up as ClassCastException where the caller uses the result, not here.
   */
  public static <T> T unwrapProxy(Object obj) {
    if (obj == null)
      return null;
    if ((obj instanceof DriverProxy)) {
      return (T)((DriverProxy)obj).getImpl();
    }
    return (T)obj;
  }

  /**
   * The direct instance check comes first, and only a DriverProxy that fails it is asked through
   * isProxyFor. Null obj gives false; iface must not be null when obj is non-null.
   */
  public static boolean isInstanceOrProxy(Object obj, Class<?> iface)
  {
    if (obj == null)
      return false;
    if (iface.isInstance(obj)) {
      return true;
    }
    if ((obj instanceof DriverProxy)) {
      return ((DriverProxy)obj).isProxyFor(iface);
    }
    return false;
  }

	/**
	 * Every text from here on is also a lookup key in translations, so no two constants may share
	 * the same English text; a later put would overwrite the earlier entry.
	 */
	public static final String NULL_PARAMETERS = "The parameters can't be null.";
	public static final String PARAMETER_RANGE_REQUIRED = "You must set {0} to {1} parameters.";
	public static final String CONVERSION_UNSUPPORTED = "It doesn't support to convert the '{0}' to '{1}'.";

	public static final String INVALID_PARAMETER_VALUE = "The parameter is not a valid value.";
	public static final String ONE_PARAMETER_REQUIRED = "You must set one parameter.";
	public static final String TWO_PARAMETERS_REQUIRED = "Two parameters are required.";
	public static final String THREE_PARAMETERS_REQUIRED = "You must set three parameters.";
	public static final String FOUR_PARAMETERS_REQUIRED = "You must set four parameters.";
	public static final String FIVE_PARAMETERS_REQUIRED = "You must set five parameters.";
	public static final String SEVEN_PARAMETERS_REQUIRED = "You must set seven parameters.";
	public static final String EIGHT_PARAMETERS_REQUIRED = "Eight parameters are required.";
	public static final String AT_LEAST_ONE_PARAMETER_REQUIRED = "At least one parameter is required.";
	public static final String AT_LEAST_TWO_PARAMETERS_REQUIRED = "You must set at least two parameters.";
	public static final String AT_MOST_THREE_PARAMETERS = "You can set at most three parameters.";
	public static final String NUMBER_TO_CONVERT_REQUIRED = "You must provide a number to convert.";
	public static final String LENGTH_MUST_BE_POSITIVE = "You must specify a positive number for the length.";
	public static final String DECIMAL_MUST_BE_POSITIVE = "You must provide a positive number for the decimal parameter.";
	public static final String TWO_PARAMETERS_SET = "You must set two parameters.";
	public static final String START_POSITION_NOT_INTEGER = "You must specify an integer for the start position.";
	public static final String LENGTH_NOT_INTEGER = "You must specify an integer for the length.";
	public static final String REPEAT_COUNT_MUST_BE_POSITIVE = "You must provide a positive number for the repeat count.";
	public static final String COUNT_MUST_BE_POSITIVE = "The count value requires a positive number.";
	public static final String COUNT_CHARS_MUST_BE_POSITIVE = "You must provide a positive number for the characters to count.";
	/**
	 * This constant has no translation entry, so translate returns the English text even under the
	 * Japanese culture. The same holds for DATE_BEFORE_FROM_DAYS_RANGE,
	 * HASHBYTES_PARAMETER_INVALID and MASK_CHARACTER_INVALID.
	 */
	public static final String INDEX_MUST_BE_POSITIVE = "You must provide a positive number for {0} index.";
	public static final String NO_PARAMETERS_ACCEPTED = "No parameters are accepted.";
	public static final String INVALID_YEAR = "Year is not a valid value.";
	public static final String INVALID_MONTH = "Month is not a valid value.";
	public static final String INVALID_DAY = "Day is not a valid value.";
	public static final String DATE_PART_NULL = "The date part cannot be null.";
	public static final String INVALID_DATETIME_STRING = "Invalid date-time string.";
	public static final String TZOFFSET_UNSUPPORTED = "TZoffset is not yet supported.";
	public static final String INVALID_DATEPART_STRING = "Invalid date-part string.";
	public static final String INVALID_DATEFIRST = "The datefirst parameter must be an integer from 1 to 7.";
	public static final String INVALID_HOUR = "Hour is not a valid value.";
	public static final String INVALID_MINUTES = "Minutes is not a valid value.";
	public static final String INVALID_SECONDS = "Seconds is not a valid value.";
	public static final String INVALID_FRACTION = "Fraction is not valid.";
	public static final String INVALID_PRECISION = "Precision parameter is not valid.";
	public static final String INVALID_MILLISECONDS = "Milliseconds are not a valid value.";
	public static final String INVALID_START_DATE = "The value for start_date is not a valid date.";
	public static final String MONTH_TO_ADD_NOT_INTEGER = "The value for month_to_add must be an integer.";
	public static final String HOUR_OUT_OF_RANGE = "Value of hour does not fall into the valid range.";
	public static final String MINUTE_OUT_OF_RANGE = "Value of minute does not fall into the valid range.";
	public static final String SECONDS_OUT_OF_RANGE = "Value of seconds does not fall into the valid range.";
	public static final String PRECISION_OUT_OF_RANGE = "Value of precision does not fall into the valid range.";
	public static final String INVALID_DATETIME_VALUE = "The value is not a valid datetime. Provided [{0}].";
	public static final String YEAR_UNSUPPORTED = "Year is not yet supported.";
	public static final String QUARTER_UNSUPPORTED = "Quarter is not yet supported.";
	public static final String MONTH_UNSUPPORTED = "Month is not yet supported.";
	public static final String DAYOFYEAR_UNSUPPORTED = "Dayofyear is not yet supported.";
	public static final String WEEK_UNSUPPORTED = "Week is not yet supported.";
	public static final String WEEKDAY_UNSUPPORTED = "Weekday is not yet supported.";
	public static final String MICROSECOND_UNSUPPORTED = "Microsecond is not yet supported.";
	public static final String NANOSECOND_UNSUPPORTED = "Nanosecond is not yet supported.";
	public static final String FUNCTION_FIRST_PARAMETER_INVALID = "The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.";
	public static final String INVALID_DATEPART_VALUE = "Invalid date part string [{0}],";
	public static final String INVALID_INTERVAL = "Wrong interval specified.";
	public static final String INVALID_EXPRESSION_SYNTAX = "Invalid expression syntax {0}.";
	public static final String VALUE_NOT_NUMERIC = "The value {0} is not a numeric.";
	public static final String INVALID_PATH = "Invalid path :{0}, {1}.";
	public static final String XPATH_ERROR = "{0}  For xpath = {1}.";
	public static final String STRING_TO_DATE_FAILED = "Convert String to Date fail.";
	public static final String NEGATE_INVALID_DATATYPE = "Invalid dataTypes for Function NEGATE.";
	public static final String DATE_FORMAT_UNSUPPORTED = "The format '{0}' in DATE_FORMAT function is not yet supported.";
	public static final String PARAMETER_NOT_NUMERIC = "The parameter is not a numeric.";
	public static final String INVALID_URI = "The URI is invalid '{0}'.";
	public static final String CAST_TO_LONG_FAILED = "The value '{0}' can't be cast to LONG.";
	public static final String CAST_TO_INTEGER_FAILED = "The value '{0}' can't be cast to INTEGER.";
	public static final String CAST_TO_SHORT_FAILED = "The value '{0}' can't be cast to SHORT";
	public static final String AGGREGATE_PARAMETERS_INVALID = "Wrong list of parameters in the aggregate function {0}";
	public static final String DATE_BEFORE_TO_DAYS_RANGE = "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.";
	public static final String DATE_BEFORE_FROM_DAYS_RANGE = "The date should not be earlier than 1582-10-15, since the FROM_DAYS function is not reliable for date earlier than 1582-10-15.";
	public static final String ROW_NUMBER_PARAMETER_INVALID = "The parameter is not valid for function ROW_NUMBER.";
	public static final String HASHBYTES_PARAMETER_INVALID = "The parameter is not valid for function HASHBYTES. Only string or binary inputs are accepted.";
	public static final String MASK_CHARACTER_INVALID = "The value for mask_character must be a single character";
	public static final String TRIM_PARAMETER_INVALID = "The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.";
	public static final String PARAMETER_UNSUPPORTED = "The parameter '{0}' is not supported!";
	public static final String COUNT_EXCEEDS_MAX_COLUMN_SIZE = "The count ({0}) is greater than the max column size ({1}).";
	public static final String POSITION_OUT_OF_RANGE = "Position is out of range for the expression.";
	public static final String INVALID_MATCH_TYPE = "Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.";
	

	/**
	 * Shared MessageTranslator used by every static helper below. It is public and non-final, so assigning
	 * it changes the translations for all later calls.
	 */
	public static SqlErrors INSTANCE = new SqlErrors();
	
	/**
	 * Filled once in the constructor and only read afterwards. Keys are the English constants, and
	 * values are either Japanese text or the key itself; Hashtable makes each lookup synchronized.
	 */
	private Hashtable<String, String> translations = null;
	
	/**
	 * Protected, so outside this package and its subclasses INSTANCE is the way to reach a
	 * translator. A subclass instance starts with this same table because every entry is added
	 * here.
	 */
	protected SqlErrors()
	{
		translations = new Hashtable<>();
		// An entry that maps a key to itself keeps the English text under the Japanese culture. It
		// gives the same result as having no entry, because translate falls back to message.
		translations.put(INVALID_PARAMETER_VALUE, INVALID_PARAMETER_VALUE);
		translations.put(STRING_TO_DATE_FAILED, STRING_TO_DATE_FAILED);
		translations.put(XPATH_ERROR, XPATH_ERROR);
		translations.put(INVALID_PATH, INVALID_PATH);
		translations.put(INVALID_EXPRESSION_SYNTAX, INVALID_EXPRESSION_SYNTAX);
		translations.put(VALUE_NOT_NUMERIC, VALUE_NOT_NUMERIC);
		translations.put(NULL_PARAMETERS, NULL_PARAMETERS);
		// Under the Japanese culture this swaps in a different English text, with a dash between
		// the two placeholders.
		translations.put(PARAMETER_RANGE_REQUIRED, "You must set {0} - {1} parameters.");
		translations.put(CONVERSION_UNSUPPORTED, CONVERSION_UNSUPPORTED);
		
		// Japanese values whose key has a placeholder keep the same {0} marker, as
		// INVALID_DATETIME_VALUE and INVALID_DATEPART_VALUE show.
		translations.put(ONE_PARAMETER_REQUIRED, "1つのパラメータを設定する必要があります。");
		translations.put(TWO_PARAMETERS_REQUIRED, "2つのパラメータを設定する必要があります。");
		translations.put(THREE_PARAMETERS_REQUIRED, "3つのパラメータを設定する必要があります。");
		translations.put(FOUR_PARAMETERS_REQUIRED, "4つのパラメータを設定する必要があります。");
		translations.put(FIVE_PARAMETERS_REQUIRED, "5つのパラメータを設定する必要があります。");
		translations.put(SEVEN_PARAMETERS_REQUIRED, "7つのパラメータを設定する必要があります。");
		translations.put(EIGHT_PARAMETERS_REQUIRED, "8つのパラメータを設定する必要があります。");
		translations.put(AT_LEAST_ONE_PARAMETER_REQUIRED, "少なくとも1つのパラメータを設定する必要があります。");
		translations.put(AT_LEAST_TWO_PARAMETERS_REQUIRED, "少なくとも2つのパラメータを設定する必要があります。");
		// TWO_PARAMETERS_REQUIRED and TWO_PARAMETERS_SET differ in English but map to the same
		// Japanese text.
		translations.put(TWO_PARAMETERS_SET, "2つのパラメータを設定する必要があります。");
		translations.put(AT_MOST_THREE_PARAMETERS, "最大で3つのパラメータを設定することができます。");
		translations.put(NUMBER_TO_CONVERT_REQUIRED, "変換する数値を設定する必要があります。");
		translations.put(LENGTH_MUST_BE_POSITIVE, "長さの値に正数を設定する必要があります。");
		translations.put(DECIMAL_MUST_BE_POSITIVE, "小数のパラメータの値に正数を設定する必要があります。");
		translations.put(START_POSITION_NOT_INTEGER, "開始位置の値に整数を指定する必要があります。");
		translations.put(LENGTH_NOT_INTEGER, "長さの値に整数を指定する必要があります。");
		translations.put(REPEAT_COUNT_MUST_BE_POSITIVE, "繰り返して集計するために正数を設定する必要があります。");
		translations.put(COUNT_MUST_BE_POSITIVE, "集計する値に正数を設定する必要があります。");
		translations.put(COUNT_CHARS_MUST_BE_POSITIVE, "集計する文字の値に正数を設定する必要があります。");
		translations.put(INVALID_YEAR, "年の値が無効です。");
		translations.put(INVALID_MONTH, "月の値が無効です。");
		translations.put(INVALID_DAY, "日付の値が無効です。");
		translations.put(DATE_PART_NULL, "datepartの値をnullにすることはできません。");
		translations.put(INVALID_DATETIME_STRING, "値は有効な日時文字列ではありません！");
		translations.put(TZOFFSET_UNSUPPORTED, "TZoffsetはまだサポートされていません。");
		translations.put(NO_PARAMETERS_ACCEPTED, "引数はありません。");
		translations.put(INVALID_DATEPART_STRING, "datepartの文字列が無効です！");
		translations.put(INVALID_DATEFIRST, "datefirstパラメータの値は、1～7間の整数値である必要があります。");
		translations.put(INVALID_HOUR, "時間の値が無効です。");
		translations.put(INVALID_SECONDS, "秒の値が無効です。");
		translations.put(INVALID_MINUTES, "分の値が無効です。");
		translations.put(INVALID_FRACTION, "小数部分の値が無効です。");
		translations.put(INVALID_PRECISION, "有効桁数の値が無効です。");
		translations.put(INVALID_MILLISECONDS, "ミリ秒の値が無効です！");
		translations.put(INVALID_START_DATE, "start_dateは有効な日付ではありません。");
		translations.put(MONTH_TO_ADD_NOT_INTEGER, "month_to_addは整数値である必要があります。");
		translations.put(HOUR_OUT_OF_RANGE, HOUR_OUT_OF_RANGE);
		translations.put(MINUTE_OUT_OF_RANGE, MINUTE_OUT_OF_RANGE);
		translations.put(SECONDS_OUT_OF_RANGE, SECONDS_OUT_OF_RANGE);
		translations.put(PRECISION_OUT_OF_RANGE, PRECISION_OUT_OF_RANGE);
		translations.put(INVALID_DATETIME_VALUE, "値は有効な日時文字列ではありません。[{0}]が提供されています。");
		translations.put(YEAR_UNSUPPORTED, "年はまだサポートされていません。");
		translations.put(QUARTER_UNSUPPORTED, "四半期はまだサポートされていません。");
		translations.put(MONTH_UNSUPPORTED, "月はまだサポートされていません。");
		translations.put(DAYOFYEAR_UNSUPPORTED, "年間積算日はまだサポートされていません。");
		translations.put(WEEK_UNSUPPORTED, "週はまだサポートされていません。");
		translations.put(WEEKDAY_UNSUPPORTED, "曜日はまだサポートされていません。");
		translations.put(MICROSECOND_UNSUPPORTED, "マイクロ秒はまだサポートされていません。");
		translations.put(NANOSECOND_UNSUPPORTED, "ナノ秒はまだサポートされていません。");
		translations.put(INVALID_DATEPART_VALUE, "datepartの文字列が無効です。[{0}]。");
		translations.put(FUNCTION_FIRST_PARAMETER_INVALID, FUNCTION_FIRST_PARAMETER_INVALID);
		translations.put(INVALID_INTERVAL, INVALID_INTERVAL);
		translations.put(NEGATE_INVALID_DATATYPE, NEGATE_INVALID_DATATYPE);
		translations.put(DATE_FORMAT_UNSUPPORTED, DATE_FORMAT_UNSUPPORTED);
		translations.put(PARAMETER_NOT_NUMERIC, PARAMETER_NOT_NUMERIC);
		translations.put(INVALID_URI, INVALID_URI);
		translations.put(CAST_TO_LONG_FAILED, CAST_TO_LONG_FAILED);
		translations.put(CAST_TO_INTEGER_FAILED, CAST_TO_INTEGER_FAILED);
		translations.put(CAST_TO_SHORT_FAILED, CAST_TO_SHORT_FAILED);
		translations.put(AGGREGATE_PARAMETERS_INVALID, AGGREGATE_PARAMETERS_INVALID);
		translations.put(DATE_BEFORE_TO_DAYS_RANGE, "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TODAYS function is not reliable.");
		translations.put(ROW_NUMBER_PARAMETER_INVALID, ROW_NUMBER_PARAMETER_INVALID);
		translations.put(TRIM_PARAMETER_INVALID, TRIM_PARAMETER_INVALID);
		translations.put(PARAMETER_UNSUPPORTED, PARAMETER_UNSUPPORTED);
		translations.put(COUNT_EXCEEDS_MAX_COLUMN_SIZE, COUNT_EXCEEDS_MAX_COLUMN_SIZE);
		translations.put(POSITION_OUT_OF_RANGE, POSITION_OUT_OF_RANGE);
		translations.put(INVALID_MATCH_TYPE, INVALID_MATCH_TYPE);
	}
	
	/**
	 * Only the Japanese culture consults the table; every other culture gets message back
	 * unchanged. A null culture throws NullPointerException. Under the Japanese culture a null
	 * message also throws, from Hashtable.get.
	 */
	@Override
	public String translate(String culture, String message)
	{
		// Example: under JAPANESE_LANGUAGE, INVALID_YEAR yields its Japanese entry, while a
		// message that is not a key, such as already formatted text, comes back as given.
		String ret = message;

		if (culture.equals(LocalizedMessages.JAPANESE_LANGUAGE))
		{
			String t = translations.get(message);
			// An empty stored value would also fall back to message; no entry in the table is
			// empty.
			if (!StringUtils.isNullOrEmpty(t))
				ret = t;
		}
		return ret;
	}
	
	/**
	 * format must be one of the English constants, not a translated text, since INSTANCE looks it
	 * up as a key.
	 */
	public static String format(String format, Object...arg)
	{
		return LocalizedMessages.localize(INSTANCE, format, arg);
	}

	/**
	 * Returns the exception without throwing it, with code attached as given.
	 */
	public static EngineException formatError(String code, String format, Object...arg)
	{
		return LocalizedMessages.createException(INSTANCE, code, format, arg);
	}
	
	/**
	 * Each call returns a new builder that has only the translated message applied; errorWithCode
	 * adds the source and code.
	 */
	public static ErrorRecord.Builder errorBuilder(String format, Object...arg)
	{
		return new ErrorRecord.Builder().withMessage(INSTANCE, format, arg);
	}

	/**
	 * Same as errorWithCode with code 0.
	 */
	public static EngineException errorWithoutCode(String format, Object...arg)
	{
		return errorWithCode(0, format, arg);
	}
	
	/**
	 * Returns the built exception without throwing it; format goes through errorBuilder and so
	 * through INSTANCE's translation.
	 */
	public static EngineException errorWithCode(int code, String format, Object...arg)
	{
		// Every error from this path is tagged with ErrorSource.SQL and then converted by
		// ErrorFactory into the EngineException that is returned.
		return ErrorFactory.toDriverException(errorBuilder(format, arg).withSource(ErrorSource.SQL).withCode(code).buildDefaults());
	}
}

package IxriRo;

import java.math.BigDecimal;

/**
 * Number parsing and formatting of the formatters and SQL-style functions.
 */
public class NumberUtils {
  /** Parses s into out[0]; false when s is null or no number. */
  public static boolean tryParseDouble(String s, double[] out) {
    if (s == null) return false;
    try {
      out[0] = Double.parseDouble(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** Raises the function's error for a value that is not a number. */
  public static void throwCastNumber(String function, String value) throws FormatterException {
    throw FunctionErrors.create(function, "The value {0} is not a numeric.", value);
  }

  /** The decimal value of s, or def when s is empty or no number. */
  public static BigDecimal parseDecimal(String s, BigDecimal def) {
    if (s == null || s.trim().length() == 0) return def;
    try {
      return new BigDecimal(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** Plain text of the value without trailing zeros: 2.5000 gives "2.5", 1E+1 gives "10". */
  public static String formatDecimal(BigDecimal value) {
    if (value.signum() == 0) return "0";
    return value.stripTrailingZeros().toPlainString();
  }
}

package IxriRo;

/**
 * ErrorMessages under the name the parser's statements use: message lookups and coded exceptions
 * built from an English format and its arguments.
 */
public class ExceptionFactory extends ErrorMessages {

  protected ExceptionFactory() {
  }

  public static String localize(String format) {
    return message(format);
  }

  public static String getMessage(String format) {
    return message(format);
  }

  /** A coded exception with no code whose message is the localized format with args. */
  public static CodedException create(String format, Object... args) {
    return createException("", format, args);
  }

  /** A coded exception with the given code; args fill the format's {0}, {1}, .... */
  public static CodedException create(String code, String format, Object[] args) {
    return createException(code, format, args);
  }

  public static CodedException createException(String format) {
    return createException("", format);
  }
}

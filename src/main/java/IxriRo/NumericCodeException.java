package IxriRo;

/**
 * A coded error with a numeric code (such as the session tracer's 201 timeout and 301 interrupt),
 * and the texts of any exception for logs.
 */
public class NumericCodeException extends CodedException {
  private static final long serialVersionUID = 1L;

  public NumericCodeException(int code, String message) {
    super(String.valueOf(code), message);
  }

  /** The message of e, or its class name when it has none. */
  public static String getMessage(Throwable e) {
    return StringUtils.getErrorMessage(e);
  }

  public static String describe(Throwable e) {
    return StringUtils.getErrorMessage(e);
  }

  /** A driver error's records, or any other exception's message and stack trace. */
  public static String formatException(Exception e) {
    return DriverExceptionFactory.formatError(e);
  }
}

package IxriRo;

/**
 * A coded error for a lookup of a key that does not exist (ErrorBehavior.KeyNotFound), for errors that are not DriverExceptions.
 */
public class KeyNotFoundException extends CodedException {
  private static final long serialVersionUID = 1L;

  public KeyNotFoundException(String code, String message) {
    super(code, message);
  }

  public KeyNotFoundException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}

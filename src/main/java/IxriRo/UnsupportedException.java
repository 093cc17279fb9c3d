package IxriRo;

/**
 * A coded error for an operation the data source does not support (ErrorBehavior.Unsupported), for errors that are not DriverExceptions.
 */
public class UnsupportedException extends CodedException {
  private static final long serialVersionUID = 1L;

  public UnsupportedException(String code, String message) {
    super(code, message);
  }

  public UnsupportedException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}

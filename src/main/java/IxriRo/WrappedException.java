package IxriRo;

/**
 * An unchecked exception that carries a checked one (or a message) through code that declares no
 * checked exceptions.
 */
public class WrappedException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public WrappedException(String message) {
    super(message);
  }

  public WrappedException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}

package IxriRo;

/**
 * An unchecked error of the protocol, codec and file components, carrying a numeric error code.
 */
public class ProtocolException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private int code;

  public ProtocolException(String message) {
    super(message);
  }

  public ProtocolException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ProtocolException(Throwable cause) {
    super(messageOf(cause), cause);
    this.code = codeOf(cause);
  }

  public ProtocolException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public ProtocolException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The code of a ProtocolException, else -1. */
  public static int codeOf(Throwable t) {
    return t instanceof ProtocolException ? ((ProtocolException) t).code : -1;
  }

  /** The message of t, or its class name when it has none. */
  public static String messageOf(Throwable t) {
    if (t == null) return "";
    String m = t.getMessage();
    return m == null ? t.getClass().getName() : m;
  }

  /** The message of t, for use inside another message. */
  public static String describe(Throwable t) {
    return messageOf(t);
  }

  public ProtocolException(Throwable cause, String message) {
    super(message, cause);
    this.code = codeOf(cause);
  }

  public static String formatCause(Throwable t) {
    return messageOf(t);
  }

  public static String formatError(Throwable t) {
    return messageOf(t);
  }
}

package IxriRo;

/** A ProtocolException of an operation that is refused (FIPS mode, wrong structure ...). */
public class ProtocolFailureException extends ProtocolException {
  private static final long serialVersionUID = 1L;

  public ProtocolFailureException(int code, String message) {
    super(code, message);
  }

  public ProtocolFailureException(String message) {
    super(message);
  }
}

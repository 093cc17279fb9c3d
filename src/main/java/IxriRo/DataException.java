package IxriRo;

/** A ProtocolException of the OpenPGP data packets. */
public class DataException extends ProtocolException {
  private static final long serialVersionUID = 1L;

  public DataException(int code, String message) {
    super(code, message);
  }

  public DataException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}

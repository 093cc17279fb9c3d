package WelvaLor;

/** A ProtocolException of encoding or decoding a structure. */
public class EncodingException extends IxriRo.ProtocolException {
  private static final long serialVersionUID = 1L;

  public EncodingException(int code, String message) {
    super(code, message);
  }

  public EncodingException(String message) {
    super(message);
  }
}
